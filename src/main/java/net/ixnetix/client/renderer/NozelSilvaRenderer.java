/*
 * Renders this entity with the nozel model scaled to 0.9 and picks the texture per frame. The
 * plain nozel texture is used unless guardianActive() is true, in which case
 * CloverGuardianTextures derives a variant from it.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverGuardianTextures;
import net.ixnetix.client.model.Modelnozel;
import net.ixnetix.entity.NozelSilvaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NozelSilvaRenderer extends MobRenderer<NozelSilvaEntity, Modelnozel<NozelSilvaEntity>> {

	/**
	 * This is both the default texture and the source passed to CloverGuardianTextures for the
	 * guardian look.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/nozel.png");

	public NozelSilvaRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelnozel<>(context.bakeLayer(Modelnozel.LAYER_LOCATION)), 0.5F);
	}

	/**
	 * A uniform 0.9 scale shrinks the model evenly on every axis, whatever state the entity is in.
	 */
	@Override
	protected void scale(NozelSilvaEntity entity, PoseStack pose, float partial) {
		pose.scale(0.9F, 0.9F, 0.9F);
	}

	@Override
	public ResourceLocation getTextureLocation(NozelSilvaEntity entity) {
		// Evaluated on every frame, so the guardian texture appears and disappears with the
		// entity's state.
		return entity.guardianActive() ? CloverGuardianTextures.texture(entityTexture, false) : entityTexture;
	}
}
