// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** A player-list entry: its profile, and the game mode and latency of that player on the in-process server. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    private ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(profile.getId());
    }

    public GameType getGameMode() {
        ServerPlayer player = serverPlayer();
        return player == null ? GameType.SURVIVAL : player.gameMode.getGameModeForPlayer();
    }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.getId()); }
}
