/*
 * Client-side entry point that passes each received flying-slash visual payload straight to the
 * client effects code.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverZettenFlyingSlashEffects;

public final class CloverZettenFlyingSlashVisualClientHandler {
    private CloverZettenFlyingSlashVisualClientHandler() {
    }

    public static void handle(CloverZettenFlyingSlashVisualPayload payload) {
        CloverZettenFlyingSlashEffects.handle(payload);
    }
}
