/*
 * Draws No1CarlEntity with its model and adds a translucent spherical shield drawn after all
 * entities. setupAnim resets the parts each frame, adds walk and head look, braces LeftArm while
 * shieldUp, and lifts RightArm during the first 27 ticks of volleyAge. renderShields runs at the
 * AFTER_ENTITIES stage, collects every visible shielded entity into one
 * BarrierRenderer.TRANSLUCENT_SHELL buffer and ends that batch once. drawShield scales a cached
 * unit-sphere grid to radius 3.6, leaves a hole facing the aim while the port is open, and
 * highlights a ring around it early in a volley. shouldRender keeps the mob drawn while a box
 * large enough for its shield is in view.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.BarrierRenderer;
import net.ixnetix.client.model.Modelcorpse_one_carl;
import net.ixnetix.entity.No1CarlEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public class No1CarlRenderer extends MobRenderer<No1CarlEntity, Modelcorpse_one_carl<No1CarlEntity>> {
    private static final ResourceLocation BODY = ResourceLocation.parse("ixnetix:textures/entities/corpse_one_carl.png");
    private static final int ROWS = 20;
    private static final int SIDES = 40;
    /**
     * The array is one larger in each dimension, so the last column repeats the first and row + 1
     * / side + 1 never go out of bounds.
     */
    private static final Vec3[][] SHELL = new Vec3[ROWS + 1][SIDES + 1];

    static {
        // Unit-sphere grid, cached in local shield space.
        for (int row = 0; row <= ROWS; row++) {
            // y is the polar angle, from 0 to π. Row 0 is the top pole, since cos 0 = 1.
            double y = Math.PI * row / ROWS;
            for (int side = 0; side <= SIDES; side++) {
                // x is the azimuth, from 0 to 2π, so side 40 lands on the same point as side 0.
                double x = Math.TAU * side / SIDES;
                SHELL[row][side] = new Vec3(Math.sin(y) * Math.cos(x), Math.cos(y), Math.sin(y) * Math.sin(x));
            }
        }
    }

    public No1CarlRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelcorpse_one_carl<>(context.bakeLayer(Modelcorpse_one_carl.LAYER_LOCATION)) {
            @Override
            public void setupAnim(No1CarlEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
                Head.resetPose(); RightArm.resetPose(); LeftArm.resetPose();
                RightLeg.resetPose(); LeftLeg.resetPose();
                Head.yRot += (float) Math.toRadians(netHeadYaw);
                Head.xRot += (float) Math.toRadians(headPitch);
                float walk = (float) Math.cos(limbSwing * 0.67) * limbSwingAmount;
                RightLeg.xRot += walk; LeftLeg.xRot -= walk;
                RightArm.xRot -= walk * 0.35F; LeftArm.xRot += walk * 0.35F;
                // volleyAge plus the partial-tick fraction.
                float age = entity.volleyAge() + ageInTicks - entity.tickCount;

                // A raised shield braces with LeftArm; a volley lifts RightArm.
                Body.resetPose();
                // The shield pose is all or nothing, with no easing between states.
                float shieldPose = entity.shieldUp() ? 1.0F : 0.0F;
                LeftArm.xRot -= shieldPose * 0.66F;
                LeftArm.zRot -= shieldPose * 0.25F;
                Body.xRot += shieldPose * 0.09F + 0.03F * (float) Math.sin(ageInTicks * 0.13);
                if (age < 27.0F) {
                    // Rises over the first 8 ticks and falls between ticks 20 and 27. For example,
                    // age 4 gives 0.5 and age 23.5 gives 0.5.
                    float aim = Math.clamp(Math.min(age / 8.0F, (27.0F - age) / 7.0F), 0.0F, 1.0F);
                    RightArm.xRot -= aim * 1.42F;
                }
            }
        }, 0.45F);
    }

    @Override public ResourceLocation getTextureLocation(No1CarlEntity entity) { return BODY; }

    @Override public boolean shouldRender(No1CarlEntity entity, Frustum camera, double x, double y, double z) {
        // && binds tighter than ||, so this reads as super OR (shield up AND in range AND the
        // 3.6-inflated box is visible).
        return super.shouldRender(entity, camera, x, y, z) || entity.shieldUp()
                && entity.shouldRenderAtSqrDistance(entity.distanceToSqr(x, y, z))
                && camera.isVisible(entity.getBoundingBox().inflate(3.6));
    }

    @SubscribeEvent public static void renderShields(RenderLevelStageEvent event) {
        // The event fires for several stages; the shield is drawn only once per frame, after
        // entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        VertexConsumer vertices = null;
        for (Entity found : minecraft.level.entitiesForRendering()) {
            if (!(found instanceof No1CarlEntity carl) || !carl.shieldUp()
                    || !carl.shouldRenderAtSqrDistance(carl.distanceToSqr(camera))
                    || !event.getFrustum().isVisible(carl.getBoundingBox().inflate(3.6))) continue;
            // The buffer is fetched lazily, so no batch is opened or ended in frames with no
            // visible shield.
            if (vertices == null) vertices = buffer.getBuffer(BarrierRenderer.TRANSLUCENT_SHELL);
            // The shield is centred at half the bounding-box height. Subtracting the camera
            // position gives the camera-relative coordinates used with the event's pose stack.
            Vec3 origin = carl.getPosition(partialTick).add(0, carl.getBbHeight() * 0.5, 0).subtract(camera);
            drawShield(carl, pose, vertices, origin);
        }
        // One flush after the loop draws every shield queued this frame.
        if (vertices != null) buffer.endBatch(BarrierRenderer.TRANSLUCENT_SHELL);
    }

    private static void drawShield(No1CarlEntity carl, PoseStack pose, VertexConsumer vertices, Vec3 center) {
        // center is camera-relative, so the camera sits at -center as seen from the shield.
        Vec3 viewer = center.scale(-1.0);
        Vec3 aim = carl.aim(); int age = carl.volleyAge(); boolean open = carl.portOpen();
        double radius = 3.6;
        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        // Scaling the unit grid to radius 3.6 matches the 3.6 inflate used when culling.
        pose.scale((float) radius, (float) radius, (float) radius);
        Matrix4f matrix = pose.last().pose();
        for (int row = 0; row < ROWS; row++) {
            for (int side = 0; side < SIDES; side++) {
                Vec3 a = SHELL[row][side];
                Vec3 b = SHELL[row + 1][side];
                Vec3 c = SHELL[row + 1][side + 1];
                Vec3 d = SHELL[row][side + 1];
                // a + c points through the middle of the cell's diagonal, which serves as the face
                // normal.
                Vec3 normal = a.add(c).normalize();
                double towardPort = normal.dot(aim);
                if (open && towardPort > 0.93) continue; // open port facing the aim
                // The vector from the face (normal × radius) to the viewer is nearly perpendicular
                // to the normal at the silhouette, so rim approaches 1 there. alpha therefore runs
                // from 16 face-on to 93 at the edge.
                double rim = 1.0 - Math.abs(normal.dot(viewer.subtract(normal.scale(radius)).normalize()));
                int alpha = (int) (16.0 + 77.0 * rim * rim);
                int colour = 0x9786E6;
                // This colours a ring band during the first 20 volley ticks. With the port open,
                // faces above 0.93 are already skipped, so only 0.88–0.93 shows, at alpha 160;
                // closed, alpha climbs from 62 to 138 by age 19.
                if (age < 20 && towardPort > 0.88 && towardPort < 0.964) {
                    alpha = open ? 160 : 62 + age * 4;
                    colour = 0xE7C7FF;
                }
                vertex(vertices, matrix, a, colour, alpha); vertex(vertices, matrix, b, colour, alpha);
                vertex(vertices, matrix, c, colour, alpha); vertex(vertices, matrix, d, colour, alpha);
            }
        }
        // popPose restores the stack for the next entity and for the rest of the stage.
        pose.popPose();
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, int color, int alpha) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(color >> 16, color >> 8 & 255, color & 255, alpha);
    }
}
