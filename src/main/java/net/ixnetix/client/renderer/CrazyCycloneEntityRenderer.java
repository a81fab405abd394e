package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.model.Modelcrazycycloneentity;
import net.ixnetix.entity.CrazyCycloneEntityEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Crazy Cyclone is a broom, so it banks into its turns as the plain broom does.
 */
public class CrazyCycloneEntityRenderer extends MobRenderer<CrazyCycloneEntityEntity, Modelcrazycycloneentity<CrazyCycloneEntityEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/crazycycloneentity.png");

	public CrazyCycloneEntityRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelcrazycycloneentity<>(context.bakeLayer(Modelcrazycycloneentity.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(CrazyCycloneEntityEntity entity) {
		return entityTexture;
	}

	@Override
	protected void setupRotations(CrazyCycloneEntityEntity entity, PoseStack poseStack, float bob,
			float yBodyRot, float partialTick, float scale) {
		super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
		// bankRoll is in degrees, interpolated with partialTick; it turns about the broom's own Z
		// axis after the body yaw.
		poseStack.mulPose(Axis.ZP.rotationDegrees(entity.bankRoll(partialTick)));
	}
}
