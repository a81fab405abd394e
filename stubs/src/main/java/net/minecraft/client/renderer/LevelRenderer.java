// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/**
 * The level renderer: nothing is drawn. A frame of the level runs as drawing it does: the fog's colour and
 * distances asked of ViewportEvent, each RenderLevelStageEvent stage in order, the entities and block entities
 * through their renderers, and the highlight of the block aimed at.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final Set<Class<?>> failedRenderers = new HashSet<>();
    private boolean outlineEffectRequested;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public void requestOutlineEffect() { outlineEffectRequested = true; }
    public boolean isOutlineEffectRequested() { return outlineEffectRequested; }

    /** Null: shader transparency is off here, so there is no translucent target. */
    public RenderTarget getTranslucentTarget() {
        return null;
    }

    /** Full light: there is no light engine. */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    /**
     * Writes no vertices, unlike Minecraft, which emits the box's twelve edges as lines into the
     * consumer.
     */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {}

    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f modelView, Matrix4f projection) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        boolean day = level.isDay();
        // Fixed day or night colours, unlike Minecraft, which derives fog colour from sky, biome,
        // weather and the fluid the camera is in.
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, day ? 0.75F : 0.04F, day ? 0.85F : 0.04F, day ? 1.0F : 0.1F));
        float far = minecraft.options.getEffectiveRenderDistance() * 16.0F;
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera, partialTick, far * 0.75F, far));
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        stage(Stage.AFTER_SKY, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_SOLID_BLOCKS, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_CUTOUT_BLOCKS, poseStack, modelView, projection, deltaTracker, camera, frustum);
        renderEntities(level, camera, frustum, partialTick, poseStack, buffers);
        stage(Stage.AFTER_ENTITIES, poseStack, modelView, projection, deltaTracker, camera, frustum);
        renderBlockEntities(level, camera, partialTick, poseStack, buffers);
        stage(Stage.AFTER_BLOCK_ENTITIES, poseStack, modelView, projection, deltaTracker, camera, frustum);
        if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !minecraft.options.hideGui)
            NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(this, camera, hit, deltaTracker, poseStack, buffers));
        stage(Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_TRIPWIRE_BLOCKS, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_PARTICLES, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_WEATHER, poseStack, modelView, projection, deltaTracker, camera, frustum);
        stage(Stage.AFTER_LEVEL, poseStack, modelView, projection, deltaTracker, camera, frustum);
        buffers.endBatch();
    }

    private void stage(Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection, DeltaTracker deltaTracker, Camera camera, Frustum frustum) {
        int renderTick = minecraft.level == null ? 0 : (int) minecraft.level.getGameTime();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum));
    }

    /**
     * Every entity the client sees, through its renderer; the local player only when the camera is detached (its
     * server copy never, as the client draws it). A renderer that throws is reported once and skipped.
     */
    private void renderEntities(ClientLevel level, Camera camera, Frustum frustum, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Vec3 cam = camera.getPosition();
        List<Entity> entities = new ArrayList<>();
        // The local player is left out by UUID and added back only for a detached camera, unlike
        // Minecraft, which skips the camera entity unless the camera is detached or the entity
        // sleeps.
        for (Entity entity : level.entitiesForRendering()) if (minecraft.player == null || !entity.getUUID().equals(minecraft.player.getUUID())) entities.add(entity);
        if (minecraft.player != null && camera.isDetached()) entities.add(minecraft.player);
        for (Entity entity : entities) {
            if (entity.isRemoved() || !dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            double x = entity.xOld + (entity.getX() - entity.xOld) * partialTick - cam.x;
            double y = entity.yOld + (entity.getY() - entity.yOld) * partialTick - cam.y;
            double z = entity.zOld + (entity.getZ() - entity.zOld) * partialTick - cam.z;
            try {
                // Full light, unlike Minecraft, which passes each entity's packed light; a throw
                // is reported here, where Minecraft would stop with a crash report.
                dispatcher.render(entity, x, y, z, entity.getViewYRot(partialTick), partialTick, poseStack, buffers, LightTexture.FULL_BRIGHT);
            } catch (RuntimeException | LinkageError e) {
                report(dispatcher.getRenderer(entity), e);
            }
        }
    }

    private void renderBlockEntities(ClientLevel level, Camera camera, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        Vec3 cam = camera.getPosition();
        for (BlockEntity blockEntity : level.blockEntitiesForRendering()) {
            BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
            if (renderer == null) continue;
            BlockPos pos = blockEntity.getBlockPos();
            poseStack.pushPose();
            poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            try {
                // No distance or frustum check and full light, unlike Minecraft, which culls block
                // entities and uses the light at their position.
                renderer.render(blockEntity, partialTick, poseStack, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            } catch (RuntimeException | LinkageError e) {
                report(renderer, e);
            } finally {
                poseStack.popPose();
            }
        }
    }

    /** A renderer that failed is reported on the error stream the first time. */
    private void report(Object renderer, Throwable error) {
        if (renderer != null && failedRenderers.add(renderer.getClass()))
            System.err.println("[render] " + renderer.getClass().getName() + " failed: " + error);
    }
}
