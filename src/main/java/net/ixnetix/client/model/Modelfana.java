/*
 * Builds and draws a six-part humanoid entity model: a head with hair strands, a body with coat,
 * collar and pouch pieces, two arms with cuffs and shoulder pads, and two legs. createBodyLayer
 * describes the mesh on a 72 by 72 texture, and the constructor picks the six top-level parts out
 * of the baked root by name. Rendering draws those six parts one after another with the same pose
 * stack, buffer, light, overlay and colour, and pieces attached under Head and Body are drawn
 * through their parent. No animation is applied, so every part keeps the pose it was defined with.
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

public class Modelfana<T extends Entity> extends EntityModel<T> {
	/**
	 * The key combines namespace "ixnetix", path "modelfana" and layer "main"; the same key must
	 * be used both to register createBodyLayer and to look up the baked root for the constructor.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelfana"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each name must match a string passed to addOrReplaceChild on the root in createBodyLayer
	 * exactly, including case, or the getChild lookup fails.
	 */
	public Modelfana(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Units are model pixels and Y grows downward, so negative Y on the head lies above its pivot
	 * at the neck.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The main head box spans x -4 to 4 and y -8 to 0. The second box is a 1-deep back hair
		// plate at z 3.65 to 4.65. Its width of 8.24 makes it overhang each side by 0.12, and it
		// reaches y 0.5, just below the head.
		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(21, 25).addBox(-4.12F, -7.9F, 3.65F, 8.24F, 8.4F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Each hair strand is a child with its own pivot and rotation in radians, and every box
		// starts at y -0.12 so it slightly overlaps its pivot. A z rotation of 0.2087 is about 12
		// degrees of sideways tilt.
		Head.addOrReplaceChild("Back hair tapered end 2.3_r1", CubeListBuilder.create().texOffs(21, 17).addBox(-0.825F, -0.12F, -0.4F, 1.65F, 2.2607F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3F, -0.7F, 4.3F, 0.149F, 0.0F, 0.2087F));

		// The centre strand has no z tilt and is longer (2.5595 against 2.2607) than the two
		// strands beside it.
		Head.addOrReplaceChild("Back hair tapered end 0_r1", CubeListBuilder.create().texOffs(27, 17).addBox(-0.825F, -0.12F, -0.4F, 1.65F, 2.5595F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.7F, 4.3F, 0.1297F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Back hair tapered end -2.3_r1", CubeListBuilder.create().texOffs(21, 17).addBox(-0.825F, -0.12F, -0.4F, 1.65F, 2.2607F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3F, -0.7F, 4.3F, 0.149F, 0.0F, -0.2087F));

		// The strands defined here and in the block after "Swept pink part 1" come in mirrored
		// pairs. Each pair shares the same box, with the x offset and z rotation negated, so a
		// change to one side needs the matching change on the other.
		Head.addOrReplaceChild("Shoulder curl tip 1_r1", CubeListBuilder.create().texOffs(66, 21).addBox(-0.375F, -0.12F, -0.35F, 0.75F, 1.6328F, 0.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.3F, 0.6F, 4.7F, -0.2171F, 0.0F, 0.6288F));

		Head.addOrReplaceChild("Shoulder curl 1_r1", CubeListBuilder.create().texOffs(38, 67).addBox(-0.675F, -0.12F, -0.5F, 1.35F, 2.516F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8F, -1.6F, 4.4F, 0.1322F, 0.0F, -0.2235F));

		Head.addOrReplaceChild("Outer hair wave 1_r1", CubeListBuilder.create().texOffs(63, 0).addBox(-0.775F, -0.12F, -0.6F, 1.55F, 3.1811F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8F, -4.3F, 3.8F, 0.2054F, 0.0F, 0.3547F));

		Head.addOrReplaceChild("Face frame tip 1_r1", CubeListBuilder.create().texOffs(62, 21).addBox(-0.35F, -0.12F, -0.325F, 0.7F, 1.9546F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.35F, -1.0F, -1.5F, 0.4205F, 0.0F, 0.4636F));

		Head.addOrReplaceChild("Face frame curl 1_r1", CubeListBuilder.create().texOffs(32, 67).addBox(-0.575F, -0.12F, -0.45F, 1.15F, 2.39F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7F, -3.1F, -1.8F, 0.14F, 0.0F, -0.1651F));

		Head.addOrReplaceChild("Wavy temple 1_r1", CubeListBuilder.create().texOffs(26, 67).addBox(-0.625F, -0.12F, -0.5F, 1.25F, 2.8419F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7F, -5.5F, -1.7F, -0.0384F, 0.0F, 0.3948F));

		// The pivot sits on the head's top edge (y -8) just behind the front face (z -3.65). The
		// 1.0376 z rotation, about 59 degrees, lays the strand almost flat across the hairline.
		Head.addOrReplaceChild("Swept pink part 1_r1", CubeListBuilder.create().texOffs(37, 43).addBox(-0.45F, -0.12F, -0.275F, 0.9F, 3.8821F, 0.55F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.0F, -3.65F, 0.2356F, 0.0F, 1.0376F));

		Head.addOrReplaceChild("Shoulder curl tip -1_r1", CubeListBuilder.create().texOffs(66, 21).addBox(-0.375F, -0.12F, -0.35F, 0.75F, 1.6328F, 0.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.3F, 0.6F, 4.7F, -0.2171F, 0.0F, -0.6288F));

		Head.addOrReplaceChild("Shoulder curl -1_r1", CubeListBuilder.create().texOffs(38, 67).addBox(-0.675F, -0.12F, -0.5F, 1.35F, 2.516F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8F, -1.6F, 4.4F, 0.1322F, 0.0F, 0.2235F));

		Head.addOrReplaceChild("Outer hair wave -1_r1", CubeListBuilder.create().texOffs(63, 0).addBox(-0.775F, -0.12F, -0.6F, 1.55F, 3.1811F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, -4.3F, 3.8F, 0.2054F, 0.0F, -0.3547F));

		Head.addOrReplaceChild("Face frame tip -1_r1", CubeListBuilder.create().texOffs(62, 21).addBox(-0.35F, -0.12F, -0.325F, 0.7F, 1.9546F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.35F, -1.0F, -1.5F, 0.4205F, 0.0F, -0.4636F));

		Head.addOrReplaceChild("Face frame curl -1_r1", CubeListBuilder.create().texOffs(32, 67).addBox(-0.575F, -0.12F, -0.45F, 1.15F, 2.39F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.7F, -3.1F, -1.8F, 0.14F, 0.0F, 0.1651F));

		Head.addOrReplaceChild("Wavy temple -1_r1", CubeListBuilder.create().texOffs(26, 67).addBox(-0.625F, -0.12F, -0.5F, 1.25F, 2.8419F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.7F, -5.5F, -1.7F, -0.0384F, 0.0F, -0.3948F));

		Head.addOrReplaceChild("Swept pink part -1_r1", CubeListBuilder.create().texOffs(37, 43).addBox(-0.45F, -0.12F, -0.275F, 0.9F, 3.8821F, 0.55F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7F, -8.0F, -3.65F, 0.2356F, 0.0F, -1.0376F));

		// The core box is 8 by 12 by 4. The 14-wide front panel spans x -7 to 7, reaching over the
		// arms, which cover x -8 to -4 and 4 to 8. The back panel at z 3.0 runs from y 0 to 21.9,
		// close to the ground at y 24. The two thin side panels cover y 8.8 to 21.9.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(33, 8).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(0, 41).addBox(-3.0F, -0.2F, -2.3F, 6.0F, 1.6F, 4.7F, new CubeDeformation(0.0F))
		.texOffs(33, 0).addBox(-7.0F, 0.0F, -2.64F, 14.0F, 6.1F, 0.04F, new CubeDeformation(0.0F))
		.texOffs(23, 43).addBox(-3.0F, 0.4F, -2.77F, 6.0F, 4.1F, 0.04F, new CubeDeformation(0.0F))
		.texOffs(0, 17).addBox(-4.7F, 0.0F, 3.0F, 9.4F, 21.9F, 0.22F, new CubeDeformation(0.0F))
		.texOffs(0, 49).addBox(4.58F, 8.8F, -2.2F, 0.24F, 13.1F, 5.33F, new CubeDeformation(0.0F))
		.texOffs(13, 49).addBox(-4.82F, 8.8F, -2.2F, 0.24F, 13.1F, 5.33F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The pivot is at the body's left hip edge, and the 0.1047 rotation tilts the pouch about
		// 6 degrees.
		Body.addOrReplaceChild("Hip grimoire pouch_r1", CubeListBuilder.create().texOffs(62, 12).addBox(-0.75F, -0.8F, -1.8F, 1.23F, 4.6F, 3.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6F, 12.0F, 0.0F, 0.0F, 0.0F, 0.1047F));

		// The box spans x -0.72 to 0.55 here and -0.55 to 0.72 in the other edge, so the two edges
		// are exact mirrors around their pivots at x -4 and 4.
		Body.addOrReplaceChild("Front fur coat edge 1_r1", CubeListBuilder.create().texOffs(58, 8).addBox(-0.72F, -0.2F, -0.1F, 1.27F, 13.0F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 9.0F, -2.3F, 0.0F, 0.0F, 0.0698F));

		Body.addOrReplaceChild("Front fur coat edge -1_r1", CubeListBuilder.create().texOffs(58, 8).addBox(-0.55F, -0.2F, -0.1F, 1.27F, 13.0F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 9.0F, -2.3F, 0.0F, 0.0F, -0.0698F));

		// The collar halves span x -3.2 to 0.15 and -0.15 to 3.2 about pivots at x -0.4 and 0.4,
		// so their inner ends overlap near the centre.
		Body.addOrReplaceChild("White folded collar 1_r1", CubeListBuilder.create().texOffs(62, 8).addBox(-3.2F, -1.0F, -0.4F, 3.35F, 1.4F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, 0.3F, -2.3F, 0.0F, 0.0F, -0.1571F));

		Body.addOrReplaceChild("White folded collar -1_r1", CubeListBuilder.create().texOffs(62, 8).addBox(-0.15F, -1.0F, -0.4F, 3.35F, 1.4F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4F, 0.3F, -2.3F, 0.0F, 0.0F, 0.1571F));

		// The pivot at x -5 plus a box from -3 to 1 puts the arm at x -8 to -4. The cuff adds y 8
		// to 10 below the 10-tall sleeve, and the shoulder pad is 5 deep against the sleeve's 4.4.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(41, 34).addBox(-3.0F, -2.0F, -2.2F, 4.0F, 10.0F, 4.4F, new CubeDeformation(0.0F))
		.texOffs(23, 36).addBox(-2.9F, 8.0F, -1.9F, 3.8F, 2.0F, 3.8F, new CubeDeformation(0.0F))
		.texOffs(41, 25).addBox(-3.14F, -2.15F, -2.5F, 4.28F, 2.95F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		// This arm mirrors the right one: pivot x 5 with boxes shifted by 2, giving x 4 to 8.
		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(41, 34).addBox(-1.0F, -2.0F, -2.2F, 4.0F, 10.0F, 4.4F, new CubeDeformation(0.0F))
		.texOffs(23, 36).addBox(-0.9F, 8.0F, -1.9F, 3.8F, 2.0F, 3.8F, new CubeDeformation(0.0F))
		.texOffs(41, 25).addBox(-1.14F, -2.15F, -2.5F, 4.28F, 2.95F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		// Legs pivot at y 12 and span y 12 to 24. The boxes cover x -4.1 to -0.1 and 0.1 to 4.1,
		// leaving a 0.2 gap between the legs.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(26, 50).addBox(-2.1F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(26, 50).addBox(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// Every texOffs above is a pixel coordinate in this 72 by 72 texture, so changing the size
		// requires remapping the texture.
		return LayerDefinition.create(meshdefinition, 72, 72);
	}

	/**
	 * Limb swing, head yaw and pitch are ignored, so the model never walks or turns its head and
	 * stays in the defined pose.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * Only these six top-level parts are drawn, and each draws its own children. A new top-level
	 * part would need its own render call here.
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
