/*
 * Draws the final arc entity with the same Modelnacht_faust geometry and nacht_faust texture as
 * NachtFaustRenderer, typed for NachtFinalArcEntity, with a 0.5 shadow radius.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelnacht_faust;
import net.ixnetix.entity.NachtFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NachtFinalArcRenderer extends MobRenderer<NachtFinalArcEntity, Modelnacht_faust<NachtFinalArcEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/nacht_faust.png");

    public NachtFinalArcRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelnacht_faust<NachtFinalArcEntity>(context.bakeLayer(Modelnacht_faust.LAYER_LOCATION)), 0.5f);
    }

    /**
     * There is no per-entity variation: every instance, whatever its state, gets the texture
     * location parsed once when the renderer was built.
     */
    @Override
    public ResourceLocation getTextureLocation(NachtFinalArcEntity entity) {
        return entityTexture;
    }
}
