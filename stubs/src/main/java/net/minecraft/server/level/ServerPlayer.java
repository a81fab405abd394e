// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A player on the server: its connection, server and level, game mode, menus; system and client messages are printed. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private ClientInformation clientInformation;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public void setServerLevel(ServerLevel level) { setLevel(level); }
    public ClientInformation clientInformation() { return clientInformation; }
    public boolean hasDisconnected() { return disconnected; }
    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }
    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { System.out.println((overlay ? "[action bar] " : "") + message.getString()); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /** Moves the player, to another level when asked; a change of level moves the local client's player too and posts the dimension change event. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level != from) {
            if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            stopRiding();
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setServerLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            // The local client's player follows into the new dimension.
            if (NetworkRegistry.connectedPlayer() == this && Minecraft.getInstance().player != null) Minecraft.getInstance().player.followServerPlayer(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        setYHeadRot(yRot);
        return true;
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        return teleportTo(level, x, y, z, yRot, xRot);
    }

    // ----- menus

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        openClientScreen(provider, menu, extraData);
        menu.addSlotListener(clientMenuSync);
        return OptionalInt.of(id);
    }

    /** The container messages to the local client: each change of the open menu's slots and data reaches its copy of the menu. */
    private final ContainerListener clientMenuSync = new ContainerListener() {
        @Override public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
            AbstractContainerMenu copy = clientMenu(menu);
            if (copy != null && slot < copy.slots.size() && !ItemStack.matches(copy.getSlot(slot).getItem(), stack)) copy.getSlot(slot).set(stack.copy());
        }

        @Override public void dataChanged(AbstractContainerMenu menu, int index, int value) {
            AbstractContainerMenu copy = clientMenu(menu);
            if (copy != null) copy.setData(index, value);
        }
    };

    /** The local client's copy of this player's menu, if this is its player and that menu is open there. */
    private AbstractContainerMenu clientMenu(AbstractContainerMenu menu) {
        Minecraft minecraft = Minecraft.getInstance();
        if (NetworkRegistry.connectedPlayer() != this || minecraft.player == null) return null;
        AbstractContainerMenu copy = minecraft.player.containerMenu;
        return copy != null && copy != menu && copy.containerId == menu.containerId ? copy : null;
    }

    /** The open-screen message to the local client (this player's own): its copy of the menu, built with the extra data, and the menu's screen. */
    private void openClientScreen(MenuProvider provider, AbstractContainerMenu menu, Consumer<RegistryFriendlyByteBuf> extraData) {
        Minecraft minecraft = Minecraft.getInstance();
        if (NetworkRegistry.connectedPlayer() != this || minecraft.getConnection() == null) return;
        RegistryFriendlyByteBuf buf = null;
        if (extraData != null) {
            buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraData.accept(buf);
        }
        minecraft.getConnection().handleOpenScreen(menu.getType(), menu.containerId, provider.getDisplayName(), buf);
    }

    /** Closes the menu here and, for the local client's player, the client's copy and screen too. */
    @Override
    public void closeContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (containerMenu != inventoryMenu && clientMenu(containerMenu) != null) minecraft.player.clientSideCloseContainer();
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            containerMenu = inventoryMenu;
        }
    }

    @Override
    public void tick() {
        gameMode.tick();
        super.tick();
        if (!level().isClientSide() && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    /** Drops one item (or the whole stack) of the selected hotbar slot, tossed as a player's drop key does. */
    public boolean drop(boolean fullStack) {
        ItemStack selected = getInventory().getSelected();
        if (selected.isEmpty()) return false;
        ItemStack removed = getInventory().removeItem(getInventory().selected, fullStack ? selected.getCount() : 1);
        return drop(removed, true) != null;
    }

    /**
     * Copies what a new player after respawn keeps from the old one: its game mode, ender chest, the persisted part of
     * its persistent data and the attachments copied on death; after a death only what keepInventory keeps of the
     * inventory and experience, after leaving the end everything.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        getEnderChestInventory().fromTag(that.getEnderChestInventory().createTag(registryAccess()), registryAccess());
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
            foodData = that.foodData;
        }
        if (that.getPersistentData().contains(PERSISTED_NBT_TAG))
            getPersistentData().put(PERSISTED_NBT_TAG, that.getPersistentData().getCompound(PERSISTED_NBT_TAG).copy());
        copyAttachmentsFrom(that, !keepEverything);
    }

    @Override
    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        super.onEffectAdded(instance, source);
        clientEffect(instance, false);
    }

    @Override
    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        super.onEffectUpdated(instance, reapply, source);
        clientEffect(instance, false);
    }

    @Override
    protected void onEffectRemoved(MobEffectInstance instance) {
        super.onEffectRemoved(instance);
        clientEffect(instance, true);
    }

    /** The effect messages to the local client (this player's own): its player gets a copy of the added or updated effect, or loses it. */
    private void clientEffect(MobEffectInstance instance, boolean removed) {
        Player client = Minecraft.getInstance().player;
        if (NetworkRegistry.connectedPlayer() != this || client == null) return;
        if (removed) client.removeEffect(instance.getEffect());
        else client.forceAddEffect(new MobEffectInstance(instance), null);
    }

    @Override
    public boolean canHarmPlayer(Player other) { return server.isPvpAllowed() && super.canHarmPlayer(other); }
}
