package net.ixnetix.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Felis devil union form. CloverNachtUnionLayer bakes the layer itself and anchors each part to
 * the matching player joint, so no model instance is built. Its geometry is left blank: the tree
 * holds only the parts the layer looks up by name, with the head, body and arms under Waist and
 * the tail under the body.
 */
public final class ModelFelisDevilUnion {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelfelisdevilunion"), "main");

	private ModelFelisDevilUnion() {
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		PartDefinition Waist = partdefinition.addOrReplaceChild("Waist", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));
		Waist.addOrReplaceChild("Head", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		PartDefinition Body = Waist.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, 0.0F));
		Body.addOrReplaceChild("Tail", CubeListBuilder.create(), PartPose.ZERO);
		Waist.addOrReplaceChild("Right_Arm", CubeListBuilder.create(), PartPose.offset(-5.0F, -10.0F, 0.0F));
		Waist.addOrReplaceChild("Left_Arm", CubeListBuilder.create(), PartPose.offset(5.0F, -10.0F, 0.0F));
		partdefinition.addOrReplaceChild("Right_Leg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
		partdefinition.addOrReplaceChild("Left_Leg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));

		return LayerDefinition.create(meshdefinition, 64, 64);
	}
}
