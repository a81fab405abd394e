/*
 * Puts a DEATH_SCYTHE into both the main hand and the offhand of a player, moving whatever was
 * held into the rest of the inventory. plan works on copies of the 36 inventory slots and the
 * offhand, so nothing changes unless every displaced item fits, and it returns null otherwise or
 * when CloverSlashArmorHands.armorVisible holds. canSummon just runs plan; summon runs it again
 * and writes the copies back to the player.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class CloverSeveringBlades {
	/**
	 * The 36 slot stacks after the swap, plus the new offhand stack.
	 */
	private record Plan(List<ItemStack> slots, ItemStack off) {
	}

	/**
	 * A scythe that CloverSlashArmorHands marks as bound does not count, so it is stored away like
	 * any other item.
	 */
	private static boolean scythe(ItemStack stack) {
		return stack.is(IxnetixModItems.DEATH_SCYTHE.get())
				&& !CloverSlashArmorHands.bound(stack);
	}

	/**
	 * First tops up matching stacks, then puts the rest into the first empty slot, always skipping
	 * the selected slot that holds the new scythe. For example, 10 items against a matching 60/64
	 * stack grow it by 4, and the other 6 go into an empty slot. A false result can leave partial
	 * merges behind, but only in the copies that plan then discards.
	 */
	private static boolean store(List<ItemStack> slots, ItemStack item, int selected) {
		ItemStack remaining = item.copy();
		// An empty hand needs no room.
		if (remaining.isEmpty())
			return true;
		for (int i = 0; i < slots.size(); i++) {
			if (i == selected)
				continue;
			ItemStack current = slots.get(i);
			if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, remaining)) {
				int count = Math.min(remaining.getCount(), Math.max(0, current.getMaxStackSize()
						- current.getCount()));
				current.grow(count);
				remaining.shrink(count);
				if (remaining.isEmpty())
					return true;
			}
		}
		for (int i = 0; i < slots.size(); i++) {
			if (i != selected && slots.get(i).isEmpty()) {
				slots.set(i, remaining);
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes one unbound scythe from any other copied slot, or creates a new one when none is
	 * there.
	 */
	private static ItemStack take(List<ItemStack> slots, int selected) {
		for (int i = 0; i < slots.size(); i++)
			if (i != selected && scythe(slots.get(i)))
				return slots.get(i).split(1);
		return new ItemStack(IxnetixModItems.DEATH_SCYTHE.get());
	}

	private static Plan plan(ServerPlayer p) {
		if (CloverSlashArmorHands.armorVisible(p))
			return null;
		List<ItemStack> slots = new ArrayList<>();
		// Only indices 0 to 35 are copied; armor and the offhand are handled apart.
		for (int i = 0; i < 36; i++)
			slots.add(p.getInventory().getItem(i).copy());
		int selected = p.getInventory().selected;
		ItemStack oldMain = slots.get(selected);
		ItemStack oldOff = p.getOffhandItem().copy();
		ItemStack main = scythe(oldMain) ? oldMain : take(slots, selected);
		// The main hand is filled first, so a single spare scythe goes there and the offhand gets
		// a new one.
		ItemStack off = scythe(oldOff) ? oldOff : take(slots, selected);
		slots.set(selected, main);
		// A hand that already held an unbound scythe keeps it, so there is nothing to store.
		if (!scythe(oldMain) && !store(slots, oldMain, selected))
			return null;
		if (!scythe(oldOff) && !store(slots, oldOff, selected))
			return null;
		return new Plan(slots, off);
	}

	public static boolean canSummon(ServerPlayer p) {
		return plan(p) != null;
	}

	public static boolean summon(ServerPlayer p) {
		Plan plan = plan(p);
		if (plan == null)
			return false;
		for (int i = 0; i < 36; i++)
			p.getInventory().setItem(i, plan.slots.get(i));
		p.setItemSlot(EquipmentSlot.OFFHAND, plan.off);
		p.getInventory().setChanged();
		// Pushes the slot changes out through the open container menu.
		p.containerMenu.broadcastChanges();
		return true;
	}

	private CloverSeveringBlades() {
	}
}
