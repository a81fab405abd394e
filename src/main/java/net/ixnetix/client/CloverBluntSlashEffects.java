/*
 * Draws short-lived black blade sweeps that the server announces with a slash payload. handle
 * stores each payload as a SweepVisual stamped with the client game tick, the client tick handler
 * drops sweeps whose duration has passed, and the render handler draws the rest after the level.
 * Each sweep grows its blade, swings it across a fixed horizontal arc and leaves four fading
 * echoes behind it, centred on the caster when present. SWEEPS is shared by these three handlers.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.network.CloverBluntSlashVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBluntSlashEffects {
    /**
     * 1.134464 radians is 65 degrees, so a full sweep covers 130 degrees.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
    // Half of the horizontal sweep arc, in radians.
    private static final float HALF_ARC = 1.134464F;
    private static final List<SweepVisual> SWEEPS = new ArrayList<>();

    private CloverBluntSlashEffects() {
    }

    public static void handle(CloverBluntSlashVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level the start tick is 0, and the tick handler then clears every sweep
        // on the next tick.
        long tick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        Vec3 forward = new Vec3(payload.forwardX(), 0.0, payload.forwardZ());
        // A near-zero horizontal forward would not normalize, so such sweeps point along +Z
        // instead.
        if (forward.lengthSqr() < 1.0E-6) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        SWEEPS.add(new SweepVisual(
                payload.casterId(),
                new Vec3(payload.x(), payload.y(), payload.z()),
                forward.normalize(),
                payload.swingDirection(),
                tick,
                Math.max(1, payload.durationTicks()),
                payload.seed()));
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            SWEEPS.clear();
            return;
        }
        long tick = minecraft.level.getGameTime();
        // A sweep stays for exactly durationTicks game ticks from its start; a duration of 10
        // started at tick 100 is removed at tick 110.
        SWEEPS.removeIf(sweep -> tick - sweep.startTick() >= sweep.durationTicks());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // The draw runs inside CloverSharedInk.groups, and only sweeps that CloverSharedInk.select
        // accepts for their caster are drawn below.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || SWEEPS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource source = minecraft.renderBuffers().bufferSource();
        // The main target is bound for writing before drawing, and the model-view matrix is pushed
        // onto the pose stack.
        minecraft.getMainRenderTarget().bindWrite(false);
        event.getPoseStack().pushPose();
        event.getPoseStack().mulPose(event.getModelViewMatrix());
        for (SweepVisual sweep : CloverSharedInk.selected(SWEEPS, item -> CloverSharedInk.select(item.casterId()))) {
            renderSweep(minecraft, sweep, partialTick, event.getPoseStack(), source, camera);
        }
        event.getPoseStack().popPose();
    }

    private static void renderSweep(Minecraft minecraft, SweepVisual sweep, float partialTick,
            PoseStack poseStack, MultiBufferSource.BufferSource source, Vec3 camera) {
        float age = (minecraft.level.getGameTime() - sweep.startTick()) + partialTick;
        // grab reaches full length at age 1.65, the swing runs from age 2 to age 11, and fade
        // drops to 0 over the last 2 ticks.
        float grab = Mth.clamp((age + 0.35F) / 2.0F, 0.0F, 1.0F);
        float swing = Mth.clamp((age - 2.0F) / 9.0F, 0.0F, 1.0F);
        // With a duration of 14, age 13 gives fade (14 - 13) / 2 = 0.5.
        float fade = Mth.clamp((sweep.durationTicks() - age) / 2.0F, 0.0F, 1.0F);
        Vec3 world = currentOrigin(minecraft, sweep, partialTick);
        poseStack.pushPose();
        poseStack.translate(world.x - camera.x, world.y - camera.y, world.z - camera.z);
        Matrix4f pose = poseStack.last().pose();

        VertexConsumer core = source.getBuffer(CloverRenderTypes.blackBlade());
        // swing 0 points the blade at -HALF_ARC, swing 0.5 straight along forward and swing 1 at
        // +HALF_ARC, mirrored when swingDirection is negative.
        float currentAngle = sweepAngle(swing, sweep.swingDirection());
        Vec3 bladeDirection = rotateHorizontal(sweep.forward(), currentAngle);
        float length = 20.0F * grab;
        // The solid blade vanishes shortly before the sweep ends, leaving only the fading trail.
        if (age < sweep.durationTicks() - 1.4F) {
            addBlade(core, pose, bladeDirection, length, 0.31F, 0.26F, 255);
        }
        // The solid blade batch is flushed before the trail buffer is requested, so the two render
        // types draw in that order.
        source.endBatch(CloverRenderTypes.blackBlade());

        VertexConsumer trail = source.getBuffer(CloverRenderTypes.blackBladeTrail());
        for (int echo = 1; echo <= 4; echo++) {
            // Each echo lags the blade by 0.055 of the swing and stays at the arc's start until
            // the blade has moved past that amount.
            float echoSwing = Mth.clamp(swing - echo * 0.055F, 0.0F, 1.0F);
            float echoAngle = sweepAngle(echoSwing, sweep.swingDirection());
            Vec3 echoDirection = rotateHorizontal(sweep.forward(), echoAngle);
            // Echo alphas before fading are 88, 71, 54 and 37, and echoes grow wider and slightly
            // shorter the further they lag.
            int alpha = Mth.floor((105 - echo * 17) * fade);
            addBlade(trail, pose, echoDirection, length * (1.0F - echo * 0.012F),
                    0.24F + echo * 0.045F, 0.20F, alpha);
        }
        source.endBatch(CloverRenderTypes.blackBladeTrail());
        poseStack.popPose();
    }

    private static Vec3 currentOrigin(Minecraft minecraft, SweepVisual sweep, float partialTick) {
        // Only a player with the caster's UUID is followed; otherwise the sweep stays at the
        // position sent in the payload.
        Player caster = minecraft.level.getPlayerByUUID(sweep.casterId());
        if (caster == null) {
            return sweep.fallbackOrigin();
        }
        return new Vec3(
                Mth.lerp(partialTick, caster.xo, caster.getX()),
                Mth.lerp(partialTick, caster.yo, caster.getY()) + caster.getBbHeight() * 0.58,
                Mth.lerp(partialTick, caster.zo, caster.getZ()));
    }

    private static void addBlade(VertexConsumer buffer, Matrix4f pose, Vec3 direction, float length,
            float halfWidth, float halfHeight, int alpha) {
        // Blades shorter than 0.2 or fully transparent are skipped, which hides the blade during
        // its first moments of growth.
        if (length < 0.20F || alpha <= 0) return;
        // direction is horizontal here, so its cross product with world up is a non-zero sideways
        // vector.
        Vec3 side = WORLD_UP.cross(direction).normalize();
        Vec3 root = direction.scale(0.28);
        // The shoulder sits 0.72 short of the tip but never nearer the root than 0.32, so short
        // blades keep a body.
        Vec3 shoulder = direction.scale(Math.max(0.32F, length - 0.72F));
        Vec3 tip = direction.scale(length);
        Vec3 rootRight = side.scale(halfWidth * 0.48F);
        Vec3 rootUp = WORLD_UP.scale(halfHeight * 0.62F);
        Vec3 bladeRight = side.scale(halfWidth);
        Vec3 bladeUp = WORLD_UP.scale(halfHeight);
        Vec3 rearTL = root.add(rootUp).subtract(rootRight);
        Vec3 rearTR = root.add(rootUp).add(rootRight);
        Vec3 rearBL = root.subtract(rootUp).subtract(rootRight);
        Vec3 rearBR = root.subtract(rootUp).add(rootRight);
        Vec3 frontTL = shoulder.add(bladeUp).subtract(bladeRight);
        Vec3 frontTR = shoulder.add(bladeUp).add(bladeRight);
        Vec3 frontBL = shoulder.subtract(bladeUp).subtract(bladeRight);
        Vec3 frontBR = shoulder.subtract(bladeUp).add(bladeRight);
        // The first four quads form the tapered body from the narrower root to the shoulder.
        addQuad(buffer, pose, rearTL, rearTR, frontTR, frontTL, alpha);
        addQuad(buffer, pose, rearBR, rearBL, frontBL, frontBR, alpha);
        addQuad(buffer, pose, rearTR, rearBR, frontBR, frontTR, alpha);
        addQuad(buffer, pose, rearBL, rearTL, frontTL, frontBL, alpha);
        // The last four quads repeat the tip as two corners, closing the blade into a point.
        addQuad(buffer, pose, frontTL, frontTR, tip, tip, alpha);
        addQuad(buffer, pose, frontBR, frontBL, tip, tip, alpha);
        addQuad(buffer, pose, frontTR, frontBR, tip, tip, alpha);
        addQuad(buffer, pose, frontBL, frontTL, tip, tip, alpha);
    }

    private static void addQuad(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int alpha) {
        addVertex(buffer, pose, a, 0.0F, 0.0F, alpha);
        addVertex(buffer, pose, b, 0.0F, 1.0F, alpha);
        addVertex(buffer, pose, c, 1.0F, 1.0F, alpha);
        addVertex(buffer, pose, d, 1.0F, 0.0F, alpha);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f pose, Vec3 vertex, float u, float v, int alpha) {
        buffer.addVertex(pose, (float) vertex.x, (float) vertex.y, (float) vertex.z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v);
    }

    private static float sweepAngle(float swing, int direction) {
        return Mth.lerp(swing, -HALF_ARC, HALF_ARC) * direction;
    }

    private static Vec3 rotateHorizontal(Vec3 forward, float angle) {
        Vec3 right = WORLD_UP.cross(forward).normalize();
        // The forward and right parts form a rotation about world up by angle, with positive
        // angles turning toward the right vector.
        return forward.scale(Mth.cos(angle)).add(right.scale(Mth.sin(angle))).normalize();
    }

    private record SweepVisual(UUID casterId, Vec3 fallbackOrigin, Vec3 forward, int swingDirection,
                               long startTick, int durationTicks, int seed) {
    }
}
