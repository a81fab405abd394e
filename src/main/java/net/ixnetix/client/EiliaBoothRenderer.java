/*
 * Draws the booth block entity as three separately loaded models that rise and spin with an
 * opening amount interpolated between ticks, plus a translucent healing field while it is open.
 * The static handlers register the extra models, this renderer's factory and the field shader. The
 * shader field they fill is read by FIELD's supplier and by render, which skips the field until it
 * is set. The field is a cylinder whose radius is 4·√opening and height 4·opening, with a lid and
 * 28 rising particle quads.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;

import net.ixnetix.booth.EiliaBoothEntity;
import net.ixnetix.booth.EiliaBoothRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EiliaBoothRenderer implements BlockEntityRenderer<EiliaBoothEntity> {
    /**
     * Set by the shaders handler; FIELD falls back to the vanilla position/texture/color shader
     * while it is null.
     */
    private static ShaderInstance shader;
    /**
     * Order matters: render offsets PARTS[i] by (i - 1), so bottom sits lowest and top highest.
     */
    private static final ModelResourceLocation[] PARTS = {model("bottom"), model("core"), model("top")};
    /**
     * Translucent, LEQUAL depth test, colour writes only and no culling, so the inside and outside
     * of the cylinder both show without hiding each other in depth.
     */
    private static final RenderType FIELD = RenderType.create("eilias_healing_field", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 32_768, false, true,
                                                               RenderType.CompositeState.builder()
                                                                       .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader == null ? GameRenderer.getPositionTexColorShader() : shader))
                                                                       .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                                                                       .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                                                                       .setCullState(RenderStateShard.NO_CULL)
                                                                       .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                                                                       .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    public EiliaBoothRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * "core", for example, becomes the standalone model ixnetix:block/eilias_booth_core, loaded
     * without any block state.
     */
    private static ModelResourceLocation model(String part) {
        return ModelResourceLocation.standalone(ResourceLocation.parse("ixnetix:block/eilias_booth_" + part));
    }

    /**
     * Standalone models are baked only if registered here, which lets render fetch them by
     * location.
     */
    @SubscribeEvent public static void models(ModelEvent.RegisterAdditional event) {
        for (ModelResourceLocation part : PARTS) event.register(part);
    }

    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) EiliaBoothRegistry.ENTITY.get(), EiliaBoothRenderer::new);
    }

    @SubscribeEvent public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.parse("ixnetix:rendertype_eilia_booth"), DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
    }

    public static boolean shaderReady() { return shader != null; }

    /**
     * The field reaches up to 4 blocks out from the block, so it is drawn even when the block
     * itself is off screen.
     */
    @Override public boolean shouldRenderOffScreen(EiliaBoothEntity booth) { return true; }
    /**
     * A 5-block margin covers the largest field radius of 4 (opening 1) around the block.
     */
    @Override public AABB getRenderBoundingBox(EiliaBoothEntity booth) { return new AABB(booth.getBlockPos()).inflate(5.0); }
    public int getViewDistance() { return 96; }

    @Override
    public void render(EiliaBoothEntity booth, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (booth.getLevel() == null) return;
        // Blends the previous and current tick's opening so motion stays smooth between ticks.
        float opening = Mth.lerp(partial, booth.previousOpening, booth.opening);
        // A double keeps the partial-tick fraction even on old worlds, where float would lose
        // that precision.
        double ticks = booth.getLevel().getGameTime() + (double) partial;
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < 3; i++) {
            pose.pushPose();
            // With opening 1 the three parts rest at heights 0.37, 0.65 and 0.93 and bob by
            // ±0.025; with opening 0 they collapse to the base and do not bob.
            pose.translate(0.5, opening * (0.65 + (i - 1) * 0.28) + Math.sin(ticks * 0.065) * 0.025 * opening, 0.5);
            // Spins at 0.35° per tick scaled by opening; the modulo runs in double so the angle
            // stays small before the float cast.
            pose.mulPose(Axis.YP.rotationDegrees((float) (opening * ticks * 0.35 % 360.0)));
            // The translations around the rotation make each part spin about the block's vertical
            // centre line.
            pose.translate(-0.5, 0.0, -0.5);
            // Draws the baked model quads with the item renderer into the cutout block buffer,
            // passing an empty stack since only the model geometry is needed.
            mc.getItemRenderer().renderModelLists(mc.getModelManager().getModel(PARTS[i]), ItemStack.EMPTY, light, overlay, pose,
                    buffers.getBuffer(Sheets.cutoutBlockSheet()));
            pose.popPose();
        }
        // The parts above are always drawn; the field is skipped when almost closed or before its
        // shader loads.
        if (opening <= 0.001F || shader == null) return;
        VertexConsumer v = buffers.getBuffer(FIELD);
        Matrix4f matrix = pose.last().pose();
        int segments = 96;
        // For example opening 0.25 gives radius 2 and height 1, so the field widens faster than it
        // rises.
        double radius = 4.0 * Math.sqrt(opening);
        double height = 4.0 * opening;
        // Each of the 96 segments emits two quads: a wall from y 0.03 up to height with V 0 to 1,
        // and a lid wedge whose UVs map the unit circle onto a disc of radius 0.5 around (0.5,
        // 2.5).
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            double b = (i + 1) * Math.PI * 2.0 / segments;
            // The wall starts at 0.03 rather than 0, just above the block's base.
            vertex(v, matrix, 0.5 + Math.cos(a) * radius, 0.03, 0.5 + Math.sin(a) * radius, (float) i / segments, 0.0F, opening);
            vertex(v, matrix, 0.5 + Math.cos(b) * radius, 0.03, 0.5 + Math.sin(b) * radius, (float) (i + 1) / segments, 0.0F, opening);
            vertex(v, matrix, 0.5 + Math.cos(b) * radius, height, 0.5 + Math.sin(b) * radius, (float) (i + 1) / segments, 1.0F, opening);
            vertex(v, matrix, 0.5 + Math.cos(a) * radius, height, 0.5 + Math.sin(a) * radius, (float) i / segments, 1.0F, opening);
            // The lid quad repeats the centre as its first and last vertex, so it covers a single
            // triangle from the centre to the rim edge.
            vertex(v, matrix, 0.5, height, 0.5, 0.5F, 2.5F, opening);
            vertex(v, matrix, 0.5 + Math.cos(a) * radius, height, 0.5 + Math.sin(a) * radius, (float) (0.5 + 0.5 * Math.cos(a)), (float) (2.5 + 0.5 * Math.sin(a)), opening);
            vertex(v, matrix, 0.5 + Math.cos(b) * radius, height, 0.5 + Math.sin(b) * radius, (float) (0.5 + 0.5 * Math.cos(b)), (float) (2.5 + 0.5 * Math.sin(b)), opening);
            vertex(v, matrix, 0.5, height, 0.5, 0.5F, 2.5F, opening);
        }
        // The 28 particles follow a golden-angle spiral: each turns 2.39996 rad further, and the
        // radius grows with √((i + 0.5)/28) up to 85% of the field radius, spreading them evenly
        // over the disc.
        for (int i = 0; i < 28; i++) {
            double a = i * 2.39996;
            double r = radius * Math.sqrt((i + 0.5) / 28.0) * 0.85;
            // Each particle climbs 0.012 of the height per tick and wraps to the bottom about
            // every 83 ticks, offset by 0.137 per index; particle 0 at tick 50 is at 0.6 of the
            // height.
            double y = ((ticks * 0.012 + i * 0.137) % 1.0) * height;
            pose.pushPose();
            pose.translate(0.5 + Math.cos(a) * r, y, 0.5 + Math.sin(a) * r);
            // Turns the particle quad to face the camera.
            pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            Matrix4f m = pose.last().pose();
            // Sizes cycle through 0.025, 0.037 and 0.049 half-widths.
            float size = 0.025F + (i % 3) * 0.012F;
            // Particle V runs from -1 to -2, apart from the wall (0 to 1) and lid (2 to 3) ranges.
            vertex(v, m, -size, -size, 0.0, 0.0F, -1.0F, opening);
            vertex(v, m, size, -size, 0.0, 1.0F, -1.0F, opening);
            vertex(v, m, size, size, 0.0, 1.0F, -2.0F, opening);
            vertex(v, m, -size, size, 0.0, 0.0F, -2.0F, opening);
            pose.popPose();
        }
    }

    /**
     * Emits one white vertex with the given UV and alpha, narrowing coordinates to float.
     */
    private static void vertex(VertexConsumer v, Matrix4f m, double x, double y, double z, float u, float w, float opacity) {
        v.addVertex(m, (float) x, (float) y, (float) z).setUv(u, w).setColor(1.0F, 1.0F, 1.0F, opacity);
    }
}
