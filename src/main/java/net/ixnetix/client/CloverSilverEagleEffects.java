/*
 * Renders SwiftWhiteHawkEntity instances that CloverSwiftWhiteHawkServerHandler reports as silver
 * eagles, as a model of mercury-styled ellipsoids plus a pair of flat dark eye quads. The render
 * handler runs through CloverSharedInk.groups, so the scene may be drawn twice, with
 * CloverSharedInk.select splitting entities into an uninked and an inked pass. Each pass places
 * every nearby qualifying entity at its interpolated camera-relative position and yaw, calls model
 * and eyes, then flushes both render types.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.network.CloverSwiftWhiteHawkServerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSilverEagleEffects {
    /**
     * Opaque position-colour quads with culling off, so the eye quads show from both sides; colour
     * and depth are written.
     */
    private static final RenderType eyes = RenderType.create("silver_eagle_eyes",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.NO_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE).createCompositeState(false));

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Only the after-level stage is used, and only once CloverMercuryRenderTypes reports
        // ready.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !CloverMercuryRenderTypes.ready())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack stack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverMercuryRenderTypes.mercury();
        // Shader time is game time in seconds, at 20 ticks each, including the partial tick.
        CloverMercuryRenderTypes.time((mc.level.getGameTime() + partial) / 20.0F);
        mc.getMainRenderTarget().bindWrite(false);
        stack.pushPose();
        stack.mulPose(event.getModelViewMatrix());
        // During a grouping pass only entities whose inked state matches the current pass are
        // visited.
        for (Entity e : CloverSharedInk.selected(mc.level.entitiesForRendering(), CloverSharedInk::select)) {
            if (!(e instanceof SwiftWhiteHawkEntity eagle)
                    || !CloverSwiftWhiteHawkServerHandler.isSilverEagle(eagle)
                    || e.distanceToSqr(camera) >= 36864.0)
                continue;
            stack.pushPose();
            Vec3 at = new Vec3(
                    Mth.lerp(partial, e.xOld, e.getX()),
                    Mth.lerp(partial, e.yOld, e.getY()),
                    Mth.lerp(partial, e.zOld, e.getZ())).subtract(camera);
            stack.translate(at.x, at.y, at.z);
            // Yaw is negated for the Y rotation and interpolated with rotLerp so it wraps
            // correctly across 360 degrees.
            stack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, e.yRotO, e.getYRot())));
            // Age in fractional ticks drives the wing swing in model.
            model(buffers.getBuffer(type), stack, e.tickCount + partial);
            eyes(buffers.getBuffer(eyes), stack.last());
            stack.popPose();
        }
        stack.popPose();
        // Batches are flushed after the outer pose is popped; vertices were already transformed
        // when they were added.
        buffers.endBatch(type);
        buffers.endBatch(eyes);
    }

    private static void eyes(VertexConsumer out, PoseStack.Pose pose) {
        // Draws one quad on each side, mirrored in x at plus or minus 0.405, with corners given as
        // y and z pairs.
        for (int sign = -1; sign <= 1; sign += 2) {
            double[][] points = {{0.18, 2.43}, {0.23, 2.25}, {0.13, 2.14}, {0.09, 2.30}};
            for (double[] p : points)
                out.addVertex(pose.pose(), sign * 0.405f, (float) p[0], (float) p[1])
                        .setColor(12, 18, 25, 255);
        }
    }

    /**
     * Builds a frame from the long axis: side is the axis crossed with world up, falling back to
     * +X when the axis is nearly vertical, and the third direction is side crossed with axis.
     */
    private static void oval(VertexConsumer out, PoseStack stack, Vec3 at, Vec3 axis,
                             double radius, double length) {
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.01)
            side = new Vec3(1, 0, 0);
        side = side.normalize();
        CloverMercuryMesh.ellipsoid(out, stack.last(), at, axis, side,
                side.cross(axis).normalize(), radius, length);
    }

    /**
     * Every part sits in model space with +Y up and length along Z: the spear form is at the
     * positive-Z end and a fan of five ellipsoids at the negative-Z end. All parts go into one
     * consumer under the caller's pose.
     */
    public static void model(VertexConsumer out, PoseStack stack, double age) {
        oval(out, stack, new Vec3(0, -0.20, 0), new Vec3(0, 0, 1), 0.66, 1.70);
        oval(out, stack, new Vec3(0, -0.15, 1.30), new Vec3(0, 0.25, 0.97).normalize(), 0.48, 0.90);
        oval(out, stack, new Vec3(0, 0.10, 2.00), new Vec3(0, 0, 1), 0.43, 0.60);
        oval(out, stack, new Vec3(0, -0.05, 2.55), new Vec3(0, -0.50, 0.866), 0.16, 0.40);
        CloverMercuryMesh.regalSpear(out, stack.last(),
                new Vec3(0, -0.10, 2.65), new Vec3(0, -0.42, 2.86), 0.50);
        for (int sign = -1; sign <= 1; sign += 2) {
            oval(out, stack, new Vec3(sign * 0.32, 0.25, 2.25),
                    new Vec3(sign * 0.10, 0, 1).normalize(), 0.075, 0.36);
            // Four overlapping ellipsoids per side, each 0.18 further back and 0.04 further out.
            for (int i = 0; i < 4; i++)
                oval(out, stack, new Vec3(sign * (0.25 + i * 0.04), 0.15, 1.50 - i * 0.18),
                        new Vec3(sign * 0.20, 0.12, -1).normalize(), 0.13, 0.45);
        }
        // Five ellipsoids at z -1.85 fan out, their axes tilted by i*0.18 in x for i from -2 to 2.
        for (int i = -2; i <= 2; i++)
            oval(out, stack, new Vec3(i * 0.23, -0.15, -1.85),
                    new Vec3(i * 0.18, 0, -1).normalize(), 0.20, 0.95);
        for (int sign = -1; sign <= 1; sign += 2) {
            stack.pushPose();
            // Each side rotates about Z by 28 degrees plus up to 10 from a sine of age, so the
            // tilt swings between 18 and 38 degrees, one cycle about every 57 ticks.
            stack.mulPose(Axis.ZP.rotationDegrees((float) (sign * (28.0 + Math.sin(age * 0.11) * 10.0))));
            oval(out, stack, new Vec3(sign * 1.20, 0, -0.15),
                    new Vec3(sign, 0, -0.12).normalize(), 0.35, 1.40);
            // Eleven ellipsoid pairs spread along the span as t goes from 0 to 1. Roots move out
            // from 0.65 to 3.45 in x, axes fan outward and lengths grow from 1.15 to 1.40, each
            // with a shorter ellipsoid 0.16 up and 0.28 forward.
            for (int i = 0; i < 11; i++) {
                double t = i / 10.0;
                Vec3 root = new Vec3(sign * (0.65 + t * 2.80), 0.02, -0.10 - t * 0.15);
                Vec3 axis = new Vec3(sign * (0.30 + t * 0.65), -0.02, -1).normalize();
                oval(out, stack, root.add(axis.scale(0.85)), axis, 0.19, 1.15 + t * 0.25);
                oval(out, stack, root.add(0, 0.16, 0.28), axis, 0.145, 0.65);
            }
            stack.popPose();
        }
    }
}
