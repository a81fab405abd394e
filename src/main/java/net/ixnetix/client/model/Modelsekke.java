/*
 * Builds and animates the model for a humanoid entity with a layered head, hair tufts, a hip coat
 * and a shoulder robe. createBodyLayer lays out eight top-level parts on a 72x72 texture, and the
 * constructor looks the same eight up by name in the baked root, so the two sets of name strings
 * must match exactly, including "Green Mantis Robe" with its spaces. Each frame setupAnim first
 * resets every part to its built pose and then applies head turn, walk swing, a fixed cannonball
 * pose and an attack swipe, in that order. renderToBuffer then draws the eight parts, and each
 * part carries its own children.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.SekkeBronzazzaEntity;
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

public class Modelsekke<T extends Entity> extends EntityModel<T> {
	/**
	 * Key for this model's layer; the code that bakes createBodyLayer into the root passed to the
	 * constructor has to use this same namespace, path and "main" layer.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelsekke"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;
	public final ModelPart Coat;
	public final ModelPart GreenMantisRobe;
	public Modelsekke(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
		this.Coat = root.getChild("Coat");
		this.GreenMantisRobe = root.getChild("Green Mantis Robe");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Besides the 8x8x8 head, four thin panels sit just outside its faces and reach up to y
		// -9.2, above the head top at -8. For example, the front panel spans z -4.045 to -3.975,
		// so it wraps the face at -4 without z-fighting. The front and back panels share texture
		// offset 0,24.
		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(0, 24).addBox(-4.55F, -9.2F, -4.045F, 9.1F, 7.8F, 0.07F, new CubeDeformation(0.0F))
		.texOffs(0, 24).addBox(-4.55F, -9.2F, 3.975F, 9.1F, 7.8F, 0.07F, new CubeDeformation(0.0F))
		.texOffs(0, 33).addBox(4.005F, -9.2F, -4.2F, 0.05F, 7.8F, 8.8F, new CubeDeformation(0.0F))
		.texOffs(0, 51).addBox(-4.055F, -9.2F, -4.2F, 0.05F, 7.8F, 8.8F, new CubeDeformation(0.0F))
		.texOffs(33, 9).addBox(-3.8F, -8.24F, -3.3F, 7.6F, 0.29F, 6.9F, new CubeDeformation(0.0F))
		.texOffs(55, 18).addBox(-3.7F, -8.3F, -2.25F, 7.4F, 0.05F, 0.4F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The three tufts are Head children, so they follow head yaw and pitch. They sit at x
		// -2.5, 0 and 2.5 on the head top, all tipped 0.384 rad about x, and fan out with z tilts
		// of 0.2094, 0.0698 and -0.1571 rad.
		Head.addOrReplaceChild("Swept hair tuft 2_r1", CubeListBuilder.create().texOffs(0, 69).addBox(-1.1F, -1.1F, -0.6F, 2.2F, 1.2F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, -8.0F, 0.0F, 0.384F, 0.0F, 0.2094F));

		Head.addOrReplaceChild("Swept hair tuft 1_r1", CubeListBuilder.create().texOffs(0, 69).addBox(-1.1F, -1.1F, -0.6F, 2.2F, 1.2F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, 0.0F, 0.384F, 0.0F, 0.0698F));

		Head.addOrReplaceChild("Swept hair tuft 0_r1", CubeListBuilder.create().texOffs(0, 69).addBox(-1.1F, -1.1F, -0.6F, 2.2F, 1.2F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5F, -8.0F, 0.0F, 0.384F, 0.0F, -0.1571F));

		// The second box hangs from y 11.4 to 15.6, past the 12-unit torso, at the left side of x
		// -4.
		partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(30, 18).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(63, 9).addBox(-4.8F, 11.4F, -1.05F, 1.3F, 4.2F, 2.6F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The arm pivots at (-5, 2, 0) and its box runs from x -3 to 1, so it sits outside the
		// torso. The cuff from y 8.2 to 10 is 0.16 narrower than the sleeve. LeftArm mirrors this
		// with its box from -1 to 3.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(55, 20).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 10.2F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(55, 36).addBox(-2.92F, 8.2F, -1.92F, 3.84F, 1.8F, 3.84F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(55, 20).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 10.2F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(55, 36).addBox(-0.92F, 8.2F, -1.92F, 3.84F, 1.8F, 3.84F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		// Both legs pivot at y 12, where the torso box ends. The box offsets -2.1 and -1.9 put the
		// legs at x -4.1..-0.1 and 0.1..4.1, leaving a 0.2 gap between them.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(37, 42).addBox(-2.1F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(37, 42).addBox(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// An empty pivot at hip height, so rotating Coat swings all of its hanging panels together
		// about the hip.
		PartDefinition Coat = partdefinition.addOrReplaceChild("Coat", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));

		Coat.addOrReplaceChild("Coat back tail_r1", CubeListBuilder.create().texOffs(19, 35).addBox(-4.1F, 0.0F, -0.03F, 8.2F, 6.2F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 2.2F, 0.1047F, 0.0F, 0.0F));

		// The front edges and side tails come in pairs whose z tilts of ±0.0873 rad have opposite
		// signs, mirroring the left and right pieces.
		Coat.addOrReplaceChild("Coat front edge 1_r1", CubeListBuilder.create().texOffs(64, 0).addBox(-0.15F, 0.0F, -2.18F, 0.6F, 6.0F, 0.13F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0873F));

		Coat.addOrReplaceChild("Coat side tail 1_r1", CubeListBuilder.create().texOffs(19, 59).addBox(-0.08F, 0.0F, -2.0F, 0.16F, 6.0F, 4.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.04F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0873F));

		Coat.addOrReplaceChild("Coat front edge -1_r1", CubeListBuilder.create().texOffs(64, 0).addBox(-0.45F, 0.0F, -2.18F, 0.6F, 6.0F, 0.13F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0873F));

		Coat.addOrReplaceChild("Coat side tail -1_r1", CubeListBuilder.create().texOffs(19, 59).addBox(-0.08F, 0.0F, -2.0F, 0.16F, 6.0F, 4.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.04F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0873F));

		// Pivots at the torso top. The 14.5-wide front panel sits at z -2.48, just ahead of the
		// torso front at -2.
		PartDefinition GreenMantisRobe = partdefinition.addOrReplaceChild("Green Mantis Robe", CubeListBuilder.create().texOffs(33, 0).addBox(-7.25F, -0.4F, -2.48F, 14.5F, 6.9F, 0.14F, new CubeDeformation(0.0F))
		.texOffs(19, 43).addBox(-2.7F, -0.2F, 2.57F, 5.4F, 2.5F, 0.55F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The shoulder boxes extend away from the centre: x -3.45..0 on the left pivot and 0..3.45
		// on the right. Their ±0.1745 rad tilts mirror each other.
		GreenMantisRobe.addOrReplaceChild("Green robe shoulder 1_r1", CubeListBuilder.create().texOffs(37, 35).addBox(-3.45F, -0.05F, -2.38F, 3.45F, 0.3F, 4.83F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.65F, -0.7F, 0.0F, 0.0F, 0.0F, -0.1745F));

		GreenMantisRobe.addOrReplaceChild("Green robe shoulder -1_r1", CubeListBuilder.create().texOffs(37, 35).addBox(0.0F, -0.05F, -2.38F, 3.45F, 0.3F, 4.83F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.65F, -0.7F, 0.0F, 0.0F, 0.0F, 0.1745F));

		GreenMantisRobe.addOrReplaceChild("Short green robe back_r1", CubeListBuilder.create().texOffs(0, 17).addBox(-7.0F, 0.0F, -0.05F, 14.0F, 5.7F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 2.4F, 0.0698F, 0.0F, 0.0F));
		// The texture must be 72x72; every texOffs above is laid out within that size.
		return LayerDefinition.create(meshdefinition, 72, 72);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Only these eight parts are drawn; children render through their parent.
		this.Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.Coat.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		this.GreenMantisRobe.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// 先把所有部件重置为初始姿势，再按当前状态重新设置旋转。
		for (ModelPart root : new ModelPart[]{Head, Body, RightArm, LeftArm, RightLeg, LeftLeg, Coat, GreenMantisRobe}) {
			// Resetting is needed because Body rotations and the cannonball angles are only
			// written conditionally. Without it they would stay on the parts after the state ends.
			root.getAllParts().forEach(ModelPart::resetPose);
		}
		// Converts degrees to radians; for example, 90 becomes about 1.571.
		Head.yRot = netHeadYaw * 3.1415927F / 180.0F;
		Head.xRot = headPitch * 3.1415927F / 180.0F;

		// Legs swing in opposite phase, and each arm swings against the leg on its side at 0.75
		// strength. For example, limbSwing 0 and amount 1 give RightLeg 1 and RightArm -0.75.
		float swing = (float) Math.cos(limbSwing * 0.6662) * limbSwingAmount;
		RightLeg.xRot = swing;
		LeftLeg.xRot = -swing;
		RightArm.xRot = -swing * 0.75F;
		LeftArm.xRot = swing * 0.75F;

		// 外衣与长袍随移动幅度向后扬起。
		GreenMantisRobe.xRot = Coat.xRot = 0.04F + limbSwingAmount * 0.1F;

		// 炮弹状态：双臂前举、双腿前收、身体前倾的固定姿势。
		if (entity instanceof SekkeBronzazzaEntity sekke && sekke.inCannonball()) {
			// These assignments replace the walk values instead of adding to them, so the pose
			// stays fixed while moving. Coat pivots at the hip and the robe at the torso top, so
			// the same 0.18 tilts them about different points.
			RightArm.xRot = LeftArm.xRot = -1.25F;
			RightLeg.xRot = LeftLeg.xRot = -0.45F;
			Body.xRot = Coat.xRot = GreenMantisRobe.xRot = 0.18F;
		}

		// 攻击时右臂向前挥出，身体随之扭转。
		if (attackTime > 0.0F) {
			// attackTime runs from 0 to 1, so swipe rises to 1 at 0.5 and falls back to 0. At 0.5,
			// RightArm loses 1.2 rad and Body turns 0.15.
			float swipe = (float) Math.sin(attackTime * Math.PI);
			// Subtracting stacks on whatever the arm already has; in cannonball the arm goes from
			// -1.25 to -2.45 at the swipe peak.
			RightArm.xRot -= swipe * 1.2F;
			Body.yRot = swipe * 0.15F;
		}
	}

}
