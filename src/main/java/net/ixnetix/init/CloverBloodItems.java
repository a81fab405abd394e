/*
 * Registers the scythe in its own item register and adds it to the mod's weapons tab when that
 * tab's contents are built. REGISTRY must be attached to the mod event bus before
 * LIFEBLOOD_SCYTHE.get() can resolve, and the creative handler depends on that.
 */
package net.ixnetix.init;

import net.ixnetix.item.LifebloodScytheItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blood-arts items, kept in their own register. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverBloodItems {

    public static final DeferredRegister.Items REGISTRY =
            DeferredRegister.createItems("ixnetix");

    public static final DeferredItem<Item> LIFEBLOOD_SCYTHE =
            REGISTRY.register("lifeblood_scythe", LifebloodScytheItem::new);

    /** Adds the scythe to the mod's weapons tab. */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each tab being built, vanilla tabs included, so every key
        // except the weapons tab's falls through and that tab gets nothing from this class.
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_WEAPONS.getKey())) {
            event.accept(LIFEBLOOD_SCYTHE.get());
        }
    }

    private CloverBloodItems() {}
}
