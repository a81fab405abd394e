/*
 * Scatters crystal clusters over exposed full-block faces inside the rooms of a generated dungeon
 * by adding new edits to the shared grid map that decorate mutates. For each eligible room it
 * collects candidate surfaces from a snapshot of the grid, keeps those with clearance, nearby
 * support, mostly flat floor around them, a roof overhead and distance from arrivals, ports,
 * rewards and corridors (via safeArea), then grows clusters around well-spaced focus points.
 * Random draws come from one Random built from the plan seed, so a given plan and starting grid
 * decorate the same way each time.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.ixnetix.init.CloverCrystalBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredBlock;

public final class DungeonCrystals {
  private record Surface(BlockPos pos, Direction facing) {}

  public static void decorate(Map<BlockPos, DungeonBuild.Edit> grid, DungeonLayout.Plan plan) {
    Random random = new Random(plan.seed() ^ 0x4352595354414CL);
    // A snapshot, so putting crystals into grid while scanning cannot disturb the loop and new
    // crystals never act as bases; clearance checks still read the live grid, so earlier rooms'
    // crystals block later ones.
    List<DungeonBuild.Edit> original = new ArrayList<>(grid.values());
    // Positions of every block-entity edit; safeArea keeps crystals at least 4 blocks from each of
    // them.
    List<BlockPos> rewards = original.stream().filter(edit -> edit.state().hasBlockEntity()).map(DungeonBuild.Edit::pos).toList();
    for (DungeonLayout.Piece room : plan.pieces()) {
      boolean hub = room.spec().id().equals("maindungeon");
      // Skips non-hub pieces that are not rooms, the listed room ids, and about 45% of the rest;
      // the hub is never skipped by chance. Because of short-circuiting, the random draw happens
      // only for non-hub rooms that passed the first two tests, so reordering these tests shifts
      // every later draw.
      if (!hub && !room.spec().room()
          || Set.of("parkour", "maze_room", "guardian_chamber", "treasure_vault", "inverted_hall", "six_surface_chamber").contains(room.spec().id())
          || !hub && random.nextFloat() < 0.45F) continue;
      ArrayList<Surface> candidates = new ArrayList<>();
      DungeonLayout.Box box = room.box();
      for (DungeonBuild.Edit edit : original) {
        if (!inside(box, edit.pos()) || edit.state().hasBlockEntity() || !edit.state().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, edit.pos())) continue;
        // DOWN is left out, so crystals only sit on top of blocks or on their sides, never hanging
        // from ceilings.
        for (Direction face : List.of(Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {
          BlockPos pos = edit.pos().relative(face);
          // Both the crystal cell and the next cell outward must be empty in the live grid, giving
          // two blocks of air in front of the crystal.
          if (!inside(box, pos) || grid.containsKey(pos) || grid.containsKey(pos.relative(face)) || !safeArea(room, plan, pos, rewards)) continue;
          BlockPos support = face == Direction.UP ? pos : pos.relative(face);
          int below = 0;
          while (below < 5 && !grid.containsKey(support.below(below + 1))) below++;
          if (below == 5) continue;
          support = support.below(below);
          int seats = 0;
          // Of the 25 cells in a 5x5 square at the support's level, at least 18 must have two free
          // cells with a full block under them.
          for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            BlockPos seat = support.offset(dx, 0, dz);
            var backing = grid.get(seat.below());
            if (!grid.containsKey(seat) && !grid.containsKey(seat.above()) && backing != null
                && backing.state().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, seat.below())) seats++;
          }
          if (seats < 18) continue;
          boolean roof = false;
          // Needs something 2 to 24 blocks above, so spots open to the sky are rejected.
          for (int up = 2; up <= 24; up++) if (grid.containsKey(pos.above(up))) {
            roof = true;
            break;
          }
          if (roof) candidates.add(new Surface(pos, face));
        }
      }
      // Sorting first removes any dependence on the map's iteration order, so the seeded shuffle
      // alone decides the order.
      candidates.sort(Comparator.comparingLong((Surface s) -> s.pos.asLong()).thenComparingInt(s -> s.facing.ordinal()));
      Collections.shuffle(candidates, random);
      ArrayList<BlockPos> focuses = new ArrayList<>();
      // Nine clusters for the hub, two to four elsewhere.
      int clusters = hub ? 9 : 2 + random.nextInt(3);
      for (Surface focus : candidates) {
        if (focuses.size() >= clusters) break;
        // Focus points must be at least 12 blocks apart (144 = 12 squared).
        if (focuses.stream().anyMatch(other -> other.distSqr(focus.pos) < 144)) continue;
        ArrayList<Surface> local = new ArrayList<>();
        // Neighbours within squared distance 10 (about 3.2 blocks), the focus itself included.
        for (Surface other : candidates) if (other.pos.distSqr(focus.pos) <= 10 && !grid.containsKey(other.pos)) local.add(other);
        if (local.size() < 3) continue;
        Collections.shuffle(local, random);
        int placed = 0;
        int target = 3 + random.nextInt(5);
        for (Surface surface : local) {
          if (placed >= target) break;
          // Rechecked because a crystal just placed may fill this cell or the one in front of it,
          // for example when the same cell is a candidate for two faces.
          if (grid.containsKey(surface.pos) || grid.containsKey(surface.pos.relative(surface.facing))) continue;
          // Roughly 72% small, 23% medium and 5% large.
          int size = random.nextInt(100);
          DeferredBlock<Block> block = size < 72 ? CloverCrystalBlocks.SMALL
              : size < 95 ? CloverCrystalBlocks.MEDIUM : CloverCrystalBlocks.LARGE;
          BlockState growth = block.get().defaultBlockState().setValue(AmethystClusterBlock.FACING, surface.facing);
          grid.put(surface.pos, new DungeonBuild.Edit(surface.pos, growth, null, false));
          placed++;
        }
        // A focus counts toward the room's total only if it actually received a crystal.
        if (placed > 0) focuses.add(focus.pos);
      }
    }
  }

  // Keeps crystals away from arrival points, room ports, rewards and corridors.
  private static boolean safeArea(DungeonLayout.Piece room, DungeonLayout.Plan plan, BlockPos pos, List<BlockPos> rewards) {
    // Within 8 blocks (squared distance 64) of the arrival or entrance is refused.
    if (pos.distSqr(plan.arrival()) < 64 || pos.distSqr(plan.entrance()) < 64) return false;
    for (int i = 0; i < room.spec().ports().size(); i++) if (room.port(i).pos().distSqr(pos) < 64) return false;
    for (BlockPos reward : rewards) if (reward.distSqr(pos) < 16) return false;
    // Each corridor segment becomes a box spanning its two points widened by halfWidth + 2 on X
    // and Z, for example a margin of 3 when halfWidth is 1, and running vertically from one below
    // the segment's first point to one above its height.
    for (DungeonLayout.Link link : plan.links()) for (int i = 1; i < link.path().size(); i++) {
      BlockPos a = link.path().get(i - 1);
      BlockPos b = link.path().get(i);
      int margin = link.halfWidth() + 2;
      if (pos.getX() >= Math.min(a.getX(), b.getX()) - margin && pos.getX() <= Math.max(a.getX(), b.getX()) + margin
          && pos.getZ() >= Math.min(a.getZ(), b.getZ()) - margin && pos.getZ() <= Math.max(a.getZ(), b.getZ()) + margin
          && pos.getY() >= a.getY() - 1 && pos.getY() <= a.getY() + link.height() + 1) return false;
    }
    return true;
  }

  private static boolean inside(DungeonLayout.Box box, BlockPos pos) {
    // Strict bounds exclude the box's faces, and on Y one more layer at each end: with y0 = 10 and
    // y1 = 20 only Y 12 to 18 pass.
    return pos.getX() > box.x0() && pos.getX() < box.x1() && pos.getY() > box.y0() + 1
        && pos.getY() < box.y1() - 1 && pos.getZ() > box.z0() && pos.getZ() < box.z1();
  }

  private DungeonCrystals() {}
}
