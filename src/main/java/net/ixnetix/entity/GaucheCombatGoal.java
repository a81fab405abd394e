/*
 * Drives combat each tick while the target is valid, within 48 blocks and no meteorite is being
 * projected. It turns the owner to face the target, chases or strafes, lands melee hits and counts
 * down per-spell cooldowns. It picks a spell by priority and then from a fixed rotation, runs its
 * windup and finally calls castSpell. A failed cast gets a short 40-tick cooldown instead of the
 * spell's own.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.List;

import net.ixnetix.network.CloverMirrorsMeteorite;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverReflectRefrain;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class GaucheCombatGoal extends Goal {
	private final GaucheAdlaiEntity owner;
	/**
	 * Per-spell cooldown ticks, indexed like castSpell.
	 */
	private final int[] cooldown = new int[8];
	// order in which spells are tried once their cooldowns allow it
	private static final int[] ROTATION = {1, 0, 2, 0, 7, 4, 0, 5};
	/**
	 * wait delays the next spell choice, cursor is the position in ROTATION, path times re-pathing
	 * every 10 ticks, and melee is the attack cooldown.
	 */
	private int wait = 20, windup, spell, cursor, path, melee;

	public GaucheCombatGoal(GaucheAdlaiEntity owner) {
		this.owner = owner;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	public boolean canUse() {
		return !CloverMirrorsMeteorite.projecting(owner) && CloverCharacterCombat.valid(owner, owner.getTarget()) && owner.distanceToSqr(owner.getTarget()) < 48 * 48;
	}

	public boolean canContinueToUse() {
		return canUse();
	}

	public boolean requiresUpdateEveryTick() {
		return true;
	}

	/**
	 * Also cancels any ray or refrain windup visuals so an interrupted cast leaves none behind.
	 */
	public void stop() {
		windup = 0;
		wait = 20;
		owner.animate(0);
		owner.getNavigation().stop();
		CloverReflectRefrain.cancelWindup(owner);
		CloverReflectRay.cancelWindup(owner);
	}

	public void tick() {
		if (CloverRestraintGate.blocked(owner)) {
			stop();
			return;
		}
		LivingEntity t = owner.getTarget();
		if (t == null)
			return;
		for (int i = 0; i < cooldown.length; i++)
			if (cooldown[i] > 0)
				cooldown[i]--;
		if (melee > 0)
			melee--;
		Vec3 d = t.getEyePosition().subtract(owner.getEyePosition());
		// Yaw and pitch are computed from the eye-to-eye vector, in Minecraft's convention where
		// yaw is atan2(-x, z).
		owner.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
		owner.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
		owner.setYHeadRot(owner.getYRot());
		owner.setYBodyRot(owner.getYRot());
		double dist = owner.distanceToSqr(t);
		boolean sight = owner.hasLineOfSight(t);
		if (windup > 0) {
			owner.getNavigation().stop();
			if (--windup == 0) {
				// On the last windup tick the cast fires only if the target is still in sight and
				// within 36 blocks.
				if (sight && dist < 36 * 36 && owner.castSpell(spell))
					cooldown[spell] = owner.spellCooldown(spell);
				else
					cooldown[spell] = 40;
				wait = 18;
			}
			return;
		}
		if (--path <= 0) {
			path = 10;
			if (!sight || dist > 20 * 20)
				owner.getNavigation().moveTo(t, 1.05);
			else {
				owner.getNavigation().stop();
				// Backs away under 12 blocks and edges forward otherwise, switching strafe side
				// every 40 ticks.
				owner.getMoveControl().strafe(dist < 12 * 12 ? -0.7F : 0.05F, owner.tickCount / 40 % 2 == 0 ? 0.35F : -0.35F);
			}
		}
		// Squared distance 6 is about 2.45 blocks; each hit starts a 35-tick cooldown.
		if (dist < 6 && sight && melee == 0) {
			owner.doHurtTarget(t);
			owner.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
			melee = 35;
		}
		// wait only counts down while the target is in sight and within 32 blocks.
		if (!sight || dist > 32 * 32 || wait-- > 0)
			return;
		int next = -1;
		// A shift away at close range comes first, then the guard when projectiles within 10
		// blocks move toward the owner or magic is incoming.
		if (dist < 7 * 7 && cooldown[3] == 0)
			next = 3;
		else if (cooldown[6] == 0) {
			// raise the guard against projectiles or spells heading this way
			List<net.minecraft.world.entity.Entity> near = owner.level().getEntities(owner, owner.getBoundingBox().inflate(10), e -> CloverProjectileInteractions.projectile(e) && e.getDeltaMovement().dot(owner.position().subtract(e.position())) > 0);
			if (!near.isEmpty() || owner.incomingMagic())
				next = 6;
		}
		// Up to eight rotation slots are probed; cursor advances on every probe, so the next
		// choice resumes after the last slot tried.
		for (int i = 0; next < 0 && i < ROTATION.length; i++) {
			int n = ROTATION[Math.floorMod(cursor++, ROTATION.length)];
			if (cooldown[n] <= 0 && (n != 1 || owner.realDouble() == null) && (n != 4 || owner.realDouble() != null && owner.realDouble().emerged()) && (n != 5 || owner.brigadeAlly() != null))
				next = n;
		}
		if (next < 0) {
			// When nothing is ready, the next attempt comes 10 ticks later.
			wait = 10;
			return;
		}
		windup = owner.castWindup(spell = next);
		// The animation outlasts the windup by 12 ticks.
		owner.animate(windup + 12);
		if (spell == 0 || spell == 7)
			CloverReflectRay.windup(owner, windup, spell == 7, 1);
		if (spell == 2 || spell == 4)
			CloverReflectRefrain.windup(owner, windup, spell == 4);
	}
}
