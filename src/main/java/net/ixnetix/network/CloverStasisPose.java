/*
 * Snapshots a living entity's pose, flight state, velocity and rotations with an absolute end
 * time, and stores it per level and entity UUID. begin stores and broadcasts the frame to the
 * entity and its trackers; StartTracking sends it to players who begin tracking later; end removes
 * it and broadcasts a clearing packet. Expiry happens lazily in get and in bulk every 20 ticks in
 * cleanup. The map is guarded by the class monitor through the synchronized methods; begin and end
 * reach it through put and forget.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Holds an entity's frozen pose for a number of ticks and syncs it to tracking clients. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverStasisPose {
    /**
     * Keyed weakly by Level, so a level's inner map can be collected once nothing else references
     * that level.
     */
    private static final Map<Level, Map<UUID, Frame>> FRAMES = new WeakHashMap<>();

    /**
     * until is an absolute game time in the entity's level; begin sets partial to 0F.
     */
    public record Frame(
        Pose pose,
        boolean flying,
        int flightTicks,
        Vec3 velocity,
        float yaw,
        float pitch,
        float head,
        float body,
        long until,
        float partial
    ) {}

    /**
     * Reading also expires: at until 1040 and game time 1040 the frame is removed and null
     * returned, as it is for a removed entity.
     */
    public static synchronized Frame get(Entity entity) {
        Map<UUID, Frame> levelFrames = FRAMES.get(entity.level());
        if (levelFrames == null) return null;

        Frame frame = levelFrames.get(entity.getUUID());
        if (frame == null) return null;

        if (entity.isRemoved() || entity.level().getGameTime() >= frame.until()) {
            levelFrames.remove(entity.getUUID());
            return null;
        }

        return frame;
    }

    /**
     * ticks is relative; at game time 1000 with ticks 40, the frame lasts until 1040.
     */
    public static void begin(LivingEntity entity, int ticks) {
        Frame frame = new Frame(
            entity.getPose(),
            entity.isFallFlying(),
            entity.getFallFlyingTicks(),
            entity.getDeltaMovement(),
            entity.getYRot(),
            entity.getXRot(),
            entity.yHeadRot,
            entity.yBodyRot,
            entity.level().getGameTime() + ticks,
            0F
        );

        put(entity, frame);

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            entity,
            packet(entity, frame),
            new CustomPacketPayload[0]
        );
    }

    public static synchronized void put(Entity entity, Frame frame) {
        FRAMES.computeIfAbsent(entity.level(), ignored -> new HashMap<>())
            .put(entity.getUUID(), frame);
    }

    public static synchronized void forget(Entity entity) {
        Map<UUID, Frame> levelFrames = FRAMES.get(entity.level());
        if (levelFrames != null) {
            levelFrames.remove(entity.getUUID());
        }
    }

    /**
     * Sends pose index -1, which no Pose ordinal uses, with zero duration and velocity as the
     * clearing packet.
     */
    public static void end(LivingEntity entity) {
        forget(entity);

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            entity,
            new CloverStasisPosePayload(
                entity.getId(),
                -1,
                false,
                0,
                Vec3.ZERO,
                0F,
                0F,
                0F,
                0F,
                0
            ),
            new CustomPacketPayload[0]
        );
    }

    /**
     * Sends the pose as its ordinal and the remaining ticks rather than the absolute end; until
     * 1040 at time 1030 gives 10, and any time at or after 1040 gives 1.
     */
    private static CloverStasisPosePayload packet(Entity entity, Frame frame) {
        return new CloverStasisPosePayload(
            entity.getId(),
            frame.pose().ordinal(),
            frame.flying(),
            frame.flightTicks(),
            frame.velocity(),
            frame.yaw(),
            frame.pitch(),
            frame.head(),
            frame.body(),
            (int) Math.max(1L, frame.until() - entity.level().getGameTime())
        );
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // get drops an expired frame here, so a late tracker never receives one.
        Frame frame = get(event.getTarget());
        if (frame != null && event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(
                player,
                packet(event.getTarget(), frame),
                new CustomPacketPayload[0]
            );
        }
    }

    @SubscribeEvent
    public static synchronized void cleanup(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        // Runs on every 20th game tick of each level; between runs, expired frames are still
        // filtered out by get.
        if (level.getGameTime() % 20L != 0L) return;

        Map<UUID, Frame> levelFrames = FRAMES.get(level);
        if (levelFrames != null) {
            levelFrames.values().removeIf(frame -> level.getGameTime() >= frame.until());
        }
    }
}
