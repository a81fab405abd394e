/*
 * Replaces how DemonSlayerEntityEntity places its passengers, giving each one a fixed seat.
 */
package net.ixnetix.mixin;

import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DemonSlayerEntityEntity.class)
public abstract class DemonSlayerEntityMixin {
	@Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
	private void ixnetix$useStableStandingSeat(Entity passenger, CallbackInfoReturnable<Vec3> cir) {
		Entity sword = (Entity) (Object) this;
		// Setting the value at HEAD skips the original method, so every passenger sits 0.74 blocks
		// above the entity's position, whatever its rotation or the passenger's size.
		cir.setReturnValue(sword.position().add(0.0, 0.74, 0.0));
	}
}
