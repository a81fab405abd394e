package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Spiral flame spell of fire magic, with a stronger two-handed variant. */
public final class CloverSpiralFlame {
	static final String MAGIC = "fire_leopold";
	public static final int SINGLE = 5, TWIN = 6;
	/**
	 * Holding for 20 ticks or more selects the twin variant.
	 */
	private static final int TWO_HAND_TICKS = 20;

	private CloverSpiralFlame() {}

	public static boolean matches(int magic, int spell) {
		// Only spell slot 0 of this magic counts.
		return spell == 0 && MAGIC.equals(CloverMagicData.magicId(magic));
	}

	/** Flame radius growing with distance, capped per variant. */
	public static double radius(double distance, float scale, boolean twin) {
		// At scale 1 and distance 10, single gives min(0.85, 1.23) = 0.85 and twin gives min(1.55,
		// 1.73) = 1.55. At distance 0 both give 0.13 × scale.
		return Math.min(twin ? 1.55 : 0.85, 0.13 + distance / scale * (twin ? 0.16 : 0.11)) * scale;
	}

	public static void windup(LivingEntity caster, int ticks, double output, int heldTicks) {
		CloverLampOfAvior.windup(caster, ticks, output, heldTicks >= TWO_HAND_TICKS ? TWIN : SINGLE);
	}

	public static void cast(LivingEntity caster, float power, double output, int heldTicks) {
		// Runs only server-side, and only when a barrier check passes.
		if (!(caster.level() instanceof ServerLevel level)
				|| !CloverBarrierCaster.present(caster, level)) return;
		boolean twin = heldTicks >= TWO_HAND_TICKS;
		CloverRuneSpell runes = new CloverRuneSpell(caster);
		float scale = CloverLampOfAvior.scale(output) * runes.scale();
		double range = runes.range((twin ? 24 : 18) * CloverLampOfAvior.scale(output));
		Vec3 eye = caster.getEyePosition(), look = caster.getLookAngle();
		Vec3 palm = twin ? eye.add(look.scale(0.83 * caster.getScale())).add(0, -0.27 * caster.getScale(), 0)
				: CloverLampOfAvior.castingHand(caster, eye, look, caster.getYRot());
		// Clipping from the eyes to the palm keeps the origin out of walls. The lerp pulls it 1.5%
		// back toward the eyes.
		Vec3 from = CloverLampOfAvior.clip(level, caster, eye, palm).getLocation().lerp(eye, 0.015);
		Vec3 aim = CloverLampOfAvior.aimPoint(level, caster, range).subtract(from);
		CloverManaZoneProjectilePlacement zone = CloverZoneCasting.placement(caster, radius(0, scale, twin));
		// The aim point is used only if it lies more than 0.1 blocks ahead along the look
		// direction. Otherwise the look direction is used.
		Vec3 direction = zone.directionOr(aim.dot(look) > 0.1 ? aim : look).normalize();
		from = zone.originOr(from);
		level.playSound(null, from.x, from.y, from.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
				twin ? 1.1F : 0.75F, twin ? 0.72F : 1.12F);
		// Damage is power × 19 for twin or power × 14 for single.
		CloverFlameStream.fire(level, caster, from, direction, scale, range,
				power * (twin ? 19 : 14), CloverSpellBudget.current(), twin ? TWIN : SINGLE, true);
	}
}
