/*
 * Tunes the spade combat goal for this boss with a farther range band, an earlier escape, and
 * priority for spells 4, 2 and 7 while shared charges remain.
 */
package net.ixnetix.entity;

import net.ixnetix.network.CloverReflectRefrain;
import net.minecraft.world.entity.LivingEntity;

public final class GaucheFinalCombatGoal extends GaucheSpadeCombatGoal {
	private final GaucheFinalArcEntity finalGauche;

	public GaucheFinalCombatGoal(GaucheFinalArcEntity gauche) {
		super(gauche);
		this.finalGauche = gauche;
	}

	@Override
	protected double minimumRange() {
		return 16D;
	}

	@Override
	protected double maximumRange() {
		return 26D;
	}

	@Override
	protected boolean shouldEscape(double distance, LivingEntity target) {
		// Distances are squared. The goal escapes under 5 blocks, or under 8 when the target's
		// velocity points toward this entity (an unnormalized dot product above 0.02) or this
		// entity was just hurt.
		return distance < 25D || (distance < 64D && (target.getDeltaMovement().dot(this.g.position().subtract(target.position())) > 0.02D
				|| this.g.hurtTime > 0));
	}

	@Override
	protected int tacticalSpell(LivingEntity target) {
		// Skipped when a combo is ready, because a tactical pick would otherwise outrank the base
		// goal's combo check for spell 0.
		if (this.finalGauche.sharedCharges() > 0 && !this.g.comboReady()) {
			if (this.g.realDouble() != null && this.g.realDouble().emerged()
					&& CloverReflectRefrain.prepare(this.g, false, true))
				return 4;
			if (CloverReflectRefrain.prepare(this.g, false))
				return 2;
			if (this.g.distanceToSqr(target) > 100D)
				return 7;
		}
		// Spell 0 counters a target that is using an item, casting or acting; -1 defers to the
		// base priority.
		if (target.isUsingItem() || target instanceof GaucheAdlaiEntity n && n.casting()
				|| target instanceof NozelSilvaEntity n1 && n1.combatAction() > 0)
			return 0;
		return -1;
	}
}
