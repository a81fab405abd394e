/*
 * Drives a wraith-magic summon that follows its owner, picks targets and fires blade volleys, and
 * treats each loaded summon with its shield up as a spherical barrier. A per-level registry, kept
 * current by join, leave and unload events, holds every loaded summon. Projectiles are tested each
 * tick, and non-projectile damage is tested as it arrives. Both test the path from the source
 * against every shield and let the nearest one hit absorb the blow. clipMovement uses the same
 * sphere test to slide enemy movement along a shield's surface, and an opening around the summon's
 * aim direction lets things pass through from that side.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ixnetix.entity.No1CarlEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCarl {
	public static final int COST = 125;
	public static final float GUARD = 48f;
	public static final double RADIUS = 3.6, PORT_COS = .93;

	private static final String ACTIVE = "ixnetix_active_carl", END = "ixnetix_carl_end",
			POWER = "ixnetix_carl_power", OWNER = "ixnetix_wraith_owner";

	public static boolean matches(int magic, int slot) {
		return slot == 4 && "wraith".equals(CloverMagicData.magicId(magic));
	}

	/**
	 * Returns null if the corpse helper yields no entity.
	 */
	public static No1CarlEntity prepare(LivingEntity caster) {
		return (No1CarlEntity) CloverOrdinaryCorpses.prepare(caster, 1,
				(EntityType) IxnetixModEntities.NO_1_CARL.get()).stream().findFirst().orElse(null);
	}

	public static void raise(LivingEntity caster, No1CarlEntity carl, LivingEntity placed, float power) {
		CloverOrdinaryCorpses.raiseNamed(caster, carl, placed, power, ACTIVE, END, POWER);
	}

	public static boolean valid(No1CarlEntity carl, ServerLevel level) {
		return CloverOrdinaryCorpses.validNamed(carl, level, ACTIVE, END);
	}

	/**
	 * Resolves the stored owner UUID to a loaded living entity, otherwise falls back to the summon
	 * itself, so owner == carl means no reachable owner.
	 */
	private static LivingEntity master(No1CarlEntity carl) {
		CompoundTag t = carl.getPersistentData();
		return t.hasUUID(OWNER)
				&& ((ServerLevel) carl.level()).getEntity(t.getUUID(OWNER)) instanceof LivingEntity owner ? owner : carl;
	}

	public static void combat(No1CarlEntity carl) {
		LivingEntity owner = master(carl), target = carl.getTarget();
		// Keeps the current target while it is in reach. Otherwise it tries the owner's target or
		// the mob the owner last hurt, then the mob that last hurt the owner, and clears the
		// target if none of them is in reach.
		if (!CloverOrdinaryCorpses.inReach(owner, target)) {
			target = owner instanceof Mob mob ? mob.getTarget() : owner.getLastHurtMob();
			if (!CloverOrdinaryCorpses.inReach(owner, target))
				target = owner.getLastHurtByMob();
			if (!CloverOrdinaryCorpses.inReach(owner, target))
				target = null;
			carl.setTarget(target);
		}
		// Every 5 ticks the summon walks toward its owner if farther than squared distance 5,
		// otherwise it stops.
		if (owner != carl && carl.tickCount % 5 == 0)
			if (carl.distanceToSqr(owner) > 5) {
				carl.getNavigation().moveTo(owner, 1.2);
			} else {
				carl.getNavigation().stop();
			}

		if (target == null || !carl.shieldUp()) {
			return;
		}
		carl.getLookControl().setLookAt(target, 40, 40);
		int a = carl.volleyAge();
		Vec3 origin = carl.getBoundingBox().getCenter();
		// A new volley starts once volleyAge reaches 65, with the target within 24 blocks and in
		// sight. Shots follow at ages 12, 14 and 16.
		if (a >= 65 && carl.distanceToSqr(target) < 24 * 24 && carl.hasLineOfSight(target)) {
			carl.beginVolley(target.getBoundingBox().getCenter().subtract(origin));
			carl.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, .75f, 1.25f);
		} else if (a == 12 || a == 14 || a == 16) {
			// The side offset is (a-14)*0.13 along the horizontal perpendicular of aim, giving
			// -0.26, 0 and +0.26 for the three shots.
			Vec3 aim = carl.aim(), side = new Vec3(-aim.z, 0, aim.x).normalize().scale((a - 14) * .13);
			Vec3 muzzle = origin.add(aim.scale(.72)).add(side);
			Vec3 dir = target.getBoundingBox().getCenter().subtract(muzzle).normalize();
			// A shot is skipped when the target lies outside the port cone around aim or is out of
			// sight.
			if (dir.dot(aim) < PORT_COS || !carl.hasLineOfSight(target))
				return;

			// A missing power tag reads as 0 and is replaced by 1.
			float power = carl.getPersistentData().getFloat(POWER);
			CloverMagicBulletHandler.fireCarlBlade(owner, muzzle, dir, power > 0 ? power : 1);
			carl.playSound(SoundEvents.TRIDENT_THROW.value(), .55f, 1.6f);
		}
	}

	/**
	 * carl is the shield hit and point is the world-space entry point on its sphere.
	 */
	public record Contact(No1CarlEntity carl, Vec3 point) {
	}

	/**
	 * Maps each server level to the summons loaded in it. A level's entry is removed when its set
	 * empties or the level unloads, so a present key means at least one summon is loaded.
	 */
	private static final Map<ServerLevel, Set<No1CarlEntity>> ACTIVE_SHELLS = new HashMap<>();

	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		if (event.getEntity() instanceof No1CarlEntity carl && event.getLevel() instanceof ServerLevel level)
			ACTIVE_SHELLS.computeIfAbsent(level, ignored -> new HashSet<>()).add(carl);
	}

	@SubscribeEvent
	public static void left(EntityLeaveLevelEvent event) {
		if (event.getEntity() instanceof No1CarlEntity carl && event.getLevel() instanceof ServerLevel level) {
			Set<No1CarlEntity> shells = ACTIVE_SHELLS.get(level);
			if (shells != null && shells.remove(carl) && shells.isEmpty())
				ACTIVE_SHELLS.remove(level);
		}
	}

	@SubscribeEvent
	public static void unloaded(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level)
			ACTIVE_SHELLS.remove(level);
	}

	// Distance along the ray to where it enters the sphere, or -1 if it starts inside, points away or misses.
	private static double entry(Vec3 center, Vec3 dir, double max, double r) {
		// center is the ray start relative to the sphere center. For start (-5,0,0), dir (1,0,0)
		// and r 3.6, c = 12.04, b = -5 and k = 12.96, so t = 5 - 3.6 = 1.4.
		double c = center.lengthSqr() - r * r;
		if (c < -1.0e-6)
			return -1;

		double b = center.dot(dir), k = b * b - c;
		if (b >= 0 || k < 0)
			return -1;

		double t = Math.max(0, -b - Math.sqrt(k));
		return t <= max ? t : -1;
	}

	static Contact contact(ServerLevel level, Entity cause, Vec3 start, Vec3 end, double limit) {
		// limit is a squared distance cap; each hit lowers it, so the nearest shield along the
		// segment wins.
		Set<No1CarlEntity> shells = ACTIVE_SHELLS.get(level);
		if (shells == null)
			return null;

		Vec3 delta = end.subtract(start);
		double len = delta.length();
		if (len < 1.0e-6)
			return null;

		Vec3 dir = delta.scale(1 / len);
		Contact best = null;
		for (No1CarlEntity carl : shells) {
			if (!carl.shieldUp() || carl.isRemoved() || cause == carl)
				continue;

			Vec3 origin = start.subtract(carl.getBoundingBox().getCenter());
			double distance = entry(origin, dir, len, RADIUS);
			if (distance < 0 || distance * distance >= limit
					|| cause != null && CloverBlackCrescentHandler.friendly(master(carl), cause))
				continue;

			Vec3 normal = origin.add(dir.scale(distance)).normalize();
			// A hit whose surface normal lies within the open port's cone around aim passes
			// through.
			if (carl.portOpen() && normal.dot(carl.aim()) > PORT_COS)
				continue;

			best = new Contact(carl, start.add(dir.scale(distance)));
			limit = distance * distance;
		}
		return best;
	}

	public static Vec3 clipMovement(Entity entity, Vec3 wanted) {
		if (!(entity instanceof LivingEntity living) || !(entity.level() instanceof ServerLevel level))
			return wanted;

		Set<No1CarlEntity> shells = ACTIVE_SHELLS.get(level);
		if (shells == null || wanted.lengthSqr() < 1.0e-10)
			return wanted;

		Vec3 start = entity.getBoundingBox().getCenter();
		for (No1CarlEntity carl : shells) {
			if (carl == entity || !carl.shieldUp() || carl.isRemoved())
				continue;

			Vec3 origin = start.subtract(carl.getBoundingBox().getCenter());
			double distance = wanted.length();
			if (distance < 1.0e-6)
				break;

			Vec3 dir = wanted.scale(1 / distance);
			// The sphere is grown by half the mover's width so its bounding box, not only its
			// center, stays outside. Only enemies of the summon's owner are deflected.
			double hit = entry(origin, dir, distance, RADIUS + entity.getBbWidth() * .5);
			if (hit < 0 || !CloverOrdinaryCorpses.enemy(master(carl), living))
				continue;

			Vec3 normal = origin.add(dir.scale(hit)).normalize();
			// When grounded or moving flat, the normal is made horizontal so the push never lifts
			// or sinks the entity.
			if ((entity.onGround() || Math.abs(wanted.y) < 1.0e-6) && normal.horizontalDistanceSqr() > 1.0e-8)
				normal = new Vec3(normal.x, 0, normal.z).normalize();

			Vec3 remaining = dir.scale(distance - hit);
			// The entity moves to the contact point, is nudged 0.015 outward, and then slides.
			// Only the inward part of the remaining motion is removed, and the result carries over
			// to the next shield.
			wanted = dir.scale(hit).add(normal.scale(.015)).add(remaining.subtract(normal.scale(Math.min(0, remaining.dot(normal)))));
		}
		return wanted;
	}

	static float strike(Contact contact, float damage) {
		No1CarlEntity carl = contact.carl();
		// Any hit counts as at least 1. The sound is picked after absorbing, so a glass-break
		// sound means the shield went down.
		float absorbed = carl.absorb(Math.max(1, damage));
		ServerLevel level = (ServerLevel) carl.level();
		Vec3 point = contact.point();
		level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 8, .13, .13, .13, .08);
		level.playSound(null, carl.blockPosition(), carl.shieldUp() ? SoundEvents.AMETHYST_BLOCK_HIT : SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, .85f, .85f);
		return absorbed;
	}

	@SubscribeEvent
	public static void projectile(EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof Projectile shot) || !(shot.level() instanceof ServerLevel level)
				|| !ACTIVE_SHELLS.containsKey(level) || shot.isRemoved())
			return;

		Vec3 start = shot.position(), end = start.add(shot.getDeltaMovement());
		if (start.distanceToSqr(end) < 1.0e-6)
			return;

		Contact contact = contact(level, shot.getOwner(), start, end, Double.MAX_VALUE);
		// A block between the projectile and the contact point means the block is hit first, so
		// the shield is not struck.
		if (contact == null || level.clip(new ClipContext(start, contact.point(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot)).getType() != HitResult.Type.MISS)
			return;

		// Arrows deal base damage times speed; other projectiles deal a flat 4.
		strike(contact, shot instanceof AbstractArrow arrow ? (float) (arrow.getBaseDamage() * shot.getDeltaMovement().length()) : 4);
		shot.discard();
		// Cancelling the tick after discard stops any further movement or impact handling this
		// tick.
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void damage(LivingIncomingDamageEvent event) {
		LivingEntity target = event.getEntity();
		DamageSource source = event.getSource();
		// Projectiles are left to the tick handler. Invulnerability-bypassing damage and damage
		// applied during CloverMagicBulletHandler's own damage call pass through untouched.
		if (event.isCanceled() || event.getAmount() <= 0 || !(target.level() instanceof ServerLevel level)
				|| !ACTIVE_SHELLS.containsKey(level) || source.getDirectEntity() instanceof Projectile
				|| source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || CloverMagicBulletHandler.applyingDamage())
			return;

		// The attack line runs from the attacker's eyes, or the source position, to the target's
		// center. Any shield crossing it takes the damage instead.
		Vec3 start = source.getDirectEntity() instanceof LivingEntity living ? living.getEyePosition() : source.getSourcePosition();
		if (start == null || start.distanceToSqr(target.position()) < .01)
			return;

		Contact contact = contact(level, source.getEntity(), start, target.getBoundingBox().getCenter(), Double.MAX_VALUE);
		if (contact == null)
			return;

		strike(contact, event.getAmount());
		event.setCanceled(true);
	}
}
