/*
 * Draws the Naamah mob with one fixed texture and hides the model's torso for the length of a
 * single render call whenever fireBody is set.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.ModelNaamah;
import net.ixnetix.entity.NaamahEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NaamahRenderer extends MobRenderer<NaamahEntity, ModelNaamah<NaamahEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/naamah.png");
	public NaamahRenderer(EntityRendererProvider.Context context) {
		super(context, new ModelNaamah<NaamahEntity>(context.bakeLayer(ModelNaamah.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public void render(NaamahEntity entity, float yaw, float partial, PoseStack raw, MultiBufferSource buffer, int light) {
		ModelPart torso = getModel().torso;
		// One model instance serves every Naamah this renderer draws, so the earlier skipDraw
		// value is saved and restored in finally. This happens even if rendering throws, which
		// keeps a hidden torso from leaking into other entities or frames.
		boolean skip = torso.skipDraw;
		torso.skipDraw = skip || entity.fireBody();
		try {
			super.render(entity, yaw, partial, raw, buffer, light);
		} finally {
			torso.skipDraw = skip;
		}
	}

	@Override
	public ResourceLocation getTextureLocation(NaamahEntity entity) {
		return entityTexture;
	}
}
