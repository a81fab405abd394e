/*
 * Builds a golem-shaped model as five separately baked layers and poses them together each frame.
 * Every layer is a root with the same five named children at the same pivots: body, left_arm,
 * right_arm, left_leg and right_leg. Only layer 0 holds the main blocks of the body and limbs.
 * Layers 1 to 4 add small pieces on the body alone. The constructor must run before animate, which
 * rotates the four limbs identically on every layer so that all layers stay lined up.
 */
package net.ixnetix.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CloverSecurityGolemModel {
	/**
	 * Indexed 0 to 4 in the order the constructor bakes them, and every slot is filled by the
	 * constructor. Because animate loops over the whole array, it expects every entry to be
	 * non-null and to carry all four limb children.
	 */
	public final ModelPart[] materials = new ModelPart[5];

	/**
	 * Repeats the same pattern five times. It creates a mesh, adds the five pivot parts, attaches
	 * cubes under some of them, then bakes the mesh into one slot of materials.
	 */
	public CloverSecurityGolemModel() {
		MeshDefinition meshDefinition = new MeshDefinition();
		PartDefinition partDefinition = meshDefinition.getRoot();
		// Child boxes under body are placed relative to this pivot. For example, cube0's y range
		// of -6..6 lands at 8..20 in model space, which ends at the legs' pivot height of 20.
		PartDefinition body = partDefinition.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0, 14, 0));
		// The arm pivots mirror each other across x = 0 (7 and -7), as the leg pivots do (4 and
		// -4). This mirroring keeps the two sides symmetric when animate rotates them.
		PartDefinition left_arm = partDefinition.addOrReplaceChild("left_arm", CubeListBuilder.create(),
				PartPose.offset(7, 9, 0));
		PartDefinition right_arm = partDefinition.addOrReplaceChild("right_arm", CubeListBuilder.create(),
				PartPose.offset(-7, 9, 0));
		PartDefinition left_leg = partDefinition.addOrReplaceChild("left_leg", CubeListBuilder.create(),
				PartPose.offset(4, 20, 0));
		PartDefinition right_leg = partDefinition.addOrReplaceChild("right_leg", CubeListBuilder.create(),
				PartPose.offset(-4, 20, 0));
		// cube0 spans x -7..7, y -6..6 and z -4.5..4.5 around the body pivot, and the other body
		// cubes stack above and below it.
		body.addOrReplaceChild("cube0",
				CubeListBuilder.create().texOffs(0, 0).addBox(-7.0F, -6.0F, -4.5F, 14.0F, 12.0F, 9.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube1",
				CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, -9.0F, -4.0F, 12.0F, 4.0F, 8.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube2",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4.5F, -10.0F, -3.5F, 9.0F, 2.0F, 7.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube3",
				CubeListBuilder.create().texOffs(0, 0).addBox(-5.5F, 4.0F, -4.0F, 11.0F, 3.0F, 8.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		// cube4 is slightly wider in z than cube0, and its front face sits at z = -5.0. The thin
		// pieces in layers 1 and 2 are placed just in front of this face, and of cube1's face at
		// -4.0.
		body.addOrReplaceChild("cube4",
				CubeListBuilder.create().texOffs(0, 0).addBox(-5.8F, -4.0F, -5.0F, 11.6F, 8.0F, 9.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		// The child is tilted by -0.20944 rad, about 12 degrees, around z. This tilt is fixed in
		// the mesh and adds to the arm part's own zRot, which animate overwrites. The right arm
		// uses the opposite sign so the two sides mirror.
		left_arm.addOrReplaceChild("cube5",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.8F, -1.0F, -3.0F, 3.3F, 6.0F, 6.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.20944F));
		left_arm.addOrReplaceChild("cube6",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, 4.0F, -2.5F, 2.7F, 2.2F, 5.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.20944F));
		right_arm.addOrReplaceChild("cube7",
				CubeListBuilder.create().texOffs(0, 0).addBox(-2.5F, -1.0F, -3.0F, 3.3F, 6.0F, 6.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, 0.20944F));
		right_arm.addOrReplaceChild("cube8",
				CubeListBuilder.create().texOffs(0, 0).addBox(-2.7F, 4.0F, -2.5F, 2.7F, 2.2F, 5.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, 0.20944F));
		// Both legs get identical boxes, since their pivots already mirror each other in x.
		left_leg.addOrReplaceChild("cube9",
				CubeListBuilder.create().texOffs(0, 0).addBox(-2.2F, -1.0F, -3.5F, 4.4F, 5.0F, 6.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		left_leg.addOrReplaceChild("cube10",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, 2.0F, -4.0F, 3.6F, 1.7F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		right_leg.addOrReplaceChild("cube11",
				CubeListBuilder.create().texOffs(0, 0).addBox(-2.2F, -1.0F, -3.5F, 4.4F, 5.0F, 6.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		right_leg.addOrReplaceChild("cube12",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, 2.0F, -4.0F, 3.6F, 1.7F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		// Every cube uses texture offset 0,0 on a 16x16 texture, so each cube samples from the
		// same corner of whatever texture the caller binds for this layer.
		this.materials[0] = LayerDefinition.create(meshDefinition, 16, 16).bakeRoot();
		// Each layer needs its own MeshDefinition, because it bakes into a separate ModelPart
		// tree. The limb parts are added empty but at the same pivots, so animate's getChild calls
		// find every limb on this layer too.
		meshDefinition = new MeshDefinition();
		partDefinition = meshDefinition.getRoot();
		body = partDefinition.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0, 14, 0));
		partDefinition.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(7, 9, 0));
		partDefinition.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-7, 9, 0));
		partDefinition.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(4, 20, 0));
		partDefinition.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-4, 20, 0));
		// The depth of 0.02 starting at pivot z -5.03 puts this sliver at z -5.03..-5.01. That is
		// just in front of cube4's face at -5.0, and each sliver is then spun around z by its own
		// angle.
		body.addOrReplaceChild("cube25",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.3F, -0.02F, 0.13F, 1.3F, 0.02F),
				PartPose.offsetAndRotation(-4.0F, 1.0F, -5.03F, -0.0F, 0.0F, -0.38397F));
		body.addOrReplaceChild("cube26",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.3F, -0.02F, 0.13F, 1.3F, 0.02F),
				PartPose.offsetAndRotation(3.6F, 3.0F, -5.03F, -0.0F, 0.0F, 0.31416F));
		body.addOrReplaceChild("cube27",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.3F, -0.02F, 0.13F, 1.3F, 0.02F),
				PartPose.offsetAndRotation(-1.0F, 4.0F, -5.03F, -0.0F, 0.0F, -0.5236F));
		body.addOrReplaceChild("cube28",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.3F, -0.02F, 0.13F, 1.3F, 0.02F),
				PartPose.offsetAndRotation(4.6F, 0.0F, -5.03F, -0.0F, 0.0F, 0.43633F));
		// These two slivers sit at z -4.03 instead. Pivot y -7 with box y -1.3..0 gives y
		// -8.3..-7, which lies on cube1's front face at z -4.0 and y -9..-5.
		body.addOrReplaceChild("cube29",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.3F, -0.02F, 0.13F, 1.3F, 0.02F),
				PartPose.offsetAndRotation(-4.8F, -7.0F, -4.03F, -0.0F, 0.0F, -0.55851F));
		body.addOrReplaceChild("cube30",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.3F, -0.02F, 0.13F, 1.3F, 0.02F),
				PartPose.offsetAndRotation(1.0F, -8.0F, -4.03F, -0.0F, 0.0F, 0.34907F));
		this.materials[1] = LayerDefinition.create(meshDefinition, 16, 16).bakeRoot();
		meshDefinition = new MeshDefinition();
		partDefinition = meshDefinition.getRoot();
		body = partDefinition.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0, 14, 0));
		partDefinition.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(7, 9, 0));
		partDefinition.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-7, 9, 0));
		partDefinition.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(4, 20, 0));
		partDefinition.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-4, 20, 0));
		// cube13 spans z -4.12..-4.01, in front of cube1. It is paired with cube14, which is
		// slightly wider and deeper, and cube15 and cube16 repeat the pair mirrored at positive x.
		body.addOrReplaceChild("cube13",
				CubeListBuilder.create().texOffs(0, 0).addBox(-3.75F, -7.0F, -4.12F, 1.5F, 2.0F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube14",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -6.7F, -4.14F, 2.0F, 1.4F, 0.12F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube15",
				CubeListBuilder.create().texOffs(0, 0).addBox(2.25F, -7.0F, -4.12F, 1.5F, 2.0F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube16",
				CubeListBuilder.create().texOffs(0, 0).addBox(2.0F, -6.7F, -4.14F, 2.0F, 1.4F, 0.12F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		// Eight small plates, cube17 through cube24, step along x by 1.1 from -4.4 to 3.3. Their y
		// values vary, and all of them sit at z -5.12..-5.01 on cube4's front face.
		body.addOrReplaceChild("cube17",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4.4F, -3.45F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube18",
				CubeListBuilder.create().texOffs(0, 0).addBox(-3.3F, -3.85F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube19",
				CubeListBuilder.create().texOffs(0, 0).addBox(-2.2F, -3.75F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube20",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.1F, -3.4F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube21",
				CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -3.25F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube22",
				CubeListBuilder.create().texOffs(0, 0).addBox(1.1F, -3.55F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube23",
				CubeListBuilder.create().texOffs(0, 0).addBox(2.2F, -3.45F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		body.addOrReplaceChild("cube24",
				CubeListBuilder.create().texOffs(0, 0).addBox(3.3F, -2.95F, -5.12F, 1.15F, 0.75F, 0.11F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0F, 0.0F, -0.0F));
		this.materials[2] = LayerDefinition.create(meshDefinition, 16, 16).bakeRoot();
		meshDefinition = new MeshDefinition();
		partDefinition = meshDefinition.getRoot();
		body = partDefinition.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0, 14, 0));
		partDefinition.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(7, 9, 0));
		partDefinition.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-7, 9, 0));
		partDefinition.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(4, 20, 0));
		partDefinition.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-4, 20, 0));
		// Each piece is pivoted at body y -9.5, inside cube2's y range of -10..-8, and pointed by
		// its y rotation. In this layer the y rotations are 0, 1.39626, 2.79253, 4.18879 and
		// 5.58505 rad, which are 0, 80, 160, 240 and 320 degrees.
		body.addOrReplaceChild("cube31",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.3F, -0.18F, 1.3F, 3.3F, 0.36F),
				PartPose.offsetAndRotation(1.7F, -9.5F, 0.0F, -0.0F, 0.0F, -0.61087F));
		body.addOrReplaceChild("cube33",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.3F, -0.18F, 1.3F, 3.3F, 0.36F),
				PartPose.offsetAndRotation(0.2952F, -9.5F, 1.37873F, -0.60158F, 1.39626F, -0.10608F));
		body.addOrReplaceChild("cube35",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.3F, -0.18F, 1.3F, 3.3F, 0.36F),
				PartPose.offsetAndRotation(-1.59748F, -9.5F, 0.47883F, -0.20893F, 2.79253F, 0.57403F));
		body.addOrReplaceChild("cube37",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.3F, -0.18F, 1.3F, 3.3F, 0.36F),
				PartPose.offsetAndRotation(-0.85F, -9.5F, -1.21244F, 0.52902F, 4.18879F, 0.30543F));
		body.addOrReplaceChild("cube39",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.3F, -0.18F, 1.3F, 3.3F, 0.36F),
				PartPose.offsetAndRotation(1.30228F, -9.5F, -0.8999F, 0.39266F, 5.58505F, -0.46795F));
		this.materials[3] = LayerDefinition.create(meshDefinition, 16, 16).bakeRoot();
		meshDefinition = new MeshDefinition();
		partDefinition = meshDefinition.getRoot();
		body = partDefinition.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0, 14, 0));
		partDefinition.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(7, 9, 0));
		partDefinition.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-7, 9, 0));
		partDefinition.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(4, 20, 0));
		partDefinition.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-4, 20, 0));
		// This layer fills the gaps with y rotations of 40, 120, 200 and 280 degrees. Together
		// with layer 3 that makes nine pieces spaced 40 degrees apart, and these four are taller,
		// at 3.8 instead of 3.3.
		body.addOrReplaceChild("cube32",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.8F, -0.18F, 1.3F, 3.8F, 0.36F),
				PartPose.offsetAndRotation(1.30228F, -9.5F, 0.8999F, -0.39266F, 0.69813F, -0.46795F));
		body.addOrReplaceChild("cube34",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.8F, -0.18F, 1.3F, 3.8F, 0.36F),
				PartPose.offsetAndRotation(-0.85F, -9.5F, 1.21244F, -0.52902F, 2.0944F, 0.30543F));
		body.addOrReplaceChild("cube36",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.8F, -0.18F, 1.3F, 3.8F, 0.36F),
				PartPose.offsetAndRotation(-1.59748F, -9.5F, -0.47883F, 0.20893F, 3.49066F, 0.57403F));
		body.addOrReplaceChild("cube38",
				CubeListBuilder.create().texOffs(0, 0).addBox(-0.65F, -3.8F, -0.18F, 1.3F, 3.8F, 0.36F),
				PartPose.offsetAndRotation(0.2952F, -9.5F, -1.37873F, 0.60158F, 4.88692F, -0.10608F));
		// After this line every slot of materials is set, which is what animate relies on.
		this.materials[4] = LayerDefinition.create(meshDefinition, 16, 16).bakeRoot();
	}

	/**
	 * Only the four limbs are posed here; body keeps its baked pose. Every rotation is assigned,
	 * not added, so calling this repeatedly with the same inputs gives the same pose.
	 */
	public void animate(float animationProgress, float limbDistance, float attackProgress) {
		for (ModelPart part : this.materials) {
			// The swing depends only on animationProgress, so it is the same for every layer. At
			// progress 0 it is 0, and at progress of about 13.09, where sin reaches 1, it peaks at
			// 0.045 rad.
			float swing = (float) Math.sin(animationProgress * 0.12) * 0.045F;

			// Both legs get the same limbDistance term in the same direction and differ only by
			// the sign of swing. With limbDistance 0.5 and swing 0.045, the left leg gets
			// 0.12+0.3+0.045 = 0.465 and the right leg gets 0.375.
			part.getChild("left_leg").xRot = 0.12F + limbDistance * 0.6F + swing;
			part.getChild("right_leg").xRot = 0.12F + limbDistance * 0.6F - swing;
			// The arms swing in opposite directions from a base of -0.15. The full attackProgress
			// is subtracted from both, so with swing 0 and attackProgress 1 each arm's xRot is
			// -1.15.
			part.getChild("left_arm").xRot = -0.15F + swing - attackProgress;
			part.getChild("right_arm").xRot = -0.15F - swing - attackProgress;
			// These constant z tilts replace whatever zRot the arm parts had. They stack on top of
			// the ±0.20944 tilt baked into each arm's cubes.
			part.getChild("left_arm").zRot = -0.12F;
			part.getChild("right_arm").zRot = 0.12F;
		}
	}
}
