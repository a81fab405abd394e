/*
 * Copies a race sync payload into the client race state, keyed by player UUID: race and both
 * hybrid races first, then the reincarnation flag.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverRaceClientState;

public final class CloverRaceSyncClientHandler {
    private CloverRaceSyncClientHandler() {
    }

    public static void handle(CloverRaceSyncPayload payload) {
        CloverRaceClientState.update(
                payload.playerId(),
                payload.raceIndex(),
                payload.hybridRaceOne(),
                payload.hybridRaceTwo()
        );
        CloverRaceClientState.reincarnated(payload.playerId(), payload.reincarnated());
    }
}
