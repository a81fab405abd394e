/*
 * Draws glowing overlays for the sealed statue block entity, all as coloured quads in one custom
 * render type. Sockets holding a MagicStoneItem each get three stacked diamonds in the stone's
 * colour. Once the entity reports an awakening start tick, crack paths spread over the statue
 * during 44 ticks and keep pulsing after. All geometry is drawn in block-local coordinates,
 * rotated about the block centre to match the block's horizontal facing.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.ixnetix.block.entity.SealedLemielBlockEntity;
import net.ixnetix.init.CloverStatueBlocks;
import net.ixnetix.item.MagicStoneItem;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SealedLemielRenderer implements BlockEntityRenderer<SealedLemielBlockEntity> {
    /**
     * Position-and-colour quads with lightning transparency, which blends additively, and
     * colour-only writes, so glows brighten what is behind them and do not block each other in
     * depth; culling is off so both faces show.
     */
    private static final RenderType LIGHT = RenderType.create("lemiel_seal_light", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 2048, false, true,
            RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader)).setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));
    /**
     * Socket depth in block units, 0.071875.
     */
    private static final double SOCKET_Z = 7.1875 / 100D;
    // Glowing crack paths across the statue, in block-local coordinates
    private static final Vec3[][] CRACKS = {
            {new Vec3(0.38, 0.39, 0.371), new Vec3(0.44, 0.57, 0.371), new Vec3(0.405, 0.73, 0.371), new Vec3(0.47, 0.87, 0.371)},
            {new Vec3(0.56, 0.68, 0.371), new Vec3(0.52, 0.83, 0.371), new Vec3(0.59, 0.97, 0.371), new Vec3(0.56, 1.07, 0.371)},
            {new Vec3(0.47, 0.95, 0.362), new Vec3(0.52, 1.12, 0.362), new Vec3(0.465, 1.29, 0.362), new Vec3(0.55, 1.45, 0.329), new Vec3(0.5, 1.63, 0.329)},
            {new Vec3(0.52, 1.12, 0.36), new Vec3(0.635, 1.22, 0.36), new Vec3(0.705, 1.36, 0.36)},
            {new Vec3(0.62, 1.73, 0.246), new Vec3(0.56, 1.86, 0.246), new Vec3(0.595, 1.96, 0.246), new Vec3(0.515, 2.17, 0.246)},
            {new Vec3(0.56, 1.86, 0.244), new Vec3(0.445, 1.91, 0.244), new Vec3(0.392, 2.023, 0.244)},
            {new Vec3(0.754, 1.1, 0.357), new Vec3(0.819, 1.26, 0.357), new Vec3(0.79, 1.44, 0.357)},
            {new Vec3(0.25, 1.2, 0.357), new Vec3(0.17, 1.33, 0.357), new Vec3(0.2, 1.55, 0.357)}
    };

    public SealedLemielRenderer(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(CloverStatueBlocks.ENTITY.get(), SealedLemielRenderer::new);
    }

    @Override
    public AABB getRenderBoundingBox(SealedLemielBlockEntity statue) {
        // Expanded two blocks up and 0.3 on all sides so cracks up to y 2.17 are not culled.
        return new AABB(statue.getBlockPos()).expandTowards(0, 2, 0).inflate(0.3);
    }

    @Override
    public void render(SealedLemielBlockEntity statue, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Game time is needed for the animation, so nothing is drawn without a level.
        if (statue.getLevel() == null) return;
        long start = statue.awakeningStart();
        // A negative start means no awakening; otherwise elapsed is ticks since start plus the
        // partial tick, for smooth motion between ticks.
        float elapsed = start < 0 ? 0 : statue.getLevel().getGameTime() - start + partial;
        // E.g. 22 ticks gives 0.5, and anything from 44 ticks on stays at 1.
        float progress = Mth.clamp(elapsed / 44F, 0F, 1F);

        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Rotates about the block centre; a facing with yaw 0 gives 180 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(180F - statue.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()));
        pose.translate(-0.5, 0, -0.5);
        Matrix4f matrix = pose.last().pose();
        VertexConsumer glow = buffers.getBuffer(LIGHT);
        for (int i = 0; i < 11; i++) {
            if (statue.stone(i).getItem() instanceof MagicStoneItem stone) {
                // Six sockets on the lower row, five on the upper row
                double x = 0.5 + (i < 6 ? i - 2.5 : i - 8) * 0.118;
                // Heights are in sixteenths of a block; e.g. socket 0 sits at x 0.205, socket 6 at
                // x 0.264.
                double y = (i < 6 ? 1.59 : 2.22) / 16.0;
                Vec3 center = new Vec3(x, y, SOCKET_Z);
                // The outer halo grows from 0.026 to 0.039 with progress; the two inner layers are
                // nudged along z so the stacked diamonds do not z-fight.
                diamond(glow, matrix, center, 0.026 + 0.013 * progress, stone.nameColor(), 110);
                diamond(glow, matrix, center.add(0, 0, -0.002), 0.015, stone.nameColor(), 250);
                diamond(glow, matrix, center.add(0, 0, -0.003), 0.006, 0xFFF4D3, 203);
            }
        }
        if (start >= 0) renderCracks(glow, matrix, elapsed, progress);
        pose.popPose();
    }

    private static void renderCracks(VertexConsumer glow, Matrix4f matrix, float elapsed, float progress) {
        // Brightness multiplier between 0.8 and 1.0.
        float pulse = 0.9F + 0.1F * Mth.sin(elapsed * 0.68F);
        for (int i = 0; i < CRACKS.length; i++) {
            Vec3[] path = CRACKS[i];
            // Path i starts i times 0.061 later and fills within 1/2.4 of progress, measured in
            // segments; e.g. path 0 at progress 0.25 gives 1.8 of its 3 segments.
            float spread = Mth.clamp((progress - i * 0.061F) * 2.4F, 0F, 1F) * (path.length - 1);
            for (int j = 1; j < path.length; j++) {
                // Segments the spread has not reached are skipped.
                if (spread <= j - 1) break;
                // The last reached segment is cut short, e.g. spread 1.8 draws 80 % of the second
                // segment.
                Vec3 from = path[j - 1], to = from.lerp(path[j], Math.min(1F, spread - j + 1F));
                // Squaring makes the outer glow widen from 0.013 to 0.055 and brighten mostly late
                // in the animation.
                double bloom = progress * progress;
                streak(glow, matrix, from, to, 0.013 + 0.042 * bloom, 0xF79728, (int) ((70D + 95D * bloom) * pulse));
                // A thin bright core drawn over the wider glow.
                streak(glow, matrix, from, to, 0.003 + 0.008 * bloom, 0xFFEFAD, (int) (225F * pulse));
            }
        }
    }

    private static void streak(VertexConsumer glow, Matrix4f matrix, Vec3 from, Vec3 to, double width, int color, int alpha) {
        // Perpendicular to the segment in the x-y plane; Vec3.normalize returns zero for a
        // near-zero segment, collapsing that quad.
        Vec3 offset = new Vec3(from.y - to.y, to.x - from.x, 0).normalize().scale(width);
        quad(glow, matrix, from.add(offset), from.subtract(offset), to.subtract(offset), to.add(offset), color, alpha);
    }

    private static void diamond(VertexConsumer glow, Matrix4f matrix, Vec3 center, double size, int color, int alpha) {
        quad(glow, matrix, center.add(0, size, 0), center.add(size, 0, 0), center.add(0, -size, 0), center.add(-size, 0, 0), color, alpha);
    }

    private static void quad(VertexConsumer glow, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
        // color must fit in 24 bits and alpha in 0 to 255, since alpha is shifted into the top
        // byte.
        int argb = (alpha << 24) | color;
        glow.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setColor(argb);
        glow.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setColor(argb);
        glow.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setColor(argb);
        glow.addVertex(matrix, (float) d.x, (float) d.y, (float) d.z).setColor(argb);
    }
}
