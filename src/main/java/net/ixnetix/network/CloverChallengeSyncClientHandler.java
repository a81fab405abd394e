/*
 * Forwards a received challenge sync payload directly into the client-side challenge state, with
 * no further processing.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverChallengeClientState;

public final class CloverChallengeSyncClientHandler {
    private CloverChallengeSyncClientHandler() {
    }

    public static void handle(CloverChallengeSyncPayload payload) {
        CloverChallengeClientState.update(payload);
    }
}
