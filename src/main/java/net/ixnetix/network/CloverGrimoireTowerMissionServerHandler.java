/*
 * Tracks a per-player "mission" pointing at the nearest grimoire tower structure for players who
 * have an active magic type but no grimoire. Login, respawn, dimension change and an external
 * awakening call each queue a delayed syncMission, which either ends the mission or finds a tower,
 * caches it in the player's persistent NBT and sends the coordinates to the client. Every 100
 * server ticks, players on an active mission also have their own chunk checked, so a tower they
 * walk into replaces a farther cached one. The four NBT keys are the only state shared between
 * searches, ticks and sessions.
 */
package net.ixnetix.network;

import java.util.HashSet;
import java.util.Set;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverGrimoireTowerMissionServerHandler {
    private static final TagKey<Structure> GRIMOIRE_TOWERS = TagKey.create(
            Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("ixnetix", "grimoire_tower"));
    /**
     * These four keys live in the player's persistent data, so the cached target survives between
     * searches; clearTarget removes all of them together.
     */
    private static final String HAS_TARGET_KEY = "ixnetix_grimoire_tower_mission_has_target";
    private static final String TARGET_X_KEY = "ixnetix_grimoire_tower_mission_x";
    private static final String TARGET_Y_KEY = "ixnetix_grimoire_tower_mission_y";
    private static final String TARGET_Z_KEY = "ixnetix_grimoire_tower_mission_z";
    private static final int AWAKENING_DELAY_TICKS = 60;
    /**
     * Passed as the chunk radius to findNearestMapStructure for each random sample.
     */
    private static final int LOCATE_RADIUS_CHUNKS = 256;
    private static final int RANDOM_SEARCH_RADIUS_CHUNKS = 10;
    private static final int RANDOM_SEARCH_SAMPLES = 20;
    /**
     * With radius 1, the search may return a tower in a neighbouring chunk, which
     * locateTowerInCurrentChunk then filters out.
     */
    private static final int CURRENT_CHUNK_CHECK_RADIUS = 1;
    private static final int CURRENT_CHUNK_CHECK_INTERVAL_TICKS = 100;

    private CloverGrimoireTowerMissionServerHandler() {
    }

    public static void startAfterAwakening(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // This is the only path that sends announce = true; the 60-tick delay is 3 seconds at the
        // normal 20 ticks per second.
        IxnetixMod.queueServerWork(AWAKENING_DELAY_TICKS, () -> syncMission(player, true));
    }

    public static void complete(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearTarget(player.getPersistentData());
        // The leading false, with a zero position, is what the client receives when the mission
        // ends; syncMission and sendMissionPayload always send true there.
        PacketDistributor.sendToPlayer(player, new CloverGrimoireTowerMissionPayload(false, false, false, 0, 0, 0));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // These are the same conditions as isMissionActive, minus the removal check; players
            // who fail them have any leftover target cleared at once.
            if (!CloverGrimoireSlotHandler.hasGrimoire(player) && CloverMagicServerHandler.getActiveMagicType(player) >= 0) {
                IxnetixMod.queueServerWork(20, () -> syncMission(player, false));
            } else {
                complete(player);
            }
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            IxnetixMod.queueServerWork(10, () -> syncMission(player, false));
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            IxnetixMod.queueServerWork(10, () -> syncMission(player, false));
        }
    }

    private static void syncMission(ServerPlayer player, boolean announce) {
        // The player may have logged out or been replaced during the queued delay, so the check
        // happens when the work runs, not when it is queued.
        if (player == null || player.isRemoved()) {
            return;
        }
        // Gaining a grimoire, or losing the magic type, ends the mission here instead of
        // searching.
        if (CloverGrimoireSlotHandler.hasGrimoire(player) || CloverMagicServerHandler.getActiveMagicType(player) < 0) {
            complete(player);
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Coordinates are searched in the overworld whatever dimension the player is in, using the
        // player's X and Z as they stand.
        BlockPos target = locateNearestTower(player);
        if (target != null) {
            storeTarget(data, target);
        } else {
            // A failed search falls back to the last stored tower, so the client keeps a target;
            // with no cache, hasTarget is false and zeros are sent.
            target = cachedTarget(data);
        }

        boolean hasTarget = target != null;
        PacketDistributor.sendToPlayer(player, new CloverGrimoireTowerMissionPayload(
                true,
                announce,
                hasTarget,
                hasTarget ? target.getX() : 0,
                hasTarget ? target.getY() : 0,
                hasTarget ? target.getZ() : 0));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs only when the server tick count is a multiple of 100, for example ticks 0, 100 and
        // 200, spreading the structure lookups out.
        if (event.getServer().getTickCount() % CURRENT_CHUNK_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!isMissionActive(player)) {
                continue;
            }

            BlockPos currentChunkTower = locateTowerInCurrentChunk(player);
            if (currentChunkTower == null) {
                continue;
            }

            CompoundTag data = player.getPersistentData();
            BlockPos cached = cachedTarget(data);
            // The cached target is replaced only when the in-chunk tower is strictly closer
            // horizontally; a tie keeps the old one and sends nothing.
            if (cached == null || horizontalDistanceSquared(player, currentChunkTower) < horizontalDistanceSquared(player, cached)) {
                storeTarget(data, currentChunkTower);
                sendMissionPayload(player, false, currentChunkTower);
            }
        }
    }

    // Searches from several distinct random chunks around the player and keeps the tower closest to the player.
    private static BlockPos locateNearestTower(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        // Y is pinned to sea level, and the distance below uses only X and Z, so height never
        // affects which tower wins.
        BlockPos playerOrigin = new BlockPos(player.getBlockX(), overworld.getSeaLevel(), player.getBlockZ());
        ChunkPos playerChunk = new ChunkPos(playerOrigin);
        BlockPos closest = null;
        long closestDistanceSqr = Long.MAX_VALUE;
        Set<Long> sampledChunks = new HashSet<>();

        // The loop ends after 20 distinct chunks, which always exist because the 21 by 21 grid
        // holds 441.
        while (sampledChunks.size() < RANDOM_SEARCH_SAMPLES) {
            // nextInt(21) - 10 gives an offset from -10 to 10, e.g. 3 - 10 = -7 chunks from the
            // player's chunk.
            int chunkX = playerChunk.x + player.getRandom().nextInt(RANDOM_SEARCH_RADIUS_CHUNKS * 2 + 1) - RANDOM_SEARCH_RADIUS_CHUNKS;
            int chunkZ = playerChunk.z + player.getRandom().nextInt(RANDOM_SEARCH_RADIUS_CHUNKS * 2 + 1) - RANDOM_SEARCH_RADIUS_CHUNKS;
            // A duplicate chunk is skipped without counting, so exactly 20 different origins are
            // searched.
            if (!sampledChunks.add(ChunkPos.asLong(chunkX, chunkZ))) {
                continue;
            }

            // Shifting by 4 turns a chunk coordinate into its first block, and +8 moves to the
            // centre: chunk -3 gives -48 + 8 = -40.
            BlockPos searchOrigin = new BlockPos((chunkX << 4) + 8, overworld.getSeaLevel(), (chunkZ << 4) + 8);
            // false keeps already-found structures eligible; the call returns null when no tagged
            // structure lies within the radius.
            BlockPos candidate = overworld.findNearestMapStructure(GRIMOIRE_TOWERS, searchOrigin, LOCATE_RADIUS_CHUNKS, false);
            if (candidate == null) {
                continue;
            }

            long deltaX = (long) candidate.getX() - playerOrigin.getX();
            long deltaZ = (long) candidate.getZ() - playerOrigin.getZ();
            long distanceSqr = deltaX * deltaX + deltaZ * deltaZ;
            if (distanceSqr < closestDistanceSqr) {
                closest = candidate;
                closestDistanceSqr = distanceSqr;
            }
        }
        return closest;
    }

    private static BlockPos locateTowerInCurrentChunk(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        // The arithmetic shift floors negative coordinates, so block X -1 falls in chunk -1, not
        // chunk 0.
        ChunkPos currentChunk = new ChunkPos(player.getBlockX() >> 4, player.getBlockZ() >> 4);
        BlockPos searchOrigin = new BlockPos((currentChunk.x << 4) + 8, overworld.getSeaLevel(), (currentChunk.z << 4) + 8);
        BlockPos candidate = overworld.findNearestMapStructure(GRIMOIRE_TOWERS, searchOrigin, CURRENT_CHUNK_CHECK_RADIUS, false);
        // The tower counts only if its own chunk equals the player's chunk.
        return candidate != null && new ChunkPos(candidate).equals(currentChunk) ? candidate : null;
    }

    private static boolean isMissionActive(ServerPlayer player) {
        return !player.isRemoved()
                && !CloverGrimoireSlotHandler.hasGrimoire(player)
                && CloverMagicServerHandler.getActiveMagicType(player) >= 0;
    }

    private static long horizontalDistanceSquared(ServerPlayer player, BlockPos target) {
        // Long arithmetic keeps the squared sum from overflowing int for far-apart coordinates.
        long deltaX = (long) target.getX() - player.getBlockX();
        long deltaZ = (long) target.getZ() - player.getBlockZ();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    private static void sendMissionPayload(ServerPlayer player, boolean announce, BlockPos target) {
        PacketDistributor.sendToPlayer(player, new CloverGrimoireTowerMissionPayload(
                true,
                announce,
                target != null,
                target == null ? 0 : target.getX(),
                target == null ? 0 : target.getY(),
                target == null ? 0 : target.getZ()));
    }

    private static BlockPos cachedTarget(CompoundTag data) {
        // A missing flag reads as false, so a player who never had a target, or was cleared,
        // yields null.
        if (!data.getBoolean(HAS_TARGET_KEY)) {
            return null;
        }
        return new BlockPos(data.getInt(TARGET_X_KEY), data.getInt(TARGET_Y_KEY), data.getInt(TARGET_Z_KEY));
    }

    private static void storeTarget(CompoundTag data, BlockPos target) {
        data.putBoolean(HAS_TARGET_KEY, true);
        data.putInt(TARGET_X_KEY, target.getX());
        data.putInt(TARGET_Y_KEY, target.getY());
        data.putInt(TARGET_Z_KEY, target.getZ());
    }

    private static void clearTarget(CompoundTag data) {
        data.remove(HAS_TARGET_KEY);
        data.remove(TARGET_X_KEY);
        data.remove(TARGET_Y_KEY);
        data.remove(TARGET_Z_KEY);
    }
}
