/*
 * Renders the Rhya mob with a fixed texture through CloverRhyaModel, plus one extra layer. For
 * each hand holding the KATANA item, that layer draws the stack attached to the matching model
 * arm. When the entity is awakened, the layer also draws the evil eye on the model's head. Both
 * parts of the layer are skipped while the entity is invisible.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverEvilEyeLayer;
import net.ixnetix.client.CloverRhyaModel;
import net.ixnetix.client.model.Modelrhya;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class RhyaRenderer extends MobRenderer<RhyaEntity, Modelrhya<RhyaEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/rhya.png");

	public RhyaRenderer(EntityRendererProvider.Context context) {
    	// The model is a CloverRhyaModel. The layer below reaches its parts by casting the parent
    	// model to Modelrhya.
    	super(context, new CloverRhyaModel(context.bakeLayer(Modelrhya.LAYER_LOCATION)), 0.5f);
    	this.addLayer(new RenderLayer<RhyaEntity, Modelrhya<RhyaEntity>>(this) {
        	@Override
        	public void render(PoseStack pose, MultiBufferSource buffers, int light, RhyaEntity entity, float walk, float speed, float partial, float age, float yaw, float pitch) {
        		// Both hands are checked, and only KATANA stacks are drawn here. Any other held
        		// item gets no rendering from this renderer.
        		if (!entity.isInvisible()) for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack stack = entity.getItemInHand(hand); if (!stack.is((Item) IxnetixModItems.KATANA.get())) continue;
                    // The off hand is always treated as the left arm.
                    boolean left = hand == InteractionHand.OFF_HAND; pose.pushPose();
                    (left ? ((Modelrhya<?>) getParentModel()).LeftArm : ((Modelrhya<?>) getParentModel()).RightArm).translateAndRotate(pose);
                    // After the arm's transform, the blade is turned −90° on X and 180° on Y. It
                    // is then shifted 1/16, 0.125 and −0.625 blocks, with the x sign flipped for
                    // the left hand.
                    pose.mulPose(Axis.XP.rotationDegrees(-90)); pose.mulPose(Axis.YP.rotationDegrees(180)); pose.translate((left ? -1 : 1) / 16D, .125, -.625);
                    // The push/pop pair keeps the arm transform from affecting the second hand or
                    // the eye.
                    Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(entity, stack, left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, left, pose, buffers, light); pose.popPose();
                } if (entity.awakened() && !entity.isInvisible()) {
                    // The eye is given the head part, so it follows the head's pose.
                    CloverEvilEyeLayer.renderEye(pose, buffers, light, ((Modelrhya<?>) getParentModel()).Head);
            }
        }
    });
	}

    @Override
    public ResourceLocation getTextureLocation(RhyaEntity entity) {
		return entityTexture;
	}
}
