/*
 * Drives spatial spell 2, which teleports another entity to the point the caster aims at. select
 * picks the entity under the crosshair and stores it in a static map keyed by the caster's UUID.
 * That map lives only in memory: it is pruned every server tick and cleared when the server stops.
 * The reach, 5 to 30 blocks, is kept in the caster's persistent data and scroll changes it one
 * block at a time. cast needs prepare to pass, then moves the target and all its passengers by one
 * shared offset, shows gate effects at both ends and refreshes the action-bar status.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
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
public final class CloverFinralTeleportHandler {
	/**
	 * The owner object is kept as well as the UUID key so that tick can tell when the player list
	 * holds a newer entity for that player.
	 */
	private record Selection(ServerPlayer owner, Entity target) {
	}

	private static final Map<UUID, Selection> SELECTED = new HashMap<>();
	private static final String RANGE = "ixnetix_finral_tp_range";

	public static boolean matches(int magic, int spell) {
		return "spatial".equals(CloverMagicData.magicId(magic)) && spell == 2;
	}

	public static boolean authorized(ServerPlayer p) {
		int m = CloverMagicData.findMagicType("spatial");
		return p.isAlive() && !p.isSpectator() && CloverMagicServerHandler.getActiveMagicType(p) == m
				&& CloverSpellDiscoveryData.canUseSpell(p, m, 2, false);
	}

	public static int range(ServerPlayer p) {
		// A missing key gives the default of 5, and a stored value outside 5 to 30 is clamped on
		// read, so edited NBT cannot widen the reach.
		return Math.clamp(p.getPersistentData().contains(RANGE) ? p.getPersistentData().getInt(RANGE) : 5, 5, 30);
	}

	public static void scroll(ServerPlayer p, int step) {
		// Any step other than +1 or -1 is ignored, so one scroll packet moves the reach by exactly
		// one block.
		if (!authorized(p) || Math.abs(step) != 1)
			return;
		p.getPersistentData().putInt(RANGE, Math.clamp(range(p) + step, 5, 30));
		status(p);
	}

	private static boolean valid(Selection s) {
		// 1024 is 32 squared: a selection becomes stale past 32 blocks, in another level, or once
		// the target dies, is removed or turns spectator.
		return s.owner.isAlive() && s.target.isAlive() && !s.target.isRemoved() && !s.target.isSpectator()
				&& s.target.level() == s.owner.level() && s.owner.distanceToSqr(s.target) <= 1024;
	}

	public static Entity target(ServerPlayer p) {
		Selection s = SELECTED.get(p.getUUID());
		// Stale selections read as null here but stay in the map until tick removes them.
		return s != null && valid(s) ? s.target : null;
	}

	public static void select(ServerPlayer p) {
		if (!authorized(p))
			return;
		Vec3 from = p.getEyePosition(), to = from.add(p.getLookAngle().scale(32.0));
		// The ray stops at the first colliding block and ignores fluids, so entities behind walls
		// cannot be picked.
		to = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
				.getLocation();
		Entity best = null;
		// The bound starts at the block-hit distance, so only entities at or before that point
		// qualify; each closer hit lowers the bound, which leaves the nearest entity.
		double distance = from.distanceToSqr(to);
		for (Entity e : p.level().getEntities(p, new AABB(from, to).inflate(1),
				candidate -> candidate.isAlive() && !candidate.isSpectator())) {
			AABB box = e.getBoundingBox().inflate(0.15);
			// Each box is grown by 0.15 to make aiming easier; if the eye is inside a box, that
			// entity counts as hit at distance 0.
			Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
			if (hit.isPresent() && from.distanceToSqr(hit.get()) <= distance) {
				best = e;
				distance = from.distanceToSqr(hit.get());
			}
		}
		if (best == null) {
			// A miss also clears any earlier selection.
			SELECTED.remove(p.getUUID());
			p.displayClientMessage(Component.literal("No visible entity under your crosshair within 32 blocks"),
					true);
			return;
		}
		SELECTED.put(p.getUUID(), new Selection(p, best));
		status(p);
	}

	private static void status(ServerPlayer p) {
		Entity t = target(p);
		p.displayClientMessage(Component.literal("Teleport Entity: "
				+ (t == null ? "no target" : t.getName().getString()) + " | " + range(p) + " blocks"), true);
	}

	public static Vec3 destination(ServerPlayer p, Entity target) {
		return destination(p, target, range(p));
	}

	/**
	 * The same aim with another reach, as Dancing Doll drags its target by its own distance.
	 */
	public static Vec3 destination(ServerPlayer p, Entity target, double range) {
		// With no block hit, the destination is range blocks along the look vector, and
		// CloverFinralGateHandler.safeEntity alone decides whether it can be used.
		Vec3 from = p.getEyePosition(), end = from.add(p.getLookAngle().scale(range));
		BlockHitResult hit = p.level()
				.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		if (hit.getType() == HitResult.Type.BLOCK) {
			// Push the destination off the hit face so the target's box clears the block
			Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
			// Worked example: on a wall face, a target 0.6 wide is pushed out 0.3 + 0.05 = 0.35;
			// under a ceiling (DOWN face), a target 1.95 tall is placed 2.0 below so its head
			// clears; on a floor (UP face) it sits 0.02 above.
			double padding = hit.getDirection() == Direction.UP ? 0.02
					: hit.getDirection() == Direction.DOWN ? target.getBbHeight() + 0.05
							: target.getBbWidth() / 2.0F + 0.05;
			end = hit.getLocation().add(n.scale(padding));
		}
		return CloverFinralGateHandler.safeEntity(target, end) ? end : null;
	}

	public static boolean prepare(ServerPlayer p) {
		Entity t = target(p);
		if (t == null) {
			p.displayClientMessage(Component.literal("Shift + Use to select an entity first"), true);
			return false;
		}
		if (destination(p, t) == null) {
			p.displayClientMessage(Component.literal("Teleport destination is blocked or unsafe"), true);
			return false;
		}
		return true;
	}

	public static boolean cast(ServerPlayer p) {
		if (!prepare(p))
			return false;
		Entity t = target(p);
		// The destination is recomputed from the same aim that prepare checked, and a null result
		// still aborts.
		Vec3 dest = destination(p, t);
		if (dest == null)
			return false;
		Vec3 delta = dest.subtract(t.position());
		List<Entity> riders = new ArrayList<>();
		t.getIndirectPassengers().forEach(riders::add);
		Map<Entity, Vec3> positions = new HashMap<>();
		Map<Entity, Entity> vehicles = new HashMap<>();
		// Every rider is checked at its shifted spot before anything moves, so one unsafe rider
		// cancels the whole cast with nothing teleported.
		for (Entity rider : riders) {
			Vec3 next = rider.position().add(delta);
			if (!CloverFinralGateHandler.safeEntity(rider, next))
				return false;
			positions.put(rider, next);
			vehicles.put(rider, rider.getVehicle());
		}
		// 16384 is 128 squared: players within 128 blocks of the origin or the destination are
		// sent a gate effect at that point.
		for (Vec3 point : List.of(t.position(), dest))
			p.serverLevel().players().forEach(viewer -> {
				if (viewer.position().distanceToSqr(point) < 16384)
					PacketDistributor.sendToPlayer(viewer,
							new CloverFinralGatePayload(UUID.randomUUID(), 4, point, p.getYRot(), 0));
			});
		// The target leaves its own vehicle, which stays where it is; only the target's passengers
		// travel with it.
		t.stopRiding();
		CloverFinralGateHandler.move(t, delta);
		for (Entity rider : riders)
			CloverFinralGateHandler.move(rider, positions.get(rider).subtract(rider.position()));
		for (Entity rider : riders)
			if (vehicles.get(rider) != null && rider.getVehicle() != vehicles.get(rider))
				rider.startRiding(vehicles.get(rider), true);
		p.serverLevel().playSound(null, t.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f,
				1.2f);
		status(p);
		return true;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// Removes selections that are stale, whose owner object is no longer the one the server
		// lists for that UUID, or whose owner no longer has spatial magic unlocked.
		SELECTED.values().removeIf(s -> !valid(s)
				|| e.getServer().getPlayerList().getPlayer(s.owner.getUUID()) != s.owner
				|| !CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(s.owner),
						CloverMagicData.findMagicType("spatial")));
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		// The map holds entity references, so clearing it keeps them from outliving the server.
		SELECTED.clear();
	}
}
