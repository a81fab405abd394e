/*
 * Builds and caches the panel layout of a sanctuary. The layout is either the dual cells of a
 * subdivided icosahedron placed on a sphere, or flat hexagons around screen centres. Each cell
 * becomes a Panel whose start time comes from a breadth-first walk outward from the seed cell,
 * linking cells through shared corners. Each panel also records outward edge normals, a growth
 * direction away from the cell it was reached from, and per-corner depths along that direction.
 * Dome patterns are indexed into a coarse spatial grid, which shellPanel uses to find the panel
 * covering a point on the sphere at a given age.
 */
package net.ixnetix.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Panel layout for a sanctuary: cells on a subdivided dome, or flat hexagons on a screen, growing outward from a seed. */
public final class CloverSanctuaryPattern {

    /**
     * Corners are in cyclic order, so consecutive pairs, wrapping round, are the outline's edges.
     */
    private record Cell(Vec3 center, List<Vec3> corners) {}

    public record Panel(int id, Vec3 center, List<Vec3> corners, List<Vec3> edges, double start,
                        Vec3 frontDirection, double centerDepth, List<Float> cornerDepths) {

        /**
         * Runs from 0 at the panel's trailing side, toward the cell it grew from, to 1 at its
         * leading side, because the constructor scales front and centerDepth from the corner
         * extents; local is an offset from center. For the seed both are zero, so its depth is 0
         * everywhere.
         */
        public double depth(Vec3 local) {
            return this.centerDepth + local.dot(this.frontDirection);
        }

        /**
         * E.g. a non-seed panel with start 19 at age 21 has fraction 0.5 and growth 0.5; before
         * start it is 0, and from start + 4 on it is 1.
         */
        public double growth(double age) {
            double duration = start == 0.0 ? 3 : 4; // the seed grows faster than the rest
            double fraction = Math.clamp((age - start) / duration, 0.0, 1.0);
            return fraction * fraction * (3 - 2 * fraction); // smoothstep ease, zero velocity at both ends
        }
    }

    /**
     * SPREAD is the start time of the first ring after the seed.
     */
    public static final int FLASH = 9, SPREAD = 19;
    /**
     * Patterns are not changed after construction and are shared, one per (screen, band) pair.
     */
    private static final Map<Integer, CloverSanctuaryPattern> CACHE = new ConcurrentHashMap<>();

    private final int radius;
    public final Panel seed;
    public final List<Panel> panels;
    /**
     * Dome-only spatial index from packed 4-unit bin coordinates to the panels whose bounding cube
     * overlaps that bin; it is filled only during construction.
     */
    private final Map<Long, List<Panel>> nearby = new HashMap<>();
    /**
     * Age by which every panel has finished growing: the largest start plus 4.
     */
    public final double formed;

    public static CloverSanctuaryPattern get(boolean screen, int band) {

        // 2 * band plus the screen bit is distinct for every pair, e.g. the dome of band 3 is key
        // 6 and the screen of band 3 is key 7.
        return CACHE.computeIfAbsent(2 * band + (screen ? 1 : 0), key -> new CloverSanctuaryPattern(screen, band));
    }

