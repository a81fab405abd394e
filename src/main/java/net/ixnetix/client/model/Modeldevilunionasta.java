/*
 * Builds and draws a humanoid bone tree for the devil union form, with wings and a three-link
 * tail. createBodyLayer defines the named parts and their pivots. Once that definition is baked
 * into a ModelPart, the constructor walks it by name and keeps a public handle on each part so
 * outside code can set rotations. setupAnim leaves those rotations alone, and renderToBuffer draws
 * the six top-level parts, each carrying its own children.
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
 * Devil union form, drawn over Asta by CloverAstaUnionLayer and worn through AstaDevilUnionItem.
 * Its geometry is left blank: the tree holds only the parts that other classes look up by name.
 * Wings and tail hang under the body so they are drawn with it.
 */
public class Modeldevilunionasta<T extends Entity> extends EntityModel<T> {
	/**
	 * This key identifies the layer, so the same key has to be used when registering
	 * createBodyLayer and when fetching the baked root passed to the constructor.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modeldevilunionasta"), "main");
	/**
	 * The fields are public so callers can pose or hide single parts, and final because each is
	 * bound once to the baked tree.
	 */
	public final ModelPart bipedHead;
	public final ModelPart bipedBody;
	public final ModelPart armorBody;
	public final ModelPart rightwing;
	public final ModelPart leftwing;
	public final ModelPart tail;
	public final ModelPart tail2;
	public final ModelPart tail3;
	public final ModelPart bipedRightArm;
	public final ModelPart bipedLeftArm;
	public final ModelPart bipedRightLeg;
	public final ModelPart bipedLeftLeg;

	/**
	 * Each getChild name must match a string in createBodyLayer exactly, including case. A missing
	 * name makes getChild throw, so renaming a part means changing both places.
	 */
	public Modeldevilunionasta(ModelPart root) {
		this.bipedHead = root.getChild("bipedHead");
		this.bipedBody = root.getChild("bipedBody");
		this.armorBody = this.bipedBody.getChild("armorBody");
		this.rightwing = this.bipedBody.getChild("rightwing");
		this.leftwing = this.bipedBody.getChild("leftwing");
		this.tail = this.bipedBody.getChild("tail");
		// The tail links are reached one at a time, because each link sits under the one before
		// it. Turning tail therefore swings tail2 and tail3 as well.
		this.tail2 = this.tail.getChild("tail2");
		this.tail3 = this.tail2.getChild("tail3");
		this.bipedRightArm = root.getChild("bipedRightArm");
		this.bipedLeftArm = root.getChild("bipedLeftArm");
		this.bipedRightLeg = root.getChild("bipedRightLeg");
		this.bipedLeftLeg = root.getChild("bipedLeftLeg");
	}

	/**
	 * Every part has an empty cube list, so only the hierarchy and the pivots matter. Offsets are
	 * in model pixels with y growing downward, and each offset is relative to its parent's pivot.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		partdefinition.addOrReplaceChild("bipedHead", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition bipedBody = partdefinition.addOrReplaceChild("bipedBody", CubeListBuilder.create(), PartPose.ZERO);
		bipedBody.addOrReplaceChild("armorBody", CubeListBuilder.create(), PartPose.ZERO);
		bipedBody.addOrReplaceChild("rightwing", CubeListBuilder.create(), PartPose.ZERO);
		bipedBody.addOrReplaceChild("leftwing", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition tail = bipedBody.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition tail2 = tail.addOrReplaceChild("tail2", CubeListBuilder.create(), PartPose.ZERO);
		tail2.addOrReplaceChild("tail3", CubeListBuilder.create(), PartPose.ZERO);
		// Arm pivots sit 5 pixels to each side and 2 down. Leg pivots sit 1.9 to each side and 12
		// down, which is 0.75 of a block once the render divides by 16.
		partdefinition.addOrReplaceChild("bipedRightArm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
		partdefinition.addOrReplaceChild("bipedLeftArm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
		partdefinition.addOrReplaceChild("bipedRightLeg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
		partdefinition.addOrReplaceChild("bipedLeftLeg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));

		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * Only the root-level parts are drawn here. armorBody, the wings and the tail links come
	 * through bipedBody's recursive render, so drawing them again here would draw them twice.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		bipedHead.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedBody.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedRightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedLeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedRightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		bipedLeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
