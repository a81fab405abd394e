/*
 * Draws glowing cheetah-style boots on a player's legs while a per-player charge flag is fresh.
 * update records, per entity id, the game tick at which the effect lapses, 40 ticks after the
 * latest activation. render compares that tick with the player's level time each frame and, while
 * it is live, builds both boots from flat prisms and boxes in each leg's model space. The map is
 * static and shared by every layer instance, so one update serves all skin renderers; a client
 * logout clears it. All geometry goes through one buffer with a fixed tint, full brightness and an
 * upward normal.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCheetahChargeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Entity id mapped to the game tick after which the charge no longer draws; an absent id reads
     * as 0 and so counts as inactive.
     */
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();
    private static final int RED = 255, GREEN = 215, BLUE = 150;

    /**
     * Each active call pushes the expiry to 40 ticks past the current game time, so the effect
     * lasts only while activations keep arriving; a call at tick 1000 keeps it drawing through
     * tick 1039. With no client level there is no clock to measure against, so the entry is
     * dropped instead.
     */
    public static void update(final int playerId, final boolean active) {
        final ClientLevel world = Minecraft.getInstance().level;

        if (world == null || !active) {
            ACTIVE.remove(playerId);
        } else {
            ACTIVE.put(playerId, world.getGameTime() + 40L);
        }
    }

    private static boolean active(final AbstractClientPlayer player) {
        // The comparison is strict, so the boots stop drawing at exactly the stored tick.
        return ACTIVE.getOrDefault(player.getId(), 0L) > player.level().getGameTime();
    }

    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void layers(final EntityRenderersEvent.AddLayers event) {
            // One layer is added per player model variant so that every skin draws the boots; a
            // missing renderer is skipped.
            for (final PlayerSkin.Model skin : event.getSkins()) {
                final PlayerRenderer renderer = event.getSkin(skin);

                if (renderer != null) {
                    renderer.addLayer(new CloverCheetahChargeLayer(renderer));
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids only mean something within one connection, so all entries are discarded on
        // logout.
        ACTIVE.clear();
    }

    public CloverCheetahChargeLayer(final PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(final PoseStack pose, final MultiBufferSource buffer, final int light,
                       final AbstractClientPlayer player, final float limbSwing, final float swingAmount,
                       final float partialTick, final float ageInTicks, final float yaw, final float pitch) {
        // Nothing is drawn during a shader shadow pass as reported by CloverShaderCompatibility,
        // for invisible players, or once the charge has lapsed.
        if (CloverShaderCompatibility.shadowPass() || player.isInvisible() || !active(player)) {
            return;
        }

        final PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Adding the partial tick keeps the pulse smooth between ticks.
        final float time = player.tickCount + partialTick;

        renderBoot(pose, buffer, model.rightLeg, -1.0F, time);
        // The left boot's time is offset by 2.7 ticks so the two boots pulse out of phase.
        renderBoot(pose, buffer, model.leftLeg, 1.0F, time + 2.7F);
    }

    public static void renderBoot(final PoseStack pose, final MultiBufferSource buffer,
                                  final ModelPart leg, final float side,
                                  final float time) {
        // The pose is pushed so the leg transform applies only to this boot; popPose at the end
        // undoes it.
        pose.pushPose();
        // Moving into the leg part's space makes the boot follow the leg's current pose.
        leg.translateAndRotate(pose);

        final Matrix4f matrix = pose.last().pose();
        final VertexConsumer shell = buffer.getBuffer(CloverBeastArmorMaterial.cheetah());
        // pulse swings between 0.90 and 1.00, so alpha ranges from 211 to 235; at sin 0, pulse is
        // 0.95 and alpha is round(223.25) = 223. Only the shin plates use this alpha, while the
        // hoof and claws keep fixed ones.
        final float pulse = 0.95F + MthCompat.sin(time * 0.29F) * 0.05F;
        final int alpha = Math.round(235.0F * pulse);

        // Two tapered shin plates, a two-box hoof, then three two-segment claws.
        orientedPrism(shell, matrix, new Vec3(0.0D, 0.08D, 0.0D), new Vec3(0.0D, 0.48D, -0.018D),
                0.148F, 0.178F, alpha, 0);
        orientedPrism(shell, matrix, new Vec3(0.0D, 0.42D, -0.020D), new Vec3(0.0D, 0.67D, -0.100D),
                0.175F, 0.205F, alpha, 0);
        box(shell, matrix, -0.205F, 0.530F, -0.340F, 0.205F, 0.755F, 0.190F, 244, 0);
        box(shell, matrix, -0.220F, 0.690F, -0.390F, 0.220F, 0.765F, 0.210F, 250, 0);

        // claw values -1, 0 and 1 place three claws at x -0.112, 0 and 0.112, and the joint and
        // tip shift outward by claw*0.012 and claw*0.022 so the outer claws splay. Each claw is a
        // thick root segment that tapers to a near-point tip of radius 0.008, drawn with texture
        // mode 1.
        for (int claw = -1; claw <= 1; ++claw) {
            final float x = claw * 0.112F;
            final Vec3 root = new Vec3(x, 0.610D, -0.280D);
            final Vec3 joint = new Vec3(x + claw * 0.012D, 0.660D, -0.430D);
            final Vec3 tip = new Vec3(x + claw * 0.022D, 0.620D, -0.460D);
            orientedPrism(shell, matrix, root, joint, 0.074F, 0.048F, 248, 1);
            orientedPrism(shell, matrix, joint, tip, 0.048F, 0.008F, 242, 1);
        }

        pose.popPose();
    }

    private static void renderDiamond(final VertexConsumer vertices, final Matrix4f matrix, final float x,
                                      final float y, final float z, final float radius, final int alpha) {
        addVertex(vertices, matrix, new Vec3(x, y - radius, z), 4.0F, 0.0F, alpha);
        addVertex(vertices, matrix, new Vec3(x + radius, y, z), 5.0F, 0.0F, alpha);
        addVertex(vertices, matrix, new Vec3(x, y + radius, z), 5.0F, 1.0F, alpha);
        addVertex(vertices, matrix, new Vec3(x - radius, y, z), 4.0F, 1.0F, alpha);
    }

    /**
     * Six axis-aligned faces are drawn: the minZ and maxZ faces, then minX, maxX, bottom and top,
     * each with its corners listed in order around the face.
     */
    private static void box(final VertexConsumer vertices, final Matrix4f matrix, final float minX,
                            final float minY, final float minZ, final float maxX, final float maxY,
                            final float maxZ, final int alpha, final int textureMode) {
        quad(vertices, matrix, new Vec3(minX, minY, minZ), new Vec3(maxX, minY, minZ), new Vec3(maxX, maxY, minZ),
                new Vec3(minX, maxY, minZ), alpha, textureMode);
        quad(vertices, matrix, new Vec3(maxX, minY, maxZ), new Vec3(minX, minY, maxZ), new Vec3(minX, maxY, maxZ),
                new Vec3(maxX, maxY, maxZ), alpha, textureMode);
        quad(vertices, matrix, new Vec3(minX, minY, maxZ), new Vec3(minX, minY, minZ), new Vec3(minX, maxY, minZ),
                new Vec3(minX, maxY, maxZ), alpha, textureMode);
        quad(vertices, matrix, new Vec3(maxX, minY, minZ), new Vec3(maxX, minY, maxZ), new Vec3(maxX, maxY, maxZ),
                new Vec3(maxX, maxY, minZ), alpha, textureMode);
        quad(vertices, matrix, new Vec3(minX, minY, maxZ), new Vec3(maxX, minY, maxZ), new Vec3(maxX, minY, minZ),
                new Vec3(minX, minY, minZ), alpha, textureMode);
        quad(vertices, matrix, new Vec3(minX, maxY, minZ), new Vec3(maxX, maxY, minZ), new Vec3(maxX, maxY, maxZ),
                new Vec3(minX, maxY, maxZ), alpha, textureMode);
    }

    /**
     * Builds a square-section frustum from start to end whose half-width goes from baseRadius to
     * tipRadius, made of four side quads plus a cap at each end. Segments shorter than 1e-4 are
     * skipped because their direction cannot be normalized.
     */
    private static void orientedPrism(final VertexConsumer vertices, final Matrix4f matrix,
                                      final Vec3 start, final Vec3 end, final float baseRadius,
                                      final float tipRadius, final int alpha, final int colorMode) {
        Vec3 axis = end.subtract(start);

        if (axis.lengthSqr() < 1.0E-8D) {
            return;
        }

        axis = axis.normalize();

        // The reference must not be parallel to the axis or the cross product collapses, so a
        // mostly vertical axis (|y| of at least 0.88, as for the shin plates) switches to world X.
        final Vec3 reference = Math.abs(axis.y) < 0.88D ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        final Vec3 right = axis.cross(reference).normalize();
        // right and up are unit vectors perpendicular to the axis and to each other, forming the
        // cross-section frame.
        final Vec3 up = right.cross(axis).normalize();

        final Vec3 startRight = right.scale(baseRadius);
        final Vec3 startUp = up.scale(baseRadius);
        final Vec3 endRight = right.scale(tipRadius);
        final Vec3 endUp = up.scale(tipRadius);

        // The corners s0..s3 and e0..e3 go around the square in the same order, so each side quad
        // joins an edge at the start to the matching edge at the end.
        final Vec3 s0 = start.add(startRight).add(startUp);
        final Vec3 s1 = start.subtract(startRight).add(startUp);
        final Vec3 s2 = start.subtract(startRight).subtract(startUp);
        final Vec3 s3 = start.add(startRight).subtract(startUp);
        final Vec3 e0 = end.add(endRight).add(endUp);
        final Vec3 e1 = end.subtract(endRight).add(endUp);
        final Vec3 e2 = end.subtract(endRight).subtract(endUp);
        final Vec3 e3 = end.add(endRight).subtract(endUp);

        quad(vertices, matrix, s0, s1, e1, e0, alpha, colorMode);
        quad(vertices, matrix, s1, s2, e2, e1, alpha, colorMode);
        quad(vertices, matrix, s2, s3, e3, e2, alpha, colorMode);
        quad(vertices, matrix, s3, s0, e0, e3, alpha, colorMode);
        quad(vertices, matrix, s3, s2, s1, s0, alpha, colorMode);
        quad(vertices, matrix, e0, e1, e2, e3, alpha, colorMode);
    }

    private static void quad(final VertexConsumer vertices, final Matrix4f matrix, final Vec3 a, final Vec3 b,
                             final Vec3 c, final Vec3 d, final int alpha, final int textureMode) {
        // textureMode 0 gives u values 0..1 and mode 1 gives 2..3; addVertex maps these to the
        // left or right half of the texture.
        final float u0 = textureMode * 2.0F;
        addVertex(vertices, matrix, a, u0, 0.0F, alpha);
        addVertex(vertices, matrix, b, u0 + 1.0F, 0.0F, alpha);
        addVertex(vertices, matrix, c, u0 + 1.0F, 1.0F, alpha);
        addVertex(vertices, matrix, d, u0, 1.0F, alpha);
    }

    private static void addVertex(final VertexConsumer vertices, final Matrix4f matrix, final Vec3 point,
                                  final float u, final float v, final int alpha) {
        // The u remap sends u=0 to 0.008, u=1 to 0.492, u=2 to 0.508 and u=3 to 0.992, so each
        // half is inset by 0.008 from its edges and never samples across the seam.
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(RED, GREEN, BLUE, alpha)
                .setUv(((u >= 2.0F ? 1 : 0) + 0.016F + (u % 2.0F) * 0.968F) * 0.5F, v);
        // A fixed up normal and full-bright light make every face equally lit whatever its
        // orientation.
        vertices.setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    private static final class MthCompat {
        /**
         * A float wrapper over Math.sin, used for the pulse.
         */
        private static float sin(final float value) {
            return (float) Math.sin(value);
        }
    }
}
