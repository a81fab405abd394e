/*
 * Draws the altar's offered items and, while a ritual runs, a shader-driven circle on the ground
 * around the ritual centre. It also registers the circle shader, this renderer and the altar's
 * menu screen on the client mod bus. Registration fills the static shader field that both TYPE and
 * render read, and until it is set render draws only the offerings. Ritual timing, radius and
 * centre come from the twin ritual state when that ritual is active, otherwise from the block
 * entity's persistent data. getRenderBoundingBox widens the culling box to the same centres so the
 * circle keeps drawing when the altar block itself is out of view.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.init.IxnetixModBlockEntities;
import net.ixnetix.ritual.CloverTwinRitual;
import net.ixnetix.ritual.DevilBindingMenus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class DevilBindingRenderer implements BlockEntityRenderer<DevilBindingAltarBlockEntity> {
    /**
     * Set by the callback in shaders; TYPE reads it lazily through a supplier, so TYPE can be
     * built before the shader exists.
     */
    private static ShaderInstance shader;
    /**
     * Translucent quads in position/texture/colour format with no face culling, writing colour and
     * depth, sorted on upload, with a 256-byte buffer.
     */
    private static final RenderType TYPE = RenderType.create("devil_binding_circle", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, true, RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE).createCompositeState(false));
    public DevilBindingRenderer(BlockEntityRendererProvider.Context c) {}
    /**
     * Loads ixnetix:devil_binding_circle; an IOException propagates to the event instead of being
     * caught here.
     */
    @SubscribeEvent public static void shaders(RegisterShadersEvent e) throws IOException { e.registerShader(new ShaderInstance(e.getResourceProvider(), ResourceLocation.parse("ixnetix:devil_binding_circle"), DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s); }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) { e.registerBlockEntityRenderer(IxnetixModBlockEntities.DEVIL_BINDING_ALTAR.get(), DevilBindingRenderer::new); }
    @SubscribeEvent public static void screens(RegisterMenuScreensEvent e) { e.register(DevilBindingMenus.TYPE.get(), (menu, inventory, title) -> new DevilBindingScreen(menu, inventory, title)); }
    /**
     * Returning true keeps the circle drawing even when the altar block is outside the view
     * frustum.
     */
    @Override public boolean shouldRenderOffScreen(DevilBindingAltarBlockEntity b) { return true; }
    @Override public int getViewDistance() { return 128; }
    /**
     * Starts at the altar block grown by 2 on every side, then unions the persistent ritual centre
     * grown 16 horizontally and 1 vertically, and the twin centre grown 16 and 4; 16 matches the
     * radius cap checked in render.
     */
    @Override public AABB getRenderBoundingBox(DevilBindingAltarBlockEntity b) { AABB bounds = new AABB(b.getBlockPos()).inflate(2.0); var data = b.getPersistentData(); if (data.contains("ritual_center")) bounds = bounds.minmax(new AABB(net.minecraft.core.BlockPos.of(data.getLong("ritual_center"))).inflate(16.0, 1.0, 16.0)); if (CloverTwinRitual.active(b)) { bounds = bounds.minmax(new AABB(net.minecraft.core.BlockPos.of(CloverTwinRitual.state(b).getLong("Center"))).inflate(16.0, 4.0, 16.0)); } return bounds; }
    @Override public void render(DevilBindingAltarBlockEntity b, float partial, PoseStack pose, MultiBufferSource source, int light, int overlay) {
        // renderOffering reads the level's game time, so nothing is drawn without a level.
        if (b.getLevel() == null) return;
        // With both slot 1 and slot 2 filled they sit apart at x 0.24 and 0.76; otherwise each is
        // centred at 0.5.
        boolean pair = !b.getItem(1).isEmpty() && !b.getItem(2).isEmpty();
        renderOffering(b, 0, 0.5, partial, pose, source, light, overlay); renderOffering(b, 1, pair ? 0.24 : 0.5, partial, pose, source, light, overlay); renderOffering(b, 2, pair ? 0.76 : 0.5, partial, pose, source, light, overlay);
        // Without the shader only the offerings are shown; aspect stays 0 unless the twin ritual
        // supplies it.
        if (shader == null) return; long start; float radius; int aspect = 0; BlockPos center;
        // The twin ritual takes precedence over the ritual_* keys in persistent data.
        if (CloverTwinRitual.active(b)) { var twin = CloverTwinRitual.state(b); start = twin.getLong("Start"); radius = twin.getFloat("Radius"); aspect = twin.getInt("Aspects"); center = BlockPos.of(twin.getLong("Center")); }
        else { var data = b.getPersistentData(); if (!data.contains("ritual_start")) return; start = data.getLong("ritual_start"); radius = data.getFloat("ritual_radius"); center = BlockPos.of(data.getLong("ritual_center")); }
        // Age is in seconds at 20 ticks each, e.g. game time 1040, start 1000, partial 0.5 gives
        // 40.5 / 20 = 2.025; the circle shows only for ages 0 to 12 and radii above 0 up to 16.
        float age = (b.getLevel().getGameTime() - start + partial) / 20F; if (age < 0F || age > 12F || radius <= 0F || radius > 16F) return;
        // The shader is shared by every altar, so these uniforms must still hold when this quad's
        // batch is drawn.
        shader.safeGetUniform("RitualAge").set(age); shader.safeGetUniform("RitualAspect").set((float) aspect);
        // Moves from the altar origin to the middle of the ritual centre block just above its
        // floor, lifting a further 0.45 when the centre is the altar itself, then emits one square
        // spanning ±radius with UV 0..1; the batch is flushed at once so the uniforms just set
        // apply to this quad before another altar changes them.
        pose.pushPose(); pose.translate(center.getX() - b.getBlockPos().getX() + 0.5, center.getY() - b.getBlockPos().getY() + 0.08, center.getZ() - b.getBlockPos().getZ() + 0.5); if (center.equals(b.getBlockPos())) pose.translate(0, 0.45, 0); Matrix4f mat = pose.last().pose(); VertexConsumer v = source.getBuffer(TYPE); v.addVertex(mat, -radius, 0, -radius).setUv(0, 0).setColor(255, 255, 255, 255); v.addVertex(mat, -radius, 0, radius).setUv(0, 1).setColor(255, 255, 255, 255); v.addVertex(mat, radius, 0, radius).setUv(1, 1).setColor(255, 255, 255, 255); v.addVertex(mat, radius, 0, -radius).setUv(1, 0).setColor(255, 255, 255, 255); if (source instanceof MultiBufferSource.BufferSource buffers) buffers.endBatch(TYPE); pose.popPose();
    }
    /**
     * Slot 0 sits fixed at height 0.72 at scale 0.65, while slots 1 and 2 bob around 0.76 by
     * ±0.044 with a phase offset by slot; slot 2 spins at -1.4 degrees per tick, the others at
     * 1.2, and the slot number is passed as the render seed.
     */
    private void renderOffering(DevilBindingAltarBlockEntity b, int slot, double x, float partial, PoseStack pose, MultiBufferSource source, int light, int overlay) { var stack = b.getItem(slot); if (stack.isEmpty()) return; float t = b.getLevel().getGameTime() + partial; double y = slot == 0 ? 0.72 : 0.76 + Math.sin(t * 0.12 + slot) * 0.044; float scale = slot == 0 ? 0.65F : 0.82F; pose.pushPose(); pose.translate(x, y, 0.5); pose.mulPose(Axis.YP.rotationDegrees(t * (slot == 2 ? -1.4F : 1.2F))); pose.scale(scale, scale, scale); Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.GROUND, light, overlay, pose, source, b.getLevel(), slot); pose.popPose(); }
}
