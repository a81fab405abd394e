/*
 * Builds, one chunk at a time, a walled-off forest region around a centre supplied by
 * CloverWitchesForest. It reshapes the terrain toward a target height with a blended rim, then
 * scatters dark oak trees and grows one giant central tree. On top of that it adds a treetop
 * village with houses, walkways, bridges and stairways, and a raised throne hall above the centre.
 * place runs these stages in that order, so later structures overwrite earlier ones, and then
 * replaces the chunk's biomes. Every block goes through Writer, which discards positions outside
 * the current chunk, so each structure is recomputed in full from seeds built from hash and the
 * world seed in every chunk it touches. The village layout is built once per forest and cached on
 * the forest object.
 */
package net.ixnetix.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class CloverWitchesForestFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Height of the throne hall floor above the centre ground; queen also uses it as the height of
     * the stair shaft it carves.
     */
    public static final int THRONE_HEIGHT = 64;
    public CloverWitchesForestFeature() { super(NoneFeatureConfiguration.CODEC); }
    // Deterministic 64-bit mix of two grid coordinates.
    private static long hash(int x, int z) {
        // The int coordinates are promoted to long before multiplying, so the products do not wrap
        // at 32 bits, and the two different constants keep (x, z) and (z, x) apart.
        long h = x * 341873128712L + z * 132897987541L;
        // The xor-shift and multiply spread high bits into low bits; the result can be negative,
        // which is why callers reduce it with Math.floorMod.
        h = (h ^ (h >>> 29)) * -7046029254386353131L;
        return h ^ (h >>> 32);
    }
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        // Only the overworld gets the forest.
        if (level.getLevel().dimension() != Level.OVERWORLD) return false;
        CloverWitchesForest forest = CloverWitchesForest.get(level.getLevel());
        ChunkPos chunk = new ChunkPos(context.origin());
        // Chunks whose middle lies more than 884 blocks from the forest centre, or any chunk when
        // the forest is unavailable, are left untouched and report no placement.
        if (!forest.available || Math.hypot(chunk.getMiddleBlockX() - forest.x, chunk.getMiddleBlockZ() - forest.z) > 884.0) return false;
        Writer w = new Writer(level, chunk); int[] ground = new int[256];
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
            // WORLD_SURFACE_WG gives the first free Y above the surface, so subtracting one gives
            // the top solid or surface block of the original terrain.
            int natural = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1; double dist = Math.hypot(x - forest.x, z - forest.z);
            // blend is 0 at the forest boundary and reaches 1 seventy blocks inside it; for
            // example, a column 35 blocks inside gets 0.5, and columns on or beyond the boundary
            // keep their natural terrain.
            double blend = Math.clamp((forest.boundary(x, z) - dist) / 70.0, 0, 1); if (blend <= 0) continue;
            // The new ground is interpolated between natural and target height: natural 70, target
            // 120 and blend 0.5 give y = 95.
            int y = (int)Math.round(natural + (CloverWitchesForest.height(x, z) - natural) * blend); ground[(x & 15) * 16 + (z & 15)] = y;
            // Everything above the new ground is cleared up to at least Y 155, or 45 above the old
            // surface, so lowered terrain loses its old hills and plants.
            for (int h = y + 1; h <= Math.max(natural + 45, 155); h++) w.put(x, h, z, Blocks.AIR);
            // Stone fills from four below the lower of the old and new surfaces, so raised ground
            // has no hollow gap under the three dirt layers placed next.
            for (int h = Math.min(natural, y) - 4; h < y - 3; h++) w.put(x, h, z, Blocks.STONE);
            for (int h = y - 3; h < y; h++) w.put(x, h, z, Blocks.DIRT); double angle = Math.atan2(z - forest.z, x - forest.x);
            // Paths cover a 24-block central disc, a ring about 5 blocks wide at radius 150, and,
            // inside radius 220, six radial lanes where sin(3·angle) is near zero, bent slightly
            // by the distance-dependent wobble term.
            boolean path = dist < 24 || Math.abs(dist - 150) < 2.5 || (dist < 220 && Math.abs(Math.sin(angle * 3 + Math.sin(dist * 0.02) * 0.15) * dist) < 2.2);
            // Path columns get coarse dirt; other columns get podzol when the column hash is
            // divisible by 9, otherwise moss.
            w.put(x, y, z, path ? Blocks.COARSE_DIRT : Math.floorMod(hash(x, z), 9) == 0 ? Blocks.PODZOL : Blocks.MOSS_BLOCK);
            // A fern sits on about one off-path column in 19, and only more than 40 blocks from
            // the centre.
            if (!path && dist > 40 && Math.floorMod(hash(x, z), 19) == 0) w.put(x, y + 1, z, Blocks.FERN);
        }
        // Tree candidates come from a 25-block grid scanned 40 blocks beyond each chunk edge, so
        // trees rooted in neighbouring chunks still draw their overhanging parts here.
        for (int gx = Math.floorDiv(chunk.getMinBlockX() - 40, 25); gx <= Math.floorDiv(chunk.getMaxBlockX() + 40, 25); gx++)
            for (int gz = Math.floorDiv(chunk.getMinBlockZ() - 40, 25); gz <= Math.floorDiv(chunk.getMaxBlockZ() + 40, 25); gz++) {
                // The seed depends only on the grid cell and the world seed, so every chunk that
                // sees a cell rebuilds the same tree at the same spot, offset 0 to 14 blocks into
                // the cell.
                long seed = hash(gx, gz) ^ level.getSeed(); Random r = new Random(seed); int x = gx * 25 + r.nextInt(15), z = gz * 25 + r.nextInt(15); double d = Math.hypot(x - forest.x, z - forest.z);
                // Candidates are rejected outside the forest, within 360 blocks of the centre,
                // within 75 blocks of the boundary, or close to the ring or radial paths.
                if (!forest.contains(x, z) || d < 360.0 || d > forest.boundary(x, z) - 75 || Math.abs(d - 150) < 20 || (d < 220 && Math.abs(Math.sin(Math.atan2(z - forest.z, x - forest.x) * 3 + Math.sin(d * 0.02) * 0.15) * d) < 8)) continue;
                // Scattered trees are 27 to 49 blocks tall with trunk radius 2 or 3, which selects
                // the small-tree shapes in tree.
                tree(w, x, CloverWitchesForest.height(x, z), z, 27 + r.nextInt(23), 2 + r.nextInt(2), seed);
            }
        // The centre tree uses trunk radius 20, so tree hands it to greatCanopy; the village and
        // throne come after it so their blocks override its wood.
        tree(w, forest.x, CloverWitchesForest.height(forest.x, forest.z), forest.z, 148, 20, level.getSeed()); village(w, forest); queen(w, forest.x, CloverWitchesForest.height(forest.x, forest.z), forest.z);
        // registryOrThrow and getHolderOrThrow throw if the biome registry or the
        // ixnetix:witches_forest entry is missing.
        var biomes = level.registryAccess().registryOrThrow(Registries.BIOME); var forestBiome = biomes.getHolderOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.parse("ixnetix:witches_forest")));
        // Biomes are sampled per 4-block quart cell; adding 2 to the block coordinate tests the
        // cell's centre, and cells outside the forest keep the level's existing noise biome.
        ChunkAccess access = level.getChunk(chunk.x, chunk.z); access.fillBiomesFromNoise((qx, qy, qz, s) -> forest.contains(QuartPos.toBlock(qx) + 2, QuartPos.toBlock(qz) + 2) ? forestBiome : level.getNoiseBiome(qx, qy, qz), level.getLevel().getChunkSource().randomState().sampler()); return true;
    }
    private static void tree(Writer w, int x, int y, int z, int h, int rr, long seed) {
        // The chunk must lie within a reach radius of the trunk: 140 blocks for the great tree, 85
        // for trees over 60 tall, otherwise 40. Beyond that nothing of the tree can land here.
        if (!w.near(x, z, rr >= 20 ? 140 : h > 60 ? 85 : 40)) return; Random r = new Random(seed);
        // Trunk radius per layer: great trees keep rr until the last 43 layers, then taper by up
        // to 14 with a minimum of 6 (h 148, i 140 gives 20 − 11 = 9). Medium trees stay constant.
        // Small trees taper toward about a third of rr and sway sideways by sx. The test ≤ rad² +
        // 1 slightly rounds out the disc edge.
        for (int i = 0; i < h; i++) { double sx = rr > 5 ? 0 : Math.sin(i * 0.035) * rr * 0.6; int rad = rr >= 20 ? Math.max(6, rr - (int)(Math.max(0, i - h + 43) / 43.0 * 14)) : rr > 5 ? rr : Math.max(1, rr - (int)((double)i / h * rr * 0.65)); for (int ax = -rad; ax <= rad; ax++) for (int az = -rad; az <= rad; az++) if (ax * ax + az * az <= rad * rad + 1) w.put(x + ax + (int)sx, y + i, z + az, Blocks.DARK_OAK_LOG); }
        if (rr >= 20) { greatCanopy(w, x, y, z, h, seed); return; }
        for (int i = 0; i < 7; i++) {
            // Seven branches are spaced evenly around the trunk with up to 0.4 radians of jitter.
            // Medium trees use length 38 starting 32 to 39 below the top; small trees use length
            // 13 to 20 starting 12 to 19 below it.
            double a = i * Math.PI * 2 / 7 + r.nextDouble() * 0.4; int len = rr >= 20 ? 75 : rr > 5 ? 38 : 13 + r.nextInt(8), start = y + h - (rr > 5 ? 32 : 12) - r.nextInt(8), ex = x, ez = z, ey = start;
            // Each branch bows sideways by a sine that peaks mid-length at 0.18 × len (about 6
            // blocks for len 38) and climbs one block per two steps; ex, ey and ez end at the tip.
            for (int s = 0; s <= len; s++) { double curve = Math.sin(s / (double)len * Math.PI) * len * 0.18; ex = x + (int)(Math.cos(a) * s - Math.sin(a) * curve); ez = z + (int)(Math.sin(a) * s + Math.cos(a) * curve); ey = start + s / 2; w.ball(ex, ey, ez, rr >= 20 ? 6 : rr > 5 ? 3 : 1, Blocks.DARK_OAK_LOG, false); }
            w.crown(ex, ey + 2, ez, rr >= 20 ? 35 : rr > 5 ? 20 : 10, rr >= 20 ? 18 : rr > 5 ? 12 : 6);
            // Five vine blocks hang at the tip, offset 8 blocks east, and vine only fills empty
            // in-chunk blocks.
            if (rr < 5) for (int d = 0; d < 5; d++) { int vx = ex + 8, vz = ez; w.vine(vx, ey - d, vz); }
            // A root runs along the same angle for rr × 3 + 4 steps, starting rr blocks up and
            // dropping one block every three steps; for rr 3 that is 13 steps, going from height 3
            // down to 0.
            for (int s = 0; s < rr * 3 + 4; s++) { int rootx = x + (int)(Math.cos(a) * s), rootz = z + (int)(Math.sin(a) * s); w.put(rootx, y + Math.max(0, rr - s / 3), rootz, Blocks.DARK_OAK_WOOD); }
        }
        // The top crown is widest for great trees and smallest for small ones, matching the branch
        // crowns.
        w.crown(x, y + h, z, rr >= 20 ? 40 : rr > 5 ? 25 : 11, rr >= 20 ? 18 : rr > 5 ? 12 : 6);
    }
    private static void greatCanopy(Writer w, int x, int y, int z, int h, long seed) {
        // Xoring the seed with a constant gives the limbs their own random sequence, separate from
        // the Random that tree creates from the same seed.
        Random r = new Random(seed ^ 0x6A09E667F3BCC909L); int top = y + h; leafSpray(w, x, top - 2, z, 16, seed);
        for (int i = 0; i < 8; i++) {
            // Eight limbs sit 45 degrees apart with ±0.21 radians of jitter. Each is 61 to 85
            // long, starts 43 to 54 below the top, climbs 27 to 50 over its length, and sways up
            // to 12 blocks sideways.
            double a = i * Math.PI / 4 + (r.nextDouble() - 0.5) * 0.42; int len = 61 + r.nextInt(25), start = top - 43 - r.nextInt(12), by = 27 + r.nextInt(24); double side = (r.nextDouble() - 0.5) * 24;
            for (int s = 0; s <= len; s++) {
                double f = s / (double)len, wave = Math.sin(f * Math.PI) * side;
                // Along a limb, radius shrinks from 7 at the trunk to 1 at the tip (f 0.5 gives
                // 4), and height follows a straight rise plus a 5-block hump.
                int bx = x + (int)Math.round(Math.cos(a) * s - Math.sin(a) * wave), bz = z + (int)Math.round(Math.sin(a) * s + Math.cos(a) * wave), bl = start + (int)Math.round(by * f + Math.sin(f * Math.PI) * 5), rad = Math.max(1, 7 - (int)(f * 6));
                if (w.near(bx, bz, rad)) w.ball(bx, bl, bz, rad, Blocks.DARK_OAK_LOG, false);
                // At 40% and 68% of the limb, a seven-block upright stub is stacked and topped
                // with a leaf spray.
                if (s == (int)(len * 0.4) || s == (int)(len * 0.68)) { for (int cy = 0; cy <= 6; cy++) if (w.near(bx, bz, 2)) w.ball(bx, bl + cy, bz, 2, Blocks.DARK_OAK_LOG, false); leafSpray(w, bx, bl + 6, bz, 13 + i % 3, seed + i * 97 + s); }
                if (s == len) leafSpray(w, bx, bl, bz, 12 + i % 3, seed + i * 73);
            }
            for (int fork = 0; fork < 2; fork++) {
                // Two forks leave at 48% and 74% along the limb, using the same position formula
                // as the limb loop, and angle off by +0.7 and −0.62 radians. Each fork is 17 to 25
                // long and ends 6 to 12 blocks higher.
                double f = fork == 0 ? 0.48 : 0.74, wave = fork == 0 ? 0.7 : -0.62, fa = a + wave; int fx = x + (int)Math.round(Math.cos(a) * len * f - Math.sin(a) * Math.sin(f * Math.PI) * side), fz = z + (int)Math.round(Math.sin(a) * len * f + Math.cos(a) * Math.sin(f * Math.PI) * side), fy = start + (int)Math.round(by * f + Math.sin(f * Math.PI) * 5), flen = 17 + r.nextInt(9), tx = fx + (int) Math.round(Math.cos(fa) * flen), tz = fz + (int) Math.round(Math.sin(fa) * flen), ty = fy + 6 + r.nextInt(7);
                // Forks are straight interpolated lines, radius 3 for the first half and 2 after.
                for (int s = 0; s <= flen; s++) { double t = s / (double) flen; int ex = (int) Math.round(fx + (tx - fx) * t), ey = (int) Math.round(fy + (ty - fy) * t), ez = (int) Math.round(fz + (tz - fz) * t), rad = s < flen / 2 ? 3 : 2; if (w.near(ex, ez, rad)) w.ball(ex, ey, ez, rad, Blocks.DARK_OAK_LOG, false); }
                leafSpray(w, tx, ty, tz, 10 + (i + fork) % 3, seed + i * 73 + fork + 1);
            }
            // The root flare under each limb runs 50 blocks out, starting 18 blocks up and
            // dropping one block every three steps.
            for (int s = 0; s < 50; s++) w.put(x + (int)(Math.cos(a) * s), y + Math.max(0, 18 - s / 3), z + (int)(Math.sin(a) * s), Blocks.DARK_OAK_WOOD);
        }
    }
    private static void leafSpray(Writer w, int x, int y, int z, int radius, long seed) {
        // A central crown is raised 3 above the point, then three sub-crowns sit 120 degrees apart
        // at half the radius, each two thirds as wide; radius 16 gives reach 8 and sub-crowns of
        // radius 10.
        Random r = new Random(seed); w.crown(x, y + 3, z, radius, 6);
        for (int i = 0; i < 3; i++) { double a = i * Math.PI * 2 / 3 + r.nextDouble() * 0.6; int reach = radius / 2; w.crown(x + (int)(Math.cos(a) * reach), y + 4 + r.nextInt(4), z + (int)(Math.sin(a) * reach), radius * 2 / 3, 5); }
    }
    public static List<BlockPos> villageSites(CloverWitchesForest forest) {
        ArrayList<BlockPos> list = new ArrayList<>();
        // Sites come from a 7×7 grid spaced 88 blocks with ±17 jitter around the centre, seeded
        // from the grid index plus the centre. Only offsets 85 to 325 blocks from the centre are
        // kept, and each gets a deck height of 112 to 136.
        for (int gx = -3; gx <= 3; gx++) for (int gz = -3; gz <= 3; gz++) { Random r = new Random(hash(gx + forest.x, gz + forest.z)); int x = gx * 88 + r.nextInt(35) - 17, z = gz * 88 + r.nextInt(35) - 17; double d = Math.hypot(x, z); if (d < 85 || d > 325) continue; list.add(new BlockPos(forest.x + x, 112 + r.nextInt(25), forest.z + z)); }
        return list;
    }
    /**
     * Lookups into bridgeFloors build keys with Y 0, and the floors map is read by the same keys,
     * so both maps hold column positions mapped to deck heights.
     */
    record VillageLayout(List<BlockPos> sites, List<List<BlockPos>> routes, Map<BlockPos, Integer> floors, Map<BlockPos, Integer> bridgeFloors) {}
    // Computed once per forest and cached on it.
    private static VillageLayout villageLayout(CloverWitchesForest forest) {
        // The fast path returns the cached layout without locking. Otherwise the lock on forest
        // and the re-check ensure only one caller builds it.
        var layout = forest.villageLayout; if (layout != null) return layout;
        synchronized (forest) {
            // Bridge spans are taken from every tenth route starting at index 7, and only from
            // routes longer than 32 points. Each span is the middle 15 points: for a 40-point
            // route, indices 13 to 27.
            if (forest.villageLayout == null) { List<BlockPos> sites = List.copyOf(villageSites(forest)); var routes = CloverForestRoutes.routes(forest, sites); var bridgeRoutes = new ArrayList<List<BlockPos>>(); for (int i = 7; i < routes.size(); i += 10) { var route = routes.get(i); if (route.size() > 32) bridgeRoutes.add(route.subList(route.size() / 2 - 7, route.size() / 2 + 8)); } forest.villageLayout = new VillageLayout(sites, routes, CloverForestRoutes.floors(routes, sites), CloverForestRoutes.floors(bridgeRoutes, sites)); }
            return forest.villageLayout;
        }
    }
    private static void village(Writer w, CloverWitchesForest forest) {
        // Nothing of the village reaches chunks more than 430 blocks from the centre.
        if (!w.near(forest.x, forest.z, 430)) return; var layout = villageLayout(forest); var sites = layout.sites();
        // Each site in reach gets a medium tree 74, 80, 86 or 92 tall, cycling by index.
        for (int i = 0; i < sites.size(); i++) { BlockPos p = sites.get(i); int x = p.getX(), z = p.getZ(), y = CloverWitchesForest.height(x, z); if (!w.near(x, z, 85)) continue; tree(w, x, y, z, 74 + i % 4 * 6, 7, hash(x, z));
            // Five buttress branches fan out about 72 degrees apart, sloping 23 blocks down from
            // five above the base.
            for (int j = 0; j < 5; j++) { double a = j * 1.256 + i * 0.7; branch(w, x, y + 5, z, x + (int)(Math.cos(a) * 23), y, z + (int)(Math.sin(a) * 23), 3); }
            // Four climbing limbs reach 34, 40, 46 and 52 blocks out at rising heights. Each gets
            // an 18-block offshoot and small crowns at both ends.
            for (int j = 0; j < 4; j++) { double a = i * 2.399 + j * 1.8; int bx = x + (int)(Math.cos(a) * (34 + j * 6)), bz = z + (int)(Math.sin(a) * (34 + j * 6)), by = p.getY() + 12 + j * 9; branch(w, x, p.getY() + j * 7, z, bx, by, bz, 3); int ex = bx + (int)(Math.cos(a + 0.8) * 18), ez = bz + (int)(Math.sin(a + 0.8) * 18); branch(w, bx, by, bz, ex, by + 8, ez, 1); w.crown(bx, by + 1, bz, 7, 5); w.crown(ex, by + 9, ez, 6, 4); } }
        var routes = layout.routes(); var bridgeFloors = layout.bridgeFloors();
        // Route segments are walked in Chebyshev steps and a wooden support ball is hung under
        // each point, its top touching the deck. Radius is 4 within 9 blocks of a route end, 3
        // within 18, and 2 elsewhere. Bridge columns are skipped so spans stay open underneath.
        for (var route : routes) for (int i = 1; i < route.size(); i++) { BlockPos a = route.get(i - 1), b = route.get(i); if (!nearSegment(w, a, b, 4)) continue; int steps = Math.max(Math.abs(b.getX() - a.getX()), Math.abs(b.getZ() - a.getZ())); for (int s = 0; s <= steps; s++) { double t = s / (double) Math.max(1, steps); BlockPos p = new BlockPos((int)Math.round(a.getX() + (b.getX() - a.getX()) * t), (int)Math.round(a.getY() + (b.getY() - a.getY()) * t), (int)Math.round(a.getZ() + (b.getZ() - a.getZ()) * t)); double edge = Math.min(Math.sqrt(p.distSqr(route.getFirst())), Math.sqrt(p.distSqr(route.getLast()))); int rad = edge < 9 ? 4 : edge < 18 ? 3 : 2; if (bridgeFloors.containsKey(new BlockPos(p.getX(), 0, p.getZ()))) continue; if (w.near(p.getX(), p.getZ(), rad)) w.ball(p.getX(), p.getY() - rad, p.getZ(), rad, Blocks.DARK_OAK_WOOD, false); } }
        // Style 0 lays dark oak decks with a ragged, partly filled edge.
        for (var route : routes) for (int i = 1; i < route.size(); i++) { BlockPos a = route.get(i - 1), b = route.get(i); if (nearSegment(w, a, b, 5)) walkway(w, a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ(), 0); }
        // Each nearby site gets a support branch and a 5-wide deck reaching 13 blocks north, with
        // 3 blocks of headroom cleared.
        for (int i = 0; i < sites.size(); i++) { BlockPos p = sites.get(i); int x = p.getX(), z = p.getZ(), y = p.getY(); if (!w.near(x, z, 40)) continue; branch(w, x, y - 3, z, x, y - 3, z - 18, 3); for (int ze = -13; ze <= 0; ze++) for (int xe = -2; xe <= 2; xe++) { w.put(x + xe, y, z + ze, Blocks.DARK_OAK_WOOD); for (int h = 1; h <= 3; h++) w.put(x + xe, y + h, z + ze, Blocks.AIR); } }
        // Houses are centred 18 blocks north of their site, at the far end of that deck.
        for (int i = 0; i < sites.size(); i++) { BlockPos p = sites.get(i); house(w, p.getX(), p.getY(), p.getZ() - 18, i); }
        // Each floor column gets two support blocks below and 4 blocks cleared above. Its top
        // becomes dark oak wood unless spruce planks are already there, so bridge and house floors
        // laid by earlier writes are kept.
        for (var e : layout.floors().entrySet()) { BlockPos p = e.getKey(); int y = e.getValue(); if (!w.near(p.getX(), p.getZ(), 0)) continue; for (int h = 1; h <= 2; h++) w.put(p.getX(), y - h, p.getZ(), Blocks.DARK_OAK_WOOD); if (!w.level.getBlockState(new BlockPos(p.getX(), y, p.getZ())).is(Blocks.SPRUCE_PLANKS)) w.put(p.getX(), y, p.getZ(), Blocks.DARK_OAK_WOOD); for (int h = 1; h <= 4; h++) w.put(p.getX(), y + h, p.getZ(), Blocks.AIR); }
        var decks = layout.floors();
        // Bridge decks take their height from the main floors map, clear 3 blocks beneath, and add
        // a plank-and-fence railing on every neighbouring column that is not itself a floor.
        for (var e : bridgeFloors.entrySet()) { BlockPos p = e.getKey(); if (!w.near(p.getX(), p.getZ(), 1)) continue; int y = decks.get(p); w.put(p.getX(), y, p.getZ(), Blocks.SPRUCE_PLANKS); for (int h = 1; h <= 3; h++) w.put(p.getX(), y - h, p.getZ(), Blocks.AIR); for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) { BlockPos q = p.offset(dx, 0, dz); if (!decks.containsKey(q)) { w.put(q.getX(), y, q.getZ(), Blocks.SPRUCE_PLANKS); w.put(q.getX(), y + 1, q.getZ(), Blocks.DARK_OAK_FENCE); } } }
        // Only every fourth site, starting at index 0, gets a staircase from the ground up to its
        // deck.
        for (int i = 0; i < sites.size(); i += 4) { BlockPos p = sites.get(i); staircase(w, p.getX(), CloverWitchesForest.height(p.getX(), p.getZ()), p.getZ(), p.getY()); }
    }
    private static boolean nearSegment(Writer w, BlockPos a, BlockPos b, int margin) {
        // The segment's bounding box, widened by margin, is tested for overlap with the chunk.
        return Math.min(a.getX(), b.getX()) - margin <= w.chunk.getMaxBlockX() && Math.max(a.getX(), b.getX()) + margin >= w.chunk.getMinBlockX() && Math.min(a.getZ(), b.getZ()) - margin <= w.chunk.getMaxBlockZ() && Math.max(a.getZ(), b.getZ()) + margin >= w.chunk.getMinBlockZ();
    }
    private static void staircase(Writer w, int x, int ground, int z, int deckY) {
        if (!w.near(x, z, 16)) return; var floors = CloverForestStairs.floors(x, ground, z, deckY);
        // Only steps on the corners of the 9-block square get diagonal braces, running from 5 to 9
        // blocks out and rising 3 blocks from 5 below the step.
        for (var step : CloverForestStairs.steps(x, ground, z, deckY)) { BlockPos p = step.floor(); int dx = p.getX() - x, dz = p.getZ() - z; if (Math.abs(dx) != 9 || Math.abs(dz) != 9) continue; for (int i = 0; i <= 8; i++) { double f = i / 8.0; w.ball(x + (int)Math.round(Integer.signum(dx) * (5 + 4 * f)), p.getY() - 5 + (int)Math.round(3 * f), z + (int)Math.round(Integer.signum(dz) * (5 + 4 * f)), 1, Blocks.DARK_OAK_WOOD, false); } }
        for (var e : floors.entrySet()) { BlockPos p = e.getKey(); w.state(p.getX(), p.getY(), p.getZ(), e.getValue()); }
        // Clearing skips positions that are themselves floors, so stacked flights keep their
        // blocks.
        for (BlockPos p : floors.keySet()) for (int h = 1; h <= 4; h++) if (!floors.containsKey(p.above(h))) w.put(p.getX(), p.getY() + h, p.getZ(), Blocks.AIR);
        var s = CloverForestStairs.steps(x, ground, z, deckY);
        // Railings are pushed out to 11 on any axis where the step sits at 9, and corner steps get
        // an L-shaped run of railing around ring 11. Steps at index 12, 36, 60 and so on get a
        // lantern on top of the fence.
        for (int i = 0; i < s.size(); i++) { BlockPos p = s.get(i).floor(); int dx = p.getX() - x, dz = p.getZ() - z; int ox = Math.abs(dx) == 9 ? Integer.signum(dx) * 11 : dx, oz = Math.abs(dz) == 9 ? Integer.signum(dz) * 11 : dz; BlockPos rail = new BlockPos(x + ox, p.getY(), z + oz); if (!floors.containsKey(rail) && (Math.abs(dz) > 2 || p.getY() < deckY - 2)) { w.put(rail.getX(), rail.getY(), rail.getZ(), Blocks.SPRUCE_PLANKS); for (int h = 1; h <= 3; h++) w.put(rail.getX(), rail.getY() + h, rail.getZ(), Blocks.AIR); w.put(rail.getX(), rail.getY() + 1, rail.getZ(), Blocks.DARK_OAK_FENCE); if (Math.abs(dx) == 9 && Math.abs(dz) == 9) { for (int a = 9; a <= 11; a++) for (int b = 9; b <= 11; b++) if (a == 11 || b == 11) { int cx = x + Integer.signum(dx) * a, cz = z + Integer.signum(dz) * b; w.put(cx, p.getY(), cz, Blocks.SPRUCE_PLANKS); for (int h = 1; h <= 3; h++) w.put(cx, p.getY() + h, cz, Blocks.AIR); w.put(cx, p.getY() + 1, cz, Blocks.DARK_OAK_FENCE); } } if (i % 24 == 12) w.put(rail.getX(), rail.getY() + 2, rail.getZ(), Blocks.LANTERN); } }
    }
    private static void branch(Writer w, int x, int y, int z, int xx, int yy, int zz, int radius) {
        int steps = Math.max(Math.abs(xx - x), Math.abs(zz - z));
        // The branch sags below the straight line by up to 3 blocks at its midpoint, through the
        // sin(tπ) term.
        for (int i = 0; i <= steps; i++) { double t = i / (double) Math.max(1, steps); int bx = (int)Math.round(x + (xx - x) * t), bz = (int)Math.round(z + (zz - z) * t); if (w.near(bx, bz, radius)) w.ball(bx, (int)Math.round(y + (yy - y) * t - Math.sin(t * Math.PI) * 3), bz, radius, Blocks.DARK_OAK_WOOD, false); }
    }
    /**
     * The default style 1 gives a 3-wide spruce deck with no edge blocks.
     */
    private static void walkway(Writer w, int x, int y, int z, int xx, int yy, int zz) { walkway(w, x, y, z, xx, yy, zz, 1); }
    private static void walkway(Writer w, int x, int y, int z, int xx, int yy, int zz, int style) {
        int steps = Math.max(Math.abs(xx - x), Math.abs(zz - z)); boolean alongX = Math.abs(xx - x) > Math.abs(zz - z);
        // The deck is 5 wide across the dominant axis. In style 0, edge blocks appear only where
        // the hash of their 3×3 cell is divisible by 3, about one cell in three.
        for (int i = 0; i <= steps; i++) { double t = i / (double) Math.max(1, steps); int bx = (int)Math.round(x + (xx - x) * t), bz = (int)Math.round(z + (zz - z) * t); if (!w.near(bx, bz, 5)) continue; int py = (int)Math.round(y + (yy - y) * t); for (int s = -2; s <= 2; s++) { int px = bx + (alongX ? 0 : s), pz = bz + (alongX ? s : 0); boolean edge = Math.abs(s) == 2; if (edge && (style == 1 || Math.floorMod(hash(Math.floorDiv(px, 3), Math.floorDiv(pz, 3)), 3) != 0)) continue; w.put(px, py, pz, style == 1 ? Blocks.SPRUCE_PLANKS : Blocks.DARK_OAK_WOOD); for (int h = 1; h <= 4; h++) w.put(px, py + h, pz, Blocks.AIR); } }
    }
    private static void house(Writer w, int x, int y, int z, int c) {
        // A support branch links the site deck, 18 blocks south, to the house.
        branch(w, x, y - 4, z + 18, x, y - 3, z, 3);
        // Even-numbered houses get two extra support branches toward the side dwellings built
        // below.
        if (c % 2 == 0) { branch(w, x, y - 4, z, x - 14, y - 3, z - 3, 3); branch(w, x, y - 4, z, x + 14, y - 3, z - 5, 3); }
        // The main dwelling has radius 5 and is 17, 22 or 27 tall, by c mod 3.
        dwelling(w, x, y, z, 5, 17 + c % 3 * 5, c);
        // Even houses add two radius-3 side dwellings, 13 and 23 tall, joined to the main one by
        // porches.
        if (c % 2 == 0) { dwelling(w, x - 14, y, z - 3, 3, 13, c + 1); dwelling(w, x + 14, y, z - 5, 3, 23, c + 2); porch(w, x, y, z + 8, x - 14, z + 8); porch(w, x - 14, y, z + 8, x - 14, z); porch(w, x, y, z + 8, x + 14, z + 8); porch(w, x + 14, y, z + 8, x + 14, z - 2); }
    }
    private static void dwelling(Writer w, int x, int y, int z, int r, int h, int c) {
        if (!w.near(x, z, r + 3)) return;
        // c mod 4 picks matching wall and roof materials, so neighbouring dwellings differ.
        Block wall = switch (c % 4) { case 0 -> Blocks.STRIPPED_BIRCH_WOOD; case 1 -> Blocks.STRIPPED_WARPED_HYPHAE; case 2 -> Blocks.CHERRY_PLANKS; default -> Blocks.STRIPPED_SPRUCE_WOOD; };
        Block roof = switch (c % 4) { case 0 -> Blocks.DEEPSLATE_TILES; case 1 -> Blocks.PRISMARINE_BRICKS; case 2 -> Blocks.BRICKS; default -> Blocks.DARK_PRISMARINE; };
        // Before building, the footprint plus a 2-block margin is cleared from 1 above the floor
        // to h + 18, which covers the roof.
        for (int ax = -r - 2; ax <= r + 2; ax++) for (int az = -r - 2; az <= r + 2; az++) if (w.near(x + ax, z + az, 0)) for (int cy = 1; cy <= h + 18; cy++) { BlockPos p = new BlockPos(x + ax, y + cy, z + az); w.put(x + ax, y + cy, z + az, Blocks.AIR); }
        // Walls form a square shell with dark oak corners and a dark oak band every 7 layers,
        // where plank floors also sit. Glass goes on the wall midlines at layers 2 to 5 of each
        // story, and a 3-wide, 3-tall doorway opens on the +z face.
        for (int ax = -r; ax <= r; ax++) for (int az = -r; az <= r; az++) for (int iy = 0; iy <= h; iy++) { boolean wall2 = Math.abs(ax) == r || Math.abs(az) == r; Block block = wall2 ? wall : iy % 7 == 0 ? Blocks.SPRUCE_PLANKS : Blocks.AIR; if (wall2 && (Math.abs(ax) == r && Math.abs(az) == r || iy % 7 == 0)) block = Blocks.DARK_OAK_WOOD; if (wall2 && iy % 7 >= 2 && iy % 7 <= 5 && (ax == 0 || az == 0)) block = Blocks.LIGHT_BLUE_STAINED_GLASS; if (az == r && Math.abs(ax) <= 1 && iy >= 1 && iy <= 3) block = Blocks.AIR; if (iy == 0) block = Blocks.SPRUCE_PLANKS; w.put(x + ax, y + iy, z + az, block); }
        // The gable rises 2 blocks per step toward the centre line in x, so for r 5 the ridge is
        // 14 above h + 1. Eaves at the ±(r + 2) edge are sandstone, and the gable ends at |az| = r
        // are filled up to the roof.
        for (int ax = -r - 2; ax <= r + 2; ax++) for (int az = -r - 2; az <= r + 2; az++) { int raise = (r + 2 - Math.abs(ax)) * 2, ry = h + 1 + raise; w.put(x + ax, y + ry, z + az, Math.abs(az) == r + 2 ? Blocks.SMOOTH_SANDSTONE : roof); w.put(x + ax, y + ry - 1, z + az, roof); if (Math.abs(az) == r) for (int gy = h + 1; gy < ry - 1; gy++) w.put(x + ax, y + gy, z + az, Math.abs(ax) <= r ? wall : roof); }
        // Each 7-block story gets furniture; the lantern hangs from the ceiling when a full story
        // fits above, otherwise it stands on the floor.
        for (int levelY = 0; levelY < h - 3; levelY += 7) { w.put(x - r + 1, y + levelY + 1, z, levelY == 0 ? Blocks.CAULDRON : Blocks.BARREL); w.put(x - r + 1, y + levelY + 1, z + r - 1, levelY == 0 ? Blocks.CRAFTING_TABLE : Blocks.BOOKSHELF); boolean ceiling = levelY + 7 <= h; w.state(x, y + levelY + (ceiling ? 6 : 1), z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, ceiling)); w.put(x - r + 1, y + levelY + 1, z - r + 1, Blocks.BOOKSHELF); }
        // A south-facing ladder runs the full height in one corner, cutting through the plank
        // floors, and the block beside it is cleared.
        for (int iy = 1; iy <= h; iy++) { w.state(x + r - 1, y + iy, z - r + 1, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH)); w.put(x + r - 2, y + iy, z - r + 1, Blocks.AIR); }
        w.put(x - r + 1, y + 1, z, Blocks.CAULDRON); w.put(x - r + 1, y + 1, z + r - 1, Blocks.CRAFTING_TABLE);
    }
    private static void throneHall(Writer w, int x, int y, int z) {
        if (!w.near(x, z, 23)) return;
        // The hall is a disc of radius 16 with a wall ring from radius 15 outward, 26 layers tall
        // with a roof at layer 25. About one floor block in five is cracked, and a 9-wide red
        // carpet with yellow edges runs up to the dais.
        for (int ax = -16; ax <= 16; ax++) for (int az = -16; az <= 16; az++) { if (ax * ax + az * az > 256) continue; for (int iy = 0; iy <= 25; iy++) { boolean wall = ax * ax + az * az >= 225; Block block = wall || iy == 25 ? Blocks.STONE_BRICKS : iy == 0 ? Math.floorMod(hash(x + ax, z + az), 5) == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS : Blocks.AIR; if (!wall && iy == 1 && Math.abs(ax) <= 4 && az < 6) block = Math.abs(ax) == 4 ? Blocks.YELLOW_CARPET : Blocks.RED_CARPET; w.put(x + ax, y + iy, z + az, block); } }
        // The dais steps up one block per row, from height 1 at row 6 to height 3 from row 8 on.
        for (int az = 6; az <= 15; az++) for (int ax = -7; ax <= 7; ax++) if (ax * ax + az * az < 225) for (int iy = 0; iy <= Math.min(3, az - 5); iy++) w.put(x + ax, y + iy, z + az, Blocks.POLISHED_ANDESITE);
        for (int ax = -2; ax <= 2; ax++) for (int iy = 4; iy <= 10; iy++) w.put(x + ax, y + iy, z + 11, Math.abs(ax) == 2 || iy == 10 ? Blocks.GOLD_BLOCK : Blocks.RED_WOOL);
        for (int ax = -2; ax <= 2; ax++) w.put(x + ax, y + 4, z + 10, Blocks.DARK_OAK_PLANKS);
        // Seven thin branches fan up behind the throne, reaching 21 − |i| blocks above the hall
        // floor.
        for (int i = -3; i <= 3; i++) branch(w, x, y + 4, z + 13, x + i * 3, y + 21 - Math.abs(i), z + 13, 1);
        // Sconces sit one block inside the wall on both sides at rows −10, −4, 2 and 8; at row 8
        // the wall is at ceil(√161) = 13, so they go at ±12.
        for (int az = -10; az <= 8; az += 6) for (int side : new int[]{-1, 1}) { int wall = (int)Math.ceil(Math.sqrt(225 - az * az)); w.put(x + side * (wall - 1), y + 4, z + az, Blocks.CHISELED_STONE_BRICKS); w.put(x + side * (wall - 1), y + 5, z + az, Blocks.LANTERN); }
    }
    private static void porch(Writer w, int x, int y, int z, int xx, int zz) {
        int steps = Math.max(Math.abs(xx - x), Math.abs(zz - z));
        // Porches are 3 wide with 3 blocks of headroom cleared along the straight line.
        for (int i = 0; i <= steps; i++) { double t = i / (double) Math.max(1, steps); int px = (int)Math.round(x + (xx - x) * t), pz = (int)Math.round(z + (zz - z) * t); for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) { w.put(px + dx, y, pz + dz, Blocks.SPRUCE_PLANKS); for (int h = 1; h <= 3; h++) w.put(px + dx, y + h, pz + dz, Blocks.AIR); } }
    }
    private static void queen(Writer w, int x, int y, int z) {
        if (!w.near(x, z, 40)) return; throneHall(w, x, y + THRONE_HEIGHT, z);
        // A stairwell is carved east of the centre up to the hall floor.
        for (int ax = 8; ax <= 17; ax++) for (int az = -8; az <= 4; az++) for (int iy = 1; iy < THRONE_HEIGHT; iy++) w.put(x + ax, y + iy, z + az, Blocks.AIR);
        // Every 8 blocks, a 3-lane flight climbs 4 southward to a landing, then a second flight
        // climbs 4 northward to the next; eight repeats reach THRONE_HEIGHT.
        for (int ey = 0; ey < THRONE_HEIGHT; ey += 8) {
            for (int i = 0; i < 4; i++) for (int lane = 0; lane < 3; lane++) { w.state(x + 9 + lane, y + ey + 1 + i, z - 4 + i, Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH)); w.state(x + 13 + lane, y + ey + 5 + i, z - 1 - i, Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH)); }
            for (int ax = 9; ax <= 15; ax++) for (int az = 0; az <= 2; az++) w.put(x + ax, y + ey + 4, z + az, Blocks.DARK_OAK_PLANKS);
            for (int ax = 9; ax <= 15; ax++) for (int az = -7; az <= -5; az++) w.put(x + ax, y + ey + 8, z + az, Blocks.DARK_OAK_PLANKS);
            w.put(x + 17, y + ey + 4, z + 1, Blocks.DARK_OAK_WOOD); w.put(x + 17, y + ey + 5, z + 1, Blocks.LANTERN);
        }
        // A 3-wide ground path leads north from the stairwell.
        for (int az = -22; az <= -5; az++) for (int ax = 9; ax <= 11; ax++) { w.put(x + ax, y, z + az, Blocks.DARK_OAK_WOOD); for (int h = 1; h <= 4; h++) w.put(x + ax, y + h, z + az, Blocks.AIR); }
        // These clearings open the stairwell through the hall floor and remove hall blocks over
        // the top landing.
        for (int ax = 13; ax <= 15; ax++) for (int az = -3; az <= -1; az++) for (int iy = THRONE_HEIGHT; iy <= THRONE_HEIGHT + 4; iy++) w.put(x + ax, y + iy, z + az, Blocks.AIR);
        for (int ax = 13; ax <= 15; ax++) for (int iy = THRONE_HEIGHT + 1; iy <= THRONE_HEIGHT + 4; iy++) w.put(x + ax, y + iy, z - 4, Blocks.AIR);
        for (int ax = 9; ax <= 15; ax++) for (int az = -7; az <= -5; az++) for (int cy = 1; cy <= 4; cy++) w.put(x + ax, y + THRONE_HEIGHT + cy, z + az, Blocks.AIR);
    }
    // Places blocks only inside the chunk currently being generated.
    private static final class Writer {
        /**
         * One Writer is created per place call, and its mutable cursor is reused for every write.
         */
        final WorldGenLevel level; final ChunkPos chunk; final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Writer(WorldGenLevel level, ChunkPos chunk) { this.level = level; this.chunk = chunk; }
        /**
         * A vine is placed only in this chunk, only into an empty block, and attached on its west
         * face.
         */
        void vine(int x, int y, int z) { if (near(x, z, 0) && level.isEmptyBlock(new BlockPos(x, y, z))) level.setBlock(new BlockPos(x, y, z), Blocks.VINE.defaultBlockState().setValue(VineBlock.WEST, true), Block.UPDATE_CLIENTS); }
        boolean near(int x, int z, int radius) { return x + radius >= chunk.getMinBlockX() && x - radius <= chunk.getMaxBlockX() && z + radius >= chunk.getMinBlockZ() && z - radius <= chunk.getMaxBlockZ(); }
        /**
         * Y must lie strictly between the build limits, and identical states are not rewritten.
         */
        void state(int x, int y, int z, BlockState state) { if (!near(x, z, 0) || y <= level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return; cursor.set(x, y, z); if (level.getBlockState(cursor) != state) level.setBlock(cursor, state, Block.UPDATE_CLIENTS); }
        void put(int x, int y, int z, Block block) {
            if (x < chunk.getMinBlockX() || x > chunk.getMaxBlockX() || z < chunk.getMinBlockZ() || z > chunk.getMaxBlockZ() || y <= level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return; BlockState state = block.defaultBlockState();
            // Leaves are marked persistent, so leaves placed far from logs do not decay.
            if (block instanceof LeavesBlock) state = state.setValue(LeavesBlock.PERSISTENT, true);
            cursor.set(x, y, z); if (level.getBlockState(cursor) != state) level.setBlock(cursor, state, Block.UPDATE_CLIENTS);
        }
        /**
         * The x and z ranges are clamped to the chunk, so large balls only loop over blocks that
         * put can accept.
         */
        void ball(int x, int y, int z, int r, Block block, boolean leaves) { for (int ax = Math.max(-r, chunk.getMinBlockX() - x); ax <= Math.min(r, chunk.getMaxBlockX() - x); ax++) for (int ay = -r; ay <= r; ay++) for (int az = Math.max(-r, chunk.getMinBlockZ() - z); az <= Math.min(r, chunk.getMaxBlockZ() - z); az++) if (ax * ax + ay * ay + az * az <= r * r) put(x + ax, y + ay, z + az, block); }
        // Fills air inside a lobed ellipsoid with leaves.
        void crown(int x, int y, int z, int radius, int height) {
            // The phase comes from the crown's position, so every chunk computes the same lobe
            // shape.
            if (!near(x, z, radius + 4)) return; double phase = Math.floorMod(hash(x, z), 1000) * 0.00628;
            for (int ax = Math.max(-radius - 4, chunk.getMinBlockX() - x); ax <= Math.min(radius + 4, chunk.getMaxBlockX() - x); ax++) for (int az = Math.max(-radius - 4, chunk.getMinBlockZ() - z); az <= Math.min(radius + 4, chunk.getMaxBlockZ() - z); az++) {
                // The horizontal radius swells and shrinks by up to about 14.5% through 3- and
                // 5-lobe sines. The vertical half-extent follows an ellipsoid: norm 0.75 gives
                // floor(height × 0.5).
                double angle = Math.atan2(az, ax); double lobes = radius * (1.0 + 0.09 * Math.sin(angle * 3.0 + phase) + 0.055 * Math.sin(angle * 5.0 - phase)); double scaled = ax * ax + az * az; double norm = scaled / (lobes * lobes); if (norm >= 1) continue; int extent = (int)Math.floor(height * Math.sqrt(1.0 - norm)); if (extent < 1) continue;
                // Each column is shifted up or down by up to 2 blocks, which makes the crown
                // surface uneven.
                int offset = (int)Math.round(Math.sin(ax * 0.16 + phase) * 1.3 + Math.cos(az * 0.19 - phase) * 1.1);
                // Only air is replaced, so leaves never overwrite logs or structures.
                for (int ay = -extent; ay <= extent; ay++) { cursor.set(x + ax, y + offset + ay, z + az); if (level.getBlockState(cursor).isAir()) put(cursor.getX(), cursor.getY(), cursor.getZ(), Blocks.DARK_OAK_LEAVES); }
            }
        }
    }
}
