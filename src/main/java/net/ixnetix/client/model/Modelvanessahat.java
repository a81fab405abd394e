/*
 * Builds and draws a fixed entity model made of many cuboids. createBodyLayer describes a tree
 * with one empty parent part, bone, and over two hundred small rotated cuboids attached directly
 * under it. The game bakes that definition under LAYER_LOCATION and passes the baked root to the
 * constructor, which keeps only bone. On each frame, renderToBuffer draws bone and, through it,
 * every child. No method here changes a pose, so the drawn shape depends only on the baked data
 * and on the pose stack, light, overlay and color the caller supplies.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * T can be any Entity subtype because nothing here reads the entity, setupAnim included, so one
 * baked layer serves whatever entity type a renderer pairs it with. The bone reference is the only
 * per-instance state.
 */
public class Modelvanessahat<T extends Entity> extends EntityModel<T> {
	/**
	 * Keys the baked layer as namespace ixnetix, path vanessahat, layer main. The renderer
	 * must register this same location with createBodyLayer and bake it before the constructor
	 * runs. ResourceLocation.parse rejects text that is not a valid resource location, which would
	 * fail class initialisation.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.parse("ixnetix:vanessahat"), "main");
	/**
	 * Root of everything drawn. It has no faces of its own and sits at zero offset with no
	 * rotation, so its children's pivots are effectively measured from the model origin. The field
	 * is public and ModelPart poses and visibility are mutable, so outside code can move, turn or
	 * hide the whole model through it, and setupAnim will not undo such changes.
	 */
	public final ModelPart bone;
	/**
	 * Takes the root baked from createBodyLayer's definition. getChild finds the part by name and
	 * fails when no child called bone exists, so this string and the name given to the parent part
	 * in createBodyLayer must change together.
	 */
	public Modelvanessahat(ModelPart root) {
		this.bone = root.getChild("bone");
	}
	/**
	 * Returns plain data and bakes or draws nothing. Each entry pairs a PartPose with one to three
	 * boxes. The pose is a pivot offset in model units plus rotations about x, y and z in radians,
	 * and the box corners are given in the frame that pose produces. The final call fixes the
	 * texture size that turns texOffs pixel positions into UVs. Each call builds a fresh
	 * MeshDefinition, so repeated calls produce equal but separate definitions.
	 */
	public static LayerDefinition createBodyLayer() {
		// The mesh owns the whole part tree. Only its root is edited below, and this same object
		// is what gets wrapped into the LayerDefinition at the end.
		MeshDefinition meshdefinition = new MeshDefinition();
		// The root itself gets no cubes; it only carries the single named child that the
		// constructor looks up.
		PartDefinition partdefinition = meshdefinition.getRoot();

		// An empty CubeListBuilder gives bone no geometry, and an offset of zeros adds no
		// translation. Every child below is attached to bone directly rather than to another
		// child, so each child's pose is independent of the others. addOrReplaceChild replaces an
		// existing child with the same name, so child names under bone must stay distinct or an
		// earlier cuboid is dropped without an error. The comments below call each child by the r
		// number that ends its name.
		PartDefinition bone = partdefinition.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Tracing how one entry reads: the box corner is (-2.7761, 0.7497, -1.1026) and its size
		// is 5 by 1 by 2. It therefore spans x -2.7761 to 2.2239, y 0.7497 to 1.7497 and z -1.1026
		// to 0.8974 in the part's own frame. That frame sits at pivot (-3.9, -6.025, 3.025).
		// ModelPart translates in sixteenths of a block, so that is about (-0.244, -0.377, 0.189)
		// blocks. The frame is then turned by -0.438, -1.5187 and -2.8502 radians, roughly -25,
		// -87 and -163 degrees.
		bone.addOrReplaceChild("inscribed cuboid_r1", CubeListBuilder.create().texOffs(60, 12).addBox(-2.7761F, 0.7497F, -1.1026F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9F, -6.025F, 3.025F, -0.438F, -1.5187F, -2.8502F));

		// Each box uses a texture region 2 × (depth + width) pixels wide and depth + height pixels
		// tall, starting at its texOffs. A 5 by 1 by 1 box here takes 12 by 2: (36, 71) covers u
		// 36 to 48 and v 71 to 73, and (36, 67) covers v 67 to 69, with no overlap. Both boxes use
		// the single pose given after the last addBox, so they cannot be turned separately.
		bone.addOrReplaceChild("inscribed_cuboid_r2", CubeListBuilder.create().texOffs(36, 71).addBox(2.3382F, 0.6754F, 0.9281F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(36, 67).addBox(2.3543F, 0.6913F, 0.762F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.0368F, -0.3487F, -0.2976F));

		// xRot -3.1403 is about 0.0013 short of -π, so this frame is nearly a half turn about x,
		// which reverses the box's local y and z. r58 uses the same yRot and zRot with xRot
		// 0.0013, exactly 3.1416 away. The two boxes therefore sit in frames that differ by that
		// half turn, and their corners cannot be compared directly.
		bone.addOrReplaceChild("inscribed_cuboid_r3", CubeListBuilder.create().texOffs(70, 58).addBox(-6.4246F, -0.4215F, 1.7022F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -8.325F, 0.325F, -3.1403F, -0.1125F, -0.2776F));

		// Paired with r8. Both use xRot 3.036 and yRot -0.4701, and r8's zRot of -2.9335 is this
		// zRot of 0.2081 minus 3.1416, a half turn about z. r8's pivot is also 0.1 units further
		// toward negative x. r5 with r11 and r6 with r10 follow the same pattern of equal xRot and
		// yRot with zRot 3.1416 apart. Nothing links the members of a pair, so editing one leaves
		// its partner unchanged.
		bone.addOrReplaceChild("inscribed_cuboid_r4", CubeListBuilder.create().texOffs(70, 56).addBox(-12.0074F, -3.5977F, 1.8006F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(70, 54).addBox(-11.9809F, -3.5776F, 1.9692F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 3.036F, -0.4701F, 0.2081F));

		bone.addOrReplaceChild("inscribed_cuboid_r5", CubeListBuilder.create().texOffs(64, 37).addBox(-12.2816F, -3.5479F, -0.44F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.9971F, -0.7019F, 0.2345F));

		// A 5 by 1 by 2 box needs 2 × (2 + 5) = 14 by 2 + 1 = 3 pixels, so (60, 9) covers u 60 to
		// 74 and v 9 to 12. r1's region at (60, 12) begins on the very next row. Enlarging either
		// box or shifting either texOffs without the other makes the two sample the same pixels.
		bone.addOrReplaceChild("inscribed_cuboid_r6", CubeListBuilder.create().texOffs(60, 9).addBox(-11.5516F, -3.3179F, 2.0592F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.325F, 3.0828F, -0.3137F, 0.1805F));

		// Most neighbouring entries hang from pivots near (-0.6, -8.425, 0.325), but this one has
		// its own pivot, about 9.9 units further toward negative x and 6.7 toward negative z. Its
		// three rotation angles stay within 0.02 radians of r6's.
		bone.addOrReplaceChild("inscribed_cuboid_r7", CubeListBuilder.create().texOffs(58, 51).addBox(-0.2785F, -1.4215F, -1.5606F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.4758F, -8.5637F, -6.3679F, 3.0649F, -0.3053F, 0.1818F));

		bone.addOrReplaceChild("inscribed_cuboid_r8", CubeListBuilder.create().texOffs(24, 70).addBox(-12.8009F, -2.8121F, 1.6314F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(60, 69).addBox(-12.8274F, -2.8321F, 1.4628F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 3.036F, -0.4701F, -2.9335F));

		bone.addOrReplaceChild("inscribed_cuboid_r9", CubeListBuilder.create().texOffs(0, 58).addBox(-12.15F, -2.6534F, 2.2874F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -8.425F, 0.325F, 3.0661F, -0.2531F, -2.9639F));

		bone.addOrReplaceChild("inscribed_cuboid_r10", CubeListBuilder.create().texOffs(12, 70).addBox(-12.4071F, -2.5522F, 2.8262F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 3.0828F, -0.3137F, -2.961F));

		bone.addOrReplaceChild("inscribed_cuboid_r11", CubeListBuilder.create().texOffs(0, 70).addBox(-12.9984F, -2.7669F, -0.9388F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 2.9971F, -0.7019F, -2.9071F));

		// A 4 by 1 by 1 box needs 2 × (1 + 4) = 10 by 2 pixels, so (80, 64) covers u 80 to 90 and
		// v 64 to 66. This region sits directly below r20's region from (80, 62).
		bone.addOrReplaceChild("inscribed_cuboid_r12", CubeListBuilder.create().texOffs(80, 64).addBox(-8.6061F, 0.9038F, -0.1088F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -2.996F, -0.8135F, 2.7864F));

		// Two nearly coincident boxes share one pose; the second corner is offset by about 0.016
		// in x, -0.016 in y and 0.166 in z. The first region, from (72, 17), spans u 72 to 84 and
		// v 17 to 19. That is directly right of r80's 4 by 1 by 2 region, which spans u 60 to 72
		// from (60, 17).
		bone.addOrReplaceChild("inscribed_cuboid_r13", CubeListBuilder.create().texOffs(72, 17).addBox(-7.5656F, 0.738F, 2.0298F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(60, 67).addBox(-7.5495F, 0.7222F, 2.196F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.1048F, -0.3487F, 2.844F));

		bone.addOrReplaceChild("inscribed_cuboid_r14", CubeListBuilder.create().texOffs(48, 69).addBox(-8.0044F, 0.7024F, 0.9081F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.1221F, -0.5812F, 2.8289F));

		bone.addOrReplaceChild("inscribed_cuboid_r15", CubeListBuilder.create().texOffs(36, 69).addBox(-7.1228F, 0.8116F, 2.4993F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.0709F, -0.1917F, 2.8578F));

		// r16, r17 and r19 share pivot (-0.6, -8.225, 0.325), keep zRot near -0.3, and step yRot
		// through -0.0778, -0.2081 and -0.3471. r56, r57 and r59 reuse those exact yRot values,
		// but their xRot and zRot are each 3.1416 away from these. Changing a yRot here does not
		// carry over to its counterpart.
		bone.addOrReplaceChild("inscribed_cuboid_r16", CubeListBuilder.create().texOffs(24, 68).addBox(1.9094F, 0.6828F, -0.1731F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.0377F, -0.0778F, -0.2905F));

		bone.addOrReplaceChild("inscribed_cuboid_r17", CubeListBuilder.create().texOffs(12, 68).addBox(1.8971F, 0.6957F, -0.3769F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.0918F, -0.2081F, -0.3025F));

		bone.addOrReplaceChild("inscribed_cuboid_r18", CubeListBuilder.create().texOffs(56, 57).addBox(-6.8962F, 0.6496F, 1.6475F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.1403F, -0.1125F, 2.8639F));

		bone.addOrReplaceChild("inscribed_cuboid_r19", CubeListBuilder.create().texOffs(0, 68).addBox(1.9126F, 0.6957F, -0.6413F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.0955F, -0.3471F, -0.3161F));

		bone.addOrReplaceChild("inscribed_cuboid_r20", CubeListBuilder.create().texOffs(80, 62).addBox(-7.8218F, 0.9235F, 0.3426F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -3.0873F, -0.7236F, 2.841F));

		// A 2 by 1 by 1 box needs 2 × (1 + 2) = 6 by 2 pixels, so (30, 83) covers u 30 to 36 and v
		// 83 to 85. This is near the bottom of the used texture area, yet still well inside the
		// 128-pixel height set at the end.
		bone.addOrReplaceChild("inscribed_cuboid_r21", CubeListBuilder.create().texOffs(30, 83).addBox(-12.3333F, -2.767F, -4.0871F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 2.9385F, -0.9943F, -2.8298F));

		// The pivot z here is -0.325, not the 0.325 that the neighbouring entries use. That is a
		// 0.65 unit difference, about 0.04 block, and it moves only this box.
		bone.addOrReplaceChild("inscribed_cuboid_r22", CubeListBuilder.create().texOffs(82, 58).addBox(-10.7393F, -2.7764F, -6.9642F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9F, -8.425F, -0.325F, 2.8139F, -1.2222F, -2.6915F));

		// Changing this pivot shifts the box along the parent's unrotated axes. Changing the box
		// corner instead moves it along the part's rotated axes. With yRot -1.2305, about -70.5
		// degrees, those two sets of axes point in quite different directions.
		bone.addOrReplaceChild("inscribed_cuboid_r23", CubeListBuilder.create().texOffs(20, 80).addBox(-4.3109F, -2.7725F, -2.0812F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.9291F, -7.0018F, -5.0185F, 2.806F, -1.2305F, -2.6831F));

		// A 4 by 1 by 2 box takes 12 by 3 pixels, so (62, 6) covers u 62 to 74 and v 6 to 9. Above
		// it, r98 at (62, 0) and r50 at (62, 3) fill v 0 to 6 in the same column, and r74's first
		// box starts at (74, 6), right where this region ends.
		bone.addOrReplaceChild("inscribed_cuboid_r24", CubeListBuilder.create().texOffs(62, 6).addBox(-5.1738F, -3.1578F, -1.3562F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5428F, -6.7658F, -4.3742F, 2.9482F, -1.1626F, -2.7404F));

		bone.addOrReplaceChild("inscribed_cuboid_r25", CubeListBuilder.create().texOffs(10, 80).addBox(-11.6564F, -1.4322F, -2.8062F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.941F, -1.2218F, -2.9666F));

		bone.addOrReplaceChild("inscribed_cuboid_r26", CubeListBuilder.create().texOffs(0, 80).addBox(-11.5902F, -1.4438F, -3.6049F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 2.744F, -1.2139F, -2.8682F));

		bone.addOrReplaceChild("inscribed_cuboid_r27", CubeListBuilder.create().texOffs(54, 75).addBox(-11.1131F, -2.8529F, -4.9885F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 2.7624F, -1.2993F, -2.6185F));

		// Two boxes share this part, but their texture regions are far apart: (10, 74) covers u 10
		// to 20, v 74 to 76, and (78, 79) covers u 78 to 88, v 79 to 81. Each addBox uses the
		// texOffs set most recently in the chain, so the order of texOffs and addBox calls decides
		// which region each box gets.
		bone.addOrReplaceChild("inscribed_cuboid_r28", CubeListBuilder.create().texOffs(10, 74).addBox(-10.9163F, -1.7602F, -4.4985F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(78, 79).addBox(-10.9039F, -1.7243F, -3.7458F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.6618F, -1.4363F, -2.6113F));

		bone.addOrReplaceChild("inscribed_cuboid_r29", CubeListBuilder.create().texOffs(68, 79).addBox(-10.6737F, -1.6948F, -3.7204F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.2454F, -1.4915F, -2.1929F));

		bone.addOrReplaceChild("inscribed_cuboid_r30", CubeListBuilder.create().texOffs(58, 79).addBox(-10.8682F, -0.8777F, -2.5107F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.9186F, -1.4512F, -3.011F));

		bone.addOrReplaceChild("inscribed_cuboid_r31", CubeListBuilder.create().texOffs(40, 81).addBox(-10.9331F, -1.1072F, -1.4681F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3F, -8.025F, 0.325F, 2.7146F, -1.399F, -3.0368F));

		bone.addOrReplaceChild("inscribed_cuboid_r32", CubeListBuilder.create().texOffs(48, 79).addBox(-10.9074F, -0.212F, -1.0176F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.7311F, -1.4138F, 3.0527F));

		bone.addOrReplaceChild("inscribed_cuboid_r33", CubeListBuilder.create().texOffs(38, 79).addBox(-1.6296F, -0.2657F, -0.3208F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3F, -8.925F, -8.725F, -2.8F, -1.4293F, 2.9052F));

		bone.addOrReplaceChild("inscribed_cuboid_r34", CubeListBuilder.create().texOffs(20, 82).addBox(-2.6817F, -0.3801F, -0.5013F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4F, -8.825F, -7.775F, -2.695F, -1.4924F, 2.5306F));

		// r35 and r36 share yRot -1.5046 and zRot 2.5765. They differ by 0.1047 in xRot and by 0.1
		// in pivot x. r87 also uses that yRot and zRot on r36's pivot, but with xRot -2.6238.
		bone.addOrReplaceChild("inscribed_cuboid_r35", CubeListBuilder.create().texOffs(10, 82).addBox(-10.7746F, -0.226F, -0.3499F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.525F, 0.325F, -3.0252F, -1.5046F, 2.5765F));

		bone.addOrReplaceChild("inscribed_cuboid_r36", CubeListBuilder.create().texOffs(30, 81).addBox(-10.747F, -0.1932F, 0.0523F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -2.9205F, -1.5046F, 2.5765F));

		// Uses the same yRot 0.0484 and zRot -0.2685 as r208, whose xRot of 0.014 is this xRot of
		// -3.1276 plus 3.1416. r62 and r63 reuse -3.1276 and 0.0484 as well, but pair them with
		// zRot 2.8731.
		bone.addOrReplaceChild("inscribed_cuboid_r37", CubeListBuilder.create().texOffs(50, 29).addBox(-6.1732F, -0.4578F, 0.5464F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.75F, -8.325F, 0.325F, -3.1276F, 0.0484F, -0.2685F));

		// r38 to r42 share pivot (-8.6, -7.125, 5.325) and keep zRot between -3.13 and -3.05. They
		// fan out mainly through yRot, which ranges from -0.6993 to -0.2314. The shared pivot is
		// written out in each entry rather than inherited from a common parent, so moving this
		// group means editing all five offsets.
		bone.addOrReplaceChild("inscribed_cuboid_r38", CubeListBuilder.create().texOffs(48, 67).addBox(-2.358F, -0.4537F, -0.1159F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6F, -7.125F, 5.325F, -0.1056F, -0.4701F, -3.1255F));

		bone.addOrReplaceChild("inscribed_cuboid_r39", CubeListBuilder.create().texOffs(12, 72).addBox(-2.2793F, -0.454F, -0.01F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6F, -7.125F, 5.325F, -0.159F, -0.6993F, -3.0765F));

		bone.addOrReplaceChild("inscribed_cuboid_r40", CubeListBuilder.create().texOffs(64, 35).addBox(-2.4219F, -0.3907F, -0.4581F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6F, -7.125F, 5.325F, -0.0588F, -0.3137F, -3.0832F));

		// On the v 57 row, texture regions are packed side by side, each 5 by 1 by 2 box taking a
		// 14-pixel strip. r49 takes u 14 to 28, r44 takes 28 to 42, this box takes 42 to 56 and
		// r18 takes 56 to 70.
		bone.addOrReplaceChild("inscribed_cuboid_r41", CubeListBuilder.create().texOffs(42, 57).addBox(-2.3907F, -0.4166F, -1.7355F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6F, -7.125F, 5.325F, -0.0876F, -0.2314F, -3.1036F));

		bone.addOrReplaceChild("inscribed_cuboid_r42", CubeListBuilder.create().texOffs(64, 33).addBox(-2.3844F, -0.4337F, 0.0527F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6F, -7.125F, 5.325F, -0.1056F, -0.4701F, -3.0557F));

		bone.addOrReplaceChild("inscribed_cuboid_r43", CubeListBuilder.create().texOffs(60, 20).addBox(-1.0044F, -0.6639F, -1.2955F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.6F, -7.125F, 0.325F, -3.0755F, 0.078F, 0.0496F));

		bone.addOrReplaceChild("inscribed_cuboid_r44", CubeListBuilder.create().texOffs(28, 57).addBox(-0.8237F, -1.9391F, -2.5527F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-11.05F, -8.325F, 0.325F, -3.1028F, 0.0834F, 0.0312F));

		// r45 and r46 differ by 0.025 in pivot x and in yRot (0.2175 against 0.078), and share
		// pivot y and z. Their box corners differ only in x and z; both use y -0.7496.
		bone.addOrReplaceChild("inscribed_cuboid_r45", CubeListBuilder.create().texOffs(24, 72).addBox(-1.747F, -0.7496F, -0.8528F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.975F, -7.325F, 3.125F, -3.0919F, 0.2175F, 0.0559F));

		bone.addOrReplaceChild("inscribed_cuboid_r46", CubeListBuilder.create().texOffs(0, 72).addBox(-1.7585F, -0.7496F, -0.391F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.95F, -7.325F, 3.125F, -3.093F, 0.078F, 0.049F));

		bone.addOrReplaceChild("inscribed_cuboid_r47", CubeListBuilder.create().texOffs(60, 71).addBox(-11.5825F, -2.3395F, -2.3564F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3F, -8.425F, 0.225F, -3.0876F, 0.1125F, -2.9874F));

		bone.addOrReplaceChild("inscribed_cuboid_r48", CubeListBuilder.create().texOffs(48, 71).addBox(-11.7489F, -2.3395F, -1.4319F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.25F, -8.425F, 0.225F, -3.0862F, 0.2519F, -2.9796F));

		bone.addOrReplaceChild("inscribed_cuboid_r49", CubeListBuilder.create().texOffs(14, 57).addBox(-11.5981F, -2.3089F, -1.6781F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3F, -8.425F, -0.175F, -3.0927F, 0.1303F, -2.9853F));

		bone.addOrReplaceChild("inscribed_cuboid_r50", CubeListBuilder.create().texOffs(62, 3).addBox(-11.5703F, -2.2699F, -0.6293F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -3.0931F, 0.0432F, -2.9896F));

		// The first box's region from (64, 31) belongs to a column of 5 by 1 by 1 regions at u 64,
		// each 12 by 2 pixels. r53 takes v 29 to 31, this box takes 31 to 33, then r42, r40, r5
		// and r211 follow down to v 41.
		bone.addOrReplaceChild("inscribed_cuboid_r51", CubeListBuilder.create().texOffs(64, 31).addBox(7.374F, -2.6733F, 0.4693F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(60, 63).addBox(7.4004F, -2.6934F, 0.3007F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.1056F, -0.4701F, 0.2081F));

		// Along the v 54 row, r149 takes u 14 to 28, r122 takes 28 to 42, r62 takes 42 to 56 and
		// this box takes 56 to 70. Each region is 3 pixels tall.
		bone.addOrReplaceChild("inscribed_cuboid_r52", CubeListBuilder.create().texOffs(56, 54).addBox(7.0848F, -2.5548F, 0.9784F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.0752F, -0.2357F, 0.1763F));

		bone.addOrReplaceChild("inscribed_cuboid_r53", CubeListBuilder.create().texOffs(64, 29).addBox(7.2404F, -2.4767F, 1.5443F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.0588F, -0.3137F, 0.1805F));

		// r54, r61, r64 and r113 sit on nearby pivots around x 1.3 to 1.4, y -8.1 to -8.5 and z
		// 2.6 to 2.9, rather than near (-0.6, -8.425, 0.325). Their yRot ranges from -0.8067 here
		// to -1.3642 in r64.
		bone.addOrReplaceChild("inscribed_cuboid_r54", CubeListBuilder.create().texOffs(78, 43).addBox(-0.0932F, -0.0201F, -1.6164F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3F, -8.325F, 2.825F, 0.2207F, -0.8067F, -0.3233F));

		bone.addOrReplaceChild("inscribed_cuboid_r55", CubeListBuilder.create().texOffs(66, 43).addBox(2.5132F, 0.6803F, -0.22F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.0195F, -0.5812F, -0.3127F));

		bone.addOrReplaceChild("inscribed_cuboid_r56", CubeListBuilder.create().texOffs(66, 41).addBox(-6.7643F, 0.7335F, 1.1718F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.1039F, -0.0778F, 2.8511F));

		bone.addOrReplaceChild("inscribed_cuboid_r57", CubeListBuilder.create().texOffs(66, 27).addBox(-6.9261F, 0.8167F, 0.9384F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.0498F, -0.2081F, 2.8391F));

		bone.addOrReplaceChild("inscribed_cuboid_r58", CubeListBuilder.create().texOffs(0, 55).addBox(1.9946F, 0.6478F, 0.306F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 0.0013F, -0.1125F, -0.2776F));

		bone.addOrReplaceChild("inscribed_cuboid_r59", CubeListBuilder.create().texOffs(66, 25).addBox(-7.1218F, 0.8167F, 0.6224F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.0461F, -0.3471F, 2.8255F));

		bone.addOrReplaceChild("inscribed_cuboid_r60", CubeListBuilder.create().texOffs(78, 41).addBox(3.4304F, 0.8375F, -0.6676F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.125F, 0.325F, 0.085F, -0.7212F, -0.347F));

		bone.addOrReplaceChild("inscribed_cuboid_r61", CubeListBuilder.create().texOffs(28, 78).addBox(-1.3899F, -0.1641F, -0.7075F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4F, -8.125F, 2.925F, 0.8958F, -1.1193F, -0.9023F));

		bone.addOrReplaceChild("inscribed_cuboid_r62", CubeListBuilder.create().texOffs(42, 54).addBox(-6.657F, 0.6091F, 0.5549F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -3.1276F, 0.0484F, 2.8731F));

		// Has the same rotation as r62, but its pivot is at y -8.425 instead of -8.225. Its box
		// ends at local z 0.0549, which leaves a 0.5 unit gap before r62's box starts at z 0.5549
		// in that shared orientation.
		bone.addOrReplaceChild("inscribed_cuboid_r63", CubeListBuilder.create().texOffs(24, 66).addBox(-6.657F, 0.6091F, -0.9451F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -3.1276F, 0.0484F, 2.8731F));

		// r114, r116 and r120 use this exact local box, corner (-1.6314, -0.2458, -0.0497) and
		// size 4 by 1 by 1, each placed by its own pivot and rotation. The repeated numbers are
		// not linked, so resizing the box here changes only this copy.
		bone.addOrReplaceChild("inscribed_cuboid_r64", CubeListBuilder.create().texOffs(78, 27).addBox(-1.6314F, -0.2458F, -0.0497F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4F, -8.525F, 2.925F, 0.8743F, -1.3642F, -0.9528F));

		// yRot here is positive, 1.088 radians or about 62 degrees, and r66 uses 1.2423, about 71
		// degrees, on the same pivot. In both, xRot stays near 3.0 and zRot near -0.4.
		bone.addOrReplaceChild("inscribed_cuboid_r65", CubeListBuilder.create().texOffs(78, 25).addBox(2.4821F, -2.0295F, -2.2509F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 3.0123F, 1.088F, -0.4043F));

		bone.addOrReplaceChild("inscribed_cuboid_r66", CubeListBuilder.create().texOffs(78, 23).addBox(1.3656F, -1.954F, -2.1777F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 3.004F, 1.2423F, -0.4296F));

		bone.addOrReplaceChild("inscribed_cuboid_r67", CubeListBuilder.create().texOffs(30, 74).addBox(-1.4714F, -0.5067F, -0.6121F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.0F, -8.425F, 7.225F, -0.2932F, -1.1807F, 0.4132F));

		bone.addOrReplaceChild("inscribed_cuboid_r68", CubeListBuilder.create().texOffs(82, 56).addBox(7.5491F, -2.6115F, -7.3498F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.4041F, -1.2875F, 0.5305F));

		bone.addOrReplaceChild("inscribed_cuboid_r69", CubeListBuilder.create().texOffs(44, 75).addBox(5.6277F, -2.6076F, -6.4918F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.3819F, -1.2713F, 0.5073F));

		bone.addOrReplaceChild("inscribed_cuboid_r70", CubeListBuilder.create().texOffs(20, 74).addBox(5.5547F, -3.049F, -5.7359F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.279F, -1.29F, 0.4918F));

		bone.addOrReplaceChild("inscribed_cuboid_r71", CubeListBuilder.create().texOffs(18, 78).addBox(-2.2648F, -0.922F, -0.9466F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.4F, -8.425F, 7.225F, -0.4753F, -1.4214F, 0.457F));

		bone.addOrReplaceChild("inscribed_cuboid_r72", CubeListBuilder.create().texOffs(74, 8).addBox(-3.503F, -0.3303F, -0.605F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.6F, -9.025F, 8.325F, -0.399F, -1.303F, 0.3123F));

		bone.addOrReplaceChild("inscribed_cuboid_r73", CubeListBuilder.create().texOffs(8, 78).addBox(-1.4473F, -0.9075F, 1.3308F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7F, -8.425F, 5.525F, -0.3195F, -1.3053F, 0.4612F));

		// The second box's region at (80, 74) continues the 10-pixel-wide column at u 80. In that
		// column r20, r12, r92, r88, r81 and r76 take v 62 to 74 in 2-pixel steps. The first box,
		// at (74, 6), belongs to another column at u 74 that runs from r131 at v 0 to r75 ending
		// at v 16.
		bone.addOrReplaceChild("inscribed_cuboid_r74", CubeListBuilder.create().texOffs(74, 6).addBox(5.1055F, -1.6627F, -4.6858F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(80, 74).addBox(5.0931F, -1.6268F, -3.933F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.4798F, -1.4363F, 0.5302F));

		bone.addOrReplaceChild("inscribed_cuboid_r75", CubeListBuilder.create().texOffs(74, 14).addBox(4.8537F, -1.5974F, -3.7984F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.8962F, -1.4915F, 0.9487F));

		bone.addOrReplaceChild("inscribed_cuboid_r76", CubeListBuilder.create().texOffs(80, 72).addBox(5.0545F, -0.8361F, -2.694F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.223F, -1.4512F, 0.1306F));

		bone.addOrReplaceChild("inscribed_cuboid_r77", CubeListBuilder.create().texOffs(74, 77).addBox(-2.1907F, -0.9407F, -0.4637F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9F, -8.425F, 7.325F, -0.0954F, -1.399F, 0.1047F));

		bone.addOrReplaceChild("inscribed_cuboid_r78", CubeListBuilder.create().texOffs(64, 77).addBox(-1.8983F, -0.1137F, -0.5434F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3644F, -9.2388F, 7.1295F, -0.5151F, -1.4391F, 0.4245F));

		bone.addOrReplaceChild("inscribed_cuboid_r79", CubeListBuilder.create().texOffs(0, 74).addBox(5.0256F, -0.57F, -0.4485F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.3861F, -1.4913F, 0.1486F));

		bone.addOrReplaceChild("inscribed_cuboid_r80", CubeListBuilder.create().texOffs(60, 17).addBox(4.9688F, -0.6359F, 0.3852F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, -8.575F, 0.325F, -0.6427F, -1.4937F, 0.4404F));

		bone.addOrReplaceChild("inscribed_cuboid_r81", CubeListBuilder.create().texOffs(80, 70).addBox(4.9675F, -0.4682F, 0.3953F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.375F, -2.6099F, -1.5048F, 2.4366F));

		bone.addOrReplaceChild("inscribed_cuboid_r82", CubeListBuilder.create().texOffs(66, 23).addBox(2.1157F, 0.7179F, 1.1773F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.0707F, -0.1917F, -0.2838F));

		bone.addOrReplaceChild("inscribed_cuboid_r83", CubeListBuilder.create().texOffs(72, 21).addBox(-6.3254F, -0.3686F, 1.2482F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.75F, -8.325F, 0.325F, -3.1053F, -0.0784F, -0.273F));

		bone.addOrReplaceChild("inscribed_cuboid_r84", CubeListBuilder.create().texOffs(74, 12).addBox(-8.131F, 0.9972F, -2.2123F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.225F, -2.5201F, -1.16F, 2.4552F));

		bone.addOrReplaceChild("inscribed_cuboid_r85", CubeListBuilder.create().texOffs(54, 77).addBox(-8.4509F, 1.0204F, -1.5234F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, -2.7008F, -1.0121F, 2.6461F));

		bone.addOrReplaceChild("inscribed_cuboid_r86", CubeListBuilder.create().texOffs(74, 4).addBox(-0.9196F, -0.7252F, -0.9212F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8F, -8.225F, -5.675F, -2.497F, -1.2662F, 2.4869F));

		bone.addOrReplaceChild("inscribed_cuboid_r87", CubeListBuilder.create().texOffs(54, 73).addBox(-10.722F, -0.0345F, 0.372F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -2.6238F, -1.5046F, 2.5765F));

		bone.addOrReplaceChild("inscribed_cuboid_r88", CubeListBuilder.create().texOffs(80, 68).addBox(-10.7586F, -0.4122F, 0.1998F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.1705F, -1.5489F, -0.1055F));

		bone.addOrReplaceChild("inscribed_cuboid_r89", CubeListBuilder.create().texOffs(44, 77).addBox(-10.8088F, -0.3289F, 0.3348F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.0245F, -1.4966F, -0.1642F));

		bone.addOrReplaceChild("inscribed_cuboid_r90", CubeListBuilder.create().texOffs(82, 51).addBox(-10.8869F, -0.3407F, -0.3913F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.0615F, -1.3571F, -0.1975F));

		bone.addOrReplaceChild("inscribed_cuboid_r91", CubeListBuilder.create().texOffs(0, 82).addBox(-10.9588F, -0.372F, -0.449F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.241F, -1.2226F, -0.2703F));

		// Shares its pivot, yRot -1.3571 and zRot -0.1975 with r90, and differs from it by 0.1047
		// in xRot. Its box corner is 0.7295 units further along local z (0.3382 against -0.3913),
		// and x and y differ by under 0.02.
		bone.addOrReplaceChild("inscribed_cuboid_r92", CubeListBuilder.create().texOffs(80, 66).addBox(-10.89F, -0.3526F, 0.3382F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -0.1662F, -1.3571F, -0.1975F));

		bone.addOrReplaceChild("inscribed_cuboid_r93", CubeListBuilder.create().texOffs(78, 81).addBox(-10.9617F, -0.0904F, -0.0131F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 0.2002F, -1.2258F, -0.2198F));

		bone.addOrReplaceChild("inscribed_cuboid_r94", CubeListBuilder.create().texOffs(74, 10).addBox(5.0985F, -0.5345F, -0.8847F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, -8.725F, 0.325F, -0.7506F, -1.465F, 0.3074F));

		bone.addOrReplaceChild("inscribed_cuboid_r95", CubeListBuilder.create().texOffs(68, 81).addBox(-2.0613F, -0.3874F, -0.5189F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5F, -7.425F, -7.675F, 0.0559F, -1.2229F, -0.2705F));

		// Flat plane: only the upward face is generated
		bone.addOrReplaceChild("inscribed_cuboid_r96", CubeListBuilder.create().texOffs(76, 60).addBox(-11.1373F, -0.1779F, -3.4473F, 3.0F, 0.0F, 2.0F, Set.of(Direction.UP)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -3.1099F, -1.1626F, -0.171F));

		bone.addOrReplaceChild("inscribed_cuboid_r97", CubeListBuilder.create().texOffs(12, 66).addBox(-2.1209F, -0.5067F, -0.702F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.8F, -7.325F, -6.975F, 3.0912F, -0.8686F, 0.1941F));

		bone.addOrReplaceChild("inscribed_cuboid_r98", CubeListBuilder.create().texOffs(62, 0).addBox(0.2916F, -1.7382F, 0.5189F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.5F, -8.725F, -9.375F, 2.6402F, -1.4846F, 0.6043F));

		// A 2 by 1 by 4 box takes 2 × (4 + 2) = 12 by 4 + 1 = 5 pixels, so (54, 41) covers u 54 to
		// 66 and v 41 to 46.
		bone.addOrReplaceChild("inscribed_cuboid_r99", CubeListBuilder.create().texOffs(54, 41).addBox(-0.234F, -0.9939F, -1.4181F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.6F, -7.625F, -6.275F, 3.1346F, 0.4713F, -0.0602F));

		bone.addOrReplaceChild("inscribed_cuboid_r100", CubeListBuilder.create().texOffs(0, 64).addBox(-2.6991F, -0.7172F, -0.6672F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0F, -7.425F, -6.775F, 3.0741F, -1.0369F, 0.1687F));

		// r101, r102 and r103 share pivot (-6.6, -7.325, 5.725) and keep zRot near -3.0, with yRot
		// between -1.00 and -0.87. r105 sits 0.3 units away in x on a pivot of its own.
		bone.addOrReplaceChild("inscribed_cuboid_r101", CubeListBuilder.create().texOffs(76, 47).addBox(-0.3854F, -0.5403F, -1.5176F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.6F, -7.325F, 5.725F, -0.1435F, -0.8701F, -3.0279F));

		bone.addOrReplaceChild("inscribed_cuboid_r102", CubeListBuilder.create().texOffs(76, 45).addBox(-0.5297F, -0.5483F, -1.288F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.6F, -7.325F, 5.725F, -0.1714F, -0.9994F, -2.9934F));

		bone.addOrReplaceChild("inscribed_cuboid_r103", CubeListBuilder.create().texOffs(76, 39).addBox(-0.5626F, -0.6203F, -0.6655F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.6F, -7.325F, 5.725F, -0.1456F, -0.9962F, -2.9617F));

		// The box corner (6.0496, 3.7133, -2.4253) lies about 7.5 units from the pivot, since
		// √(36.6 + 13.8 + 5.9) ≈ 7.5. At that distance, a 0.01 radian change in any angle moves
		// the corner by about 0.075 units.
		bone.addOrReplaceChild("inscribed_cuboid_r104", CubeListBuilder.create().texOffs(72, 50).addBox(6.0496F, 3.7133F, -2.4253F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3F, -8.725F, 0.325F, -2.0094F, -1.2867F, -2.7492F));

		bone.addOrReplaceChild("inscribed_cuboid_r105", CubeListBuilder.create().texOffs(76, 37).addBox(-0.6221F, -0.4361F, -0.5442F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.3F, -7.225F, 5.625F, -0.2865F, -1.1503F, -2.9751F));

		bone.addOrReplaceChild("inscribed_cuboid_r106", CubeListBuilder.create().texOffs(44, 73).addBox(4.9371F, -0.4888F, 1.163F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, -2.9231F, -1.5108F, 2.6978F));

		bone.addOrReplaceChild("inscribed_cuboid_r107", CubeListBuilder.create().texOffs(76, 35).addBox(4.8757F, -0.1197F, 1.8024F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.725F, 0.325F, 3.023F, -1.516F, 3.0007F));

		bone.addOrReplaceChild("inscribed_cuboid_r108", CubeListBuilder.create().texOffs(76, 33).addBox(4.8674F, 0.6993F, 2.1258F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 2.5797F, -1.4907F, -2.5759F));

		bone.addOrReplaceChild("inscribed_cuboid_r109", CubeListBuilder.create().texOffs(0, 61).addBox(-1.415F, 0.4166F, -0.9745F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7F, -8.425F, 6.525F, 0.5134F, -1.4484F, -0.5068F));

		bone.addOrReplaceChild("inscribed_cuboid_r110", CubeListBuilder.create().texOffs(52, 60).addBox(4.4491F, 0.4571F, 4.1122F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.525F, 1.073F, -1.4872F, -1.1725F));

		bone.addOrReplaceChild("inscribed_cuboid_r111", CubeListBuilder.create().texOffs(82, 49).addBox(-2.1807F, -0.3294F, -0.5406F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.1F, -7.675F, 7.425F, 1.3055F, -1.4671F, -1.3103F));

		bone.addOrReplaceChild("inscribed_cuboid_r112", CubeListBuilder.create().texOffs(0, 66).addBox(7.2799F, -2.602F, -2.0723F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.1445F, -0.7019F, 0.2345F));

		bone.addOrReplaceChild("inscribed_cuboid_r113", CubeListBuilder.create().texOffs(24, 63).addBox(-1.1207F, -0.2352F, -2.2985F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4F, -8.125F, 2.625F, 1.0595F, -1.2691F, -1.1386F));

		bone.addOrReplaceChild("inscribed_cuboid_r114", CubeListBuilder.create().texOffs(76, 31).addBox(-1.6314F, -0.2458F, -0.0497F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6F, -8.125F, 3.025F, 1.0298F, -1.2499F, -1.4615F));

		bone.addOrReplaceChild("inscribed_cuboid_r115", CubeListBuilder.create().texOffs(12, 63).addBox(-1.6314F, -0.2457F, -1.0497F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3F, -8.325F, 3.225F, 0.4328F, -1.505F, -0.619F));

		// yRot -1.5691 is within 0.002 of -π/2. With rotations applied in z, y, x order, the x and
		// z turns here act about nearly the same axis. xRot -1.6377 and zRot 1.4431 therefore
		// largely cancel, leaving a net turn of about -0.195 radians, roughly -11 degrees.
		// Changing either one alone shifts that net angle one-for-one.
		bone.addOrReplaceChild("inscribed_cuboid_r116", CubeListBuilder.create().texOffs(74, 2).addBox(-1.6314F, -0.2458F, -0.0497F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3F, -8.225F, 3.225F, -1.6377F, -1.5691F, 1.4431F));

		// A 6 by 1 by 3 box takes 2 × (3 + 6) = 18 by 3 + 1 = 4 pixels, so (32, 33) covers u 32 to
		// 50 and v 33 to 37. r126's same-sized region from (32, 29) ends exactly where this one
		// starts, and above them r136 and r140 fill v 25 to 29.
		bone.addOrReplaceChild("inscribed_cuboid_r117", CubeListBuilder.create().texOffs(32, 33).addBox(-0.3672F, -1.3899F, -1.6912F, 6.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.325F, -0.0635F, -0.8869F, 3.0237F));

		bone.addOrReplaceChild("inscribed_cuboid_r118", CubeListBuilder.create().texOffs(76, 29).addBox(2.3726F, -0.6899F, -1.9535F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.325F, 0.1936F, -1.1474F, 2.752F));

		// Shares yRot -0.1125 and zRot 2.8639 with r18, and its xRot of 0.0013 is r18's -3.1403
		// plus 3.1416. Its 5 by 1 by 3 box needs 16 by 4 pixels, so (44, 9) covers u 44 to 60,
		// right beside r6's region starting at (60, 9).
		bone.addOrReplaceChild("inscribed_cuboid_r119", CubeListBuilder.create().texOffs(44, 9).addBox(1.523F, -0.4232F, 0.3607F, 5.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.325F, 0.025F, 0.0013F, -0.1125F, 2.8639F));

		bone.addOrReplaceChild("inscribed_cuboid_r120", CubeListBuilder.create().texOffs(18, 76).addBox(-1.6314F, -0.2458F, -0.0497F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, -8.025F, 3.025F, 1.5858F, -1.5551F, -1.8503F));

		bone.addOrReplaceChild("inscribed_cuboid_r121", CubeListBuilder.create().texOffs(40, 60).addBox(-1.6314F, -0.2458F, -1.0497F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, -7.325F, 2.825F, 2.9973F, -0.9543F, -3.0493F));

		bone.addOrReplaceChild("inscribed_cuboid_r122", CubeListBuilder.create().texOffs(28, 54).addBox(-3.8003F, -0.9451F, -1.2722F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.5F, -7.525F, 4.425F, 0.0282F, -0.6348F, 2.8842F));

		bone.addOrReplaceChild("inscribed_cuboid_r123", CubeListBuilder.create().texOffs(60, 65).addBox(-4.4246F, -0.4215F, -0.2978F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6946F, -7.7393F, -2.7869F, -2.9221F, -0.1125F, -0.2776F));

		// Uses the same local box as r123, but its pivot is 0.1 higher in y and 0.5 lower in z,
		// and its yRot and zRot are slightly larger in magnitude. The two boxes therefore sit
		// close together without coinciding.
		bone.addOrReplaceChild("inscribed_cuboid_r124", CubeListBuilder.create().texOffs(72, 19).addBox(-4.4246F, -0.4215F, -0.2978F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6946F, -7.6393F, -3.2869F, -2.9165F, -0.2487F, -0.3089F));

		// A 2 by 1 by 2 box needs 2 × (2 + 2) = 8 by 2 + 1 = 3 pixels, so (82, 53) covers u 82 to
		// 90 and v 53 to 56.
		bone.addOrReplaceChild("inscribed_cuboid_r125", CubeListBuilder.create().texOffs(82, 53).addBox(-0.4246F, -1.4215F, -1.2978F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7911F, -7.9152F, -5.6921F, 3.1216F, -0.7975F, -0.2167F));

		bone.addOrReplaceChild("inscribed_cuboid_r126", CubeListBuilder.create().texOffs(32, 29).addBox(-2.4246F, -1.4215F, -1.2978F, 6.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8911F, -8.4152F, -3.9921F, 3.1162F, -0.9895F, -0.2098F));

		bone.addOrReplaceChild("inscribed_cuboid_r127", CubeListBuilder.create().texOffs(48, 65).addBox(-2.4246F, -1.4215F, -0.2978F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1911F, -8.6152F, -5.2921F, 2.62F, -1.4036F, 0.2946F));

		// Has the same box and rotation as r127, and its pivot is moved by (1, -0.2, 0) model
		// units, about (0.0625, -0.0125, 0) blocks. The result is a copy of r127 shifted without
		// being turned.
		bone.addOrReplaceChild("inscribed_cuboid_r128", CubeListBuilder.create().texOffs(36, 65).addBox(-2.4246F, -1.4215F, -0.2978F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1911F, -8.8152F, -5.2921F, 2.62F, -1.4036F, 0.2946F));

		bone.addOrReplaceChild("inscribed_cuboid_r129", CubeListBuilder.create().texOffs(64, 60).addBox(-2.4246F, -1.4215F, -0.2978F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6911F, -8.8152F, -5.2921F, 1.0825F, -1.4411F, 1.6045F));

		bone.addOrReplaceChild("inscribed_cuboid_r130", CubeListBuilder.create().texOffs(28, 60).addBox(-2.4246F, -1.4215F, -0.2978F, 5.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4911F, -7.7152F, -4.0921F, -1.122F, -1.4625F, 2.5539F));

		bone.addOrReplaceChild("inscribed_cuboid_r131", CubeListBuilder.create().texOffs(74, 0).addBox(-1.8716F, -0.4375F, -0.5506F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -8.125F, -4.675F, -2.5557F, -1.2077F, 2.4493F));

		bone.addOrReplaceChild("inscribed_cuboid_r132", CubeListBuilder.create().texOffs(58, 81).addBox(-1.6211F, -4.0549F, -3.0637F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -4.625F, -6.275F, -2.2688F, -1.2633F, 2.1847F));

		// A 10 by 2 by 1 box needs 2 × (1 + 10) = 22 by 1 + 2 = 3 pixels, so (0, 12) covers u 0 to
		// 22 and v 12 to 15. r142's 11 by 1 by 1 region from (0, 10) ends exactly at v 12.
		bone.addOrReplaceChild("inscribed_cuboid_r133", CubeListBuilder.create().texOffs(0, 12).addBox(-5.2361F, -1.2102F, -0.3229F, 10.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.5921F, 3.0314F, -0.2798F, -1.6397F));

		// This is the tallest box, spanning local y from -7.4215 to 1.5785. Its texture region
		// from (20, 25) is 12 by 11 pixels, u 20 to 32 and v 25 to 36. xRot and zRot are ±1.5708,
		// a quarter turn each, and yRot -1.1519 is about -66 degrees.
		bone.addOrReplaceChild("inscribed_cuboid_r134", CubeListBuilder.create().texOffs(20, 25).addBox(-2.4246F, -7.4215F, -1.2978F, 4.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4911F, -9.1152F, 2.7079F, 1.5708F, -1.1519F, -1.5708F));

		// Six parts use exactly this pivot, (-0.7911, -12.7152, -3.6921), or about -0.795 block in
		// y: r135, r139, r140, r156, r157 and r158. They differ only in box and rotation. r133 and
		// r159 sit close by on slightly different pivots.
		bone.addOrReplaceChild("inscribed_cuboid_r135", CubeListBuilder.create().texOffs(22, 20).addBox(-5.2442F, -2.002F, 0.2603F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.6921F, -2.6931F, -0.299F, -1.6974F));

		bone.addOrReplaceChild("inscribed_cuboid_r136", CubeListBuilder.create().texOffs(32, 27).addBox(-2.4246F, -0.4215F, -0.2978F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6089F, -11.0152F, -1.8921F, -1.8159F, -0.0884F, -1.8787F));

		// Regions starting at u 22 are stacked: r148 takes v 12 to 14, r141 takes 14 to 16, r139
		// takes 16 to 18, this box takes 18 to 20 and r135 takes 20 to 22. r170's 8 by 1 by 2
		// region then fills v 22 to 25.
		bone.addOrReplaceChild("inscribed_cuboid_r137", CubeListBuilder.create().texOffs(22, 18).addBox(-2.4246F, -0.4215F, -0.2978F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.1089F, -10.4152F, -3.8921F, -2.2281F, -0.422F, -1.7311F));

		bone.addOrReplaceChild("inscribed_cuboid_r138", CubeListBuilder.create().texOffs(0, 50).addBox(-2.4246F, -0.4215F, -0.2978F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5089F, -10.6152F, -2.9921F, -2.5426F, -0.3485F, -1.7927F));

		bone.addOrReplaceChild("inscribed_cuboid_r139", CubeListBuilder.create().texOffs(22, 16).addBox(-4.9493F, -1.7195F, -0.1225F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.6921F, -2.7579F, -0.3084F, -1.5831F));

		bone.addOrReplaceChild("inscribed_cuboid_r140", CubeListBuilder.create().texOffs(32, 25).addBox(-4.403F, 1.3282F, 0.3483F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.6921F, -0.34F, -0.3295F, -1.6565F));

		bone.addOrReplaceChild("inscribed_cuboid_r141", CubeListBuilder.create().texOffs(22, 14).addBox(-2.7729F, 1.246F, 0.7494F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1911F, -8.7152F, 0.9079F, 0.5985F, 0.3213F, -1.5268F));

		bone.addOrReplaceChild("inscribed_cuboid_r142", CubeListBuilder.create().texOffs(0, 10).addBox(-4.9018F, -1.174F, 0.9638F, 11.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1911F, -10.7152F, 1.9079F, 1.0293F, 0.2369F, -1.3324F));

		bone.addOrReplaceChild("inscribed_cuboid_r143", CubeListBuilder.create().texOffs(0, 6).addBox(-6.0581F, -2.2547F, 0.0308F, 12.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8911F, -11.7152F, 2.2079F, 0.8925F, 0.2095F, -1.2324F));

		bone.addOrReplaceChild("inscribed_cuboid_r144", CubeListBuilder.create().texOffs(0, 2).addBox(-4.1667F, -0.5267F, -0.9683F, 10.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4911F, -11.3152F, 1.6079F, 0.592F, 0.4149F, -1.5091F));

		bone.addOrReplaceChild("inscribed_cuboid_r145", CubeListBuilder.create().texOffs(0, 32).addBox(-2.2345F, 0.8934F, -1.5295F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1911F, -8.7152F, 0.9079F, 2.1624F, 0.2072F, -1.3743F));

		bone.addOrReplaceChild("inscribed_cuboid_r146", CubeListBuilder.create().texOffs(0, 37).addBox(-2.4246F, -1.4215F, -0.2978F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4911F, -10.0152F, 1.9079F, -3.1304F, 0.3487F, -1.6211F));

		// Regions starting at u 0 are packed end to end down the sheet. This 12 by 1 by 1 box
		// takes 26 by 2 pixels at v 0 to 2, r144 takes 2 to 6, r143 takes 6 to 8, r171 takes 8 to
		// 10, r142 takes 10 to 12 and r133 takes 12 to 15. The column continues through later
		// entries down to r91, which ends at v 84. Enlarging any of these boxes makes its region
		// run into the next one.
		bone.addOrReplaceChild("inscribed_cuboid_r147", CubeListBuilder.create().texOffs(0, 0).addBox(-6.0581F, -2.2547F, 0.0308F, 12.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9911F, -11.4152F, 2.3079F, 0.9504F, 0.0681F, -1.129F));

		bone.addOrReplaceChild("inscribed_cuboid_r148", CubeListBuilder.create().texOffs(22, 12).addBox(-5.0581F, -2.2547F, 0.0308F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4911F, -11.1152F, 1.1079F, 0.2922F, 0.026F, -1.272F));

		// xRot -1.5708 is a quarter turn with no yRot, so the box's local y ends up along negative
		// z and its local z along positive y. zRot 1.2654, about 72.5 degrees, then turns it about
		// z. r164 uses the same xRot and yRot with zRot 1.9635.
		bone.addOrReplaceChild("inscribed_cuboid_r149", CubeListBuilder.create().texOffs(14, 54).addBox(-2.4246F, -1.4215F, -0.2978F, 6.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5589F, -12.2152F, -0.7921F, -1.5708F, 0.0F, 1.2654F));

		bone.addOrReplaceChild("inscribed_cuboid_r150", CubeListBuilder.create().texOffs(0, 30).addBox(-4.0581F, -2.2547F, 0.0308F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9911F, -10.6152F, 0.7079F, 0.2895F, 0.0495F, -1.3334F));

		bone.addOrReplaceChild("inscribed_cuboid_r151", CubeListBuilder.create().texOffs(0, 28).addBox(-3.0581F, -2.2547F, 0.0308F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7911F, -9.9152F, -1.5921F, -0.2823F, 0.0067F, -1.325F));

		bone.addOrReplaceChild("inscribed_cuboid_r152", CubeListBuilder.create().texOffs(26, 5).addBox(-4.0581F, -2.2547F, 0.0308F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4911F, -10.6152F, -2.7921F, -0.9456F, -0.0061F, -1.3084F));

		bone.addOrReplaceChild("inscribed_cuboid_r153", CubeListBuilder.create().texOffs(26, 0).addBox(-3.3306F, -1.2526F, -0.7512F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1911F, -10.3152F, -2.8921F, -1.0297F, -0.2138F, -1.4143F));

		bone.addOrReplaceChild("inscribed_cuboid_r154", CubeListBuilder.create().texOffs(0, 26).addBox(-3.0581F, -2.2547F, 0.0308F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2911F, -10.2152F, -3.8921F, -0.9133F, -0.1561F, -1.4162F));

		bone.addOrReplaceChild("inscribed_cuboid_r155", CubeListBuilder.create().texOffs(24, 10).addBox(-3.0581F, -2.2547F, 0.0308F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8911F, -10.2152F, -3.4921F, -1.606F, -0.1049F, -1.3497F));

		bone.addOrReplaceChild("inscribed_cuboid_r156", CubeListBuilder.create().texOffs(0, 21).addBox(-5.8878F, -3.0675F, -1.3227F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.6921F, -0.8141F, -0.2169F, -1.5492F));

		bone.addOrReplaceChild("inscribed_cuboid_r157", CubeListBuilder.create().texOffs(0, 19).addBox(-5.4468F, -1.5688F, -1.3643F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.6921F, -0.7674F, -0.2684F, -1.5271F));

		bone.addOrReplaceChild("inscribed_cuboid_r158", CubeListBuilder.create().texOffs(0, 17).addBox(-5.0535F, -1.3078F, -0.5864F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -12.7152F, -3.6921F, -0.3628F, -0.3084F, -1.5831F));

		bone.addOrReplaceChild("inscribed_cuboid_r159", CubeListBuilder.create().texOffs(0, 15).addBox(-5.1172F, -2.4603F, -1.0958F, 10.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9911F, -12.7152F, -3.9921F, -0.8143F, -0.3166F, -1.5231F));

		// This 6 by 1 by 1 region, v 15 to 17 at u 60, fits between r1's region, which ends at v
		// 15, and r80's, which starts at v 17. Below r80, r43's region at (60, 20) continues the
		// column.
		bone.addOrReplaceChild("inscribed_cuboid_r160", CubeListBuilder.create().texOffs(60, 15).addBox(-3.0581F, -2.2547F, 0.0308F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5411F, -10.2152F, -4.3921F, -0.8343F, -0.3726F, -1.4823F));

		// Shares pivot x and y with r136 and is 0.5 units further toward negative z. Its box is 7
		// units wide where r136's is 9.
		bone.addOrReplaceChild("inscribed_cuboid_r161", CubeListBuilder.create().texOffs(48, 49).addBox(-2.4246F, -0.4215F, -0.2978F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6089F, -11.0152F, -2.3921F, -2.3544F, -0.113F, -1.9036F));

		bone.addOrReplaceChild("inscribed_cuboid_r162", CubeListBuilder.create().texOffs(24, 8).addBox(-5.0581F, -2.2547F, 0.0308F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5089F, -12.6152F, 0.0079F, 2.7861F, -0.0543F, -1.954F));

		bone.addOrReplaceChild("inscribed_cuboid_r163", CubeListBuilder.create().texOffs(44, 7).addBox(-6.0581F, -2.2547F, 0.0308F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0911F, -13.2152F, -0.0921F, -2.9971F, -0.0101F, -1.8701F));

		bone.addOrReplaceChild("inscribed_cuboid_r164", CubeListBuilder.create().texOffs(0, 34).addBox(-1.4246F, -1.4215F, 0.7022F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0911F, -12.1152F, -0.7921F, -1.5708F, 0.0F, 1.9635F));

		bone.addOrReplaceChild("inscribed_cuboid_r165", CubeListBuilder.create().texOffs(24, 2).addBox(-4.1667F, 0.4733F, -0.9683F, 8.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2089F, -12.7152F, 2.2079F, -0.8386F, 0.4623F, -1.59F));

		bone.addOrReplaceChild("inscribed_cuboid_r166", CubeListBuilder.create().texOffs(44, 2).addBox(-6.0581F, -2.2547F, 0.0308F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5911F, -13.2152F, 0.2079F, -2.7209F, -0.0077F, -1.92F));

		bone.addOrReplaceChild("inscribed_cuboid_r167", CubeListBuilder.create().texOffs(0, 44).addBox(-6.0581F, -2.2547F, 0.0308F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3911F, -12.8152F, 0.2079F, -2.5604F, 0.1018F, -1.8482F));

		bone.addOrReplaceChild("inscribed_cuboid_r168", CubeListBuilder.create().texOffs(0, 23).addBox(-5.1667F, 0.4733F, -0.9683F, 8.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1911F, -12.7152F, 1.8079F, -0.9483F, 0.3667F, -1.7246F));

		bone.addOrReplaceChild("inscribed_cuboid_r169", CubeListBuilder.create().texOffs(32, 49).addBox(-6.0581F, -2.2547F, 0.0308F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6911F, -13.4152F, -0.1921F, -2.5366F, 0.283F, -1.7242F));

		// The box corner (-4.1667, 0.4733, -0.9683) with size 8 by 1 by 2 matches r165. r168 moves
		// the corner 1 unit toward negative x, and r144 shares the same corner x and z with a
		// larger 10 by 2 by 2 box.
		bone.addOrReplaceChild("inscribed_cuboid_r170", CubeListBuilder.create().texOffs(22, 22).addBox(-4.1667F, 0.4733F, -0.9683F, 8.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2911F, -12.3152F, 1.9079F, -0.7591F, 0.4846F, -1.5812F));

		bone.addOrReplaceChild("inscribed_cuboid_r171", CubeListBuilder.create().texOffs(0, 8).addBox(-4.0581F, -2.2547F, 0.0308F, 11.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3911F, -9.9152F, -0.5421F, -0.0554F, 0.0067F, -1.325F));

		// r172 to r190, together with r193 and r197, are bars 6 to 8 units long. Their pivots lie
		// between y -14.4152 and -18.4152, about -0.90 to -1.15 block, and their yRot lies between
		// -0.79 and -1.05. Many of them share the corner (-0.9311 or -1.9311, -1.4802, -0.7942),
		// so they differ mainly through pivot, xRot and zRot.
		bone.addOrReplaceChild("inscribed_cuboid_r172", CubeListBuilder.create().texOffs(16, 49).addBox(-1.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7911F, -18.0152F, -0.3921F, -1.6322F, -1.0493F, -1.1912F));

		bone.addOrReplaceChild("inscribed_cuboid_r173", CubeListBuilder.create().texOffs(36, 43).addBox(-1.872F, 0.2145F, -0.5418F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6911F, -18.0152F, -0.8421F, -0.2476F, -0.9956F, -1.4077F));

		bone.addOrReplaceChild("inscribed_cuboid_r174", CubeListBuilder.create().texOffs(18, 43).addBox(-2.1779F, -0.5221F, -0.761F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3911F, -17.9152F, -0.6921F, -1.1975F, -0.9285F, -1.3158F));

		bone.addOrReplaceChild("inscribed_cuboid_r175", CubeListBuilder.create().texOffs(48, 47).addBox(-1.2154F, 1.6298F, -0.7224F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7911F, -16.3152F, -0.7921F, 0.3579F, -0.923F, -2.2904F));

		bone.addOrReplaceChild("inscribed_cuboid_r176", CubeListBuilder.create().texOffs(0, 48).addBox(-0.484F, 0.2328F, 0.3233F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2089F, -16.6152F, -0.7921F, -2.0103F, -0.9275F, -1.7471F));

		bone.addOrReplaceChild("inscribed_cuboid_r177", CubeListBuilder.create().texOffs(32, 47).addBox(-2.7388F, -2.0995F, 1.5001F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0911F, -18.4152F, -0.0921F, -1.3977F, -0.9835F, -1.9361F));

		bone.addOrReplaceChild("inscribed_cuboid_r178", CubeListBuilder.create().texOffs(52, 27).addBox(-0.939F, -0.3198F, -0.3478F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7089F, -17.3152F, 0.0079F, -1.5073F, -0.9343F, -1.8299F));

		bone.addOrReplaceChild("inscribed_cuboid_r179", CubeListBuilder.create().texOffs(42, 22).addBox(-1.5957F, 1.1646F, 0.4028F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5089F, -17.3152F, -0.7421F, -3.058F, -1.0067F, -1.7066F));

		bone.addOrReplaceChild("inscribed_cuboid_r180", CubeListBuilder.create().texOffs(0, 42).addBox(-1.9311F, -1.4802F, -0.7942F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5911F, -17.5152F, -0.6921F, -2.2643F, -0.875F, -1.2078F));

		// Shares yRot -0.875, zRot -1.2078 and box length 8 with r180. Its xRot is 0.192 radians
		// (about 11 degrees) less negative, its pivot is 0.1 further in x and 0.9 further in y,
		// and its box corner starts 1 unit further along local x.
		bone.addOrReplaceChild("inscribed_cuboid_r181", CubeListBuilder.create().texOffs(36, 41).addBox(-0.9311F, -1.4802F, -0.7942F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4911F, -16.6152F, -0.6921F, -2.4563F, -0.875F, -1.2078F));

		bone.addOrReplaceChild("inscribed_cuboid_r182", CubeListBuilder.create().texOffs(16, 47).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4089F, -15.8152F, 0.0079F, 2.8115F, -0.9837F, -1.9855F));

		bone.addOrReplaceChild("inscribed_cuboid_r183", CubeListBuilder.create().texOffs(46, 4).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0911F, -14.9152F, 0.2079F, 2.494F, -0.8706F, -1.6557F));

		bone.addOrReplaceChild("inscribed_cuboid_r184", CubeListBuilder.create().texOffs(46, 0).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5911F, -14.8152F, 0.6079F, 2.6318F, -0.7875F, -1.3702F));

		bone.addOrReplaceChild("inscribed_cuboid_r185", CubeListBuilder.create().texOffs(0, 46).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4911F, -14.8152F, 0.8079F, 2.9179F, -0.7875F, -1.7714F));

		bone.addOrReplaceChild("inscribed_cuboid_r186", CubeListBuilder.create().texOffs(34, 45).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2089F, -14.8152F, 0.2079F, 2.351F, -0.862F, -1.8057F));

		bone.addOrReplaceChild("inscribed_cuboid_r187", CubeListBuilder.create().texOffs(18, 41).addBox(-1.9311F, -1.4802F, -0.7942F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7089F, -15.3152F, 0.2079F, 2.3383F, -0.9486F, -1.945F));

		bone.addOrReplaceChild("inscribed_cuboid_r188", CubeListBuilder.create().texOffs(18, 45).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3911F, -15.3152F, 0.2079F, 0.8295F, -0.9143F, -1.1303F));

		// Shares yRot -0.9143 and zRot -1.1303 with r188. Its xRot is 0.0523 smaller, about 3
		// degrees, and its pivot is moved by 0.2 in x and 0.7 in y.
		bone.addOrReplaceChild("inscribed_cuboid_r189", CubeListBuilder.create().texOffs(44, 20).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1911F, -14.6152F, 0.2079F, 0.7772F, -0.9143F, -1.1303F));

		bone.addOrReplaceChild("inscribed_cuboid_r190", CubeListBuilder.create().texOffs(44, 18).addBox(-0.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9911F, -14.4152F, 1.1079F, 2.5986F, -0.8201F, -1.6891F));

		bone.addOrReplaceChild("inscribed_cuboid_r191", CubeListBuilder.create().texOffs(8, 76).addBox(0.0428F, -1.5801F, 1.8521F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.5F, -6.225F, -10.175F, 0.1082F, -1.2229F, -0.2705F));

		bone.addOrReplaceChild("inscribed_cuboid_r192", CubeListBuilder.create().texOffs(28, 76).addBox(-0.4274F, -1.7181F, -1.3947F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.3F, -8.675F, -8.675F, 2.9746F, -0.9126F, 0.2961F));

		// Has the same box, yRot -0.9956 and zRot -1.4077 as r173. xRot differs by about 1.117
		// radians (-1.3646 against -0.2476), and the pivot is 0.7 further along y and 0.3 further
		// along z.
		bone.addOrReplaceChild("inscribed_cuboid_r193", CubeListBuilder.create().texOffs(0, 40).addBox(-1.872F, 0.2145F, -0.5418F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6911F, -17.3152F, -0.5421F, -1.3646F, -0.9956F, -1.4077F));

		bone.addOrReplaceChild("inscribed_cuboid_r194", CubeListBuilder.create().texOffs(64, 48).addBox(-2.741F, -0.7709F, -0.4354F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4089F, -19.1152F, 5.2079F, 1.0134F, 0.403F, -2.0063F));

		bone.addOrReplaceChild("inscribed_cuboid_r195", CubeListBuilder.create().texOffs(34, 37).addBox(-3.692F, -0.7775F, -2.0099F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9089F, -19.3152F, 5.1079F, -2.1524F, 0.2911F, -2.0298F));

		// The pivot's y of -21.6152, about -1.35 block, is further along negative y than any other
		// pivot here. The 2 by 2 by 2 box uses an 8 by 4 pixel region, u 0 to 8 and v 76 to 80.
		bone.addOrReplaceChild("inscribed_cuboid_r196", CubeListBuilder.create().texOffs(0, 76).addBox(0.128F, 0.0323F, -0.004F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6911F, -21.6152F, 5.6079F, -2.5985F, 1.3441F, -2.0459F));

		bone.addOrReplaceChild("inscribed_cuboid_r197", CubeListBuilder.create().texOffs(44, 16).addBox(-1.9311F, -1.4802F, -0.7942F, 7.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2911F, -16.8152F, 0.2079F, 0.4819F, -1.0202F, -1.3156F));

		// On the v 37 row, r146 takes u 0 to 18, this 6 by 2 by 2 box takes 16 by 4 pixels at u 18
		// to 34, and r195 takes 34 to 50. All three regions touch without overlapping.
		bone.addOrReplaceChild("inscribed_cuboid_r198", CubeListBuilder.create().texOffs(18, 37).addBox(-3.7592F, -1.6696F, -1.6536F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6911F, -18.8152F, 5.2079F, 2.66F, 0.2806F, -1.9822F));

		bone.addOrReplaceChild("inscribed_cuboid_r199", CubeListBuilder.create().texOffs(44, 13).addBox(-3.6983F, -0.9611F, -1.8927F, 6.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6911F, -18.8152F, 5.2079F, 1.4363F, 0.3125F, -1.9408F));

		// Three 1 by 2 by 3 boxes share one pose here, and each needs 2 × (3 + 1) = 8 by 3 + 2 = 5
		// pixels. Their regions at (36, 73), (72, 62) and (72, 72) are separate. Because the boxes
		// are in one part, they can only be moved together.
		bone.addOrReplaceChild("inscribed_cuboid_r200", CubeListBuilder.create().texOffs(36, 73).addBox(-0.4072F, -2.4117F, -1.4797F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(72, 62).addBox(-0.4042F, -0.4636F, -1.4816F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(72, 72).addBox(-0.9114F, -1.6382F, -1.482F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5589F, -15.9152F, 7.6079F, 1.2747F, 0.3429F, -2.0999F));

		// r201, r202 and r203 reuse r200's pivot (1.5589, -15.9152, 7.6079) but are separate
		// parts, so each gets its own rotation. yRot ranges from -0.3773 here to 1.1601 in r203.
		bone.addOrReplaceChild("inscribed_cuboid_r201", CubeListBuilder.create().texOffs(50, 81).addBox(-1.8434F, -1.5811F, -1.4593F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5589F, -15.9152F, 7.6079F, 1.2707F, -0.3773F, -1.8842F));

		bone.addOrReplaceChild("inscribed_cuboid_r202", CubeListBuilder.create().texOffs(72, 67).addBox(-0.9978F, 0.0932F, -1.4814F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5589F, -15.9152F, 7.6079F, 1.2252F, 0.6248F, -2.2053F));

		bone.addOrReplaceChild("inscribed_cuboid_r203", CubeListBuilder.create().texOffs(64, 73).addBox(-1.9394F, 1.1658F, -1.482F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5589F, -15.9152F, 7.6079F, 0.8117F, 1.1601F, -2.7137F));

		// In both this part and r210, the second box's corner differs from the first by the same
		// (0.0155, 0.0306, 0.6783). r210's zRot of -2.9879 is this zRot of 0.1537 minus 3.1416,
		// and its pivot is moved by (0.1, -0.1, 0). The pairs r205 with r211 and r206 with r212
		// follow the same half-turn pattern.
		bone.addOrReplaceChild("inscribed_cuboid_r204", CubeListBuilder.create().texOffs(64, 46).addBox(6.9378F, -2.4049F, -3.7007F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(52, 24).addBox(6.9533F, -2.3743F, -3.0224F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 0.0486F, 0.078F, 0.1537F));

		bone.addOrReplaceChild("inscribed_cuboid_r205", CubeListBuilder.create().texOffs(48, 63).addBox(7.2902F, -2.4049F, -2.7485F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -8.425F, 0.625F, 0.0501F, 0.2524F, 0.1624F));

		bone.addOrReplaceChild("inscribed_cuboid_r206", CubeListBuilder.create().texOffs(0, 52).addBox(6.8785F, -2.3353F, -1.9765F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, 0.0485F, 0.0432F, 0.152F));

		bone.addOrReplaceChild("inscribed_cuboid_r207", CubeListBuilder.create().texOffs(44, 51).addBox(6.8785F, -2.3353F, -0.4765F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -8.425F, 0.325F, -0.0038F, 0.0432F, 0.152F));

		// Both boxes share x and y. Along z, the second spans -2.2934 to -0.2934 and the first
		// spans -0.7933 to 1.2067, so they overlap by 0.5 units. Their 14 by 3 regions from (16,
		// 51) and (30, 51) sit side by side.
		bone.addOrReplaceChild("inscribed_cuboid_r208", CubeListBuilder.create().texOffs(30, 51).addBox(1.9723F, 0.5903F, -0.7933F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(16, 51).addBox(1.9723F, 0.5903F, -2.2934F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.225F, 0.325F, 0.014F, 0.0484F, -0.2685F));

		bone.addOrReplaceChild("inscribed_cuboid_r209", CubeListBuilder.create().texOffs(50, 38).addBox(-3.7226F, -0.6331F, -1.0175F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.6F, -7.325F, 0.325F, 0.0507F, 0.0406F, -3.042F));

		// The half-turn partner of r204. Only this zRot differs from r204's rotation, while the
		// pivot and box corners also shift, so a change to r204 has to be copied here by hand to
		// keep the two in step.
		bone.addOrReplaceChild("inscribed_cuboid_r210", CubeListBuilder.create().texOffs(36, 63).addBox(6.0615F, -3.1819F, -3.7315F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(50, 35).addBox(6.077F, -3.1513F, -3.0532F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.325F, 0.0486F, 0.078F, -2.9879F));

		bone.addOrReplaceChild("inscribed_cuboid_r211", CubeListBuilder.create().texOffs(64, 39).addBox(6.4268F, -3.1819F, -2.901F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.325F, 0.0496F, 0.2175F, -2.981F));

		bone.addOrReplaceChild("inscribed_cuboid_r212", CubeListBuilder.create().texOffs(50, 32).addBox(6.0017F, -3.1123F, -1.9767F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.525F, 0.325F, 0.0485F, 0.0432F, -2.9896F));

		// The last child. Its 5 by 1 by 2 box takes u 14 to 28 on the v 60 row, starting where
		// r9's region ends at u 14. r130, r121, r110, r129 and r96 continue that row in order up
		// to u 86.
		bone.addOrReplaceChild("inscribed_cuboid_r213", CubeListBuilder.create().texOffs(14, 60).addBox(1.4885F, -0.4766F, -0.8019F, 5.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6F, -8.425F, 0.325F, 0.0131F, 0.0487F, 2.8556F));
		// UVs are pixel positions divided by these sizes. For example, r90's region from (82, 51)
		// to (92, 53) maps to u 0.64 to 0.72 and v 0.40 to 0.41.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}
	/**
	 * Changes no part. Limb swing, head angles and age are ignored, and bone keeps its baked pose
	 * unless outside code alters it.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * Forwards every argument straight to bone. ModelPart.render skips the part and all its
	 * children when its visible flag is false. Otherwise it pushes the pose, applies bone's zero
	 * offset and rotation, draws each child and pops, so the caller's pose stack ends as it
	 * started.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// The same packed light, overlay and color values reach every cube, so the whole model is
		// drawn with one tint and brightness.
		bone.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

}
