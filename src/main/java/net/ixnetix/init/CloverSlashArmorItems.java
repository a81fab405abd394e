/*
 * Declares three slash armor pieces, helmet, chestplate and leggings, in a deferred item register
 * and lists them in the armor creative tab in that order. No boots are declared.
 */
package net.ixnetix.init;

import net.ixnetix.item.SlashArmorItem;
import net.minecraft.world.item.ArmorItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSlashArmorItems {
    /**
     * Entries are created only after this register is attached to the mod event bus; the handles
     * below hold ids until then.
     */
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("ixnetix");

    public static final DeferredItem<SlashArmorItem> HELMET = REGISTRY.register("slash_armor_helmet",
            () -> new SlashArmorItem(ArmorItem.Type.HELMET));
    public static final DeferredItem<SlashArmorItem> CHESTPLATE = REGISTRY.register("slash_armor_chestplate",
            () -> new SlashArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<SlashArmorItem> LEGGINGS = REGISTRY.register("slash_armor_leggings",
            () -> new SlashArmorItem(ArmorItem.Type.LEGGINGS));

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Only the armor tab receives them; accept takes each DeferredItem directly.
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ARMOR.getKey())) {
            event.accept(HELMET);
            event.accept(CHESTPLATE);
            event.accept(LEGGINGS);
        }
    }
}
