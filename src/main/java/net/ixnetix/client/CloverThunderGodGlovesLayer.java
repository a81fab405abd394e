/*
 * Draws a glowing, translucent gauntlet over a player's arms whenever client-side state marks that
 * player as active. It does this on the third-person model through this render layer, and on the
 * first-person hand through a static arm-render event handler. Both paths call renderAttachedGlove
 * with an arm part, a mirror sign and an animation time. It moves the pose onto the arm, builds
 * forearm, cuff, fingers, thumb and spikes from boxes and prisms in a shell buffer, then adds a
 * pulsing diamond in a separate glow buffer. Every vertex carries only position, colour and
 * texture coordinates.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Matrix4f;

/**
 * The annotation registers only the static renderFirstPersonArm handler on the client; render runs
 * only for an instance of this layer attached to a PlayerRenderer.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverThunderGodGlovesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Fixed RGB, each 0 to 255, written into every shell quad vertex by quad; the diamond uses its
     * own colour instead.
     */
    private static final int SHELL_RED = 170;
    private static final int SHELL_GREEN = 245;
    private static final int SHELL_BLUE = 255;

    public CloverThunderGodGlovesLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // The check runs every frame, so a change in the client state shows or hides the gloves on
        // the next frame.
        if (player.isInvisible() || !CloverThunderGodGlovesClientState.isActive(player.getUUID())) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // The right arm mirrors with -1. The left glove's time is shifted by 3.1 ticks, about 1.05
        // radians of the pulse wave (3.1 × 0.34), so the two gloves do not brighten in step.
        renderAttachedGlove(poseStack, buffer, model.rightArm, -1.0F, player.tickCount + partialTick);
        renderAttachedGlove(poseStack, buffer, model.leftArm, 1.0F, player.tickCount + partialTick + 3.1F);
    }

    @SubscribeEvent
    public static void renderFirstPersonArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // The player can be null here, so it is checked before reading visibility or the UUID.
        if (player == null || player.isInvisible() || !CloverThunderGodGlovesClientState.isActive(player.getUUID())) {
            return;
        }

        EntityRenderer<? super AbstractClientPlayer> renderer = Minecraft.getInstance()
                .getEntityRenderDispatcher()
                .getRenderer(player);
        // Without a PlayerRenderer there is no player model whose arm the glove could follow, so
        // nothing is drawn.
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        // The model is the renderer's shared instance, so swing, crouch and swim values left from
        // other rendering are cleared first; setupAnim then poses the arm from a neutral state.
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ModelPart arm = event.getArm() == HumanoidArm.RIGHT
                ? model.rightArm
                : model.leftArm;
        // This must follow setupAnim, which writes xRot itself; zeroing it lines the glove up with
        // an unrotated arm.
        arm.xRot = 0.0F;
        float side = event.getArm() == HumanoidArm.RIGHT ? -1.0F : 1.0F;
        // The event is not cancelled, so the normal arm still draws and the glove is added over
        // it. The time adds the frame's partial tick so the pulse moves smoothly between ticks.
        renderAttachedGlove(event.getPoseStack(), event.getMultiBufferSource(), arm, side,
                player.tickCount + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
    }

    // side is -1 for the right arm and 1 for the left arm; it mirrors the thumb and spikes.
    static void renderAttachedGlove(
            PoseStack poseStack,
            MultiBufferSource buffer,
            ModelPart arm,
            float side,
            float time) {
        // translateAndRotate applies the arm's pivot and rotation, so all glove coordinates below
        // are in the arm's own frame. The matrix is read once, and popPose comes only after every
        // vertex has been added.
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        Matrix4f matrix = poseStack.last().pose();

        VertexConsumer shell = buffer.getBuffer(CloverLightningRenderTypes.thunderGodGlovesShell());
        // sin spans -1 to 1, so pulse ranges from 0.92 to 1.00 and shellAlpha from round(213.44) =
        // 213 to 232, repeating roughly every 18.5 ticks.
        float pulse = 0.96F + (float) Math.sin(time * 0.34F) * 0.04F;
        int shellAlpha = Math.round(232.0F * pulse);

        // The two forearm segments overlap in y (0.27 to 0.31), so no gap shows between them.
        orientedPrism(shell, matrix, new Vec3(0.0, 0.020, 0.0), new Vec3(0.0, 0.310, -0.005), 0.145F, 0.158F, shellAlpha, 0);
        orientedPrism(shell, matrix, new Vec3(0.0, 0.270, -0.005), new Vec3(0.0, 0.540, -0.025), 0.158F, 0.178F, shellAlpha, 0);
        // shellAlpha + 10 peaks at 242, so the clamp to 255 holds the alpha within byte range even
        // when the base is raised.
        orientedPrism(shell, matrix, new Vec3(side * 0.010, 0.430, 0.010), new Vec3(side * 0.045, 0.630, -0.045), 0.105F, 0.145F, Math.min(255, shellAlpha + 10), 0);
        // Solid block for the back of the hand, 0.4 wide, spanning y 0.49 to 0.72 where the
        // fingers begin.
        box(shell, matrix, -0.200F, 0.490F, -0.170F, 0.200F, 0.720F, 0.160F, 244, 0);
        orientedPrism(shell, matrix, new Vec3(-0.135, 0.540, 0.165), new Vec3(0.135, 0.640, 0.180), 0.052F, 0.072F, 238, 0);

        float[] fingerX = new float[] {-0.145F, -0.048F, 0.048F, 0.145F};
        float[] fingerReach = new float[] {0.105F, 0.135F, 0.140F, 0.110F};
        float[] fingerDrop = new float[] {0.100F, 0.125F, 0.135F, 0.110F};
        for (int index = 0; index < fingerX.length; index++) {
            float x = fingerX[index];
            // index - 1.5 gives -1.5, -0.5, 0.5 and 1.5, so the spreads are -0.012, -0.004, 0.004
            // and 0.012, fanning the outer fingers most. The same term raises the outer knuckles
            // to 0.674 and the inner ones to 0.668.
            float spread = (index - 1.5F) * 0.008F;
            Vec3 knuckle = new Vec3(x, 0.665 + Math.abs(index - 1.5) * 0.006, -0.105);
            // The joint sits at 40% of the drop and 42% of the reach. For finger 0, the joint is
            // at y 0.760, z ≈ -0.164, and the tip is at y 0.820, z -0.225, x ≈ -0.161.
            Vec3 joint = new Vec3(x + spread, 0.720 + fingerDrop[index] * 0.400, -0.120 - fingerReach[index] * 0.420);
            Vec3 tip = new Vec3(x + spread * 1.35F, 0.720 + fingerDrop[index], -0.120 - fingerReach[index]);
            orientedPrism(shell, matrix, knuckle, joint, 0.064F, 0.052F, 248, 0);
            // The tip radius of 0.009 makes each finger end in a near point.
            orientedPrism(shell, matrix, joint, tip, 0.052F, 0.009F, 242, 0);
            // Knuckle plate 0.094 wide, centred on each finger's x.
            box(shell, matrix, x - 0.047F, 0.625F, -0.165F, x + 0.047F, 0.700F, -0.075F, 250, 0);
        }

        // Multiplying by side puts the thumb on the inner edge of either hand.
        Vec3 thumbRoot = new Vec3(side * 0.170, 0.560, -0.015);
        Vec3 thumbJoint = new Vec3(side * 0.255, 0.660, -0.095);
        Vec3 thumbTip = new Vec3(side * 0.225, 0.780, -0.180);
        orientedPrism(shell, matrix, thumbRoot, thumbJoint, 0.067F, 0.047F, 247, 0);
        orientedPrism(shell, matrix, thumbJoint, thumbTip, 0.047F, 0.008F, 240, 0);

        // Three spikes taper to radii of 0.007 or less. The middle one uses -side, so it sits on
        // the opposite edge from the other two.
        orientedPrism(shell, matrix, new Vec3(side * 0.115, 0.390, 0.025), new Vec3(side * 0.245, 0.490, 0.045), 0.054F, 0.007F, 222, 0);
        orientedPrism(shell, matrix, new Vec3(-side * 0.105, 0.430, 0.070), new Vec3(-side * 0.220, 0.560, 0.105), 0.046F, 0.006F, 216, 0);
        orientedPrism(shell, matrix, new Vec3(side * 0.120, 0.500, 0.010), new Vec3(side * 0.215, 0.660, 0.055), 0.040F, 0.005F, 210, 0);

        // The glow uses a second render type, taken after all shell quads are written.
        VertexConsumer glow = buffer.getBuffer(CloverLightningRenderTypes.thunderGodGloves());
        renderEnergyDiamond(glow, matrix, 0.0F, 0.590F, 0.188F, 0.095F, Math.round(225.0F * pulse));
        poseStack.popPose();
    }

    // Front and back faces, the back one slightly offset so both sides are visible.
    private static void renderEnergyDiamond(
            VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, float radius, int alpha) {
        // The front face goes bottom, right, top, left, with u from 4 to 5, apart from the 0 to 1
        // range that shell quads use at mode 0.
        addVertex(vertices, matrix, new Vec3(x, y - radius, z), 4.0F, 0.0F, 220, 250, 255, alpha);
        addVertex(vertices, matrix, new Vec3(x + radius, y, z), 5.0F, 0.0F, 220, 250, 255, alpha);
        addVertex(vertices, matrix, new Vec3(x, y + radius, z), 5.0F, 1.0F, 220, 250, 255, alpha);
        addVertex(vertices, matrix, new Vec3(x - radius, y, z), 4.0F, 1.0F, 220, 250, 255, alpha);

        addVertex(vertices, matrix, new Vec3(x - radius, y, z + 0.012F), 4.0F, 0.0F, 220, 250, 255, alpha);
        addVertex(vertices, matrix, new Vec3(x, y + radius, z + 0.012F), 5.0F, 0.0F, 220, 250, 255, alpha);
        addVertex(vertices, matrix, new Vec3(x + radius, y, z + 0.012F), 5.0F, 1.0F, 220, 250, 255, alpha);
        addVertex(vertices, matrix, new Vec3(x, y - radius, z + 0.012F), 4.0F, 1.0F, 220, 250, 255, alpha);
    }

    /**
     * Six quads: the minZ and maxZ faces, the minX and maxX faces, then the bottom and top.
     */
    private static void box(
            VertexConsumer vertices,
            Matrix4f matrix,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            int alpha,
            int mode) {
        quad(vertices, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, alpha, mode);
        quad(vertices, matrix, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, alpha, mode);
        quad(vertices, matrix, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, alpha, mode);
        quad(vertices, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, alpha, mode);
        quad(vertices, matrix, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ, alpha, mode);
        quad(vertices, matrix, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, alpha, mode);
    }

    // Four-sided prism from start to end, tapering from baseRadius to tipRadius around the axis.
    private static void orientedPrism(
            VertexConsumer vertices,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            float baseRadius,
            float tipRadius,
            int alpha,
            int mode) {
        Vec3 axis = end.subtract(start);
        // Segments shorter than 1e-4 have no usable direction, and normalizing them would fail, so
        // they draw nothing.
        if (axis.lengthSqr() < 1.0E-8) {
            return;
        }

        axis = axis.normalize();
        // The cross product of near-parallel vectors is close to zero. When the axis is nearly
        // vertical (|y| ≥ 0.88), the x axis replaces world up as the reference.
        Vec3 reference = Math.abs(axis.y) < 0.88 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 right = axis.cross(reference).normalize();
        // right is perpendicular to both axis and reference, and up = right × axis completes an
        // orthonormal frame around the segment.
        Vec3 up = right.cross(axis).normalize();

        Vec3 startRight = right.scale(baseRadius);
        Vec3 startUp = up.scale(baseRadius);
        Vec3 endRight = right.scale(tipRadius);
        Vec3 endUp = up.scale(tipRadius);

        // The corners go around the axis as +right+up, -right+up, -right-up, +right-up. The start
        // and end rings use the same order, so side quads pair matching corners.
        Vec3 s0 = start.add(startRight).add(startUp);
        Vec3 s1 = start.subtract(startRight).add(startUp);
        Vec3 s2 = start.subtract(startRight).subtract(startUp);
        Vec3 s3 = start.add(startRight).subtract(startUp);
        Vec3 e0 = end.add(endRight).add(endUp);
        Vec3 e1 = end.subtract(endRight).add(endUp);
        Vec3 e2 = end.subtract(endRight).subtract(endUp);
        Vec3 e3 = end.add(endRight).subtract(endUp);

        quad(vertices, matrix, s0, s1, e1, e0, alpha, mode);
        quad(vertices, matrix, s1, s2, e2, e1, alpha, mode);
        quad(vertices, matrix, s2, s3, e3, e2, alpha, mode);
        quad(vertices, matrix, s3, s0, e0, e3, alpha, mode);
        // The start cap lists its corners in reverse order of the end cap, so the two caps wind
        // opposite ways.
        quad(vertices, matrix, s3, s2, s1, s0, alpha, mode);
        quad(vertices, matrix, e0, e1, e2, e3, alpha, mode);
    }

    /**
     * The cross-section stays a square in the x-z plane whatever the direction, with no rotation
     * to the segment. It emits four sides and a cap at the start only; no end cap is written.
     */
    private static void taperedPrism(
            VertexConsumer vertices,
            Matrix4f matrix,
            float startX,
            float startY,
            float startZ,
            float endX,
            float endY,
            float endZ,
            float baseRadius,
            float tipRadius,
            int alpha,
            int mode) {
        float bs = baseRadius;
        float ts = tipRadius;
        quad(vertices, matrix,
                startX - bs, startY, startZ - bs,
                startX + bs, startY, startZ - bs,
                endX + ts, endY, endZ - ts,
                endX - ts, endY, endZ - ts, alpha, mode);
        quad(vertices, matrix,
                startX + bs, startY, startZ - bs,
                startX + bs, startY, startZ + bs,
                endX + ts, endY, endZ + ts,
                endX + ts, endY, endZ - ts, alpha, mode);
        quad(vertices, matrix,
                startX + bs, startY, startZ + bs,
                startX - bs, startY, startZ + bs,
                endX - ts, endY, endZ + ts,
                endX + ts, endY, endZ + ts, alpha, mode);
        quad(vertices, matrix,
                startX - bs, startY, startZ + bs,
                startX - bs, startY, startZ - bs,
                endX - ts, endY, endZ - ts,
                endX - ts, endY, endZ + ts, alpha, mode);
        quad(vertices, matrix,
                startX - bs, startY, startZ + bs,
                startX + bs, startY, startZ + bs,
                startX + bs, startY, startZ - bs,
                startX - bs, startY, startZ - bs, alpha, mode);
    }

    private static void quad(
            VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int alpha, int mode) {
        // Converts the double-precision Vec3 components to float for the vertex writer.
        quad(vertices, matrix,
                (float) a.x, (float) a.y, (float) a.z,
                (float) b.x, (float) b.y, (float) b.z,
                (float) c.x, (float) c.y, (float) c.z,
                (float) d.x, (float) d.y, (float) d.z, alpha, mode);
    }

    private static void quad(
            VertexConsumer vertices,
            Matrix4f matrix,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            int alpha,
            int mode) {
        // mode selects a u window: mode 0 maps to 0 to 1 and mode 1 to 2 to 3. Each quad spans its
        // window corner to corner.
        float offset = mode * 2.0F;
        addVertex(vertices, matrix, new Vec3(ax, ay, az), offset, 0.0F, SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
        addVertex(vertices, matrix, new Vec3(bx, by, bz), offset + 1.0F, 0.0F, SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
        addVertex(vertices, matrix, new Vec3(cx, cy, cz), offset + 1.0F, 1.0F, SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
        addVertex(vertices, matrix, new Vec3(dx, dy, dz), offset, 1.0F, SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
    }

    private static void addVertex(
            VertexConsumer vertices, Matrix4f matrix, Vec3 point, float u, float v, int red, int green, int blue, int alpha) {
        // The pose matrix transforms the point as it is written, so callers pass arm-local
        // coordinates.
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }
}
