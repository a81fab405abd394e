/*
 * Builds a humanoid part tree with one root child, Waist, and six named parts under it, then binds
 * all seven to public fields. createBodyLayer makes the definition, and the constructor reads a
 * tree baked from it by the same names and nesting, so renaming or moving a child in one means
 * changing the other too. Poses are never set here, because setupAnim does nothing. Drawing goes
 * only through Waist, which carries every other part.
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
 * Humanoid model. Every part hangs under Waist, whose pivot sits at hip height (y 12), so each
 * part's own y is 12 less than that of the matching humanoid part; MarsNemeanLayer adds the 12
 * back. Its geometry is left blank: the tree holds only the parts that other classes look up by
 * name.
 */
public class ModelMars<T extends Entity> extends EntityModel<T> {
	/**
	 * Key naming this layer: namespace ixnetix, path modelmars, layer main.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelmars"), "main");
	public final ModelPart Waist;
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Right_Arm;
	public final ModelPart Left_Arm;
	public final ModelPart Right_Leg;
	public final ModelPart Left_Leg;

	/**
	 * Expects a root baked from createBodyLayer. The six parts are looked up under Waist, not
	 * under the root, because they sit there in the tree.
	 */
	public ModelMars(ModelPart root) {
		this.Waist = root.getChild("Waist");
		this.Head = this.Waist.getChild("Head");
		this.Body = this.Waist.getChild("Body");
		this.Right_Arm = this.Waist.getChild("Right_Arm");
		this.Left_Arm = this.Waist.getChild("Left_Arm");
		this.Right_Leg = this.Waist.getChild("Right_Leg");
		this.Left_Leg = this.Waist.getChild("Left_Leg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Children's offsets are relative to Waist's pivot at y 12. Head and Body at -12 land at
		// root y 0, the arms at -10 land at y 2, and the legs at 0 land at y 12.
		PartDefinition Waist = partdefinition.addOrReplaceChild("Waist", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));
		Waist.addOrReplaceChild("Head", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Waist.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Waist.addOrReplaceChild("Right_Arm", CubeListBuilder.create(), PartPose.offset(-5.0F, -10.0F, 0.0F));
		Waist.addOrReplaceChild("Left_Arm", CubeListBuilder.create(), PartPose.offset(5.0F, -10.0F, 0.0F));
		// A leg offset of 0 puts the leg pivots at Waist's height, so rotating Waist also swings
		// the legs about the hip.
		Waist.addOrReplaceChild("Right_Leg", CubeListBuilder.create(), PartPose.offset(-1.9F, 0.0F, 0.0F));
		Waist.addOrReplaceChild("Left_Leg", CubeListBuilder.create(), PartPose.offset(1.9F, 0.0F, 0.0F));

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
		// Rendering Waist applies its transform and then draws each child, so hiding or turning
		// Waist hides or turns all six parts.
		Waist.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
