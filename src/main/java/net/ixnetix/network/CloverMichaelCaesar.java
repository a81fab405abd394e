/*
 * Controls an entity raised through CloverOrdinaryCorpses, using this class's tag keys. Each tick,
 * combat first runs a storm window: it aims until RELEASE, then sweeps each lane that has not
 * stopped. After the window it picks a target, closes in and starts a new storm. sweep advances a
 * lane one segment per tick, cuts it at blocks or shields and damages the enemies it crosses.
 */
package net.ixnetix.network;

import net.ixnetix.entity.No0MichaelCaesarEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CloverMichaelCaesar {
	public static final int COST = 150;
	public static final int RELEASE = 18;
	public static final int END = 48;
	private static final String ACTIVE = "ixnetix_active_michael";
	private static final String EXPIRY = "ixnetix_michael_end";
	private static final String POWER = "ixnetix_michael_power";
	private static final String OWNER = "ixnetix_wraith_owner";

	/**
	 * True only for spell id 5 of the magic whose id is wraith.
	 */
	public static boolean matches(int mask, int id) {
		return id == 5 && "wraith".equals(CloverMagicData.magicId(mask));
	}

	public static No0MichaelCaesarEntity prepare(LivingEntity caster) {
		// Asks for one prepared entity and returns the first, or null when none was produced.
		return (No0MichaelCaesarEntity) CloverOrdinaryCorpses.prepare(caster, 1, IxnetixModEntities.NO_0_MICHAEL_CAESAR.get()).stream().findFirst().orElse(null);
	}

	public static void raise(LivingEntity caster, No0MichaelCaesarEntity entity, LivingEntity target, float scale) {
		CloverOrdinaryCorpses.raiseNamed(caster, entity, target, scale, ACTIVE, EXPIRY, POWER);
	}

	public static boolean valid(No0MichaelCaesarEntity entity, ServerLevel level) {
		return CloverOrdinaryCorpses.validNamed(entity, level, ACTIVE, EXPIRY);
	}

	public static Vec3 across(Vec3 direction) {
		// A near-vertical aim gives a near-zero cross product with the up axis, so the x axis is
		// used instead.
		Vec3 up = Math.abs(direction.y) > .97 ? new Vec3(1,0,0) : new Vec3(0,1,0);
		return direction.cross(up).normalize();
	}

	/**
	 * 通道中心：沿瞄准方向前进（30 tick 后不再延伸），并按通道编号横向展开。
	 */
	public static Vec3 laneCenter(Vec3 origin, Vec3 aim, int lane, float age) {
		// Example: at age 10 the distance is 0.7 + 10 × 0.72 = 7.9, and lane 1 sits 7.9 × 0.235 ≈
		// 1.86 blocks sideways; from age 30 on the distance stays at 22.3.
		double progress = Math.clamp(age, 0F, 30F);
		double distance = .7D + progress * .72D;
		return origin.add(aim.scale(distance)).add(across(aim).scale(lane * distance * .235D));
	}

	public static void combat(No0MichaelCaesarEntity entity) {
		ServerLevel level = (ServerLevel) entity.level();
		CompoundTag data = entity.getPersistentData();
		// Falls back to the entity itself when no living owner is found, so owner is never null
		// below.
		LivingEntity owner = data.hasUUID(OWNER) && level.getEntity(data.getUUID(OWNER)) instanceof LivingEntity living ? living : entity;
		int age = (int) entity.stormAge(0F);
		if (age <= END) {
			if (age <= RELEASE) {
				Vec3 look = entity.stormOrigin().add(entity.stormAim().scale(12D));
				entity.getLookControl().setLookAt(look.x, look.y, look.z, 55F, 40F);
				entity.setYRot((float)Math.toDegrees(Math.atan2(-entity.stormAim().x, entity.stormAim().z)));
				entity.setYBodyRot(entity.getYRot());
			}
			if (age == RELEASE) {
				level.playSound(null, entity.blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 1.5F, .72F);
			}
			// Sweep ages run from 0 at RELEASE to 30 at END, which is exactly where laneCenter
			// stops extending.
			if (age >= RELEASE) {
				for (int lane = -1; lane <= 1; lane++) if (!entity.stopped(lane)) sweep(level, entity, owner, age - RELEASE, lane);
			}
			return;
		}
		LivingEntity target = entity.getTarget();
		if (!CloverOrdinaryCorpses.inReach(owner, target)) {
			// Target chain: the owner's own target (or, for non-mobs, the mob it last hurt), then
			// its last attacker, and null if none of these is in reach.
			target = owner instanceof Mob mob ? mob.getTarget() : owner.getLastHurtMob();
			if (!CloverOrdinaryCorpses.inReach(owner, target)) target = owner.getLastHurtByMob();
			if (!CloverOrdinaryCorpses.inReach(owner, target)) target = null;
			entity.setTarget(target);
		}
		if (target == null) {
			// Without a target, the entity paths back to the owner every 8 ticks while it is
			// farther than 4 blocks away (16 is 4 squared).
			if (entity.tickCount % 8 == 0 && entity.distanceToSqr(owner) > 16D) {
				entity.getNavigation().moveTo(owner, 1.1D);
			}
			return;
		}
		entity.getLookControl().setLookAt(target, 45F, 40F);
		if (entity.distanceToSqr(target) > 19D * 19D || !entity.hasLineOfSight(target)) {
			if (entity.tickCount % 6 == 0) entity.getNavigation().moveTo(target, 1.12D);
			return;
		}
		entity.getNavigation().stop();
		if (age >= 83) {
			Vec3 aim = target.getBoundingBox().getCenter().subtract(entity.getBoundingBox().getCenter());
			// If the two centres nearly coincide (under 0.1 blocks apart), the look direction
			// serves as the aim.
			if (aim.lengthSqr() < .01D) aim = entity.getLookAngle();
			entity.beginStorm(aim);
			level.playSound(null, entity.blockPosition(), SoundEvents.BREEZE_CHARGE, SoundSource.HOSTILE, 1.05F, .75F);
		}
	}

	/**
	 * 每个连续通道独立碰撞并只结算一次单体命中，三条通道组成可继续扩大的平行剑气面。
	 */
	private static void sweep(ServerLevel level, No0MichaelCaesarEntity entity, LivingEntity owner, int age, int lane) {
		Vec3 origin = entity.stormOrigin();
		Vec3 aim = entity.stormAim();
		// Each tick covers the segment from the previous lane centre to the current one, so the
		// lane sweeps without gaps.
		Vec3 start = age == 0 ? origin : laneCenter(origin, aim, lane, age - 1);
		Vec3 end = laneCenter(origin, aim, lane, age);
		BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		end = block.getLocation();
		CompoundTag data = entity.getPersistentData();
		float damage = 10F * (data.contains(POWER) ? data.getFloat(POWER) : 1F);
		Vec3 shield = CloverScutumServerHandler.interceptSpell(level, start, end, damage, owner);
		// A shield interception shortens the segment to its impact point and, like a block hit,
		// stops the lane.
		if (shield != null) end = shield;
		boolean stopped = shield != null || block.getType() != HitResult.Type.MISS;
		if (stopped) {
			entity.stopLane(lane);
			level.sendParticles(ParticleTypes.CLOUD, end.x, end.y, end.z, 7, .18,.35,.18, .065);
		}
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(start, end).inflate(1.15D, 1.35D, 1.15D),
				candidate -> candidate != entity && CloverOrdinaryCorpses.enemy(owner, candidate))) {
			Vec3 center = target.getBoundingBox().getCenter();
			if (level.clip(new ClipContext(start, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() != HitResult.Type.MISS) continue;
			AABB hit = target.getBoundingBox().inflate(.92D, 1.05D, .92D);
			// When the lane has stopped, targets whose centre lies beyond the stop point along the
			// aim are not hit. markStruck comes last, so only targets that pass every other test
			// are recorded.
			if ((hit.contains(start) || !hit.clip(start, end).isEmpty()) && !(stopped && center.subtract(end).dot(aim) > 0D) && entity.markStruck(target)) {
				float before = target.getHealth() + target.getAbsorptionAmount();
				if (CloverScaledSpellDamage.hurt(target, CloverDarkDamage.source(entity, owner), damage)) {
					Vec3 normal = aim.add(across(aim).scale(lane * .235D));
					// knockback pushes opposite to the given vector, so negating the lane
					// direction sends the target along it.
					target.knockback(1.28D, -normal.x, -normal.z);
					target.hurtMarked = true;
					level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 2, .24,.3,.24, 0D);
					if (owner instanceof ServerPlayer player) {
						int wraith = CloverMagicData.findMagicType("wraith");
						if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), wraith)) {
							// XP uses the actual drop in health plus absorption, clamped at 0, and
							// is credited to spell 5 of wraith.
							float gained = Math.max(0F, before - target.getHealth() - target.getAbsorptionAmount());
							CloverSpellProgressionData.addDamageXp(player, wraith, 5, gained);
						}
					}
				}
			}
		}
	}
}
