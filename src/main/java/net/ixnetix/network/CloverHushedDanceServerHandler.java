/*
 * Runs a timed evasion state for players using spirit_wind magic, kept per player in a static map
 * keyed by UUID. Each server tick ends a dance that has expired, changed level or become
 * ineligible, and resends the remaining time every five ticks. It then scans nearby projectiles
 * for one about to hit. The highest-priority incoming-damage listener also tries a dodge against
 * projectile and melee hits and cancels the damage when it succeeds. A dodge moves the player
 * sideways to a spot chosen by safeStep, spends mana, flips the preferred side and starts an
 * eight-tick cooldown, while sync sends state to every player within 192 blocks.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHushedDanceServerHandler {
	/**
	 * Base length of 200 ticks; the Dance constructor passes it through CloverRuneSpell's duration
	 * before storing it.
	 */
	public static final int DURATION = 20 * 10;
	/**
	 * Minimum gap in game ticks between two dodges, enforced both in tickPlayer's projectile scan
	 * and in dodge itself.
	 */
	public static final int DODGE_INTERVAL = 8;

	/**
	 * At most one dance per player UUID; entries leave through stop or when the server stops.
	 */
	private static final Map<UUID, Dance> ACTIVE = new HashMap<>();

	private CloverHushedDanceServerHandler() {
	}

	public static boolean active(ServerPlayer p) {
		return ACTIVE.containsKey(p.getUUID());
	}

	public static void cast(ServerPlayer p) {
		// Ending any current dance first sends a zero-tick packet, so the new dance restarts its
		// timer, cooldown and side from fresh.
		stop(p);
		Dance dance = new Dance(p);
		ACTIVE.put(p.getUUID(), dance);
		sync(p, p.position(), p.position(), dance.duration, false);
	}

	/**
	 * Every condition must hold; any failing check ends the dance on the next tick and blocks
	 * dodges.
	 */
	private static boolean eligible(ServerPlayer p) {
		return p.isAlive() && !p.isRemoved() && !p.isSpectator() && !p.isPassenger()
				&& CloverMagicServerHandler.getActiveMagicType(p)
				== CloverMagicData.findMagicType("spirit_wind")
				&& !CloverDarkBindingServerHandler.isBound(p)
				&& !CloverBlackHoleServerHandler.isFrozen(p)
				&& !CloverNachtDevilHandler.paralyzed(p)
				&& !CloverSecondSightHandler.active(p)
				&& !CloverMonumentHandler.bound(p)
				&& !CloverShadowRestraintHandler.restrained(p)
				&& !CloverDarkGardenHandler.captured(p)
				&& !CloverShadowServerHandler.active(p)
				&& !CloverShadowCorridorHandler.casting(p);
	}

	public static void tickPlayer(ServerPlayer p) {
		Dance d = ACTIVE.get(p.getUUID());
		if (d == null) {
			return;
		}
		// Age is measured against the level stored at cast, so after a level change the player is
		// checked against that level and stopped.
		long age = d.level.getGameTime() - d.start;
		if (!eligible(p) || p.level() != d.level || age >= d.duration) {
			stop(p);
			return;
		}
		// Resends the remaining ticks every fifth tick, e.g. duration 200 at age 45 sends 155.
		if (age % 5L == 0L) {
			sync(p, p.position(), p.position(), (int) (d.duration - age), false);
		}
		// Because lastDodge starts at start minus 8, the very first tick of a dance already passes
		// this cooldown.
		if (d.level.getGameTime() - d.lastDodge < DODGE_INTERVAL) {
			return;
		}
		// Dodge the first unobstructed projectile that would reach the player within three ticks
		for (Projectile projectile : d.level.getEntitiesOfClass(Projectile.class,
				p.getBoundingBox().inflate(12.0),
				q -> q.isAlive() && q.getOwner() != p)) {
			if (projectile.getOwner() instanceof LivingEntity owner && p.isAlliedTo(owner)) {
				continue;
			}
			Vec3 motion = projectile.getDeltaMovement();
			// Projectiles slower than 0.1 blocks per tick (squared speed under 0.01) are treated
			// as not incoming.
			if (motion.lengthSqr() < 1.0 / 100.0) {
				continue;
			}
			Vec3 from = projectile.position();
			// Straight-line prediction over three ticks from current velocity, without gravity or
			// drag.
			Vec3 to = from.add(motion.scale(3.0));
			// The player box grows by 0.65 on each side as a margin; an empty clip means the
			// predicted path misses it.
			if (p.getBoundingBox().inflate(0.65).clip(from, to).isEmpty()) {
				continue;
			}
			// A block between the projectile and the player's centre counts as cover, so no dodge
			// is spent on that projectile.
			BlockHitResult wall = d.level.clip(new ClipContext(from, p.getBoundingBox().getCenter(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
			// If dodge refuses (cooldown, no safe spot, no mana) the loop moves on to the next
			// projectile.
			if (wall.getType() == HitResult.Type.MISS
					&& dodge(p, motion)) {
				break;
			}
		}
	}

	// Finds a sideways step perpendicular to the incoming direction, trying the far distance first
	public static java.util.Optional<Vec3> safeStep(LivingEntity p, Vec3 incoming, int preferredSide) {
		// A vertical or zero incoming vector normalizes to near zero, so the look direction and
		// then +Z serve as fallbacks.
		Vec3 flat = new Vec3(incoming.x, 0, incoming.z).normalize();
		if (flat.lengthSqr() < 1.0 / 100.0) {
			flat = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize();
		}
		if (flat.lengthSqr() < 1.0 / 100.0) {
			flat = new Vec3(0, 0, 1);
		}
		// Horizontal perpendicular, e.g. flat (1,0,0) gives side (0,0,1).
		Vec3 side = new Vec3(-flat.z, 0, flat.x);
		// Candidates are tried in order 2.6 preferred, 2.6 opposite, 1.8 preferred, 1.8 opposite,
		// and the first one that passes wins.
		for (double distance : new double[]{2.6D, 1.8D}) {
			for (int sign : new int[]{preferredSide, -preferredSide}) {
				Vec3 delta = side.scale(distance * sign);
				Vec3 destination = p.position().add(delta);
				AABB box = p.getBoundingBox().move(delta);
				// Rejects unloaded chunks, spots outside the world border, ledges where a grounded
				// player's box lowered 0.4 touches nothing, and liquid.
				if (!p.level().hasChunkAt(BlockPos.containing(destination))
						|| !p.level().getWorldBorder().isWithinBounds(box)
						|| p.onGround() && p.level().noCollision(p,
						box.move(0, -0.4, 0))
						|| p.level().containsAnyLiquid(box)) {
					continue;
				}
				// Samples the block just under the destination's feet so damaging floors are
				// avoided.
				BlockState floor = p.level().getBlockState(BlockPos.containing(
						destination.add(0, -0.1, 0)));
				if (floor.is(Blocks.MAGMA_BLOCK) || floor.is(Blocks.CAMPFIRE)
						|| floor.is(Blocks.SOUL_CAMPFIRE)) {
					continue;
				}
				boolean clear = true;
				// Sweeps the box along the path in twelve sub-steps, about 0.22 blocks each for
				// 2.6, so a step cannot pass through a thin wall.
				for (int step = 1; step <= 12; step++) {
					if (!p.level().noCollision(p, p.getBoundingBox()
							.move(delta.scale(step / 12.0)))) {
						clear = false;
						break;
					}
				}
				if (clear) {
					return java.util.Optional.of(destination);
				}
			}
		}
		return java.util.Optional.empty();
	}

	public static boolean dodge(ServerPlayer p, Vec3 incoming) {
		Dance d = ACTIVE.get(p.getUUID());
		// Rechecks every condition here because dodge is reached from both the tick scan and the
		// damage listener.
		if (d == null || !eligible(p) || d.level != p.level()
				|| d.level.getGameTime() - d.start >= d.duration
				|| d.level.getGameTime() - d.lastDodge < DODGE_INTERVAL) {
			return false;
		}
		var destination = safeStep(p, incoming, d.side);
		if (destination.isEmpty()) {
			return false;
		}
		// Base cost 35 goes through spellManaCost; running out of mana ends the whole dance, not
		// just this dodge.
		if (!CloverMagicServerHandler.trySpendMana(p, CloverProgressionData.spellManaCost(p, 35),
				"Spirit's Hushed Dance")) {
			stop(p);
			return false;
		}
		Vec3 from = p.position();
		Vec3 to = destination.get();
		p.teleportTo(d.level, to.x, to.y, to.z, p.getYRot(), p.getXRot());
		// Clearing velocity and setting hurtMarked makes the server push the zeroed motion to the
		// client after the teleport.
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		d.lastDodge = d.level.getGameTime();
		// Alternating sides makes consecutive dodges go back and forth.
		d.side = -d.side;
		// Dodge packets carry both endpoints and last the cooldown plus four ticks, 12 in all.
		sync(p, from, to, DODGE_INTERVAL + 4, true);
		return true;
	}

	/**
	 * Highest priority lets a successful dodge cancel the damage before lower-priority listeners
	 * act on it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hurt(LivingIncomingDamageEvent e) {
		if (e.getAmount() <= 0.0F || !(e.getEntity() instanceof ServerPlayer p) || !active(p)) {
			return;
		}
		DamageSource source = e.getSource();
		Entity direct = source.getDirectEntity();
		// Damage with no direct entity, explosions and invulnerability-bypassing damage cannot be
		// dodged.
		if (direct == null || source.is(DamageTypeTags.IS_EXPLOSION)
				|| source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return;
		}
		boolean melee = source.is(DamageTypes.MOB_ATTACK)
				|| source.is(DamageTypes.PLAYER_ATTACK)
				|| source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
		if (!source.is(DamageTypeTags.IS_PROJECTILE) && !melee) {
			return;
		}
		// The direction from the attacker or projectile to the player is what safeStep steps
		// across.
		Vec3 incoming = p.position().subtract(direct.position());
		if (dodge(p, incoming)) {
			e.setCanceled(true);
		}
	}

	/**
	 * The active flag is derived from ticks, so a zero-tick packet tells clients the dance ended;
	 * the 192-block radius includes the player itself.
	 */
	public static void sync(LivingEntity p, Vec3 from, Vec3 to, int ticks, boolean dodge) {
		CloverHushedDancePayload packet = new CloverHushedDancePayload(p.getUUID(),
				from.x, from.y, from.z, to.x, to.y, to.z, ticks, ticks > 0, dodge);
		if (p.level() instanceof ServerLevel level) {
			for (ServerPlayer viewer : level.players()) {
				if (viewer.distanceToSqr(p) < 192.0D * 192.0D) {
					PacketDistributor.sendToPlayer(viewer, packet, new CustomPacketPayload[0]);
				}
			}
		}
	}

	public static void stop(ServerPlayer p) {
		// Only a real removal sends the end packet, so repeated stop calls are silent.
		if (ACTIVE.remove(p.getUUID()) != null) {
			sync(p, p.position(), p.position(), 0, false);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// Iterates a copy because tickPlayer may call stop, which removes from the map during the
		// loop.
		for (Dance d : List.copyOf(ACTIVE.values())) {
			tickPlayer(d.player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			stop(p);
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent e) {
		// Clears without sending packets, since no players remain to receive them.
		ACTIVE.clear();
	}

	/**
	 * Per-cast state: fixed duration, level and start time, plus the mutable dodge timestamp and
	 * side.
	 */
	private static final class Dance {
		final int duration;
		final ServerPlayer player;
		final ServerLevel level;
		final long start;
		long lastDodge;
		/**
		 * Either 1 or -1, the side safeStep tries first.
		 */
		int side = 1;

		Dance(ServerPlayer p) {
			this.duration = new CloverRuneSpell(p).duration(DURATION);
			this.player = p;
			this.level = p.serverLevel();
			this.start = level.getGameTime();
			this.lastDodge = start - DODGE_INTERVAL;
		}
	}
}
