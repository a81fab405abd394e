/*
 * Lays out a spiral stair on a ring of offsets from (x, z) and converts it into block placements.
 * steps walks the 72-cell ring backwards from the deck, dropping one level on every third cell
 * away from the corners until it reaches ground. It then reverses the list and prepends six
 * straight approach steps that lead outward to the local terrain. floors reads that step list in
 * order, picks planks or stairs from the height change at each step, widens each step to three
 * blocks, and finally lays a dark oak strip at deck height west of the centre.
 */
package net.ixnetix.worldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Builds a stair that winds around a square ring from the ground up to the deck, with an outer approach. */
public final class CloverForestStairs {
	/**
	 * One position on the path: its centre floor block and the direction toward the next step
	 * along the path.
	 */
	public record Step(BlockPos floor, Direction facing) {}

	/**
	 * Wraps any index mod 72 onto a cell 9 blocks from the centre; consecutive indices are always
	 * one block apart, and index 0 is (-9, 0), the middle of the west side.
	 */
	private static BlockPos ring(int index) {
		int k = Math.floorMod(index + 9, 72);
		if (k < 18) return new BlockPos(-9, 0, 9 - k);
		if (k < 36) return new BlockPos(k - 27, 0, -9);
		if (k < 54) return new BlockPos(9, 0, k - 45);
		return new BlockPos(63 - k, 0, 9);
	}

	/**
	 * True on every third index, except index 0 mod 72 and cells 0, 1 and 17 along a side, which
	 * keeps level drops off the corners.
	 */
	private static boolean rising(int index) {
		int k = Math.floorMod(index, 72);
		int side = Math.floorMod(k - 9, 18);
		return k != 0 && k % 3 == 0 && side > 1 && side < 17;
	}

	public static List<Step> steps(int x, int ground, int z, int deck) {
		// deck must not be below ground: y only falls, so otherwise the loop never reaches ground.
		List<Step> reverse = new ArrayList<>(); int y = deck; int index = 0;
		while (true) {
			var p = ring(index); var next = ring(index + 1);
			reverse.add(new Step(new BlockPos(x + p.getX(), y, z + p.getZ()), Direction.fromDelta(next.getX() - p.getX(), 0, next.getZ() - p.getZ())));
			if (y == ground) break;
			if (rising(index)) y--; index--;
		}
		Collections.reverse(reverse);
		var start = reverse.getFirst().floor();
		// The approach leaves straight out from the side the ground step lies on; a corner cell
		// counts as its x side.
		int dx = Math.abs(start.getX() - x) == 9 ? Integer.signum(start.getX() - x) : 0;
		int dz = dx == 0 ? Integer.signum(start.getZ() - z) : 0;
		int outerGround = CloverWitchesForest.height(start.getX() + dx * 6, start.getZ() + dz * 6);
		List<Step> result = new ArrayList<>();
		// Approach heights ramp from the outer terrain at n = 6 down to ground at n = 2 and 1:
		// ground 70 and outer 74 give 74, 73, 72, 71, 70, 70.
		for (int n = 6; n >= 1; n--) result.add(new Step(new BlockPos(start.getX() + dx * n, (int) Math.round(ground + (outerGround - ground) * Math.max(0, n - 2) / 4.0), start.getZ() + dz * n), Direction.fromDelta(-dx, 0, -dz)));
		result.addAll(reverse); return result;
	}

	public static Map<BlockPos, BlockState> floors(int x, int ground, int z, int deck) {
		Map<BlockPos, BlockState> out = new LinkedHashMap<>(); var path = steps(x, ground, z, deck);
		for (int n = 0; n < path.size(); n++) {
			var step = path.get(n); var p = step.floor(); boolean rise = n > 0 && p.getY() > path.get(n - 1).floor().getY();
			var facing = n == 0 ? step.facing() : Direction.fromDelta(p.getX() - path.get(n - 1).floor().getX(), 0, p.getZ() - path.get(n - 1).floor().getZ());
			boolean descent = n + 1 < path.size() && path.get(n + 1).floor().getY() < p.getY();
			// A stair goes where the path rises into this step or drops after it; a drop takes
			// precedence, and the stair then faces opposite this step's facing.
			var state = !rise && !descent ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, descent ? step.facing().getOpposite() : facing);
			for (int side = -1; side <= 1; side++) out.put(p.offset(facing.getAxis() == Direction.Axis.Z ? side : 0, 0, facing.getAxis() == Direction.Axis.X ? side : 0), state);
			// Where the path turns, a 3-by-3 plank pad overwrites the stair blocks to fill the
			// corner; a later put replaces an earlier value at the same position.
			if (n > 0 && step.facing() != facing) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) out.put(p.offset(dx, 0, dz), Blocks.SPRUCE_PLANKS.defaultBlockState());
		}
		// The deck strip is laid last, so it replaces any stair blocks within its 13-by-3 area.
		for (int dx = -14; dx <= -2; dx++) for (int dz = -1; dz <= 1; dz++) out.put(new BlockPos(x + dx, deck, z + dz), Blocks.DARK_OAK_WOOD.defaultBlockState());
		return out;
	}

	private CloverForestStairs() {}
}
