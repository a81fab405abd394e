/*
 * Renders a mob using a CloverPatryModel and adds a layer that draws the held main-hand item in
 * its right hand. The layer depends on the parent model's RightArm part to find where to place the
 * item, and it runs after the body each frame.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverPatryModel;
import net.ixnetix.client.model.Modelpatry;
import net.ixnetix.entity.PatryEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

public class PatryRenderer extends MobRenderer<PatryEntity, Modelpatry<PatryEntity>> {

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/patry.png");

	public PatryRenderer(EntityRendererProvider.Context context) {
		super(context, new CloverPatryModel(context.bakeLayer(Modelpatry.LAYER_LOCATION)), 0.5F);
		this.addLayer(new RenderLayer<>(this) {
			@Override
			public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, PatryEntity entity,
					float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
					float headPitch) {

				// Nothing is drawn for an invisible entity or an empty main hand, so the arm
				// transform is only applied when there is an item to show.
				if (!entity.isInvisible() && !entity.getMainHandItem().isEmpty()) {
					// The push here and the pop below keep the arm and item transforms from
					// leaking into later layers.
					pose.pushPose();

					// Moves the pose onto the right arm's pivot and rotation, so the item follows
					// the animated arm.
					this.getParentModel().RightArm.translateAndRotate(pose);
					pose.mulPose(Axis.XP.rotationDegrees((float) (-90)));
					pose.mulPose(Axis.YP.rotationDegrees((float) 180));
					// These rotations and this offset place the item at the end of the arm in the
					// third-person right-hand orientation the item renderer expects.
					pose.translate(-0.0625, 0.125, -0.625);

					context.getItemInHandRenderer().renderItem(entity, entity.getMainHandItem(),
							ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffer, packedLight);
					pose.popPose();
				}
			}
		});
	}

	@Override
	public ResourceLocation getTextureLocation(PatryEntity entity) {
		return entityTexture;
	}
}
