/*
 * Lays out walkable routes linking a list of sites around a forest centre, then turns them into a
 * map from column to paving height. routes joins the sites into a minimum spanning tree by squared
 * distance. For each edge, add first tries a series of bowed curves and otherwise falls back to a
 * breadth-first search on a 4-block grid, whose path smoothDetour rounds off. Every candidate
 * point must pass blocked, which keeps clear of fixed rectangles around each site, and must lie at
 * least 35 blocks from the forest centre. height blends site heights into a terrain level around
 * 124, and floors widens the routes to three columns and gives each column that blended height;
 * both entry points share bounded caches and are synchronized on the class.
 */
package net.ixnetix.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class CloverForestRoutes {
    /**
     * Holds at most four route sets keyed by the forest's packed x and z, evicting the oldest
     * first; a later call for the same forest position gets the cached routes whatever sites it
     * passes.
     */
    private static final Map<Long, List<List<BlockPos>>> CACHE = new LinkedHashMap<>();
    /**
     * Holds at most eight floor maps keyed by the contents of the route lists, evicting the oldest
     * first.
     */
    private static final Map<List<List<BlockPos>>, Map<BlockPos, Integer>> FLOOR_CACHE = new LinkedHashMap<>();

    static synchronized List<List<BlockPos>> routes(CloverWitchesForest forest, List<BlockPos> sites) {
        // x fills the high 32 bits and z, masked to unsigned, the low 32, so each (x, z) pair gets
        // its own key.
        long key = ((long) forest.x << 32) ^ (forest.z & 0xFFFFFFFFL);
        if (CACHE.containsKey(key)) return CACHE.get(key);
        List<List<BlockPos>> result = new ArrayList<>();
        Set<Long> links = new HashSet<>();
        Set<Integer> connected = new HashSet<>();
        connected.add(0);
        // Prim's algorithm from site 0: each pass links the unconnected site nearest, by squared
        // distance, to any connected one, giving sites.size() - 1 routes; with zero or one site no
        // route is built.
        while (connected.size() < sites.size()) {
            int from = -1; int to = -1; double best = Double.MAX_VALUE;
            for (int a : connected) {
                for (int b = 0; b < sites.size(); b++) {
                    if (connected.contains(b)) continue;
                    double distance = sites.get(a).distSqr(sites.get(b));
                    if (distance < best) { best = distance; from = a; to = b; }
                }
            }
            add(result, links, forest, sites, from, to);
            connected.add(to);
        }
        // Evicts the oldest entry before inserting, so the cache never exceeds four.
        if (CACHE.size() >= 4) CACHE.remove(CACHE.keySet().iterator().next());
        var value = List.copyOf(result); CACHE.put(key, value); return value;
    }

    /**
     * Builds one route between sites a and b and appends it to result: a curved line if one is
     * clear, else a grid search followed by smoothing.
     */
    private static void add(List<List<BlockPos>> result, Set<Long> links, CloverWitchesForest forest, List<BlockPos> sites, int a, int b) {
        // The smaller index goes in the high bits, so a-b and b-a share one key and a pair is
        // routed once.
        long link = ((long) Math.min(a, b) << 32) | Math.max(a, b);
        if (!links.add(link)) return;
        // Endpoints sit west of each site: 14 blocks for every fourth site (indices 0, 4, 8 and so
        // on) and 2 blocks for the rest.
        BlockPos from = sites.get(a).offset(a % 4 == 0 ? -14 : -2, 0, 0);
        BlockPos to = sites.get(b).offset(b % 4 == 0 ? -14 : -2, 0, 0);
        double dx = to.getX() - from.getX(); double dz = to.getZ() - from.getZ();
        double length = Math.hypot(dx, dz);
        // Bow side and size both come from a*31+b: for a=0 and b=1 the value is 1, which is odd,
        // so sign is -1, and 1 % 3 != 0 picks .22, making the first bend -0.22.
        double sign = ((a * 31 + b) & 1) == 0 ? 1 : -1;
        double preferred = (a * 31 + b) % 3 == 0 ? .10 : .22;
        // Bends are tried in order: the preferred one and its mirror first, then smaller ones,
        // ending with a straight line; the first whose samples are all clear is kept.
        for (double bend : new double[]{preferred * sign, -preferred * sign, .14 * sign, -.14 * sign, .07 * sign, -.07 * sign, 0}) {
            List<BlockPos> curved = new ArrayList<>();
            boolean clear = true;
            // Two samples per block of straight length keep neighbouring samples roughly half a
            // block apart, so columns are not skipped.
            int count = (int) Math.ceil(length * 2);
            for (int n = 0; n <= count; n++) {
                double t = (double) n / count;
                // The sideways offset is zero at both ends and peaks at the midpoint at
                // length*bend, applied along the perpendicular (-dz, dx)/length; for a 100-block
                // link with bend .22, the middle sits 22 blocks to the side.
                double bow = Math.sin(t * Math.PI) * length * bend;
                int x = (int) Math.round(from.getX() + dx * t - (dz / length) * bow);
                int z = (int) Math.round(from.getZ() + dz * t + (dx / length) * bow);
                // One sample inside a site rectangle or within 35 blocks of the forest centre
                // rejects the whole bend.
                if (blocked(x, z, sites) || Math.hypot(x - forest.x, z - forest.z) < 35) { clear = false; break; }
                BlockPos p = new BlockPos(x, height(sites, x, z), z);
                if (curved.isEmpty() || !p.equals(curved.getLast())) curved.add(p);
            }
            if (clear) { result.add(List.copyOf(curved)); return; }
        }
        // gridAnchor returns cell coordinates on a 4-block grid centred on the forest, with y 0,
        // not world positions.
        BlockPos start = gridAnchor(forest, sites, from);
        BlockPos end = gridAnchor(forest, sites, to);
        Map<BlockPos, BlockPos> prev = new HashMap<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        prev.put(start, start); queue.add(start);
        // Breadth-first order means the path found has the fewest cell moves; the search stops as
        // soon as end has a predecessor.
        while (!queue.isEmpty() && !prev.containsKey(end)) {
            BlockPos p = queue.remove();
            for (int[] d : new int[][]{{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}}) {
                BlockPos q = p.offset(d[0], 0, d[1]);
                // Cells stay within 100 of the origin on each axis, which limits the search to a
                // 201-by-201 grid, about 400 blocks each way.
                if (Math.abs(q.getX()) > 100 || Math.abs(q.getZ()) > 100 || prev.containsKey(q)) continue;
                int x = forest.x + q.getX() * 4; int z = forest.z + q.getZ() * 4;
                if (blocked(x, z, sites) || Math.hypot(x - forest.x, z - forest.z) < 35) continue;
                boolean clear = true;
                // Also checks the three blocks between this cell and the one it came from,
                // stepping back along the move direction, so the straight line between the two
                // cell centres is clear block by block.
                for (int k = 1; k < 4; k++) {
                    int mx = x - d[0] * k; int mz = z - d[1] * k;
                    if (blocked(mx, mz, sites) || Math.hypot(mx - forest.x, mz - forest.z) < 35) { clear = false; break; }
                }
                if (clear) { prev.put(q, p); queue.add(q); }
            }
        }
        // The exception leaves routes() before anything is cached, so route building fails for the
        // whole forest.
        if (!prev.containsKey(end)) throw new IllegalStateException("No safe forest route " + from + " to " + to);
        List<BlockPos> raw = new ArrayList<>(); BlockPos p = end;
        while (!p.equals(start)) { raw.add(p); p = prev.get(p); } raw.add(start); Collections.reverse(raw);
        // The route runs from the real endpoint through each cell centre in world coordinates to
        // the real far endpoint; gridAnchor has already checked the short legs between the
        // endpoints and the anchors.
        List<BlockPos> route = new ArrayList<>(); route.add(from);
        for (int i = 0; i < raw.size(); i++) {
            p = raw.get(i);
            int y = height(sites, forest.x + p.getX() * 4, forest.z + p.getZ() * 4);
            route.add(new BlockPos(forest.x + p.getX() * 4, y, forest.z + p.getZ() * 4));
        }
        route.add(to); result.add(smoothDetour(route, forest, sites));
    }

    /**
     * Simplifies a grid route and rounds its corners; if the rounded line enters a blocked area,
     * the unsmoothed, unrasterized route is returned instead.
     */
    private static List<BlockPos> smoothDetour(List<BlockPos> route, CloverWitchesForest forest, List<BlockPos> sites) {
        List<double[]> controls = new ArrayList<>();
        for (int i = 0; i < route.size(); i++) {
            BlockPos p = route.get(i);
            if (i > 0 && i < route.size() - 1) {
                BlockPos a = route.get(i - 1), b = route.get(i + 1);
                int ax = p.getX() - a.getX(); int az = p.getZ() - a.getZ();
                int bx = b.getX() - p.getX(); int bz = b.getZ() - p.getZ();
                // Drops an interior point when the incoming and outgoing steps are parallel (zero
                // cross product) and point the same way (positive dot product), so only corners
                // remain as controls.
                if (ax * bz == az * bx && ax * bx + az * bz > 0) continue;
            }
            controls.add(new double[]{p.getX(), p.getZ()});
        }
        // Two passes of corner cutting: each segment is replaced by its quarter and three-quarter
        // points, and both ends are kept; segment (0,0)-(8,0) yields (2,0) and (6,0), and n
        // controls become 2n.
        for (int pass = 0; pass < 2; pass++) {
            List<double[]> rounded = new ArrayList<>(); rounded.add(controls.getFirst());
            for (int i = 1; i < controls.size(); i++) {
                double[] a = controls.get(i - 1), b = controls.get(i);
                rounded.add(new double[]{a[0] * .75 + b[0] * .25, a[1] * .75 + b[1] * .25});
                rounded.add(new double[]{a[0] * .25 + b[0] * .75, a[1] * .25 + b[1] * .75});
            }
            rounded.add(controls.getLast()); controls = rounded;
        }
        List<BlockPos> result = new ArrayList<>();
        for (int i = 1; i < controls.size(); i++) {
            double[] a = controls.get(i - 1), b = controls.get(i);
            // At least one step, even for a zero-length segment, so t never divides by zero;
            // otherwise two samples per block.
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) * 2));
            for (int n = 0; n <= steps; n++) {
                double t = (double) n / steps;
                int x = (int) Math.round(a[0] + (b[0] - a[0]) * t);
                int z = (int) Math.round(a[1] + (b[1] - a[1]) * t);
                // Any rejected sample abandons smoothing for the whole route rather than patching
                // that stretch.
                if (blocked(x, z, sites) || Math.hypot(x - forest.x, z - forest.z) < 35) return List.copyOf(route);
                BlockPos p = new BlockPos(x, height(sites, x, z), z);
                if (result.isEmpty() || !p.equals(result.getLast())) result.add(p);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Finds the nearest cell within two cells of the endpoint's rounded cell that a clear straight
     * line reaches, and returns its cell coordinates.
     */
    private static BlockPos gridAnchor(CloverWitchesForest forest, List<BlockPos> sites, BlockPos endpoint) {
        BlockPos best = null; double score = Double.MAX_VALUE;
        // Math.round rounds halves up: an offset of 10 blocks gives 2.5 and cell 3, while an
        // offset of -10 gives cell -2.
        int gx = Math.round((endpoint.getX() - forest.x) / 4f);
        int gz = Math.round((endpoint.getZ() - forest.z) / 4f);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            int x = forest.x + (gx + dx) * 4; int z = forest.z + (gz + dz) * 4;
            double distance = Math.hypot(x - endpoint.getX(), z - endpoint.getZ());
            // Candidates no closer than the current best are skipped before the line check, so on
            // a tie the first one found stays.
            if (distance >= score) continue;
            boolean clear = true;
            int steps = (int) Math.ceil(distance * 2);
            for (int n = 0; n <= steps; n++) {
                double t = (double) n / Math.max(1, steps);
                int px = (int) Math.round(endpoint.getX() + (x - endpoint.getX()) * t);
                int pz = (int) Math.round(endpoint.getZ() + (z - endpoint.getZ()) * t);
                if (blocked(px, pz, sites) || Math.hypot(px - forest.x, pz - forest.z) < 35) { clear = false; break; }
            }
            if (clear) { best = new BlockPos(gx + dx, 0, gz + dz); score = distance; }
        }
        // Thrown when none of the 25 candidate cells can be reached.
        if (best == null) throw new IllegalStateException("No forest route anchor " + endpoint);
        return best;
    }

    /**
     * Terrain level for a column: a base of 124, pulled toward the y of each site within a
     * Chebyshev distance of 40.
     */
    private static int height(List<BlockPos> sites, int x, int z) {
        double rise = 0, fall = 0;
        for (BlockPos site : sites) {
            int distance = Math.max(Math.abs(x - site.getX()), Math.abs(z - site.getZ()));
            if (distance >= 40) continue;
            // The full site offset applies within 14 blocks and fades linearly to zero at 40: a
            // site 10 above base at distance 27 contributes 10 * (1 - 13/26) = 5.
            double offset = (site.getY() - 124) * (1 - (double) Math.max(0, distance - 14) / 26);
            rise = Math.max(rise, offset); fall = Math.min(fall, offset);
        }
        // The largest raise and the deepest drop are summed rather than averaged, so two nearby
        // sites on the same side do not stack.
        return (int) Math.round(124 + rise + fall);
    }

    /**
     * Turns routes into a map from column, with y 0, to paving height.
     */
    static synchronized Map<BlockPos, Integer> floors(List<List<BlockPos>> routes, List<BlockPos> sites) {
        Map<BlockPos, Integer> cached = FLOOR_CACHE.get(routes); if (cached != null) return cached;
        Map<BlockPos, Integer> floors = new HashMap<>();
        for (List<BlockPos> route : routes) for (int n = 1; n < route.size(); n++) {
            BlockPos a = route.get(n - 1), b = route.get(n);
            // Chebyshev length of the segment, so there is one sample per block along the dominant
            // axis.
            int steps = Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getZ() - b.getZ()));
            boolean alongX = Math.abs(a.getX() - b.getX()) > Math.abs(a.getZ() - b.getZ());
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / Math.max(1, steps);
                int x = (int) Math.round(a.getX() + (b.getX() - a.getX()) * t);
                int z = (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t);
                int y = (int) Math.round(a.getY() + (b.getY() - a.getY()) * t);
                // Each sample is widened to three columns across the dominant axis; merging with
                // max keeps the higher value where widened samples overlap.
                for (int side = -1; side <= 1; side++) floors.merge(new BlockPos(x + (alongX ? 0 : side), 0, z + (alongX ? side : 0)), y, Math::max);
            }
        }
        // All values are then replaced by height() at that column, so the routes decide which
        // columns are paved and the sites decide their heights.
        floors.replaceAll((p, old) -> height(sites, p.getX(), p.getZ()));
        if (FLOOR_CACHE.size() >= 8) FLOOR_CACHE.remove(FLOOR_CACHE.keySet().iterator().next());
        Map<BlockPos, Integer> result = Map.copyOf(floors);
        FLOOR_CACHE.put(List.copyOf(routes), result); return result;
    }

    /**
     * Reports whether a column falls in any rectangle kept clear around the sites; all bounds are
     * inclusive.
     */
    private static boolean blocked(int x, int z, List<BlockPos> sites) {
        for (int i = 0; i < sites.size(); i++) {
            BlockPos p = sites.get(i); int dx = x - p.getX(), dz = z - (p.getZ() - 18);
            // Every fourth site: a 25-by-25 square centred on the site itself.
            if (i % 4 == 0 && Math.abs(dx) <= 12 && Math.abs(z - p.getZ()) <= 12) return true;
            // Every site: a 23-by-23 square centred 18 blocks toward negative z.
            if (Math.abs(dx) <= 11 && Math.abs(dz) <= 11) return true;
            // Even-indexed sites: two 19-by-19 squares centred at (x-14, z-21) and (x+14, z-23)
            // relative to the site.
            if (i % 2 == 0 && ((Math.abs(dx + 14) <= 9 && Math.abs(dz + 3) <= 9) || (Math.abs(dx - 14) <= 9 && Math.abs(dz + 5) <= 9))) return true;
        }
        return false;
    }
}
