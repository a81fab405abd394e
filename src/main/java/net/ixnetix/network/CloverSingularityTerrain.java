/*
 * Removes terrain around points in batches spread over server ticks. carve() queues block
 * positions within a sphere into a per-player Job. process() runs each server tick and drains the
 * jobs in insertion order under a shared budget, turning breakable blocks without block entities
 * into air through CloverSpellTerrain.replace. A job is dropped when its owner logs out, dies, is
 * removed, changes level or may no longer build, or when spell terrain is disabled.
 */
package net.ixnetix.network;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSingularityTerrain {
  private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
  // Maximum number of queued positions per player.
  private static final int CAP = 65536;
  /**
   * Running total of successful removals in process(); logout and stop() leave it unchanged.
   */
  public static int removedBlocks;

  private static final class Job {
    final ServerPlayer owner;
    final ServerLevel level;
    final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    /**
     * Packed positions currently in pending, so overlapping carves do not queue a block twice;
     * entries are removed on dequeue, so a later carve can queue the block again.
     */
    final Set<Long> seen = new HashSet<>();

    Job(ServerPlayer player) {
      owner = player;
      level = player.serverLevel();
    }
  }

  public static void carve(ServerPlayer player, Vec3 center, double radius) {
    if (!CloverSpellTerrain.enabled(player.level())
        || !player.mayBuild()
        || player.isSpectator()) {
      return;
    }
    Job job = JOBS.computeIfAbsent(player.getUUID(), id -> new Job(player));
    // A job left over from another level blocks new carving until process() drops it on a later
    // tick.
    if (job.level != player.level()) {
      return;
    }

    // The loop cube is clamped to 16 blocks each way, but the distance test uses the raw radius.
    // Radius 2.5 gives r = 3, a 7×7×7 cube, and keeps the positions whose block centre lies within
    // 2.5.
    int r = (int) Math.ceil(Math.clamp(radius, 1, 16));
    BlockPos origin = BlockPos.containing(center);
    for (int y = -r; y <= r; y++) {
      for (int x = -r; x <= r; x++) {
        for (int z = -r; z <= r; z++) {
          // At CAP the whole carve stops, and the rest of this sphere is never queued.
          if (job.pending.size() >= CAP) {
            return;
          }
          BlockPos at = origin.offset(x, y, z);
          if (Vec3.atCenterOf(at).distanceToSqr(center) > radius * radius
              || job.level.isOutsideBuildHeight(at)
              || !job.level.hasChunkAt(at)
              || !job.level.getWorldBorder().isWithinBounds(at)) {
            continue;
          }
          if (job.seen.add(at.asLong())) {
            job.pending.add(at);
          }
        }
      }
    }
  }

  public static int pending() {
    return JOBS.values().stream().mapToInt(job -> job.pending.size()).sum();
  }

  public static void process() {
    // Per-tick budget shared by all jobs.
    int scans = 4096;
    int changes = 768;
    Iterator<Job> it = JOBS.values().iterator();
    while (it.hasNext() && scans > 0 && changes > 0) {
      Job job = it.next();
      if (!CloverSpellTerrain.enabled(job.level)
          || !job.owner.isAlive()
          || job.owner.isRemoved()
          || job.owner.level() != job.level
          || !job.owner.mayBuild()) {
        it.remove();
        continue;
      }
      while (!job.pending.isEmpty() && scans-- > 0 && changes > 0) {
        BlockPos pos = job.pending.removeFirst();
        job.seen.remove(pos.asLong());
        if (!job.level.hasChunkAt(pos) || !job.level.mayInteract(job.owner, pos)) {
          continue;
        }
        BlockState state = job.level.getBlockState(pos);
        // Air, blocks with block entities and unbreakable blocks (destroy speed below 0) are
        // skipped but still use a scan.
        if (!state.isAir()
            && !state.hasBlockEntity()
            && !(state.getDestroySpeed(job.level, pos) < 0)) {
          if (CloverSpellTerrain.replace(
              job.level, pos, Blocks.AIR.defaultBlockState(), 50, job.owner)) {
            changes--;
            removedBlocks++;
          }
        }
      }
      // Finished jobs are removed; a job cut off by the budget keeps its place and resumes on the
      // next tick.
      if (job.pending.isEmpty()) {
        it.remove();
      }
    }
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    process();
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    JOBS.remove(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void stop(ServerStoppingEvent event) {
    JOBS.clear();
  }
}
