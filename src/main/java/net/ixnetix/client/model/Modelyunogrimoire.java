/*
 * Defines a one-part model of an open book: a root-level part with no cubes holds the overall
 * pose, and four rotated children form two page blocks and two thin covers. createBodyLayer builds
 * the mesh on a 64 by 64 texture, the constructor fetches the part named book, and renderToBuffer
 * draws it with its children.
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

public class Modelyunogrimoire<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
    ResourceLocation.fromNamespaceAndPath("ixnetix", "modelyunogrimoire"), "main");
	public final ModelPart book;

	public Modelyunogrimoire(ModelPart root) {
		this.book = root.getChild("book");
	}

	public static LayerDefinition createBodyLayer()
{
MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// This part only sets a pivot at (0, 16, 7) and a tilt of 0.6981 radians, about 40
		// degrees, about x; each child's rotation is applied inside that tilt.
		PartDefinition book = partdefinition.addOrReplaceChild("book", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 16.0F, 7.0F, 0.6981F, 0.0F, 0.0F));

		// The page blocks turn plus and minus 0.3927 radians, 22.5 degrees, about z from one
		// pivot, opening into a V. Their texture regions start 11 rows apart, at 0 and 11, since
		// an 8 by 1 by 10 box spans depth plus height, 11 rows.
		book.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(0, 0).addBox(-0.9972F, 1.3552F, -4.875F, 8.0F, 1.0F, 10.0F, new CubeDeformation(0.0F))
		, PartPose.offsetAndRotation(0.0013F, -1.8708F, 0.0F, 0.0F, 0.0F, -0.3927F));

		book.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(0, 11).addBox(-7.0178F, 1.3469F, -4.875F, 8.0F, 1.0F, 10.0F, new CubeDeformation(0.0F))
		, PartPose.offsetAndRotation(0.0013F, -1.8708F, 0.0F, 0.0F, 0.0F, 0.3927F));

		book.addOrReplaceChild("cover_r1", CubeListBuilder.create().texOffs(0, 32).addBox(-0.8972F, 1.8501F, -4.9F, 8.0F, 0.2F, 10.0F, new CubeDeformation(0.0F))
		, PartPose.offsetAndRotation(-5.9987F, -3.8708F, 0.0F, 0.0F, 0.0F, 0.3927F));

		book.addOrReplaceChild("cover_r2", CubeListBuilder.create().texOffs(0, 22).addBox(-0.8972F, 1.9501F, -4.9F, 8.0F, 0.2F, 10.0F, new CubeDeformation(0.0F))
		, PartPose.offsetAndRotation(0.2513F, -1.6208F, 0.0F, 0.0F, 0.0F, -0.3927F));

		// 64 by 64 must match the texture image for the texOffs values to land on the right
		// pixels.
		return LayerDefinition.create(meshdefinition, 64, 64);
}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int rgb) {
		book.render(poseStack, buffer, packedLight, packedOverlay, rgb);
	}

}
