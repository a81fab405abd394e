/*
 * Client side of the You-Be-Gone cloak: cover payloads are handed to CloverYouBeGoneCloak, and its
 * answers decide what is hidden or drawn. Covered entities lose their body render, name tag and,
 * for the local player, first-person hands. Members of a cover see a faint bell of cloth around
 * its owner, outline boxes around covered entities that CloverKiSenseClientState categorises, and
 * a status line on the HUD. Logging out clears the client-side cover state.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.ixnetix.network.CloverCloakPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCloakClient {
    /**
     * Position-colour quads with 8192-byte buffers, not affecting crumbling and sorted on upload.
     * The render state is translucent with culling off, so the bell shows from inside and out, and
     * writes colour only, leaving the depth buffer unchanged.
     */
    private static final RenderType CLOTH = RenderType.create(
        "you_be_gone_cloth",
        DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS,
        8192,
        false,
        true,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(false)
    );

    /**
     * Payloads that arrive while no level exists are dropped.
     */
    public static void receive(CloverCloakPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            CloverYouBeGoneCloak.receive(level, payload);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void living(RenderLivingEvent.Pre<?, ?> event) {
        // HIGHEST priority cancels the draw for covered entities, and for those hidesMana reports,
        // before other listeners run.
        if (CloverYouBeGoneCloak.covered(event.getEntity())
                || CloverYouBeGoneCloak.hidesMana(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        // Only covered entities lose their name tag; hidesMana alone does not hide it.
        if (CloverYouBeGoneCloak.covered(event.getEntity())) {
            event.setCanRender(TriState.FALSE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The local player's first-person hands are hidden while that player is covered.
        if (player != null && CloverYouBeGoneCloak.covered(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CloverYouBeGoneCloak.clearClient();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        List<CloverCloakPayload> covers = CloverYouBeGoneCloak.clientCovers(mc.level);
        if (covers.isEmpty()) return;
        mc.getMainRenderTarget().bindWrite(false);
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        stack.mulPose(event.getModelViewMatrix());
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (CloverCloakPayload cover : covers) {
            // Cloth is drawn only for covers that list the local player as a member.
            if (!cover.members().contains(mc.player.getUUID())) continue;
            Player owner = mc.level.getPlayerByUUID(cover.owner());
            // The cloth follows the owner's interpolated position when that player is loaded, and
            // otherwise the payload's centre.
            Vec3 anchor = owner == null ? cover.center() : owner.getPosition(
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
            VertexConsumer out = buffers.getBuffer(CLOTH);
            double time = mc.level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // 24 rings × 48 sides, stepping π/24, close the circle: 1152 quads per cover. The ring
            // index selects the colour band.
            for (int ring = 0; ring < 24; ring++) {
                for (int side = 0; side < 48; side++) {
                    double angleStart = side * Math.PI / 24.0D;
                    double angleEnd = (side + 1) * Math.PI / 24.0D;
                    vertex(out, stack, point(anchor, camera, ring / 24.0D, angleStart, time), ring);
                    vertex(out, stack, point(anchor, camera, (ring + 1) / 24.0D, angleStart, time), ring);
                    vertex(out, stack, point(anchor, camera, (ring + 1) / 24.0D, angleEnd, time), ring);
                    vertex(out, stack, point(anchor, camera, ring / 24.0D, angleEnd, time), ring);
                }
            }
        }
        buffers.endBatch(CLOTH);
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Covered entities other than the local player get a line box when
        // CloverKiSenseClientState gives their id a category of 0 or more. Each box is moved by
        // −camera to match the camera-relative space.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (CloverYouBeGoneCloak.covered(entity) && entity != mc.player
                    && CloverKiSenseClientState.category(entity.getId()) >= 0) {
                LevelRenderer.renderLineBox(stack, lines,
                    entity.getBoundingBox().move(camera.scale(-1.0D)), 0.9F, 0.9F, 0.95F, 0.8F);
            }
        }
        buffers.endBatch(RenderType.lines());
        stack.popPose();
    }

    // Point on the bell-shaped cloth cover, t runs from the top (0) to the hem (1), with a slight ripple over time
    private static Vec3 point(Vec3 at, Vec3 camera, double t, double angle, double time) {
        // Radius grows from 0.08 at the top to 1.8 at the hem (t 0.5 gives about 1.745), with a
        // ±2.5% twelve-lobe ripple that drifts over time. Height falls from 2.25 to 0.15 above the
        // anchor, and the result is camera-relative.
        double radius = (0.08D + 1.72D * Math.sqrt(1.0D - Math.pow(1.0D - t, 4.0D)))
            * (1.0D + 0.025D * Math.sin(angle * 12.0D + time * 0.04D));
        return at.add(Math.cos(angle) * radius, 2.25D - 2.1D * t, Math.sin(angle) * radius)
            .subtract(camera);
    }

    private static void vertex(VertexConsumer out, PoseStack pose, Vec3 point, int ring) {
        int r = 245;
        int g = 241;
        int b = 223;
        // Rings 22 and 23 form a dark red and a gold band just above the hem, and all other rings
        // are off-white. Alpha 45 of 255 keeps the cloth faint.
        if (ring == 22) {
            r = 155;
            g = 28;
            b = 32;
        }
        if (ring == 23) {
            r = 220;
            g = 176;
            b = 60;
        }
        out.addVertex(pose.last().pose(), (float) point.x, (float) point.y, (float) point.z)
            .setColor(r, g, b, 45);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        for (CloverCloakPayload cover : CloverYouBeGoneCloak.clientCovers(mc.level)) {
            // Shows one line, 65 px above the bottom, for the first cover containing the local
            // player; the member count is shown against a fixed 3.
            if (cover.members().contains(mc.player.getUUID())) {
                event.getGuiGraphics().drawCenteredString(mc.font,
                    "You-Be-Gone Cloak  |  Concealed "
                        + cover.members().size() + "/3",
                    event.getGuiGraphics().guiWidth() / 2,
                    event.getGuiGraphics().guiHeight() - 65,
                    0xFFEACD74);
                break;
            }
        }
    }
}
