/*
 * Builds and caches dungeon layouts. A world seed mixed with an instance id drives a Random that
 * grows five stacked decks of grid cells outward from a fixed 3 by 3 core. Each cell becomes a
 * Chamber with a jittered position and a random size, and Links join the chambers. Each deck is
 * wired by a randomized spanning pass plus occasional loop edges, and ramps join core cells of
 * adjacent decks. ORIGINAL instead mirrors the fixed rooms of GravitoHideout.Room.
 */
package net.ixnetix.dungeon;

import static net.ixnetix.dungeon.GravitoHideout.Room.CROSSING;
import static net.ixnetix.dungeon.GravitoHideout.Room.ENTRY;
import static net.ixnetix.dungeon.GravitoHideout.Room.FANA;
import static net.ixnetix.dungeon.GravitoHideout.Room.LICHT;
import static net.ixnetix.dungeon.GravitoHideout.Room.PATRY;
import static net.ixnetix.dungeon.GravitoHideout.Room.RHYA;
import static net.ixnetix.dungeon.GravitoHideout.Room.VETTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;

/** Seeded five-deck graph; entry, motif boss pool, and Licht are fixed while geometry varies. */
final class GravitoLayout {
    /**
     * Decks stand RISE blocks apart from BASE, so floors 0 to 4 sit at y 44, 66, 88, 110 and 132.
     */
    static final int GRID = 48, BASE = 44, RISE = 22, FLOORS = 5;
    static final BlockPos GATE = new BlockPos(0, BASE, 102), CORE = new BlockPos(0, 99, 0);
    private static final int STRIDE = 1024, COLUMNS = 1024;
    /**
     * Id 5 gives column 5, row 0 and origin (6144, 0, 0); column 0 starts at x 1024, so no
     * instance sits at the world origin.
     */
    static BlockPos origin(int id) { return new BlockPos((1 + id % COLUMNS) * STRIDE, 0, (id / COLUMNS) * STRIDE); }
    static int instance(int x, int z) {
        // Inverse of origin for points within 512 blocks of an instance origin: x 6144 gives
        // floorDiv(6656, 1024) - 1 = 5, so z 0 maps back to id 5. Points west of the first column
        // or in negative rows give -1.
        int col = Math.floorDiv(x + STRIDE / 2, STRIDE) - 1, row = Math.floorDiv(z + STRIDE / 2, STRIDE);
        return col < 0 || col >= COLUMNS || row < 0 ? -1 : row * COLUMNS + col;
    }
    // Layouts are cached by seed and Licht size; the least recently used one is evicted past 32 entries.
    private record Key(long seed, boolean deepFloor) {}
    /**
     * Access-ordered, so iteration starts at the least recently read entry.
     */
    private static final Map<Key, GravitoLayout> CACHE = new LinkedHashMap<>(32, .75f, true);
    static GravitoLayout get(long seed, int id) { return get(seed, id, true); }
    /**
     * Synchronized because even a cache hit reorders the access-ordered map. The id is multiplied
     * by a 64-bit constant and XORed into the seed, so each instance of one world seed gets its
     * own layout.
     */
    static synchronized GravitoLayout get(long seed, int id, boolean deepFloor) {
        long s = seed ^ (0x9e3779b97f4a7c15L * (id + 1L));
        Key key = new Key(s, deepFloor);
        GravitoLayout layout = CACHE.get(key);
        if (layout == null) {
            layout = new GravitoLayout(new Random(s), deepFloor);
            // Removes the first key in iteration, the least recently used one, before a 33rd would
            // be added.
            if (CACHE.size() >= 32) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(key, layout);
        }
        return layout;
    }
    enum Style { GALLERY, ARCHIVE, CISTERN, BARRACKS, STORE, SHRINE, FORGE }
    static final class Chamber {
        final int x, y, z, rx, rz, height; final GravitoHideout.Room role; final Style style;
        Chamber(int x, int y, int z, int rx, int rz, int height, GravitoHideout.Room role, Style style) {
            this.x = x; this.y = y; this.z = z; this.rx = rx; this.rz = rz; this.height = height; this.role = role; this.style = style;
        }
        /**
         * Copies a fixed room's geometry and leaves style null.
         */
        Chamber(GravitoHideout.Room old) { this(old.x, old.y, old.z, old.rx, old.rz, old.height, old, null); }
    }
    /** A corridor between two halls, routed as a straight or dog-legged spine. */
    record Link(Chamber a, Chamber b, List<BlockPos> spine) {
        Link(Chamber a, Chamber b) { this(a, b, route(a, b)); }
        /**
         * Runs along the axis with the larger centre gap, with ties going to z, and starts rx - 2
         * or rz - 2 from each centre toward the other. Example: a at x 0, z 0 with rx 10, and b at
         * x 46, z 20 with rx 8, gives the spine (8,0), (24,0), (24,20), (40,20). Ends that share x
         * or z give a two-point spine.
         */
        private static List<BlockPos> route(Chamber a, Chamber b) {
            boolean xFirst = Math.abs(b.x - a.x) > Math.abs(b.z - a.z);
            int d = Integer.signum(xFirst ? b.x - a.x : b.z - a.z);
            BlockPos start = new BlockPos(a.x + (xFirst ? d * (a.rx - 2) : 0), a.y, a.z + (xFirst ? 0 : d * (a.rz - 2)));
            BlockPos end = new BlockPos(b.x - (xFirst ? d * (b.rx - 2) : 0), b.y, b.z - (xFirst ? 0 : d * (b.rz - 2)));
            if (start.getX() == end.getX() || start.getZ() == end.getZ()) return List.of(start, end);
            // Because + binds tighter than >>, this halves the sum. Bend points take a's height.
            int mid = xFirst ? start.getX() + end.getX() >> 1 : start.getZ() + end.getZ() >> 1;
            return xFirst ? List.of(start, new BlockPos(mid, a.y, start.getZ()), new BlockPos(mid, a.y, end.getZ()), end)
                           : List.of(start, new BlockPos(start.getX(), a.y, mid), new BlockPos(end.getX(), a.y, mid), end);
        }
    }
    private record Cell(int x, int z) {
        List<Cell> adjacent() { return List.of(new Cell(x + 1, z), new Cell(x - 1, z), new Cell(x, z + 1), new Cell(x, z - 1)); }
    }
    private record Ramp(int floor, Cell lower, Cell upper) {
        /**
         * A ramp claims its edge on the deck it leaves and on the deck above, in either direction,
         * so neither deck adds a flat corridor along it.
         */
        boolean occupies(int floor, Cell a, Cell b) {
            return (floor == this.floor || floor == this.floor + 1)
                    && (lower.equals(a) && upper.equals(b) || upper.equals(a) && lower.equals(b));
        }
    }
    /**
     * Chambers come in Room enum order, and the eight links are hand-listed.
     */
    static final GravitoLayout ORIGINAL = new GravitoLayout();
    final List<Chamber> rooms; final List<Link> passages;
    private GravitoLayout() {
        var existing = new EnumMap<GravitoHideout.Room, Chamber>(GravitoHideout.Room.class);
        for (var room : GravitoHideout.Room.values()) existing.put(room, new Chamber(room));
        rooms = List.copyOf(existing.values());
        var links = new ArrayList<Link>();
        for (var p : new GravitoHideout.Room[][] {{ENTRY, CROSSING}, {CROSSING, FANA}, {CROSSING, VETTO}, {CROSSING, LICHT},
                {FANA, PATRY}, {VETTO, RHYA}, {PATRY, LICHT}, {RHYA, LICHT}})
            links.add(new Link(existing.get(p[0]), existing.get(p[1])));
        passages = List.copyOf(links);
    }
    private GravitoLayout(Random rng, boolean deepFloor) {
        var chambers = new ArrayList<Chamber>(); var spine = new ArrayList<Link>();
        var decks = new ArrayList<Map<Cell, Chamber>>(); var ramps = new ArrayList<Ramp>();
        int diagonal = rng.nextInt(2); // Picks the side the ramps start on; it alternates per floor.
        // Grid coordinates -2 to 2 index these offsets. The centre stays 0, the far +z row is
        // fixed at 96, and the other entries are jittered once per layout.
        int[] xFineAxis = {-98 - rng.nextInt(8), -46 - rng.nextInt(6), 0, 46 + rng.nextInt(6), 98 + rng.nextInt(8)};
        int[] yFineAxis = {-GRID * 2 - 3 - rng.nextInt(5), -45 - rng.nextInt(8), 0, 45 + rng.nextInt(8), 96};
        for (int floor = 0; floor < FLOORS - 1; floor++) for (int side : new int[] {-1, 1}) {
            // This makes two ramps per pair of decks, eight in all. With diagonal 0, floor 0 joins
            // (0,-1) to (-1,-1) and (0,1) to (1,1), and the next pair of decks flips z. Reverse
            // only swaps which cell lies on the lower deck.
            int z = (floor + diagonal) % 2 == 0 ? side : -side; var lower = new Cell(0, z); var upper = new Cell(side, z);
            boolean reverse = rng.nextBoolean(); ramps.add(new Ramp(floor, reverse ? upper : lower, reverse ? lower : upper));
        }
        // One boss is taken on each floor except 2, which makes four takes, so each boss appears
        // exactly once.
        var motifBosses = new ArrayList<>(List.of(FANA, VETTO, RHYA, PATRY)); Collections.shuffle(motifBosses, rng);
        for (int floor = 0; floor < FLOORS; floor++) {
            var plan = new LinkedHashSet<Cell>();
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) plan.add(new Cell(x, z)); // Core keeps every floor reachable.
            var entry = new Cell(0, 2); if (floor == 0) plan.add(entry);
            // Middle floors spread wider and hold more cells.
            int radius = 2 + Math.min(floor, FLOORS - 1 - floor), target = switch (radius) {
                // Radius by floor is 2, 3, 4, 3, 2, giving targets of 11 to 13, 15 to 19 and 19 to
                // 24 cells. Inside the 5 by 5 square, the diamonds for these radii hold 13, 21 and
                // 25 cells, so each target fits.
                case 2 -> 11 + rng.nextInt(3); case 3 -> 15 + rng.nextInt(5); default -> 19 + rng.nextInt(6);
            };
            while (plan.size() < target) {
                var fresh = new LinkedHashSet<Cell>();
                for (var cell : plan) for (var next : cell.adjacent()) if (Math.abs(next.x) <= 2 && Math.abs(next.z) <= 2
                        && Math.abs(next.x) + Math.abs(next.z) <= radius && !plan.contains(next)) fresh.add(next);
                // Adds one random frontier cell per step, so the plan stays connected to the core.
                plan.add(new ArrayList<>(fresh).get(rng.nextInt(fresh.size())));
            }
            var made = new LinkedHashMap<Cell, Chamber>();
            // Distance 2 includes the core corners, so this list is never empty.
            var extremities = new ArrayList<>(plan.stream().filter(c -> Math.abs(c.x) + Math.abs(c.z) >= 2 && !c.equals(entry)).toList());
            var sidePocket = floor == 2 ? null : extremities.get(rng.nextInt(extremities.size()));
            for (var place : plan) {
                var role = floor == 2 && place.x == 0 && place.z == 0 ? LICHT : floor == 0 && place.equals(entry) ? GravitoHideout.Room.ENTRY
                        : place.equals(sidePocket) ? motifBosses.removeLast() : null;
                // These values are drawn for every cell even when overwritten below, so roles do
                // not shift the random sequence. Since deepFloor changes no draw, both cached
                // variants of one seed differ only in Licht's size.
                int spanX = 7 + rng.nextInt(6), spanZ = 7 + rng.nextInt(6), room = 7 + rng.nextInt(5);
                if (role == LICHT) {
                    // Non-grand layouts get a smaller Licht hall.
                    spanX = deepFloor ? 27 : 20; spanZ = deepFloor ? 27 : 19; room = deepFloor ? 20 : 19;
                }
                else if (role != null) { spanX = 14; spanZ = 13; room = 13; }
                Style style = Style.values()[rng.nextInt(Style.values().length)];
                int px = xFineAxis[place.x + 2], pz = yFineAxis[place.z + 2];
                // Entry, Licht and the cells with |x| <= 1 and |z| == 1 keep their grid position.
                if (role != ENTRY && role != LICHT && (Math.abs(place.x) > 1 || Math.abs(place.z) != 1)) {
                    // Every ramp cell is among the fixed cells, so ramps always join unjittered
                    // positions. Other cells shift by -6 to 6 on each axis.
                    px += rng.nextInt(13) - 6;
                    pz += rng.nextInt(13) - 6;
                }
                var chamber = new Chamber(px, BASE + floor * RISE, pz, spanX, spanZ, room, role, style);
                chambers.add(chamber); made.put(place, chamber);
            }
            decks.add(made);
            // Growth starts at the centre cell, which every deck holds.
            var connected = new HashSet<Cell>(); connected.add(new Cell(0, 0));
            var closures = new ArrayList<Cell[]>();
            // Checking only the +x and +z neighbours yields each adjacent pair once.
            for (var cell : plan) for (var next : List.of(new Cell(cell.x + 1, cell.z), new Cell(cell.x, cell.z + 1)))
                if (plan.contains(next)) {
                    boolean ramp = false;
                    for (var candidate : ramps) if (candidate.occupies(floor, cell, next)) { ramp = true; break; }
                    if (!ramp) closures.add(new Cell[] {cell, next});
                }
            Collections.shuffle(closures, rng);
            // The stable sort moves shuffled edges that touch the centre to the front. No ramp
            // touches the centre, so the first pass takes all four of these edges, and Licht
            // always gets four corridors.
            if (floor == 2) closures.sort(Comparator.comparing(e -> !e[0].equals(new Cell(0, 0)) && !e[1].equals(new Cell(0, 0))));
            while (connected.size() < made.size()) {
                boolean advanced = false;
                for (var iterator = closures.iterator(); iterator.hasNext();) {
                    var edge = iterator.next();
                    // Skips edges with both ends connected, which stay as loop candidates, and
                    // edges with neither end connected, which wait for a later pass. Each taken
                    // edge adds one new cell, so the result is a spanning tree.
                    if (connected.contains(edge[0]) == connected.contains(edge[1])) continue;
                    spine.add(new Link(made.get(edge[0]), made.get(edge[1])));
                    connected.add(edge[0]); connected.add(edge[1]);
                    iterator.remove(); advanced = true;
                }
                // A full pass with no progress means no remaining edge reaches the unconnected
                // cells.
                if (!advanced) throw new IllegalStateException("Disconnected Gravito deck");
            }
            // Each unused edge becomes an extra loop corridor with probability 0.35.
            for (var edge : closures) if (rng.nextDouble() < .35)
                spine.add(new Link(made.get(edge[0]), made.get(edge[1])));
        }
        // The lower deck's cell is the link's first chamber, so the route's bend points stay at
        // the lower deck's height.
        for (var ramp : ramps) spine.add(new Link(decks.get(ramp.floor).get(ramp.lower), decks.get(ramp.floor + 1).get(ramp.upper)));
        rooms = List.copyOf(chambers); passages = List.copyOf(spine);
    }
}
