/*
 * Passes a received cooldown payload straight to the client skill state; this class is never
 * instantiated.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverSkillClientState;

public final class CloverSkillCooldownSyncClientHandler {
    private CloverSkillCooldownSyncClientHandler() {
    }

    public static void handle(CloverSkillCooldownSyncPayload payload) {
        CloverSkillClientState.update(payload);
    }
}
