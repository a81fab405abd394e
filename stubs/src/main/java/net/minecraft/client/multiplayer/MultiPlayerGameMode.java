// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client's actions that the server carries out. Client and server share the process, so each
 * action runs at once on the server's copy of the local player.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private ServerPlayer serverPlayer() {
        return minecraft.player == null ? null : minecraft.player.serverPlayer();
    }

    private AbstractContainerMenu openMenu(ServerPlayer player, int containerId) {
        AbstractContainerMenu menu = player.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(player) ? menu : null;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        AbstractContainerMenu menu = openMenu(player, containerId);
        if (menu != null && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player clicker) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        AbstractContainerMenu menu = openMenu(player, containerId);
        if (menu == null) return;
        menu.clicked(slotId, button, type, player);
        menu.broadcastChanges();
    }

    /** The server's player attacks the server's entity of the same id. */
    public void attack(Player attacker, Entity target) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        Entity serverTarget = player.serverLevel().getEntity(target.getId());
        if (serverTarget != null) player.attack(serverTarget);
    }
}
