package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side forecasts of spell paths and nearby projectiles, sent to sighted players. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpellForesightServer {
	private record Path(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to, long tick) {}

	private static final Map<UUID, Path> PATHS = new HashMap<>();

	public static void path(ServerLevel level, UUID id, LivingEntity owner, Vec3 from, Vec3 to) {
		// Replaces any earlier path under the same id. A path must be recorded again every tick to
		// stay visible, because snapshot drops it after one tick and tick() removes it after two.
		PATHS.put(id, new Path(level, owner, from, to, level.getGameTime()));
	}

	public static void forget(UUID id) { PATHS.remove(id); }

	/**
	 * Casts a ray from start along velocity times ticks and stops at the first collider block.
	 * Fluids are ignored. If nothing is hit, the full end point is returned.
	 */
	public static Vec3 endpoint(ServerLevel level, Entity owner, Vec3 start, Vec3 velocity, int ticks) {
		return level.clip(new ClipContext(start, start.add(velocity.scale(ticks)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
	}

	public static List<CloverForesightPayload.Shape> snapshot(ServerPlayer viewer) {
		ServerLevel level = viewer.serverLevel();
		ArrayList<CloverForesightPayload.Shape> result = new ArrayList<>();
		for (var entry : PATHS.entrySet()) {
			Path p = entry.getValue();
			// Skips ids that already have a bandit forecast, paths from other levels, paths not
			// recorded this tick or the last one, paths with a dead owner, and paths ending 64 or
			// more blocks from the viewer.
			if (CloverBanditServerHandler.hasForecast(entry.getKey()) || p.level != level
					|| p.tick < level.getGameTime() - 1 || !p.owner.isAlive()
					|| p.to.distanceToSqr(viewer.position()) >= 64 * 64) continue;
			// Extends the last segment twenty more lengths from its end. For example, from (0,0,0)
			// and to (1,0,0) give an endpoint of up to (21,0,0), or the first block hit before
			// that.
			result.add(new CloverForesightPayload.Shape(-1, endpoint(level, p.owner, p.to, p.to.subtract(p.from), 20),
					0.3F, false, List.of(p.from, p.to, endpoint(level, p.owner, p.to, p.to.subtract(p.from), 20)), ""));
		}
		// Projectiles within 64 blocks get a predicted trail; resting ones fall back to their last movement.
		for (Entity entity : level.getEntities(viewer, viewer.getBoundingBox().inflate(64), e ->
				e instanceof Projectile || CloverProjectileInteractions.projectile(e))) {
			Vec3 velocity = entity.getDeltaMovement();
			// The threshold is 0.001 blocks per tick, squared.
			if (velocity.lengthSqr() < 0.000001) velocity = entity.position().subtract(new Vec3(entity.xo, entity.yo, entity.zo));
			var trail = new ArrayList<Vec3>();
			trail.add(entity.position());
			// Predicts at ticks 4, 8, 12, 16 and 20, so each trail holds six points including the
			// current position.
			for (int t = 4; t <= 20; t += 4) trail.add(CloverFuturePrediction.predict(entity, velocity, t));
			result.add(new CloverForesightPayload.Shape(entity.getId(), trail.getLast(),
					Math.max(0.1F, entity.getBbWidth() / 2F), false, List.copyOf(trail), ""));
		}
		// Paths and projectiles are added first, so the 256 cap below trims the later forecasts
		// first.
		CloverBanditServerHandler.forecast(level, viewer, result);
		CloverMagicServerHandler.forecastPending(viewer, result);
		CloverGravityHandler.forecast(viewer, result);
		// This is wider than the 64-block gathering because a shape's position is its predicted
		// endpoint, which can lie further out.
		return result.stream().filter(s -> s.position().distanceToSqr(viewer.position()) < 96 * 96)
				.limit(256).toList();
	}

	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Ages are measured against each path's own level clock.
		PATHS.values().removeIf(p -> p.tick < p.level.getGameTime() - 2 || !p.owner.isAlive());
		for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
			if (!CloverTemporalBuffs.sighted(p)) continue;
			PacketDistributor.sendToPlayer(p, new CloverForesightPayload(snapshot(p)));
		}
	}

	@SubscribeEvent public static void stop(ServerStoppedEvent event) { PATHS.clear(); }

	private CloverSpellForesightServer() {}
}
