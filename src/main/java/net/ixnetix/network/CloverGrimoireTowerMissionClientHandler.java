/*
 * Client-only step that passes a received tower mission update to the client mission state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGrimoireTowerMissionClientState;

public final class CloverGrimoireTowerMissionClientHandler {
	private CloverGrimoireTowerMissionClientHandler() {
	}

	public static void handle(CloverGrimoireTowerMissionPayload message) {
		CloverGrimoireTowerMissionClientState.update(message);
	}
}
