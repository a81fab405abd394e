/*
 * Defines a humanoid entity model: createBodyLayer builds seven root parts with rotated decorative
 * children, the game bakes that definition under LAYER_LOCATION into a ModelPart tree, and the
 * constructor keeps the root parts by name. renderToBuffer draws each root part, and each render
 * call also draws that part's children with the parent's pose applied. No animation is applied, so
 * every part stays at the rest pose set here.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class Modelleopold_vermillion<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix","modelleopold_vermillion"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Crimson_cloak;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each getChild name must match a name given to addOrReplaceChild in createBodyLayer exactly,
	 * spaces included, as with "Crimson cloak", or the lookup fails when the model is built. Only
	 * root parts are kept, because the rotated children are drawn through their parents.
	 */
	public Modelleopold_vermillion(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.Crimson_cloak = root.getChild("Crimson cloak");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Units are model pixels with y pointing down, so the head box from y -8 to 0 sits above its
	 * pivot at the neck. Rotations are radians about each part's pivot, and a child's offset is
	 * measured from its parent's pivot.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(41, 22).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// A negative CubeDeformation shrinks the drawn box by that amount on every side, so this
		// 5.78 by 10.8 by 4.06 box renders as 1.78 by 6.8 by 0.06.
		Head.addOrReplaceChild("Right temple braid_r1", CubeListBuilder.create().texOffs(54, 39).addBox(-2.89F, -5.4F, -2.0F, 5.78F, 10.8F, 4.06F, new CubeDeformation(-2.0F)), PartPose.offsetAndRotation(-4.62F, -1.94F, -1.97F, -0.4538F, 0.0F, 0.3142F));

		// This panel and the next mirror each other: offsets of ±3.99 on x and y rotations of
		// ±1.501 rad (about 86°) turn each 7.9-wide panel nearly a quarter turn so it lies along
		// one side of the head.
		Head.addOrReplaceChild("Swept temple layer_r1", CubeListBuilder.create().texOffs(0, 49).addBox(-3.95F, -1.715F, -0.7F, 7.9F, 3.43F, 1.46F, new CubeDeformation(-0.7F)), PartPose.offsetAndRotation(-3.99F, -7.1F, 0.36F, 0.0F, -1.501F, 0.0F));

		Head.addOrReplaceChild("Swept_temple_layer_r2", CubeListBuilder.create().texOffs(26, 47).addBox(-3.95F, -1.715F, -0.7F, 7.9F, 3.43F, 1.46F, new CubeDeformation(-0.7F)), PartPose.offsetAndRotation(3.99F, -7.1F, 0.36F, 0.0F, 1.501F, 0.0F));

		// The three crown layers share a 0.2967 rad (about 17°) x tilt and step along z from -2.85
		// to -0.25 to 2.45 near y -8.1, the top of the head.
		Head.addOrReplaceChild("Layered swept crown 3_r1", CubeListBuilder.create().texOffs(27, 39).addBox(-5.25F, -2.275F, -1.0F, 10.5F, 4.55F, 2.06F, new CubeDeformation(-1.0F)), PartPose.offsetAndRotation(0.0F, -8.12F, 2.45F, 0.2967F, -0.1047F, 0.0F));

		Head.addOrReplaceChild("Layered swept crown 2_r1", CubeListBuilder.create().texOffs(0, 33).addBox(-5.41F, -2.44F, -1.0F, 10.82F, 4.88F, 2.06F, new CubeDeformation(-1.0F)), PartPose.offsetAndRotation(0.0F, -8.2F, -0.25F, 0.2967F, 0.1222F, 0.0F));

		Head.addOrReplaceChild("Layered swept crown 1_r1", CubeListBuilder.create().texOffs(0, 41).addBox(-5.2F, -2.25F, -1.0F, 10.4F, 4.5F, 2.06F, new CubeDeformation(-1.0F)), PartPose.offsetAndRotation(0.0F, -8.13F, -2.85F, 0.2967F, 0.0F, 0.0F));

		// With -1.1 deformation, the 10.2 by 14.2 by 6.2 box draws as 8 by 12 by 4, the usual
		// torso size. The second box, at -1.4, draws as a thin 8.1 by 2.66 by 0.06 plate just in
		// front of the torso's upper edge.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(41, 0).addBox(-5.1F, -1.1F, -3.1F, 10.2F, 14.2F, 6.2F, new CubeDeformation(-1.1F))
		.texOffs(0, 23).addBox(-5.45F, -1.56F, -3.56F, 10.9F, 5.46F, 2.86F, new CubeDeformation(-1.4F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Rose sash tail_r1", CubeListBuilder.create().texOffs(51, 62).addBox(-2.3F, -4.85F, -1.4F, 4.6F, 9.7F, 2.86F, new CubeDeformation(-1.4F)), PartPose.offsetAndRotation(-3.44F, 11.49F, -2.14F, 0.0F, 0.0F, -0.1571F));

		Body.addOrReplaceChild("Standing collar_r1", CubeListBuilder.create().texOffs(17, 72).addBox(-2.41F, -2.93F, -1.4F, 4.82F, 5.86F, 2.86F, new CubeDeformation(-1.4F)), PartPose.offsetAndRotation(-3.6F, -0.31F, 0.75F, 0.0F, -0.4014F, -0.2618F));

		Body.addOrReplaceChild("Standing_collar_r2", CubeListBuilder.create().texOffs(0, 72).addBox(-2.41F, -2.93F, -1.4F, 4.82F, 5.86F, 2.86F, new CubeDeformation(-1.4F)), PartPose.offsetAndRotation(3.6F, -0.31F, 0.75F, 0.0F, 0.4014F, 0.2618F));

		// The cloak root has no boxes of its own. It only sets a pivot 2 pixels behind the body
		// for the cape child, so posing this part moves the whole cape. The cape draws as 19 by
		// 20.4 by 0.06 and leans back 0.0995 rad (about 5.7°).
		PartDefinition Crimson_cloak = partdefinition.addOrReplaceChild("Crimson cloak", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 2.0F));

		Crimson_cloak.addOrReplaceChild("Single crimson cape_r1", CubeListBuilder.create().texOffs(0, 0).addBox(-9.7F, -10.4F, -0.2F, 19.4F, 20.8F, 0.46F, new CubeDeformation(-0.2F)), PartPose.offsetAndRotation(0.0F, 10.67F, 1.22F, 0.0995F, 0.0F, 0.0F));

		// The box is offset outward from the pivot at x -5, so this arm spans x -8 to -4. The left
		// arm mirrors it at 4 to 8.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 55).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(34, 53).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		// Each leg stacks three boxes on its hip pivot at y 12: the 4 by 12 by 4 leg, a front
		// plate drawn as 4 by 2.2 by 0.06, and a 1.05-high slab at the bottom that sits 0.3
		// further forward than the leg.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(17, 55).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(27, 33).addBox(-2.2F, -1.15F, -2.32F, 4.4F, 2.6F, 0.46F, new CubeDeformation(-0.2F))
		.texOffs(51, 55).addBox(-2.0F, 10.9F, -2.3F, 4.0F, 1.05F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(34, 70).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(29, 23).addBox(-2.2F, -1.15F, -2.32F, 4.4F, 2.6F, 0.46F, new CubeDeformation(-0.2F))
		.texOffs(68, 55).addBox(-2.0F, 10.9F, -2.3F, 4.0F, 1.05F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// texOffs values are pixel positions in an 88 by 88 texture, so the bound image must use
		// that size.
		return LayerDefinition.create(meshdefinition, 88, 88);
	}

	/**
	 * None of the inputs are read, so head yaw, pitch and limb swing have no effect.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// A new root part added in createBodyLayer also needs a field, a getChild lookup and a
		// render call here before it will appear.
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Crimson_cloak.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
