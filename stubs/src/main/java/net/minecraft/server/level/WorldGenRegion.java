// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** The part of a level that a generation step works on; here it reads and writes the whole level. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public boolean isClientSide() { return false; }
    @Override public int getSeaLevel() { return level.getSeaLevel(); }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public WorldBorder getWorldBorder() { return level.getWorldBorder(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
    /**
     * Every call is passed straight to the whole level, and the stored center bounds nothing. In
     * Minecraft a region serves only chunks near its center and throws for a chunk out of bounds.
     */
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) { return level.getChunk(x, z, status, required); }
    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z) { return level.getNoiseBiome(x, y, z); }
    @Override public int getSkyDarken() { return level.getSkyDarken(); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return level.getEntities(except, box, predicate); }
    @Override public List<? extends Player> players() { return level.players(); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return level.setBlock(pos, state, flags, recursionLeft); }
    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) { return level.removeBlock(pos, movedByPiston); }
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) { return level.destroyBlock(pos, drop, breaker, recursionLeft); }
    @Override public boolean addFreshEntity(Entity entity) { return level.addFreshEntity(entity); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public long getGameTime() { return level.getGameTime(); }
    @Override public long getDayTime() { return level.getDayTime(); }
    @Override public Difficulty getDifficulty() { return level.getDifficulty(); }

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
