/*
 * Client-side receiver that passes the crossed countdown threshold, in ticks, to
 * CloverStarFestivalClientState.showCountdownNotice.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverStarFestivalClientState;

public final class CloverStarFestivalNoticeClientHandler {
	private CloverStarFestivalNoticeClientHandler() {
	}

	public static void handle(CloverStarFestivalNoticePayload payload) {
		CloverStarFestivalClientState.showCountdownNotice(payload.ticksRemaining());
	}
}
