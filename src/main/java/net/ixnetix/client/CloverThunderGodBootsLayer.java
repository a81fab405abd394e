/*
 * Adds a player render layer that draws glowing lightning boots on both legs of players whose UUID
 * CloverThunderGodBootsClientState reports active. The layer is skipped during shadow passes and
 * for invisible players. Each boot is built in the leg's local space from tapered prisms and boxes
 * in the shell render type, plus a diamond in the glow render type, with a slow sine pulse on some
 * alphas. Every shape is built through quad and addVertex, which switches UV layout and adds
 * overlay, light and normal data when a shader pack is in use.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CloverThunderGodBootsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * All boot vertices share this one tint; shapes differ only in alpha.
     */
    private static final int RED = 170;
    private static final int GREEN = 245;
    private static final int BLUE = 255;

    public CloverThunderGodBootsLayer(PlayerRenderer renderer) { super(renderer); }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (CloverShaderCompatibility.shadowPass()) return;
        if (player.isInvisible() || !CloverThunderGodBootsClientState.isActive(player.getUUID())) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // side is -1 for the right leg and +1 for the left; the left leg's time is offset by 2.70
        // so the two pulses are out of phase.
        renderBoot(poseStack, buffer, model.rightLeg, -1.0F, player.tickCount + partialTick);
        renderBoot(poseStack, buffer, model.leftLeg, 1.0F, player.tickCount + partialTick + 2.70F);
    }

    /**
     * Pushes and pops the pose so the leg transform applied here does not leak into later
     * rendering; all coordinates below are in the leg part's own space.
     */
    public static void renderBoot(PoseStack poseStack, MultiBufferSource buffer, ModelPart leg,
                                  float side, float time) {
        poseStack.pushPose();
        leg.translateAndRotate(poseStack);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer shell = buffer.getBuffer(CloverLightningArmorMaterial.shell());
        // The pulse ranges from 0.90 to 1.00, with a period of about 21.7 ticks; alpha goes from
        // 212 (sin -1, 211.5 rounded) to 235 (sin 1).
        float pulse = 0.95F + MthCompat.sin(time * 0.29F) * 0.05F;
        int alpha = Math.round(235.0F * pulse);

        // Main boot body: lower shaft, ankle shell and two top boxes.
        orientedPrism(shell, matrix, new Vec3(0, 0.08, 0), new Vec3(0, 0.48, -0.018),
            0.148F, 0.178F, alpha, 0);
        orientedPrism(shell, matrix, new Vec3(0, 0.42, -0.020), new Vec3(0, 0.67, -0.100),
            0.175F, 0.205F, alpha, 0);
        // The boxes use fixed alpha and do not pulse.
        box(shell, matrix, -0.205F, 0.530F, -0.340F, 0.205F, 0.755F, 0.190F, 244, 0);
        box(shell, matrix, -0.220F, 0.690F, -0.390F, 0.220F, 0.765F, 0.210F, 250, 0);

        // Three lightning talons.
        for (int claw = -1; claw <= 1; claw++) {
            // claw -1, 0 and 1 give x -0.112, 0 and 0.112; joints and tips drift further outward
            // by claw times 0.012 and 0.022, so the middle talon stays straight and the outer ones
            // splay.
            float x = claw * 0.112F;
            Vec3 root = new Vec3(x, 0.610, -0.280);
            Vec3 joint = new Vec3(x + claw * 0.012, 0.660, -0.430);
            Vec3 tip = new Vec3(x + claw * 0.022, 0.620, -0.570);
            // Radius tapers 0.074 to 0.048 over the first segment and 0.048 to 0.008 over the
            // second, ending almost in a point.
            orientedPrism(shell, matrix, root, joint, 0.074F, 0.048F, 248, 0);
            orientedPrism(shell, matrix, joint, tip, 0.048F, 0.008F, 242, 0);
        }

        // Side crests and heel wing, each as a thin tapered prism.
        orientedPrism(shell, matrix, new Vec3(side * 0.140, 0.350, 0.020),
            new Vec3(side * 0.310, 0.480, 0.060), 0.064F, 0.008F, 226, 0);
        orientedPrism(shell, matrix, new Vec3(-side * 0.130, 0.430, 0.040),
            new Vec3(-side * 0.270, 0.590, 0.090), 0.056F, 0.007F, 218, 0);
        orientedPrism(shell, matrix, new Vec3(0, 0.540, 0.130),
            new Vec3(0, 0.750, 0.240), 0.072F, 0.008F, 214, 0);

        // The diamond uses a separate glow render type, while the rest uses shell.
        VertexConsumer glow = buffer.getBuffer(CloverLightningArmorMaterial.glow());
        renderDiamond(glow, matrix, 0.0F, 0.480F, -0.198F, 0.105F,
            Math.round(235.0F * pulse));
        poseStack.popPose();
    }

    /**
     * A single quad rotated 45 degrees in the XY plane; its u range 4 to 5 places it in the glow
     * band of the shader-pack UV remap.
     */
    private static void renderDiamond(VertexConsumer vertices, Matrix4f matrix, float x,
                                      float y, float z, float radius, int alpha) {
        addVertex(vertices, matrix, new Vec3(x, y - radius, z), 4.0F, 0.0F, alpha);
        addVertex(vertices, matrix, new Vec3(x + radius, y, z), 5.0F, 0.0F, alpha);
        addVertex(vertices, matrix, new Vec3(x, y + radius, z), 5.0F, 1.0F, alpha);
        addVertex(vertices, matrix, new Vec3(x - radius, y, z), 4.0F, 1.0F, alpha);
    }

    /**
     * Six axis-aligned faces; mode picks the u band through quad.
     */
    private static void box(VertexConsumer vertices, Matrix4f matrix,
                            float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ, int alpha, int mode) {
        quad(vertices, matrix, new Vec3(minX,minY,minZ), new Vec3(maxX,minY,minZ),
            new Vec3(maxX,maxY,minZ), new Vec3(minX,maxY,minZ), alpha, mode);
        quad(vertices, matrix, new Vec3(maxX,minY,maxZ), new Vec3(minX,minY,maxZ),
            new Vec3(minX,maxY,maxZ), new Vec3(maxX,maxY,maxZ), alpha, mode);
        quad(vertices, matrix, new Vec3(minX,minY,maxZ), new Vec3(minX,minY,minZ),
            new Vec3(minX,maxY,minZ), new Vec3(minX,maxY,maxZ), alpha, mode);
        quad(vertices, matrix, new Vec3(maxX,minY,minZ), new Vec3(maxX,minY,maxZ),
            new Vec3(maxX,maxY,maxZ), new Vec3(maxX,maxY,minZ), alpha, mode);
        quad(vertices, matrix, new Vec3(minX,minY,maxZ), new Vec3(maxX,minY,maxZ),
            new Vec3(maxX,minY,minZ), new Vec3(minX,minY,minZ), alpha, mode);
        quad(vertices, matrix, new Vec3(minX,maxY,minZ), new Vec3(maxX,maxY,minZ),
            new Vec3(maxX,maxY,maxZ), new Vec3(minX,maxY,maxZ), alpha, mode);
    }

    /**
     * A square-section frustum from start to end that narrows from baseRadius to tipRadius.
     * Segments shorter than 1e-4 are skipped. The reference axis switches to X when the axis is
     * within about 28 degrees of vertical (|y| at least 0.88), so the cross product cannot
     * collapse. The output is four side quads plus a start cap and an end cap.
     */
    private static void orientedPrism(VertexConsumer vertices, Matrix4f matrix, Vec3 start,
                                      Vec3 end, float baseRadius, float tipRadius, int alpha, int mode) {
        Vec3 axis = end.subtract(start);
        if (axis.lengthSqr() < 1.0E-8) return;
        axis = axis.normalize();
        Vec3 reference = Math.abs(axis.y) < 0.88 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = axis.cross(reference).normalize();
        Vec3 up = right.cross(axis).normalize();
        Vec3 sr = right.scale(baseRadius), su = up.scale(baseRadius);
        Vec3 er = right.scale(tipRadius), eu = up.scale(tipRadius);
        Vec3 s0 = start.add(sr).add(su), s1 = start.subtract(sr).add(su);
        Vec3 s2 = start.subtract(sr).subtract(su), s3 = start.add(sr).subtract(su);
        Vec3 e0 = end.add(er).add(eu), e1 = end.subtract(er).add(eu);
        Vec3 e2 = end.subtract(er).subtract(eu), e3 = end.add(er).subtract(eu);
        quad(vertices, matrix, s0, s1, e1, e0, alpha, mode);
        quad(vertices, matrix, s1, s2, e2, e1, alpha, mode);
        quad(vertices, matrix, s2, s3, e3, e2, alpha, mode);
        quad(vertices, matrix, s3, s0, e0, e3, alpha, mode);
        quad(vertices, matrix, s3, s2, s1, s0, alpha, mode);
        quad(vertices, matrix, e0, e1, e2, e3, alpha, mode);
    }

    private static void quad(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, int alpha, int mode) {
        // mode 0 maps u to 0..1 and mode 1 maps it to 2..3.
        float u = mode * 2.0F;
        addVertex(vertices, matrix, a, u, 0.0F, alpha);
        addVertex(vertices, matrix, b, u + 1.0F, 0.0F, alpha);
        addVertex(vertices, matrix, c, u + 1.0F, 1.0F, alpha);
        addVertex(vertices, matrix, d, u, 1.0F, alpha);
    }

    private static void addVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point,
                                  float u, float v, int alpha) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setColor(RED, GREEN, BLUE, alpha)
            .setUv(CloverShaderCompatibility.shaderPack() ? (u % 2.0F + (u >= 4.0F ? 1 : 0)) * 0.5F : u, v);
        // Overlay, a fixed light value and an upward normal are written only in shader-pack mode.
        if (CloverShaderCompatibility.shaderPack()) vertices.setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0.0F, 1.0F, 0.0F);
    }

    private static final class MthCompat {
        /**
         * Float wrapper over Math.sin, used for the pulse.
         */
        private static float sin(float value) {
            return (float) Math.sin(value);
        }
    }
}
