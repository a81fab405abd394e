/*
 * Defines a humanoid entity model: a head with horns and side panels, a body with a skirt and
 * feather panels, a separate cloak, two arms and two legs. createBodyLayer builds the mesh and
 * texture layout, and the constructor then takes the baked root and picks out the seven top-level
 * parts by name. renderToBuffer draws those seven parts with the same pose stack, light, overlay
 * and colour, and each part carries its child pieces with it. The part names used in
 * createBodyLayer and in the constructor must match.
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

public class Modelsecre_swallowtail<T extends Entity> extends EntityModel<T> {
	/**
	 * Key under which this model's layer definition is looked up, in the "ixnetix" namespace with
	 * the "main" layer name.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelsecre_swallowtail"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Cloak;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;
	/**
	 * Looks up each top-level part by the exact name given in createBodyLayer, so renaming a part
	 * in one place and not the other breaks construction; the horn, bob, feather and skirt pieces
	 * are not fields because they are children of Head or Body.
	 */
	public Modelsecre_swallowtail(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.Cloak = root.getChild("Cloak");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The first cube is the 8x8x8 head. The thin slabs at z -4.12 and z 3.4 sit just outside
		// the front (z -4) and back (z 4) faces, and the two small cubes reach above the head top
		// at y -8.
		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(0, 38).addBox(-4.08F, -8.03F, -4.12F, 8.16F, 8.0F, 0.15F, new CubeDeformation(0.0F))
		.texOffs(23, 33).addBox(-3.97F, -3.5F, 3.4F, 7.94F, 4.0F, 0.72F, new CubeDeformation(0.0F))
		.texOffs(67, 35).addBox(-1.21F, -11.11F, -0.21F, 1.46F, 3.2F, 0.16F, new CubeDeformation(0.0F))
		.texOffs(72, 35).addBox(-0.75F, -10.47F, 0.11F, 1.52F, 2.56F, 0.16F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Each horn is a chain of four cubes that shrink from 1.05 to 0.24 wide as they rise from
		// y -7.48 to -9.28. Every cube's depth is 0.93 times its width (for example 0.9765 / 1.05
		// = 0.93), and all are tilted -0.1396 rad (about 8 degrees) about x.
		Head.addOrReplaceChild("HornL3_r1", CubeListBuilder.create().texOffs(16, 54).addBox(-0.12F, -0.36F, -0.12F, 0.24F, 0.36F, 0.2232F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.38F, -9.28F, 0.11F, -0.1396F, 0.0F, -0.2967F));

		Head.addOrReplaceChild("HornL2_r1", CubeListBuilder.create().texOffs(77, 3).addBox(-0.21F, -0.62F, -0.21F, 0.42F, 0.62F, 0.3906F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.39F, -8.78F, 0.04F, -0.1396F, 0.0F, -0.0873F));

		Head.addOrReplaceChild("HornL1_r1", CubeListBuilder.create().texOffs(14, 51).addBox(-0.36F, -0.76F, -0.36F, 0.72F, 0.76F, 0.6696F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.24F, -8.15F, -0.03F, -0.1396F, 0.0F, 0.2967F));

		Head.addOrReplaceChild("HornL0_r1", CubeListBuilder.create().texOffs(42, 36).addBox(-0.525F, -0.93F, -0.525F, 1.05F, 0.93F, 0.9765F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.91F, -7.48F, -0.12F, -0.1396F, 0.0F, 0.4189F));

		// Right horns mirror the left ones, with x offsets and z rotations negated, so for example
		// 0.4189 rad (about 24 degrees) becomes -0.4189.
		Head.addOrReplaceChild("HornR3_r1", CubeListBuilder.create().texOffs(14, 54).addBox(-0.12F, -0.36F, -0.12F, 0.24F, 0.36F, 0.2232F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.38F, -9.28F, 0.11F, -0.1396F, 0.0F, 0.2967F));

		Head.addOrReplaceChild("HornR2_r1", CubeListBuilder.create().texOffs(77, 0).addBox(-0.21F, -0.62F, -0.21F, 0.42F, 0.62F, 0.3906F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.39F, -8.78F, 0.04F, -0.1396F, 0.0F, 0.0873F));

		Head.addOrReplaceChild("HornR1_r1", CubeListBuilder.create().texOffs(14, 48).addBox(-0.36F, -0.76F, -0.36F, 0.72F, 0.76F, 0.6696F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.24F, -8.15F, -0.03F, -0.1396F, 0.0F, -0.2967F));

		Head.addOrReplaceChild("HornR0_r1", CubeListBuilder.create().texOffs(42, 33).addBox(-0.525F, -0.93F, -0.525F, 1.05F, 0.93F, 0.9765F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.91F, -7.48F, -0.12F, -0.1396F, 0.0F, -0.4189F));

		// Side panels hang from y -6.75 at x ±3.86, just outside the head's ±4 sides, and are
		// tilted ±0.0663 rad (about 3.8 degrees) in opposite directions.
		Head.addOrReplaceChild("BobL_r1", CubeListBuilder.create().texOffs(48, 24).addBox(-0.21F, -0.25F, -3.97F, 0.94F, 7.75F, 7.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.86F, -6.75F, 0.0F, 0.0F, 0.0F, -0.0663F));

		Head.addOrReplaceChild("BobR_r1", CubeListBuilder.create().texOffs(58, 7).addBox(-0.73F, -0.25F, -3.97F, 0.94F, 7.75F, 7.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.86F, -6.75F, 0.0F, 0.0F, 0.0F, 0.0663F));

		// Standard 8x12x4 torso spanning y 0 to 12 and z -2 to 2; the leg pivots at y 12 sit on
		// its lower edge.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(33, 7).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Thin side panels pivot at y 7.9 and are rotated ±0.2443 rad (about 14 degrees) with
		// opposite signs on the two sides.
		Body.addOrReplaceChild("SideFeathers2_r1", CubeListBuilder.create().texOffs(65, 41).addBox(-0.08F, 0.0F, -2.94F, 0.16F, 6.35F, 5.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.63F, 7.9F, 0.0F, 0.0F, 0.0F, 0.2443F));

		Body.addOrReplaceChild("SideFeathers0_r1", CubeListBuilder.create().texOffs(0, 65).addBox(-0.08F, 0.0F, -2.94F, 0.16F, 6.35F, 5.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.63F, 7.9F, 0.0F, 0.0F, 0.0F, -0.2443F));

		// Skirt panels pivot at z ±2.03, just outside the body's ±2 faces, and are rotated ±0.1571
		// rad (about 9 degrees) with opposite signs, so their lower edges tilt in opposite
		// directions.
		Body.addOrReplaceChild("SkirtBack_r1", CubeListBuilder.create().texOffs(24, 24).addBox(-5.6F, 0.0F, -0.08F, 11.2F, 6.9F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 7.78F, 2.03F, 0.1571F, 0.0F, 0.0F));

		Body.addOrReplaceChild("SkirtFront_r1", CubeListBuilder.create().texOffs(0, 17).addBox(-5.6F, 0.0F, -0.08F, 11.2F, 6.9F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 7.78F, -2.03F, -0.1571F, 0.0F, 0.0F));

		// The root offset of z 2 moves every box by 2. For example, the front panels at z -4.26
		// land at -2.26, just in front of the body face. The shoulder and side boxes span z -2.22
		// to 2.12, wrapping the torso. A 1.5-wide gap is left between the front panels at x -0.75
		// to 0.75.
		partdefinition.addOrReplaceChild("Cloak", CubeListBuilder.create().texOffs(35, 41).addBox(-7.38F, -0.22F, -4.26F, 6.63F, 6.07F, 0.16F, new CubeDeformation(0.0F))
		.texOffs(50, 41).addBox(0.75F, -0.22F, -4.26F, 6.63F, 6.07F, 0.16F, new CubeDeformation(0.0F))
		.texOffs(33, 0).addBox(-7.32F, -0.15F, -0.11F, 14.64F, 5.6F, 0.2F, new CubeDeformation(0.0F))
		.texOffs(0, 26).addBox(-7.28F, -0.23F, -4.22F, 6.5F, 0.38F, 4.34F, new CubeDeformation(0.0F))
		.texOffs(67, 24).addBox(-7.28F, 0.02F, -4.15F, 0.18F, 5.34F, 4.27F, new CubeDeformation(0.0F))
		.texOffs(0, 32).addBox(0.78F, -0.23F, -4.22F, 6.5F, 0.38F, 4.34F, new CubeDeformation(0.0F))
		.texOffs(45, 49).addBox(7.1F, 0.02F, -4.15F, 0.18F, 5.34F, 4.27F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 2.0F));

		// Arms are 3 wide rather than 4, with pivots at x ±5, y 2, and are placed as mirror
		// images: the right arm's box spans x -2 to 1 and the left arm's spans x -1 to 2.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, -2.0F, -1.75F, 3.0F, 12.0F, 3.5F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(14, 56).addBox(-1.0F, -2.0F, -1.75F, 3.0F, 12.0F, 3.5F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(18, 39).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(28, 56).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));
		// Every texOffs coordinate above indexes into this 80x80 texture, so moving UVs or
		// resizing the sheet means changing both.
		return LayerDefinition.create(meshdefinition, 80, 80);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		
	}

	/**
	 * Only the seven top-level parts are drawn here. The horn, bob, feather and skirt pieces
	 * render through their Head or Body parent, inheriting its pose, light, overlay and packed
	 * colour.
	 */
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
}
