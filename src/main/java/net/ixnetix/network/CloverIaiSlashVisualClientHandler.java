/*
 * Forwards each iai slash visual packet to the client effects code, reached reflectively from the
 * payload's handler.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverIaiSlashEffects;

public final class CloverIaiSlashVisualClientHandler {
    private CloverIaiSlashVisualClientHandler() {
    }

    public static void handle(CloverIaiSlashVisualPayload payload) {
        CloverIaiSlashEffects.handle(payload);
    }
}
