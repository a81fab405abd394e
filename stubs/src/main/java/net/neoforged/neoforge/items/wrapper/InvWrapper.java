// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** An item handler over all the slots of a container. */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack here = inv.getItem(slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!here.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(here, stack)) return stack;
            limit = Math.min(limit, here.getMaxStackSize());
        }
        int room = limit - here.getCount();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.getCount());
        // In this stub, a slot that already holds items has its stack grown in place, with no
        // setItem call. NeoForge instead builds a merged copy and puts it into the slot with
        // setItem.
        if (!simulate) {
            if (here.isEmpty()) inv.setItem(slot, stack.copyWithCount(moved));
            else here.grow(moved);
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack here = inv.getItem(slot);
        if (here.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, here.getCount());
        if (simulate) return here.copyWithCount(moved);
        ItemStack out = inv.removeItem(slot, moved);
        inv.setChanged();
        return out;
    }

    @Override public int getSlotLimit(int slot) { return inv.getMaxStackSize(); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return inv.canPlaceItem(slot, stack); }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        inv.setItem(slot, stack);
        inv.setChanged();
    }
}
