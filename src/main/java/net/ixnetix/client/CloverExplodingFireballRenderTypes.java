/*
 * Builds the client render types for the exploding fireball: a translucent, double-sided beam type
 * and two sphere types that share one sphere shader, one solid and one translucent. Both shaders
 * are loaded in the mod-bus shader registration event and kept in static fields. The shader state
 * shards read those fields through suppliers when a type is set up, so types built at class load
 * still use shaders assigned later. ready() reports whether both shaders loaded; shader() falls
 * back to the vanilla position-tex-colour shader, while sphereShader() can return null.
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
public final class CloverExplodingFireballRenderTypes {
	/**
	 * Assigned by the registerShaders callbacks; null before registration or after a failed load.
	 */
	private static ShaderInstance shader;
	private static ShaderInstance sphereShader;
	/**
	 * Supplies the raw field, so a sphere type drawn before loading gets a null shader; callers
	 * are expected to check ready() first.
	 */
	private static final RenderStateShard.ShaderStateShard SPHERE_SHADER = new RenderStateShard.ShaderStateShard(() -> sphereShader);
	/**
	 * Goes through shader(), so the beam always has a shader even when the custom one failed.
	 */
	private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverExplodingFireballRenderTypes::shader);
	/**
	 * Standard alpha blending while the type is active; on clear, blending is turned off and the
	 * blend function restored, so later draws are unaffected.
	 */
	private static final RenderStateShard.TransparencyStateShard TRANSLUCENT = new RenderStateShard.TransparencyStateShard("exploding_fireball_translucent", () -> {
		RenderSystem.enableBlend();
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
	}, () -> {
		RenderSystem.disableBlend();
		RenderSystem.defaultBlendFunc();
	});

	/**
	 * A 131072-byte buffer, no crumbling overlay, sorted on upload; both faces are drawn and only
	 * colour is written, so the beam never hides geometry drawn after it.
	 */
	private static final RenderType BEAM = RenderType.create("ixnetix_exploding_fireball",
			DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true,
			RenderType.CompositeState.builder()
					.setShaderState(SHADER)
					.setTransparencyState(TRANSLUCENT)
					.setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
					.setCullState(RenderStateShard.NO_CULL)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE)
					.setOutputState(RenderStateShard.MAIN_TARGET)
					.createCompositeState(false));
	/**
	 * A solid type writes depth, uses no blending and is not sorted; a non-solid one blends,
	 * writes colour only and is sorted on upload. Back faces are culled in both cases.
	 */
	private static RenderType sphereType(String id, boolean solid) {
		return RenderType.create("ixnetix_" + id,
				DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.QUADS, 262_144, false, !solid,
				RenderType.CompositeState.builder()
						.setShaderState(SPHERE_SHADER)
						.setTransparencyState(solid ? RenderStateShard.NO_TRANSPARENCY : TRANSLUCENT)
						.setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
						.setCullState(RenderStateShard.CULL)
						.setWriteMaskState(solid ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
						.setOutputState(RenderStateShard.MAIN_TARGET)
						.createCompositeState(false));
	}

	/**
	 * The opaque core, which writes depth.
	 */
	private static final RenderType SPHERE = sphereType("fireball_sphere", true);
	/**
	 * The translucent shell, which is drawn with blending over the core.
	 */
	private static final RenderType FLAMES = sphereType("fireball_surface_flames", false);

	public static RenderType sphere() { return SPHERE; }

	public static RenderType surfaceFlames() { return FLAMES; }

	public static ShaderInstance sphereShader() { return sphereShader; }

	private CloverExplodingFireballRenderTypes() {}

	public static RenderType beam() {
		return BEAM;
	}

	/**
	 * Both shaders must be present, because the sphere types have no fallback.
	 */
	public static boolean ready() {
		return shader != null && sphereShader != null;
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) {
		try {
			// An IOException from either shader skips any later registration; it is logged and both
			// fields are cleared, so ready() is false.
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_exploding_fireball"),
					DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_fireball_sphere"),
					DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL), loaded -> sphereShader = loaded);
		} catch (IOException exception) {
			shader = null;
			sphereShader = null;
			IxnetixMod.LOGGER.warn("Failed to load Exploding Fireball shader", exception);
		}
	}

	public static ShaderInstance shader() {
		return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
	}
}
