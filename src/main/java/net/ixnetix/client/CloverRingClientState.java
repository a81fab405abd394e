package net.ixnetix.client;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class CloverRingClientState {
    /**
     * There are always eight slots and none is ever null. Slot 0 is the ring.
     */
    private static final ItemStack[] equippedAccessories = new ItemStack[8];

    static {
        clear();
    }

    private CloverRingClientState() {
    }

    /**
     * Stacks are copied in. A null list, null entries or a list shorter than eight leave EMPTY in
     * the remaining slots, and entries past eight are ignored.
     */
    public static void update(List<ItemStack> accessories) {
        for (int slot = 0; slot < equippedAccessories.length; slot++) {
            ItemStack stack = accessories != null && slot < accessories.size()
                ? accessories.get(slot)
                : ItemStack.EMPTY;
            equippedAccessories[slot] = stack == null ? ItemStack.EMPTY : stack.copy();
        }
    }

    public static ItemStack equippedAccessory(int slot) {
        if (slot < 0 || slot >= equippedAccessories.length) {
            return ItemStack.EMPTY;
        }
        // A copy is returned, so callers cannot change the stored stack.
        return equippedAccessories[slot].copy();
    }

    public static List<ItemStack> equippedAccessories() {
        return Arrays.stream(equippedAccessories)
            .map(ItemStack::copy)
            .toList();
    }

    public static ItemStack equippedRing() {
        return equippedAccessory(0);
    }

    private static void clear() {
        Arrays.fill(equippedAccessories, ItemStack.EMPTY);
    }
}
