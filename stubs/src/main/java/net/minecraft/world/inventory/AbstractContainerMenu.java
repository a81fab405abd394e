// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * A menu: its slots over one or more containers, the stack the player carries with the cursor, and
 * int data values. Clicks move stacks between slots and the cursor; broadcastChanges tells the
 * listeners what changed since the last call.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<int[]> lastData = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0D, true);
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
        lastData.add(new int[data.getCount()]);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            broadcastChanges();
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** Sets a data value by its index across the menu's data slots (the server's word on it). */
    public void setData(int index, int value) {
        for (ContainerData data : dataSlots) {
            if (index < data.getCount()) {
                data.set(index, value);
                return;
            }
            index -= data.getCount();
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Tells the listeners of every slot and data value that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener l : listeners) l.slotChanged(this, i, copy);
            }
        }
        int index = 0;
        for (int d = 0; d < dataSlots.size(); d++) {
            ContainerData data = dataSlots.get(d);
            int[] last = lastData.get(d);
            for (int i = 0; i < data.getCount(); i++, index++) {
                int value = data.get(i);
                if (last[i] != value) {
                    last[i] = value;
                    for (ContainerListener l : listeners) l.dataChanged(this, index, value);
                }
            }
        }
    }

    /** Tells the listeners every slot and data value, changed or not. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        for (ContainerListener l : listeners) {
            for (int i = 0; i < slots.size(); i++) l.slotChanged(this, i, lastSlots.get(i));
        }
        int index = 0;
        for (int d = 0; d < dataSlots.size(); d++) {
            ContainerData data = dataSlots.get(d);
            for (int i = 0; i < data.getCount(); i++, index++) {
                lastData.get(d)[i] = data.get(i);
                for (ContainerListener l : listeners) l.dataChanged(this, index, data.get(i));
            }
        }
    }

    /** A click on a slot (or outside, -999) with a mouse button or hotbar key, as the click type says. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        switch (type) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size() || !slots.get(slotId).mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slots.get(slotId).getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slotId, button, player);
            case THROW -> {
                if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            // Minecraft makes two passes, taking from stacks that are not full first, may walk the
            // slots backwards depending on the button, and asks each slot whether it may be taken
            // for pick-all, while this stub takes from matching slots in one forward pass.
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                for (Slot slot : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried)) {
                        carried.grow(slot.safeTake(carried.getMaxStackSize() - carried.getCount(), player).getCount());
                    }
                }
            }
            // Minecraft spreads a dragged stack over slots on QUICK_CRAFT and gives a creative
            // player a full copy on CLONE, while this stub does nothing for either.
            case CLONE, QUICK_CRAFT -> {
            }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (carried.isEmpty()) {
            carried = slot.safeTake(button == 0 ? here.getCount() : (here.getCount() + 1) / 2, player);
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack taken = here;
            slot.setByPlayer(carried);
            slot.onTake(player, taken);
            carried = taken;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack hotbar = player.getInventory().getItem(button);
        ItemStack here = slot.getItem();
        if (!here.isEmpty() && !slot.mayPickup(player) || !hotbar.isEmpty() && !slot.mayPlace(hotbar)) return;
        player.getInventory().setItem(button, here);
        slot.setByPlayer(hotbar);
        if (!here.isEmpty()) slot.onTake(player, here);
    }

    /** The menu closes: what the cursor holds goes back to the player. */
    public void removed(Player player) {
        // Minecraft does this only for a server player and drops the stack instead when the player
        // is removed or disconnected, while this stub always puts it back in the inventory.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    protected void clearContainer(Player player, Container container) {
        // Minecraft drops these stacks when the player is dead or disconnected, while this stub
        // always puts them back in the inventory.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /** Moves the stack into slots start..end-1: first onto like stacks, then into empty slots; true if any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int room = slot.getMaxStackSize(here) - here.getCount();
                    int count = Math.min(room, stack.getCount());
                    if (count > 0) {
                        stack.shrink(count);
                        here.grow(count);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
