// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

/** The stacks held by a bundle. */
public final class BundleContents {
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : items) if (!s.isEmpty()) copy.add(s.copy());
        this.items = List.copyOf(copy);
    }

    /** Copies of the held stacks. */
    public Stream<ItemStack> itemCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BundleContents b) || b.items.size() != items.size()) return o == this;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), b.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
