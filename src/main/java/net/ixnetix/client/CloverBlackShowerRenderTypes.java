/*
 * Defines the translucent beam render type and loads its shader when the mod bus fires
 * RegisterShadersEvent. The shader field starts null and is set by the registration callback;
 * ready() reports whether it is set, and the render type's shader shard reads the field through
 * shader(), which falls back to the vanilla position-tex-color shader while it is null.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverBlackShowerRenderTypes {
	/**
	 * Null until the registration callback runs, or after loading fails.
	 */
	private static ShaderInstance shader;
	/**
	 * The supplier is read when the state is set up for drawing, so it sees a shader loaded after
	 * this class was initialised.
	 */
	private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverBlackShowerRenderTypes::shader);
	private static final RenderStateShard.TransparencyStateShard TRANSLUCENT = new RenderStateShard.TransparencyStateShard("black_shower_translucent", () -> {
		RenderSystem.enableBlend();
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
	}, () -> {
		RenderSystem.disableBlend();
		RenderSystem.defaultBlendFunc();
	});
	/**
	 * A 131072-byte buffer with sorting on upload; COLOR_WRITE leaves depth unwritten so
	 * overlapping translucent trails do not hide one another, while the LEQUAL test still lets
	 * nearer geometry hide them.
	 */
	private static final RenderType BEAM = RenderType.create("ixnetix_black_shower", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true,
			RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(TRANSLUCENT).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

	private CloverBlackShowerRenderTypes() {
	}

	public static RenderType beam() {
		return BEAM;
	}

	public static boolean ready() {
		return shader != null;
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) {
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_shower"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
		} catch (IOException exception) {
			// Clearing the field keeps ready() false, so the effect draws nothing.
			shader = null;
			IxnetixMod.LOGGER.warn("Failed to load Black Wind Blade Shower shader", exception);
		}
	}

	public static ShaderInstance shader() {
		return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
	}
}
