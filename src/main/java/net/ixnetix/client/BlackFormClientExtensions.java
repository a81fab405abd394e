/*
 * Makes the black-form helmet and chestplate render as parts of a baked black-form model, with two
 * drawing paths. On the normal path, getHumanoidArmorModel builds a humanoid wrapper on first use
 * whose root holds only the slot's black-form parts. It copies the default model's pose into that
 * wrapper and records entity, stack and slot, and renderToBuffer runs BlackFormArmorAnimator
 * before drawing. When CloverAnimatorPlayback has a pose for the entity, renderToBuffer draws
 * nothing and renderAnimatorArmor is expected to draw the worn pieces from one shared model
 * instead.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.Map;

import net.ixnetix.client.model.Modelblackform;
import net.ixnetix.client.renderer.CloverArmorItemRenderer;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackFormClientExtensions {
	private static final ResourceLocation BLACK_FORM_TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/blackasta.png");
	/**
	 * Shared by every entity drawn through renderAnimatorArmor, so its pose and visibility are
	 * overwritten on each call.
	 */
	private static Modelblackform<LivingEntity> animatorBlackFormModel;

	private BlackFormClientExtensions() {
	}

	@SubscribeEvent
	public static void register(RegisterClientExtensionsEvent event) {
		// The flag picks which parts the wrapper exposes: true gives the head only, false gives
		// body and both arms.
		event.registerItem(new BlackFormArmorExtension(true), IxnetixModItems.BLACK_FORM_HELMET.get());
		event.registerItem(new BlackFormArmorExtension(false), IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
	}

	public static void renderAnimatorArmor(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
			int packedOverlay, LivingEntity living, HumanoidModel<?> posedModel) {
		ItemStack helmet = living.getItemBySlot(EquipmentSlot.HEAD);
		ItemStack chest = living.getItemBySlot(EquipmentSlot.CHEST);
		boolean hasHelmet = helmet.is(IxnetixModItems.BLACK_FORM_HELMET.get());
		boolean hasChest = chest.is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
		// Returning here means an entity without either piece never bakes the shared model or
		// requests a buffer.
		if (!hasHelmet && !hasChest) {
			return;
		}

		Modelblackform<LivingEntity> model = animatorModel();
		VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucent(BLACK_FORM_TEXTURE));
		if (hasHelmet) {
			// The pose is copied again before each slot, so the chest pass starts from the posed
			// model rather than from whatever the head pass left on the shared parts.
			copyPose(posedModel, model);
			BlackFormArmorAnimator.apply(model, living, helmet, EquipmentSlot.HEAD);
			// ModelPart.render skips hidden parts, so only the head draws here even if other parts
			// are children of it.
			setAnimatorArmorVisibility(model, true, false);
			model.bipedHead.render(poseStack, vertexConsumer, packedLight, packedOverlay, -1);
		}

		if (hasChest) {
			copyPose(posedModel, model);
			BlackFormArmorAnimator.apply(model, living, chest, EquipmentSlot.CHEST);
			setAnimatorArmorVisibility(model, false, true);
			model.bipedBody.render(poseStack, vertexConsumer, packedLight, packedOverlay, -1);
			model.bipedRightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, -1);
			model.bipedLeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, -1);
		}

		// Restores head and upper-body visibility so the next caller does not inherit the
		// chest-only flags; the legs stay hidden.
		setAnimatorArmorVisibility(model, true, true);
	}

	/**
	 * Bakes the layer on the first call only; later calls return the same instance.
	 */
	private static Modelblackform<LivingEntity> animatorModel() {
		if (animatorBlackFormModel == null) {
			animatorBlackFormModel = new Modelblackform<>(
					Minecraft.getInstance().getEntityModels().bakeLayer(Modelblackform.LAYER_LOCATION));
		}
		return animatorBlackFormModel;
	}

	private static void copyPose(HumanoidModel<?> source, Modelblackform<?> target) {
		target.bipedHead.copyFrom(source.head);
		target.bipedBody.copyFrom(source.body);
		target.bipedRightArm.copyFrom(source.rightArm);
		target.bipedLeftArm.copyFrom(source.leftArm);
		target.bipedRightLeg.copyFrom(source.rightLeg);
		target.bipedLeftLeg.copyFrom(source.leftLeg);
	}

	private static void setAnimatorArmorVisibility(Modelblackform<?> model, boolean head, boolean chest) {
		model.bipedHead.visible = head;
		model.bipedBody.visible = chest;
		model.bipedRightArm.visible = chest;
		model.bipedLeftArm.visible = chest;
		// Neither slot covers the legs, so they are hidden in every combination.
		model.bipedRightLeg.visible = false;
		model.bipedLeftLeg.visible = false;
	}

	private static final class BlackFormArmorExtension implements IClientItemExtensions {
		private final boolean helmet;
		/**
		 * Built on the first getHumanoidArmorModel call and then reused, one per extension and so
		 * one per item.
		 */
		private BlackFormArmorModel armorModel;
		private Modelblackform<LivingEntity> blackFormModel;

		private BlackFormArmorExtension(boolean helmet) {
			this.helmet = helmet;
		}

		@Override
		public BlockEntityWithoutLevelRenderer getCustomRenderer() {
			return CloverArmorItemRenderer.get();
		}

		@Override
		public HumanoidModel getHumanoidArmorModel(LivingEntity living, ItemStack stack, EquipmentSlot slot, HumanoidModel defaultModel) {
			if (armorModel == null) {
				createModel();
			}
			// The wrapper's parts are the same objects as blackFormModel's, so copying the default
			// pose here moves the black-form parts themselves.
			defaultModel.copyPropertiesTo(armorModel);
			armorModel.prepare(living, stack, slot);
			return armorModel;
		}

		private void createModel() {
			blackFormModel = new Modelblackform<>(
					Minecraft.getInstance().getEntityModels().bakeLayer(Modelblackform.LAYER_LOCATION));
			// HumanoidModel's constructor looks up all seven names below, so each must be present;
			// slots this item does not cover point at this part, which has no cubes and no
			// children.
			ModelPart empty = new ModelPart(Collections.emptyList(), Collections.emptyMap());

			if (helmet) {
				armorModel = new BlackFormArmorModel(new ModelPart(Collections.emptyList(), Map.of(
						"head", blackFormModel.bipedHead,
						"hat", empty,
						"body", empty,
						"right_arm", empty,
						"left_arm", empty,
						"right_leg", empty,
						"left_leg", empty
				)), blackFormModel);
			} else {
				armorModel = new BlackFormArmorModel(new ModelPart(Collections.emptyList(), Map.of(
						"head", empty,
						"hat", empty,
						"body", blackFormModel.bipedBody,
						"right_arm", blackFormModel.bipedRightArm,
						"left_arm", blackFormModel.bipedLeftArm,
						"right_leg", empty,
						"left_leg", empty
				)), blackFormModel);
			}
		}
	}

	private static final class BlackFormArmorModel extends HumanoidModel<LivingEntity> {
		private final Modelblackform<LivingEntity> blackFormModel;
		private LivingEntity living;
		private ItemStack stack = ItemStack.EMPTY;
		private EquipmentSlot slot = EquipmentSlot.CHEST;

		private BlackFormArmorModel(ModelPart root, Modelblackform<LivingEntity> blackFormModel) {
			super(root);
			this.blackFormModel = blackFormModel;
		}

		/**
		 * Called every time the model is handed out, so the fields describe the most recent
		 * entity, stack and slot.
		 */
		private void prepare(LivingEntity living, ItemStack stack, EquipmentSlot slot) {
			this.living = living;
			this.stack = stack;
			this.slot = slot;
		}

		@Override
		public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
			// Skip when an animator pose is active; the armor is drawn by renderAnimatorArmor instead
			if (living != null && CloverAnimatorPlayback.poseFor(living.getUUID(), 0f) != null) {
				return;
			}

			// A null entity means prepare has not run yet, and the model draws with only the
			// copied default pose.
			if (living != null) {
				BlackFormArmorAnimator.apply(blackFormModel, living, stack, slot);
			}
			// The superclass draws the wrapper's named parts, and only the ones mapped to real
			// black-form parts have geometry.
			super.renderToBuffer(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		}
	}
}
