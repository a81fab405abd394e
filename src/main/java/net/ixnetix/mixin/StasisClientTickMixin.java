/*
 * Skips client-side ticking of any entity, ridden or not, that has a stasis frame. While the frame
 * exists, such entities stop advancing on the client, and everything else ticks as usual.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverStasisPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class StasisClientTickMixin {
    /**
     * Covers entities that are not riding anything.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void ixnetix$freezeClock(Entity entity, CallbackInfo ci) {
        if (CloverStasisPose.get(entity) != null) {
            ci.cancel();
        }
    }

    /**
     * The passenger is checked on its own, so a frozen rider stays still even while its vehicle
     * keeps ticking.
     */
    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void ixnetix$freezePassenger(Entity vehicle, Entity passenger, CallbackInfo ci) {
        if (CloverStasisPose.get(passenger) != null) {
            ci.cancel();
        }
    }
}
