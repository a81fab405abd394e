/*
 * Hands the Valkyrie spear to a player whose Valkyrie form, or transformation 14, is active. cast
 * either swaps an existing spear into the selected slot or creates a new one, storing the
 * previously held stack or dropping it if the inventory is full. Both paths end in finish, which
 * pushes inventory changes to the client and plays a splash.
 */
package net.ixnetix.network;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CloverValkyrieSpearServerHandler {
	private CloverValkyrieSpearServerHandler() {}

	public static boolean allowed(ServerPlayer player) {
		return CloverValkyrieHandler.active(player)
				|| CloverTransformationServerHandler.activeTransformationId(player) == 14;
	}

	public static void clear(ServerPlayer player) {
		// A count of -1 removes every matching stack, including stacks in the crafting grid.
		player.getInventory().clearOrCountMatchingItems(
				stack -> stack.is(IxnetixModItems.VALKYRIE_SPEAR.get()), -1, player.inventoryMenu.getCraftSlots());
	}

	public static void cast(ServerPlayer player) {
		if (!allowed(player))
			return;
		Inventory inventory = player.getInventory();
		Item sword = IxnetixModItems.VALKYRIE_SPEAR.get();
		// Already holding the spear means nothing changes and no effect plays.
		if (player.getMainHandItem().is(sword))
			return;
		ItemStack previous = player.getMainHandItem();
		// The first spear found in any slot is swapped with the held stack, so no duplicate spear
		// is created.
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (inventory.getItem(slot).is(sword)) {
				ItemStack existing = inventory.getItem(slot);
				inventory.setItem(slot, previous);
				inventory.setItem(inventory.selected, existing);
				finish(player);
				return;
			}
		}
		inventory.setItem(inventory.selected, new ItemStack(sword));
		// The new spear overwrites the selected slot; the previous stack is re-added or dropped if
		// it does not fit.
		if (!previous.isEmpty() && !inventory.add(previous))
			player.drop(previous, false);
		finish(player);
	}

	private static void finish(ServerPlayer player) {
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		player.swing(InteractionHand.MAIN_HAND, true);
		player.serverLevel().sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 1.1, player.getZ(), 4,
				0.30, 0.45, 0.30, 0.04);
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS,
				0.7F, 1.4F);
	}
}
