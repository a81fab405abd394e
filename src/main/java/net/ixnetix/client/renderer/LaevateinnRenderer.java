/*
 * Draws the Laevateinn as LaevateinnMesh, aligned to the entity's interpolated yaw and pitch and
 * scaled to 0.65; render never calls super.render.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.mineral.LaevateinnMesh;
import net.ixnetix.entity.LaevateinnEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class LaevateinnRenderer extends EntityRenderer<LaevateinnEntity> {

	public LaevateinnRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public void render(LaevateinnEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		poseStack.pushPose();
		// rotLerp with the previous rotations smooths the turn between ticks, unlike a renderer
		// that uses only the current angles.
		poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
		// Adding 90 to the pitch lays the mesh along the facing direction; the later 90-degree yaw
		// then turns it about its own length.
		poseStack.mulPose(Axis.XP.rotationDegrees(90.0F + Mth.rotLerp(partialTick, entity.xRotO, entity.getXRot())));
		poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
		poseStack.scale(0.65F, 0.65F, 0.65F);
		LaevateinnMesh.render(bufferSource, poseStack.last().pose());
		poseStack.popPose();
	}

	@Override
	public ResourceLocation getTextureLocation(LaevateinnEntity entity) {
		return ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/mars.png");
	}
}
