/*
 * Registers a spirit-dive helmet and chestplate, each a SpiritDiveItem built with its armor slot,
 * in a deferred item register under the ixnetix namespace, and adds both to the mod's clover armor
 * creative tab when that tab's contents are built.
 */
package net.ixnetix.init;

import net.ixnetix.item.SpiritDiveItem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSpiritDiveItems {

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // The event fires for each creative tab, so other tabs are skipped and the two items
        // appear only in this one.
        if (e.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ARMOR.getKey())) {
            e.accept(HELMET.get());
            e.accept(CHESTPLATE.get());
        }
    }

    /**
     * The items exist only once this register is attached to the mod event bus.
     */
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("ixnetix");

    public static final DeferredItem<Item> HELMET = REGISTRY.register("spirit_dive_helmet",
            () -> new SpiritDiveItem(ArmorItem.Type.HELMET));

    public static final DeferredItem<Item> CHESTPLATE = REGISTRY.register("spirit_dive_chestplate",
            () -> new SpiritDiveItem(ArmorItem.Type.CHESTPLATE));
}
