/*
 * Renders the jester with its model and an ItemInHandLayer that draws held items. The model's
 * posing is handed to CloverJesterAnimation through a private subclass.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.CloverJesterAnimation;
import net.ixnetix.client.model.Modeljester_garandros;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class JesterGarandrosRenderer extends MobRenderer<JesterGarandrosEntity, Modeljester_garandros<JesterGarandrosEntity>> {

    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/jester_garandros.png");

    public JesterGarandrosRenderer(EntityRendererProvider.Context context) {
        super(context, new AnimatedJesterModel(context.bakeLayer(Modeljester_garandros.LAYER_LOCATION)), 0.5f);
        this.addLayer(new ItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    /**
     * This subclass exists only to replace setupAnim. Every argument is passed on unchanged to
     * CloverJesterAnimation.pose, so the base model's own setupAnim is not used.
     */
    private static final class AnimatedJesterModel extends Modeljester_garandros<JesterGarandrosEntity> {
        private AnimatedJesterModel(ModelPart root) { super(root); }

        @Override
        public void setupAnim(JesterGarandrosEntity entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
            CloverJesterAnimation.pose(this, entity, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(JesterGarandrosEntity entity) {
        return entityTexture;
    }
}
