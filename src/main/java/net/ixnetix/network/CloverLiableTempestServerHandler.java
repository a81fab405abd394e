/*
 * Pins living targets in place for DURATION ticks. findTarget picks the nearest valid entity on
 * the player's 24-block look ray, and cast records a Bind for it in the shared BINDS map, keyed by
 * the target's UUID, then tells nearby players. On each server tick of a bound entity, its motion
 * is zeroed and it is teleported back to the recorded position. Every ten ticks the surface anchor
 * points are recomputed, and every five ticks the state is resent. When the bind lapses, an
 * inactive packet is sent and a player caster earns binding XP; leaving the level or a server stop
 * also drops binds.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLiableTempestServerHandler {
	/**
	 * DURATION is measured in game ticks elapsed since the bind's start time.
	 */
	public static final int DURATION = 120, COMPRESS = 20;
	/**
	 * Only one bind per target: cast does a plain put, so casting again replaces the old bind and
	 * restarts its timer.
	 */
	private static final Map<UUID, Bind> BINDS = new HashMap<>();
	private CloverLiableTempestServerHandler() {}

	public static LivingEntity findTarget(ServerPlayer p) {
		Vec3 start = p.getEyePosition(), end = start.add(p.getLookAngle().scale(24));
		// The box from eye to ray end, grown by 1, is only a coarse prefilter. Each candidate must
		// then intersect the segment with its box grown by 0.4, and the one whose entry point is
		// nearest the eye wins, or null if none.
		return p.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(1),
				t -> t != p && t.isAlive() && !t.isSpectator() && !(t instanceof ArmorStand) && !p.isAlliedTo(t)
						&& p.hasLineOfSight(t) && !isBound(t) && (!(t instanceof ServerPlayer other) || p.canHarmPlayer(other))
						&& CloverBlackCocoonServerHandler.canSpellHit(t, p.getUUID())).stream()
				.filter(t -> t.getBoundingBox().inflate(.4).clip(start, end).isPresent())
				.min(Comparator.comparingDouble(t -> t.getBoundingBox().inflate(.4).clip(start, end)
						.orElse(end).distanceToSqr(start))).orElse(null);
	}
	public static void cast(LivingEntity caster, LivingEntity target) {
		// Any failing check returns without recording anything.
		if (caster.level().isClientSide() || !caster.isAlive() || !target.isAlive() || caster.level() != target.level() || caster.isAlliedTo(target)
				|| !caster.hasLineOfSight(target) || !CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID())) return;

		target.stopRiding();
		// The anchor is the target's position at cast time and start is the current game time.
		Bind bind = new Bind(caster.getUUID(), target.position(), target.level().dimension(), target.level().getGameTime(), findAnchors(target));
		BINDS.put(target.getUUID(), bind);
		if (target instanceof ServerPlayer p) {
			CloverMagicServerHandler.cancelPendingCastForBinding(p);
			CloverSpiritStormServerHandler.stop(p);
		}
		// The first active packet goes out at once, without waiting for the tick-based resend.
		sync(target, bind, true);
	}

	/**
	 * For eight horizontal directions 45 degrees apart, rays of 10 blocks at four vertical offsets
	 * look for a side face. Failing that, downward probes at radii 5, 3 and 1.5 look for a visible
	 * floor. The result holds at most eight points, can be empty and is immutable.
	 */
	public static List<Vec3> findAnchors(Entity target){
		Level world = target.level();
		ArrayList<Vec3> result = new ArrayList<>();

		for(int i = 0; i < 8; i++){
			double angle = i * Math.PI / 4.0;
			// Ray height cycles through 0.25, 0.47 and 0.69 of the target's height. For example, i
			// = 4 gives i % 3 = 1, so 0.47 × 1.8 = 0.846 above the feet.
			Vec3 from = target.position().add(0.0D, target.getBbHeight() * (0.25D + 0.22D * (i % 3)), 0.0D);
			Vec3 ray = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
			Vec3 chosen = null;

			for(double rise : new double[]{1.8D, 0.0D, -0.6D, 3.8D}){
				Vec3 end = from.add(ray.scale(10.0D)).add(0.0D, rise, 0.0D);
				if(!world.hasChunkAt(BlockPos.containing(end)))
					continue;

				BlockHitResult hit = world.clip(new ClipContext(
					from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));

				if(hit.getType() == HitResult.Type.BLOCK
					&& hit.getDirection().getAxis() != Direction.Axis.Y
					&& hit.getLocation().distanceToSqr(from) > 1.0D){
					// Nudged 0.025 along the face normal so the point sits just outside the block.
					chosen = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.025D));
					break;
				}
			}

			if(chosen == null){
				for(double radius : new double[]{5.0D, 3.0D, 1.5D}){
					Vec3 top = from.add(ray.scale(radius)).add(0.0D, 2.0D, 0.0D);
					Vec3 bottom = top.add(0.0D, -10.0D, 0.0D);
					if(!world.hasChunkAt(BlockPos.containing(top)))
						continue;

					BlockHitResult hit = world.clip(new ClipContext(
						top, bottom, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));

					if(hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP){
						Vec3 point = hit.getLocation().add(0.0D, 0.025D, 0.0D);
						BlockHitResult sight = world.clip(new ClipContext(
							from, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));

						// The floor point counts as visible if the sight ray misses or stops
						// within about 0.14 blocks of it.
						if(sight.getType() == HitResult.Type.MISS
							|| sight.getLocation().distanceToSqr(point) < 0.02D){
							chosen = point;
							break;
						}
					}
				}
			}

			if(chosen != null){
				boolean duplicate = false;
				for(Vec3 a : result)
					duplicate |= a.distanceToSqr(chosen) < 0.1D;
				if(!duplicate) result.add(chosen);
			}
		}
		return List.copyOf(result);
	}
	public static boolean isBound(Entity target) {
		Bind b = BINDS.get(target.getUUID());
		// For example, with start 1000 the target is bound through time 1119 and unbound from
		// 1120.
		return b != null && target.isAlive() && b.dimension.equals(target.level().dimension()) && target.level().getGameTime() - b.start < DURATION;
	}
	@SubscribeEvent public static void tick(EntityTickEvent.Post e) {
		Entity t = e.getEntity();
		if (t.level().isClientSide()) return;
		Bind b = BINDS.get(t.getUUID());
		if (b == null) return;

		Entity owner = ((ServerLevel) t.level()).getEntity(b.caster);
		LivingEntity caster = owner instanceof LivingEntity living ? living : null;
		long age = t.level().getGameTime() - b.start;
		// A caster that is missing, dead, in another level, or a YunoGrinberryallEntity with no AI
		// or unable to damage the target ends the bind as surely as expiry does.
		if (!isBound(t) || caster == null || !caster.isAlive() || caster.level() != t.level()
				|| caster instanceof YunoGrinberryallEntity yuno && (yuno.isNoAi() || !yuno.canDamageTarget(t))) {
			BINDS.remove(t.getUUID());
			sync(t, b, false);
			// XP equals the elapsed ticks clamped to 0..DURATION, so age 150 gives 120.
			if (caster instanceof ServerPlayer player) CloverSpellProgressionData.addBindingXp(player, "Liable Tempest", Math.min(DURATION, Math.max(0, age)));
			return;
		}
		t.setDeltaMovement(Vec3.ZERO);
		t.fallDistance = 0;
		// Marks the entity so its zeroed motion is sent to clients.
		t.hurtMarked = true;
		if (t instanceof Mob mob) mob.getNavigation().stop();
		// Teleports only when more than 0.01 blocks off the anchor.
		if (t.position().distanceToSqr(b.anchor) > 1.0E-4D) t.teleportTo(b.anchor.x, b.anchor.y, b.anchor.z);
		if(age % 10 == 0){
			// Bind is an immutable record, so it is rebuilt with the same anchor and start and a
			// fresh anchor list.
			b = new Bind(b.caster, b.anchor, b.dimension, b.start, findAnchors(t));
			BINDS.put(t.getUUID(), b);
		}
		if (age % 5 == 0) sync(t, b, true);
	}

	private static void sync(Entity t, Bind b, boolean active) {
		// Radius is max(0.38, width × 0.53 + 0.08). For example, width 0.6 gives 0.398, and height
		// is scaled by 0.97.
		CloverLiableTempestPayload packet = new CloverLiableTempestPayload(b.caster, t.getUUID(), b.anchor.x, b.anchor.y, b.anchor.z,
			Math.max(.38, t.getBbWidth() * .53 + .08), t.getBbHeight() * .97, DURATION, (int) (t.level().getGameTime() - b.start), active,
			b.anchors);
		// Only players within 192 blocks receive it, compared squared to avoid a square root.
		if (t.level() instanceof ServerLevel level) for (ServerPlayer viewer : level.players()) if (viewer.distanceToSqr(t) < 192 * 192) PacketDistributor.sendToPlayer(viewer, packet);
	}

	@SubscribeEvent public static void leave(EntityLeaveLevelEvent e) {
		if (e.getLevel().isClientSide()) return;
		// Leaving the level awards no XP; clients just get the inactive packet.
		Bind b = BINDS.remove(e.getEntity().getUUID());
		if (b != null) sync(e.getEntity(), b, false);
	}
	@SubscribeEvent public static void stopped(ServerStoppedEvent ignored) { BINDS.clear(); }
	/**
	 * caster and dimension are checked each tick, start fixes expiry, and anchors is the surface
	 * point list sent to clients.
	 */
	private record Bind(UUID caster, Vec3 anchor, ResourceKey<Level> dimension, long start, List<Vec3> anchors) {}
}
