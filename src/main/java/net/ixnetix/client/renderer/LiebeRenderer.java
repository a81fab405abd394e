/*
 * Draws Liebe entities with a held-item layer, and shrinks both the model and its shadow while the
 * entity's bond mode is 2. render sets the shadow size before each frame, and scale applies the
 * shrink ahead of the base scaling, so both follow the mode without keeping any other state.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.Modelliebe;
import net.ixnetix.entity.LiebeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class LiebeRenderer extends MobRenderer<LiebeEntity, Modelliebe<LiebeEntity>> {
	@Override
	public void render(LiebeEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		// One renderer serves every Liebe, so the radius is set back to 0.5 each frame; otherwise
		// a shrunken entity would leave its 0.12 shadow on the next one drawn.
		this.shadowRadius = entity.bondMode() == 2 ? 0.12F : 0.5F;
		super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
	}

	@Override
	protected void scale(LiebeEntity entity, PoseStack poseStack, float partialTickTime) {
		// Multiplies all three axes by 0.28, and the base scale then applies on top of it.
		if (entity.bondMode() == 2)
			poseStack.scale(0.28F, 0.28F, 0.28F);
		super.scale(entity, poseStack, partialTickTime);
	}

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/liebe.png");

	public LiebeRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelliebe<>(context.bakeLayer(Modelliebe.LAYER_LOCATION)), 0.5f);
		this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
	}

	@Override
	public ResourceLocation getTextureLocation(LiebeEntity entity) {
		return entityTexture;
	}
}
