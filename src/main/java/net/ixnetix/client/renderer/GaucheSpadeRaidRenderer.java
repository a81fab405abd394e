/*
 * Draws the spade-raid gauche with the shared gauche model and texture. It uses a 0.5 shadow and
 * has no extra layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelgauche;
import net.ixnetix.entity.GaucheSpadeRaidEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GaucheSpadeRaidRenderer extends MobRenderer<GaucheSpadeRaidEntity, Modelgauche<GaucheSpadeRaidEntity>> {
	/**
	 * Every instance uses this texture, the same file as the other gauche renderers.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/gauche.png");

	public GaucheSpadeRaidRenderer(EntityRendererProvider.Context context) {
		// Modelgauche.LAYER_LOCATION supplies the geometry shared by the gauche variants.
		super(context, new Modelgauche<GaucheSpadeRaidEntity>(context.bakeLayer(Modelgauche.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(GaucheSpadeRaidEntity entity) {
		return this.entityTexture;
	}
}
