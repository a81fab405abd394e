/*
 * Builds a humanoid part tree with six parts directly under the root. Body holds bone, bone2 and a
 * three-link tail chain, tail → tail2 → tail3. All eleven parts are bound to public fields.
 * renderToBuffer draws only the six top-level parts; the nested ones come along through Body, so
 * posing Body carries both bones and the whole tail. The constructor reads the baked tree by the
 * names and nesting that createBodyLayer writes, so the two must change together.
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
 * Berserk form overlay, drawn over Asta by CloverAstaBerserkLayer and worn through
 * BerserkFormItem. Its geometry is left blank: the tree holds only the parts that other classes
 * look up by name.
 */
public class Modelastaberserkform<T extends Entity> extends EntityModel<T> {
	/**
	 * Key naming this layer: namespace ixnetix, path modelastaberserkform, layer main.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelastaberserkform"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart bone;
	public final ModelPart bone2;
	public final ModelPart tail;
	public final ModelPart tail2;
	public final ModelPart tail3;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Walks the tree top-down. tail3 can only be reached through tail2 and tail2 only through
	 * tail, so each lookup depends on the one before it.
	 */
	public Modelastaberserkform(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.bone = this.Body.getChild("bone");
		this.bone2 = this.Body.getChild("bone2");
		this.tail = this.Body.getChild("tail");
		this.tail2 = this.tail.getChild("tail2");
		this.tail3 = this.tail2.getChild("tail3");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Head and Body pivot at root y 0 with no rotation, the humanoid neck and shoulder-line
		// origin.
		partdefinition.addOrReplaceChild("Head", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create(), PartPose.ZERO);
		Body.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.ZERO);
		Body.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.ZERO);
		// Every tail link has a zero offset, so all three pivots sit at Body's pivot until posed.
		// Rotating tail turns tail2 and tail3 with it, and rotating tail2 turns tail3.
		PartDefinition tail = Body.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition tail2 = tail.addOrReplaceChild("tail2", CubeListBuilder.create(), PartPose.ZERO);
		tail2.addOrReplaceChild("tail3", CubeListBuilder.create(), PartPose.ZERO);
		// The arm pivots sit at x -5 and 5, y 2, the humanoid shoulder points.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
		// The leg pivots sit at x -1.9 and 1.9, y 12, the humanoid hip points.
		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));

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
		// bone, bone2 and the tail links are not drawn here on their own. Body's render already
		// draws them under Body's transform, so calling them again would draw them twice and
		// without Body's pose.
		Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