    private CloverSanctuaryPattern(boolean screen, int band) {

        // Screens keep radius 0 and are never indexed, so shellPanel finds no panel on them and
        // returns -1.
        this.radius = screen ? 0 : 12 + 3 * band;
        List<Cell> cells = screen ? screen(band) : dome(band);
        // The seed is the screen cell nearest the origin, or the highest dome cell, which dome()
        // rotates to the top of the sphere.
        Cell root = cells.stream().min(Comparator.comparingDouble(
                cell -> screen ? cell.center.lengthSqr() : -cell.center.y)).orElseThrow();
        // Rounded corner keys let cells whose shared corners differ only by floating-point noise
        // find each other.
        HashMap<Vec3, List<Cell>> touching = new HashMap<>();
        for (Cell cell : cells) for (Vec3 point : cell.corners) touching.computeIfAbsent(key(point), k -> new ArrayList<>(3)).add(cell);
        IdentityHashMap<Cell, Integer> level = new IdentityHashMap<>();
        IdentityHashMap<Cell, Cell> previous = new IdentityHashMap<>();
        ArrayDeque<Cell> search = new ArrayDeque<>();
        int last = 0;
        level.put(root, 0);
        search.add(root);
        // Breadth-first walk over cells that share at least one corner: level is the ring number
        // from the root, previous is the cell a cell was first reached from, and last ends as the
        // deepest ring.
        while (!search.isEmpty()) {
            Cell cell = search.remove();
            int next = level.get(cell) + 1;
            for (Vec3 point : cell.corners) {
                for (Cell neighbor : touching.get(key(point))) {
                    // putIfAbsent both marks a cell visited and skips cells already given a level,
                    // including the current cell itself.
                    if (level.putIfAbsent(neighbor, next) != null) continue;
                    previous.put(neighbor, cell);
                    last = next;
                    search.add(neighbor);
                }
            }
        }
        ArrayList<Panel> unified = new ArrayList<>(cells.size());
        Panel seed = null;
        double formed = 0.0;
        for (Cell cell : cells) {
            int depth = level.get(cell);
            // Rings 1 to last are spread evenly over 15 (screen) or 29 (dome) time units after
            // SPREAD; e.g. a dome with last 5 gives ring 1 start 19, ring 3 start 33.5 and ring 5
            // start 48. max(1, ...) avoids dividing by zero when last is 0 or 1.
            double start = depth == 0 ? 0.0 : SPREAD + (depth - 1) * (screen ? 15.0 : 29.0) / Math.max(1, last - 1);
            Vec3 normal = screen ? new Vec3(0.0, 0.0, 1.0) : cell.center.normalize();
            ArrayList<Vec3> edges = new ArrayList<>(cell.corners.size());
            for (int i = 0; i < cell.corners.size(); i++) {
                Vec3 a = cell.corners.get(i), b = cell.corners.get((i + 1) % cell.corners.size());
                // Dividing by the dot with a corner's offset makes each vector point outward, with
                // edge·(p − center) equal to 1 on the edge line whatever the winding. A point is
                // then inside a convex outline when every such dot is at most 1, and inside the
                // outline scaled by s when every dot is at most s.
                Vec3 edge = b.subtract(a).cross(normal);
                edges.add(edge.scale(1.0 / edge.dot(a.subtract(cell.center))));
            }
            Vec3 front = Vec3.ZERO;
            double frontDepth = 0.0;
            ArrayList<Float> depths = new ArrayList<>(cell.corners.size());
            if (depth > 0) {
                // The growth direction runs from the parent's center to this one, flattened onto
                // the tangent plane.
                front = cell.center.subtract(previous.get(cell).center);
                front = front.subtract(normal.scale(normal.dot(front))).normalize();
                double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
                for (Vec3 corner : cell.corners) {
                    double order = corner.subtract(cell.center).dot(front);
                    min = Math.min(order, min);
                    max = Math.max(order, max);
                }
                // Scaling by the corner spread and offsetting by -min put the trailing corner at
                // depth 0 and the leading one at 1; e.g. corner projections from -1.2 to 0.8 give
                // a front scale of 1/2 and frontDepth 0.6.
                front = front.scale(1.0 / (max - min));
                frontDepth = -min / (max - min);
            }
            // The seed keeps a zero front, so all its corner depths are 0.
            for (Vec3 corner : cell.corners) depths.add((float) (frontDepth + corner.subtract(cell.center).dot(front)));
            Panel panel = new Panel(unified.size(), cell.center, cell.corners, List.copyOf(edges),
                    start, front, frontDepth, List.copyOf(depths));
            unified.add(panel);
            if (cell == root) seed = panel;
            if (!screen) index(panel);

            // start + 4 matches the longest growth duration, so every panel is fully grown by
            // formed.
            formed = Math.max(formed, start + 4);
        }
        this.seed = Objects.requireNonNull(seed);
        this.panels = List.copyOf(unified);
        this.formed = formed;
    }

