/*
 * Draws the black moon entity as a player-shaped humanoid with an armor layer made from the player
 * inner and outer armor models. It uses the texture at textures/entities/invisible.png and is
 * scaled down to one tenth.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.entity.BlackMoonEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class BlackMoonRenderer extends HumanoidMobRenderer<BlackMoonEntity, HumanoidModel<BlackMoonEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/invisible.png");

    public BlackMoonRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        this.addLayer(new HumanoidArmorLayer(this,
                new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    protected void scale(BlackMoonEntity entity, PoseStack poseStack, float partialTickTime) {
        // The model and its armor layer are drawn after this call, so both end up at 0.1 of normal
        // player size in every axis.
        poseStack.scale(0.1f, 0.1f, 0.1f);
    }

    @Override
    public ResourceLocation getTextureLocation(BlackMoonEntity entity) {
        return entityTexture;
    }
}
