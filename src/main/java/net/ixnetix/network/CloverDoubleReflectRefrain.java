package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerPlayer;

/**
 * Forwards to CloverReflectRefrain with its double mode switched on.
 */
public final class CloverDoubleReflectRefrain {
	/** True for the fourth spell of the mirror magic. */
	public static boolean matches(int magic, int spell) {
		return "mirror".equals(CloverMagicData.magicId(magic))
				&& spell == 4;
	}

	/**
	 * The trailing true selects double mode in the shared implementation.
	 */
	public static boolean prepare(ServerPlayer player, boolean message) { return CloverReflectRefrain.prepare(player, message, true); }
	public static void windup(ServerPlayer player, int ticks) { CloverReflectRefrain.windup(player, ticks, true); }
	/**
	 * Cancelling takes no mode flag, so it follows the same path as the single spell.
	 */
	public static void cancelWindup(ServerPlayer player) { CloverReflectRefrain.cancelWindup(player); }
	public static void cast(ServerPlayer player, float power, float output) { CloverReflectRefrain.cast(player, power, output, true); }

	private CloverDoubleReflectRefrain() {}
}
