/*
 * Draws the Phoenix Robe flames: on each side a wing plume and a lower body plume, each a grid of
 * textured quads sent through a custom shader. render turns the remaining effect ticks into
 * elapsed time, a rise factor and a fade factor; plume tessellates each 8 by 4 grid, and point
 * places each vertex. Red carries a per-plume phase and alpha carries the fade. Nothing is drawn
 * until the shader has been registered.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Phoenix Robe flame visual: on each side a shader-drawn wing plume and a lower
 * body plume, rising in over the first ticks and fading out over the last ones.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverPhoenixRobeVisual {
	/**
	 * Set by register's callback; it stays null until shaders load, and render checks for that.
	 */
	private static ShaderInstance shader;
	/**
	 * Translucent, unculled, and writing colour only without depth, so overlapping plumes blend.
	 */
	private static final RenderType FLAME = RenderType.create("phoenix_robe", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 8192, false, true, RenderType.CompositeState.builder()
			.setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
			.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
			.setCullState(RenderStateShard.NO_CULL)
			.setWriteMaskState(RenderStateShard.COLOR_WRITE)
			.createCompositeState(false));

	@SubscribeEvent
	public static void register(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_phoenix_robe"),
				DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
	}

	public static void render(PoseStack pose, MultiBufferSource buffers, float age, int remaining) {
		if (shader == null)
			return;
		// Elapsed ticks for a 160-tick effect plus the partial tick; for example remaining 154 and
		// age 100.5 give 6.5.
		float appear = 160 - remaining + age % 1;
		// Eases from 0 to 1 over the first 12 elapsed ticks.
		float rise = (float) Mth.smoothstep(Mth.clamp(appear / 12, 0, 1));
		// Alpha ramps down over the last 12 remaining ticks; with remaining 6 it is half of rise.
		float fade = rise * Mth.clamp(remaining / 12f, 0, 1);
		VertexConsumer out = buffers.getBuffer(FLAME);
		// side -1 and 1 mirror the plumes across x.
		for (int side = -1; side <= 1; side += 2) {
			plume(out, pose.last().pose(), side, appear, rise, fade, true);
			plume(out, pose.last().pose(), side, appear, rise, fade, false);
		}
	}

	private static void plume(VertexConsumer out, org.joml.Matrix4f pose, int side, float age, float rise, float fade, boolean wing) {
		// The right side is offset by 39 and the body plumes by 22, then clamped to a byte;
		// elapsed 6.5 on the right wing gives 45.
		int phase = Mth.clamp((int) (age + (side > 0 ? 39 : 0) + (wing ? 0 : 22)), 0, 255);
		// 32 quads per plume, with UVs covering 0 to 1 in both directions.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 4; col++) {
				float u = col * 0.25f;
				float v = row * 0.125f;
				point(out, pose, side, u, v, age, rise, fade, wing, phase);
				point(out, pose, side, u + 0.25f, v, age, rise, fade, wing, phase);
				point(out, pose, side, u + 0.25f, v + 0.125f, age, rise, fade, wing, phase);
				point(out, pose, side, u, v + 0.125f, age, rise, fade, wing, phase);
			}
		}
	}

	private static void point(VertexConsumer out, org.joml.Matrix4f pose, int side, float u, float v, float age, float rise, float fade, boolean wing, int phase) {
		// Maps u from 0..1 to -1..1 across the plume width.
		float across = 2 * u - 1;
		float arc = Mth.sin(v * 1.65f);
		float swirl = 0.06f * v * Mth.sin(age * 0.12f - v * 6 + side);
		float x = wing ? 0.20f + 0.78f * arc + across * (0.24f + 0.37f * arc) + swirl : 0.24f + 0.13f * v + across * 0.23f;
		// rise scales only height, so each plume grows upward from its base.
		float y = wing ? 1.04f + rise * (2.15f * v + 0.09f * across * arc) : 0.55f + rise * 1.02f * v;
		float z = wing ? -0.18f - 0.48f * v + across * 0.18f - (1 - across * across) * 0.17f : 0.02f + across * 0.19f;
		// x is mirrored by side; alpha peaks at 250 for wings and 180 for body plumes.
		out.addVertex(pose, side * x, y, z).setUv(u, v).setColor(phase, 255, 255, (int) (fade * (wing ? 250 : 180)));
	}
}
