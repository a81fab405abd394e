/*
 * Draws this entity with the Luck Voltia model and texture, and adds a lightning layer that
 * renders after the model every frame.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.LuckLightningLayer;
import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.entity.LuckElfReincarnationEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LuckElfReincarnationRenderer extends MobRenderer<LuckElfReincarnationEntity, Modelluck_voltia<LuckElfReincarnationEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/luck_voltia.png");

	public LuckElfReincarnationRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelluck_voltia<>(context.bakeLayer(Modelluck_voltia.LAYER_LOCATION)), 0.5f);
		// The layer takes this renderer as its parent, so it reads the same model and entity state
		// when it draws.
		this.addLayer(new LuckLightningLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(LuckElfReincarnationEntity entity) {
		return entityTexture;
	}
}
