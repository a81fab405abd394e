/*
 * Runs the combat behaviour of a Sally mob as one AI goal that holds movement and looking. A scan,
 * run at most every 7 ticks, picks an allied creature under threat and its attacker. Each tick
 * either advances a pending cast or picks a new one: a huge gel when badly hurt, a guard cast
 * aimed at an ally's attacker, or a capture cast on the foe. begin starts a wind-up that freezes
 * navigation and plays a synced gesture. release fires the cast when the wind-up ends, spends mana
 * and sets the cooldown timestamps that later choices read; when nothing can be cast, the goal
 * keeps the foe at middle range.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverOrdinaryCorpses;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSallyGel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

final class SallyCombatGoal extends Goal {
	/**
	 * Action codes kept in pending, where 0 means no cast; they are also passed to the entity's
	 * gesture so clients can tell which cast is winding up.
	 */
	static final int CAPTURE = 1, GUARD = 2, HUGE = 3;
	private static final int GEL = CloverMagicData.findMagicType("gel");
	private final SallyEntity sally;
	private LivingEntity ally, attacker, mark, guard;
	/**
	 * Game-tick timestamps: scanAt throttles scanning, releaseAt ends the wind-up, recoverUntil
	 * pauses new choices after a cast, and captureAt and guardAt are per-action cooldowns.
	 */
	private long scanAt, releaseAt, recoverUntil, captureAt, guardAt;
	private int pending;

	SallyCombatGoal(SallyEntity sally) { this.sally = sally; setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

	private boolean enemy(LivingEntity e) { return e != null && CloverOrdinaryCorpses.enemy(sally, e); }

	/**
	 * Rebuilds ally and attacker from scratch, so both are null when no pair qualifies. A pair
	 * comes from a mob targeting one of Sally's allies, or from an ally hit by a mob in the last
	 * 60 ticks. The friend must be within 22 blocks and the threat within 26 (484 and 676
	 * squared), and the threat must be visible and not restrained.
	 */
	private void scan(long now) {
		if (now < scanAt) return;
		scanAt = now + 7L;
		ally = null;
		attacker = null;
		double best = Double.POSITIVE_INFINITY;
		for (LivingEntity o : sally.level().getEntitiesOfClass(LivingEntity.class, sally.getBoundingBox().inflate(24d))) {
			LivingEntity friend, threat;
			if (o instanceof Mob mob && mob.getTarget() != null && mob.getTarget() != sally && sally.isAlliedTo(mob.getTarget())) {
				friend = mob.getTarget();
				threat = mob;
			} else if (o != sally && sally.isAlliedTo(o) && o.tickCount - o.getLastHurtByMobTimestamp() < 60) {
				friend = o;
				threat = o.getLastHurtByMob();
			} else continue;
			if (!friend.isAlive() || !enemy(threat) || sally.distanceToSqr(friend) > 484d || sally.distanceToSqr(threat) > 676d
					|| !sally.hasLineOfSight(threat) || CloverRestraintGate.blocked(threat)) continue;
			// Lower score favours close threats against weakened allies.
			double score = friend.distanceToSqr(threat) * (0.5d + friend.getHealth() / friend.getMaxHealth());
			// For example, a full-health ally 4 blocks from its threat scores 16 × 1.5 = 24 and
			// beats a half-health ally 6 blocks away at 36 × 1.0 = 36.
			if (score < best) { best = score; attacker = threat; ally = friend; }
		}
	}

	@Override public boolean canUse() { if (CloverRestraintGate.blocked(sally)) return false; scan(sally.level().getGameTime()); return enemy(sally.getTarget()) || enemy(attacker); }
	/**
	 * A cast already under way keeps the goal running even if no enemy remains; tick then clears
	 * pending itself.
	 */
	@Override public boolean canContinueToUse() { return !CloverRestraintGate.blocked(sally) && (pending != 0 || canUse()); }
	@Override public boolean requiresUpdateEveryTick() { return true; }
	@Override public void stop() { pending = 0; guard = mark = null; sally.getNavigation().stop(); }

	@Override public void tick() {
		long now = sally.level().getGameTime();
		// During a wind-up the cast is dropped if the mark stops being an enemy or the guarded
		// ally dies; otherwise it fires once releaseAt is reached. Returning here keeps the mob
		// still for the whole wind-up.
		if (pending != 0) { sally.getNavigation().stop(); if (!enemy(mark) || guard != null && !guard.isAlive()) pending = 0; else { face(mark); if (now >= releaseAt) release(now); } return; }
		if (now < recoverUntil) return;
		scan(now);
		LivingEntity foe = enemy(sally.getTarget()) ? sally.getTarget() : attacker;
		if (!enemy(foe)) return;
		face(foe);
		// Danger both unlocks the huge cast and makes captures keep enough mana in reserve for
		// one.
		boolean danger = sally.getHealth() <= sally.getMaxHealth() * 0.4d;
		int mana = CloverLivingMana.current(sally, CloverMobManaData.maxMana(sally));
		int normalCost = CloverMagicData.baseSpellManaCost(GEL, 0);
		int hugeCost = CloverMagicData.baseSpellManaCost(GEL, 1);
		boolean exposed = !CloverRestraintGate.blocked(foe) && sally.hasLineOfSight(foe);
		// Casts are tried in priority order: huge, then guard, then capture. The huge cooldown
		// lives in persistent data rather than a field, and an absent key reads as 0, so the first
		// huge cast is not delayed.
		if (danger && exposed && sally.distanceToSqr(foe) < 676d && mana >= hugeCost && now >= sally.getPersistentData().getLong("sally_huge_ready")) begin(HUGE, foe, null, now);
		else if (now >= guardAt && enemy(attacker) && ally != null && ally.isAlive() && !CloverRestraintGate.blocked(attacker) && mana >= normalCost) begin(GUARD, attacker, ally, now);
		else if (exposed && now >= captureAt && sally.distanceToSqr(foe) < 529d && mana >= normalCost + (danger ? hugeCost : 0)) begin(CAPTURE, foe, null, now);
		else if (sally.tickCount % 6 != 0) return;
		else {
			// Repositioning runs only on every sixth tick. Inside 7 blocks the mob retreats to a
			// random point away from the foe. Beyond 16 blocks or out of sight it closes in.
			// Otherwise it holds and strafes, switching side every 46 ticks.
			double range = sally.distanceTo(foe);
			if (CloverRestraintGate.blocked(foe)) sally.getNavigation().stop();
			else if (range < 7d) { Vec3 away = DefaultRandomPos.getPosAway(sally, 9, 3, foe.position()); if (away != null) sally.getNavigation().moveTo(away.x, away.y, away.z, 1.18d); }
			else if (range > 16d || !sally.hasLineOfSight(foe)) sally.getNavigation().moveTo(foe, 1.05d);
			else { sally.getNavigation().stop(); sally.getMoveControl().strafe(0f, sally.tickCount / 46 % 2 == 0 ? 0.35f : -0.35f); }
		}
	}

	private void face(LivingEntity e) { sally.getLookControl().setLookAt(e, 55f, 50f); }
	private void begin(int action, LivingEntity target, LivingEntity friend, long now) {
		// Wind-up lengths are 22 ticks for huge, 6 for guard and 12 for capture.
		pending = action; mark = target; guard = friend; releaseAt = now + (action == HUGE ? 22L : action == GUARD ? 6L : 12L); sally.gesture(action); sally.getNavigation().stop(); face(target);
	}
	private void release(long now) {
		boolean huge = pending == HUGE;
		int cost = CloverMagicData.baseSpellManaCost(GEL, huge ? 1 : 0);
		int mana = CloverLivingMana.current(sally, CloverMobManaData.maxMana(sally));
		// Mana, sight and restraint are checked again because they may have changed during the
		// wind-up; summon comes last so it is attempted only when the rest pass.
		boolean ok = mana >= cost && sally.hasLineOfSight(mark) && !CloverRestraintGate.blocked(mark) && CloverSallyGel.summon(sally, mark, guard, huge);
		if (ok) {
			CloverLivingMana.set(sally, mana - cost);
			if (huge) sally.getPersistentData().putLong("sally_huge_ready", now + 640L);
			// Math.max keeps any longer cooldown already set. pending still holds the fired action
			// here, which is why it is cleared only at the end.
			guardAt = Math.max(guardAt, now + (pending == GUARD ? 140L : 25L));
			captureAt = Math.max(captureAt, now + (huge ? 65L : 110L));
		} else if (huge) sally.getPersistentData().putLong("sally_huge_ready", now + 25L);
		else if (pending == GUARD) guardAt = now + 20L;
		else captureAt = now + 20L;
		// A failed cast delays only its own action briefly, and the pause before the next choice
		// is 6 ticks instead of 16.
		recoverUntil = now + (ok ? 16L : 6L);
		pending = 0; guard = mark = null;
	}
}
