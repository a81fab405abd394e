/*
 * Draws hand-built geometry for wind blade shower entities and swift white hawk entities straight
 * into the world, working in camera-relative coordinates. renderWorldEffect uses the server
 * handler checks to pick one of four shapes: trident, gale bow, gale arrow or sword. It blends the
 * entity's position and rotation between ticks, grows the shape in over a few ticks and sends
 * quads to a single render type. When the owning player is in first person, the gale bow and its
 * staged arrows follow the camera view and a pose taken from CloverGaleBowPose; the editor preview
 * lays out one bow and six arrows the same way. Each shape is built from prism, tapered prism,
 * ribbon and feather helpers that all end in addQuad, and every pushPose here is matched by a
 * popPose.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverBlackShowerEffects;
import net.ixnetix.client.CloverGaleBowPose;
import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.network.CloverBlackWindShowerHandler;
import net.ixnetix.network.CloverGaleWhiteBowServerHandler;
import net.ixnetix.network.CloverSwiftWhiteHawkServerHandler;
import net.ixnetix.network.CloverWindBladesShowerServerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CloverWindBladesShowerRenderer extends EntityRenderer<WindBladesShowerEntity> {
    /**
     * Only getTextureLocation returns this value; the drawing methods take their render type from
     * CloverRenderTypes.copiedBlackSlash() and never use this field.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");

    public CloverWindBladesShowerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A radius of zero means no shadow is drawn under the entity.
        this.shadowRadius = 0.0f;
    }

    /**
     * Draws nothing on purpose. The visible shape comes from the static renderWorldEffect, which
     * takes the camera position and places everything relative to it.
     */
    @Override
    public void render(WindBladesShowerEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    /**
     * Blends position and rotation by partialTick and picks a shape from the handler flags. It
     * then sets up the pose stack with a translate relative to the camera, a rotation and an
     * appear scale, and emits the shape's quads. The black variant hands off to
     * CloverBlackShowerEffects and returns early, after popping its own pose.
     */
    public static void renderWorldEffect(WindBladesShowerEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition) {
        boolean trident = CloverWindBladesShowerServerHandler.isWindTrident(entity);
        boolean galeBow = CloverGaleWhiteBowServerHandler.isGaleWhiteBow(entity);
        boolean galeArrow = CloverGaleWhiteBowServerHandler.isGaleWhiteBowArrow(entity);
        boolean stagedGaleArrow = CloverGaleWhiteBowServerHandler.isStagedGaleArrow(entity);
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // The chained ternaries test in order trident, bow, arrow, then fall back to sword. An
        // entity flagged as both trident and bow therefore counts as a trident and grows in over
        // 10 ticks.
        float appearTicks = trident ? 10.0F : galeBow ? 5.0F : galeArrow ? 2.0F : 3.0F;
        // The grow-in fraction climbs from 0 to 1 over appearTicks and is then eased. For example,
        // a sword at tick 1 with partialTick 0.5 gives 1.5 / 3 = 0.5, and smooth(0.5) = 0.5.
        float appear = smooth(Mth.clamp((entity.tickCount + partialTick) / appearTicks, 0.0F, 1.0F));
        // Addition binds tighter than the ternary, so only the sword case adds the hash term. Bits
        // 8 to 15 of the UUID hash add 0 to 0.12, giving a fixed per-entity size from 0.46 (byte
        // 0) to 0.58 (byte 255).
        float variant = trident ? 1.18F : galeBow ? 0.62F : galeArrow ? 0.62F : 0.46F + (((entity.getUUID().hashCode() >>> 8) & 0xFF) / 255.0F) * 0.12F;
        // Blended between the previous and current tick positions so the shape moves smoothly
        // between ticks.
        Vec3 position = new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()), Mth.lerp(partialTick, entity.yo, entity.getY()), Mth.lerp(partialTick, entity.zo, entity.getZ()));
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 viewLook = null;
        // This pose applies only to the bow or a staged arrow that belongs to the local player,
        // and only while the camera is in first person. Every other case falls through to the
        // world-space yaw and pitch path below.
        boolean editableFirstPersonPose = (galeBow || stagedGaleArrow) && minecraft.player != null && minecraft.options.getCameraType().isFirstPerson() && CloverGaleWhiteBowServerHandler.isOwnedBy(entity, minecraft.player.getUUID());
        if (editableFirstPersonPose) {
            // The entity's own rotation is replaced with the player's view, so the part stays
            // fixed on screen.
            yaw = minecraft.player.getViewYRot(partialTick);
            pitch = minecraft.player.getViewXRot(partialTick);
            viewLook = normalized(minecraft.player.getViewVector(partialTick));
            // side and up, together with viewLook, form the camera's right, up and forward axes.
            // These offset the part from the camera by the pose's forward, side and up distances.
            Vec3 side = viewRight(viewLook, yaw);
            Vec3 up = viewLook.cross(side).normalize();
            if (galeBow) {
                CloverGaleBowPose.PartPose part = CloverGaleBowPose.current().bow;
                position = cameraPosition
                        .add(viewLook.scale(part.forward))
                        .add(side.scale(part.side))
                        .add(up.scale(part.up));
                // The pose scale replaces the size-variant value, so the editor pose alone sets
                // the bow's size here.
                variant = part.scale;
            } else {
                CloverGaleBowPose.PartPose part = CloverGaleBowPose.current().arrows;
                int index = CloverGaleWhiteBowServerHandler.stagedArrowIndex(entity);
                // The index is centred around 2.5, so indices 0 to 5 spread evenly on both sides
                // of part.side. With a spacing of 0.2, index 0 shifts by -0.5 and index 5 by +0.5.
                double horizontal = (index - 2.5) * part.spacing;
                position = cameraPosition
                        .add(viewLook.scale(part.forward))
                        .add(side.scale(part.side + horizontal))
                        .add(up.scale(part.up));
                variant = part.scale;
            }
        }
        poseStack.pushPose();
        // Positions are drawn relative to the camera, so the camera position is subtracted instead
        // of using absolute world coordinates.
        poseStack.translate(position.x - cameraPosition.x, position.y - cameraPosition.y, position.z - cameraPosition.z);
        if (editableFirstPersonPose) {
            // In first person the orientation comes from the camera axes and then the pose's own
            // rotation; the yaw and pitch values are not used here.
            applyViewBasis(poseStack, viewLook, yaw);
            CloverGaleBowPose.PartPose part = galeBow ? CloverGaleBowPose.current().bow : CloverGaleBowPose.current().arrows;
            applyLocalRotation(poseStack, part);
        } else {
            // Yaw is applied about Y before pitch about X, so the shape's local +Z points along
            // the entity's facing. Yaw is negated to match the entity's yaw convention.
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            // The bow and staged arrows get their pose rotation even when seen from a third-person
            // or other player's view, so they keep the same local tilt.
            if (galeBow || stagedGaleArrow) {
                CloverGaleBowPose.PartPose part = galeBow ? CloverGaleBowPose.current().bow : CloverGaleBowPose.current().arrows;
                applyLocalRotation(poseStack, part);
            }
        }
        // The black form scales by appear only and ignores the size variant. It gets a fixed spin
        // of 0 to 150 degrees in 30-degree steps from the entity id. The popPose before return
        // keeps the stack balanced.
        if (CloverBlackWindShowerHandler.isBlack(entity)) {
            poseStack.scale(appear, appear, appear);
            poseStack.mulPose(Axis.ZP.rotationDegrees(entity.getId() % 6 * 30));
            CloverBlackShowerEffects.render(poseStack, bufferSource, entity.tickCount + partialTick);
            poseStack.popPose();
            return;
        }
        // A uniform scale applies both the grow-in and the size variant. For example, a trident
        // halfway grown draws at 0.5 * 1.18 = 0.59 times model size.
        poseStack.scale(appear * variant, appear * variant, appear * variant);
        Matrix4f matrix = poseStack.last().pose();
        // All four shapes share one buffer and matrix. The matrix must be read after the last
        // scale so the vertices pick it up.
        VertexConsumer buffer = bufferSource.getBuffer(CloverRenderTypes.copiedBlackSlash());
        if (trident) {
            renderTrident(buffer, matrix);
        } else if (galeBow) {
            renderGaleBow(buffer, matrix, entity.tickCount + partialTick);
        } else if (galeArrow) {
            renderArrow(buffer, matrix);
        } else {
            renderSword(buffer, matrix);
        }
        poseStack.popPose();
    }

    /**
     * Does nothing unless the handler reports a swift white hawk. It then follows the same steps
     * as renderWorldEffect: blend by partialTick, translate relative to the camera, apply yaw then
     * pitch, grow in over 3 ticks and draw.
     */
    public static void renderSwiftWhiteHawkWorldEffect(SwiftWhiteHawkEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition) {
        if (!CloverSwiftWhiteHawkServerHandler.isSwiftWhiteHawk(entity)) {
            return;
        }
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float appear = smooth(Mth.clamp((entity.tickCount + partialTick) / 3.0F, 0.0F, 1.0F));
        // Rideable hawks draw at full size; the others draw at 0.86 times size.
        float scale = CloverSwiftWhiteHawkServerHandler.isRideableHawk(entity) ? 1.0F : 0.86F;
        Vec3 position = new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()), Mth.lerp(partialTick, entity.yo, entity.getY()), Mth.lerp(partialTick, entity.zo, entity.getZ()));
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x, position.y - cameraPosition.y, position.z - cameraPosition.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.scale(appear * scale, appear * scale, appear * scale);
        renderWhiteHawk(
                bufferSource.getBuffer(CloverRenderTypes.copiedBlackSlash()),
                poseStack.last().pose(),
                entity.tickCount + partialTick
        );
        poseStack.popPose();
    }

    /**
     * Draws the bow and six arrows at the current CloverGaleBowPose offsets in front of the local
     * player's view, with no entity needed. Without a player it draws nothing.
     */
    public static void renderGaleBowEditorPreview(float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        float yaw = minecraft.player.getViewYRot(partialTick);
        Vec3 look = normalized(minecraft.player.getViewVector(partialTick));
        Vec3 side = viewRight(look, yaw);
        Vec3 up = look.cross(side).normalize();
        // The level's game time drives the bow's pulse and rays. Without a level, age stays 0 and
        // the bow is drawn still.
        float age = minecraft.level == null ? 0.0F : (float) minecraft.level.getGameTime() + partialTick;
        CloverGaleBowPose.PartPose bow = CloverGaleBowPose.current().bow;
        Vec3 bowPosition = cameraPosition
                .add(look.scale(bow.forward))
                .add(side.scale(bow.side))
                .add(up.scale(bow.up));
        renderEditorPart(poseStack, bufferSource, cameraPosition, bowPosition, look, yaw, bow, true, age);

        CloverGaleBowPose.PartPose arrows = CloverGaleBowPose.current().arrows;
        // Always draws six arrow slots, indices 0 to 5, which matches the centring on 2.5 used for
        // staged arrows.
        for (int index = 0; index < 6; index++) {
            double horizontal = (index - 2.5) * arrows.spacing;
            Vec3 arrowPosition = cameraPosition
                    .add(look.scale(arrows.forward))
                    .add(side.scale(arrows.side + horizontal))
                    .add(up.scale(arrows.up));
            renderEditorPart(poseStack, bufferSource, cameraPosition, arrowPosition, look, yaw, arrows, false, age);
        }
    }

    /**
     * Applies the same camera axes and local rotation as the first-person path in
     * renderWorldEffect, then scales by the part's scale. The bow flag picks either the animated
     * bow or a static arrow.
     */
    private static void renderEditorPart(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition, Vec3 position, Vec3 look, float viewYaw, CloverGaleBowPose.PartPose part, boolean bow, float age) {
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x, position.y - cameraPosition.y, position.z - cameraPosition.z);
        applyViewBasis(poseStack, look, viewYaw);
        applyLocalRotation(poseStack, part);
        poseStack.scale(part.scale, part.scale, part.scale);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer buffer = bufferSource.getBuffer(CloverRenderTypes.copiedBlackSlash());
        if (bow) {
            renderGaleBow(buffer, matrix, age);
        } else {
            renderArrow(buffer, matrix);
        }
        poseStack.popPose();
    }

    /**
     * Rotates about Y, then X, then Z. Changing this order changes the result for any pose with
     * more than one non-zero angle.
     */
    private static void applyLocalRotation(PoseStack poseStack, CloverGaleBowPose.PartPose part) {
        poseStack.mulPose(Axis.YP.rotationDegrees(part.rotationY));
        poseStack.mulPose(Axis.XP.rotationDegrees(part.rotationX));
        poseStack.mulPose(Axis.ZP.rotationDegrees(part.rotationZ));
    }

    /**
     * Builds a rotation whose columns are right, up and forward, so local +Z maps to the look
     * direction. Right is perpendicular to forward by construction, and up is their normalised
     * cross product. This keeps the matrix orthonormal, as setFromNormalized expects.
     */
    private static void applyViewBasis(PoseStack poseStack, Vec3 look, float viewYaw) {
        Vec3 forward = normalized(look);
        Vec3 right = viewRight(forward, viewYaw);
        Vec3 up = forward.cross(right).normalize();
        Matrix3f basis = new Matrix3f();
        basis.setColumn(0, new Vector3f((float) right.x, (float) right.y, (float) right.z));
        basis.setColumn(1, new Vector3f((float) up.x, (float) up.y, (float) up.z));
        basis.setColumn(2, new Vector3f((float) forward.x, (float) forward.y, (float) forward.z));
        poseStack.mulPose(new Quaternionf().setFromNormalized(basis));
    }

    /**
     * For a look vector (x, y, z), up crossed with look is (z, 0, -x); a look of (0, 0, 1) gives
     * right (1, 0, 0). When the player looks almost straight up or down, this vector nearly
     * vanishes. The code then falls back to a horizontal axis taken from the view yaw.
     */
    private static Vec3 viewRight(Vec3 look, float viewYaw) {
        Vec3 right = new Vec3(0.0, 1.0, 0.0).cross(look);
        if (right.lengthSqr() >= 1.0E-6) {
            return right.normalize();
        }
        float yaw = viewYaw * Mth.DEG_TO_RAD;
        return new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
    }

    /**
     * Vectors shorter than 0.001 fall back to +Z so that normalisation never divides by zero.
     */
    private static Vec3 normalized(Vec3 vector) {
        return vector.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : vector.normalize();
    }

    /**
     * The body runs along Z with the head toward +Z and the tail toward -Z. flap = sin(age * 0.48)
     * * 0.22 swings between -0.22 and +0.22 and raises or lowers both wings together.
     */
    public static void renderWhiteHawk(VertexConsumer buffer, Matrix4f matrix, float age) {
        float flap = Mth.sin(age * 0.48F) * 0.22F;
        // Three tapered prisms form the body, neck and head, each starting where the previous one
        // ends.
        addTaperedPrism(buffer, matrix, -1.34F, 0.72F, 0.20F, 0.40F, 0.20F, 0.34F, 232, 250, 252);
        addTaperedPrism(buffer, matrix, 0.48F, 1.18F, 0.39F, 0.31F, 0.33F, 0.30F, 246, 255, 255);
        addTaperedPrism(buffer, matrix, 1.04F, 1.55F, 0.32F, 0.27F, 0.30F, 0.25F, 250, 255, 255);

        Vec3 beakTopLeft = new Vec3(-0.25, 0.12, 1.48);
        Vec3 beakTopRight = new Vec3(0.25, 0.12, 1.48);
        Vec3 beakTip = new Vec3(0.0, 0.0, 2.08);
        // A quad with its last two points equal draws as a triangle; this is the top of the beak.
        addQuad(buffer, matrix, beakTopLeft, beakTopRight, beakTip, beakTip, 255, 255, 255, 255);
        // The lower beak face sits at y -0.13 with its vertex order reversed, so it faces
        // downward.
        addQuad(buffer, matrix, withY(beakTip, -0.13), withY(beakTip, -0.13), withY(beakTopRight, -0.13), withY(beakTopLeft, -0.13), 210, 239, 242, 255);
        // Two small dark quads sit on the left and right sides of the head, each ordered to face
        // outward.
        addQuad(buffer, matrix, new Vec3(-0.255, 0.08, 1.38), new Vec3(-0.265, 0.08, 1.50), new Vec3(-0.265, -0.02, 1.50), new Vec3(-0.255, -0.02, 1.38), 67, 139, 153, 255);
        addQuad(buffer, matrix, new Vec3(0.265, 0.08, 1.50), new Vec3(0.255, 0.08, 1.38), new Vec3(0.255, -0.02, 1.38), new Vec3(0.265, -0.02, 1.50), 67, 139, 153, 255);

        renderHawkWing(buffer, matrix, -1.0F, flap);
        renderHawkWing(buffer, matrix, 1.0F, flap);

        // Seven tail feathers fan from -1 to +1 in spread. The outer ones reach wider, sit
        // slightly higher at the root and stop shorter. Even values of feather (-2, 0, 2) use the
        // brighter shade; Java's remainder gives -1 for -3 and -1, so those get the dimmer one.
        for (int feather = -3; feather <= 3; feather++) {
            float spread = feather / 3.0F;
            Vec3 root = new Vec3(spread * 0.20, -0.02 + Math.abs(spread) * 0.018, -1.12);
            Vec3 tip = new Vec3(spread * 0.72, -0.06, -2.72 + Math.abs(spread) * 0.28);
            addFeather(buffer, matrix, root, tip, 0.145F, 0.035F, feather % 2 == 0 ? 248 : 232, feather % 2 == 0 ? 255 : 248, 255);
        }
        addFeather(buffer, matrix, new Vec3(-0.18, 0.12, 1.24), new Vec3(-0.56, 0.17, 1.62), 0.075F, 0.018F, 245, 255, 255);
        addFeather(buffer, matrix, new Vec3(0.18, 0.12, 1.24), new Vec3(0.56, 0.17, 1.62), 0.075F, 0.018F, 245, 255, 255);
    }

    /**
     * sideSign of -1 or +1 mirrors every X coordinate, so one method draws both wings. The flap
     * lifts the tip fully and the elbow by about half as much.
     */
    private static void renderHawkWing(VertexConsumer buffer, Matrix4f matrix, float sideSign, float flap) {
        float rootY = 0.13F;
        float tipY = 0.20F + flap;
        Vec3 rootFront = new Vec3(0.18 * sideSign, rootY, 0.76);
        Vec3 elbowFront = new Vec3(1.38 * sideSign, rootY + flap * 0.55F, 0.48);
        Vec3 tipFront = new Vec3(3.52 * sideSign, tipY, -0.12);
        Vec3 tipBack = new Vec3(3.08 * sideSign, tipY - 0.04F, -0.68);
        Vec3 elbowBack = new Vec3(1.18 * sideSign, rootY + flap * 0.45F - 0.04F, -0.90);
        Vec3 rootBack = new Vec3(0.18 * sideSign, rootY - 0.05F, -0.66);

        addQuad(buffer, matrix, rootFront, elbowFront, elbowBack, rootBack, 248, 255, 255, 255);
        addQuad(buffer, matrix, elbowFront, tipFront, tipBack, elbowBack, 252, 255, 255, 255);
        // The underside repeats the same points in reverse order and a darker shade, so the wing
        // shows from below as well.
        addQuad(buffer, matrix, rootBack, elbowBack, elbowFront, rootFront, 216, 241, 244, 255);
        addQuad(buffer, matrix, elbowBack, tipBack, tipFront, elbowFront, 224, 246, 248, 255);

        // Eight primary feathers with t from 0 to 1 step outward along the wing. Their roots
        // follow more of the flap as t grows, and they narrow from 0.185 to 0.14.
        for (int feather = 0; feather < 8; feather++) {
            float t = feather / 7.0F;
            double rootX = 1.02 + t * 1.62;
            double rootZ = -0.46 - t * 0.14;
            double tipX = 2.02 + t * 1.68;
            double tipZ = -1.42 + t * 0.54;
            Vec3 root = new Vec3(rootX * sideSign, rootY + flap * (0.48F + t * 0.48F), rootZ);
            Vec3 tip = new Vec3(tipX * sideSign, tipY - 0.06 + t * 0.04, tipZ);
            addFeather(buffer, matrix, root, tip, 0.185F - t * 0.045F, 0.032F, feather % 2 == 0 ? 250 : 234, feather % 2 == 0 ? 255 : 249, 255);
        }

        // Five shorter feathers near the body. At t 0 their roots take none of the flap, so the
        // part nearest the body stays still.
        for (int feather = 0; feather < 5; feather++) {
            float t = feather / 4.0F;
            Vec3 root = new Vec3((0.32 + t * 0.92) * sideSign, rootY + flap * t * 0.45F, -0.28 - t * 0.12);
            Vec3 tip = new Vec3((0.68 + t * 0.92) * sideSign, rootY + flap * t * 0.52F - 0.03, -1.34 - t * 0.07);
            addFeather(buffer, matrix, root, tip, 0.17F, 0.045F, 238, 252, 255);
        }
    }

    /**
     * The bow lies in the XY plane. The upper limb is a seven-point curve drawn as six ribbon
     * segments; mirrorY copies it for the lower limb in a slightly darker shade.
     */
    private static void renderGaleBow(VertexConsumer buffer, Matrix4f matrix, float age) {
        Vec3[] upper = {
                new Vec3(-0.76, 0.0, 0.0),
                new Vec3(-1.18, 0.38, 0.0),
                new Vec3(-1.34, 0.86, 0.0),
                new Vec3(-1.18, 1.31, 0.0),
                new Vec3(-0.76, 1.63, 0.0),
                new Vec3(-0.16, 1.78, 0.0),
                new Vec3(0.38, 1.68, 0.0)
        };
        for (int index = 0; index < upper.length - 1; index++) {
            // The first segment is 0.115 wide; later ones taper as 0.130 - index * 0.007. For
            // example, index 1 gives 0.123 and index 5 gives 0.095.
            float width = index == 0 ? 0.115F : 0.130F - index * 0.007F;
            addRibbonXY(buffer, matrix, upper[index], upper[index + 1], width, 246, 255, 255);
            addRibbonXY(buffer, matrix, mirrorY(upper[index]), mirrorY(upper[index + 1]), width, 232, 249, 250);
        }

        Vec3 topTip = upper[upper.length - 1];
        Vec3 bottomTip = mirrorY(topTip);
        Vec3 nock = new Vec3(-0.14, 0.0, -0.02);
        // The string runs from each limb tip to a nock point just behind the grip.
        addRibbonXY(buffer, matrix, topTip, nock, 0.023F, 230, 249, 250);
        addRibbonXY(buffer, matrix, nock, bottomTip, 0.023F, 230, 249, 250);
        addRibbonXY(buffer, matrix, new Vec3(-0.82, -0.26, 0.0), new Vec3(-0.70, 0.26, 0.0), 0.105F, 255, 255, 255);

        // pulse swings between 0.82 and 0.98 and scales all three spirals together.
        float pulse = 0.90F + Mth.sin(age * 0.22F) * 0.08F;
        renderSpiralXY(buffer, matrix, new Vec3(-0.43, 1.04, 0.0), 0.44F * pulse, 0.075F, false);
        renderSpiralXY(buffer, matrix, new Vec3(-0.43, -1.04, 0.0), 0.44F * pulse, 0.075F, true);
        renderSpiralXY(buffer, matrix, new Vec3(-1.03, 0.0, 0.0), 0.30F * pulse, 0.060F, false);

        // Six rays sit 60 degrees apart around a centre at x -0.13, from radius 0.31 to 0.47. The
        // whole ring turns 0.035 radians per tick of age.
        for (int ray = 0; ray < 6; ray++) {
            double angle = age * 0.035 + ray * (float) (Math.PI * 2.0) / 6.0;
            Vec3 start = new Vec3(Math.cos(angle) * 0.31 - 0.13, Math.sin(angle) * 0.31, 0.0);
            Vec3 end = new Vec3(Math.cos(angle) * 0.47 - 0.13, Math.sin(angle) * 0.47, 0.0);
            addRibbonXY(buffer, matrix, start, end, 0.027F, 245, 255, 255);
        }
    }

    /**
     * Draws a shaft prism, a triangular head made from a top and a reversed bottom face at y
     * ±0.075, and two fletching ribbons angled back from the tail.
     */
    private static void renderArrow(VertexConsumer buffer, Matrix4f matrix) {
        addPrism(buffer, matrix, -0.065F, 0.065F, -1.28F, 1.34F, 0.065F, 239, 252, 252);
        Vec3 topLeft = new Vec3(-0.34, 0.075, 1.24);
        Vec3 topRight = new Vec3(0.34, 0.075, 1.24);
        Vec3 topTip = new Vec3(0.0, 0.075, 2.02);
        addQuad(buffer, matrix, topLeft, topRight, topTip, topTip, 255, 255, 255, 255);
        addQuad(buffer, matrix, withY(topTip, -0.075), withY(topTip, -0.075), withY(topRight, -0.075), withY(topLeft, -0.075), 220, 243, 244, 255);
        addRibbon(buffer, matrix, new Vec3(-0.05, 0.0, -1.18), new Vec3(-0.42, 0.0, -0.78), 0.095F);
        addRibbon(buffer, matrix, new Vec3(0.05, 0.0, -1.18), new Vec3(0.42, 0.0, -0.78), 0.095F);
    }

    /**
     * Thirteen points make twelve segments over 1.35 turns. The radius shrinks to 28 percent and
     * the width to 55 percent by the end; at step 12 the radius is radius * 0.28. reverse mirrors
     * the direction of the turn.
     */
    private static void renderSpiralXY(VertexConsumer buffer, Matrix4f matrix, Vec3 center, float radius, float width, boolean reverse) {
        Vec3 previous = null;
        for (int step = 0; step <= 12; step++) {
            float progress = step / 12.0F;
            double angle = (reverse ? -1.0 : 1.0) * progress * (float) (Math.PI * 2.0) * 1.35;
            double currentRadius = radius * (1.0 - progress * 0.72);
            Vec3 point = center.add(
                    Math.cos(angle) * currentRadius,
                    Math.sin(angle) * currentRadius,
                    0.0
            );
            // The first point has nothing to connect to, so it only seeds previous.
            if (previous != null) {
                addRibbonXY(buffer, matrix, previous, point, width * (1.0F - progress * 0.45F), 241, 254, 255);
            }
            previous = point;
        }
    }

    /**
     * Draws a ribbon in the XY plane with a Z thickness of 2 * 0.052. The side is the segment
     * turned 90 degrees in XY, and segments shorter than 0.001 are skipped. Front, back and both
     * long edges are drawn; the two ends are left open. The darker shades are clamped at 0.
     */
    private static void addRibbonXY(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end, float halfWidth, int red, int green, int blue) {
        Vec3 delta = end.subtract(start);
        Vec3 side = new Vec3(-delta.y, delta.x, 0.0);
        if (side.lengthSqr() < 1.0E-6) {
            return;
        }
        side = side.normalize().scale(halfWidth);
        Vec3 depth = new Vec3(0.0, 0.0, 0.052);
        Vec3 frontA = start.subtract(side).add(depth);
        Vec3 frontB = start.add(side).add(depth);
        Vec3 frontC = end.add(side).add(depth);
        Vec3 frontD = end.subtract(side).add(depth);
        Vec3 backA = start.subtract(side).subtract(depth);
        Vec3 backB = start.add(side).subtract(depth);
        Vec3 backC = end.add(side).subtract(depth);
        Vec3 backD = end.subtract(side).subtract(depth);

        addQuad(buffer, matrix, frontA, frontB, frontC, frontD, red, green, blue, 255);
        addQuad(buffer, matrix, backD, backC, backB, backA, Math.max(0, red - 22), Math.max(0, green - 12), Math.max(0, blue - 12), 255);
        addQuad(buffer, matrix, frontA, frontD, backD, backA, Math.max(0, red - 34), Math.max(0, green - 18), Math.max(0, blue - 18), 255);
        addQuad(buffer, matrix, frontC, frontB, backB, backC, Math.max(0, red - 34), Math.max(0, green - 18), Math.max(0, blue - 18), 255);
    }

    private static Vec3 mirrorY(Vec3 point) {
        return new Vec3(point.x, -point.y, point.z);
    }

    /**
     * Draws a long shaft, a crossbar, a centre prong with a triangular tip, two side prongs with
     * shorter tips, and a diamond of four flat ribbons near the butt end.
     */
    private static void renderTrident(VertexConsumer buffer, Matrix4f matrix) {
        addPrism(buffer, matrix, -0.105F, 0.105F, -2.80F, 1.05F, 0.090F, 232, 249, 249);
        addPrism(buffer, matrix, -0.62F, 0.62F, 0.72F, 0.96F, 0.100F, 222, 244, 245);
        addPrism(buffer, matrix, -0.19F, 0.19F, 0.86F, 2.08F, 0.115F, 246, 255, 255);

        // y is the half-thickness of every prong tip. withY(..., -y) gives the matching lower
        // face, drawn with reversed order.
        float y = 0.120F;
        Vec3 centerLeft = new Vec3(-0.19, y, 2.02);
        Vec3 centerRight = new Vec3(0.19, y, 2.02);
        Vec3 centerTip = new Vec3(0.0, y, 2.82);
        addQuad(buffer, matrix, centerLeft, centerRight, centerTip, centerTip, 255, 255, 255, 255);
        addQuad(buffer, matrix, withY(centerTip, -y), withY(centerTip, -y), withY(centerRight, -y), withY(centerLeft, -y), 226, 245, 246, 255);

        addPrism(buffer, matrix, -0.72F, -0.50F, 0.82F, 2.02F, 0.095F, 232, 249, 249);
        addPrism(buffer, matrix, 0.50F, 0.72F, 0.82F, 2.02F, 0.095F, 232, 249, 249);
        Vec3 leftInner = new Vec3(-0.72, y, 1.95);
        Vec3 leftOuter = new Vec3(-0.50, y, 1.95);
        Vec3 leftTip = new Vec3(-0.61, y, 2.58);
        Vec3 rightInner = new Vec3(0.50, y, 1.95);
        Vec3 rightOuter = new Vec3(0.72, y, 1.95);
        Vec3 rightTip = new Vec3(0.61, y, 2.58);
        addQuad(buffer, matrix, leftInner, leftOuter, leftTip, leftTip, 248, 255, 255, 255);
        addQuad(buffer, matrix, rightInner, rightOuter, rightTip, rightTip, 248, 255, 255, 255);
        addQuad(buffer, matrix, withY(leftTip, -y), withY(leftTip, -y), withY(leftOuter, -y), withY(leftInner, -y), 218, 240, 241, 255);
        addQuad(buffer, matrix, withY(rightTip, -y), withY(rightTip, -y), withY(rightOuter, -y), withY(rightInner, -y), 218, 240, 241, 255);

        Vec3 ornamentTop = new Vec3(0.0, 0.0, -1.72);
        Vec3 ornamentRight = new Vec3(0.28, 0.0, -1.42);
        Vec3 ornamentBottom = new Vec3(0.0, 0.0, -1.12);
        Vec3 ornamentLeft = new Vec3(-0.28, 0.0, -1.42);
        addRibbon(buffer, matrix, ornamentTop, ornamentRight, 0.060F);
        addRibbon(buffer, matrix, ornamentRight, ornamentBottom, 0.060F);
        addRibbon(buffer, matrix, ornamentBottom, ornamentLeft, 0.060F);
        addRibbon(buffer, matrix, ornamentLeft, ornamentTop, 0.060F);
    }

    /**
     * The blade's top face at y 0.075 has three parts: a base strip, a long body and the tip
     * triangle. Copies at y -0.075 in reverse order make the bottom, and six side quads close the
     * edges and base. A hilt prism and a diamond of ribbons follow behind.
     */
    private static void renderSword(VertexConsumer buffer, Matrix4f matrix) {
        float top = 0.075F;
        float bottom = -0.075F;
        Vec3 baseLeft = new Vec3(-0.31, top, -0.66);
        Vec3 baseRight = new Vec3(0.31, top, -0.66);
        Vec3 shoulderLeft = new Vec3(-0.42, top, -0.48);
        Vec3 shoulderRight = new Vec3(0.42, top, -0.48);
        Vec3 frontLeft = new Vec3(-0.19, top, 1.56);
        Vec3 frontRight = new Vec3(0.19, top, 1.56);
        Vec3 tip = new Vec3(0.0, top, 2.08);

        addQuad(buffer, matrix, baseLeft, baseRight, shoulderRight, shoulderLeft, 232, 247, 247, 255);
        addQuad(buffer, matrix, shoulderLeft, shoulderRight, frontRight, frontLeft, 248, 255, 255, 255);
        addQuad(buffer, matrix, frontLeft, frontRight, tip, tip, 255, 255, 255, 255);

        Vec3 lowerBaseLeft = withY(baseLeft, bottom);
        Vec3 lowerBaseRight = withY(baseRight, bottom);
        Vec3 lowerShoulderLeft = withY(shoulderLeft, bottom);
        Vec3 lowerShoulderRight = withY(shoulderRight, bottom);
        Vec3 lowerFrontLeft = withY(frontLeft, bottom);
        Vec3 lowerFrontRight = withY(frontRight, bottom);
        Vec3 lowerTip = withY(tip, bottom);

        addQuad(buffer, matrix, lowerShoulderLeft, lowerShoulderRight, lowerBaseRight, lowerBaseLeft, 216, 236, 237, 255);
        addQuad(buffer, matrix, lowerFrontLeft, lowerFrontRight, lowerShoulderRight, lowerShoulderLeft, 235, 249, 249, 255);
        // Repeating lowerTip makes a triangle; the order is the reverse of the top tip so it faces
        // down.
        addQuad(buffer, matrix, lowerTip, lowerTip, lowerFrontRight, lowerFrontLeft, 247, 255, 255, 255);
        addQuad(buffer, matrix, shoulderLeft, frontLeft, lowerFrontLeft, lowerShoulderLeft, 196, 224, 225, 255);
        addQuad(buffer, matrix, frontRight, shoulderRight, lowerShoulderRight, lowerFrontRight, 196, 224, 225, 255);
        addQuad(buffer, matrix, frontLeft, tip, lowerTip, lowerFrontLeft, 222, 244, 244, 255);
        addQuad(buffer, matrix, tip, frontRight, lowerFrontRight, lowerTip, 222, 244, 244, 255);
        addQuad(buffer, matrix, baseRight, baseLeft, lowerBaseLeft, lowerBaseRight, 184, 218, 220, 255);

        addPrism(buffer, matrix, -0.105F, 0.105F, -1.22F, -0.62F, 0.065F, 232, 248, 248);
        Vec3 diamondTop = new Vec3(0.0, 0.0, -1.62);
        Vec3 diamondRight = new Vec3(0.29, 0.0, -1.38);
        Vec3 diamondBottom = new Vec3(0.0, 0.0, -1.14);
        Vec3 diamondLeft = new Vec3(-0.29, 0.0, -1.38);
        addRibbon(buffer, matrix, diamondTop, diamondRight, 0.065F);
        addRibbon(buffer, matrix, diamondRight, diamondBottom, 0.065F);
        addRibbon(buffer, matrix, diamondBottom, diamondLeft, 0.065F);
        addRibbon(buffer, matrix, diamondLeft, diamondTop, 0.065F);
    }

    /**
     * Builds a box whose cross-section changes from start half-sizes at minZ to end half-sizes at
     * maxZ. Five faces are drawn; the face at minZ is left open. The colour offsets are not
     * clamped, and every shown call passes channels of 232 or more.
     */
    private static void addTaperedPrism(VertexConsumer buffer, Matrix4f matrix, float minZ, float maxZ, float startHalfX, float endHalfX, float startHalfY, float endHalfY, int red, int green, int blue) {
        Vec3 topStartLeft = new Vec3(-startHalfX, startHalfY, minZ);
        Vec3 topStartRight = new Vec3(startHalfX, startHalfY, minZ);
        Vec3 topEndRight = new Vec3(endHalfX, endHalfY, maxZ);
        Vec3 topEndLeft = new Vec3(-endHalfX, endHalfY, maxZ);
        Vec3 bottomStartLeft = new Vec3(-startHalfX, -startHalfY, minZ);
        Vec3 bottomStartRight = new Vec3(startHalfX, -startHalfY, minZ);
        Vec3 bottomEndRight = new Vec3(endHalfX, -endHalfY, maxZ);
        Vec3 bottomEndLeft = new Vec3(-endHalfX, -endHalfY, maxZ);
        addQuad(buffer, matrix, topStartLeft, topStartRight, topEndRight, topEndLeft, red, green, blue, 255);
        addQuad(buffer, matrix, bottomEndLeft, bottomEndRight, bottomStartRight, bottomStartLeft, red - 20, green - 12, blue - 10, 255);
        addQuad(buffer, matrix, topStartLeft, topEndLeft, bottomEndLeft, bottomStartLeft, red - 30, green - 18, blue - 16, 255);
        addQuad(buffer, matrix, topEndRight, topStartRight, bottomStartRight, bottomEndRight, red - 30, green - 18, blue - 16, 255);
        addQuad(buffer, matrix, topEndLeft, topEndRight, bottomEndRight, bottomEndLeft, red - 12, green - 8, blue - 6, 255);
    }

    /**
     * Builds a strip in the XZ plane that narrows from rootHalfWidth to tipHalfWidth, with a Y
     * thickness of 2 * 0.045. The width direction is the root-to-tip line turned 90 degrees about
     * Y. When root and tip share X and Z, that direction is zero and the feather is skipped. The
     * root and tip ends are left open.
     */
    private static void addFeather(VertexConsumer buffer, Matrix4f matrix, Vec3 root, Vec3 tip, float rootHalfWidth, float tipHalfWidth, int red, int green, int blue) {
        Vec3 delta = tip.subtract(root);
        Vec3 sideways = new Vec3(-delta.z, 0.0, delta.x);
        if (sideways.lengthSqr() < 1.0E-6) {
            return;
        }
        sideways = sideways.normalize();
        Vec3 rootSide = sideways.scale(rootHalfWidth);
        Vec3 tipSide = sideways.scale(tipHalfWidth);
        Vec3 thickness = new Vec3(0.0, 0.045, 0.0);
        Vec3 topRootLeft = root.subtract(rootSide).add(thickness);
        Vec3 topRootRight = root.add(rootSide).add(thickness);
        Vec3 topTipRight = tip.add(tipSide).add(thickness);
        Vec3 topTipLeft = tip.subtract(tipSide).add(thickness);
        Vec3 bottomRootLeft = root.subtract(rootSide).subtract(thickness);
        Vec3 bottomRootRight = root.add(rootSide).subtract(thickness);
        Vec3 bottomTipRight = tip.add(tipSide).subtract(thickness);
        Vec3 bottomTipLeft = tip.subtract(tipSide).subtract(thickness);
        addQuad(buffer, matrix, topRootLeft, topRootRight, topTipRight, topTipLeft, red, green, blue, 255);
        addQuad(buffer, matrix, bottomTipLeft, bottomTipRight, bottomRootRight, bottomRootLeft, red - 24, green - 14, blue - 12, 255);
        addQuad(buffer, matrix, topRootLeft, topTipLeft, bottomTipLeft, bottomRootLeft, red - 34, green - 20, blue - 18, 255);
        addQuad(buffer, matrix, topTipRight, topRootRight, bottomRootRight, bottomTipRight, red - 34, green - 20, blue - 18, 255);
    }

    /**
     * Builds an axis-aligned box from X and Z bounds and a Y half-height. Each pair of opposite
     * faces is listed in opposite order so all six face outward, each pair with its own shade.
     */
    private static void addPrism(VertexConsumer buffer, Matrix4f matrix, float minX, float maxX, float minZ, float maxZ, float halfY, int red, int green, int blue) {
        Vec3 a = new Vec3(minX, halfY, minZ);
        Vec3 b = new Vec3(maxX, halfY, minZ);
        Vec3 c = new Vec3(maxX, halfY, maxZ);
        Vec3 d = new Vec3(minX, halfY, maxZ);
        Vec3 e = withY(a, -halfY);
        Vec3 f = withY(b, -halfY);
        Vec3 g = withY(c, -halfY);
        Vec3 h = withY(d, -halfY);
        addQuad(buffer, matrix, a, b, c, d, red, green, blue, 255);
        addQuad(buffer, matrix, h, g, f, e, red - 18, green - 12, blue - 12, 255);
        addQuad(buffer, matrix, a, e, f, b, red - 28, green - 18, blue - 18, 255);
        addQuad(buffer, matrix, d, c, g, h, red - 28, green - 18, blue - 18, 255);
        addQuad(buffer, matrix, a, d, h, e, red - 35, green - 22, blue - 22, 255);
        addQuad(buffer, matrix, b, f, g, c, red - 35, green - 22, blue - 22, 255);
    }

    /**
     * Builds a flat slab in the XZ plane from only a top and a bottom quad, lifted ±0.085, with
     * fixed colours. The sides are not drawn, and segments with no X or Z extent are skipped.
     */
    private static void addRibbon(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end, float halfWidth) {
        Vec3 delta = end.subtract(start);
        Vec3 side = new Vec3(-delta.z, 0.0, delta.x);
        if (side.lengthSqr() < 1.0E-6) {
            return;
        }
        side = side.normalize().scale(halfWidth);
        Vec3 lift = new Vec3(0.0, 0.085, 0.0);
        addQuad(buffer, matrix, start.subtract(side).add(lift), start.add(side).add(lift), end.add(side).add(lift), end.subtract(side).add(lift), 246, 255, 255, 255);
        addQuad(buffer, matrix, end.subtract(side).subtract(lift), end.add(side).subtract(lift), start.add(side).subtract(lift), start.subtract(side).subtract(lift), 216, 238, 239, 255);
    }

    private static Vec3 withY(Vec3 point, double y) {
        return new Vec3(point.x, y, point.z);
    }

    /**
     * Emits one quad as four vertices with UV corners (0,0), (1,0), (1,1), (0,1). Triangles are
     * drawn by passing the same point twice.
     */
    private static void addQuad(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int red, int green, int blue, int alpha) {
        addVertex(buffer, matrix, a, 0.0F, 0.0F, red, green, blue, alpha);
        addVertex(buffer, matrix, b, 1.0F, 0.0F, red, green, blue, alpha);
        addVertex(buffer, matrix, c, 1.0F, 1.0F, red, green, blue, alpha);
        addVertex(buffer, matrix, d, 0.0F, 1.0F, red, green, blue, alpha);
    }

    /**
     * The matrix carries the pose stack's translate, rotation and scale onto each point. The
     * double coordinates are cast to float here.
     */
    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int red, int green, int blue, int alpha) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    @Override
    public boolean shouldRender(WindBladesShowerEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // 25,600 is 160 squared, so entities over 160 blocks away are culled. The hit box is grown
        // by 2.5 on each side for the frustum test, since the drawn shapes reach well past the
        // entity's bounding box.
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 25_600.0 && frustum.isVisible(entity.getBoundingBox().inflate(2.5));
    }

    @Override
    public ResourceLocation getTextureLocation(WindBladesShowerEntity entity) {
        return TEXTURE;
    }

    /**
     * Smoothstep 3v² - 2v³ maps 0 to 0 and 1 to 1 with zero slope at both ends. For example, 0.25
     * gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}
