// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A view of one chunk column of a level; reads and writes go straight to the level. */
public class ChunkAccess implements BlockGetter {
    protected final Level level;
    protected final ChunkPos chunkPos;

    public ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    /** Sets a state without neighbour updates; returns the old state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        BlockState old = level.getBlockState(pos);
        if (old == state) return null;
        level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0), 0);
        return old;
    }

    public void removeBlockEntity(BlockPos pos) { level.removeBlockEntity(pos); }

    /** Makes the block entity that the tag describes (its x, y and z name the position). */
    public void setBlockEntityNbt(CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        BlockState state = level.getBlockState(pos);
        if (!state.hasBlockEntity()) return;
        BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, tag, level.registryAccess());
        if (blockEntity != null) level.setBlockEntity(blockEntity);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> out = new LinkedHashSet<>();
        for (BlockEntity blockEntity : level.blockEntityList()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z) out.add(pos);
        }
        return out;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15)) - 1;
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, (getMinSection() + i) << 4);
        return sections;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) { return level.getNoiseBiome(quartX, quartY, quartZ); }

    /** Stores, for each 4x4x4 cell of this chunk, the biome the resolver picks. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx0 = chunkPos.getMinBlockX() >> 2;
        int qz0 = chunkPos.getMinBlockZ() >> 2;
        for (int qx = qx0; qx < qx0 + 4; qx++) {
            for (int qz = qz0; qz < qz0 + 4; qz++) {
                for (int qy = getMinBuildHeight() >> 2; qy < getMaxBuildHeight() >> 2; qy++) {
                    level.setNoiseBiome(qx, qy, qz, resolver.getNoiseBiome(qx, qy, qz, sampler));
                }
            }
        }
    }

    /** Structure starts come from generation, which does not run here. */
    public Map<Structure, StructureStart> getAllStarts() { return Map.of(); }
}
