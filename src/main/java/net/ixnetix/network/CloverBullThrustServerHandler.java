/*
 * Runs a server-side dash-and-strike spell. activate launches the caster along its look direction
 * and records a charge; each player tick then sweeps the path travelled, removes spell entities in
 * the way and looks for a living target. A hit turns the charge into an impact that pins caster
 * and target for ten ticks, then deals damage, knocks the target along the dash and restores both
 * gravity flags. CHARGES and IMPACTS are keyed by caster UUID, and a caster sits in at most one of
 * them at a time. Visual payloads with action codes 0 (launch), 1 (hit), 2 (impact) and 3 (cancel)
 * go to players within 256 blocks.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBullThrustServerHandler {
	/**
	 * Longest charge in ticks, counted down once per player tick; also sent as the duration of the
	 * launch visual.
	 */
	public static final int CHARGE_TICKS = 48;

	/**
	 * Ticks between the hit and the damage; stored as an absolute game time in
	 * ImpactState.impactAt and sent as the hit visual's duration.
	 */
	private static final int IMPACT_DELAY_TICKS = 10;
	private static final double HORIZONTAL_LAUNCH_SPEED = 3.35;
	private static final double VERTICAL_LAUNCH_SPEED = 1.8;
	/**
	 * Extra upward speed for near-level dashes: full 0.18 at look.y = 0, falling linearly to zero
	 * at |look.y| = 0.28 (the window below).
	 */
	private static final double NEAR_HORIZONTAL_LIFT = 0.18;
	private static final double NEAR_HORIZONTAL_LIFT_WINDOW = 0.28;
	private static final double HITBOX_INFLATION = 2.25;
	private static final double CLOSE_RANGE_LOOKAHEAD = 2.4;
	private static final float ONE_HORN_DAMAGE = 32.0F;
	private static final float TWO_HORN_DAMAGE = 48.0F;
	private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.96F, 0.005F, 0.025F), 1.45F);
	private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.0F, 0.01F), 1.75F);
	/**
	 * Static maps shared by every player, keyed by caster UUID: CHARGES holds dashes in flight and
	 * IMPACTS holds pinned hits waiting for damage.
	 */
	private static final Map<UUID, ChargeState> CHARGES = new HashMap<>();
	private static final Map<UUID, ImpactState> IMPACTS = new HashMap<>();

	private CloverBullThrustServerHandler() {
	}

	/**
	 * True during either phase; onIncomingDamage uses it to decide whether incoming spell hits are
	 * cancelled.
	 */
	public static boolean isActive(ServerPlayer player) {
		return player != null && (CHARGES.containsKey(player.getUUID()) || IMPACTS.containsKey(player.getUUID()));
	}

	/**
	 * Worked launch velocities: looking level, look (1,0,0) gives (3.35, 0.18, 0); look.y = 0.6
	 * leaves no lift and gives 3.35 horizontal plus 1.08 up; looking straight up gives (0, 1.8,
	 * 0).
	 */
	public static void activate(ServerPlayer caster, float damageMultiplier) {
		if (caster == null || !caster.isAlive()) {
			return;
		}

		// Clearing any earlier state first restores the gravity flag, so the value captured below
		// is the true original and not the forced no-gravity of a running impact.
		cancel(caster, false);
		boolean twoHorns = hasBothSwords(caster);
		Vec3 look = normalized(caster.getLookAngle());
		Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
		Vec3 launchVelocity;
		if (horizontal.lengthSqr() > 1.0E-6) {
			double horizontalLift = Math.max(0.0, 1.0 - Math.abs(look.y) / NEAR_HORIZONTAL_LIFT_WINDOW)
				* NEAR_HORIZONTAL_LIFT;
			launchVelocity = horizontal.normalize().scale(HORIZONTAL_LAUNCH_SPEED)
				.add(0.0, look.y * VERTICAL_LAUNCH_SPEED + horizontalLift, 0.0);
		} else {
			// With no horizontal component, the dash goes straight up or down at the vertical
			// speed, signed by look.y.
			launchVelocity = new Vec3(0.0, Math.copySign(VERTICAL_LAUNCH_SPEED, look.y), 0.0);
		}
		// The dash heading is taken from the launch velocity rather than the raw look, so lift and
		// vertical scaling are included; it drives every later sweep, steer and knockback.
		Vec3 direction = normalized(launchVelocity);
		// The seed is sent with each visual so clients can draw matching effects.
		int seed = caster.getRandom().nextInt();
		// The damage multiplier is floored at 0.1.
		CHARGES.put(caster.getUUID(), new ChargeState(
			CHARGE_TICKS,
			caster.position(),
			direction,
			Math.max(0.1F, damageMultiplier),
			caster.isNoGravity(),
			twoHorns,
			seed
		));

		// hurtMarked makes the server send the new velocity to the client, so the launch shows up
		// at once.
		caster.setDeltaMovement(launchVelocity);
		caster.fallDistance = 0.0F;
		caster.hasImpulse = true;
		caster.hurtMarked = true;
		broadcast(caster.serverLevel(), caster.position(), payload(caster, 0, caster.position(), direction, CHARGE_TICKS,
				seed, twoHorns));
		caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS,
			1.45F, twoHorns ? 0.72F : 0.84F);
		caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_3.value(),
			SoundSource.PLAYERS, 2.4F, 0.55F);
	}

	/**
	 * Drops whichever state the caster has, restores the caster's and any impact target's gravity
	 * flags, and lifts the caster out of blocks. It does nothing if the caster has no state, so
	 * calling it twice is harmless.
	 */
	public static void cancel(ServerPlayer caster, boolean sendVisual) {
		if (caster == null) {
			return;
		}

		ChargeState charge = CHARGES.remove(caster.getUUID());
		ImpactState impact = IMPACTS.remove(caster.getUUID());
		if (charge == null && impact == null) {
			return;
		}

		// Only one of charge and impact can be non-null here, so each value comes from whichever
		// exists.
		boolean casterNoGravity = charge != null ? charge.originalCasterNoGravity() : impact.originalCasterNoGravity();
		boolean twoHorns = charge != null ? charge.twoHorns() : impact.twoHorns();
		int seed = charge != null ? charge.seed() : impact.seed();
		caster.setNoGravity(casterNoGravity);
		if (impact != null) {
			Entity entity = caster.serverLevel().getEntity(impact.targetId());
			if (entity instanceof LivingEntity target) {
				target.setNoGravity(impact.originalTargetNoGravity());
			}
		}
		caster.fallDistance = 0.0F;
		rescueFromBlocks(caster);
		if (sendVisual) {
			broadcast(caster.serverLevel(), caster.position(), payload(caster, 3, caster.position(),
				normalized(caster.getLookAngle()), 0, seed, twoHorns));
		}
	}

	/**
	 * Order per tick: the impact phase wins and returns early; a charge then checks the caster,
	 * dispels, searches for a hit, and only if there is none steers, checks collisions and counts
	 * down.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer caster)) {
			return;
		}

		ImpactState impact = IMPACTS.get(caster.getUUID());
		if (impact != null) {
			tickImpact(caster, impact);
			return;
		}

		ChargeState charge = CHARGES.get(caster.getUUID());
		if (charge == null) {
			return;
		}

		if (!caster.isAlive() || caster.isSpectator() || caster.isRemoved()) {
			cancel(caster, true);
			return;
		}

		Vec3 current = caster.position();
		Vec3 direction = charge.direction();
		// Dispelling runs before the hit search, so spells along the path are removed even on the
		// tick a target is struck.
		dispelMagic(caster, charge.lastPosition(), current, direction);

		LivingEntity target = findHitTarget(caster, charge.lastPosition(), current, direction);
		if (target != null) {
			beginImpact(caster, target, direction, charge);
			return;
		}

		spawnChargeParticles(caster, direction, charge.twoHorns(), charge.seed());

		// Velocity is projected onto the dash's horizontal heading and clamped at zero. With
		// heading (1,0,0), movement (2, -0.1, 0.5) becomes (2, -0.1, 0) and (-1, y, 0) becomes (0,
		// y, 0). Sideways drift is removed, the dash cannot reverse, and vertical speed is left to
		// gravity.
		Vec3 movement = caster.getDeltaMovement();
		Vec3 horizontalDirection = new Vec3(direction.x, 0.0, direction.z);
		if (horizontalDirection.lengthSqr() > 1.0E-6) {
			horizontalDirection = horizontalDirection.normalize();
			double horizontalSpeed = Math.max(0.0, movement.x * horizontalDirection.x + movement.z * horizontalDirection.z);
			caster.setDeltaMovement(horizontalDirection.x * horizontalSpeed, movement.y,
				horizontalDirection.z * horizontalSpeed);
		} else {
			caster.setDeltaMovement(0.0, movement.y, 0.0);
		}
		caster.fallDistance = 0.0F;
		caster.hasImpulse = true;
		caster.hurtMarked = true;

		// Any block collision ends the charge.
		if (caster.horizontalCollision || caster.verticalCollision) {
			cancel(caster, true);
			return;
		}

		// Starting from 48, the tick that reaches zero is the 48th tick after activation, and it
		// cancels.
		int remaining = charge.remainingTicks() - 1;
		if (remaining <= 0) {
			cancel(caster, true);
			return;
		}
		// The current position becomes lastPosition, so the next tick's sweep covers exactly the
		// distance travelled since this one.
		CHARGES.put(caster.getUUID(), new ChargeState(
			remaining,
			current,
			direction,
			charge.damageMultiplier(),
			charge.originalCasterNoGravity(),
			charge.twoHorns(),
			charge.seed()
		));
	}

	/**
	 * While either phase is active, damage whose direct entity counts as dispellable magic is
	 * cancelled.
	 */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) {
			return;
		}

		if (CloverBlackMeteoriteServerHandler.isDispellableMagic(event.getSource().getDirectEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Static maps outlive the player, so the entry is dropped and the gravity flag
			// restored on logout. A player held as a target also gets its original flag back.
			cancel(player, false);
			for (ImpactState impact : IMPACTS.values()) {
				if (impact.targetId().equals(player.getUUID())) {
					player.setNoGravity(impact.originalTargetNoGravity());
				}
			}
		}
	}

	/**
	 * Moves the caster from charging to pinned. It picks a free spot past the target, records
	 * anchors and original gravity flags, then teleports and freezes both entities.
	 */
	private static void beginImpact(
		ServerPlayer caster,
		LivingEntity target,
		Vec3 direction,
		ChargeState charge
	) {
		CHARGES.remove(caster.getUUID());
		Vec3 targetAnchor = target.position();
		// The caster is placed on the far side of the target; the last charge position is the
		// first fallback.
		Vec3 casterAnchor = safeOppositeDestination(caster, target, direction, charge.lastPosition());
		// The effect center sits at 52% of the target's height.
		Vec3 center = targetAnchor.add(0.0, target.getBbHeight() * 0.52, 0.0);
		long impactAt = caster.serverLevel().getGameTime() + IMPACT_DELAY_TICKS;
		// Target gravity is captured here, before it is forced on below. A target already held by
		// another impact keeps the original flag that impact captured.
		boolean targetNoGravity = target.isNoGravity();
		for (ImpactState other : IMPACTS.values()) {
			if (other.targetId().equals(target.getUUID())) {
				targetNoGravity = other.originalTargetNoGravity();
				break;
			}
		}
		IMPACTS.put(caster.getUUID(), new ImpactState(
			target.getUUID(),
			casterAnchor,
			targetAnchor,
			center,
			direction,
			impactAt,
			charge.damageMultiplier(),
			charge.originalCasterNoGravity(),
			targetNoGravity,
			charge.twoHorns(),
			charge.seed()
		));

		// Gravity is forced off after teleporting, so freezeAt can hold both entities at their
		// anchors without them falling between ticks.
		caster.teleportTo(casterAnchor.x, casterAnchor.y, casterAnchor.z);
		caster.setNoGravity(true);
		target.setNoGravity(true);
		freezeAt(caster, casterAnchor);
		freezeAt(target, targetAnchor);
		// Action 1 tells clients the hit has started, with the 10-tick delay as its duration.
		broadcast(caster.serverLevel(), center, payload(caster, 1, center, direction, IMPACT_DELAY_TICKS,
			charge.seed(), charge.twoHorns()));
		caster.serverLevel().playSound(null, center.x, center.y, center.z, SoundEvents.SHIELD_BLOCK,
			SoundSource.PLAYERS, 2.2F, 0.58F);
		caster.swing(InteractionHand.MAIN_HAND, true);
	}

	/**
	 * Re-pins both entities every tick until impactAt, then strikes once. A dead or missing
	 * target, or a dead caster, cancels instead. On success the entry is removed directly, because
	 * performImpact has already restored gravity.
	 */
	private static void tickImpact(ServerPlayer caster, ImpactState impact) {
		if (!caster.isAlive() || caster.isSpectator() || caster.isRemoved()) {
			cancel(caster, true);
			return;
		}

		Entity entity = caster.serverLevel().getEntity(impact.targetId());
		if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
			cancel(caster, true);
			return;
		}

		freezeAt(caster, impact.casterAnchor());
		freezeAt(target, impact.targetAnchor());
		if (caster.serverLevel().getGameTime() < impact.impactAt()) {
			return;
		}

		performImpact(caster, target, impact);
		IMPACTS.remove(caster.getUUID());
	}

	private static void performImpact(ServerPlayer caster, LivingEntity target, ImpactState impact) {
		ServerLevel level = caster.serverLevel();
		// Example: one horn with a 1.5 multiplier deals 32 × 1.5 = 48; two horns deal 72.
		float damage = (impact.twoHorns() ? TWO_HORN_DAMAGE : ONE_HORN_DAMAGE) * impact.damageMultiplier();
		// XP uses the health plus absorption actually lost, clamped at zero, and is only granted
		// when hurt reports that damage landed.
		float before = target.getHealth() + target.getAbsorptionAmount();
		if (target.hurt(level.damageSources().playerAttack(caster), damage)) {
			float after = target.getHealth() + target.getAbsorptionAmount();
			CloverSpellProgressionData.addDamageXp(caster, "Bull Thrust", Math.max(0.0F, before - after));
		}

		// Gravity is restored before knockback is applied, so the target arcs normally.
		target.setNoGravity(impact.originalTargetNoGravity());
		caster.setNoGravity(impact.originalCasterNoGravity());
		rescueFromBlocks(caster);

		// Example: heading (1,0,0) with two horns sends the target at (2.15, 0.28, 0).
		target.setDeltaMovement(impact.direction().scale(impact.twoHorns() ? 2.15 : 1.55).add(0.0, 0.28, 0.0));
		target.hasImpulse = true;
		target.hurtMarked = true;
		caster.setDeltaMovement(impact.direction().scale(0.18));

		spawnImpactParticles(level, impact.center(), impact.direction(), impact.twoHorns());
		// Action 2 is the impact visual, lasting 28 ticks.
		broadcast(level, impact.center(), payload(caster, 2, impact.center(), impact.direction(), 28, impact.seed(),
			impact.twoHorns()));
		CloverMagicServerHandler.sendSpellScreenShake(level, impact.center(), 90.0F, 24,
			impact.twoHorns() ? 2.15F : 1.62F, impact.twoHorns() ? 10 : 7);
		level.playSound(null, impact.center().x, impact.center().y, impact.center().z, SoundEvents.RAVAGER_ROAR,
			SoundSource.PLAYERS, 2.8F, impact.twoHorns() ? 0.55F : 0.68F);
		level.playSound(null, impact.center().x, impact.center().y, impact.center().z,
			SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.6F, 0.82F);
		level.playSound(null, impact.center().x, impact.center().y, impact.center().z, SoundEvents.ANVIL_LAND,
			SoundSource.PLAYERS, 0.75F, 0.55F);
	}

	/**
	 * The search box spans the caster's box at the last position, now, and 2.4 blocks ahead,
	 * inflated by 2.25. It keeps living, non-ally, non-armor-stand entities the cocoon check
	 * allows and that are not behind the caster (dot > -0.10). The one whose eyes are nearest the
	 * segment from start to look-ahead is returned, or null if none remain.
	 */
	private static LivingEntity findHitTarget(ServerPlayer caster, Vec3 start, Vec3 end, Vec3 direction) {
		Vec3 lookAheadEnd = end.add(direction.scale(CLOSE_RANGE_LOOKAHEAD));
		AABB currentBox = caster.getBoundingBox();
		AABB startBox = currentBox.move(start.subtract(caster.position()));
		AABB lookAheadBox = currentBox.move(lookAheadEnd.subtract(caster.position()));
		AABB swept = startBox.minmax(currentBox).minmax(lookAheadBox).inflate(HITBOX_INFLATION);
		List<LivingEntity> targets = caster.serverLevel().getEntitiesOfClass(
			LivingEntity.class,
			swept,
			target -> target != caster
				&& target.isAlive()
				&& !(target instanceof ArmorStand)
				&& !caster.isAlliedTo(target)
				&& CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID())
				&& normalized(target.getEyePosition().subtract(caster.getEyePosition())).dot(direction) > -0.10
		);
		targets.sort(Comparator.comparingDouble(target -> distanceToSegmentSqr(target.getEyePosition(), start,
			lookAheadEnd)));
		return targets.isEmpty() ? null : targets.getFirst();
	}

	/**
	 * Discards dispellable spell entities whose mid-height lies within about 2.05 blocks (squared
	 * 4.2) of this tick's path and not clearly behind (dot ≥ -0.25). Each one leaves a flash and
	 * red dust.
	 */
	private static void dispelMagic(ServerPlayer caster, Vec3 start, Vec3 end, Vec3 direction) {
		AABB swept = caster.getBoundingBox().move(start.subtract(caster.position()))
			.minmax(caster.getBoundingBox())
			.inflate(1.45);
		for (Entity spell : caster.serverLevel().getEntities(caster, swept,
			CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
			Vec3 point = spell.position().add(0.0, spell.getBbHeight() * 0.5, 0.0);
			if (distanceToSegmentSqr(point, start, end) > 4.2
				|| normalized(point.subtract(caster.getEyePosition())).dot(direction) < -0.25) {
				continue;
			}
			spell.discard();
			caster.serverLevel().sendParticles(ParticleTypes.FLASH, point.x, point.y, point.z, 1, 0.0, 0.0,
				0.0, 0.0);
			caster.serverLevel().sendParticles(RED, point.x, point.y, point.z, 12, 0.35, 0.35, 0.35, 0.08);
		}
	}

	/**
	 * Tries up to 8 forward × 7 side × 6 vertical candidates and returns the first collision-free
	 * one. Forward distance starts at half both widths + 0.72 + 0.60 (1.92 for two 0.6-wide
	 * entities) and grows by 0.42. Side offsets go 0, +0.42, -0.42, +0.84, -0.84, +1.26, -1.26. It
	 * then falls back to the given position, the current spot, the current spot raised 1–4 blocks,
	 * and finally the current spot even if blocked.
	 */
	private static Vec3 safeOppositeDestination(ServerPlayer caster, LivingEntity target, Vec3 direction, Vec3 fallback) {
		double minimumPastTarget = target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + 0.72;
		Vec3 current = caster.position();
		Vec3 side = perpendicular(direction);
		double[] verticalOffsets = new double[] { 0.0, 0.5, 1.0, -0.5, 1.5, 2.0 };
		for (int forwardStep = 0; forwardStep <= 7; forwardStep++) {
			double forwardDistance = minimumPastTarget + 0.60 + forwardStep * 0.42;
			for (int sideStep = 0; sideStep <= 6; sideStep++) {
				double sideOffset = sideStep == 0 ? 0.0
					: ((sideStep & 1) == 0 ? -1.0 : 1.0) * ((sideStep + 1) / 2) * 0.42;
				for (double verticalOffset : verticalOffsets) {
					Vec3 candidate = target.position()
						.add(direction.scale(forwardDistance))
						.add(side.scale(sideOffset))
						.add(0.0, verticalOffset, 0.0);
					if (isSafePosition(caster, current, candidate)) {
						return candidate;
					}
				}
			}
		}
		if (isSafePosition(caster, current, fallback)) {
			return fallback;
		}
		if (isSafePosition(caster, current, current)) {
			return current;
		}
		for (int up = 1; up <= 4; up++) {
			Vec3 candidate = current.add(0.0, up, 0.0);
			if (isSafePosition(caster, current, candidate)) {
				return candidate;
			}
		}
		return current;
	}

	/**
	 * Tests a standing-pose box at the candidate against block and entity collision.
	 */
	private static boolean isSafePosition(ServerPlayer caster, Vec3 current, Vec3 candidate) {
		AABB moved = caster.getDimensions(Pose.STANDING).makeBoundingBox(candidate);
		return caster.serverLevel().noCollision(caster, moved);
	}

	/**
	 * Steps upward by 0.25 up to 32 times (8 blocks) and teleports to the first free spot; if none
	 * is found the caster stays put.
	 */
	private static void rescueFromBlocks(ServerPlayer caster) {
		Vec3 current = caster.position();
		if (isSafePosition(caster, current, current)) {
			return;
		}
		for (int step = 1; step <= 32; step++) {
			Vec3 candidate = current.add(0.0, step * 0.25, 0.0);
			if (isSafePosition(caster, current, candidate)) {
				caster.teleportTo(candidate.x, candidate.y, candidate.z);
				caster.setDeltaMovement(Vec3.ZERO);
				caster.fallDistance = 0.0F;
				caster.hasImpulse = true;
				caster.hurtMarked = true;
				return;
			}
		}
	}

	/**
	 * Zeroes velocity and fall distance, and teleports back only after drifting more than 0.01
	 * blocks (squared 1e-4). Mob pathing is stopped so the mob does not walk off its anchor.
	 */
	private static void freezeAt(LivingEntity entity, Vec3 anchor) {
		entity.setDeltaMovement(Vec3.ZERO);
		entity.fallDistance = 0.0F;
		entity.hasImpulse = true;
		entity.hurtMarked = true;
		if (entity.position().distanceToSqr(anchor) > 1.0E-4) {
			entity.teleportTo(anchor.x, anchor.y, anchor.z);
		}
		if (entity instanceof Mob mob) {
			mob.getNavigation().stop();
		}
	}

	/**
	 * Spins a ring of radius 0.62, 0.85 ahead of the eyes, advancing 0.65 rad per tick with the
	 * seed offsetting its phase. Each point trails 0.14 further back by index and alternates red
	 * and black. A count of 0 makes sendParticles treat the offsets as a velocity scaled by 1.0.
	 */
	private static void spawnChargeParticles(ServerPlayer caster, Vec3 direction, boolean twoHorns, int seed) {
		ServerLevel level = caster.serverLevel();
		Vec3 center = caster.getEyePosition().add(direction.scale(0.85));
		Vec3 side = perpendicular(direction);
		Vec3 up = normalized(side.cross(direction));
		int count = twoHorns ? 10 : 7;
		for (int index = 0; index < count; index++) {
			float angle = caster.tickCount * 0.65F + index * 3.1415927F * 2.0F / count + seed * 0.001F;
			Vec3 point = center.add(side.scale(Math.cos(angle) * 0.62))
				.add(up.scale(Math.sin(angle) * 0.62))
				.subtract(direction.scale(index * 0.14));
			Vec3 velocity = direction.scale(-0.28).add(side.scale(-Math.sin(angle) * 0.09))
				.add(up.scale(Math.cos(angle) * 0.09));
			level.sendParticles((index & 1) == 0 ? RED : BLACK, point.x, point.y, point.z, 0,
				velocity.x, velocity.y, velocity.z, 1.0);
		}
	}

	/**
	 * Lays 49 dust points across the heading from -3.84 to +3.84 blocks on a sine wave, fanning
	 * outward, then adds flash, crit and ink bursts that are larger with two horns.
	 */
	public static void spawnImpactParticles(ServerLevel level, Vec3 center, Vec3 direction, boolean twoHorns) {
		Vec3 side = perpendicular(direction);
		for (int index = -24; index <= 24; index++) {
			Vec3 point = center.add(side.scale(index * 0.16)).add(0.0, Math.sin(index * 0.55) * 0.35, 0.0);
			Vec3 velocity = side.scale(index * 0.012).add(direction.scale(0.22));
			level.sendParticles((index & 1) == 0 ? RED : BLACK, point.x, point.y, point.z, 0,
				velocity.x, velocity.y, velocity.z, 1.0);
		}
		level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, twoHorns ? 3 : 2, 0.25, 0.25,
			0.25, 0.0);
		level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, twoHorns ? 70 : 44, 1.8, 1.2,
			1.8, 0.34);
		level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, twoHorns ? 30 : 18, 1.4, 0.9,
			1.4, 0.18);
	}

	/**
	 * Counts as two horns only when both named swords are held, one in each hand, in either
	 * arrangement.
	 */
	private static boolean hasBothSwords(ServerPlayer caster) {
		ItemStack main = caster.getMainHandItem();
		ItemStack off = caster.getOffhandItem();
		return (main.is(IxnetixModItems.DEMON_SLAYER.get())
			&& off.is(IxnetixModItems.DEMON_DWELLER.get()))
			|| (main.is(IxnetixModItems.DEMON_DWELLER.get())
			&& off.is(IxnetixModItems.DEMON_SLAYER.get()));
	}

	/**
	 * Packs the caster UUID, action code, point, float direction, duration, seed and horn flag
	 * into one visual payload.
	 */
	private static CloverBullThrustVisualPayload payload(
		ServerPlayer caster,
		int action,
		Vec3 point,
		Vec3 direction,
		int duration,
		int seed,
		boolean twoHorns
	) {
		return new CloverBullThrustVisualPayload(action, caster.getUUID(), point.x, point.y, point.z,
			(float) direction.x, (float) direction.y, (float) direction.z, duration, seed, twoHorns);
	}

	/**
	 * Sends the payload to players in this level within 256 blocks of the center, comparing
	 * squared distances.
	 */
	private static void broadcast(ServerLevel level, Vec3 center, CloverBullThrustVisualPayload payload) {
		for (ServerPlayer viewer : level.players()) {
			if (viewer.distanceToSqr(center) <= 256.0 * 256.0) {
				PacketDistributor.sendToPlayer(viewer, payload);
			}
		}
	}

	/**
	 * Crossing with the world up axis fails for a vertical heading, so the x axis is used instead.
	 */
	private static Vec3 perpendicular(Vec3 direction) {
		Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
		if (side.lengthSqr() < 1.0E-6) {
			side = direction.cross(new Vec3(1.0, 0.0, 0.0));
		}
		return normalized(side);
	}

	/**
	 * Near-zero vectors map to +Z, so callers always get a unit vector.
	 */
	private static Vec3 normalized(Vec3 vector) {
		return vector.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : vector.normalize();
	}

	/**
	 * Projects the point onto the segment with progress clamped to [0,1]. Example: point (1,1,0)
	 * and segment (0,0,0)–(2,0,0) give progress 0.5, closest point (1,0,0) and result 1. A
	 * near-zero segment is measured from its start.
	 */
	private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSqr = segment.lengthSqr();
		if (lengthSqr < 1.0E-6) {
			return point.distanceToSqr(start);
		}
		double progress = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(segment) / lengthSqr));
		return point.distanceToSqr(start.add(segment.scale(progress)));
	}

	/**
	 * One tick's view of a dash in flight; it is replaced each tick rather than changed in place.
	 */
	private record ChargeState(
		int remainingTicks,
		Vec3 lastPosition,
		Vec3 direction,
		float damageMultiplier,
		boolean originalCasterNoGravity,
		boolean twoHorns,
		int seed
	) {
	}

	/**
	 * A pinned hit: the anchors are re-applied every tick, and impactAt is an absolute game time.
	 */
	private record ImpactState(
		UUID targetId,
		Vec3 casterAnchor,
		Vec3 targetAnchor,
		Vec3 center,
		Vec3 direction,
		long impactAt,
		float damageMultiplier,
		boolean originalCasterNoGravity,
		boolean originalTargetNoGravity,
		boolean twoHorns,
		int seed
	) {
	}
}
