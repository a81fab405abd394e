/*
 * Pins an entity's look direction and reported pose while it has a stasis frame. Entities without
 * a frame keep the vanilla behaviour.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverStasisPose;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class StasisEntityPoseMixin {
    /**
     * Cancelling turn drops incoming yaw and pitch changes, so the view stays where it was when
     * frozen.
     */
    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void ixnetix$holdLook(double yaw, double pitch, CallbackInfo ci) {
        if (CloverStasisPose.get((Entity) (Object) this) != null) {
            ci.cancel();
        }
    }

    /**
     * Callers of getPose see the pose saved in the frame, not the live pose, for as long as the
     * frame exists.
     */
    @Inject(method = "getPose", at = @At("HEAD"), cancellable = true)
    private void ixnetix$frozenPose(CallbackInfoReturnable<Pose> ci) {
        CloverStasisPose.Frame frame = CloverStasisPose.get((Entity) (Object) this);
        if (frame != null) {
            ci.setReturnValue(frame.pose());
        }
    }
}
