/*
 * Throttles server-sent position corrections: correct sends the player's current position and
 * rotation back as a teleport at most once per 10 game ticks per player. initialized reports
 * whether a correction has been recorded, and clear forgets it.
 */
package net.ixnetix.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class CloverRestraintCorrection {
    // Game time of the last position correction per player, used to throttle corrections to one per 10 ticks
    private static final Map<ServerPlayer, Long> SENT = new WeakHashMap<>();
    private CloverRestraintCorrection() {}

    public static boolean initialized(ServerPlayer player) { return SENT.containsKey(player); }

    public static void correct(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = SENT.get(player);
        // If game time has gone backwards since the last entry, the throttle is skipped and the
        // correction goes out.
        if (last != null && now >= last && now - last < 10L) return;
        SENT.put(player, now);
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    public static void clear(ServerPlayer player) { SENT.remove(player); }
}