    private static Vec3 key(Vec3 point) {

        // Snaps to a 1e-5 grid so nearly equal points compare equal as map keys.
        return new Vec3(Math.round(point.x * 100000), Math.round(point.y * 100000), Math.round(point.z * 100000));
    }

    private static int bin(double coordinate) {

        // 4-unit bins: e.g. -0.5 falls in bin -1 and 3.9 in bin 0.
        return (int) Math.floor(coordinate / 4);
    }

    private void index(Panel panel) {

        // Registers the panel in every bin touched by a cube around its center whose half-width is
        // its farthest corner plus 0.35, so looking up only the point's own bin finds every panel
        // that may cover it.
        double reach = 0;
        for (Vec3 corner : panel.corners) reach = Math.max(reach, corner.distanceTo(panel.center));
        reach += 0.35;
        for (int x = bin(panel.center.x - reach); x <= bin(panel.center.x + reach); x++)
            for (int y = bin(panel.center.y - reach); y <= bin(panel.center.y + reach); y++)
                for (int z = bin(panel.center.z - reach); z <= bin(panel.center.z + reach); z++)
                    nearby.computeIfAbsent(BlockPos.asLong(x, y, z), key -> new ArrayList<>()).add(panel);
    }

    /** The id of the nearest panel that covers this point at this age, or -1. */
    int shellPanel(Vec3 local, double age) {

        // Projects the direction of local onto this pattern's sphere, then tests only the panels
        // indexed in that point's bin.
        Vec3 point = local.normalize().scale(radius);
        List<Panel> candidates = nearby.get(BlockPos.asLong(bin(point.x), bin(point.y), bin(point.z)));
        if (candidates == null) return -1;
        int best = -1;
        double bestGap = Double.POSITIVE_INFINITY;
        for (Panel panel : candidates) {
            Vec3 along = point.subtract(panel.center);
            double gap = along.lengthSqr();
            // The nearest center wins, so panels no closer than the current best are skipped
            // before the costlier coverage test.
            if (gap >= bestGap) continue;
            // While forming, a panel counts only where it has grown: a non-seed panel sweeps in
            // from its trailing side up to depth size within its full outline, while the seed
            // grows as its outline scaled by size. Once formed, the nearest candidate center wins
            // with no outline test.
            if (age < formed) {
                double size = panel.growth(age);
                if (size <= 0) continue;
                if (panel != seed && size < 1.0 && panel.depth(along) > size + 0.01) continue;
                double center = panel == seed ? size : 1.0;
                boolean inside = true;
                // The 0.015 margin lets points just beyond an edge line still count as inside.
                for (Vec3 edge : panel.edges) if (edge.dot(along) > center + 0.015) {

                    inside = false;
                    break;
                }
                if (!inside) continue;
            }
            bestGap = gap;
            best = panel.id;
        }
        return best;
    }

    private static List<Cell> screen(int band) {

        ArrayList<Cell> cells = new ArrayList<>();
        for (Vec3 center : CloverHexScreen.centers(band)) {
            ArrayList<Vec3> corners = new ArrayList<>(6);
            for (int i = 0; i < 6; i++) {
                // Angles start at 90 degrees and step by 60, giving pointy-top hexagons of
                // circumradius 1.35 in the z = 0 plane.
                double angle = Math.PI * (i / 3.0 + 0.5);
                corners.add(center.add(1.35 * Math.cos(angle), 1.35 * Math.sin(angle), 0));
            }
            cells.add(new Cell(center, List.copyOf(corners)));
        }
        return cells;
    }

