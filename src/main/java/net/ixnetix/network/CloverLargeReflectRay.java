/*
 * Routes mirror magic spell 7 to the large form of CloverReflectRay, forwarding each call with the
 * large flag set.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerPlayer;

public final class CloverLargeReflectRay {
	public static boolean matches(int magic, int spell) {
		return "mirror".equals(CloverMagicData.magicId(magic)) &&
				spell == 7;
	}

	/**
	 * Callers that pass no output get full output 1.0.
	 */
	public static boolean prepare(ServerPlayer player, boolean message) {
		return prepare(player, message, 1.0F);
	}

	public static boolean prepare(ServerPlayer player, boolean message, float output) {
		return CloverReflectRay.prepareLarge(player, message, output);
	}

	public static void windup(ServerPlayer player, int ticks, float output) {
		CloverReflectRay.windup(player, ticks, true, output);
	}

	public static void cast(ServerPlayer player, float power, float output) {
		CloverReflectRay.cast(player, power, output, true);
	}

	public static void cancelWindup(ServerPlayer player) {
		CloverReflectRay.cancelWindup(player);
	}

	private CloverLargeReflectRay() {
	}
}
