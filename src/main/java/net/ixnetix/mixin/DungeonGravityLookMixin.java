/*
 * While the mob is active, LookControl aims in the mob's local frame. setLookAt stores the
 * target's eye position, and getXRotD and getYRotD derive pitch and yaw from that point's offset
 * from the mob's own eye, converted by toLocal.
 */
package net.ixnetix.mixin;

import java.util.Optional;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LookControl.class)
public abstract class DungeonGravityLookMixin {
    @Shadow @Final protected Mob mob;
    @Shadow protected double wantedX;
    @Shadow protected double wantedY;
    @Shadow protected double wantedZ;

    @Inject(method = "setLookAt(Lnet/minecraft/world/entity/Entity;FF)V", at = @At("TAIL"))
    private void targetEye(Entity target, float yaw, float pitch, CallbackInfo c) { if (SixSurfaceGravity.active(mob)) { Vec3 eye = target.getEyePosition(); wantedX = eye.x; wantedY = eye.y; wantedZ = eye.z; } }
    @Unique private Vec3 localAim() { return SixSurfaceGravity.toLocal(mob, new Vec3(wantedX, wantedY, wantedZ).subtract(mob.getEyePosition())); }

    @Inject(method = "getXRotD", at = @At("HEAD"), cancellable = true)
    private void pitch(CallbackInfoReturnable<Optional<Float>> c) {
        if (!SixSurfaceGravity.active(mob)) return;
        Vec3 v = localAim();
        // Upward is negative pitch: a local offset (0,1,1) gives atan2(1,1) = 45, returned as -45.
        c.setReturnValue(Optional.of((float)-Math.toDegrees(Math.atan2(v.y, v.horizontalDistance()))));
    }
    @Inject(method = "getYRotD", at = @At("HEAD"), cancellable = true)
    private void yaw(CallbackInfoReturnable<Optional<Float>> c) {
        if (!SixSurfaceGravity.active(mob)) return;
        Vec3 v = localAim();
        // A target within 0.001 blocks horizontally of straight up or down gives no yaw, since
        // atan2 has no stable heading there; otherwise (1,0,0) yields atan2(-1,0) = -90.
        c.setReturnValue(v.horizontalDistanceSqr() < 1.0E-6D ? Optional.empty() : Optional.of((float)Math.toDegrees(Math.atan2(-v.x, v.z))));
    }
}
