/*
 * Keeps the Clover Witches Forest free of ambient mobs, drives a client mist effect, and tidies
 * terrain inside the forest after chunks load. Each tick, the mist handler sends every server
 * player a mist strength every 40 ticks. The spawn and tick handlers apply the same test,
 * ambientSpawn plus inside, to block or remove mobs. Chunk loads queue their 3x3 neighbourhood
 * into REPAIRS, and the server tick handler drains that queue under a small budget. For each
 * drained chunk it removes leaves, floating debris and snow or ice, then fixes fences, and records
 * the chunk in the forest's repairedChunks.
 */
package net.ixnetix.worldgen;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.network.CloverForestMistPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverWitchesForestRules {
    @SubscribeEvent
    public static void mist(PlayerTickEvent.Post e) {
        // Only server players are handled, and only on ticks where tickCount is a multiple of 40.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 40 != 0) return;
        // A strength of 0 is still sent, so a player who leaves the Overworld or the forest area
        // gets a packet that turns the mist off.
        float strength = 0;
        if (p.level().dimension() == Level.OVERWORLD) {
            CloverWitchesForest f = CloverWitchesForest.get(p.serverLevel());
            if (f.available) {
                double distance = Math.hypot(p.getX() - f.x, p.getZ() - f.z);
                // Horizontal falloff is full within 210 blocks of the centre and reaches zero at
                // 400. For example, a distance of 305 gives (400-305)/190 = 0.5.
                strength = (float) Math.clamp((400 - distance) / 190, 0, 1);
                // Height falloff is full at or below Y 175 and zero at or above Y 230. Y 202.5
                // halves the strength.
                strength *= (float) Math.clamp((230 - p.getY()) / 55, 0, 1);
                // The core within 22 blocks keeps only 15% of the computed strength.
                if (distance < 22) strength *= .15f;
            }
        }
        PacketDistributor.sendToPlayer(p, new CloverForestMistPayload(strength));
    }

    public static boolean inside(ServerLevel level, BlockPos pos) {
        return level.dimension() == Level.OVERWORLD
                && CloverWitchesForest.get(level).contains(pos.getX(), pos.getZ());
    }

    /**
     * Decides which spawn reasons count as ambient. A null reason and any reason not listed, such
     * as spawn eggs or commands, return false. EVENT spawns count only for bandits and magic
     * knights.
     */
    public static boolean ambientSpawn(Mob mob, MobSpawnType reason) {
        if (reason == null) return false;
        return switch (reason) {
            case EVENT -> mob instanceof BanditEntity || mob instanceof MagicKnightEntity;
            case NATURAL, CHUNK_GENERATION, PATROL, REINFORCEMENT, JOCKEY -> true;
            default -> false;
        };
    }

    /**
     * Fails the spawn position check for ambient mobs inside the forest, so natural spawning
     * rejects the spot.
     */
    @SubscribeEvent
    public static void position(MobSpawnEvent.PositionCheck e) {
        if (ambientSpawn(e.getEntity(), e.getSpawnType())
                && inside(e.getLevel().getLevel(), e.getEntity().blockPosition()))
            e.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }

    /**
     * Cancels ambient spawns inside the forest that get as far as finalizing, for example spawns
     * that did not go through the position check.
     */
    @SubscribeEvent
    public static void finalizeSpawn(FinalizeSpawnEvent e) {
        if (ambientSpawn(e.getEntity(), e.getSpawnType())
                && inside(e.getLevel().getLevel(), e.getEntity().blockPosition()))
            e.setSpawnCancelled(true);
    }

    /**
     * Runs at HIGHEST priority so the join is cancelled before other handlers see the mob. Named
     * or persistence-required mobs are exempt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent e) {
        if (e.getLevel() instanceof ServerLevel level && e.getEntity() instanceof Mob mob
                && ambientSpawn(mob, mob.getSpawnType()) && !mob.hasCustomName()
                && !mob.isPersistenceRequired() && inside(level, mob.blockPosition()))
            e.setCanceled(true);
    }

    /**
     * Removes ambient mobs already inside the forest, such as mobs loaded from saved chunks.
     * Cancelling the tick stops the discarded mob from running its tick logic.
     */
    @SubscribeEvent
    public static void oldMobs(EntityTickEvent.Pre e) {
        if (e.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level
                && ambientSpawn(mob, mob.getSpawnType()) && !mob.hasCustomName()
                && !mob.isPersistenceRequired() && inside(level, mob.blockPosition())) {
            mob.discard();
            e.setCanceled(true);
        }
    }

    /**
     * Drops are cancelled only for ambient mobs inside the forest whose death source has no
     * entity. Deaths caused by an entity still drop loot.
     */
    @SubscribeEvent
    public static void oldMobDrops(LivingDropsEvent e) {
        if (e.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level
                && ambientSpawn(mob, mob.getSpawnType()) && e.getSource().getEntity() == null
                && inside(level, mob.blockPosition())) e.setCanceled(true);
    }

    /**
     * Pending chunk keys per level. The WeakHashMap does not keep a level alive. The LinkedHashSet
     * removes duplicates and is drained oldest-first.
     */
    private static final java.util.Map<ServerLevel, java.util.LinkedHashSet<Long>> REPAIRS =
            new java.util.WeakHashMap<>();

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load e) {
        // The inside test uses the chunk's middle column at Y 100, so chunks at the forest edge
        // are judged by their centre.
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getChunk() instanceof LevelChunk chunk)
                || !inside(level, chunk.getPos().getMiddleBlockPosition(100))) return;
        CloverWitchesForest forest = CloverWitchesForest.get(level);
        // The work is delayed by 20 in queueServerWork's units. It then returns early if the chunk
        // was unloaded or replaced, detected by an identity compare with the currently loaded
        // chunk.
        IxnetixMod.queueServerWork(20, () -> {
            if (level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z) != chunk) return;
            var pending = REPAIRS.computeIfAbsent(level, k -> new java.util.LinkedHashSet<>());
            // Queues all nine chunks around the loaded one. A neighbour whose repair was skipped
            // because its own neighbours were missing gets another chance once this chunk is
            // loaded.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                long key = ChunkPos.asLong(chunk.getPos().x + dx, chunk.getPos().z + dz);
                if (!forest.repairedChunks.contains(key)) pending.add(key);
            }
        });
    }

    @SubscribeEvent
    public static void repairs(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            var pending = REPAIRS.get(level);
            if (pending == null) continue;
            CloverWitchesForest forest = CloverWitchesForest.get(level);
            // Each level gets roughly 2 ms (2,000,000 ns) and at most two chunks per server tick.
            // The time check runs only before each chunk, so one large chunk can exceed the 2 ms.
            long budget = System.nanoTime() + 2_000_000L;
            for (int n = 0; n < 2 && !pending.isEmpty() && System.nanoTime() < budget; n++) {
                var it = pending.iterator();
                long key = it.next();
                // The key is removed before the checks. A chunk that fails them, for example
                // because a neighbour is not loaded, leaves the queue and only returns when a
                // nearby chunk loads again.
                it.remove();
                ChunkPos pos = new ChunkPos(key);
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
                if (chunk != null && !forest.repairedChunks.contains(key)
                        && forest.contains(pos.getMiddleBlockX(), pos.getMiddleBlockZ())
                        && neighboursLoaded(level, pos)) {
                    // The cleanup steps need all neighbours loaded because the debris search and
                    // fence fixes read blocks across chunk borders.
                    clearStrayLeaves(level, chunk);
                    clearFloatingDebris(level, chunk);
                    clearOldColdDecoration(level, chunk);
                    repairChunk(level, chunk);
                    forest.repairedChunks.add(key);
                    // setDirty flags the forest data as changed after repairedChunks grows, so the
                    // chunk is not repaired again.
                    forest.setDirty();
                }
            }
        }
    }

    /**
     * Uses getChunkNow, which only looks at loaded chunks and never loads or generates one.
     */
    private static boolean neighboursLoaded(ServerLevel level, ChunkPos pos) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (level.getChunkSource().getChunkNow(pos.x + dx, pos.z + dz) == null) return false;
        return true;
    }

    /** Snow and ice blocks handled by the cold decoration cleanup. */
    public static boolean coldDecoration(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.ICE || block == Blocks.PACKED_ICE
                || block == Blocks.BLUE_ICE || block == Blocks.SNOW || block == Blocks.SNOW_BLOCK;
    }

    /**
     * Runs at most once per chunk, tracked in coldCleanedChunks independently of repairedChunks.
     * The chunk is recorded even if nothing was found.
     */
    public static void clearOldColdDecoration(ServerLevel level, LevelChunk chunk) {
        CloverWitchesForest forest = CloverWitchesForest.get(level);
        long key = chunk.getPos().toLong();
        if (forest.coldCleanedChunks.contains(key)) return;
        LevelChunkSection[] sections = chunk.getSections();
        ChunkPos origin = chunk.getPos();
        for (int section = 0; section < sections.length; section++) {
            // maybeHas lets sections whose palette holds no snow or ice be skipped without
            // scanning their 4096 blocks.
            if (!sections[section].maybeHas(CloverWitchesForestRules::coldDecoration)) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int wx = origin.getMinBlockX() + x, wz = origin.getMinBlockZ() + z;
                if (!forest.insideBoundary(wx, wz, 75)) continue;
                int ground = CloverWitchesForest.height(wx, wz);
                for (int y = 0; y < 16; y++) {
                    int wy = chunk.getMinBuildHeight() + section * 16 + y;
                    // Blocks below the forest's computed ground height are left alone. For
                    // example, with ground 64, snow at 64 becomes moss, ice at 66 becomes air, and
                    // ice at 60 stays.
                    if (wy < ground || !coldDecoration(sections[section].getBlockState(x, y, z))) continue;
                    // Convert the natural surface instead of digging a hole, but clear
                    // any floating snow/ice above that surface.
                    level.setBlock(new BlockPos(wx, wy, wz),
                            (wy == ground ? Blocks.MOSS_BLOCK : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        forest.coldCleanedChunks.add(key);
        forest.setDirty();
    }

    /**
     * The block kinds that can form floating debris groups.
     */
    private static boolean debris(BlockState state) {
        return state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.SPRUCE_LOG)
                || state.is(Blocks.BIRCH_LOG) || state.is(Blocks.OAK_LOG);
    }

    /** Removes floating groups of mossy cobblestone and logs; groups anchored to terrain or solid blocks stay. */
    public static void clearFloatingDebris(ServerLevel level, LevelChunk chunk) {
        CloverWitchesForest forest = CloverWitchesForest.get(level);
        java.util.HashSet<BlockPos> seen = new java.util.HashSet<>();
        LevelChunkSection[] sections = chunk.getSections();
        ChunkPos origin = chunk.getPos();
        for (int section = 0; section < sections.length; section++) {
            // Seeds a flood fill from each debris block above the computed ground. Blocks at or
            // below ground height are never seeds.
            if (!sections[section].maybeHas(CloverWitchesForestRules::debris)) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int wx = origin.getMinBlockX() + x, wz = origin.getMinBlockZ() + z;
                if (!forest.insideBoundary(wx, wz, 75)) continue;
                int ground = CloverWitchesForest.height(wx, wz);
                for (int y = 0; y < 16; y++) {
                    int wy = chunk.getMinBuildHeight() + section * 16 + y;
                    if (wy <= ground) continue;
                    BlockPos start = new BlockPos(wx, wy, wz);
                    // seen stops a block already explored from an earlier seed starting a second
                    // search. Only the explored part of an anchored group is added, so a later
                    // seed can walk the rest and find the anchor again.
                    if (!debris(sections[section].getBlockState(x, y, z)) || seen.contains(start)) continue;

                    java.util.HashSet<BlockPos> group = new java.util.HashSet<>();
                    java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
                    group.add(start);
                    queue.add(start);
                    boolean anchored = false;
                    // Breadth-first search through all six directions, stopping at the first
                    // anchor found.
                    while (!queue.isEmpty() && !anchored) {
                        BlockPos p = queue.remove();
                        for (Direction direction : Direction.values()) {
                            BlockPos q = p.relative(direction);
                            // Leaving the boundary or reaching an unloaded chunk counts as
                            // anchored, so groups that cannot be fully checked are kept.
                            if (!forest.insideBoundary(q.getX(), q.getZ(), 75)
                                    || level.getChunkSource().getChunkNow(q.getX() >> 4, q.getZ() >> 4) == null) {
                                anchored = true;
                                break;
                            }
                            BlockState state = level.getBlockState(q);
                            if (debris(state)) {
                                // A connected debris block at or below ground height anchors the
                                // whole group to terrain.
                                if (q.getY() <= CloverWitchesForest.height(q.getX(), q.getZ())) {
                                    anchored = true;
                                    break;
                                }
                                if (group.add(q)) queue.add(q);
                                // Groups larger than 512 blocks are treated as anchored, which
                                // caps the search cost.
                                if (group.size() > 512) {
                                    anchored = true;
                                    break;
                                }
                            } else if (!state.isAir() && !state.is(BlockTags.LEAVES)
                                    && !state.getCollisionShape(level, q).isEmpty()) {
                                anchored = true;
                                break;
                            }
                        }
                    }
                    seen.addAll(group);
                    if (anchored) continue;
                    // Reached only when the queue emptied without an anchor. For example, three
                    // logs surrounded by air and leaves are all set to air.
                    for (BlockPos p : group)
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Removes non-persistent leaves inside the forest boundary. */
    public static void clearStrayLeaves(ServerLevel level, LevelChunk chunk) {
        CloverWitchesForest forest = CloverWitchesForest.get(level);
        LevelChunkSection[] sections = chunk.getSections();
        ChunkPos origin = chunk.getPos();
        for (int section = 0; section < sections.length; section++) {
            if (!sections[section].maybeHas(s -> s.getBlock() instanceof LeavesBlock
                    && !s.getValue(LeavesBlock.PERSISTENT))) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int wx = origin.getMinBlockX() + x, wz = origin.getMinBlockZ() + z;
                if (!forest.insideBoundary(wx, wz, 75)) continue;
                for (int y = 0; y < 16; y++) {
                    BlockState state = sections[section].getBlockState(x, y, z);
                    // Only leaves with PERSISTENT false are removed, across the full height of
                    // each column and with no ground check. Vanilla marks player-placed leaves
                    // persistent, so those are kept.
                    if (state.getBlock() instanceof LeavesBlock && !state.getValue(LeavesBlock.PERSISTENT))
                        level.setBlock(new BlockPos(wx, chunk.getMinBuildHeight() + section * 16 + y, wz),
                                Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * For every fence in the chunk it first tries bridgeSteps, then recomputes connections for
     * that fence and its four horizontal neighbours.
     */
    public static void repairChunk(ServerLevel level, LevelChunk chunk) {
        ChunkPos origin = chunk.getPos();
        LevelChunkSection[] sections = chunk.getSections();
        for (int section = 0; section < sections.length; section++) {
            if (!sections[section].maybeHas(s -> s.getBlock() instanceof FenceBlock)) continue;
            int base = chunk.getMinBuildHeight() + section * 16;
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                if (!(sections[section].getBlockState(x, y, z).getBlock() instanceof FenceBlock)) continue;
                BlockPos pos = new BlockPos(origin.getMinBlockX() + x, base + y, origin.getMinBlockZ() + z);
                bridgeSteps(level, pos);
                repairFence(level, pos);
                for (Direction dir : Direction.Plane.HORIZONTAL) repairFence(level, pos.relative(dir));
            }
        }
    }

    /** Stacks a fence on a plank-supported fence when a neighbouring fence of the same kind sits one block higher. */
    public static void bridgeSteps(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof FenceBlock)) return;
        if (!level.getBlockState(pos.below()).is(Blocks.SPRUCE_PLANKS)) return;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(dir);
            // Neighbours in unloaded chunks are skipped, so steps across an unloaded border are
            // not bridged.
            if (level.getChunkSource().getChunkNow(next.getX() >> 4, next.getZ() >> 4) == null) continue;
            if (level.getBlockState(next.above()).getBlock() != state.getBlock()
                    || !level.getBlockState(pos.above()).isAir()) continue;
            // After the first placement the space above is no longer air, so at most one fence is
            // added. For example, a fence at Y 70 on spruce planks, with a matching fence at Y 71
            // to the east, gets a fence at Y 71.
            level.setBlock(pos.above(), state.getBlock().defaultBlockState(), Block.UPDATE_CLIENTS);
            repairFence(level, pos.above());
            repairFence(level, next.above());
        }
    }

    /**
     * Fences in unloaded chunks are skipped. Unloaded neighbours leave their side's connection as
     * it was.
     */
    public static void repairFence(ServerLevel level, BlockPos pos) {
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof FenceBlock fence)) return;
        BlockState fixed = state;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos other = pos.relative(dir);
            if (level.getChunkSource().getChunkNow(other.getX() >> 4, other.getZ() >> 4) == null) continue;
            BlockState neighbour = level.getBlockState(other);
            // The default branch cannot be reached because Direction.Plane.HORIZONTAL yields only
            // the four compass directions.
            fixed = fixed.setValue(switch (dir) {
                        case NORTH -> FenceBlock.NORTH;
                        case SOUTH -> FenceBlock.SOUTH;
                        case EAST -> FenceBlock.EAST;
                        case WEST -> FenceBlock.WEST;
                        default -> throw new IllegalArgumentException();
                    },
                    fence.connectsTo(neighbour, neighbour.isFaceSturdy(level, other, dir.getOpposite()),
                            dir.getOpposite()));
        }
        // Block states are shared instances, so the identity compare detects a real change.
        // UPDATE_CLIENTS sends the change without neighbour updates, which avoids cascading block
        // updates.
        if (fixed != state) level.setBlock(pos, fixed, Block.UPDATE_CLIENTS);
    }
}
