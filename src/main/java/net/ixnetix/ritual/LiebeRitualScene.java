/*
 * Holds a short cutscene per player in an in-memory map keyed by UUID, which is lost on server
 * stop. begin looks for a free, floored spot on rings around a center and pins the player there
 * facing a point above it. It records a scene ending 600 game ticks later and sends scene payload
 * 1. Each tick holds the player on that spot with no motion, fall distance or sprint. It ends the
 * scene, sending payload 0, on death, a level change, the deadline, or when the altar's block
 * entity is gone. Damage to the player is cancelled while a scene exists.
 */
package net.ixnetix.ritual;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.network.CloverRitualScenePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class LiebeRitualScene {
    /**
     * until is an absolute game time, compared against the scene level's clock.
     */
    private record Scene(ServerLevel level, Vec3 anchor, BlockPos altar, long until) {}

    private static final Map<UUID, Scene> SCENES = new HashMap<>();

    public static boolean active(ServerPlayer p) {
        return SCENES.containsKey(p.getUUID());
    }

    public static void begin(ServerPlayer p, BlockPos altar, BlockPos center) {
        p.stopRiding();
        // If no spot passes the checks, the player stays where they stood.
        Vec3 anchor = p.position();
        // Look for a free spot with solid ground on rings around the center, widest ring first
        search:
        for (int radius : new int[] { 9, 7, 5 }) {
            for (int turn = 0; turn < 8; turn++) {
                for (int dy = 0; dy < 3; dy++) {
                    double a = turn * Math.PI / 4.0;
                    Vec3 candidate = new Vec3(center.getX() + 0.5 + Math.sin(a) * radius,
                            center.getY() + dy + 0.15, center.getZ() + 0.5 + Math.cos(a) * radius);
                    // The player's box moved to the candidate, so the test uses the player's real
                    // size.
                    AABB box = p.getBoundingBox().move(candidate.subtract(p.position()));
                    // The block 0.2 below the feet must have a non-empty collision shape, so the
                    // player is not left over air.
                    BlockPos below = BlockPos.containing(candidate.add(0, -0.2, 0));
                    if (p.serverLevel().noCollision(p, box)
                            && !p.serverLevel().getBlockState(below).getCollisionShape(p.serverLevel(), below).isEmpty()) {
                        anchor = candidate;
                        break search;
                    }
                }
            }
        }
        p.setPos(anchor);
        Vec3 direction = Vec3.atCenterOf(center).add(0, 1, 0).subtract(p.getEyePosition());
        // Yaw and pitch aiming the player at one block above the center's middle. A target due +z
        // gives yaw 0 and due +x gives -90; the pitch is negative when the target is higher than
        // the eyes.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.x * direction.x + direction.z * direction.z)));
        // 600 ticks is 30 seconds at 20 ticks per second.
        SCENES.put(p.getUUID(), new Scene(p.serverLevel(), p.position(), altar.immutable(),
                p.serverLevel().getGameTime() + 600));
        // The teleport packet sets the client's position and the new facing together.
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
        p.setDeltaMovement(Vec3.ZERO);
        PacketDistributor.sendToPlayer(p, new CloverRitualScenePayload(1), new CustomPacketPayload[0]);
    }

    public static void end(ServerPlayer p) {
        // Payload 0 is sent only when a scene was actually removed, so repeated calls send
        // nothing.
        if (SCENES.remove(p.getUUID()) != null) {
            PacketDistributor.sendToPlayer(p, new CloverRitualScenePayload(0), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Scene s = SCENES.get(p.getUUID());
        if (s == null) {
            return;
        }
        // Checked before pinning, so a scene in a level the player has left is ended rather than
        // pulling them back.
        if (!p.isAlive() || p.level() != s.level || s.level.getGameTime() >= s.until
                || !(s.level.getBlockEntity(s.altar) instanceof DevilBindingAltarBlockEntity)) {
            end(p);
            return;
        }
        // Re-teleports only after a drift of more than 0.01 blocks (1.0E-4 squared), keeping the
        // player's current facing.
        if (p.distanceToSqr(s.anchor) > 1.0E-4) {
            p.setPos(s.anchor);
            p.connection.teleport(s.anchor.x, s.anchor.y, s.anchor.z, p.getYRot(), p.getXRot());
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        p.setSprinting(false);
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && active(p)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the scene without sending payload 0, since the player is gone.
        SCENES.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        SCENES.clear();
    }
}
