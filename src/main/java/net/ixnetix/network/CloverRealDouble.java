/*
 * Keeps at most one mirror-magic double per player in a static map keyed by the owner's UUID. cast
 * checks room, replaces any earlier double with a new one beside the player, registers it and
 * sends a 56-tick mirror visual. Event handlers dismiss the double on logout or dimension change,
 * send the rest of the visual to players who start tracking it late, and empty the map when the
 * server stops. removed() unregisters a double when the entity goes away.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverRealDouble {
	/**
	 * Holds player-owned doubles; Gauche Adlai is answered from his own entity instead.
	 */
	private static final Map<UUID, RealDoubleEntity> ACTIVE = new HashMap<>();

	public static boolean matches(int grimoire, int spell) {
		return "mirror".equals(CloverMagicData.magicId(grimoire)) && spell == 1;
	}

	public static RealDoubleEntity active(LivingEntity owner) {
		if (owner instanceof GaucheAdlaiEntity gauche)
			return gauche.realDouble(); // Gauche Adlai keeps track of his own double
		RealDoubleEntity e = ACTIVE.get(owner.getUUID());
		// A stale entry, dead or in another level, is reported as no double.
		return e != null && e.isAlive() && e.level() == owner.level() ? e : null;
	}

	public static Vec3 forward(ServerPlayer player) {
		Vec3 horizontal = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z);
		// When looking almost straight up or down the horizontal part vanishes, so the yaw
		// direction is used.
		return horizontal.lengthSqr() < 0.01 ? Vec3.directionFromRotation(0, player.getYRot()) : horizontal.normalize();
	}

	public static Vec3 anchor(ServerPlayer player) {
		Vec3 forward = forward(player);
		double s = player.getAttributeValue(Attributes.SCALE);
		// At scale 1 the anchor is 2.4 blocks ahead and 1.4 to the right; both offsets grow with
		// the scale attribute.
		return player.position().add(forward.scale(2.4 * s)).add(CloverReflectRay.right(forward).scale(1.4 * s));
	}

	public static boolean prepare(ServerPlayer player, boolean notify) {
		double s = player.getAttributeValue(Attributes.SCALE);
		Vec3 center = anchor(player), forward = forward(player);
		Vec3 vesselFoot = center.subtract(forward.scale(0.95 * s));
		Vec3 right = CloverReflectRay.right(forward);
		// The mirror box is wide along the right axis and thin along forward.
		double halfX = (Math.abs(right.x) * 1.01 + Math.abs(forward.x) * 0.2) * s;
		double halfZ = (Math.abs(right.z) * 1.01 + Math.abs(forward.z) * 0.2) * s;
		AABB mirror = new AABB(
				center.add(-halfX, 0.04 * s, -halfZ),
				center.add(halfX, 3.16 * s, halfZ));
		// Union of the mirror, a 0.8-wide column 2.7 tall at the anchor, and a 2-tall column 0.95
		// behind it.
		AABB volumes = mirror.minmax(new AABB(center.add(-0.4 * s, 0.0, -0.4 * s), center.add(0.4 * s, 2.7 * s, 0.4 * s)))
				.minmax(new AABB(vesselFoot.add(-0.4 * s, 0.0, -0.4 * s), vesselFoot.add(0.4 * s, 2.0 * s, 0.4 * s)));
		// Room means the player can see the mirror's middle, the boxes collide with nothing, they
		// lie inside the world border and the anchor's chunk is loaded.
		boolean clear = player.level().clip(new ClipContext(player.getEyePosition(), center.add(0.0, 1.6 * s, 0.0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS
				&& player.level().noCollision(volumes) && player.level().getWorldBorder().isWithinBounds(volumes)
				&& player.serverLevel().hasChunkAt(BlockPos.containing(center));
		if (!clear && notify)
			player.displayClientMessage(Component.literal("Not enough room for Real Double's mirror"), true);
		return clear;
	}

	public static void cast(ServerPlayer player, float mana, float control) {
		if (!prepare(player, false))
			return;
		// Replaces any earlier double so the player has one entry in the map.
		dismiss(player);
		RealDoubleEntity entity = (RealDoubleEntity) IxnetixModEntities.REAL_DOUBLE.get().create(player.serverLevel());
		if (entity == null)
			return;
		// The double faces back toward the player.
		entity.summon(player, anchor(player), forward(player).scale(-1.0), mana, control);
		player.serverLevel().addFreshEntity(entity);
		ACTIVE.put(player.getUUID(), entity);
		sendMirror(entity, 56);
		player.serverLevel().playSound(null, entity.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
				SoundSource.PLAYERS, 0.8F, 0.8F);
	}

	public static void sendMirror(RealDoubleEntity e, int ticks) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new CloverMirrorPayload(e.getUUID(), e.getUUID(),
				e.mirrorCenter(), e.mirrorNormal(),
				1.65F * e.getScale(), 2.55F * e.getScale(), ticks, 1.0F));
	}

	// Removing the double tells the onlookers immediately that the mirror has disappeared
	public static void removed(RealDoubleEntity entity) {
		if (entity.ownerId() != null)
			ACTIVE.remove(entity.ownerId(), entity);
		// A duration of 0 ends the mirror visual for onlookers.
		sendMirror(entity, 0);
	}

	public static void dismiss(ServerPlayer player) {
		RealDoubleEntity old = ACTIVE.remove(player.getUUID());
		if (old != null && !old.isRemoved())
			old.discard();
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) { // a late tracker receives the mirror visual for its remaining time
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getTarget() instanceof RealDoubleEntity e) {
			// A double aged 20 ticks sends 36 remaining ticks; one aged 56 or more sends nothing.
			int ticks = 56 - e.age();
			if (ticks > 0)
				PacketDistributor.sendToPlayer(player,
						new CloverMirrorPayload(e.getUUID(), e.getUUID(), e.mirrorCenter(),
								e.mirrorNormal(), 1.65F * e.getScale(), 2.55F * e.getScale(), ticks, 1.0F));
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			dismiss(player);
	}

	// The double is dismissed when its owner changes dimension
	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			dismiss(player);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Emptied so entries from a stopped server do not linger in the static map.
		ACTIVE.clear();
	}

	private CloverRealDouble() {
	}
}
