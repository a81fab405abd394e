/*
 * Forwards a decoded cosmetic armor sync payload's player id, item id array and visibility array,
 * unchanged, to the client settings update.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverClientSettings;

public final class CloverCosmeticArmorSyncClientHandler {
    private CloverCosmeticArmorSyncClientHandler() {
    }

    public static void handle(CloverCosmeticArmorSyncPayload payload) {
        CloverClientSettings.updateCosmeticArmorFromServer(payload.playerId(), payload.itemIds(), payload.armorVisible());
    }
}
