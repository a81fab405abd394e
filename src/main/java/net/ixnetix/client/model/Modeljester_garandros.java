/*
 * Builds a humanoid-shaped entity model whose head, cloak, arms and body carry extra decorative
 * boxes. createBodyLayer describes the mesh as named parts under one root with an 88x88 texture.
 * The baked root is then handed to the constructor, which looks up the seven top-level parts by
 * those same names. renderToBuffer draws those seven parts, each bringing its nested pieces along,
 * and translateToHand lets held-item rendering follow either arm. setupAnim changes no pose, so
 * parts stay where createBodyLayer put them unless other code moves the public fields.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.ArmedModel;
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
import net.minecraft.world.entity.HumanoidArm;

public class Modeljester_garandros<T extends Entity> extends EntityModel<T> implements ArmedModel {
	/**
	 * Applies the chosen arm's pivot offset and rotation to the pose stack, so an item drawn
	 * afterwards sits in that arm's frame; every value other than RIGHT selects LeftArm.
	 */
	public void translateToHand(HumanoidArm arm, PoseStack pose) {
		(arm == HumanoidArm.RIGHT ? RightArm : LeftArm).translateAndRotate(pose);
	}

	/**
	 * Namespace "ixnetix", path "modeljester_garandros" and layer "main" together identify this
	 * model's layer, the key under which createBodyLayer's definition and the baked root are
	 * paired.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modeljester_garandros"), "main");
	/**
	 * The seven top-level parts; decorative pieces such as the crown, temples and grimoire case
	 * are not held here and reach the screen only as children of these parts.
	 */
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Cloak;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each name must match an addOrReplaceChild name used directly on the mesh root in
	 * createBodyLayer, since getChild fails when the baked root has no child by that name.
	 */
	public Modeljester_garandros(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.Cloak = root.getChild("Cloak");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Offsets and sizes are in model pixels, rotations in radians, and each texOffs gives the
	 * top-left texture corner of the boxes after it. For example, the 8x8x8 head at (0,15) unwraps
	 * to 2*(8+8)=32 by 8+8=16 texels, covering u 0–32 and v 15–31.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 15).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Three crown pieces at x -2, 0 and 2, all tipped 0.3142 rad (about 18°) about x. Their z
		// tilts step from 0.4189 to 0.2967 to 0.1745 rad and their box depth from -0.1 to -1.4, so
		// no two lie in the same plane.
		PartDefinition CrownWave2_r1 = Head.addOrReplaceChild("CrownWave2_r1", CubeListBuilder.create().texOffs(79, 60).addBox(-1.8F, -2.55F, -0.1F, 2.8F, 2.55F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, -7.0F, 0.0F, 0.3142F, 0.0F, 0.4189F));

		PartDefinition CrownWave1_r1 = Head.addOrReplaceChild("CrownWave1_r1", CubeListBuilder.create().texOffs(79, 55).addBox(-1.8F, -2.55F, -0.75F, 2.8F, 2.55F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.0F, 0.0F, 0.3142F, 0.0F, 0.2967F));

		PartDefinition CrownWave0_r1 = Head.addOrReplaceChild("CrownWave0_r1", CubeListBuilder.create().texOffs(34, 12).addBox(-1.8F, -2.55F, -1.4F, 2.8F, 2.55F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, -7.0F, 0.0F, 0.3142F, 0.0F, 0.1745F));

		// Four temple pieces per side, stepping back in z from -2.0 to 3.05 and up as far as
		// -6.15. Each right piece at x -3.85 with z-rotation -0.4887 rad is mirrored by a left
		// piece at 3.85 with +0.4887, so an edit to one side needs the same edit with flipped
		// signs on the other.
		PartDefinition SweptTemple3R_r1 = Head.addOrReplaceChild("SweptTemple3R_r1", CubeListBuilder.create().texOffs(78, 39).addBox(-0.8F, -3.4F, 0.0F, 1.6F, 3.4F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.85F, -5.45F, 3.05F, 0.3142F, 0.0F, -0.4887F));

		PartDefinition SweptTemple2R_r1 = Head.addOrReplaceChild("SweptTemple2R_r1", CubeListBuilder.create().texOffs(78, 32).addBox(-0.8F, -3.35F, 0.0F, 1.6F, 3.35F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.85F, -6.15F, 1.5F, 0.3142F, 0.0F, -0.4887F));

		PartDefinition SweptTemple1R_r1 = Head.addOrReplaceChild("SweptTemple1R_r1", CubeListBuilder.create().texOffs(78, 25).addBox(-0.8F, -3.25F, 0.0F, 1.6F, 3.25F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.85F, -4.9F, -0.2F, 0.3142F, 0.0F, -0.4887F));

		PartDefinition SweptTemple0R_r1 = Head.addOrReplaceChild("SweptTemple0R_r1", CubeListBuilder.create().texOffs(78, 19).addBox(-0.8F, -2.95F, 0.0F, 1.6F, 2.95F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.85F, -3.4F, -2.0F, 0.3142F, 0.0F, -0.4887F));

		PartDefinition SweptTemple3L_r1 = Head.addOrReplaceChild("SweptTemple3L_r1", CubeListBuilder.create().texOffs(78, 12).addBox(-0.8F, -3.4F, 0.0F, 1.6F, 3.4F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.85F, -5.45F, 3.05F, 0.3142F, 0.0F, 0.4887F));

		PartDefinition SweptTemple2L_r1 = Head.addOrReplaceChild("SweptTemple2L_r1", CubeListBuilder.create().texOffs(8, 80).addBox(-0.8F, -3.35F, 0.0F, 1.6F, 3.35F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.85F, -6.15F, 1.5F, 0.3142F, 0.0F, 0.4887F));

		PartDefinition SweptTemple1L_r1 = Head.addOrReplaceChild("SweptTemple1L_r1", CubeListBuilder.create().texOffs(0, 80).addBox(-0.8F, -3.25F, 0.0F, 1.6F, 3.25F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.85F, -4.9F, -0.2F, 0.3142F, 0.0F, 0.4887F));

		PartDefinition SweptTemple0L_r1 = Head.addOrReplaceChild("SweptTemple0L_r1", CubeListBuilder.create().texOffs(78, 6).addBox(-0.8F, -2.95F, 0.0F, 1.6F, 2.95F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.85F, -3.4F, -2.0F, 0.3142F, 0.0F, 0.4887F));

		// Thin 0.52-deep plates near the head's front face at z -4, each turned only about z, and
		// each box starts at depth 0 so it extends back from its pivot.
		PartDefinition FrontWave5_r1 = Head.addOrReplaceChild("FrontWave5_r1", CubeListBuilder.create().texOffs(78, 0).addBox(-1.25F, -3.8F, 0.0F, 2.5F, 3.8F, 0.52F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4F, -4.5F, -3.65F, 0.0F, 0.0F, 0.2793F));

		PartDefinition FrontWave4_r1 = Head.addOrReplaceChild("FrontWave4_r1", CubeListBuilder.create().texOffs(51, 41).addBox(-1.125F, -3.8F, 0.0F, 2.25F, 3.8F, 0.52F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.825F, -5.0F, -3.9F, 0.0F, 0.0F, -0.3491F));

		PartDefinition FrontWave3_r1 = Head.addOrReplaceChild("FrontWave3_r1", CubeListBuilder.create().texOffs(78, 65).addBox(-1.4F, -3.65F, 0.0F, 2.8F, 3.65F, 0.52F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7F, -6.15F, -4.12F, 0.0F, 0.0F, 0.2793F));

		PartDefinition FrontWave2_r1 = Head.addOrReplaceChild("FrontWave2_r1", CubeListBuilder.create().texOffs(23, 32).addBox(-1.45F, -3.95F, 0.0F, 2.9F, 3.95F, 0.52F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.85F, -6.87F, -4.1F, 0.0F, 0.0F, 0.2443F));

		PartDefinition FrontWave1_r1 = Head.addOrReplaceChild("FrontWave1_r1", CubeListBuilder.create().texOffs(34, 6).addBox(-1.5F, -3.8F, 0.0F, 3.0F, 3.8F, 0.52F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3F, -6.55F, -4.14F, 0.0F, 0.0F, 0.1396F));

		PartDefinition FrontWave0_r1 = Head.addOrReplaceChild("FrontWave0_r1", CubeListBuilder.create().texOffs(33, 17).addBox(-1.325F, -4.0F, 0.0F, 2.65F, 4.0F, 0.52F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.575F, -5.7F, -4.07F, 0.0F, 0.0F, -0.2793F));

		// The second box is a thin band across the top of the torso, from y -0.7 to 0.65 and
		// slightly wider in z than the 4-deep torso.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(33, 24).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(0, 32).addBox(-3.24F, -0.7F, -2.3F, 6.48F, 1.35F, 4.52F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Pivots at (-4,12,-1), the torso's lower corner on the negative-x side, and hangs tilted
		// -0.1396 rad (about 8°) about z.
		PartDefinition GrimoireCase_r1 = Body.addOrReplaceChild("GrimoireCase_r1", CubeListBuilder.create().texOffs(0, 72).addBox(-2.8F, -0.45F, -1.4F, 3.5F, 4.55F, 2.25F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 12.0F, -1.0F, 0.0F, 0.0F, -0.1396F));

		// Cloak is a root part rather than a child of Body, so a pose set on Body does not carry
		// it along. Its z offset of 2 puts the pivot at the torso's back face, so box z values are
		// measured from there; the flat 16x0.28 plate spans -4.1 to 0.45, about the torso's full
		// depth.
		PartDefinition Cloak = partdefinition.addOrReplaceChild("Cloak", CubeListBuilder.create().texOffs(58, 24).addBox(-1.13F, -0.16F, -4.33F, 9.25F, 22.58F, 0.18F, new CubeDeformation(0.0F))
				.texOffs(0, 6).addBox(-8.16F, -0.52F, -4.55F, 16.32F, 7.82F, 0.18F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(-8.0F, -0.14F, -4.1F, 16.0F, 0.28F, 4.55F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 2.0F));

		// Sits 0.28 behind the cloak pivot, and its 0.0524 rad x-tilt moves the 22.45-tall lower
		// edge back by about 22.45*0.0524 ≈ 1.2 pixels, away from the body.
		PartDefinition LinedCape_r1 = Cloak.addOrReplaceChild("LinedCape_r1", CubeListBuilder.create().texOffs(43, 0).addBox(-8.0F, 0.05F, 0.0F, 16.0F, 22.45F, 0.39F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.28F, 0.0524F, 0.0F, 0.0F));

		// Pivot (-5,2,0) is the shoulder joint. The stacked boxes run from y -2 to 10, the usual
		// 12-pixel arm, with cuffs and bands ringing the lower half.
		PartDefinition RightArm = partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 39).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(51, 48).addBox(-2.88F, 3.75F, -1.87F, 3.76F, 0.7F, 3.74F, new CubeDeformation(0.0F))
				.texOffs(17, 59).addBox(-2.66F, 4.25F, -1.61F, 3.32F, 4.45F, 3.22F, new CubeDeformation(0.0F))
				.texOffs(0, 61).addBox(-2.7F, 7.78F, -1.65F, 3.4F, 0.32F, 3.3F, new CubeDeformation(0.0F))
				.texOffs(64, 61).addBox(-2.65F, 8.5F, -1.6F, 3.3F, 1.5F, 3.2F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		// Mirrors RightArm: each box's x range is the negation of its counterpart's, so
		// -2.88..0.88 becomes -0.88..2.88, and the pivot moves to x 5.
		PartDefinition LeftArm = partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(0, 50).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(17, 53).addBox(-0.88F, 3.75F, -1.87F, 3.76F, 0.7F, 3.74F, new CubeDeformation(0.0F))
				.texOffs(49, 54).addBox(-0.66F, 4.25F, -1.61F, 3.32F, 4.45F, 3.22F, new CubeDeformation(0.0F))
				.texOffs(32, 60).addBox(-0.7F, 7.78F, -1.65F, 3.4F, 0.32F, 3.3F, new CubeDeformation(0.0F))
				.texOffs(32, 65).addBox(-0.65F, 8.5F, -1.6F, 3.3F, 1.5F, 3.2F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		// Legs pivot at the hip, y 12, where the 12-tall torso ends, and hang down 12 pixels.
		PartDefinition RightLeg = partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(32, 40).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		PartDefinition LeftLeg = partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(46, 62).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// The 88x88 size must match the texture, since u/v from texOffs are divided by it; a
		// different size would stretch or shift every box's texture.
		return LayerDefinition.create(meshdefinition, 88, 88);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		Cloak.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}

	/**
	 * Changes no part rotation or position, so limb swing, head yaw and pitch have no visible
	 * effect through this model.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
