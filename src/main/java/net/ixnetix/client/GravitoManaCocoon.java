/*
 * Drives a client-side cutscene around the mana core of the GravitoHideout dimension. A client
 * tick handler finds a suspended LichtElfReincarnationEntity near the core and caches it in a
 * static field that every other handler reads. While that entity watches the local player, its
 * awakening age serves as a timeline. A fade-in and fade-out weight along that timeline steers the
 * camera toward the entity's eyes, narrows the field of view, hides the hand and draws letterbox
 * bars. Separately, a camera-facing glow is drawn behind the core while its block is a light
 * block, and it shrinks and fades as the awakening goes on.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.dungeon.GravitoHideout;
import net.ixnetix.entity.LichtElfReincarnationEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class GravitoManaCocoon {
    /**
     * Emissive translucent render type for the glow texture, flushed at the end of render.
     */
    private static final RenderType GLOW = RenderType.entityTranslucentEmissive(
            ResourceLocation.parse("ixnetix:textures/effect/gravito_cocoon.png"));
    /**
     * Cached suspended entity, written only by track and read by the other handlers; null outside
     * the hideout dimension or when no match was found.
     */
    private static LichtElfReincarnationEntity resident;

    @SubscribeEvent
    public static void track(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.level.dimension() != GravitoHideout.LEVEL) {
            resident = null;
            return;
        }
        // Keeps the cached entity while it stays in the same level, stays loaded and suspended,
        // and stays within 64 blocks (4096 is 64 squared), so no search runs on those ticks.
        if (resident != null && resident.level() == mc.level && !resident.isRemoved() && resident.suspended()
                && resident.distanceToSqr(mc.player) < 4096.0D) return;
        resident = null;
        // A lost or missing entity is searched for only on every third player tick, and the cache
        // stays null in between.
        if (mc.player.tickCount % 3 != 0) return;
        BlockPos core = GravitoHideout.manaCoreAt(mc.player.blockPosition());
        // The core position is derived from the player's block position, and no search is made
        // beyond 64 blocks of it.
        if (!mc.player.blockPosition().closerThan(core, 64.0D)) return;
        // Searches the core block's box widened by 2 blocks horizontally and 13 vertically, and
        // takes the first suspended match.
        resident = mc.level.getEntitiesOfClass(LichtElfReincarnationEntity.class,
                        new AABB(core).inflate(2.0D, 13.0D, 2.0D), LichtElfReincarnationEntity::suspended)
                .stream().findFirst().orElse(null);
    }

    /**
     * Returns awakening age plus partial tick, or -1 in these cases: nothing is cached, the player
     * is dead or spectating, the player is not the camera, or the entity is not watching this
     * player. -1 makes weight return 0, which turns off the camera, lens, hand and matte effects.
     */
    private static float scene(float partial) {
        Minecraft mc = Minecraft.getInstance();
        return resident != null && mc.player != null && mc.player.isAlive()
                && !mc.player.isSpectator() && mc.getCameraEntity() == mc.player
                && resident.watching(mc.player.getId())
                ? resident.awakeningAge() + partial : -1F;
    }

    /**
     * Smoothstep on the clamped input: 0 at or below 0 and 1 at or above 1. For example, ease(0.5)
     * = 0.5 * 0.5 * 2 = 0.5.
     */
    private static float ease(float n) {
        n = Mth.clamp(n, 0F, 1F);
        return n * n * (3F - 2F * n);
    }

    /**
     * Ramps up over ticks 0 to 12 and down over ticks 83 to 98, staying 1 in between. For example,
     * t = 6 gives ease(0.5) * ease(92/15) = 0.5 * 1 = 0.5, and any t of 98 or more gives 0.
     */
    private static float weight(float t) {
        return ease(t / 12F) * ease((98F - t) / 15F);
    }

    @SubscribeEvent
    public static void aim(ViewportEvent.ComputeCameraAngles e) {
        float partial = (float) e.getPartialTick();
        float t = scene(partial);
        float strength = weight(t);
        // A positive weight means scene found a cached entity, so the resident dereference below
        // never sees null.
        if (strength <= 0F) return;
        Vec3 dir = resident.getEyePosition(partial).subtract(e.getCamera().getPosition());
        // Converts the direction to Minecraft's yaw convention, where 0 faces positive z; rotLerp
        // then blends the short way round the circle.
        float yaw = (float) Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90F;
        // Negated because looking up is negative pitch in Minecraft.
        float pitch = -(float) Math.toDegrees(Math.atan2(dir.y, dir.horizontalDistance()));
        e.setYaw(Mth.rotLerp(strength, e.getYaw(), yaw));
        e.setPitch(Mth.lerp(strength, e.getPitch(), pitch));
    }

    @SubscribeEvent
    public static void lens(ViewportEvent.ComputeFov e) {
        float t = scene((float) e.getPartialTick());
        float strength = weight(t);
        // Only a field of view that came from the configured setting is adjusted.
        if (strength <= 0F || !e.usedConfiguredFov()) return;
        double distance = e.getCamera().getPosition().distanceTo(resident.getEyePosition());
        // Target frame width in blocks shrinks from 8.5 to 2.7 as t goes from 36 to 78, giving a
        // slow zoom in.
        double frame = Mth.lerp(ease((t - 36F) / 42F), 8.5D, 2.7D);
        // View angle that fits the frame at the entity's distance, with distance floored at 1. For
        // example, distance 10 and frame 8.5 give 2 * atan(0.425), about 46 degrees.
        double angle = Math.toDegrees(2.0D * Math.atan2(frame * 0.5D, Math.max(1.0D, distance)));
        // The target never widens the current FOV and never drops below 8 degrees; the weight then
        // blends toward it.
        e.setFOV(Mth.lerp(strength, e.getFOV(), Math.min(e.getFOV(), Math.max(8.0D, angle))));
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // Hides the first-person hand once the scene weight exceeds 0.05.
        if (weight(scene(event.getPartialTick())) > 0.05F) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void matte(RenderGuiEvent.Post event) {
        float t = scene(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        int h = event.getGuiGraphics().guiHeight();
        // Bars grow to 7.5 percent of the GUI height at full weight, for example 18 pixels on a
        // 240-pixel-high GUI. Zero weight gives zero height and skips drawing.
        int bar = (int) (weight(t) * h * 0.075F);
        if (bar <= 0) return;
        GuiGraphics g = event.getGuiGraphics();
        // Opaque fill across the top and, below, the bottom edge.
        g.fill(0, 0, g.guiWidth(), bar, 0xFF080912);
        g.fill(0, h - bar, g.guiWidth(), h, 0xFF080912);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs only in the after-entities stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != GravitoHideout.LEVEL) return;
        BlockPos core = GravitoHideout.manaCoreAt(event.getCamera().getBlockPosition());
        Vec3 offset = Vec3.atCenterOf(core).subtract(event.getCamera().getPosition());
        // Skipped beyond 64 blocks from the core or when the core block is not a light block.
        if (offset.lengthSqr() > 4096.0D || !mc.level.getBlockState(core).is(Blocks.LIGHT)) return;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Pushes the quads 1.7 blocks past the core along the camera's line of sight so they sit
        // behind it.
        Vec3 backdrop = offset.add(offset.normalize().scale(1.7D));
        pose.translate(backdrop.x, backdrop.y, backdrop.z);
        // Applying the camera rotation makes the quads face the camera.
        pose.mulPose(event.getCamera().rotation());
        Matrix4f matrix = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer mesh = buffers.getBuffer(GLOW);
        double t = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fade is 1 when nothing is cached; otherwise it falls from 1 to 0 as awakening age goes
        // from 5 to 59.
        float fade = resident == null ? 1F : 1F - ease((resident.awakeningAge() - 5) / 54F);
        // Size pulses 0.1 around 5.3 and shrinks to 45 percent at zero fade.
        float size = (float) ((5.3D + 0.10D * Math.sin(t * 0.042D)) * (0.45D + 0.55D * fade));
        int alpha = (int) (180F * fade);

        // A tall shaft of half the square's width, spanning -10 to 9, is drawn at a third of the
        // alpha before the main square.
        float shaft = size * 0.5F;
        vertex(mesh, matrix, -shaft, -10F, 0F, 1F, alpha / 3);
        vertex(mesh, matrix, shaft, -10F, 1F, 1F, alpha / 3);
        vertex(mesh, matrix, shaft, 9F, 1F, 0F, alpha / 3);
        vertex(mesh, matrix, -shaft, 9F, 0F, 0F, alpha / 3);

        vertex(mesh, matrix, -size, -size, 0F, 1F, alpha);
        vertex(mesh, matrix, size, -size, 1F, 1F, alpha);
        vertex(mesh, matrix, size, size, 1F, 0F, alpha);
        vertex(mesh, matrix, -size, size, 0F, 0F, alpha);

        // Draws this batch now rather than waiting for the shared buffer source to flush.
        buffers.endBatch(GLOW);
        pose.popPose();
    }

    /**
     * Emits one white, full-bright vertex at z 0 with no overlay, the given UV and alpha, and a
     * normal facing +z.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, float x, float y, float u, float v, int alpha) {
        out.addVertex(matrix, x, y, 0F).setColor(255, 255, 255, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0F, 0F, 1F);
    }
}
