/*
 * Freezes elytra-flight state for living entities with a stasis frame. The flying flag and the
 * flight tick count are read from the frame, and the per-tick update that would change them is
 * skipped.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverStasisPose;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class StasisLivingPoseMixin {
    /**
     * Returns the frame's flying flag even if the entity's real flag differs.
     */
    @Inject(method = "isFallFlying", at = @At("HEAD"), cancellable = true)
    private void ixnetix$frozenFlight(CallbackInfoReturnable<Boolean> ci) {
        CloverStasisPose.Frame frame = CloverStasisPose.get((LivingEntity) (Object) this);
        if (frame != null) {
            ci.setReturnValue(frame.flying());
        }
    }

    /**
     * Returning the saved count keeps anything that grows with flight ticks, such as the gliding
     * animation, at its frozen value.
     */
    @Inject(method = "getFallFlyingTicks", at = @At("HEAD"), cancellable = true)
    private void ixnetix$frozenFlightTicks(CallbackInfoReturnable<Integer> ci) {
        CloverStasisPose.Frame frame = CloverStasisPose.get((LivingEntity) (Object) this);
        if (frame != null) {
            ci.setReturnValue(frame.flightTicks());
        }
    }

    /**
     * Skipping the update stops the real flying state from being changed while frozen, so it
     * matches the frame once stasis ends.
     */
    @Inject(method = "updateFallFlying", at = @At("HEAD"), cancellable = true)
    private void ixnetix$holdFlight(CallbackInfo ci) {
        if (CloverStasisPose.get((LivingEntity) (Object) this) != null) {
            ci.cancel();
        }
    }
}
