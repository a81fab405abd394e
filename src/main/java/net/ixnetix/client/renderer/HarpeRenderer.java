/*
 * Draws the flying harpe as HarpeMesh, turned to the entity's current yaw and pitch, shrunk to 0.7
 * and spun about its own axis over time; render never calls super.render.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.mineral.HarpeMesh;
import net.ixnetix.entity.HarpeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class HarpeRenderer extends EntityRenderer<HarpeEntity> {
	public HarpeRenderer(EntityRendererProvider.Context ctx) { super(ctx); }
	@Override
	public void render(HarpeEntity e, float y, float t, PoseStack pose, MultiBufferSource buf, int light) {
		pose.pushPose();
		pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
		// Adding 90 to the pitch tips the mesh so it lies along the facing direction. The yaw and
		// pitch are current values, not interpolated, while the spin uses the partial tick.
		pose.mulPose(Axis.XP.rotationDegrees(90 + e.getXRot()));
		// rotation() takes radians, so the spin is 0.8 radians per tick; after 20 ticks the angle
		// is 16 radians.
		pose.mulPose(Axis.ZP.rotation((e.tickCount + t) * 0.8F));
		pose.scale(0.7F, 0.7F, 0.7F);
		HarpeMesh.render(buf, pose.last().pose());
		pose.popPose();
	}
	@Override
	public ResourceLocation getTextureLocation(HarpeEntity e) {
		return ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/mars.png");
	}
}
