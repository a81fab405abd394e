/*
 * Builds a dungeon plan from a seed. A fixed hub is placed at height 64, and hallways and rooms
 * grow outward from its free doorways. Separate walking groups are then joined, and extra loop
 * passages are added between level free doorways. Pieces and links sit in two lists that each step
 * reads and extends, and a piece's index is its position in the piece list, which End records rely
 * on. generate retries derived seeds until a plan meets its targets, then checks it with validate.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/// Deterministic layout of a hub, hallways and rooms joined at typed doorways.
public final class DungeonLayout {
    /**
     * Holds only static members and nested records, so no instance is ever made.
     */
    private DungeonLayout() {}

    /// A doorway in template-local coordinates and the direction it opens toward.
    public record Port(BlockPos pos, Direction facing, int halfWidth, int height) {
        /**
         * Doorways made without sizes get half width 1 and height 4; a route takes the smaller
         * size of the two doors it joins.
         */
        public Port(BlockPos pos, Direction facing) { this(pos, facing, 1, 4); }
    }

    /**
     * size is the template's block extent per axis. The first two ports also define the piece's
     * center, and room decides whether the piece counts as a room or a hallway.
     */
    public record Spec(String id, BlockPos size, List<Port> ports, boolean room) {}
    /**
     * Bounds are inclusive, so boxes that only share a face still intersect: x ranges 0..5 and
     * 5..9 overlap because 0 <= 9 and 5 >= 5.
     */
    public record Box(int x0, int y0, int z0, int x1, int y1, int z1) {
        public boolean intersects(Box other) {
            return x0 <= other.x1 && x1 >= other.x0 && y0 <= other.y1 && y1 >= other.y0
                && z0 <= other.z1 && z1 >= other.z0;
        }
        /**
         * Pads only X and Z, so floor and ceiling heights stay as they were.
         */
        public Box grow(int amount) { return new Box(x0 - amount, y0, z0 - amount, x1 + amount, y1, z1 + amount); }
    }

    /**
     * origin is where the rotated template-local zero lands, and index must equal the piece's
     * position in the plan's piece list.
     */
    public record Piece(int index, Spec spec, BlockPos origin, Rotation rotation) {
        /**
         * Rotates about template zero first and then adds origin, matching how attempt derives
         * origin from a port.
         */
        public BlockPos world(BlockPos local) { return transform(local, rotation).offset(origin); }
        public Port port(int id) {
            Port source = spec.ports.get(id);
            // Only position and facing depend on placement; door width and height carry over.
            return new Port(world(source.pos), rotation.rotate(source.facing), source.halfWidth, source.height);
        }
        public BlockPos center() {
            BlockPos a = port(0).pos, b = port(1).pos;
            // Midpoint of doors 0 and 1 in X and Z, at door 0's height; arrival and entrance use
            // it as a standing point.
            return new BlockPos((a.getX() + b.getX()) / 2, a.getY(), (a.getZ() + b.getZ()) / 2);
        }
        public Box box() {
            // The far corner is size minus one. A 14 by 6 by 5 hallway therefore spans local x
            // 0..13 before rotation, and bounds adds one block below.
            BlockPos a = world(BlockPos.ZERO), b = world(spec.size.offset(-1, -1, -1));
            return bounds(a, b, 0, 0);
        }
        /// Point where a route leaves this port. Hub doors are moved three blocks outside the hub's bounds.
        public BlockPos exit(int id) {
            Port port = port(id);
            // Other pieces route straight from the door itself.
            if (index != 0) return port.pos;
            Box b = box();
            return switch (port.facing) {
                // With the hub box starting at x 0, a west door exits at x -3 and keeps its height
                // and Z.
                case WEST -> new BlockPos(b.x0 - 3, port.pos.getY(), port.pos.getZ());
                case EAST -> new BlockPos(b.x1 + 3, port.pos.getY(), port.pos.getZ());
                case NORTH -> new BlockPos(port.pos.getX(), port.pos.getY(), b.z0 - 3);
                // Every port table here uses only horizontal facings, so this branch handles
                // SOUTH.
                default -> new BlockPos(port.pos.getX(), port.pos.getY(), b.z1 + 3);
            };
        }
    }

    /**
     * Names one doorway by piece index and port index. Records compare by value, so equal ends
     * match in the HashSets below.
     */
    public record End(int piece, int port) {}
    /**
     * path runs from a's door to b's door, as validate checks. loop marks links added after
     * growth, by connectFloors or the loop pass.
     */
    public record Link(End a, End b, List<BlockPos> path, boolean loop, int halfWidth, int height) {}
    public record Plan(long seed, List<Piece> pieces, List<Link> links, int arrivalPiece) {
        public long rooms() { return pieces.stream().filter(p -> p.spec.room).count(); }
        /**
         * Every piece except the hub is either a room or a hallway.
         */
        public long hallways() { return pieces.size() - 1 - rooms(); }
        /**
         * Counts connectFloors joins as well as loop passages, since both set loop.
         */
        public long loops() { return links.stream().filter(Link::loop).count(); }
        public BlockPos arrival() { return pieces.get(arrivalPiece).center(); }
        /**
         * Piece 1 is the first piece placed, which the ordered opening of attempt tries on hub
         * port 0.
         */
        public BlockPos entrance() { return pieces.get(1).center(); }
        public Direction arrivalFacing() {
            Piece piece = pieces.get(arrivalPiece);
            BlockPos hub = pieces.getFirst().world(new BlockPos(50, 12, 50));
            // Returns the facing of whichever of the arrival piece's first two doors lies closer,
            // by squared distance, to hub-local point (50, 12, 50).
            return piece.port(0).pos.distSqr(hub) < piece.port(1).pos.distSqr(hub) ? piece.port(0).facing : piece.port(1).facing;
        }
    }

    private static Port p(int x, int y, int z, Direction facing) { return new Port(new BlockPos(x, y, z), facing); }
    private static Spec s(String id, int x, int y, int z, boolean room, Port... ports) {
        return new Spec(id, new BlockPos(x, y, z), List.of(ports), room);
    }
    /**
     * Short aliases for the port tables.
     */
    private static final Direction N = Direction.NORTH, S = Direction.SOUTH, W = Direction.WEST, E = Direction.EAST;

    /**
     * Port 0 is the wide doorway, sized 4 by 9 to match the mainhallway; the others use the
     * default size. Order matters, because attempt fills hub ports in list order.
     */
    public static final Spec HUB = s("maindungeon", 120, 70, 120, false,
        new Port(new BlockPos(2, 12, 59), W, 4, 9),
        p(0, 5, 23, W), p(1, 5, 81, W), p(46, 5, 2, N), p(73, 5, 0, N),
        p(25, 5, 108, S), p(52, 5, 108, S), p(102, 5, 94, E), p(103, 16, 58, E),
        p(0, 19, 95, W), p(85, 21, 90, E), p(93, 21, 80, S), p(0, 23, 41, W),
        p(85, 27, 99, E), p(13, 30, 0, N), p(46, 33, 0, N), p(20, 36, 109, S),
        p(85, 38, 37, E), p(72, 39, 1, N), p(0, 41, 23, W), p(0, 43, 78, W),
        p(0, 43, 99, W), p(40, 43, 109, S), p(85, 43, 70, E), p(59, 44, 109, S),
        p(0, 46, 49, W), p(17, 74, 55, W), p(73, 74, 59, E));

    /**
     * Order is relied on. Index 0 is the plain hallway and index 1 the mainhallway used at hub
     * doors. The usual pool is the first five entries, so the staircases and the shaft appear only
     * in the one-in-six full pool.
     */
    public static final List<Spec> HALLS = List.of(
        s("hallway", 14, 6, 5, false, p(0, 1, 2, W), p(13, 1, 2, E)),
        s("mainhallway", 30, 11, 11, false, new Port(new BlockPos(0, 1, 5), W, 4, 9), new Port(new BlockPos(29, 1, 5), E, 4, 9)),
        s("hallwayturn", 19, 6, 19, false, p(16, 1, 0, N), p(0, 1, 16, W)),
        s("tsection", 19, 6, 33, false, p(16, 1, 0, N), p(16, 1, 32, S), p(0, 1, 16, W)),
        s("intersection", 33, 6, 33, false, p(16, 1, 0, N), p(16, 1, 32, S), p(0, 1, 16, W), p(32, 1, 16, E)),
        s("staircaseup", 13, 17, 5, false, p(0, 12, 2, W), p(12, 1, 2, E)),
        s("staircasedown", 13, 17, 5, false, p(0, 1, 2, W), p(12, 12, 2, E)),
        s("shaft", 6, 34, 19, false, p(0, 1, 16, W), p(2, 29, 0, N)));

    /**
     * generate accepts a plan only if every entry appears. Single-door rooms can only end a
     * branch, and treasure_vault is offered at most once per plan.
     */
    public static final List<Spec> ROOMS = List.of(
        s("pillar_hall", 43, 23, 43, true, p(21, 7, 0, N), p(21, 7, 42, S), p(0, 7, 21, W), p(42, 7, 21, E)),
        s("collapsed_chamber", 43, 25, 43, true, p(21, 7, 0, N), p(21, 7, 42, S), p(42, 7, 21, E)),
        s("maze_room", 47, 23, 47, true, p(23, 7, 0, N), p(23, 7, 46, S)),
        s("ruined_gallery", 35, 21, 47, true, p(17, 7, 0, N), p(17, 7, 46, S), p(0, 7, 17, W), p(34, 7, 30, E)),
        s("sunken_hall", 43, 25, 47, true, p(21, 7, 0, N), p(21, 7, 46, S), p(0, 7, 23, W), p(42, 7, 23, E)),
        s("parkour", 33, 24, 43, true, p(16, 8, 0, N), p(16, 10, 42, S)),
        s("six_surface_chamber", 47, 47, 47, true, p(11, 7, 0, N), p(35, 7, 46, S)),
        s("inverted_hall", 47, 35, 47, true, p(23, 24, 0, N), p(23, 16, 46, S), p(0, 24, 23, W), p(46, 24, 23, E)),
        s("guardian_chamber", 45, 28, 47, true, new Port(new BlockPos(22, 7, 46), S, 2, 4)),
        s("treasure_vault", 35, 29, 60, true, p(17, 7, 59, S)));

    /// Rotates a template-local position about the template origin.
    public static BlockPos transform(BlockPos pos, Rotation rotation) {
        // Mirror.NONE with pivot zero gives a pure rotation about local zero. Under CLOCKWISE_90,
        // local (13, 1, 2) becomes (-2, 1, 13).
        return StructureTemplate.transform(pos, Mirror.NONE, rotation, BlockPos.ZERO);
    }

    /**
     * The box spans the two corners, padded by horizontal on X and Z and by vertical above. The
     * bottom always drops one block: corners at y 69 with vertical 4 give y 68..73.
     */
    private static Box bounds(BlockPos a, BlockPos b, int horizontal, int vertical) {
        return new Box(Math.min(a.getX(), b.getX()) - horizontal, Math.min(a.getY(), b.getY()) - 1,
            Math.min(a.getZ(), b.getZ()) - horizontal, Math.max(a.getX(), b.getX()) + horizontal,
            Math.max(a.getY(), b.getY()) + vertical, Math.max(a.getZ(), b.getZ()) + horizontal);
    }
    /**
     * Clearance for a route segment: two blocks to each side and four above.
     */
    public static Box passage(BlockPos a, BlockPos b) { return bounds(a, b, 2, 4); }

    public static Plan generate(long seed) {
        Plan last = null;
        // Attempt 0 uses the seed itself. Long multiplication and addition wrap on overflow, so
        // each input seed yields a fixed sequence of 48 seeds.
        for (int attempt = 0; attempt < 48; attempt++) {
            Plan plan = attempt(seed + attempt * -7046029254386353131L);
            last = plan;
            // Requires at least 10 rooms, 50 hallways, 6 loop links and 3 dead ends. One hub link
            // per hub door is needed, all pieces from index 2 must form one walking group, and
            // every room spec must appear; otherwise the next seed is tried.
            if (plan.rooms() < 10 || plan.hallways() < 50 || plan.loops() < 6 || plan.links.stream().filter(l -> l.a.piece == 0 || l.b.piece == 0).count() != HUB.ports.size()
                || deadEndCount(plan) < 3 || !walkingConnected(plan)
                || !ROOMS.stream().allMatch(room -> plan.pieces.stream().anyMatch(p -> p.spec.id.equals(room.id)))) continue;
            // Throws if the accepted plan breaks the connectivity, door, seam or overlap rules.
            validate(plan);
            return plan;
        }
        // Reports only the last attempt. Walking groups counts distinct labels from piece 2
        // onward, so 1 means connected.
        throw new IllegalStateException("No layout met requirements: walking groups="
            + Arrays.stream(walkingGroups(last.pieces, last.links)).skip(2).distinct().count()
            + ", pieces=" + last.pieces.size() + ", rooms=" + last.rooms() + ", loops=" + last.loops()
            + ", hub doors=" + last.links.stream().filter(l -> l.a.piece == 0 || l.b.piece == 0).count());
    }

    private static Plan attempt(long seed) {
        Random rng = new Random(seed);
        ArrayList<Piece> pieces = new ArrayList<>();
        ArrayList<Link> links = new ArrayList<>();
        ArrayList<End> front = new ArrayList<>();
        // The hub is piece 0, unrotated, with its template zero at y 64.
        pieces.add(new Piece(0, HUB, new BlockPos(0, 64, 0), Rotation.NONE));
        for (int i = 0; i < HUB.ports.size(); i++) front.add(new End(0, i));
        int roomCount = 0, failures = 0;
        Set<String> roomsUsed = new HashSet<>();
        // Stops at 112 pieces, when no open doors remain, or after 1800 failed tries in a row;
        // each placement resets failures.
        while (pieces.size() < 112 && !front.isEmpty() && failures < 1800) {
            // While pieces number no more than the hub's ports, the first open door is taken, so
            // hub doors are tried in order before random branching.
            int fi = pieces.size() <= HUB.ports.size() ? 0 : rng.nextInt(front.size());
            End from = front.get(fi);
            Piece parent = pieces.get(from.piece);
            Port socket = parent.port(from.port);
            // Rooms are offered only once four pieces beyond the hub doors exist, up to 14 rooms,
            // with a one-in-four chance per try.
            boolean room = pieces.size() > HUB.ports.size() + 4 && roomCount < 14 && rng.nextInt(4) == 0;
            List<Spec> pool;
            // At hub doors the room roll is ignored: port 0 takes a mainhallway and every other
            // door a plain hallway.
            if (from.piece == 0) pool = List.of(HALLS.get(from.port == 0 ? 1 : 0));
            else if (room) {
                pool = new ArrayList<>(ROOMS);
                if (roomsUsed.contains("treasure_vault")) pool.removeIf(spec -> spec.id.equals("treasure_vault"));
                // List.sort is stable, so after the shuffle the unused room specs come first, in
                // random order.
                Collections.shuffle(pool, rng); pool.sort(Comparator.comparingInt(spec -> roomsUsed.contains(spec.id) ? 1 : 0));
            } else {
                pool = new ArrayList<>(HALLS.subList(0, rng.nextInt(6) == 0 ? HALLS.size() : 5));
                Collections.shuffle(pool, rng);
            }
            boolean added = false;
            outer:
            for (Spec spec : pool) {
                ArrayList<Rotation> rotations = new ArrayList<>(List.of(Rotation.values()));
                Collections.shuffle(rotations, rng);
                for (Rotation rotation : rotations) {
                    for (int ip = 0; ip < spec.ports.size(); ip++) {
                        Port port = spec.ports.get(ip);
                        // Only a port whose rotated facing points back at the socket can meet it.
                        if (rotation.rotate(port.facing) != socket.facing.getOpposite()) continue;
                        // Each join leaves a five-block corridor. From a hub door, the anchor
                        // lands eight blocks past the hub box edge.
                        BlockPos anchor = parent.exit(from.port).relative(socket.facing, 5);
                        // Places the chosen port exactly on the anchor: rotated port (0,1,2) and
                        // anchor (-8,69,23) give origin (-8,68,21).
                        BlockPos origin = anchor.subtract(transform(port.pos, rotation));
                        Piece candidate = new Piece(pieces.size(), spec, origin, rotation);
                        Box box = candidate.box();
                        // Enforces world limits and a one-block horizontal gap to every piece and
                        // existing link path.
                        if (box.y0 < 4 || box.y1 > 245 || box.x0 < -480 || box.z0 < -480
                            || box.x1 > 600 || box.z1 > 600 || pieces.stream().anyMatch(p -> box.grow(1).intersects(p.box()))
                            || links.stream().anyMatch(l -> touches(l.path, box.grow(1), l.halfWidth, l.height))) continue;
                        // The corridor is one straight segment from the parent's door to the new
                        // door.
                        List<BlockPos> route = List.of(socket.pos, anchor);
                        int width = Math.min(socket.halfWidth, port.halfWidth);
                        int height = Math.min(socket.height, port.height);
                        // hubStem lets a stem pass existing hub links that leave at the same
                        // height.
                        if (!clearRoute(route, pieces, links, from.piece, -1, from.piece == 0, width, height)) continue;
                        pieces.add(candidate);
                        links.add(new Link(from, new End(candidate.index, ip), route, false, width, height));
                        front.remove(fi);
                        for (int i = 0; i < spec.ports.size(); i++)
                            if (i != ip && candidate.index != 1) front.add(new End(candidate.index, i));
                        if (spec.room) { roomCount++; roomsUsed.add(spec.id); }
                        added = true; failures = 0; break outer;
                    }
                }
            }
            // Every eighth consecutive failure discards the door picked on that try.
            if (!added && ++failures % 8 == 0) front.remove(fi);
        }
        // Plain hallways attached directly to hub doors get two extra side doorways.
        for (int n = 2; n <= HUB.ports.size() && n < pieces.size(); n++) {
            Piece piece = pieces.get(n);
            if (piece.spec.id.equals("hallway")) {
                ArrayList<Port> ports = new ArrayList<>(piece.spec.ports);
                // Adds doors at local x 6, midway along the two long walls of the 14 by 5 hallway.
                ports.add(p(6, 1, 0, N)); ports.add(p(6, 1, 4, S));
                // Records are immutable, so the piece is rebuilt with the same index, origin and
                // rotation.
                pieces.set(n, new Piece(n, new Spec(piece.spec.id, piece.spec.size, List.copyOf(ports), false), piece.origin, piece.rotation));
            }
        }

        // Runs before dead ends and loops are chosen, so the ends it joins count as used below.
        connectFloors(pieces, links);

        // Up to four single-link hallway pieces stay as dead ends and take no loop.
        HashSet<Integer> deadEndRooms = new HashSet<>();
        ArrayList<Integer> possibleDeadEnds = new ArrayList<>();
        for (Piece piece : pieces) if (piece.index > HUB.ports.size() && !piece.spec.room
            && links.stream().filter(l -> l.a.piece == piece.index || l.b.piece == piece.index).count() == 1) possibleDeadEnds.add(piece.index);
        Collections.shuffle(possibleDeadEnds, rng);
        for (int i = 0; i < Math.min(4, possibleDeadEnds.size()); i++) deadEndRooms.add(possibleDeadEnds.get(i));
        // Drops every free door of the chosen dead ends from the loop pool.
        front.removeIf(end -> deadEndRooms.contains(end.piece));

        // Ends already used by a link cannot take a loop.
        HashSet<End> connectedEnds = new HashSet<>();
        for (Link link : links) { connectedEnds.add(link.a); connectedEnds.add(link.b); }
        front.removeIf(connectedEnds::contains);

        // Pieces linked only to a hub door; loops between two of them count as shortcuts.
        HashSet<Integer> shortcutRooms = new HashSet<>();
        for (Link link : links) if (link.a.piece == 0 && links.stream()
            .filter(l -> l.a.piece == link.b.piece || l.b.piece == link.b.piece).count() == 1) shortcutRooms.add(link.b.piece);

        // Loop candidates are level pairs of free ends, shortcuts first, then nearest first.
        record Candidate(End a, End b, int distance, boolean shortcut) {}
        ArrayList<Candidate> candidates = new ArrayList<>();
        // Shuffling before a stable sort breaks distance ties randomly but repeatably for the
        // seed.
        Collections.shuffle(front, rng);
        for (int i = 0; i < front.size(); i++) for (int j = i + 1; j < front.size(); j++) {
            End a = front.get(i), b = front.get(j);
            Port pa = pieces.get(a.piece).port(a.port), pb = pieces.get(b.piece).port(b.port);
            int distance = pa.pos.distManhattan(pb.pos);
            boolean shortcut = shortcutRooms.contains(a.piece) && shortcutRooms.contains(b.piece);
            // A pair needs two pieces, one height, and a Manhattan distance of 10 to 180 blocks,
            // or up to 260 for shortcuts.
            if (a.piece == b.piece || pa.pos.getY() != pb.pos.getY() || distance < 10 || distance > (shortcut ? 260 : 180)) continue;
            candidates.add(new Candidate(a, b, distance, shortcut));
        }
        candidates.sort(Comparator.<Candidate>comparingInt(c -> c.shortcut ? 0 : 1).thenComparingInt(Candidate::distance));
        HashSet<End> loopEnds = new HashSet<>();
        int loopCount = 0, shortcutCount = 0;
        for (Candidate candidate : candidates) {
            // Allows at most 3 shortcuts and 18 other loops, and each end joins one loop at most.
            if ((candidate.shortcut ? shortcutCount >= 3 : loopCount >= 18)
                || loopEnds.contains(candidate.a) || loopEnds.contains(candidate.b)) continue;
            Port pa = pieces.get(candidate.a.piece).port(candidate.a.port), pb = pieces.get(candidate.b.piece).port(candidate.b.port);
            // Routes come from the least detour outward; the first clear one is kept.
            for (List<BlockPos> route : loopRoutes(pa, pb)) {
                if (!clearRoute(route, pieces, links, candidate.a.piece, candidate.b.piece, false,
                    Math.min(pa.halfWidth, pb.halfWidth), Math.min(pa.height, pb.height))) continue;
                links.add(new Link(candidate.a, candidate.b, route, true, Math.min(pa.halfWidth, pb.halfWidth), Math.min(pa.height, pb.height)));
                loopEnds.add(candidate.a); loopEnds.add(candidate.b);
                if (candidate.shortcut) { shortcutCount++; break; } else { loopCount++; break; }
            }
        }
        ArrayList<Integer> spawns = new ArrayList<>();
        // Hallway ports sit at the socket's height, so one hung off a hub door at local y 5 has
        // its center at 64 + 5 = 69.
        for (Piece piece : pieces) if ((piece.spec.id.equals("hallway") || piece.spec.id.equals("mainhallway"))) {
            BlockPos c = piece.center();
            Box hub = pieces.getFirst().box();
            // Each axis adds zero while the center lies inside the hub's span: center x 130 with
            // hub x1 119 adds 11.
            int distance = Math.max(Math.max(hub.x0 - c.getX(), c.getX() - hub.x1), 0)
                + Math.max(Math.max(hub.z0 - c.getZ(), c.getZ() - hub.z1), 0);
            if (distance >= 20 && distance <= 70 && (c.getY() == 69 || c.getY() == 76)) spawns.add(piece.index);
        }
        // With no candidates, arrival falls back to piece 1.
        int arrival = spawns.isEmpty() ? 1 : spawns.get(rng.nextInt(spawns.size()));
        return new Plan(seed, List.copyOf(pieces), List.copyOf(links), arrival);
    }

    /**
     * Applies the dead-end test from attempt to the finished plan.
     */
    public static long deadEndCount(Plan plan) {
        return plan.pieces.stream().filter(p -> p.index > HUB.ports.size() && !p.spec.room
            && plan.links.stream().filter(l -> l.a.piece == p.index || l.b.piece == p.index).count() == 1).count();
    }
    public static boolean walkingConnected(Plan plan) {
        int[] groups = walkingGroups(plan.pieces(), plan.links());
        // Piece 2's label is the reference. The hub and piece 1 are skipped, since hub links are
        // not walked.
        int macro = groups[2];
        for (int i = 2; i < groups.length; i++) if (groups[i] != macro) return false;
        return true;
    }
    /**
     * Labels groups while ignoring every link that touches the hub, so pieces joined only through
     * it stay apart.
     */
    private static int[] walkingGroups(List<Piece> pieces, List<Link> links) {
        int[] group = new int[pieces.size()];
        for (int i = 0; i < group.length; i++) group[i] = i;
        for (Link link : links) if (link.a.piece != 0 && link.b.piece != 0) {
            int from = group[link.b.piece], to = group[link.a.piece];
            // Relabels b's whole group to a's label: [0,1,2,3] with a link between 2 and 3 becomes
            // [0,1,2,2].
            for (int i = 0; i < group.length; i++) if (group[i] == from) group[i] = to;
        }
        return group;
    }

    /// Joins separate walking groups through the nearest free hallway endpoints. Doors at different
    /// heights meet through a vertical step at a corner of the route.
    private static void connectFloors(List<Piece> pieces, List<Link> links) {
        HashSet<End> used = new HashSet<>();
        for (Link link : links) { used.add(link.a); used.add(link.b); }
        ArrayList<End> ends = new ArrayList<>();
        // Only free doors of non-room pieces past the entrance can join groups.
        for (Piece piece : pieces) if (piece.index > 1 && !piece.spec.room) for (int p = 0; p < piece.spec.ports.size(); p++) {
            End end = new End(piece.index, p); if (!used.contains(end)) ends.add(end);
        }
        record Pair(End a, End b, int distance) {}
        ArrayList<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < ends.size(); i++) for (int j = i + 1; j < ends.size(); j++) {
            End a = ends.get(i), b = ends.get(j);
            if (a.piece != b.piece) pairs.add(new Pair(a, b, pieces.get(a.piece).port(a.port).pos
                .distManhattan(pieces.get(b.piece).port(b.port).pos)));
        }
        // Nearest pairs are tried first.
        pairs.sort(Comparator.comparingInt(Pair::distance));
        int[] groups = walkingGroups(pieces, links);
        for (Pair pair : pairs) {
            // Skips used doors and pairs already in one group; groups is recomputed after each
            // join.
            if (used.contains(pair.a) || used.contains(pair.b) || groups[pair.a.piece] == groups[pair.b.piece]) continue;
            Port pa = pieces.get(pair.a.piece).port(pair.a.port), pb = pieces.get(pair.b.piece).port(pair.b.port);
            int rise = Math.abs(pa.pos.getY() - pb.pos.getY());
            // Doors must be level or at least 6 blocks apart vertically.
            if (rise > 0 && rise < 6) continue;
            // Plans on pa's level with pb moved to that height; points from the chosen corner on
            // are then set to pb's height.
            Port level = new Port(new BlockPos(pb.pos.getX(), pa.pos.getY(), pb.pos.getZ()), pb.facing, pb.halfWidth, pb.height);
            routes:
            for (List<BlockPos> base : loopRoutes(pa, level)) for (int at = 1; at < base.size() - 1; at++) {
                // With a height change, both flat segments at the corner must be at least 6 long.
                if (pa.pos.getY() != pb.pos.getY() && (base.get(at).distManhattan(base.get(at - 1)) < 6
                    || base.get(at).distManhattan(base.get(at + 1)) < 6)) continue;
                ArrayList<BlockPos> route = new ArrayList<>();
                for (int i = 0; i < base.size(); i++) {
                    BlockPos value = base.get(i);
                    // Base a, c1, c2, b with at 2 becomes a, c1, c2, then c2 and b at pb's height.
                    // The doubled corner is the climb, and the last point equals pb's door.
                    if (i == at && pa.pos.getY() != pb.pos.getY()) route.add(value); // point where the height changes
                    route.add(i >= at ? new BlockPos(value.getX(), pb.pos.getY(), value.getZ()) : value);
                }
                // Joins always use the narrow size 1 by 4.
                if (!climbClear(route) || !clearRoute(route, pieces, links, pair.a.piece, pair.b.piece, false, 1, 4)) continue;
                links.add(new Link(pair.a, pair.b, List.copyOf(route), true, 1, 4));
                used.add(pair.a); used.add(pair.b); groups = walkingGroups(pieces, links); break routes;
            }
        }
    }

    /**
     * A climb's clearance box may meet only its own and its two neighbours' boxes, so the route
     * cannot cross over or under its own climb.
     */
    private static boolean climbClear(List<BlockPos> route) {
        for (int link = 1; link < route.size(); link++) {
            if (route.get(link).getY() == route.get(link - 1).getY()) continue;
            Box climb = bounds(route.get(link - 1), route.get(link), 2, 4);
            for (int other = 1; other < route.size(); other++)
                if (Math.abs(other - link) > 1 && bounds(route.get(other - 1), route.get(other), 2, 4).intersects(climb)) return false;
        }
        return true;
    }

    private static List<List<BlockPos>> loopRoutes(Port a, Port b) {
        ArrayList<List<BlockPos>> routes = new ArrayList<>();
        // Both ends leave along their door's facing for 7 blocks before turning.
        BlockPos aa = a.pos.relative(a.facing, 7), bb = b.pos.relative(b.facing, 7);
        // Shifts the crossing line either side of the midpoint, smallest shift first.
        for (int offset : new int[]{0, -12, 12, -28, 28, -48, 48, -96, 96, -160, 160, -256, 256}) {
            int midX = (aa.getX() + bb.getX()) / 2 + offset;
            int midZ = (aa.getZ() + bb.getZ()) / 2 + offset;
            // Builds an X-first and a Z-first dogleg. Middle points take aa's height, so callers
            // pass level doors.
            for (List<BlockPos> middle : List.of(
                List.of(aa, new BlockPos(midX, aa.getY(), aa.getZ()), new BlockPos(midX, aa.getY(), bb.getZ()), bb),
                List.of(aa, new BlockPos(aa.getX(), aa.getY(), midZ), new BlockPos(bb.getX(), aa.getY(), midZ), bb))) {
                ArrayList<BlockPos> path = new ArrayList<>();
                path.add(a.pos);
                // Skips repeated points so no segment has zero length.
                for (BlockPos point : middle) if (!point.equals(path.getLast())) path.add(point);
                if (!b.pos.equals(path.getLast())) path.add(b.pos);
                boolean straight = true;
                for (int i = 2; i < path.size(); i++) {
                    BlockPos prior = path.get(i - 1).subtract(path.get(i - 2)), next = path.get(i).subtract(path.get(i - 1));
                    // A negative X-Z dot product is a U-turn, such as heading back behind a door
                    // to reach the midpoint; such paths are dropped.
                    if (prior.getX() * next.getX() + prior.getZ() * next.getZ() < 0) straight = false;
                }
                if (straight) routes.add(List.copyOf(path));
            }
        }
        return routes;
    }

    private static boolean touches(List<BlockPos> path, Box box, int width, int height) {
        // Pads each segment by width + 1 to the sides and height above.
        for (int i = 1; i < path.size(); i++) if (bounds(path.get(i - 1), path.get(i), width + 1, height).intersects(box)) return true;
        return false;
    }

    private static boolean clearRoute(List<BlockPos> route, List<Piece> pieces, List<Link> links, int a, int b,
            boolean hubStem, int width, int height) {
        for (int i = 1; i < route.size(); i++) {
            Box box = bounds(route.get(i - 1), route.get(i), width + 1, height);
            for (Piece piece : pieces) {
                // The route may touch piece a on its first segment and piece b on its last, since
                // it ends at their doors; -1 names no piece.
                if ((piece.index == a && i <= 1) || (piece.index == b && i >= route.size() - 1)) continue;
                // Pieces are grown by one block on top of the segment's width + 1 padding.
                if (box.intersects(piece.box().grow(1))) return false;
            }
            for (Link existing : links) {
                // For hub stems, hub links at the same starting height are ignored, so
                // neighbouring stems do not block each other.
                if (hubStem && existing.a.piece == 0 && existing.path.getFirst().getY() == route.getFirst().getY()) continue;
                // The existing path is padded by its own width, so both corridors' clearances
                // count.
                if (touches(existing.path, box, existing.halfWidth, existing.height)) return false;
            }
        }
        return true;
    }

    public static void validate(Plan plan) {
        HashSet<Integer> reachable = new HashSet<>();
        reachable.add(0); boolean changed;
        // Floods outward from the hub over every link, hub links included, until nothing changes.
        do {
            changed = false;
            for (Link link : plan.links) {
                if (reachable.contains(link.a.piece)) changed |= reachable.add(link.b.piece);
                if (reachable.contains(link.b.piece)) changed |= reachable.add(link.a.piece);
            }
        } while (changed);
        if (reachable.size() != plan.pieces.size()) throw new IllegalStateException("Disconnected room");
        HashSet<End> ends = new HashSet<>();
        for (Link link : plan.links) {
            // Each door may end at most one link.
            if (!ends.add(link.a) || !ends.add(link.b)) throw new IllegalStateException("Door used twice");
            // Both path ends must sit exactly on their doors.
            if (!plan.pieces.get(link.a.piece).port(link.a.port).pos.equals(link.path.getFirst())
                || !plan.pieces.get(link.b.piece).port(link.b.port).pos.equals(link.path.getLast()))
                throw new IllegalStateException("Door seam mismatch");
        }
        // Uses raw piece boxes, without the placement gap.
        for (int i = 0; i < plan.pieces.size(); i++) for (int j = i + 1; j < plan.pieces.size(); j++)
            if (plan.pieces.get(i).box().intersects(plan.pieces.get(j).box())) throw new IllegalStateException("Overlapping pieces");
    }
}
