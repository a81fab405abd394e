/*
 * Plays a client-side animation in which a copy of an item descends from a start point to a target
 * over seven seconds. spawn queues a CeremonyVisual that records the start time. Each after-level
 * render pass turns wall-clock time into a progress fraction, removes finished entries, emits
 * particles once per game tick, and draws the item, plus additive glow quads for four-leaf
 * ceremonies. The position, focus and scale helpers depend only on the visual and its progress, so
 * the renderer and the camera hook agree on where the book is. The shared list is reset whenever
 * the client level changes, and a ceremony tagged with the local player's UUID also eases that
 * player's view toward the book and back.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.item.GrimoireItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverGrimoireCeremonyVisuals {
    /**
     * Progress is elapsed milliseconds divided by this, so 3500 ms after the start the progress is
     * 0.5.
     */
    private static final long DURATION_MILLIS = 7_000L;
    /**
     * The level the queued visuals belong to, compared by reference, so that leaving or switching
     * levels discards stale entries.
     */
    private static Object visualWorld;
    /**
     * Game time seen by the last render pass; Long.MIN_VALUE means none yet, so the first pass
     * after a reset always emits particles.
     */
    private static long particleTick = Long.MIN_VALUE;
    /**
     * Kept in spawn order; newestActiveVisual scans from the end to find the most recent match.
     */
    private static final List<CeremonyVisual> VISUALS = new ArrayList<>();

    private CloverGrimoireCeremonyVisuals() {
    }

    /**
     * A ceremony with no owning player never steers the camera, because newestActiveVisual only
     * matches a non-null UUID.
     */
    public static void spawn(ItemStack stack, Vec3 start, Vec3 target) {
        spawn(stack, start, target, false, null);
    }

    public static void spawn(ItemStack stack, Vec3 start, Vec3 target, boolean fourLeaf) {
        spawn(stack, start, target, fourLeaf, null);
    }

    /**
     * Runs the same level check as onRenderLevel, so a visual spawned right after a level change
     * is not wiped on the next frame. Empty stacks are ignored, and the stack is copied so later
     * changes to the caller's stack do not alter the animation.
     */
    public static void spawn(ItemStack stack, Vec3 start, Vec3 target, boolean fourLeaf, UUID ceremonyPlayer) {
        if (visualWorld != Minecraft.getInstance().level) {
            VISUALS.clear();
            visualWorld = Minecraft.getInstance().level;
            particleTick = Long.MIN_VALUE;
        }

        if (stack.isEmpty()) {
            return;
        }

        VISUALS.add(new CeremonyVisual(stack.copy(), start, target, fourLeaf, ceremonyPlayer, System.currentTimeMillis()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame at AFTER_LEVEL; events for other stages return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (visualWorld != minecraft.level) {
            VISUALS.clear();
            visualWorld = minecraft.level;
            particleTick = Long.MIN_VALUE;
        }

        if (minecraft.level == null || minecraft.player == null || VISUALS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Several frames can fall in one game tick, so particles spawn only on the first frame of
        // each tick, and their density does not grow with frame rate.
        boolean emit = particleTick != minecraft.level.getGameTime();
        particleTick = minecraft.level.getGameTime();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        // Binds the main render target for writing so the item and glow are drawn into the world
        // framebuffer.
        minecraft.getMainRenderTarget().bindWrite(false);
        poseStack.pushPose();
        // Every draw below translates by its position minus the camera, so the model-view matrix
        // is applied once here.
        poseStack.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();

        Iterator<CeremonyVisual> iterator = VISUALS.iterator();
        while (iterator.hasNext()) {
            CeremonyVisual visual = iterator.next();
            // Progress reaches 1.0 at 7000 ms; finished entries are removed through the iterator,
            // which avoids a concurrent modification error.
            float progress = visual.progress(now);
            if (progress >= 1.0F) {
                iterator.remove();
                continue;
            }

            float descend = ease(Mth.clamp(progress / 0.82F, 0.0F, 1.0F));
            Vec3 position = visualPosition(visual, progress);
            Vec3 focus = grimoireFocusPosition(visual, progress);
            float scale = grimoireRenderScale(visual, progress);
            // descend reaches 1 at 82% of the ceremony, so the book starts turned 180 degrees away
            // and ends facing the player; at progress 0.41 the clamp gives 0.5, ease gives 0.5,
            // and 90 degrees are added.
            float yaw = yawTowardPlayer(minecraft, focus) + (1.0F - descend) * 180.0F;
            if (emit) {
                spawnTrailParticles(minecraft, visual, focus, progress);
            }
            if (visual.fourLeaf) {
                renderHeavenlyGlow(poseStack, buffer, camera, visual, focus, progress);
            }
            renderGrimoire(minecraft, poseStack, buffer, camera, visual, position, yaw, scale);
        }

        // Flushes all buffered item and glow geometry once, after the loop, and then undoes the
        // model-view push.
        buffer.endBatch();
        poseStack.popPose();
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        CeremonyVisual visual = newestActiveVisual(now, minecraft.player.getUUID());
        if (visual == null) {
            return;
        }

        float progress = visual.progress(now);
        Vec3 focus = grimoireFocusPosition(visual, progress);
        Vec3 direction = focus.subtract(event.getCamera().getPosition());
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // 57.2957763671875 converts radians to degrees; subtracting 90 maps atan2's angle,
        // measured from +X, to Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(direction.z, direction.x) * 57.2957763671875D) - 90.0F;
        float pitch = (float) -(Mth.atan2(direction.y, horizontal) * 57.2957763671875D);
        // sin(6πp) gives three wobble cycles, and sin(πp) damps them to zero at both ends, so the
        // roll peaks below 1.6 degrees.
        float roll = Mth.sin(progress * (float) Math.PI * 6.0F) * Mth.sin(progress * (float) Math.PI) * 1.6F;
        // The blend ramps in over the first 12% and out over the last 15%; at progress 0.06 the
        // minimum is 0.5, which eases to 0.5, while in the middle the minimum exceeds 1 and ease
        // clamps it to full control.
        float blend = ease(Math.min(progress / 0.12F, (1.0F - progress) / 0.15F));
        // rotLerp takes the shorter way around, so the yaw never spins through a whole turn when
        // it crosses the wrap point.
        event.setYaw(Mth.rotLerp(blend, event.getYaw(), yaw));
        event.setPitch(Mth.lerp(blend, event.getPitch(), Mth.clamp(pitch, -85.0F, 85.0F)));
        event.setRoll(roll * blend);
    }

    /**
     * pulse runs from 0.55 up to 1.0 at mid-ceremony; arrival eases from 0 to 1 over the final
     * 28%. The glow is drawn as quads centred on the focus: three halos, a two-layer vertical
     * shaft and five orbiting sparks.
     */
    private static void renderHeavenlyGlow(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 camera, CeremonyVisual visual, Vec3 position, float progress) {
        float pulse = 0.55F + Mth.sin(progress * (float) Math.PI) * 0.45F;
        float arrival = ease(Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
        final double glowScale = 2.0D;

        poseStack.pushPose();
        poseStack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer buffer = bufferSource.getBuffer(CloverRenderTypes.fourLeafGlow());

        // Builds a camera-facing basis in which right is perpendicular to world up and to the view
        // direction, and up completes the frame; the fallbacks apply when a cross product is near
        // zero, such as with the camera at the centre or straight above it.
        Vec3 toCamera = safeNormalize(camera.subtract(position), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = safeNormalize(worldUp.cross(toCamera), new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 up = safeNormalize(toCamera.cross(right), worldUp);

        // Halos go from large and faint to small and more opaque; at pulse 1.0 the largest has a
        // half-size of (1.28 + 0.18) × 2 = 2.92 blocks.
        addGlowBillboard(buffer, matrix, Vec3.ZERO, right, up, (1.28D + pulse * 0.18D) * glowScale, (1.28D + pulse * 0.18D) * glowScale, 0xff, 0xb0, 0x00, 78);
        addGlowBillboard(buffer, matrix, new Vec3(0.0D, 0.04D, 0.0D), right, up, (0.66D + pulse * 0.10D) * glowScale, (0.66D + pulse * 0.10D) * glowScale, 0xff, 0xcd, 0x12, 112);
        addGlowBillboard(buffer, matrix, new Vec3(0.0D, -0.04D, 0.0D), right, up, (0.30D + pulse * 0.06D) * glowScale, (0.30D + pulse * 0.06D) * glowScale, 0xff, 0xe0, 0x26, 146);

        double shaftHeight = (2.05D + pulse * 0.52D + arrival * 0.22D) * glowScale;
        // The shaft uses world up rather than view up, so it stays vertical. Because it is centred
        // at 0.44 of its half-height h, it spans from -0.56h to 1.44h and rises mostly above the
        // book.
        addGlowBillboard(buffer, matrix, new Vec3(0.0D, shaftHeight * 0.44D, 0.0D), right, worldUp, (0.16D + pulse * 0.04D) * glowScale, shaftHeight, 0xff, 0xbc, 0x0a, 70);
        addGlowBillboard(buffer, matrix, new Vec3(0.0D, shaftHeight * 0.44D, 0.0D), right, worldUp, (0.12D + pulse * 0.03D) * glowScale, shaftHeight * 0.9D, 0xff, 0xda, 0x1c, 48);

        for (int i = 0; i < 5; i++) {
            // The sparks sit 2π/9 apart, covering less than a full circle, and rotate 1.2 turns
            // over the ceremony with a per-visual phase from seed; their radius widens as arrival
            // grows.
            double angle = progress * Math.PI * 2.4D + i * Math.PI * 2.0D / 9.0D + visual.seed * 0.001D;
            double radius = (0.18D + arrival * 0.42D + (i % 3) * 0.06D) * glowScale;
            double height = Mth.sin((float) (progress * (float) Math.PI * 4.0D + i)) * 0.18D * glowScale;
            Vec3 offset = new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
            double size = (0.12D + pulse * 0.05D + (i % 2) * 0.03D) * glowScale;
            addGlowBillboard(buffer, matrix, offset, right, up, size, size, 0xff, 0xbc, 0x0c, 58);
        }

        poseStack.popPose();
    }

    private static void renderGrimoire(
            Minecraft minecraft,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffer,
            Vec3 camera,
            CeremonyVisual visual,
            Vec3 position,
            float yaw,
            float scale
    ) {
        // The item is turned to face the given yaw, tilted 58 degrees, flipped 180 degrees on Z
        // with an 8-degree rock of two cycles, scaled, and then drawn full-bright in the GROUND
        // context.
        poseStack.pushPose();
        poseStack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(58.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F + Mth.sin(visual.progress(System.currentTimeMillis()) * (float) Math.PI * 4.0F) * 8.0F));
        poseStack.scale(scale, scale, scale);
        minecraft.getItemRenderer().renderStatic(
                visual.stack,
                ItemDisplayContext.GROUND,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                buffer,
                minecraft.level,
                visual.seed
        );
        poseStack.popPose();
    }

    private static void spawnTrailParticles(Minecraft minecraft, CeremonyVisual visual, Vec3 position, float progress) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        // Ordinary ceremonies emit 3 particles per tick, then 6 in the last 28%; four-leaf
        // ceremonies emit 8, then 13. Each particle drifts upward with a horizontal velocity
        // pointing back toward the centre, and four-leaf bursts alternate END_ROD with ENCHANT and
        // add a FIREWORK at i = 0, 4, 8 and 12.
        int count = progress > 0.72F ? visual.fourLeaf ? 13 : 6 : visual.fourLeaf ? 8 : 3;
        for (int i = 0; i < count; i++) {
            double spread = visual.fourLeaf ? 0.90D : 0.55D;
            double ox = (minecraft.player.getRandom().nextDouble() - 0.5D) * spread;
            double oy = (minecraft.player.getRandom().nextDouble() - 0.5D) * (visual.fourLeaf ? 0.62D : 0.35D);
            double oz = (minecraft.player.getRandom().nextDouble() - 0.5D) * spread;
            minecraft.level.addParticle(visual.fourLeaf && i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ENCHANT,
                    position.x + ox, position.y + oy, position.z + oz, -ox * 0.04D, visual.fourLeaf ? 0.055D : 0.035D, -oz * 0.04D);
            if (visual.fourLeaf && i % 4 == 0) {
                minecraft.level.addParticle(
                        ParticleTypes.FIREWORK,
                        position.x + ox * 0.35D,
                        position.y + oy * 0.35D,
                        position.z + oz * 0.35D,
                        -ox * 0.018D,
                        0.018D,
                        -oz * 0.018D
                );
            }
        }
    }

    private static CeremonyVisual newestActiveVisual(long now, UUID playerId) {
        // Scanning backward makes the most recently spawned match win; a null ceremonyPlayer never
        // equals the player id.
        for (int i = VISUALS.size() - 1; i >= 0; i--) {
            CeremonyVisual visual = VISUALS.get(i);
            if (visual.progress(now) < 1.0F && playerId.equals(visual.ceremonyPlayer)) {
                return visual;
            }
        }
        return null;
    }

    private static float yawTowardPlayer(Minecraft minecraft, Vec3 from) {
        // Aims at a point 1.1 blocks above the player's feet and uses the same yaw convention as
        // onCameraAngles.
        Vec3 direction = minecraft.player.position().add(0.0D, 1.1D, 0.0D).subtract(from);
        return (float) (Mth.atan2(direction.z, direction.x) * 57.2957763671875D) - 90.0F;
    }

    private static Vec3 visualPosition(CeremonyVisual visual, float progress) {
        // The path is an eased straight line that reaches the target at 82% progress. On top of it
        // go a one-turn horizontal circle, whose radius swells to 0.25 at mid-ceremony and shrinks
        // back to zero, and a one-cycle vertical bob of 0.26 that fades out during arrival. At
        // progress 1 both offsets vanish and the result is the target.
        float descend = ease(Mth.clamp(progress / 0.82F, 0.0F, 1.0F));
        float arrival = ease(Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
        double orbitRadius = Math.sin(progress * Math.PI) * 0.25D;
        double angle = progress * Math.PI * 2.0D;
        return visual.start.lerp(visual.target, descend).add(
                Math.cos(angle) * orbitRadius,
                Mth.sin(progress * (float) Math.PI * 2.0F) * 0.26D * (1.0D - arrival),
                Math.sin(angle) * orbitRadius
        );
    }

    private static Vec3 grimoireFocusPosition(CeremonyVisual visual, float progress) {
        // The focus sits 0.18 below the drawn position, deepening to 0.34 on arrival. It is raised
        // by (scaleY − 1) × scale × 0.38 so that it follows the centre of a stretched book, with
        // no lift when scaleY is 1.
        float arrival = ease(Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
        float scale = grimoireRenderScale(visual, progress);
        double scaledCenterLift = (GrimoireItem.scaleY(visual.stack) - 1.0F) * scale * 0.38D;
        return visualPosition(visual, progress).add(
                0.0D,
                Mth.lerp(arrival, -0.18D, -0.34D) + scaledCenterLift,
                0.0D
        );
    }

    private static float grimoireRenderScale(CeremonyVisual visual, float progress) {
        // This arrival window starts at 0.70, not 0.72. At mid-ceremony a four-leaf book peaks at
        // 0.92 + 0.28 = 1.20, and it then eases to 1.32; an ordinary book peaks at 1.10 and ends
        // at 1.18.
        float arrival = ease(Mth.clamp((progress - 0.70F) / 0.30F, 0.0F, 1.0F));
        float pulse = Mth.sin(progress * (float) Math.PI);
        return Mth.lerp(arrival, 0.92F + pulse * (visual.fourLeaf ? 0.28F : 0.18F), visual.fourLeaf ? 1.32F : 1.18F);
    }

    private static float ease(float progress) {
        // Smoothstep 3t² − 2t³ after clamping to [0, 1]; for example, 0.25 maps to 0.15625.
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        return progress * progress * (3.0F - 2.0F * progress);
    }

    private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
        // A squared length under 1e-6 counts as zero, so the fallback is returned instead of
        // normalizing a near-zero vector.
        return vector.lengthSqr() < 1.0E-6D ? fallback : vector.normalize();
    }

    private static void addGlowBillboard(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double halfWidth, double halfHeight, int red, int green, int blue, int alpha) {
        // Emits bottom-left, bottom-right, top-right and top-left corners, with UVs spanning 0 to
        // 1 and colour channels given in 0 to 255.
        Vec3 r = right.scale(halfWidth);
        Vec3 u = up.scale(halfHeight);
        addGlowUvVertex(buffer, matrix, center.subtract(r).subtract(u), red, green, blue, 0.0F, 0.0F, alpha);
        addGlowUvVertex(buffer, matrix, center.add(r).subtract(u), red, green, blue, 1.0F, 0.0F, alpha);
        addGlowUvVertex(buffer, matrix, center.add(r).add(u), red, green, blue, 1.0F, 1.0F, alpha);
        addGlowUvVertex(buffer, matrix, center.subtract(r).add(u), red, green, blue, 0.0F, 1.0F, alpha);
    }

    private static void addGlowUvVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, int red, int green, int blue, float u, float v, int alpha) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    /**
     * seed is the start time masked to a non-negative int, so two visuals started in the same
     * millisecond share a spark phase and an item render seed.
     */
    private record CeremonyVisual(ItemStack stack, Vec3 start, Vec3 target, boolean fourLeaf, UUID ceremonyPlayer, long startedMillis, int seed) {
        private CeremonyVisual(ItemStack stack, Vec3 start, Vec3 target, boolean fourLeaf, UUID ceremonyPlayer, long startedMillis) {
            this(stack, start, target, fourLeaf, ceremonyPlayer, startedMillis, (int) (startedMillis & 0x7fff_ffffL));
        }

        private float progress(long now) {
            // Clamped to [0, 1], so a clock that is earlier than startedMillis yields 0 rather
            // than a negative progress.
            return Mth.clamp((now - startedMillis) / (float) DURATION_MILLIS, 0.0F, 1.0F);
        }
    }
}
