/*
 * Defines a second humanoid entity model with six root parts, built the same way: createBodyLayer
 * describes the mesh, the tree baked under LAYER_LOCATION is passed to the constructor, which
 * keeps the root parts by name, and renderToBuffer draws each root part with its children. No box
 * passes a CubeDeformation, so boxes render at their declared sizes. Most of the detail is thin
 * plates packed into the single Body part as left and right mirror pairs.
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

public class Modellotus_whomalt<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modellotus_whomalt"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Names must match the addOrReplaceChild names in createBodyLayer exactly, or the lookup fails
	 * when the model is built.
	 */
	public Modellotus_whomalt(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition Head = partdefinition.addOrReplaceChild("Head",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
				PartPose.offset(0.0F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Side loose lock_r1",
				CubeListBuilder.create().texOffs(28, 61).addBox(-0.3F, -0.2F, -0.8F, 0.85F, 4.0F, 1.3F),
				PartPose.offsetAndRotation(3.9F, -5.0F, 2.0F, 0.0F, 0.0F, -0.2094F));

		// The two nape pieces sit at z 4, the back face of the head, and tilt 0.1396 rad (about
		// 8°) on x. They roll in opposite directions on z by 0.2094 and -0.1745 rad (12° and
		// -10°).
		Head.addOrReplaceChild("Right nape_r1",
				CubeListBuilder.create().texOffs(24, 55).addBox(-1.2F, 0.0F, -0.3F, 2.2F, 4.0F, 0.7F),
				PartPose.offsetAndRotation(-2.5F, -4.0F, 4.0F, 0.1396F, 0.0F, 0.2094F));

		Head.addOrReplaceChild("Left nape_r1",
				CubeListBuilder.create().texOffs(17, 55).addBox(-0.9F, 0.0F, -0.3F, 2.0F, 4.3F, 0.7F),
				PartPose.offsetAndRotation(2.5F, -4.0F, 4.0F, 0.1396F, 0.0F, -0.1745F));

		Head.addOrReplaceChild("Rear hair_r1",
				CubeListBuilder.create().texOffs(0, 65).addBox(-3.4F, -1.6F, -0.35F, 6.7F, 4.6F, 0.8F),
				PartPose.offsetAndRotation(0.0F, -6.0F, 4.0F, 0.1222F, 0.0F, 0.0F));

		// Both crown pieces hang from y -8, the top of the head, and roll in opposite directions
		// by 0.1396 and -0.1571 rad (8° and -9°).
		Head.addOrReplaceChild("Right crown_r1",
				CubeListBuilder.create().texOffs(40, 26).addBox(-3.2F, -0.35F, -2.3F, 3.3F, 0.85F, 5.4F),
				PartPose.offsetAndRotation(-0.4F, -8.0F, 0.0F, 0.0F, 0.0F, 0.1396F));

		Head.addOrReplaceChild("Swept crown_r1",
				CubeListBuilder.create().texOffs(20, 17).addBox(-1.0F, -0.7F, -2.9F, 4.2F, 1.2F, 5.6F),
				PartPose.offsetAndRotation(0.0F, -8.0F, 0.0F, 0.0F, 0.0F, -0.1571F));

		// Every box here belongs to the one Body part, so they move together and cannot be posed
		// separately. Mirror pairs reuse one texture region: the 1.35-wide box at x 2.8 ends at
		// 4.15, and its partner runs from -4.15 to -2.8, both using texOffs(63, 47). Several boxes
		// reach y 21.9 to 22.1, below the 12-high torso, so they hang past the hips over the legs.
		partdefinition.addOrReplaceChild("Body",
				CubeListBuilder.create().texOffs(33, 0).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)
						.texOffs(63, 47).addBox(2.8F, 0.0F, -2.18F, 1.35F, 6.5F, 0.12F)
						.texOffs(67, 47).addBox(2.8F, 6.5F, -2.2F, 1.35F, 5.5F, 0.13F)
						.texOffs(31, 51).addBox(2.1F, -0.6F, -2.4F, 2.35F, 5.6F, 0.05F)
						.texOffs(63, 47).addBox(-4.15F, 0.0F, -2.18F, 1.35F, 6.5F, 0.12F)
						.texOffs(67, 47).addBox(-4.15F, 6.5F, -2.2F, 1.35F, 5.5F, 0.13F)
						.texOffs(31, 51).addBox(-4.45F, -0.6F, -2.4F, 2.35F, 5.6F, 0.05F)
						.texOffs(41, 22).addBox(-4.25F, -0.7F, 2.1F, 8.5F, 1.45F, 0.6F)
						.texOffs(0, 17).addBox(-4.5F, 0.0F, 2.6F, 9.0F, 21.9F, 0.25F)
						.texOffs(59, 26).addBox(4.28F, 0.0F, -2.1F, 0.24F, 6.5F, 4.82F)
						.texOffs(58, 0).addBox(4.28F, 6.5F, -2.1F, 0.24F, 15.4F, 4.82F)
						.texOffs(58, 39).addBox(3.1F, 11.7F, -2.2F, 1.4F, 10.2F, 0.16F)
						.texOffs(67, 54).addBox(3.1F, 21.2F, -2.28F, 1.4F, 0.9F, 0.28F)
						.texOffs(16, 65).addBox(4.22F, 21.2F, -2.15F, 0.36F, 0.9F, 5.0F)
						.texOffs(59, 26).addBox(-4.52F, 0.0F, -2.1F, 0.24F, 6.5F, 4.82F)
						.texOffs(58, 0).addBox(-4.52F, 6.5F, -2.1F, 0.24F, 15.4F, 4.82F)
						.texOffs(58, 39).addBox(-4.5F, 11.7F, -2.2F, 1.4F, 10.2F, 0.16F)
						.texOffs(67, 54).addBox(-4.5F, 21.2F, -2.28F, 1.4F, 0.9F, 0.28F)
						.texOffs(16, 65).addBox(-4.58F, 21.2F, -2.15F, 0.36F, 0.9F, 5.0F)
						.texOffs(20, 25).addBox(-4.5F, 21.2F, 2.55F, 9.0F, 0.9F, 0.38F)
						.texOffs(17, 41).addBox(2.25F, 11.5F, -2.3F, 0.55F, 4.2F, 0.04F)
						.texOffs(17, 41).addBox(-2.8F, 11.5F, -2.3F, 0.55F, 4.2F, 0.04F)
						.texOffs(63, 39).addBox(3.9F, 11.5F, 1.9F, 1.3F, 4.1F, 2.6F),
				PartPose.offset(0.0F, 0.0F, 0.0F));

		// The arm stacks four boxes: a 9.7-high sleeve from y -2 to 7.7, a slightly wider band
		// from 6.95 to 8.5, a 3.8-wide piece from 8.5 to 10, and a 0.6-thick ring at 0.7, so the
		// arm spans the usual 12 pixels.
		partdefinition.addOrReplaceChild("RightArm",
				CubeListBuilder.create().texOffs(20, 36).addBox(-3.0F, -2.0F, -2.1F, 4.0F, 9.7F, 4.2F)
						.texOffs(20, 28).addBox(-3.14F, 6.95F, -2.24F, 4.28F, 1.55F, 4.48F)
						.texOffs(0, 41).addBox(-2.9F, 8.5F, -1.9F, 3.8F, 1.5F, 3.8F)
						.texOffs(39, 34).addBox(-3.08F, 0.7F, -2.18F, 4.16F, 0.6F, 4.36F),
				PartPose.offset(-5.0F, 2.0F, 0.0F));

		// The boxes match the right arm shifted by +2 on x and use the same texture regions, so
		// the arm spans x 4 to 8 around its pivot at 5.
		partdefinition.addOrReplaceChild("LeftArm",
				CubeListBuilder.create().texOffs(20, 36).addBox(-1.0F, -2.0F, -2.1F, 4.0F, 9.7F, 4.2F)
						.texOffs(20, 28).addBox(-1.14F, 6.95F, -2.24F, 4.28F, 1.55F, 4.48F)
						.texOffs(0, 41).addBox(-0.9F, 8.5F, -1.9F, 3.8F, 1.5F, 3.8F)
						.texOffs(39, 34).addBox(-1.08F, 0.7F, -2.18F, 4.16F, 0.6F, 4.36F),
				PartPose.offset(5.0F, 2.0F, 0.0F));

		// The right box runs from -2.1 to 1.9 about a pivot at -2, giving x -4.1 to -0.1. The left
		// leg gives 0.1 to 4.1, which leaves a 0.2 gap between the legs. Both legs share
		// texOffs(0, 48).
		partdefinition.addOrReplaceChild("RightLeg",
				CubeListBuilder.create().texOffs(0, 48).addBox(-2.1F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg",
				CubeListBuilder.create().texOffs(0, 48).addBox(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.offset(2.0F, 12.0F, 0.0F));

		// texOffs values are pixel positions in a 72 by 72 texture, so the bound image must use
		// that size.
		return LayerDefinition.create(meshdefinition, 72, 72);
	}

	/**
	 * None of the inputs are read, so every part keeps the rest pose from createBodyLayer.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Only root parts are rendered directly; their children are drawn by these calls with the
		// parent's pose applied.
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
