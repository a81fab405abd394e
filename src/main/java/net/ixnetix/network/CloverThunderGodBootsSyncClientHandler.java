/*
 * Applies a decoded boots sync payload by recording the player's active flag in the client-side
 * boots state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverThunderGodBootsClientState;

public final class CloverThunderGodBootsSyncClientHandler {
  private CloverThunderGodBootsSyncClientHandler() {
  }

  public static void handle(CloverThunderGodBootsSyncPayload payload) {
    CloverThunderGodBootsClientState.update(payload.playerId(), payload.active());
  }
}
