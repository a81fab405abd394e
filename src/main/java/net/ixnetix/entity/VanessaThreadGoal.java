/*
 * Drives the caster's combat while it holds a valid target, chasing the target until it is within
 * 17 blocks and in sight, then placing itself by whether the target is bound by the weave. Each
 * tick performs at most one action, checked in this order: an ongoing pull, a Rouge summon when an
 * ally is hurt, a puppet pull, a weave cast, and a melee swing. The caster's spend gates each
 * spell, and the cooldown stamps kept here space the spells apart.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverArrestingDarkWeave;
import net.ixnetix.network.CloverDancingDollPayload;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

final class VanessaThreadGoal extends Goal {
	private final VanessaEnotecaEntity vanessa;
	/**
	 * Tick stamps compared against the caster's tickCount: cooldowns for the weave and the pull,
	 * and the end of the current pull.
	 */
	private int nextWeb, nextDoll, pullUntil;
	private Vec3 destination;
	private LivingEntity puppet;

	VanessaThreadGoal(VanessaEnotecaEntity caster) {
		vanessa = caster;
		setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override public boolean canUse() { return CloverCharacterCombat.valid(vanessa, vanessa.getTarget()); }
	@Override public boolean requiresUpdateEveryTick() { return true; }

	@Override public void stop() {
		puppet = null;
		vanessa.getNavigation().stop();
		CloverArrestingDarkWeave.stop(vanessa);
	}

	@Override public void tick() {
		LivingEntity enemy = vanessa.getTarget();
		if (enemy == null || CloverRestraintGate.blocked(vanessa))
			return;
		int now = vanessa.tickCount;
		vanessa.getLookControl().setLookAt(enemy, 45f, 45f);
		double range = vanessa.distanceTo(enemy);
		// Losing sight or drifting past 17 blocks cancels any pull in progress and switches to
		// pathing.
		if (!vanessa.hasLineOfSight(enemy) || range > 17) {
			puppet = null;
			vanessa.getNavigation().moveTo(enemy, 1.1);
			return;
		}
		boolean bound = CloverArrestingDarkWeave.bound(enemy);
		// A bound enemy is approached, re-pathing every 6 ticks; a free one closer than 6 blocks
		// is kited by strafing backward.
		if (bound && range > 2.5) {
			if (now % 6 == 0)
				vanessa.getNavigation().moveTo(enemy, 1.15);
		} else {
			vanessa.getNavigation().stop();
			if (!bound && range < 6)
				vanessa.getMoveControl().strafe(-0.6f, 0.25f);
		}

		// Each tick sets the enemy's velocity toward the destination at 0.22 of the remaining
		// distance, capped at 0.65: from 5 blocks away min(0.65, 1.1) gives 0.65, and from 2
		// blocks it gives 0.44. hurtMarked makes the velocity reach the client.
		if (puppet == enemy && now < pullUntil) {
			Vec3 delta = destination.subtract(enemy.position());
			enemy.setDeltaMovement(delta.normalize().scale(Math.min(0.65, delta.length() * 0.22)));
			enemy.hurtMarked = true;
		} else if (now % 10 == 0 && vanessa.canSummonRouge() && !vanessa.level().getEntitiesOfClass(LivingEntity.class,
				vanessa.getBoundingBox().inflate(12), ally -> vanessa.protects(ally) && ally.getHealth() < ally.getMaxHealth() * 0.55f).isEmpty()
				&& vanessa.summonRouge()) {
			// Rouge was summoned; no other action this tick
		} else if (range < 8 && now >= nextDoll && !bound && vanessa.spend(75)) {
			// The pull pushes the enemy 5 blocks horizontally away from the ally it targets, or
			// from the caster, and uses the caster's facing when the two stand almost together.
			LivingEntity protectedAlly = enemy instanceof Mob mob && mob.getTarget() != null && vanessa.protects(mob.getTarget()) ? mob.getTarget() : vanessa;
			Vec3 away = enemy.position().subtract(protectedAlly.position()).multiply(1, 0, 1).normalize();
			if (away.lengthSqr() < 1.0E-2)
				away = Vec3.directionFromRotation(0f, vanessa.getYRot());
			destination = enemy.position().add(away.scale(5));
			puppet = enemy;
			pullUntil = now + 12;
			nextDoll = now + 95;
			vanessa.gesture(2);
			PacketDistributor.sendToPlayersTrackingEntity(vanessa, new CloverDancingDollPayload(vanessa.getUUID(), enemy.getUUID(), vanessa.getId(), enemy.getId(), 12, false, true));
		} else if (!bound && now >= nextWeb && vanessa.spend(90)) {
			CloverArrestingDarkWeave.cast(vanessa, enemy);
			nextWeb = now + 145;
			vanessa.gesture(1);
		} else if (range < 2.8 && now % 25 == 0) {
			vanessa.swing(InteractionHand.MAIN_HAND);
			vanessa.doHurtTarget(enemy);
		}
	}
}
