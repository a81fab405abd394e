/*
 * Draws each BlackSlashEntity with the Modelslash model baked from its layer location and a single
 * fixed texture. Posing and layers are left to the inherited MobRenderer.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelslash;
import net.ixnetix.entity.BlackSlashEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class BlackSlashRenderer extends MobRenderer<BlackSlashEntity, Modelslash<BlackSlashEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/blackformtexture.png");

    public BlackSlashRenderer(EntityRendererProvider.Context context) {
        // The 0.5 argument is the shadow radius in blocks.
        super(context, new Modelslash(context.bakeLayer(Modelslash.LAYER_LOCATION)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(BlackSlashEntity entity) {
        return entityTexture;
    }
}
