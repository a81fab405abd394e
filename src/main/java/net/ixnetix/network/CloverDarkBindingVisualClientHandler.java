/*
 * Hands each payload unchanged to CloverDarkBindingEffects.handle and keeps no state of its own.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverDarkBindingEffects;

public final class CloverDarkBindingVisualClientHandler {
	/**
	 * Private so the class is never instantiated.
	 */
	private CloverDarkBindingVisualClientHandler() {
	}

	public static void handle(CloverDarkBindingVisualPayload payload) {
		CloverDarkBindingEffects.handle(payload);
	}
}
