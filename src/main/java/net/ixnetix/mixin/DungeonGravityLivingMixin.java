/*
 * While SixSurfaceGravity.active holds, LivingEntity movement hands travel to
 * SixSurfaceGravity.travel, and jumps go through SixSurfaceGravity.jump. Step-up height becomes
 * zero, and body yaw and walk animation come from each tick's displacement, converted into the
 * entity's local frame by toLocal.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class DungeonGravityLivingMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void surfaceTravel(Vec3 v, CallbackInfo c) { if (SixSurfaceGravity.travel((LivingEntity)(Object)this, v)) c.cancel(); }
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void surfaceJump(CallbackInfo c) {
        LivingEntity e = (LivingEntity)(Object)this;
        // The NeoForge living-jump hook is fired by hand so its listeners still see the custom
        // jump.
        if (SixSurfaceGravity.active(e)) { SixSurfaceGravity.jump(e); CommonHooks.onLivingJump(e); c.cancel(); }
    }
    @Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
    private void step(CallbackInfoReturnable<Float> c) { if (SixSurfaceGravity.active((LivingEntity)(Object)this)) c.setReturnValue(0F); }
    @ModifyVariable(method = "tickHeadTurn", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float bodyFrame(float yaw) {
        LivingEntity e = (LivingEntity)(Object)this; if (!SixSurfaceGravity.active(e)) return yaw;
        // Position change since last tick, expressed in the local frame, so "horizontal" means
        // along the entity's own floor.
        Vec3 v = SixSurfaceGravity.toLocal(e, e.position().subtract(e.xo, e.yo, e.zo));
        // While an attack swing is playing, the body follows the head yaw.
        if (e.attackAnim > 0F) return e.getYRot();
        // Below 0.05 blocks per tick of local horizontal movement (0.0025 squared), the body keeps
        // its current yaw.
        if (v.horizontalDistanceSqr() < 0.0025D) return e.yBodyRot;
        float angle = (float)Math.toDegrees(Math.atan2(-v.x, v.z));
        // Backward walking: with yaw 0 and a heading of 180, the 180-degree gap exceeds 95, so the
        // angle becomes 360 and the body keeps facing forward.
        if (Math.abs(Mth.wrapDegrees(e.getYRot() - angle)) > 95F) angle += 180F;
        return angle;
    }
    @Inject(method = "calculateEntityAnimation", at = @At("HEAD"), cancellable = true)
    private void walking(boolean includeY, CallbackInfo c) {
        LivingEntity e = (LivingEntity)(Object)this; if (!SixSurfaceGravity.active(e)) return;
        Vec3 v = SixSurfaceGravity.toLocal(e, e.position().subtract(e.xo, e.yo, e.zo));
        // Speed is scaled by 4 and capped at 1, so 0.1 blocks per tick animates at 0.4 and 0.3
        // saturates at 1.
        e.walkAnimation.update((float)Math.min(v.horizontalDistance() * 4D, 1D), 0.4F); c.cancel();
    }
}
