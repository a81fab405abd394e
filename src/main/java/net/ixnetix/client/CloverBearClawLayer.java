/*
 * Draws a translucent clawed glove over each arm of players whose claws are active, both on the
 * third-person player model and on the first-person arm, and turns a main-hand use into a server
 * claw action. Calls to update store a game-time deadline for each entity id in a shared static
 * map. active() checks that deadline plus an empty main hand, and the input, render-layer and
 * arm-render handlers all depend on it. renderAttachedGlove builds the geometry in the arm's local
 * space from tapered prisms and boxes. These break down into quads that write coloured vertices to
 * the shell render type.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverCombatActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Claw attachment positioned by the player model's arms, so every segment
 * follows the arm's pose and swing.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBearClawLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Maps an entity id to the game tick at which its claws stop showing. Entries are dropped only
     * by update(id, false) or by logout, so a stale deadline simply fails the time check.
     */
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();
    /**
     * Fixed colour for every glove vertex; only the alpha varies from part to part.
     */
    private static final int SHELL_RED = 255;
    private static final int SHELL_GREEN = 215;
    private static final int SHELL_BLUE = 150;

    /**
     * Sets or clears the deadline for one entity. Turning it on at game time 1000 stores 1040, so
     * the claws stay visible for 40 ticks unless another call refreshes them. With no client level
     * loaded, even on=true removes the entry.
     */
    public static void update(int id, boolean on) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && on) {
            ACTIVE.put(id, level.getGameTime() + 40L);
        } else {
            ACTIVE.remove(id);
        }
    }

    /**
     * True only while the main hand is empty and the stored deadline is still ahead of the
     * player's level time. An unknown id defaults to 0 and so counts as inactive.
     */
    private static boolean active(AbstractClientPlayer player) {
        return player.getMainHandItem().isEmpty()
                && ACTIVE.getOrDefault(player.getId(), 0L) > player.level().getGameTime();
    }

    /**
     * Intercepts the local player's main-hand use key while the claws are active; sneaking, an
     * off-hand use or any non-use key falls through to normal handling.
     */
    @SubscribeEvent
    public static void useClaw(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND || !active(player)
                || player.isShiftKeyDown()) {
            return;
        }
        // Using the main hand while the claws are active sends the claw action to the server.
        int action = 7;
        // Only the action code carries meaning here; the remaining payload fields are sent as
        // zero.
        PacketDistributor.sendToServer(new CloverCombatActionPayload(action, 0, 0.0F, 0.0F));
        // Cancelling stops the normal item use, while the hand swing still plays so the strike is
        // visible.
        event.setCanceled(true);
        event.setSwingHand(true);
    }

    /**
     * Clears every deadline so ids from the old session cannot light claws on entities in the next
     * one.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }

    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Adds one claw layer to the renderer of each player skin model, skipping any skin that
         * has no renderer.
         */
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) {
                    renderer.addLayer(new CloverBearClawLayer(renderer));
                }
            }
        }
    }

    public CloverBearClawLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    /**
     * Draws both gloves in third person using the arm poses already set for this frame. The left
     * glove's clock runs 3.1 ticks ahead so the two pulses are out of step, and side values of -1
     * and 1 mirror the thumb and the leaning segment between the arms.
     */
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn during the shader shadow pass or for invisible players.
        if (CloverShaderCompatibility.shadowPass() || player.isInvisible() || !active(player)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        renderAttachedGlove(poseStack, buffer, model.rightArm, -1, player.tickCount + partialTick);
        renderAttachedGlove(poseStack, buffer, model.leftArm, 1, player.tickCount + partialTick + 3.1F);
    }

    /** Renders the glove on the first-person arm. */
    @SubscribeEvent
    public static void renderFirstPersonArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (player == null || CloverShaderCompatibility.shadowPass() || player.isInvisible() || !active(player)) {
            return;
        }
        EntityRenderer<? super AbstractClientPlayer> renderer = Minecraft.getInstance()
                .getEntityRenderDispatcher()
                .getRenderer(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }
        // The renderer's shared model is reset and re-posed with zero motion before the arm is
        // read, so attack, crouch or swim state left from a third-person frame does not bend the
        // first-person glove.
        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ModelPart arm = event.getArm() == HumanoidArm.RIGHT
                ? model.rightArm : model.leftArm;
        // Pitch is forced to zero so that the glove's local frame follows the unrotated arm in
        // this view.
        arm.xRot = 0.0F;
        float side = event.getArm() == HumanoidArm.RIGHT ? -1 : 1;
        // Time is built from tickCount plus the game timer's partial tick, the same way render()
        // combines its values.
        renderAttachedGlove(event.getPoseStack(), event.getMultiBufferSource(), arm, side,
                player.tickCount + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
    }

    /**
     * Pushes a pose, moves into the arm's space and enlarges it, then emits stacked prisms along
     * the arm, a box with a ridge, four two-segment fingers and a thumb. It pops the pose at the
     * end so the caller's stack is unchanged. Alpha breathes with time: pulse spans 0.92 to 1.0,
     * so shellAlpha runs from 213 to 232.
     */
    public static void renderAttachedGlove(PoseStack poseStack, MultiBufferSource buffer, ModelPart arm,
                                    float side, float time) {
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        // Scaling after the arm transform widens the glove around the arm by 1.55 and stretches it
        // by 1.22 along the arm's length.
        poseStack.scale(1.55F, 1.22F, 1.55F);

        var matrix = poseStack.last().pose();
        VertexConsumer shell = buffer.getBuffer(CloverBeastArmorMaterial.shell());
        float pulse = 0.96F + (float) Math.sin(time * 0.34F) * 0.04F;
        int shellAlpha = Math.round(232 * pulse);

        // Geometry is in the arm's local space, so it follows the arm's pose.
        orientedPrism(shell, matrix, new Vec3(0, 0.02, 0), new Vec3(0, 0.31, -0.005),
                0.145F, 0.158F, shellAlpha, 5);
        orientedPrism(shell, matrix, new Vec3(0, 0.27, -0.005), new Vec3(0, 0.54, -0.025),
                0.158F, 0.178F, shellAlpha, 5);
        // This segment's x scales by side, so its lean mirrors between the arms; its alpha is kept
        // at most 255.
        orientedPrism(shell, matrix, new Vec3(side * 0.01, 0.43, 0.01), new Vec3(side * 0.045, 0.63, -0.045),
                0.105F, 0.145F, Math.min(255, shellAlpha + 10), 5);
        box(shell, matrix, -0.20F, 0.49F, -0.17F, 0.20F, 0.72F, 0.16F, 244, 5);
        orientedPrism(shell, matrix, new Vec3(-0.135, 0.54, 0.165), new Vec3(0.135, 0.64, 0.18),
                0.052F, 0.072F, 238, 5);

        float[] fingerX = {-0.145F, -0.048F, 0.048F, 0.145F};
        float[] fingerReach = {0.220F, 0.285F, 0.290F, 0.230F};
        float[] fingerDrop = {0.100F, 0.125F, 0.135F, 0.110F};
        // The fingers fan outward: spread is -0.012, -0.004, 0.004 and 0.012 for indices 0 to 3,
        // and the outer knuckles sit 0.009 higher against the inner ones' 0.003. Each joint takes
        // 40% of the finger's drop and 42% of its reach, and each tip takes all of both; for index
        // 1 the joint z is -0.2397 and the tip z is -0.405.
        for (int index = 0; index < fingerX.length; index++) {
            float x = fingerX[index];
            float spread = (index - 1.5F) * 0.008F;
            Vec3 knuckle = new Vec3(x, 0.665 + Math.abs(index - 1.5) * 0.006, -0.105);
            Vec3 joint = new Vec3(x + spread, 0.720 + fingerDrop[index] * 0.4,
                    -0.120 - fingerReach[index] * 0.42);
            Vec3 tip = new Vec3(x + spread * 1.35F, 0.720 + fingerDrop[index],
                    -0.120 - fingerReach[index]);
            orientedPrism(shell, matrix, knuckle, joint, 0.064F, 0.052F, 248, 5);
            // A tip radius of 0.009 narrows each outer segment almost to a point, forming the
            // claw.
            orientedPrism(shell, matrix, joint, tip, 0.052F, 0.009F, 242, 5);
            box(shell, matrix, x - 0.047F, 0.625F, -0.165F, x + 0.047F, 0.700F, -0.075F,
                    250, 5);
        }

        // The thumb's x scales by side, which places it on the opposite edge for each arm.
        Vec3 thumbRoot = new Vec3(side * 0.170, 0.560, -0.015);
        Vec3 thumbJoint = new Vec3(side * 0.255, 0.660, -0.095);
        Vec3 thumbTip = new Vec3(side * 0.225, 0.780, -0.180);
        orientedPrism(shell, matrix, thumbRoot, thumbJoint, 0.067F, 0.047F, 247, 5);
        orientedPrism(shell, matrix, thumbJoint, thumbTip, 0.047F, 0.008F, 240, 5);
        poseStack.popPose();
    }

    /**
     * Emits the six faces of an axis-aligned box as quads in the current arm space.
     */
    private static void box(VertexConsumer vertices, Matrix4f matrix,
                            float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                            int alpha, int mode) {
        quad(vertices, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ,
                alpha, mode);
        quad(vertices, matrix, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ,
                alpha, mode);
        quad(vertices, matrix, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ,
                alpha, mode);
        quad(vertices, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ,
                alpha, mode);
        quad(vertices, matrix, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ,
                alpha, mode);
        quad(vertices, matrix, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ,
                alpha, mode);
    }

    /**
     * Builds a four-sided prism between two points, with caps at both ends. Its square
     * cross-section changes linearly from baseRadius at the start to tipRadius at the end. Points
     * closer than 1e-4 apart draw nothing, because the axis cannot be normalised.
     */
    public static void orientedPrism(VertexConsumer vertices, Matrix4f matrix, Vec3 start, Vec3 end,
                               float baseRadius, float tipRadius, int alpha, int mode) {
        Vec3 axis = end.subtract(start);
        if (axis.lengthSqr() < 1.0e-8) {
            return;
        }
        axis = axis.normalize();
        // The helper vector must not be nearly parallel to the axis, or the cross product would
        // vanish. Once |axis.y| reaches 0.88, the x axis is used in place of y.
        Vec3 reference = Math.abs(axis.y) < 0.88 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // right and up are unit vectors perpendicular to the axis and to each other, and they give
        // the directions to the prism's corners.
        Vec3 right = axis.cross(reference).normalize();
        Vec3 up = right.cross(axis).normalize();
        Vec3 startRight = right.scale(baseRadius);
        Vec3 startUp = up.scale(baseRadius);
        Vec3 endRight = right.scale(tipRadius);
        Vec3 endUp = up.scale(tipRadius);

        Vec3 s0 = start.add(startRight).add(startUp);
        Vec3 s1 = start.subtract(startRight).add(startUp);
        Vec3 s2 = start.subtract(startRight).subtract(startUp);
        Vec3 s3 = start.add(startRight).subtract(startUp);
        Vec3 e0 = end.add(endRight).add(endUp);
        Vec3 e1 = end.subtract(endRight).add(endUp);
        Vec3 e2 = end.subtract(endRight).subtract(endUp);
        Vec3 e3 = end.add(endRight).subtract(endUp);

        // The first four quads join matching start and end corners; the last two close the start
        // and end caps.
        quad(vertices, matrix, s0, s1, e1, e0, alpha, mode);
        quad(vertices, matrix, s1, s2, e2, e1, alpha, mode);
        quad(vertices, matrix, s2, s3, e3, e2, alpha, mode);
        quad(vertices, matrix, s3, s0, e0, e3, alpha, mode);
        quad(vertices, matrix, s3, s2, s1, s0, alpha, mode);
        quad(vertices, matrix, e0, e1, e2, e3, alpha, mode);
    }

    private static void taperedPrism(VertexConsumer vertices, Matrix4f matrix,
                                     float startX, float startY, float startZ,
                                     float endX, float endY, float endZ, float baseRadius,
                                     float tipRadius, int alpha, int mode) {
        float bs = baseRadius;
        float ts = tipRadius;
        // Four side faces with independent base and tip widths, plus the base face.
        quad(vertices, matrix, startX - bs, startY, startZ - bs, startX + bs, startY, startZ - bs,
                endX + ts, endY, endZ - ts, endX - ts, endY, endZ - ts, alpha, mode);
        quad(vertices, matrix, startX + bs, startY, startZ - bs, startX + bs, startY, startZ + bs,
                endX + ts, endY, endZ + ts, endX + ts, endY, endZ - ts, alpha, mode);
        quad(vertices, matrix, startX + bs, startY, startZ + bs, startX - bs, startY, startZ + bs,
                endX - ts, endY, endZ + ts, endX + ts, endY, endZ + ts, alpha, mode);
        quad(vertices, matrix, startX - bs, startY, startZ + bs, startX - bs, startY, startZ - bs,
                endX - ts, endY, endZ - ts, endX - ts, endY, endZ + ts, alpha, mode);
        quad(vertices, matrix, startX - bs, startY, startZ + bs, startX + bs, startY, startZ + bs,
                startX + bs, startY, startZ - bs, startX - bs, startY, startZ - bs, alpha, mode);
    }

    /**
     * Narrows the double coordinates to floats for the float overload.
     */
    private static void quad(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int alpha, int mode) {
        quad(vertices, matrix,
                (float) a.x, (float) a.y, (float) a.z,
                (float) b.x, (float) b.y, (float) b.z,
                (float) c.x, (float) c.y, (float) c.z,
                (float) d.x, (float) d.y, (float) d.z,
                alpha, mode);
    }

    /**
     * Every alpha is scaled by 0.58 here, so a part asking for 232 ends at 135. The UVs run from
     * offset to offset+1 across and from 0 to 1 down; with mode 5 that gives u 10 to 11.
     */
    private static void quad(VertexConsumer vertices, Matrix4f matrix,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int alpha, int mode) {
        alpha = Math.round(alpha * 0.58F);
        float offset = mode * 2.0F;
        addVertex(vertices, matrix, new Vec3(ax, ay, az), offset, 0, SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
        addVertex(vertices, matrix, new Vec3(bx, by, bz), offset + 1, 0,
                SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
        addVertex(vertices, matrix, new Vec3(cx, cy, cz), offset + 1, 1,
                SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
        addVertex(vertices, matrix, new Vec3(dx, dy, dz), offset, 1, SHELL_RED, SHELL_GREEN, SHELL_BLUE, alpha);
    }

    /**
     * With a shader pack active, u is folded into the range 0 to 1: u 10 gives (0 + 1) * 0.5 = 0.5
     * and u 11 gives (1 + 1) * 0.5 = 1.0. Overlay, light and normal are written only in that case,
     * since the entity translucent format used then expects them.
     */
    private static void addVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point,
                                  float u, float v, int red, int green, int blue, int alpha) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha)
                .setUv(CloverShaderCompatibility.shaderPack() ? (u % 2 + (u >= 4 ? 1 : 0)) * 0.5F : u, v);
        if (CloverShaderCompatibility.shaderPack()) {
            vertices.setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(0, 1, 0);
        }
    }
}
