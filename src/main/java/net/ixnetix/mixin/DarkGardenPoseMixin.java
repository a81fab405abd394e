package net.ixnetix.mixin;

import net.ixnetix.client.CloverDarkGardenClient;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Overrides the player model pose with a fixed hand-to-floor stance while the player is casting Dark Garden.
 */
@Mixin(PlayerModel.class)
public abstract class DarkGardenPoseMixin {
	/**
	 * Runs at TAIL so these angles, in radians, overwrite the vanilla walk and swing pose on every
	 * frame the player is casting.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void ixnetix$floorHand(LivingEntity entity, float walk, float walkAmount, float age, float yaw, float pitch, CallbackInfo ci) {
		if (!CloverDarkGardenClient.casting(entity.getUUID())) return;
		PlayerModel<?> model = (PlayerModel<?>) (Object) this;
		model.body.xRot = .65F;
		model.rightArm.xRot = -.55F;
		model.rightArm.zRot = -.12F;
		model.leftArm.xRot = -1.1F;
		model.rightLeg.xRot = -.55F;
		model.leftLeg.xRot = -.55F;
		// The sleeves, pants and jacket are copied after the limbs are set. Otherwise these outer layers
		// keep the vanilla pose and separate from the body.
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftSleeve.copyFrom(model.leftArm);
		model.rightPants.copyFrom(model.rightLeg);
		model.leftPants.copyFrom(model.leftLeg);
		model.jacket.copyFrom(model.body);
	}
}
