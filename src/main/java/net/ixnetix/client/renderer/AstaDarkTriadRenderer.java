/*
 * Renders the dark triad Asta entity with the Asta model, the shared Asta texture and five overlay
 * layers on top of the base body.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaDarkTriadEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AstaDarkTriadRenderer extends MobRenderer<AstaDarkTriadEntity, Modelasta<AstaDarkTriadEntity>> {

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/asta.png");

	public AstaDarkTriadRenderer(EntityRendererProvider.Context context) {
		// The 0.5 argument is the shadow radius; layers render in the order they are added, each
		// after the base model.
		super(context, new Modelasta<>(context.bakeLayer(Modelasta.LAYER_LOCATION)), 0.5f);
		addLayer(CloverHumanoidEquipmentLayer.forAsta(this, context));
		addLayer(new CloverWitchAstaFormLayer<>(this, context));
		addLayer(new CloverAstaDevilArmLayer(this));
		addLayer(new CloverAstaBerserkLayer(this, context));
		addLayer(new CloverAstaSwordFlightLayer<>(this, context));
	}

	@Override
	public ResourceLocation getTextureLocation(AstaDarkTriadEntity entity) {
		return entityTexture;
	}
}
