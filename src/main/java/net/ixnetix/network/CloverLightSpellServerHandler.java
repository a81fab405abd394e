/*
 * Runs the server side of a family of light spells, each shown as a LightSwordOfJudgementEntity.
 * The entity's hidden custom name holds a marker string with the spell kind and its arguments, and
 * its persistent data holds the owner, direction, multiplier and age. Public cast and begin
 * methods create and place these entities; onEntityTick then identifies each one by its marker and
 * routes it to a per-kind tick method that moves it, damages along its path, breaks terrain and
 * finally discards it. Static maps keyed by UUID hold per-cast hit sets, whip block budgets and
 * armed whips, and onEntityLeave and the cleanup methods release them. A whip must be armed by
 * castBrightJudgmentWhip before triggerBrightJudgmentWhip can fire it.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverSpellRaycast;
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
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLightSpellServerHandler {
	/**
	 * Marker prefixes written into the effect's custom name, mostly followed by "|" and arguments.
	 * The is* predicates match on prefix plus "|", except the judgment arrow, which must equal its
	 * marker exactly, and the healing ray, which accepts both forms.
	 */
	public static final String HEAVEN_FLASH_MARKER = "ixnetix:heaven_splitting_flash";
	public static final String HEALING_RAY_MARKER = "ixnetix:healing_ray_of_light";
	public static final String LIGHT_SHAFT_CHARGE_MARKER = "ixnetix:light_shaft_charge";
	public static final String LIGHT_SHAFT_MARKER = "ixnetix:light_shaft_of_divine_punishment";
	public static final String JUDGMENT_ARROWS_CHARGE_MARKER = "ixnetix:judgment_arrows_charge";
	public static final String JUDGMENT_ARROW_MARKER = "ixnetix:judgment_arrow";
	public static final String BRIGHT_JUDGMENT_WHIP_CHARGE_MARKER = "ixnetix:bright_judgment_whip_charge";
	public static final String BRIGHT_JUDGMENT_WHIP_READY_MARKER = "ixnetix:bright_judgment_whip_ready";
	public static final String BRIGHT_JUDGMENT_WHIP_MARKER = "ixnetix:bright_judgment_whip";

	/**
	 * Persistent-data keys stored on each effect entity; INITIALIZED_KEY is set by createEffect,
	 * and onEntityTick discards any light effect ticked without it.
	 */
	private static final String INITIALIZED_KEY = "ixnetix_light_spell_initialized";
	private static final String TARGET_ID_KEY = "ixnetix_healing_ray_target";
	private static final String OWNER_KEY = "ixnetix_light_spell_owner";
	private static final String DIRECTION_X_KEY = "ixnetix_light_spell_direction_x";
	private static final String DIRECTION_Y_KEY = "ixnetix_light_spell_direction_y";
	private static final String DIRECTION_Z_KEY = "ixnetix_light_spell_direction_z";
	private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_light_spell_damage_multiplier";
	private static final String AGE_KEY = "ixnetix_light_spell_age";
	private static final String CAST_TICKS_KEY = "ixnetix_light_spell_cast_ticks";
	private static final String CAST_GROUP_KEY = "ixnetix_light_spell_cast_group";
	private static final String IMPACTS_BLOCK_KEY = "ixnetix_light_spell_impacts_block";
	private static final String IMPACT_TRIGGERED_KEY = "ixnetix_light_spell_impact_triggered";
	private static final String CLEANED_UP_KEY = "ixnetix_light_spell_cleaned_up";

	/**
	 * Lifetimes in ticks. Heaven flash damage lands once at tick 20 of 24, and
	 * JUDGMENT_ARROW_MAX_TICKS works out to 44 + 4 + 4 = 52, leaving four spare ticks after the
	 * strike at age 48.
	 */
	private static final int HEAVEN_FLASH_BEAMS = 6;
	private static final int HEAVEN_FLASH_CURVE_SEGMENTS = 16;
	private static final int HEAVEN_FLASH_EXPAND_TICKS = 20;
	private static final int HEAVEN_FLASH_TICKS = 24;
	private static final int HEALING_RAY_TICKS = 60;
	private static final int LIGHT_SHAFT_TICKS = 20;
	private static final int JUDGMENT_ARROW_HOVER_TICKS = 44;
	private static final int JUDGMENT_ARROW_DESCENT_TICKS = 4;
	private static final int JUDGMENT_ARROW_MAX_TICKS = JUDGMENT_ARROW_HOVER_TICKS + JUDGMENT_ARROW_DESCENT_TICKS + 4;
	private static final int BRIGHT_JUDGMENT_WHIP_TICKS = 22;
	private static final int BRIGHT_JUDGMENT_WHIP_READY_TICKS = 60;
	private static final int BRIGHT_JUDGMENT_WHIP_TRIGGER_COOLDOWN_TICKS = 20;
	private static final int BRIGHT_JUDGMENT_WHIP_STRANDS = 7;
	private static final int BRIGHT_JUDGMENT_WHIP_SEGMENTS = 24;
	private static final int BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGET = 36;
	/**
	 * Ranges are in blocks; damage values are base amounts multiplied by the per-cast multiplier,
	 * which is floored at 0.05 wherever it is stored.
	 */
	private static final double HEAVEN_FLASH_RANGE = 52.0;
	private static final double HEAVEN_FLASH_HOMING_RANGE = 7.0;
	private static final double HEALING_RAY_RANGE = 28.0;
	private static final double LIGHT_SHAFT_RANGE = 68.0;
	private static final double BRIGHT_JUDGMENT_WHIP_RANGE = 34.0;
	private static final float HEAVEN_FLASH_DAMAGE = 14.0F;
	private static final float LIGHT_SHAFT_DAMAGE = 55.0F;
	private static final float JUDGMENT_ARROW_DAMAGE = 65.0F;
	private static final float BRIGHT_JUDGMENT_WHIP_DAMAGE = 14.0F;

	/**
	 * Hit sets per heaven flash cast group, so a target struck by one beam is not struck again by
	 * another beam of the same cast; released when the last beam of the group leaves.
	 */
	private static final Map<UUID, Set<UUID>> HEAVEN_FLASH_HITS = new HashMap<>();
	/**
	 * Number of beams still alive per cast group, decremented by cleanupHeavenSplittingFlash.
	 */
	private static final Map<UUID, Integer> HEAVEN_FLASH_MARKER_COUNTS = new HashMap<>();
	/**
	 * Targets already damaged, keyed by the light shaft entity's UUID; replaced by an empty set
	 * when the shaft is reflected, so the returned shaft can hit them again.
	 */
	private static final Map<UUID, Set<UUID>> LIGHT_SHAFT_HITS = new HashMap<>();
	/**
	 * Targets already hit, keyed by the whip entity's UUID, so each target takes at most one hit
	 * per whip.
	 */
	private static final Map<UUID, Set<UUID>> BRIGHT_JUDGMENT_WHIP_HITS = new HashMap<>();
	/**
	 * Blocks a whip may still destroy over its whole life, starting at 36 and stored back after
	 * each tick's cutting.
	 */
	private static final Map<UUID, Integer> BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGETS = new HashMap<>();
	/**
	 * Armed whip state keyed by the casting player's UUID rather than by an entity; removed on
	 * expiry, on cancellation or when the ready marker leaves the level.
	 */
	private static final Map<UUID, ArmedBrightJudgmentWhip> ARMED_BRIGHT_JUDGMENT_WHIPS = new HashMap<>();
	/**
	 * Dust colors as RGB in 0..1 with a particle scale; gold for judgment arrows, pale for most
	 * other light effects.
	 */
	private static final DustParticleOptions GOLD_LIGHT = new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.24F), 1.45F);
	private static final DustParticleOptions PALE_LIGHT = new DustParticleOptions(new Vector3f(1.0F, 0.98F, 0.76F), 1.20F);

	private CloverLightSpellServerHandler() {
	}

	/**
	 * Shows the light shaft charge marker. Any earlier charge markers and the armed whip of this
	 * caster are cleared first. The new marker carries castTicks, floored at 1, in both its name
	 * and its data. tickChargeMarker then keeps it in front of the caster until castTicks + 12
	 * ticks pass or a cast clears it.
	 */
	public static void beginLightShaftCasting(ServerPlayer caster, int castTicks) {
		cancelLightCasting(caster);
		LightSwordOfJudgementEntity effect = createEffect(caster.serverLevel(), LIGHT_SHAFT_CHARGE_MARKER + "|" + Math.max(1, castTicks));
		if (effect == null)
			return;
		effect.getPersistentData().putUUID(OWNER_KEY, caster.getUUID());
		effect.getPersistentData().putInt(CAST_TICKS_KEY, Math.max(1, castTicks));
		Vec3 position = lightShaftChargePosition(caster);
		effect.moveTo(position.x, position.y, position.z, caster.getYRot(), caster.getXRot());
		caster.serverLevel().addFreshEntity(effect);
	}

	/**
	 * Same flow as beginLightShaftCasting for any living caster, but the marker floats 4.4 blocks
	 * above the caster with zero pitch. The level is cast to ServerLevel, so this must run on the
	 * server.
	 */
	public static void beginJudgmentArrowsCasting(LivingEntity caster, int castTicks) {
		cancelChargeMarkers(caster);
		LightSwordOfJudgementEntity effect = createEffect((ServerLevel) caster.level(), JUDGMENT_ARROWS_CHARGE_MARKER + "|" + Math.max(1, castTicks));
		if (effect == null)
			return;
		effect.getPersistentData().putUUID(OWNER_KEY, caster.getUUID());
		effect.getPersistentData().putInt(CAST_TICKS_KEY, Math.max(1, castTicks));
		effect.moveTo(caster.getX(), caster.getY() + 4.4, caster.getZ(), caster.getYRot(), 0.0F);
		((ServerLevel) caster.level()).addFreshEntity(effect);
	}

	/**
	 * Places the whip charge marker at the whip front and turns it to the look direction, matching
	 * where the ready marker and the fired whip later appear.
	 */
	public static void beginBrightJudgmentWhipCasting(ServerPlayer caster, int castTicks) {
		cancelLightCasting(caster);
		int duration = Math.max(1, castTicks);
		LightSwordOfJudgementEntity effect = createEffect(caster.serverLevel(), BRIGHT_JUDGMENT_WHIP_CHARGE_MARKER + "|" + duration);
		if (effect == null)
			return;
		CompoundTag data = effect.getPersistentData();
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putInt(CAST_TICKS_KEY, duration);
		Vec3 position = brightJudgmentWhipFrontPosition(caster);
		effect.moveTo(position.x, position.y, position.z, caster.getYRot(), caster.getXRot());
		setRotation(effect, caster.getLookAngle());
		caster.serverLevel().addFreshEntity(effect);
	}

	/**
	 * Fires the light shaft. A player starts at the charge position with a 68 block range, unless
	 * the mana zone placement supplies another origin or direction; other casters use range 40.
	 * The length goes into the marker in hundredths, e.g. 68.0 becomes "|6800", which
	 * lightShaftLength reads back as 68.0. An empty hit set is registered only when the level
	 * accepts the entity, while the cast particles, sound and screen shake play regardless.
	 */
	public static void castLightShaftOfDivinePunishment(LivingEntity caster, float damageMultiplier) {
		if (caster instanceof ServerPlayer player)
			cancelChargeMarkers(player);
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 start = lightShaftChargePosition(caster);
		Vec3 forward = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		if (caster instanceof ServerPlayer player) {
			CloverManaZoneProjectilePlacement zone = CloverZoneCasting.placement(player,
					2.55 * new CloverRuneSpell(player).scale());
			start = zone.originOr(start);
			forward = zone.directionOr(forward);
		}
		Vec3 end = start.add(forward.scale(caster instanceof ServerPlayer ? LIGHT_SHAFT_RANGE : 40.0));
		double length = start.distanceTo(end);
		if (length < 0.2)
			return;
		LightSwordOfJudgementEntity effect = createEffect(level, LIGHT_SHAFT_MARKER + "|" + Mth.floor(length * 100.0));
		if (effect != null) {
			CompoundTag data = effect.getPersistentData();
			data.putUUID(OWNER_KEY, caster.getUUID());
			data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
			// Passes the floored multiplier to CloverWindLightDamage.capture with the effect's
			// data; later damage calls receive this effect entity.
			CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
			data.putInt(AGE_KEY, 0);
			// Both impact flags start false; tickLightShaft fires lightShaftImpact at age 20 only
			// when IMPACTS_BLOCK_KEY is true and IMPACT_TRIGGERED_KEY is still false.
			data.putBoolean(IMPACTS_BLOCK_KEY, false);
			data.putBoolean(IMPACT_TRIGGERED_KEY, false);
			putDirection(data, forward);
			effect.moveTo(start.x, start.y, start.z, 0.0F, 0.0F);
			setRotation(effect, forward);
			if (level.addFreshEntity(effect))
				LIGHT_SHAFT_HITS.put(effect.getUUID(), new HashSet<>());
		}
		CloverSharedCast.particles(caster, level, PALE_LIGHT, start.x, start.y, start.z, 86, 2.1, 2.1, 2.1, 0.22);
		level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.2F, 0.72F);
		CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 72.0F, 20, 0.62F, 0);
	}

	/**
	 * Player entry point: clears this caster's charge markers and armed whip, then drops the
	 * arrows at once.
	 */
	public static void castArrowsOfJudgment(ServerPlayer caster, float damageMultiplier) {
		cancelChargeMarkers(caster);
		releaseJudgmentArrows(caster, damageMultiplier);
	}

	/**
	 * Targets every living entity in a 112 x 48 x 112 box centered on the caster, except the
	 * caster and any entity rejected by the Patry or cocoon spell checks, sorted nearest first.
	 * Each target gets one arrow 7.5 blocks above its head, aimed at 52% of its height. The number
	 * of targets is not capped, and with none the particles, sound and shake still play.
	 */
	public static void releaseJudgmentArrows(LivingEntity caster, float damageMultiplier) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 center = caster.position().add(0.0, 13.5, 0.0);
		AABB targetArea = new AABB(caster.getX() - 56.0, caster.getY() - 24.0, caster.getZ() - 56.0,
				caster.getX() + 56.0, caster.getY() + 24.0, caster.getZ() + 56.0);
		List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, targetArea,
				target -> target.isAlive() && target != caster
						&& (!(caster instanceof PatryEntity patry) || patry.canSpellHit(target))
						&& CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID()))
				.stream()
				.sorted((first, second) -> Double.compare(first.distanceToSqr(caster), second.distanceToSqr(caster)))
				.toList();
		for (int index = 0; index < targets.size(); index++) {
			LivingEntity target = targets.get(index);
			Vec3 origin = target.position().add(0.0, target.getBbHeight() + 7.5, 0.0);
			Vec3 destination = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
			spawnJudgmentArrow(level, caster, origin, destination, target, damageMultiplier, index);
		}
		CloverSharedCast.particles(caster, level, PALE_LIGHT, center.x, center.y, center.z, 110, 15.0, 2.0, 15.0, 0.13);
		level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.15F);
		CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 72.0F, 12, 0.55F, 0);
	}

	/**
	 * Arms the whip rather than firing it. It stores the multiplier, an expiry at now + 60 ticks
	 * and a first trigger time of now, then spawns the ready marker. cancelChargeMarkers runs
	 * first, so any earlier armed entry is replaced. If the marker cannot be created or added, the
	 * armed entry is removed again, keeping armed state and marker together.
	 */
	public static void castBrightJudgmentWhip(ServerPlayer caster, float damageMultiplier) {
		cancelChargeMarkers(caster);
		ServerLevel level = caster.serverLevel();
		long expiresAt = level.getGameTime() + BRIGHT_JUDGMENT_WHIP_READY_TICKS;
		ARMED_BRIGHT_JUDGMENT_WHIPS.put(caster.getUUID(),
				new ArmedBrightJudgmentWhip(Math.max(0.05F, damageMultiplier), expiresAt, level.getGameTime(),
						CloverWindLightDamage.current()));
		LightSwordOfJudgementEntity effect = createEffect(level,
				BRIGHT_JUDGMENT_WHIP_READY_MARKER + "|" + BRIGHT_JUDGMENT_WHIP_READY_TICKS);
		if (effect == null) {
			ARMED_BRIGHT_JUDGMENT_WHIPS.remove(caster.getUUID());
			return;
		}
		CompoundTag data = effect.getPersistentData();
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putInt(CAST_TICKS_KEY, BRIGHT_JUDGMENT_WHIP_READY_TICKS);
		Vec3 direction = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		Vec3 origin = brightJudgmentWhipFrontPosition(caster);
		effect.moveTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
		setRotation(effect, direction);
		if (!level.addFreshEntity(effect)) {
			ARMED_BRIGHT_JUDGMENT_WHIPS.remove(caster.getUUID());
			return;
		}
		CloverSharedCast.particles(caster, level, PALE_LIGHT, origin.x, origin.y, origin.z, 28,
				0.45, 0.45, 0.45, 0.12);
		level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.75F, 1.42F);
		caster.displayClientMessage(Component.literal("Bright Judgment Whip ready - punch with an empty hand"), true);
	}

	/**
	 * Fires one whip from the armed state for an empty-handed punch and returns true. It returns
	 * false when the caster is not armed, is on cooldown or is past expiry; expiry also discards
	 * the ready markers. Each trigger moves nextTriggerAt 20 ticks ahead and keeps the original
	 * expiry. Since the expiry test is strictly greater, a 60 tick arm allows at most four lashes,
	 * e.g. at t, t+20, t+40 and t+60.
	 */
	public static boolean triggerBrightJudgmentWhip(ServerPlayer caster) {
		if (caster == null || !caster.isAlive() || !caster.getMainHandItem().isEmpty())
			return false;
		ArmedBrightJudgmentWhip armed = ARMED_BRIGHT_JUDGMENT_WHIPS.get(caster.getUUID());
		if (armed == null)
			return false;
		long now = caster.serverLevel().getGameTime();
		if (now > armed.expiresAt()) {
			cancelReadyWhip(caster);
			return false;
		}
		if (now < armed.nextTriggerAt())
			return false;
		ServerLevel level = caster.serverLevel();
		Vec3 look = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		Vec3 eye = caster.getEyePosition();
		// The aim point is the raycast hit, or 34 blocks along the look on a miss. The whip is
		// then pointed from its front origin toward that point, because the origin sits ahead of
		// and below the eye.
		HitResult aimedHit = CloverSpellRaycast.aim(caster, BRIGHT_JUDGMENT_WHIP_RANGE);
		Vec3 aimedLocation = aimedHit.getType() == HitResult.Type.MISS
				? eye.add(look.scale(BRIGHT_JUDGMENT_WHIP_RANGE))
				: aimedHit.getLocation();
		Vec3 origin = brightJudgmentWhipFrontPosition(caster);
		Vec3 direction = normalized(aimedLocation.subtract(origin), look);
		spawnBrightJudgmentWhip(level, caster, origin, direction, armed.damageMultiplier(), armed.balance());
		ARMED_BRIGHT_JUDGMENT_WHIPS.put(caster.getUUID(),
				new ArmedBrightJudgmentWhip(armed.damageMultiplier(), armed.expiresAt(),
						now + BRIGHT_JUDGMENT_WHIP_TRIGGER_COOLDOWN_TICKS, armed.balance()));
		return true;
	}

	/**
	 * Null-tolerant public wrapper around cancelChargeMarkers.
	 */
	public static void cancelLightCasting(LivingEntity caster) {
		if (caster != null)
			cancelChargeMarkers(caster);
	}

	/**
	 * Fires six curved beams from points on an ellipse around the caster's eye, all sharing a
	 * random cast group. The central target is the first block hit within 52 blocks along the
	 * look. Each beam homes on the nearest living entity within 7 blocks of the line from its own
	 * origin to that target. Entities not claimed by an earlier beam are preferred, so targets are
	 * spread over the beams before any is doubled up. The group's hit set is created up front and
	 * dropped again if no beam spawned.
	 */
	public static void castHeavenSplittingFlash(ServerPlayer caster, float damageMultiplier) {
		ServerLevel level = caster.serverLevel();
		Vec3 eye = caster.getEyePosition();
		Vec3 forward = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		Basis basis = basis(forward);
		Vec3 centralTarget = clippedEnd(level, caster, eye, eye.add(forward.scale(HEAVEN_FLASH_RANGE)));
		UUID castGroup = UUID.randomUUID();
		HEAVEN_FLASH_HITS.put(castGroup, new HashSet<>());
		Set<UUID> claimedTargets = new HashSet<>();
		int spawnedMarkers = 0;
		for (int index = 0; index < HEAVEN_FLASH_BEAMS; index++) {
			double angle = index * Mth.TWO_PI / HEAVEN_FLASH_BEAMS;
			// Radii alternate by index: side 2.0 or 2.34, height 1.45, 1.61 or 1.77, and odd beams
			// start 0.22 further behind the eye. For index 1, at 60°, the origin lies 1.17 right
			// and about 1.39 up, 0.67 behind the eye.
			double sideRadius = 2.0 + (index % 2) * 0.34;
			double verticalRadius = 1.45 + (index % 3) * 0.16;
			Vec3 origin = eye.add(forward.scale(-0.45 - (index % 2) * 0.22))
					.add(basis.right().scale(Math.cos(angle) * sideRadius))
					.add(basis.up().scale(Math.sin(angle) * verticalRadius));
			// Prefer a target no other beam has claimed yet, then fall back to any target near the line.
			LivingEntity aimedTarget = heavenFlashAimTarget(level, caster, origin, centralTarget,
					claimedTargets, true);
			if (aimedTarget == null)
				aimedTarget = heavenFlashAimTarget(level, caster, origin, centralTarget, claimedTargets, false);
			if (aimedTarget != null)
				claimedTargets.add(aimedTarget.getUUID());
			// A homing beam aims at 52% of its target's height; the endpoint is then clipped by
			// blocks from this beam's own origin.
			Vec3 desiredEnd = aimedTarget == null
					? centralTarget
					: aimedTarget.position().add(0.0, aimedTarget.getBbHeight() * 0.52, 0.0);
			Vec3 end = clippedEnd(level, caster, origin, desiredEnd);
			Vec3 direction = normalized(end.subtract(origin), forward);
			double length = origin.distanceTo(end);
			if (length < 0.2)
				continue;
			if (spawnHeavenFlashBeam(level, caster, origin, direction, length, index, damageMultiplier, castGroup))
				spawnedMarkers++;
		}
		// The count lets cleanupHeavenSplittingFlash free the shared hit set after the last beam
		// of the group is gone.
		if (spawnedMarkers > 0)
			HEAVEN_FLASH_MARKER_COUNTS.put(castGroup, spawnedMarkers);
		else
			HEAVEN_FLASH_HITS.remove(castGroup);
		CloverSharedCast.particles(caster, level, PALE_LIGHT, eye.x, eye.y, eye.z, 38, 1.45, 1.15, 1.45, 0.16);
		CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 18, 1.10, 0.90, 1.10, 0.12);
		level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.7F, 1.72F);
		CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 58.0F, 10, 0.42F, 0);
	}

	/**
	 * Uses an output of 1.0.
	 */
	public static void castHealingRay(ServerPlayer caster, boolean healAimedTarget) {
		castHealingRay(caster, healAimedTarget, 1.0F);
	}

	/**
	 * Heals the aimed entity, or the caster when not aiming or when nothing is hit. The amount is
	 * the larger of 8 and 24% of max health. It is scaled by 5% per spell level above 1 and by
	 * output clamped to 0.75..5, then capped at the missing health. For max 20, health 5, level 3
	 * and output 1 it heals min(15, 8 × 1.10 × 1) = 8.8. Regeneration II for 100 ticks is applied
	 * even at full health.
	 */
	public static void castHealingRay(ServerPlayer caster, boolean healAimedTarget, float output) {
		ServerLevel level = caster.serverLevel();
		LivingEntity target = healAimedTarget ? aimedHealingTarget(caster) : caster;
		float missing = Math.max(0.0F, target.getMaxHealth() - target.getHealth());
		float healingMultiplier = 1.0F
				+ Math.max(0, CloverSpellProgressionData.level(caster, "Healing Ray of Light") - 1) * 0.05F;
		float healAmount = Math.min(missing, Math.max(8.0F, target.getMaxHealth() * 0.24F)
				* healingMultiplier * Math.clamp(output, 0.75F, 5.0F));
		if (healAmount > 0.0F)
			target.heal(healAmount);
		target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, false, true, true), caster);
		spawnHealingRay(level, target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
		CloverSharedCast.particles(caster, level, PALE_LIGHT, center.x, center.y, center.z, 52,
				target.getBbWidth() * 0.80 + 0.40, target.getBbHeight() * 0.55 + 0.35,
				target.getBbWidth() * 0.80 + 0.40, 0.13);
		CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, center.x, center.y, center.z, 24,
				0.75, 0.90, 0.75, 0.08);
		level.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.25F, 2.0F);
	}

	/**
	 * Every predicate reads the marker; a null or unnamed entity yields an empty marker, so each
	 * of them returns false.
	 */
	public static boolean isHeavenSplittingFlash(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(HEAVEN_FLASH_MARKER + "|");
	}

	/**
	 * Matches the bare marker as well as "marker|targetId".
	 */
	public static boolean isHealingRay(LightSwordOfJudgementEntity entity) {
		String value = marker(entity);
		return HEALING_RAY_MARKER.equals(value) || value.startsWith(HEALING_RAY_MARKER + "|");
	}

	/**
	 * Reads the entity id after the first "|", returning -1 when it is absent or not a number; the
	 * healing ray tick reads TARGET_ID_KEY from data instead.
	 */
	public static int healingRayTargetId(LightSwordOfJudgementEntity entity) {
		String[] parts = marker(entity).split("\\|");
		if (parts.length < 2)
			return -1;
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	public static boolean isLightShaftCharge(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(LIGHT_SHAFT_CHARGE_MARKER + "|");
	}

	public static boolean isLightShaft(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(LIGHT_SHAFT_MARKER + "|");
	}

	public static boolean isJudgmentArrowsCharge(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(JUDGMENT_ARROWS_CHARGE_MARKER + "|");
	}

	public static boolean isJudgmentArrow(LightSwordOfJudgementEntity entity) {
		return JUDGMENT_ARROW_MARKER.equals(marker(entity));
	}

	public static boolean isBrightJudgmentWhipCharge(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(BRIGHT_JUDGMENT_WHIP_CHARGE_MARKER + "|");
	}

	public static boolean isBrightJudgmentWhipReady(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(BRIGHT_JUDGMENT_WHIP_READY_MARKER + "|");
	}

	/**
	 * Excludes the charge and ready kinds explicitly, on top of the prefix check.
	 */
	public static boolean isBrightJudgmentWhip(LightSwordOfJudgementEntity entity) {
		return marker(entity).startsWith(BRIGHT_JUDGMENT_WHIP_MARKER + "|")
				&& !isBrightJudgmentWhipCharge(entity) && !isBrightJudgmentWhipReady(entity);
	}

	/**
	 * Charge duration from the marker's first argument, floored at 1; a missing or malformed
	 * argument gives 20.
	 */
	public static int chargeCastTicks(LightSwordOfJudgementEntity entity) {
		String[] parts = marker(entity).split("\\|");
		if (parts.length < 2)
			return 20;
		try {
			return Math.max(1, Integer.parseInt(parts[1]));
		} catch (NumberFormatException ignored) {
			return 20;
		}
	}

	/**
	 * The marker stores hundredths of a block, so "|6800" reads as 68.0; the result is at least
	 * 0.1, and a missing or malformed argument gives 1.0.
	 */
	public static float lightShaftLength(LightSwordOfJudgementEntity entity) {
		String[] parts = marker(entity).split("\\|");
		if (parts.length < 2)
			return 1.0F;
		try {
			return Math.max(0.1F, Integer.parseInt(parts[1]) / 100.0F);
		} catch (NumberFormatException ignored) {
			return 1.0F;
		}
	}

	/**
	 * Same decoding as lightShaftLength, but a missing or malformed argument falls back to the
	 * full 34 block range.
	 */
	public static float brightJudgmentWhipLength(LightSwordOfJudgementEntity entity) {
		String[] parts = marker(entity).split("\\|");
		if (parts.length < 2)
			return (float) BRIGHT_JUDGMENT_WHIP_RANGE;
		try {
			return Math.max(0.1F, Integer.parseInt(parts[1]) / 100.0F);
		} catch (NumberFormatException ignored) {
			return (float) BRIGHT_JUDGMENT_WHIP_RANGE;
		}
	}

	/**
	 * The beam index is the first argument of "marker|index|length"; a missing or malformed
	 * argument gives 0.
	 */
	public static int heavenFlashIndex(LightSwordOfJudgementEntity entity) {
		String[] parts = marker(entity).split("\\|");
		if (parts.length < 2)
			return 0;
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	/**
	 * The length is the second argument, at index 2 after splitting, so fewer than three parts
	 * gives 1.0.
	 */
	public static float heavenFlashLength(LightSwordOfJudgementEntity entity) {
		String[] parts = marker(entity).split("\\|");
		if (parts.length < 3)
			return 1.0F;
		try {
			return Math.max(0.1F, Integer.parseInt(parts[2]) / 100.0F);
		} catch (NumberFormatException ignored) {
			return 1.0F;
		}
	}

	/**
	 * Runs after each entity tick, on the server only, and ignores any LightSwordOfJudgementEntity
	 * whose marker matches none of the light kinds. An effect without the flag set by createEffect
	 * has its map entries released and is discarded. The kind checks then run in a fixed order,
	 * and an effect that passes none of them is handled as a healing ray.
	 */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LightSwordOfJudgementEntity effect) || effect.level().isClientSide()
				|| (!isHeavenSplittingFlash(effect) && !isHealingRay(effect) && !isLightShaftCharge(effect)
						&& !isLightShaft(effect) && !isJudgmentArrowsCharge(effect) && !isJudgmentArrow(effect)
						&& !isBrightJudgmentWhipCharge(effect) && !isBrightJudgmentWhipReady(effect)
						&& !isBrightJudgmentWhip(effect)))
			return;
		CompoundTag data = effect.getPersistentData();
		// Cleanup runs before discard, so no UUID-keyed map entry is left behind for this entity.
		if (!data.getBoolean(INITIALIZED_KEY) || !(effect.level() instanceof ServerLevel level)) {
			cleanupHeavenSplittingFlash(effect);
			LIGHT_SHAFT_HITS.remove(effect.getUUID());
			cleanupBrightJudgmentWhip(effect);
			effect.discard();
			return;
		}
		// Reasserts no AI, no gravity, no physics and the point-sized bounding box at the current
		// position on every tick.
		configure(effect);
		if (isHeavenSplittingFlash(effect)) {
			tickHeavenSplittingFlash(level, effect, data);
			return;
		}
		if (isLightShaft(effect)) {
			tickLightShaft(level, effect, data);
			return;
		}
		if (isBrightJudgmentWhip(effect)) {
			tickBrightJudgmentWhip(level, effect, data);
			return;
		}
		if (isBrightJudgmentWhipReady(effect)) {
			tickBrightJudgmentWhipReady(level, effect, data);
			return;
		}
		if (isLightShaftCharge(effect) || isJudgmentArrowsCharge(effect) || isBrightJudgmentWhipCharge(effect)) {
			tickChargeMarker(level, effect, data);
			return;
		}
		if (isJudgmentArrow(effect)) {
			tickJudgmentArrow(level, effect, data);
			return;
		}
		// Healing ray: follow the healed entity until it dies or the ray expires.
		Entity target = level.getEntity(data.getInt(TARGET_ID_KEY));
		// The target is looked up by numeric entity id each tick; the ray ends after 60 ticks or
		// once the target is missing or dead.
		if (!(target instanceof LivingEntity living) || !living.isAlive() || effect.tickCount >= HEALING_RAY_TICKS) {
			effect.discard();
			return;
		}
		effect.setPos(living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ());
		effect.hurtMarked = true;
		// Particles every fourth tick, when the low two bits of tickCount are zero: ticks 0, 4, 8
		// and so on.
		if ((effect.tickCount & 3) == 0) {
			Vec3 center = effect.position();
			level.sendParticles(PALE_LIGHT, center.x, center.y, center.z, 2,
					living.getBbWidth() * 0.55 + 0.18, living.getBbHeight() * 0.40, living.getBbWidth() * 0.55 + 0.18, 0.025);
		}
	}

	/**
	 * Fires whenever a light effect leaves the level, by discard or by unloading, so the static
	 * maps are released however it goes. Each cleanup removes only entries tied to this entity or
	 * to the owner of a ready marker.
	 */
	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (!event.getLevel().isClientSide() && event.getEntity() instanceof LightSwordOfJudgementEntity effect) {
			cleanupHeavenSplittingFlash(effect);
			LIGHT_SHAFT_HITS.remove(effect.getUUID());
			cleanupBrightJudgmentWhip(effect);
			cleanupBrightJudgmentWhipReady(effect);
		}
	}

	/**
	 * Ages the beam each tick and discards it after the duration CloverRuneEntity.duration gives
	 * for a base of 24 ticks, or once its owner is missing or dead. Damage happens on the single
	 * tick where age is 20. At that tick the curve from heavenFlashCurvePoint is walked in 16
	 * straight segments, each clipped by blocks and swept by damageAlongBeam with the group's
	 * shared hit set, stopping at the first block hit. Only beam 0 plays the blast sound, so a
	 * six-beam cast makes one sound.
	 */
	private static void tickHeavenSplittingFlash(ServerLevel level, LightSwordOfJudgementEntity effect, CompoundTag data) {
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		if (age > CloverRuneEntity.duration(effect, HEAVEN_FLASH_TICKS)) {
			effect.discard();
			return;
		}
		Entity ownerEntity = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		if (!(ownerEntity instanceof LivingEntity caster) || !caster.isAlive()) {
			effect.discard();
			return;
		}
		Vec3 direction = storedDirection(data);
		double length = heavenFlashLength(effect);
		Vec3 start = effect.position();
		// A beam without a cast group falls back to its own UUID and so gets a hit set of its own.
		UUID castGroup = data.hasUUID(CAST_GROUP_KEY) ? data.getUUID(CAST_GROUP_KEY) : effect.getUUID();
		Set<UUID> damaged = HEAVEN_FLASH_HITS.computeIfAbsent(castGroup, ignored -> new HashSet<>());
		int index = heavenFlashIndex(effect);
		if (age == HEAVEN_FLASH_EXPAND_TICKS) {
			// Walk the curved beam segment by segment, stopping at the first block hit.
			Vec3 previous = start;
			Vec3 impact = heavenFlashCurvePoint(start, direction, index, length, 1.0);
			for (int segment = 1; segment <= HEAVEN_FLASH_CURVE_SEGMENTS; segment++) {
				double t = segment / (double) HEAVEN_FLASH_CURVE_SEGMENTS;
				Vec3 intendedEnd = heavenFlashCurvePoint(start, direction, index, length, t);
				BlockHitResult blockHit = level.clip(new ClipContext(previous, intendedEnd,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, effect));
				boolean hitBlock = blockHit.getType() == HitResult.Type.BLOCK;
				Vec3 segmentEnd = hitBlock ? blockHit.getLocation() : intendedEnd;
				// The radius is what CloverRuneEntity.size returns for a base of 0.32; the damage
				// is 14 times the stored multiplier.
				damageAlongBeam(effect, level, caster, previous, segmentEnd, CloverRuneEntity.size(effect, 0.32),
						HEAVEN_FLASH_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY)), damaged);
				impact = segmentEnd;
				if (hitBlock) {
					heavenFlashImpact(level, segmentEnd, true);
					break;
				}
				// The next segment starts at the intended curve point, which equals the segment
				// end whenever no block was hit.
				previous = intendedEnd;
			}
			level.sendParticles(PALE_LIGHT, impact.x, impact.y, impact.z, 5, 0.18, 0.18, 0.18, 0.055);
		}
		effect.hurtMarked = true;
		if (age == HEAVEN_FLASH_EXPAND_TICKS && index == 0) {
			level.playSound(null,
					BlockPos.containing(heavenFlashCurvePoint(start, direction, index, length, 1.0)),
					SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.45F, 1.70F);
		}
	}

	/**
	 * The shaft extends linearly over 20 ticks, and each tick damages and breaks only the newly
	 * covered piece. With length 68 at age 5 the piece runs from 13.6 to 17.0 blocks. After age 20
	 * both distances stay at the full length, so the piece is a single point at the tip until the
	 * duration runs out. The per-shaft hit set stops repeat damage.
	 */
	private static void tickLightShaft(ServerLevel level, LightSwordOfJudgementEntity effect, CompoundTag data) {
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		if (age > CloverRuneEntity.duration(effect, LIGHT_SHAFT_TICKS)) {
			effect.discard();
			return;
		}
		Entity ownerEntity = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		if (!(ownerEntity instanceof LivingEntity caster) || !caster.isAlive()) {
			effect.discard();
			return;
		}
		Vec3 direction = storedDirection(data);
		double length = lightShaftLength(effect);
		double previousDistance = length * Math.min(LIGHT_SHAFT_TICKS, age - 1) / LIGHT_SHAFT_TICKS;
		double currentDistance = length * Math.min(LIGHT_SHAFT_TICKS, age) / LIGHT_SHAFT_TICKS;
		Vec3 start = effect.position().add(direction.scale(previousDistance));
		Vec3 end = effect.position().add(direction.scale(currentDistance));
		// A full-reflection contact on this tick's piece takes priority over damage and block
		// breaking.
		CloverFullReflection.Contact reflection = CloverFullReflection.contact(level, caster.getUUID(), start, end,
				(float) CloverRuneEntity.size(effect, 2.55));
		if (reflection != null) {
			// Reflected: restart the shaft from the contact point, now owned by the reflector.
			Vec3 returned = CloverFullReflection.returnDirection(reflection, caster, direction);
			// The returned length is the distance from the contact back to the original caster's
			// eyes plus 4, kept within 4..68, so a contact 20 blocks away gives 24. The marker is
			// rewritten so lightShaftLength reads the new length. The age resets to 0 so the shaft
			// grows again, and the hit set is emptied.
			double returnLength = Math.min(LIGHT_SHAFT_RANGE,
					Math.max(4.0, reflection.point().distanceTo(caster.getEyePosition()) + 4.0));
			CloverFullReflection.commit(reflection);
			data.putBoolean("ixnetix_full_reflection", true);
			data.putUUID(OWNER_KEY, reflection.owner().getUUID());
			data.putInt(AGE_KEY, 0);
			data.putBoolean(IMPACTS_BLOCK_KEY, false);
			data.putBoolean(IMPACT_TRIGGERED_KEY, false);
			putDirection(data, returned);
			effect.setCustomName(Component.literal(
					LIGHT_SHAFT_MARKER + "|" + Mth.floor(returnLength * 100.0)));
			effect.setPos(reflection.point().add(returned.scale(0.1)));
			setRotation(effect, returned);
			LIGHT_SHAFT_HITS.put(effect.getUUID(), new HashSet<>());
			effect.hurtMarked = true;
			return;
		}
		Set<UUID> damaged = LIGHT_SHAFT_HITS.computeIfAbsent(effect.getUUID(), ignored -> new HashSet<>());
		damageAlongBeam(effect, level, caster, start, end, CloverRuneEntity.size(effect, 2.55),
				LIGHT_SHAFT_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY)), damaged,
				"Light Shaft of Divine Punishment", data.getBoolean("ixnetix_full_reflection"));
		breakLightShaftPath(level, caster, start, end, 2.35);
		// Particles and screen shake play on even ages only.
		if ((age & 1) == 0) {
			level.sendParticles(PALE_LIGHT, end.x, end.y, end.z, 11, 0.72, 0.72, 0.72, 0.10);
		}
		if ((age & 1) == 0) {
			CloverMagicServerHandler.sendSpellScreenShake(level, end, 96.0F, 8, 0.86F, 0);
		}
		if (age == LIGHT_SHAFT_TICKS && data.getBoolean(IMPACTS_BLOCK_KEY)
				&& !data.getBoolean(IMPACT_TRIGGERED_KEY)) {
			data.putBoolean(IMPACT_TRIGGERED_KEY, true);
			lightShaftImpact(level, caster, end, direction);
		}
		effect.hurtMarked = true;
	}

	/**
	 * Keeps a charge marker attached to its owner: the light shaft charge in front of the eyes,
	 * the whip charge at the whip front, the arrows charge 4.4 blocks overhead. It lives at most
	 * castTicks + 12 ticks, e.g. 32 for a 20 tick cast, so a cast that never fires still loses its
	 * marker. Particles appear when bit 1 of tickCount is clear: ticks 0, 1, 4, 5, 8 and so on.
	 */
	private static void tickChargeMarker(ServerLevel level, LightSwordOfJudgementEntity effect, CompoundTag data) {
		Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		int castTicks = Math.max(1, data.getInt(CAST_TICKS_KEY));
		if (!(owner instanceof LivingEntity caster) || !caster.isAlive() || effect.tickCount > castTicks + 12) {
			effect.discard();
			return;
		}
		Vec3 position = isLightShaftCharge(effect) ? lightShaftChargePosition(caster)
				: isBrightJudgmentWhipCharge(effect) ? brightJudgmentWhipFrontPosition(caster)
				: caster.position().add(0.0, 4.4, 0.0);
		effect.setPos(position.x, position.y, position.z);
		if (isLightShaftCharge(effect) || isBrightJudgmentWhipCharge(effect))
			setRotation(effect, caster.getLookAngle());
		effect.hurtMarked = true;
		if ((effect.tickCount & 2) == 0)
			level.sendParticles(PALE_LIGHT, position.x, position.y, position.z, 2, 0.28, 0.28, 0.28, 0.025);
	}

	/**
	 * Keeps the ready marker at the whip front, facing the look. When the owner is gone, dead or
	 * not a ServerPlayer, the owner's armed entry is released and the marker removed. When the
	 * armed entry is missing or past expiry, the entry is removed along with the marker.
	 */
	private static void tickBrightJudgmentWhipReady(ServerLevel level, LightSwordOfJudgementEntity effect, CompoundTag data) {
		Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		if (!(owner instanceof ServerPlayer caster) || !caster.isAlive()) {
			cleanupBrightJudgmentWhipReady(effect);
			effect.discard();
			return;
		}
		ArmedBrightJudgmentWhip armed = ARMED_BRIGHT_JUDGMENT_WHIPS.get(caster.getUUID());
		if (armed == null || level.getGameTime() > armed.expiresAt()) {
			ARMED_BRIGHT_JUDGMENT_WHIPS.remove(caster.getUUID());
			effect.discard();
			return;
		}
		Vec3 position = brightJudgmentWhipFrontPosition(caster);
		effect.setPos(position.x, position.y, position.z);
		setRotation(effect, caster.getLookAngle());
		effect.setDeltaMovement(Vec3.ZERO);
		effect.hurtMarked = true;
		if ((effect.tickCount & 3) == 0) {
			level.sendParticles(PALE_LIGHT, position.x, position.y, position.z, 2, 0.22, 0.22, 0.22, 0.02);
		}
	}

	/**
	 * Rebuilds seven strand curves each tick from the fixed origin and stored direction. It hits
	 * living targets whose inflated hitbox is crossed by any segment, each at most once per whip.
	 * The whip lives 22 ticks, and both discard paths clear its hit set and block budget.
	 */
	private static void tickBrightJudgmentWhip(ServerLevel level, LightSwordOfJudgementEntity effect,
			CompoundTag data) {
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		if (age > BRIGHT_JUDGMENT_WHIP_TICKS) {
			discardBrightJudgmentWhip(effect);
			return;
		}
		Entity ownerEntity = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		if (!(ownerEntity instanceof LivingEntity caster) || !caster.isAlive()) {
			discardBrightJudgmentWhip(effect);
			return;
		}
		Vec3 direction = storedDirection(data);
		Vec3 origin = effect.position();
		setRotation(effect, direction);
		effect.setDeltaMovement(Vec3.ZERO);
		effect.hurtMarked = true;
		double fullLength = brightJudgmentWhipLength(effect);
		// Smoothstep growth so the whip lashes out over the first few ticks.
		double growthProgress = Mth.clamp(age / 3.6, 0.0, 1.0);
		// Progress age / 3.6 gives growth of about 0.19, 0.58 and 0.93 for ages 1 to 3 and the
		// full length from age 4. With 34 blocks the whip therefore reaches about 6.4, 19.8 and
		// 31.5 blocks, then 34.
		double growth = growthProgress * growthProgress * (3.0 - 2.0 * growthProgress);
		double length = fullLength * growth;
		// The phase, age × 0.40, shifts the waves along the strands each tick, so the curves keep
		// moving after full length is reached.
		Vec3[][] curves = brightJudgmentWhipCurves(origin, direction, length, age * 0.40);
		Set<UUID> hitEntities = BRIGHT_JUDGMENT_WHIP_HITS.computeIfAbsent(effect.getUUID(), ignored -> new HashSet<>());
		// The search box spans the origin to the straight tip and is inflated 7 blocks to take in
		// the strands' sideways and vertical swing.
		AABB searchArea = new AABB(origin, origin.add(direction.scale(length))).inflate(7.0);
		List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, searchArea,
				target -> target.isAlive() && target != caster
						&& !hitEntities.contains(target.getUUID())
						&& (!(caster instanceof PatryEntity patry) || patry.canSpellHit(target))
						&& CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID()));
		for (LivingEntity target : candidates) {
			WhipSegmentHit hit = findBrightJudgmentWhipHit(target, curves);
			if (hit == null)
				continue;
			hitEntities.add(target.getUUID());
			damageBrightJudgmentWhipTarget(effect, level, caster, target, hit,
					BRIGHT_JUDGMENT_WHIP_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY)));
		}
		// Terrain is cut only from age 4, once the whip is at full length, and only for player
		// casters.
		if (age >= 4 && caster instanceof ServerPlayer player) {
			cutBrightJudgmentWhipTerrain(level, player, effect, curves);
		}
		// Every fourth tick, one particle appears at the tip of strands 0, 2, 4 and 6.
		if ((age & 3) == 0) {
			for (int strand = 0; strand < BRIGHT_JUDGMENT_WHIP_STRANDS; strand += 2) {
				Vec3 tip = curves[strand][BRIGHT_JUDGMENT_WHIP_SEGMENTS];
				level.sendParticles(PALE_LIGHT, tip.x, tip.y, tip.z, 1,
						0.08, 0.08, 0.08, 0.015);
			}
		}
	}

	/**
	 * Builds 7 strands of 25 points each, with point 0 at the origin. Along each strand z runs
	 * from 0 to length. x is a sine whose amplitude grows from 0.65 to 4.45 with t, plus a
	 * sideways drift. y is a cosine growing from 0.45 to 2.95, plus an arch sin(πt) that peaks
	 * mid-strand. The drift factor alternates side: +0.82, −0.99, +1.16, −1.33, repeating from
	 * strand 4.
	 */
	private static Vec3[][] brightJudgmentWhipCurves(Vec3 origin, Vec3 direction, double length, double phase) {
		Basis axes = basis(direction);
		Vec3[][] curves = new Vec3[BRIGHT_JUDGMENT_WHIP_STRANDS][BRIGHT_JUDGMENT_WHIP_SEGMENTS + 1];
		for (int strand = 0; strand < BRIGHT_JUDGMENT_WHIP_STRANDS; strand++) {
			double alternatingSide = (strand & 1) == 0 ? 1.0 : -1.0;
			alternatingSide *= 0.82 + (strand % 4) * 0.17;
			curves[strand][0] = origin;
			for (int segment = 1; segment <= BRIGHT_JUDGMENT_WHIP_SEGMENTS; segment++) {
				double t = segment / (double) BRIGHT_JUDGMENT_WHIP_SEGMENTS;
				double z = t * length;
				double x = Math.sin(t * Mth.TWO_PI * (1.35 + strand * 0.11) + phase + strand * 0.91)
						* (0.65 + 3.8 * t) + alternatingSide * t;
				double y = Math.cos(t * Mth.TWO_PI * (1.75 + strand * 0.08) - phase * 0.8 + strand * 0.67)
						* (0.45 + 2.5 * t) + Math.sin(Math.PI * t) * (0.5 + (strand % 3) * 0.35);
				curves[strand][segment] = origin.add(direction.scale(z))
						.add(axes.right().scale(x))
						.add(axes.up().scale(y));
			}
		}
		return curves;
	}

	/**
	 * Scans strand by strand and returns the entry point on the first segment that passes through
	 * the target's box inflated by 0.28, together with that segment's unit direction; returns null
	 * when no segment touches it.
	 */
	private static WhipSegmentHit findBrightJudgmentWhipHit(LivingEntity target, Vec3[][] curves) {
		AABB hitbox = target.getBoundingBox().inflate(0.28);
		for (Vec3[] curve : curves) {
			for (int segment = 0; segment < BRIGHT_JUDGMENT_WHIP_SEGMENTS; segment++) {
				Vec3 start = curve[segment];
				Vec3 end = curve[segment + 1];
				Optional<Vec3> clipped = hitbox.clip(start, end);
				if (clipped.isPresent())
					return new WhipSegmentHit(clipped.get(),
							normalized(end.subtract(start), new Vec3(0.0, 0.0, 1.0)));
			}
		}
		return null;
	}

	/**
	 * Damages through CloverWindLightDamage.hit, using player attack damage for players and
	 * indirect magic otherwise. The XP is the drop in health plus absorption: 20 health and 4
	 * absorption falling to 14 and 0 gives 10.
	 */
	private static void damageBrightJudgmentWhipTarget(Entity effect, ServerLevel level, LivingEntity caster,
			LivingEntity target, WhipSegmentHit hit, float damage) {
		float before = target.getHealth() + target.getAbsorptionAmount();
		boolean landed = CloverWindLightDamage.hit(effect, target,
				caster instanceof ServerPlayer player ? level.damageSources().playerAttack(player)
						: level.damageSources().indirectMagic(caster, caster), damage);
		if (landed && caster instanceof ServerPlayer player) {
			float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
			CloverSpellProgressionData.addDamageXp(player, "Bright Judgment Whip", dealt);
		}
		Vec3 center = target.getBoundingBox().getCenter();
		CloverSharedCast.particles(caster, level, PALE_LIGHT, center.x, center.y, center.z, 9,
				target.getBbWidth() * 0.35 + 0.12, target.getBbHeight() * 0.28 + 0.12,
				target.getBbWidth() * 0.35 + 0.12, 0.08);
		CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, center.x, center.y, center.z, 4,
				0.18, 0.18, 0.18, 0.04);
	}

	/**
	 * With mobGriefing on, destroys blocks along all strands until the whip's budget of 36 for its
	 * whole life is spent. Points are sampled every 0.45 blocks or less along each segment, and
	 * each block position is tried once per tick. Air, fire, block entities, unbreakable blocks,
	 * blocks harder than 5 and protected arena blocks are skipped. The budget drops only when
	 * CloverSpellTerrain.destroy reports success.
	 */
	private static void cutBrightJudgmentWhipTerrain(ServerLevel level, ServerPlayer caster,
			LightSwordOfJudgementEntity effect, Vec3[][] curves) {
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))
			return;
		int remaining = BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGETS.getOrDefault(effect.getUUID(),
				BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGET);
		if (remaining <= 0)
			return;
		Set<Long> sampledThisTick = new HashSet<>();
		// Visit segments in a scrambled order so the block budget is spread along the whip.
		for (int visit = 0; visit < BRIGHT_JUDGMENT_WHIP_SEGMENTS && remaining > 0; visit++) {
			// Since 11 and 24 share no factor, visit × 11 + 23 mod 24 visits every segment exactly
			// once, in the order 23, 10, 21, 8, 19 and so on. A budget spent early is therefore
			// not all used near the origin.
			int segment = Math.floorMod(visit * 11 + BRIGHT_JUDGMENT_WHIP_SEGMENTS - 1,
					BRIGHT_JUDGMENT_WHIP_SEGMENTS);
			for (int strand = 0; strand < BRIGHT_JUDGMENT_WHIP_STRANDS && remaining > 0; strand++) {
				Vec3 start = curves[strand][segment];
				Vec3 end = curves[strand][segment + 1];
				double distance = start.distanceTo(end);
				int samples = Math.max(1, Mth.ceil(distance / 0.45));
				for (int sample = 0; sample <= samples && remaining > 0; sample++) {
					Vec3 point = start.lerp(end, sample / (double) samples);
					BlockPos pos = BlockPos.containing(point);
					if (!sampledThisTick.add(pos.asLong()) || !level.isInWorldBounds(pos)
							|| !level.hasChunkAt(pos))
						continue;
					BlockState state = level.getBlockState(pos);
					if (state.isAir() || state.is(BlockTags.FIRE) || level.getBlockEntity(pos) != null)
						continue;
					float hardness = state.getDestroySpeed(level, pos);
					if (hardness < 0.0F || hardness > 5.0F
							|| CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos))
						continue;
					if (CloverSpellTerrain.destroy(level, pos, false, caster))
						remaining--;
				}
			}
		}
		BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGETS.put(effect.getUUID(), remaining);
	}

	/**
	 * Hovers above its target for 44 ticks, then drops straight onto it over 4 ticks and strikes
	 * at age 48. The target's position is read again every tick, so the arrow follows a moving
	 * target. The arrow is discarded if the owner is missing, if the target id no longer resolves
	 * to a live entity, or if the cocoon check rejects the target.
	 */
	private static void tickJudgmentArrow(ServerLevel level, LightSwordOfJudgementEntity arrow, CompoundTag data) {
		int age = data.getInt(AGE_KEY) + 1;
		data.putInt(AGE_KEY, age);
		if (age > JUDGMENT_ARROW_MAX_TICKS) {
			arrow.discard();
			return;
		}
		Entity ownerEntity = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
		if (!(ownerEntity instanceof LivingEntity caster)) {
			arrow.discard();
			return;
		}
		Entity targetEntity = level.getEntity(data.getInt(TARGET_ID_KEY));
		if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()
				|| !CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID())) {
			arrow.discard();
			return;
		}
		// Bob of ±0.08 blocks; adding the entity id to the age staggers the phase between arrows.
		double hoverBob = Math.sin((age + arrow.getId()) * 0.18) * 0.08;
		Vec3 overhead = target.position().add(0.0, target.getBbHeight() + 7.5 + hoverBob, 0.0);
		Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
		Vec3 direction = new Vec3(0.0, -1.0, 0.0);
		if (age <= JUDGMENT_ARROW_HOVER_TICKS) {
			arrow.setPos(overhead.x, overhead.y, overhead.z);
			setRotation(arrow, direction);
			arrow.setDeltaMovement(Vec3.ZERO);
			arrow.hurtMarked = true;
			if ((age & 3) == 0)
				level.sendParticles(GOLD_LIGHT, overhead.x, overhead.y, overhead.z, 2, 0.08, 0.08, 0.08, 0.02);
			return;
		}
		int descentAge = age - JUDGMENT_ARROW_HOVER_TICKS;
		// Smoothstep over the 4 descent ticks, so ages 45 to 48 put the arrow 0.16, 0.5, 0.84 and
		// 1.0 of the way down.
		double progress = Mth.clamp(descentAge / (double) JUDGMENT_ARROW_DESCENT_TICKS, 0.0, 1.0);
		progress = progress * progress * (3.0 - 2.0 * progress);
		Vec3 position = overhead.lerp(impact, progress);
		arrow.setPos(position.x, position.y, position.z);
		setRotation(arrow, direction);
		arrow.setDeltaMovement(Vec3.ZERO);
		arrow.hurtMarked = true;
		level.sendParticles(GOLD_LIGHT, position.x, position.y, position.z, 2, 0.05, 0.05, 0.05, 0.025);
		// Only the final descent tick strikes; the earlier ones just move the arrow.
		if (descentAge < JUDGMENT_ARROW_DESCENT_TICKS)
			return;
		// Cover is resolved before damage, and hard cover consumes the arrow without hurting the
		// target.
		if (resolveJudgmentArrowCover(level, caster, target, overhead, impact)) {
			arrow.discard();
			return;
		}
		float before = target.getHealth() + target.getAbsorptionAmount();
		// Base 65 times the stored multiplier. For non-players the indirect magic source names the
		// arrow as the direct source and the caster as the cause.
		float damage = JUDGMENT_ARROW_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY));
		boolean landed = CloverWindLightDamage.hit(arrow, target,
				caster instanceof ServerPlayer player ? level.damageSources().playerAttack(player)
						: level.damageSources().indirectMagic(arrow, caster), damage);
		if (landed && caster instanceof ServerPlayer player) {
			float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
			CloverSpellProgressionData.addDamageXp(player, "Arrows of Judgment", dealt);
		}
		judgmentArrowImpact(level, impact);
		arrow.discard();
	}

	/**
	 * Creates one beam with the marker "marker|index|hundredths". For players the mana zone
	 * placement may replace the origin and direction, after the caller has already measured the
	 * length. Returns whether the level accepted the entity; the callers count these.
	 */
	private static boolean spawnHeavenFlashBeam(ServerLevel level, LivingEntity caster, Vec3 origin,
			Vec3 direction, double length, int index, float damageMultiplier, UUID castGroup) {
		if (caster instanceof ServerPlayer player) {
			CloverManaZoneProjectilePlacement zone = CloverZoneCasting.placement(player,
					0.40 * new CloverRuneSpell(player).scale());
			origin = zone.originOr(origin);
			direction = zone.directionOr(direction);
		}
		LightSwordOfJudgementEntity effect = createEffect(level,
				HEAVEN_FLASH_MARKER + "|" + index + "|" + Mth.floor(length * 100.0));
		if (effect == null)
			return false;
		CompoundTag data = effect.getPersistentData();
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putUUID(CAST_GROUP_KEY, castGroup);
		data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
		CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
		data.putInt(AGE_KEY, 0);
		putDirection(data, direction);
		effect.moveTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
		setRotation(effect, direction);
		return level.addFreshEntity(effect);
	}

	/**
	 * Picks the living entity whose box center lies nearest to the segment from origin to the
	 * unassisted end, within 7 blocks of it. Other light effects and dispellable magic are
	 * excluded, and with requireUnclaimed set so are targets claimed by earlier beams. Returns
	 * null when none qualify.
	 */
	private static LivingEntity heavenFlashAimTarget(ServerLevel level, ServerPlayer caster, Vec3 origin,
			Vec3 unassistedEnd, Set<UUID> claimedTargets, boolean requireUnclaimed) {
		AABB area = new AABB(origin, unassistedEnd).inflate(HEAVEN_FLASH_HOMING_RANGE);
		return level.getEntitiesOfClass(LivingEntity.class, area,
						target -> target != caster && target.isAlive()
								&& !(target instanceof LightSwordOfJudgementEntity)
								&& !CloverBlackMeteoriteServerHandler.isDispellableMagic(target)
								&& distanceToSegmentSqr(target.getBoundingBox().getCenter(), origin, unassistedEnd)
										<= HEAVEN_FLASH_HOMING_RANGE * HEAVEN_FLASH_HOMING_RANGE
								&& (!requireUnclaimed || !claimedTargets.contains(target.getUUID()))
								&& CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID()))
				.stream()
				.min((first, second) -> Double.compare(
						distanceToSegmentSqr(first.getBoundingBox().getCenter(), origin, unassistedEnd),
						distanceToSegmentSqr(second.getBoundingBox().getCenter(), origin, unassistedEnd)))
				.orElse(null);
	}

	// Returns true when hard stone cover shields the target; softer blocks on the path are broken.
	private static boolean resolveJudgmentArrowCover(ServerLevel level, LivingEntity caster, LivingEntity target,
			Vec3 overhead, Vec3 impact) {
		// Cover counts only when flightCollision reports a block between the hover point and the
		// impact point; without one the arrow strikes.
		BlockHitResult coverHit = CloverSpellTerrain.flightCollision(level, new ClipContext(overhead, impact,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
		if (coverHit.getType() != HitResult.Type.BLOCK)
			return false;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// Samples the path from top to bottom at three points per block, with at least one step; a
		// 9.3 block drop gives 28 steps.
		int steps = Math.max(1, Mth.ceil(overhead.distanceTo(impact) * 3.0));
		for (int step = 0; step <= steps; step++) {
			Vec3 point = overhead.lerp(impact, step / (double) steps);
			cursor.set(Mth.floor(point.x), Mth.floor(point.y), Mth.floor(point.z));
			BlockState state = level.getBlockState(cursor);
			if (state.isAir())
				continue;
			float hardness = state.getDestroySpeed(level, cursor);
			// The first pickaxe-mineable block with hardness 1.25 or more stops the arrow. Softer
			// blocks above it have already been passed to the breaking branch below.
			if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) && hardness >= 1.25F) {
				Vec3 shield = Vec3.atCenterOf(cursor);
				CloverSharedCast.particles(caster, level, GOLD_LIGHT, shield.x, shield.y, shield.z,
						12, 0.28, 0.18, 0.28, 0.05);
				level.playSound(null, cursor, SoundEvents.SHIELD_BLOCK, SoundSource.BLOCKS, 1.15F, 1.45F);
				return true;
			}
			// Other non-air blocks on the path are broken as the arrow passes when mobGriefing is
			// on, except unbreakable blocks, block entities and protected arena blocks.
			if (hardness >= 0.0F && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
					&& !CloverEntranceExamServerHandler.isProtectedArenaBlock(level, cursor))
				CloverSpellTerrain.destroy(level, cursor, false, caster);
		}
		return false;
	}

	/**
	 * Puts the target's numeric id into both the marker and TARGET_ID_KEY and places the ray at
	 * mid-height; the healing branch of onEntityTick then moves it with the target.
	 */
	private static void spawnHealingRay(ServerLevel level, LivingEntity target) {
		LightSwordOfJudgementEntity effect = createEffect(level, HEALING_RAY_MARKER + "|" + target.getId());
		if (effect == null)
			return;
		effect.getPersistentData().putInt(TARGET_ID_KEY, target.getId());
		effect.moveTo(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 0.0F, 0.0F);
		level.addFreshEntity(effect);
	}

	/**
	 * The arrow marker carries no arguments, so everything the tick needs lives in persistent
	 * data. A null target stores -1. The direction falls back to straight down when origin and
	 * destination coincide.
	 */
	private static void spawnJudgmentArrow(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 destination,
			LivingEntity target, float damageMultiplier, int index) {
		LightSwordOfJudgementEntity arrow = createEffect(level, JUDGMENT_ARROW_MARKER);
		if (arrow == null)
			return;
		Vec3 direction = normalized(destination.subtract(origin), new Vec3(0.0, -1.0, 0.0));
		CompoundTag data = arrow.getPersistentData();
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putInt(TARGET_ID_KEY, target == null ? -1 : target.getId());
		data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
		CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
		data.putInt(AGE_KEY, 0);
		putDirection(data, direction);
		arrow.moveTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
		setRotation(arrow, direction);
		arrow.setDeltaMovement(Vec3.ZERO);
		level.addFreshEntity(arrow);
	}

	/**
	 * Discards each charge or ready marker within 96 blocks of the caster whose stored owner is
	 * this caster, then disarms the caster's whip.
	 */
	private static void cancelChargeMarkers(LivingEntity caster) {
		ServerLevel level = (ServerLevel) caster.level();
		AABB area = caster.getBoundingBox().inflate(96.0);
		for (LightSwordOfJudgementEntity effect : level.getEntitiesOfClass(LightSwordOfJudgementEntity.class, area,
				entity -> (isLightShaftCharge(entity) || isJudgmentArrowsCharge(entity)
						|| isBrightJudgmentWhipCharge(entity) || isBrightJudgmentWhipReady(entity))
						&& entity.getPersistentData().hasUUID(OWNER_KEY)
						&& caster.getUUID().equals(entity.getPersistentData().getUUID(OWNER_KEY))))
			effect.discard();
		ARMED_BRIGHT_JUDGMENT_WHIPS.remove(caster.getUUID());
	}

	/**
	 * A point 1.3 blocks ahead of the eyes along the look and 0.28 lower; both the charge marker
	 * and a shaft fired without zone placement start here.
	 */
	private static Vec3 lightShaftChargePosition(LivingEntity caster) {
		Vec3 forward = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		return caster.getEyePosition().add(forward.scale(1.30)).add(0.0, -0.28, 0.0);
	}

	/**
	 * A point 1.05 blocks ahead of the eyes and 0.32 along the look-relative down axis, so it
	 * stays under the line of sight when looking up or down.
	 */
	private static Vec3 brightJudgmentWhipFrontPosition(LivingEntity caster) {
		Vec3 forward = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		Basis axes = basis(forward);
		return caster.getEyePosition().add(forward.scale(1.05)).add(axes.up().scale(-0.32));
	}

	/**
	 * Spawns the whip at its full 34 block length, encoded as "|3400". balance is the snapshot
	 * captured when arming, and NPC casts pass null, which skips it. The hit set, the 36 block
	 * budget and the cast effects follow only after the level accepts the entity.
	 */
	private static void spawnBrightJudgmentWhip(ServerLevel level, LivingEntity caster, Vec3 origin,
			Vec3 direction, float damageMultiplier, CloverWindLightDamage.Snapshot balance) {
		LightSwordOfJudgementEntity effect = createEffect(level,
				BRIGHT_JUDGMENT_WHIP_MARKER + "|" + Mth.floor(BRIGHT_JUDGMENT_WHIP_RANGE * 100.0));
		if (effect == null)
			return;
		CompoundTag data = effect.getPersistentData();
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
		if (balance != null)
			balance.write(data, damageMultiplier);
		data.putInt(AGE_KEY, 0);
		putDirection(data, direction);
		effect.moveTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
		setRotation(effect, direction);
		if (!level.addFreshEntity(effect))
			return;
		BRIGHT_JUDGMENT_WHIP_HITS.put(effect.getUUID(), new HashSet<>());
		BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGETS.put(effect.getUUID(), BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGET);
		CloverSharedCast.particles(caster, level, PALE_LIGHT, origin.x, origin.y, origin.z, 28,
				0.45, 0.45, 0.45, 0.12);
		CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, origin.x, origin.y, origin.z, 12,
				0.32, 0.32, 0.32, 0.08);
		level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.75F, 1.42F);
		CloverMagicServerHandler.sendSpellScreenShake(level, origin, 58.0F, 10, 0.52F, 0);
	}

	/**
	 * Disarms the player and removes their ready markers; triggerBrightJudgmentWhip calls this
	 * when it finds the arm expired.
	 */
	private static void cancelReadyWhip(ServerPlayer caster) {
		if (caster == null)
			return;
		ARMED_BRIGHT_JUDGMENT_WHIPS.remove(caster.getUUID());
		discardOwnedReadyWhips(caster);
	}

	/**
	 * The same 96 block owner search as cancelChargeMarkers, restricted to ready markers.
	 */
	private static void discardOwnedReadyWhips(ServerPlayer caster) {
		ServerLevel level = caster.serverLevel();
		for (LightSwordOfJudgementEntity effect : level.getEntitiesOfClass(LightSwordOfJudgementEntity.class,
				caster.getBoundingBox().inflate(96.0),
				entity -> isBrightJudgmentWhipReady(entity)
						&& entity.getPersistentData().hasUUID(OWNER_KEY)
						&& caster.getUUID().equals(entity.getPersistentData().getUUID(OWNER_KEY))))
			effect.discard();
	}

	/**
	 * The effects always play. With mobGriefing on, it also breaks a ball of radius 3 centered 1.1
	 * blocks past the impact along the shaft. The ball holds 123 positions (x² + y² + z² ≤ 9), and
	 * breaking stops after 96 successes. Block entities, unbreakable blocks, blocks harder than 8
	 * and protected arena blocks are kept.
	 */
	private static void lightShaftImpact(ServerLevel level, LivingEntity caster, Vec3 impact, Vec3 direction) {
		CloverSharedCast.particles(caster, level, PALE_LIGHT, impact.x, impact.y, impact.z,
				120, 2.8, 2.8, 2.8, 0.20);
		CloverSharedCast.particles(caster, level, ParticleTypes.END_ROD, impact.x, impact.y, impact.z,
				52, 2.1, 2.1, 2.1, 0.15);
		level.playSound(null, BlockPos.containing(impact), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.4F, 1.25F);
		CloverMagicServerHandler.sendSpellScreenShake(level, impact, 96.0F, 18, 1.0F, 0);
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))
			return;
		BlockPos center = BlockPos.containing(impact.add(direction.scale(1.1)));
		int broken = 0;
		for (int y = -3; y <= 3 && broken < 96; y++) {
			for (int x = -3; x <= 3 && broken < 96; x++) {
				for (int z = -3; z <= 3 && broken < 96; z++) {
					if (x * x + y * y + z * z > 9)
						continue;
					BlockPos pos = center.offset(x, y, z);
					if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos)
							|| level.getBlockEntity(pos) != null)
						continue;
					BlockState state = level.getBlockState(pos);
					if (state.isAir() || state.is(BlockTags.FIRE))
						continue;
					float hardness = state.getDestroySpeed(level, pos);
					if (hardness < 0.0F || hardness > 8.0F
							|| CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos))
						continue;
					if (CloverSpellTerrain.destroy(level, pos, false, caster))
						broken++;
				}
			}
		}
	}

	/**
	 * Breaks every block whose center lies within radius of the segment, scanning the segment's
	 * bounding box inflated by the radius. There is no budget and no hardness ceiling; only air,
	 * fire, block entities, unbreakable and protected arena blocks are skipped. For a 3.4 block
	 * piece along x with radius 2.35, the scan box is about 8.1 by 4.7 by 4.7 blocks.
	 */
	private static void breakLightShaftPath(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, double radius) {
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))
			return;
		AABB bounds = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius);
		BlockPos min = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
		BlockPos max = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
		double radiusSqr = radius * radius;
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos))
				continue;
			Vec3 center = Vec3.atCenterOf(pos);
			if (distanceToSegmentSqr(center, start, end) > radiusSqr)
				continue;
			BlockState state = level.getBlockState(pos);
			if (!state.isAir() && !state.is(BlockTags.FIRE) && level.getBlockEntity(pos) == null
					&& !(state.getDestroySpeed(level, pos) < 0.0F)
					&& !CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos))
				CloverSpellTerrain.destroy(level, pos, false, caster);
		}
	}

	/**
	 * CLEANED_UP_KEY makes this run once per beam, since both the uninitialized-tick path and
	 * onEntityLeave can reach it. When this was the last beam, or when no count is recorded, both
	 * the count and the shared hit set are removed.
	 */
	private static void cleanupHeavenSplittingFlash(LightSwordOfJudgementEntity effect) {
		if (effect == null || !isHeavenSplittingFlash(effect))
			return;
		CompoundTag data = effect.getPersistentData();
		if (data.getBoolean(CLEANED_UP_KEY))
			return;
		data.putBoolean(CLEANED_UP_KEY, true);
		UUID castGroup = data.hasUUID(CAST_GROUP_KEY) ? data.getUUID(CAST_GROUP_KEY) : effect.getUUID();
		// The shared hit set is released once the last beam of the cast group is gone.
		Integer remaining = HEAVEN_FLASH_MARKER_COUNTS.get(castGroup);
		if (remaining != null && remaining > 1)
			HEAVEN_FLASH_MARKER_COUNTS.put(castGroup, remaining - 1);
		else {
			HEAVEN_FLASH_MARKER_COUNTS.remove(castGroup);
			HEAVEN_FLASH_HITS.remove(castGroup);
		}
	}

	/**
	 * Releases the whip's hit set and budget before discarding; onEntityLeave repeats the removal
	 * harmlessly.
	 */
	private static void discardBrightJudgmentWhip(LightSwordOfJudgementEntity effect) {
		cleanupBrightJudgmentWhip(effect);
		effect.discard();
	}

	/**
	 * Touches only entries keyed by this entity's UUID, so calling it for other kinds changes
	 * nothing.
	 */
	private static void cleanupBrightJudgmentWhip(LightSwordOfJudgementEntity effect) {
		if (effect == null) return;
		UUID id = effect.getUUID();
		BRIGHT_JUDGMENT_WHIP_HITS.remove(id);
		BRIGHT_JUDGMENT_WHIP_BLOCK_BUDGETS.remove(id);
	}

	/**
	 * Disarms the owner of a ready marker; for other kinds nothing happens.
	 */
	private static void cleanupBrightJudgmentWhipReady(LightSwordOfJudgementEntity effect) {
		if (effect == null || !isBrightJudgmentWhipReady(effect))
			return;
		CompoundTag data = effect.getPersistentData();
		if (data.hasUUID(OWNER_KEY))
			ARMED_BRIGHT_JUDGMENT_WHIPS.remove(data.getUUID(OWNER_KEY));
	}

	/**
	 * Aims at the point PatryEntity predicts for the target.
	 */
	public static void castPatryFlash(PatryEntity caster, LivingEntity target, float power) {
		castNpcFlash(caster, caster.predictedAim(target), power);
	}

	/**
	 * NPC version of the flash: six beams from a 1.6 by 1.2 ellipse around the eyes, all aimed
	 * straight at the given point and clipped by blocks, with no homing or claiming. If a start
	 * meets its clipped end, normalize gives a zero vector, which storedDirection later reads as
	 * straight down. Only a nonzero spawn count is recorded; the group's hit set is created by the
	 * first beam tick.
	 */
	public static void castNpcFlash(net.minecraft.world.entity.LivingEntity caster, Vec3 aim,
			float power) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 forward = caster.getLookAngle();
		Basis axes = basis(forward);
		UUID group = UUID.randomUUID();
		int count = 0;
		for (int i = 0; i < HEAVEN_FLASH_BEAMS; i++) {
			double angle = i * Mth.TWO_PI / HEAVEN_FLASH_BEAMS;
			Vec3 start = caster.getEyePosition().add(axes.right().scale(Math.cos(angle) * 1.6))
					.add(axes.up().scale(Math.sin(angle) * 1.2));
			Vec3 end = clippedEnd(level, caster, start, aim);
			if (spawnHeavenFlashBeam(level, caster, start, end.subtract(start).normalize(),
					start.distanceTo(end), i, power, group))
				count++;
		}
		if (count > 0) HEAVEN_FLASH_MARKER_COUNTS.put(group, count);
		level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
				SoundSource.HOSTILE, 1.1F, 1.7F);
	}

	public static void castPatryWhip(PatryEntity caster, LivingEntity target) {
		castNpcWhip(caster, caster.predictedAim(target));
	}

	/**
	 * Fires a whip at once with multiplier 1.0 and no armed state, aimed from the whip front
	 * toward the given point.
	 */
	public static void castNpcWhip(net.minecraft.world.entity.LivingEntity caster, Vec3 aim) {
		Vec3 origin = brightJudgmentWhipFrontPosition(caster);
		spawnBrightJudgmentWhip((ServerLevel) caster.level(), caster, origin, aim.subtract(origin).normalize(),
				1.0F, null);
	}

	/**
	 * A flat 30 point heal plus the following ray, with no regeneration and no level or output
	 * scaling.
	 */
	public static void healPatry(net.minecraft.world.entity.LivingEntity caster) {
		caster.heal(30.0F);
		spawnHealingRay((ServerLevel) caster.level(), caster);
		caster.level().playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE,
				SoundSource.HOSTILE, 1.0F, 1.8F);
	}

	// The spell kind and its parameters are stored in the custom name as "marker|arg|arg".
	private static LightSwordOfJudgementEntity createEffect(ServerLevel level, String marker) {
		// Returns null when the entity type yields no entity, and every caller checks for that.
		// The entity is named and configured but not added; callers position it and call
		// addFreshEntity themselves.
		LightSwordOfJudgementEntity effect = IxnetixModEntities.LIGHT_SWORD_OF_JUDGEMENT.get().create(level);
		if (effect == null)
			return null;
		effect.setCustomName(Component.literal(marker));
		effect.setCustomNameVisible(false);
		effect.getPersistentData().putBoolean(INITIALIZED_KEY, true);
		configure(effect);
		return effect;
	}

	/**
	 * Makes the effect a passive, immovable, invulnerable marker and shrinks its bounding box to
	 * the single point at its position. onEntityTick reapplies it every tick, because setPos
	 * rebuilds the box from the entity's dimensions.
	 */
	private static void configure(LightSwordOfJudgementEntity effect) {
		effect.setNoAi(true);
		effect.setNoGravity(true);
		effect.setInvulnerable(true);
		effect.setSilent(true);
		effect.setPersistenceRequired();
		effect.noPhysics = true;
		effect.fallDistance = 0.0F;
		effect.setBoundingBox(new AABB(effect.getX(), effect.getY(), effect.getZ(),
				effect.getX(), effect.getY(), effect.getZ()));
	}

	/**
	 * Per-player armed whip: floored multiplier, the absolute game time after which it expires,
	 * the earliest game time for the next trigger, and the damage snapshot captured at arming.
	 */
	private record ArmedBrightJudgmentWhip(float damageMultiplier, long expiresAt, long nextTriggerAt,
			CloverWindLightDamage.Snapshot balance) {
	}

	/**
	 * Heaven flash overload: the spell name is both the XP key and the switch for per-hit flash
	 * particles.
	 */
	private static void damageAlongBeam(Entity effect, ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
			double radius, float damage, Set<UUID> damaged) {
		damageAlongBeam(effect, level, caster, start, end, radius, damage, damaged, "Heaven-Splitting Flash");
	}

	/**
	 * Non-reflected overload.
	 */
	private static void damageAlongBeam(Entity effect, ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
			double radius, float damage, Set<UUID> damaged, String spellName) {
		damageAlongBeam(effect, level, caster, start, end, radius, damage, damaged, spellName, false);
	}

	/**
	 * Hits each eligible living entity whose box, inflated by radius, contains the start point or
	 * is crossed by the segment. The broad search box spans the segment plus radius. Each hit UUID
	 * enters the caller's set before damage, so no entity is hit twice through the same set. For a
	 * reflected beam, entities friendly to the new owner are skipped. Unless CloverWindLightDamage
	 * has marked the effect, reflected damage goes through CloverFullReflection.preservedHurt as
	 * indirect magic.
	 */
	private static void damageAlongBeam(Entity effect, ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
			double radius, float damage, Set<UUID> damaged, String spellName, boolean reflected) {
		AABB area = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
				target -> target.isAlive() && target != caster
						&& (!(caster instanceof PatryEntity patry) || patry.canSpellHit(target))
						&& !damaged.contains(target.getUUID())
						&& (!reflected || !CloverBlackCrescentHandler.friendly(caster, target))
						&& CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID()))) {
			AABB near = target.getBoundingBox().inflate(radius);
			if (!near.contains(start) && near.clip(start, end).isEmpty())
				continue;
			damaged.add(target.getUUID());
			if ("Heaven-Splitting Flash".equals(spellName))
				heavenFlashImpact(level, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), false);
			float before = target.getHealth() + target.getAbsorptionAmount();
			boolean landed = reflected && !CloverWindLightDamage.marked(effect)
					? CloverFullReflection.preservedHurt(
							target, level.damageSources().indirectMagic(caster, caster), damage)
					: CloverWindLightDamage.hit(effect, target,
					caster instanceof ServerPlayer player ? level.damageSources().playerAttack(player)
							: level.damageSources().indirectMagic(caster, caster), damage);
			// XP counts only the actual drop in health plus absorption, so blocked or overkill
			// damage adds nothing beyond what was lost.
			if (landed && caster instanceof ServerPlayer player) {
				float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
				CloverSpellProgressionData.addDamageXp(player, spellName, dealt);
			}
		}
	}

	/**
	 * Block impacts are denser: 17 pale and 7 end-rod particles with spread 0.34, against 12 and 5
	 * with spread 0.26 on entity hits.
	 */
	private static void heavenFlashImpact(ServerLevel level, Vec3 position, boolean blockImpact) {
		int paleCount = blockImpact ? 17 : 12;
		int endRodCount = blockImpact ? 7 : 5;
		double spread = blockImpact ? 0.34 : 0.26;
		level.sendParticles(PALE_LIGHT, position.x, position.y, position.z,
				paleCount, spread, spread, spread, 0.105);
		level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z,
				endRodCount, spread * 0.72, spread * 0.72, spread * 0.72, 0.075);
	}

	private static void judgmentArrowImpact(ServerLevel level, Vec3 position) {
		level.sendParticles(PALE_LIGHT, position.x, position.y, position.z, 9, 0.20, 0.20, 0.20, 0.060);
		level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 3, 0.14, 0.14, 0.14, 0.040);
	}

	/**
	 * Traces up to 28 blocks to the first block or the range limit. It then takes the first live,
	 * non-spectator living entity along eye to end, inside a box swept along the look and inflated
	 * 1.25. With none, the caster heals itself.
	 */
	private static LivingEntity aimedHealingTarget(ServerPlayer caster) {
		Vec3 eye = caster.getEyePosition();
		HitResult blockHit = CloverSpellRaycast.aim(caster, HEALING_RAY_RANGE);
		Vec3 end = blockHit.getType() == HitResult.Type.MISS
				? eye.add(caster.getLookAngle().scale(HEALING_RAY_RANGE)) : blockHit.getLocation();
		AABB search = caster.getBoundingBox().expandTowards(caster.getLookAngle().scale(HEALING_RAY_RANGE)).inflate(1.25);
		EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(caster.serverLevel(), caster, eye, end, search,
				entity -> entity instanceof LivingEntity living && living.isAlive() && entity != caster && !entity.isSpectator());
		return entityHit != null && entityHit.getEntity() instanceof LivingEntity living ? living : caster;
	}

	/**
	 * Returns the first collider block hit on the line, ignoring fluids, or the intended end
	 * unchanged.
	 */
	private static Vec3 clippedEnd(ServerLevel level, Entity source, Vec3 start, Vec3 intendedEnd) {
		BlockHitResult hit = level.clip(new ClipContext(start, intendedEnd,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : intendedEnd;
	}

	/**
	 * Converts a direction to yaw and pitch in degrees. Yaw is atan2(−x, z), so +Z is 0° and +X is
	 * −90°; pitch is −asin(y), so straight down is 90°. The old rotations get the same values so
	 * clients do not interpolate from the previous angle.
	 */
	private static void setRotation(LightSwordOfJudgementEntity effect, Vec3 direction) {
		Vec3 facing = normalized(direction, new Vec3(0.0, 0.0, 1.0));
		float yaw = (float) (Mth.atan2(-facing.x, facing.z) * Mth.RAD_TO_DEG);
		float pitch = (float) (-Math.asin(Mth.clamp(facing.y, -1.0, 1.0)) * Mth.RAD_TO_DEG);
		effect.setYRot(yaw);
		effect.setXRot(pitch);
		effect.yRotO = yaw;
		effect.xRotO = pitch;
	}

	/**
	 * Stored as given; storedDirection normalizes on read.
	 */
	private static void putDirection(CompoundTag data, Vec3 direction) {
		data.putDouble(DIRECTION_X_KEY, direction.x);
		data.putDouble(DIRECTION_Y_KEY, direction.y);
		data.putDouble(DIRECTION_Z_KEY, direction.z);
	}

	/**
	 * Missing keys read as zero, so an effect without a stored direction points straight down.
	 */
	private static Vec3 storedDirection(CompoundTag data) {
		return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY), data.getDouble(DIRECTION_Y_KEY),
				data.getDouble(DIRECTION_Z_KEY)), new Vec3(0.0, -1.0, 0.0));
	}

	/**
	 * Returns the custom name text, or "" for a null or unnamed entity.
	 */
	private static String marker(LightSwordOfJudgementEntity entity) {
		return entity == null || entity.getCustomName() == null ? "" : entity.getCustomName().getString();
	}

	/**
	 * Right and up axes perpendicular to forward. When forward is near vertical (|y| > 0.94) the
	 * reference becomes +Z, because a cross product with +Y would nearly vanish. For forward (0,
	 * 0, 1), right = (0, 1, 0) × (0, 0, 1) = (1, 0, 0) and up = forward × right = (0, 1, 0).
	 */
	private static Basis basis(Vec3 forward) {
		Vec3 referenceUp = Math.abs(forward.y) > 0.94 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
		Vec3 right = normalized(referenceUp.cross(forward), new Vec3(1.0, 0.0, 0.0));
		Vec3 up = normalized(forward.cross(right), new Vec3(0.0, 1.0, 0.0));
		return new Basis(right, up);
	}

	// Cubic Bezier from start to start + forward * length, bent sideways by the beam's index.
	private static Vec3 heavenFlashCurvePoint(Vec3 start, Vec3 forward, int index, double length, double t) {
		double clampedT = Mth.clamp(t, 0.0, 1.0);
		Basis curveBasis = basis(forward);
		double phase = index * Mth.TWO_PI / HEAVEN_FLASH_BEAMS;
		// The bend is 12% of the length, kept within 1.5..5.5: a 20 block beam bends 2.4, and a 52
		// block one is capped at 5.5. The controls sit at 30% and 69% of the length, offset around
		// the beam by the index phase, the second one 1.72 radians further. At t = 0 and t = 1 the
		// curve still lands exactly on the straight start and end.
		double bend = Mth.clamp(length * 0.12, 1.5, 5.5);
		Vec3 controlOne = start.add(forward.scale(length * 0.30))
				.add(curveBasis.right().scale(Math.cos(phase) * bend))
				.add(curveBasis.up().scale(Math.sin(phase) * bend * 0.74));
		double secondPhase = phase + 1.72;
		Vec3 controlTwo = start.add(forward.scale(length * 0.69))
				.add(curveBasis.right().scale(Math.cos(secondPhase) * bend * 0.62))
				.add(curveBasis.up().scale(Math.sin(secondPhase) * bend * 0.48));
		Vec3 finish = start.add(forward.scale(length));
		double inverse = 1.0 - clampedT;
		return start.scale(inverse * inverse * inverse)
				.add(controlOne.scale(3.0 * inverse * inverse * clampedT))
				.add(controlTwo.scale(3.0 * inverse * clampedT * clampedT))
				.add(finish.scale(clampedT * clampedT * clampedT));
	}

	/**
	 * Uses the fallback when the squared length is under 1e-8, so a near-zero vector is never
	 * normalized.
	 */
	private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
		return vector.lengthSqr() < 1.0E-8 ? fallback.normalize() : vector.normalize();
	}

	/**
	 * Squared distance to the closest point on the segment, with the projection clamped to the
	 * ends; point (0, 1, 5) against segment (0, 0, 0)–(0, 0, 10) gives t = 0.5 and 1. A
	 * zero-length segment uses the distance to start.
	 */
	private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSqr = segment.lengthSqr();
		if (lengthSqr < 1.0E-8)
			return point.distanceToSqr(start);
		double t = Mth.clamp(point.subtract(start).dot(segment) / lengthSqr, 0.0, 1.0);
		return point.distanceToSqr(start.add(segment.scale(t)));
	}

	/**
	 * Two unit axes perpendicular to a forward vector, as built by basis().
	 */
	private record Basis(Vec3 right, Vec3 up) {
	}

	/**
	 * Entry point and unit direction of the whip segment that touched a target.
	 */
	private record WhipSegmentHit(Vec3 point, Vec3 tangent) {
	}
}
