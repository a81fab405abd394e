/*
 * One head injector is shared by six player packet handlers. It lets each packet through on the
 * network thread. On the server thread it sends a restraint correction to a blocked player and
 * cancels the handler.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverRestraintCorrection;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refuses movement, use, interaction and action packets from a restrained
 * player on the server thread and sends a correction instead.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class RestrainedPlayerPacketMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = {"handleMovePlayer", "handleMoveVehicle",
                      "handleUseItem", "handleUseItemOn", "handleInteract",
                      "handlePlayerAction"},
            at = @At("HEAD"), cancellable = true)
    private void ixnetix$restrained(CallbackInfo ci) {
        // Vanilla handlers move themselves onto the server thread and start again from the top, so
        // this injector runs a second time there. The gate is only consulted on that second pass.
        if (this.player.server.isSameThread()
                && CloverRestraintGate.blocked(this.player)) {
            // The correction is sent before cancelling, so the client still hears back even though
            // its packet is dropped.
            CloverRestraintCorrection.correct(this.player);
            ci.cancel();
        }
    }
}
