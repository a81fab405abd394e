// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The players on the server and who is an operator. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * Joins a player: loads its saved data if it has been here before (its dimension included), gives it a connection,
     * enters it in the list and the profile cache, adds it to its level and posts PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = playerFile(player);
        if (Files.exists(file)) {
            try {
                CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                player.load(saved);
                ServerLevel level = saved.contains("Dimension") ? server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(saved.getString("Dimension")))) : null;
                if (level != null) player.setServerLevel(level);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Takes a player off the server: PlayerLoggedOutEvent, its data saved, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    /**
     * Brings a player back (after death, or out of the end when keepAllPlayerData): a new player object at the
     * overworld's spawn takes the old one's place, id and connection; PlayerEvent.Clone, then it joins the level,
     * then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(old);
        playersByUUID.remove(old.getUUID());
        old.serverLevel().removePlayerImmediately(old, reason);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        player.connection = old.connection;
        if (player.connection != null) player.connection.player = player;
        player.setId(old.getId());
        player.restoreFrom(old, keepAllPlayerData);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepAllPlayerData));
        level.addRespawnedPlayer(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        if (NetworkRegistry.connectedPlayer() == old) NetworkRegistry.connect(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }

    /** A player's advancement progress, kept by UUID so it outlives a respawned player object, and read from <world>/advancements/<uuid>.json. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(server.getAdvancements(),
                server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"), player));
        progress.setPlayer(player);
        return progress;
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    /** Makes the profile an operator at permission level 4. */
    public void op(GameProfile profile) { ops.put(profile.getId(), 4); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public int getViewDistance() { return viewDistance; }

    /** Saves every player's data to <world>/playerdata/<uuid>.dat, and its advancements; a player who joins again is loaded from them. */
    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private void save(ServerPlayer player) {
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            tag.putString("Dimension", player.level().dimension().location().toString());
            NbtIo.writeCompressed(tag, file);
            getPlayerAdvancements(player).save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path playerFile(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat"); }
}
