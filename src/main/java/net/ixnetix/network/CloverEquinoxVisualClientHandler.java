/*
 * Forwards each received visual payload unchanged to the client effects code.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverEquinoxEffects;

public final class CloverEquinoxVisualClientHandler {
	private CloverEquinoxVisualClientHandler() {}

	public static void handle(CloverEquinoxVisualPayload payload) {
		CloverEquinoxEffects.handle(payload);
	}
}
