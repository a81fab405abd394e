/*
 * Runs a timed rush: for DURATION ticks the server pushes the rusher forward along its facing and
 * damages living entities in the box it swept. Server state lives in ACTIVE, keyed by UUID, and
 * ServerTickEvent drives tickRush for each entry. The persistent-data keys UNTIL and FALL mirror
 * the rush on clients through CloverSeveringRushPayload and carry vertical speed from tick to
 * tick. cast starts a rush for a player, transfer moves a running rush onto another living entity,
 * and cancel ends it, restoring the mob AI flag and step height. Logout, player death and server
 * stop all call cancel.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSeveringRush {
	/**
	 * In ticks; 120 ticks is 6 seconds at 20 ticks per second.
	 */
	public static final int DURATION = 120;
	public static final double SPEED = 1D; // 20 blocks per second.
	/**
	 * Game time at which the rush ends, used by active on the client.
	 */
	public static final String UNTIL = "severing_rush_until";
	/**
	 * Vertical speed carried between ticks by move.
	 */
	public static final String FALL = "severing_rush_fall";
	private static final ResourceLocation STEP = ResourceLocation
			.parse("ixnetix:severing_rush_step");
	/**
	 * Server-side state only; clients rely on UNTIL instead.
	 */
	private static final Map<UUID, Rush> ACTIVE = new HashMap<>();

	/**
	 * budget is captured at creation and used for every hit. hits maps a target UUID to the
	 * elapsed tick of its last hit. pos is the position the rusher is held to. noAi keeps a mob's
	 * original flag, and ticks counts down the time left.
	 */
	private static final class Rush {
		final CloverSpellBudget budget = CloverSpellBudget.current();
		LivingEntity p;
		final ServerLevel level;
		final float power;
		final Map<UUID, Integer> hits = new HashMap<>();
		Vec3 pos;
		boolean noAi;
		int ticks = DURATION;

		Rush(ServerPlayer p, float power) {
			this.p = p;
			this.level = p.serverLevel();
			this.pos = p.position();
			this.power = power;
		}
	}

	/**
	 * On the server the map decides; elsewhere UNTIL is compared with the game time.
	 */
	public static boolean active(Player p) {
		return p instanceof ServerPlayer
				? ACTIVE.containsKey(p.getUUID())
				: p.getPersistentData().getLong(UNTIL) > p.level().getGameTime();
	}

	/**
	 * Adds 0.5 step height while rushing. The hasModifier check keeps repeated calls from
	 * stacking, which matters because move calls this every tick.
	 */
	public static void step(LivingEntity p, boolean enabled) {
		AttributeInstance attribute = p.getAttribute(Attributes.STEP_HEIGHT);
		if (attribute == null)
			return;
		if (enabled) {
			if (!attribute.hasModifier(STEP))
				attribute.addTransientModifier(new AttributeModifier(STEP, 0.5D,
						AttributeModifier.Operation.ADD_VALUE));
		} else {
			attribute.removeModifier(STEP);
		}
	}

	public static Vec3 direction(float yaw) {
		return Vec3.directionFromRotation(0F, yaw).scale(SPEED);
	}

	/** Moves the rusher one tick along its facing with simple gravity; horizontal motion stops at the world border or unloaded chunks. */
	public static void move(LivingEntity p) {
		step(p, true);
		p.setShiftKeyDown(false);
		p.setSprinting(false);
		// On the ground the entity is pressed down at 0.08. In the air the stored speed, clamped
		// so upward motion is dropped, loses 0.08 and is damped by 0.98; from -0.08 the next value
		// is (-0.08 - 0.08) * 0.98 = -0.1568.
		double vy = p.onGround()
				? -0.08D
				: (Math.min(0D, p.getPersistentData().getDouble(FALL)) - 0.08D) * 0.98D;
		Vec3 horizontal = direction(p.getYRot());
		Vec3 velocity = new Vec3(horizontal.x, vy, horizontal.z);
		AABB next = p.getBoundingBox().move(velocity);
		// Horizontal motion is zeroed when the moved box leaves the world border or the
		// destination chunk is not loaded, while falling still applies.
		if (!p.level().getWorldBorder().isWithinBounds(next)
				|| !p.level().hasChunkAt(BlockPos.containing(p.position().add(velocity))))
			velocity = new Vec3(0D, vy, 0D);
		p.setDeltaMovement(velocity);
		p.move(MoverType.SELF, velocity);
		// A vertical collision (landing or a ceiling) resets the carried speed so that a fall does
		// not keep building.
		p.getPersistentData().putDouble(FALL, p.verticalCollision ? 0D : vy);
		// Velocity is cleared after the manual move so the entity carries none into its next
		// physics step.
		p.setDeltaMovement(Vec3.ZERO);
	}

	public static void cast(ServerPlayer p, float power) {
		// A second cast during an active rush is ignored.
		if (active(p))
			return;
		// Other spell movement, riding, elytra flight and creative flight are ended so the rush is
		// the only source of motion.
		CloverSpinningSlash.cancel(p);
		CloverPoweredFlight.stop(p);
		CloverBlackMeteoriteServerHandler.cancel(p, true);
		p.stopRiding();
		p.stopFallFlying();
		p.setNoGravity(false);
		p.getAbilities().flying = false;
		p.onUpdateAbilities();
		Rush r = new Rush(p, power);
		ACTIVE.put(p.getUUID(), r);
		// Seeds FALL with the current downward speed; any upward speed becomes 0.
		p.getPersistentData().putDouble(FALL, Math.min(0D, p.getDeltaMovement().y));
		p.getPersistentData().putLong(UNTIL,
				p.level().getGameTime() + DURATION);
		step(p, true);
		sync(r, DURATION);
	}

	private static void sync(Rush r, int ticks) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(r.p,
				new CloverSeveringRushPayload(r.p.getUUID(), ticks));
	}

	public static void cancel(LivingEntity p) {
		Rush r = ACTIVE.remove(p.getUUID());
		// The keys and step modifier are cleared even when no rush is recorded.
		p.getPersistentData().remove(UNTIL);
		p.getPersistentData().remove(FALL);
		step(p, false);
		if (r == null)
			return;
		if (p instanceof Mob mob)
			mob.setNoAi(r.noAi);
		// The rusher is snapped back to the tracked position only when alive, connected, in the
		// same level and within 4 blocks (16 squared).
		if (p.isAlive() && !(p instanceof ServerPlayer sp && sp.hasDisconnected())
				&& p.level() == r.level && p.position().distanceToSqr(r.pos) < 16D)
			p.teleportTo(r.pos.x, r.pos.y, r.pos.z);
		// A tick count of 0 tells clients to clear UNTIL.
		sync(r, 0);
	}

	/**
	 * The remaining ticks, hit history and budget carry over to the new entity. A mob's AI is
	 * switched off and its old flag saved so that cancel can restore it.
	 */
	public static void transfer(ServerPlayer from, LivingEntity to) {
		Rush r = ACTIVE.remove(from.getUUID());
		if (r == null)
			return;
		sync(r, 0);
		from.getPersistentData().remove(UNTIL);
		from.getPersistentData().remove(FALL);
		step(from, false);
		r.p = to; r.pos = to.position();
		if (to instanceof Mob mob) { r.noAi = mob.isNoAi(); mob.getNavigation().stop(); mob.setNoAi(true); }
		ACTIVE.put(to.getUUID(), r);
		to.getPersistentData().putLong(UNTIL,
				to.level().getGameTime() + r.ticks);
		step(to, true);
		sync(r, r.ticks);
	}

	public static void tickRush(LivingEntity p) {
		Rush r = ACTIVE.get(p.getUUID());
		if (r == null)
			return;
		// Being more than 10 blocks (100 squared) from the tracked position means something else
		// moved the rusher, so the rush ends.
		if (!p.isAlive() || (p instanceof ServerPlayer sp && sp.hasDisconnected())
				|| p.isRemoved() || p.isSpectator() || p.level() != r.level
				|| p.position().distanceToSqr(r.pos) > 100D || p.isPassenger()
				|| CloverRestraintGate.blocked(p)
				|| (p instanceof ServerPlayer finalSlashing
						&& CloverFinalSlashLastStand.active(finalSlashing))) {
			cancel(p);
			return;
		}
		// Resets to the tracked position, undoing any other movement since the last tick, before
		// the swept box is measured.
		p.setPos(r.pos);
		AABB old = p.getBoundingBox();
		move(p);
		r.pos = p.position();
		// Hit everything within the box swept this tick; each target at most once every 10 ticks.
		for (LivingEntity t : r.level.getEntitiesOfClass(LivingEntity.class,
				old.minmax(p.getBoundingBox()).inflate(1.1), e -> e.isAlive()
						&& !e.isSpectator()
						&& !CloverBlackCrescentHandler.friendly(p, e)
						&& CloverBlackCocoonServerHandler.canSpellHit(e, p.getUUID()))) {
			int elapsed = DURATION - r.ticks;
			// The default of -20 makes any first hit pass the 10-tick gap, since elapsed starts at
			// 0 and 0 - (-20) = 20.
			if (elapsed - r.hits.getOrDefault(t.getUUID(), -20) < 10 || !p.hasLineOfSight(t))
				continue;
			// A hit deals 8 times the power. It is recorded only when hitCrediting reports
			// success, so a failed hit can be tried again on the next tick.
			if (CloverSpellBudget.hitCrediting(r.budget, t, p instanceof ServerPlayer
									? p.damageSources().indirectMagic(p, p)
									: p.damageSources().mobAttack(p), 8F * r.power))
				r.hits.put(t.getUUID(), elapsed);
		}
		// Clients are resynced every 5 ticks (115, 110 and so on) to correct drift in UNTIL.
		if (--r.ticks <= 0) cancel(p);
		else if (r.ticks % 5 == 0) sync(r, r.ticks);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// The values are copied because tickRush can remove entries through cancel.
		for (Rush r : List.copyOf(ACTIVE.values())) tickRush(r.p);
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) cancel(p);
	}
	@SubscribeEvent public static void death(LivingDeathEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) cancel(p);
	}
	/**
	 * A player who starts tracking a rusher is sent the remaining ticks.
	 */
	@SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) {
		if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof LivingEntity target) {
			Rush r = ACTIVE.get(target.getUUID());
			if (r != null) PacketDistributor.sendToPlayer(viewer,
					new CloverSeveringRushPayload(target.getUUID(), r.ticks));
		}
	}
	/**
	 * Ends rushes before the worlds are saved, so mobs are stored with their own AI flag.
	 */
	@SubscribeEvent public static void stopping(ServerStoppingEvent e) {
		for (Rush r : List.copyOf(ACTIVE.values())) cancel(r.p);
	}
	@SubscribeEvent public static void stopped(ServerStoppedEvent e) {
		// A second pass, then clear, so nothing is left for the next server start.
		for (Rush r : List.copyOf(ACTIVE.values())) cancel(r.p);
		ACTIVE.clear();
	}
}
