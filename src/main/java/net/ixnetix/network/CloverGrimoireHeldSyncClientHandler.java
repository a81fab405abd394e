/*
 * Copies every field of a held-sync payload into the client-side slot state, keyed by the player
 * UUID. Its only call is made by name from CloverGrimoireHeldSyncPayload.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGrimoireSlotClientState;

public final class CloverGrimoireHeldSyncClientHandler {
    /**
     * The private constructor stops instances, since only the static method is used.
     */
    private CloverGrimoireHeldSyncClientHandler() {
    }

    /**
     * Arguments go in the order updateHeldState takes them. Keep the order if fields are added,
     * because the three scale floats could be swapped without a type error.
     */
    public static void handle(CloverGrimoireHeldSyncPayload payload) {
        CloverGrimoireSlotClientState.updateHeldState(
                payload.playerId(),
                payload.selected(),
                payload.magicType(),
                payload.fourLeaf(),
                payload.fourLeafGlow(),
                payload.scaleX(),
                payload.scaleY(),
                payload.scaleZ()
        );
    }
}
