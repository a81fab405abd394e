/*
 * Runs a server-side sword guard. activate stores an absolute game-time deadline in the player's
 * persistent data. While that deadline is in the future and the Demon Slayer is held in either
 * hand, each post-tick scans for three kinds of incoming entity and throws them back: reflectable
 * trap spells, other magic entities, and vanilla Projectile instances. MAGIC damage caused by a
 * Bandit or MagicKnight is cancelled and returned to its source. Each successful deflect keeps the
 * guard open for at least ten more ticks. The public redirect helpers reuse the same turnaround,
 * which rewrites persistent-data keys by suffix; LiebePowerLock blocks activation and clears an
 * active guard.
 */
package net.ixnetix.network;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDemonSlayerDeflectHandler {
	/**
	 * Length of the guard window. Example: activate at game time 1000 stores 1020, so guarding is
	 * true through tick 1019.
	 */
	public static final int DEFLECT_TICKS = 20;
	public static final int COOLDOWN_TICKS = 100;
	/**
	 * Holds the absolute game time at which the guard ends; a missing key reads as 0, which is
	 * never later than the current time, so the guard is off.
	 */
	private static final String ACTIVE_UNTIL_KEY = "ixnetix_demon_slayer_deflect_until";
	/**
	 * Stamped on a vanilla projectile after it is turned back, so the tick scan skips it until
	 * that time and does not flip it again while it is still inside the scan box.
	 */
	private static final String VANILLA_DEFLECT_IMMUNITY_KEY = "ixnetix_vanilla_deflect_immunity_until";
	private static final int SUCCESSFUL_DEFLECT_GRACE_TICKS = 10;
	private static final double DEFLECT_RADIUS = 2.15;
	private static final DustParticleOptions RED_ANTI_MAGIC = new DustParticleOptions(new Vector3f(0.92F, 0.015F, 0.05F),
			1.25F);
	private static final DustParticleOptions BLACK_ANTI_MAGIC = new DustParticleOptions(
			new Vector3f(0.025F, 0.0F, 0.016F), 1.4F);

	private CloverDemonSlayerDeflectHandler() {
	}

	/**
	 * All conditions must hold: no power lock, alive, deadline strictly after the current game
	 * time, and the Demon Slayer in the main hand or off hand.
	 */
	public static boolean guarding(ServerPlayer player) {
		return !LiebePowerLock.active(player) && player.isAlive() && player.getPersistentData().getLong(ACTIVE_UNTIL_KEY) > player.level().getGameTime()
				&& (player.getMainHandItem().is(IxnetixModItems.DEMON_SLAYER.get())
						|| player.getOffhandItem().is(IxnetixModItems.DEMON_SLAYER.get()));
	}

	/**
	 * Removing the key makes later reads return 0, which ends the guard at once.
	 */
	public static void cancel(ServerPlayer player) {
		player.getPersistentData().remove(ACTIVE_UNTIL_KEY);
	}

	/**
	 * Overwrites any existing deadline, so activating again restarts the full window instead of
	 * adding to it. It does not check the held item; the tick handler clears the guard if the
	 * sword is not held.
	 */
	public static void activate(ServerPlayer player) {
		if (LiebePowerLock.active(player))
			return;
		long now = player.serverLevel().getGameTime();
		player.getPersistentData().putLong(ACTIVE_UNTIL_KEY, now + DEFLECT_TICKS);
		Vec3 guard = guardCenter(player);
		player.serverLevel().playSound(null, guard.x, guard.y, guard.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.45F, 0.72F);
		player.serverLevel().sendParticles(RED_ANTI_MAGIC, guard.x, guard.y, guard.z, 5, 0.45, 0.45, 0.45, 0.06);
	}

	@SubscribeEvent
	public static void onIncomingMagicKnightSpell(LivingIncomingDamageEvent event) {
		// Acts only for a server player hit by MAGIC-type damage whose causing entity is a Bandit
		// or MagicKnight.
		if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSource().is(DamageTypes.MAGIC) || !(event.getSource().getEntity() instanceof Entity source)
				|| !(source instanceof BanditEntity || source instanceof MagicKnightEntity))
			return;
		if (LiebePowerLock.active(player))
			return;
		long now = player.serverLevel().getGameTime();
		if (player.getPersistentData().getLong(ACTIVE_UNTIL_KEY) <= now
				|| !(player.getMainHandItem().is(IxnetixModItems.DEMON_SLAYER.get()) || player.getOffhandItem().is(IxnetixModItems.DEMON_SLAYER.get())))
			return;
		// The amount is read before cancelling; the player takes nothing and a living source is
		// hurt by the same amount as a player attack.
		float reflectedDamage = event.getAmount();
		event.setCanceled(true);
		if (source instanceof LivingEntity living)
			living.hurt(player.serverLevel().damageSources().playerAttack(player), reflectedDamage);
		Vec3 guard = guardCenter(player);
		player.serverLevel().sendParticles(ParticleTypes.FLASH, guard.x, guard.y, guard.z, 1, 0, 0, 0, 0);
		extendAfterSuccessfulDeflect(player, now);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Clearing the key, rather than only skipping, means the guard stays off after the lock
		// ends until activate is called again.
		if (LiebePowerLock.active(player)) {
			cancel(player);
			return;
		}
		long until = player.getPersistentData().getLong(ACTIVE_UNTIL_KEY);
		long now = player.serverLevel().getGameTime();
		if (until <= now)
			return;
		// Letting go of the sword ends the guard for good, because the key is removed rather than
		// the tick being skipped.
		if (!player.getMainHandItem().is(IxnetixModItems.DEMON_SLAYER.get()) && !player.getOffhandItem().is(IxnetixModItems.DEMON_SLAYER.get())) {
			player.getPersistentData().remove(ACTIVE_UNTIL_KEY);
			return;
		}
		spawnGuardParticles(player, now);
		ServerLevel level = player.serverLevel();
		// The box reaches 170 blocks horizontally and 48 vertically each way. The contact test
		// uses the spell's head point instead of the entity position, so a far-away entity can
		// still be caught.
		AABB broadScan = player.getBoundingBox().inflate(170.0, 48.0, 170.0);
		for (var spell : level.getEntities(player, broadScan, TrapSpellEntity::isReflectableSpell)) {
			if (CloverProjectileInteractions.exempt(spell) || CloverChronoStasisGrigoraServerHandler.frozen(spell) || CloverProjectileInteractions.held(spell.getUUID()) || !TrapSpellEntity.canSwordDeflect(spell, now))
				continue;
			UUID reflectedOwner = TrapSpellEntity.reflectableSpellOwner(spell).orElse(null);
			if (CloverProjectileInteractions.friendly(player, reflectedOwner))
				continue;
			Vec3 direction = TrapSpellEntity.reflectableSpellDirection(spell);
			// Speed is floored at 0.15, so even a slow spell sweeps a segment. The segment runs
			// 1.35 × speed behind and ahead of the head; at speed 1.0 it is 2.7 blocks long.
			float speed = Math.max(0.15F, TrapSpellEntity.reflectableSpellSpeed(spell));
			Vec3 head = TrapSpellEntity.reflectableSpellHead(spell);
			if (!touchesGuard(head.subtract(direction.scale(speed * 1.35F)), head.add(direction.scale(speed * 1.35F)), player))
				continue;
			// The guard is extended only when deflectSpell reports success.
			if (TrapSpellEntity.deflectSpell(player, spell))
				extendAfterSuccessfulDeflect(player, now);
		}
		// Second pass, within 6 blocks: entities that CloverProjectileInteractions treats as
		// projectiles but that are neither Projectile subclasses nor reflectable trap spells. Each
		// entity is therefore handled by only one of the three passes.
		for (var spell : level.getEntities(player, player.getBoundingBox().inflate(6.0),
				candidate -> CloverProjectileInteractions.projectile(candidate) && !(candidate instanceof Projectile) && !CloverChronoStasisGrigoraServerHandler.frozen(candidate) && !CloverProjectileInteractions.held(candidate.getUUID()) && !CloverProjectileInteractions.friendly(player, CloverProjectileInteractions.owner(candidate)) && TrapSpellEntity.canSwordDeflect(candidate, now)
						&& !TrapSpellEntity.isReflectableSpell(candidate))) {
			Vec3 velocity = spell.getDeltaMovement();
			// A motionless entity (squared speed below 1e-6) gives a zero-length segment at its
			// position. Otherwise the segment spans one tick of motion behind to one tick ahead.
			Vec3 start = velocity.lengthSqr() < 1.0E-6 ? spell.position() : spell.position().subtract(velocity);
			Vec3 end = velocity.lengthSqr() < 1.0E-6 ? spell.position() : spell.position().add(velocity);
			if (!touchesGuard(start, end, player))
				continue;
			reflectGenericMagic(player, spell);
			extendAfterSuccessfulDeflect(player, now);
		}
		// Third pass, within 5.5 blocks: vanilla projectiles whose deflect-immunity time has
		// passed.
		for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, player.getBoundingBox().inflate(5.5),
				candidate -> candidate.isAlive() && !CloverProjectileInteractions.exempt(candidate) && !CloverChronoStasisGrigoraServerHandler.frozen(candidate) && !CloverProjectileInteractions.held(candidate.getUUID())
						&& !CloverProjectileInteractions.friendly(player, CloverProjectileInteractions.owner(candidate)) && candidate.getPersistentData().getLong(VANILLA_DEFLECT_IMMUNITY_KEY) <= now)) {
			Vec3 velocity = projectile.getDeltaMovement();
			// Projectiles with no motion are not deflected.
			if (velocity.lengthSqr() < 1.0E-6)
				continue;
			if (touchesGuard(projectile.position().subtract(velocity), projectile.position().add(velocity), player)) {
				deflectVanillaProjectile(player, projectile);
				extendAfterSuccessfulDeflect(player, now);
			}
		}
	}

	/**
	 * Math.max never shortens a longer window. Example: with until 1020, a deflect at 1015 gives
	 * max(1020, 1025) = 1025, while a deflect at 1005 keeps 1020.
	 */
	private static void extendAfterSuccessfulDeflect(ServerPlayer player, long now) {
		long currentUntil = player.getPersistentData().getLong(ACTIVE_UNTIL_KEY);
		player.getPersistentData().putLong(ACTIVE_UNTIL_KEY, Math.max(currentUntil, now + SUCCESSFUL_DEFLECT_GRACE_TICKS));
	}

	/**
	 * Finds the point on the start–end segment closest to the guard centre. It must lie within
	 * 2.15 blocks of that centre and no more than 0.35 blocks behind the eye, measured along the
	 * normalized look vector.
	 */
	public static boolean touchesGuard(Vec3 start, Vec3 end, LivingEntity player) {
		Vec3 center = guardCenter(player);
		Vec3 segment = end.subtract(start);
		// Projection onto the segment, clamped to its ends. Example: start (0,0,0), end (4,0,0),
		// centre (1,1,0) gives dot 4 and length² 16, so progress is 0.25, closest is (1,0,0) and
		// its squared distance is 1, which is inside.
		double progress = segment.lengthSqr() < 1.0E-6 ? 0.0 : Mth.clamp(center.subtract(start).dot(segment) / segment.lengthSqr(), 0.0, 1.0);
		Vec3 closest = start.add(segment.scale(progress));
		// squared deflect radius
		if (closest.distanceToSqr(center) > 4.6225)
			return false;
		Vec3 look = player.getLookAngle().normalize();
		return closest.subtract(player.getEyePosition()).dot(look) >= -0.35;
	}

	private static void deflectVanillaProjectile(LivingEntity defender, Projectile projectile) {
		deflectVanillaProjectile(defender, projectile, 1.0);
	}

	/**
	 * Reverses the direction of travel with a speed of at least 0.55 times speedScale, turns yaw
	 * by 180° and negates pitch. It then gives ownership to the defender and moves the projectile
	 * 1.35 blocks past the guard centre along its new path. A projectile with no motion normalizes
	 * to a zero direction, so it ends up there with zero velocity.
	 */
	private static void deflectVanillaProjectile(LivingEntity defender, Projectile projectile, double speedScale) {
		ServerLevel level = (ServerLevel) defender.level();
		Vec3 origin = guardCenter(defender);
		Vec3 direction = projectile.getDeltaMovement().scale(-1.0).normalize();
		double speed = Math.max(0.55, projectile.getDeltaMovement().length());
		projectile.setOwner(defender);
		projectile.tickCount = 0;
		projectile.setYRot(Mth.wrapDegrees(projectile.getYRot() + 180.0F));
		projectile.setXRot(-projectile.getXRot());
		origin = origin.add(direction.scale(1.35));
		projectile.setPos(origin.x, origin.y, origin.z);
		projectile.setDeltaMovement(direction.scale(speed * speedScale));
		projectile.getPersistentData().putLong(VANILLA_DEFLECT_IMMUNITY_KEY, level.getGameTime() + SUCCESSFUL_DEFLECT_GRACE_TICKS);
		// Flags the changed motion so it is sent to clients.
		projectile.hurtMarked = true;
		level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, 1, 0, 0, 0, 0);
		level.sendParticles(RED_ANTI_MAGIC, origin.x, origin.y, origin.z, 8, 0.42, 0.42, 0.42, 0.11);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 2.0F, 0.58F);
	}

	private static void reflectGenericMagic(LivingEntity defender, Entity spell) {
		reflectGenericMagic(defender, spell, 1.0);
	}

	/**
	 * Shared entry for other callers. It refuses null or removed entities, different levels, and
	 * exempt, frozen or held spells, then dispatches in order: trap spell, vanilla Projectile,
	 * other magic entity. The last branch returns !isRemoved because reflectGenericMagic discards
	 * a spell it could not redirect.
	 */
	public static boolean reflectLikeDemonSlayer(LivingEntity defender, Entity spell, double speedScale) {
		if (defender == null || spell == null || spell.isRemoved() || defender.level() != spell.level() || CloverProjectileInteractions.exempt(spell) || CloverChronoStasisGrigoraServerHandler.frozen(spell)
				|| CloverProjectileInteractions.held(spell.getUUID()))
			return false;
		if (TrapSpellEntity.isReflectableSpell(spell))
			return TrapSpellEntity.deflectSpell(defender, spell, (float) speedScale);
		if (spell instanceof Projectile projectile) {
			deflectVanillaProjectile(defender, projectile, speedScale);
			return true;
		}
		if (!CloverProjectileInteractions.projectile(spell))
			return false;
		reflectGenericMagic(defender, spell, speedScale);
		return !spell.isRemoved();
	}

	/**
	 * Aims the spell along direction from origin. The velocity is direction scaled by max(0.55,
	 * current speed), so a non-unit direction changes the final speed. A direction with squared
	 * length below 0.1 is refused.
	 */
	public static boolean redirectAt(LivingEntity defender, Entity spell, Vec3 origin, Vec3 direction, UUID target) {
		if (defender == null || spell == null || spell.isRemoved() || defender.level() != spell.level() || CloverProjectileInteractions.exempt(spell) || CloverProjectileInteractions.held(spell.getUUID())
				|| CloverChronoStasisGrigoraServerHandler.frozen(spell) || direction.lengthSqr() < 0.1)
			return false;
		if (TrapSpellEntity.isReflectableSpell(spell))
			return TrapSpellEntity.deflectSpell(defender, spell, 1.0F, direction, origin);
		if (!CloverProjectileInteractions.projectile(spell))
			return false;
		boolean redirected = false;
		if (spell instanceof Projectile projectile) {
			projectile.setOwner(defender);
			redirected = true;
		}
		CompoundTag tag = spell.getPersistentData();
		// The key set is copied because the loop adds and replaces keys while it runs.
		for (String key : List.copyOf(tag.getAllKeys())) {
			if (key.endsWith("_owner") && tag.hasUUID(key)) {
				tag.putUUID(key, defender.getUUID());
				redirected = true;
			}
			if (key.endsWith("_direction_x")) {
				// Drops only the trailing "x": "foo_direction_x" becomes "foo_direction_", and
				// then "y" and "z" are appended.
				String base = key.substring(0, key.length() - 1);
				tag.putDouble(key, direction.x);
				tag.putDouble(base + "y", direction.y);
				tag.putDouble(base + "z", direction.z);
				redirected = true;
			}
			// A null target clears any stored target UUID instead of setting one.
			if (key.endsWith("_target") && tag.hasUUID(key)) {
				if (target == null)
					tag.remove(key);
				else
					tag.putUUID(key, target);
			}
		}
		double speed = spell.getDeltaMovement().length();
		// Fails only when no owner or direction key was rewritten, the entity is not a Projectile,
		// and it is motionless.
		if (!redirected && speed < 1.0E-6)
			return false;
		resetReflectedLifetime(tag, defender.level().getGameTime(), 1.0);
		spell.tickCount = 0;
		spell.setPos(origin);
		spell.setDeltaMovement(direction.scale(Math.max(0.55, speed)));
		// Yaw is atan2(x, z) and pitch is atan2(y, horizontal length), in degrees; direction
		// (1,0,0) gives yaw 90 and pitch 0.
		spell.setYRot((float) (Mth.atan2(direction.x, direction.z) * 180.0 / Math.PI));
		spell.setXRot((float) (Mth.atan2(direction.y, direction.horizontalDistance()) * 180.0 / Math.PI));
		spell.hurtMarked = true;
		return true;
	}

	/**
	 * Aims from the defender's eye at the centre of the caster's bounding box. A non-trap spell is
	 * first reflected by reflectLikeDemonSlayer, which handles immunity, owner and effects. Its
	 * position, velocity, direction keys and target keys are then overwritten so it heads at the
	 * caster.
	 */
	public static boolean redirectToCaster(LivingEntity defender, Entity spell, LivingEntity caster) {
		if (caster == null || !caster.isAlive() || caster.level() != defender.level() || spell.isRemoved() || CloverProjectileInteractions.exempt(spell)
				|| CloverChronoStasisGrigoraServerHandler.frozen(spell) || CloverProjectileInteractions.held(spell.getUUID()))
			return false;
		Vec3 aim = caster.getBoundingBox().getCenter();
		Vec3 direction = aim.subtract(defender.getEyePosition()).normalize();
		// If the eye and the caster's centre coincide, normalize gives a zero vector and the call
		// is refused.
		if (direction.lengthSqr() < 0.1)
			return false;
		if (TrapSpellEntity.isReflectableSpell(spell))
			return TrapSpellEntity.deflectSpell(defender, spell, 1.0F, direction);
		if (!reflectLikeDemonSlayer(defender, spell, 1.0))
			return false;
		Vec3 origin = defender.getEyePosition().add(direction.scale(1.35));
		spell.setPos(origin);
		spell.setDeltaMovement(direction.scale(Math.max(0.55, spell.getDeltaMovement().length())));
		CompoundTag data = spell.getPersistentData();
		for (String key : List.copyOf(data.getAllKeys())) {
			if (key.endsWith("_direction_x")) {
				String base = key.substring(0, key.length() - 1);
				// The reflected flag is set only when the spell carries a direction key.
				data.putBoolean("ixnetix_rune_reflected", true);
				data.putDouble(key, direction.x);
				data.putDouble(base + "y", direction.y);
				data.putDouble(base + "z", direction.z);
			}
			if (key.endsWith("_target") && data.hasUUID(key))
				data.putUUID(key, caster.getUUID());
		}
		spell.setYRot((float) (Mth.atan2(direction.x, direction.z) * 180.0 / Math.PI));
		spell.setXRot((float) (Mth.atan2(direction.y, direction.horizontalDistance()) * 180.0 / Math.PI));
		spell.hurtMarked = true;
		return true;
	}

	/**
	 * Works with whatever persistent data the spell has. It flips every *_direction_x/y/z triple,
	 * hands every *_owner UUID to the defender and reverses motion. If none of these applied, the
	 * spell is discarded instead of being moved.
	 */
	private static void reflectGenericMagic(LivingEntity defender, Entity spell, double speedScale) {
		ServerLevel level = (ServerLevel) defender.level();
		CompoundTag data = spell.getPersistentData();
		data.putLong("ixnetix_sword_deflect_immunity_until", level.getGameTime() + SUCCESSFUL_DEFLECT_GRACE_TICKS);
		spell.tickCount = 0;
		spell.setYRot(Mth.wrapDegrees(spell.getYRot() + 180.0F));
		spell.setXRot(-spell.getXRot());
		boolean redirected = false;
		for (String key : List.copyOf(data.getAllKeys())) {
			if (key.endsWith("_owner") && data.hasUUID(key)) {
				data.putUUID(key, defender.getUUID());
				redirected = true;
			}
			if (!key.endsWith("_direction_x"))
				continue;
			// Unlike redirectAt, the whole "_direction_x" suffix is stripped here, so the y and z
			// keys are rebuilt with their full suffixes.
			String base = key.substring(0, key.length() - "_direction_x".length());
			String yKey = base + "_direction_y";
			String zKey = base + "_direction_z";
			data.putDouble(key, -data.getDouble(key));
			data.putDouble(yKey, -data.getDouble(yKey));
			data.putDouble(zKey, -data.getDouble(zKey));
			redirected = true;
		}
		// The stored speed is floored at 1, multiplied by speedScale and capped at 8. A missing
		// key reads as 0 and becomes 1.0; a stored 4 with scale 3 gives 12, which is capped to 8.
		data.putDouble("ixnetix_reflected_speed", Math.min(8.0, Math.max(1.0, data.getDouble("ixnetix_reflected_speed")) * speedScale));
		resetReflectedLifetime(data, level.getGameTime(), speedScale);
		Vec3 velocity = spell.getDeltaMovement();
		if (velocity.lengthSqr() > 1.0E-6) {
			spell.setDeltaMovement(velocity.scale(-speedScale));
			redirected = true;
		}
		// Captured before the move, so the flash and sound play where the spell was caught.
		Vec3 impact = spell.getBoundingBox().getCenter();
		if (!redirected) {
			spell.discard();
		} else {
			// Releases the spell 1.25 blocks from the guard centre on the side it came from, or
			// along the look vector if the two points coincide. It is lowered by half its height
			// so its box is centred there, except for ThunderclapCrumblingOrbEntity, which is
			// placed directly at the release point.
			Vec3 away = impact.subtract(guardCenter(defender));
			if (away.lengthSqr() < 1.0E-6)
				away = defender.getLookAngle();
			Vec3 release = guardCenter(defender).add(away.normalize().scale(1.25));
			double verticalOffset = spell instanceof ThunderclapCrumblingOrbEntity ? 0.0 : spell.getBbHeight() * 0.5;
			spell.setPos(release.x, release.y - verticalOffset, release.z);
			spell.hurtMarked = true;
		}
		level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z, 1, 0, 0, 0, 0);
		level.sendParticles(RED_ANTI_MAGIC, impact.x, impact.y, impact.z, 10, 0.38, 0.38, 0.38, 0.10);
		level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.8F, 0.62F);
	}

	/**
	 * Multiplies an arrow's base damage and every float key ending in _damage_multiplier. Entities
	 * without such keys are unaffected apart from the arrow case.
	 */
	public static void amplify(Entity spell, float multiplier) {
		if (spell instanceof AbstractArrow arrow)
			arrow.setBaseDamage(arrow.getBaseDamage() * multiplier);
		CompoundTag data = spell.getPersistentData();
		for (String key : List.copyOf(data.getAllKeys())) {
			if (key.endsWith("_damage_multiplier"))
				data.putFloat(key, data.getFloat(key) * multiplier);
		}
	}

	/**
	 * Keys are matched case-insensitively and the first matching branch wins. For example,
	 * "spell_max_distance" contains max_distance and is scaled, not zeroed, even though it also
	 * ends in _distance.
	 */
	private static void resetReflectedLifetime(CompoundTag data, long now, double distanceScale) {
		for (String key : List.copyOf(data.getAllKeys())) {
			String lower = key.toLowerCase(Locale.ROOT);
			if (lower.contains("max_distance") || lower.contains("range_limit")) {
				data.putDouble(key, data.getDouble(key) * distanceScale);
			} else if (lower.contains("traveled") || lower.endsWith("_age") || lower.endsWith("_distance")) {
				data.putDouble(key, 0.0);
			} else if (lower.endsWith("_start_tick") || lower.endsWith("_started_at")) {
				data.putLong(key, now);
			} else if (lower.endsWith("_delay")) {
				data.putInt(key, 0);
			}
		}
	}

	/**
	 * Runs only on even game ticks. It draws two opposite points on a 1.25-block circle in the
	 * plane facing the look direction, turning 0.72 radians per tick. With a count of 0,
	 * sendParticles treats the offsets as a motion vector, so each particle drifts along the
	 * circle's tangent.
	 */
	private static void spawnGuardParticles(ServerPlayer player, long gameTime) {
		if ((gameTime & 1L) != 0L)
			return;
		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 side = look.cross(new Vec3(0, 1, 0));
		// Looking straight up or down makes the cross product with up zero, so a fixed sideways
		// axis is used.
		if (side.lengthSqr() < 1.0E-6)
			side = new Vec3(1, 0, 0);
		side = side.normalize();
		Vec3 up = side.cross(look).normalize();
		Vec3 center = guardCenter(player);
		for (int index = 0; index < 2; index++) {
			float angle = gameTime * 0.72F + index * (float) Math.PI;
			Vec3 point = center.add(side.scale(Mth.cos(angle) * 1.25)).add(up.scale(Mth.sin(angle) * 1.25));
			Vec3 tangent = side.scale(-Mth.sin(angle)).add(up.scale(Mth.cos(angle))).scale(0.12);
			level.sendParticles((index & 1) == 0 ? RED_ANTI_MAGIC : BLACK_ANTI_MAGIC, point.x, point.y, point.z,
					0, tangent.x, tangent.y, tangent.z, 1.0);
		}
	}

	/**
	 * The guard sits 1.15 blocks ahead of the eye along the look vector and 0.25 blocks lower;
	 * touchesGuard, the release points and the particles are all placed relative to it.
	 */
	private static Vec3 guardCenter(LivingEntity player) {
		return player.getEyePosition().add(player.getLookAngle().normalize().scale(1.15)).subtract(0.0, 0.25, 0.0);
	}
}
