/*
 * Tracks, per player id, which magic type that player's mana skin shows; update writes it and
 * magicType reads it, with -1 for none. When the update is for the local player, it also calls
 * CloverSkillClientState.setActive with index 0.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class CloverManaSkinClientState {
    private static final Map<UUID, Integer> ACTIVE_MAGIC_TYPES = new HashMap<>();

    private CloverManaSkinClientState() {
    }

    public static void update(UUID playerId, boolean active, int magicType) {
        if (playerId == null) {
            return;
        }

        // A negative magic type counts as inactive and removes the entry, though the local skill
        // flag still follows active.
        if (active && magicType >= 0) {
            ACTIVE_MAGIC_TYPES.put(playerId, magicType);
        } else {
            ACTIVE_MAGIC_TYPES.remove(playerId);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && playerId.equals(minecraft.player.getUUID())) {
            CloverSkillClientState.setActive(0, active);
        }
    }

    public static int magicType(UUID playerId) {
        if (playerId == null) {
            return -1;
        }

        return ACTIVE_MAGIC_TYPES.getOrDefault(playerId, -1);
    }

    public static void clear() {
        ACTIVE_MAGIC_TYPES.clear();
        CloverSkillClientState.setActive(0, false);
    }
}
