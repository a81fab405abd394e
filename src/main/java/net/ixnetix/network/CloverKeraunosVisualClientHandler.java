/*
 * Client-side target of the reflective call in CloverKeraunosVisualPayload.handle, which forwards
 * the payload unchanged to CloverKeraunosEffects.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverKeraunosEffects;

public final class CloverKeraunosVisualClientHandler {
	private CloverKeraunosVisualClientHandler() {
	}

	public static void handle(final CloverKeraunosVisualPayload payload) {
		CloverKeraunosEffects.handle(payload);
	}
}
