/*
 * Runs the Dark Garden spell, in which a caster pins nearby living entities in place and can carry
 * them to ground up to 20 blocks below. GARDENS maps each caster's UUID to a Garden, and each
 * Garden keeps a Hold per captured entity. The server tick advances each garden on a timeline:
 * during ticks 0–20 the capture radius grows while the caster is pinned, during ticks 20–40
 * everyone is lerped toward their landing spots, and the garden ends at duration. The entity tick
 * re-pins each held entity at its anchor, and the damage event cancels fall and in-wall damage
 * during a descent. sync broadcasts state to players within 96 blocks of the center.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.NachtFinalArcEntity;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDarkGardenHandler {
	/**
	 * Keyed by the caster's UUID, so each caster has at most one garden; a caster is never
	 * captured by another garden.
	 */
	private static final Map<UUID, Garden> GARDENS = new HashMap<>();

	/**
	 * Linear scan over every garden's holds.
	 */
	public static boolean captured(Entity e) {
		return GARDENS.values().stream().anyMatch(g -> g.holds.containsKey(e.getUUID()));
	}
	/**
	 * Casts only on solid ground with no visible non-threat within 20 blocks (400 = 20²), and only
	 * when at least 3 visible entities are within 12 blocks (144 = 12²). A single visible
	 * non-threat aborts the cast. A garden cast this way never descends and lasts 240 ticks.
	 */
	public static boolean castAgainstGroup(NachtFinalArcEntity nacht) {
		if (GARDENS.containsKey(nacht.getUUID()) || captured(nacht)
				|| !(nacht.level() instanceof ServerLevel level))
			return false;
		var ground = BlockPos.containing(nacht.position().add(0, -.1, 0));
		if (level.getBlockState(ground).getCollisionShape(level, ground).isEmpty())
			return false;
		var candidates = level.getEntitiesOfClass(LivingEntity.class,
				nacht.getBoundingBox().inflate(20));
		int enemies = 0;
		for (var entity : candidates) {
			if (entity == nacht || !entity.isAlive() || entity.isSpectator()
					|| entity instanceof ArmorStand
					|| entity.isPassenger() || nacht.distanceToSqr(entity) > 400
					|| !nacht.hasLineOfSight(entity))
				continue;
			if (!nacht.threat(entity))
				return false;
			if (nacht.distanceToSqr(entity) <= 144)
				enemies++;
		}
		if (enemies < 3)
			return false;
		var garden = new Garden(nacht, null, 240);
		GARDENS.put(nacht.getUUID(), garden);
		sync(garden);
		return true;
	}
	public static void cast(ServerPlayer p, boolean descend) {
		int magic = CloverMagicData.findMagicType("shadow");
		if (GARDENS.containsKey(p.getUUID()) || captured(p)
				|| CloverShadowServerHandler.active(p) || CloverShadowCorridorHandler.casting(p)
				|| !CloverMagicServerHandler.canChargeSpell(p, magic, 3, true, descend))
			return;
		var ground = BlockPos.containing(p.position().add(0, -.1, 0));
		// The ground check comes before the mana spend, so a failed placement costs no mana.
		if (p.level().getBlockState(ground).getCollisionShape(p.level(), ground).isEmpty()) {
			p.displayClientMessage(Component.literal(
					"Place your hand on solid ground"), true);
			return;
		}
		if (!CloverMagicServerHandler.trySpendSpellMana(p,
				CloverProgressionData.spellManaCost(p,
						CloverMagicBalance.cost("shadow", 3)),
				"Dark Garden Invitation"))
			return;
		Vec3 below = descend ? landing(p, p.position(), 20) : null;
		var g = new Garden(p, below, new CloverRuneSpell(p).duration(240));
		GARDENS.put(p.getUUID(), g);
		// When the descent is requested but no landing is found, the garden still spreads at the
		// current position.
		if (descend && below == null)
			p.displayClientMessage(Component.literal(
					"No clear room below within 20 blocks; spreading Garden here"), true);
		CloverMagicServerHandler.setSpellCooldown(p, magic, 3,
				CloverProgressionData.spellCooldownTicks(p, 600));
		CloverMagicServerHandler.syncState(p);
		sync(g);
	}
	/**
	 * Scans from 3 blocks below floor(y) downward. For y = 64.7 it tries 61 down to 45; 44 is
	 * rejected because 64.7-44 exceeds 20.
	 */
	public static Vec3 landing(LivingEntity e, Vec3 start, int depth) {
		for (int dy = 3; dy <= Math.min(20, depth); dy++) {
			Vec3 at = new Vec3(start.x, Math.floor(start.y) - dy, start.z);
			if (start.y - at.y <= 20 && safe(e, at))
				return at;
		}
		return null;
	}
	/**
	 * A spot counts only if its chunk is loaded, it is inside the border and above the bottom, it
	 * has collision support that is not magma, it has no fluid at the feet or head, it has no
	 * fire, and the entity's box fits there.
	 */
	private static boolean safe(LivingEntity e, Vec3 at) {
		Level level = e.level();
		var b = BlockPos.containing(at);
		var support = BlockPos.containing(at.add(0, -.05, 0));
		return level.hasChunkAt(b) && at.y >= level.getMinBuildHeight() + 1
				&& level.getWorldBorder().isWithinBounds(b)
				&& !level.getBlockState(support).getCollisionShape(level, support).isEmpty()
				&& level.getFluidState(b).isEmpty() && level.getFluidState(b.above()).isEmpty()
				&& !level.getBlockState(support).is(Blocks.MAGMA_BLOCK)
				&& !level.getBlockState(b).is(BlockTags.FIRE)
				&& level.noCollision(e, e.getBoundingBox().move(at.subtract(e.position())));
	}
	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// Iterates over a copy because tickGarden can call clear, which removes entries from
		// GARDENS.
		for (var g : List.copyOf(GARDENS.values()))
			tickGarden(g);
	}
	public static void tickPlayer(ServerPlayer p) {
		var g = GARDENS.get(p.getUUID());
		if (g != null)
			tickGarden(g);
	}
	private static void tickGarden(Garden g) {
		LivingEntity p = g.caster;
		long age = g.level.getGameTime() - g.started;
		if (!p.isAlive() || p.isRemoved() || p.level() != g.level || age >= g.duration) {
			clear(g);
			return;
		}
		if (age < 20)
			pin(p, g.origin);
		// During the first second the capture radius grows by one block per tick.
		if (age <= 20) {
			// The radius is age+1 blocks, capped at 20; for example age 0 gives 1 and age 19 gives
			// 20.
			double radius = Math.min(20, age + 1);
			for (var target : g.level.getEntitiesOfClass(LivingEntity.class,
					new AABB(g.origin, g.origin).inflate(radius), t -> t != p && t.isAlive()
							&& !t.isSpectator()
							&& !(t instanceof ArmorStand)
							&& !t.isPassenger())) {
				// Targets are skipped when outside the sphere, already held by any garden,
				// themselves casters, or blocked from a point 1 block above the origin by a
				// collider.
				if (target.position().distanceToSqr(g.origin) > radius * radius
						|| g.holds.containsKey(target.getUUID()) || captured(target)
						|| GARDENS.containsKey(target.getUUID())
						|| g.level
								.clip(new ClipContext(g.origin.add(0, 1, 0),
										target.getBoundingBox().getCenter(),
										ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
								.getType() != HitResult.Type.MISS)
					continue;
				// Each target gets its own landing search only when the garden descends.
				var destination = g.below == null ? null : landing(target, target.position(), 20);
				g.holds.put(target.getUUID(),
						new Hold(target, target.position(), destination));
			}
		}
		if (g.below != null && age >= 20 && age <= 40) {
			// Check the caster's destination before the descent starts.
			if (age == 20 && !safe(p, g.below))
				g.below = null;
			if (g.below != null)
				pin(p, g.origin.lerp(g.below, Math.min(1, (age - 20) / 20.0)));
		}
		if (age == 40 && g.below != null && !safe(p, g.below)) {
			// Destination became unsafe by the end of the descent; return the caster to the origin.
			pin(p, g.origin);
			g.below = null;
		}
		for (var h : List.copyOf(g.holds.values())) {
			if (!h.entity.isAlive() || h.entity.isRemoved() || h.entity.level() != g.level
					|| h.entity.isPassenger()) {
				release(g, h);
				continue;
			}
			// Re-check this entity's destination at both checkpoints.
			if ((age == 20 || age == 40) && h.below != null && !safe(h.entity, h.below))
				h.below = null;
			// A hold descends only when both the garden and the hold still have a landing;
			// otherwise it stays pinned at its capture point.
			Vec3 anchor = h.origin;
			if (g.below != null && h.below != null && age >= 20)
				anchor = h.origin.lerp(h.below, Math.min(1, (age - 20) / 20.0));
			h.anchor = anchor;
			pin(h.entity, anchor);
		}
		// After the descent the center moves, so sync packets and their 96-block range follow the
		// landing.
		if (g.below != null && age >= 40)
			g.center = g.below;
		if (age % 5 == 0)
			sync(g);
	}
	private static void pin(LivingEntity e, Vec3 p) {
		// Clearing velocity and fall distance each pin keeps captured entities from building fall
		// damage.
		e.setDeltaMovement(Vec3.ZERO);
		e.fallDistance = 0;
		e.hurtMarked = true;
		// Teleports only when more than 0.01 blocks away (.0001 squared), so entities already in
		// place are not re-teleported each tick.
		if (e.position().distanceToSqr(p) > .0001)
			if (e instanceof ServerPlayer player)
				player.teleportTo(player.serverLevel(), p.x, p.y, p.z, player.getYRot(),
						player.getXRot());
			else
				e.teleportTo(p.x, p.y, p.z);
		if (e instanceof Mob m)
			m.getNavigation().stop();
	}
	@SubscribeEvent
	public static void entityTick(EntityTickEvent.Post e) {
		if (e.getEntity().level().isClientSide)
			return;
		for (var g : GARDENS.values()) {
			Hold h = g.holds.get(e.getEntity().getUUID());
			if (h != null)
				pin(h.entity, h.anchor);
		}
	}
	@SubscribeEvent
	public static void damage(LivingIncomingDamageEvent e) {
		if (e.getSource().is(DamageTypes.IN_WALL) || e.getSource().is(DamageTypes.FALL))
			for (Garden g : GARDENS.values()) {
				// Damage is cancelled through age 41, one tick past the end of the descent, and
				// only for gardens that still descend.
				if (g.below != null && g.level.getGameTime() - g.started <= 41
						&& (g.caster == e.getEntity()
								|| g.holds.containsKey(e.getEntity().getUUID())))
					e.setCanceled(true);
			}
	}
	/**
	 * Kind 0 marks the caster's packet and kind 1 a held entity's; a hold's age counts from its
	 * capture, not from the garden's start.
	 */
	private static void sync(Garden g) {
		int age = (int) (g.level.getGameTime() - g.started);
		send(g, g.caster.getUUID(), 0, g.caster.getId(), g.center, age);
		for (Hold h : g.holds.values())
			send(g, h.entity.getUUID(), 1, h.entity.getId(), h.entity.position(),
					(int) (g.level.getGameTime() - h.caughtAt));
	}
	private static void send(Garden g, UUID id, int kind, int entity, Vec3 pos, int age) {
		PacketDistributor.sendToPlayersNear(g.level, null, g.center.x, g.center.y, g.center.z, 96,
				new CloverGardenStatePayload(id, kind, entity, pos.x, pos.y, pos.z, age));
	}
	/**
	 * A release during the descent window snaps the entity to its landing if it is still safe, and
	 * to its origin otherwise, so it never stays mid-air.
	 */
	private static void release(Garden g, Hold h) {
		long age = g.level.getGameTime() - g.started;
		if (g.below != null && age >= 20 && age < 40 && h.entity.isAlive()
				&& h.entity.level() == g.level)
			pin(h.entity, h.below != null && safe(h.entity, h.below) ? h.below : h.origin);
		g.holds.remove(h.entity.getUUID());
		send(g, h.entity.getUUID(), -1, h.entity.getId(), h.entity.position(), 0);
	}
	private static void clear(Garden g) {
		long age = g.level.getGameTime() - g.started;
		if (g.below != null && age >= 20 && age < 40) {
			if (g.caster.isAlive() && g.caster.level() == g.level)
				pin(g.caster, safe(g.caster, g.below) ? g.below : g.origin);
			for (Hold h : g.holds.values())
				if (h.entity.isAlive() && h.entity.level() == g.level)
					pin(h.entity, h.below != null && safe(h.entity, h.below) ? h.below : h.origin);
		}
		// The garden leaves the map before its holds are released, so the -2 packet is sent before
		// each hold's -1 packet.
		GARDENS.remove(g.caster.getUUID());
		send(g, g.caster.getUUID(), -2, g.caster.getId(), g.center, 0);
		for (Hold h : List.copyOf(g.holds.values()))
			release(g, h);
	}
	/**
	 * A player leaving ends their own garden and frees them from any garden holding them.
	 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		Garden g = GARDENS.get(e.getEntity().getUUID());
		if (g != null)
			clear(g);
		for (Garden other : GARDENS.values()) {
			Hold h = other.holds.get(e.getEntity().getUUID());
			if (h != null)
				release(other, h);
		}
	}
	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		GARDENS.clear();
	}

	private static final class Garden {
		final LivingEntity caster;
		final ServerLevel level;
		final Vec3 origin;
		/**
		 * center starts at origin and becomes below once the descent finishes.
		 */
		Vec3 center;
		/**
		 * Null means the garden does not descend; ticks 20 and 40 clear it when the caster's
		 * landing is unsafe.
		 */
		Vec3 below;
		final long started;
		final int duration;
		final Map<UUID, Hold> holds = new HashMap<>();
		Garden(LivingEntity p, Vec3 below, int duration) {
			this.duration = duration;
			caster = p;
			level = (ServerLevel) p.level();
			origin = center = p.position();
			this.below = below;
			started = level.getGameTime();
		}
	}
	private static final class Hold {
		final LivingEntity entity;
		final Vec3 origin;
		final long caughtAt;
		/**
		 * anchor is the point pinned on every entity tick and is updated by tickGarden each server
		 * tick.
		 */
		Vec3 below, anchor;

		Hold(LivingEntity e, Vec3 pos, Vec3 below) {
			entity = e;
			caughtAt = e.level().getGameTime();
			anchor = pos;
			origin = pos;
			this.below = below;
		}
	}
}
