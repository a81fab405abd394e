/*
 * Lays out a humanoid skeleton with a hip joint: head, body and arms are children of Waist, and
 * the legs are children of the root. Because child offsets add to Waist's pivot, rotating Waist
 * bends everything above the hip while the legs stay put. Part lookup in the constructor follows
 * the paths that createBodyLayer creates. Rendering starts from the three root children only.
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
 * Humanoid model. Its geometry is left blank: the tree holds only the parts that other classes
 * look up by name. Head, body and arms turn with Waist, whose pivot sits at hip height; the legs
 * stay outside it. Poses come from CharacterAnimationMixin, which runs after setupAnim.
 */
public class Modelmereoleona_vermillion<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelmereoleona_vermillion"), "main");
	/**
	 * Hip joint whose pose is inherited by Head, Body, RightArm and LeftArm.
	 */
	public final ModelPart Waist;
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Upper parts come from Waist, not root; looking them up on root throws, since they are not
	 * its direct children.
	 */
	public Modelmereoleona_vermillion(ModelPart root) {
		this.Waist = root.getChild("Waist");
		this.Head = this.Waist.getChild("Head");
		this.Body = this.Waist.getChild("Body");
		this.RightArm = this.Waist.getChild("RightArm");
		this.LeftArm = this.Waist.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// With Waist at y 12, the -12 offsets of Head and Body give a resulting pivot of 0. The
		// arms' -10 gives 2, the same spots a flat humanoid uses.
		PartDefinition Waist = partdefinition.addOrReplaceChild("Waist", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));
		Waist.addOrReplaceChild("Head", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Waist.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Waist.addOrReplaceChild("RightArm", CubeListBuilder.create(), PartPose.offset(-5.0F, -10.0F, 0.0F));
		Waist.addOrReplaceChild("LeftArm", CubeListBuilder.create(), PartPose.offset(5.0F, -10.0F, 0.0F));
		// The legs are attached to the root, so Waist rotation never moves them.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));

		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * Waist draws Head, Body and the arms as its children; rendering them here as well would draw
	 * them twice.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		Waist.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
