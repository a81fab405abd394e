/*
 * Drives a floating devil companion beside each server player for each single contract aspect
 * (frost and cinder) they hold, spawning it when missing and easing it toward a point next to the
 * owner on every player tick. Entities are tracked in a static map keyed by owner UUID and aspect,
 * and that map is the only link from an owner to their entity. Removal discards the entity and
 * drops its key. CloverTwinContracts supplies the contract and preference checks, and it calls
 * update(player) directly after changing contracts or preferences, so changes show without waiting
 * for a tick.
 */
package net.ixnetix.ritual;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.CloverTwinDevilEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverTwinUnion;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Keeps each bound devil as a visible companion beside its owner while that devil is not in Union. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverTwinCompanions {
    /**
     * Base value of the scale attribute for the small familiar form; the normal form uses 1.
     */
    public static final double FAMILIAR_SCALE = .32D;
    /**
     * Kept in memory only, so entries do not survive a restart; there is at most one entry per
     * owner per aspect.
     */
    private static final Map<CompanionKey, CloverTwinDevilEntity> ACTIVE = new HashMap<>();

    private CloverTwinCompanions() {
    }

    /**
     * Does nothing when no entity is mapped for the key, so callers need not check first.
     */
    private static void remove(CompanionKey key) {
        CloverTwinDevilEntity devil = ACTIVE.remove(key);
        if (devil != null) devil.discard();
    }

    private static void update(ServerPlayer player, int aspect) {
        CompanionKey key = new CompanionKey(player.getUUID(), aspect);
        CloverTwinDevilEntity devil = ACTIVE.get(key);
        // The companion is removed if the owner is dead or spectating, if it is hidden or its
        // contract is lost, or if this aspect is part of the current Union. The Union test is
        // bitwise, so a combined Union value of 3 hides both companions.
        if (!player.isAlive() || player.isSpectator() || !CloverTwinContracts.companionVisible(player, aspect)
                || (CloverTwinUnion.aspect(player) & aspect) != 0) {
            if (devil != null) remove(key);
            return;
        }

        boolean normal = CloverTwinContracts.companionNormal(player, aspect);
        double yaw = Math.toRadians(player.getYRot());
        // Frost gets a negative sideways offset and cinder a positive one, and the normal form
        // stands farther out (2.2 blocks versus 1.15).
        double side = (aspect == CloverTwinRitual.FROST ? -1D : 1D) * (normal ? 2.2D : 1.15D);
        // Rotates the sideways offset and a 0.75 block offset by the owner's yaw. For example, at
        // yaw 0 a frost familiar gets x -1.15 and z -0.75. Height bobs on sin(tickCount*0.1 +
        // aspect), so the two companions are out of phase.
        Vec3 destination = player.position().add(
                Math.cos(yaw) * side + Math.sin(yaw) * .75D,
                (normal ? .15D : 1.15D) + Math.sin(player.tickCount * .1D + aspect) * (normal ? .08D : .13D),
                Math.sin(yaw) * side - Math.cos(yaw) * .75D);

        // A new entity is spawned when none is tracked, when the tracked one was removed
        // elsewhere, or when it is in another level than the owner; any old entity is discarded
        // first.
        if (devil == null || devil.isRemoved() || devil.level() != player.level()) {
            remove(key);
            devil = aspect == CloverTwinRitual.FROST
                    ? (CloverTwinDevilEntity) ((EntityType) IxnetixModEntities.LILITH.get()).create(player.serverLevel())
                    : (CloverTwinDevilEntity) ((EntityType) IxnetixModEntities.NAAMAH.get()).create(player.serverLevel());
            // If create returns null, nothing is tracked and the next update tries again.
            if (devil == null) return;
            devil.makeCompanion();
            devil.moveTo(destination.x, destination.y, destination.z, player.getYRot(), 0);
            devil.getAttribute(Attributes.SCALE).setBaseValue(normal ? 1D : FAMILIAR_SCALE);
            // The entity is tracked only if the level accepted it.
            if (player.serverLevel().addFreshEntity(devil)) ACTIVE.put(key, devil);
            return;
        }

        AttributeInstance scale = devil.getAttribute(Attributes.SCALE);
        double selected = normal ? 1D : FAMILIAR_SCALE;
        // The scale is written only when it differs, so switching form resizes an existing
        // companion instead of respawning it.
        if (scale.getBaseValue() != selected) scale.setBaseValue(selected);
        Vec3 current = devil.position();
        // Moves 26% of the remaining distance each tick, but when the squared distance exceeds 100
        // (more than 10 blocks) it jumps straight to the destination.
        devil.setPos(current.distanceToSqr(destination) > 100D ? destination : current.lerp(destination, .26D));
        // Zeroing velocity keeps the entity at the position set above instead of drifting away
        // from it.
        devil.setDeltaMovement(Vec3.ZERO);
        // Turns at most 16 degrees per tick toward the owner's facing; body and head copy the
        // result.
        devil.setYRot(Mth.approachDegrees(devil.getYRot(), player.getYRot(), 16F));
        devil.setYBodyRot(devil.getYRot());
        devil.setYHeadRot(devil.getYRot());
    }

    public static void update(ServerPlayer player) {
        update(player, CloverTwinRitual.FROST);
        update(player, CloverTwinRitual.CINDER);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Players holding neither single contract are skipped, so after both contracts are revoked
        // the companions go away only through revoke's direct update call.
        if (event.getEntity() instanceof ServerPlayer player
                && (CloverTwinContracts.canActivate(player, CloverTwinRitual.FROST)
                        || CloverTwinContracts.canActivate(player, CloverTwinRitual.CINDER))) {
            update(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Discards both companions when the owner leaves.
        remove(new CompanionKey(event.getEntity().getUUID(), CloverTwinRitual.FROST));
        remove(new CompanionKey(event.getEntity().getUUID(), CloverTwinRitual.CINDER));
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Empties the tracking map; the entities themselves are not discarded here.
        ACTIVE.clear();
    }

    private record CompanionKey(UUID owner, int aspect) {
    }
}
