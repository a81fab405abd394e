/*
 * Holds the last dungeon timer payload together with the client game time it arrived at, and
 * derives from them the HUD label, its colour and the Main Room box. Each query returns null
 * unless the current level is the same object that was loaded at update and is in the dungeon
 * dimension, so data never carries across a level change. Logout clears it as well.
 */
package net.ixnetix.client;

import java.util.List;
import java.util.Locale;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.dungeon.DungeonExplorers;
import net.ixnetix.dungeon.DungeonGravity;
import net.ixnetix.network.DungeonTimerPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Client-side copy of the dungeon timer used by the HUD. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDungeonTimer {
    private static Object world;
    /** Received time left; negative means the owner is exploring with no limit. */
    private static long remaining = -1;
    /**
     * Client game time when the payload arrived, used to count down locally between updates.
     */
    private static long received;
    private static boolean crumbling;
    private static BlockPos mainRoomOrigin;

    public static void update(DungeonTimerPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        world = level;
        remaining = payload.remaining();
        crumbling = payload.crumbling();
        mainRoomOrigin = payload.mainRoomOrigin();
        received = level == null ? 0 : level.getGameTime();
    }

    /** Current synchronized Main Room box, or null when no dungeon is active/visible. */
    public static AABB mainRoom() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != world || level.dimension() != CloverDungeon.DIMENSION
                || mainRoomOrigin == null) return null;
        // The box is looked up from the synchronized origin moved 64 blocks down.
        return DungeonExplorers.mainRoom(mainRoomOrigin.below(64));
    }

    public static String label() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != world || level.dimension() != CloverDungeon.DIMENSION
                || mainRoomOrigin == null) return null;
        if (remaining < 0) return "Dungeon - Exploring (no time limit)";
        long elapsed = Math.max(0, level.getGameTime() - received);
        // Remaining ticks round up to whole seconds and never go below zero. For example, 41 ticks
        // left gives (41 + 19) / 20 = 3, shown as 00:03.
        long seconds = (Math.max(0, remaining - elapsed) + 19) / 20;
        return (crumbling ? "CRUMBLING — " : "Vault - Collapse in ")
                + String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
                + (crumbling ? " | Reach the exit!" : "");
    }

    public static int color() {
        return crumbling ? 0xFFFF9675 : 0xFFE8D9AC;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing world makes label and mainRoom return null until the next update.
        world = null;
        remaining = -1;
        // Clear the client-side dungeon gravity state.
        DungeonGravity.clientUpdate(null, List.of(), List.of());
    }
}
