/*
 * Declares the security golem entity type, its spawn egg and a placeable golem item in two
 * deferred registers. register must be called with the mod event bus: it attaches both registers
 * and the attribute listener, which the annotation does not pick up because it lacks
 * @SubscribeEvent. Only the golem item goes into the items creative tab; the egg is not added
 * here.
 */
package net.ixnetix.init;

import net.ixnetix.entity.SecurityGolemEntity;
import net.ixnetix.item.SecurityGolemItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSecurityGolems {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.ENTITY_TYPE, "ixnetix");
    /**
     * Hitbox is 0.8 wide and 1.25 tall; clients track the entity within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SecurityGolemEntity>> TYPE = ENTITIES.register(
            "security_golem", () -> EntityType.Builder.of(SecurityGolemEntity::new, MobCategory.CREATURE)
                    .sized(0.8F, 1.25F).clientTrackingRange(10).build("security_golem"));

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ixnetix");
    /**
     * TYPE is passed as a holder and resolved later, and the two hex values are the egg's base and
     * spot colors.
     */
    public static final DeferredItem<Item> EGG = ITEMS.register("security_golem_spawn_egg",
            () -> new DeferredSpawnEggItem(TYPE, 0x8B8672, 0x506D34, new Item.Properties()) {
                @Override
                public Component getName(ItemStack stack) {
                    // The fallback text shows when no translation for this key is loaded.
                    return Component.translatableWithFallback("item.ixnetix.security_golem_spawn_egg",
                            "Security Golem Spawn Egg");
                }
            });
    /**
     * Stacks to 16 instead of the default 64.
     */
    public static final DeferredItem<Item> GUARD = ITEMS.register("security_golem",
            () -> new SecurityGolemItem(new Item.Properties().stacksTo(16)));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        bus.addListener(CloverSecurityGolems::attributes);
    }

    /**
     * Gives the entity type its attribute set, built from SecurityGolemEntity.attributes().
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE.get(), SecurityGolemEntity.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) event.accept(GUARD.get());
    }
}
