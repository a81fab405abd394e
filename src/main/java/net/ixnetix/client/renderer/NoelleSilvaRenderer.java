/*
 * Uses the baked noelle_silva model and texture for this entity and adds a NoelleValkyrieLayer
 * over it. It has no custom animation, scale or texture switching.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.NoelleValkyrieLayer;
import net.ixnetix.client.model.Modelnoelle_silva;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NoelleSilvaRenderer extends MobRenderer<NoelleSilvaEntity, Modelnoelle_silva<NoelleSilvaEntity>> {

	/**
	 * This path is the same one used by each noelle_silva-model renderer in this package.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/noelle_silva.png");

	public NoelleSilvaRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelnoelle_silva<>(context.bakeLayer(Modelnoelle_silva.LAYER_LOCATION)), 0.5F);
		// The layer is parented to this renderer, so it draws after the base model each frame.
		this.addLayer(new NoelleValkyrieLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(NoelleSilvaEntity entity) {
		return entityTexture;
	}
}
