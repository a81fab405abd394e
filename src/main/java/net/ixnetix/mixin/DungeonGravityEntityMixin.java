/*
 * While SixSurfaceGravity.active holds for an entity, these Entity hooks zero vanilla gravity and
 * take the bounding box, view vector, eye position and eye height from SixSurfaceGravity helpers
 * keyed on the entity's down direction. The on-ground flag is recomputed along that direction,
 * using the movement vector captured at the start of the same move call. Fall damage is skipped
 * when either SixSurfaceGravity.active or DungeonGravity.inverted holds. The paired
 * refreshDimensions hooks must run head then return, so that a resize keeps the feet point fixed
 * rather than the box center.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.DungeonGravity;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class DungeonGravityEntityMixin {
    /**
     * The double cast through Object is needed because the mixin class is not statically an
     * Entity, though at runtime it is the entity itself.
     */
    @Unique private Entity ixnetix$self() { return (Entity) (Object) this; }
    @Inject(method = "getGravity", at = @At("RETURN"), cancellable = true)
    private void gravity(CallbackInfoReturnable<Double> c) {
        // Applied at RETURN, so only active entities get 0 and every other entity keeps vanilla's
        // computed gravity.
        if (SixSurfaceGravity.active(ixnetix$self())) c.setReturnValue(0.0D);
    }
    @Inject(method = "makeBoundingBox", at = @At("RETURN"), cancellable = true)
    private void box(CallbackInfoReturnable<AABB> c) {
        Entity e = ixnetix$self();
        // The box is rebuilt around the current center and shaped by the down direction, replacing
        // vanilla's upright box.
        if (SixSurfaceGravity.active(e)) c.setReturnValue(SixSurfaceGravity.box(e, SixSurfaceGravity.down(e), SixSurfaceGravity.center(e)));
    }
    @Inject(method = "calculateViewVector", at = @At("RETURN"), cancellable = true)
    private void view(float pitch, float yaw, CallbackInfoReturnable<net.minecraft.world.phys.Vec3> c) {
        Entity e = ixnetix$self();
        // Vanilla's pitch/yaw result is passed through SixSurfaceGravity.world with the down
        // direction, so the same angles point along the entity's own frame.
        if (SixSurfaceGravity.active(e)) c.setReturnValue(SixSurfaceGravity.world(SixSurfaceGravity.down(e), c.getReturnValue()));
    }
    /**
     * HEAD cancel skips vanilla entirely; this no-argument form uses partial 1F, the current
     * tick's position.
     */
    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void eyes(CallbackInfoReturnable<net.minecraft.world.phys.Vec3> c) { if (SixSurfaceGravity.active(ixnetix$self())) c.setReturnValue(SixSurfaceGravity.eye(ixnetix$self(), 1F)); }
    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void eyesPartial(float partial, CallbackInfoReturnable<net.minecraft.world.phys.Vec3> c) { if (SixSurfaceGravity.active(ixnetix$self())) c.setReturnValue(SixSurfaceGravity.eye(ixnetix$self(), partial)); }
    /**
     * Written at the start of each move call and read by ground() later in that call; it holds the
     * requested movement, not the post-collision result.
     */
    @Unique private Vec3 ixnetix$motion = Vec3.ZERO;
    @Unique private Vec3 ixnetix$oldFeet;
    /**
     * Down direction captured in beforeSize, so afterSize measures back along the same direction
     * it used.
     */
    @Unique private Direction ixnetix$sizeDown;

    @Inject(method = "move", at = @At("HEAD"))
    private void movement(MoverType type, Vec3 v, CallbackInfo c) { ixnetix$motion = v; }

    /**
     * Index 0 replaces the on-ground boolean that move passes to setOnGroundWithMovement.
     */
    @ModifyArg(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setOnGroundWithMovement(ZLnet/minecraft/world/phys/Vec3;)V"), index = 0)
    private boolean ground(boolean original) {
        Entity e = ixnetix$self();
        if (!SixSurfaceGravity.active(e)) return original;
        Vec3 down = SixSurfaceGravity.vector(SixSurfaceGravity.down(e));
        // Grounded only if the motion is not moving away from the down surface and a box nudged
        // 0.04 along down hits something. With down (0,-1,0) and motion y = -0.2, the dot is 0.2,
        // so the probe decides; motion y = +0.05 gives -0.05 and the entity is airborne even while
        // touching. The -0.001 tolerance absorbs rounding.
        return ixnetix$motion.dot(down) >= -0.001D && !e.level().noCollision(e, e.getBoundingBox().move(down.scale(0.04D)));
    }

    @Inject(method = "checkFallDamage", at = @At("HEAD"), cancellable = true)
    private void fall(double y, boolean ground, BlockState state, BlockPos pos, CallbackInfo c) {
        // Zeroing fallDistance stops it building up for later; cancel skips vanilla fall handling.
        if (DungeonGravity.inverted(ixnetix$self()) || SixSurfaceGravity.active(ixnetix$self())) { ixnetix$self().fallDistance = 0F; c.cancel(); }
    }
    @Inject(method = "getEyeY", at = @At("RETURN"), cancellable = true)
    private void eyeY(CallbackInfoReturnable<Double> c) { if (SixSurfaceGravity.active(ixnetix$self())) c.setReturnValue(SixSurfaceGravity.eye(ixnetix$self(), 1F).y); }

    @Inject(method = "refreshDimensions", at = @At("HEAD"))
    private void beforeSize(CallbackInfo c) {
        // Cleared first so a value from an earlier call can never make afterSize move an inactive
        // entity.
        Entity e = ixnetix$self(); ixnetix$oldFeet = null;
        if (!SixSurfaceGravity.active(e)) return;
        ixnetix$sizeDown = SixSurfaceGravity.down(e);
        // Feet = center + down * half height; center y 10, height 1.8, down (0,-1,0) gives feet y
        // 9.1.
        ixnetix$oldFeet = SixSurfaceGravity.center(e).add(SixSurfaceGravity.vector(ixnetix$sizeDown).scale(e.getBbHeight() / 2D));
    }
    @Inject(method = "refreshDimensions", at = @At("RETURN"))
    private void afterSize(CallbackInfo c) {
        if (ixnetix$oldFeet == null) return;
        Entity e = ixnetix$self();
        // The new center is measured back from the old feet by the new half height; a new height
        // of 0.6 gives 9.1 + 0.3 = 9.4.
        Vec3 center = ixnetix$oldFeet.subtract(SixSurfaceGravity.vector(ixnetix$sizeDown).scale(e.getBbHeight() / 2D));
        SixSurfaceGravity.resizeAt(e, center);
        // Reset so the next afterSize acts only if its own beforeSize set a value.
        ixnetix$oldFeet = null;
    }
}
