/*
 * Runs a travelling blade attack on the server. fire builds a slash record for the caster, sends
 * its start point and direction to nearby players and plays the release effects. On each player
 * tick the slash moves forward a fixed step: it cuts blocks, strikes entities and emits trail
 * effects until it reaches its full range or is blocked. Records sit in a static map keyed by
 * caster UUID, so a caster has at most one slash, and fire clears any earlier one first. cancel
 * removes the record and sends a zeroed visual; death, spectator mode, a dimension change and
 * logout all lead there.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverZettenFlyingSlashServerHandler {
	public static final float MAX_DISTANCE = 40.0F;
	public static final int TRAVEL_TICKS = 20;
	public static final int FADE_TICKS = 20;
	public static final float HALF_HEIGHT = 1.5F;
	public static final float HALF_WIDTH = 0.9F;
	/**
	 * 40 / 20 gives 2 blocks per tick, so an unblocked slash covers its full range in 20 ticks.
	 */
	private static final float DISTANCE_PER_TICK = MAX_DISTANCE / TRAVEL_TICKS;
	/**
	 * Samples are spaced closer than one block, so a 2-block step checks about ten points on each
	 * of the three height bands.
	 */
	private static final double BLOCK_SAMPLE_STEP = 0.20D;
	private static final double VISUAL_RANGE = 192.0D;
	/**
	 * Keyed by caster UUID. An entry lives from fire until cancel or until the slash reaches
	 * MAX_DISTANCE.
	 */
	private static final Map<UUID, SlashState> ACTIVE_SLASHES = new HashMap<>();

	private CloverZettenFlyingSlashServerHandler() {}

	public static void fire(ServerPlayer caster) { fire(caster, 1.0F); }

	public static void fire(ServerPlayer caster, float timingScale) {
		// Clearing first means viewers of the previous slash get its clear packet before the new
		// visual arrives.
		cancel(caster);
		Vec3 direction = lookDirection(caster);
		// The start point sits 0.9 blocks ahead of the eyes. The clip from the eyes to that point
		// stops a slash cast against a wall from starting inside it, and the 0.01 pull-back keeps
		// it on the caster's side of the hit face.
		Vec3 origin = caster.getEyePosition().add(direction.scale(0.9D));
		BlockHitResult wall = caster.serverLevel().clip(new ClipContext(
				caster.getEyePosition(), origin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (wall.getType() != HitResult.Type.MISS)
			origin = wall.getLocation().subtract(direction.scale(0.01D));
		// side is direction × world-up. Looking straight up or down makes this near zero, so a
		// horizontal vector from the yaw is used instead; a yaw of 0 gives (1, 0, 0).
		Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (side.lengthSqr() < 1.0E-6D) {
			float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
			side = new Vec3(Mth.cos(yaw), 0.0D, Mth.sin(yaw));
		}
		side = side.normalize();
		// side × direction is perpendicular to both, which completes an orthonormal frame. bladeUp
		// is the blade's height axis.
		Vec3 bladeUp = side.cross(direction).normalize();
		// The floor of 8 applies before the timing scale. Attack 5 with multiplier 1.2 gives 6,
		// raised to 8; a scale of 2 then gives 16, and a scale of 0.75 gives 6.
		float damage = (float) Math.max(8.0D, caster.getAttributeValue(Attributes.ATTACK_DAMAGE)
				* CloverSkillCooldownServerHandler.zettenFlyingSlashDamageMultiplier(caster));
		damage *= timingScale;
		SlashState slash = new SlashState(caster.level().dimension(), origin, direction, side, bladeUp, damage);
		ACTIVE_SLASHES.put(caster.getUUID(), slash);

		// Clients get the start point, direction and timing once. The server sends no per-tick
		// positions.
		CloverZettenFlyingSlashVisualPayload visual = new CloverZettenFlyingSlashVisualPayload(caster.getUUID(),
				origin.x, origin.y, origin.z,
				(float) direction.x, (float) direction.y, (float) direction.z,
				MAX_DISTANCE, TRAVEL_TICKS, FADE_TICKS, caster.getRandom().nextInt());
		double visualRangeSq = VISUAL_RANGE * VISUAL_RANGE;
		// Only players in the caster's level within 192 blocks (36864 squared) of the start point
		// receive the visual.
		for (ServerPlayer viewer : caster.serverLevel().players())
			if (viewer.distanceToSqr(origin) <= visualRangeSq)
				PacketDistributor.sendToPlayer(viewer, visual);

		caster.swing(InteractionHand.MAIN_HAND, true);
		spawnReleaseEffects(caster.serverLevel(), origin, direction, side, bladeUp);
		CloverMagicServerHandler.sendSpellScreenShake(caster.serverLevel(), origin, 72.0F, 13, 1.25F, 0);
		caster.displayClientMessage(Component.literal("Zetten: Flying Slash"), true);
	}

	public static void cancel(ServerPlayer caster) {
		SlashState removed = ACTIVE_SLASHES.remove(caster.getUUID());
		// Casters without an active slash return here, so logout and repeated cancels send
		// nothing.
		if (removed == null)
			return;
		// An empty visual tells nearby clients to drop the slash
		CloverZettenFlyingSlashVisualPayload visual = new CloverZettenFlyingSlashVisualPayload(caster.getUUID(),
				0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 1.0F, 0.0F, 0, 0, 0);
		// Range is measured from the stored start point, not from where the caster stands now.
		double range = VISUAL_RANGE * VISUAL_RANGE;
		for (ServerPlayer viewer : caster.serverLevel().players())
			if (viewer.distanceToSqr(removed.origin) <= range)
				PacketDistributor.sendToPlayer(viewer, visual);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer caster) || caster.level().isClientSide())
			return;
		SlashState slash = ACTIVE_SLASHES.get(caster.getUUID());
		if (slash == null)
			return;
		if (!caster.isAlive() || caster.isSpectator() || caster.level().dimension() != slash.dimension) {
			cancel(caster);
			return;
		}

		// For example, previous 38 gives requested min(40, 40) = 40, and the last step is clamped
		// to the range.
		float previous = slash.distance;
		float requested = Math.min(MAX_DISTANCE, previous + DISTANCE_PER_TICK);
		float travelled = cutBlocks(caster, slash, previous, requested);
		// Hits use the distance actually reached, so entities past a blocking block are not
		// struck.
		hitTargets(caster, slash, previous, travelled);
		spawnTravelEffects(caster.serverLevel(), slash, travelled);
		// Reaching full range only drops the record and sends no clear packet. A slash stopped
		// short goes through cancel.
		slash.distance = travelled;
		// Stopped early by an unbreakable block
		if (travelled < requested)
			cancel(caster);
		else if (travelled >= MAX_DISTANCE)
			ACTIVE_SLASHES.remove(caster.getUUID());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cancel(player);
	}

	/**
	 * Returns how far the slash got this tick. With terrain changes disabled it returns end
	 * unchanged. Samples run from start to end inclusive; the 1e-4 slack absorbs floating-point
	 * drift in d. Each sample checks three points: the centre and ±1 block along bladeUp.
	 */
	private static float cutBlocks(ServerPlayer caster, SlashState slash, float start, float end) {
		if (!CloverSpellTerrain.enabled(caster.level()))
			return end;
		ServerLevel level = caster.serverLevel();
		int particleBudget = 16;
		for (double d = start; d <= end + 1.0E-4D; d += BLOCK_SAMPLE_STEP) {
			Vec3 center = slash.origin.add(slash.direction.scale(d));
			for (int band = -1; band <= 1; band++) {
				Vec3 point = center.add(slash.bladeUp.scale(band));
				BlockPos pos = BlockPos.containing(point);
				// Packed positions are recorded once per slash, so a block already cut or checked
				// is never tested again, including the overlap at each tick's start.
				if (!slash.cutBlocks.add(pos.asLong()))
					continue;
				BlockState state = level.getBlockState(pos);
				// Passable blocks are skipped without stopping the slash.
				if (state.isAir() || state.getCollisionShape(level, pos).isEmpty())
					continue;
				// Wither-immune, block-entity, unbreakable (negative hardness) and arena-protected
				// blocks, or a failed destroy, stop the slash just short of the sample. Start 10,
				// blocked at d = 12.4, returns 12.39. It never returns less than start, so
				// distance never goes backward.
				if (state.is(BlockTags.WITHER_IMMUNE) || state.hasBlockEntity()
						|| state.getDestroySpeed(level, pos) < 0.0F
						|| CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos)
						|| !CloverSpellTerrain.destroy(level, pos, false, caster))
					return Math.max(start, (float) d - 0.01F);
				// Debris particles are capped at 16 blocks per tick.
				if (particleBudget-- > 0) {
					Vec3 blockCenter = Vec3.atCenterOf(pos);
					CloverSharedCast.particles(caster, level, new BlockParticleOption(ParticleTypes.BLOCK, state),
							blockCenter.x, blockCenter.y, blockCenter.z, 4, 0.28D, 0.28D, 0.28D, 0.13D);
				}
			}
		}
		return end;
	}

	/**
	 * A coarse box search over the swept volume finds candidates. Each candidate then gets an
	 * exact test in the blade's own axes and a line-of-sight check.
	 */
	private static void hitTargets(ServerPlayer caster, SlashState slash, float start, float end) {
		Vec3 startCenter = slash.origin.add(slash.direction.scale(start));
		Vec3 endCenter = slash.origin.add(slash.direction.scale(end));
		Vec3 bottom = slash.bladeUp.scale(-HALF_HEIGHT);
		Vec3 top = slash.bladeUp.scale(HALF_HEIGHT);
		Vec3 edge = slash.side.scale(HALF_WIDTH);
		// The box spans two opposite corners of the blade at the start and end positions, padded
		// by 1.65 blocks. The precise test below filters the candidates.
		AABB path = bounds(startCenter.add(bottom).subtract(edge), startCenter.add(top).add(edge),
				endCenter.add(bottom).subtract(edge), endCenter.add(top).add(edge)).inflate(1.65D);
		for (LivingEntity target : caster.serverLevel().getEntitiesOfClass(LivingEntity.class, path,
				entity -> isValidTarget(caster, entity))) {
			// Each entity is hit at most once per slash.
			if (slash.hitTargets.contains(target.getUUID()))
				continue;
			// The target centre is projected onto the travel, height and side axes. An entity 0.6
			// wide and 1.95 tall gets radius 0.85 and half height 0.975. It is accepted along the
			// path within [start - 0.85, end + 0.85], with |height| ≤ 2.475 and |width| ≤ 1.75.
			Vec3 relative = target.getBoundingBox().getCenter().subtract(slash.origin);
			double distance = relative.dot(slash.direction);
			double height = relative.dot(slash.bladeUp);
			double width = relative.dot(slash.side);
			double radius = target.getBbWidth() * 0.5D + 0.55D;
			double halfHeight = target.getBbHeight() * 0.5D;
			if (distance < start - radius || distance > end + radius
					|| Math.abs(height) > HALF_HEIGHT + halfHeight || Math.abs(width) > HALF_WIDTH + radius)
				continue;
			// Sight is traced from the slash's start point, not from its head. Blocks cut earlier
			// are already gone from that line.
			BlockHitResult sight = caster.serverLevel().clip(new ClipContext(slash.origin,
					target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			if (sight.getType() != HitResult.Type.MISS)
				continue;
			// Targets are only recorded once they pass every check, so one that fails this tick
			// can still be hit on a later tick.
			slash.hitTargets.add(target.getUUID());
			strikeTarget(caster, slash, target);
		}
	}

	private static void strikeTarget(ServerPlayer caster, SlashState slash, LivingEntity target) {
		ServerLevel level = caster.serverLevel();
		// Knockback and effects only follow when hurt reports that the damage applied.
		if (!target.hurt(level.damageSources().playerAttack(caster), slash.damage))
			return;
		Vec3 push = slash.direction.scale(1.15D);
		// The target keeps 18% of its current motion and gains 1.15 along the slash direction.
		// hurtMarked makes the server send the new velocity to clients.
		target.setDeltaMovement(target.getDeltaMovement().scale(0.18D).add(push));
		target.hasImpulse = true;
		target.hurtMarked = true;
		Vec3 impact = target.getBoundingBox().getCenter();
		CloverSharedCast.particles(caster, level, ParticleTypes.SWEEP_ATTACK, impact.x, impact.y, impact.z,
				5, 0.45D, 0.75D, 0.45D, 0.0D);
		CloverSharedCast.particles(caster, level, ParticleTypes.CRIT, impact.x, impact.y, impact.z,
				20, 0.50D, 0.85D, 0.50D, 0.17D);
		CloverSharedCast.particles(caster, level, ParticleTypes.GUST, impact.x, impact.y, impact.z,
				5, 0.45D, 0.85D, 0.45D, 0.08D);
		level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
				SoundSource.PLAYERS, 1.9F, 1.35F);
	}

	private static boolean isValidTarget(ServerPlayer caster, LivingEntity target) {
		// Excludes the caster, dead or spectating entities, armor stands, the listed entity types
		// and anything allied to the caster.
		return target != caster && target.isAlive() && !target.isSpectator()
				&& !(target instanceof ArmorStand)
				&& !(target instanceof BlackBladeEntity) && !(target instanceof LightlessSlashEntity)
				&& !(target instanceof DimensionSlashEntity) && !(target instanceof DeathThrustEntity)
				&& !(target instanceof BlackHoleEntity) && !(target instanceof BlackMoonEntity)
				&& !(target instanceof BlackCocoonEntity) && !(target instanceof BroomEntityEntity)
				&& !caster.isAlliedTo(target);
	}

	private static void spawnReleaseEffects(ServerLevel level, Vec3 origin, Vec3 direction, Vec3 side, Vec3 bladeUp) {
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, 2.20F, 1.55F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 3.00F, 0.62F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.BREEZE_WIND_CHARGE_BURST,
				SoundSource.PLAYERS, 2.00F, 0.72F);
		level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, 1, 0.08D, 0.20D, 0.08D, 0.0D);
		level.sendParticles(ParticleTypes.GUST, origin.x, origin.y, origin.z, 5, 0.35D, 0.82D, 0.35D, 0.08D);
		// Five puffs sit at -1.32 to 1.32 along bladeUp and alternate ±0.08 sideways. With a count
		// of 0, sendParticles treats the offsets as a velocity. Outer bands move faster, up to
		// 0.14.
		for (int band = -2; band <= 2; band++) {
			Vec3 point = origin.add(bladeUp.scale(band * 0.66D))
					.add(side.scale((band & 1) == 0 ? 0.08D : -0.08D));
			Vec3 velocity = direction.scale(0.12D + Math.abs(band) * 0.01D);
			level.sendParticles(ParticleTypes.CLOUD, point.x, point.y, point.z, 0,
					velocity.x, velocity.y, velocity.z, 1.0D);
		}
	}

	private static void spawnTravelEffects(ServerLevel level, SlashState slash, float distance) {
		Vec3 head = slash.origin.add(slash.direction.scale(distance));
		// At 2 blocks per tick, distances 4, 8, 12… pass the &3 test (every second tick), and 8,
		// 16, 24… pass &7 (every fourth tick). A blocked distance such as 12.39 truncates to 12
		// and also passes.
		if (((int) distance & 3) == 0) {
			level.sendParticles(ParticleTypes.GUST, head.x, head.y, head.z, 1,
					0.16D, 0.52D, 0.16D, 0.025D);
			Vec3 upper = head.add(slash.side.scale(level.random.nextGaussian() * 0.08D))
					.add(slash.bladeUp.scale(level.random.nextBoolean() ? 1.10D : -1.10D));
			Vec3 velocity = slash.direction.scale(-0.045D);
			level.sendParticles(ParticleTypes.CLOUD, upper.x, upper.y, upper.z, 0,
					velocity.x, velocity.y, velocity.z, 1.0D);
		}
		if (((int) distance & 7) == 0) {
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, head.x, head.y, head.z, 1,
					0.08D, 0.50D, 0.08D, 0.0D);
			level.playSound(null, head.x, head.y, head.z, SoundEvents.WIND_CHARGE_BURST,
					SoundSource.PLAYERS, 0.85F, 1.45F);
		}
	}

	private static Vec3 lookDirection(ServerPlayer caster) {
		Vec3 look = caster.getLookAngle();
		// With a zero look vector it falls back to the horizontal forward vector from yaw; a yaw
		// of 0 gives (0, 0, 1).
		if (look.lengthSqr() < 1.0E-6D) {
			float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
			look = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
		}
		return look.normalize();
	}

	/**
	 * Builds the smallest axis-aligned box that holds every given point.
	 */
	private static AABB bounds(Vec3... points) {
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
		for (Vec3 point : points) {
			minX = Math.min(minX, point.x); minY = Math.min(minY, point.y); minZ = Math.min(minZ, point.z);
			maxX = Math.max(maxX, point.x); maxY = Math.max(maxY, point.y); maxZ = Math.max(maxZ, point.z);
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Holds one slash's fixed frame (start point and three unit axes) and its damage, which are
	 * set at cast time. It also holds mutable progress: the distance travelled, the UUIDs already
	 * struck and the packed block positions already checked.
	 */
	private static final class SlashState {
		private final ResourceKey<Level> dimension;
		private final Vec3 origin;
		private final Vec3 direction;
		private final Vec3 side;
		private final Vec3 bladeUp;
		private final float damage;
		private final Set<UUID> hitTargets = new HashSet<>();
		private final Set<Long> cutBlocks = new HashSet<>();
		private float distance;

		private SlashState(ResourceKey<Level> dimension, Vec3 origin, Vec3 direction, Vec3 side,
				Vec3 bladeUp, float damage) {
			this.dimension = dimension;
			this.origin = origin;
			this.direction = direction;
			this.side = side;
			this.bladeUp = bladeUp;
			this.damage = damage;
		}
	}
}
