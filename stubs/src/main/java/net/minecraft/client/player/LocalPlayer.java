// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The client's own player: its movement input, and the container it closes on the server as well. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public Input input = new Input();
    private final StatsCounter stats = new StatsCounter();
    private int autoJumpTime;
    private int syncedSelected = -1;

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

    /** The client shows the message in its chat or over the hotbar; the console prints it. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "") + message.getString());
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

    /** Movement: the input is read (MovementInputUpdateEvent may change it) and steers the player; a change of sneak is sent to the server. */
    @Override
    public void aiStep() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        if (input.shiftKeyDown != isShiftKeyDown()) connection.send(new ServerboundPlayerCommandPacket(getId(),
                input.shiftKeyDown ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY, 0));
        setShiftKeyDown(input.shiftKeyDown);
        if (autoJumpTime > 0) autoJumpTime--;
        // A flying player rises on jump and sinks on sneak.
        if (getAbilities().flying) {
            int vertical = (input.shiftKeyDown ? -1 : 0) + (input.jumping ? 1 : 0);
            if (vertical != 0) setDeltaMovement(getDeltaMovement().add(0.0D, vertical * getAbilities().getFlyingSpeed() * 3.0F, 0.0D));
        }
        super.aiStep();
    }

    /**
     * What the server sends its own player's client: the inventory's contents and the health. The selected hotbar
     * slot goes the other way, as the client picks it, unless the server moved it since.
     */
    public void syncFromServer() {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        Inventory own = getInventory();
        Inventory server = player.getInventory();
        for (int i = 0; i < own.getContainerSize(); i++) {
            if (!ItemStack.matches(own.getItem(i), server.getItem(i))) own.setItem(i, server.getItem(i).copy());
        }
        if (syncedSelected >= 0 && server.selected != syncedSelected) own.selected = server.selected;
        else server.selected = own.selected;
        syncedSelected = own.selected;
        if (getHealth() != player.getHealth()) setHealth(player.getHealth());
    }

    /** Drops from the selected slot: the server's player tosses it. */
    public boolean drop(boolean fullStack) {
        ServerPlayer player = serverPlayer();
        return player != null && player.drop(fullStack);
    }

    /** The death screen's respawn: the server brings its player back, and this client player with it. */
    public void respawn() {
        ServerPlayer player = serverPlayer();
        if (player == null || !player.isDeadOrDying()) return;
        ServerPlayer respawned = player.server.getPlayerList().respawn(player, false, RemovalReason.KILLED);
        deathTime = 0;
        dead = false;
        setPose(net.minecraft.world.entity.Pose.STANDING);
        followServerPlayer(respawned);
        syncFromServer();
    }

    /** The server put its player here (a respawn, a change of dimension): in another dimension the client gets a client level of it. */
    public void followServerPlayer(ServerPlayer player) {
        if (level().dimension() != player.level().dimension()) {
            ClientLevel level = new ClientLevel(player.level().dimension(), player.level());
            setLevel(level);
            minecraft.setLevel(level, this);
        }
        setPos(player.position());
    }

    protected void updateAutoJump(float dx, float dz) {}
    private void moveTowardsClosestSpace(double x, double z) {}
}
