package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-owned spinning rush; switching magic, death or logout ends it. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpinningSlash {
	/**
	 * A rush lasts 40 ticks at 1.5 blocks per tick, which covers at most 60 blocks.
	 */
	public static final int DURATION = 40;
	public static final double SPEED = 1.5;
	private static final Map<UUID, Rush> ACTIVE = new HashMap<>();

	private static final class Rush {
		/**
		 * Captured once at cast time and kept through a transfer.
		 */
		final CloverSpellBudget budget = CloverSpellBudget.current();
		LivingEntity player;
		/**
		 * Stays the casting player after a transfer, so terrain carving is still
		 * permission-checked as that player.
		 */
		final ServerPlayer terrainOwner;
		final ServerLevel level;
		final Vec3 direction;
		boolean gravity, noAi;
		final float damage;
		final Set<UUID> hit = new HashSet<>();
		Vec3 position;
		int remaining = DURATION;

		Rush(ServerPlayer p, float damage) {
			player = p;
			terrainOwner = p;
			level = p.serverLevel();
			direction = p.getLookAngle().normalize();
			position = p.position();
			// Holds the previous no-gravity flag, which cancel restores.
			gravity = p.isNoGravity();
			this.damage = damage;
		}
	}

	public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }

	public static void cast(ServerPlayer p, float damage) {
		// Ends any running rush first so its saved gravity flag is restored before the new rush
		// captures it.
		cancel(p);
		p.stopRiding();
		CloverPoweredFlight.stop(p);
		CloverBlackMeteoriteServerHandler.cancel(p, true);
		Rush r = new Rush(p, damage);
		ACTIVE.put(p.getUUID(), r);
		p.setNoGravity(true);
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0F;
		sync(r);
	}

	private static void sync(Rush r) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(r.player,
				new CloverSpinningSlashPayload(r.player.getUUID(), r.remaining,
						(float) r.direction.x, (float) r.direction.y, (float) r.direction.z));
	}

	public static void cancel(LivingEntity p) {
		// Removing the entry first makes repeated cancels return early.
		Rush r = ACTIVE.remove(p.getUUID());
		if (r == null) return;
		p.setNoGravity(r.gravity);
		if (p instanceof Mob mob) mob.setNoAi(r.noAi);
		// Snaps back to the last rush position only if the entity is still close, within 4 blocks
		// (16 squared).
		if (p.isAlive() && p.level() == r.level
				&& (!(p instanceof ServerPlayer disconnected) || !disconnected.hasDisconnected())
				&& p.position().distanceToSqr(r.position) <= 16.0) {
			p.teleportTo(r.position.x, r.position.y, r.position.z);
		}
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		p.fallDistance = 0F;
		// A count of zero tells clients the rush has ended.
		r.remaining = 0;
		sync(r);
	}

	public static void tickRush(LivingEntity p) {
		Rush r = ACTIVE.get(p.getUUID());
		if (r == null) return;
		// Moving more than 4 blocks from the tracked position by other means ends the rush. Only
		// player holders must still have "slash" magic active, so transferred mobs skip that
		// check.
		if (!p.isAlive() || p.isRemoved() || p instanceof ServerPlayer disconnected && disconnected.hasDisconnected()
				|| p.isSpectator() || p.level() != r.level
				|| p.isPassenger() || p.position().distanceToSqr(r.position) > 16.0
				|| p instanceof ServerPlayer owner && (!"slash".equals(CloverMagicData.magicId(
						CloverMagicServerHandler.getActiveMagicType(owner))) || LiebePowerLock.active(owner))) {
			cancel(p);
			return;
		}
		// Six substeps of 0.25 blocks each, so collision, cuts and hits are checked every quarter
		// block.
		for (int step = 0; step < 6; step++) {
			Vec3 next = r.position.add(r.direction.scale(SPEED / 6.0));
			AABB box = p.getBoundingBox().move(next.subtract(p.position()));
			if (next.y < r.level.getMinBuildHeight() || next.y + p.getBbHeight() > r.level.getMaxBuildHeight()
					|| !r.level.getWorldBorder().isWithinBounds(box) || !r.level.hasChunkAt(BlockPos.containing(next))) {
				cancel(p);
				return;
			}
			// Carve terrain around the next step and clear the swept body volume.
			CloverImpactTerrain.breakQuietSphere(r.terrainOwner, next.add(0, 0.9, 0), 1.65);
			CloverImpactTerrain.clearRushBody(r.terrainOwner, box.inflate(0.001));
			// Carving happens before this check, so only blocks that could not be removed stop the
			// rush.
			if (!r.level.noCollision(p, box)) {
				cancel(p);
				return;
			}
			// A non-null result from the cut ends the rush, and the step is not taken.
			if (p instanceof ServerPlayer cutter && CloverSlashAdaptation.cut(cutter,
					r.position.add(0, 1, 0), next.add(0, 1, 0), 30F * r.damage) != null) {
				cancel(p);
				return;
			}
			r.position = next;
			for (LivingEntity target : r.level.getEntitiesOfClass(LivingEntity.class, box.inflate(1.1),
					t -> t.isAlive() && !t.isSpectator() && !CloverBlackCrescentHandler.friendly(p, t)
							&& CloverBlackCocoonServerHandler.canSpellHit(t, p.getUUID()))) {
				// A target joins the hit set only when the hit is credited, so a failed hit can
				// land on a later substep.
				if (r.hit.contains(target.getUUID()) || !p.hasLineOfSight(target)) continue;
				// Each target is hit at most once per rush.
				if (CloverSpellBudget.hitCrediting(r.budget, target,
						p instanceof ServerPlayer ? r.level.damageSources().indirectMagic(p, p)
								: r.level.damageSources().mobAttack(p), 30F * r.damage)) r.hit.add(target.getUUID());
			}
		}
		// The entity is moved once per tick, after all substeps.
		p.setPos(r.position);
		p.setDeltaMovement(Vec3.ZERO);
		p.setNoGravity(true);
		p.fallDistance = 0F;
		r.remaining--;
		if (r.remaining <= 0) cancel(p); else sync(r);
	}

	/** Hands an active rush to another entity, keeping its direction, damage and remaining ticks. */
	public static void transfer(ServerPlayer from, LivingEntity to) {
		Rush r = ACTIVE.remove(from.getUUID());
		if (r == null) return;
		// Sends a zero count under the old holder's UUID so clients end its visual, then restores
		// the count for the new holder.
		int remaining = r.remaining;
		r.remaining = 0;
		sync(r);
		r.remaining = remaining;
		from.setNoGravity(r.gravity);
		from.setDeltaMovement(Vec3.ZERO);
		r.player = to;
		r.position = to.position();
		r.gravity = to.isNoGravity();
		if (to instanceof Mob mob) {
			r.noAi = mob.isNoAi();
			mob.getNavigation().stop();
			// AI is held off during the rush, and the saved flag is restored on cancel.
			mob.setNoAi(true);
		}
		to.setNoGravity(true);
		ACTIVE.put(to.getUUID(), r);
		sync(r);
	}

	@SubscribeEvent public static void tick(ServerTickEvent.Post e) {
		// Iterates over a copy because tickRush may cancel and remove entries.
		for (Rush r : List.copyOf(ACTIVE.values())) tickRush(r.player);
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) cancel(p);
	}

	/** Ends rushes before the worlds are saved, so entities are stored with their own flags. */
	@SubscribeEvent public static void stopping(ServerStoppingEvent e) {
		for (Rush r : List.copyOf(ACTIVE.values())) cancel(r.player);
	}

	@SubscribeEvent public static void stopped(ServerStoppedEvent e) {
		// Iterates over a copy because cancel removes entries.
		for (Rush r : List.copyOf(ACTIVE.values())) cancel(r.player);
		ACTIVE.clear();
	}

	private CloverSpinningSlash() {}
}
