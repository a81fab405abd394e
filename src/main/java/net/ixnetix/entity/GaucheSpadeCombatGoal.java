/*
 * Drives a spell-casting raid entity each tick while its target is valid and within 48 blocks
 * (2304 = 48²). Each tick it counts down eight per-spell cooldowns, aims and reports nearby
 * projectiles. It then advances a pending windup, interrupts into spell 6, escapes with spell 3,
 * finishes a move toward a firing spot, or holds range and picks the next spell by a fixed
 * priority. All counters are in ticks, and stop() clears the windup but keeps the cooldowns.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.UUID;

import net.ixnetix.network.CloverMirrorsMeteorite;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverReflectRefrain;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class GaucheSpadeCombatGoal extends Goal {
	protected final GaucheSpadeRaidEntity g;
	/**
	 * Indexed by spell id 0 to 7.
	 */
	private final int[] cooldown = new int[8];
	/**
	 * Ticks left before a new spell may be chosen.
	 */
	private int wait = 12;
	private int windup;
	private int spell;
	/**
	 * Ticks until movement is re-planned, every 8.
	 */
	private int path;
	private int melee;
	private int reposition;
	/**
	 * Whether the move toward a firing spot for spell 7 was already tried; it is cleared once
	 * spell 7 resolves.
	 */
	private boolean largePositioned;

	public GaucheSpadeCombatGoal(GaucheSpadeRaidEntity gauche) {
		this.g = gauche;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	protected double minimumRange() {
		return 14D;
	}

	protected double maximumRange() {
		return 24D;
	}

	/**
	 * Distance is squared, so the default escapes under 7 blocks.
	 */
	protected boolean shouldEscape(double distance, LivingEntity target) {
		return distance < 49D;
	}

	/**
	 * Returns a spell id to put first, or -1. tick ignores values outside 0 to 7.
	 */
	protected int tacticalSpell(LivingEntity target) {
		return -1;
	}

	@Override
	public boolean canUse() {
		return !CloverMirrorsMeteorite.projecting(this.g) && CloverCharacterCombat.valid(this.g, this.g.getTarget())
				&& this.g.distanceToSqr(this.g.getTarget()) < 2304D;
	}

	@Override
	public boolean canContinueToUse() {
		return this.canUse();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void stop() {
		this.windup = 0;
		this.wait = 12;
		this.reposition = 0;
		this.largePositioned = false;
		this.g.animate(0);
		this.g.getNavigation().stop();
		CloverReflectRefrain.cancelWindup(this.g);
		CloverReflectRay.cancelWindup(this.g);
	}

	private void aim(LivingEntity target) {
		Vec3 delta = target.getEyePosition().subtract(this.g.getEyePosition());
		// A target straight along +z gives yaw 0, and a target above gives a negative pitch.
		this.g.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
		this.g.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
		this.g.setYHeadRot(this.g.getYRot());
		this.g.setYBodyRot(this.g.getYRot());
	}

	private void start(int next) {
		this.spell = next;
		this.windup = this.g.castWindup(next);
		// The animation runs 10 ticks past the windup. Only spells 0 and 7, and 2 and 4, start a
		// visual windup, and 7 and 4 pass true for their flag.
		this.g.animate(this.windup + 10);
		if (next == 0 || next == 7)
			CloverReflectRay.windup(this.g, this.windup, next == 7, 1F);
		if (next == 2 || next == 4)
			CloverReflectRefrain.windup(this.g, this.windup, next == 4);
	}

	private void threats() {
		// Scans every other tick only.
		if (this.g.tickCount % 2 != 0)
			return;
		for (Entity entity : this.g.level().getEntities(this.g, this.g.getBoundingBox().inflate(18),
				CloverProjectileInteractions::projectile)) {
			UUID owner = CloverProjectileInteractions.owner(entity);
			Entity raw = owner == null ? null : ((ServerLevel) this.g.level()).getEntity(owner);
			// The owner is resolved by UUID, and projectiles are reported only when canHit accepts
			// their caster, passing the current and next-tick positions.
			if (raw instanceof LivingEntity caster && this.g.canHit(caster))
				this.g.noticeSpell(entity.position(), entity.position().add(entity.getDeltaMovement()), caster);
		}
	}

	@Override
	public void tick() {
		if (CloverRestraintGate.blocked(this.g)) {
			this.stop();
			return;
		}
		LivingEntity target = this.g.getTarget();
		if (target == null)
			return;
		// Counting down first means a cooldown of N blocks a spell for N ticks.
		for (int i = 0; i < 8; i++)
			if (this.cooldown[i] > 0)
				this.cooldown[i]--;
		if (this.melee > 0)
			this.melee--;
		this.aim(target);
		this.threats();
		double distance = this.g.distanceToSqr(target);
		boolean sight = this.g.hasLineOfSight(target);

		// Magic coming in during another spell's windup cancels that windup's visuals and switches
		// to spell 6, if 6 is ready.
		if (this.windup > 0 && this.spell != 6 && this.cooldown[6] == 0 && this.g.incomingMagic() && sight) {
			CloverReflectRefrain.cancelWindup(this.g);
			CloverReflectRay.cancelWindup(this.g);
			this.reposition = 0;
			this.start(6);
			return;
		}
		if (this.windup > 0) {
			this.g.getNavigation().stop();
			if (--this.windup == 0) {
				// A cast fails on lost sight, beyond 36 blocks (1296 = 36²), or when castSpell
				// returns false, and it retries after 30 ticks. A success sets the full cooldown,
				// for example 460 for spell 4 on the final arc.
				if (!sight || distance >= 1296D || !this.g.castSpell(this.spell)) {
					this.cooldown[this.spell] = 30;
					this.wait = 10;
				} else {
					this.cooldown[this.spell] = this.g.spellCooldown(this.spell);
					this.wait = this.spell == 2 || this.spell == 4 ? 6 : 14;
				}
				// Cleared even after a failed cast, so the next spell 7 tries to reposition again.
				if (this.spell == 7)
					this.largePositioned = false;
			}
			return;
		}
		if (this.cooldown[6] == 0 && this.g.incomingMagic() && sight) {
			this.reposition = 0;
			this.start(6);
			return;
		}
		if (this.shouldEscape(distance, target) && this.cooldown[3] == 0 && sight) {
			this.reposition = 0;
			this.start(3);
			return;
		}

		// A reposition lasts at most 20 ticks or until the path is done. After that spell 7 fires
		// from wherever the entity stands.
		if (this.reposition > 0) {
			this.reposition--;
			if (this.reposition == 0 || this.g.getNavigation().isDone()) {
				this.reposition = 0;
				this.largePositioned = true;
				this.g.getNavigation().stop();
			}
			return;
		}

		if (--this.path <= 0) {
			this.path = 8;
			// Approaches at 1.05 when the target is unseen or past the maximum range. Otherwise it
			// strafes, backing off inside the minimum range, and flips sideways every 45 ticks.
			if (!sight || distance > this.maximumRange() * this.maximumRange()) {
				this.g.getNavigation().moveTo(target, 1.05D);
			} else {
				this.g.getNavigation().stop();
				this.g.getMoveControl().strafe(distance < this.minimumRange() * this.minimumRange() ? -0.7F : 0.02F,
						this.g.tickCount / 45 % 2 == 0 ? 0.3F : -0.3F);
			}
		}
		// Melee works apart from spell choice, within √6 ≈ 2.45 blocks and with a 35-tick gap.
		if (distance < 6D && sight && this.melee == 0) {
			this.g.doHurtTarget(target);
			this.g.swing(InteractionHand.MAIN_HAND);
			this.melee = 35;
		}
		// Post-decrement: a wait of 5 skips five ticks before choosing. No spell is chosen beyond
		// 32 blocks (1024 = 32²).
		if (this.wait-- > 0 || !sight || distance > 1024D)
			return;

		int tactical = this.tacticalSpell(target);
		// Priority is tactical, then 5, 1, combo 0, 4, 2, 7 past 10 blocks, then plain 0; if none
		// is ready it re-checks in 5 ticks.
		if (tactical >= 0 && tactical < 8 && this.cooldown[tactical] == 0) {
			this.start(tactical);
		} else if (this.cooldown[5] == 0 && !this.g.brigadeActive() && this.g.brigadeAlly() != null) {
			this.start(5);
		} else if (this.cooldown[1] == 0 && this.g.realDouble() == null) {
			this.start(1);
		} else if (this.g.comboReady() && this.cooldown[0] == 0) {
			this.start(0);
		} else if (this.cooldown[4] == 0 && this.g.realDouble() != null && this.g.realDouble().emerged()
				&& CloverReflectRefrain.prepare(this.g, false, true)) {
			this.start(4);
		} else if (this.cooldown[2] == 0 && CloverReflectRefrain.prepare(this.g, false)) {
			this.start(2);
		} else if (this.cooldown[7] == 0 && distance > 100D) {
			// First it tries to path to a firing spot, counting the attempt and deferring the
			// cast. With no spot or no path it casts from here.
			if (!this.largePositioned) {
				Vec3 spot = this.g.firingPosition(target);
				if (spot != null && this.g.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.1D)) {
					this.reposition = 20;
					this.g.getPersistentData().putInt("GaucheRepositions", this.g.getPersistentData().getInt("GaucheRepositions") + 1);
					return;
				}
				this.largePositioned = true;
			}
			this.start(7);
		} else if (this.cooldown[0] == 0) {
			this.start(0);
		} else {
			this.wait = 5;
		}
	}
}
