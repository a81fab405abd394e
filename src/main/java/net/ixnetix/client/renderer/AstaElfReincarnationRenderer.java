/*
 * Renders the elf reincarnation Asta entity with the Asta model and shared texture, adding only
 * the equipment and witch form layers over the base body.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaElfReincarnationEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AstaElfReincarnationRenderer extends MobRenderer<AstaElfReincarnationEntity, Modelasta<AstaElfReincarnationEntity>> {

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/asta.png");

	public AstaElfReincarnationRenderer(EntityRendererProvider.Context context) {
		// 0.5 is the shadow radius; the equipment layer is added first, so it renders before the
		// witch form layer.
		super(context, new Modelasta<>(context.bakeLayer(Modelasta.LAYER_LOCATION)), 0.5f);
		addLayer(CloverHumanoidEquipmentLayer.forAsta(this, context));
		addLayer(new CloverWitchAstaFormLayer<>(this, context));
	}

	@Override
	public ResourceLocation getTextureLocation(AstaElfReincarnationEntity entity) {
		return entityTexture;
	}
}
