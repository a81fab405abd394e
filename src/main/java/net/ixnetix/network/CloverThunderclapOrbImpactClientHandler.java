/*
 * Client-only forwarder that passes a received Thunderclap orb impact payload to the crumbling orb
 * effects as a new impact.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverThunderclapCrumblingOrbEffects;

public final class CloverThunderclapOrbImpactClientHandler {
    private CloverThunderclapOrbImpactClientHandler() {
    }

    public static void handle(CloverThunderclapOrbImpactPayload payload) {
        CloverThunderclapCrumblingOrbEffects.addImpact(payload);
    }
}
