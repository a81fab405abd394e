/*
 * Replaces how SwiftWhiteHawkEntity places its passengers, giving each one a fixed seat on its
 * body.
 */
package net.ixnetix.mixin;

import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SwiftWhiteHawkEntity.class)
public abstract class SwiftWhiteHawkEntityMixin {
	@Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
	private void ixnetix$seatRiderOnHawkBody(Entity passenger, CallbackInfoReturnable<Vec3> cir) {
		Entity hawk = (Entity) (Object) this;
		// Setting the value at HEAD skips the original method, so every passenger sits 0.34 blocks
		// above the hawk's position, whatever its rotation or the passenger's size.
		cir.setReturnValue(hawk.position().add(0.0, 0.34, 0.0));
	}
}
