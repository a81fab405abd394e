/*
 * While six-surface gravity is active for a mob, this replaces the movement test in
 * BodyRotationControl. The mob's movement since the last tick is converted into its gravity-local
 * frame, and it counts as moving only if the horizontal part exceeds a tiny threshold.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BodyRotationControl.class)
public abstract class DungeonGravityBodyMixin {
	@Shadow @Final private Mob mob;

	@Inject(method = "isMoving", at = @At("HEAD"), cancellable = true)
	private void moving(CallbackInfoReturnable<Boolean> callback) {
		// Horizontal distance is measured in the local frame, so motion along the current gravity
		// axis does not count as moving.
		if (SixSurfaceGravity.active(mob))
			callback.setReturnValue(SixSurfaceGravity.toLocal(mob,
					mob.position().subtract(mob.xo, mob.yo, mob.zo))
					.horizontalDistanceSqr() > 2.5000003E-7);
	}
}
