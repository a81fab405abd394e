/*
 * Draws each AstaEntity with a Modelasta model baked from that model's layer location and one
 * fixed texture. The inherited MobRenderer does the posing, lighting and layer passes.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AstaRenderer extends MobRenderer<AstaEntity, Modelasta<AstaEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/asta.png");

    public AstaRenderer(EntityRendererProvider.Context context) {
        // The 0.5 is the shadow radius in blocks.
        super(context, new Modelasta(context.bakeLayer(Modelasta.LAYER_LOCATION)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(AstaEntity entity) {
        return entityTexture;
    }
}
