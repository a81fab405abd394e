/*
 * Describes a whale skeleton as one tree under All: Body holds two side fins and Back, and Back
 * leads a chain Tail, Tail2, Tail3, Tail4 ending in Fin. Each link's pose is relative to its
 * parent, so rotations compound down the chain. Only All is kept as a field, and rendering it
 * draws the whole tree.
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
 * Whale model; CloverWhalePassageModel looks up the body, back, tail chain and fins and swims
 * them. Its geometry is left blank: the tree holds only the parts that other classes look up by
 * name.
 */
public class Modelwhale<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelwhale"), "main");
	/**
	 * The only stored part. Deeper parts are reached by walking getChild from here, for example
	 * getChild("Body").getChild("Back").getChild("Tail").
	 */
	private final ModelPart All;

	/**
	 * Throws if the baked root has no "All" child; nothing else is resolved up front, so a
	 * misnamed inner part fails only where it is looked up.
	 */
	public Modelwhale(ModelPart root) {
		this.All = root.getChild("All");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition All = partdefinition.addOrReplaceChild("All", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition Body = All.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition Back = Body.addOrReplaceChild("Back", CubeListBuilder.create(), PartPose.ZERO);
		// Every link starts at ZERO. Rotating Tail by 10 degrees turns Tail2 through Fin by that
		// 10 as well, plus whatever each of them adds, so small per-link angles curve the tail.
		PartDefinition Tail = Back.addOrReplaceChild("Tail", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition Tail2 = Tail.addOrReplaceChild("Tail2", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition Tail3 = Tail2.addOrReplaceChild("Tail3", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition Tail4 = Tail3.addOrReplaceChild("Tail4", CubeListBuilder.create(), PartPose.ZERO);
		Tail4.addOrReplaceChild("Fin", CubeListBuilder.create(), PartPose.ZERO);
		// The side fins hang from Body, not Back, so bending the tail does not move them.
		Body.addOrReplaceChild("Finleft", CubeListBuilder.create(), PartPose.ZERO);
		Body.addOrReplaceChild("Finright", CubeListBuilder.create(), PartPose.ZERO);

		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * All renders every descendant recursively, so nothing else needs a separate call.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		All.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
