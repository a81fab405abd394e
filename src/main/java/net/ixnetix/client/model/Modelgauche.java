/*
 * Builds and animates a humanoid entity model under the ixnetix namespace. createBodyLayer defines
 * seven root parts with their rotated child pieces on a 64 by 64 texture. The constructor fetches
 * those root parts back by the same string names, so both places must spell them identically,
 * including the spaced name "Black Bulls Robe". setupAnim writes rotations into the shared part
 * fields from walk and age inputs, and a casting GaucheAdlaiEntity overrides the arm swing;
 * renderToBuffer then draws each root part together with its children.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.GaucheAdlaiEntity;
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

public class Modelgauche<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelgauche"), "main");
	/**
	 * Root parts shared by both methods: setupAnim writes their rotations and renderToBuffer draws
	 * them with whatever rotation was last set.
	 */
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;
	public final ModelPart Black_Bulls_Robe;

	/**
	 * Each name must match one given to a root part in createBodyLayer, or the lookup fails while
	 * the model is being built.
	 */
	public Modelgauche(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
		this.Black_Bulls_Robe = root.getChild("Black Bulls Robe");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The second box is a plate 0.11 deep starting at z -4.14, just in front of the head's
		// face at -4.0, and slightly larger than 8 by 8 so it covers the front edge.
		PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 16).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(33, 23).addBox(-4.04F, -8.05F, -4.14F, 8.08F, 8.07F, 0.11F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Each lock pivots at y -7.8, just below the head top at -8, and is tilted 0.4014 rad on
		// X; the differing Y angles between about -0.38 and 0.35 rad fan the locks around the
		// crown.
		Head.addOrReplaceChild("Tousled crown lock 5_r1", CubeListBuilder.create().texOffs(54, 20).addBox(-1.85F, -0.83F, -0.17F, 3.7F, 0.83F, 0.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.8F, 2.1F, 0.4014F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Tousled crown lock 4_r1", CubeListBuilder.create().texOffs(41, 61).addBox(-1.3F, -0.78F, -0.17F, 2.6F, 0.78F, 0.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, -7.8F, 1.3F, 0.4014F, 0.3491F, 0.0F));

		Head.addOrReplaceChild("Tousled crown lock 3_r1", CubeListBuilder.create().texOffs(25, 60).addBox(-1.75F, -0.92F, -0.17F, 3.5F, 0.92F, 0.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6F, -7.8F, -1.4F, 0.4014F, 0.3142F, 0.0F));

		Head.addOrReplaceChild("Tousled crown lock 2_r1", CubeListBuilder.create().texOffs(54, 17).addBox(-1.85F, -1.12F, -0.17F, 3.7F, 1.12F, 0.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -7.8F, -1.1F, 0.4014F, -0.3316F, 0.0F));

		Head.addOrReplaceChild("Tousled crown lock 1_r1", CubeListBuilder.create().texOffs(34, 61).addBox(-1.2F, -0.74F, -0.17F, 2.4F, 0.74F, 0.34F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8F, -7.8F, 0.6F, 0.4014F, -0.384F, 0.0F));

		// Two small 1.42 by 2.45 panels sit near the bottom of the torso (y 9.5 to 11.95) on the
		// front face at z -2.25, one at each side.
		partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(34, 0).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(52, 34).addBox(2.8F, 9.5F, -2.25F, 1.42F, 2.45F, 0.7F, new CubeDeformation(0.0F))
		.texOffs(58, 34).addBox(-4.22F, 9.5F, -2.25F, 1.42F, 2.45F, 0.7F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Arms pivot at shoulder height (y 2), right at +5 and left at -5; the sleeve spans y -2
		// to 8.3 and a cuff inset by 0.06 runs from 8.3 to 10.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(18, 33).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 10.3F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(0, 49).addBox(-0.94F, 8.3F, -1.93F, 3.88F, 1.7F, 3.86F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(35, 33).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 10.3F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(0, 49).addBox(-2.94F, 8.3F, -1.93F, 3.88F, 1.7F, 3.86F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		// The upper leg (0 to 5.8) and lower leg (5.6 to 12) overlap by 0.2, and a wider band from
		// 5.15 to 7.15 covers the seam.
		PartDefinition RightLeg = partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(17, 49).addBox(-1.97F, 0.0F, -2.0F, 4.0F, 5.8F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(34, 49).addBox(-1.92F, 5.6F, -2.06F, 3.9F, 6.4F, 4.06F, new CubeDeformation(0.0F))
		.texOffs(0, 33).addBox(-2.02F, 5.15F, -2.22F, 4.1F, 2.0F, 4.37F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

		// Children are never fetched by name, so these names only need to be unique within their
		// parent; the left hem mirrors this one with offset -0.03 and roll +0.0524 rad.
		RightLeg.addOrReplaceChild("Split tunic hem_r1", CubeListBuilder.create().texOffs(15, 61).addBox(-2.0F, -0.13F, -2.14F, 4.0F, 1.85F, 0.12F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.03F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0524F));

		PartDefinition LeftLeg = partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(17, 49).addBox(-2.03F, 0.0F, -2.0F, 4.0F, 5.8F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(34, 49).addBox(-1.98F, 5.6F, -2.06F, 3.9F, 6.4F, 4.06F, new CubeDeformation(0.0F))
		.texOffs(0, 41).addBox(-2.08F, 5.15F, -2.22F, 4.1F, 2.0F, 4.37F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Split_tunic_hem_r2", CubeListBuilder.create().texOffs(15, 61).addBox(-2.0F, -0.13F, -2.14F, 4.0F, 1.85F, 0.12F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.03F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0524F));

		// The front panel spans x -8.17 to 8.17, over both arms, and the two flat shoulder plates
		// sit at y -0.23.
		PartDefinition Black_Bulls_Robe = partdefinition.addOrReplaceChild("Black Bulls Robe", CubeListBuilder.create().texOffs(0, 0).addBox(-8.17F, -0.3F, -2.43F, 16.34F, 6.34F, 0.13F, new CubeDeformation(0.0F))
		.texOffs(33, 17).addBox(3.25F, -0.23F, -2.38F, 4.91F, 0.21F, 4.78F, new CubeDeformation(0.0F))
		.texOffs(33, 17).addBox(-8.16F, -0.23F, -2.38F, 4.91F, 0.21F, 4.78F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		Black_Bulls_Robe.addOrReplaceChild("Folded hood_r1", CubeListBuilder.create().texOffs(0, 56).addBox(-3.28F, -0.3F, -0.08F, 6.56F, 4.0F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 2.76F, 0.1222F, 0.0F, 0.0F));

		// Each mantle sits at the robe edge, x ±8.09, with its roll sign flipped so both lean the
		// same way relative to the body.
		Black_Bulls_Robe.addOrReplaceChild("Side mantle 1_r1", CubeListBuilder.create().texOffs(52, 23).addBox(-0.1F, -0.24F, -2.33F, 0.2F, 5.14F, 4.69F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.09F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0349F));

		Black_Bulls_Robe.addOrReplaceChild("Side mantle -1_r1", CubeListBuilder.create().texOffs(52, 23).addBox(-0.1F, -0.24F, -2.33F, 0.2F, 5.14F, 4.69F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.09F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0349F));

		Black_Bulls_Robe.addOrReplaceChild("Back mantle_r1", CubeListBuilder.create().texOffs(0, 8).addBox(-8.17F, -0.25F, -0.04F, 16.34F, 6.3F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 2.3F, 0.0698F, 0.0F, 0.0F));
		// The 64 by 64 size must match the texture image for the texOffs coordinates above to map
		// correctly.
		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Only root parts are drawn here; children such as the hair locks and mantles are drawn
		// through their parent's render call.
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Black_Bulls_Robe.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// At limbSwing 0 and limbSwingAmount 1, stride is 1, so the right leg swings 1.35 rad and
		// the left -1.35; idle follows a sine from -1 to 1 repeating about every 74 ticks.
		float stride = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
		float idle = (float) Math.sin(ageInTicks * 0.085F);

		// 0.017453292 converts degrees to radians: a 30 degree yaw gives about 0.524 rad.
		this.Head.yRot = netHeadYaw * 0.017453292F;
		this.Head.xRot = headPitch * 0.017453292F;

		this.RightLeg.xRot = stride * 1.35F;
		this.LeftLeg.xRot = -this.RightLeg.xRot;
		// Each arm swings opposite its same-side leg, and idle adds a sway of at most 0.04 rad in
		// opposite directions.
		this.RightArm.xRot = -stride - idle * 0.04F;
		this.LeftArm.xRot = stride + idle * 0.04F;
		// At full walk speed with idle at 0, the robe tilts 0.06 rad; idle alone moves it by up to
		// 0.035 rad.
		this.Black_Bulls_Robe.xRot = idle * 0.035F + limbSwingAmount * 0.06F;
		// Raised arms while casting override the walk swing
		if (entity instanceof GaucheAdlaiEntity gauche && gauche.casting()) {
			// These assignments come after the walk values and replace them, dropping the idle
			// sway as well; with a 20 degree head pitch (0.349 rad) the right arm ends at -1.35 +
			// 0.122 = -1.228 rad.
			this.RightArm.xRot = -1.35F + this.Head.xRot * 0.35F;
			this.LeftArm.xRot = -0.65F;
		}
	}
}
