/*
 * Passes a guardian payload's player id and active flag to CloverGuardianLayer.update.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGuardianLayer;

public final class CloverGuardianClientHandler {public static void handle(CloverGuardianPayload payload){CloverGuardianLayer.update(payload.playerId(),payload.active());}}
