/*
 * Client-side end of the debug animation packet, forwarding the player id and animation JSON to
 * CloverAnimatorPlayback.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverAnimatorPlayback;

public final class CloverDebugAnimationPlayClientHandler {
    private CloverDebugAnimationPlayClientHandler() {
    }

    public static void handle(CloverDebugAnimationPlayPayload payload) {
        CloverAnimatorPlayback.play(payload.playerId(), payload.animationJson());
    }
}
