/*
 * Registers the four pieces of a dress armor set as items and adds them, in head-to-feet order, to
 * the armor creative tab. The items are created from the REGISTRY suppliers only after that
 * register has been attached to the mod event bus elsewhere.
 */
package net.ixnetix.init;

import net.ixnetix.item.ValkyrieDressArmorItem;
import net.minecraft.world.item.ArmorItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverValkyrieArmorItems {

    /**
     * Public so the mod's setup code can attach it to the mod event bus; until then the four
     * holders below cannot be resolved.
     */
    public static final DeferredRegister.Items REGISTRY =
            DeferredRegister.createItems("ixnetix");

    /**
     * Each piece uses the same item class and differs only in the armor slot type passed to it.
     */
    public static final DeferredItem<ValkyrieDressArmorItem> HELMET = REGISTRY
            .register("valkyrie_dress_helmet", () -> new ValkyrieDressArmorItem(ArmorItem.Type.HELMET));
    public static final DeferredItem<ValkyrieDressArmorItem> CHESTPLATE = REGISTRY
            .register("valkyrie_dress_chestplate", () -> new ValkyrieDressArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<ValkyrieDressArmorItem> LEGGINGS = REGISTRY
            .register("valkyrie_dress_leggings", () -> new ValkyrieDressArmorItem(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<ValkyrieDressArmorItem> BOOTS = REGISTRY
            .register("valkyrie_dress_boots", () -> new ValkyrieDressArmorItem(ArmorItem.Type.BOOTS));

    /**
     * Runs for every tab that is built but fills only BLOCK_CLOVER_ARMOR, and the order of the
     * accept calls sets the order in which the four pieces appear there.
     */
    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ARMOR.getKey())) {
            event.accept(HELMET);
            event.accept(CHESTPLATE);
            event.accept(LEGGINGS);
            event.accept(BOOTS);
        }
    }
}
