/*
 * Routes mirror magic spell 8 to CloverReflectRefrain, passing the fixed flags false then true to
 * prepare, windup and cast.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerPlayer;

public final class CloverLargeReflectRefrain {
	public static boolean matches(int magic, int spell) {
		return "mirror".equals(CloverMagicData.magicId(magic)) &&
				spell == 8;
	}

	public static boolean prepare(ServerPlayer player, boolean message) {
		return CloverReflectRefrain.prepare(player, message, false, true);
	}

	public static void windup(ServerPlayer player, int ticks) {
		CloverReflectRefrain.windup(player, ticks, false, true);
	}

	/**
	 * Power and output pass through unchanged.
	 */
	public static void cast(ServerPlayer player, float power, float output) {
		CloverReflectRefrain.cast(player, power, output, false, true);
	}

	public static void cancelWindup(ServerPlayer player) {
		CloverReflectRefrain.cancelWindup(player);
	}

	private CloverLargeReflectRefrain() {
	}
}
