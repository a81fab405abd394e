/*
 * Casts a fire beam spell on the server in two modes: a single heavy burial strike, or an abyss
 * volley of ten punches that alternate arms, held per player and fired one every three ticks from
 * the server tick. cast checks readiness through canUse, then either strikes at once or stores a
 * Volley keyed by the caster's UUID, which tick advances until the last punch lands or the caster
 * can no longer cast, is frozen or is bound. strike builds a capsule from near the eye along the
 * look direction, cut short by blocks, and damages living targets inside it that have line of
 * sight. It then sends a beam payload to nearby players and plays sounds. The volley map is static
 * state shared by all casters and is cleared when the server stops.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverHellfireData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHellfireSpellServerHandler {
	/**
	 * Base damage per hit before the multiplier is applied; only the last punch of an abyss volley
	 * uses the finisher value.
	 */
	public static final float BURIAL_DAMAGE = 140F, ABYSS_DAMAGE = 32F, ABYSS_FINISHER_DAMAGE = 64F;
	public static final int ABYSS_PUNCHES = 10;
	/**
	 * Pending abyss volleys keyed by caster UUID; a second abyss cast by the same player replaces
	 * the stored volley, so it restarts at punch zero.
	 */
	private static final Map<UUID, Volley> VOLLEYS = new HashMap<>();

	private CloverHellfireSpellServerHandler() {
	}

	/**
	 * Checks against the abyss heat requirement, so the volley tick uses this overload.
	 */
	public static boolean canUse(ServerPlayer player, boolean message) {
		return canUse(player, true, message);
	}

	/**
	 * Ready only for a live, non-spectator player whose hellfire state is active and whose heat
	 * meter meets the chosen mode. On failure with message set, the requirement text goes to the
	 * action bar; a null player gets no message.
	 */
	public static boolean canUse(ServerPlayer player, boolean abyss, boolean message) {
		boolean ready = player != null && player.isAlive() && !player.isSpectator()
				&& CloverHellfireData.active(player)
				&& CloverHellfireData.empoweredHeatReady(abyss, CloverHellfireData.meter(player));
		if (!ready && message && player != null)
			player.displayClientMessage(Component.literal(CloverHellfireData.empoweredRequirement(abyss)), true);
		return ready;
	}

	public static void cast(ServerPlayer caster, boolean abyss, float damageMultiplier, float charge) {
		if (!canUse(caster, abyss, true))
			return;
		if (abyss) {
			// Slowness for 42 ticks spans the volley, whose ten punches are spread over 27 ticks.
			caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 42, 2, false, false, true));
			// nextTick is set to the current game time, so the first punch fires on the next
			// server tick pass.
			VOLLEYS.put(caster.getUUID(), new Volley(damageMultiplier, Mth.clamp(charge, 1F, 5F), caster.serverLevel().getGameTime()));
		} else {
			caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 2, false, false, true));
			// Burial fires at once with the current budget rather than one taken from release.
			strike(caster, false, true, false, damageMultiplier, charge,
					CloverSpellBudget.current());
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Returning true from the predicate drops the volley from the map.
		VOLLEYS.entrySet().removeIf(entry -> {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			Volley volley = entry.getValue();
			// A logged-out player comes back as null; canUse then returns false, so the volley is
			// dropped before isFrozen or isBound sees the null.
			if (!canUse(player, false) || CloverBlackHoleServerHandler.isFrozen(player)
					|| CloverDarkBindingServerHandler.isBound(player))
				return true;
			if (player.serverLevel().getGameTime() < volley.nextTick)
				return false;
			// Punch parity picks the arm: even punches use the right offset, odd punches the left;
			// punch 9 is the finisher.
			strike(player, true, volley.punch == ABYSS_PUNCHES - 1, (volley.punch & 1) != 0,
					volley.multiplier, volley.charge, volley.budget);
			volley.punch++;
			// Punches are three ticks apart, so punch 9 lands 27 ticks after punch 0.
			volley.nextTick = player.serverLevel().getGameTime() + 3L;
			return volley.punch >= ABYSS_PUNCHES;
		});
	}

	/**
	 * Callers without a budget get one from release, using tier 4 for abyss and tier 5 for burial.
	 */
	public static void strike(ServerPlayer caster, boolean abyss, boolean finisher, boolean left,
			float multiplier, float charge) {
		strike(caster, abyss, finisher, left, multiplier, charge, CloverSpellBudget.release(caster,
				CloverMagicData.findMagicType("fire_mereoleona"), abyss ? 4 : 5, charge, multiplier));
	}

	private static void strike(ServerPlayer caster, boolean abyss, boolean finisher, boolean left,
			float multiplier, float charge, CloverSpellBudget charged) {
		// Checked again on every punch, so a volley stops doing anything once heat drops below the
		// requirement.
		if (!canUse(caster, abyss, false))
			return;
		ServerLevel level = caster.serverLevel();
		// c maps charge 1..5 onto 0..1. Charge 3 gives c = 0.5, so abyss gets length 24 and radius
		// 1.35, and burial gets length 34 and radius 2.25.
		float c = (Mth.clamp(charge, 1F, 5F) - 1F) / 4F;
		double length = abyss ? 18F + c * 12F : 26F + c * 16F;
		float radius = abyss ? 0.9F + c * 0.9F : 1.5F + c * 1.5F;
		radius *= abyss && finisher ? 1.35F : 1F;
		Vec3 direction = caster.getLookAngle().normalize();
		// The cross product with up fails when looking straight up or down, so +x is used as the
		// side axis then.
		Vec3 side = direction.cross(new Vec3(0, 1, 0));
		if (side.lengthSqr() < 1.0E-3)
			side = new Vec3(1, 0, 0);
		// The start point sits 0.22 below the eye and 0.22 toward the punching arm.
		Vec3 start = caster.getEyePosition().add(0, -0.22, 0).add(side.normalize().scale(left ? -0.22 : 0.22));
		// Mana zone placement can replace the direction, origin and reach worked out above.
		CloverManaZoneProjectilePlacement placement = CloverManaZoneProjectilePlacement.forCalidus(caster, false);
		direction = placement.directionOr(direction);
		start = placement.originOr(start);
		length = placement.calidusReach(caster, length);
		Vec3 end = clippedEnd(level, caster, start, start.add(direction.scale(length)));
		float damage = abyss ? finisher ? ABYSS_FINISHER_DAMAGE : ABYSS_DAMAGE : BURIAL_DAMAGE;
		String spellName = abyss ? "Calidus Brachium Purgatory: Abyss" : "Calidus Brachium Purgatory: Flame Burial";
		// Broad phase is the box from start to end grown by radius; targets outside mana zone
		// range are dropped only while the placement is active.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(start, end).inflate(radius),
				e -> e != caster && e.isAlive()
						&& !(e instanceof ExercitusLeonumWarriorEntity)
						&& (!placement.active() || e.distanceToSqr(caster)
								<= Math.pow(CloverSkillCooldownServerHandler.manaZoneTargetRange(caster), 2))
						&& !(e instanceof ArmorStand)
						&& CloverBlackCocoonServerHandler.canSpellHit(e, caster.getUUID()))) {
			Vec3 point = target.getBoundingBox().getCenter();
			Vec3 segment = end.subtract(start);
			// projection is the fraction along the segment of the target's nearest point, clamped
			// to 0..1 below. For a 20-block segment, a target 10 blocks along and 1.5 to the side,
			// radius 1.35 and width 0.6 gives a limit of 1.65, so it is hit.
			double projection = point.subtract(start).dot(segment) / Math.max(0.0001, segment.lengthSqr());
			// The second test is line of sight: if a block ray to the target centre stops more
			// than about 0.22 blocks short, the target is skipped.
			if (point.distanceToSqr(start.add(segment.scale(Mth.clamp(projection, 0D, 1D))))
							> Math.pow(radius + target.getBbWidth() * 0.5, 2)
					|| clippedEnd(level, caster, start, point).distanceToSqr(point) > 0.05)
				continue;
			// Health plus absorption is recorded before the hit so the XP below counts the real
			// loss.
			float before = target.getHealth() + target.getAbsorptionAmount();
			// Abyss punches ignore invulnerability frames; the previous value is
			// restored after the hit.
			int oldInvulnerability = target.invulnerableTime;
			if (abyss)
				target.invulnerableTime = 0;
			// The multiplier is floored at 0.05, so damage never drops below 5% of base.
			boolean hit = CloverSpellBudget.areaWithUnscaledFallback(charged,
					target, level.damageSources().indirectMagic(caster, caster),
					damage * Math.max(0.05F, multiplier), "fire");
			if (abyss)
				target.invulnerableTime = Math.max(oldInvulnerability, target.invulnerableTime);
			if (hit) {
				target.igniteForSeconds(abyss ? 8F : 14F);
				// Knockback takes the negated direction, which pushes targets along the beam;
				// ordinary abyss punches only nudge, while burial and the finisher throw hard.
				target.knockback(abyss && !finisher ? 0.08 : 2.4, -direction.x, -direction.z);
				// XP is the health lost, floored at zero in case the target healed.
				CloverSpellProgressionData.addDamageXp(caster, spellName,
						Math.max(0F, before - target.getHealth() - target.getAbsorptionAmount()));
			}
		}
		// The left punch swings the main hand only when the main arm is left, and the right punch
		// does so only when it is right.
		caster.swing(left == (caster.getMainArm() == HumanoidArm.LEFT) ? InteractionHand.MAIN_HAND
				: InteractionHand.OFF_HAND, true);
		float visualRadius = radius * (abyss && finisher ? 1.05F : 1F);
		var payload = new net.ixnetix.network.CloverHellfireBeamPayload(
				CloverSharedCast.spellId(),
				start.x, start.y, start.z, end.x, end.y, end.z,
				visualRadius, abyss ? 9 : 24, abyss,
				CloverCalidusBrachiumServerHandler.isSoulFlame(caster));
		// Only players in this level within 256 blocks of the start receive the beam.
		for (ServerPlayer viewer : level.players())
			if (viewer.position().distanceToSqr(start) < 256D * 256D)
				PacketDistributor.sendToPlayer(viewer, payload);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
				abyss ? 1.4F : 2.7F, abyss ? 0.75F : 0.45F);
		if (finisher)
			level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.8F, 0.65F);
	}

	/**
	 * Returns the first block collision point, ignoring fluids, or end when nothing is hit.
	 */
	private static Vec3 clippedEnd(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 end) {
		BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		VOLLEYS.clear();
	}

	private static final class Volley {
		final CloverSpellBudget budget = CloverSpellBudget.current();
		final float multiplier, charge;
		/**
		 * punch counts punches already fired, from 0 to ABYSS_PUNCHES.
		 */
		int punch;
		long nextTick;

		Volley(float multiplier, float charge, long nextTick) {
			this.multiplier = multiplier;
			this.charge = charge;
			this.nextTick = nextTick;
		}
	}
}
