package net.ixnetix.client.renderer;

import net.ixnetix.entity.WanderingMerchantEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a merchant, or its guard, on the player model with its own skin; the humanoid renderer adds the item it holds.
 */
public class WanderingMerchantRenderer extends HumanoidMobRenderer<WanderingMerchantEntity, HumanoidModel<WanderingMerchantEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/wandering_merchant.png");

	public WanderingMerchantRenderer(EntityRendererProvider.Context context) {
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(WanderingMerchantEntity entity) {
		return entityTexture;
	}
}
