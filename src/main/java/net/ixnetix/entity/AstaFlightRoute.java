/*
 * Collision-checked movement for a mob. clear sweeps the mob's bounding box along a straight
 * segment. find uses it to build waypoints around obstacles, searching whole-block offsets from
 * the mob's position and always ending a found path with the target.
 */
package net.ixnetix.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

final class AstaFlightRoute {
	private record Node(BlockPos cell, double cost, double score) {}

	// Sweeps the mob's bounding box along the segment in 0.2-block steps
	static boolean clear(ServerLevel level, Mob mob, Vec3 from, Vec3 to) {
		// For example, a 1-block segment gives ceil(5) = 5 steps, so 6 samples including both
		// ends. An unloaded chunk counts as blocked.
		int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / .2));
		for (int i = 0; i <= steps; i++) {
			Vec3 point = from.lerp(to, i / (double) steps);
			if (!level.hasChunkAt(BlockPos.containing(point))
					|| !level.noCollision(mob, mob.getBoundingBox().move(point.subtract(mob.position()))))
				return false;
		}
		return true;
	}

	// A* search over a block grid relative to the mob's position
	static ArrayDeque<Vec3> find(ServerLevel level, Mob mob, Vec3 target) {
		Vec3 start = mob.position();
		ArrayDeque<Vec3> result = new ArrayDeque<>();
		// A clear straight line skips the search and returns just the target.
		if (clear(level, mob, start, target)) {
			result.add(target);
			return result;
		}
		PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::score));
		HashMap<BlockPos, Double> costs = new HashMap<>();
		HashMap<BlockPos, BlockPos> parents = new HashMap<>();
		// Cells are offsets from start, not world positions, so waypoints keep the mob's
		// fractional position.
		BlockPos origin = BlockPos.ZERO;
		costs.put(origin, 0.0);
		open.add(new Node(origin, 0.0, start.distanceTo(target)));
		// Caps the work at 900 polled nodes inside a ±22 horizontal, ±6 vertical box.
		for (int visited = 0; !open.isEmpty() && visited++ < 900;) {
			Node node = open.poll();
			// Skips outdated queue entries that a cheaper path has already beaten.
			if (node.cost() > costs.getOrDefault(node.cell(), Double.MAX_VALUE))
				continue;
			Vec3 here = start.add(node.cell().getX(), node.cell().getY(), node.cell().getZ());
			if (clear(level, mob, here, target)) {
				ArrayList<Vec3> reverse = new ArrayList<>();
				for (BlockPos cell = node.cell(); !cell.equals(origin); cell = parents.get(cell))
					reverse.add(start.add(cell.getX(), cell.getY(), cell.getZ()));
				Collections.reverse(reverse);
				result.addAll(reverse);
				result.add(target);
				return result;
			}
			for (Direction direction : Direction.values()) {
				BlockPos next = node.cell().relative(direction);
				if (Math.abs(next.getX()) > 22 || Math.abs(next.getZ()) > 22 || Math.abs(next.getY()) > 6)
					continue;
				// Each step costs 1, and the score adds the straight-line distance to the target.
				double cost = node.cost() + 1.0;
				if (cost >= costs.getOrDefault(next, Double.MAX_VALUE))
					continue;
				Vec3 point = start.add(next.getX(), next.getY(), next.getZ());
				if (clear(level, mob, here, point)) {
					costs.put(next, cost);
					parents.put(next, node.cell());
					open.add(new Node(next, cost, cost + point.distanceTo(target)));
				}
			}
		}
		// Empty when the search runs out without a clear line to the target.
		return result;
	}
}
