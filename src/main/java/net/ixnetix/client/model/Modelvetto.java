/*
 * Defines a humanoid entity model with a head, a body, two arms and two legs, plus rotated child
 * cubes that add a layered mane to the head, cloth pieces around the waist and a guard over each
 * shoulder. The static createBodyLayer builds the mesh on a 72 by 72 texture. The constructor
 * expects the root part built from that definition and fetches the six top-level parts by name.
 * renderToBuffer draws those six parts, and each part brings its children with it, so part names
 * in createBodyLayer and in the constructor must stay in step.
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

public class Modelvetto<T extends Entity> extends EntityModel<T> {
	/**
	 * Layer key with namespace ixnetix, path modelvetto and layer main, which pairs this class
	 * with the definition produced by createBodyLayer.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
    ResourceLocation.fromNamespaceAndPath("ixnetix", "modelvetto"), "main");
	/**
	 * Only the six top-level parts are kept as fields; every named child below hangs off one of
	 * them and moves and renders with it.
	 */
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each string must equal a name passed to addOrReplaceChild on the root in createBodyLayer;
	 * getChild fails for an unknown name, so renaming a part in only one place breaks construction
	 * of the model.
	 */
	public Modelvetto(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Coordinates are in model pixels, with y growing downward; addBox takes a corner relative to
	 * the part's pivot and then a size, and texOffs sets the top-left pixel of that cube's texture
	 * region.
	 */
	public static LayerDefinition createBodyLayer()
{
MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The main head cube spans x -4 to 4, y -8 to 0 and z -4 to 4, so it sits wholly above a
		// pivot at the neck. The extra band lies just past the back face (z 3.65 to 4.65), and the
		// 0.03 deep plate starts at z -4.07, 0.07 in front of the face at -4, so its surface never
		// shares a plane with the head's front.
		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(52, 21).addBox(-4.15F, -8.05F, 3.65F, 8.3F, 4.65F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(64, 0).addBox(-1.5F, -1.25F, -4.07F, 3.0F, 1.7F, 0.03F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Children named with _r1 exist to carry a rotation: offsetAndRotation sets a pivot
		// relative to the head plus angles in radians about x, y and z, and the box is then laid
		// out in that rotated frame.
		Head.addOrReplaceChild("Back mane point 2.8_r1", CubeListBuilder.create().texOffs(23, 29).addBox(-0.425F, -0.12F, -0.325F, 0.85F, 1.2694F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.78F, 1.8F, 5.7F, -0.1955F, 0.0F, 0.1391F));

		Head.addOrReplaceChild("Back mane taper 2.8_r1", CubeListBuilder.create().texOffs(42, 40).addBox(-0.925F, -0.12F, -0.525F, 1.85F, 2.833F, 1.05F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.22F, -0.4F, 5.3F, 0.1549F, 0.0F, 0.2204F));

		Head.addOrReplaceChild("Back mane main 2.8_r1", CubeListBuilder.create().texOffs(42, 51).addBox(-1.375F, -0.12F, -0.675F, 2.75F, 4.3508F, 1.35F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8F, -4.4F, 4.45F, 0.2083F, 0.0F, 0.1046F));

		Head.addOrReplaceChild("Back mane point 0_r1", CubeListBuilder.create().texOffs(55, 69).addBox(-0.425F, -0.12F, -0.325F, 0.85F, 1.2598F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.8F, 5.7F, -0.1974F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Back mane taper 0_r1", CubeListBuilder.create().texOffs(64, 12).addBox(-0.925F, -0.12F, -0.525F, 1.85F, 3.7628F, 1.05F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.4F, 5.3F, 0.1138F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Back mane main 0_r1", CubeListBuilder.create().texOffs(44, 58).addBox(-1.375F, -0.12F, -0.675F, 2.75F, 4.3293F, 1.35F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.4F, 4.45F, 0.2094F, 0.0F, 0.0F));

		// Each -2.8 mane piece mirrors its 2.8 counterpart by negating the x offset and the z
		// rotation, for example 3.78 and -0.1391 against -3.78 and 0.1391; both point pieces use
		// texture offset (23, 29), so the same pixels paint both.
		Head.addOrReplaceChild("Back mane point -2.8_r1", CubeListBuilder.create().texOffs(23, 29).addBox(-0.425F, -0.12F, -0.325F, 0.85F, 1.2694F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.78F, 2.0F, 5.7F, -0.1955F, 0.0F, -0.1391F));

		Head.addOrReplaceChild("Back mane taper -2.8_r1", CubeListBuilder.create().texOffs(64, 6).addBox(-0.925F, -0.12F, -0.525F, 1.85F, 3.0263F, 1.05F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.22F, -0.4F, 5.3F, 0.1441F, 0.0F, -0.2045F));

		Head.addOrReplaceChild("Back mane main -2.8_r1", CubeListBuilder.create().texOffs(42, 51).addBox(-1.375F, -0.12F, -0.675F, 2.75F, 4.3508F, 1.35F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8F, -4.4F, 4.45F, 0.2083F, 0.0F, -0.1046F));

		Head.addOrReplaceChild("Outer mane tip 1_r1", CubeListBuilder.create().texOffs(29, 17).addBox(-0.31F, -0.12F, -0.275F, 0.62F, 1.358F, 0.55F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.7F, 0.5F, 4.1F, -0.2717F, 0.0F, 0.3805F));

		Head.addOrReplaceChild("Outer mane lower 1_r1", CubeListBuilder.create().texOffs(55, 64).addBox(-0.575F, -0.12F, -0.475F, 1.15F, 2.9786F, 0.95F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.6F, -2.0F, 3.9F, 0.0731F, 0.0F, 0.4145F));

		Head.addOrReplaceChild("Outer mane upper 1_r1", CubeListBuilder.create().texOffs(44, 32).addBox(-0.825F, -0.12F, -0.65F, 1.65F, 5.4284F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8F, -6.8F, 3.1F, 0.1548F, 0.0F, 0.3588F));

		Head.addOrReplaceChild("Face framing lock 1_r1", CubeListBuilder.create().texOffs(54, 58).addBox(-0.36F, -0.12F, -0.3F, 0.72F, 3.7343F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.65F, -3.3F, -1.9F, 0.4122F, 0.0F, 0.2526F));

		Head.addOrReplaceChild("Swept temple 1_r1", CubeListBuilder.create().texOffs(50, 65).addBox(-0.5F, -0.12F, -0.4F, 1.0F, 3.7914F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8F, -6.6F, -2.9F, 0.2854F, 0.0F, 0.2521F));

		Head.addOrReplaceChild("Swept root 1_r1", CubeListBuilder.create().texOffs(53, 45).addBox(-0.55F, -0.12F, -0.325F, 1.1F, 3.7861F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.15F, -3.65F, 0.2131F, 0.0F, 1.1071F));

		// The -1 pieces mirror the 1 pieces above in the same way, keeping box, size and texture
		// offsets and flipping the sign of x and of the z rotation.
		Head.addOrReplaceChild("Outer mane tip -1_r1", CubeListBuilder.create().texOffs(29, 17).addBox(-0.31F, -0.12F, -0.275F, 0.62F, 1.358F, 0.55F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.7F, 0.5F, 4.1F, -0.2717F, 0.0F, -0.3805F));

		Head.addOrReplaceChild("Outer mane lower -1_r1", CubeListBuilder.create().texOffs(55, 64).addBox(-0.575F, -0.12F, -0.475F, 1.15F, 2.9786F, 0.95F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.6F, -2.0F, 3.9F, 0.0731F, 0.0F, -0.4145F));

		Head.addOrReplaceChild("Outer mane upper -1_r1", CubeListBuilder.create().texOffs(44, 32).addBox(-0.825F, -0.12F, -0.65F, 1.65F, 5.4284F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, -6.8F, 3.1F, 0.1548F, 0.0F, -0.3588F));

		Head.addOrReplaceChild("Face framing lock -1_r1", CubeListBuilder.create().texOffs(54, 58).addBox(-0.36F, -0.12F, -0.3F, 0.72F, 3.7343F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.65F, -3.3F, -1.9F, 0.4122F, 0.0F, -0.2526F));

		Head.addOrReplaceChild("Swept temple -1_r1", CubeListBuilder.create().texOffs(50, 65).addBox(-0.5F, -0.12F, -0.4F, 1.0F, 3.7914F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, -6.6F, -2.9F, 0.2854F, 0.0F, -0.2521F));

		Head.addOrReplaceChild("Swept root -1_r1", CubeListBuilder.create().texOffs(53, 45).addBox(-0.55F, -0.12F, -0.325F, 1.1F, 3.7861F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7F, -8.15F, -3.65F, 0.2131F, 0.0F, -1.1071F));

		// The body stacks a 10 wide chest block over a narrower 8.8 wide block from y 5.9 to 12,
		// then a 9.3 wide belt from y 11 to 13. Thin plates at z -2.57, -3.0 and -3.24 each sit
		// just in front of the surface behind them, adding front detail without sharing its plane.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(33, 0).addBox(-5.0F, 0.0F, -2.5F, 10.0F, 5.9F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(0, 17).addBox(-4.4F, 5.9F, -2.4F, 8.8F, 6.1F, 4.8F, new CubeDeformation(0.0F))
		.texOffs(0, 58).addBox(-3.5F, 1.4F, -2.57F, 7.0F, 4.7F, 0.03F, new CubeDeformation(0.0F))
		.texOffs(33, 12).addBox(-4.65F, 11.0F, -2.65F, 9.3F, 2.0F, 5.3F, new CubeDeformation(0.0F))
		.texOffs(0, 64).addBox(-2.8F, 12.6F, -3.0F, 5.6F, 5.8F, 0.18F, new CubeDeformation(0.0F))
		.texOffs(64, 18).addBox(-1.4F, 11.15F, -3.24F, 2.8F, 1.6F, 0.16F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The waist pieces all pivot at y 11 or 12, the belt line, and hang from there; this back
		// panel tilts 0.1396 radians, about 8 degrees, about x.
		Body.addOrReplaceChild("Back white waist wrap_r1", CubeListBuilder.create().texOffs(23, 32).addBox(-4.8F, -0.3F, -0.15F, 9.6F, 6.0F, 0.25F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.0F, 3.0F, 0.1396F, 0.0F, 0.0F));

		// The side panels turn about z by plus or minus 0.2443 radians, about 14 degrees, with the
		// sign flipped between the two sides.
		Body.addOrReplaceChild("Flared side waist wrap 1_r1", CubeListBuilder.create().texOffs(30, 58).addBox(-0.13F, -0.3F, -2.5F, 0.26F, 6.4F, 5.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7F, 12.0F, 0.0F, 0.0F, 0.0F, 0.2443F));

		Body.addOrReplaceChild("Hanging front sash 1_r1", CubeListBuilder.create().texOffs(44, 65).addBox(-2.1F, -0.1F, -0.15F, 2.1F, 4.9F, 0.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1F, 12.0F, -2.8F, 0.0F, 0.0F, 0.2793F));

		Body.addOrReplaceChild("Diagonal waist fold 1_r1", CubeListBuilder.create().texOffs(42, 48).addBox(-4.4F, -0.25F, -0.17F, 4.4F, 1.35F, 0.18F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8F, 11.0F, -2.8F, 0.0F, 0.0F, -0.2094F));

		Body.addOrReplaceChild("Flared side waist wrap -1_r1", CubeListBuilder.create().texOffs(16, 58).addBox(-0.13F, -0.3F, -2.5F, 0.26F, 6.4F, 5.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.7F, 12.0F, 0.0F, 0.0F, 0.0F, -0.2443F));

		// Mirrored sash and fold boxes start at 0 instead of at minus their width, so with pivots
		// at plus and minus x each piece extends outward from the centre.
		Body.addOrReplaceChild("Hanging front sash -1_r1", CubeListBuilder.create().texOffs(52, 51).addBox(0.0F, -0.1F, -0.15F, 2.1F, 4.9F, 0.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.1F, 12.0F, -2.8F, 0.0F, 0.0F, -0.2793F));

		Body.addOrReplaceChild("Diagonal waist fold -1_r1", CubeListBuilder.create().texOffs(42, 45).addBox(0.0F, -0.25F, -0.17F, 4.4F, 1.35F, 0.18F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8F, 11.0F, -2.8F, 0.0F, 0.0F, 0.2094F));

		// The knot is centred on its pivot at the front of the belt and tilted 0.1047 radians,
		// about 6 degrees.
		Body.addOrReplaceChild("Waist cloth knot_r1", CubeListBuilder.create().texOffs(64, 3).addBox(-1.35F, -0.5F, -0.32F, 2.7F, 1.0F, 0.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 11.0F, -2.8F, 0.0F, 0.0F, -0.1047F));

		// The pivot at (-6, 2, 0) is the shoulder; the box runs from x -4 to 1 around it, so from
		// -10 to -5 in body space, meeting the body's edge at -5, and starts at y -1.2, just above
		// the pivot.
		PartDefinition RightArm = partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 40).addBox(-4.0F, -1.2F, -2.5F, 5.0F, 11.2F, 5.0F, new CubeDeformation(0.0F))
		, PartPose.offset(-6.0F, 2.0F, 0.0F));

		// The guard box, laid out from its own pivot at (1, -1.8), covers the arm 0.12 wider on
		// each side in x and 0.17 in z, and is tilted 0.1571 radians, about 9 degrees, about z.
		RightArm.addOrReplaceChild("Sloped purple shoulder guard_r1", CubeListBuilder.create().texOffs(29, 21).addBox(-5.12F, -0.65F, -2.67F, 5.24F, 3.85F, 5.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -1.8F, 0.0F, 0.0F, 0.0F, -0.1571F));

		// The left arm mirrors the right: pivot at x 6 and box from -1 to 4 around it, so 5 to 10
		// in body space.
		PartDefinition LeftArm = partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(21, 40).addBox(-1.0F, -1.2F, -2.5F, 5.0F, 11.2F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(6.0F, 2.0F, 0.0F));

		LeftArm.addOrReplaceChild("Sloped_purple_shoulder_guard_r2", CubeListBuilder.create().texOffs(0, 29).addBox(-0.12F, -0.65F, -2.67F, 5.24F, 3.85F, 5.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -1.8F, 0.0F, 0.0F, 0.0F, 0.1571F));

		// Legs have no children, so they are not kept in locals; both use texture offset (52, 28)
		// and show the same pixels. Boxes from -2.1 and -1.9 around pivots at x -2 and 2 place
		// them at -4.1 to -0.1 and 0.1 to 4.1, leaving a 0.2 gap at the centre line.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(52, 28).addBox(-2.1F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(52, 28).addBox(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// 72 by 72 is the texture size used to turn texOffs pixel positions into texture
		// coordinates, so it must match the image drawn with this model.
		return LayerDefinition.create(meshdefinition, 72, 72);
}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		
	}

	/**
	 * Each render call applies that part's pose on the pose stack and then draws its children, so
	 * a new top-level part needs a field, a constructor lookup and a call here, while a new child
	 * of an existing part needs none.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int rgb) {
		Head.render(poseStack, buffer, packedLight, packedOverlay, rgb);
		Body.render(poseStack, buffer, packedLight, packedOverlay, rgb);
		RightArm.render(poseStack, buffer, packedLight, packedOverlay, rgb);
		LeftArm.render(poseStack, buffer, packedLight, packedOverlay, rgb);
		RightLeg.render(poseStack, buffer, packedLight, packedOverlay, rgb);
		LeftLeg.render(poseStack, buffer, packedLight, packedOverlay, rgb);
	}

}
