// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatsCounter;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The client's own player: its movement input, and the container it closes on the server as well. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public Input input = new Input();
    private final StatsCounter stats = new StatsCounter();
    private int autoJumpTime;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The same player on the in-process server, or null. */
    public ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUUID());
    }

    /** The server's count of this player's statistics (the server shares the process). */
    public StatsCounter getStats() {
        ServerPlayer player = serverPlayer();
        return player != null ? player.getStats() : stats;
    }

    public boolean hasPermissions(int level) {
        ServerPlayer player = serverPlayer();
        return player != null && player.hasPermissions(level);
    }

    @Override
    public void closeContainer() {
        ServerPlayer player = serverPlayer();
        if (player != null) player.closeContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Override
    public void aiStep() {
        input.tick(isShiftKeyDown(), 0.3F);
        if (autoJumpTime > 0) autoJumpTime--;
        super.aiStep();
    }

    protected void updateAutoJump(float dx, float dz) {}
    private void moveTowardsClosestSpace(double x, double z) {}
}
