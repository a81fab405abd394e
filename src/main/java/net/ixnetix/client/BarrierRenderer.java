/*
 * Draws a barrier block entity on the client as a translucent latitude/longitude sphere of its
 * radius, centred above the block. Crack strips are laid over the sphere once the stored energy
 * drops far enough. A static mod-bus subscriber registers the renderer for the barrier block
 * entity type. The shell and the cracks both go into one custom quad render type, and the pose
 * stack is pushed and popped around each draw.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.ixnetix.barrier.BarrierEntity;
import net.ixnetix.barrier.BarrierRegistry;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/** Translucent sphere around an active barrier, with cracks that appear as its energy drops. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BarrierRenderer implements BlockEntityRenderer<BarrierEntity> {
    /**
     * Uses position-colour vertices drawn as quads with translucent blending; culling is off so
     * the shell is seen from inside, and the write mask leaves depth unwritten so the translucent
     * shell does not hide what lies behind it.
     */
    public static final RenderType TRANSLUCENT_SHELL = RenderType.create("generator_barrier",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));
    /**
     * The context is not used; the renderer holds no state of its own.
     */
    public BarrierRenderer(BlockEntityRendererProvider.Context context) {}
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(BarrierRegistry.BLOCK_ENTITY.get(), BarrierRenderer::new);
    }
    /**
     * Together with the bounding box inflated by radius + 2 and the view distance of 160, this
     * keeps the sphere drawn while the block itself is off screen.
     */
    @Override public boolean shouldRenderOffScreen(BarrierEntity b) { return true; }
    @Override public int getViewDistance() { return 160; }
    @Override
    public AABB getRenderBoundingBox(BarrierEntity b) {
        return new AABB(b.getBlockPos()).inflate(b.radius + 2);
    }

    @Override
    public void render(BarrierEntity b, float partial, PoseStack pose, MultiBufferSource source, int light, int overlay) {
        if (!b.active) return;
        pose.pushPose();
        // Moves the origin to the block's horizontal centre, one block above its base.
        pose.translate(0.5D, 1.0D, 0.5D);
        VertexConsumer v = source.getBuffer(TRANSLUCENT_SHELL);
        Matrix4f m = pose.last().pose();
        // 48 longitude segments by 24 latitude rings gives 1152 quads of 4 vertices each.
        int x = 48, y = 24;
        // Game time plus the partial tick gives smooth motion between ticks, scaled to 0.035 per
        // tick for the pulse.
        double time = (b.getLevel().getGameTime() + partial) * 0.035D;
        for (int ring = 0; ring < y; ++ring) for (int segment = 0; segment < x; ++segment) {
            // This value is passed as alpha: every 6th segment and every 4th ring get 30 instead
            // of 13, drawing faint grid lines, and the sine adds a pulse of up to ±4 that travels
            // across the rings.
            int blue = (segment % 6 == 0 || ring % 4 == 0) ? 30 : 13;
            blue += (int) (4.0D * Math.sin(time + ring * 0.7D));
            int[][] points = {{ring, segment}, {ring + 1, segment}, {ring + 1, segment + 1}, {ring, segment + 1}};
            for (int[] point : points) {
                // Latitude runs from 0 at the top pole to PI at the bottom, so y = radius·cos(lat)
                // puts ring 0 on top.
                double lat = Math.PI * point[0] / y, lon = Math.PI * 2.0D * point[1] / x;
                v.addVertex(m, (float) (b.radius * Math.sin(lat) * Math.cos(lon)), (float) (b.radius * Math.cos(lat)),
                        (float) (b.radius * Math.sin(lat) * Math.sin(lon)))
                        .setColor(75, 205, 255, blue);
            }
        }
        // The drained fraction of a 100000 capacity; cracks appear only above 0.2, meaning energy
        // below 80000.
        double weakness = 1.0D - b.energy / 100000.0D;
        if (weakness > 0.2D) {
            // A fresh generator with a fixed seed each frame gives the same numbers every time, so
            // cracks stay in place; each crack uses 12 draws, so earlier cracks keep their shape
            // as more are added.
            Random r = new Random(7142L);
            // For example, energy 50000 gives 0.5 × 32 = 16 cracks, and energy 0 gives 32.
            int crackCount = (int) (weakness * 32.0D);
            for (int i = 0; i < crackCount; ++i) {
                // The start latitude is at least 0.2 rad from the top pole, and the longitude can
                // be anywhere around the sphere.
                double lat = 0.2D + r.nextDouble() * 2.741592653589793D, lon = r.nextDouble() * Math.PI * 2.0D;
                for (int n = 0; n < 5; ++n) {
                    // Each of the 5 steps moves 0.06–0.13 rad downward, clamped to stay 0.02 rad
                    // away from the poles, while the longitude wanders by up to ±0.11.
                    double nextLat = Math.clamp(lat + 0.06D + r.nextDouble() * 0.07D, 0.02D, Math.PI - 0.02D);
                    double nextLon = lon + (r.nextDouble() - 0.5D) * 0.22D, width = 0.0025D;
                    // The strip is 0.005 rad wide in longitude on each side of the path, so it is
                    // narrower near the poles.
                    double[][] quad = {{lat, lon - width}, {nextLat, nextLon - width}, {nextLat, nextLon + width}, {lat, lon + width}};
                    for (double[] point : quad) {
                        // Pushing the cracks 0.015 blocks out keeps them from sharing depth with
                        // the shell.
                        v.addVertex(m, (float) ((b.radius + 0.015D) * Math.sin(point[0]) * Math.cos(point[1])),
                                (float) ((b.radius + 0.015D) * Math.cos(point[0])),
                                (float) ((b.radius + 0.015D) * Math.sin(point[0]) * Math.sin(point[1])))
                                .setColor(190, 240, 255, 185);
                    }
                    lat = nextLat;
                    lon = nextLon;
                }
            }
        }
        pose.popPose();
    }
}
