/*
 * Defines a cloaked humanoid model for entity rendering. createBodyLayer builds the head, body,
 * cloak, arms and legs as a tree of textured boxes on an 88 by 88 texture. The constructor then
 * takes the root ModelPart baked from that definition and looks up each top-level part by name.
 * renderToBuffer draws those seven parts with the caller's pose stack, light, overlay and color.
 * setupAnim is empty, so every part keeps the pose it was given in the layer definition.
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

public class Modelsally<T extends Entity> extends EntityModel<T> {
	/**
	 * Layer id with namespace "ixnetix", path "modelsally" and layer "main". The root passed to
	 * the constructor must come from the definition built by createBodyLayer, or the child lookups
	 * will not find their names.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelsally"), "main");
	/**
	 * Only the top-level parts are kept as fields. The sleeve and cloak panels are children of
	 * Cloak, RightArm and LeftArm, and they are drawn through those parents.
	 */
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Cloak;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each name must match a string passed to addOrReplaceChild in createBodyLayer, and getChild
	 * throws if a name is absent.
	 */
	public Modelsally(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.Cloak = root.getChild("Cloak");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Coordinates are model units and rotations are radians. Each child's offset and boxes are
	 * relative to its parent's pivot. A CubeDeformation of 0 leaves every box at its given size.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The first box is the 8x8x8 head spanning x -4..4, y -8..0, z -4..4. The thin boxes after
		// it sit just on or past those faces. For example, the side panel starting at x 3.98 with
		// width 0.35 ends at 4.33, outside the face at x 4.
		partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(35, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(0, 74).addBox(-4.03F, -5.8F, -4.15F, 8.06F, 3.78F, 0.1F, new CubeDeformation(0.0F))
				.texOffs(64, 59).addBox(3.96F, -4.51F, -4.07F, 0.13F, 0.2F, 3.25F, new CubeDeformation(0.0F))
				.texOffs(47, 42).addBox(-4.09F, -4.51F, -4.07F, 0.13F, 0.2F, 3.25F, new CubeDeformation(0.0F))
				.texOffs(82, 0).addBox(3.1F, -7.27F, -3.72F, 1.71F, 6.96F, 0.38F, new CubeDeformation(0.0F))
				.texOffs(30, 47).addBox(3.98F, -7.46F, -2.9F, 0.35F, 7.06F, 6.77F, new CubeDeformation(0.0F))
				.texOffs(51, 80).addBox(-0.7F, -8.75F, -2.41F, 4.8F, 1.52F, 0.3F, new CubeDeformation(0.0F))
				.texOffs(82, 9).addBox(-4.81F, -7.27F, -3.72F, 1.71F, 6.96F, 0.38F, new CubeDeformation(0.0F))
				.texOffs(35, 62).addBox(-4.33F, -7.46F, -2.9F, 0.35F, 7.06F, 6.77F, new CubeDeformation(0.0F))
				.texOffs(51, 83).addBox(-4.15F, -9.03F, -2.7F, 4.8F, 1.8F, 0.3F, new CubeDeformation(0.0F))
				.texOffs(82, 22).addBox(2.8F, -7.77F, -3.13F, 2.18F, 3.07F, 0.23F, new CubeDeformation(0.0F))
				.texOffs(82, 27).addBox(-4.98F, -7.77F, -3.13F, 2.18F, 3.07F, 0.23F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The torso runs from y 0 to 10.77. The wider second box runs from 10.5 to 13.65, so it
		// overlaps the torso and the tops of the legs, which start at y 12.
		partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 33).addBox(-3.92F, 0.0F, -2.0F, 7.84F, 10.77F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(0, 24).addBox(-4.17F, 10.5F, -2.14F, 8.34F, 3.15F, 4.28F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The pivot at z 2 is the back face of the body, which spans z -2..2. A box starting at z
		// -4.68 therefore begins at absolute z -2.68, in front of the body.
		PartDefinition Cloak = partdefinition.addOrReplaceChild("Cloak", CubeListBuilder.create().texOffs(55, 42).addBox(-5.05F, -0.38F, -4.68F, 2.57F, 2.53F, 0.24F, new CubeDeformation(0.0F))
				.texOffs(80, 18).addBox(2.48F, -0.38F, -4.68F, 2.57F, 2.53F, 0.24F, new CubeDeformation(0.0F))
				.texOffs(60, 30).addBox(-4.25F, -0.52F, -0.35F, 8.5F, 1.9F, 1.75F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 2.0F));

		// The two panels are symmetric about x 0. Offset 4.4 plus -1.82..3.88 gives 2.58..8.28,
		// and 4.4 plus -12.68..-6.98 gives -8.28..-2.58.
		Cloak.addOrReplaceChild("Open front of cloak_r1", CubeListBuilder.create().texOffs(0, 49).addBox(-1.82F, 0.0F, 0.0F, 5.7F, 23.11F, 0.18F, new CubeDeformation(0.0F))
				.texOffs(47, 17).addBox(-12.68F, 0.0F, 0.0F, 5.7F, 23.11F, 0.18F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.4F, 0.04F, -4.48F, -0.0244F, 0.0F, 0.0F));

		// This panel and the next form a mirrored pair, with offsets of x ±4.62 and z rotations of
		// ∓0.1658 rad, about 9.5 degrees.
		Cloak.addOrReplaceChild("Flared cloak side_r1", CubeListBuilder.create().texOffs(35, 17).addBox(-0.1F, 0.0F, -2.26F, 0.2F, 22.8F, 5.28F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.62F, 0.32F, -2.0F, 0.014F, 0.0F, -0.1658F));

		Cloak.addOrReplaceChild("Flared_cloak_side_r2", CubeListBuilder.create().texOffs(68, 0).addBox(-0.1F, 0.0F, -2.26F, 0.2F, 22.8F, 5.28F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.62F, 0.32F, -2.0F, 0.014F, 0.0F, 0.1658F));

		// The back panel is centred on x, spanning -8.24..8.24, and is tilted 0.0628 rad about x.
		Cloak.addOrReplaceChild("Long sweep of cloak_r1", CubeListBuilder.create().texOffs(0, 0).addBox(-8.24F, 0.0F, 0.0F, 16.48F, 22.36F, 0.18F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.24F, 0.09F, 0.0628F, 0.0F, 0.0F));

		// The shoulder pivot is at (-5, 2, 0) and is turned 0.2269 rad about z. LeftArm uses the
		// mirrored offset and the opposite z angle.
		PartDefinition RightArm = partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(35, 77).addBox(-2.44F, -1.95F, -1.99F, 3.52F, 5.91F, 3.98F, new CubeDeformation(0.0F))
				.texOffs(62, 48).addBox(-2.03F, 3.62F, -1.46F, 2.7F, 6.13F, 2.92F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0F, 2.0F, 0.0F, 0.0524F, 0.0F, 0.2269F));

		// The four sleeve panels hang from y 3.89 below the shoulder pivot. The side panels at x
		// -2.45 and 1.09 have their midpoint at -0.68, which is the x used by the front and back
		// panels at z ±2.
		RightArm.addOrReplaceChild("Hanging sleeve side_r1", CubeListBuilder.create().texOffs(75, 43).addBox(-0.055F, 0.0F, -2.82F, 0.11F, 6.3594F, 5.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.45F, 3.89F, 0.0F, 0.0F, 0.0F, 0.177F));

		RightArm.addOrReplaceChild("Hanging sleeve back_r1", CubeListBuilder.create().texOffs(75, 35).addBox(-2.89F, 0.0F, -0.055F, 5.78F, 6.3135F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.68F, 3.89F, 2.0F, 0.1302F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Hanging_sleeve_side_r2", CubeListBuilder.create().texOffs(62, 35).addBox(-0.055F, 0.0F, -2.82F, 0.11F, 6.3594F, 5.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.09F, 3.89F, 0.0F, 0.0F, 0.0F, -0.177F));

		RightArm.addOrReplaceChild("Hanging sleeve front_r1", CubeListBuilder.create().texOffs(0, 79).addBox(-2.89F, 0.0F, -0.055F, 5.78F, 6.3135F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.68F, 3.89F, -2.0F, -0.1302F, 0.0F, 0.0F));

		// The boxes mirror RightArm's: -2.44..1.08 flipped about x 0 becomes -1.08..2.44, and the
		// sleeve panel offsets change sign in the same way.
		PartDefinition LeftArm = partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(46, 47).addBox(-1.08F, -1.95F, -1.99F, 3.52F, 5.91F, 3.98F, new CubeDeformation(0.0F))
				.texOffs(64, 77).addBox(-0.67F, 3.62F, -1.46F, 2.7F, 6.13F, 2.92F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0F, 2.0F, 0.0F, 0.0524F, 0.0F, -0.2269F));

		LeftArm.addOrReplaceChild("Hanging_sleeve_side_r3", CubeListBuilder.create().texOffs(64, 64).addBox(-0.055F, 0.0F, -2.82F, 0.11F, 6.3594F, 5.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.09F, 3.89F, 0.0F, 0.0F, 0.0F, 0.177F));

		LeftArm.addOrReplaceChild("Hanging_sleeve_back_r2", CubeListBuilder.create().texOffs(51, 72).addBox(-2.89F, 0.0F, -0.055F, 5.78F, 6.3135F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.68F, 3.89F, 2.0F, 0.1302F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Hanging_sleeve_side_r4", CubeListBuilder.create().texOffs(51, 59).addBox(-0.055F, 0.0F, -2.82F, 0.11F, 6.3594F, 5.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.45F, 3.89F, 0.0F, 0.0F, 0.0F, -0.177F));

		LeftArm.addOrReplaceChild("Hanging_sleeve_front_r2", CubeListBuilder.create().texOffs(75, 56).addBox(-2.89F, 0.0F, -0.055F, 5.78F, 6.3135F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.68F, 3.89F, -2.0F, -0.1302F, 0.0F, 0.0F));

		// The legs pivot at y 12 and their 12-tall boxes reach y 24. Offsetting the boxes by -2.12
		// and -1.88 puts the right leg at x -4.12..-0.12 and the left leg at 0.12..4.12, leaving a
		// 0.24 gap between them.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(13, 49).addBox(-2.12F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(18, 66).addBox(-1.88F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// The texture width and height used for UV mapping are 88. Every texOffs origin plus its
		// box's unwrapped size is expected to fit inside this area.
		return LayerDefinition.create(meshdefinition, 88, 88);
	}

	/**
	 * No body part is changed here, so limbSwing, head yaw and pitch have no effect on the pose.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * ModelPart.render also draws each part's children, so these seven calls cover the cloak
	 * panels and sleeves as well.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Cloak.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
