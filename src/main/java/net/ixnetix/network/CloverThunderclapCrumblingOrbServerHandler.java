/*
 * Runs a lightning-orb spell on the server. A cast either fires one large orb at once or fires the
 * first small orb and queues the rest in the static VOLLEYS map, keyed by player UUID. The player
 * tick then fires one queued shot each interval, switching hands each time. Each orb keeps its
 * state in its persistent data, written at spawn. The entity tick reads that state to move the orb
 * by hand, sweep for blocks and living targets, and call impact. Impact deals damage, spawns
 * particles, plays sound, shakes the screen and sends an impact payload to nearby players.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverThunderclapCrumblingOrbServerHandler {
	/**
	 * Stored as the orb's hidden custom name, so isLarge can tell the sizes apart from the entity
	 * alone.
	 */
	public static final String LARGE_MARKER = "ixnetix:thunderclap_crumbling_orb_large";
	public static final String SMALL_MARKER = "ixnetix:thunderclap_crumbling_orb_small";
	/**
	 * Base hit radii, passed through CloverRuneEntity.size before they inflate target bounding
	 * boxes in the sweep.
	 */
	public static final float LARGE_RADIUS = 0.45f;
	public static final float SMALL_RADIUS = 0.2448f;
	/**
	 * Used twice: as the aim distance that makes hand-offset orbs meet the crosshair, and as the
	 * travel cap, scaled by the speed multiplier.
	 */
	public static final float RANGE = 52.0f;
	/**
	 * Blocks moved per tick before the rune speed factor and the interaction speed factor are
	 * applied.
	 */
	private static final float LARGE_SPEED = 1.08f;
	private static final float SMALL_SPEED = 1.584f;
	private static final float LARGE_DAMAGE = 36.0f;
	private static final float SMALL_DAMAGE = 6.0f;
	private static final int MAX_AGE_TICKS = 80;
	/**
	 * Twelve shots in total: one fired in cast and eleven queued. One fires every 5 ticks, so the
	 * last one comes 55 ticks after the cast.
	 */
	private static final int VOLLEY_COUNT = 12;
	private static final int VOLLEY_INTERVAL_TICKS = 5;
	/**
	 * Persistent-data keys. spawnOrb writes them all and the entity tick reads them back, so the
	 * orb's state survives between ticks without extra fields.
	 */
	private static final String INITIALIZED_KEY = "ixnetix_thunderclap_orb_initialized";
	private static final String OWNER_KEY = "ixnetix_thunderclap_orb_owner";
	private static final String DIRECTION_X_KEY = "ixnetix_thunderclap_orb_direction_x";
	private static final String DIRECTION_Y_KEY = "ixnetix_thunderclap_orb_direction_y";
	private static final String DIRECTION_Z_KEY = "ixnetix_thunderclap_orb_direction_z";
	private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_thunderclap_orb_damage_multiplier";
	private static final String LARGE_KEY = "ixnetix_thunderclap_orb_large";
	private static final String AGE_KEY = "ixnetix_thunderclap_orb_age";
	private static final String TRAVELED_KEY = "ixnetix_thunderclap_orb_traveled";
	private static final DustParticleOptions LIGHTNING_DUST = new DustParticleOptions(new Vector3f(0.25f, 0.9f, 1.0f), 1.4f);
	/**
	 * Holds at most one pending volley per player. It is shared static state, read and replaced
	 * only by cast and the player, respawn and logout handlers.
	 */
	private static final Map<UUID, VolleyState> VOLLEYS = new HashMap<>();

	private CloverThunderclapCrumblingOrbServerHandler() {
	}

	/**
	 * Any pending volley is dropped first, so recasting restarts instead of stacking. The
	 * multiplier is floored at 0.05. A volley fires its first small orb from the main hand, then
	 * queues eleven more starting with the off hand 5 ticks later. It captures the damage budget
	 * snapshot once so every shot reuses it.
	 */
	public static void cast(ServerPlayer caster, float damageMultiplier, boolean alternateUse) {
		if (caster == null || !caster.isAlive())
			return;
		VOLLEYS.remove(caster.getUUID());
		float multiplier = Math.max(0.05f, damageMultiplier);
		if (!alternateUse) {
			spawnOrb(caster, multiplier, true, true);
			return;
		}
		spawnOrb(caster, multiplier, false, true);
		VOLLEYS.put(caster.getUUID(), new VolleyState(VOLLEY_COUNT - 1,
				caster.serverLevel().getGameTime() + VOLLEY_INTERVAL_TICKS, multiplier, false,
				CloverWindLightDamage.current()));
	}

	/**
	 * Fires at most one shot per tick, once the game time reaches nextShotAt. remainingShots
	 * includes the shot about to fire: after a cast it is 11, then 10 is stored, and so on, until
	 * a value of 1 fires the last shot and removes the entry.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		VolleyState volley = VOLLEYS.get(player.getUUID());
		if (volley == null)
			return;
		// A dead player's volley is dropped rather than kept until respawn.
		if (!player.isAlive()) {
			VOLLEYS.remove(player.getUUID());
			return;
		}
		long now = player.serverLevel().getGameTime();
		if (now < volley.nextShotAt())
			return;
		// Uses the snapshot taken at cast time rather than the current budget.
		spawnOrb(player, volley.damageMultiplier(), false, volley.nextMainHand(), volley.budget());
		if (volley.remainingShots() <= 1) {
			VOLLEYS.remove(player.getUUID());
			return;
		}
		VOLLEYS.put(player.getUUID(),
				new VolleyState(volley.remainingShots() - 1, now + VOLLEY_INTERVAL_TICKS,
						volley.damageMultiplier(), !volley.nextMainHand(), volley.budget()));
	}

	/**
	 * Clearing on respawn and logout stops queued shots firing after the player's life or session
	 * ends.
	 */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		VOLLEYS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		VOLLEYS.remove(event.getEntity().getUUID());
	}

	/**
	 * Moves each orb by hand, since configure turns off AI, gravity and physics.
	 */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof ThunderclapCrumblingOrbEntity orb)
				|| orb.level().isClientSide())
			return;
		ServerLevel level = (ServerLevel) orb.level();
		CompoundTag data = orb.getPersistentData();
		// Orbs that did not come through spawnOrb lack the flag and are removed on their first
		// tick.
		if (!data.getBoolean(INITIALIZED_KEY)) {
			orb.discard();
			return;
		}
		// Reapplies the entity flags and base velocity every tick, keeping the orb inert even
		// after it is reloaded.
		configure(orb, direction(data), data.getBoolean(LARGE_KEY) ? LARGE_SPEED : SMALL_SPEED);
		// Age rises before the check, so with a duration of 80 the orb still acts on tick 80 and
		// is removed on tick 81.
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		if (age > CloverRuneEntity.duration(orb, MAX_AGE_TICKS)) {
			orb.discard();
			return;
		}
		boolean large = data.getBoolean(LARGE_KEY);
		float speed = CloverRuneEntity.speed(orb, 1f)
				* (large ? LARGE_SPEED : SMALL_SPEED)
				* (float) CloverProjectileInteractions.speedMultiplier(orb);
		float radius = (float) CloverRuneEntity.size(orb, large ? LARGE_RADIUS : SMALL_RADIUS);
		// The steered direction is used only for this tick's step. The stored direction stays as
		// it was written at spawn.
		Vec3 direction = CloverRuneEntity.steer(orb, direction(data));
		Vec3 start = orb.position();
		Vec3 intendedEnd = start.add(direction.scale(speed));
		// Clips against block colliders only, ignoring fluids. A block hit shortens the segment so
		// entities behind the wall are not swept.
		BlockHitResult blockHit = level.clip(new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, orb));
		Vec3 blockEnd = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
		LivingEntity target = firstTarget(level, orb, start, blockEnd, radius, data);
		// Entity hits are handled before blocks. The orb snaps to the target's centre for the
		// impact, and if continueAfterHit allows it, it still finishes this step along the
		// original segment from start.
		if (target != null) {
			Vec3 impact = target.getBoundingBox().getCenter();
			orb.setPos(impact.x, impact.y, impact.z);
			impact(level, orb, impact, target, data);
			CloverRuneEntity.explode(orb, impact);
			if (!CloverRuneEntity.continueAfterHit(orb, target)) {
				orb.discard();
				return;
			}
		}
		// A block hit always ends the orb, even right after an entity hit on the same tick.
		if (blockHit.getType() == HitResult.Type.BLOCK) {
			orb.setPos(blockEnd.x, blockEnd.y, blockEnd.z);
			impact(level, orb, blockEnd, null, data);
			orb.discard();
			return;
		}
		orb.setPos(intendedEnd.x, intendedEnd.y, intendedEnd.z);
		orb.setDeltaMovement(direction.scale(speed));
		// Flags the new velocity for syncing to clients, since the position was set directly.
		orb.hurtMarked = true;
		// Distance is the sum of step lengths. If every speed factor is 1, a small orb moves 1.584
		// per tick: 32 steps reach 50.688 and the 33rd reaches 52.272, which is at least 52, so it
		// is removed.
		float traveled = data.getFloat(TRAVELED_KEY) + speed;
		data.putFloat(TRAVELED_KEY, traveled);
		if (traveled >= RANGE * CloverProjectileInteractions.speedMultiplier(orb))
			orb.discard();
	}

	/**
	 * Public entry that takes the current damage budget instead of a stored volley snapshot.
	 */
	public static void spawnOrb(LivingEntity caster, float damageMultiplier, boolean large, boolean mainHand) {
		spawnOrb(caster, damageMultiplier, large, mainHand, CloverWindLightDamage.current());
	}

	private static void spawnOrb(LivingEntity caster, float damageMultiplier, boolean large, boolean mainHand,
			CloverWindLightDamage.Snapshot budget) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 look = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		// Right vector is look × up. When looking straight up or down that product is near zero,
		// so it is rebuilt from yaw instead.
		Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
		if (right.lengthSqr() < 1.0E-6) {
			float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
			right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
		}
		right = right.normalize();
		// Main-arm handedness and the hand choice together decide the side; an off-hand shot from
		// a left-handed caster ends up on the right.
		double mainSide = caster.getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
		double handSide = mainHand ? mainSide : -mainSide;
		Vec3 eye = caster.getEyePosition();
		// Large orbs start 1.18 forward, 0.38 to the side and 0.20 down from the eye. Small orbs
		// start 0.84 forward, 0.46 to the side and 0.27 down.
		Vec3 origin = eye.add(look.scale(large ? 1.18 : 0.84))
				.add(right.scale(handSide * (large ? 0.38 : 0.46)))
				.add(0.0, large ? -0.20 : -0.27, 0.0);
		// Aims from the hand origin at a point RANGE along the eye's look, so orbs from both hands
		// converge on the crosshair.
		Vec3 aim = eye.add(look.scale(RANGE));
		Vec3 direction = normalized(aim.subtract(origin), look);
		ThunderclapCrumblingOrbEntity orb = IxnetixModEntities.THUNDERCLAP_CRUMBLING_ORB.get()
				.spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
		// If spawning fails, nothing is written, no sound plays and the caster does not swing.
		if (orb == null)
			return;
		orb.setPos(origin.x, origin.y, origin.z);
		configure(orb, direction, large ? LARGE_SPEED : SMALL_SPEED);
		orb.setCustomName(Component.literal(large ? LARGE_MARKER : SMALL_MARKER));
		orb.setCustomNameVisible(false);
		CompoundTag data = orb.getPersistentData();
		// The budget is written before the other keys, under the same damage multiplier that is
		// stored below.
		if (budget != null)
			budget.write(data, damageMultiplier);
		data.putBoolean(INITIALIZED_KEY, true);
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putDouble(DIRECTION_X_KEY, direction.x);
		data.putDouble(DIRECTION_Y_KEY, direction.y);
		data.putDouble(DIRECTION_Z_KEY, direction.z);
		data.putFloat(DAMAGE_MULTIPLIER_KEY, damageMultiplier);
		data.putBoolean(LARGE_KEY, large);
		data.putInt(AGE_KEY, 0);
		data.putFloat(TRAVELED_KEY, 0.0f);
		// Zone placement applies only to player casters, at a scale of 1.5 (large) or 0.7 (small)
		// times the rune state's visual scale.
		if (caster instanceof ServerPlayer player)
			CloverZoneCasting.placeEntity(orb, player,
					(large ? 1.5 : 0.7) * CloverRuneEntity.state(orb).visualScale());
		caster.swing(mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.TRIDENT_THUNDER,
				SoundSource.PLAYERS, large ? 0.62f : 0.14f, large ? 1.18f : 1.62f);
		if (large)
			CloverMagicServerHandler.sendSpellScreenShake(level, origin, 28.0f, 7, 0.23f, 0);
	}

	/**
	 * Sets the velocity only for display and syncing; the real movement is done with setPos in the
	 * entity tick.
	 */
	private static void configure(ThunderclapCrumblingOrbEntity orb, Vec3 direction, float speed) {
		orb.setNoAi(true);
		orb.setNoGravity(true);
		orb.setInvisible(true);
		orb.setInvulnerable(true);
		orb.setSilent(true);
		orb.setPersistenceRequired();
		orb.noPhysics = true;
		orb.setDeltaMovement(direction.scale(speed));
	}

	/**
	 * A LuckVoltia owner may hit only non-allies that are its current target or count as hostile.
	 * Any other owner, including none, is not limited here.
	 */
	private static boolean npcCanHit(Entity owner, LivingEntity target) {
		if (owner instanceof LuckVoltiaEntity luck)
			return !target.isAlliedTo(luck)
					&& (target == luck.getTarget() || LuckVoltiaEntity.hostileTarget(target));
		return true;
	}

	/**
	 * The owner is looked up by stored UUID and is null when not loaded. The coarse scan box is
	 * the segment's bounds padded by radius plus 1.5. Each candidate's box is inflated by the
	 * radius and clipped against the segment, and the nearest entry point wins.
	 */
	private static LivingEntity firstTarget(ServerLevel level, ThunderclapCrumblingOrbEntity orb, Vec3 start,
			Vec3 end, float radius, CompoundTag data) {
		UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
		Entity owner = ownerId == null ? null : level.getEntity(ownerId);
		AABB scan = new AABB(start, end).inflate(radius + 1.5);
		return level.getEntitiesOfClass(LivingEntity.class, scan, target -> target.isAlive()
				&& !CloverRuneEntity.hitBefore(orb, target) && target != owner
				&& npcCanHit(owner, target)
				&& !(target instanceof ThunderclapCrumblingOrbEntity)
				&& CloverBlackCocoonServerHandler.canSpellHit(target, ownerId)).stream()
				.map(target -> new TargetHit(target, hitDistanceSquared(
						target.getBoundingBox().inflate(radius), start, end)))
				.filter(hit -> Double.isFinite(hit.distanceSquared()))
				.min(Comparator.comparingDouble(TargetHit::distanceSquared))
				.map(TargetHit::target)
				.orElse(null);
	}

	/**
	 * A start inside the box counts as distance 0. A miss gives infinity, which firstTarget
	 * filters out.
	 */
	private static double hitDistanceSquared(AABB box, Vec3 start, Vec3 end) {
		if (box.contains(start))
			return 0.0;
		return box.clip(start, end)
				.map(hit -> hit.distanceToSqr(start))
				.orElse(Double.POSITIVE_INFINITY);
	}

	/**
	 * Direct hits come first in insertion order. Large orbs also hit every eligible target whose
	 * box centre is within 2.2 of the impact, and the set keeps a direct target from being hit
	 * twice.
	 */
	private static void impact(ServerLevel level, ThunderclapCrumblingOrbEntity orb, Vec3 position,
			LivingEntity directTarget, CompoundTag data) {
		boolean large = data.getBoolean(LARGE_KEY);
		UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
		Entity owner = ownerId == null ? null : level.getEntity(ownerId);
		Set<LivingEntity> targets = new LinkedHashSet<>();
		if (directTarget != null)
			targets.add(directTarget);
		if (large)
			targets.addAll(level.getEntitiesOfClass(LivingEntity.class,
					new AABB(position, position).inflate(2.2),
					target -> target.isAlive()
							&& !CloverRuneEntity.hitBefore(orb, target)
							&& target != owner
							&& npcCanHit(owner, target)
							&& !(target instanceof ThunderclapCrumblingOrbEntity)
							&& CloverBlackCocoonServerHandler.canSpellHit(target, ownerId)
							&& target.getBoundingBox().getCenter().distanceToSqr(position) <= 2.2 * 2.2));
		// Example: a large orb with multiplier 0.5 deals 36 × 0.5 = 18. A stored 0 is floored so
		// the damage becomes 36 × 0.05 = 1.8.
		float damage = (large ? LARGE_DAMAGE : SMALL_DAMAGE)
				* Math.max(0.05f, data.getFloat(DAMAGE_MULTIPLIER_KEY));
		for (LivingEntity target : targets) {
			// Health plus absorption before the hit, so XP counts the damage actually taken,
			// absorption included, and never goes below 0.
			float before = target.getHealth() + target.getAbsorptionAmount();
			// Marked orbs go through the lightning-hit path. Otherwise a player owner deals
			// player-attack damage and any other owner deals indirect magic from the orb.
			boolean landed = CloverWindLightDamage.marked(orb)
					? CloverWindLightDamage.lightningHit(orb, target, level.damageSources()
							.indirectMagic(orb, owner), damage)
					: owner instanceof Player player
							? CloverSlashAdaptation.areaHurt(target, level.damageSources()
									.playerAttack(player), damage, "lightning")
							: CloverSlashAdaptation.areaHurt(target, level.damageSources()
									.indirectMagic(orb, owner), damage, "lightning");
			if (landed && owner instanceof ServerPlayer caster) {
				float dealt = Math.max(0.0f, before - target.getHealth() - target.getAbsorptionAmount());
				CloverSpellProgressionData.addDamageXp(caster, "Thunderclap Crumbling Orb",
						dealt);
			}
		}
		int dust = large ? 18 : 6;
		level.sendParticles(LIGHTNING_DUST, position.x, position.y, position.z, dust,
				large ? 0.425 : 0.12, large ? 0.425 : 0.12, large ? 0.425 : 0.12,
				large ? 0.17 : 0.08);
		level.sendParticles(ParticleTypes.FLASH, position.x, position.y, position.z,
				1, 0.0, 0.0, 0.0, 0.0);
		// Carries the orb's UUID and a fresh random seed for client-side visuals.
		CloverThunderclapOrbImpactPayload visual = new CloverThunderclapOrbImpactPayload(
				orb.getUUID(), position.x, position.y, position.z, large, level.random.nextInt());
		// Sent only to players within 160 blocks, compared with squared distance.
		for (ServerPlayer viewer : level.players())
			if (viewer.distanceToSqr(position) <= 160.0 * 160.0)
				PacketDistributor.sendToPlayer(viewer, visual);
		level.playSound(null, position.x, position.y, position.z, SoundEvents.TRIDENT_THUNDER,
				SoundSource.PLAYERS, large ? 0.78f : 0.12f, large ? 0.82f : 1.48f);
		CloverMagicServerHandler.sendSpellScreenShake(level, position, large ? 38.0f : 14.0f,
				large ? 9 : 4, large ? 0.38f : 0.08f, 0);
	}

	/**
	 * Reads the hidden marker name set at spawn, so it works without the persistent data.
	 */
	public static boolean isLarge(ThunderclapCrumblingOrbEntity orb) {
		if (orb == null)
			return false;
		Component name = orb.getCustomName();
		return name != null && LARGE_MARKER.equals(name.getString());
	}

	/**
	 * Missing keys read as 0, which gives a zero vector that normalized replaces with +Z.
	 */
	private static Vec3 direction(CompoundTag data) {
		return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY), data.getDouble(DIRECTION_Y_KEY),
				data.getDouble(DIRECTION_Z_KEY)), new Vec3(0.0, 0.0, 1.0));
	}

	/**
	 * Near-zero vectors, with a squared length under 1e-8, fall back so normalizing never divides
	 * by zero.
	 */
	private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
		return vector.lengthSqr() < 1.0E-8 ? fallback.normalize() : vector.normalize();
	}

	/**
	 * Immutable; onPlayerTick replaces it after each shot with one fewer remaining shot and the
	 * other hand.
	 */
	private record VolleyState(int remainingShots, long nextShotAt, float damageMultiplier,
			boolean nextMainHand, CloverWindLightDamage.Snapshot budget) {
	}

	private record TargetHit(LivingEntity target, double distanceSquared) {
	}
}
