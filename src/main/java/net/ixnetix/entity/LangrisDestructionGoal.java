/*
 * Drives a LangrisSpadeRaidEntity's ranged destruction cast: it charges for 30 ticks, then fires
 * CloverSpatialErasure.destruction at the target and spends 450 mana, followed by a 180-tick
 * cooldown. The goal holds the move and look flags and ticks every tick. canContinueToUse rechecks
 * every start condition, so losing sight, range, mana or the target mid-charge calls stop, which
 * clears the charge and retries after 20 ticks.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSpatialErasure;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

final class LangrisDestructionGoal extends Goal {
	private final LangrisSpadeRaidEntity langris;
	private LivingEntity target;
	private int nextCast = 50;
	private int charge;

	LangrisDestructionGoal(LangrisSpadeRaidEntity langris) {
		this.langris = langris;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		LivingEntity foe = langris.getTarget();
		// Range is 5 to 36 blocks, compared as squares 25 and 1296; the first cast comes no
		// earlier than tick 50.
		return langris.tickCount >= nextCast
				&& CloverCharacterCombat.valid(langris, foe) && !langris.isAlliedTo(foe)
				&& langris.distanceToSqr(foe) >= 25 && langris.distanceToSqr(foe) <= 1296
				&& langris.mana() >= 450 && langris.hasLineOfSight(foe)
				&& !CloverRestraintGate.blocked(langris);
	}

	@Override
	public boolean canContinueToUse() {
		return target == langris.getTarget() && canUse();
	}

	@Override
	public void start() {
		target = langris.getTarget();
		langris.getNavigation().stop();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		langris.lookAt(target, 180, 90);
		if (charge % 10 == 0)
			langris.castPose();
		CloverSpatialErasure.chargeDestruction(langris, ++charge, 1);
		if (charge >= 30) {
			CloverSpatialErasure.destruction(langris, 1, 1,
					target.getBoundingBox().getCenter().subtract(langris.getEyePosition()));
			langris.spend(450);
			nextCast = langris.tickCount + 180;
			charge = 0;
		}
	}

	@Override
	public void stop() {
		if (charge > 0) {
			CloverSpatialErasure.clearDestruction(langris);
			nextCast = langris.tickCount + 20;
		}
		charge = 0;
		target = null;
	}
}
