/*
 * Runs the server side of a bow spell that fires six wind projectiles, each a
 * WindBladesShowerEntity. beginAim places a bow construct just ahead of and below the caster's
 * eyes, beginCasting lines up six staged arrows in front of it, and release turns those arrows
 * into projectiles that share one look direction and one damage multiplier. Constructs are told
 * apart by their custom name, "marker|casterUUID", and hold their state in persistent NBT. The
 * entity tick event then moves the bow, the staged arrows and the flying arrows. Two static maps
 * keyed by caster UUID track the bow and the staged arrow ids, and the leave-level event removes
 * ids from them. The expected order is beginAim, then beginCasting, then release or cancelAim.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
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
import net.minecraft.world.entity.Entity;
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
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

// Owns aim, staging, and six server-side wind blades for Gale White Bow.
@EventBusSubscriber(modid = "ixnetix")
public final class CloverGaleWhiteBowServerHandler {
	/**
	 * Names are built as marker + "|" + caster UUID, so isOwnedBy can read the owner from the text
	 * after the last '|'.
	 */
	public static final String BOW_MARKER = "ixnetix:gale_white_bow";
	public static final String ARROW_MARKER = "ixnetix:gale_white_bow_arrow";
	/**
	 * Staged names have the form prefix + index + "|" + UUID, for example
	 * "ixnetix:gale_white_bow_arrow_stage_3|<uuid>", and stagedArrowIndex reads the index back
	 * from that text.
	 */
	public static final String STAGED_ARROW_MARKER_PREFIX = ARROW_MARKER + "_stage_";
	public static final int ARROW_COUNT = 6;
	/**
	 * hitTarget scales this by the stored multiplier; a multiplier of 1.5 gives 18 damage.
	 */
	public static final float BASE_DAMAGE = 12.0F;
	public static final float SPEED = 2.15F;
	/**
	 * The traveled counter adds raw SPEED each flying tick, so it reaches RANGE on the 30th tick
	 * (30 × 2.15 = 64.5), unless the duration limit ends the flight first.
	 */
	public static final float RANGE = 64.0F;
	/**
	 * A construct that has a matching name but lacks this flag is discarded on its first tick.
	 */
	private static final String INITIALIZED_KEY = "ixnetix_gale_white_bow_initialized";
	private static final String OWNER_KEY = "ixnetix_gale_white_bow_owner";
	private static final String DIRECTION_X_KEY = "ixnetix_gale_white_bow_direction_x";
	private static final String DIRECTION_Y_KEY = "ixnetix_gale_white_bow_direction_y";
	private static final String DIRECTION_Z_KEY = "ixnetix_gale_white_bow_direction_z";
	private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_gale_white_bow_damage_multiplier";
	private static final String AGE_KEY = "ixnetix_gale_white_bow_age";
	private static final String TRAVELED_KEY = "ixnetix_gale_white_bow_traveled";
	private static final String STAGED_KEY = "ixnetix_gale_white_bow_staged";
	private static final String STAGE_INDEX_KEY = "ixnetix_gale_white_bow_stage_index";
	/**
	 * These maps exist only in memory. In each list, ids are added in stage-index order, and
	 * release looks them up by that position.
	 */
	private static final Map<UUID, UUID> ACTIVE_BOWS = new HashMap<>();
	private static final Map<UUID, List<UUID>> STAGED_ARROWS = new HashMap<>();
	/**
	 * Dust colour is almost white, with particle scale 1.35.
	 */
	private static final DustParticleOptions WHITE_WIND_DUST = new DustParticleOptions(new Vector3f(0.97F, 1.0F, 1.0F),
			1.35F);

	private CloverGaleWhiteBowServerHandler() {
	}

	/**
	 * Reuses the caster's bow if it is still live and still named as a bow, and only moves it.
	 * Otherwise it drops the stale map entry and spawns a new bow. The cast to ServerLevel assumes
	 * a server-side caller.
	 */
	public static void beginAim(LivingEntity caster) {
		if (caster == null || !caster.isAlive())
			return;
		ServerLevel level = (ServerLevel) caster.level();
		UUID existingId = ACTIVE_BOWS.get(caster.getUUID());
		Entity existing = existingId == null ? null : level.getEntity(existingId);
		if (existing instanceof WindBladesShowerEntity bow && isGaleWhiteBow(bow) && !bow.isRemoved()) {
			positionBow(caster, bow);
			return;
		}
		ACTIVE_BOWS.remove(caster.getUUID());
		Vec3 origin = bowOrigin(caster);
		WindBladesShowerEntity spawned = IxnetixModEntities.WIND_BLADES_SHOWER.get()
				.spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
		if (spawned == null)
			return;
		// The tick handler recognises the bow only through this name, so it must be set before the
		// entity next ticks.
		spawned.setCustomName(Component.literal(BOW_MARKER + "|" + caster.getUUID()));
		spawned.setCustomNameVisible(false);
		configure(spawned);
		CompoundTag data = spawned.getPersistentData();
		data.putBoolean(INITIALIZED_KEY, true);
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putInt(AGE_KEY, 0);
		positionBow(caster, spawned);
		// The bow is registered only after a successful spawn; a null spawn leaves no map entry.
		ACTIVE_BOWS.put(caster.getUUID(), spawned.getUUID());
		level.playSound(null, caster.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.85F,
				1.65F);
	}

	/**
	 * Both helpers return when the map has no entry for the caster, so this does nothing extra
	 * when there is no bow or staged set.
	 */
	public static void cancelAim(LivingEntity caster) {
		if (caster == null)
			return;
		discardBow(caster);
		discardStagedArrows(caster);
	}

	/**
	 * Makes sure a bow exists, then discards any earlier staged set so that repeated calls do not
	 * pile up arrows.
	 */
	public static void beginCasting(LivingEntity caster) {
		if (caster == null || !caster.isAlive())
			return;
		beginAim(caster);
		discardStagedArrows(caster);
		ServerLevel level = (ServerLevel) caster.level();
		List<UUID> arrows = new ArrayList<>(ARROW_COUNT);
		for (int index = 0; index < ARROW_COUNT; index++) {
			WindBladesShowerEntity arrow = spawnArrow(caster, stageOrigin(caster, index));
			// Failed spawns are skipped, so the list can hold fewer than ARROW_COUNT ids; release
			// spawns fresh arrows for positions past its size.
			if (arrow == null)
				continue;
			CompoundTag data = arrow.getPersistentData();
			// While this flag is true, tickArrow keeps the arrow following the caster instead of
			// flying it.
			data.putBoolean(STAGED_KEY, true);
			data.putInt(STAGE_INDEX_KEY, index);
			// Replaces the plain arrow name that spawnArrow set with the staged form that carries
			// the index.
			arrow.setCustomName(
					Component.literal(STAGED_ARROW_MARKER_PREFIX + index + "|" + caster.getUUID()));
			positionStagedArrow(caster, arrow, index);
			arrows.add(arrow.getUUID());
		}
		STAGED_ARROWS.put(caster.getUUID(), arrows);
		level.playSound(null, caster.blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 1.1F,
				1.52F);
	}

	/**
	 * The multiplier has a floor of 0.05, so a passed 0 still gives 12 × 0.05 = 0.6 damage per
	 * hit.
	 */
	public static void release(LivingEntity caster, float damageMultiplier) {
		if (caster == null || !caster.isAlive())
			return;
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 look = normalized(caster.getLookAngle());
		Vec3 center = caster.getEyePosition().add(look.scale(2.35D));
		float multiplier = Math.max(0.05F, damageMultiplier);
		Vec3 bowPosition = bowOrigin(caster);
		// The bow's live position is read before discardBow removes it, so the release particles
		// burst where the bow was drawn.
		UUID bowId = ACTIVE_BOWS.get(caster.getUUID());
		Entity bow = bowId == null ? null : level.getEntity(bowId);
		if (bow != null)
			bowPosition = bow.position();
		discardBow(caster);
		// Removing the list consumes the staged set, so a later cancelAim will not discard the
		// arrows that are now flying.
		List<UUID> stagedIds = STAGED_ARROWS.remove(caster.getUUID());
		for (int index = 0; index < ARROW_COUNT; index++) {
			Entity staged = stagedIds == null || index >= stagedIds.size() ? null
					: level.getEntity(stagedIds.get(index));
			// A staged arrow is reused only if it still exists and still carries an arrow name;
			// otherwise a new one is spawned at that stage slot.
			WindBladesShowerEntity arrow = staged instanceof WindBladesShowerEntity existing
					&& isGaleWhiteBowArrow(existing) ? existing : spawnArrow(caster, stageOrigin(caster, index));
			if (arrow == null)
				continue;
			CompoundTag data = arrow.getPersistentData();
			CloverRuneEntity.capture(arrow, new CloverRuneSpell(caster).modifiers);
			// Clearing the flag switches tickArrow from following the caster to flight.
			data.putBoolean(STAGED_KEY, false);
			// The plain arrow name makes isStagedGaleArrow and stagedArrowIndex treat the arrow as
			// no longer staged.
			arrow.setCustomName(Component.literal(ARROW_MARKER + "|" + caster.getUUID()));
			// Every arrow gets the same direction, taken once at release.
			data.putDouble(DIRECTION_X_KEY, look.x);
			data.putDouble(DIRECTION_Y_KEY, look.y);
			data.putDouble(DIRECTION_Z_KEY, look.z);
			data.putFloat(DAMAGE_MULTIPLIER_KEY, multiplier);
			// Reads back the multiplier just stored, so both values match.
			CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
			// Age and distance restart here, so range and lifetime count from release, not from
			// staging.
			data.putInt(AGE_KEY, 0);
			data.putFloat(TRAVELED_KEY, 0.0F);
			CloverZoneCasting.placeEntity(arrow, caster, 0.60D * CloverRuneEntity.state(arrow).visualScale());
			setRotation(arrow, direction(data));
			arrow.hurtMarked = true;
		}
		level.playSound(null, caster.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 2.0F, 0.74F);
		level.playSound(null, caster.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.45F,
				1.45F);
		CloverSharedCast.particles(caster, level, WHITE_WIND_DUST, bowPosition.x, bowPosition.y, bowPosition.z, 26,
				1.20D, 0.42D, 0.48D, 0.13D);
		CloverSharedCast.particles(caster, level, ParticleTypes.CLOUD, bowPosition.x, bowPosition.y, bowPosition.z, 10,
				0.90D, 0.30D, 0.38D, 0.07D);
		CloverSharedCast.particles(caster, level, WHITE_WIND_DUST, center.x, center.y, center.z, 12, 0.50D, 0.25D,
				0.45D, 0.09D);
		CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 28.0F, 8, 0.2F, 0);
	}

	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof WindBladesShowerEntity construct) || construct.level().isClientSide()
				|| !isGaleConstruct(construct))
			return;
		ServerLevel level = (ServerLevel) construct.level();
		CompoundTag data = construct.getPersistentData();
		if (!data.getBoolean(INITIALIZED_KEY)) {
			construct.discard();
			return;
		}
		// Re-applies no-AI, no-gravity, no-physics and zero velocity on every tick before the
		// construct is moved by hand.
		configure(construct);
		if (isGaleWhiteBow(construct)) {
			tickBow(level, construct, data);
			return;
		}
		tickArrow(level, construct, data);
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (!(event.getEntity() instanceof WindBladesShowerEntity construct) || construct.level().isClientSide())
			return;
		if (isGaleWhiteBow(construct))
			ACTIVE_BOWS.values().removeIf(id -> id.equals(construct.getUUID()));
		else if (isGaleWhiteBowArrow(construct))
			STAGED_ARROWS.values().forEach(ids -> ids.remove(construct.getUUID()));
	}

	/**
	 * The bow is discarded when its owner is missing or dead, when the owner is a
	 * YunoGrinberryallEntity with no AI or a castAction other than 19, or when age passes 1200 (on
	 * tick 1201).
	 */
	private static void tickBow(ServerLevel level, WindBladesShowerEntity bow, CompoundTag data) {
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		if (!(owner instanceof LivingEntity caster) || !caster.isAlive()
				|| (caster instanceof YunoGrinberryallEntity y
						&& (y.isNoAi() || y.castAction() != 19))
				|| age > 1200) {
			bow.discard();
			return;
		}
		positionBow(caster, bow);
		// On even ticks, one dust particle is placed on an ellipse around the bow, 1.25 along the
		// side axis and 1.45 along the up axis. The angle advances 0.28 rad per tick, so at age 10
		// it is 2.8 rad.
		if ((age & 1) == 0) {
			Vec3 look = normalized(caster.getLookAngle());
			Vec3 side = sideVector(look, caster.getYRot());
			Vec3 up = look.cross(side).normalize();
			double angle = age * 0.28D;
			Vec3 position = bow.position().add(side.scale(Math.cos(angle) * 1.25D))
					.add(up.scale(Math.sin(angle) * 1.45D));
			// Because the count is 0, sendParticles uses these offsets as a motion vector, and
			// this one is 3.5% of the way back toward the bow centre, so the particle drifts
			// inward.
			Vec3 velocity = bow.position().subtract(position).scale(0.035D);
			level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z, 0, velocity.x, velocity.y,
					velocity.z, 1.0D);
		}
	}

	/**
	 * Staged arrows pass the same owner checks as the bow but have no age limit. Flying arrows
	 * steer, step, clip against blocks, sweep for entities and then expire.
	 */
	private static void tickArrow(ServerLevel level, WindBladesShowerEntity arrow, CompoundTag data) {
		if (data.getBoolean(STAGED_KEY)) {
			Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
			if (!(owner instanceof LivingEntity caster) || !caster.isAlive()
					|| (caster instanceof YunoGrinberryallEntity y
							&& (y.isNoAi() || y.castAction() != 19))) {
				arrow.discard();
				return;
			}
			positionStagedArrow(caster, arrow, data.getInt(STAGE_INDEX_KEY));
			// Adding the stage index staggers the sparkle, so each arrow emits on a different tick
			// of the three-tick cycle.
			if ((caster.tickCount + data.getInt(STAGE_INDEX_KEY)) % 3 == 0)
				level.sendParticles(WHITE_WIND_DUST, arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0.08D, 0.08D, 0.08D,
						0.015D);
			return;
		}
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		Vec3 direction = CloverRuneEntity.steer(arrow, direction(data));
		setRotation(arrow, direction);
		Vec3 start = arrow.position();
		Vec3 intendedEnd = start.add(direction.scale(CloverRuneEntity.speed(arrow, SPEED)));
		// The clip checks block colliders and ignores fluids, so arrows pass through water.
		BlockHitResult blockHit = level.clip(new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, arrow));
		// When a block is hit, the step stops at the hit point, so the entity sweep does not reach
		// past the wall.
		Vec3 end = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
		LivingEntity target = firstTarget(level, arrow, start, end, data);
		if (target != null) {
			hitTarget(level, arrow, target, direction, data);
			impact(level, end);
			CloverRuneEntity.explode(arrow, end);
			// If continueAfterHit returns true, the arrow goes on through the target, but the
			// block check below still applies.
			if (!CloverRuneEntity.continueAfterHit(arrow, target)) {
				arrow.discard();
				return;
			}
		}
		// A block hit always ends the arrow, even one that has just pierced a target.
		if (blockHit.getType() == HitResult.Type.BLOCK) {
			impact(level, end);
			CloverRuneEntity.explode(arrow, end);
			arrow.discard();
			return;
		}
		arrow.setPos(end.x, end.y, end.z);
		arrow.hurtMarked = true;

		// Adds the base SPEED, not the step length from CloverRuneEntity.speed, so RANGE counts
		// ticks × 2.15.
		float traveled = data.getFloat(TRAVELED_KEY) + SPEED;
		data.putFloat(TRAVELED_KEY, traveled);
		// The trail is drawn 0.8 blocks behind the new position.
		Vec3 trail = end.subtract(direction.scale(0.80D));
		level.sendParticles(WHITE_WIND_DUST, trail.x, trail.y, trail.z, 3, 0.12D, 0.12D, 0.12D, 0.035D);
		if ((age & 1) == 0)
			level.sendParticles(ParticleTypes.CLOUD, trail.x, trail.y, trail.z, 1, 0.10D, 0.10D, 0.10D, 0.02D);
		if (traveled >= RANGE || age >= CloverRuneEntity.duration(arrow, 36))
			arrow.discard();
	}

	/**
	 * Builds the axis-aligned box spanning the step, enlarged by the arrow size, and returns the
	 * nearest valid target by squared distance to start. The box for a diagonal step covers more
	 * space than the path itself.
	 */
	private static LivingEntity firstTarget(ServerLevel level, WindBladesShowerEntity arrow, Vec3 start, Vec3 end,
			CompoundTag data) {
		// ownerId can be null, and is then passed to canSpellHit unchanged.
		UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
		Entity owner = ownerId == null ? null : level.getEntity(ownerId);
		AABB area = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z))
				.inflate(CloverRuneEntity.size(arrow, 0.46D));
		return level
				.getEntitiesOfClass(LivingEntity.class, area,
						target -> target.isAlive() && !CloverRuneEntity.hitBefore(arrow, target)
								&& !(target instanceof WindBladesShowerEntity) && target != owner && (!(owner instanceof YunoGrinberryallEntity y) || y.canDamageTarget(target))
								&& CloverBlackCocoonServerHandler.canSpellHit(target, ownerId))
				.stream().min(Comparator.comparingDouble(target -> target.position().distanceToSqr(start)))
				.orElse(null);
	}

	/**
	 * Uses a player-attack source when the owner is a Player, and indirect magic otherwise (the
	 * owner may be null there). The multiplier floor repeats the one applied at release.
	 */
	private static void hitTarget(ServerLevel level, WindBladesShowerEntity arrow, LivingEntity target, Vec3 direction,
			CompoundTag data) {
		Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		float damage = BASE_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY));
		float before = target.getHealth() + target.getAbsorptionAmount();
		boolean landed = CloverWindLightDamage.hit(arrow, target,
				owner instanceof Player player ? level.damageSources().playerAttack(player)
						: level.damageSources().indirectMagic(arrow, owner),
				damage);
		if (landed && owner instanceof ServerPlayer caster) {
			// XP counts the fall in health plus absorption: before 20 and after 8 gives 12 XP. The
			// value is floored at 0 in case the target heals.
			float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
			CloverSpellProgressionData.addDamageXp(caster, "Gale White Bow", dealt);
		}
		// Knockback is applied even when the damage did not land: 0.42 along the flight direction
		// plus 0.08 upward.
		target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(0.42D)).add(0.0D, 0.08D, 0.0D));
		target.hasImpulse = true;
		target.hurtMarked = true;
	}

	private static void impact(ServerLevel level, Vec3 position) {
		level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z, 20, 0.48D, 0.48D, 0.48D, 0.11D);
		level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z, 9, 0.38D, 0.38D, 0.38D, 0.075D);
		level.playSound(null, position.x, position.y, position.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS,
				0.80F, 1.80F);
	}

	private static void positionBow(LivingEntity caster, WindBladesShowerEntity bow) {
		Vec3 direction = normalized(caster.getLookAngle());
		Vec3 origin = bowOrigin(caster);
		bow.setPos(origin.x, origin.y, origin.z);
		bow.hurtMarked = true;
		setRotation(bow, direction);
	}

	/**
	 * The up vector is look × side, which points roughly toward world up, so -0.38 places the bow
	 * below the eye line and 0.7 in front of the eyes.
	 */
	private static Vec3 bowOrigin(LivingEntity caster) {
		Vec3 look = normalized(caster.getLookAngle());
		Vec3 side = sideVector(look, caster.getYRot());
		Vec3 up = look.cross(side).normalize();
		return caster.getEyePosition().add(look.scale(0.70D)).add(up.scale(-0.38D));
	}

	private static Vec3 stageOrigin(LivingEntity caster, int index) {
		Vec3 look = normalized(caster.getLookAngle());
		Vec3 side = sideVector(look, caster.getYRot());
		Vec3 up = look.cross(side).normalize();
		// Offsets the arrows around the centre: (index − 2.5) × 0.27 gives −0.675 for index 0 and
		// +0.675 for index 5, with steps of 0.27.
		double horizontal = (index - ((ARROW_COUNT - 1) * 0.5D)) * 0.27D;
		return caster.getEyePosition().add(look.scale(1.33D)).add(side.scale(horizontal)).add(up.scale(-0.23D));
	}

	private static void positionStagedArrow(LivingEntity caster, WindBladesShowerEntity arrow, int index) {
		Vec3 look = normalized(caster.getLookAngle());
		// The clamp keeps a stored index outside 0..5 from placing the arrow outside the row.
		Vec3 origin = stageOrigin(caster, Mth.clamp(index, 0, ARROW_COUNT - 1));
		arrow.setPos(origin.x, origin.y, origin.z);
		arrow.hurtMarked = true;
		setRotation(arrow, look);
	}

	private static WindBladesShowerEntity spawnArrow(LivingEntity caster, Vec3 origin) {
		WindBladesShowerEntity arrow = IxnetixModEntities.WIND_BLADES_SHOWER.get().spawn((ServerLevel) caster.level(),
				BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
		if (arrow == null)
			return null;
		arrow.setCustomName(Component.literal(ARROW_MARKER + "|" + caster.getUUID()));
		arrow.setCustomNameVisible(false);
		// spawn only receives a block position, so the exact origin is set again here.
		arrow.setPos(origin.x, origin.y, origin.z);
		configure(arrow);
		CompoundTag data = arrow.getPersistentData();
		data.putBoolean(INITIALIZED_KEY, true);
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putInt(AGE_KEY, 0);
		data.putFloat(TRAVELED_KEY, 0.0F);
		return arrow;
	}

	private static void discardBow(LivingEntity caster) {
		UUID bowId = ACTIVE_BOWS.remove(caster.getUUID());
		Entity bow = bowId == null ? null : ((ServerLevel) caster.level()).getEntity(bowId);
		if (bow != null)
			bow.discard();
	}

	private static void discardStagedArrows(LivingEntity caster) {
		List<UUID> arrowIds = STAGED_ARROWS.remove(caster.getUUID());
		if (arrowIds == null)
			return;
		for (UUID arrowId : arrowIds) {
			Entity arrow = ((ServerLevel) caster.level()).getEntity(arrowId);
			if (arrow != null)
				arrow.discard();
		}
	}

	private static void configure(WindBladesShowerEntity construct) {
		construct.setNoAi(true);
		construct.setNoGravity(true);
		construct.setInvisible(false);
		construct.setInvulnerable(true);
		construct.setPersistenceRequired();
		construct.noPhysics = true;
		construct.setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Yaw is atan2(−x, z), so the direction (1,0,0) gives −90°. Pitch is −asin(y), so straight up
	 * gives −90°. The previous-tick rotations are set too, so there is no interpolation from the
	 * old facing.
	 */
	private static void setRotation(WindBladesShowerEntity construct, Vec3 direction) {
		float yaw = (float) (Mth.atan2(-direction.x, direction.z) * Mth.RAD_TO_DEG);
		float pitch = (float) (-Math.asin(Mth.clamp(direction.y, -1.0D, 1.0D)) * Mth.RAD_TO_DEG);
		construct.setYRot(yaw);
		construct.setXRot(pitch);
		construct.yRotO = yaw;
		construct.xRotO = pitch;
	}

	/**
	 * A missing or zero stored direction falls back to (0,0,1) through normalized.
	 */
	private static Vec3 direction(CompoundTag data) {
		return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY), data.getDouble(DIRECTION_Y_KEY),
				data.getDouble(DIRECTION_Z_KEY)));
	}

	private static Vec3 sideVector(Vec3 look) {
		return sideVector(look, 0.0F);
	}

	/**
	 * up × look gives a horizontal perpendicular; for look (0,0,1) it is (1,0,0). When looking
	 * straight up or down the product is near zero, and the view yaw is used instead.
	 */
	private static Vec3 sideVector(Vec3 look, float viewYaw) {
		Vec3 side = new Vec3(0.0D, 1.0D, 0.0D).cross(look);
		if (side.lengthSqr() < 1.0E-6D) {
			float yaw = viewYaw * Mth.DEG_TO_RAD;
			return new Vec3(Mth.cos(yaw), 0.0D, Mth.sin(yaw));
		}
		return side.normalize();
	}

	/**
	 * Vectors shorter than 0.001 become (0,0,1), so later normalize and cross calls never see a
	 * zero vector.
	 */
	private static Vec3 normalized(Vec3 vector) {
		return vector.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
	}

	public static boolean isGaleWhiteBow(WindBladesShowerEntity entity) {
		return marker(entity).equals(BOW_MARKER) || marker(entity).startsWith(BOW_MARKER + "|");
	}

	public static boolean isGaleWhiteBowArrow(WindBladesShowerEntity entity) {
		if (entity.getCustomName() == null)
			return false;
		String marker = entity.getCustomName().getString();
		// The staged prefix needs its own check, because staged names continue "_stage_" after
		// ARROW_MARKER rather than "|".
		return ARROW_MARKER.equals(marker) || marker.startsWith(ARROW_MARKER + "|")
				|| marker.startsWith(STAGED_ARROW_MARKER_PREFIX);
	}

	public static boolean isStagedGaleArrow(WindBladesShowerEntity entity) {
		return entity.getCustomName() != null
				&& entity.getCustomName().getString().startsWith(STAGED_ARROW_MARKER_PREFIX);
	}

	/**
	 * For example, "…_stage_4|uuid" gives 4, a parsed 9 is clamped to 5, and a non-numeric index
	 * gives −1.
	 */
	public static int stagedArrowIndex(WindBladesShowerEntity entity) {
		if (!isStagedGaleArrow(entity)) return -1;
		try {
			String suffix = entity.getCustomName().getString().substring(STAGED_ARROW_MARKER_PREFIX.length());
			int separator = suffix.indexOf('|');
			if (separator >= 0) suffix = suffix.substring(0, separator);
			return Mth.clamp(Integer.parseInt(suffix), 0, ARROW_COUNT - 1);
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	public static boolean isGaleConstruct(WindBladesShowerEntity entity) {
		return isGaleWhiteBow(entity) || isGaleWhiteBowArrow(entity);
	}

	/**
	 * Compares the text after the last '|' with the UUID string, which works for the bow, arrow
	 * and staged name forms alike.
	 */
	public static boolean isOwnedBy(WindBladesShowerEntity entity, UUID playerId) {
		if (playerId == null)
			return false;
		String marker = marker(entity);
		int separator = marker.lastIndexOf('|');
		return separator >= 0 && marker.substring(separator + 1).equals(playerId.toString());
	}

	private static String marker(WindBladesShowerEntity entity) {
		return entity.getCustomName() == null ? "" : entity.getCustomName().getString();
	}

	private static boolean hasMarker(WindBladesShowerEntity entity, String marker) {
		return entity.getCustomName() != null && marker.equals(entity.getCustomName().getString());
	}
}
