/*
 * Renders the mob model normally and, while inCannonball() is true, surrounds it with a
 * translucent shell built from generated rings. The shell has eight bands forming a rounded hull,
 * three thin tilted fins and eight three-part nozzles. ring sweeps a profile segment between two
 * radius and height points around the Y axis as SIDES flat quads, and vertex places one point of
 * that circle in the current pose. Every piece shares one buffer and is tinted only through vertex
 * colour.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.model.Modelsekke;
import net.ixnetix.entity.SekkeBronzazzaEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class SekkeBronzazzaRenderer extends MobRenderer<SekkeBronzazzaEntity, Modelsekke<SekkeBronzazzaEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/sekke.png");

	public SekkeBronzazzaRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelsekke<>(context.bakeLayer(Modelsekke.LAYER_LOCATION)), 0.5f);
	}

	private static final ResourceLocation SHELL_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");
	private static final int SIDES = 32;

	@Override
	public void render(SekkeBronzazzaEntity entity, float entityYaw, float partialTick, PoseStack pose,
					   MultiBufferSource buffers, int packedLight) {
		super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
		if (!entity.inCannonball()) {
			return;
		}
		pose.pushPose();
		pose.translate(0.0D, 1.05D, 0.0D);
		// The shell follows the head yaw, not the body yaw.
		pose.mulPose(Axis.YP.rotationDegrees(180.0F - entity.getYHeadRot()));
		VertexConsumer metal = buffers.getBuffer(RenderType.entityTranslucentCull(SHELL_TEXTURE));
		int steel = 0x5064DABA;
		for (int band = 0; band < 8; band++) {
			// Angles step from -90 to +90 degrees in eighths of a half turn, so the bands run from
			// the bottom pole to the top, with radius 1.38 times the cosine and height 1.36 times
			// the sine.
			double a = -Math.PI / 2.0D + band * Math.PI / 8.0D;
			double b = a + Math.PI / 8.0D;
			ring(pose, metal, packedLight, Math.cos(a) * 1.38D, Math.sin(a) * 1.36D,
					Math.cos(b) * 1.38D, Math.sin(b) * 1.36D, steel);
		}
		for (int fin = 0; fin < 3; fin++) {
			pose.pushPose();
			// Fins at 0, 60 and 120 degrees are each a full ring tilted 50 degrees, sitting just
			// outside the 1.38 shell radius.
			pose.mulPose(Axis.YP.rotationDegrees(fin * 60));
			pose.mulPose(Axis.ZP.rotationDegrees(50.0F));
			ring(pose, metal, packedLight, 1.385D, -0.018D, 1.385D, 0.018D, 0x907EDFC9);
			pose.popPose();
		}
		for (int nozzle = 0; nozzle < 8; nozzle++) {
			pose.pushPose();
			// Each nozzle gets its own yaw and a growing tilt, from 40 degrees for the first to
			// 131 for the last.
			pose.mulPose(Axis.YP.rotationDegrees(nozzle * 137.5F));
			pose.mulPose(Axis.XP.rotationDegrees(40 + nozzle * 13));
			// Outer wall, narrowing from radius 0.32 to 0.15 as it rises to height 1.63.
			ring(pose, metal, packedLight, 0.32D, 1.33D, 0.15D, 1.63D, 0xAA64C7AF);
			// A flat lip with dy = 0, so ring gives it a straight-up normal.
			ring(pose, metal, packedLight, 0.15D, 1.63D, 0.095D, 1.63D, 0xFFAAF2DB);
			// Inner cone that drops to a point at 1.57, recessing the tip below the lip.
			ring(pose, metal, packedLight, 0.095D, 1.63D, 0.0D, 1.57D, 0xFF285D56);
			pose.popPose();
		}
		pose.popPose();
	}

	private static void ring(PoseStack pose, VertexConsumer mesh, int light, double radiusA, double yA,
							 double radiusB, double yB, int argb) {
		for (int i = 0; i < SIDES; i++) {
			double a0 = Math.PI * 2.0D * i / SIDES;
			double a1 = Math.PI * 2.0D * (i + 1) / SIDES;
			// Using the mid angle gives each quad a single flat normal.
			double normalAngle = (a0 + a1) * 0.5D;
			// The normal is perpendicular to the slanted strip between the two profile points;
			// those points must differ, or length is zero and the normal becomes NaN.
			double dy = yB - yA;
			double dr = radiusA - radiusB;
			double length = Math.hypot(dy, dr);
			float nx = (float) (Math.cos(normalAngle) * dy / length);
			float ny = (float) (dr / length);
			float nz = (float) (Math.sin(normalAngle) * dy / length);
			// The four corners form one quad, with UVs stretching the whole texture over it; their
			// winding decides which side the culling render type keeps.
			vertex(pose, mesh, light, argb, a0, radiusA, yA, 0.0F, 1.0F, nx, ny, nz);
			vertex(pose, mesh, light, argb, a0, radiusB, yB, 0.0F, 0.0F, nx, ny, nz);
			vertex(pose, mesh, light, argb, a1, radiusB, yB, 1.0F, 0.0F, nx, ny, nz);
			vertex(pose, mesh, light, argb, a1, radiusA, yA, 1.0F, 1.0F, nx, ny, nz);
		}
	}

	private static void vertex(PoseStack pose, VertexConsumer mesh, int light, int argb, double angle,
							   double radius, double y, float u, float v, float nx, float ny, float nz) {
		mesh.addVertex(pose.last(), (float) (radius * Math.cos(angle)), (float) y,
				(float) (radius * Math.sin(angle))).setColor(argb).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(pose.last(), nx, ny, nz);
	}

	@Override
	public ResourceLocation getTextureLocation(SekkeBronzazzaEntity entity) {
		return entityTexture;
	}
}
