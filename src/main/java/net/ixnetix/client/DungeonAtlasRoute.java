/*
 * Builds a route as a list of points from the player to a target room. Rooms become the first
 * nodes, at their centre two blocks above the floor, followed by each distinct path end point; a
 * path links its two end points, and an end point within one block of a room's box also links to
 * that room. Dijkstra with a linear minimum scan then runs from the player's room, or the nearest
 * end point, and the result is walked back into a list.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Shortest route from the player to a room, through the room centres and path end points. */
public final class DungeonAtlasRoute {
    /**
     * Rooms hold min x, y, z at 0..2 and max at 3..5; paths hold two end points. Returns an empty
     * list when the target index is out of range, there are no paths, no start is found or the
     * target is unreachable.
     */
    public static List<Vec3> find(List<int[]> rooms, List<int[]> paths, Vec3 player, int target) {
        if (target < 0 || target >= rooms.size() || paths.isEmpty()) return List.of();
        ArrayList<Vec3> nodes = new ArrayList<>(); ArrayList<Set<Integer>> links = new ArrayList<>();
        // For example room {0, 64, 0, 10, 70, 6} becomes node (5, 66, 3).
        for (int[] room : rooms) { nodes.add(new Vec3((room[0] + room[3]) * 0.5, room[1] + 2, (room[2] + room[5]) * 0.5)); links.add(new HashSet<>()); }
        // End points are merged by exact coordinates, which is how separate paths join into one
        // network.
        HashMap<Vec3, Integer> pathNodes = new HashMap<>();
        for (int[] path : paths) {
            int[] joined = new int[2];
            for (int side = 0; side < 2; side++) {
                Vec3 p = new Vec3(path[side * 3], path[side * 3 + 1], path[side * 3 + 2]);
                Integer index = pathNodes.get(p);
                if (index == null) {
                    index = nodes.size(); pathNodes.put(p, index); nodes.add(p); links.add(new HashSet<>());
                    // The tolerance of 1.0 links points lying just outside a room's box.
                    for (int room = 0; room < rooms.size(); room++) if (inside(rooms.get(room), p, 1.0)) { links.get(room).add(index); links.get(index).add(room); }
                }
                joined[side] = index;
            }
            links.get(joined[0]).add(joined[1]); links.get(joined[1]).add(joined[0]);
        }
        // The first room containing the player, with no tolerance, is the start.
        int start = -1; for (int room = 0; room < rooms.size(); room++) if (inside(rooms.get(room), player, 0)) { start = room; break; }
        // Otherwise the nearest path end point by squared distance is used; room nodes are
        // skipped.
        if (start < 0) { double best = Double.MAX_VALUE; for (int index = rooms.size(); index < nodes.size(); index++) { double d = nodes.get(index).distanceToSqr(player); if (d < best) { best = d; start = index; } } }
        if (start < 0) return List.of();

        double[] cost = new double[nodes.size()]; int[] previous = new int[nodes.size()]; boolean[] done = new boolean[nodes.size()];
        Arrays.fill(cost, Double.POSITIVE_INFINITY); Arrays.fill(previous, -1); cost[start] = 0;
        for (int count = 0; count < nodes.size(); count++) {
            int current = -1; for (int index = 0; index < nodes.size(); index++) if (!done[index] && (current < 0 || cost[index] < cost[current])) current = index;
            // Stopping once the target is picked is sound, since its cost and predecessor are
            // final then.
            if (current < 0 || !Double.isFinite(cost[current]) || current == target) break;
            done[current] = true;
            for (int neighbor : links.get(current)) {
                // Edge weight is the straight-line distance between the two nodes.
                double distance = cost[current] + nodes.get(current).distanceTo(nodes.get(neighbor));
                if (distance < cost[neighbor]) { cost[neighbor] = distance; previous[neighbor] = current; }
            }
        }
        if (!Double.isFinite(cost[target])) return List.of();
        ArrayList<Vec3> route = new ArrayList<>();
        for (int index = target; index != -1; index = previous[index]) route.add(nodes.get(index));
        // The player's position is put first, so a player already in the target room gets the two
        // points player and room centre.
        Collections.reverse(route); route.addFirst(player);
        return route;
    }
    /**
     * Bounds are inclusive and widened by tolerance on every axis.
     */
    static boolean inside(int[] room, Vec3 p, double tolerance) { return p.x >= room[0] - tolerance && p.x <= room[3] + tolerance && p.y >= room[1] - tolerance && p.y <= room[4] + tolerance && p.z >= room[2] - tolerance && p.z <= room[5] + tolerance; }
}
