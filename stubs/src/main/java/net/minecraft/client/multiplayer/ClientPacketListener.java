// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client's connection. The server shares the process, so the player list is the server's, and a
 * packet sent goes straight to the server's handler of the local player.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final ClientLevel level;
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    private final RandomSource random = RandomSource.create();

    public ClientPacketListener(Minecraft minecraft, ClientLevel level) {
        this.minecraft = minecraft;
        this.level = level;
    }

    public ClientLevel getLevel() { return level; }

    public PlayerInfo getPlayerInfo(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
        if (player == null) {
            playerInfo.remove(id);
            return null;
        }
        return playerInfo.computeIfAbsent(id, key -> new PlayerInfo(player.getGameProfile(), false));
    }

    /** Hands the packet to the server's handler of the local player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(Packet<?> packet) {
        ServerPlayer player = minecraft.player == null ? null : minecraft.player.serverPlayer();
        if (player != null && player.connection instanceof PacketListener listener) ((Packet) packet).handle(listener);
    }

    /** The server opened a menu for the local player: the client's copy of it (from the extra data) and its screen, if the type has one. */
    public <T extends AbstractContainerMenu> void handleOpenScreen(MenuType<T> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        MenuScreens.ScreenConstructor<T, ?> constructor = MenuScreens.getConstructor(type);
        if (constructor == null || minecraft.player == null) return;
        T menu = extraData == null ? type.create(containerId, minecraft.player.getInventory()) : type.create(containerId, minecraft.player.getInventory(), extraData);
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    /** Sends a chat line: the server's handler of the local player takes it. */
    public void sendChat(String message) {
        ServerPlayer player = minecraft.player == null ? null : minecraft.player.serverPlayer();
        if (player != null && player.connection != null) player.connection.handleChat(message);
    }

    /** Spawns the particles of a level particles packet, spread as the packet says. */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        double speed = packet.getMaxSpeed();
        if (packet.getCount() == 0) {
            level.addParticle(packet.getParticle(), packet.isOverrideLimiter(), packet.getX(), packet.getY(), packet.getZ(), speed * packet.getXDist(), speed * packet.getYDist(), speed * packet.getZDist());
            return;
        }
        for (int i = 0; i < packet.getCount(); i++) {
            double x = packet.getX() + random.nextGaussian() * packet.getXDist();
            double y = packet.getY() + random.nextGaussian() * packet.getYDist();
            double z = packet.getZ() + random.nextGaussian() * packet.getZDist();
            level.addParticle(packet.getParticle(), packet.isOverrideLimiter(), x, y, z, random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
    }
}
