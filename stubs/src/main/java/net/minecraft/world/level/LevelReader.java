// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Read access to a level: blocks, heights, biomes, light and block collisions. Every chunk is present. */
public interface LevelReader extends BlockGetter {
    /**
     * Default methods derive chunk, biome, light and collision queries from the abstract lookups.
     */
    boolean isClientSide();
    int getSeaLevel();
    DimensionType dimensionType();
    WorldBorder getWorldBorder();
    RegistryAccess registryAccess();
    int getHeight(Heightmap.Types type, int x, int z);
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required);
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    int getSkyDarken();

    @Override default int getMinBuildHeight() { return dimensionType().minY(); }
    @Override default int getHeight() { return dimensionType().height(); }

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
    default boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (y1 < getMinBuildHeight() || y0 >= getMaxBuildHeight()) return false;
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) if (!hasChunk(cx, cz)) return false;
        }
        return true;
    }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** No light engine: the sky reaches what nothing blocks from above; block light is what the block itself gives. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return dimensionType().hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        return getBlockState(pos).getLightEmission();
    }

    /**
     * Uses the MOTION_BLOCKING heightmap, so glass overhead hides the sky in this stub, whereas
     * the game checks the sky light level, which passes through glass.
     */
    default boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - skyDarken);
    }

    default int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }

    /**
     * Builds the whole list up front and adds each box of a block's shape on its own; the game
     * iterates lazily and yields each block's whole shape.
     */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX - 1.0E-7D); x <= Mth.floor(box.maxX + 1.0E-7D); x++) {
            for (int y = Mth.floor(box.minY - 1.0E-7D); y <= Mth.floor(box.maxY + 1.0E-7D); y++) {
                for (int z = Mth.floor(box.minZ - 1.0E-7D); z <= Mth.floor(box.maxZ + 1.0E-7D); z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, pos, context).toAabbs()) {
                        AABB placed = part.move(x, y, z);
                        if (placed.intersects(box)) shapes.add(Shapes.create(placed));
                    }
                }
            }
        }
        return shapes;
    }

    /**
     * Checks blocks only in this stub; the game's noCollision(entity, box) also fails on colliding
     * entities and the world border.
     */
    default boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean noBlockCollision(Entity entity, AABB box) { return noCollision(entity, box); }

    default boolean containsAnyLiquid(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    if (!getBlockState(pos.set(x, y, z)).getFluidState().isEmpty()) return true;
                }
            }
        }
        return false;
    }
}
