/*
 * Builds a translucent goo mound as a lathe mesh. The HEIGHT and RADIUS tables give ten profile
 * rings, and each of the nine bands between them is drawn as SIDES quads. vertex computes every
 * corner from its ring index and angle: it widens the base into a wobbly pool, raises the mound
 * with flow and fade, and adds streaks and rim highlights through vertex colour alone.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class StickySalamanderCoating {
	private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("neoforge", "textures/white.png");
	private static final int SIDES = 40;
	private static final float[] HEIGHT = {0.00F, 0.02F, 0.05F, 0.13F, 0.30F, 0.56F, 0.79F, 0.92F, 1.00F, 1.03F};
	private static final float[] RADIUS = {1.04F, 1.00F, 0.87F, 0.69F, 0.65F, 0.63F, 0.62F, 0.58F, 0.34F, 0.005F};

	static void render(PoseStack.Pose pose, MultiBufferSource buffers, int light, float width,
	                   float height, float age, float flow, float fade) {
		VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucentCull(WHITE));
		for (int band = 0; band < HEIGHT.length - 1; band++) {
			for (int i = 0; i < SIDES; i++) {
				vertex(pose, out, light, width, height, age, flow, fade, band, i);
				vertex(pose, out, light, width, height, age, flow, fade, band + 1, i);
				// At i = SIDES - 1 the i + 1 corner lands on a full turn, matching i = 0, which
				// closes the ring.
				vertex(pose, out, light, width, height, age, flow, fade, band + 1, i + 1);
				vertex(pose, out, light, width, height, age, flow, fade, band, i + 1);
			}
		}
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer out, int light, float width,
	                           float height, float age, float flow, float fade, int band, int i) {
		float angle = i * (float) (Math.PI * 2.0) / SIDES;
		float x = Mth.cos(angle);
		float z = Mth.sin(angle);
		float t = HEIGHT[band];
		// Lip is 1 at the base ring and 0 from t = 0.2 up, so only the lowest four rings spread
		// into the pool; t = 0.05 gives 0.75.
		float lip = Math.max(0.0F, 1.0F - t * 5.0F);
		float fold = 0.54F + 0.46F * Mth.sin(angle * 5.0F + 0.22F * Mth.sin(age * 0.08F) + t * 3.0F);
		// With full fold, a flow of about 0.61 or more already raises the ring completely.
		float rise = Mth.clamp(flow * 1.65F - 0.40F * (1.0F - fold), 0.0F, 1.0F);
		float pool = lip * (2.30F + 1.30F * fold + 0.60F * Mth.sin(angle * 3.0F + 1.0F));
		// A flow of 0 shrinks every radius to 35 percent.
		float r = (width * RADIUS[band] + pool + 0.18F * fold) * (0.35F + 0.65F * flow);
		float h = 0.07F + (height + 0.32F) * t * rise * fade + 0.045F * fold;
		// The 18th power keeps only narrow peaks, four per ring, which drift with age as
		// highlights.
		float streak = (float) Math.pow(Math.max(0.0F, Mth.cos(angle * 4.0F + t * 4.0F + 0.16F * Mth.sin(age * 0.08F))), 18.0D);
		float rim = band == 1 || band == 8 ? 0.30F : 0.0F;
		float highlight = Math.min(1.0F, rim + 0.71F * streak + 0.12F * fold);
		// As highlight goes from 0 to 1, red moves from 211 to 255, green from 102 to 219, blue
		// from 163 to 241, and alpha from 125 to 194 before flow and fade scale it.
		int red = (int) (211.0F + 44.0F * highlight);
		int green = (int) (102.0F + 117.0F * highlight);
		int blue = (int) (163.0F + 78.0F * highlight);
		// UVs stay fixed on the texture centre, so the vertex colour sets the look.
		out.addVertex(pose.pose(), x * r, h, z * r).setColor(red, green, blue,
						(int) ((125.0F + 69.0F * highlight) * flow * fade))
				.setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(pose, x, lip + t * 0.3F, z);
	}
}
