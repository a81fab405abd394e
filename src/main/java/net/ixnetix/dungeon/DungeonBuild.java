/*
 * Turns a DungeonLayout plan into an ordered list of block edits that builds the dungeon. For each
 * piece, build stamps its template from a cached NBT resource, then rebuilds hallway interiors,
 * seals room entrances and caps every port. After that it carves and walls the passages along each
 * link, lights each port, and adds the arrival basin and the entrance frame. The edit list is
 * collapsed into one edit per position. Later passes write straight into that map: ladder shafts,
 * hub towers, water, the exit wall, loot and crystals. The result is sorted chunk by chunk.
 */
package net.ixnetix.dungeon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class DungeonBuild {
    /**
     * When onlyAir is set, the edit is dropped during the collapse if a block is already recorded
     * at that position, so it only fills gaps.
     */
    public record Edit(BlockPos pos, BlockState state, CompoundTag nbt, boolean onlyAir) {}
    public record Prepared(DungeonLayout.Plan plan, List<Edit> edits) {}
    /**
     * state is an index into the template palette, checked against the palette size when the
     * template is loaded.
     */
    private record Voxel(BlockPos pos, int state, CompoundTag nbt) {}
    private record Template(List<BlockState> palette, List<Voxel> blocks) {}
    /**
     * Keyed by template id and read or written only inside the synchronized template method; an
     * entry is stored only after a load succeeds, so a failed id is retried on the next call.
     */
    private static final Map<String, Template> CACHE = new HashMap<>();

    /**
     * Reads a gzip-compressed structure NBT from the classpath, resolves every palette entry to a
     * block state and keeps only non-air voxels. It throws IOException when the resource is
     * missing, a palette index is out of range, or every voxel is air.
     */
    private static synchronized Template template(String id) throws IOException {
        Template cached = CACHE.get(id); if (cached != null) return cached;
        try (InputStream input = DungeonBuild.class.getResourceAsStream("/data/ixnetix/dungeon_templates/" + id + ".nbt")) {
            if (input == null) throw new IOException("Missing dungeon piece: " + id);
            // The accounter caps the decoded size at 64 * 1024 * 1024 = 67,108,864 bytes.
            CompoundTag nbt = NbtIo.readCompressed(input, NbtAccounter.create(64 * 1024 * 1024));
            List<BlockState> palette = new ArrayList<>(); ListTag paletteTag = nbt.getList("palette", Tag.TAG_COMPOUND);
            for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
            List<Voxel> blocks = new ArrayList<>(); ListTag blockTag = nbt.getList("blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockTag.size(); i++) {
                CompoundTag block = blockTag.getCompound(i); ListTag pos = block.getList("pos", Tag.TAG_INT); int state = block.getInt("state");
                if (state < 0 || state >= palette.size()) throw new IOException("Invalid palette in " + id);
                // Air voxels are dropped here, so callers treat any position absent from blocks as
                // empty. The optional block-entity tag is copied so the cached entry does not
                // share the parsed tree.
                if (!palette.get(state).isAir()) blocks.add(new Voxel(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), state, block.contains("nbt") ? block.getCompound("nbt").copy() : null));
            }
            if (blocks.isEmpty()) throw new IOException("Dungeon piece is empty: " + id);
            // Both lists are made immutable before caching because every later stamp of this id
            // reuses the same Template.
            Template result = new Template(List.copyOf(palette), List.copyOf(blocks)); CACHE.put(id, result); return result;
        }
    }

    /**
     * Generates a plan from the seed and hands it to build, which does all the block work.
     */
    public static Prepared prepare(long seed) throws IOException {
        DungeonLayout.Plan plan = DungeonLayout.generate(seed);
        return build(plan);
    }

    public static Prepared build(DungeonLayout.Plan plan) throws IOException {
        // Validation runs before any edit is made, so an invalid plan fails without producing
        // partial output.
        DungeonLayout.validate(plan); List<Edit> edits = new ArrayList<>();
        for (DungeonLayout.Piece piece : plan.pieces()) {
            // The shaft is built from two templates: the straight section is offset 14 along z and
            // the turn 14 up. Fixed floor patches, a closed top chamber and a west-facing ladder
            // column are added over them.
            if (piece.spec().id().equals("shaft")) {
                stamp(edits, piece, "upwardshallway", new BlockPos(0, 0, 14));
                stamp(edits, piece, "upwayshallwayturn", new BlockPos(0, 14, 0));
                for (int x = 1; x <= 4; x++) for (int z = 15; z <= 17; z++) fixed(edits, piece, new BlockPos(x, 0, z), Blocks.STONE_BRICKS.defaultBlockState());
                for (int x = 1; x <= 3; x++) for (int z = 14; z <= 17; z++) fixed(edits, piece, new BlockPos(x, 28, z), Blocks.STONE_BRICKS.defaultBlockState());
                for (int z = 0; z <= 18; z++) for (int x = 0; x <= 5; x++) for (int y = 28; y <= 33; y++) {
                    // Shell cells are the side walls x = 0 and 5, the back wall z = 18, the roof y
                    // = 33 and the floor at y = 28 for z < 14. Floor cells with z >= 14 come from
                    // the brick loops around this one.
                    boolean shell = x == 0 || x == 5 || z == 18 || y == 33 || (y == 28 && z < 14);
                    if (shell || y >= 29) fixed(edits, piece, new BlockPos(x, y, z), (shell ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState());
                }
                // Fills the y = 28 floor over x 1..4 but leaves (4, 28, 16) open, because the
                // ladder from the next line climbs through that cell into the chamber.
                for (int x = 1; x <= 4; x++) for (int z = 14; z <= 17; z++) if (x != 4 || z != 16) fixed(edits, piece, new BlockPos(x, 28, z), Blocks.STONE_BRICKS.defaultBlockState());
                // The ladder runs y 1..29 and is appended after the chamber air, so at y = 29 it
                // replaces the air. fixed rotates the WEST facing with the piece.
                for (int y = 1; y <= 29; y++) fixed(edits, piece, new BlockPos(4, y, 16), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST));
            } else if (piece.spec().id().equals("treasure_vault")) stamp(edits, piece, "treasure_room", BlockPos.ZERO);
            else stamp(edits, piece, piece.spec().id(), BlockPos.ZERO);
            // Runs after the stamp, so its onlyAir walls only fill holes in the template while its
            // air carve overrides template blocks.
            repairHall(edits, piece, plan.seed());
            if (piece.spec().id().equals("treasure_vault")) vaultApproach(edits, piece);
            sealRoomEntrances(edits, piece);
            // Every port gets a solid stone-brick plug. Link passages appended later clear it
            // across the narrower port's width and height, so ports without a link stay walled.
            for (int port = 0; port < piece.spec().ports().size(); port++) cap(edits, piece, port);
        }
        // walk maps each floor-level column to the tallest clear height requested there. shell
        // collects floor, ceiling and wall cells. Both are shared by all links, so crossing
        // passages merge.
        Map<BlockPos, Integer> walk = new HashMap<>(); Set<BlockPos> shell = new HashSet<>();
        for (DungeonLayout.Link link : plan.links()) {
            DungeonLayout.Port a = plan.pieces().get(link.a().piece()).port(link.a().port());
            DungeonLayout.Port b = plan.pieces().get(link.b().piece()).port(link.b().port());
            int width = Math.min(a.halfWidth(), b.halfWidth()), height = Math.min(a.height(), b.height());
            // Only level segments are carved here. Vertical segments are turned into ladder shafts
            // by climbableLinks after the collapse.
            List<BlockPos> path = link.path(); for (int i = 1; i < path.size(); i++) if (path.get(i - 1).getY() == path.get(i).getY()) passage(walk, shell, path.get(i - 1), path.get(i), width, height);
            // The interior path points are the turns; each gets a square shell so the walls close
            // around the bend.
            for (int i = 1; i < path.size() - 1; i++) corner(shell, path.get(i), width, height);
            for (DungeonLayout.End end : List.of(link.a(), link.b())) {
                DungeonLayout.Piece piece = plan.pieces().get(end.piece()); DungeonLayout.Port port = piece.port(end.port());
                // The carve starts at the port and reaches 2 blocks back against the port's
                // facing, or 0 blocks for staircase and vault pieces. With approach 2, a port at
                // (10, 5, 0) facing north is carved from (10, 5, 0) to (10, 5, 2).
                int approach = piece.spec().id().startsWith("staircase") || piece.spec().id().equals("treasure_vault") ? 0 : 2;
                passage(walk, shell, port.pos(), port.pos().relative(port.facing().getOpposite(), approach), port.facing(), width, height);
            }
        }
        // Shell edits are not onlyAir, so they overwrite template blocks. They are appended before
        // the walk air, so a passage cut through another passage's wall still wins in the
        // collapse.
        for (BlockPos pos : shell) edits.add(new Edit(pos, stone(pos, plan.seed()), null, false));
        for (var e : walk.entrySet()) {
            // Each walk column gets a stone floor block under it and is cleared for its recorded
            // height.
            BlockPos base = e.getKey(); edits.add(new Edit(base.below(), stone(base, plan.seed()), null, false));
            for (int i = 0; i < e.getValue(); i++) edits.add(new Edit(base.above(i), Blocks.AIR.defaultBlockState(), null, false));
        }
        // The carve-only pass clears hallway interiors again where link shells filled them. It
        // skips the border columns, where caps and link passages decide the result.
        for (DungeonLayout.Piece piece : plan.pieces()) repairHall(edits, piece, plan.seed(), true);
        for (DungeonLayout.Link link : plan.links()) for (DungeonLayout.End end : List.of(link.a(), link.b())) {
            DungeonLayout.Port port = plan.pieces().get(end.piece()).port(end.port()); DungeonLayout.End other = end.equals(link.a()) ? link.b() : link.a();
            int height = Math.min(port.height(), plan.pieces().get(other.piece()).port(other.port()).height());
            // height is the lower of the two linked ports, so the lantern replaces the ceiling
            // block the passage shell put directly over the port.
            edits.add(new Edit(port.pos().above(height), Blocks.SEA_LANTERN.defaultBlockState(), null, false));
        }

        // Arrival basin: a 3x3 deepslate floor cleared three blocks high.
        BlockPos arrival = plan.arrival();
        // The floor is set before the air, and each of the nine columns clears y 0..2 above the
        // arrival point.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) { BlockPos p = arrival.offset(x, 0, z); edits.add(new Edit(p.below(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), null, false)); for (int y = 0; y < 3; y++) edits.add(new Edit(p.above(y), Blocks.AIR.defaultBlockState(), null, false)); }
        // Appended after the basin floor, so the centre floor block becomes a lantern.
        edits.add(new Edit(arrival.below(), Blocks.SEA_LANTERN.defaultBlockState(), null, false));
        // Chiseled-stone frame around a sea lantern below the entrance.
        BlockPos break0 = plan.entrance();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            // The 3x3 frame lies one block below the entrance level.
            BlockPos p = break0.offset(x, -1, z);
            edits.add(new Edit(p, (x == 0 && z == 0 ? Blocks.SEA_LANTERN : Blocks.CHISELED_STONE_BRICKS).defaultBlockState(), null, false));
        }
        // Collapse the edits into final blocks: onlyAir edits never replace an
        // already placed block, and air edits remove whatever was there.
        Map<BlockPos, Edit> finalBlocks = new HashMap<>();
        for (Edit edit : edits) {
            // An air edit removes its position from the map, so a later onlyAir edit there counts
            // the spot as empty and places its block. Example: template brick, then onlyAir stone
            // (skipped), then a cap brick (replaces it), then passage air (removes it).
            if (edit.onlyAir && finalBlocks.containsKey(edit.pos)) continue;
            if (edit.state.isAir()) finalBlocks.remove(edit.pos);
            else finalBlocks.put(edit.pos, new Edit(edit.pos, edit.state, edit.nbt, false));
        }

        // climbableLinks and upperEntrances work on the collapsed map, so they override anything
        // placed earlier, including onlyAir edits.
        climbableLinks(finalBlocks, plan);
        upperEntrances(finalBlocks, plan);
        // Two fixed water blocks in the hub.
        DungeonLayout.Piece hall = plan.pieces().getFirst();
        for (BlockPos rel : List.of(new BlockPos(70, 38, 106), new BlockPos(73, 39, 106))) {
            BlockPos pos = hall.world(rel);
            finalBlocks.put(pos, new Edit(pos, DungeonWater.BLOCK.get().defaultBlockState(), null, false));
        }
        // Wall off the port of the second piece that the first link does not use.
        DungeonLayout.Piece dungeon = plan.pieces().get(1);
        // The second piece's wall goes on port 1 - terminal, the one the first link's b end does
        // not name: terminal 0 walls port 1, and terminal 1 walls port 0.
        int terminal = plan.links().getFirst().b().port();
        DungeonLayout.Port exit = dungeon.port(1 - terminal);
        for (int width = -exit.halfWidth(); width <= exit.halfWidth(); width++) for (int height = 0; height < exit.height(); height++) {
            // The wall sits one block back from the port against its facing, spans halfWidth to
            // either side and is exit.height tall. A halfWidth of 1 and a height of 4 give 3 x 4 =
            // 12 bricks.
            BlockPos pos = exit.pos().relative(exit.facing().getOpposite()).relative(exit.facing().getClockWise(), width).above(height);
            finalBlocks.put(pos, new Edit(pos, Blocks.STONE_BRICKS.defaultBlockState(), null, false));
        }
        // The origin is ZERO, so these edits use fixed world coordinates rather than piece
        // coordinates.
        for (Edit edit : exitApproach(BlockPos.ZERO))
            if (edit.state().isAir()) finalBlocks.remove(edit.pos());
            else finalBlocks.put(edit.pos(), edit);
        // Loot and crystals are placed after all geometry, so they see the final blocks.
        DungeonLoot.placeRewards(finalBlocks, plan);
        DungeonCrystals.decorate(finalBlocks, plan);
        List<Edit> ordered = new ArrayList<>(finalBlocks.values());
        // Order edits chunk by chunk, then by height and position within the chunk.
        ordered.sort(Comparator.comparingInt((Edit e) -> e.pos.getX() >> 4).thenComparingInt(e -> e.pos.getZ() >> 4).thenComparingInt(e -> e.pos.getY()).thenComparingInt(e -> e.pos.getX()).thenComparingInt(e -> e.pos.getZ()));
        return new Prepared(plan, List.copyOf(ordered));
    }

    /// A stone-brick box, hollow inside and open at both x ends, plus the exit
    /// wall repair, all shifted by the given origin.
    public static List<Edit> exitApproach(BlockPos origin) {
        // The box spans x -8..4, z 54..64 and y 75..85, which is 64 plus 11..21. Walls sit at both
        // z ends, the floor and the roof; the x ends are left open. That is 13 * 11 * 11 = 1573
        // edits before the 2 repair bricks.
        List<Edit> edits = new ArrayList<>();
        for (int x = -8; x <= 4; x++) for (int z = 54; z <= 64; z++) for (int y = 11; y <= 21; y++) {
            boolean wall = z == 54 || z == 64 || y == 11 || y == 21;
            BlockPos pos = new BlockPos(x, 64 + y, z).offset(origin);
            edits.add(new Edit(pos, (wall ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(), null, false));
        }
        edits.addAll(exitWallRepair(origin));
        return edits;
    }

    /**
     * Two stacked stone bricks at (2, 88, 77) and (2, 89, 77), shifted by origin.
     */
    public static List<Edit> exitWallRepair(BlockPos origin) {
        return List.of(
                new Edit(new BlockPos(2, 88, 77).offset(origin), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState(), null, false),
                new Edit(new BlockPos(2, 89, 77).offset(origin), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState(), null, false));
    }

    /// Builds the room in front of the treasure vault: an onlyAir wall at z = 39,
    /// a hollow stone-brick box behind it, four lit pillars and a doorway
    /// cut through into the vault.
    private static void vaultApproach(List<Edit> edits, DungeonLayout.Piece piece) {
        // The z = 39 wall is onlyAir, so it only fills holes in the vault template. The doorway
        // air appended at the end of this method still clears it in the collapse.
        for (int x = 0; x < 35; x++) for (int y = 6; y <= 28; y++)
            edits.add(new Edit(piece.world(new BlockPos(x, y, 39)), Blocks.STONE_BRICKS.defaultBlockState(), null, true));
        for (int x = 0; x < 35; x++) for (int z = 40; z < 60; z++) for (int y = 6; y <= 28; y++) {
            // z = 40 is not part of the shell, so the box opens toward the z = 39 wall.
            boolean shell = x == 0 || x == 34 || z == 59 || y == 6 || y == 28;
            fixed(edits, piece, new BlockPos(x, y, z), (shell ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState());
        }
        for (int x : new int[]{3, 31}) for (int z : new int[]{44, 54}) for (int y = 7; y < 28; y++)
            fixed(edits, piece, new BlockPos(x, y, z), (y == 10 || y == 23 ? Blocks.SEA_LANTERN : y == 7 || y == 27 ? Blocks.CHISELED_STONE_BRICKS : Blocks.POLISHED_DEEPSLATE).defaultBlockState());
        // The doorway is 3 wide and 4 high, cut through z 37..39: the approach wall plus two
        // blocks into the vault.
        for (int x = 16; x <= 18; x++) for (int y = 7; y < 11; y++) for (int z = 37; z <= 39; z++)
            fixed(edits, piece, new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
    }

    /**
     * Each vertical path segment becomes a 5x5 shaft centred on its column, running from a floor
     * at lowY - 1 to a roof at highY + 4. Doorways face the level segments on either side, and a
     * ladder stands on a third side. The reads at i - 2 and i + 1 need a point before and after
     * the climb.
     */
    private static void climbableLinks(Map<BlockPos, Edit> grid, DungeonLayout.Plan plan) {
        for (DungeonLayout.Link link : plan.links()) {
            for (int i = 1; i < link.path().size(); i++) {
                BlockPos a = link.path().get(i - 1), b = link.path().get(i);
                if (a.getY() == b.getY()) continue;
                if (a.getX() != b.getX() || a.getZ() != b.getZ()) throw new IllegalStateException("Nonvertical climb");
                int lowY = Math.min(a.getY(), b.getY()), highY = Math.max(a.getY(), b.getY());
                // The exits are offsets from each end of the climb to its neighbouring path point,
                // so they point out along the level segment that leaves that end.
                BlockPos aExit = link.path().get(i - 2).subtract(a), bExit = link.path().get(i + 1).subtract(b);
                BlockPos lowExit = a.getY() == lowY ? aExit : bExit, highExit = a.getY() == highY ? aExit : bExit;
                Direction lowFacing = Direction.fromDelta(Integer.signum(lowExit.getX()), 0, Integer.signum(lowExit.getZ()));
                Direction highFacing = Direction.fromDelta(Integer.signum(highExit.getX()), 0, Integer.signum(highExit.getZ()));
                Direction ladderSide = Direction.NORTH;
                // The ladder goes on the first horizontal side that is neither exit direction, so
                // it never blocks a doorway. NORTH is kept if every side is taken.
                for (Direction side : Direction.Plane.HORIZONTAL) if (side != lowFacing && side != highFacing) { ladderSide = side; break; }
                int lx = ladderSide.getStepX(), lz = ladderSide.getStepZ();
                for (int y = lowY - 1; y <= highY + 4; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    BlockPos pos = new BlockPos(a.getX() + x, y, a.getZ() + z);
                    boolean wall = Math.abs(x) == 2 || Math.abs(z) == 2;
                    BlockPos exit = y >= highY ? highExit : lowExit;
                    // A doorway is a 3-wide, 4-high gap in the wall on the exit side at each
                    // landing. For example, lowExit (-3, 0, 0) opens x = -2, |z| <= 1, y
                    // lowY..lowY+3.
                    boolean doorway = wall && ((y >= lowY && y < lowY + 4) || (y >= highY && y < highY + 4)) && ((x == 2 * Integer.signum(exit.getX()) && exit.getX() != 0 && Math.abs(z) <= 1) || (z == 2 * Integer.signum(exit.getZ()) && exit.getZ() != 0 && Math.abs(x) <= 1));
                    BlockState state = (y == lowY - 1 || y == highY + 4 || (wall && !doorway)) ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    // The ladder stands one block from the centre toward ladderSide and faces the
                    // opposite way, so it rests on the brick placed one block further out by the
                    // next rule.
                    if (x == lx && z == lz && y >= lowY && y <= highY) state = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, ladderSide.getOpposite());
                    if (x == lx * 2 && z == lz * 2 && y >= lowY && y <= highY) state = Blocks.STONE_BRICKS.defaultBlockState();
                    // Builds a landing floor one block below the upper exit across the inner 3x3.
                    // The ladder cell is excluded so the climb passes through it.
                    if (y == highY - 1 && Math.abs(x) <= 1 && Math.abs(z) <= 1 && (x != lx || z != lz)) state = Blocks.STONE_BRICKS.defaultBlockState();
                    if (state.isAir()) grid.remove(pos); else grid.put(pos, new Edit(pos, state, null, false));
                }
            }
        }
    }

    /**
     * Builds two 7x7 towers in the hub, centred at (20, 55) and (70, 59) and rising y 57..78. The
     * first tower has its door in the west wall, the second in the east wall, both at y 74..77.
     * Each has an inner brick floor at y 73 with a 3x3 hole and a lantern in the roof centre.
     */
    private static void upperEntrances(Map<BlockPos, Edit> grid, DungeonLayout.Plan plan) {
        DungeonLayout.Piece hall = plan.pieces().getFirst();
        for (int i = 0; i < 2; i++) {
            int sx = i == 0 ? 20 : 70, sz = i == 0 ? 55 : 59; Direction toward = i == 0 ? Direction.WEST : Direction.EAST;
            // Clears a floor-level patch at y 57 next to each tower base before the tower is
            // written.
            for (int x = i == 0 ? 18 : 68; x <= (i == 0 ? 22 : 73); x++) for (int z = i == 0 ? 54 : 58; z <= (i == 0 ? 57 : 61); z++) put(grid, hall, x, 57, z, Blocks.AIR.defaultBlockState());
            for (int y = 57; y <= 78; y++) for (int x = sx - 3; x <= sx + 3; x++) for (int z = sz - 3; z <= sz + 3; z++) {
                boolean shell = x == sx - 3 || x == sx + 3 || z == sz - 3 || z == sz + 3;
                boolean door = y >= 74 && y <= 77 && Math.abs(z - sz) <= 1 && x == sx + (i == 0 ? -3 : 3);
                // The roof comes first, so y = 78 is always brick; a door cell beats the wall; the
                // interior at y 73 is floor, and everything else inside is air.
                BlockState state = y == 78 ? Blocks.STONE_BRICKS.defaultBlockState() : door ? Blocks.AIR.defaultBlockState() : shell ? Blocks.STONE_BRICKS.defaultBlockState() : y == 73 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState();
                put(grid, hall, x, y, z, state);
            }
            // Opens the centre of the y = 73 floor, leaving a one-block ring inside the 5x5
            // interior.
            for (int x = sx - 1; x <= sx + 1; x++) for (int z = sz - 1; z <= sz + 1; z++) put(grid, hall, x, 73, z, Blocks.AIR.defaultBlockState());
            put(grid, hall, sx, 78, sz, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void put(Map<BlockPos, Edit> grid, DungeonLayout.Piece hall, int x, int y, int z, BlockState state) {
        // Coordinates are hub-relative. Air removes the entry, so the map keeps only solid blocks.
        BlockPos pos = hall.world(new BlockPos(x, y, z));
        if (state.isAir()) grid.remove(pos); else grid.put(pos, new Edit(pos, state, null, false));
    }

    /**
     * Rotates every palette state by the piece rotation and maps each voxel position, plus offset,
     * through piece.world. Edits are appended in template order and never use onlyAir, so they
     * replace earlier edits at the same spot.
     */
    private static void stamp(List<Edit> edits, DungeonLayout.Piece piece, String id, BlockPos offset) throws IOException {
        Template template = template(id);
        for (Voxel voxel : template.blocks) {
            BlockState state = template.palette.get(voxel.state).rotate(piece.rotation());
            // In the hub template, glass is replaced by dungeon water.
            if (id.equals("maindungeon") && isGlass(state)) state = DungeonWater.BLOCK.get().defaultBlockState();
            edits.add(new Edit(piece.world(voxel.pos.offset(offset)), state, voxel.nbt, false));
        }
    }

    public static boolean isGlass(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Matches vanilla glass, glass panes, tinted glass and every block whose path ends in
        // _stained_glass or _stained_glass_pane.
        return id.getNamespace().equals("minecraft") && (id.getPath().equals("glass") || id.getPath().equals("glass_pane") || id.getPath().equals("tinted_glass") || id.getPath().endsWith("_stained_glass") || id.getPath().endsWith("_stained_glass_pane"));
    }

    private static void fixed(List<Edit> edits, DungeonLayout.Piece piece, BlockPos pos, BlockState state) {
        // The state is rotated with the piece, so directional blocks such as the shaft ladder keep
        // their facing relative to the piece.
        edits.add(new Edit(piece.world(pos), state.rotate(piece.rotation()), null, false));
    }

    /**
     * floorMod keeps r in 0..12 even when the xor is negative. 0 gives mossy bricks (1 in 13), 1
     * or 2 cracked (2 in 13), else plain. For example, a value of 27 gives r = 1, which is
     * cracked.
     */
    private static BlockState stone(BlockPos pos, long seed) { int r = Math.floorMod(pos.asLong() ^ seed, 13); return (r == 0 ? Blocks.MOSSY_STONE_BRICKS : r < 3 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState(); }

    private static void shell(List<Edit> edits, DungeonLayout.Piece piece) {
        BlockPos size = piece.spec().size();
        for (int y = 0; y < size.getY(); y++) {
            for (int x = 0; x < size.getX(); x++) for (int z : new int[]{0, size.getZ() - 1}) edits.add(new Edit(piece.world(new BlockPos(x, y, z)), Blocks.STONE_BRICKS.defaultBlockState(), null, true));
            for (int z = 1; z < size.getZ() - 1; z++) for (int x : new int[]{0, size.getX() - 1}) edits.add(new Edit(piece.world(new BlockPos(x, y, z)), Blocks.STONE_BRICKS.defaultBlockState(), null, true));
        }
    }

    /**
     * For room pieces other than the vault, flood-fills the empty template cells reachable from
     * each port within the port's plane, spreading up, down and to either side. The fill is
     * onlyAir stone, so it only plugs gaps and leaves template blocks in place.
     */
    private static void sealRoomEntrances(List<Edit> edits, DungeonLayout.Piece piece) throws IOException {
        if (!piece.spec().room() || piece.spec().id().equals("treasure_vault")) return;
        Set<BlockPos> occupied = new HashSet<>();
        for (Voxel voxel : template(piece.spec().id()).blocks) occupied.add(voxel.pos);
        BlockPos size = piece.spec().size();
        for (DungeonLayout.Port port : piece.spec().ports()) {
            // The spec's own ports are used, so positions stay piece-local and match the template
            // voxels and size.
            Deque<BlockPos> queue = new ArrayDeque<>(); Set<BlockPos> seen = new HashSet<>(); queue.add(port.pos()); Direction side = port.facing().getClockWise();
            while (!queue.isEmpty()) {
                BlockPos pos = queue.removeFirst();
                // A cell is skipped when it is outside the piece box, already visited or a
                // template block, so the fill stops at the room's walls.
                if (pos.getX() < 0 || pos.getX() >= size.getX() || pos.getY() < 0 || pos.getY() >= size.getY() || pos.getZ() < 0 || pos.getZ() >= size.getZ() || !seen.add(pos) || occupied.contains(pos)) continue;
                // Seed 0 is used here, so the brick mix in these plugs does not vary with the plan
                // seed.
                edits.add(new Edit(piece.world(pos), stone(piece.world(pos), 0), null, true));
                queue.add(pos.above()); queue.add(pos.below()); queue.add(pos.relative(side)); queue.add(pos.relative(side.getOpposite()));
            }
        }
    }

    private static void cap(List<Edit> edits, DungeonLayout.Piece piece, int portIndex) {
        DungeonLayout.Port port = piece.port(portIndex); Direction side = port.facing().getClockWise();
        int width = port.halfWidth(), height = port.height();
        // The plug spans halfWidth to either side of the port and height blocks up, laid along the
        // port's clockwise side.
        for (int x = -width; x <= width; x++) for (int y = 0; y < height; y++) edits.add(new Edit(port.pos().relative(side, x).above(y), Blocks.STONE_BRICKS.defaultBlockState(), null, false));
    }

    private static void passage(Map<BlockPos, Integer> walk, Set<BlockPos> shell, BlockPos a, BlockPos b, int width, int height) {
        // A diagonal or zero-length step gives no direction, which is rejected below.
        Direction forward = Direction.fromDelta(Integer.signum(b.getX() - a.getX()), 0, Integer.signum(b.getZ() - a.getZ()));
        if (forward == null) throw new IllegalStateException("Diagonal passage");
        passage(walk, shell, a, b, forward, width, height);
    }

    /**
     * For each step from a to b, lays a cross-section 2 * width + 3 wide: walk columns in the
     * middle, wall columns at both edges, and floor and ceiling under and over all of them. Width
     * 1 and height 4 give 3 walkable columns cleared 4 high between two walls.
     */
    private static void passage(Map<BlockPos, Integer> walk, Set<BlockPos> shell, BlockPos a, BlockPos b, Direction forward, int width, int height) {
        int x = Integer.signum(b.getX() - a.getX()), z = Integer.signum(b.getZ() - a.getZ());
        // Both ends must share a y; for level points the Manhattan distance is the step count.
        int length = a.distManhattan(b); if (a.getY() != b.getY()) throw new IllegalStateException("Unstepped passage");
        Direction side = forward.getClockWise();
        for (int i = 0; i <= length; i++) {
            BlockPos p = a.offset(x * i, 0, z * i);
            // merge with max keeps the tallest clearance when passages overlap a column.
            for (int lateral = -width - 1; lateral <= width + 1; lateral++) { BlockPos q = p.relative(side, lateral); shell.add(q.below()); shell.add(q.above(height)); if (Math.abs(lateral) == width + 1) for (int y = 0; y < height; y++) shell.add(q.above(y)); else walk.merge(q, height, Math::max); }
        }
    }

    private static void corner(Set<BlockPos> shell, BlockPos p, int width, int height) {
        // Covers a (2 * width + 3)-square with floor and ceiling and walls on its outer ring. The
        // inside is left to the walk carve of the passages that meet there.
        for (int x = -width - 1; x <= width + 1; x++) for (int z = -width - 1; z <= width + 1; z++) {
            BlockPos q = p.offset(x, 0, z); shell.add(q.below()); shell.add(q.above(height));
            if (Math.abs(x) == width + 1 || Math.abs(z) == width + 1) for (int y = 0; y < height; y++) shell.add(q.above(y));
        }
    }

    /// Rebuilds the walls and walkable space of hallway pieces.
    private static void repairHall(List<Edit> edits, DungeonLayout.Piece piece, long seed) {
        // Full rebuild: places walls as well as carving.
        repairHall(edits, piece, seed, false);
    }

    /// Rebuilds a hallway piece from its ports; with carveOnly set, only the
    /// walkable space away from the piece's border is cleared.
    private static void repairHall(List<Edit> edits, DungeonLayout.Piece piece, long seed, boolean carveOnly) {
        // A straight hallway runs between its first two ports. Turn, T and cross pieces run each
        // port to the centre (16, 1, 16) at width 1 and height 4. Any other piece is left
        // untouched.
        Map<BlockPos, Integer> walk = new HashMap<>(); Set<BlockPos> shell = new HashSet<>(); String id = piece.spec().id();
        if (id.equals("hallway") || id.equals("mainhallway")) { DungeonLayout.Port a = piece.spec().ports().getFirst(), b = piece.spec().ports().get(1); passage(walk, shell, a.pos(), b.pos(), a.halfWidth(), a.height()); }
        else if (id.equals("hallwayturn") || id.equals("tsection") || id.equals("intersection")) { BlockPos center = new BlockPos(16, 1, 16); for (DungeonLayout.Port port : piece.spec().ports()) passage(walk, shell, port.pos(), center, 1, 4); corner(shell, center, 1, 4); }
        else return;
        // Removes wall cells that fall inside any carved column, so one arm's side walls do not
        // block the space of an arm crossing it.
        for (var e : walk.entrySet()) for (int y = 0; y < e.getValue(); y++) shell.remove(e.getKey().above(y));
        // Walls only fill empty spots; the walkable footprint is carved last.
        if (!carveOnly) for (BlockPos pos : shell) edits.add(new Edit(piece.world(pos), stone(piece.world(pos), seed), null, true));
        for (var e : walk.entrySet()) {
            BlockPos pos = e.getKey(); BlockPos size = piece.spec().size();
            // In the carve-only pass, columns on the piece border are skipped so port caps and
            // link walls there stay intact.
            if (carveOnly && (pos.getX() == 0 || pos.getZ() == 0 || pos.getX() == size.getX() - 1 || pos.getZ() == size.getZ() - 1)) continue;
            for (int y = 0; y < e.getValue(); y++) fixed(edits, piece, pos.above(y), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Only static members, so instances are never made.
     */
    private DungeonBuild() {}
}
