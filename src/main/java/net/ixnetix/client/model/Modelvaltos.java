/*
 * Builds and draws a fixed-pose humanoid model in a long robe. The static createBodyLayer
 * describes the part tree: head, body, an empty robe root with four flared panels, two arms that
 * each carry four bell-sleeve panels, and two legs. It returns that tree with an 88 by 88 texture
 * size. The constructor takes the baked root and fetches the seven top-level parts by name, and
 * renderToBuffer draws them. setupAnim changes nothing, so every part keeps the pose set in the
 * layer definition.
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

public class Modelvaltos<T extends Entity> extends EntityModel<T> {
	/**
	 * Identifies the layer whose definition is createBodyLayer; the baked root handed to the
	 * constructor is expected to come from that definition.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelvaltos"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Robe;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each name passed to getChild must match one used in createBodyLayer; a mismatch makes
	 * construction fail. Only top-level parts are stored, because nested panels travel with their
	 * parents.
	 */
	public Modelvaltos(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.Robe = root.getChild("Robe");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The first texOffs and addBox give the 8 by 8 by 8 head cube. The thin boxes after it are
		// slabs placed at or just past its faces.
		partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 16)
				.addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(19, 35).addBox(-3.97F, -8.6F, -4.07F, 7.94F, 1.1F, 0.42F, new CubeDeformation(0.0F))
				.texOffs(26, 79).addBox(2.84F, -7.1F, -4.03F, 1.83F, 7.49F, 0.32F, new CubeDeformation(0.0F))
				.texOffs(75, 24).addBox(3.9F, -7.4F, -1.52F, 0.32F, 7.92F, 5.59F, new CubeDeformation(0.0F))
				.texOffs(32, 79).addBox(-4.67F, -7.1F, -4.03F, 1.83F, 7.49F, 0.32F, new CubeDeformation(0.0F))
				.texOffs(75, 39).addBox(-4.22F, -7.4F, -1.52F, 0.32F, 7.92F, 5.59F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The main torso box is 8.1 wide and spans z from -2.07 to 2.07. The later panels are
		// placed relative to those edges.
		partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(33, 16)
				.addBox(-4.05F, 0.0F, -2.07F, 8.1F, 9.0F, 4.14F, new CubeDeformation(0.0F))
				.texOffs(0, 33).addBox(-4.33F, -0.4F, -2.47F, 8.66F, 2.0F, 0.33F, new CubeDeformation(0.0F))
				.texOffs(33, 31).addBox(-4.13F, -0.35F, 1.77F, 8.26F, 1.65F, 1.23F, new CubeDeformation(0.0F))
				.texOffs(38, 72).addBox(-1.73F, 1.35F, -2.18F, 3.46F, 7.2F, 0.06F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The robe part has no cubes of its own and only serves as a pivot shifted 2 units along
		// z. Each panel's offset is therefore relative to z = 2.
		PartDefinition Robe = partdefinition.addOrReplaceChild("Robe", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 2.0F));

		// The side panels hang from y 8.97, just above the torso bottom at 9. Their z of -2
		// cancels the robe's shift, and they are rolled by equal and opposite angles so the two
		// sides mirror each other.
		Robe.addOrReplaceChild("Flared habit side_r1", CubeListBuilder.create().texOffs(59, 24).addBox(-0.055F, 0.0F, -3.58F, 0.11F, 15.405F, 7.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.06F, 8.97F, -2.0F, 0.0F, 0.0F, 0.2788F));

		// Net z is 2 + 0.08 = 2.08, just behind the torso's back face at 2.07. The pitch of 0.1009
		// rad swings the lower edge away from the body.
		Robe.addOrReplaceChild("Flared habit back_r1", CubeListBuilder.create().texOffs(35, 0).addBox(-8.3F, 0.0F, -0.055F, 16.6F, 14.8858F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 8.97F, 0.08F, 0.1009F, 0.0F, 0.0F));

		Robe.addOrReplaceChild("Flared_habit_side_r2", CubeListBuilder.create().texOffs(70, 0).addBox(-0.055F, 0.0F, -3.58F, 0.11F, 15.405F, 7.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.06F, 8.97F, -2.0F, 0.0F, 0.0F, -0.2788F));

		// Net z is 2 - 4.08 = -2.08, just in front of the torso's front face at -2.07. The pitch
		// is the negative of the back panel's, so the front flares the other way.
		Robe.addOrReplaceChild("Flared habit front_r1", CubeListBuilder.create().texOffs(0, 0).addBox(-8.3F, 0.0F, -0.055F, 16.6F, 14.8858F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 8.97F, -4.08F, -0.1009F, 0.0F, 0.0F));

		// This fixed pitch and roll is the arm's resting pose, since setupAnim never changes it.
		// The upper cube ends at y = -1.98 + 5.23 = 3.25, so the lower box at 3.22 overlaps it
		// slightly.
		PartDefinition RightArm = partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(17, 38)
				.addBox(-2.84F, -1.98F, -1.99F, 3.8F, 5.23F, 3.98F, new CubeDeformation(0.0F))
				.texOffs(26, 67).addBox(-2.21F, 3.22F, -1.44F, 2.54F, 7.26F, 2.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0F, 2.0F, 0.0F, 0.1396F, 0.0F, 0.2094F));

		// Sleeve panels are children of the arm, so they pivot and tilt with it. All four start at
		// y 3.19, near the bottom of the upper arm cube.
		RightArm.addOrReplaceChild("Bell sleeve side_r1", CubeListBuilder.create().texOffs(67, 54).addBox(-0.055F, 0.0F, -2.87F, 0.11F, 6.1929F, 5.74F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.85F, 3.19F, 0.0F, 0.0F, 0.0F, 0.1638F));

		RightArm.addOrReplaceChild("Bell sleeve back_r1", CubeListBuilder.create().texOffs(34, 52).addBox(-2.92F, 0.0F, -0.055F, 5.84F, 6.1716F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.94F, 3.19F, 2.0F, 0.1414F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Bell_sleeve_side_r2", CubeListBuilder.create().texOffs(54, 48).addBox(-0.055F, 0.0F, -2.87F, 0.11F, 6.1929F, 5.74F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.97F, 3.19F, 0.0F, 0.0F, 0.0F, -0.1638F));

		RightArm.addOrReplaceChild("Bell sleeve front_r1", CubeListBuilder.create().texOffs(0, 54).addBox(-2.92F, 0.0F, -0.055F, 5.84F, 6.1716F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.94F, 3.19F, -2.0F, -0.1414F, 0.0F, 0.0F));

		// The left arm mirrors the right in x, but its pose uses different angles, so the two arms
		// are not symmetric.
		PartDefinition LeftArm = partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(17, 49)
				.addBox(-0.96F, -1.98F, -1.99F, 3.8F, 5.23F, 3.98F, new CubeDeformation(0.0F))
				.texOffs(38, 60).addBox(-0.33F, 3.22F, -1.44F, 2.54F, 7.26F, 2.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0F, 2.0F, 0.0F, 0.0349F, 0.0F, -0.1047F));

		LeftArm.addOrReplaceChild("Bell_sleeve_side_r3", CubeListBuilder.create().texOffs(13, 75).addBox(-0.055F, 0.0F, -2.87F, 0.11F, 6.1929F, 5.74F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.97F, 3.19F, 0.0F, 0.0F, 0.0F, 0.1638F));

		LeftArm.addOrReplaceChild("Bell_sleeve_back_r2", CubeListBuilder.create().texOffs(13, 67).addBox(-2.92F, 0.0F, -0.055F, 5.84F, 6.1716F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.94F, 3.19F, 2.0F, 0.1414F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Bell_sleeve_side_r4", CubeListBuilder.create().texOffs(0, 75).addBox(-0.055F, 0.0F, -2.87F, 0.11F, 6.1929F, 5.74F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.85F, 3.19F, 0.0F, 0.0F, 0.0F, -0.1638F));

		LeftArm.addOrReplaceChild("Bell_sleeve_front_r2", CubeListBuilder.create().texOffs(0, 67).addBox(-2.92F, 0.0F, -0.055F, 5.84F, 6.1716F, 0.11F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.94F, 3.19F, -2.0F, -0.1414F, 0.0F, 0.0F));

		// The leg pivots at y 12, and its box is 12 tall, so it spans y 12 to 24, the bottom of
		// the model.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(0, 37).addBox(-2.08F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(37, 35).addBox(-1.92F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// The texture size of 88 by 88 must match the image these texOffs values index into.
		return LayerDefinition.create(meshdefinition, 88, 88);
	}
	/**
	 * Left empty, so parts keep their built poses and no argument affects the model.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		// Each call draws one top-level part together with all of its nested panels. The same pose
		// stack, light, overlay and color are shared by all seven calls.
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		Robe.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}

}
