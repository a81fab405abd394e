// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's items: 36 main slots (0-8 the hotbar), 4 armour slots (36-39, feet to head) and the offhand (40). */
public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public static int getSelectionSize() { return 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    private boolean hasRemainingSpaceForItem(ItemStack target, ItemStack stack) {
        return !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack) && target.isStackable() && target.getCount() < getMaxStackSize(target);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    /** Puts the stack in the given slot (or, with -1, merges it into matching stacks and then free slots); false when some is left. */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copy());
            stack.setCount(0);
            setChanged();
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = getSlotWithRemainingSpace(stack);
            if (target == -1) target = getFreeSlot();
            if (target == -1) break;
            ItemStack existing = getItem(target);
            if (existing.isEmpty()) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
                setItem(target, stack.copyWithCount(moved));
                stack.shrink(moved);
            } else {
                int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        } while (!stack.isEmpty() && stack.getCount() < before);
        setChanged();
        // A stack that finds no room is left as it is here; for a player with infinite materials
        // the game clears it and returns true.
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty() && player != null) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) for (ItemStack item : list) if (!item.isEmpty() && ItemStack.isSameItemSameComponents(item, stack)) return true;
        return false;
    }


    public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /** Removes up to max matching items (all with -1; none with 0, then only counting) and returns how many matched. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container craftSlots) {
        int count = 0;
        boolean countOnly = max == 0;
        for (int i = 0; i < getContainerSize(); i++) count += clear(getItem(i), test, max - count, countOnly);
        // The stack held on the open menu's cursor is left out here; the game counts or clears it
        // too.
        if (craftSlots != null) for (int i = 0; i < craftSlots.getContainerSize(); i++) count += clear(craftSlots.getItem(i), test, max - count, countOnly);
        if (count > 0 && !countOnly) setChanged();
        return count;
    }

    private static int clear(ItemStack stack, Predicate<ItemStack> test, int max, boolean countOnly) {
        if (stack.isEmpty() || !test.test(stack)) return 0;
        if (countOnly) return stack.getCount();
        int taken = max < 0 ? stack.getCount() : Math.min(max, stack.getCount());
        stack.shrink(taken);
        return taken;
    }

    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty() && player != null) stack.inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelected();
            case OFFHAND -> offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    private NonNullList<ItemStack> compartmentOf(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(at);
        return list == null ? ItemStack.EMPTY : list.get(at[0]);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(at);
        if (list == null || list.get(at[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = list.get(at[0]).split(amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(at);
        if (list == null) return ItemStack.EMPTY;
        ItemStack old = list.get(at[0]);
        list.set(at[0], ItemStack.EMPTY);
        return old;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(at);
        if (list != null) list.set(at[0], stack == null ? ItemStack.EMPTY : stack);
    }

    @Override
    public void setChanged() {}

    @Override
    public boolean stillValid(Player player) { return this.player == null || !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0D; }

    @Override
    public void clearContent() {
        for (List<ItemStack> list : compartments) list.clear();
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    /** Saves every non-empty slot as a compound with its "Slot" byte: main 0-35, armour 100-103, offhand 150. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) saveSlot(list, i, items.get(i));
        for (int i = 0; i < armor.size(); i++) saveSlot(list, i + 100, armor.get(i));
        for (int i = 0; i < offhand.size(); i++) saveSlot(list, i + 150, offhand.get(i));
        return list;
    }

    private void saveSlot(ListTag list, int slot, ItemStack stack) {
        if (stack.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        tag.putByte("Slot", (byte) slot);
        list.add(stack.save(player.registryAccess(), tag));
    }

    public void load(ListTag list) {
        items.clear();
        armor.clear();
        offhand.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < armor.size() + 100) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < offhand.size() + 150) offhand.set(slot - 150, stack);
        }
    }
}
