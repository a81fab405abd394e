// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.event;

import java.util.Collection;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted when a creative tab's items are built; accepted stacks are added to the tab, removed ones taken out. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final List<ItemStack> entries;

    /** entries: the tab's item list, changed in place. */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.ItemDisplayParameters parameters, List<ItemStack> entries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
        this.entries = entries;
    }

    public CreativeModeTab getTab() { return tab; }
    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    public CreativeModeTab.ItemDisplayParameters getParameters() { return parameters; }
    public boolean hasPermissions() { return parameters.hasPermissions(); }

    /** The stacks in the tab so far; contains() compares item and components. */
    public Collection<ItemStack> getParentEntries() {
        return new java.util.AbstractCollection<>() {
            @Override public java.util.Iterator<ItemStack> iterator() { return List.copyOf(entries).iterator(); }
            @Override public int size() { return entries.size(); }
            @Override public boolean contains(Object o) { return o instanceof ItemStack s && indexOf(s) >= 0; }
        };
    }

    private int indexOf(ItemStack stack) {
        for (int i = 0; i < entries.size(); i++) if (ItemStack.isSameItemSameComponents(entries.get(i), stack)) return i;
        return -1;
    }

    @Override public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.getCount() != 1) throw new IllegalArgumentException("The stack count must be 1");
        if (indexOf(stack) >= 0) throw new IllegalStateException("Duplicate stack in creative tab " + tabKey.location() + ": " + stack);
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) entries.add(stack);
    }

    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        int i = indexOf(stack);
        if (i >= 0 && visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) entries.remove(i);
    }
}
