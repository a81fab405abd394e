/*
 * Binds a lock flag to the LocalPlayer instance current at set, so active() fails once that player
 * is replaced. trySwing allows one swing per 12 player ticks, and the cooldown resets when the
 * lock or the player changes.
 */
package net.ixnetix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class CloverLiebeLock {
	private static LocalPlayer player;
	private static boolean locked;
	private static int nextAttackTick;

	public static void set(final boolean lock) {
		if (lock != locked || player != Minecraft.getInstance().player) {
			nextAttackTick = 0;
		}
		player = Minecraft.getInstance().player;
		locked = lock;
	}

	public static boolean trySwing() {
		if (!active() || player.tickCount < nextAttackTick) {
			return false;
		}
		nextAttackTick = player.tickCount + 12;
		return true;
	}

	public static boolean active() {
		return locked && player != null && player == Minecraft.getInstance().player;
	}
}
