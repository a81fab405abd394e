/*
 * Guards the server's creative-slot packet handler. When the targeted inventory-menu slot is an
 * armor slot holding transformation armor, the packet is dropped and the full menu is resent to
 * the client.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops creative inventory from replacing or forcibly emptying locked transformation armor. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class TransformationCreativeArmorMixin {
    /**
     * Shadow of the handler's player, whose inventory menu is checked.
     */
    @Shadow public ServerPlayer player;

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void ixnetix$keepTransformationEquipped(
            ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        // Off the server thread, this call reschedules the handler on the server thread and aborts
        // the current call. The inventory is therefore only read on the main thread.
        PacketUtils.ensureRunningOnSameThread(
                packet, (ServerGamePacketListenerImpl) (Object) this, this.player.serverLevel());
        int slot = packet.slotNum();
        // Slots 5 to 8 of the inventory menu are the armor slots.
        if (slot >= 5 && slot <= 8 && CloverTransformationServerHandler.isTransformationArmor(
                this.player.inventoryMenu.getSlot(slot).getItem())) {
            // Resending all menu data overwrites the change the client already made locally, so
            // its view matches the armor still worn.
            this.player.inventoryMenu.sendAllDataToRemote();
            ci.cancel();
        }
    }
}
