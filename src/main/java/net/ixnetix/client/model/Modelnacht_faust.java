/*
 * Builds and animates a humanoid entity model. createBodyLayer describes seven root parts and
 * their nested boxes on a 64 by 64 texture, and the constructor pulls those parts back out of the
 * baked root by name. setupAnim sets part rotations from the walk cycle, the head angles and the
 * attack progress, and renderToBuffer then draws every root part with whatever rotations it holds,
 * so setupAnim must run first for a frame to show the current pose. The animated rotations are
 * reassigned on every call, so the extra NachtFaustEntity form offsets are added to fresh values
 * instead of piling up across frames.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.NachtFaustEntity;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class Modelnacht_faust<T extends Entity> extends EntityModel<T> {
	/**
	 * Key naming this layer; the root passed to the constructor must be baked from createBodyLayer
	 * under this same key, or the child lookups below will not find these parts.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelnacht_faust"), "main");
	public final ModelPart Head;
	public final ModelPart Body;
	public final ModelPart Charms;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Each string must match a name given to addOrReplaceChild in createBodyLayer. Only the seven
	 * root-level parts are kept, and their nested boxes render through them.
	 */
	public Modelnacht_faust(ModelPart root) {
		this.Head = root.getChild("Head");
		this.Body = root.getChild("Body");
		this.Charms = root.getChild("Charms");
		this.RightArm = root.getChild("RightArm");
		this.LeftArm = root.getChild("LeftArm");
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Coordinates are model units with y growing downward: the legs hang from y 12 and are 12
	 * long, so their feet reach y 24, while Head and Charms share the pivot height 1.31.
	 */
	public static LayerDefinition createBodyLayer() {
		final var meshdefinition = new MeshDefinition();
		final var partdefinition = meshdefinition.getRoot();

		// The second head box sits at the back, spanning z 3.23 to 4.58, so it pokes past the rear
		// face of the 8-wide head cube at z 4.
		final var Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(51, 19).addBox(-1.87F, -1.75F, 3.23F, 3.02F, 2.15F, 1.35F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 1.31F, 0.0F));

		// These children have their own pivot and a tilt of 0.1047 and 0.1745 radians (about 6 and
		// 10 degrees), so they lean relative to Head while still following its yaw and pitch.
		Head.addOrReplaceChild("Tapered ponytail ends_r1", CubeListBuilder.create().texOffs(25, 25).addBox(-1.2F, 0.0F, -0.04F, 2.24F, 2.6F, 0.36F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.6F, 3.8F, 4.2F, 0.1047F, 0.0F, 0.1745F));

		Head.addOrReplaceChild("Low tied hair_r1", CubeListBuilder.create().texOffs(25, 17).addBox(-1.26F, -0.05F, -0.5F, 2.12F, 4.85F, 1.22F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.7F, -0.5F, 3.8F, 0.1047F, 0.0F, 0.1745F));

		// Body keeps a zero pose and setupAnim never rotates it, so it stays the fixed frame the
		// limbs swing against.
		partdefinition.addOrReplaceChild("Body", CubeListBuilder.create()
				.texOffs(0, 17)
				.addBox(-4.0F, 1.43F, -2.0F, 8.0F, 10.57F, 4.0F, new CubeDeformation(0.0F))

				.texOffs(33, 11)
				.addBox(-4.12F, 12.0F, -2.09F, 8.24F, 2.7F, 4.18F, new CubeDeformation(0.0F))

				.texOffs(33, 0)
				.addBox(-3.21F, 1.22F, -3.88F, 6.42F, 2.61F, 7.23F, new CubeDeformation(0.0F)),

				PartPose.offset(0.0F, 0.0F, 0.0F));

		// Charms is a root child and not a child of Head or Body, so head turns do not move it and
		// its only motion is the small xRot set in setupAnim. The offset z of 2 puts its boxes at
		// about z -3.1 to -3.4.
		final var Charms = partdefinition.addOrReplaceChild("Charms", CubeListBuilder.create()
				.texOffs(25, 29)
				.addBox(-2.455F, 3.45F, -5.36F, 0.59F, 1.88F, 0.21F, new CubeDeformation(0.0F))

				.texOffs(28, 29)
				.addBox(-1.09F, 3.76F, -5.08F, 0.7F, 2.64F, 0.21F, new CubeDeformation(0.0F))

				.texOffs(61, 16)
				.addBox(0.425F, 3.76F, -5.08F, 0.65F, 1.95F, 0.21F, new CubeDeformation(0.0F))

				.texOffs(61, 11)
				.addBox(1.695F, 3.47F, -5.32F, 0.73F, 2.86F, 0.21F, new CubeDeformation(0.0F)),

				PartPose.offset(0.0F, 1.31F, 2.0F));

		Charms.addOrReplaceChild("Metal pendant loop_r1", CubeListBuilder.create().texOffs(0, 61).addBox(-0.0575F, -0.055F, -0.0575F, 0.115F, 0.6065F, 0.115F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.06F, 3.04F, -5.12F, -0.1618F, 0.0F, 0.0F));

		// One child holds two loops 1.49 units apart in x (-0.0575 versus -1.5475), and both share
		// one pivot and tilt.
		Charms.addOrReplaceChild("Metal_pendant_loop_r2", CubeListBuilder.create().texOffs(31, 31).addBox(-0.0575F, -0.055F, -0.0575F, 0.115F, 0.6065F, 0.115F, new CubeDeformation(0.0F))
				.texOffs(62, 9).addBox(-1.5475F, -0.055F, -0.0575F, 0.115F, 0.6065F, 0.115F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.75F, 3.33F, -4.88F, -0.1618F, 0.0F, 0.0F));

		Charms.addOrReplaceChild("Metal_pendant_loop_r3", CubeListBuilder.create().texOffs(59, 17).addBox(-0.0575F, -0.055F, -0.0575F, 0.115F, 0.6065F, 0.115F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.16F, 3.02F, -5.16F, -0.1618F, 0.0F, 0.0F));

		// Cords r1 to r6 and r7 to r12 are mirror pairs with the same texture offsets, box sizes
		// and x rotation, but with the x offset and z rotation negated. For example, r1 is at x
		// -1.32 with z rotation -1.5027 and r7 is at 1.32 with 1.5027, so any edit to one side
		// needs the matching change on the other.
		Charms.addOrReplaceChild("Leather cord_r1", CubeListBuilder.create().texOffs(62, 6).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.4337F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.32F, 3.38F, -4.81F, 0.0302F, 0.0F, -1.5027F));

		Charms.addOrReplaceChild("Leather_cord_r2", CubeListBuilder.create().texOffs(62, 3).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.2558F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.36F, 3.04F, -5.15F, 0.3013F, 0.0F, -1.2548F));

		Charms.addOrReplaceChild("Leather_cord_r3", CubeListBuilder.create().texOffs(62, 0).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.1916F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.15F, 2.57F, -5.72F, 0.5551F, 0.0F, -1.0341F));

		Charms.addOrReplaceChild("Leather_cord_r4", CubeListBuilder.create().texOffs(59, 14).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 0.9446F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.35F, 1.78F, -5.54F, -0.2174F, 0.0F, -0.248F));

		Charms.addOrReplaceChild("Leather_cord_r5", CubeListBuilder.create().texOffs(59, 11).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.4087F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.33F, 0.68F, -4.85F, -0.5602F, 0.0F, 0.0182F));

		Charms.addOrReplaceChild("Leather_cord_r6", CubeListBuilder.create().texOffs(32, 25).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 3.9104F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.12F, 0.1F, -1.1F, -1.4078F, 0.0F, 0.3474F));

		Charms.addOrReplaceChild("Leather_cord_r7", CubeListBuilder.create().texOffs(62, 6).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.4337F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.32F, 3.38F, -4.81F, 0.0302F, 0.0F, 1.5027F));

		Charms.addOrReplaceChild("Leather_cord_r8", CubeListBuilder.create().texOffs(62, 3).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.2558F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.36F, 3.04F, -5.15F, 0.3013F, 0.0F, 1.2548F));

		Charms.addOrReplaceChild("Leather_cord_r9", CubeListBuilder.create().texOffs(62, 0).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.1916F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.15F, 2.57F, -5.72F, 0.5551F, 0.0F, 1.0341F));

		Charms.addOrReplaceChild("Leather_cord_r10", CubeListBuilder.create().texOffs(59, 14).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 0.9446F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.35F, 1.78F, -5.54F, -0.2174F, 0.0F, 0.248F));

		Charms.addOrReplaceChild("Leather_cord_r11", CubeListBuilder.create().texOffs(59, 11).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 1.4087F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.33F, 0.68F, -4.85F, -0.5602F, 0.0F, -0.0182F));

		Charms.addOrReplaceChild("Leather_cord_r12", CubeListBuilder.create().texOffs(32, 25).addBox(-0.085F, -0.055F, -0.085F, 0.17F, 3.9104F, 0.17F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.12F, 0.1F, -1.1F, -1.4078F, 0.0F, -0.3474F));

		// Each arm's second box starts at y 8.15, exactly where the first ends (-0.57 + 8.72). The
		// pivot at x ±5 makes the 4-wide box span x -8 to -4 (or 4 to 8), just outside the body's
		// -4 to 4.
		partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 33).addBox(-3.0F, -0.57F, -2.0F, 4.0F, 8.72F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(0, 47).addBox(-2.95F, 8.15F, -1.97F, 3.9F, 1.85F, 3.94F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(17, 33).addBox(-1.0F, -0.57F, -2.0F, 4.0F, 8.72F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(0, 54).addBox(-0.95F, 8.15F, -1.97F, 3.9F, 1.85F, 3.94F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

		partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(17, 47).addBox(-2.13F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offset(-2.0F, 12.0F, 0.0F));

		partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(34, 19).addBox(-1.87F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offset(2.0F, 12.0F, 0.0F));

		// The texOffs values above are read against this 64 by 64 texture size.
		return LayerDefinition.create(meshdefinition, 64, 64);
	}

	/**
	 * Draws the seven root parts in turn with the same light, overlay and colour values. Nested
	 * boxes such as the cords and pendant loops draw as part of their parent, so they need no
	 * calls of their own.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		this.Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		this.Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		this.Charms.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		this.RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		this.LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		this.RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		this.LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Angles arrive in degrees but ModelPart rotations are radians, so a netHeadYaw of 90
		// becomes about 1.571.
		this.Head.yRot = netHeadYaw * ((float) Math.PI / 180F);
		this.Head.xRot = headPitch * ((float) Math.PI / 180F);

		// stride stays between -limbSwingAmount and +limbSwingAmount. With limbSwing 0 and
		// limbSwingAmount 0.5 it is 0.5, which sets the right leg to 0.5 and the left leg to -0.5,
		// so the legs always swing opposite each other.
		final var stride = Mth.cos(limbSwing * 0.6662F) * limbSwingAmount;
		this.RightLeg.xRot = stride;
		this.LeftLeg.xRot = -stride;

		// The right arm swings against its leg and also gets an attack swing. At attackTime 0.5
		// the sine is 1, which pulls the arm a further 1.5 radians, while at 0 or 1 the term is 0.
		this.RightArm.xRot = -stride - Mth.sin(this.attackTime * (float) Math.PI) * 1.5F;
		this.LeftArm.xRot = stride;

		// Charms sways with the walk at 12 percent of stride, for example 0.06 for a stride of
		// 0.5.
		this.Charms.xRot = stride * 0.12F;

		// The form offsets must come after the base rotations are assigned, because any earlier
		// change would be overwritten. Other entity types get only the base pose. The two checks
		// are independent, so when both forms hold the left arm shifts by -0.55 - 0.45 = -1.0 in
		// total.
		if (entity instanceof final NachtFaustEntity nachtFaust) {
			if (nachtFaust.hasForm(2)) {
				this.RightArm.xRot -= 0.55F;
				this.LeftArm.xRot -= 0.55F;
			}
			if (nachtFaust.hasForm(4)) {
				this.Head.xRot += 0.12F;
				this.LeftArm.xRot -= 0.45F;
			}
		}
	}
}
