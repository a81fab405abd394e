/*
 * Builds six biped parts under the root at humanoid pivots; each holds one armour child at zero
 * offset, and armorBody holds three more parts. All fifteen parts are bound to public fields.
 * Because every armour child sits at its parent's pivot, posing a biped part moves its armour
 * exactly with it. renderToBuffer draws only the six biped parts, and their children follow
 * through the tree. createBodyLayer and the constructor must agree on every name and on the
 * nesting.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Black form armour, worn through the black form items and drawn over Asta by
 * CloverWitchAstaFormLayer. Its geometry is left blank: the tree holds only the parts that other
 * classes look up by name. Each armour piece hangs under its humanoid part; the torso piece, wing
 * and anti-magic part hang under armorBody, so resetting and scaling armorBody reaches them.
 */
public class Modelblackform<T extends Entity> extends EntityModel<T> {
	/**
	 * Key naming this layer: namespace ixnetix, path modelblackform, layer main.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelblackform"), "main");
	public final ModelPart bipedHead;
	public final ModelPart armorHead;
	public final ModelPart bipedBody;
	public final ModelPart armorBody;
	/**
	 * This Body is not the humanoid body part: it sits three levels deep, under bipedBody and then
	 * armorBody, and it moves with both of them.
	 */
	public final ModelPart Body;
	public final ModelPart wing;
	public final ModelPart antimagic;
	public final ModelPart bipedRightArm;
	public final ModelPart armorRightArm;
	public final ModelPart bipedLeftArm;
	public final ModelPart armorLeftArm;
	public final ModelPart bipedRightLeg;
	public final ModelPart armorRightLeg;
	public final ModelPart bipedLeftLeg;
	public final ModelPart armorLeftLeg;

	/**
	 * Each armour part is fetched from its biped parent, and Body, wing and antimagic are fetched
	 * from armorBody. None of these is a direct child of the root, so looking them up there would
	 * fail.
	 */
	public Modelblackform(ModelPart root) {
		this.bipedHead = root.getChild("bipedHead");
		this.armorHead = this.bipedHead.getChild("armorHead");
		this.bipedBody = root.getChild("bipedBody");
		this.armorBody = this.bipedBody.getChild("armorBody");
		this.Body = this.armorBody.getChild("Body");
		this.wing = this.armorBody.getChild("wing");
		this.antimagic = this.armorBody.getChild("antimagic");
		this.bipedRightArm = root.getChild("bipedRightArm");
		this.armorRightArm = this.bipedRightArm.getChild("armorRightArm");
		this.bipedLeftArm = root.getChild("bipedLeftArm");
		this.armorLeftArm = this.bipedLeftArm.getChild("armorLeftArm");
		this.bipedRightLeg = root.getChild("bipedRightLeg");
		this.armorRightLeg = this.bipedRightLeg.getChild("armorRightLeg");
		this.bipedLeftLeg = root.getChild("bipedLeftLeg");
		this.armorLeftLeg = this.bipedLeftLeg.getChild("armorLeftLeg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The head and body pivots sit at the root origin, as on a plain humanoid.
		PartDefinition bipedHead = partdefinition.addOrReplaceChild("bipedHead", CubeListBuilder.create(), PartPose.ZERO);
		bipedHead.addOrReplaceChild("armorHead", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition bipedBody = partdefinition.addOrReplaceChild("bipedBody", CubeListBuilder.create(), PartPose.ZERO);
		// armorBody has a zero offset, so it and its three children share bipedBody's pivot until
		// posed. A pose on armorBody moves all three without touching bipedBody.
		PartDefinition armorBody = bipedBody.addOrReplaceChild("armorBody", CubeListBuilder.create(), PartPose.ZERO);
		armorBody.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.ZERO);
		armorBody.addOrReplaceChild("wing", CubeListBuilder.create(), PartPose.ZERO);
		armorBody.addOrReplaceChild("antimagic", CubeListBuilder.create(), PartPose.ZERO);
		// The arm pivots sit at x -5 and 5, y 2, the humanoid shoulder points. Their armour
		// children share those pivots.
		PartDefinition bipedRightArm = partdefinition.addOrReplaceChild("bipedRightArm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
		bipedRightArm.addOrReplaceChild("armorRightArm", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition bipedLeftArm = partdefinition.addOrReplaceChild("bipedLeftArm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
		bipedLeftArm.addOrReplaceChild("armorLeftArm", CubeListBuilder.create(), PartPose.ZERO);
		// The leg pivots sit at x -1.9 and 1.9, y 12, the humanoid hip points. Their armour
		// children share those pivots.
		PartDefinition bipedRightLeg = partdefinition.addOrReplaceChild("bipedRightLeg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
		bipedRightLeg.addOrReplaceChild("armorRightLeg", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition bipedLeftLeg = partdefinition.addOrReplaceChild("bipedLeftLeg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));
		bipedLeftLeg.addOrReplaceChild("armorLeftLeg", CubeListBuilder.create(), PartPose.ZERO);

		// The texture size is 64 by 64; with no cubes it sets no UVs.
		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	/**
	 * Leaves every part's pose as the caller last set it.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Each biped part applies its own pose and then draws its children, so hiding a biped part
		// also hides the armour under it. For bipedBody that includes armorBody, Body, wing and
		// antimagic.
		bipedHead.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedBody.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedRightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedLeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedRightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedLeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
