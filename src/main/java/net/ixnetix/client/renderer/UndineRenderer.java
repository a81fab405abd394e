/*
 * Renders the undine mob with its baked model and fixed texture. Each frame it scales the shadow
 * to the entity's current size before delegating to standard mob rendering, and it raises block
 * light to at least 9 so the mob stays lit in darkness.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.ModelUndine;
import net.ixnetix.entity.UndineEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class UndineRenderer extends MobRenderer<UndineEntity, ModelUndine<UndineEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/undine.png");
	
	public UndineRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context) {
		// 0.35 is only the initial shadow radius; render replaces it every frame.
		super(context, new ModelUndine<>(context.bakeLayer(ModelUndine.LAYER_LOCATION)), 0.35f);
	}
	
	@Override
	public void render(UndineEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Scale the shadow with the entity's size.
		this.shadowRadius = 0.35f * entity.getScale();
		super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}
	
	@Override
	protected int getBlockLightLevel(UndineEntity entity, BlockPos pos) {
		// Never render darker than block light level 9.
		return Math.max(9, super.getBlockLightLevel(entity, pos));
	}
	
	@Override
	public ResourceLocation getTextureLocation(UndineEntity entity) {
		return entityTexture;
	}
}
