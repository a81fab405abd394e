/*
 * Draws a temporary outline around a block. show records the block, its dimension, the current
 * level and an expiry time 60 seconds later. On each frame the outline is drawn after the level
 * until the level object changes or the time runs out; in another dimension it is hidden but kept.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Temporary, client-only outline drawn around a block position. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBasementKeyGlow {
    private static BlockPos pos;
    private static ResourceLocation dimension;
    private static long expires;
    private static ClientLevel world;
    private static final RenderType LINES = RenderType.create(
            "faust_key_outline", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                    .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(3.0D)))
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    public static void show(ResourceLocation dim, BlockPos at) {
        world = Minecraft.getInstance().level;
        dimension = dim;
        pos = at;
        // nanoTime is used so the 60 seconds run even while the game is paused.
        expires = System.nanoTime() + 60_000_000_000L;
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || pos == null) return;
        Minecraft mc = Minecraft.getInstance();
        // A new level object, or null, clears the outline for good, as does passing the expiry.
        if (mc.level != world || System.nanoTime() > expires) { pos = null; return; }
        // In another dimension the outline is skipped but not cleared, so it shows again on
        // return.
        if (mc.level == null || !mc.level.dimension().location().equals(dimension)) return;
        PoseStack pose = e.getPoseStack(); Vec3 cam = e.getCamera().getPosition();
        mc.getMainRenderTarget().bindWrite(false); pose.pushPose();
        // Applying the model-view matrix and subtracting the camera turns world coordinates into
        // view coordinates for the box.
        pose.mulPose(e.getModelViewMatrix()); pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource source = mc.renderBuffers().bufferSource();
        LevelRenderer.renderLineBox(pose, source.getBuffer(LINES),
                new AABB(pos).deflate(0.035D), 1.0F, 0.78F, 0.12F, 1.0F);
        // The batch is flushed here because this stage runs after the normal buffers have been
        // drawn.
        source.endBatch(LINES); pose.popPose();
    }
}
