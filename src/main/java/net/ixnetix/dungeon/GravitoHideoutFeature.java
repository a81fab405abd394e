/*
 * Carves a dungeon into one dimension during world generation, writing only the blocks that fall
 * inside the chunk being decorated. place picks one of two layouts from the chunk's middle block.
 * One is a numbered instance found through GravitoLayout, built inside a rock mass around that
 * instance's origin. The other, within 110 blocks of the world origin, is the ORIGINAL layout
 * built inside an elliptical island. In both cases Builder fills the stone body first, then
 * hollows each chamber, then cuts each passage, then stamps the gate shape, so each later step
 * overwrites the earlier ones. Builder works in coordinates relative to the chosen origin and
 * clips every write to the current chunk, so chunks can be generated one by one and still join up.
 */
package net.ixnetix.dungeon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Builds the Gravito Hideout one chunk at a time. Each chunk renders only the
 * portion of the layout that intersects it.
 */
public final class GravitoHideoutFeature extends Feature<NoneFeatureConfiguration> {
    public GravitoHideoutFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Returns false without writing anything in any other dimension.
        if (ctx.level().getLevel().dimension() != GravitoHideout.LEVEL) return false;
        ChunkPos pos = new ChunkPos(ctx.origin());
        // A negative id means no instance owns this chunk, and control falls through to the fixed
        // island near the world origin.
        int id = GravitoLayout.instance(pos.getMiddleBlockX(), pos.getMiddleBlockZ());
        if (id >= 0) {
            BlockPos origin = GravitoLayout.origin(id);
            Builder builder = new Builder(ctx.level(), pos, origin);
            // The rock mass reaches at most about 154 blocks from the instance centre along an
            // axis (radius 150 times at most 1 + 6 × 0.004). A half-extent of 158 therefore skips
            // chunks that could receive nothing, before the layout is fetched.
            if (!builder.near(0, 0, 158, 158)) return false;
            var layout = GravitoHideout.layout(ctx.level().getLevel(), id);
            // Order matters: solid rock first, then rooms hollow it, then passages cut through
            // room walls, then the gate overwrites its footprint.
            builder.rockMass();
            for (var room : layout.rooms) builder.room(room);
            for (var link : layout.passages) builder.passage(link);
            // Gate shape positions go to put unchanged, so they are treated as coordinates
            // relative to the instance origin.
            if (builder.near(0, GravitoLayout.GATE.getZ(), 5, 3)) {
                DungeonGates.shape(GravitoLayout.GATE, true).forEach((p, state) ->
                        builder.put(p.getX(), p.getY(), p.getZ(), state));
            }
            return true;
        }
        // The origin here is ZERO, so Builder's relative coordinates equal world coordinates.
        if (Math.abs(pos.getMiddleBlockX()) <= 110 && Math.abs(pos.getMiddleBlockZ()) <= 110) {
            Builder builder = new Builder(ctx.level(), pos, BlockPos.ZERO);
            builder.island();
            for (var room : GravitoLayout.ORIGINAL.rooms) builder.room(room);
            for (var link : GravitoLayout.ORIGINAL.passages) builder.passage(link);
            if (builder.near(0, 59, 5, 3)) {
                DungeonGates.shape(GravitoHideout.GATE, true).forEach((p, state) ->
                        builder.put(p.getX(), p.getY(), p.getZ(), state));
            }
            return true;
        }
        return false;
    }

    private static final class Builder {
        /**
         * minX..maxX and minZ..maxZ are the chunk's 16×16 columns expressed relative to origin.
         * cursor is reused by every put, so a position handed to setBlock must not be kept.
         */
        final WorldGenLevel level; final int minX, minZ, maxX, maxZ; final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(); final BlockPos origin;
        Builder(WorldGenLevel level, ChunkPos pos, BlockPos origin) {
            this.level = level; this.origin = origin; minX = pos.getMinBlockX() - origin.getX(); minZ = pos.getMinBlockZ() - origin.getZ(); maxX = minX + 15; maxZ = minZ + 15;
        }
        /**
         * Axis-aligned overlap test between the chunk and a rectangle centred on (x, z) with
         * half-extents rx and rz. For example, with minX = 16, a box at x = 10 with rx = 5 reaches
         * only 15 and is rejected.
         */
        boolean near(int x, int z, int rx, int rz) {
            return x + rx >= minX && x - rx <= maxX && z + rz >= minZ && z - rz <= maxZ;
        }
        /**
         * Writes outside the chunk are dropped, so callers may loop over whole shapes; flag 2
         * sends the change to clients without updating neighbours.
         */
        void put(int x, int y, int z, BlockState state) {
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) level.setBlock(cursor.set(x + origin.getX(), y, z + origin.getZ()), state, 2);
        }
        void put(int x, int y, int z, Block block) { put(x, y, z, block.defaultBlockState()); }
        // Deterministic positional hash in [0, 31] used to vary block choices.
        static int grain(int x, int y, int z) { int n = x * 73428767 ^ z * 912931 ^ y * 19349663; return (n ^ n >>> 13) & 31; }
        /**
         * Builds an elliptical shell with semi-axes 87 on x and 81 on z, whose floor sinks and
         * roof rises toward the centre. At (0, 0), w = 1 and waves = 2, so floor = (int)(64 − 50 +
         * 3.2) = 17 and ceiling = 68 + 40 + 2 = 110.
         */
        void island() {
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                double rx = x / 87.0, rz = z / 81.0, r = Math.hypot(rx, rz), waves = Math.sin(x * 0.17 + z * 0.035) * 2 + Math.cos(z * 0.13 - x * 0.07) * 2;
                double w = 1.0 - r * r;
                if (w < 0) {
                    // Outside the ellipse only four tuff spurs appear, centred at |x| = 85, |z| =
                    // 38. At a spur centre tip = 1, so tuff runs from y 61 to 77; where tip is 0,
                    // the loop condition stops before any write.
                    double tip = Math.max(0, 1.0 - Math.hypot((Math.abs(x) - 85) / 7.0, (Math.abs(z) - 38) / 9.0));
                    for (int y = 74 - (int) (tip * 13); tip > 0 && y <= 74 + (int) (tip * 3); y++) put(x, y, z, Blocks.TUFF);
                    continue;
                }
                // min(1, w*2) holds the roof at full height wherever w ≥ 0.5 while the floor keeps
                // deepening. The pow term adds domes only where the sine-cosine product is
                // positive.
                int floor = (int) (64 - 50 * w + waves * 1.6), ceiling = (int) (68 + 40 * Math.min(1.0, w * 2) + waves + Math.pow(Math.max(0, Math.sin(x * .24) * Math.cos(z * .17)), 4) * 9);
                // The top three layers are tuff; below them, 4 of 32 grain values give andesite, 1
                // gives cobbled deepslate and the rest give stone.
                for (int y = floor; y <= ceiling; y++) { int g = grain(x, y, z); put(x, y, z, y > ceiling - 3 ? Blocks.TUFF : g < 4 ? Blocks.ANDESITE : g == 4 ? Blocks.COBBLED_DEEPSLATE : Blocks.STONE); }
            }
        }
        void rockMass() {
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                // Superellipse distance from the centre; 1.0 is the outer boundary.
                double r = Math.pow(Math.pow(Math.abs(x) / 150.0, 3) + Math.pow(Math.abs(z) / 150.0, 3), 1.0 / 3.0);
                // bulge lies in [−6, 6] and moves the boundary, floor, top and tuff bands
                // together.
                double bulge = Math.sin(0.14 * x + 0.05 * z) * 3 + Math.cos(0.15 * z - 0.04 * x) * 3;
                if (r >= 1.0 + bulge * .004) continue;
                // Cubing r keeps the mass tall near the centre and pinches it fast at the rim. At
                // the centre bulge is 3, giving floor 20 and top 168; at r = 1 a column spans 65 +
                // bulge to 129 + bulge.
                double vertical = Math.pow(r, 3);
                int floor = (int) (17 + 48 * vertical + bulge), top = (int) (165 - 36 * vertical + bulge);
                // Tuff skins the three bottom and three top layers and forms three-block bands
                // every 29 blocks, offset by bulge; floorMod keeps the banding regular for
                // negative values.
                for (int y = floor; y <= top; y++) { Block b = grain(x, y, z) < 3 ? Blocks.ANDESITE : Blocks.STONE; if (y < floor + 3 || y > top - 3 || Math.floorMod(y + (int) bulge, 29) < 3) b = Blocks.TUFF; put(x, y, z, b); }
            }
        }
        /**
         * A position always gets the same block in any chunk, so seams between chunks do not show.
         * Of the 32 grain values, 4 give mossy, 4 give cracked, 1 gives tuff bricks and the rest
         * give stone bricks.
         */
        static Block masonry(int x, int y, int z) { int g = grain(x, y, z); return g < 4 ? Blocks.MOSSY_STONE_BRICKS : g < 8 ? Blocks.CRACKED_STONE_BRICKS : g == 8 ? Blocks.TUFF_BRICKS : Blocks.STONE_BRICKS; }
        /**
         * A chamber is a rectangle with half-sizes rx and rz, centred at (x, z) relative to the
         * builder origin, with corners cut diagonally. The loop is clamped to both the room and
         * the chunk.
         */
        void room(GravitoLayout.Chamber room) {
            if (!near(room.x, room.z, room.rx + 1, room.rz + 1)) return;
            for (int x = Math.max(minX, room.x - room.rx); x <= Math.min(maxX, room.x + room.rx); x++) for (int z = Math.max(minZ, room.z - room.rz); z <= Math.min(maxZ, room.z + room.rz); z++) {
                // Distance to the nearest wall of the chamfered rectangle; negative means outside.
                int ax = Math.abs(x - room.x), az = Math.abs(z - room.z), edge = Math.min(Math.min(room.rx - ax, room.rz - az), room.rx + room.rz - 6 - ax - az);
                // For example, with rx = 10, rz = 8, ax = 9 and az = 4, the diagonal term is 18 −
                // 6 − 13 = −1, so that corner cell is skipped.
                if (edge < 0) continue;
                // Within four blocks of a wall the ceiling drops by 4 − edge, forming a sloped
                // vault: height − 4 at the wall and full height from edge 4 inward.
                int ceiling = room.y + room.height - Math.max(0, 4 - edge);
                put(x, room.y, z, floor(room, ax, az, edge, x, z));
                for (int y = room.y + 1; y <= ceiling; y++) {
                    Block block = Blocks.AIR;
                    // Later assignments win: first the masonry shell, then tuff-brick bands on the
                    // wall, then polished tuff trim on the ring just inside it.
                    if (edge == 0 || y == ceiling) block = masonry(x, y, z);
                    if (edge == 0 && (y == room.y + 2 || y == ceiling - 1)) block = Blocks.TUFF_BRICKS;
                    if (edge == 1 && (y == room.y + 1 || y >= ceiling - 1)) block = Blocks.POLISHED_TUFF;
                    put(x, y, z, block);
                }
                // Pillars stand three in from the x walls, every 8 blocks along z, stopping five
                // short of the z walls. Styled rooms skip the pair at az = 0, which keeps the
                // central axis clear.
                boolean pillar = ax == room.rx - 3 && az % 8 == 0 && az <= room.rz - 5;
                if (pillar && (room.style == null || az >= 4)) for (int y = room.y + 1; y < ceiling; y++) put(x, y, z, y == room.y + 4 ? Blocks.OCHRE_FROGLIGHT : y == room.y + 1 || y == ceiling - 1 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.POLISHED_BASALT);
                // Places four mirrored sconces on chiselled plinths at (rx − 4, rz − 5). FANA
                // rooms also get them at (8, 7) in each quadrant, and in FANA rooms all of these
                // are campfires.
                if (ax == room.rx - 4 && az == room.rz - 5 || room.role == GravitoHideout.Room.FANA && ax == 8 && az == 7) { put(x, room.y + 1, z, Blocks.CHISELED_STONE_BRICKS); put(x, room.y + 2, z, room.role == GravitoHideout.Room.FANA ? Blocks.CAMPFIRE : Blocks.SOUL_LANTERN); }
                if (room.style != null) furnish(room, x, z, ax, az, edge, ceiling);
                // Only the centre column gets the light block, 11 above the floor.
                if (room.role == GravitoHideout.Room.LICHT) { int d2 = ax * ax + az * az; if (d2 == 0) put(x, room.y + 11, z, Blocks.LIGHT); }
                // PATRY builds a backdrop against the wall on the lower-z side, seven columns
                // wide. The three middle columns are six tall and the outer ones five, from 6 −
                // ax/2; the froglight sits at height 3 on the centre line.
                if (room.role == GravitoHideout.Room.PATRY && az == room.rz - 3 && z < room.z && ax <= 3) for (int y = 1; y <= 6 - ax / 2; y++) put(x, room.y + y, z, y == 3 && ax == 0 ? Blocks.OCHRE_FROGLIGHT : y == 2 || y == 4 ? Blocks.CHISELED_STONE_BRICKS : Blocks.POLISHED_BLACKSTONE);
            }
        }
        /**
         * Runs for each column after the shell is built, so its blocks replace air or floor;
         * room.style is non-null here. Mullions are ceiling ribs two in from a wall, one every 6
         * blocks.
         */
        void furnish(GravitoLayout.Chamber room, int x, int z, int ax, int az, int edge, int ceiling) {
            boolean mullion = ax == room.rx - 2 && az % 6 == 0 || az == room.rz - 2 && ax % 6 == 0;
            if (edge == 2 && mullion && ax >= 3 && az >= 3) {
                put(x, ceiling - 1, z, Blocks.POLISHED_TUFF);
                put(x, ceiling - 2, z, Blocks.CHISELED_TUFF_BRICKS);
            }
            // Everything below keeps the central aisles (ax < 4, az < 3) and the wall ring clear.
            if (ax < 4 || az < 3 || edge < 1) return;
            int y = room.y + 1;
            // LICHT, VETTO, RHYA and the FANA hearth row return early and never reach the style
            // switch.
            if (room.role == GravitoHideout.Room.LICHT) {
                // Places one column per quadrant, 8 and 10 in from the walls in large rooms or at
                // (12, 9) otherwise. The froglight at step 3 overwrites basalt from the loop.
                if (ax == (room.rx > 21 ? room.rx - 8 : 12) && az == (room.rz > 21 ? room.rz - 10 : 9)) {
                    for (int step = 0; step < room.height - 1; step++) put(x, y + step, z, step == 0 || step == room.height - 3 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.POLISHED_BASALT);
                    put(x, y + 3, z, Blocks.PEARLESCENT_FROGLIGHT);
                }
                // Lays a diagonal quartz inlay from 8 to 12 out on the floor layer, replacing what
                // floor() chose.
                if (ax == az && ax >= 8 && ax <= 12) put(x, room.y, z, Blocks.CHISELED_QUARTZ_BLOCK);
                return;
            }
            if (room.role == GravitoHideout.Room.VETTO) {
                // grain uses y = 0 so the choice is made per column; about 1 in 8 columns on rings
                // 2 to 4 gets a slab.
                if (edge >= 2 && edge <= 4 && grain(x, 0, z) < 4) put(x, y, z, Blocks.TUFF_SLAB);
                if (ax == 8 && az <= 6) put(x, room.y, z, Blocks.POLISHED_BASALT);
                return;
            }
            // Hearth row four in from the x wall, with a campfire every 4 blocks; other FANA
            // columns fall through to the switch.
            if (room.role == GravitoHideout.Room.FANA && ax == room.rx - 4 && az > 3 && az < room.rz - 4) {
                put(x, y, z, Blocks.NETHER_BRICKS);
                if (az % 4 == 0) put(x, y + 1, z, Blocks.CAMPFIRE);
                return;
            }
            // Windows on the ring just inside the wall, in three of every six blocks along z, from
            // height 2 to 5.
            if (room.role == GravitoHideout.Room.RHYA && edge == 1 && az % 6 < 3) { for (int step = 2; step <= 5; step++) put(x, y + step, z, step == 2 || step == 5 ? Blocks.POLISHED_BLACKSTONE : Blocks.TINTED_GLASS); return; }
            // PATRY rooms always furnish as SHRINE, whatever style they carry.
            GravitoLayout.Style style = room.role == GravitoHideout.Room.PATRY ? GravitoLayout.Style.SHRINE : room.style;
            switch (style) {
                case BARRACKS -> {
                    // Bunks are three blocks long and placed every 4 along z; the outermost block
                    // becomes a sandstone slab.
                    if (ax >= room.rx - 4 && ax <= room.rx - 2 && az % 4 == 0 && az <= room.rz - 3) {
                        put(x, y, z, Blocks.DARK_OAK_SLAB);
                        if (ax == room.rx - 2) put(x, y, z, Blocks.SMOOTH_SANDSTONE_SLAB);
                    }
                }
                case ARCHIVE -> {
                    if (ax == room.rx - 2 && az <= room.rz - 4) for (int step = 0; step < 4; step++) put(x, y + step, z, az % 5 == 0 ? Blocks.STRIPPED_DARK_OAK_LOG : Blocks.BOOKSHELF);
                    if (ax == room.rx - 4 && az == room.rz - 4) put(x, y, z, Blocks.LECTERN);
                }
                case STORE -> {
                    // Hay goes on 12 of 32 grain values.
                    if (ax >= room.rx - 3 && az >= room.rz - 5 && edge >= 2) {
                        put(x, y, z, Blocks.SPRUCE_PLANKS);
                        if (grain(x, 0, z) < 12) put(x, y + 1, z, Blocks.HAY_BLOCK);
                    }
                }
                case FORGE -> {
                    if (ax == room.rx - 2 && az <= room.rz - 4) {
                        put(x, y, z, Blocks.POLISHED_BLACKSTONE_BRICKS);
                        if (az % 5 == 0) put(x, y + 1, z, Blocks.CAMPFIRE);
                    }
                    if (ax == room.rx - 4 && az == room.rz - 4) put(x, y, z, Blocks.CHIPPED_ANVIL);
                }
                case SHRINE -> {
                    // Pews are south-facing stairs every 4 rows, from the aisle at ax 4 out to rx
                    // − 4.
                    if (ax < room.rx - 3 && az % 4 == 0 && az <= room.rz - 3) put(x, y, z, Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
                }
                case GALLERY -> {
                    if (ax == room.rx - 4 && az == room.rz - 4) { put(x, ceiling - 1, z, Blocks.CHAIN); put(x, ceiling - 2, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)); }
                }
                case CISTERN -> {
                    // The basin starts at least 4 from the centre; for example, rx = 12 gives
                    // inner = 7, so the basin spans ax 7 to 10. Lip cells frame it, and the
                    // interior gets prismarine with water at the first layer.
                    int inner = Math.max(4, room.rx - 5);
                    if (ax >= inner && ax <= room.rx - 2 && az <= room.rz - 3) {
                        boolean lip = ax == inner || ax == room.rx - 2 || az == 3 || az == room.rz - 3;
                        put(x, room.y, z, lip ? Blocks.CHISELED_STONE_BRICKS : Blocks.PRISMARINE_BRICKS);
                        put(x, y, z, lip ? Blocks.POLISHED_TUFF : Blocks.WATER);
                    }
                }
                default -> {}
            }
        }
        /**
         * x and z are distances from the room centre, and the first matching rule wins. For
         * example, ax = 3, az = 4 in a LICHT room gives d2 = 25, which misses every ring and falls
         * to edge or masonry.
         */
        Block floor(GravitoLayout.Chamber room, int x, int z, int edge, int absoluteX, int absoluteZ) {
            int d2 = x * x + z * z;
            // This ring exists only when rx > 21; ax = 20, az = 0 gives d2 = 400 and a sea lantern
            // on the axis.
            if (room.role == GravitoHideout.Room.LICHT && room.rx > 21 && Math.abs(d2 - 400) <= 16) return x == 0 || z == 0 ? Blocks.SEA_LANTERN : Blocks.SMOOTH_QUARTZ;
            if (room.role == GravitoHideout.Room.LICHT && (Math.abs(d2 - 100) <= 9 || Math.abs(d2 - 36) <= 5)) return Blocks.CALCITE;
            if (room.role == GravitoHideout.Room.LICHT && d2 < 8) return Blocks.SEA_LANTERN;
            // Gives a cracked disc of radius about 6.5 (d2 < 42), plus scattered cracked bricks on
            // 3 of 32 grain values.
            if (room.role == GravitoHideout.Room.VETTO && (d2 < 42 || grain(absoluteX, room.y, absoluteZ) < 3)) return Blocks.CRACKED_DEEPSLATE_BRICKS;
            if (room.role == GravitoHideout.Room.FANA && (edge == 2 || x == 8 && z < 8)) return Blocks.RED_NETHER_BRICKS;
            // A three-wide runner along z through the centre.
            if (room.role == GravitoHideout.Room.PATRY && x < 2) return Blocks.SMOOTH_SANDSTONE;
            if (room.role == GravitoHideout.Room.RHYA && (x == z || edge == 3)) return Blocks.POLISHED_DEEPSLATE;
            if (edge == 2) return Blocks.CHISELED_TUFF_BRICKS;
            return masonry(absoluteX, room.y, absoluteZ);
        }
        /**
         * Spine points are corners of an axis-aligned path, and each consecutive pair is cut as a
         * straight segment.
         */
        void passage(GravitoLayout.Link link) {
            List<BlockPos> points = link.spine();
            for (int i = 1; i < points.size(); i++) span(points.get(i - 1), points.get(i), false);
            // A second pass keeps later segments from walling off earlier ones at the bends.
            if (points.size() > 2) for (int i = 1; i < points.size(); i++) span(points.get(i - 1), points.get(i), true);
            // Interior spine points get a 5×5 landing with five blocks of headroom, carved last so
            // bends join cleanly.
            for (int i = 1; i < points.size() - 1; i++) {
                BlockPos joint = points.get(i); if (!near(joint.getX(), joint.getZ(), 2, 2)) continue;
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) { put(joint.getX() + x, joint.getY(), joint.getZ() + z, Blocks.POLISHED_TUFF); for (int y = 1; y <= 5; y++) put(joint.getX() + x, joint.getY() + y, joint.getZ() + z, Blocks.AIR); put(joint.getX() + x, joint.getY() + 6, joint.getZ() + z, Blocks.TUFF_BRICKS); }
            }
        }
        /**
         * Cuts a tunnel seven wide along one axis from a to b; with air set, it only reopens the
         * interior. The first test skips segments whose box, widened by 3, misses the chunk.
         */
        void span(BlockPos a, BlockPos b, boolean air) {
            if (maxX < Math.min(a.getX(), b.getX()) - 3 || minX > Math.max(a.getX(), b.getX()) + 3 || maxZ < Math.min(a.getZ(), b.getZ()) - 3 || minZ > Math.max(a.getZ(), b.getZ()) + 3) return;
            // A segment that changes x is walked along x, otherwise along z; face counts from a to
            // b inclusive.
            boolean alongX = a.getX() != b.getX(); int a0 = alongX ? a.getX() : a.getZ(), b0 = alongX ? b.getX() : b.getZ(), direction = Integer.signum(b0 - a0), length = Math.abs(b0 - a0);
            for (int face = 0; face <= length; face++) {
                int step = a0 + direction * face, x = alongX ? step : a.getX(), z = alongX ? a.getZ() : step;
                // A margin of 4 culls faces whose cross-section cannot reach the chunk; put still
                // clips each block.
                if (!near(x, z, 4, 4)) continue;
                // Floor height interpolated along the segment; neighbours decide where stairs go.
                int y = a.getY() + Math.floorDiv(face * (b.getY() - a.getY()), length);
                // For example, rising from 60 to 64 over length 8 gives floors 60, 60, 61, 61, 62…
                // At face 1 upcoming is 61, so a stair at y + 1 = 61 leads up to the next floor.
                // Falling from 64 to 60, floorDiv drops face 1 to 63, and precedingY = 64 puts a
                // stair there.
                int upcoming = a.getY() + Math.floorDiv(Math.min(length, face + 1) * (b.getY() - a.getY()), length);
                int precedingY = a.getY() + Math.floorDiv(Math.max(0, face - 1) * (b.getY() - a.getY()), length);
                // Points uphill along the walked axis: +direction where the next face is higher,
                // −direction where the previous one was, and 0 on flat faces.
                int slopeDirection = upcoming > y ? direction : precedingY > y ? -direction : 0;
                for (int side = -3; side <= 3; side++) {
                    int dx = x + (alongX ? 0 : side), dz = z + (alongX ? side : 0);
                    // The air pass clears only the five inner lanes, up to four blocks high and
                    // above any stair, so walls, stairs and the top rows from the first pass stay.
                    if (air) { if (Math.abs(side) < 3) for (int y2 = slopeDirection != 0 ? 2 : 1; y2 <= 4; y2++) put(dx, y + y2, dz, Blocks.AIR); continue; }
                    put(dx, y, dz, Blocks.POLISHED_TUFF);
                    for (int y2 = 1; y2 <= 6; y2++) {
                        // Walls sit on the outer lanes, the ceiling row at height 6, and a chamfer
                        // at height 5 on lanes ±2.
                        boolean wall = Math.abs(side) == 3; Block block = wall || y2 == 6 || Math.abs(side) == 2 && y2 == 5 ? masonry(dx, y + y2, dz) : Blocks.AIR;
                        // Puts a wall light every 8 faces, starting 4 from a.
                        if (wall && face % 8 == 4 && y2 == 3) block = Blocks.OCHRE_FROGLIGHT;
                        put(dx, y + y2, dz, block);
                    }
                    // Stair facing follows the uphill sign: east or west along x, south or north
                    // along z.
                    if (slopeDirection != 0 && Math.abs(side) < 3) put(dx, y + 1, dz, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, alongX ? (slopeDirection > 0 ? Direction.EAST : Direction.WEST) : (slopeDirection > 0 ? Direction.SOUTH : Direction.NORTH)));
                }
            }
        }
    }
}
