/*
 * Forwards a cooldown sync to the client transformation state, which takes its values from the
 * payload.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverTransformationClientState;

public final class CloverTransformationCooldownSyncClientHandler {
    private CloverTransformationCooldownSyncClientHandler() {
    }

    public static void handle(CloverTransformationCooldownSyncPayload payload) {
        CloverTransformationClientState.updateCooldowns(payload);
    }
}
