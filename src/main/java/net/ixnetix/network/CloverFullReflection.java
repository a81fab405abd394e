/*
 * Runs the Full Reflection mirror on the server: a windup guard is kept in PREPARING for display
 * only, and `cast` places an active guard in ACTIVE when the space in front of the player is
 * clear. Each server tick re-checks every guard, moves unused ones to follow the owner's look, and
 * broadcasts their state every other game tick. On each entity pre-tick, `contact` tests a magical
 * projectile's movement segment against every hostile mirror plane. On a hit the projectile is
 * redirected and tagged, and `commit` uses up that mirror and starts a short afterglow.
 * Thread-local flags pass the return origin, spawned-entity marking and preserved-damage state to
 * callbacks that run during these calls.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Full Reflection mirror guard and server-side interception of magical projectiles. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverFullReflection {
	/**
	 * Lifetime of the throwaway guard that `prepare` builds; only its pose is used, to test the
	 * space.
	 */
	public static final int READY_TICKS = 60;
	/**
	 * Afterglow length: `commit` resets `until` to now plus this, after which `valid` fails and
	 * `tick` dismisses the guard.
	 */
	public static final int AFTER_TICKS = 16;
	/**
	 * One guard per player UUID, so `put` replaces any earlier mirror; only guards here can
	 * reflect.
	 */
	private static final Map<UUID, Guard> ACTIVE = new HashMap<>();
	/**
	 * Windup guards are only shown to clients; `contact` never reads this map.
	 */
	private static final Map<UUID, Guard> PREPARING = new HashMap<>();
	/**
	 * Set by `reflect` only while its callback runs; `returnOrigin` reads it.
	 */
	private static final ThreadLocal<Vec3> RETURN_ORIGIN = new ThreadLocal<>();
	/**
	 * True only while `redirectAt` runs inside `projectile`, so `spawn` can tag entities created
	 * during the redirect.
	 */
	private static final ThreadLocal<Boolean> NATIVE_RETURN = ThreadLocal.withInitial(() -> false);
	/**
	 * True only inside `preservedHurt`; `preserved` reports it to damage handlers further down the
	 * call.
	 */
	private static final ThreadLocal<Boolean> PRESERVED_DAMAGE = ThreadLocal.withInitial(() -> false);

	/**
	 * `mirror` is the guard id that `commit` checks, width and height are the enlarged mirror
	 * size, and `distance` is squared.
	 */
	public record Contact(ServerPlayer owner, UUID mirror, Vec3 point, Vec3 normal, float width, float height, double distance) {}

	/** Whether the entity has been returned by a Full Reflection mirror. */
	public static boolean returned(Entity entity) {
		// The tag lives in persistent data, so it stays on the entity; a null entity counts as not
		// returned.
		return entity != null && entity.getPersistentData().getBoolean("ixnetix_full_reflected");
	}

	/** True while a preserved hurt is running or when the direct source entity was returned. */
	public static boolean preserved(DamageSource source) {
		return PRESERVED_DAMAGE.get() || returned(source.getDirectEntity());
	}

	/** Applies scaled spell damage with the preserved-damage flag set for the duration of the call. */
	public static boolean preservedHurt(LivingEntity target, DamageSource source, float damage) {
		// The old value is restored in `finally`, so a nested call does not clear the flag of an
		// outer call.
		boolean old = PRESERVED_DAMAGE.get();
		PRESERVED_DAMAGE.set(true);
		try {
			return CloverScaledSpellDamage.hurt(target, source, damage);
		} finally {
			PRESERVED_DAMAGE.set(old);
		}
	}

	/** Shared reflection damage path; dark spell and anti-magic physical sources are applied unchanged. */
	public static boolean hurt(Entity spell, LivingEntity target, Entity owner, DamageSource source, float damage) {
		// Dark spell and anti-magic physical sources keep their own source even when the spell was
		// returned.
		if (source instanceof CloverDarkDamage.SpellSource
				|| source instanceof CloverAntiMagicDamage.PhysicalSource)
			return target.hurt(source, damage);
		// A returned spell is re-sourced as indirect magic, with the spell as the direct entity
		// and `owner` as the cause, and it is applied as preserved damage.
		return returned(spell)
				? preservedHurt(target, spell.damageSources().indirectMagic(spell, owner), damage)
				: target.hurt(source, damage);
	}

	public static boolean matches(int magic, int spell) {
		// Full Reflection is spell slot 6 of the mirror magic.
		return "mirror".equals(CloverMagicData.magicId(magic)) && spell == 6;
	}

	public static int activeCount() {
		return ACTIVE.size();
	}

	public static boolean armed(ServerPlayer player) {
		Guard guard = ACTIVE.get(player.getUUID());
		// Armed means the mirror exists, is still valid and has not yet reflected anything.
		return guard != null && guard.valid() && !guard.returned;
	}

	public static float width(ServerPlayer player) {
		Guard guard = ACTIVE.get(player.getUUID());
		return guard == null ? 0.0F : guard.width;
	}

	public static Vec3 center(ServerPlayer player) {
		Guard guard = ACTIVE.get(player.getUUID());
		return guard == null ? Vec3.ZERO : guard.center;
	}

	/**
	 * One mirror: its pose follows the owner until it is used, and it expires at game time
	 * `until`.
	 */
	private static final class Guard {
		final ServerPlayer owner;
		final ServerLevel level;
		/**
		 * A fresh id per guard lets `commit` ignore a Contact whose mirror has since been
		 * replaced.
		 */
		final UUID id = UUID.randomUUID();
		long until;
		Vec3 center;
		Vec3 normal;
		/**
		 * Default size; `commit` can enlarge it to fit the hit that used it.
		 */
		float width = 3.0F;
		float height = 4.5F;
		/**
		 * Set once by `commit`; a used mirror stops following the owner and `contact` skips it.
		 */
		boolean returned;

		Guard(ServerPlayer owner, int ticks) {
			this.owner = owner;
			this.level = owner.serverLevel();
			this.until = level.getGameTime() + ticks;
			pose();
		}

		void pose() {
			// The center sits 1.35 blocks along the look vector from the eyes, then is raised by
			// height*0.61 minus eye height, but lowered by no more than 0.08. Example: height 4.5
			// and eye height 1.62 give +1.125.
			normal = owner.getLookAngle().normalize();
			center = owner.getEyePosition().add(normal.scale(1.35))
					.add(0, Math.max(-0.08, height * 0.61 - owner.getEyeHeight()), 0);
		}

		boolean valid() {
			// The guard ends if the owner dies, leaves, becomes a spectator, changes level,
			// switches away from this spell, is restrained, or time runs out.
			return owner.isAlive() && !owner.hasDisconnected() && !owner.isSpectator()
					&& owner.level() == level
					&& CloverFullReflection.matches(CloverMagicServerHandler.getActiveMagicType(owner), 6)
					&& !CloverRestraintGate.blocked(owner) && level.getGameTime() < until;
		}
	}

	private static Vec3 up(Vec3 n) {
		// Picks a reference axis that is not nearly parallel to the normal, so the cross products
		// in `contact` do not collapse to zero.
		return Math.abs(n.y) > .96 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
	}

	private static boolean clear(Guard guard) {
		Vec3 at = guard.center;
		// Clear means: the chunk is loaded, the center is inside the world border, the line from
		// the eyes to the center hits no block collider, and a 0.6-wide box around the center has
		// no collision.
		return guard.level.hasChunkAt(BlockPos.containing(at))
				&& guard.level.getWorldBorder().isWithinBounds(BlockPos.containing(at))
				&& guard.level.clip(new ClipContext(guard.owner.getEyePosition(), at,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guard.owner)).getType()
						== HitResult.Type.MISS
				&& guard.level.noCollision(new AABB(at, at).inflate(.3));
	}

	public static boolean prepare(ServerPlayer player, boolean message) {
		// This guard is never stored; it exists only to run `clear` on the pose the mirror would
		// have.
		Guard guard = new Guard(player, READY_TICKS);
		boolean ok = clear(guard);
		if (!ok && message)
			player.displayClientMessage(Component
					.literal("Full Reflection needs a clear space in front of you"), true);
		return ok;
	}

	public static void windup(ServerPlayer player, int ticks) {
		cancelWindup(player);
		// Two extra ticks of lifetime beyond the windup length; charge .15 marks a windup to
		// clients.
		Guard guard = new Guard(player, ticks + 2);
		PREPARING.put(player.getUUID(), guard);
		send(guard, ticks + 2, .15F);
	}

	public static void cancelWindup(ServerPlayer player) {
		Guard guard = PREPARING.remove(player.getUUID());
		if (guard != null)
			send(guard, 0, 0F);
	}

	public static void cast(ServerPlayer player) {
		// Any windup and any earlier mirror are cleared first, even if the cast then fails for
		// lack of space.
		cancelWindup(player);
		dismiss(player);
		// The base is 60 ticks, scaled by the spell's damage multiplier; e.g. a multiplier of 1.5
		// gives 90 ticks.
		int ticks = (int) Math.round(60.0
				* CloverSpellProgressionData.damageMultiplier(player,
						CloverMagicData.findMagicType("mirror"), 6));
		Guard guard = new Guard(player, ticks);
		if (!clear(guard))
			return;
		ACTIVE.put(player.getUUID(), guard);
		send(guard, ticks, .3F);
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
				SoundSource.PLAYERS, .8F, 1.1F);
	}

	/** Finds the nearest front contact of a projectile segment with any hostile active mirror. */
	public static Contact contact(ServerLevel level, UUID caster, Vec3 from, Vec3 to, float radius) {
		Contact best = null;
		double bestD = Double.MAX_VALUE;
		// A negative radius is treated as 0 and a radius above 10 as 10.
		radius = Math.clamp(radius, 0F, 10F);
		for (Guard g : ACTIVE.values()) {
			// Skips mirrors in other levels, expired or used ones, and those whose owner is
			// friendly to the caster.
			if (g.level != level || !g.valid() || g.returned
					|| CloverProjectileInteractions.friendly(g.owner, caster))
				continue;
			// The mirror is re-posed because the owner's look can change between server ticks.
			g.pose();
			if (!clear(g))
				continue;
			Vec3 d = to.subtract(from);
			// Only segments moving against the normal, into the mirror's front face, can hit.
			if (d.dot(g.normal) >= -.000001)
				continue;
			// `a` and `b` are the signed distances of the start and end points in front of the
			// plane.
			double a = from.subtract(g.center).dot(g.normal);
			double b = to.subtract(g.center).dot(g.normal);
			// Skips a segment that starts more than 0.05 behind the plane, ends more than `radius`
			// in front of it, or barely approaches it.
			if (a < -.05 || b > radius || a - b < .000001)
				continue;
			// Fraction of the segment at which the projectile's surface reaches the plane; e.g.
			// a=2, b=-1, radius .25 gives (2-.25)/3 ≈ 0.583.
			double ratio = Math.clamp((a - radius) / (a - b), 0, 1);
			Vec3 trajectory = from.lerp(to, ratio);
			// Projects the trajectory point onto the mirror plane.
			Vec3 point = trajectory.subtract(g.normal.scale(trajectory.subtract(g.center).dot(g.normal)));
			// `x` and `y` are orthonormal axes inside the plane; `u` and `v` are the hit's offsets
			// along them.
			Vec3 x = up(g.normal).cross(g.normal).normalize();
			Vec3 y = g.normal.cross(x).normalize();
			Vec3 r = point.subtract(g.center);
			double u = Math.abs(r.dot(x)), v = Math.abs(r.dot(y));
			// The half-extent used is 0.382 of the width or height, padded by the radius; the hit
			// also counts only if no block lies between the segment start and the point.
			if (u > .382 * g.width + radius || v > .382 * g.height + radius
					|| level.clip(new ClipContext(from, point, ClipContext.Block.COLLIDER,
							ClipContext.Fluid.NONE, g.owner)).getType() != HitResult.Type.MISS)
				continue;
			// Enlarges the mirror to cover the hit with 0.14 margin and keeps height at least 1.5
			// times width. Example: default 3x4.5 with u=1.2, v=0 and radius .25 gives width
			// ≈4.16, then height ≈6.24.
			float contactWidth = (float) Math.max(g.width, (u + radius + .14) / .382),
					contactHeight = (float) Math.max(g.height, (v + radius + .14) / .382);
			contactWidth = Math.max(contactWidth, contactHeight * 2F / 3F);
			contactHeight = Math.max(contactHeight, contactWidth * 1.5F);
			// Contacts that would need a mirror larger than 28 by 40 are ignored.
			if (contactWidth > 28F || contactHeight > 40F)
				continue;
			// Among all mirrors, the one hit nearest to the segment start wins.
			double dist = from.distanceToSqr(trajectory);
			if (dist < bestD) {
				bestD = dist;
				best = new Contact(g.owner, g.id, point, g.normal, contactWidth, contactHeight, dist);
			}
		}
		return best;
	}

	/** Aims back at the caster, or reverses the incoming motion without one; falls back to the mirror normal. */
	public static Vec3 returnDirection(Contact contact, Entity caster, Vec3 incoming) {
		// A living caster is aimed at by the eyes, any other entity by its bounding box center.
		Vec3 aim = caster instanceof LivingEntity living ? living.getEyePosition()
				: caster == null ? null : caster.getBoundingBox().getCenter();
		Vec3 direction = aim == null ? incoming.scale(-1) : aim.subtract(contact.point);
		// A near-zero direction, for example when the caster stands at the contact point, falls
		// back to the mirror normal.
		return direction.lengthSqr() < .01 ? contact.normal : direction.normalize();
	}

	/** Marks the mirror as used, resizes it to the contact and keeps it shown for a short afterglow. */
	public static void commit(Contact contact) {
		Guard guard = ACTIVE.get(contact.owner.getUUID());
		// Stale contacts are ignored: the guard was replaced, the id differs, or the mirror
		// already reflected. So one mirror commits once.
		if (guard == null || !guard.id.equals(contact.mirror) || guard.returned)
			return;
		guard.returned = true;
		guard.width = contact.width;
		guard.height = contact.height;
		// The guard stays in ACTIVE, frozen, until `valid` fails after the afterglow and `tick`
		// dismisses it.
		guard.until = guard.level.getGameTime() + AFTER_TICKS;
		// Charge 1 tells clients the mirror has reflected.
		send(guard, AFTER_TICKS, 1F);
		guard.level.playSound(null, BlockPos.containing(contact.point), SoundEvents.SHIELD_BLOCK,
				SoundSource.PLAYERS, 1.4F, 1.5F);
		CloverSharedCast.particles(guard.owner, guard.level, ParticleTypes.FLASH, contact.point.x, contact.point.y,
				contact.point.z, 1, 0, 0, 0, 0);
	}

	/** Supplies the mirror contact origin while a reflection callback runs, otherwise the fallback. */
	public static Vec3 returnOrigin(Vec3 fallback) {
		Vec3 point = RETURN_ORIGIN.get();
		return point == null ? fallback : point;
	}

	public static void reflect(Contact contact, LivingEntity caster, Vec3 incoming,
			CloverProjectileInteractions.Reflection<? super ServerPlayer> callback) {
		// The mirror is used before the callback runs, so anything the callback spawns cannot hit
		// the same mirror again.
		commit(contact);
		Vec3 previous = RETURN_ORIGIN.get();
		// The origin sits 0.08 in front of the plane along the normal.
		RETURN_ORIGIN.set(contact.point.add(contact.normal.scale(.08)));
		try {
			callback.apply(contact.owner, returnDirection(contact, caster, incoming), 1F, 1F);
		} finally {
			// Restores any outer value, or removes the entry when there was none.
			if (previous == null) RETURN_ORIGIN.remove(); else RETURN_ORIGIN.set(previous);
		}
	}

	private static boolean magical(Entity entity) {
		// Counts as magical if the entity is a projectile by the interactions check and is either
		// not a vanilla Projectile, a hurting projectile, or star-infused.
		return CloverProjectileInteractions.projectile(entity) && (!(entity instanceof Projectile projectile)
				|| entity instanceof AbstractHurtingProjectile
				|| CloverStarInfusion.magic(projectile));
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void projectile(EntityTickEvent.Pre event) {
		Entity entity = event.getEntity();
		// Returns at once when no mirror is active, and skips held or time-frozen entities.
		if (!(entity.level() instanceof ServerLevel level) || ACTIVE.isEmpty() || !magical(entity)
				|| CloverProjectileInteractions.held(entity.getUUID())
				|| CloverChronoStasisGrigoraServerHandler.frozen(entity)) {
			return;
		}
		// Light shafts are never reflected.
		if (entity instanceof LightSwordOfJudgementEntity light && CloverLightSpellServerHandler.isLightShaft(light)) {
			return;
		}
		UUID ownerId = CloverProjectileInteractions.owner(entity);
		Entity caster = ownerId == null ? null : level.getEntity(ownerId);
		if ("anti_magic".equals(CloverSlashAdaptation.attribute(caster))) {
			// Spells from anti-magic casters are never reflected.
			return;
		}
		Vec3 from = entity.position();
		Vec3 to = from.add(entity.getDeltaMovement());
		// Half the bounding box width, at least 0.1, widens the hit test.
		float radius = Math.max(.1F, entity.getBbWidth() * .5F);
		// Trap spells give their own head, direction and speed for the test segment instead of
		// position and motion.
		if (TrapSpellEntity.isReflectableSpell(entity)) {
			from = TrapSpellEntity.reflectableSpellHead(entity);
			to = from.add(TrapSpellEntity.reflectableSpellDirection(entity)
					.scale(TrapSpellEntity.reflectableSpellSpeed(entity)));
		}
		Contact contact = contact(level, ownerId, from, to, radius);
		if (contact == null)
			return;
		// The incoming vector is the segment itself, used only when the caster cannot be found.
		Vec3 direction = returnDirection(contact, caster, to.subtract(from));
		// Redirect the projectile entity itself; entities spawned meanwhile are marked by spawn().
		boolean old = NATIVE_RETURN.get();
		NATIVE_RETURN.set(true);
		try {
			// The projectile restarts 0.1 blocks along the return direction from the contact
			// point.
			if (CloverDemonSlayerDeflectHandler.redirectAt(contact.owner, entity,
					contact.point.add(direction.scale(.1)), direction, ownerId)) {
				// The tag and `commit` apply only when the redirect succeeds, and the tag only if
				// the entity still exists.
				if (!entity.isRemoved())
					entity.getPersistentData().putBoolean("ixnetix_full_reflected", true);
				commit(contact);
				// Cancelling the pre-tick event skips this entity's tick, so it does not also move
				// along its old path.
				event.setCanceled(true);
			}
		} finally {
			NATIVE_RETURN.set(old);
		}
	}

	private static void send(Guard guard, int left, float charge) {
		// Players within 128 blocks of the mirror center receive the state; `left` 0 with charge 0
		// is what `dismiss` and `cancelWindup` send to clear it.
		PacketDistributor.sendToPlayersNear(guard.level, null, guard.center.x, guard.center.y, guard.center.z,
				128, new CloverMirrorPayload(guard.id, guard.owner.getUUID(), guard.center, guard.normal,
						guard.width, guard.height, left, charge, true));
	}

	public static void dismiss(ServerPlayer player) {
		Guard guard = ACTIVE.remove(player.getUUID());
		if (guard != null)
			send(guard, 0, 0F);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Iterates a copy because `dismiss` removes from ACTIVE during the loop.
		for (Guard guard : List.copyOf(ACTIVE.values())) {
			if (!guard.valid()) {
				dismiss(guard.owner);
				continue;
			}
			// Used mirrors keep their last pose and skip the clear-space test.
			if (!guard.returned) {
				guard.pose();
				if (!clear(guard)) {
					dismiss(guard.owner);
					continue;
				}
			}
			// Broadcasts on even game ticks only, with the ticks left until `until`.
			if (guard.level.getGameTime() % 2 == 0)
				send(guard, (int) (guard.until - guard.level.getGameTime()), guard.returned ? 1F : .3F);
		}
		// Windup guards follow the look but are never tested for clear space.
		for (Guard guard : List.copyOf(PREPARING.values())) {
			if (!guard.valid()) {
				cancelWindup(guard.owner);
				continue;
			}
			guard.pose();
			if (guard.level.getGameTime() % 2 == 0)
				send(guard, (int) (guard.until - guard.level.getGameTime()), .15F);
		}
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		// A player who starts tracking a mirror owner gets the current state at once; ticks left
		// are clamped at 0.
		if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer owner) {
			Guard guard = ACTIVE.get(owner.getUUID());
			if (guard != null)
				PacketDistributor.sendToPlayer(watcher, new CloverMirrorPayload(guard.id, owner.getUUID(),
						guard.center, guard.normal, guard.width, guard.height,
						(int) Math.max(0L, guard.until - guard.level.getGameTime()), guard.returned ? 1F : .3F, true));
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Leaving the server or the dimension ends both the active mirror and any windup.
			dismiss(player);
			cancelWindup(player);
		}
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			dismiss(player);
			cancelWindup(player);
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		// Static state would otherwise outlive a stopped server; removing the ThreadLocals affects
		// only the thread running this event.
		ACTIVE.clear();
		PREPARING.clear();
		RETURN_ORIGIN.remove();
		NATIVE_RETURN.remove();
		PRESERVED_DAMAGE.remove();
	}

	/** Marks entities that join a level during a native redirect as returned. */
	@SubscribeEvent
	public static void spawn(EntityJoinLevelEvent event) {
		// Any entity that joins a level while the flag is set is tagged as returned.
		if (NATIVE_RETURN.get()) {
			event.getEntity().getPersistentData().putBoolean("ixnetix_full_reflected", true);
		}
	}

	private CloverFullReflection() {
	}
}
