// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** A server-side level of a MinecraftServer: its entities, blocks, data storage and tick. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final Map<ServerPlayer, Set<Entity>> tracked = new IdentityHashMap<>();
    private Raids raids;
    private PoiManager poiManager;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, new ChunkGenerator(new FixedBiomeSource(getNoiseBiome(0, 0, 0))));
        java.nio.file.Path folder = dimension == OVERWORLD ? server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                : server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("dimensions")
                        .resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        this.structureManager = new StructureManager(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return server.getWorldData().worldGenOptions().seed(); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
    public StructureManager structureManager() { return structureManager; }

    public Raids getRaids() {
        if (raids == null) raids = new Raids(this);
        return raids;
    }

    public Raid getRaidAt(BlockPos pos) { return getRaids().getNearbyRaid(pos, 9216); }

    public PoiManager getPoiManager() {
        if (poiManager == null) poiManager = new PoiManager(this);
        return poiManager;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player player : super.players()) if (player instanceof ServerPlayer serverPlayer) out.add(serverPlayer);
        return out;
    }

    public Iterable<Entity> getAllEntities() { return entityList(); }

    public BlockPos getSharedSpawnPos() { return server.getWorldData().overworldData().getSpawnPos(); }
    public float getSharedSpawnAngle() { return server.getWorldData().overworldData().getSpawnAngle(); }

    /** Players may build where the world border allows. */
    public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    /** No terrain is generated, so no structure is ever found. */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) { return null; }

    public LongSet getForcedChunks() { return forcedChunks; }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** Particles are not drawn; returns how many players were sent them (none). */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addRespawnedPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
        removeEntityImmediately(player);
    }

    /**
     * One server tick of this level: LevelTickEvent.Pre, time, entities and block entities, the chunks around the
     * players loaded, the players' tracking of entities brought up to date, LevelTickEvent.Post.
     */
    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, this));
        tickTime();
        tickEntitiesAndBlockEntities();
        loadChunksAroundPlayers();
        updateTracking();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, this));
    }

    /** A chunk's first use is its load: ChunkEvent.Load, as a new chunk (none is kept on disk). */
    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    /** Loads the chunks within the view distance of each player in this level. */
    private void loadChunksAroundPlayers() {
        int radius = server.getPlayerList().getViewDistance();
        for (ServerPlayer player : players()) {
            ChunkPos center = player.chunkPosition();
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) getChunk(center.x + dx, center.z + dz);
        }
    }

    /**
     * Every player in this level tracks every other entity in it: an entity newly seen by a player gets its
     * startSeenByPlayer and PlayerEvent.StartTracking; one that left or was removed gets its stopSeenByPlayer.
     */
    private void updateTracking() {
        List<ServerPlayer> players = players();
        tracked.entrySet().removeIf(e -> {
            if (players.contains(e.getKey())) return false;
            for (Entity entity : e.getValue()) entity.stopSeenByPlayer(e.getKey());
            return true;
        });
        List<Entity> entities = entityList();
        for (ServerPlayer player : players) {
            Set<Entity> seen = tracked.computeIfAbsent(player, p -> Collections.newSetFromMap(new IdentityHashMap<>()));
            seen.removeIf(entity -> {
                if (!entity.isRemoved() && entity.level() == this) return false;
                entity.stopSeenByPlayer(player);
                return true;
            });
            for (Entity entity : entities) {
                if (entity == player || entity.isRemoved() || !seen.add(entity)) continue;
                entity.startSeenByPlayer(player);
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
    }

    /** Writes the level's saved data. */
    public void save() { dataStorage.save(); }

    /** The level closes: its entities are unloaded (each leaves the level, as at the end of tracking). */
    @Override
    public void close() {
        for (Entity entity : entityList()) {
            entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            removeEntityImmediately(entity);
        }
    }
}
