/*
 * Removes the trap spell spawn egg whenever creative tab contents are built, hiding it from both
 * the tab and search while the item itself stays registered.
 */
package net.ixnetix.init;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverHiddenSpellEggs {

    /**
     * Lowest priority makes this listener run after those of higher priority, so an egg entry they
     * add is removed again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void contents(final BuildCreativeModeTabContentsEvent event) {
        event.remove(new ItemStack(IxnetixModItems.TRAP_SPELL_SPAWN_EGG.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
