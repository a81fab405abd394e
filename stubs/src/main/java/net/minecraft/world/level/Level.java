// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A level as plain state: blocks in a map (absent positions are air), block entities, entities by id and UUID,
 * game and day time, a world border and a random source. Every chunk counts as present; there is no weather.
 */
public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private Scoreboard scoreboard;
    private DamageSources damageSources;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // Any dimension other than the nether and end gets overworld-like settings here, whereas
        // Minecraft reads the type from the dimension registry.
        this.dimensionType = dimension == NETHER ? DimensionType.NETHER_LIKE : dimension == END ? DimensionType.END_LIKE : DimensionType.OVERWORLD_LIKE;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    /**
     * Always null in this stub, on the server side too, so registryAccess, getRecipeManager and
     * getDifficulty fall back to an empty registry access, null and NORMAL.
     */
    @Override public MinecraftServer getServer() { return null; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    public GameRules getGameRules() { return gameRules; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    @Override public int getSeaLevel() { return dimensionType == DimensionType.NETHER_LIKE ? 32 : 63; }

    @Override
    public RegistryAccess registryAccess() {
        return getServer() != null ? getServer().registryAccess() : RegistryAccess.EMPTY;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public RecipeManager getRecipeManager() { return getServer() == null ? null : getServer().getRecipeManager(); }

    public Scoreboard getScoreboard() {
        if (scoreboard == null) scoreboard = new Scoreboard();
        return scoreboard;
    }

    @Override
    public Difficulty getDifficulty() { return getServer() != null ? getServer().getWorldData().getDifficulty() : Difficulty.NORMAL; }

    // ---- time

    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }

    /** Advances game time, and day time when the daylight cycle runs. */
    protected void tickTime() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    public int getMoonPhase() { return (int) Math.floorMod(dayTime / 24000L, 8L); }

    /** Day runs from sunrise (23000) to sunset (13000) of each 24000-tick day. */
    public boolean isDay() {
        // Minecraft counts it as day while the sky darkening is below 4, and rain and thunder
        // raise that darkening; this stub goes by the clock alone, so weather never makes it
        // night.
        if (!dimensionType.hasSkyLight()) return false;
        long time = Math.floorMod(dayTime, 24000L);
        return time < 13000L || time >= 23000L;
    }

    @Override
    public int getSkyDarken() { return isDay() ? 0 : 11; }

    // ---- blocks

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores a state without any of setBlock's side effects. */
    public void putBlockState(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        long column = columnKey(key.getX(), key.getZ());
        if (state.isAir()) {
            blocks.remove(key);
            NavigableSet<Integer> ys = columns.get(column);
            if (ys != null) {
                ys.remove(key.getY());
                if (ys.isEmpty()) columns.remove(column);
            }
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column, k -> new TreeSet<>()).add(key.getY());
        }
    }

    private static long columnKey(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    /** The non-air positions of this level, for chunk and section views. */
    public Map<BlockPos, BlockState> blockMap() { return Collections.unmodifiableMap(blocks); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        putBlockState(at, state);
        if (!isClientSide) old.onRemove(this, at, state, moved);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(at);
        if (state.hasBlockEntity() && getBlockState(at) == state) {
            BlockEntity blockEntity = blockEntities.get(at);
            if (blockEntity == null || !blockEntity.getType().isValid(state)) {
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (made != null) setBlockEntity(made);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        if (!isClientSide && getBlockState(at) == state) state.onPlace(this, at, old, moved);
        if (getBlockState(at) != state) return true;
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(at, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = at.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, at);
                if (updated != neighbor) {
                    if (updated.isAir()) destroyBlock(neighborPos, (next & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                    else setBlock(neighborPos, updated, next, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        BlockState air = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, air, 3 | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Replaces the block with what its fluid leaves behind; drops are not spawned here. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told in Direction order (down, up, north, south, west, east), whereas
        // Minecraft tells them west, east, down, up, north, south.
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /** Block updates reach clients in-process, so nothing needs sending. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // When the state calls for a block entity but none is stored, Minecraft makes one here;
        // this stub returns null until one is set.
        BlockEntity blockEntity = blockEntities.get(pos);
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntity.setBlockState(getBlockState(pos));
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** The live block entities, in the order they were placed. */
    public List<BlockEntity> blockEntityList() { return new ArrayList<>(blockEntities.values()); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        NavigableSet<Integer> ys = columns.get(columnKey(x, z));
        if (ys != null) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y : ys.descendingSet()) {
                if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) { return getChunk(x, z); }

    /** The chunk at those chunk coordinates, made (and loaded, see onChunkLoaded) on first use. */
    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    /** Called once for each chunk, when it is first made. */
    protected void onChunkLoaded(LevelChunk chunk) {
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Always true here, whereas Minecraft's server ticks blocks only in chunks within
     * block-ticking range.
     */
    public boolean shouldTickBlocksAt(long chunkPos) { return true; }

    /** The biome stored for the cell, else the dimension's one biome (there is no terrain to vary it). */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        Holder<Biome> stored = biomes.get(quartKey(quartX, quartY, quartZ));
        if (stored != null) return stored;
        return Biomes.holder(dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS);
    }

    public void setNoiseBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes.put(quartKey(quartX, quartY, quartZ), biome);
    }

    private static long quartKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }

    // ---- entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Minecraft's server also calls onAddedToLevel once the entity is tracked; this stub never
        // does, though removeEntityImmediately does call onRemovedFromLevel.
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes an entity out of this level at once (a player leaving or changing dimension): onRemovedFromLevel, then EntityLeaveLevelEvent. */
    public void removeEntityImmediately(Entity entity) {
        if (entitiesById.get(entity.getId()) != entity) return;
        entitiesById.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID());
        entity.onRemovedFromLevel();
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Drops the entities that were removed since the last sweep. */
    protected void removeRemovedEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) if (entity.isRemoved()) removeEntityImmediately(entity);
    }

    /** Every entity in the level that has not been removed, in the order they joined. */
    public List<Entity> entityList() {
        List<Entity> out = new ArrayList<>(entitiesById.size());
        for (Entity entity : entitiesById.values()) if (!entity.isRemoved()) out.add(entity);
        return out;
    }

    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            // Minecraft also returns the parts of multipart entities such as the ender dragon;
            // this stub returns whole entities only.
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) out.add(entity);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entitiesById.values()) if (entity instanceof Player player && !player.isRemoved()) out.add(player);
        return out;
    }

    /** Entity status events have no separate client copy to reach. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /** Ticks each entity and block entity once, then sweeps out removed entities. */
    protected void tickEntitiesAndBlockEntities() {
        // Passengers are ticked directly like any other entity, whereas Minecraft ticks them
        // through their vehicle.
        for (Entity entity : entityList()) {
            if (!entity.isRemoved()) tickEntity(entity);
        }
        for (BlockEntity blockEntity : blockEntityList()) tickBlockEntity(blockEntity);
        removeRemovedEntities();
    }

    /** One tick of an entity: EntityTickEvent.Pre (may cancel it), PlayerTickEvent.Pre for players, tick(), then the Post events. */
    public void tickEntity(Entity entity) {
        // NeoForge posts PlayerTickEvent from Player.tick itself, not from here. Before tick(),
        // Minecraft's server also saves the old position and raises tickCount, and this method
        // does neither.
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(player));
        entity.tick();
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(player));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        if (blockEntity.isRemoved()) return;
        BlockState state = getBlockState(blockEntity.getBlockPos());
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    // ---- sounds, particles and explosions

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Like the other playSound overloads, this is empty here: no sound is played or sent, whereas
     * Minecraft's server sends it to nearby players.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
                             float radius, boolean fire, ExplosionInteraction interaction, ParticleOptions small, ParticleOptions large,
                             Holder<SoundEvent> sound) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, true, small, large, sound);
    }

    /**
     * Builds the explosion, posts ExplosionEvent.Detonate (whose lists the listeners may trim), then hurts the
     * listed entities and, unless the interaction keeps blocks, breaks the listed blocks. Particles and sound are
     * not shown.
     */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
                             float radius, boolean fire, ExplosionInteraction interaction, boolean spawnParticles,
                             ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        // DESTROY_WITH_DECAY is never chosen here; Minecraft picks it for BLOCK, MOB and TNT when
        // the matching explosion-drop-decay game rule is on.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        if (isClientSide) return explosion;
        // No ExplosionEvent.Start is posted, so listeners cannot cancel the blast before it runs,
        // as NeoForge lets them.
        explosion.explode();
        List<Entity> entities = explosion.affectedEntities();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, entities));
        explosion.finalizeExplosion(entities);
        return explosion;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER;
    }
}
