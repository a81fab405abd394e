/*
 * Shows the spinning slash on the client. Payloads add or remove an entry per entity UUID in
 * ACTIVE, holding an expiry in level game time and a direction. While an entry is live, that
 * entity's normal model and the local player's hands are not rendered, the local player's movement
 * input is zeroed, and at the AFTER_LEVEL stage a spinning model is drawn at the entity, aimed
 * along the direction. The client tick drops expired entries, and clears all of them when there is
 * no level.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSpinningSlashPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSpinningSlashVisual {
    /**
     * expires is an absolute game time, not a remaining count.
     */
    private record Visual(long expires, Vec3 direction) {}
    private static final Map<UUID, Visual> ACTIVE = new HashMap<>();
    /**
     * Baked the first time render actually draws.
     */
    private static ModelPart model;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/spinningslash.png");

    public static void handle(CloverSpinningSlashPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A non-positive tick count cancels the effect at once; otherwise, at game time 1000 with
        // 20 ticks, the entry expires at 1020.
        if (payload.ticks() <= 0) ACTIVE.remove(payload.player());
        else ACTIVE.put(payload.player(), new Visual(mc.level.getGameTime() + payload.ticks(), new Vec3(payload.x(), payload.y(), payload.z())));
    }

    public static Vec3 localVelocity() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Returns the direction scaled by 1.5, or null when the local player has no live slash;
        // movement uses that null to decide whether to act.
        return player != null && active(player.getUUID()) ? ACTIVE.get(player.getUUID()).direction.scale(1.5) : null;
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        if (localVelocity() == null) return;
        Input input = e.getInput();
        // Zeroes steering, jumping, sneaking and sprinting, so the player cannot steer during the
        // slash.
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.jumping = false;
        input.shiftKeyDown = false;
        e.getEntity().setSprinting(false);
    }

    public static boolean active(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        Visual v = ACTIVE.get(id);
        // The strict comparison turns the effect off exactly at the expiry time, even before the
        // tick removes the entry.
        return mc.level != null && v != null && v.expires > mc.level.getGameTime();
    }

    /**
     * Highest priority cancels the normal model before listeners at normal priority run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void player(RenderPlayerEvent.Pre e) { if (active(e.getEntity().getUUID())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mob(RenderLivingEvent.Pre<?, ?> e) { if (active(e.getEntity().getUUID())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent e) { LocalPlayer player = Minecraft.getInstance().player; if (player != null && active(player.getUUID())) e.setCanceled(true); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }
        // Removes entries that are at or past expiry, matching the test in active().
        ACTIVE.entrySet().removeIf(v -> v.getValue().expires <= mc.level.getGameTime());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> {
            // Draws only at the AFTER_LEVEL stage, and skips the work when nothing is active.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ACTIVE.isEmpty()) return; Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
            if (model == null) model = CloverSpinningSlashModel.createBodyLayer().bakeRoot();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource(); RenderType type = RenderType.entityTranslucent(TEXTURE); PoseStack pose = e.getPoseStack();
            float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
            mc.getMainRenderTarget().bindWrite(false);
            // The event's model-view matrix is applied first, so the camera-relative offsets below
            // land in the right place.
            pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); for (Entity entity : CloverSharedInk.selected(mc.level.entitiesForRendering(), CloverSharedInk::select)) {
                // Skips the local player when seen in first person from their own body.
                if (!active(entity.getUUID()) || (entity == mc.player && mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == entity)) continue;
                Visual v = ACTIVE.get(entity.getUUID());
                // Centres the model 0.9 blocks above the feet, relative to the camera.
                Vec3 pos = entity.getPosition(partial).add(0.0, 0.9, 0.0).subtract(e.getCamera().getPosition());
                pose.pushPose(); pose.translate(pos.x, pos.y, pos.z);
                // Yaw from atan2(x, z) and pitch from -asin(y) point the model along the
                // direction; (1,0,0) gives a yaw of π/2.
                pose.mulPose(Axis.YP.rotation((float) Math.atan2(v.direction.x, v.direction.z)));
                pose.mulPose(Axis.XP.rotation((float) -Math.asin(Mth.clamp(v.direction.y, -1.0, 1.0))));
                // Spins 100 degrees per tick, using partial ticks so the motion is smooth between
                // ticks.
                pose.mulPose(Axis.XP.rotationDegrees((entity.tickCount + partial) * 100.0F));
                // Flips the Y and Z axes and shifts the model half a block to match how the
                // model's geometry is laid out.
                pose.scale(1.0F, -1.0F, -1.0F); pose.translate(0.0, -0.5, 0.0);
                model.render(pose, buffers.getBuffer(type), LevelRenderer.getLightColor(mc.level, entity.blockPosition()), OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            // Flushes this render type before the pose is popped, so the model is drawn in this
            // stage.
            buffers.endBatch(type); pose.popPose();
        });
    }
}
