/*
 * Runs a timed speed boost kept in the player's persistent data. start sets a 100-tick counter and
 * adds a transient movement-speed modifier. Each tick call lowers the counter and cancels the
 * boost when it runs out, when canStart no longer holds or when the power lock is active. cancel
 * deletes the counter and the modifier, and tick relies on a caller invoking it once per server
 * tick.
 */
package net.ixnetix.network;

import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CloverFlashStep {
	/**
	 * All three are plain numbers; the two tick counts are 30 and 5 seconds at twenty ticks per
	 * second.
	 */
	public static final int COOLDOWN_TICKS = 600, DURATION_TICKS = 100, BASE_COST = 20;
	private static final String TICKS = "ixnetix_flash_step_ticks";
	private static final ResourceLocation SPEED = ResourceLocation.parse("ixnetix:flash_step_speed");

	public static boolean canStart(ServerPlayer p) {
		return p.isAlive() && !p.isPassenger() && !p.isSleeping() && !p.isFallFlying() && !p.getAbilities().flying
				&& !CloverBlackHoleServerHandler.isFrozen(p);
	}

	public static void start(ServerPlayer p) {
		p.getPersistentData().putInt(TICKS, DURATION_TICKS);
		AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.addOrUpdateTransientModifier(new AttributeModifier(SPEED, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	public static void tick(ServerPlayer p) {
		CompoundTag data = p.getPersistentData();
		// A missing counter means no boost is running.
		if (!data.contains(TICKS))
			return;
		int remaining = data.getInt(TICKS) - 1;
		// A boost started with 100 ends on the hundredth tick call, when remaining reaches 0.
		if (remaining <= 0 || !canStart(p) || LiebePowerLock.active(p)) {
			cancel(p);
			return;
		}
		data.putInt(TICKS, remaining);
		// Clouds appear every fourth tick and only while moving horizontally faster than about
		// 0.032 blocks per tick (squared speed above 0.001).
		if (p.tickCount % 4 == 0 && p.getDeltaMovement().horizontalDistanceSqr() > .001)
			p.serverLevel().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + .15, p.getZ(), 2, .18, .04, .18, .015);
	}

	public static void cancel(ServerPlayer p) {
		CompoundTag data = p.getPersistentData();
		data.remove(TICKS);
		data.remove("ixnetix_flash_step_x");
		data.remove("ixnetix_flash_step_z");
		AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.removeModifier(SPEED);
	}

	private CloverFlashStep() {
	}
}
