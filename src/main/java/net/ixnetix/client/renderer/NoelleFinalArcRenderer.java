/*
 * Draws the entity with the noelle_silva baked model and texture, then passes each frame through
 * an extra NoelleValkyrieLayer. It has no animation or scaling of its own.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.NoelleValkyrieLayer;
import net.ixnetix.client.model.Modelnoelle_silva;
import net.ixnetix.entity.NoelleFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NoelleFinalArcRenderer extends MobRenderer<NoelleFinalArcEntity, Modelnoelle_silva<NoelleFinalArcEntity>> {

	/**
	 * The same texture is shared by the other renderers that use the noelle_silva model.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/noelle_silva.png");

	public NoelleFinalArcRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelnoelle_silva<>(context.bakeLayer(Modelnoelle_silva.LAYER_LOCATION)), 0.5F);
		// Passing this renderer gives the layer access to the parent model and draws it after the
		// body.
		this.addLayer(new NoelleValkyrieLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(NoelleFinalArcEntity entity) {
		return entityTexture;
	}
}
