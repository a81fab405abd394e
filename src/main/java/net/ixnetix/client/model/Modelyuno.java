/*
 * Builds a nine-part entity model tree and draws it. createBodyLayer defines every part without
 * cubes on a 64 by 64 texture. The constructor reads each part back by the same name, so the root
 * it receives must be baked from that definition. The arms are children of body; the other seven
 * parts sit on the root, and renderToBuffer draws them one by one.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Humanoid model. Its geometry is left blank: the tree holds only the parts that other classes
 * look up by name. The arms hang under body, which the held items follow. Poses come from
 * CharacterAnimationMixin.
 */
public class Modelyuno<T extends Entity> extends EntityModel<T> {
	/**
	 * Layer key ixnetix:modelyuno, layer main, for baking the root this constructor reads.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelyuno"), "main");
	public final ModelPart head;
	public final ModelPart body;
	public final ModelPart right_arm;
	public final ModelPart left_arm;
	public final ModelPart torso;
	public final ModelPart right_leg;
	public final ModelPart left_leg;
	public final ModelPart armorRightBoot;
	public final ModelPart armorLeftBoot;

	public Modelyuno(ModelPart root) {
		this.head = root.getChild("head");
		this.body = root.getChild("body");
		// The arms are looked up on body, so body must be fetched before them.
		this.right_arm = this.body.getChild("right_arm");
		this.left_arm = this.body.getChild("left_arm");
		this.torso = root.getChild("torso");
		this.right_leg = root.getChild("right_leg");
		this.left_leg = root.getChild("left_leg");
		this.armorRightBoot = root.getChild("armorRightBoot");
		this.armorLeftBoot = root.getChild("armorLeftBoot");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		partdefinition.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
		// body's definition is kept so the arms can be attached to it; because body sits at
		// PartPose.ZERO, the arm offsets equal their absolute pivots, (±5, 2, 0).
		PartDefinition body = partdefinition.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
		body.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
		partdefinition.addOrReplaceChild("torso", CubeListBuilder.create(), PartPose.ZERO);
		partdefinition.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
		partdefinition.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));
		// Both boot parts pivot at the origin, unlike the legs at (±1.9, 12, 0), so rotations on
		// them swing about a different point than the legs.
		partdefinition.addOrReplaceChild("armorRightBoot", CubeListBuilder.create(), PartPose.ZERO);
		partdefinition.addOrReplaceChild("armorLeftBoot", CubeListBuilder.create(), PartPose.ZERO);

		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	/**
	 * Left empty; rotations written to the public parts elsewhere are never reset here.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		// Drawing body also draws both arms; rendering them again here would draw them twice.
		body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		torso.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		right_leg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		left_leg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		armorRightBoot.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		armorLeftBoot.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
