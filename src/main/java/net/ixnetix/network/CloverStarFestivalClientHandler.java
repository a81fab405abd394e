/*
 * Client-side receiver for the festival packet: it stores the payload in
 * CloverStarFestivalClientState, then opens a CloverStarFestivalScreen with the duration,
 * replacing any open screen.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverStarFestivalClientState;
import net.ixnetix.client.CloverStarFestivalScreen;
import net.minecraft.client.Minecraft;

public final class CloverStarFestivalClientHandler {
	private CloverStarFestivalClientHandler() {
	}

	public static void handle(CloverStarFestivalPayload payload) {
		CloverStarFestivalClientState.update(payload);
		Minecraft.getInstance().setScreen(new CloverStarFestivalScreen(payload.durationTicks()));
	}
}