    /** Subdivided icosahedron; each vertex becomes a cell bounded by the centers of its surrounding triangles. */
    private static List<Cell> dome(int band) {

        int radius = 12 + 3 * band;
        double phi = (1 + Math.sqrt(5.0)) / 2;
        List<Vec3> vertices = new ArrayList<>();
        for (int a : new int[]{-1, 1}) for (int b : new int[]{-1, 1}) {
            vertices.add(new Vec3(0, a, b * phi).normalize());
            vertices.add(new Vec3(a, b * phi, 0).normalize());
            vertices.add(new Vec3(b * phi, 0, a).normalize());
        }
        Map<Vec3, List<Vec3>> cells = new LinkedHashMap<>();
        // The first two vertices are neighbours, so this is the squared edge length plus a
        // tolerance; only triples whose three sides are that short, the 20 faces, get subdivided,
        // at frequency 4 + band.
        double edge = vertices.get(0).distanceToSqr(vertices.get(1)) + 1.0e-6;
        for (int i = 0; i < 12; i++) for (int j = i + 1; j < 12; j++) for (int k = j + 1; k < 12; k++) {
            Vec3 a = vertices.get(i), b = vertices.get(j), c = vertices.get(k);
            if (a.distanceToSqr(b) > edge || b.distanceToSqr(c) > edge || c.distanceToSqr(a) > edge) continue;
            divide(a, b, c, 4 + band, cells);
        }
        // The topmost six-cornered cell becomes the pole: place rotates it to +y and scales by
        // radius, so the dome's seed is a hexagon at (0, radius, 0).
        Vec3 north = cells.entrySet().stream().filter(entry -> entry.getValue().size() == 6)
                .max(Comparator.comparingDouble(entry -> entry.getKey().y)).orElseThrow().getKey();
        Vec3 u = new Vec3(1, 0, 0).subtract(north.scale(north.x)).normalize();
        Vec3 v = u.cross(north);
        Function<Vec3, Vec3> place = vertex -> new Vec3(vertex.dot(u), vertex.dot(north), vertex.dot(v)).scale(radius);
        List<Cell> panels = new ArrayList<>();
        cells.forEach((tangent, corners) -> {

            // Corners are sorted by angle in the cell's tangent plane so that consecutive corners
            // are adjacent around the outline, which the constructor's edge loop relies on.
            Vec3 basisU = corners.getFirst().subtract(tangent.scale(tangent.dot(corners.getFirst()))).normalize();
            Vec3 basisV = tangent.cross(basisU);
            corners.sort(Comparator.comparingDouble(point ->
                    Math.atan2(point.dot(basisV), point.dot(basisU))));
            Vec3 center = place.apply(tangent);
            List<Vec3> outline = corners.stream().map(place).toList();

            panels.add(new Cell(center, outline));
        });
        return panels;
    }

    private static void divide(Vec3 a, Vec3 b, Vec3 c, int n, Map<Vec3, List<Vec3>> cells) {

        Vec3[][] grid = new Vec3[n + 1][];
        for (int i = 0; i <= n; i++) {
            grid[i] = new Vec3[n - i + 1];
            for (int j = 0; j <= n - i; j++) {
                // The barycentric point is left unnormalised; rounding to a 1e-7 grid before
                // normalising makes points on an edge shared by two faces come out identical, so
                // the cells map merges them.
                Vec3 raw = a.scale(n - i - j).add(b.scale(i)).add(c.scale(j));
                grid[i][j] = new Vec3(Math.round(raw.x * 1.0e7), Math.round(raw.y * 1.0e7), Math.round(raw.z * 1.0e7)).normalize();
            }
        }
        // Each row yields upward triangles and, except at the row's end, the downward ones between
        // them: n * n triangles per face.
        for (int i = 0; i < n; i++) for (int j = 0; j < n - i; j++) {
            triangle(grid[i][j], grid[i + 1][j], grid[i][j + 1], cells);
            if (j < n - i - 1) triangle(grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1], cells);
        }
    }

    private static void triangle(Vec3 a, Vec3 b, Vec3 c, Map<Vec3, List<Vec3>> cells) {

        // Each triangle's centroid, pushed onto the unit sphere, becomes a corner of all three
        // vertices' cells, so the original icosahedron vertices end with five corners and the
        // others with six.
        Vec3 average = a.add(b).add(c).normalize();
        for (Vec3 vertex : List.of(a, b, c)) cells.computeIfAbsent(vertex, k -> new ArrayList<>()).add(average);
    }
}
