/*
 * Poses paired wing model parts with a sine flap whose speed and size depend on whether the entity
 * is airborne. union finds each part that has children named rightwing and leftwing and offsets
 * both wings from their initial poses, mirrored by side.
 */
package net.ixnetix.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CloverWingAnimator {
	public static boolean airborne(LivingEntity entity) {
		return entity.isFallFlying() || entity instanceof Player player && player.getAbilities().flying || !entity.onGround() && !entity.isInWater();
	}

	public static float flap(float ageInTicks, boolean airborne) {
		// Airborne wings flap at 0.4 radians per tick, about 15.7 ticks per beat, with amplitude
		// 0.24. Grounded wings idle at 0.12 with amplitude 0.045.
		return Mth.sin(ageInTicks * (airborne ? 0.4F : 0.12F)) * (airborne ? 0.24F : 0.045F);
	}

	public static void wing(ModelPart wing, float ageInTicks, boolean airborne, float side) {
		PartPose rest = wing.getInitialPose();
		float flap = flap(ageInTicks, airborne);
		wing.xRot = rest.xRot + (airborne ? 0.12F : 0.0F) + flap * 0.25F;
		wing.yRot = rest.yRot + side * flap;
		wing.zRot = rest.zRot + side * flap * 0.35F;
	}

	public static void union(ModelPart body, LivingEntity entity, float ageInTicks) {
		body.getAllParts().filter(part -> part.hasChild("rightwing") && part.hasChild("leftwing")).forEach(parent -> {
			wing(parent.getChild("rightwing"), ageInTicks, airborne(entity), 1.0F);
			wing(parent.getChild("leftwing"), ageInTicks, airborne(entity), -1.0F);
		});
	}
}
