// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** An item handler over the slots a container opens to one face, with its face rules. */
public class SidedInvWrapper implements IItemHandlerModifiable {
    private final WorldlyContainer inv;
    private final Direction side;
    private final InvWrapper all;

    public SidedInvWrapper(WorldlyContainer inv, Direction side) {
        this.inv = inv;
        this.side = side;
        this.all = new InvWrapper(inv);
    }

    private int slot(int index) {
        int[] slots = inv.getSlotsForFace(side);
        return index >= 0 && index < slots.length ? slots[index] : -1;
    }

    @Override public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
        int s = slot(index);
        if (s < 0 || stack.isEmpty() || !inv.canPlaceItemThroughFace(s, stack, side)) return stack;
        return all.insertItem(s, stack, simulate);
    }

    @Override public ItemStack extractItem(int index, int amount, boolean simulate) {
        int s = slot(index);
        if (s < 0 || !inv.canTakeItemThroughFace(s, inv.getItem(s), side)) return ItemStack.EMPTY;
        return all.extractItem(s, amount, simulate);
    }

    @Override public int getSlotLimit(int index) { return inv.getMaxStackSize(); }

    @Override public boolean isItemValid(int index, ItemStack stack) {
        int s = slot(index);
        return s >= 0 && inv.canPlaceItem(s, stack);
    }

    @Override public void setStackInSlot(int index, ItemStack stack) {
        int s = slot(index);
        if (s >= 0) all.setStackInSlot(s, stack);
    }
}
