/*
 * Draws the nacht faust mob with Modelnacht_faust baked from its layer location, a 0.5 shadow
 * radius and no extra layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelnacht_faust;
import net.ixnetix.entity.NachtFaustEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NachtFaustRenderer extends MobRenderer<NachtFaustEntity, Modelnacht_faust<NachtFaustEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/nacht_faust.png");

    public NachtFaustRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelnacht_faust<NachtFaustEntity>(context.bakeLayer(Modelnacht_faust.LAYER_LOCATION)), 0.5f);
    }

    /**
     * Every entity gets the same texture, and the field holds it so the location is parsed once
     * per renderer rather than on every frame.
     */
    @Override
    public ResourceLocation getTextureLocation(NachtFaustEntity entity) {
        return entityTexture;
    }
}
