/*
 * Once per frame, after the level is drawn, renders effects for each nearby
 * LightSwordOfJudgementEntity. While a Flash of Light cast is active, it also renders a marker at
 * the safe teleport destination. Both draw into the shared buffer source under the camera's
 * model-view matrix, and the light magic batch is flushed only if something was drawn.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.renderer.CloverLightSwordOfJudgementRenderer;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.network.CloverFlashOfLightServerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverLightMagicEffects {
    private CloverLightMagicEffects() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // Skipping every other stage makes this run once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack poseStack = event.getPoseStack();
        boolean rendered = false;
        // Binds the main framebuffer for drawing; false leaves the viewport unchanged.
        minecraft.getMainRenderTarget().bindWrite(false);
        poseStack.pushPose();
        // Renderers receive the camera position, so they can place vertices relative to it under
        // this matrix.
        poseStack.mulPose(event.getModelViewMatrix());
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof LightSwordOfJudgementEntity lightEntity
                && !entity.isRemoved() && entity.distanceToSqr(camera) <= 65536.0) {
                CloverLightSwordOfJudgementRenderer.renderWorldEffect(lightEntity, partialTick, poseStack, buffers, camera);
                rendered = true;
            }
        }
        if (CloverSpellCastClientState.active() && "Flash of Light".equals(CloverMagicClientState.selectedSpellName())) {
            CloverFlashOfLightServerHandler.findSafeDestination(minecraft.level, minecraft.player)
                .ifPresent(destination -> CloverLightSwordOfJudgementRenderer.renderTeleportTarget(
                    poseStack, buffers, camera, destination,
                    minecraft.level.getGameTime() + partialTick));
            rendered = true;
        }
        poseStack.popPose();
        // Flushes the light magic batch now, while the main target is bound, instead of leaving it
        // for a later flush.
        if (rendered) buffers.endBatch(CloverLightRenderTypes.lightMagic());
    }
}
