/*
 * Builds and animates a humanoid model with hair locks, a cape and a mantle. createBodyLayer
 * describes the part tree on an 80x80 texture, and the constructor looks up its eight top-level
 * parts by the same names. setupAnim runs before renderToBuffer draws those parts each frame. It
 * first resets every part, then applies the head look, the walk swing, the cape sway, combat poses
 * read from NozelSilvaEntity and the attack swing. Later steps overwrite or add to earlier ones,
 * so the order in setupAnim decides the final pose.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.NozelSilvaEntity;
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

/**
 * T is only bounded by Entity. The combat pose in setupAnim applies only when the entity is a
 * NozelSilvaEntity.
 */
public class Modelnozel<T extends Entity> extends EntityModel<T> {
	/**
	 * Layer key "ixnetix:modelnozel" with layer "main". The renderer must register
	 * createBodyLayer under this same location.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelnozel"), "main");
	/**
	 * Each field is a top-level part fetched by name in the constructor. These names must match
	 * the strings passed to addOrReplaceChild in createBodyLayer, or the lookup will not find the
	 * part.
	 */
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;
	public final ModelPart Cape;
	public final ModelPart Mantle;

	public Modelnozel(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
		this.Cape = root.getChild("Cape");
		this.Mantle = root.getChild("Mantle");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 7).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(30, 24).addBox(-0.58F, -8.0F, -4.17F, 1.16F, 5.0F, 0.13F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The two 0.18-wide strips are offset from a pivot at x -4.04, giving spans of
		// -4.13..-3.95 and 3.95..4.13. They sit symmetrically just outside the 8-wide head, tilted
		// back by 0.2094 rad (about 12 degrees).
		Head.addOrReplaceChild("Silver nape lock 1_r1", CubeListBuilder.create().texOffs(70, 48).addBox(-0.09F, -0.1F, -1.0F, 0.18F, 6.3F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(70, 48).addBox(7.99F, -0.1F, -1.0F, 0.18F, 6.3F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.04F, -6.0F, 2.0F, 0.2094F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Crosswise silver lock 3_r1", CubeListBuilder.create().texOffs(22, 24).addBox(-0.09F, -2.68F, -1.6F, 0.18F, 2.68F, 3.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4F, -7.77F, 1.9F, 0.1745F, 0.0F, -0.1047F));

		Head.addOrReplaceChild("Crosswise silver lock 2_r1", CubeListBuilder.create().texOffs(0, 24).addBox(-0.09F, -2.38F, -1.6F, 0.18F, 2.38F, 3.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7F, -7.77F, 0.2F, 0.1745F, 0.0F, 0.2094F));

		Head.addOrReplaceChild("Crosswise silver lock 1_r1", CubeListBuilder.create().texOffs(71, 24).addBox(-0.09F, -2.13F, -1.6F, 0.18F, 2.13F, 3.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7F, -7.77F, 0.3F, 0.1745F, 0.0F, -0.2094F));

		// The tufts all pivot at y -7.72 and their boxes extend upward to -2.1 or more, so they
		// rise past the head top at -8. Each has a distinct name, because addOrReplaceChild with a
		// repeated name replaces the earlier child.
		Head.addOrReplaceChild("Swept silver tuft 7_r1", CubeListBuilder.create().texOffs(49, 56).addBox(-1.3F, -2.1F, -0.13F, 2.6F, 2.1F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, -7.72F, 1.5F, 0.2967F, 0.8727F, -0.2618F));

		Head.addOrReplaceChild("Swept silver tuft 6_r1", CubeListBuilder.create().texOffs(41, 75).addBox(-1.6F, -2.75F, -0.13F, 3.2F, 2.75F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.72F, 1.2F, 0.2967F, 0.2618F, -0.0873F));

		Head.addOrReplaceChild("Swept silver tuft 5_r1", CubeListBuilder.create().texOffs(33, 56).addBox(-1.4F, -2.15F, -0.13F, 2.8F, 2.15F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4F, -7.72F, 1.1F, 0.2967F, -0.733F, 0.2967F));

		Head.addOrReplaceChild("Swept silver tuft 4_r1", CubeListBuilder.create().texOffs(41, 56).addBox(-1.35F, -2.45F, -0.13F, 2.7F, 2.45F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6F, -7.72F, -1.0F, 0.2967F, -0.3316F, -0.2967F));

		Head.addOrReplaceChild("Swept silver tuft 3_r1", CubeListBuilder.create().texOffs(33, 75).addBox(-1.6F, -3.25F, -0.13F, 3.2F, 3.25F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9F, -7.72F, -1.6F, 0.2967F, -0.192F, -0.0873F));

		Head.addOrReplaceChild("Swept silver tuft 2_r1", CubeListBuilder.create().texOffs(25, 75).addBox(-1.45F, -3.0F, -0.13F, 2.9F, 3.0F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9F, -7.72F, -2.0F, 0.2967F, 0.1222F, 0.192F));

		Head.addOrReplaceChild("Swept silver tuft 1_r1", CubeListBuilder.create().texOffs(33, 51).addBox(-1.35F, -2.4F, -0.13F, 2.7F, 2.4F, 0.26F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7F, -7.72F, -1.3F, 0.2967F, 0.2443F, 0.3491F));

		// The third box lies at z -2.22, slightly in front of the body's front face at -2.0, and
		// covers y 11.4 to 14.7 at the waist.
		partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 60).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(11, 53).addBox(-2.8F, -0.35F, -2.4F, 5.6F, 1.3F, 4.5F, new CubeDeformation(0.0F))
				.texOffs(22, 39).addBox(-4.1F, 11.4F, -2.22F, 8.2F, 3.3F, 0.13F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// With the pivot at x 5 and the box from -1 to 3, the arm spans x 4..8. The 3.84-wide box
		// fills y 8..10 at the bottom of the 10-tall arm. LeftArm below mirrors this.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(25, 60).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(22, 44).addBox(-0.92F, 8.0F, -1.92F, 3.84F, 2.0F, 3.84F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(25, 60).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(22, 44).addBox(-2.92F, 8.0F, -1.92F, 3.84F, 2.0F, 3.84F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		// The leg boxes start at -1.94 and -2.06 instead of -2, so the legs span 0.06..4.06 and
		// -4.06..-0.06, leaving a 0.12 gap at the centre.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(40, 39).addBox(-1.94F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(57, 31).addBox(-2.06F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		// Cape has no cubes of its own and pivots at z 2, the body's back face. It exists so that
		// setting Cape.xRot swings all three children together.
		PartDefinition Cape = partdefinition.addOrReplaceChild("Cape", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 2.0F));

		// The folds pivot at x -8.14 and 8.14. Their narrow strips start at -0.14 and -1.42, so
		// each extends inward, covering -8.28..-6.72 and 6.72..8.28.
		Cape.addOrReplaceChild("Cape outer fold 1_r1", CubeListBuilder.create().texOffs(72, 0).addBox(-0.14F, -0.05F, -0.22F, 1.56F, 22.73F, 0.27F, new CubeDeformation(0.0F))
				.texOffs(11, 24).addBox(-0.13F, 0.0F, -4.35F, 0.26F, 22.75F, 4.45F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.14F, 0.2F, 0.7F, 0.0698F, 0.0F, 0.0646F));

		Cape.addOrReplaceChild("Cape outer fold -1_r1", CubeListBuilder.create().texOffs(72, 0).addBox(-1.42F, -0.05F, -0.22F, 1.56F, 22.73F, 0.27F, new CubeDeformation(0.0F))
				.texOffs(0, 31).addBox(-0.13F, 0.0F, -4.35F, 0.26F, 22.75F, 4.45F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.14F, 0.2F, 0.7F, 0.0698F, 0.0F, -0.0646F));

		// The back panel spans x -8.25..8.25 and shares the folds' 0.0698 rad (about 4 degrees)
		// backward tilt.
		Cape.addOrReplaceChild("Midnight blue cape back_r1", CubeListBuilder.create().texOffs(36, 6).addBox(-8.25F, 0.0F, -0.16F, 16.5F, 22.8F, 0.29F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.1F, 0.7F, 0.0698F, 0.0F, 0.0F));

		// The front and back panels sit at z -2.67 and 3.3, around the body's depth. The two top
		// plates reuse one texture region, mirrored across x (3.2..8.5 and -8.5..-3.2).
		PartDefinition Mantle = partdefinition.addOrReplaceChild("Mantle", CubeListBuilder.create().texOffs(0, 0).addBox(-8.55F, -0.45F, -2.67F, 17.1F, 4.9F, 0.24F, new CubeDeformation(0.0F))
				.texOffs(36, 0).addBox(-8.55F, -0.35F, 3.3F, 17.1F, 4.7F, 0.22F, new CubeDeformation(0.0F))
				.texOffs(22, 31).addBox(3.2F, -0.35F, -2.48F, 5.3F, 0.67F, 5.93F, new CubeDeformation(0.0F))
				.texOffs(22, 31).addBox(-8.5F, -0.35F, -2.48F, 5.3F, 0.67F, 5.93F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The plumage pieces sit at x ±8.45 with opposite 0.0262 rad roll, so each leans outward
		// on its own side.
		Mantle.addOrReplaceChild("Shoulder plumage_r1", CubeListBuilder.create().texOffs(57, 48).addBox(-0.18F, 0.0F, -2.55F, 0.36F, 3.95F, 5.31F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.45F, -0.35F, 0.0F, 0.0F, 0.0F, 0.0262F));

		Mantle.addOrReplaceChild("Shoulder_plumage_r2", CubeListBuilder.create().texOffs(57, 48).addBox(-0.18F, 0.0F, -2.55F, 0.36F, 3.95F, 5.31F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.45F, -0.35F, 0.0F, 0.0F, 0.0F, -0.0262F));
		// The texture must be 80x80, since every texOffs above is laid out within that size.
		return LayerDefinition.create(meshdefinition, 80, 80);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Each render call also draws that part's children, so the hair, cape and plumage pieces
		// need no separate calls.
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Cape.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Mantle.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// This resets every part and descendant to its pose from createBodyLayer. Without it,
		// values set only in some branches, such as zRot for action 6 or Body.yRot during an
		// attack, would persist into later frames.
		for (ModelPart part : new ModelPart[] {Head, Body, RightArm, LeftArm, RightLeg, LeftLeg, Cape, Mantle})
			part.getAllParts().forEach(ModelPart::resetPose);
		// This converts degrees to radians; for example, a yaw of 90 gives 1.5708.
		Head.yRot = netHeadYaw * 3.1415927F / 180.0F;
		Head.xRot = headPitch * 3.1415927F / 180.0F;
		// With limbSwing 0 and limbSwingAmount 1, cos gives 1: RightLeg.xRot becomes 1, LeftLeg
		// -1, RightArm -0.75 and LeftArm 0.75, so the arms swing opposite to the legs.
		float walk = (float) Math.cos(limbSwing * 0.6662) * limbSwingAmount;
		RightLeg.xRot = walk;
		LeftLeg.xRot = -walk;
		RightArm.xRot = -walk * 0.75F;
		LeftArm.xRot = walk * 0.75F;
		// Any other entity type yields 0, which skips the combat pose.
		int action = entity instanceof NozelSilvaEntity nozel ? nozel.combatAction() : 0;
		// Standing still gives a sway between 0.035 and 0.085 rad, repeating about every 105 ticks
		// (2π/0.06). A limbSwingAmount of 1 adds 0.12.
		Cape.xRot = 0.06F + limbSwingAmount * 0.12F + (float) Math.sin(ageInTicks * 0.06) * 0.025F;
		// Any positive action replaces the walk swing on the arms, and action 6 then overrides
		// that again with both arms raised to -1.2 and splayed by opposite zRot.
		if (action > 0) {
			RightArm.xRot = -1.35F;
			RightArm.yRot = -0.12F;
			LeftArm.xRot = -0.85F;
			if (action == 6) {
				RightArm.xRot = -1.2F;
				LeftArm.xRot = -1.2F;
				RightArm.zRot = -0.3F;
				LeftArm.zRot = 0.3F;
			}
		}
		// attackTime comes from EntityModel. sin(attackTime·π) peaks at 1 when attackTime is 0.5,
		// and the result is added on top of any combat pose: with action > 0 and attackTime 0.5,
		// RightArm.xRot becomes -1.35 - 1.2 = -2.55.
		if (attackTime > 0.0F) {
			float swing = (float) Math.sin(attackTime * 3.141592653589793);
			RightArm.xRot -= swing * 1.2F;
			Body.yRot = swing * 0.15F;
		}
	}
}
