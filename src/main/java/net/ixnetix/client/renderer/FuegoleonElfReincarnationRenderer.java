/*
 * Draws this fuegoleon variant with the shared fuegoleon model and texture. It uses a 0.5 shadow
 * and has no extra layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelfuegoleon;
import net.ixnetix.entity.FuegoleonElfReincarnationEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class FuegoleonElfReincarnationRenderer extends MobRenderer<FuegoleonElfReincarnationEntity, Modelfuegoleon<FuegoleonElfReincarnationEntity>> {
	/**
	 * This is the same texture path as the other fuegoleon renderers, so editing that file changes
	 * all of them.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/fuegoleon.png");

	public FuegoleonElfReincarnationRenderer(EntityRendererProvider.Context context) {
		// The geometry is baked from Modelfuegoleon's layer, which is shared with the other
		// fuegoleon renderers.
		super(context, new Modelfuegoleon<FuegoleonElfReincarnationEntity>(context.bakeLayer(Modelfuegoleon.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(FuegoleonElfReincarnationEntity entity) {
		return this.entityTexture;
	}
}
