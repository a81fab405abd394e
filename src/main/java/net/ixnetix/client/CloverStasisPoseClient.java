/*
 * Client side of a stasis freeze: receive turns a payload into a CloverStasisPose frame for a
 * living entity, or forgets the frame when the pose is negative. While a frame is held,
 * highest-priority handlers zero movement input, cancel interaction keys and client entity ticks,
 * and force the stored rotations and velocity onto the entity before it renders. After rendering,
 * at lowest priority, velocity is zeroed again so the stored velocity applies only while drawing.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverStasisPose;
import net.ixnetix.network.CloverStasisPosePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverStasisPoseClient {
    // A negative pose releases the entity; otherwise it is frozen in the given frame.
    public static void receive(CloverStasisPosePayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Ids that don't resolve to a living entity in the current level are ignored.
        if (mc.level == null || !(mc.level.getEntity(p.entityId()) instanceof LivingEntity entity)) return;
        if (p.pose() < 0) {
            CloverStasisPose.forget(entity);
            return;
        }
        // Out-of-range pose ordinals are dropped rather than indexing past Pose.values().
        if (p.pose() >= Pose.values().length) return;
        // The expiry is stored as absolute game time, now plus duration, together with the current
        // partial tick.
        CloverStasisPose.put(entity, new CloverStasisPose.Frame(Pose.values()[p.pose()], p.flying(), p.flightTicks(),
                p.velocity(), p.yaw(), p.pitch(), p.head(), p.body(),
                mc.level.getGameTime() + p.duration(),
                mc.getTimer().getGameTimeDeltaPartialTick(false)));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(MovementInputUpdateEvent event) {
        if (CloverStasisPose.get(event.getEntity()) == null) return;
        Input input = event.getInput();
        // Clearing both impulses and every key flag stops the local player from steering, jumping
        // or sneaking while frozen.
        input.forwardImpulse = input.leftImpulse = 0.0F;
        input.up = input.down = input.left = input.right = false;
        input.jumping = input.shiftKeyDown = false;
        event.getEntity().setDeltaMovement(Vec3.ZERO);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || CloverStasisPose.get(player) == null) return;
        // The swing is suppressed too, so attack, use and pick keys have no visible effect.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(EntityTickEvent.Pre event) {
        // Only client-side entity ticks are canceled; server-side ticks are left alone.
        if (event.getEntity().level().isClientSide() && CloverStasisPose.get(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        CloverStasisPose.Frame frame = CloverStasisPose.get(entity);
        if (frame == null) return;
        // Current and previous rotations are both set so interpolation between them yields exactly
        // the frozen angles.
        entity.setYRot(frame.yaw());
        entity.yRotO = frame.yaw();
        entity.setXRot(frame.pitch());
        entity.xRotO = frame.pitch();
        entity.yHeadRot = entity.yHeadRotO = frame.head();
        entity.yBodyRot = entity.yBodyRotO = frame.body();
        entity.setDeltaMovement(frame.velocity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        if (CloverStasisPose.get(event.getEntity()) != null) {
            event.getEntity().setDeltaMovement(Vec3.ZERO);
        }
    }
}
