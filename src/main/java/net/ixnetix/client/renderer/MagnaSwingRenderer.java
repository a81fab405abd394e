/*
 * Draws the magna mob with Modelmagnaentity and one fixed texture, then stacks four render layers
 * that run after the body in the order added: the main-hand item, the off-hand item, flame
 * knuckles on both hands for a qualifying controller player, and a glasses mesh on the head. Each
 * layer pushes the pose, applies the Waist transform and then an arm's or the head's, so the drawn
 * piece follows that part. It then pops the pose so the next layer starts again from the body
 * transform.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverGlassesMesh;
import net.ixnetix.client.CloverPuppetAvatarClient;
import net.ixnetix.client.CloverSoulChainEffects;
import net.ixnetix.client.model.Modelmagnaentity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class MagnaSwingRenderer extends MobRenderer<MagnaSwingEntity, Modelmagnaentity<MagnaSwingEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/magna.png");

	public MagnaSwingRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelmagnaentity<MagnaSwingEntity>(context.bakeLayer(Modelmagnaentity.LAYER_LOCATION)), 0.5f);
		this.addLayer(new RenderLayer<MagnaSwingEntity, Modelmagnaentity<MagnaSwingEntity>>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn, MagnaSwingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
				// Invisible mobs show no held item, and an empty stack is skipped below, so an
				// empty hand draws nothing.
				if (entity.isInvisible())
					return;
				ItemStack mainHand = entity.getMainHandItem();
				if (!mainHand.isEmpty()) {
					poseStack.pushPose();
					this.getParentModel().Waist.translateAndRotate(poseStack);
					this.getParentModel().RightArm.translateAndRotate(poseStack);
					// After the arm transform the item is turned -90 degrees about X and 180 about
					// Y, then shifted 0.0625 (one sixteenth of a block), 0.125 and -0.625 along
					// the rotated axes; the off-hand layer mirrors only the X offset.
					poseStack.mulPose(Axis.XP.rotationDegrees(-90));
					poseStack.mulPose(Axis.YP.rotationDegrees(180));
					poseStack.translate(-0.0625, 0.125, -0.625);
					// The false flag marks the right hand to match THIRD_PERSON_RIGHT_HAND; the
					// off-hand layer passes true with the left-hand context.
					context.getItemInHandRenderer().renderItem(entity, mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, bufferIn, packedLightIn);
					poseStack.popPose();
				}
			}
		});
		this.addLayer(new RenderLayer<MagnaSwingEntity, Modelmagnaentity<MagnaSwingEntity>>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn, MagnaSwingEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
				if (entity.isInvisible())
					return;
				ItemStack offHand = entity.getOffhandItem();
				if (!offHand.isEmpty()) {
					poseStack.pushPose();
					this.getParentModel().Waist.translateAndRotate(poseStack);
					this.getParentModel().LeftArm.translateAndRotate(poseStack);
					poseStack.mulPose(Axis.XP.rotationDegrees(-90));
					poseStack.mulPose(Axis.YP.rotationDegrees(180));
					poseStack.translate((0.0625), 0.125, -0.625);
					context.getItemInHandRenderer().renderItem(entity, offHand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true, poseStack, bufferIn, packedLightIn);
					poseStack.popPose();
				}
			}
		});
		this.addLayer(new RenderLayer<MagnaSwingEntity, Modelmagnaentity<MagnaSwingEntity>>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn, MagnaSwingEntity entity,
					float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
				// Draws only when controller returns a player, the mob is visible and
				// CloverSoulChainEffects.caster accepts that player.
				Player controller = CloverPuppetAvatarClient.controller(entity);
				if (controller == null || entity.isInvisible() || !CloverSoulChainEffects.caster(controller)) return;
				// One pass per hand: true uses RightArm, the right-hand context and a -0.0625 X
				// offset, while false uses LeftArm, the left-hand context and +0.0625.
				for (boolean right : new boolean[]{true, false}) {
					poseStack.pushPose();
					this.getParentModel().Waist.translateAndRotate(poseStack);
					(right ? this.getParentModel().RightArm : this.getParentModel().LeftArm).translateAndRotate(poseStack);
					poseStack.mulPose(Axis.XP.rotationDegrees(-90));
					poseStack.mulPose(Axis.YP.rotationDegrees(180));
					poseStack.translate(right ? -0.0625 : 0.0625, 0.125, -0.625);
					// The controller player, not the mob, is passed as the holder, a new
					// FLAME_KNUCKLES stack is built on every frame, and the fixed light 0xF000F0
					// replaces packedLightIn, so the knuckles ignore the mob's lighting.
					context.getItemInHandRenderer().renderItem(controller,
							new ItemStack((ItemLike) IxnetixModItems.FLAME_KNUCKLES.get()),
							right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
							!right, poseStack, bufferIn, 0xF000F0);
					poseStack.popPose();
				}
			}
		});
		this.addLayer(new RenderLayer<MagnaSwingEntity, Modelmagnaentity<MagnaSwingEntity>>(this) {
			// Looked up once when the layer is built; the glasses are drawn from this child part
			// only, not from the whole mesh root.
			private final ModelPart wearable = CloverGlassesMesh.root().getChild("head");
			@Override
			public void render(PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn, MagnaSwingEntity entity,
					float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
				// Unlike the knuckle layer, this one checks only invisibility, so the glasses
				// appear on every visible mob.
				if (entity.isInvisible()) return;
				poseStack.pushPose();
				this.getParentModel().Waist.translateAndRotate(poseStack);
				this.getParentModel().Head.translateAndRotate(poseStack);
				// The opaque white tint 0xFFFFFFFF leaves the texture colors as they are; the
				// texture location is parsed again on every call.
				wearable.render(poseStack, bufferIn.getBuffer(RenderType.entityCutoutNoCull(
						ResourceLocation.parse("ixnetix:textures/entities/magnaglasses.png"))),
						packedLightIn, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
				poseStack.popPose();
			}
		});
	}

	@Override
	public ResourceLocation getTextureLocation(MagnaSwingEntity entity) {
		return entityTexture;
	}
}
