/*
 * A humanoid entity model for Minecraft. createBodyLayer builds a mesh with six root parts (Head,
 * Body, two arms, two legs), each carrying extra thin boxes and rotated child cubes, on a 72x72
 * texture. The baked ModelPart tree is passed to the constructor, which looks up those six parts
 * by name. renderToBuffer draws them, and setupAnim leaves every part in its built pose.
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

public class Modelrhya<T extends Entity> extends EntityModel<T> {
	/**
	 * Key under which this model's layer definition is stored and looked up: namespace "ixnetix",
	 * path "modelrhya", layer "main".
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelrhya"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each getChild name must match a root-level name in createBodyLayer exactly. A renamed or
	 * missing part makes the lookup fail when the model is constructed. Child cubes such as "Nape
	 * right_r1" need no field because they render with their parent.
	 */
	public Modelrhya(ModelPart root) {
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

		// The 8x8x8 head box spans y -8 to 0, so it sits above the pivot at the origin. Boxes only
		// 0.04 deep act as flat decals. The second box starts at y -9.5 with height 1.8, ending at
		// -7.7 just above the head's top face.
		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(19, 30).addBox(-3.4F, -9.5F, -2.97F, 6.8F, 1.8F, 0.04F, new CubeDeformation(0.0F))
		.texOffs(56, 34).addBox(-2.3F, -8.1F, -4.16F, 3.0F, 3.6F, 0.04F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Child offsets are relative to the Head pivot, so these cubes follow the head. Rotations
		// are in radians: 0.2094 is about 12 degrees and 0.2793 about 16.
		Head.addOrReplaceChild("Nape right_r1", CubeListBuilder.create().texOffs(21, 40).addBox(-1.4F, -0.8F, -0.35F, 2.6F, 3.3F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4F, -4.0F, 4.0F, 0.2094F, 0.0F, 0.2793F));

		Head.addOrReplaceChild("Nape left_r1", CubeListBuilder.create().texOffs(32, 65).addBox(-1.1F, -0.7F, -0.35F, 2.3F, 3.7F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4F, -4.0F, 4.0F, 0.2094F, 0.0F, -0.2094F));

		Head.addOrReplaceChild("Right temple lock_r1", CubeListBuilder.create().texOffs(64, 38).addBox(-0.7F, 0.0F, -1.2F, 0.8F, 3.2F, 1.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.6F, -7.0F, 0.0F, 0.0F, 0.0F, 0.2793F));

		Head.addOrReplaceChild("Left temple lock_r1", CubeListBuilder.create().texOffs(29, 40).addBox(-0.1F, -0.3F, -1.7F, 0.8F, 3.3F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.6F, -7.0F, 0.0F, 0.0F, 0.0F, -0.2793F));

		Head.addOrReplaceChild("Back crown_r1", CubeListBuilder.create().texOffs(19, 25).addBox(-2.9F, -0.3F, -0.4F, 5.7F, 1.1F, 2.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, 2.0F, 0.2094F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Crown right_r1", CubeListBuilder.create().texOffs(0, 40).addBox(-3.6F, -0.65F, -2.5F, 4.1F, 1.0F, 5.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, 0.0F, 0.0F, 0.0F, 0.1396F));

		Head.addOrReplaceChild("Crown left_r1", CubeListBuilder.create().texOffs(19, 17).addBox(-0.1F, -0.8F, -2.9F, 3.4F, 1.1F, 5.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4F, -8.0F, 0.0F, 0.0F, 0.0F, -0.1745F));

		// The main body box runs from y 0 to 12. The 8.7-wide panel at z 2.65 is 21.2 tall, so it
		// hangs behind the legs, which start at y 12. Mirrored left and right boxes reuse the same
		// texOffs, such as (36, 33) and (58, 0), so both sides show the same texture area.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(33, 0).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(36, 33).addBox(2.6F, 0.0F, -2.2F, 1.53F, 12.0F, 0.13F, new CubeDeformation(0.0F))
		.texOffs(58, 0).addBox(3.86F, 0.0F, -2.1F, 0.28F, 12.0F, 4.9F, new CubeDeformation(0.0F))
		.texOffs(36, 33).addBox(-4.13F, 0.0F, -2.2F, 1.53F, 12.0F, 0.13F, new CubeDeformation(0.0F))
		.texOffs(58, 0).addBox(-4.14F, 0.0F, -2.1F, 0.28F, 12.0F, 4.9F, new CubeDeformation(0.0F))
		.texOffs(56, 39).addBox(-4.13F, 1.4F, -2.25F, 1.5F, 4.3F, 0.03F, new CubeDeformation(0.0F))
		.texOffs(16, 65).addBox(-3.3F, -0.2F, 1.8F, 6.6F, 1.4F, 0.85F, new CubeDeformation(0.0F))
		.texOffs(0, 17).addBox(-4.35F, 0.0F, 2.65F, 8.7F, 21.2F, 0.23F, new CubeDeformation(0.0F))
		.texOffs(57, 18).addBox(4.23F, 11.7F, -2.15F, 0.24F, 9.5F, 4.9F, new CubeDeformation(0.0F))
		.texOffs(57, 18).addBox(-4.47F, 11.7F, -2.15F, 0.24F, 9.5F, 4.9F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// A pivot y of 12 is the bottom edge of the body box, so this cube hangs from the hip,
		// tilted about -7 degrees (-0.1222 radians).
		Body.addOrReplaceChild("Leather grimoire pouch_r1", CubeListBuilder.create().texOffs(46, 33).addBox(-0.35F, -0.3F, -1.8F, 1.15F, 4.2F, 3.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5F, 12.0F, 0.0F, 0.0F, 0.0F, -0.1222F));

		Body.addOrReplaceChild("Long open coat front 1_r1", CubeListBuilder.create().texOffs(41, 33).addBox(-0.9F, -0.3F, -0.1F, 1.7F, 9.6F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.5F, 12.0F, -2.2F, 0.0F, 0.0F, 0.0873F));

		Body.addOrReplaceChild("Long open coat front -1_r1", CubeListBuilder.create().texOffs(41, 33).addBox(-0.8F, -0.3F, -0.1F, 1.7F, 9.6F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.5F, 12.0F, -2.2F, 0.0F, 0.0F, -0.0873F));

		// This cube sits at z -2.0, the front face of the body box, so it wraps the chest rather
		// than the back.
		Body.addOrReplaceChild("Wrapped teal scarf_r1", CubeListBuilder.create().texOffs(0, 65).addBox(-3.2F, -0.05F, -0.85F, 6.4F, 2.15F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.0698F));

		Body.addOrReplaceChild("Raised coat collar 1_r1", CubeListBuilder.create().texOffs(64, 34).addBox(-1.15F, -1.5F, -0.65F, 2.15F, 1.8F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 0.5F, -2.0F, 0.0F, 0.0F, -0.2967F));

		Body.addOrReplaceChild("Raised coat collar -1_r1", CubeListBuilder.create().texOffs(64, 34).addBox(-1.0F, -1.5F, -0.65F, 2.15F, 1.8F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 0.5F, -2.0F, 0.0F, 0.0F, 0.2967F));

		// The arm pivot is at x -5 and its box spans x -3 to 1, so most of the arm lies outward
		// from the pivot. The 10-tall box ends at y 8, where the 2-tall second cube continues it
		// down to y 10.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(39, 17).addBox(-3.0F, -2.0F, -2.15F, 4.0F, 10.0F, 4.3F, new CubeDeformation(0.0F))
		.texOffs(19, 33).addBox(-2.9F, 8.0F, -1.95F, 3.8F, 2.0F, 3.9F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		// Mirror of RightArm: the pivot is at x +5 and the box spans x -1 to 3, extending outward
		// on the other side.
		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(39, 17).addBox(-1.0F, -2.0F, -2.15F, 4.0F, 10.0F, 4.3F, new CubeDeformation(0.0F))
		.texOffs(19, 33).addBox(-0.9F, 8.0F, -1.95F, 3.8F, 2.0F, 3.9F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		// Legs pivot at y 12 and extend 12 down, reaching y 24. The right leg's box starts at -2.1
		// and the left at -1.9, so the two are not exact mirrors.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(0, 48).addBox(-2.1F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(17, 48).addBox(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// Texture width and height are 72. Every texOffs and box size above must fit inside this
		// area, because UVs are scaled by these numbers.
		return LayerDefinition.create(meshdefinition, 72, 72);
	}

	/**
	 * No part is rotated from limbSwing, head yaw or pitch, so the model stays in its built pose
	 * while walking or looking around.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * Only the six root parts are drawn; each render call also draws that part's children, such as
	 * the coat and hair cubes. The packed rgb tint is passed unchanged to every part.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}
}
