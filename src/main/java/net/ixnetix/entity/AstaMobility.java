/*
 * Runs three special movement attacks for an Asta mob: a straight-line bull charge that pins and
 * launches the first creature it hits, a short sideways dodge away from incoming heavy
 * projectiles, and a sword flight that follows a computed route toward the target and then lands.
 * The entity's AI is expected to call tryAttack or tryEvade to start an action, then tickAction on
 * each following tick with the elapsed time; tick counts cooldowns down every tick. All three
 * actions share the direction, route, temporary no-gravity state and hold fields, so only one can
 * run at a time, and finish is the single exit that undoes gravity, offhand gear and visuals.
 */
package net.ixnetix.entity;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverBullThrustServerHandler;
import net.ixnetix.network.CloverBullThrustVisualPayload;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AstaMobility {
	/**
	 * Action ids passed to startSpecialAction; isAction relies on them being the consecutive range
	 * 20 to 22.
	 */
	public static final int BULL_THRUST = 20, KI_EVADE = 21, SWORD_FLIGHT = 22;
	private final AstaEntity asta;
	/**
	 * Cooldowns in ticks, decremented in tick and set when an action starts: 220 for the charge,
	 * 70 for the dodge, 240 for the flight.
	 */
	private int bullCooldown, evadeCooldown, flightCooldown;
	/**
	 * temporaryGravity marks that floatGravity switched gravity off, and previousGravity keeps the
	 * value to restore; twoHorns raises charge damage and knockback when both weapons are held.
	 */
	private boolean temporaryGravity, previousGravity, twoHorns, bullVisual, landing;
	/**
	 * Non-null only while a charge has caught a victim and is holding it before the impact.
	 */
	private AstaImpactHold bullHold;
	/**
	 * Charge or dodge heading as a unit vector, also sent with every visual packet; flightGoal is
	 * the current flight destination.
	 */
	private Vec3 direction = Vec3.ZERO, flightGoal = Vec3.ZERO;
	private ArrayDeque<Vec3> route = new ArrayDeque<>();

	AstaMobility(AstaEntity asta) {
		this.asta = asta;
	}

	public static boolean isAction(int action) {
		return action >= BULL_THRUST && action <= SWORD_FLIGHT;
	}

	/**
	 * Stops a running mobility action when the mob loses its AI or dies, because tickAction would
	 * no longer run to end it.
	 */
	void tick() {
		if (bullCooldown > 0) {
			bullCooldown--;
		}
		if (evadeCooldown > 0) {
			evadeCooldown--;
		}
		if (flightCooldown > 0) {
			flightCooldown--;
		}
		if ((asta.isNoAi() || !asta.isAlive()) && isAction(asta.combatAction())) {
			finish();
		}
	}

	/**
	 * Flight is tried first; the charge needs a target 9 to 18 blocks away, within 3 blocks of
	 * height and in sight.
	 */
	boolean tryAttack(ServerLevel level, LivingEntity target) {
		if (tryFlight(level, target)) {
			return true;
		}
		return bullCooldown == 0 && asta.distanceTo(target) >= 9 && asta.distanceTo(target) <= 18
				&& Math.abs(target.getY() - asta.getY()) < 3 && asta.hasLineOfSight(target)
				&& begin(BULL_THRUST, target);
	}

	boolean tryFlight(ServerLevel level, LivingEntity target) {
		if (asta instanceof AstaSpadeRaidEntity raid && raid.isDevilUnion()) {
			return false;
		}
		// Flight is chosen when the target is more than 2.5 blocks higher, or more than 8 blocks
		// away with no straight clear path to a point one block below the approach point.
		return asta instanceof AstaDarkTriadEntity && flightCooldown == 0 && asta.hasSlayer()
				&& asta.distanceTo(target) < 28
				&& (target.getY() > asta.getY() + 2.5 || asta.distanceTo(target) > 8
						&& !AstaFlightRoute.clear(level, asta, asta.position(),
								approachPoint(target).add(0, -1, 0)))
				&& begin(SWORD_FLIGHT, target);
	}

	/**
	 * Starts a dodge only when a visible, non-allied, overwhelming projectile within 8 blocks is
	 * aimed at the mob and will reach it within about six ticks of travel.
	 */
	boolean tryEvade(ServerLevel level) {
		if (!(asta instanceof AstaWitchForestEntity) || evadeCooldown > 0 || !asta.onGround()) {
			return false;
		}
		for (Entity shot : level.getEntities(asta, asta.getBoundingBox().inflate(8),
				CloverProjectileInteractions::projectile)) {
			UUID id = CloverProjectileInteractions.owner(shot);
			Entity owner = id == null ? null : level.getEntity(id);
			if (owner == asta || owner != null && asta.isAlliedTo(owner)
					|| !asta.hasLineOfSight(shot)
					|| AstaProjectileDefense.strength(shot) != AstaProjectileDefense.Strength.OVERWHELMING) {
				continue;
			}
			Vec3 forward = CloverProjectileInteractions.direction(shot);
			Vec3 start = TrapSpellEntity.isReflectableSpell(shot) ? TrapSpellEntity.reflectableSpellHead(shot)
					: shot.position();
			// A dot product below 0.8 means the shot heads more than about 37 degrees away from
			// the mob's center, so it is ignored.
			if (forward.lengthSqr() < 0.5 || forward.dot(asta.getBoundingBox().getCenter().subtract(start).normalize()) < 0.8) {
				continue;
			}
			double speed = TrapSpellEntity.isReflectableSpell(shot)
					? TrapSpellEntity.reflectableSpellSpeed(shot) : shot.getDeltaMovement().length();
			// The ray is max(2, speed × 6) long, so a shot moving 1 block per tick is checked 6
			// blocks ahead against a box grown by half a block.
			if (asta.getBoundingBox().inflate(.5).clip(start, start.add(forward.scale(Math.max(2, speed * 6)))).isEmpty()) {
				continue;
			}
			// Horizontal perpendicular to the shot; one side is tried and then the other, and the
			// dodge goes to the first 2.4-block spot that is clear and has ground under it.
			Vec3 side = new Vec3(-forward.z, 0, forward.x).normalize();
			for (int sign : new int[] { 1, -1 }) {
				Vec3 end = asta.position().add(side.scale(sign * 2.4));
				if (AstaFlightRoute.clear(level, asta, asta.position(), end) && supported(level, end)) {
					direction = side.scale(sign);
					evadeCooldown = 70;
					asta.startSpecialAction(KI_EVADE);
					asta.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.65F, 1.5F);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only one action at a time: a nonzero combatAction rejects any new start. On failure,
	 * cooldowns and equipment stay unchanged, except for the charge's equip and offhand setup,
	 * which happens before the later checks.
	 */
	boolean begin(int action, LivingEntity target) {
		if (asta.combatAction() != 0 || asta.isNoAi() || !asta.canFight(target)) {
			return false;
		}
		if (action == BULL_THRUST) {
			if (bullCooldown > 0 || !asta.hasSlayer() && !asta.hasDweller() || !asta.hasLineOfSight(target)) {
				return false;
			}
			twoHorns = asta.hasSlayer() && asta.hasDweller();
			asta.equip(!asta.hasSlayer());
			if (twoHorns) {
				asta.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(IxnetixModItems.DEMON_DWELLER.get()));
				asta.setDropChance(EquipmentSlot.OFFHAND, 0);
			}
			// The charge direction is fixed here from center to center and is not re-aimed during
			// the charge.
			direction = target.getBoundingBox().getCenter().subtract(asta.getBoundingBox().getCenter()).normalize();
			bullCooldown = 220;
		} else if (action == SWORD_FLIGHT) {
			if (!(asta instanceof AstaDarkTriadEntity) || flightCooldown > 0 || !asta.hasSlayer()) {
				return false;
			}
			flightGoal = approachPoint(target);
			// The flight cooldown is set only after a non-empty route is found, so a failed route
			// search can be retried on the next call.
			route = AstaFlightRoute.find((ServerLevel) asta.level(), asta, flightGoal);
			if (route.isEmpty()) {
				return false;
			}
			landing = false;
			flightCooldown = 240;
			if (asta.hasDweller()) {
				asta.equip(true);
			} else {
				asta.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
			}
		} else {
			return false;
		}
		if (asta instanceof AstaSpadeRaidEntity raid) {
			raid.releaseWingFlight();
		}
		// A charge started in mid-air, with nothing 0.15 blocks below, stops falling at once
		// instead of waiting for the launch tick.
		if (action == BULL_THRUST && asta.level().noCollision(asta, asta.getBoundingBox().move(0, -.15, 0))) {
			floatGravity();
		}
		asta.startSpecialAction(action);
		return true;
	}

	/**
	 * Returns false for actions outside the mobility range so the caller can handle them;
	 * otherwise it takes over movement completely each tick by stopping navigation and horizontal
	 * input.
	 */
	boolean tickAction(ServerLevel level, LivingEntity target, int action, int time) {
		if (!isAction(action)) {
			return false;
		}
		asta.getNavigation().stop();
		asta.setXxa(0);
		asta.setZza(0);
		asta.setDeltaMovement(0, asta.getDeltaMovement().y, 0);
		if (action == KI_EVADE) {
			// The dodge moves 0.4 blocks per tick while time is at most 6, skipping any step that
			// is blocked or unsupported, and ends at tick 12.
			if (time <= 6) {
				Vec3 next = asta.position().add(direction.scale(.4));
				if (AstaFlightRoute.clear(level, asta, asta.position(), next) && supported(level, next)) {
					asta.move(MoverType.SELF, direction.scale(.4));
				}
			}
			if (time >= 12) {
				finish();
			}
			return true;
		}
		if (!asta.canFight(target)) {
			finish();
			return true;
		}
		if (action == SWORD_FLIGHT) {
			tickFlight(level, target, time);
			return true;
		}
		// Once a victim is held, the charge waits for the hold to become ready and then applies
		// damage and knockback, or ends if the hold was released early.
		if (bullHold != null) {
			if (bullHold.ready()) {
				LivingEntity victim = bullHold.target();
				Vec3 center = victim.getBoundingBox().getCenter();
				bullHold.release();
				bullHold = null;
				if (victim.hurt(asta.damageSources().mobAttack(asta),
						(float) ((twoHorns ? 14 : 10) * asta.combatDamageScale()))) {
					asta.setLastHurtMob(victim);
				}
				// Launch speed along the charge direction plus a small upward push; hurtMarked
				// makes the server send the new velocity to clients.
				victim.setDeltaMovement(direction.scale(twoHorns ? 2.15 : 1.55).add(0, .28, 0));
				victim.hasImpulse = victim.hurtMarked = true;
				CloverBullThrustServerHandler.spawnImpactParticles(level, center, direction, twoHorns);
				visual(2, center, 28);
				bullVisual = false;
				CloverMagicServerHandler.sendSpellScreenShake(level, center, 90, 24,
						twoHorns ? 2.15F : 1.62F, twoHorns ? 10 : 7);
				asta.playSound(SoundEvents.RAVAGER_ROAR, 2.8F, twoHorns ? .55F : .68F);
				asta.playSound(SoundEvents.WARDEN_SONIC_BOOM, 2.6F, .82F);
				finish();
			} else if (bullHold.released()) {
				finish();
			}
			return true;
		}
		asta.lookAt(EntityAnchorArgument.Anchor.EYES, asta.getEyePosition().add(direction.scale(8)));
		asta.setYBodyRot(asta.getYRot());
		// Ticks 0 to 11 are wind-up, spent only turning toward the charge direction.
		if (time < 12) {
			return true;
		}
		if (time == 12) {
			// A downward charge from the ground is first lifted 0.65 blocks so the first sub-step
			// does not hit the floor; if that lift is blocked, the charge is cancelled.
			if (direction.y < -.03 && asta.onGround()) {
				Vec3 lift = new Vec3(0, .65, 0);
				if (!AstaFlightRoute.clear(level, asta, asta.position(), asta.position().add(lift))) {
					finish();
					return true;
				}
				asta.move(MoverType.SELF, lift);
			}
			floatGravity();
			bullVisual = true;
			visual(0, asta.position(), 24);
			asta.playSound(SoundEvents.RAVAGER_ROAR, .9F, .85F);
		}
		// The charge runs from tick 12 to 35, which is 24 ticks.
		if (time >= 36) {
			finish();
			return true;
		}
		// The charge moves in small sub-steps so walls and targets are not skipped within a tick
		for (int i = 0; i < 12; i++) {
			// Twelve sub-steps of this length add up to 3.35 blocks per tick.
			double travel = 0.2791666666666667;
			Vec3 start = asta.getBoundingBox().getCenter(), end = start.add(direction.scale(travel));
			// The block ray reaches half a block past the step, so the charge stops just before it
			// reaches a wall.
			BlockHitResult hit = level.clip(new ClipContext(start, end.add(direction.scale(.5)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, asta));
			if (hit.getType() != HitResult.Type.MISS) {
				finish();
				return true;
			}
			LivingEntity nearest = null;
			double nearestDistance = Double.MAX_VALUE;
			for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(.8),
					e -> e != asta && e.isAlive() && !e.isSpectator())) {
				Optional<Vec3> point = victim.getBoundingBox().inflate(.55).clip(start, end);
				// Distance to where the step's segment enters the victim's grown box, or zero if
				// the segment starts inside it; the nearest creature wins.
				double distance = point.isPresent() ? start.distanceToSqr(point.get())
						: victim.getBoundingBox().inflate(.55).contains(start) ? 0 : Double.MAX_VALUE;
				if (distance < nearestDistance) {
					nearest = victim;
					nearestDistance = distance;
				}
			}
			// Any creature in the path ends the charge; it is held only if it can be damaged, is
			// visible and the hold starts successfully.
			if (nearest != null) {
				if (asta.canDamageTarget(nearest) && asta.hasLineOfSight(nearest)) {
					bullHold = AstaImpactHold.begin(asta, nearest, direction, 10, previousGravity);
					if (bullHold != null) {
						visual(1, nearest.getBoundingBox().getCenter(), 10);
						asta.playSound(SoundEvents.SHIELD_BLOCK, 2.2F, .58F);
						return true;
					}
				}
				finish();
				return true;
			}
			Vec3 step = direction.scale(travel);
			if (!AstaFlightRoute.clear(level, asta, asta.position(), asta.position().add(step))) {
				finish();
				return true;
			}
			asta.move(MoverType.SELF, step);
			cutHostileMagic(level);
		}
		asta.hasImpulse = true;
		asta.fallDistance = 0;
		return true;
	}

	/**
	 * Wind-up until tick 10, then flight along route waypoints, switching to a landing route at
	 * tick 90 or once next to a grounded target, with a hard end at tick 170.
	 */
	private void tickFlight(ServerLevel level, LivingEntity target, int time) {
		if (time < 10) {
			return;
		}
		if (time == 10) {
			floatGravity();
			asta.playSound(SoundEvents.TRIDENT_RIPTIDE_2.value(), 1, .7F);
		}
		if (!landing && (time >= 90 || asta.distanceTo(target) < 3 && target.onGround())) {
			landing = true;
			Vec3 ground = landingPoint(level);
			if (ground == null) {
				finish();
				return;
			}
			route = AstaFlightRoute.find(level, asta, ground);
			flightGoal = ground;
		}
		// While not landing, the goal and route are recomputed every 12 ticks to follow a moving
		// target.
		if (!landing && time % 12 == 0) {
			flightGoal = approachPoint(target);
			route = AstaFlightRoute.find(level, asta, flightGoal);
		}
		if (time >= 170 || route.isEmpty()) {
			finish();
			return;
		}
		for (int i = 0; i < 3; i++) {
			// Waypoints closer than about 0.28 blocks are dropped, but the last one is always kept
			// as the goal.
			while (route.size() > 1 && asta.position().distanceToSqr(route.peekFirst()) < .08) {
				route.removeFirst();
			}
			Vec3 next = route.peekFirst(), delta = next.subtract(asta.position());
			// Within 0.15 blocks of the goal, a landing flight ends, while an approach flight
			// hovers until the next reroute.
			if (delta.length() < .15) {
				if (landing) {
					finish();
					return;
				}
				break;
			}
			// Up to three steps of at most 0.25 blocks each, which is 0.75 blocks per tick.
			Vec3 step = delta.normalize().scale(Math.min(.25, delta.length()));
			if (!AstaFlightRoute.clear(level, asta, asta.position(), asta.position().add(step))) {
				finish();
				return;
			}
			asta.move(MoverType.SELF, step);
		}
		asta.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
		asta.setYBodyRot(asta.getYRot());
		asta.hasImpulse = true;
		asta.fallDistance = 0;
		// Fires a slash at ticks 24, 54, 84 and so on, only before landing and only with the
		// second weapon held.
		if (!landing && time % 30 == 24 && asta.hasDweller() && asta.hasLineOfSight(target)
				&& asta.distanceTo(target) < 25) {
			Vec3 aim = target.getBoundingBox().getCenter().subtract(asta.getEyePosition()).normalize();
			Vec3 origin = asta.getEyePosition().add(aim);
			LightlessSlashEntity.prepareTrapReflection(asta.getUUID(), origin, aim,
					(float) (.45 * asta.combatDamageScale()), 1, .75F, false, true);
			// The spawn context set by prepareTrapReflection is cleared in finally, so a failed
			// spawn does not leave it set for a later slash.
			try {
				IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(level, BlockPos.containing(origin),
						MobSpawnType.MOB_SUMMONED);
			} finally {
				LightlessSlashEntity.clearSpawnContext();
			}
			asta.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1, .7F);
		}
	}

	/**
	 * True when the mob's box, moved to the point and lowered 0.2 blocks, would collide, meaning
	 * there is ground beneath it.
	 */
	private boolean supported(ServerLevel level, Vec3 point) {
		return !level.noCollision(asta,
				asta.getBoundingBox().move(point.subtract(asta.position())).move(0, -.2, 0));
	}

	/**
	 * Three blocks from the target on the mob's side, one block up; for example a mob at x 10 and
	 * a target at x 0 on equal ground gives x 3, one block higher. If the two stand directly above
	 * each other, the side toward negative z is used.
	 */
	private Vec3 approachPoint(LivingEntity target) {
		Vec3 away = asta.position().subtract(target.position()).multiply(1, 0, 1).normalize();
		if (away.lengthSqr() < .1) {
			away = new Vec3(0, 0, -1);
		}
		return target.position().add(away.scale(3)).add(0, 1, 0);
	}

	/**
	 * Searches growing square rings of radius 0 to 5, checking each ring from the current height
	 * down to 16 blocks below. It returns the first block-centered spot that is free, supported
	 * and reachable by a route, so a horizontally nearer spot is chosen over a lower one.
	 */
	private Vec3 landingPoint(ServerLevel level) {
		for (int radius = 0; radius <= 5; radius++) {
			for (int y = 0; y <= 16; y++) {
				for (int x = -radius; x <= radius; x++) {
					for (int z = -radius; z <= radius; z++) {
						Vec3 point = new Vec3(Math.floor(asta.getX()) + x + .5, Math.floor(asta.getY()) - y,
								Math.floor(asta.getZ()) + z + .5);
						if (level.noCollision(asta, asta.getBoundingBox().move(point.subtract(asta.position())))
								&& supported(level, point)
								&& !AstaFlightRoute.find(level, asta, point).isEmpty()) {
							return point;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Called after each charge sub-step, so hostile magic within 0.7 blocks of the path is cut as
	 * the mob passes.
	 */
	private void cutHostileMagic(ServerLevel level) {
		for (Entity magic : level.getEntities(asta, asta.getBoundingBox().inflate(.7),
				CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
			UUID id = CloverProjectileInteractions.owner(magic);
			Entity owner = id == null ? null : level.getEntity(id);
			if (owner != asta && (owner == null || !asta.isAlliedTo(owner)) && asta.hasLineOfSight(magic)) {
				CloverAntiMagicWeaponCutHandler.cut(level, asta, magic);
			}
		}
	}

	/**
	 * Saves the original no-gravity flag only on the first call, so repeated calls cannot
	 * overwrite it with the temporary value.
	 */
	private void floatGravity() {
		if (!temporaryGravity) {
			previousGravity = asta.isNoGravity();
			temporaryGravity = true;
			asta.setNoGravity(true);
		}
		asta.setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Ends whichever mobility action is running and resets the state that begin and floatGravity
	 * changed; it is safe to call when no hold or temporary gravity is active.
	 */
	private void finish() {
		if (bullHold != null) {
			bullHold.release();
			bullHold = null;
		}
		// Read before finishAction runs, because the cleanup below depends on which action was
		// running.
		int action = asta.combatAction();
		if (bullVisual) {
			visual(3, asta.position(), 0);
		}
		bullVisual = false;
		if (temporaryGravity) {
			asta.setNoGravity(previousGravity);
			asta.setDeltaMovement(Vec3.ZERO);
			asta.fallDistance = 0;
			temporaryGravity = false;
		}
		if (action == BULL_THRUST) {
			asta.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		}
		// A flight that ends in the air adds 100 ticks of hidden slow falling so the drop does no
		// harm.
		if (action == SWORD_FLIGHT && asta.isAlive() && !asta.onGround()) {
			asta.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
		}
		route.clear();
		asta.chooseCombatWeapon();
		asta.finishAction(BULL_THRUST);
	}

	/**
	 * The first argument is a stage code: 0 at launch, 1 on contact, 2 on impact and 3 on a finish
	 * after launch.
	 */
	private void visual(int action, Vec3 point, int duration) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(asta,
				new CloverBullThrustVisualPayload(action, asta.getUUID(), point.x, point.y, point.z,
						(float) direction.x, (float) direction.y, (float) direction.z, duration,
						asta.getId(), twoHorns));
	}

	/**
	 * The running action is saved only so load can undo its side effects.
	 */
	void save(CompoundTag tag) {
		tag.putInt("AstaBullCooldown", bullCooldown);
		tag.putInt("AstaEvadeCooldown", evadeCooldown);
		tag.putInt("AstaFlightCooldown", flightCooldown);
		tag.putBoolean("AstaMobilityGravity", temporaryGravity);
		tag.putBoolean("AstaMobilityOldGravity", previousGravity);
		tag.putInt("AstaMobilityAction", asta.combatAction());
	}

	/**
	 * Actions are never resumed after loading: gravity is restored if it was suspended, the
	 * charge's offhand item is cleared, and any saved mobility action is ended. Cooldowns are
	 * clamped to zero or more.
	 */
	void load(CompoundTag tag) {
		bullCooldown = Math.max(0, tag.getInt("AstaBullCooldown"));
		evadeCooldown = Math.max(0, tag.getInt("AstaEvadeCooldown"));
		flightCooldown = Math.max(0, tag.getInt("AstaFlightCooldown"));
		if (tag.getBoolean("AstaMobilityGravity")) {
			asta.setNoGravity(tag.getBoolean("AstaMobilityOldGravity"));
		}
		temporaryGravity = bullVisual = false;
		route.clear();
		if (tag.getInt("AstaMobilityAction") == BULL_THRUST) {
			asta.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		}
		if (isAction(tag.getInt("AstaMobilityAction"))) {
			asta.finishAction(BULL_THRUST);
		}
	}
}
