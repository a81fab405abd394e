/*
 * While the mob is active, Mob.lookAt is replaced: yaw and pitch toward the target's eye are
 * computed in the mob's local frame, and each rotation moves at most the given speed per call.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class DungeonGravityMobMixin {
    @Inject(method = "lookAt", at = @At("HEAD"), cancellable = true)
    private void look(Entity target, float yawSpeed, float pitchSpeed, CallbackInfo c) {
        Mob mob = (Mob)(Object)this; if (!SixSurfaceGravity.active(mob)) return;
        Vec3 v = SixSurfaceGravity.toLocal(mob, target.getEyePosition().subtract(mob.getEyePosition()));
        float yaw = (float)Math.toDegrees(Math.atan2(-v.x, v.z));
        float pitch = (float)-Math.toDegrees(Math.atan2(v.y, v.horizontalDistance()));
        // wrapDegrees picks the shorter turn: at yaw 170 aiming at -170 the gap wraps to 20, and a
        // speed of 10 moves it to 180.
        mob.setYRot(mob.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - mob.getYRot()), -yawSpeed, yawSpeed));
        mob.setXRot(mob.getXRot() + Mth.clamp(Mth.wrapDegrees(pitch - mob.getXRot()), -pitchSpeed, pitchSpeed));
        c.cancel();
    }
}
