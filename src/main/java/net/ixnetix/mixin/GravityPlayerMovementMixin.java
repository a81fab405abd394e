/*
 * Routes player travel through SixSurfaceGravity and recomputes whether a pose fits, measured
 * along the player's own gravity axis. Travel is cancelled only when SixSurfaceGravity.travel
 * returns true, so it decides case by case whether vanilla travel still runs. While gravity is
 * active the pose-fit check replaces vanilla's entirely.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Six-surface player movement and pose collision. */
@Mixin(Player.class)
public abstract class GravityPlayerMovementMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void travel(Vec3 v, CallbackInfo c) { if (SixSurfaceGravity.travel((Player)(Object)this, v)) c.cancel(); }

    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
    private void pose(Pose pose, CallbackInfoReturnable<Boolean> c) {
        Player p = (Player) (Object)this;
        if (!SixSurfaceGravity.active(p)) return;
        EntityDimensions size = p.getDimensions(pose);
        Direction down = SixSurfaceGravity.down(p);
        // Shifts the center toward the down side by half the height change so the candidate box
        // rests on the same floor as the current one; e.g. going from height 1.8 to 0.6 moves the
        // center by 0.6 times vector(down).
        Vec3 center = SixSurfaceGravity.center(p).add(SixSurfaceGravity.vector(down).scale((p.getBbHeight() - size.height()) / 2f));
        double h = size.height(), w = size.width();
        // The height goes on the gravity axis and the width on the other two, so gravity along X
        // gives a box of h by w by w.
        AABB box = AABB.ofSize(center, down.getAxis() == Direction.Axis.X ? h : w, down.getAxis() == Direction.Axis.Y ? h : w, down.getAxis() == Direction.Axis.Z ? h : w);
        // Shrinking by 1.0E-7 keeps a box that is exactly flush with blocks from counting as a
        // collision.
        c.setReturnValue(p.level().noCollision(p, box.deflate(1.0E-7)));
    }
}
