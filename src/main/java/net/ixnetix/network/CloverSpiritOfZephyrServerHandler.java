/*
 * Puts a Spirit of Zephyr sword, plain or saint, into the player's selected hotbar slot. If one is
 * already held, nothing happens. If one is elsewhere in the inventory, it is swapped with the held
 * stack. Otherwise a new sword is created and the old held stack is stored or dropped. Each change
 * ends by syncing the inventory and playing a swing, cloud particles and a wind sound.
 */
package net.ixnetix.network;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CloverSpiritOfZephyrServerHandler {
	private CloverSpiritOfZephyrServerHandler() {
	}

	public static void cast(ServerPlayer player) {
		cast(player, false);
	}

	/**
	 * The saint flag only picks which sword item is summoned.
	 */
	public static void cast(ServerPlayer player, boolean saint) {
		summon(player, saint ? (Item) IxnetixModItems.SAINT_SPIRIT_OF_ZEPHYR.get() : (Item) IxnetixModItems.SPIRIT_OF_ZEPHYR.get());
	}

	public static void summon(ServerPlayer player, Item sword) {
		Inventory inventory = player.getInventory();
		// Returning here also skips the sync and effects in finish.
		if (player.getMainHandItem().is(sword))
			return;

		ItemStack previous = player.getMainHandItem();
		// Every container slot is scanned; the selected slot cannot match here because the held
		// item was already checked.
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (inventory.getItem(slot).is(sword)) {
				ItemStack existing = inventory.getItem(slot);
				// The held stack moves into the slot where the sword was found, so nothing is
				// lost.
				inventory.setItem(slot, previous);
				inventory.setItem(inventory.selected, existing);
				finish(player);
				return;
			}
		}

		inventory.setItem(inventory.selected, new ItemStack(sword));
		// An empty hand leaves nothing to keep; otherwise the old stack goes into a free inventory
		// space, or is dropped at the player if add fails.
		if (!previous.isEmpty() && !inventory.add(previous))
			player.drop(previous, false);
		finish(player);
	}

	private static void finish(ServerPlayer player) {
		// Marking the inventory changed and broadcasting the open menu sends the new hand item to
		// the client before the effects play.
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		player.swing(InteractionHand.MAIN_HAND, true);
		player.serverLevel().sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1.1, player.getZ(), 4, 0.3, 0.45, 0.3, 0.04);
		player.serverLevel().playSound(null, player.blockPosition(), (SoundEvent) SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.7F, 1.4F);
	}
}
