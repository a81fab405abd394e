/*
 * Turns a spell's mana cost and cast ticks into a Slowness effect on the caster; slownessLevel
 * repeats apply's tier logic without touching any entity.
 */
package net.ixnetix.magic;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Slows a caster according to the spell's mana cost and cast time. */
public final class CloverSpellCastingSlowdown {
	private CloverSpellCastingSlowdown() {}

	public static void apply(LivingEntity caster, int manaCost, int castTicks) {
		if (caster == null || !caster.isAlive()) return;
		int cost = manaCost <= 100 ? 1 : manaCost <= 350 ? 2 : manaCost <= 750 ? 3 : manaCost <= 1200 ? 4 : 5;
		int cast = castTicks <= 10 ? 1 : castTicks <= 20 ? 2 : castTicks <= 30 ? 3 : castTicks <= 50 ? 4 : 5;
		// The worse of the two tiers wins: mana 400 (tier 3) with 15 ticks (tier 2) gives level 3,
		// which is added as amplifier 2.
		int level = Math.max(cost, cast);
		// The effect lasts the cast time plus 6 ticks, kept within 8 to 120; zero or negative cast
		// ticks count as 1.
		int duration = Math.max(8, Math.min(120, Math.max(1, castTicks) + 6));
		caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, level - 1, false, false, true));
	}

	public static int slownessLevel(int manaCost, int castTicks) {
		int cost = manaCost <= 100 ? 1 : manaCost <= 350 ? 2 : manaCost <= 750 ? 3 : manaCost <= 1200 ? 4 : 5;
		int cast = castTicks <= 10 ? 1 : castTicks <= 20 ? 2 : castTicks <= 30 ? 3 : castTicks <= 50 ? 4 : 5;
		return Math.max(cost, cast);
	}
}
