/*
 * Drives a Nozel mob every tick while its target is valid and under 64 blocks away. Each tick
 * counts all cooldowns down, aims at the target, and may trigger the guardian. It then either
 * finishes a windup or moves, swings in melee and picks the next spell. The chosen spell is stored
 * in spell and cast once windup reaches zero, after which wait spaces out the next choice. Shields
 * (9) come first whenever they are off cooldown and inactive; the other spells follow a fixed
 * rotation.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverRegalSpear;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSilverRain;
import net.ixnetix.network.CloverSilverShields;
import net.ixnetix.network.CloverSilverStar;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Nozel combat AI: melee at close range and a rotating set of silver spells.
 */
public final class NozelCombatGoal extends Goal {
	private final NozelSilvaEntity mob;
	/**
	 * Ticks left per spell id, indexed 0 to 9 by the ids that cast uses.
	 */
	private final int[] cooldown = new int[10];
	private static final int[] ROTATION = { 2, 1, 3, 0, 4, 6 };
	/**
	 * wait delays the next spell choice, windup counts down to the cast, cursor keeps the rotation
	 * position across choices, path times movement updates and melee times basic attacks.
	 */
	private int wait = 30, windup, spell, cursor, path, melee;

	public NozelCombatGoal(NozelSilvaEntity mob) {
		this.mob = mob;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		return CloverCharacterCombat.valid(this.mob, this.mob.getTarget())
				&& this.mob.distanceToSqr(this.mob.getTarget()) < 64D * 64D;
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
		this.wait = 30;
		this.mob.getNavigation().stop();
		this.mob.animate(-1, 0);
	}

	private void aim(LivingEntity target) {
		// Yaw and pitch come from the vector between the eye position and the target's centre;
		// head and body follow the yaw.
		Vec3 d = target.getBoundingBox().getCenter().subtract(this.mob.getEyePosition());
		this.mob.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
		this.mob.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
		this.mob.setYHeadRot(this.mob.getYRot());
		this.mob.yBodyRot = this.mob.getYRot();
	}

	@Override
	public void tick() {
		if (CloverRestraintGate.blocked(this.mob)) {
			this.stop();
			return;
		}
		LivingEntity target = this.mob.getTarget();
		if (target == null) {
			return;
		}
		for (int i = 0; i < this.cooldown.length; i++) {
			if (this.cooldown[i] > 0) {
				this.cooldown[i]--;
			}
		}
		this.aim(target);
		boolean sight = this.mob.getSensing().hasLineOfSight(target);
		double distance = this.mob.distanceToSqr(target);
		if (this.melee > 0) {
			this.melee--;
		}
		// Below 80% health (288 of 360) with the target in sight within 32 blocks, a successful
		// guardian activation takes this tick's action and drops any pending windup.
		if (!this.mob.guardianActive() && this.mob.getHealth() < this.mob.getMaxHealth() * 0.8F && distance < 32D * 32D
				&& sight && this.mob.activateGuardian()) {
			this.windup = 0;
			this.wait = 12;
			return;
		}
		if (this.windup > 0) {
			this.mob.getNavigation().stop();
			// Back away and strafe while winding up at close range.
			if (distance < 10D * 10D) {
				this.mob.getMoveControl().strafe(-0.8F, this.mob.tickCount / 35 % 2 == 0 ? 0.4F : -0.4F);
			}
			// The spell is cast only if the target is still visible within 32 blocks on the last
			// windup tick; either way, the post-cast wait is set.
			if (--this.windup == 0) {
				if (sight && distance < 32D * 32D) {
					this.cast(this.spell);
				}
				this.wait = this.mob.castWindup(this.mob.finalArc() ? 18 : 26);
			}
			return;
		}
		// Every 8 ticks: strafe sideways when the target is visible and near,
		// otherwise path towards it.
		if (--this.path <= 0) {
			this.path = 8;
			if (sight && !(distance > 20D * 20D)) {
				this.mob.getNavigation().stop();
				this.mob.getMoveControl().strafe(distance < 8D * 8D ? -0.65F : 0.05F,
						this.mob.tickCount / 50 % 2 == 0 ? 0.3F : -0.3F);
			} else {
				this.mob.getNavigation().moveTo(target, 1.05D);
			}
		}
		// distance is squared, so melee reaches only about 2.45 blocks.
		if (this.melee == 0 && distance < 6D && sight) {
			this.mob.swing(InteractionHand.MAIN_HAND);
			this.mob.doHurtTarget(target);
			this.melee = this.mob.meleeInterval();
		}
		if (this.wait > 0) {
			this.wait--;
			return;
		}
		if (!sight || distance > 32D * 32D) {
			return;
		}
		if (this.cooldown[9] == 0 && !CloverSilverShields.active(this.mob)) {
			this.spell = 9;
			this.windup = this.mob.castWindup(16);
			this.mob.animate(this.spell, 26);
			return;
		}
		for (int i = 0; i < ROTATION.length; i++) {
			// The cursor keeps advancing across calls, so each choice starts after the last entry
			// tried; the loop tries each entry once, so if 2 is on cooldown it moves on to 1.
			int next = ROTATION[Math.floorMod(this.cursor++, ROTATION.length)];
			// Spell 6 is also skipped beyond 26 blocks.
			if (this.cooldown[next] > 0 || next == 6 && distance > 26D * 26D) {
				continue;
			}
			this.spell = next;
			this.windup = this.mob.castWindup(next == 6 ? 32 : next == 4 ? 24 : 18);
			this.mob.animate(this.spell, this.windup + 12);
			this.mob.swing(InteractionHand.MAIN_HAND);
			return;
		}
		// No spell was available, so the choice is retried after 10 ticks.
		this.wait = 10;
	}

	private void cast(int selected) {
		// Spell 9, the only id chosen outside these cases, takes the default cost of 450.
		int cost = switch (selected) {
		case 0 -> 350;
		case 1 -> 200;
		case 2 -> 180;
		case 3 -> 250;
		case 4 -> 500;
		case 6 -> 900;
		default -> 450;
		};
		// Without enough mana, the spell gets a short 60-tick cooldown instead of its normal one.
		if (!this.mob.spendMana(cost)) {
			this.cooldown[selected] = 60;
			return;
		}
		float power = this.mob.spellPower();
		float output = (float) this.mob.guardianOutput();
		switch (selected) {
		case 0, 1, 2, 3 -> CloverSilverRain.cast(this.mob, selected, power, output);
		case 4 -> CloverRegalSpear.cast(this.mob, power, output);
		case 6 -> CloverSilverStar.cast(this.mob, power, output);
		case 9 -> CloverSilverShields.cast(this.mob, output);
		}
		// Records each cast spell as a bit in persistent data; casting spell 4 sets the value 16.
		this.mob.getPersistentData().putInt("NozelCastMask",
				this.mob.getPersistentData().getInt("NozelCastMask") | 1 << selected);
		// Spell 9 likewise takes the default 320-tick cooldown.
		this.cooldown[selected] = switch (selected) {
		case 0 -> 280;
		case 1 -> 120;
		case 2 -> 100;
		case 3 -> 180;
		case 4 -> 260;
		case 6 -> 600;
		default -> 320;
		};
	}
}
