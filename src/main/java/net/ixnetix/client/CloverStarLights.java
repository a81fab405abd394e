/*
 * Lights the area around short-lived point sets on the client by putting light blocks into nearby
 * empty air. Callers register sources through update, often with points built by segment or ring,
 * and each source stays until its lifetime ends or it is switched off. Every third tick, tick
 * gathers up to 96 free spots near the source points closest to the camera. It places light there,
 * records what each spot held before, and restores spots that are no longer wanted. A change of
 * level or a logout puts every block back and drops all sources.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverStarLights {
  private record Source(List<Vec3> points, long expires) {}

  private static final Map<String, Source> SOURCES = new HashMap<>();
  private static final Map<BlockPos, BlockState> ORIGINALS = new HashMap<>();
  private static ClientLevel level;

  public static void update(String kind, UUID id, List<Vec3> points, boolean on, int life) {
    ClientLevel current = Minecraft.getInstance().level;
    // Lights placed in the old level are restored before the new level is used.
    if (current != level) { clear(); level = current; }
    if (level == null) return;
    // Joining kind and id keeps the same id under different kinds as separate sources.
    String key = kind + id;
    // With life 20 at game time 100, the source expires at 120 and is dropped on the first checked
    // tick after that.
    if (on) SOURCES.put(key, new Source(List.copyOf(points), level.getGameTime() + life));
    else SOURCES.remove(key);
  }

  public static List<Vec3> segment(Vec3 a, Vec3 b) {
    ArrayList<Vec3> out = new ArrayList<>();
    // Points are spaced about four blocks apart, with 1 to 32 steps; a distance of 10 gives
    // ceil(2.5) = 3 steps, so four points at 0, 1/3, 2/3 and 1.
    int count = Math.min(32, Math.max(1, (int) Math.ceil(a.distanceTo(b) / 4)));
    for (int i = 0; i <= count; i++) out.add(a.lerp(b, i / (double) count));
    return out;
  }

  /**
   * Returns 25 points: the centre one block up, then 24 points one block up spaced 15 degrees
   * apart on the circle.
   */
  public static List<Vec3> ring(Vec3 center, double radius) {
    ArrayList<Vec3> out = new ArrayList<>();
    out.add(center.add(0, 1, 0));
    for (int i = 0; i < 24; i++) {
      double a = i * Math.PI / 12;
      out.add(center.add(Math.cos(a) * radius, 1, Math.sin(a) * radius));
    }
    return out;
  }

  // Every third tick, places light blocks at the air spots nearest the camera
  // and restores the ones that are no longer wanted.
  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft client = Minecraft.getInstance();
    if (level != client.level) { clear(); level = client.level; }
    if (level == null || (level.getGameTime() % 3) != 0) return;
    long now = level.getGameTime();
    SOURCES.values().removeIf(source -> source.expires < now);
    LinkedHashSet<BlockPos> wanted = new LinkedHashSet<>();
    Vec3 eye = client.getCameraEntity() == null
        ? Vec3.ZERO : client.getCameraEntity().position();
    SOURCES.values().stream()
        .flatMap(source -> source.points.stream())
        .filter(point -> point.distanceToSqr(eye) < 96.0 * 96.0)
        .sorted(Comparator.comparingDouble(point -> point.distanceToSqr(eye)))
        .forEach(point -> {
          // Once 96 spots are chosen, the remaining points are skipped.
          if (wanted.size() >= 96) return;
          BlockPos origin = BlockPos.containing(point);
          // The point's own block is tried first, then its six neighbours, and the first usable
          // one is taken.
          for (BlockPos at : List.of(
              origin, origin.above(), origin.below(), origin.east(),
              origin.west(), origin.north(), origin.south())) {
            if (!level.hasChunkAt(at)) continue;
            BlockState state = level.getBlockState(at);
            // A spot already holding a light placed here stays wanted, so it is not torn down and
            // placed again.
            if (state.isAir() || (ORIGINALS.containsKey(at) && state.equals(LIGHT))) {
              wanted.add(at.immutable());
              break;
            }
          }
        });
    // The keys are copied because restore removes entries while the loop runs.
    for (BlockPos at : List.copyOf(ORIGINALS.keySet())) if (!wanted.contains(at)) restore(at);
    for (BlockPos at : wanted) {
      BlockState state = level.getBlockState(at);
      if (state.isAir()) { ORIGINALS.putIfAbsent(at, state); set(at, LIGHT); }
    }
  }

  private static final BlockState LIGHT = Blocks.LIGHT.defaultBlockState();

  private static void set(BlockPos at, BlockState state) {
    level.setBlock(at, state, 3);
    level.getLightEngine().checkBlock(at);
  }

  private static void restore(BlockPos at) {
    // The record is dropped even when the block cannot be put back, for example when its chunk is
    // unloaded or something else has replaced the light.
    BlockState original = ORIGINALS.remove(at);
    if (original != null && level != null && level.hasChunkAt(at)
        && level.getBlockState(at).equals(LIGHT)) set(at, original);
  }

  public static void clear() {
    for (BlockPos at : List.copyOf(ORIGINALS.keySet())) restore(at);
    ORIGINALS.clear();
    SOURCES.clear();
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
    level = null;
  }
}
