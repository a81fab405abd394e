/*
 * Keeps the last reinforcement settings the server sent for each player, keyed by UUID, for the
 * settings screen and other client code. update() clamps each body-part value into 0..5 before
 * storing it. When the payload is for the local player, it also copies the active flag into skill
 * slot 7 of CloverSkillClientState. clear() drops every entry and turns that slot off. Lookups
 * never return null: a null or unknown id gets the shared inactive default.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverReinforcementSyncPayload;
import net.minecraft.client.Minecraft;

public final class CloverReinforcementClientState {
    private static final Map<UUID, ReinforcementConfig> CONFIGS = new HashMap<>();
    /**
     * Default for unknown ids: inactive, magic type -1, no points in any part, glow on.
     */
    private static final ReinforcementConfig EMPTY = new ReinforcementConfig(false, -1, 0, 0, 0, 0, true);

    private CloverReinforcementClientState() {
    }

    public static void update(CloverReinforcementSyncPayload payload) {
        // A payload with no player id is dropped entirely, so the skill flag is not touched
        // either.
        if (payload.playerId() == null) {
            return;
        }
        ReinforcementConfig config = new ReinforcementConfig(
                payload.active(), payload.magicType(), clamp(payload.head()), clamp(payload.body()),
                clamp(payload.arms()), clamp(payload.legs()), payload.glow());
        // A newer payload for the same player replaces the stored record as a whole.
        CONFIGS.put(payload.playerId(), config);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && payload.playerId().equals(minecraft.player.getUUID())) {
            CloverSkillClientState.setActive(7, payload.active());
        }
    }

    public static ReinforcementConfig config(UUID playerId) {
        return playerId == null ? EMPTY : CONFIGS.getOrDefault(playerId, EMPTY);
    }

    public static ReinforcementConfig ownConfig() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? EMPTY : config(minecraft.player.getUUID());
    }

    public static void clear() {
        CONFIGS.clear();
        CloverSkillClientState.setActive(7, false);
    }

    private static int clamp(int value) {
        // For example, 7 becomes 5 and -2 becomes 0.
        return Math.max(0, Math.min(5, value));
    }

    public record ReinforcementConfig(boolean active, int magicType, int head, int body, int arms, int legs, boolean glow) {
        /**
         * Part indices 0..3 mean head, body, arms and legs; any other index yields 0 instead of
         * throwing.
         */
        public int points(int part) {
            return switch (part) {
                case 0 -> head;
                case 1 -> body;
                case 2 -> arms;
                case 3 -> legs;
                default -> 0;
            };
        }

        public int totalPoints() {
            // Each part is clamped on its own, so the raw sum can reach 20; the total is capped at
            // the five-point budget, e.g. 3+2+1+0=6 gives 5.
            return Math.min(5, head + body + arms + legs);
        }
    }
}
