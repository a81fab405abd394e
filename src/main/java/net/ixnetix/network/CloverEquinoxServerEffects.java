/*
 * Runs the server side of a charged cast in timed stages, keeping one CastState per player UUID in
 * the static CASTS map. start records the state and sends an opening visual payload to nearby
 * clients. tick then does nothing for a player without state: it refreshes the aim and emits dark
 * particles every call, and once elapsed time passes one, two and three fifths of the charge it
 * picks block groups, breaks those blocks into bird particles, and releases crow particles.
 * prepareRelease drops the state silently, cancel drops it and sends a cancel payload, and
 * broadcastFire is independent of stored state.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverEquinoxServerEffects {
	/**
	 * Blocks taken per group; index i pairs with forwardOffsets[i] and sideOffsets[i] in
	 * takeBlockGroups, so up to 7+9+6+5 = 27 blocks per cast.
	 */
	private static final int[] GROUP_SIZES = {7, 9, 6, 5};
	private static final int CROW_COUNT = 24;
	/**
	 * Squared 256-block radius, compared against distanceToSqr so no square root is needed.
	 */
	private static final double BROADCAST_RANGE_SQR = 256.0 * 256.0;
	/**
	 * One entry per player; calling start again replaces the earlier state and resets every stage
	 * flag.
	 */
	private static final Map<UUID, CastState> CASTS = new HashMap<>();

	private CloverEquinoxServerEffects() {
	}

	public static void start(ServerPlayer player, int chargeTicks) {
		Vec3 direction = lookDirection(player);
		// Charge is floored at 5 so that totalTicks / 5 in tick is at least 1.
		CastState state = new CastState(player.serverLevel().getGameTime(), Math.max(5, chargeTicks), direction);
		CASTS.put(player.getUUID(), state);
		broadcast(player.serverLevel(), player.position(), new CloverEquinoxVisualPayload(
				0,
				player.getUUID(),
				player.getX(),
				player.getY(),
				player.getZ(),
				(float) direction.x,
				(float) direction.y,
				(float) direction.z,
				state.totalTicks,
				player.getRandom().nextInt()
		));
	}

	public static void tick(ServerPlayer player) {
		CastState state = CASTS.get(player.getUUID());
		if (state == null) {
			return;
		}

		// Aim is refreshed every tick, so later stages follow where the player looks at that
		// moment, not where they looked at start.
		state.direction = lookDirection(player);
		// Clamped so a game time earlier than the recorded start still gives zero rather than a
		// negative count.
		int elapsed = (int) Math.max(0, player.serverLevel().getGameTime() - state.startGameTime);
		spawnRisingDarkness(player, elapsed);

		// For totalTicks 40, stage is 8: groups at elapsed 8, birds at 16, crows at 24. Each flag
		// makes its step run once, and the >= tests let a late tick fire several steps in this
		// order.
		int stage = Math.max(1, state.totalTicks / 5);
		if (!state.groupsTaken && elapsed >= stage) {
			state.groupsTaken = true;
			takeBlockGroups(player, state, stage);
		}
		if (!state.birdsReleased && elapsed >= stage * 2) {
			state.birdsReleased = true;
			releaseBirds(player, state);
		}
		if (!state.crowsReleased && elapsed >= stage * 3) {
			state.crowsReleased = true;
			releaseCrows(player, state);
		}
	}

	public static void prepareRelease(ServerPlayer player) {
		CASTS.remove(player.getUUID());
	}

	public static void cancel(ServerPlayer player) {
		if (CASTS.remove(player.getUUID()) == null) {
			return;
		}
		broadcast(player.serverLevel(), player.position(), new CloverEquinoxVisualPayload(
				3,
				player.getUUID(),
				player.getX(),
				player.getY(),
				player.getZ(),
				0.0f,
				0.0f,
				0.0f,
				0,
				0
		));
	}

	public static void broadcastFire(ServerLevel level, UUID owner, Vec3 origin, Vec3 direction) {
		broadcast(level, origin, new CloverEquinoxVisualPayload(
				2,
				owner,
				origin.x,
				origin.y,
				origin.z,
				(float) direction.x,
				(float) direction.y,
				(float) direction.z,
				140,
				level.getRandom().nextInt()
		));
	}

	private static void spawnRisingDarkness(ServerPlayer player, int elapsed) {
		ServerLevel level = player.serverLevel();
		// 16 particles on ticks where elapsed is a multiple of 5, otherwise 10.
		int count = 10 + (elapsed % 5 == 0 ? 6 : 0);
		for (int index = 0; index < count; index++) {
			double radius = 0.2 + player.getRandom().nextDouble() * 1.45;
			double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			double x = player.getX() + Math.cos(angle) * radius;
			double y = player.getY() + player.getRandom().nextDouble() * 0.35;
			double z = player.getZ() + Math.sin(angle) * radius;
			double upward = 0.09 + player.getRandom().nextDouble() * 0.20;
			// Indices 0, 4, 8 and so on get large smoke, the rest ink. With count 0 the three
			// offset arguments act as a motion vector scaled by 1.0, so each particle rises at its
			// own upward speed.
			level.sendParticles(index % 4 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SQUID_INK,
					x,
					y,
					z,
					0,
					0.0,
					upward,
					0.0,
					1.0);
		}
	}

	private static void takeBlockGroups(ServerPlayer player, CastState state, int stage) {
		ServerLevel level = player.serverLevel();
		Vec3 look = state.direction;
		// Horizontal look is used so groups stay level; when looking almost straight up or down
		// its length is near zero and the yaw-based direction is used instead.
		Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
		if (flatLook.lengthSqr() < 1.0E-6) {
			flatLook = Vec3.directionFromRotation(0.0f, player.getYRot());
		}
		flatLook = flatLook.normalize();
		// Horizontal vector perpendicular to flatLook; negative side offsets place a group on the
		// opposite side.
		Vec3 right = new Vec3(-flatLook.z, 0.0, flatLook.x);
		double[] forwardOffsets = {3.5, 0.8, -3.8, -7.5};
		double[] sideOffsets = {-3.2, 4.0, -4.6, 2.9};
		// Packed positions shared across all groups so no block is picked by two groups.
		Set<Long> usedBlocks = new HashSet<>();

		for (int group = 0; group < GROUP_SIZES.length; group++) {
			Vec3 anchor = player.position()
					.add(0.0, 0.6, 0.0)
					.add(flatLook.scale(forwardOffsets[group]))
					.add(right.scale(sideOffsets[group]));
			List<BlockPos> blocks = nearestConvertibleBlocks(level, player, anchor, GROUP_SIZES[group], usedBlocks);
			if (blocks.isEmpty()) {
				continue;
			}

			// Group center is the mean of its block centers, e.g. blocks at y 64 and 66 give 65.0
			// plus 0.5.
			Vec3 center = Vec3.ZERO;
			for (BlockPos blockPos : blocks) {
				state.birdBlocks.add(blockPos);
				center = center.add(Vec3.atCenterOf(blockPos));
			}
			center = center.scale(1.0 / Math.max(1, blocks.size()));
			broadcast(level, center, new CloverEquinoxVisualPayload(
					1,
					player.getUUID(),
					center.x,
					center.y,
					center.z,
					(float) look.x,
					(float) look.y,
					(float) look.z,
					stage,
					player.getRandom().nextInt()
			));
		}

		// Sounds play even when every group came back empty.
		level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.6f, 0.45f);
		level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.45f, 1.65f);
	}

	/**
	 * Scans the 11×7×11 box around the anchor, skips used blocks, blocks within 2 blocks of the
	 * player, air, wither-immune blocks, blocks with a block entity and unbreakable ones (negative
	 * destroy speed), then keeps the count nearest to the anchor and marks them used. Returns
	 * fewer than count, or none, when candidates run short.
	 */
	private static List<BlockPos> nearestConvertibleBlocks(ServerLevel level, ServerPlayer player, Vec3 anchor, int count, Set<Long> usedBlocks) {
		BlockPos center = BlockPos.containing(anchor);
		List<BlockPos> candidates = new ArrayList<>();
		for (BlockPos nearby : BlockPos.betweenClosed(
				center.offset(-5, -3, -5),
				center.offset(5, 3, 5)
		)) {
			// betweenClosed yields a reused mutable position, so a copy is needed before storing
			// it.
			BlockPos blockPos = nearby.immutable();
			if (usedBlocks.contains(blockPos.asLong()) || Vec3.atCenterOf(blockPos).distanceToSqr(player.position()) < 4.0) {
				continue;
			}
			BlockState state = level.getBlockState(blockPos);
			if (state.isAir()
					|| state.is(BlockTags.WITHER_IMMUNE)
					|| state.hasBlockEntity()
					|| state.getDestroySpeed(level, blockPos) < 0.0f) {
				continue;
			}
			candidates.add(blockPos);
		}
		candidates.sort(Comparator.comparingDouble(blockPos -> Vec3.atCenterOf(blockPos).distanceToSqr(anchor)));
		if (candidates.size() > count) {
			candidates = new ArrayList<>(candidates.subList(0, count));
		}
		for (BlockPos blockPos : candidates) {
			usedBlocks.add(blockPos.asLong());
		}
		return candidates;
	}

	private static void releaseBirds(ServerPlayer player, CastState state) {
		ServerLevel level = player.serverLevel();
		Vec3 flatLook = new Vec3(state.direction.x, 0.0, state.direction.z);
		if (flatLook.lengthSqr() < 1.0E-6) {
			flatLook = Vec3.directionFromRotation(0.0f, player.getYRot());
		}
		flatLook = flatLook.normalize();
		Vec3 right = new Vec3(-flatLook.z, 0.0, flatLook.x);

		// Each stored block is checked again because the world can change between stages;
		// protected arena blocks are only excluded here, and a block whose destroy call returns
		// false yields no birds.
		for (BlockPos blockPos : state.birdBlocks) {
			BlockState blockState = level.getBlockState(blockPos);
			if (blockState.isAir()
					|| blockState.is(BlockTags.WITHER_IMMUNE)
					|| blockState.hasBlockEntity()
					|| CloverEntranceExamServerHandler.isProtectedArenaBlock(level, blockPos)
					|| blockState.getDestroySpeed(level, blockPos) < 0.0f) {
				continue;
			}
			if (!CloverSpellTerrain.destroy(level, blockPos, false, player)) {
				continue;
			}
			Vec3 center = Vec3.atCenterOf(blockPos);
			// Points from the block toward the player's eyes; if the eye is at the center the zero
			// vector is kept and origin equals the center.
			Vec3 toward = player.getEyePosition().subtract(center);
			if (toward.lengthSqr() > 1.0E-6) {
				toward = toward.normalize();
			}
			Vec3 origin = center.add(toward.scale(0.72));
			// Two birds per broken block, the second scattered twice as widely sideways.
			for (int bird = 0; bird < 2; bird++) {
				double spread = bird == 0 ? 0.24 : 0.48;
				Vec3 spawn = origin.add(right.scale(player.getRandom().nextGaussian() * spread))
						.add(flatLook.scale(player.getRandom().nextGaussian() * 0.20))
						.add(0.0, player.getRandom().nextGaussian() * 0.22, 0.0);
				// Pulls birds toward eye height: a bird 5 blocks below the eye gets 5 × 0.032 =
				// 0.16, clamped to 0.13.
				double targetLift = Mth.clamp((player.getEyeY() - spawn.y) * 0.032, -0.13, 0.13);
				double speed = 0.32 + player.getRandom().nextDouble() * 0.24;
				Vec3 velocity = state.direction.scale(speed)
						.add(right.scale(player.getRandom().nextGaussian() * 0.075))
						.add(flatLook.scale(player.getRandom().nextGaussian() * 0.025))
						.add(0.0, targetLift + player.getRandom().nextGaussian() * 0.045, 0.0);
				level.sendParticles((SimpleParticleType) IxnetixModParticleTypes.MANA_BIRD.get(),
						spawn.x,
						spawn.y,
						spawn.z,
						0,
						velocity.x,
						velocity.y,
						velocity.z,
						1.0);
			}
		}
		level.playSound(null, player.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 1.7f, 0.72f);
	}

	private static void releaseCrows(ServerPlayer player, CastState state) {
		ServerLevel level = player.serverLevel();
		Vec3 flatLook = new Vec3(state.direction.x, 0.0, state.direction.z);
		if (flatLook.lengthSqr() < 1.0E-6) {
			flatLook = Vec3.directionFromRotation(0.0f, player.getYRot());
		}
		flatLook = flatLook.normalize();
		Vec3 right = new Vec3(-flatLook.z, 0.0, flatLook.x);
		for (int crow = 0; crow < CROW_COUNT; crow++) {
			// CROW_COUNT * 2 / 3 is 16: crows 0–15 start behind the player, with 0–4 trailing up
			// to 9.7 blocks back; crows 16–23 start between 0.5 behind and 4.3 ahead.
			boolean behind = crow < CROW_COUNT * 2 / 3;
			boolean longTrailer = crow < 5;
			double forward = behind
					? -(1.20 + player.getRandom().nextDouble() * (longTrailer ? 8.5 : 4.8))
					: -0.50 + player.getRandom().nextDouble() * 4.8;
			double sideLimit = 2.8 + player.getRandom().nextDouble() * 2.8;
			double side = (player.getRandom().nextDouble() * 2.0 - 1.0) * sideLimit;
			Vec3 origin = player.position()
					.add(flatLook.scale(forward))
					.add(right.scale(side))
					.add(0.0, 0.25 + player.getRandom().nextDouble() * 3.2, 0.0);
			// A crow 3 blocks below the eye gets 3 × 0.028 = 0.084, clamped to 0.08.
			double targetLift = Mth.clamp((player.getEyeY() - origin.y) * 0.028, -0.08, 0.08);
			double speed = 0.34 + player.getRandom().nextDouble() * 0.28;
			Vec3 velocity = state.direction.scale(speed)
					.add(right.scale(player.getRandom().nextGaussian() * 0.095))
					.add(flatLook.scale(player.getRandom().nextGaussian() * 0.03))
					.add(0.0, targetLift + player.getRandom().nextGaussian() * 0.055, 0.0);
			level.sendParticles((SimpleParticleType) IxnetixModParticleTypes.MANA_CROW.get(),
					origin.x,
					origin.y,
					origin.z,
					0,
					velocity.x,
					velocity.y,
					velocity.z,
					1.0);
		}
		level.playSound(null, player.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 2.2f, 0.42f);
	}

	private static Vec3 lookDirection(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		// Falls back to +Z when the look vector is near zero, so callers always get a unit vector.
		return look.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	/**
	 * Sends only to players in the same level within 256 blocks of origin.
	 */
	private static void broadcast(ServerLevel level, Vec3 origin, CloverEquinoxVisualPayload payload) {
		for (ServerPlayer viewer : level.getServer().getPlayerList().getPlayers()) {
			if (viewer.serverLevel() == level && viewer.distanceToSqr(origin) <= BROADCAST_RANGE_SQR) {
				PacketDistributor.sendToPlayer(viewer, payload);
			}
		}
	}

	/**
	 * Per-cast progress: birdBlocks is filled by takeBlockGroups and read by releaseBirds, and the
	 * three flags keep each stage to a single run.
	 */
	private static final class CastState {
		private final long startGameTime;
		private final int totalTicks;
		private final List<BlockPos> birdBlocks = new ArrayList<>();
		private Vec3 direction;
		private boolean groupsTaken;
		private boolean birdsReleased;
		private boolean crowsReleased;

		private CastState(long startGameTime, int totalTicks, Vec3 direction) {
			this.startGameTime = startGameTime;
			this.totalTicks = totalTicks;
			this.direction = direction;
		}
	}
}
