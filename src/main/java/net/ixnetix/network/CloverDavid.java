/*
 * Runs the wraith spell that raises a No3DavidEntity corpse, which fights for its caster by
 * lashing two tendrils. prepare and raise hand the work to CloverOrdinaryCorpses and pass this
 * class's persistent-data keys, so the corpse's state is stored under David-specific names. On
 * each call, combat first uses the lash age to decide whether to apply tendril hits. Otherwise it
 * picks a target, moves, or starts a new lash. tendril turns an age into a polyline. strike tests
 * that polyline against enemies, then applies damage, slowness, effects and caster XP. The OWNER
 * and POWER tags on the David link these steps to the caster and the damage scale.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.entity.No3DavidEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CloverDavid {
	public static final int COST = 90;
	private static final int RANGE = 15;
	/**
	 * OWNER holds the caster's UUID, which combat reads. POWER is a damage multiplier that strike
	 * reads, defaulting to 1 when absent. ACTIVE and END are only passed through to
	 * CloverOrdinaryCorpses.
	 */
	private static final String OWNER = "ixnetix_wraith_owner", ACTIVE = "ixnetix_active_david",
			END = "ixnetix_david_end", POWER = "ixnetix_david_power";

	public static boolean matches(int magicType, int spellSlot) {
		// Checks slot index 2 only, and calls equals on the literal, so a null magic id yields
		// false instead of throwing.
		return spellSlot == 2 && "wraith".equals(CloverMagicData.magicId(magicType));
	}

	public static No3DavidEntity prepare(LivingEntity caster) {
		// Requests one corpse of the NO_3_DAVID type and returns the first, or null when none
		// could be prepared; the cast assumes whatever comes back is a No3DavidEntity.
		return (No3DavidEntity) CloverOrdinaryCorpses.prepare(caster, 1, IxnetixModEntities.NO_3_DAVID.get())
				.stream().findFirst().orElse(null);
	}

	public static void raise(LivingEntity caster, No3DavidEntity david, LivingEntity secondary, float level) {
		CloverOrdinaryCorpses.raiseNamed(caster, david, secondary, level, ACTIVE, END, POWER);
	}

	public static boolean valid(No3DavidEntity david, ServerLevel level) {
		return CloverOrdinaryCorpses.validNamed(david, level, ACTIVE, END);
	}

	public static void combat(No3DavidEntity david) {
		ServerLevel level = (ServerLevel) david.level();
		CompoundTag tag = david.getPersistentData();
		// Falls back to the David itself when the owner UUID is missing or does not resolve to a
		// loaded living entity, so enemy checks and damage credit then use the David.
		LivingEntity caster = tag.hasUUID(OWNER) && level.getEntity(tag.getUUID(OWNER)) instanceof LivingEntity owner
				? owner : david;
		// While the lash age is below 38, nothing else happens this call. Ages 8 to 28 inclusive
		// hit with both tendrils. A new lash is only started at 65 or more, so after age 38 the
		// David chases and aims for at least 27 ticks before lashing again.
		int age = (int) david.lashAge(0F);
		if (age < 38) {
			if (age >= 8 && age <= 28) {
				strike(david, caster, age, -1);
				strike(david, caster, age, 1);
			}
			return;
		}
		LivingEntity desired = david.getTarget();
		// Keeps the current target only while it is within the caster's reach. Otherwise it tries,
		// in order: a mob caster's own target or a non-mob's last hurt mob, then whoever last hurt
		// the caster, then nobody. The result is stored so the next call starts from it.
		if (!CloverOrdinaryCorpses.inReach(caster, desired)) {
			desired = caster instanceof Mob mob ? mob.getTarget() : caster.getLastHurtMob();
			if (!CloverOrdinaryCorpses.inReach(caster, desired))
				desired = caster.getLastHurtByMob();
			if (!CloverOrdinaryCorpses.inReach(caster, desired))
				desired = null;
			david.setTarget(desired);
		}
		if (desired == null) {
			// With no target, it re-paths every 8th tick, and only when more than 4 blocks from
			// the caster (16 is 4 squared).
			if (david.tickCount % 8 == 0 && david.distanceToSqr(caster) > 16D)
				david.getNavigation().moveTo(caster, 1.1D);
			return;
		}
		david.getLookControl().setLookAt(desired, 45F, 40F);
		// 225 is 15 squared. Beyond 15 blocks or without line of sight, the David re-paths every
		// 6th tick. Inside that range, it stops and lashes toward the target's bounding-box
		// centre, given as an offset from its own position.
		if (david.distanceToSqr(desired) > 225D || !david.hasLineOfSight(desired)) {
			if (david.tickCount % 6 == 0)
				david.getNavigation().moveTo(desired, 1.1D);
		} else {
			david.getNavigation().stop();
			if (age >= 65) {
				david.beginLash(desired.getBoundingBox().getCenter().subtract(david.position()));
				level.playSound(null, david.blockPosition(), SoundEvents.BUCKET_EMPTY, SoundSource.HOSTILE, 0.9F,
						0.7F);
			}
		}
	}

	public static List<Vec3> tendril(No3DavidEntity david, int side, float age) {
		// The right tendril (side 1) runs 4 ticks behind the left, and each tendril only exists
		// for local ages 0 up to but not including 34. So during strike's window of ages 8 to 28,
		// the right tendril is at local ages 4 to 24.
		float local = age - (side > 0 ? 4 : 0);
		if (local < 0 || local >= 34)
			return List.of();
		Vec3 aim = david.lashAim();
		// Horizontal perpendicular of the aim, flipped by side. The origin sits at 45% of body
		// height, shifted .35 toward that side. The goal is the aim offset added to the David's
		// position.
		Vec3 lateral = new Vec3(-aim.z, 0, aim.x).normalize().scale(side);
		Vec3 origin = david.position().add(0, david.getBbHeight() * .45, 0).add(lateral.scale(.35));
		Vec3 goal = david.position().add(aim);
		// Extend, hold at full reach, then retract
		double progress = local < 8 ? .06 + .14 * local / 8D
				: local < 18 ? .20 + .80 * Math.sin((local - 8) * Math.PI / 20D)
						: local < 23 ? 1 : Math.max(.005, (34 - local) / 11F);
		// Progress goes linearly from .06 to .20 over local ages 0 to 8. It then follows a sine up
		// to 1 at 18 (local 13 gives .20 + .80·sin(π/4) ≈ .77), holds at 1 until 23, and falls
		// linearly toward 0 by 34, never below .005.
		List<Vec3> points = new ArrayList<>(17);
		points.add(origin);
		// Sixteen points cover fraction t of the path from origin to goal. The sin(t·π) lift bows
		// each one sideways and upward; at progress 1 and index 8, t is .5 and the lift is 1. Each
		// new segment is clipped against block colliders from the previous point, and the first
		// hit ends the list there, so a tendril stops at walls and has at most 17 points.
		for (int index = 1; index <= 16; index++) {
			double t = index / 16D * progress;
			double lift = Math.sin(t * Math.PI);
			Vec3 point = origin.lerp(goal, t)
					.add(lateral.scale(lift * (1.55 + .30 * Math.sin(local * .19 + t * 4))))
					.add(0, lift * (1.15 + .45 * Math.sin(t * 6 - local * .15)), 0);
			BlockHitResult hit = david.level().clip(new ClipContext(points.getLast(), point,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, david));
			if (hit.getType() != HitResult.Type.MISS) {
				points.add(hit.getLocation());
				break;
			}
			points.add(point);
		}
		return points;
	}

	private static void strike(No3DavidEntity david, LivingEntity caster, int age, int side) {
		List<Vec3> points = tendril(david, side, age);
		// Fewer than two points means no segment, which is what an out-of-window age returns.
		if (points.size() < 2)
			return;
		// The box starts from the two end points but is grown over every point, because the bowed
		// middle of the tendril can lie outside the end points' box.
		AABB tip = new AABB(points.getFirst(), points.getLast());
		for (Vec3 point : points)
			tip = tip.minmax(new AABB(point, point));
		ServerLevel level = (ServerLevel) david.level();
		if (age % 4 == 0) {
			Vec3 end = points.getLast();
			level.sendParticles(ParticleTypes.FALLING_WATER, end.x, end.y, end.z, 3, .13, .08, .13, .02);
		}
		// This is a coarse pass: living enemies of the caster, in the David's line of sight,
		// inside the padded box. The loop below does the exact per-segment test.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, tip.inflate(.35), entity -> entity != david
				&& CloverOrdinaryCorpses.enemy(caster, entity) && david.hasLineOfSight(entity))) {
			AABB body = target.getBoundingBox().inflate(.22);
			boolean hit = false;
			for (int index = 1; index < points.size(); index++)
				if (body.contains(points.get(index))
						|| body.clip(points.get(index - 1), points.get(index)).isPresent()) {
					hit = true;
					break;
				}
			// Damage is applied only when a segment touches the target's box (padded by .22) and
			// markStruck returns true.
			if (!hit || !david.markStruck(target))
				continue;
			// Base damage is 6 times POWER, so a POWER of 1.5 gives 9.
			float power = david.getPersistentData().contains(POWER)
					? david.getPersistentData().getFloat(POWER) : 1F;
			// Player casters get the CloverDarkDamage source; anything else gets indirect magic,
			// with the David as the direct source.
			DamageSource damage = caster instanceof ServerPlayer
					? CloverDarkDamage.source(david, caster)
					: caster.damageSources().indirectMagic(david, caster);
			// Health plus absorption is taken before the hit. The XP award is the actual drop,
			// clamped at zero, and is given only to player casters with wraith magic unlocked.
			float before = target.getHealth() + target.getAbsorptionAmount();
			if (CloverScaledSpellDamage.hurt(target, damage, 6F * power)) {
				if (caster instanceof ServerPlayer magicUser) {
					int wraithType = CloverMagicData.findMagicType("wraith");
					if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(magicUser),
							wraithType))
						CloverSpellProgressionData.addDamageXp(magicUser, wraithType, 2, Math.max(0F,
								before - target.getHealth() - target.getAbsorptionAmount()));
				}
				// Slowness lasts 40 ticks at amplifier 1, and only follows a hit that hurt
				// reported as landing.
				target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), caster);
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MUD.defaultBlockState()),
						target.getX(), target.getY(.5), target.getZ(), 18, .30, .35, .30, .08);
				level.playSound(null, target.blockPosition(), SoundEvents.MUD_HIT, SoundSource.HOSTILE, 1F, .75F);
			}
		}
	}
}
