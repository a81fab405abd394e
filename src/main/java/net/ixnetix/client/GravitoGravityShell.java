/*
 * A unit-sphere grid is computed once. After translucent blocks each frame, if synced state names
 * a nearby overworld gravity center within reach, the grid is scaled to radius 224 around it. Each
 * vertex's alpha comes from a rim term based on the camera position and a moving band pattern.
 * Vertices go into the debug structure quad buffer, which is flushed immediately.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.network.CloverKingdomPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Draws a translucent sphere around the nearby overworld gravity center. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class GravitoGravityShell {
    private static final int RINGS = 24;
    private static final int SIDES = 64;
    /**
     * Rows run from the south pole (j = 0) to the north pole (j = RINGS); row j and j + 1 bound
     * one latitude band.
     */
    private static final Vec3[][] mesh = new Vec3[RINGS + 1][SIDES];
    static {
        for (int j = 0; j <= RINGS; j++) {
            double lat = Math.PI * ((j / (double) RINGS) - 0.5);
            for (int i = 0; i < SIDES; i++) {
                double lon = Math.PI * 2.0 * i / SIDES;
                mesh[j][i] = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        CloverKingdomPayload state = CloverKingdomClientState.state();
        if (mc.level == null || mc.level.dimension() != Level.OVERWORLD || state == null ||
            !state.overworld() || state.nearbyGravityCenter() == null) return;
        Vec3 offset = Vec3.atCenterOf(state.nearbyGravityCenter()).subtract(event.getCamera().getPosition());
        double radius = 224.0;
        // Skips when the sphere is farther than render distance plus 16 blocks beyond its surface;
        // render distance 12 chunks gives a limit of 224 + 192 + 16 = 432.
        if (offset.length() > radius + mc.options.getEffectiveRenderDistance() * 16 + 16.0) return;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        pose.scale((float) radius, (float) radius, (float) radius);
        Matrix4f matrix = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.debugStructureQuads();
        VertexConsumer out = buffers.getBuffer(type);
        // The camera position expressed in the sphere's unit coordinates.
        Vec3 camera = offset.scale(-1.0 / radius);
        double time = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (int j = 0; j < RINGS; j++) for (int i = 0; i < SIDES; i++) {
            // The last column wraps back to column 0 to close the band.
            int next = (i + 1) % SIDES;
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 are (j, i), (j, next), (j + 1, next), (j + 1, i), one quad in
                // winding order.
                Vec3 n = mesh[j + (corner >= 2 ? 1 : 0)][corner == 1 || corner == 2 ? next : i];
                // Ratio of |n·camera − 1| to the camera-vertex distance; the 0.0001 floor avoids
                // dividing by zero when the camera sits on a vertex. With the camera at the centre
                // it is 1, so rim is 0.
                double incidence = Math.abs(n.dot(camera) - 1.0) / Math.sqrt(Math.max(0.0001, n.distanceToSqr(camera)));
                double rim = Math.pow(1.0 - Math.min(1.0, incidence), 3.0);
                // The 12th power narrows the cosine into thin bands along latitude that drift with
                // time at 0.023 rad per tick.
                double ripple = Math.pow(0.5 + 0.5 * Math.cos(n.y * 24.0 - time * 0.023), 12.0);
                // Alpha stays between 6 and 38 out of 255, keeping the shell faint.
                int alpha = (int) (6 + 26 * rim + 6 * ripple);
                out.addVertex(matrix, (float) n.x, (float) n.y, (float) n.z).setColor(166, 129, 244, alpha);
            }
        }
        // Flushes this type now so the shell draws at this stage.
        buffers.endBatch(type);
        pose.popPose();
    }
}
