/*
 * Renders the final arc Asta entity with the Asta model, shared texture and five overlay layers,
 * the same layer set and order as the spade raid renderer.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AstaFinalArcRenderer extends MobRenderer<AstaFinalArcEntity, Modelasta<AstaFinalArcEntity>> {

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/asta.png");

	public AstaFinalArcRenderer(EntityRendererProvider.Context context) {
		// Shadow radius is 0.5; layers render in list order, so sword flight comes after the union
		// and focus layers.
		super(context, new Modelasta<>(context.bakeLayer(Modelasta.LAYER_LOCATION)), 0.5f);
		addLayer(CloverHumanoidEquipmentLayer.forAsta(this, context));
		addLayer(new CloverWitchAstaFormLayer<>(this, context));
		addLayer(new CloverAstaUnionLayer<>(this, context));
		addLayer(new CloverAstaFocusLayer<>(this));
		addLayer(new CloverAstaSwordFlightLayer<>(this, context));
	}

	@Override public ResourceLocation getTextureLocation(AstaFinalArcEntity entity) { return entityTexture; }
}
