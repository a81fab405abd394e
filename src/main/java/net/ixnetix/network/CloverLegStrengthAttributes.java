/*
 * Adds or removes three transient leg-strength modifiers on a player. Each is keyed by a fixed id,
 * so repeated apply calls replace the earlier values instead of stacking.
 */
package net.ixnetix.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CloverLegStrengthAttributes {
	private static final ResourceLocation SPEED = ResourceLocation.parse("ixnetix:leg_strength_speed");
	private static final ResourceLocation JUMP = ResourceLocation.parse("ixnetix:leg_strength_jump");
	private static final ResourceLocation FALL = ResourceLocation.parse("ixnetix:leg_strength_safe_fall");

	/**
	 * Amounts scale linearly with level. Speed level 2 multiplies total movement speed by 1.4.
	 * Jump level 2 adds 2 blocks of safe fall distance and 0.2 jump strength.
	 */
	public static void apply(ServerPlayer player, int speedLevel, int jumpLevel) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
		// Any attribute the player lacks is skipped.
		if (speed != null) {
			speed.addOrUpdateTransientModifier(new AttributeModifier(SPEED, 0.2 * speedLevel,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		AttributeInstance fall = player.getAttribute(Attributes.SAFE_FALL_DISTANCE);
		if (fall != null) {
			fall.addOrUpdateTransientModifier(new AttributeModifier(FALL, jumpLevel, AttributeModifier.Operation.ADD_VALUE));
		}
		if (jump != null) {
			jump.addOrUpdateTransientModifier(new AttributeModifier(JUMP, 0.1 * jumpLevel, AttributeModifier.Operation.ADD_VALUE));
		}
	}

	/**
	 * Needed to clear the modifiers, because apply at level 0 leaves them present with a zero
	 * amount.
	 */
	public static void remove(ServerPlayer player) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
		AttributeInstance fall = player.getAttribute(Attributes.SAFE_FALL_DISTANCE);
		if (fall != null) {
			fall.removeModifier(FALL);
		}
		if (speed != null) {
			speed.removeModifier(SPEED);
		}
		if (jump != null) {
			jump.removeModifier(JUMP);
		}
	}

	private CloverLegStrengthAttributes() {
	}
}
