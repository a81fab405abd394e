/*
 * Casts spell 1 of `fire_fuegoleon` as a roaring flame stream. It plays windup visuals with a
 * firecharge sound, then works out a scaled origin ahead of and beside the caster, clips it
 * against the world, and aims at the crosshair. Zone casting can override that origin and
 * direction before `CloverFlameStream` fires with damage scaled by the charge level.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CloverLeoRugiens {
	/**
	 * Visual id shared by `windup` and `CloverFlameStream.fire`.
	 */
	public static final int VISUAL = 4;
	public static final int AFTERGLOW = 20;

	private CloverLeoRugiens() {
	}

	public static boolean matches(int magicType, int spell) {
		return spell == 1
				&& "fire_fuegoleon".equals(CloverMagicData.magicId(magicType));
	}

	/**
	 * Offsets the origin 3.15 forward, 1.90 sideways (along the yaw + 90° direction) and 1.40 up,
	 * each multiplied by scale.
	 */
	public static Vec3 mouth(Vec3 rotated, Vec3 look, float yaw, float scale) {
		return rotated
				.add(look.scale(3.15 * scale))
				.add(Vec3.directionFromRotation(0.0F, yaw + 90.0F).scale(1.90 * scale))
				.add(0.0, 1.40 * scale, 0.0);
	}

	/**
	 * Stream width starts at 0.38 × scale and grows 0.148 per block, capped at 3.65 × scale. At
	 * scale 1, width is 1.86 at 10 blocks and hits the cap at about 22 blocks.
	 */
	public static double width(double distance, float scale) {
		return Math.min(3.65 * scale, 0.38 * scale + distance * 0.148);
	}

	public static void windup(LivingEntity caster, int held, double items) {
		CloverLampOfAvior.windup(caster, held, items, VISUAL);
		if (held > 0) {
			caster.level().playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE,
					SoundSource.PLAYERS, 1.0F, 0.68F);
		}
	}

	public static void cast(LivingEntity caster, float chargeLevel, double items) {
		// Returns silently on the client, or when `CloverBarrierCaster.present` rejects the
		// caster.
		if (!(caster.level() instanceof ServerLevel level) || !CloverBarrierCaster.present(caster, level)) {
			return;
		}
		CloverRuneSpell runes = new CloverRuneSpell(caster);
		float scale = CloverLampOfAvior.scale(items) * runes.scale();
		// Base reach is 24 × scale before the rune spell adjusts it. The aim point below looks 3
		// blocks further than that.
		double range = runes.range(24.0F * scale);
		Vec3 rotated = caster.getEyePosition();
		Vec3 look = caster.getLookAngle();
		Vec3 unsafe = mouth(rotated, look, caster.getYRot(), scale);
		Vec3 discharge = CloverLampOfAvior.clip(level, caster, rotated, unsafe).getLocation()
				.lerp(rotated, 0.015);
		var zone = CloverZoneCasting.placement(caster, width(0.0, scale));
		Vec3 aim = CloverLampOfAvior.aimPoint(level, caster, range + 3.0);
		Vec3 direction = aim.subtract(discharge);
		// The direction falls back to look when the aim point is behind the caster. Zone placement
		// then overrides the origin and direction, and the result is normalised only after that.
		if (direction.dot(look) < 0.1)
			direction = look;
		discharge = zone.originOr(discharge);
		direction = zone.directionOr(direction).normalize();
		level.playSound(null, discharge.x, discharge.y, discharge.z, SoundEvents.RAVAGER_ROAR,
				SoundSource.PLAYERS, 1.15F, 0.83F);
		CloverFlameStream.fire(level, caster, discharge, direction, scale, range,
				30.0F * chargeLevel, CloverSpellBudget.current(), VISUAL, true);
	}
}
