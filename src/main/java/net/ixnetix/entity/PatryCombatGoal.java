/*
 * Runs the combat of a PatryEntity on every tick. It drops the target after more than 160 ticks
 * without line of sight, and it dodges with short teleports ("light steps") when a projectile is
 * on course to hit it or a close target is swinging. It fights in melee while a summoned light
 * sword is held; otherwise it picks a ranged spell, pays its mana, waits through a windup and then
 * releases it. Several tick counters count down once per tick and gate each action. Casts and
 * dodges are recorded as bits and counters in the mob's persistent data.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverLemielLightSword;
import net.ixnetix.network.CloverLightSpellServerHandler;
import net.ixnetix.network.CloverLightSwordsJudgementServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class PatryCombatGoal extends Goal {
	private final PatryEntity mob;
	/**
	 * All values are in ticks except spell and sequence. While windup is above zero a spell is
	 * charging, and spell holds its id until release. Inside tick a local boolean shadows melee,
	 * so the field is reached there as this.melee.
	 */
	private int cooldown = 25, windup, spell, sequence, melee, stepCooldown = 20, healCooldown = 0, path, unseen;
	/**
	 * burstSteps counts the light steps left in a burst, and burstDelay the ticks until the next
	 * one. burstMode picks the step shape in lightStep: 0 backs off when closer than 17 blocks, 1
	 * sidesteps, and anything else circles the target.
	 */
	private int burstSteps, burstDelay, burstMode, reactionCooldown;
	/**
	 * Game time before which no new sword summon is tried; it is set 320 ticks after a successful
	 * summon.
	 */
	private long nextBladeTick;
	/**
	 * Starts at 70, so judgment arrows cannot be chosen during the first 70 ticks of combat.
	 */
	private int judgmentCooldown = 70;

	/**
	 * Starts at -1 so the first cast never counts as a repeat.
	 */
	private int lastSpell = -1;

	public PatryCombatGoal(PatryEntity mob) {
		this.mob = mob;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public boolean canUse() {
		// 4096 is 64 squared, so the goal runs only while a valid target is within 64 blocks.
		return CloverCharacterCombat.valid(mob, mob.getTarget()) && mob.distanceToSqr(mob.getTarget()) < 4096;
	}

	@Override
	public boolean canContinueToUse() {
		return canUse();
	}

	@Override
	public void stop() {
		// Casting state, windup and burst are all cleared, so a later start does not resume a
		// half-finished cast.
		CloverLightSpellServerHandler.cancelLightCasting(mob);
		CloverLightSwordsJudgementServerHandler.cancelCasting(mob);
		windup = 0;
		burstSteps = 0;
		mob.animate(0, 0);
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		LivingEntity target = mob.getTarget();
		if (target == null)
			return;
		// While restrained, no counter ticks, and cooldown is held at 20 or more so attacks wait
		// briefly after release.
		if (CloverRestraintGate.blocked(mob)) {
			stop();
			cooldown = Math.max(cooldown, 20);
			return;
		}
		if (judgmentCooldown > 0)
			judgmentCooldown--;
		if (cooldown > 0)
			cooldown--;
		if (melee > 0)
			melee--;
		if (stepCooldown > 0)
			stepCooldown--;
		if (healCooldown > 0)
			healCooldown--;
		boolean sight = mob.hasLineOfSight(target);
		double distance = mob.distanceToSqr(target);
		unseen = sight ? 0 : unseen + 1;
		if (unseen > 160) {
			mob.setTarget(null);
			stop();
			return;
		}
		if (reactionCooldown > 0)
			reactionCooldown--;
		boolean threatened = incomingAttack();
		// 49 is 7 squared, so a target's swing only counts within 7 blocks.
		boolean meleeThreat = distance < 49 && (target.swinging || (target instanceof CloverYamiEntity yami && yami.swordAction() != 0));
		long time = mob.level().getGameTime();
		// 25 is 5 squared. A summon is tried only while no spell or burst is running.
		if (sight && distance < 25 && windup == 0 && burstSteps == 0 && time >= nextBladeTick && CloverLemielLightSword.summonForPatry(mob)) {
			nextBladeTick = time + 320;
			mark(8);
		}
		// With a summoned sword and within 5 blocks, the mob closes in until the squared distance
		// is under 7 (about 2.6 blocks), then strikes every 24 ticks. It returns early unless a
		// projectile threatens, so no spell is cast meanwhile.
		boolean melee = sight && distance < 25 && windup == 0 && CloverLemielLightSword.isSummoned(mob, mob.getMainHandItem());
		if (melee) {
			mob.getLookControl().setLookAt(target, 45, 45);
			if (distance >= 7)
				mob.getNavigation().moveTo(target, 1.2);
			else {
				mob.getNavigation().stop();
				if (this.melee == 0 && CloverBlackCocoonServerHandler.canSpellHit(target, mob.getUUID())) {
					mob.swing(InteractionHand.MAIN_HAND);
					mob.doHurtTarget(target);
					this.melee = 24;
				}
			}
			if (!threatened)
				return;
		}
		// A reaction dodge retreats from a melee threat and sidesteps a projectile. A success
		// blocks the next reaction for 18 ticks and caps cooldown at 8, so a spell can follow
		// soon; a failure retries after 8. Distance is refetched because the teleport moved the
		// mob.
		if (burstSteps == 0 && reactionCooldown == 0 && (threatened || meleeThreat) && sight) {
			burstMode = meleeThreat ? 0 : 1;
			if (lightStep(target)) {
				reactionCooldown = 18;
				cooldown = Math.min(cooldown, 8);
				distance = mob.distanceToSqr(target);
			} else
				reactionCooldown = 8;
		}
		// For example, with 240 max health, healing is wanted below 180.
		boolean wantsHeal = healCooldown == 0 && mob.getHealth() < mob.getMaxHealth() * 0.75F;
		if (burstDelay > 0)
			burstDelay--;
		// A burst starts within 10 blocks, when threatened, or within 28 blocks (784) if no spell
		// is charging. It takes 4 to 6 steps and blocks the next burst for 120 to 160 ticks.
		if (burstSteps == 0 && stepCooldown == 0 && sight && (distance < 100 || threatened || (windup == 0 && distance < 784))) {
			burstSteps = 4 + mob.getRandom().nextInt(3);
			burstDelay = 0;
			burstMode = wantsHeal || distance < 36 ? 0 : threatened ? 1 : 2;
			stepCooldown = 120 + mob.getRandom().nextInt(41);
			mob.getPersistentData().putInt("ixnetix_patry_bursts", mob.getPersistentData().getInt("ixnetix_patry_bursts") + 1);
		}
		// burstDelay is set to 6 and counted down before this check, so steps land 6 ticks apart.
		// A failed step still uses up one step of the burst.
		if (burstSteps > 0 && burstDelay == 0) {
			if (lightStep(target))
				cooldown = Math.min(cooldown, 8);
			burstSteps--;
			burstDelay = 6;
			distance = mob.distanceToSqr(target);
			sight = mob.hasLineOfSight(target);
		}
		// The mob faces the target's predicted centre. Yaw uses atan2(-x, z) and pitch is the
		// negated elevation, matching Minecraft's rotation conventions.
		Vec3 aim = mob.predictedAim(target).subtract(mob.getEyePosition());
		mob.setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)));
		mob.setXRot((float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())));
		mob.setYHeadRot(mob.getYRot());
		mob.yBodyRot = mob.getYRot();
		sight = mob.hasLineOfSight(target);
		// During a windup the mob stands still and nothing else in tick runs. On release a heal
		// always goes through, while other spells need sight or are cancelled.
		if (windup > 0) {
			mob.getNavigation().stop();
			if (mob.tickCount % 4 == 0)
				((ServerLevel) mob.level()).sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + 1.4, mob.getZ(), 4, .5, .5, .5, 0.03);
			if (--windup == 0) {
				if (spell == 3) {
					CloverLightSpellServerHandler.healPatry(mob);
					mark(3);
				} else if (sight) {
					if (spell == 0)
						CloverLightSwordsJudgementServerHandler.release(mob, 1.4F);
					else if (spell == 1)
						CloverLightSpellServerHandler.castPatryFlash(mob, target, 0.65F);
					else if (spell == 6) {
						CloverLightSpellServerHandler.cancelLightCasting(mob);
						CloverLightSpellServerHandler.releaseJudgmentArrows(mob, 0.55F);
					} else if (spell == 5)
						CloverLightSpellServerHandler.castPatryWhip(mob, target);
					else
						CloverLightSpellServerHandler.castLightShaftOfDivinePunishment(mob, 0.45F);
					mark(spell);
					mob.swing(InteractionHand.MAIN_HAND);
				} else {
					CloverLightSwordsJudgementServerHandler.cancelCasting(mob);
					CloverLightSpellServerHandler.cancelLightCasting(mob);
				}
				mob.animate(2, 14);
				// Spell 2 leaves a 55-tick cooldown; every other outcome leaves 30.
				cooldown = spell == 2 ? 55 : 30;
			}
			return;
		}
		// A plain melee swing within about 2.6 blocks. The swing and the 24-tick timer happen even
		// when canSpellHit refuses the hit.
		if (sight && distance < 7 && this.melee == 0) {
			mob.swing(InteractionHand.MAIN_HAND);
			if (CloverBlackCocoonServerHandler.canSpellHit(target, mob.getUUID()))
				mob.doHurtTarget(target);
			this.melee = 24;
		}
		// The heal is cast when the mob is 12 or more blocks away, or when no burst is running and
		// the last one started fewer than 41 ticks ago (stepCooldown above 80). It costs 500 mana,
		// charges for 24 ticks and blocks healing for 240.
		if (wantsHeal && (distance >= 144 || (stepCooldown > 80 && burstSteps == 0)) && mob.spendMana(500)) {
			spell = 3;
			windup = 24;
			healCooldown = 240;
			mob.animate(3, 24);
			return;
		}
		if (cooldown == 0 && sight && distance < 1296) {
			// Under 10 blocks the preferred spell is 5, beyond 20 blocks it is 0, otherwise 2.
			// Every third sequence value takes the preferred spell unless it was just cast; other
			// values cycle 0, 5, 1, 2. For example, at 15 blocks with sequence 0 and lastSpell -1
			// the result is 2; at sequence 1 it is 5.
			int preferred = distance < 100 ? 5 : distance > 400 ? 0 : 2;
			spell = sequence % 3 == 0 && preferred != lastSpell ? preferred : (new int[] {0, 5, 1, 2})[sequence % 4];
			// A repeat of 5 becomes 0, and a repeat of any other spell becomes 5.
			if (spell == lastSpell)
				spell = spell == 5 ? 0 : 5;
			if (spell == 2 && distance < 100)
				spell = 1;
			// Judgment arrows override the choice when off cooldown, at 8 or more blocks and with
			// at least 1500 mana.
			if (judgmentCooldown == 0 && distance >= 64 && CloverLivingMana.current(mob, PatryEntity.MAX_MANA) >= 1500)
				spell = 6;
			int cost = spell == 6 ? 1500 : spell == 0 ? 100 : spell == 5 ? 300 : spell == 1 ? 450 : 1000;
			// If mana is short, sequence and lastSpell stay as they were and the next attempt
			// waits 30 ticks.
			if (mob.spendMana(cost)) {
				if (spell == 6)
					judgmentCooldown = 900;
				sequence++;
				lastSpell = spell;
				windup = spell == 6 ? 60 : spell == 2 ? 32 : 16;
				mob.animate(1, windup);
				if (spell == 0)
					CloverLightSwordsJudgementServerHandler.beginCasting(mob, windup);
				if (spell == 6)
					CloverLightSpellServerHandler.beginJudgmentArrowsCasting(mob, windup);
				return;
			}
			cooldown = 30;
		}
		// Movement is re-planned every 10 ticks. Within 15 blocks the mob strafes, backing off
		// under 8 blocks and drifting forward otherwise; the sideways direction flips every 60
		// ticks.
		if (--path <= 0) {
			path = 10;
			if (sight && distance <= 225) {
				mob.getNavigation().stop();
				mob.getMoveControl().strafe(distance < 64 ? -.55F : .05F, (mob.tickCount / 60) % 2 == 0 ? .45F : -.45F);
			} else
				mob.getNavigation().moveTo(target, 1.15);
		}
	}

	private void mark(int id) {
		// Sets bit id in an int flag set; the ids used here run from 0 to 8.
		mob.getPersistentData().putInt("ixnetix_patry_cast_mask", mob.getPersistentData().getInt("ixnetix_patry_cast_mask") | 1 << id);
	}

	/**
	 * Scans only on even ticks. Projectile or exempt entities within 10 blocks are checked,
	 * skipping those owned by this mob. The time to closest approach is towards·v / |v|², and a
	 * hit is predicted when that time is between 0 and 12 ticks and the miss distance is under 2
	 * blocks. For example, a projectile 6 blocks out moving 1 block per tick straight at the
	 * centre gives t = 6 and a miss of 0, so it returns true.
	 */
	private boolean incomingAttack() {
		if (mob.tickCount % 2 != 0)
			return false;
		for (Entity entity : mob.level().getEntities(mob, mob.getBoundingBox().inflate(10), e -> CloverProjectileInteractions.projectile(e) || CloverProjectileInteractions.exempt(e))) {
			if (mob.getUUID().equals(CloverProjectileInteractions.owner(entity)))
				continue;
			CompoundTag data = entity.getPersistentData();
			if (data.hasUUID("ixnetix_light_spell_owner") && data.getUUID("ixnetix_light_spell_owner").equals(mob.getUUID()))
				continue;
			Vec3 velocity = entity.getDeltaMovement();
			Vec3 towards = mob.getBoundingBox().getCenter().subtract(entity.position());
			// When the reported velocity is under 0.2 blocks per tick, the position change since
			// the last tick is used instead.
			if (velocity.lengthSqr() < .04)
				velocity = entity.position().subtract(entity.xo, entity.yo, entity.zo);
			double speed = velocity.lengthSqr();
			if (speed < .04)
				continue;
			double ticks = towards.dot(velocity) / speed;
			if (ticks > 0 && ticks < 12 && towards.subtract(velocity.scale(ticks)).lengthSqr() < 4)
				return true;
		}
		return false;
	}

	private boolean lightStep(LivingEntity target) {
		// This is the unit direction from the target to the mob in the horizontal plane. If both
		// stand at the same spot it normalizes to zero, so +x is used instead.
		Vec3 away = mob.position().subtract(target.position()).multiply(1, 0, 1).normalize();
		ServerLevel level = (ServerLevel) mob.level();
		if (away.lengthSqr() < .01)
			away = new Vec3(1, 0, 0);
		int side = mob.getRandom().nextBoolean() ? 1 : -1;
		// The random side is tried first, then the mirror side.
		for (int sign : new int[] {side, -side}) {
			double range = mob.distanceTo(target);
			Vec3 end;
			if (burstMode == 0 && range < 17)
				end = mob.position().add(away.scale(Math.min(6, 18 - range))).add(-away.z * sign * 3, 0, away.x * sign * 3);
			else if (burstMode == 1)
				end = mob.position().add(-away.z * sign * 6, 0, away.x * sign * 6);
			else {
				// circle around the target at a kept distance
				double angle = sign * (0.4 + mob.getRandom().nextDouble() * .22);
				double c = Math.cos(angle), s = Math.sin(angle);
				double radius = Math.max(12, Math.min(20, range));
				// The away vector is rotated by 0.4 to 0.62 radians about the target, at a radius
				// clamped to 12 to 20 blocks.
				end = new Vec3(target.getX() + (away.x * c - away.z * s) * radius, mob.getY(),
						target.getZ() + (away.x * s + away.z * c) * radius);
			}
			Vec3 step = end.subtract(mob.position());
			BlockPos floor = BlockPos.containing(end).below();
			// Mana is checked last, so the 75 mana is spent only when the landing block is loaded,
			// inside the border, sturdy on top and reachable without collision.
			if (level.hasChunkAt(floor) && level.getWorldBorder().isWithinBounds(floor) && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
					&& level.noCollision(mob, mob.getBoundingBox().expandTowards(step)) && mob.spendMana(75)) {
				Vec3 start = mob.position();
				mob.getNavigation().stop();
				mob.teleportTo(end.x, end.y, end.z);
				mob.setDeltaMovement(Vec3.ZERO);
				for (int i = 0; i < 12; i++) {
					Vec3 p = start.lerp(end, i / 11.0).add(0, 1, 0);
					level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 2, 0.1, 0.3, 0.1, 0.02);
				}
				// If a spell is charging, its cast animation and remaining windup are kept.
				mob.animate(windup > 0 ? 1 : 4, windup > 0 ? windup : 8);
				mark(4);
				mob.getPersistentData().putInt("ixnetix_patry_dodges", mob.getPersistentData().getInt("ixnetix_patry_dodges") + 1);
				return true;
			}
		}
		return false;
	}
}
