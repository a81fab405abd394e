/*
 * Generic base renderer for Yuno entities. It bakes the Yuno model, returns one texture for every
 * subtype and adds the humanoid equipment layer built by forYuno. Subclasses only bind T and pass
 * the context along.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelyuno;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class YunoGrinberryallRenderer<T extends YunoGrinberryallEntity> extends MobRenderer<T, Modelyuno<T>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/yuno.png");

    public YunoGrinberryallRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelyuno<>(context.bakeLayer(Modelyuno.LAYER_LOCATION)), 0.5f);
        // The layer is registered after the model is set up, and layers draw after the base model
        // each frame.
        this.addLayer(CloverHumanoidEquipmentLayer.forYuno(this, context));
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return this.entityTexture;
    }
}
