// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server as plain state: its levels, player list, tick count, commands, resources and a queue of work that
 * runs at the next tick. The console builds one and drives tickServer.
 */
public class MinecraftServer implements Executor {
    /** The dimensions the mod's data pack declares next to the host's three. */
    private static final List<String> MOD_DIMENSIONS = List.of("ixnetix:gravito_hideout", "ixnetix:debug_dungeon", "ixnetix:devil_trial");

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
    private final PrimaryLevelData worldData;
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess, resourceManager);
    private final StructureTemplateManager structureManager;
    private Thread serverThread = Thread.currentThread();
    private Commands commands;
    private RecipeManager recipeManager;
    private ServerScoreboard scoreboard;
    private int tickCount;

    static {
        Bootstrap.bootStrap();
    }

    /** A server whose world folder is a fresh temporary directory. */
    public MinecraftServer() { this(createTempWorld()); }

    /** A server with the overworld, the nether, the end and the mod's dimensions, each posted in LevelEvent.Load. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.worldData = new PrimaryLevelData("world", new WorldOptions(0L, true, false), () -> overworld().getWorldBorder());
        this.structureManager = new StructureTemplateManager(resourceManager, BuiltInRegistries.BLOCK.asLookup());
        this.playerList = new PlayerList(this);
        loadWorldgenRegistries();
        bindTags();
        createLevel(Level.OVERWORLD);
        createLevel(Level.NETHER);
        createLevel(Level.END);
        for (String id : MOD_DIMENSIONS) createLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id)));
    }

    /**
     * The data packs' worldgen registries, as the server loads them at start: each file under
     * data/<namespace>/worldgen/biome or worldgen/structure becomes an entry named by its file. A biome keeps its
     * climate; a structure its start pool. Entries already there (from an earlier server) are kept.
     */
    private void loadWorldgenRegistries() {
        Registry<Biome> biomes = registryAccess.registryOrThrow(Registries.BIOME);
        Registry<Structure> structures = registryAccess.registryOrThrow(Registries.STRUCTURE);
        readDataFiles("worldgen/biome", (id, json) -> {
            if (!biomes.containsKey(id)) Registry.register(biomes, id, new Biome(json.get("has_precipitation").getAsBoolean(),
                    json.get("temperature").getAsFloat(), json.has("downfall") ? json.get("downfall").getAsFloat() : 0.0F));
        });
        readDataFiles("worldgen/structure", (id, json) -> {
            if (!structures.containsKey(id) && json.has("start_pool")) Registry.register(structures, id, new JigsawStructure(ResourceLocation.parse(json.get("start_pool").getAsString())));
        });
    }

    /**
     * The data packs' tags, bound at start: each file data/<namespace>/tags/<registry path>/<path>.json puts its
     * values in the tag <namespace>:<path> of that registry. A value is an entry's id or "#" and a tag's id, alone or
     * as {"id": ..., "required": false}; a tag with a missing required value is not bound.
     */
    private void bindTags() {
        registryAccess.registries().toList().forEach(registry -> {
            Map<ResourceLocation, com.google.gson.JsonArray> files = new LinkedHashMap<>();
            readDataFiles("tags/" + registry.key().location().getPath(), (id, json) -> files.put(id, json.getAsJsonArray("values")));
            while (!files.isEmpty()) bindTag(registry, files, files.keySet().iterator().next());
        });
    }

    private <T> void bindTag(Registry<T> registry, Map<ResourceLocation, com.google.gson.JsonArray> files, ResourceLocation id) {
        com.google.gson.JsonArray values = files.remove(id);
        if (values == null) return;
        List<T> found = new ArrayList<>();
        for (var value : values) {
            var entry = value.isJsonObject() ? value.getAsJsonObject() : null;
            String ref = entry != null ? entry.get("id").getAsString() : value.getAsString();
            java.util.Optional<List<T>> members;
            if (ref.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.parse(ref.substring(1));
                bindTag(registry, files, tagId);
                members = registry.getTag(TagKey.create(registry.key(), tagId)).map(set -> set.stream().map(net.minecraft.core.Holder::value).toList());
            } else {
                members = registry.getOptional(ResourceLocation.parse(ref)).map(List::of);
            }
            if (members.isPresent()) found.addAll(members.get());
            else if (entry == null || !entry.has("required") || entry.get("required").getAsBoolean()) {
                System.err.println("[tags] " + registry.key().location() + " tag " + id + " is not bound: " + ref + " is missing");
                return;
            }
        }
        TagKey<T> tag = TagKey.create(registry.key(), id);
        registry.getOrCreateTag(tag);
        for (T value : found) registry.addToTag(tag, value);
    }

    private void readDataFiles(String folder, java.util.function.BiConsumer<ResourceLocation, com.google.gson.JsonObject> reader) {
        resourceManager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (var in = new java.io.InputStreamReader(resource.open(), java.nio.charset.StandardCharsets.UTF_8)) {
                reader.accept(id, com.google.gson.JsonParser.parseReader(in).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static Path createTempWorld() {
        try {
            return Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds a level for the dimension (if it has none yet) and posts LevelEvent.Load for it. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel existing = levels.get(dimension);
        if (existing != null) return existing;
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public WorldData getWorldData() { return worldData; }
    public GameRules getGameRules() { return worldData.getGameRules(); }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public int getTickCount() { return tickCount; }
    public boolean isPvpAllowed() { return true; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public Commands getCommands() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager(registryAccess);
        return recipeManager;
    }

    public ServerScoreboard getScoreboard() {
        if (scoreboard == null) scoreboard = new ServerScoreboard(this);
        return scoreboard;
    }

    /** The permission level of a profile: operators have 4, everyone else 0. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) { return playerList.getOpLevel(profile); }

    /** The world's owner is the operator the console joined. */
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) { return playerList.isOp(profile); }

    // ---- work on the server thread

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the work; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) { pending.add(task); }

    public void tell(TickTask task) { pending.add(task); }

    /** Runs everything queued so far; work queued meanwhile waits for the next tick. */
    public void runAllTasks() {
        for (int n = pending.size(); n > 0; n--) {
            Runnable task = pending.poll();
            if (task == null) break;
            task.run();
        }
    }

    /**
     * One server tick: ServerTickEvent.Pre, the queued work, every level's tick (LevelTickEvent.Pre, entities with
     * their tick events, block entity tickers, removal of removed entities, LevelTickEvent.Post), then
     * ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier haveTime) {
        serverThread = Thread.currentThread();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        runAllTasks();
        for (ServerLevel level : getAllLevels()) level.tick(haveTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    /** Writes every level's saved data. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) level.save();
        return true;
    }

    /** Shuts down: every player leaves, the saved data is written, each level posts LevelEvent.Unload and closes (its entities unload). */
    public void stopServer() {
        for (var player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        saveEverything(true, true, true);
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            level.close();
        }
    }
}
