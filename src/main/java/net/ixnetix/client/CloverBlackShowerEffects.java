/*
 * Draws a tapered ribbon beam as three fading copies staggered along z, using the custom black
 * shower render type and setting its shader's Clock uniform to time divided by 20; nothing is
 * drawn until that shader has loaded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class CloverBlackShowerEffects {
	public static void render(PoseStack pose, MultiBufferSource buffers, float time) {
		if (!CloverBlackShowerRenderTypes.ready()) {
			return;
		}
		RenderType type = CloverBlackShowerRenderTypes.beam();
		CloverBlackShowerRenderTypes.shader().safeGetUniform("Clock").set(time / 20.0F);
		VertexConsumer out = buffers.getBuffer(type);
		Matrix4f matrix = pose.last().pose();
		// Trail 2 is drawn first, 1.1 units back at alpha 30, and trail 0 last at full alpha.
		for (int trail = 2; trail >= 0; trail--) {
			for (int face = 0; face < 2; face++) {
				for (int i = 0; i < 16; i++) {
					for (int k = 0; k < 4; k++) {
						// Corners 1 and 2 sit at the segment's far end, so t runs 0 to 1 across
						// the 16 segments; for example i=15, k=2 gives t=1.
						double t = (i + (k == 1 || k == 2 ? 1 : 0)) / 16.0D;
						// Half-width swells from 0.035 at both ends to 0.275 at t=0.5.
						double width = 0.035D + Math.sin(t * Math.PI) * 0.24D;
						double side = k >= 2 ? 1.0D : -1.0D;
						float z = (float) (-0.75D + t * 2.4D - trail * 0.55D);
						float x = (float) (width * side);
						float y = face == 0 ? 0.045F : -0.045F;
						out.addVertex(matrix, x, y, z).setUv((float) t, k >= 2 ? 1.0F : 0.0F).setColor(255, 255, 255, trail == 0 ? 255 : trail == 1 ? 85 : 30);
					}
				}
			}
		}
		// Only an immediate BufferSource is flushed here.
		if (buffers instanceof MultiBufferSource.BufferSource source) {
			source.endBatch(type);
		}
	}
}
