/*
 * Refuses item drops, container clicks and creative-slot edits from a player who is an active
 * puppet avatar, or whose persistent data holds a UUID under "ixnetix_puppet_hidden_owner". All
 * three injectors run at the head of their vanilla handlers. Each one first moves onto the server
 * thread and then hands off to one shared helper, which resyncs the open menu and cancels the
 * handler.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverPuppetAvatar;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refuses item drops and inventory edits from a player that is an active
 * puppet avatar or still carries a hidden puppet owner.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PuppetInventoryMixin {

    /**
     * The listener's own player; both the puppet checks and the menu resync read it.
     */
    @Shadow public ServerPlayer player;

    /**
     * The two conditions are ORed, so a hidden-owner tag alone is enough to block, even once the
     * avatar is no longer active.
     */
    @Unique
    private void ixnetix$protectBorrowedItems(CallbackInfo callback) {
        if (CloverPuppetAvatar.active(this.player)
                || this.player.getPersistentData()
                .hasUUID("ixnetix_puppet_hidden_owner")) {
            /* Resync the client's view of the menu before refusing the packet. */
            this.player.containerMenu.sendAllDataToRemote();
            // Cancelling at the head keeps vanilla from applying the packet at all, so the server
            // inventory stays unchanged.
            callback.cancel();
        }
    }

    /**
     * Only the two drop actions are filtered; digging, hand swaps and every other player action go
     * on to vanilla untouched.
     */
    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void ixnetix$protectHotbar(ServerboundPlayerActionPacket packet, CallbackInfo callback) {
        ServerboundPlayerActionPacket.Action action = packet.getAction();
        // This returns before the thread hop, so unrelated actions keep vanilla's own thread
        // handling.
        if (action != ServerboundPlayerActionPacket.Action.DROP_ITEM
                && action != ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) return;

        // In vanilla this call re-queues the packet on the server thread and aborts a
        // network-thread call. The check below therefore only runs on the server thread.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl)(Object)this,
                this.player.serverLevel());
        ixnetix$protectBorrowedItems(callback);
    }

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void ixnetix$protectInventory(ServerboundContainerClickPacket packet, CallbackInfo callback) {
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl)(Object)this,
                this.player.serverLevel());
        ixnetix$protectBorrowedItems(callback);
    }

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void ixnetix$protectCreativeInventory(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo callback) {
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl)(Object)this,
                this.player.serverLevel());
        ixnetix$protectBorrowedItems(callback);
    }
}
