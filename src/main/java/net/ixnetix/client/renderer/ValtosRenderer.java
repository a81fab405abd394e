/*
 * Renders the valtos mob with an inline model whose animation depends on cast state. Each frame it
 * resets six parts, aims the head from the look angles, and swings legs and arms opposite each
 * other with walk speed. Cast pose 1 or 2 then overwrites the arm angles the walk cycle set.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelvaltos;
import net.ixnetix.entity.ValtosEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class ValtosRenderer extends MobRenderer<ValtosEntity, Modelvaltos<ValtosEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/valtos.png");
	
	public ValtosRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context) {
		super(context, new Modelvaltos<>(context.bakeLayer(Modelvaltos.LAYER_LOCATION)) {
			@Override
			public void setupAnim(ValtosEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
				// Resetting first stops rotations from earlier frames, such as the zRot set only
				// in cast poses, from persisting.
				Head.resetPose();
				RightArm.resetPose();
				LeftArm.resetPose();
				RightLeg.resetPose();
				LeftLeg.resetPose();
				Robe.resetPose();
				Head.yRot = netHeadYaw * (float) Math.PI / 180F;
				Head.xRot = headPitch * (float) Math.PI / 180F;
				// Example: with limbSwingAmount 0.5 at cos = 1, the right leg sits at 0.5 rad, the
				// left at -0.5, and the arms at -0.375 and 0.375.
				float swing = (float) Math.cos(limbSwing * 0.666D) * limbSwingAmount;
				RightLeg.xRot = swing;
				LeftLeg.xRot = -swing;
				RightArm.xRot = -swing * 0.75F;
				LeftArm.xRot = swing * 0.75F;
				Robe.xRot = -limbSwingAmount * 0.09F;
				if (entity.castPose() == 1) {
					RightArm.xRot = -1.5F + 0.12F * (float) Math.cos(ageInTicks * 1.25D);
					LeftArm.xRot = -1.24F;
					RightArm.zRot = 0.17F;
					LeftArm.zRot = -0.40F;
				}
				if (entity.castPose() == 2) {
					RightArm.xRot = -0.85F;
					LeftArm.xRot = -0.85F;
					RightArm.zRot = 0.80F;
					LeftArm.zRot = -0.80F;
				}
				
			}
		}, 0.5f);
	}
	
	@Override
	public ResourceLocation getTextureLocation(ValtosEntity entity) {
		return entityTexture;
	}
}
