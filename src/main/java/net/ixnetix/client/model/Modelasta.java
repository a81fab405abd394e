/*
 * Builds two sibling roots, Waist and Waist2, each with five named parts, and binds all twelve
 * parts to public fields. createBodyLayer and the constructor must agree on every name and on
 * which root each part sits under. setupAnim sets nothing, so the poses the parts are drawn with
 * are whatever was last written into the fields. renderToBuffer draws both roots in turn, and each
 * one carries its own children.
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
 * look up by name. Body and limbs hang under Waist, the head and the second set of limbs under
 * Waist2; both pivots sit at hip height. Poses come from AstaAnimationMixin, which runs after
 * setupAnim.
 */
public class Modelasta<T extends Entity> extends EntityModel<T> {
	/**
	 * Key naming this layer: namespace ixnetix, path modelasta, layer main.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelasta"), "main");
	public final ModelPart Waist;
	public final ModelPart Body;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;
	public final ModelPart Waist2;
	public final ModelPart Head;
	public final ModelPart RightArm2;
	public final ModelPart LeftArm2;
	public final ModelPart RightLeg2;
	public final ModelPart LeftLeg2;

	/**
	 * Waist's five children are looked up in Waist and Waist2's five in Waist2. Head belongs to
	 * Waist2, so looking it up under Waist would fail.
	 */
	public Modelasta(ModelPart root) {
		this.Waist = root.getChild("Waist");
		this.Body = this.Waist.getChild("Body");
		this.RightArm = this.Waist.getChild("RightArm");
		this.LeftArm = this.Waist.getChild("LeftArm");
		this.RightLeg = this.Waist.getChild("RightLeg");
		this.LeftLeg = this.Waist.getChild("LeftLeg");
		this.Waist2 = root.getChild("Waist2");
		this.Head = this.Waist2.getChild("Head");
		this.RightArm2 = this.Waist2.getChild("RightArm2");
		this.LeftArm2 = this.Waist2.getChild("LeftArm2");
		this.RightLeg2 = this.Waist2.getChild("RightLeg2");
		this.LeftLeg2 = this.Waist2.getChild("LeftLeg2");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Offsets are relative to Waist at y 12. Body at -12 lands at root y 0, the arms at -10
		// land at y 2, and the legs at 0 land at y 12, as on a plain humanoid.
		PartDefinition Waist = partdefinition.addOrReplaceChild("Waist", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));
		Waist.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Waist.addOrReplaceChild("RightArm", CubeListBuilder.create(), PartPose.offset(-5.0F, -10.0F, 0.0F));
		Waist.addOrReplaceChild("LeftArm", CubeListBuilder.create(), PartPose.offset(5.0F, -10.0F, 0.0F));
		Waist.addOrReplaceChild("RightLeg", CubeListBuilder.create(), PartPose.offset(-1.9F, 0.0F, 0.0F));
		Waist.addOrReplaceChild("LeftLeg", CubeListBuilder.create(), PartPose.offset(1.9F, 0.0F, 0.0F));
		// Waist2 shares Waist's pivot and child offsets, so while both are unposed each part in
		// the second set coincides with its counterpart. Turning one root moves only its own five
		// children.
		PartDefinition Waist2 = partdefinition.addOrReplaceChild("Waist2", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));
		Waist2.addOrReplaceChild("Head", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Waist2.addOrReplaceChild("RightArm2", CubeListBuilder.create(), PartPose.offset(-5.0F, -10.0F, 0.0F));
		Waist2.addOrReplaceChild("LeftArm2", CubeListBuilder.create(), PartPose.offset(5.0F, -10.0F, 0.0F));
		Waist2.addOrReplaceChild("RightLeg2", CubeListBuilder.create(), PartPose.offset(-1.9F, 0.0F, 0.0F));
		Waist2.addOrReplaceChild("LeftLeg2", CubeListBuilder.create(), PartPose.offset(1.9F, 0.0F, 0.0F));

		// The texture size is 64 by 64; with no cubes it sets no UVs.
		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	/**
	 * Intentionally sets nothing, so it cannot undo the poses other code writes into the fields.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Both roots must be drawn: Head exists only under Waist2, so drawing Waist alone would
		// leave the head and the second set of limbs out.
		Waist.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Waist2.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
