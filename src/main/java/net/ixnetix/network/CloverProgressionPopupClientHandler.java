/*
 * Forwards a received progression popup's title, subtitle and color to
 * CloverProgressionPopupState.show for display.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverProgressionPopupState;

public final class CloverProgressionPopupClientHandler {
	private CloverProgressionPopupClientHandler() {
	}

	public static void handle(CloverProgressionPopupPayload payload) {
		CloverProgressionPopupState.show(payload.title(), payload.subtitle(), payload.color());
	}
}
