/*
 * Client-side entry point that the payload's handler calls by reflection; it passes the payload
 * straight to CloverBluntSlashEffects.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverBluntSlashEffects;

public final class CloverBluntSlashVisualClientHandler {
    private CloverBluntSlashVisualClientHandler() {}

    public static void handle(CloverBluntSlashVisualPayload payload) {
        CloverBluntSlashEffects.handle(payload);
    }
}
