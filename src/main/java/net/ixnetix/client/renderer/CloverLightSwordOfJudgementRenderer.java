/*
 * Draws glowing light-magic effects for one entity type, building every shape from flat colored
 * quads written into one buffer. renderWorldEffect finds the entity's effect kind through the
 * server handler predicates and moves the pose to a camera-relative center. For some kinds it also
 * turns the pose by the entity's interpolated yaw and pitch, then hands the matrix to one per-kind
 * routine. Those routines animate from a fractional tick age and compose a few primitives (beams,
 * boxes, rings, spheres, diamonds), and each primitive ends in addQuad. Whip parameters are parsed
 * from the entity's custom name in the form prefix|number. The ordinary render override draws
 * nothing, and shouldRender widens the draw distance and skips frustum culling for the whip charge
 * and whip kinds.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverLightRenderTypes;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.network.CloverFlashOfLightServerHandler;
import net.ixnetix.network.CloverLightSpellServerHandler;
import net.ixnetix.network.CloverLightSwordsJudgementServerHandler;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * World-space light effects for Light Sword of Judgement entities.
 */
public final class CloverLightSwordOfJudgementRenderer extends EntityRenderer<LightSwordOfJudgementEntity> {
    /**
     * Returned by getTextureLocation; the effect geometry itself is drawn through the lightMagic
     * render type fetched in each drawing entry point.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");
    /**
     * Custom-name prefixes that carry an integer after a "|" separator. The parser appends the "|"
     * before matching, so the shorter whip prefix does not match a name that starts with the
     * charge prefix.
     */
    private static final String BRIGHT_JUDGMENT_WHIP_CHARGE_MARKER = "ixnetix:bright_judgment_whip_charge";
    private static final String BRIGHT_JUDGMENT_WHIP_READY_MARKER = "ixnetix:bright_judgment_whip_ready";
    private static final String BRIGHT_JUDGMENT_WHIP_MARKER = "ixnetix:bright_judgment_whip";
    /**
     * Strand count shared by the whip charge and the full whip, so both stages show the same
     * number of strands.
     */
    private static final int BRIGHT_JUDGMENT_WHIP_STRANDS = 7;
    /**
     * Segments per full-whip strand. Each segment emits two crossed beams of two quads each, so a
     * full whip is up to 7 × 24 × 4 = 672 quads before the tips.
     */
    private static final int BRIGHT_JUDGMENT_WHIP_SEGMENTS = 24;
    /**
     * Segment count for the whole curve at full progress; fewer are drawn while the curve is still
     * growing.
     */
    private static final int HEAVEN_FLASH_CURVE_SEGMENTS = 16;
    /**
     * The whip's strength falls from 1 at age 0 to 0 at age 22, after which
     * renderBrightJudgmentWhip draws nothing.
     */
    private static final float BRIGHT_JUDGMENT_WHIP_FADE_TICKS = 22.0F;

    public CloverLightSwordOfJudgementRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn under these light effects.
        this.shadowRadius = 0.0F;
    }

    /**
     * Kept empty so the normal entity pass emits no geometry for this entity. The static
     * renderWorldEffect draws instead and needs the camera position supplied by its caller.
     */
    @Override
    public void render(
            LightSwordOfJudgementEntity entity,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Drawing happens in renderWorldEffect.
    }

    /**
     * Entry point for drawing one entity's effect in camera-relative space. It pushes and pops its
     * own pose, so the caller's PoseStack is left as it was.
     */
    public static void renderWorldEffect(LightSwordOfJudgementEntity entity, float partialTicks, PoseStack poseStack,
                                         MultiBufferSource bufferSource, Vec3 cameraPosition) {
        // Entities that match none of the effect kinds leave at once, before any pose push or
        // buffer fetch, so nothing needs undoing.
        if (!CloverLightSwordsJudgementServerHandler.isLightSword(entity)
                && !CloverFlashOfLightServerHandler.isFlashEffect(entity)
                && !CloverLightSpellServerHandler.isHeavenSplittingFlash(entity)
                && !CloverLightSpellServerHandler.isHealingRay(entity)
                && !CloverLightSpellServerHandler.isLightShaftCharge(entity)
                && !CloverLightSpellServerHandler.isLightShaft(entity)
                && !CloverLightSpellServerHandler.isJudgmentArrowsCharge(entity)
                && !CloverLightSpellServerHandler.isJudgmentArrow(entity)
                && !CloverLightSpellServerHandler.isBrightJudgmentWhipCharge(entity)
                && !CloverLightSpellServerHandler.isBrightJudgmentWhipReady(entity)
                && !CloverLightSpellServerHandler.isBrightJudgmentWhip(entity)) {
            return;
        }

        Vec3 renderCenter;
        // The healing ray is centered on its target rather than on itself. When the id does not
        // resolve to an entity in this level, it falls back to the ray entity's own position.
        if (CloverLightSpellServerHandler.isHealingRay(entity)) {
            Entity target = entity.level().getEntity(CloverLightSpellServerHandler.healingRayTargetId(entity));
            if (target == null) {
                renderCenter = interpolatedPosition(entity, partialTicks);
            } else {
                // Centers on the target's interpolated position raised by half its bounding-box
                // height, so the ray sits at the target's mid-height.
                renderCenter = new Vec3(
                        Mth.lerp(partialTicks, target.xo, target.getX()),
                        Mth.lerp(partialTicks, target.yo, target.getY()) + target.getBbHeight() * 0.5D,
                        Mth.lerp(partialTicks, target.zo, target.getZ()));
            }
        } else {
            renderCenter = interpolatedPosition(entity, partialTicks);
        }
        // Fractional tick age that every routine's timing thresholds are measured in. Adding
        // partialTicks keeps the animation smooth between game ticks.
        float age = entity.tickCount + partialTicks;
        // Paired with popPose at the end of the method. Everything below is drawn relative to
        // renderCenter, expressed in camera-relative coordinates.
        poseStack.pushPose();
        poseStack.translate(
                renderCenter.x - cameraPosition.x,
                renderCenter.y - cameraPosition.y,
                renderCenter.z - cameraPosition.z);
        // Every effect kind writes into this one buffer, so all of them share the lightMagic
        // render type.
        VertexConsumer buffer = bufferSource.getBuffer(CloverLightRenderTypes.lightMagic());

        // Only these kinds are oriented. The healing ray, both non-whip charges and the flash
        // burst stay aligned to world axes.
        if (CloverLightSwordsJudgementServerHandler.isLightSword(entity)
                || CloverLightSpellServerHandler.isHeavenSplittingFlash(entity)
                || CloverLightSpellServerHandler.isLightShaft(entity)
                || CloverLightSpellServerHandler.isJudgmentArrow(entity)
                || CloverLightSpellServerHandler.isBrightJudgmentWhipCharge(entity)
                || CloverLightSpellServerHandler.isBrightJudgmentWhipReady(entity)
                || CloverLightSpellServerHandler.isBrightJudgmentWhip(entity)) {
            // rotLerp interpolates across the wrap-around, so yaw going from 350 to 10 passes
            // through 0 instead of sweeping back through 180. The oriented kinds lay their shapes
            // along local z, and these two rotations turn that axis with the entity.
            float yaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
            float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        }

        // The first matching branch wins. An entity that satisfies several predicates gets the
        // effect checked earliest in this chain.
        if (CloverLightSwordsJudgementServerHandler.isLightSword(entity)) {
            // Grows the sword in over 4 ticks. At age 2 the ratio is 0.5, smooth gives 0.5, and
            // the scale is 0.31; it reaches 0.62 from age 4 onward.
            float appear = smooth(Mth.clamp(age / 4.0F, 0.0F, 1.0F));
            float swordScale = appear * 0.62F;
            poseStack.scale(swordScale, swordScale, swordScale);
            renderSword(buffer, poseStack.last().pose(), age);
        } else if (CloverLightSpellServerHandler.isHeavenSplittingFlash(entity)) {
            // The index and length read from the entity pick which curve this flash follows and
            // how far it reaches.
            renderHeavenSplittingFlash(buffer, poseStack.last().pose(), age,
                    CloverLightSpellServerHandler.heavenFlashIndex(entity),
                    CloverLightSpellServerHandler.heavenFlashLength(entity));
        } else if (CloverLightSpellServerHandler.isHealingRay(entity)) {
            renderHealingRay(buffer, poseStack.last().pose(), age);
        } else if (CloverLightSpellServerHandler.isLightShaftCharge(entity)) {
            // The cast duration sets how long the charge takes to reach full size.
            renderLightShaftCharge(buffer, poseStack.last().pose(), age, CloverLightSpellServerHandler.chargeCastTicks(entity));
        } else if (CloverLightSpellServerHandler.isLightShaft(entity)) {
            renderLightShaft(buffer, poseStack.last().pose(), age, CloverLightSpellServerHandler.lightShaftLength(entity));
        } else if (CloverLightSpellServerHandler.isJudgmentArrowsCharge(entity)) {
            renderJudgmentArrowsCharge(buffer, poseStack.last().pose(), age,
                    CloverLightSpellServerHandler.chargeCastTicks(entity));
        } else if (CloverLightSpellServerHandler.isJudgmentArrow(entity)) {
            renderJudgmentArrow(buffer, poseStack.last().pose(), age);
        } else if (CloverLightSpellServerHandler.isBrightJudgmentWhipCharge(entity)
                || CloverLightSpellServerHandler.isBrightJudgmentWhipReady(entity)) {
            // Charge and ready share one drawing. The duration comes from the charge marker in the
            // custom name, or 20 ticks when that marker is absent.
            renderBrightJudgmentWhipCharge(buffer, poseStack.last().pose(), age,
                    brightJudgmentWhipChargeTicks(entity));
        } else if (CloverLightSpellServerHandler.isBrightJudgmentWhip(entity)) {
            renderBrightJudgmentWhip(buffer, poseStack.last().pose(), age, brightJudgmentWhipLength(entity));
        } else {
            // By the guard at the top, the only kind left here is the flash effect. Destination
            // flashes expand wider and spin the other way.
            renderFlashBurst(buffer, poseStack.last().pose(), age,
                    CloverFlashOfLightServerHandler.isDestinationEffect(entity));
        }

        poseStack.popPose();
    }

    /**
     * Blends the previous-tick position with the current one by partialTicks, so the effect does
     * not jump once per tick.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTicks) {
        return new Vec3(
                Mth.lerp(partialTicks, entity.xo, entity.getX()),
                Mth.lerp(partialTicks, entity.yo, entity.getY()),
                Mth.lerp(partialTicks, entity.zo, entity.getZ()));
    }

    /**
     * Draws a pulsing 1 × 1 square marker with diagonals and four corner posts at a teleport
     * destination. The caller supplies the age, since no entity is involved.
     */
    public static void renderTeleportTarget(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition,
                                            CloverFlashOfLightServerHandler.TeleportDestination destination,
                                            float age) {
        Vec3 destinationPos = destination.position();
        // The scale oscillates between 0.72 and 0.92.
        float pulse = 0.82F + Mth.sin(age * 0.32F) * 0.10F;
        poseStack.pushPose();
        // Raised 0.025 above the destination height, so the flat square sits just above a surface
        // at that height instead of coinciding with it.
        poseStack.translate(
                destinationPos.x - cameraPosition.x,
                destinationPos.y - cameraPosition.y + 0.025D,
                destinationPos.z - cameraPosition.z);
        // Only x and z pulse, so the corner posts keep their 1.85 height while the square
        // breathes.
        poseStack.scale(pulse, 1.0F, pulse);
        VertexConsumer buffer = bufferSource.getBuffer(CloverLightRenderTypes.lightMagic());
        org.joml.Matrix4f matrix = poseStack.last().pose();
        // The sine is remapped to 0..1, giving alpha between 205 and 250.
        int alpha = 205 + Mth.floor((Mth.sin(age * 0.38F) * 0.5F + 0.5F) * 45.0F);
        // Four edges trace the square outline; the two thinner beams after them are its diagonals,
        // pulled in to ±0.46.
        addBeam(buffer, matrix, new Vec3(-0.5D, 0.0D, -0.5D), new Vec3(0.5D, 0.0D, -0.5D), 0.035F, alpha);
        addBeam(buffer, matrix, new Vec3(0.5D, 0.0D, -0.5D), new Vec3(0.5D, 0.0D, 0.5D), 0.035F, alpha);
        addBeam(buffer, matrix, new Vec3(0.5D, 0.0D, 0.5D), new Vec3(-0.5D, 0.0D, 0.5D), 0.035F, alpha);
        addBeam(buffer, matrix, new Vec3(-0.5D, 0.0D, 0.5D), new Vec3(-0.5D, 0.0D, -0.5D), 0.035F, alpha);
        addBeam(buffer, matrix, new Vec3(-0.46D, 0.0D, -0.46D), new Vec3(0.46D, 0.0D, 0.46D), 0.025F, alpha);
        addBeam(buffer, matrix, new Vec3(0.46D, 0.0D, -0.46D), new Vec3(-0.46D, 0.0D, 0.46D), 0.025F, alpha);
        // Bit 0 picks x and bit 1 picks z, so corners 0 to 3 cover (-,-), (+,-), (-,+) and (+,+).
        for (int corner = 0; corner < 4; corner++) {
            double x = (corner & 1) == 0 ? -0.48D : 0.48D;
            double z = (corner & 2) == 0 ? -0.48D : 0.48D;
            // The posts use 58% of the outline alpha, so they read fainter than the square.
            addVerticalBeam(buffer, matrix, x, z, 0.0D, 1.85D, 0.025F, Mth.floor(alpha * 0.58F));
        }
        poseStack.popPose();
    }

    /**
     * Lays the blade along local z from -1.18 to 1.16, with cross flares at four points along it
     * and a thin spike behind.
     */
    private static void renderSword(VertexConsumer buffer, org.joml.Matrix4f matrix, float age) {
        // Alpha pulses between 226 and 255.
        int pulse = 226 + Mth.floor((Mth.sin(age * 0.55F) * 0.5F + 0.5F) * 29.0F);
        addBox(buffer, matrix, -0.075F, -0.075F, -1.18F, 0.075F, 0.075F, 1.16F, 255, 239, 118, pulse);
        // The diamond sits at the blade's back end (z = -1.18).
        addDiamond(buffer, matrix, -1.18F, 0.22F, 0.22F, 255, 232, 92, pulse);
        // These two arrays are paired by index, so they must stay the same length. Each flare's
        // half height is 78% of its half width.
        float[] positions = {-0.72F, -0.26F, 0.22F, 0.68F};
        float[] widths = {0.34F, 0.52F, 0.44F, 0.28F};
        for (int index = 0; index < positions.length; index++) {
            addCrossFlare(buffer, matrix, positions[index], widths[index], widths[index] * 0.78F, pulse);
        }
        // The thin spike runs from -1.72 to -1.12 and overlaps the blade's back end by 0.06, so
        // the two read as one piece.
        addBox(buffer, matrix, -0.025F, -0.025F, -1.72F, 0.025F, 0.025F, -1.12F, 255, 215, 66,
                Mth.floor(pulse * 0.72F));
    }

    /**
     * Draws a glowing origin, a curved beam that grows along a Bezier path over 20 ticks, and a
     * spark at its moving end. It fades in over 1.8 ticks and out between ages 21 and 25.
     */
    private static void renderHeavenSplittingFlash(VertexConsumer buffer, org.joml.Matrix4f matrix, float age,
                                                   int index, float length) {
        float progress = smooth(Mth.clamp(age / 20.0F, 0.0F, 1.0F));
        float appear = smooth(Mth.clamp(age / 1.8F, 0.0F, 1.0F));
        // Stays 1 until age 21, then eases to 0 at age 25.
        float fade = smooth(Mth.clamp((25.0F - age) / 4.0F, 0.0F, 1.0F));
        float alphaFactor = appear * fade;
        // Offsetting the phase by index makes flashes with different indices pulse out of step.
        float pulse = 0.88F + Mth.sin(age * 0.76F + index * 0.9F) * 0.12F;
        int outerAlpha = Mth.floor(184.0F * alphaFactor);
        int coreAlpha = Mth.floor(255.0F * alphaFactor);
        Vec3 end = heavenFlashCurvePoint(index, length, progress);
        addSphere(buffer, matrix, 0.44F * pulse, 8, 14, 255, 244, 168, Mth.floor(outerAlpha * 0.92F));
        addSphere(buffer, matrix, 0.21F * pulse, 7, 12, 255, 255, 255, coreAlpha);

        Vec3 previous = Vec3.ZERO;
        // At progress 0.5 this draws ceil(16 × 0.5) = 8 segments. At least one is always drawn so
        // the beam is never absent.
        int visibleSegments = Math.max(1, Mth.ceil(HEAVEN_FLASH_CURVE_SEGMENTS * progress));
        for (int segment = 1; segment <= visibleSegments; segment++) {
            // Clamping t to progress makes the last visible segment end exactly at the current
            // tip, even when progress falls between two segment steps.
            float t = Math.min(progress, segment / (float) HEAVEN_FLASH_CURVE_SEGMENTS);
            Vec3 current = heavenFlashCurvePoint(index, length, t);
            addBeamColored(buffer, matrix, previous, current, 0.24F * pulse, 255, 220, 74, outerAlpha);
            addBeamColored(buffer, matrix, previous, current, 0.085F, 255, 255, 247, coreAlpha);
            previous = current;
        }
        // The end spheres scale their alpha by progress, so the tip brightens as the curve
        // extends.
        addSphereAt(buffer, matrix, end, 0.34F * pulse, 6, 12, 255, 245, 176,
                Mth.floor(outerAlpha * progress));
        addSphereAt(buffer, matrix, end, 0.13F * pulse, 5, 10, 255, 255, 255,
                Mth.floor(coreAlpha * progress));
    }

    /**
     * Returns a point on a cubic Bezier curve from the origin to (0, 0, length). The two control
     * points are offset sideways by an index-dependent phase so flashes bend in different
     * directions.
     */
    private static Vec3 heavenFlashCurvePoint(int index, float length, float t) {
        double clampedT = Mth.clamp(t, 0.0F, 1.0F);
        // Indices step the bend direction by a sixth of a turn each.
        double phase = index * Mth.TWO_PI / 6.0D;
        // The sideways bend is 12% of the length, kept within 1.5 to 5.5. A length of 20 gives
        // 2.4, and a length of 60 is capped at 5.5.
        double bend = Mth.clamp(length * 0.12D, 1.5D, 5.5D);
        Vec3 controlOne = new Vec3(
                Math.cos(phase) * bend,
                Math.sin(phase) * bend * 0.74D,
                length * 0.30D);
        double secondPhase = phase + 1.72D;
        Vec3 controlTwo = new Vec3(
                Math.cos(secondPhase) * bend * 0.62D,
                Math.sin(secondPhase) * bend * 0.48D,
                length * 0.69D);
        Vec3 finish = new Vec3(0.0D, 0.0D, length);
        double inverse = 1.0D - clampedT;
        // This is the Bernstein form without the first term, because the start point is the origin
        // and contributes nothing.
        return controlOne.scale(3.0D * inverse * inverse * clampedT)
                .add(controlTwo.scale(3.0D * inverse * clampedT * clampedT))
                .add(finish.scale(clampedT * clampedT * clampedT));
    }

    /**
     * Draws a translucent shell around the target with a vertical beam, two rings and six slanted
     * rays. It fades in over 9 ticks and out between ages 48 and 60.
     */
    private static void renderHealingRay(VertexConsumer buffer, org.joml.Matrix4f matrix, float age) {
        float appear = smooth(Mth.clamp(age / 9.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((60.0F - age) / 12.0F, 0.0F, 1.0F));
        float strength = appear * fade;
        float pulse = 0.96F + Mth.sin(age * 0.18F) * 0.055F;
        // The radius grows in with appear, so the shell expands from nothing as it fades in.
        float radius = (1.42F + Mth.sin(age * 0.11F) * 0.08F) * appear;
        int shellAlpha = Mth.floor(74.0F * strength);
        int rayAlpha = Mth.floor(220.0F * strength);

        addSphere(buffer, matrix, radius, 10, 20, 255, 248, 205, shellAlpha);
        addSphere(buffer, matrix, radius * 0.93F, 9, 18, 214, 244, 255, Mth.floor(shellAlpha * 0.42F));
        // The beam runs from 0.8 below the center to 6.8 above, with a half width that pulses with
        // the shell.
        addVerticalBeam(buffer, matrix, 0.0D, 0.0D, -0.80D, 6.80D, 0.090F * pulse, rayAlpha);
        // The horizontal ring bobs up and down within about half the radius.
        addHorizontalRing(buffer, matrix, radius * 1.02F, Mth.sin(age * 0.09F) * radius * 0.48F, rayAlpha);
        addVerticalRing(buffer, matrix, radius * 1.015F, age * 0.025F, Mth.floor(rayAlpha * 0.78F));
        // Six rays, evenly spaced and slowly turning, each rising from a narrow lower circle to
        // the full radius above. The 0.45 angle offset slants them like a spiral.
        for (int ray = 0; ray < 6; ray++) {
            float angle = ray * Mth.TWO_PI / 6.0F + age * 0.035F;
            Vec3 start = new Vec3(
                    Mth.cos(angle) * radius * 0.30F,
                    -radius * 0.75F,
                    Mth.sin(angle) * radius * 0.30F);
            Vec3 end = new Vec3(
                    Mth.cos(angle + 0.45F) * radius,
                    radius * 0.72F,
                    Mth.sin(angle + 0.45F) * radius);
            addBeamColored(buffer, matrix, start, end, 0.022F, 255, 246, 180, Mth.floor(rayAlpha * 0.55F));
        }
    }

    /**
     * Draws a sphere that swells as the cast progresses, with rings and ten inward-converging
     * rays. Math.max(1, castTicks) prevents division by zero when the cast time is 0.
     */
    private static void renderLightShaftCharge(VertexConsumer buffer, org.joml.Matrix4f matrix, float age,
                                               int castTicks) {
        float progress = smooth(Mth.clamp(age / Math.max(1.0F, castTicks), 0.0F, 1.0F));
        float pulse = 0.94F + Mth.sin(age * 0.38F) * 0.08F;
        float radius = (0.24F + progress * 1.58F) * pulse;
        // Shell alpha climbs from 110 to 215 over the cast, while the inner sphere stays at a
        // constant 235.
        int shellAlpha = 110 + Mth.floor(progress * 105.0F);
        addSphere(buffer, matrix, radius, 10, 20, 255, 247, 188, shellAlpha);
        addSphere(buffer, matrix, radius * 0.72F, 8, 16, 255, 255, 248, 235);
        addHorizontalRing(buffer, matrix, radius * 1.16F, 0.0F, Mth.floor(205.0F * progress));
        addVerticalRing(buffer, matrix, radius * 1.12F, age * 0.045F, Mth.floor(190.0F * progress));

        // Each ray runs inward from 1.7 times the radius to 0.42 times it, so light appears to
        // converge on the sphere.
        for (int ray = 0; ray < 10; ray++) {
            float angle = ray * Mth.TWO_PI / 10.0F + age * 0.070F;
            Vec3 start = new Vec3(
                    Mth.cos(angle) * radius * 1.7F,
                    Mth.sin(angle * 1.3F) * radius * 0.85F,
                    Mth.sin(angle) * radius * 1.7F);
            Vec3 end = new Vec3(
                    Mth.cos(angle) * radius * 0.42F,
                    Mth.sin(angle * 1.3F) * radius * 0.28F,
                    Mth.sin(angle) * radius * 0.42F);
            addBeamColored(buffer, matrix, start, end, 0.025F + progress * 0.025F, 255, 239, 140,
                    Mth.floor(190.0F * progress));
        }
    }

    /**
     * Draws a thick beam along local z that grows linearly to its full length over 20 ticks, with
     * spheres at both ends and a crown of spikes at the far end. It appears over 2.5 ticks and
     * vanishes between ages 19 and 21.
     */
    private static void renderLightShaft(VertexConsumer buffer, org.joml.Matrix4f matrix, float age, float length) {
        float appear = smooth(Mth.clamp(age / 2.5F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((21.0F - age) / 2.0F, 0.0F, 1.0F));
        float strength = appear * fade;
        // Unlike the eased appear and fade, growth is linear, so the beam extends at a steady
        // rate.
        float growth = Mth.clamp(age / 20.0F, 0.0F, 1.0F);
        float renderedLength = length * growth;
        float pulse = 0.94F + Mth.sin(age * 0.72F) * 0.08F;
        int outerAlpha = Mth.floor(190.0F * strength);
        int coreAlpha = Mth.floor(255.0F * strength);
        Vec3 end = new Vec3(0.0D, 0.0D, renderedLength);

        addSphere(buffer, matrix, 1.85F * appear, 11, 22, 255, 245, 174, Mth.floor(160.0F * strength));
        addSphere(buffer, matrix, 1.18F * appear, 9, 18, 255, 255, 250, Mth.floor(225.0F * strength));
        // Three nested beams of shrinking width and whitening color give the shaft a bright core
        // inside a golden glow.
        addBeamColored(buffer, matrix, Vec3.ZERO, end, 2.75F * pulse, 255, 224, 82, outerAlpha);
        addBeamColored(buffer, matrix, Vec3.ZERO, end, 1.78F * pulse, 255, 250, 190, coreAlpha);
        addBeamColored(buffer, matrix, Vec3.ZERO, end, 0.95F * pulse, 255, 255, 255, coreAlpha);
        addSphereAt(buffer, matrix, end, 3.25F * pulse, 9, 18, 255, 225, 84, Mth.floor(outerAlpha * 0.90F));
        addSphereAt(buffer, matrix, end, 1.42F * pulse, 8, 16, 255, 255, 250, coreAlpha);

        // Eighteen spikes fan outward from 82% of the length to beyond the tip. spike % 3 varies
        // the radius among 1.55, 1.95 and 2.35, and spike % 4 staggers how far past the end each
        // reaches.
        for (int spike = 0; spike < 18; spike++) {
            float angle = spike * Mth.TWO_PI / 18.0F;
            float radius = 1.55F + (spike % 3) * 0.40F;
            Vec3 inner = new Vec3(Mth.cos(angle) * 0.55F, Mth.sin(angle) * 0.55F, renderedLength * 0.82F);
            Vec3 outer = new Vec3(Mth.cos(angle) * radius, Mth.sin(angle) * radius, renderedLength + 1.40F + (spike % 4) * 0.55F);
            addBeamColored(buffer, matrix, inner, outer, 0.09F, 255, 234, 116, Mth.floor(outerAlpha * 0.84F));
        }
    }

    /**
     * Draws a dome that widens from radius 1.3 to 8.1 and flattens into a disc during the cast,
     * above a field of 28 downward-pointing arrow previews.
     */
    private static void renderJudgmentArrowsCharge(VertexConsumer buffer, org.joml.Matrix4f matrix, float age,
                                                   int castTicks) {
        float progress = smooth(Mth.clamp(age / Math.max(1.0F, castTicks), 0.0F, 1.0F));
        // Flattening starts only once progress passes 0.38. At progress 0.69 the ratio is 0.5, so
        // the height is lerp(0.5, 1, 0.16) = 0.58 of the radius.
        float flatten = smooth(Mth.clamp((progress - 0.38F) / 0.62F, 0.0F, 1.0F));
        float radius = 1.30F + progress * 6.80F;
        float height = radius * Mth.lerp(flatten, 1.0F, 0.16F);
        int shellAlpha = 82 + Mth.floor(progress * 100.0F);
        addEllipsoid(buffer, matrix, radius, height, radius, 9, 28, 255, 245, 177, shellAlpha);
        addHorizontalRing(buffer, matrix, radius * 1.03F, 0.0F, 150 + Mth.floor(progress * 85.0F));
        addHorizontalRing(buffer, matrix, radius * 0.72F, height * 0.18F, 110 + Mth.floor(progress * 105.0F));

        int previewArrows = 28;
        for (int index = 0; index < previewArrows; index++) {
            float angle = index * 2.3999631F + age * 0.006F;
            // Scaling the radius by the square root of the index fraction spreads the previews
            // evenly by area over the disc. The fixed angle step per index scatters them around it
            // instead of lining them up.
            float arrowRadius = Mth.sqrt((index + 0.7F) / previewArrows) * radius * 0.92F;
            double x = Mth.cos(angle) * arrowRadius;
            double z = Mth.sin(angle) * arrowRadius;
            // index % 3 staggers the arrow tops in steps of 0.14, so they do not form one flat
            // layer.
            double top = height * 0.15F + (index % 3) * 0.14F;
            // Arrow length grows from 0.45 to 1.75 as the charge completes.
            double bottom = top - (0.45D + progress * 1.30D);
            addBeamColored(buffer, matrix, new Vec3(x, top, z), new Vec3(x, bottom, z),
                    0.035F + progress * 0.025F, 255, 252, 212, Mth.floor(220.0F * progress));
            addCrossAt(buffer, matrix, x, top - 0.18D, z, 0.16F + progress * 0.11F,
                    Mth.floor(205.0F * progress));
        }
    }

    /**
     * Builds an arrow along local z: a layered shaft up to about 1.3, a diamond head at 1.34, bars
     * and a wrapped grip behind, and a trailing beam. It fades in over 2 ticks and has no fade-out
     * here.
     */
    private static void renderJudgmentArrow(VertexConsumer buffer, org.joml.Matrix4f matrix, float age) {
        float appear = smooth(Mth.clamp(age / 2.0F, 0.0F, 1.0F));
        float pulse = 0.92F + Mth.sin(age * 0.72F) * 0.08F;
        int outerAlpha = Mth.floor(190.0F * appear);
        int coreAlpha = Mth.floor(255.0F * appear);

        // Three overlapping boxes of shrinking size and rising brightness form a shaft with a
        // glowing core.
        addBox(buffer, matrix, -0.160F, -0.055F, -0.420F, 0.160F, 0.055F, 1.280F, 255, 215, 62, outerAlpha);
        addBox(buffer, matrix, -0.095F, -0.028F, -0.340F, 0.095F, 0.028F, 1.300F, 255, 255, 240, coreAlpha);
        addBox(buffer, matrix, -0.022F, -0.010F, -0.300F, 0.022F, 0.010F, 1.240F, 255, 225, 86,
                Mth.floor(coreAlpha * 0.82F));

        addDiamond(buffer, matrix, 1.34F, 0.24F, 0.19F, 255, 252, 218, coreAlpha);
        // Two crossing flat bars near z = -0.44, one wide and thin, one narrower and taller.
        addBox(buffer, matrix, -0.480F, -0.075F, -0.520F, 0.480F, 0.075F, -0.360F, 255, 220, 76, coreAlpha);
        addBox(buffer, matrix, -0.340F, -0.160F, -0.490F, 0.340F, 0.160F, -0.390F, 255, 244, 178, outerAlpha);
        addDiamond(buffer, matrix, -0.44F, 0.19F, 0.19F, 255, 247, 202, coreAlpha);

        // The grip box runs from -1.12 to -0.48. The four small flares placed at -0.58, -0.72,
        // -0.86 and -1.00 wrap it at even spacing.
        addBox(buffer, matrix, -0.085F, -0.085F, -1.120F, 0.085F, 0.085F, -0.480F, 244, 190, 52, coreAlpha);
        for (int wrap = 0; wrap < 4; wrap++) {
            addCrossFlare(buffer, matrix, -0.580F - wrap * 0.140F, 0.105F, 0.075F, Mth.floor(outerAlpha * 0.78F));
        }
        addDiamond(buffer, matrix, -1.180F, 0.170F, 0.170F, 255, 226, 100, coreAlpha);
        addCrossFlare(buffer, matrix, 0.120F, 0.250F * pulse, 0.200F * pulse, coreAlpha);
        addCrossFlare(buffer, matrix, 0.720F, 0.190F * pulse, 0.150F * pulse, coreAlpha);

        // A faint beam trails behind the pommel diamond.
        addBeamColored(buffer, matrix, new Vec3(0.0D, 0.0D, -1.68D), new Vec3(0.0D, 0.0D, -0.92D),
                0.034F, 255, 214, 66, Mth.floor(outerAlpha * 0.72F));
    }

    /**
     * Draws a short handle beam ending in a glowing seed that creeps forward, with small twisting
     * strands that emerge from it one by one as the charge progresses.
     */
    private static void renderBrightJudgmentWhipCharge(VertexConsumer buffer, org.joml.Matrix4f matrix, float age,
                                                       int castTicks) {
        float progress = smooth(Mth.clamp(age / Math.max(1.0F, castTicks), 0.0F, 1.0F));
        float pulse = 0.88F + Mth.sin(age * 0.62F) * 0.12F;
        float seedRadius = (0.105F + progress * 0.115F) * pulse;
        int outerAlpha = 105 + Mth.floor(progress * 105.0F);
        int coreAlpha = 205 + Mth.floor(progress * 50.0F);
        Vec3 handleStart = new Vec3(0.0D, 0.0D, -0.18D);
        // The seed moves from z = 0.48 to 0.65 over the charge.
        Vec3 seed = new Vec3(0.0D, 0.0D, 0.48D + progress * 0.17D);

        addBeamColored(buffer, matrix, handleStart, seed, 0.095F + progress * 0.025F, 255, 205, 50, outerAlpha);
        addBeamColored(buffer, matrix, handleStart, seed, 0.031F + progress * 0.012F, 255, 255, 247, coreAlpha);
        addSphereAt(buffer, matrix, seed, seedRadius * 1.8F, 6, 12, 255, 207, 55, Mth.floor(outerAlpha * 0.78F));
        addSphereAt(buffer, matrix, seed, seedRadius, 6, 12, 255, 255, 244, coreAlpha);

        for (int strand = 0; strand < BRIGHT_JUDGMENT_WHIP_STRANDS; strand++) {
            // Each later strand is delayed by 0.018 of reveal. Strand 0 is fully revealed at
            // progress about 0.85, and strand 6 (offset 0.108) at about 0.94.
            float strandReveal = smooth(Mth.clamp(progress * 1.18F - strand * 0.018F, 0.0F, 1.0F));
            // Skips strands not yet revealed, so no zero-alpha geometry is emitted.
            if (strandReveal <= 0.001F) {
                continue;
            }
            float baseAngle = strand * Mth.TWO_PI / BRIGHT_JUDGMENT_WHIP_STRANDS;
            float reach = (0.32F + progress * (0.72F + (strand % 3) * 0.11F)) * strandReveal;
            // Each strand starts slightly off the seed center, in the direction of its own base
            // angle.
            Vec3 previous = seed.add(
                    Mth.cos(baseAngle) * 0.025D,
                    Mth.sin(baseAngle) * 0.025D,
                    0.0D);
            for (int segment = 1; segment <= 9; segment++) {
                float t = segment / 9.0F;
                // The sine envelope is 0 at both ends, so the strand's bulge and z wobble vanish
                // at its root and its tip.
                float envelope = Mth.sin(t * Mth.PI);
                float twist = baseAngle + t * (2.25F + (strand % 3) * 0.34F)
                        + Mth.sin(age * 0.18F + strand * 1.37F) * 0.22F;
                // The radius is scaled by strandReveal, so a strand unfurls from the seed rather
                // than appearing at full size.
                float radius = (0.025F + t * 0.120F + envelope * 0.090F) * strandReveal;
                Vec3 current = seed.add(
                        Mth.cos(twist) * radius,
                        Mth.sin(twist) * radius * 0.72F,
                        reach * t + Mth.sin(t * Mth.TWO_PI + strand * 0.83F + age * 0.13F) * 0.075F * envelope);
                // Beams thin to 42% of their width at the strand's end.
                float taper = 1.0F - t * 0.58F;
                addBeamColored(buffer, matrix, previous, current, (0.047F + progress * 0.028F) * taper,
                        255, 199, 38, Mth.floor(outerAlpha * strandReveal));
                addBeamColored(buffer, matrix, previous, current, (0.014F + progress * 0.011F) * taper,
                        255, 255, 248, Mth.floor(coreAlpha * strandReveal));
                previous = current;
            }
        }
    }

    /**
     * Draws the released whip: a pulsing root and seven long strands that sway with age, each
     * capped by a sparking tip. Length comes from the custom-name marker.
     */
    private static void renderBrightJudgmentWhip(VertexConsumer buffer, org.joml.Matrix4f matrix, float age,
                                                 float length) {
        float appear = smooth(Mth.clamp(age / 1.8F, 0.0F, 1.0F));
        // Falls from 1 at age 0 to 0 at age BRIGHT_JUDGMENT_WHIP_FADE_TICKS, so the whip is
        // already fading while it grows.
        float remaining = smooth(Mth.clamp(1.0F - age / BRIGHT_JUDGMENT_WHIP_FADE_TICKS, 0.0F, 1.0F));
        float strength = appear * remaining;
        // After the fade completes, nothing is drawn, including the root spheres and tips.
        if (strength <= 0.001F) {
            return;
        }

        float growth = smooth(Mth.clamp(age / 3.6F, 0.0F, 1.0F));
        // The strands extend to full length within 3.6 ticks. The floor of 0.1 keeps the length
        // positive even for a zero or negative input.
        float renderedLength = Math.max(0.1F, length) * growth;
        float rootPulse = 0.88F + Mth.sin(age * 0.88F) * 0.12F;
        int outerAlpha = Mth.floor(168.0F * strength);
        int coreAlpha = Mth.floor(255.0F * strength);

        addSphere(buffer, matrix, (0.24F + growth * 0.11F) * rootPulse, 7, 14, 255, 202, 42,
                Mth.floor(outerAlpha * 0.86F));
        addSphere(buffer, matrix, (0.105F + growth * 0.045F) * rootPulse, 6, 12, 255, 255, 250, coreAlpha);

        for (int strand = 0; strand < BRIGHT_JUDGMENT_WHIP_STRANDS; strand++) {
            // Every strand starts at the origin, so all seven fan out from the root.
            Vec3 previous = Vec3.ZERO;
            for (int segment = 1; segment <= BRIGHT_JUDGMENT_WHIP_SEGMENTS; segment++) {
                float t = segment / (float) BRIGHT_JUDGMENT_WHIP_SEGMENTS;
                Vec3 current = brightJudgmentWhipPoint(strand, t, renderedLength, age);
                // The t term varies the pulse along the strand, so thickness ripples down its
                // length instead of pulsing uniformly.
                float restlessPulse = 0.88F + Mth.sin(age * 0.94F + strand * 1.70F + t * 15.0F) * 0.12F;
                float taper = (1.0F - t * 0.66F) * restlessPulse;
                // Even strands use green 190 and odd ones 208, giving alternating gold tones.
                addBeamColored(buffer, matrix, previous, current, (0.150F + (strand % 3) * 0.012F) * taper,
                        255, 190 + (strand & 1) * 18, 28, outerAlpha);
                addBeamColored(buffer, matrix, previous, current, 0.043F * taper, 255, 255, 248, coreAlpha);
                previous = current;
            }
            // previous now holds the strand's last point (t = 1), which is where the tip is drawn.
            renderBrightJudgmentWhipTip(buffer, matrix, previous, strand, age, strength, outerAlpha, coreAlpha);
        }
    }

    /**
     * Maps a strand index and a fraction t of its length to a point. z advances linearly, while x
     * and y swing on sine and cosine waves whose amplitude grows toward the tip and whose phase
     * drifts with age.
     */
    private static Vec3 brightJudgmentWhipPoint(int strand, float t, float length, float age) {
        float phase = age * 0.40F;
        // Strands alternate sides by parity, with magnitude 0.82 + 0.17 × (strand % 4): strand 0
        // gives +0.82, strand 1 gives -0.99, strand 2 gives +1.16 and strand 3 gives -1.33.
        float alternatingSide = ((strand & 1) == 0 ? 1.0F : -1.0F) * (0.82F + (strand % 4) * 0.17F);
        float z = t * length;
        // The x swing widens from 0.65 at the root to 4.45 at the tip, and the alternating side
        // term adds a lateral drift that grows with t.
        float x = Mth.sin(t * Mth.TWO_PI * (1.35F + strand * 0.11F) + phase + strand * 0.91F)
                * (0.65F + 3.80F * t)
                + alternatingSide * t;
        // The sin(πt) term adds an upward arch that peaks mid-strand. Its height varies from 0.5
        // to 1.2 by strand % 3.
        float y = Mth.cos(t * Mth.TWO_PI * (1.75F + strand * 0.08F) - phase * 0.80F + strand * 0.67F)
                * (0.45F + 2.50F * t)
                + Mth.sin(Mth.PI * t) * (0.50F + (strand % 3) * 0.35F);
        return new Vec3(x, y, z);
    }

    /**
     * Draws a two-layer flare at a strand tip plus three short sparks around it. Spark alpha
     * follows the whip's overall strength.
     */
    private static void renderBrightJudgmentWhipTip(VertexConsumer buffer, org.joml.Matrix4f matrix, Vec3 tip,
                                                    int strand, float age, float strength,
                                                    int outerAlpha, int coreAlpha) {
        float flarePulse = 0.78F + Mth.sin(age * 1.28F + strand * 2.17F) * 0.22F;
        float flareRadius = (0.150F + (strand % 3) * 0.018F) * flarePulse;
        addSphereAt(buffer, matrix, tip, flareRadius * 1.80F, 5, 10, 255, 196, 32, Mth.floor(outerAlpha * 0.88F));
        addSphereAt(buffer, matrix, tip, flareRadius * 0.72F, 5, 10, 255, 255, 251, coreAlpha);
        for (int spark = 0; spark < 3; spark++) {
            // The 2.094 step spaces the three sparks about a third of a turn apart, and each spark
            // rotates at a slightly different rate.
            float angle = strand * 1.71F + spark * 2.094F + age * (0.19F + spark * 0.025F);
            float sparkLength = (0.32F + spark * 0.13F) * (0.82F + Mth.sin(age * 1.41F + strand + spark * 0.7F) * 0.18F);
            // The positive z component (0.16 to 0.38 before normalizing) tilts every spark forward
            // along the whip. Normalizing makes sparkLength the actual spark length.
            Vec3 direction = new Vec3(
                    Mth.cos(angle),
                    Mth.sin(angle * 1.37F + strand) * 0.72D,
                    0.16D + spark * 0.11D).normalize();
            // Sparks start 0.035 away from the tip instead of at its center.
            Vec3 inner = tip.add(direction.scale(0.035D));
            Vec3 outer = tip.add(direction.scale(sparkLength));
            addBeamColored(buffer, matrix, inner, outer, 0.018F + (2 - spark) * 0.004F,
                    255, 232, 113, Mth.floor(205.0F * strength));
            addBeamColored(buffer, matrix, inner, outer, 0.006F, 255, 255, 255, Mth.floor(245.0F * strength));
        }
    }

    /**
     * Tessellates a sphere around center into latitude bands from the south pole to the north,
     * with one quad per band and longitude step.
     */
    private static void addSphereAt(VertexConsumer buffer, org.joml.Matrix4f matrix, Vec3 center, float radius,
                                    int latitudeSegments, int longitudeSegments, int red, int green, int blue,
                                    int alpha) {
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            float v0 = (float) latitude / latitudeSegments;
            float v1 = (float) (latitude + 1) / latitudeSegments;
            // Latitudes run from -π/2 to π/2. Each ring's radius is cos(latitude) × radius, which
            // is 0 at both poles, so the polar quads collapse to triangles.
            float latitude0 = -Mth.HALF_PI + v0 * Mth.PI;
            float latitude1 = -Mth.HALF_PI + v1 * Mth.PI;
            float y0 = Mth.sin(latitude0) * radius;
            float y1 = Mth.sin(latitude1) * radius;
            float ring0 = Mth.cos(latitude0) * radius;
            float ring1 = Mth.cos(latitude1) * radius;
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                float angle0 = longitude * Mth.TWO_PI / longitudeSegments;
                float angle1 = (longitude + 1) * Mth.TWO_PI / longitudeSegments;
                Vec3 a = center.add(Mth.cos(angle0) * ring0, y0, Mth.sin(angle0) * ring0);
                Vec3 b = center.add(Mth.cos(angle0) * ring1, y1, Mth.sin(angle0) * ring1);
                Vec3 c = center.add(Mth.cos(angle1) * ring1, y1, Mth.sin(angle1) * ring1);
                Vec3 d = center.add(Mth.cos(angle1) * ring0, y0, Mth.sin(angle1) * ring0);
                addQuad(buffer, matrix, a, b, c, d, red, green, blue, alpha);
            }
        }
    }

    /**
     * Reads the cast duration from the charge marker, defaulting to 20 ticks and never returning
     * less than 1, because the caller divides by it.
     */
    private static int brightJudgmentWhipChargeTicks(LightSwordOfJudgementEntity entity) {
        return Math.max(1, brightJudgmentMarkerValue(entity, BRIGHT_JUDGMENT_WHIP_CHARGE_MARKER, 20));
    }

    private static float brightJudgmentWhipLength(LightSwordOfJudgementEntity entity) {
        // The marker stores the length in hundredths: a name ending in "|1250" gives 12.5. The
        // fallback of 100 gives 1.0, and results below 0.1 are raised to 0.1.
        return Math.max(0.10F, brightJudgmentMarkerValue(entity, BRIGHT_JUDGMENT_WHIP_MARKER, 100) / 100.0F);
    }

    /**
     * Parses "prefix|integer" from the entity's custom name. It returns the fallback when the
     * entity or name is null, the prefix does not match, nothing follows the separator, or the
     * text is not an integer.
     */
    private static int brightJudgmentMarkerValue(LightSwordOfJudgementEntity entity, String markerPrefix, int fallback) {
        if (entity == null || entity.getCustomName() == null) {
            return fallback;
        }
        String marker = entity.getCustomName().getString();
        // Requiring the "|" right after the prefix means a name such as the charge marker does not
        // match the plain whip prefix.
        if (!marker.startsWith(markerPrefix + "|")) {
            return fallback;
        }
        // The prefix check guarantees a "|" exists. The length test rejects a name that ends right
        // at the separator.
        int separator = marker.indexOf('|');
        if (separator < 0 || separator + 1 >= marker.length()) {
            return fallback;
        }
        try {
            // Negative numbers parse successfully; the callers clamp the result with Math.max.
            return Integer.parseInt(marker.substring(separator + 1));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Draws a flash that expands over 12 ticks while fading linearly to zero: a vertical beam,
     * eight rays and two rings. Destination flashes grow to radius 2.45 instead of 1.95 and spin
     * the opposite way.
     */
    private static void renderFlashBurst(VertexConsumer buffer, org.joml.Matrix4f matrix, float age, boolean destination) {
        float progress = Mth.clamp(age / 12.0F, 0.0F, 1.0F);
        float fade = 1.0F - progress;
        float radius = 0.35F + progress * (destination ? 2.1F : 1.6F);
        int alpha = Mth.floor(255.0F * fade);
        // The beam lengthens from ±1.45 to ±2.25 and thins as it fades.
        addVerticalBeam(buffer, matrix, 0.0D, 0.0D, -1.45D - progress * 0.8D, 1.45D + progress * 0.8D,
                0.13F + fade * 0.10F, alpha);
        for (int ray = 0; ray < 8; ray++) {
            float angle = ray * Mth.TWO_PI / 8.0F + age * (destination ? 0.09F : -0.07F);
            // The 1.7 multiplier on the vertical angle scatters the rays up and down instead of
            // leaving them in one plane.
            Vec3 end = new Vec3(Mth.cos(angle) * radius, Mth.sin(angle * 1.7F) * radius * 0.42F,
                    Mth.sin(angle) * radius);
            addBeam(buffer, matrix, Vec3.ZERO, end, 0.045F + fade * 0.035F, alpha);
        }
        // The two rings drift apart vertically as the flash expands, the inner one upward and the
        // outer one downward.
        addHorizontalRing(buffer, matrix, radius * 0.72F, progress * 0.5F, alpha);
        addHorizontalRing(buffer, matrix, radius, -progress * 0.45F, Mth.floor(alpha * 0.72F));
    }

    /**
     * Draws a plus-shaped flare centered on the z axis at depth z from two thin boxes, one
     * horizontal and one vertical.
     */
    private static void addCrossFlare(VertexConsumer buffer, org.joml.Matrix4f matrix, float z, float halfWidth,
                                      float halfHeight, int alpha) {
        float thickness = 0.035F;
        addBox(buffer, matrix, -halfWidth, -thickness, z - thickness, halfWidth, thickness, z + thickness,
                255, 247, 180, alpha);
        addBox(buffer, matrix, -thickness, -halfHeight, z - thickness, thickness, halfHeight, z + thickness,
                255, 247, 180, alpha);
    }

    /**
     * Draws a flat rhombus facing along z, at depth z.
     */
    private static void addDiamond(VertexConsumer buffer, org.joml.Matrix4f matrix, float z, float halfWidth,
                                   float halfHeight, int red, int green, int blue, int alpha) {
        Vec3 left = new Vec3(-halfWidth, 0.0D, z);
        Vec3 top = new Vec3(0.0D, halfHeight, z);
        Vec3 right = new Vec3(halfWidth, 0.0D, z);
        Vec3 bottom = new Vec3(0.0D, -halfHeight, z);
        addQuad(buffer, matrix, left, top, right, bottom, red, green, blue, alpha);
        // The same four corners in reverse order give a second face with the opposite winding, so
        // the diamond has a face on each side.
        addQuad(buffer, matrix, bottom, right, top, left, red, green, blue, alpha);
    }

    /**
     * Approximates a flat ring at height y with 32 quads, each 0.07 wide and straddling the given
     * radius.
     */
    private static void addHorizontalRing(VertexConsumer buffer, org.joml.Matrix4f matrix, float radius,
                                          float y, int alpha) {
        int segments = 32;
        float width = 0.035F;
        for (int segment = 0; segment < segments; segment++) {
            float a0 = segment * Mth.TWO_PI / segments;
            float a1 = (segment + 1) * Mth.TWO_PI / segments;
            Vec3 inner0 = new Vec3(Mth.cos(a0) * (radius - width), y, Mth.sin(a0) * (radius - width));
            Vec3 outer0 = new Vec3(Mth.cos(a0) * (radius + width), y, Mth.sin(a0) * (radius + width));
            Vec3 outer1 = new Vec3(Mth.cos(a1) * (radius + width), y, Mth.sin(a1) * (radius + width));
            Vec3 inner1 = new Vec3(Mth.cos(a1) * (radius - width), y, Mth.sin(a1) * (radius - width));
            addQuad(buffer, matrix, inner0, outer0, outer1, inner1, 255, 225, 80, alpha);
        }
    }

    /**
     * Draws a 32-quad ring standing upright through the y axis, turned about y by rotation
     * radians.
     */
    private static void addVerticalRing(VertexConsumer buffer, org.joml.Matrix4f matrix, float radius,
                                        float rotation, int alpha) {
        int segments = 32;
        float width = 0.032F;
        float cosRotation = Mth.cos(rotation);
        float sinRotation = Mth.sin(rotation);
        for (int segment = 0; segment < segments; segment++) {
            float a0 = segment * Mth.TWO_PI / segments;
            float a1 = (segment + 1) * Mth.TWO_PI / segments;
            Vec3 inner0 = verticalRingPoint(a0, radius - width, cosRotation, sinRotation);
            Vec3 outer0 = verticalRingPoint(a0, radius + width, cosRotation, sinRotation);
            Vec3 outer1 = verticalRingPoint(a1, radius + width, cosRotation, sinRotation);
            Vec3 inner1 = verticalRingPoint(a1, radius - width, cosRotation, sinRotation);
            addQuad(buffer, matrix, inner0, outer0, outer1, inner1, 255, 238, 160, alpha);
        }
    }

    /**
     * Places a point on a circle in the xy plane, then swings its horizontal part around the y
     * axis by the precomputed rotation.
     */
    private static Vec3 verticalRingPoint(float angle, float radius, float cosRotation, float sinRotation) {
        float horizontal = Mth.cos(angle) * radius;
        float y = Mth.sin(angle) * radius;
        return new Vec3(horizontal * cosRotation, y, horizontal * sinRotation);
    }

    /**
     * Draws a small flat plus sign at (x, y, z) from two crossing thin beams, one along x and one
     * along z.
     */
    private static void addCrossAt(VertexConsumer buffer, org.joml.Matrix4f matrix, double x, double y, double z,
                                   float halfSize, int alpha) {
        addBeamColored(buffer, matrix, new Vec3(x - halfSize, y, z), new Vec3(x + halfSize, y, z),
                0.018F, 255, 247, 180, alpha);
        addBeamColored(buffer, matrix, new Vec3(x, y, z - halfSize), new Vec3(x, y, z + halfSize),
                0.018F, 255, 247, 180, alpha);
    }

    /**
     * Tessellates an ellipsoid centered on the local origin, like addSphereAt, but with separate
     * radii per axis.
     */
    private static void addEllipsoid(VertexConsumer buffer, org.joml.Matrix4f matrix, float radiusX, float radiusY,
                                     float radiusZ, int latitudeSegments, int longitudeSegments, int red,
                                     int green, int blue, int alpha) {
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            float v0 = (float) latitude / latitudeSegments;
            float v1 = (float) (latitude + 1) / latitudeSegments;
            float latitude0 = -Mth.HALF_PI + v0 * Mth.PI;
            float latitude1 = -Mth.HALF_PI + v1 * Mth.PI;
            float y0 = Mth.sin(latitude0) * radiusY;
            float y1 = Mth.sin(latitude1) * radiusY;
            // Left unscaled here, because x and z are scaled separately by radiusX and radiusZ
            // below.
            float ring0 = Mth.cos(latitude0);
            float ring1 = Mth.cos(latitude1);
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                float angle0 = longitude * Mth.TWO_PI / longitudeSegments;
                float angle1 = (longitude + 1) * Mth.TWO_PI / longitudeSegments;
                Vec3 a = new Vec3(Mth.cos(angle0) * ring0 * radiusX, y0, Mth.sin(angle0) * ring0 * radiusZ);
                Vec3 b = new Vec3(Mth.cos(angle0) * ring1 * radiusX, y1, Mth.sin(angle0) * ring1 * radiusZ);
                Vec3 c = new Vec3(Mth.cos(angle1) * ring1 * radiusX, y1, Mth.sin(angle1) * ring1 * radiusZ);
                Vec3 d = new Vec3(Mth.cos(angle1) * ring0 * radiusX, y0, Mth.sin(angle1) * ring0 * radiusZ);
                addQuad(buffer, matrix, a, b, c, d, red, green, blue, alpha);
            }
        }
    }

    /**
     * A sphere is an ellipsoid with equal radii, centered on the local origin.
     */
    private static void addSphere(VertexConsumer buffer, org.joml.Matrix4f matrix, float radius,
                                  int latitudeSegments, int longitudeSegments, int red, int green, int blue,
                                  int alpha) {
        addEllipsoid(buffer, matrix, radius, radius, radius, latitudeSegments, longitudeSegments,
                red, green, blue, alpha);
    }

    /**
     * Draws a square-section column along y at (x, z) between minY and maxY, in the shared golden
     * beam color.
     */
    private static void addVerticalBeam(VertexConsumer buffer, org.joml.Matrix4f matrix, double x, double z,
                                        double minY, double maxY, float halfWidth, int alpha) {
        addBox(buffer, matrix, (float) x - halfWidth, (float) minY, (float) z - halfWidth,
                (float) x + halfWidth, (float) maxY, (float) z + halfWidth, 255, 235, 112, alpha);
    }

    /**
     * Same as addBeamColored, but always in the default golden beam color.
     */
    private static void addBeam(VertexConsumer buffer, org.joml.Matrix4f matrix, Vec3 start, Vec3 end,
                                float halfWidth, int alpha) {
        addBeamColored(buffer, matrix, start, end, halfWidth, 255, 235, 105, alpha);
    }

    /**
     * Draws a thick line as two crossed flat quads along the segment. They are perpendicular to
     * each other, so the beam reads as solid from most angles.
     */
    private static void addBeamColored(VertexConsumer buffer, org.joml.Matrix4f matrix, Vec3 start, Vec3 end,
                                       float halfWidth, int red, int green, int blue, int alpha) {
        Vec3 direction = end.subtract(start);
        // Segments of near-zero length are skipped, because their direction could not be
        // normalized.
        if (direction.lengthSqr() < 1.0E-8D) {
            return;
        }
        // Crossing with world up gives a horizontal side vector. A vertical segment makes that
        // cross product near zero, so the x axis is used instead.
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize().scale(halfWidth);
        // The second quad's offset is perpendicular to both the direction and the first quad,
        // which gives the cross shape.
        Vec3 up = direction.normalize().cross(side).normalize().scale(halfWidth);
        addQuad(buffer, matrix, start.subtract(side), start.add(side), end.add(side), end.subtract(side),
                red, green, blue, alpha);
        addQuad(buffer, matrix, start.subtract(up), start.add(up), end.add(up), end.subtract(up),
                red, green, blue, alpha);
    }

    /**
     * Draws an axis-aligned box from its min and max corners as six quads. The corner names encode
     * min (n) or max (p) per axis in x, y, z order.
     */
    private static void addBox(VertexConsumer buffer, org.joml.Matrix4f matrix, float minX, float minY, float minZ,
                               float maxX, float maxY, float maxZ, int red, int green, int blue, int alpha) {
        Vec3 nnn = new Vec3(minX, minY, minZ);
        Vec3 pnn = new Vec3(maxX, minY, minZ);
        Vec3 ppn = new Vec3(maxX, maxY, minZ);
        Vec3 npn = new Vec3(minX, maxY, minZ);
        Vec3 nnp = new Vec3(minX, minY, maxZ);
        Vec3 pnp = new Vec3(maxX, minY, maxZ);
        Vec3 ppp = new Vec3(maxX, maxY, maxZ);
        Vec3 npp = new Vec3(minX, maxY, maxZ);
        addQuad(buffer, matrix, nnn, npn, ppn, pnn, red, green, blue, alpha);
        addQuad(buffer, matrix, nnp, pnp, ppp, npp, red, green, blue, alpha);
        addQuad(buffer, matrix, nnn, nnp, npp, npn, red, green, blue, alpha);
        addQuad(buffer, matrix, pnn, ppn, ppp, pnp, red, green, blue, alpha);
        addQuad(buffer, matrix, npn, npp, ppp, ppn, red, green, blue, alpha);
        addQuad(buffer, matrix, nnn, pnn, pnp, nnp, red, green, blue, alpha);
    }

    /**
     * Emits four vertices with corner UVs and one color. Callers must pass a, b, c, d in order
     * around the quad's perimeter, otherwise the quad renders twisted.
     */
    private static void addQuad(VertexConsumer buffer, org.joml.Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                int red, int green, int blue, int alpha) {
        buffer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setUv(0.0F, 0.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setUv(0.0F, 1.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setUv(1.0F, 1.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, (float) d.x, (float) d.y, (float) d.z).setUv(1.0F, 0.0F).setColor(red, green, blue, alpha);
    }

    /**
     * Smoothstep: eases 0..1 input with zero slope at both ends. 0.25 gives 0.156, 0.5 gives 0.5,
     * and 0.75 gives 0.844. Inputs are clamped to 0..1 at every call site.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Decides whether this entity gets drawn. The whip charge and whip kinds get a 256-block range
     * and bypass frustum culling; all other kinds use 192 blocks and an inflated-box frustum test.
     */
    @Override
    public boolean shouldRender(LightSwordOfJudgementEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        boolean brightJudgmentWhip = CloverLightSpellServerHandler.isBrightJudgmentWhipCharge(entity)
                || CloverLightSpellServerHandler.isBrightJudgmentWhip(entity);
        double range = brightJudgmentWhip ? 256.0D : 192.0D;
        // Compares squared distances, so no square root is needed.
        if (entity.distanceToSqr(cameraX, cameraY, cameraZ) > range * range) {
            return false;
        }
        // The whip kinds skip the frustum test, so their strands, which can reach well past the
        // box inflated by 2.5, are not culled when the entity itself is off-screen.
        return brightJudgmentWhip || frustum.isVisible(entity.getBoundingBox().inflate(2.5D));
    }

    @Override
    public ResourceLocation getTextureLocation(LightSwordOfJudgementEntity entity) {
        return TEXTURE;
    }
}
