/*
 * Describes a static Minecraft entity model as a tree of named parts, built from about 270 thin
 * slabs, flat panels and a few solid boxes. createBodyLayer lays the tree out as data (boxes,
 * pivots, rotations and a 144 × 144 texture size). The resulting LayerDefinition is baked into a
 * ModelPart tree, and the constructor receives that tree's root and keeps eight parts from it by
 * name. renderToBuffer draws the tree through its three root children. setupAnim changes nothing,
 * so the model keeps the pose written into the layer definition unless other code edits the public
 * part fields. Part names and their nesting must agree between createBodyLayer and the
 * constructor.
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
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Extends EntityModel with an unbounded entity type parameter. No method here reads the entity, so
 * the same class can be paired with any Entity subclass. Apart from the public part fields, the
 * instance holds no state of its own. The ModelPart objects behind those fields carry the current
 * pose for everything rendered with this instance.
 */
public class Modelcorpse_three_david<T extends Entity> extends EntityModel<T> {
	/**
	 * This is the key for the layer that createBodyLayer describes: namespace "ixnetix", path
	 * "modelcorpse_three_david", layer "main". The ModelPart passed to the constructor must be
	 * baked from the definition registered under this key, or the child lookups there will not
	 * find these part names.
	 */
	public static final ModelLayerLocation LAYER_LOCATION =
			new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelcorpse_three_david"), "main");
	/**
	 * Root child that owns the patchwork trunk, the head and both arms. Rendering a ModelPart
	 * descends into its children, so drawing Body also draws Head, RightArm, RightHand, LeftArm
	 * and LeftHand. Moving, rotating or hiding Body carries all of them along.
	 */
	public final ModelPart Body;
	/**
	 * Child of Body, not of the root, so its pivot (0, -14, -2.8) is measured from Body's pivot at
	 * y 9. Body only translates, so the head pivot lands at y 9 - 14 = -5 in root space.
	 */
	public final ModelPart Head;
	/**
	 * RightHand below is a child of this part, so any change to RightArm's rotation swings the
	 * hand, fist and forearm panels with it. A rotation set on RightHand bends only what hangs
	 * below the hand's own pivot.
	 */
	public final ModelPart RightArm;
	public final ModelPart RightHand;
	/**
	 * Same arrangement as the right side: LeftHand is nested under LeftArm, and LeftArm under
	 * Body.
	 */
	public final ModelPart LeftArm;
	public final ModelPart LeftHand;
	/**
	 * The legs are children of the root rather than of Body. Rotating or hiding Body leaves them
	 * where they are, which is why renderToBuffer draws them with calls of their own.
	 */
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Lookups must follow the nesting laid down in createBodyLayer, because getChild searches only
	 * a part's direct children: Head and both arms come from Body, each hand from its arm, and the
	 * legs from the root. Body is therefore fetched first. If a part is renamed, or moved to
	 * another parent in the definition without the matching change here, getChild throws while the
	 * model is being built.
	 */
	public Modelcorpse_three_david(ModelPart root) {
		// Supplies RenderType::entityCutout as the factory that turns a texture location into a
		// render type. Cutout drawing discards texels whose alpha falls below the cutoff instead
		// of blending them. A partly transparent texel of the texture therefore shows either fully
		// or not at all.
		super(RenderType::entityCutout);
		this.Body = root.getChild("Body");
		this.Head = this.Body.getChild("Head");
		this.RightArm = this.Body.getChild("RightArm");
		// RightHand sits two levels below the root. Fetching it from Body or from root would fail,
		// since neither holds it as a direct child.
		this.RightHand = this.RightArm.getChild("RightHand");
		this.LeftArm = this.Body.getChild("LeftArm");
		this.LeftHand = this.LeftArm.getChild("LeftHand");
		// Taken from root, not Body, matching where createBodyLayer attaches both legs.
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Builds the whole mesh as plain data and returns it with its texture size. The method is
	 * static and reads no instance state, so it can run before any model object exists. Parts are
	 * attached in this order: Body on the root, then Body's panels, Head with its brooches and
	 * hood panels, RightArm, RightHand, LeftArm and LeftHand. RightLeg and LeftLeg go on the root
	 * last. Every offset and rotation is relative to the parent's pivot. Rotations are in radians,
	 * and positions are in units that become 1/16 block when rendered.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		// The mesh root has no pose of its own, so Body and both legs are placed directly in model
		// space, where y grows downward.
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Body pivots at (0, 9, 0) with no rotation and carries two slabs 0.06 tall, at y 3.07 and
		// y -18.43. Together they bracket the trunk panel rows, whose pivots run from y 2.1 up to
		// y -18.4. Box UV layout takes a region 2·(w+d) wide and d+h tall. For the first slab that
		// is 2·(11.6+8.352) = 39.904 by 8.352+0.06 = 8.412 from (0, 0), ending just short of u 41,
		// where the second slab's texOffs(41, 0) starts.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 0).addBox(-5.8F, 3.07F, -3.776F, 11.6F, 0.06F, 8.352F, new CubeDeformation(0.0F))
		.texOffs(41, 0).addBox(-4.5F, -18.43F, -1.46F, 9.0F, 0.06F, 6.48F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 9.0F, 0.0F));

		// The 48 "Stuffed patchwork trunk" panels form eight columns of six rows around Body's
		// vertical axis. Panels whose names share a first number share a yRot (3.1416, ±2.5176,
		// ±1.5708, ±0.624 or 0). Those sharing a second number share a pivot height (2.1, -1.8,
		// -7.0, -12.6, -16.8 or -18.4). Each panel has depth 0, so it draws as a flat sheet tilted
		// by its xRot. In column 8 the tilt runs from 1.0695 at row 1 through near zero at rows 3
		// and 4 to -0.9098 at row 6.
		Body.addOrReplaceChild("Stuffed patchwork trunk 8-6_r1", CubeListBuilder.create().texOffs(103, 58).addBox(-4.3443F, -0.1969F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9398F, -18.4F, 3.8966F, -0.9098F, -2.5176F, 0.0F));

		// Panel width depends on the column. At row 5, columns 1 and 5 are 8 wide, columns 2, 4, 6
		// and 8 are 7 wide, and columns 3 and 7 are 6 wide. Heights depend on the row: 3 at rows 1
		// and 6, 5 at rows 2 and 5, and 6 at rows 3 and 4. The single exception is panel 1-1,
		// which is 2 tall.
		Body.addOrReplaceChild("Stuffed patchwork trunk 8-5_r1", CubeListBuilder.create().texOffs(107, 44).addBox(-4.4509F, -0.327F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8669F, -16.8F, 5.0442F, -0.26F, -2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 8-4_r1", CubeListBuilder.create().texOffs(125, 37).addBox(-4.7006F, -0.1976F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.3368F, -12.6F, 5.3625F, -0.0412F, -2.5176F, 0.0F));

		// Rows 3 and 4 hold the largest panels, 7 to 9 wide and 6 tall. Row 3 also puts its pivots
		// farthest out: column 7 at x 9.9779 against 8.9616 at row 4, and column 5 at z -7.1341
		// against -5.6524 at row 4. Between these two rows the column-8 tilt changes sign, from
		// 0.1152 to -0.0412.
		Body.addOrReplaceChild("Stuffed patchwork trunk 8-3_r1", CubeListBuilder.create().texOffs(108, 37).addBox(-4.3338F, -0.3827F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.0554F, -7.0F, 5.1299F, 0.1152F, -2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 8-2_r1", CubeListBuilder.create().texOffs(0, 65).addBox(-3.4984F, -0.4731F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.6308F, -1.8F, 4.6942F, 0.2764F, -2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 8-1_r1", CubeListBuilder.create().texOffs(43, 64).addBox(-3.1508F, -0.4595F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.4549F, 2.1F, 4.1775F, 1.0695F, -2.5176F, 0.0F));

		// Column 7 turns by -1.5708, a quarter turn, so its panels face along the x axis. Its
		// pivots sit at positive x, from 4.1575 at the top row to 9.9779 at row 3. Column 3
		// repeats the same y, z and xRot values at negative x with yRot 1.5708.
		Body.addOrReplaceChild("Stuffed patchwork trunk 7-6_r1", CubeListBuilder.create().texOffs(56, 65).addBox(-3.1223F, -0.4198F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.1575F, -18.4F, 1.78F, -1.0399F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 7-5_r1", CubeListBuilder.create().texOffs(0, 71).addBox(-3.8823F, -0.1569F, 0.0F, 6.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.8829F, -16.8F, 1.54F, -0.4596F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 7-4_r1", CubeListBuilder.create().texOffs(15, 60).addBox(-4.2623F, -0.1543F, 0.0F, 7.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.9616F, -12.6F, 0.8F, -0.1795F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 7-3_r1", CubeListBuilder.create().texOffs(32, 57).addBox(-3.9593F, -0.3827F, 0.0F, 7.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.9779F, -7.0F, 0.05F, 0.115F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 7-2_r1", CubeListBuilder.create().texOffs(15, 67).addBox(-3.1383F, -0.3801F, 0.0F, 6.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.3774F, -1.8F, -0.08F, 0.4031F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 7-1_r1", CubeListBuilder.create().texOffs(73, 63).addBox(-2.6343F, -0.2203F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7144F, 2.1F, 0.25F, 1.1694F, -1.5708F, 0.0F));

		// Columns 6 and 4 mirror each other across x = 0 in pivot and rotation: row 4 has x 6.3368
		// with yRot -0.624 against x -6.3368 with yRot 0.624. Their box origins are not mirrored;
		// row 4 uses -4.4912 against -4.1765. Changing a pivot or angle on one side without the
		// other breaks the left-right match of the trunk.
		Body.addOrReplaceChild("Stuffed patchwork trunk 6-6_r1", CubeListBuilder.create().texOffs(30, 64).addBox(-2.8379F, -0.5382F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9398F, -18.4F, -0.3366F, -0.9917F, -0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 6-5_r1", CubeListBuilder.create().texOffs(49, 52).addBox(-3.5585F, -0.1013F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8669F, -16.8F, -1.9642F, -0.5044F, -0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 6-4_r1", CubeListBuilder.create().texOffs(0, 52).addBox(-4.4912F, -0.1079F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.3368F, -12.6F, -3.7625F, -0.2531F, -0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 6-3_r1", CubeListBuilder.create().texOffs(17, 46).addBox(-4.3338F, -0.3927F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.0554F, -7.0F, -5.0299F, 0.075F, -0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 6-2_r1", CubeListBuilder.create().texOffs(69, 49).addBox(-3.5506F, -0.3842F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.6308F, -1.8F, -4.8542F, 0.3985F, -0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 6-1_r1", CubeListBuilder.create().texOffs(60, 61).addBox(-3.1508F, -0.3512F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.4549F, 2.1F, -3.6775F, 1.1205F, -0.624F, 0.0F));

		// Column 5 has x 0 and yRot 0, so it faces along z at the negative-z side. Its pivot z
		// goes -5.3044, -6.8317, -7.1341, -5.6524, -3.4157 and -1.2134 from row 1 to row 6,
		// bulging out in the middle rows and drawing in toward the top.
		Body.addOrReplaceChild("Stuffed patchwork trunk 5-6_r1", CubeListBuilder.create().texOffs(77, 59).addBox(-3.084F, -0.1389F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -18.4F, -1.2134F, -0.9425F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 5-5_r1", CubeListBuilder.create().texOffs(36, 44).addBox(-4.223F, -0.1208F, 0.0F, 8.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -16.8F, -3.4157F, -0.4893F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 5-4_r1", CubeListBuilder.create().texOffs(119, 30).addBox(-4.802F, -0.1036F, 0.0F, 9.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -12.6F, -5.6524F, -0.2587F, 0.0F, 0.0F));

		// Rows 3 and 4 of column 5 share box origin x -4.802 and width 9, so each panel spans
		// -4.802 to 4.198 about its pivot, 0.302 off centre. Column 1 reuses those numbers, and
		// its half turn about y moves that offset to the opposite side in body space.
		Body.addOrReplaceChild("Stuffed patchwork trunk 5-3_r1", CubeListBuilder.create().texOffs(100, 30).addBox(-4.802F, -0.3956F, 0.0F, 9.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.0F, -7.1341F, 0.0581F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 5-2_r1", CubeListBuilder.create().texOffs(59, 41).addBox(-4.0508F, -0.4058F, 0.0F, 8.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.8F, -6.8317F, 0.3733F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 5-1_r1", CubeListBuilder.create().texOffs(59, 37).addBox(-3.7396F, -0.4502F, 0.0F, 7.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.1F, -5.3044F, 1.0744F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 4-6_r1", CubeListBuilder.create().texOffs(90, 55).addBox(-4.0638F, -0.5382F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.9398F, -18.4F, -0.3366F, -0.9917F, 0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 4-5_r1", CubeListBuilder.create().texOffs(92, 44).addBox(-3.8427F, -0.1013F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8669F, -16.8F, -1.9642F, -0.5044F, 0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 4-4_r1", CubeListBuilder.create().texOffs(91, 37).addBox(-4.1765F, -0.1079F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.3368F, -12.6F, -3.7625F, -0.2531F, 0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 4-3_r1", CubeListBuilder.create().texOffs(0, 45).addBox(-4.3087F, -0.3927F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0554F, -7.0F, -5.0299F, 0.075F, 0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 4-2_r1", CubeListBuilder.create().texOffs(0, 59).addBox(-3.5506F, -0.3842F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.6308F, -1.8F, -4.8542F, 0.3985F, 0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 4-1_r1", CubeListBuilder.create().texOffs(77, 55).addBox(-3.1508F, -0.3512F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.4549F, 2.1F, -3.6775F, 1.1205F, 0.624F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 3-6_r1", CubeListBuilder.create().texOffs(90, 60).addBox(-2.6423F, -0.4198F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.1575F, -18.4F, 1.78F, -1.0399F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 3-5_r1", CubeListBuilder.create().texOffs(47, 58).addBox(-2.5223F, -0.1569F, 0.0F, 6.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.8829F, -16.8F, 1.54F, -0.4596F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 3-4_r1", CubeListBuilder.create().texOffs(17, 53).addBox(-3.2093F, -0.1543F, 0.0F, 7.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.9616F, -12.6F, 0.8F, -0.1795F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 3-3_r1", CubeListBuilder.create().texOffs(34, 50).addBox(-3.9593F, -0.3827F, 0.0F, 7.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.9779F, -7.0F, 0.05F, 0.115F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 3-2_r1", CubeListBuilder.create().texOffs(64, 55).addBox(-3.1383F, -0.3801F, 0.0F, 6.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.3774F, -1.8F, -0.08F, 0.4031F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 3-1_r1", CubeListBuilder.create().texOffs(29, 10).addBox(-2.6343F, -0.2203F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7144F, 2.1F, 0.25F, 1.1694F, 1.5708F, 0.0F));

		// Columns 2 and 8 turn by ±2.5176 (about 144°), between the side columns and the back
		// column. They share z pivots (5.3625 at row 4, for example), and their x pivots are
		// negatives of each other, as with columns 3 and 7 and columns 4 and 6.
		Body.addOrReplaceChild("Stuffed patchwork trunk 2-6_r1", CubeListBuilder.create().texOffs(125, 54).addBox(-2.5574F, -0.1969F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.9398F, -18.4F, 3.8966F, -0.9098F, 2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 2-5_r1", CubeListBuilder.create().texOffs(129, 20).addBox(-2.6938F, -0.327F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8669F, -16.8F, 5.0442F, -0.26F, 2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 2-4_r1", CubeListBuilder.create().texOffs(19, 39).addBox(-3.6148F, -0.1976F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.3368F, -12.6F, 5.3625F, -0.0412F, 2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 2-3_r1", CubeListBuilder.create().texOffs(42, 37).addBox(-4.3338F, -0.3827F, 0.0F, 8.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0554F, -7.0F, 5.1299F, 0.1152F, 2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 2-2_r1", CubeListBuilder.create().texOffs(129, 14).addBox(-3.5506F, -0.4731F, 0.0F, 7.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.6308F, -1.8F, 4.6942F, 0.2764F, 2.5176F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 2-1_r1", CubeListBuilder.create().texOffs(112, 54).addBox(-3.1508F, -0.4595F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.4549F, 2.1F, 4.1775F, 1.0695F, 2.5176F, 0.0F));

		// Column 1 turns by 3.1416, a half turn, so it faces the positive-z side. Its pivots run
		// from z 5.8044 at row 1 out to 7.2524 at row 4, then back to 4.7734 at the top row.
		Body.addOrReplaceChild("Stuffed patchwork trunk 1-6_r1", CubeListBuilder.create().texOffs(129, 26).addBox(-3.084F, -0.3246F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -18.4F, 4.7734F, -0.8222F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 1-5_r1", CubeListBuilder.create().texOffs(74, 35).addBox(-4.223F, -0.3662F, 0.0F, 8.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -16.8F, 6.4957F, -0.1783F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 1-4_r1", CubeListBuilder.create().texOffs(0, 38).addBox(-4.802F, -0.2F, 0.0F, 9.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -12.6F, 7.2524F, 0.0033F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 1-3_r1", CubeListBuilder.create().texOffs(23, 32).addBox(-4.802F, -0.3848F, 0.0F, 9.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.0F, 7.2341F, 0.1077F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 1-2_r1", CubeListBuilder.create().texOffs(56, 17).addBox(-4.0508F, -0.5024F, 0.0F, 8.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.8F, 6.6717F, 0.2188F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stuffed patchwork trunk 1-1_r1", CubeListBuilder.create().texOffs(76, 41).addBox(-3.7396F, -0.0793F, 0.0F, 7.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.1F, 5.8044F, 0.9967F, 3.1416F, 0.0F));

		// Head hangs from Body at (0, -14, -2.8) and tilts by -0.0873, 0.0698 and 0.0698 radians
		// (about -5°, 4° and 4°), so everything attached to it leans with it. Its two slabs sit at
		// y 3.42 and y -9.83. The second is only 0.44 by 0.3696 across, level with the top hood
		// row at y -9.8.
		PartDefinition Head = Body.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(101, 62).addBox(-1.33F, 3.42F, -2.4372F, 2.66F, 0.06F, 2.2344F, new CubeDeformation(0.0F))
		.texOffs(49, 50).addBox(-0.22F, -9.83F, 0.3852F, 0.44F, 0.06F, 0.3696F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -14.0F, -2.8F, -0.0873F, 0.0698F, 0.0698F));

		// The three brooch boxes are the only boxes in the mesh with a nonzero CubeDeformation. A
		// grow of -2.6 pulls every face in by 2.6, taking 5.2 off each size, so 8.35 × 6.37 × 5.29
		// draws as 3.15 × 1.17 × 0.09. UVs still follow the undeformed sizes: a region
		// 2·(8.35+5.29) = 27.28 wide and 5.29+6.37 = 11.66 tall from (0, 10). A grow of -2.645 or
		// lower would collapse the 5.29 depth to zero or below.
		Head.addOrReplaceChild("Lower hood brooch_r1", CubeListBuilder.create().texOffs(0, 10).addBox(-4.175F, -3.185F, -2.6F, 8.35F, 6.37F, 5.29F, new CubeDeformation(-2.6F)), PartPose.offsetAndRotation(0.0F, 0.35F, -5.27F, 0.0873F, 0.0F, 0.0524F));

		// The left and right brooches sit at x 2.23 and -2.22. They turn ∓0.4363 about y, and
		// about z by 0.4363 and -0.3491 (25° and -20°), so the pair is close to, but not exactly,
		// a mirror image.
		Head.addOrReplaceChild("Left hood brooch_r1", CubeListBuilder.create().texOffs(73, 9).addBox(-4.155F, -3.51F, -2.6F, 8.31F, 7.02F, 5.29F, new CubeDeformation(-2.6F)), PartPose.offsetAndRotation(2.23F, -3.06F, -4.81F, 0.0F, -0.4363F, 0.4363F));

		Head.addOrReplaceChild("Right hood brooch_r1", CubeListBuilder.create().texOffs(105, 0).addBox(-4.3F, -3.565F, -2.6F, 8.6F, 7.13F, 5.29F, new CubeDeformation(-2.6F)), PartPose.offsetAndRotation(-2.22F, -3.22F, -4.8F, 0.0F, 0.4363F, -0.3491F));

		// The 48 "Stitched sack hood" panels repeat the trunk's layout, smaller, around Head's
		// pivot. There are eight columns with yRot 3.1416, ±2.4429, ±1.5708, ±0.6987 or 0, and six
		// rows at y 2.4, 0, -3.8, -6.3, -8.0 and -9.8. The pivots pull in toward the top. Column
		// 7, for instance, goes from x 4.7487 at y 0 to 0.2033 at y -9.8.
		Head.addOrReplaceChild("Stitched sack hood 8-6_r1", CubeListBuilder.create().texOffs(113, 118).addBox(-2.6741F, -0.2642F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1437F, -9.8F, 0.6907F, -0.755F, -2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 8-5_r1", CubeListBuilder.create().texOffs(27, 101).addBox(-2.9778F, -0.046F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7639F, -8.0F, 1.5416F, -0.4713F, -2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 8-4_r1", CubeListBuilder.create().texOffs(36, 99).addBox(-2.4684F, -0.2389F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7111F, -6.3F, 1.8773F, -0.1328F, -2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 8-3_r1", CubeListBuilder.create().texOffs(64, 98).addBox(-2.1928F, -0.0989F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2207F, -3.8F, 1.8854F, 0.0341F, -2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 8-2_r1", CubeListBuilder.create().texOffs(55, 98).addBox(-2.1185F, -0.1767F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3579F, 0.0F, 1.6006F, 0.4351F, -2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 8-1_r1", CubeListBuilder.create().texOffs(70, 121).addBox(-1.5426F, -0.2979F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5739F, 2.4F, 0.8021F, 1.1188F, -2.4429F, 0.0F));

		// Hood columns 7 and 3 turn a quarter turn each way and carry the narrowest panels, 2 wide
		// at row 6. Their pivot z moves from 0.57 at the top row through 0.06, -0.4, -0.82 and
		// -1.22 to -1.36 at row 1, drifting toward negative z as the rows descend.
		Head.addOrReplaceChild("Stitched sack hood 7-6_r1", CubeListBuilder.create().texOffs(36, 39).addBox(-1.5771F, -0.5431F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2033F, -9.8F, 0.57F, -0.9049F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 7-5_r1", CubeListBuilder.create().texOffs(63, 121).addBox(-2.061F, -0.4178F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4945F, -8.0F, 0.06F, -0.6674F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 7-4_r1", CubeListBuilder.create().texOffs(86, 95).addBox(-2.601F, -0.1991F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8341F, -6.3F, -0.4F, -0.2806F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 7-3_r1", CubeListBuilder.create().texOffs(77, 95).addBox(-2.3502F, -0.0975F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5547F, -3.8F, -0.82F, -0.051F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 7-2_r1", CubeListBuilder.create().texOffs(97, 92).addBox(-2.2827F, -0.1782F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.7487F, 0.0F, -1.22F, 0.4327F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 7-1_r1", CubeListBuilder.create().texOffs(88, 118).addBox(-1.6685F, -0.185F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.6401F, 2.4F, -1.36F, 1.1601F, -1.5708F, 0.0F));

		// Hood columns 6 and 4 turn by ∓0.6987 (about 40°) where the trunk's matching columns use
		// ∓0.624 (about 36°), so the hood's grid is not a scaled copy of the trunk's.
		Head.addOrReplaceChild("Stitched sack hood 6-6_r1", CubeListBuilder.create().texOffs(81, 118).addBox(-1.9436F, -0.47F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1437F, -9.8F, 0.4493F, -0.9419F, -0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 6-5_r1", CubeListBuilder.create().texOffs(18, 100).addBox(-2.5507F, -0.3427F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7639F, -8.0F, -1.4216F, -0.7459F, -0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 6-4_r1", CubeListBuilder.create().texOffs(9, 100).addBox(-2.348F, -0.1579F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7111F, -6.3F, -2.6773F, -0.3726F, -0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 6-3_r1", CubeListBuilder.create().texOffs(0, 100).addBox(-2.1928F, -0.0847F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2207F, -3.8F, -3.5254F, -0.1264F, -0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 6-2_r1", CubeListBuilder.create().texOffs(27, 97).addBox(-2.1185F, -0.2182F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3579F, 0.0F, -4.0406F, 0.3592F, -0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 6-1_r1", CubeListBuilder.create().texOffs(106, 116).addBox(-1.5426F, -0.2703F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5739F, 2.4F, -3.5221F, 1.1297F, -0.6987F, 0.0F));

		// Column 5 panels widen toward the middle of the hood: 3 wide at row 6, 4 at rows 5, 4 and
		// 1, and 5 at rows 3 and 2. Its pivot z swings from 0.3993 at the top to -5.2089 at row 2,
		// the farthest any hood pivot reaches toward negative z.
		Head.addOrReplaceChild("Stitched sack hood 5-6_r1", CubeListBuilder.create().texOffs(99, 116).addBox(-1.9018F, -0.4861F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -9.8F, 0.3993F, -0.9342F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 5-5_r1", CubeListBuilder.create().texOffs(18, 96).addBox(-2.3469F, -0.3378F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, -2.0354F, -0.7505F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 5-4_r1", CubeListBuilder.create().texOffs(9, 96).addBox(-2.0484F, -0.149F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.3F, -3.6206F, -0.3892F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 5-3_r1", CubeListBuilder.create().texOffs(116, 58).addBox(-2.968F, -0.0793F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.8F, -4.646F, -0.1471F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 5-2_r1", CubeListBuilder.create().texOffs(13, 73).addBox(-2.968F, -0.2365F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -5.2089F, 0.3185F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 5-1_r1", CubeListBuilder.create().texOffs(0, 96).addBox(-2.4272F, -0.3415F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.4F, -4.4177F, 1.1005F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 4-6_r1", CubeListBuilder.create().texOffs(131, 115).addBox(-2.018F, -0.47F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1437F, -9.8F, 0.4493F, -0.9419F, 0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 4-5_r1", CubeListBuilder.create().texOffs(134, 91).addBox(-2.3861F, -0.3427F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7639F, -8.0F, -1.4216F, -0.7459F, 0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 4-4_r1", CubeListBuilder.create().texOffs(134, 87).addBox(-2.0375F, -0.1579F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7111F, -6.3F, -2.6773F, -0.3726F, 0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 4-3_r1", CubeListBuilder.create().texOffs(125, 87).addBox(-1.8922F, -0.0847F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2207F, -3.8F, -3.5254F, -0.1264F, 0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 4-2_r1", CubeListBuilder.create().texOffs(88, 91).addBox(-2.1185F, -0.2182F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3579F, 0.0F, -4.0406F, 0.3592F, 0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 4-1_r1", CubeListBuilder.create().texOffs(124, 114).addBox(-1.5426F, -0.2703F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5739F, 2.4F, -3.5221F, 1.1297F, 0.6987F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 3-6_r1", CubeListBuilder.create().texOffs(51, 25).addBox(-0.5571F, -0.5431F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2033F, -9.8F, 0.57F, -0.9049F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 3-5_r1", CubeListBuilder.create().texOffs(117, 114).addBox(-1.141F, -0.4178F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4945F, -8.0F, 0.06F, -0.6674F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 3-4_r1", CubeListBuilder.create().texOffs(105, 88).addBox(-1.9302F, -0.1991F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8341F, -6.3F, -0.4F, -0.2806F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 3-3_r1", CubeListBuilder.create().texOffs(116, 87).addBox(-1.8827F, -0.0975F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5547F, -3.8F, -0.82F, -0.051F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 3-2_r1", CubeListBuilder.create().texOffs(55, 94).addBox(-2.2827F, -0.1782F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7487F, 0.0F, -1.22F, 0.4327F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 3-1_r1", CubeListBuilder.create().texOffs(136, 111).addBox(-1.6685F, -0.185F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.6401F, 2.4F, -1.36F, 1.1601F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 2-6_r1", CubeListBuilder.create().texOffs(136, 107).addBox(-1.2876F, -0.2642F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1437F, -9.8F, 0.6907F, -0.755F, 2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 2-5_r1", CubeListBuilder.create().texOffs(134, 9).addBox(-1.959F, -0.046F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7639F, -8.0F, 1.5416F, -0.4713F, 2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 2-4_r1", CubeListBuilder.create().texOffs(134, 5).addBox(-1.8077F, -0.2389F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7111F, -6.3F, 1.8773F, -0.1328F, 2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 2-3_r1", CubeListBuilder.create().texOffs(134, 0).addBox(-1.8303F, -0.0989F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2207F, -3.8F, 1.8854F, 0.0341F, 2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 2-2_r1", CubeListBuilder.create().texOffs(134, 65).addBox(-2.1185F, -0.1767F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3579F, 0.0F, 1.6006F, 0.4351F, 2.4429F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 2-1_r1", CubeListBuilder.create().texOffs(136, 48).addBox(-1.5426F, -0.2979F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5739F, 2.4F, 0.8021F, 1.1188F, 2.4429F, 0.0F));

		// Hood column 1 faces positive z with a half turn. Its top panel is 3 by 3, like columns 2
		// and 8. Columns 4, 5 and 6 use 3 by 4 at row 6, and columns 3 and 7 use 2 by 4.
		Head.addOrReplaceChild("Stitched sack hood 1-6_r1", CubeListBuilder.create().texOffs(136, 44).addBox(-1.9018F, -0.3553F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -9.8F, 0.7407F, -0.6661F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 1-5_r1", CubeListBuilder.create().texOffs(103, 55).addBox(-2.3469F, -0.0872F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, 2.1554F, -0.373F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 1-4_r1", CubeListBuilder.create().texOffs(112, 50).addBox(-2.0484F, -0.2466F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.3F, 2.8206F, -0.074F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 1-3_r1", CubeListBuilder.create().texOffs(28, 69).addBox(-2.968F, -0.0963F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.8F, 3.006F, 0.0623F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 1-2_r1", CubeListBuilder.create().texOffs(43, 68).addBox(-2.968F, -0.1859F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 2.7689F, 0.4198F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Stitched sack hood 1-1_r1", CubeListBuilder.create().texOffs(42, 32).addBox(-2.4272F, -0.377F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.4F, 1.6977F, 1.0844F, 3.1416F, 0.0F));

		// RightArm hangs from Body at (-8.8, -15.1, 0.2), which is (-8.8, -6.1, 0.2) in root space
		// because Body only translates. It tilts by 0.1047, -0.0524 and 0.1745 radians (about 6°,
		// -3° and 10°). Both slabs span x -3.52 to 3.08, centred on x -0.22, the x that the
		// sleeve's column 4 and column 1 panels also use.
		PartDefinition RightArm = Body.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(102, 14).addBox(-3.52F, 12.22F, -3.369F, 6.6F, 0.06F, 6.138F, new CubeDeformation(0.0F))
		.texOffs(122, 44).addBox(-1.83F, -1.78F, -1.2173F, 3.22F, 0.06F, 2.9946F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.8F, -15.1F, 0.2F, 0.1047F, -0.0524F, 0.1745F));

		// The 30 "Oversized sleeve" panels form six columns of five rows around the arm's pivot.
		// yRot takes -2.1264, -1.0152, 0, 1.0152, 2.1264 or ±3.1416, and the rows sit at y -1.75,
		// -0.55, 2.3, 7.3 and 11.4, just above the lower slab at y 12.22. The top row tilts by
		// about -0.64 to -0.69 and the bottom row by about 0.60 to 0.65, in opposite directions.
		RightArm.addOrReplaceChild("Oversized sleeve 6-5_r1", CubeListBuilder.create().texOffs(63, 125).addBox(-1.7179F, -0.2339F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9875F, -1.75F, 0.9283F, -0.671F, -2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 6-4_r1", CubeListBuilder.create().texOffs(95, 96).addBox(-2.49F, -0.0543F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8425F, -0.55F, 1.3574F, -0.1696F, -2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 6-3_r1", CubeListBuilder.create().texOffs(106, 92).addBox(-2.3092F, -0.4975F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3525F, 2.3F, 1.4613F, -0.0451F, -2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 6-2_r1", CubeListBuilder.create().texOffs(24, 74).addBox(-3.1243F, -0.4492F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.645F, 7.3F, 1.4183F, -0.0271F, -2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 6-1_r1", CubeListBuilder.create().texOffs(0, 138).addBox(-2.0153F, -0.4657F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8175F, 11.4F, 1.3509F, 0.6512F, -2.1264F, 0.0F));

		// Columns 5 and 3 spread toward negative z all the way down, from -0.3683 at the top to
		// -1.9109 at the bottom. Columns 6 and 2 sit on the positive-z side and peak at row 3
		// (1.4613), easing back to 1.3509 at the bottom.
		RightArm.addOrReplaceChild("Oversized sleeve 5-5_r1", CubeListBuilder.create().texOffs(120, 118).addBox(-1.5961F, -0.224F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9875F, -1.75F, -0.3683F, -0.687F, -1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 5-4_r1", CubeListBuilder.create().texOffs(0, 133).addBox(-2.4173F, -0.5365F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8425F, -0.55F, -0.8574F, -0.23F, -1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 5-3_r1", CubeListBuilder.create().texOffs(0, 126).addBox(-2.2734F, -0.4905F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3525F, 2.3F, -1.3013F, -0.0871F, -1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 5-2_r1", CubeListBuilder.create().texOffs(0, 120).addBox(-2.1243F, -0.4452F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.645F, 7.3F, -1.6583F, -0.0681F, -1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 5-1_r1", CubeListBuilder.create().texOffs(0, 117).addBox(-2.0153F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8175F, 11.4F, -1.9109F, 0.6353F, -1.0152F, 0.0F));

		// Column 4 has yRot 0 and stays at x -0.22. Its z goes from -1.0167 at the top to -3.5419
		// at the bottom, so the sleeve's negative-z face steps outward row by row.
		RightArm.addOrReplaceChild("Oversized sleeve 4-5_r1", CubeListBuilder.create().texOffs(77, 123).addBox(-1.56F, -0.2353F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, -1.75F, -1.0167F, -0.6687F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 4-4_r1", CubeListBuilder.create().texOffs(0, 112).addBox(-2.22F, -0.5305F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, -0.55F, -1.9649F, -0.2467F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 4-3_r1", CubeListBuilder.create().texOffs(9, 111).addBox(-2.025F, -0.4868F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, 2.3F, -2.6825F, -0.1025F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 4-2_r1", CubeListBuilder.create().texOffs(39, 72).addBox(-2.91F, -0.4427F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, 7.3F, -3.1966F, -0.084F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 4-1_r1", CubeListBuilder.create().texOffs(54, 70).addBox(-2.91F, -0.4843F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, 11.4F, -3.5419F, 0.602F, 0.0F, 0.0F));

		// Columns 3 and 5 mirror each other about the arm's centre line x -0.22. At row 5, -1.4275
		// and 0.9875 are both 1.2075 from it; at row 1, -3.2575 and 2.8175 are both 3.0375 from
		// it.
		RightArm.addOrReplaceChild("Oversized sleeve 3-5_r1", CubeListBuilder.create().texOffs(88, 122).addBox(-1.667F, -0.224F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4275F, -1.75F, -0.3683F, -0.687F, 1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 3-4_r1", CubeListBuilder.create().texOffs(18, 110).addBox(-2.2011F, -0.5365F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2825F, -0.55F, -0.8574F, -0.23F, 1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 3-3_r1", CubeListBuilder.create().texOffs(27, 104).addBox(-1.9753F, -0.4905F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7925F, 2.3F, -1.3013F, -0.0871F, 1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 3-2_r1", CubeListBuilder.create().texOffs(18, 104).addBox(-1.8917F, -0.4452F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.085F, 7.3F, -1.6583F, -0.0681F, 1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 3-1_r1", CubeListBuilder.create().texOffs(0, 109).addBox(-2.0153F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2575F, 11.4F, -1.9109F, 0.6353F, 1.0152F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 2-5_r1", CubeListBuilder.create().texOffs(95, 121).addBox(-1.5451F, -0.2339F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4275F, -1.75F, 0.9283F, -0.671F, 2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 2-4_r1", CubeListBuilder.create().texOffs(0, 105).addBox(-2.1284F, -0.0543F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2825F, -0.55F, 1.3574F, -0.1696F, 2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 2-3_r1", CubeListBuilder.create().texOffs(9, 104).addBox(-1.9336F, -0.4975F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7925F, 2.3F, 1.4613F, -0.0451F, 2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 2-2_r1", CubeListBuilder.create().texOffs(67, 67).addBox(-2.8671F, -0.4492F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.085F, 7.3F, 1.4183F, -0.0271F, 2.1264F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 2-1_r1", CubeListBuilder.create().texOffs(54, 102).addBox(-2.0153F, -0.4657F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2575F, 11.4F, 1.3509F, 0.6512F, 2.1264F, 0.0F));

		// Column 1 uses yRot 3.1416 at rows 5, 4 and 3 and -3.1416 at rows 2 and 1. A half turn
		// either way gives the same orientation, so the sign makes no visible difference beyond
		// float rounding.
		RightArm.addOrReplaceChild("Oversized sleeve 1-5_r1", CubeListBuilder.create().texOffs(106, 120).addBox(-1.56F, -0.2535F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, -1.75F, 1.5767F, -0.6372F, -3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 1-4_r1", CubeListBuilder.create().texOffs(36, 103).addBox(-2.22F, -0.0625F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, -0.55F, 2.4649F, -0.1317F, 3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 1-3_r1", CubeListBuilder.create().texOffs(45, 99).addBox(-2.025F, -0.4993F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, 2.3F, 2.8425F, -0.0228F, 3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 1-2_r1", CubeListBuilder.create().texOffs(84, 65).addBox(-2.91F, -0.45F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, 7.3F, 2.9566F, -0.0062F, -3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Oversized sleeve 1-1_r1", CubeListBuilder.create().texOffs(29, 14).addBox(-2.91F, -0.4728F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.22F, 11.4F, 2.9819F, 0.6333F, -3.1416F, 0.0F));

		// RightHand attaches to RightArm at (-1.55, 10.4, -0.2). That offset is applied after the
		// arm's rotation, so the hand pivot follows the arm instead of sitting at a fixed root
		// position. The hand adds its own tilt of -0.1047 about x and -0.0873 about z. Its four
		// slabs, at y 0.37, 6.57, 7.87 and 10.42 and 5.86, 5.78, 6.6 and 3.76 wide, all centre on
		// x 0.65, the x of the hand's column 4 and column 1 panels.
		PartDefinition RightHand = RightArm.addOrReplaceChild("RightHand", CubeListBuilder.create().texOffs(102, 22).addBox(-2.65F, 7.87F, -3.882F, 6.6F, 0.06F, 6.204F, new CubeDeformation(0.0F))
		.texOffs(56, 23).addBox(-2.28F, 0.37F, -2.8542F, 5.86F, 0.06F, 5.5084F, new CubeDeformation(0.0F))
		.texOffs(76, 44).addBox(-1.23F, 10.42F, -3.0232F, 3.76F, 0.06F, 3.3464F, new CubeDeformation(0.0F))
		.texOffs(0, 31).addBox(-2.24F, 6.57F, -3.4721F, 5.78F, 0.06F, 5.1442F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.55F, 10.4F, -0.2F, -0.1047F, 0.0F, -0.0873F));

		// Unlike the flat fist panels around it, the thumb is a solid 1.4 × 2.52 × 1.48 box. It
		// pivots at (2.86, 6.98, -2.9) and turns -0.2443 about x and -0.384 about z.
		RightHand.addOrReplaceChild("Tucked thumb_r1", CubeListBuilder.create().texOffs(70, 125).addBox(-0.7F, -0.25F, -0.5F, 1.4F, 2.52F, 1.48F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.86F, 6.98F, -2.9F, -0.2443F, 0.0F, -0.384F));

		// The 18 "Bound fist" panels are six columns of three rows at y 6.6, 7.52 and 9.58, with
		// yRot -2.1463, -0.9953, 0, 0.9953, 2.1463 or ±3.1416. Row 3 tilts by -0.38 to -0.58 and
		// row 1 by 0.80 to 0.90, in opposite directions, while row 2 stays within 0.26 of upright.
		RightHand.addOrReplaceChild("Bound fist 6-3_r1", CubeListBuilder.create().texOffs(81, 107).addBox(-2.4722F, -0.485F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8175F, 6.6F, 0.2138F, -0.4664F, -2.1463F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 6-2_r1", CubeListBuilder.create().texOffs(91, 104).addBox(-2.318F, -0.4452F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.29F, 7.52F, 0.3365F, 0.2173F, -2.1463F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 6-1_r1", CubeListBuilder.create().texOffs(54, 110).addBox(-2.4926F, -0.2985F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.005F, 9.58F, -0.0599F, 0.9019F, -2.1463F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 5-3_r1", CubeListBuilder.create().texOffs(63, 108).addBox(-2.3652F, -0.4525F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8175F, 6.6F, -2.0138F, -0.5732F, -0.9953F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 5-2_r1", CubeListBuilder.create().texOffs(72, 105).addBox(-2.318F, -0.466F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.29F, 7.52F, -2.3765F, 0.0885F, -0.9953F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 5-1_r1", CubeListBuilder.create().texOffs(82, 104).addBox(-2.4926F, -0.3321F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.005F, 9.58F, -2.4801F, 0.8615F, -0.9953F, 0.0F));

		// Fist column 4 faces negative z at x 0.65. Its z goes -3.1275 at row 3, -3.7331 at row 2
		// and -3.6902 at row 1, so the middle row stands farthest out on that side.
		RightHand.addOrReplaceChild("Bound fist 4-3_r1", CubeListBuilder.create().texOffs(131, 104).addBox(-2.175F, -0.4493F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 6.6F, -3.1275F, -0.5821F, 0.0F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 4-2_r1", CubeListBuilder.create().texOffs(122, 103).addBox(-2.175F, -0.4698F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 7.52F, -3.7331F, 0.0208F, 0.0F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 4-1_r1", CubeListBuilder.create().texOffs(133, 101).addBox(-2.365F, -0.3773F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 9.58F, -3.6902F, 0.7974F, 0.0F, 0.0F));

		// Fist columns 3 and 5 mirror each other about x 0.65. At row 3, -1.5175 and 2.8175 both
		// lie 2.1675 from it; at row 2, -1.99 and 3.29 both lie 2.64 from it.
		RightHand.addOrReplaceChild("Bound fist 3-3_r1", CubeListBuilder.create().texOffs(104, 102).addBox(-2.2708F, -0.4525F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5175F, 6.6F, -2.0138F, -0.5732F, 0.9953F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 3-2_r1", CubeListBuilder.create().texOffs(113, 101).addBox(-2.2506F, -0.466F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.99F, 7.52F, -2.3765F, 0.0885F, 0.9953F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 3-1_r1", CubeListBuilder.create().texOffs(124, 100).addBox(-2.4926F, -0.3321F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.705F, 9.58F, -2.4801F, 0.8615F, 0.9953F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 2-3_r1", CubeListBuilder.create().texOffs(133, 98).addBox(-2.1639F, -0.485F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5175F, 6.6F, 0.2138F, -0.4664F, 2.1463F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 2-2_r1", CubeListBuilder.create().texOffs(95, 100).addBox(-2.3151F, -0.4452F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.99F, 7.52F, 0.3365F, 0.2173F, 2.1463F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 2-1_r1", CubeListBuilder.create().texOffs(104, 99).addBox(-2.4926F, -0.2985F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.705F, 9.58F, -0.0599F, 0.9019F, 2.1463F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 1-3_r1", CubeListBuilder.create().texOffs(124, 97).addBox(-2.175F, -0.505F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 6.6F, 1.3275F, -0.3782F, -3.1416F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 1-2_r1", CubeListBuilder.create().texOffs(115, 97).addBox(-2.175F, -0.4348F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 7.52F, 1.6931F, 0.2577F, -3.1416F, 0.0F));

		RightHand.addOrReplaceChild("Bound fist 1-1_r1", CubeListBuilder.create().texOffs(133, 95).addBox(-2.365F, -0.3178F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 9.58F, 1.1502F, 0.8794F, -3.1416F, 0.0F));

		// The 18 "Wrapped forearm" panels use the same six-column scheme with yRot ±1.02, ±2.1216,
		// 0 or ±3.1416, at y 0.4, 3.9 and 7.15. Their lowest row is only 1 tall and sits between
		// the fist rows at y 6.6 and y 7.52.
		RightHand.addOrReplaceChild("Wrapped forearm 6-3_r1", CubeListBuilder.create().texOffs(124, 92).addBox(-2.468F, -0.2393F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8475F, 0.4F, 1.0926F, -0.1103F, -2.1216F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 6-2_r1", CubeListBuilder.create().texOffs(115, 92).addBox(-2.2536F, -0.375F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.29F, 3.9F, 1.1128F, 0.0011F, -2.1216F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 6-1_r1", CubeListBuilder.create().texOffs(0, 141).addBox(-2.1676F, -0.0691F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.425F, 7.15F, 0.886F, 0.5151F, -2.1216F, 0.0F));

		// Forearm columns 5 and 3 spread toward negative z down the hand, from -1.2926 at y 0.4 to
		// -2.126 at y 7.15. Columns 6 and 2 stay near z 0.9 to 1.1 over the same span.
		RightHand.addOrReplaceChild("Wrapped forearm 5-3_r1", CubeListBuilder.create().texOffs(9, 118).addBox(-2.4141F, -0.2229F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8475F, 0.4F, -1.2926F, -0.1747F, -1.02F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 5-2_r1", CubeListBuilder.create().texOffs(18, 117).addBox(-2.2536F, -0.3676F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.29F, 3.9F, -1.7528F, -0.0952F, -1.02F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 5-1_r1", CubeListBuilder.create().texOffs(27, 116).addBox(-2.1676F, -0.1036F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.425F, 7.15F, -2.126F, 0.3303F, -1.02F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 4-3_r1", CubeListBuilder.create().texOffs(36, 112).addBox(-2.175F, -0.2153F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 0.4F, -2.4852F, -0.1975F, 0.0F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 4-2_r1", CubeListBuilder.create().texOffs(45, 108).addBox(-2.085F, -0.3597F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 3.9F, -3.1855F, -0.1365F, 0.0F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 4-1_r1", CubeListBuilder.create().texOffs(18, 115).addBox(-2.085F, -0.116F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 7.15F, -3.632F, 0.2173F, 0.0F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 3-3_r1", CubeListBuilder.create().texOffs(27, 111).addBox(-2.0931F, -0.2229F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5475F, 0.4F, -1.2926F, -0.1747F, 1.02F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 3-2_r1", CubeListBuilder.create().texOffs(36, 107).addBox(-1.9202F, -0.3676F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.99F, 3.9F, -1.7528F, -0.0952F, 1.02F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 3-1_r1", CubeListBuilder.create().texOffs(45, 106).addBox(-2.1676F, -0.1036F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.125F, 7.15F, -2.126F, 0.3303F, 1.02F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 2-3_r1", CubeListBuilder.create().texOffs(54, 105).addBox(-2.0392F, -0.2393F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5475F, 0.4F, 1.0926F, -0.1103F, 2.1216F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 2-2_r1", CubeListBuilder.create().texOffs(63, 103).addBox(-1.9037F, -0.375F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.99F, 3.9F, 1.1128F, 0.0011F, 2.1216F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 2-1_r1", CubeListBuilder.create().texOffs(134, 12).addBox(-2.1676F, -0.0691F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.125F, 7.15F, 0.886F, 0.5151F, 2.1216F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 1-3_r1", CubeListBuilder.create().texOffs(73, 100).addBox(-2.175F, -0.2452F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 0.4F, 2.2852F, -0.0742F, -3.1416F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 1-2_r1", CubeListBuilder.create().texOffs(86, 99).addBox(-2.085F, -0.3732F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 3.9F, 2.5455F, 0.0472F, -3.1416F, 0.0F));

		RightHand.addOrReplaceChild("Wrapped forearm 1-1_r1", CubeListBuilder.create().texOffs(91, 35).addBox(-2.085F, -0.0533F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.65F, 7.15F, 2.392F, 0.5746F, -3.1416F, 0.0F));

		// LeftArm mirrors RightArm's x position (8.8 against -8.8) and its y and z turns (0.0524
		// and -0.1745 against -0.0524 and 0.1745). It uses xRot -0.0698 instead of 0.1047, so the
		// two arms tilt differently front to back. Its slabs span x -3.08 to 3.52, centred on x
		// 0.22.
		PartDefinition LeftArm = Body.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(29, 17).addBox(-3.08F, 12.22F, -3.369F, 6.6F, 0.06F, 6.138F, new CubeDeformation(0.0F))
		.texOffs(84, 50).addBox(-1.39F, -1.78F, -1.2173F, 3.22F, 0.06F, 2.9946F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.8F, -15.1F, 0.2F, -0.0698F, 0.0524F, -0.1745F));

		// The left sleeve panels copy the right ones' sizes, box origins and rotations, with each
		// pivot x raised by 0.44: 0.9875 becomes 1.4275 for 6-5, and -0.22 becomes 0.22 for column
		// 4. They keep the right arm's yRot signs rather than reflecting them. addOrReplaceChild
		// needs names unique only within one parent, and a repeated name under LeftArm would
		// silently replace the earlier panel.
		LeftArm.addOrReplaceChild("Oversized_sleeve_6-5_r2", CubeListBuilder.create().texOffs(102, 123).addBox(-1.7179F, -0.2339F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4275F, -1.75F, 0.9283F, -0.671F, -2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_6-4_r2", CubeListBuilder.create().texOffs(27, 128).addBox(-2.49F, -0.0543F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2825F, -0.55F, 1.3574F, -0.1696F, -2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_6-3_r2", CubeListBuilder.create().texOffs(18, 137).addBox(-2.3092F, -0.4975F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7925F, 2.3F, 1.4613F, -0.0451F, -2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_6-2_r2", CubeListBuilder.create().texOffs(122, 81).addBox(-3.1243F, -0.4492F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.085F, 7.3F, 1.4183F, -0.0271F, -2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_6-1_r2", CubeListBuilder.create().texOffs(9, 140).addBox(-2.0153F, -0.4657F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2575F, 11.4F, 1.3509F, 0.6512F, -2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_5-5_r2", CubeListBuilder.create().texOffs(134, 120).addBox(-1.5961F, -0.224F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4275F, -1.75F, -0.3683F, -0.687F, -1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_5-4_r2", CubeListBuilder.create().texOffs(18, 132).addBox(-2.4173F, -0.5365F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2825F, -0.55F, -0.8574F, -0.23F, -1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_5-3_r2", CubeListBuilder.create().texOffs(9, 133).addBox(-2.2734F, -0.4905F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7925F, 2.3F, -1.3013F, -0.0871F, -1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_5-2_r2", CubeListBuilder.create().texOffs(36, 121).addBox(-2.1243F, -0.4452F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.085F, 7.3F, -1.6583F, -0.0681F, -1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_5-1_r2", CubeListBuilder.create().texOffs(9, 130).addBox(-2.0153F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2575F, 11.4F, -1.9109F, 0.6353F, -1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_4-5_r2", CubeListBuilder.create().texOffs(113, 122).addBox(-1.56F, -0.2353F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, -1.75F, -1.0167F, -0.6687F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_4-4_r2", CubeListBuilder.create().texOffs(18, 127).addBox(-2.22F, -0.5305F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, -0.55F, -1.9649F, -0.2467F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_4-3_r2", CubeListBuilder.create().texOffs(9, 123).addBox(-2.025F, -0.4868F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, 2.3F, -2.6825F, -0.1025F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_4-2_r2", CubeListBuilder.create().texOffs(133, 78).addBox(-2.91F, -0.4427F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, 7.3F, -3.1966F, -0.084F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_4-1_r2", CubeListBuilder.create().texOffs(133, 75).addBox(-2.91F, -0.4843F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, 11.4F, -3.5419F, 0.602F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_3-5_r2", CubeListBuilder.create().texOffs(120, 121).addBox(-1.667F, -0.224F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9875F, -1.75F, -0.3683F, -0.687F, 1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_3-4_r2", CubeListBuilder.create().texOffs(18, 122).addBox(-2.2011F, -0.5365F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8425F, -0.55F, -0.8574F, -0.23F, 1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_3-3_r2", CubeListBuilder.create().texOffs(27, 121).addBox(-1.9753F, -0.4905F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3525F, 2.3F, -1.3013F, -0.0871F, 1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_3-2_r2", CubeListBuilder.create().texOffs(45, 117).addBox(-1.8917F, -0.4452F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.645F, 7.3F, -1.6583F, -0.0681F, 1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_3-1_r2", CubeListBuilder.create().texOffs(27, 118).addBox(-2.0153F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8175F, 11.4F, -1.9109F, 0.6353F, 1.0152F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_2-5_r2", CubeListBuilder.create().texOffs(127, 120).addBox(-1.5451F, -0.2339F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9875F, -1.75F, 0.9283F, -0.671F, 2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_2-4_r2", CubeListBuilder.create().texOffs(36, 117).addBox(-2.1284F, -0.0543F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8425F, -0.55F, 1.3574F, -0.1696F, 2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_2-3_r2", CubeListBuilder.create().texOffs(54, 116).addBox(-1.9336F, -0.4975F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3525F, 2.3F, 1.4613F, -0.0451F, 2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_2-2_r2", CubeListBuilder.create().texOffs(111, 76).addBox(-2.8671F, -0.4492F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.645F, 7.3F, 1.4183F, -0.0271F, 2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_2-1_r2", CubeListBuilder.create().texOffs(54, 113).addBox(-2.0153F, -0.4657F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8175F, 11.4F, 1.3509F, 0.6512F, 2.1264F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_1-5_r2", CubeListBuilder.create().texOffs(63, 128).addBox(-1.56F, -0.2535F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, -1.75F, 1.5767F, -0.6372F, -3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_1-4_r2", CubeListBuilder.create().texOffs(45, 113).addBox(-2.22F, -0.0625F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, -0.55F, 2.4649F, -0.1317F, 3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_1-3_r2", CubeListBuilder.create().texOffs(63, 111).addBox(-2.025F, -0.4993F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, 2.3F, 2.8425F, -0.0228F, 3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_1-2_r2", CubeListBuilder.create().texOffs(122, 75).addBox(-2.91F, -0.45F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, 7.3F, 2.9566F, -0.0062F, -3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Oversized_sleeve_1-1_r2", CubeListBuilder.create().texOffs(111, 73).addBox(-2.91F, -0.4728F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.22F, 11.4F, 2.9819F, 0.6333F, -3.1416F, 0.0F));

		// LeftHand is the right hand's counterpart. Its pivot is (1.55, 10.4, -0.2), with z tilt
		// 0.0873 in place of -0.0873. Its slabs centre on x -0.65, and its panel pivots sit 1.3
		// lower in x than the right hand's: 2.8175 becomes 1.5175 for fist 6-3, and 0.65 becomes
		// -0.65 for the column 4 and 1 panels.
		PartDefinition LeftHand = LeftArm.addOrReplaceChild("LeftHand", CubeListBuilder.create().texOffs(0, 23).addBox(-3.95F, 7.87F, -3.882F, 6.6F, 0.06F, 6.204F, new CubeDeformation(0.0F))
		.texOffs(27, 25).addBox(-3.58F, 0.37F, -2.8542F, 5.86F, 0.06F, 5.5084F, new CubeDeformation(0.0F))
		.texOffs(53, 47).addBox(-2.53F, 10.42F, -3.0232F, 3.76F, 0.06F, 3.3464F, new CubeDeformation(0.0F))
		.texOffs(51, 30).addBox(-3.54F, 6.57F, -3.4721F, 5.78F, 0.06F, 5.1442F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.55F, 10.4F, -0.2F, -0.1047F, 0.0F, 0.0873F));

		// The left thumb negates the right thumb's x and its z turn (-2.86 and 0.384). Unlike the
		// panels, which are shifted, the thumb is mirrored.
		LeftHand.addOrReplaceChild("Tucked_thumb_r2", CubeListBuilder.create().texOffs(95, 124).addBox(-0.7F, -0.25F, -0.5F, 1.4F, 2.52F, 1.48F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.86F, 6.98F, -2.9F, -0.2443F, 0.0F, 0.384F));

		LeftHand.addOrReplaceChild("Bound_fist_6-3_r2", CubeListBuilder.create().texOffs(54, 137).addBox(-2.4722F, -0.485F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5175F, 6.6F, 0.2138F, -0.4664F, -2.1463F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_6-2_r2", CubeListBuilder.create().texOffs(54, 133).addBox(-2.318F, -0.4452F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.99F, 7.52F, 0.3365F, 0.2173F, -2.1463F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_6-1_r2", CubeListBuilder.create().texOffs(54, 130).addBox(-2.4926F, -0.2985F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.705F, 9.58F, -0.0599F, 0.9019F, -2.1463F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_5-3_r2", CubeListBuilder.create().texOffs(54, 127).addBox(-2.3652F, -0.4525F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5175F, 6.6F, -2.0138F, -0.5732F, -0.9953F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_5-2_r2", CubeListBuilder.create().texOffs(54, 123).addBox(-2.318F, -0.466F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.99F, 7.52F, -2.3765F, 0.0885F, -0.9953F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_5-1_r2", CubeListBuilder.create().texOffs(90, 115).addBox(-2.4926F, -0.3321F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.705F, 9.58F, -2.4801F, 0.8615F, -0.9953F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_4-3_r2", CubeListBuilder.create().texOffs(63, 118).addBox(-2.175F, -0.4493F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 6.6F, -3.1275F, -0.5821F, 0.0F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_4-2_r2", CubeListBuilder.create().texOffs(72, 117).addBox(-2.175F, -0.4698F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 7.52F, -3.7331F, 0.0208F, 0.0F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_4-1_r2", CubeListBuilder.create().texOffs(81, 115).addBox(-2.365F, -0.3773F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 9.58F, -3.6902F, 0.7974F, 0.0F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_3-3_r2", CubeListBuilder.create().texOffs(108, 113).addBox(-2.2708F, -0.4525F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8175F, 6.6F, -2.0138F, -0.5732F, 0.9953F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_3-2_r2", CubeListBuilder.create().texOffs(99, 112).addBox(-2.2506F, -0.466F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.29F, 7.52F, -2.3765F, 0.0885F, 0.9953F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_3-1_r2", CubeListBuilder.create().texOffs(90, 112).addBox(-2.4926F, -0.3321F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.005F, 9.58F, -2.4801F, 0.8615F, 0.9953F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_2-3_r2", CubeListBuilder.create().texOffs(118, 111).addBox(-2.1639F, -0.485F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8175F, 6.6F, 0.2138F, -0.4664F, 2.1463F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_2-2_r2", CubeListBuilder.create().texOffs(127, 110).addBox(-2.3151F, -0.4452F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.29F, 7.52F, 0.3365F, 0.2173F, 2.1463F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_2-1_r2", CubeListBuilder.create().texOffs(127, 107).addBox(-2.4926F, -0.2985F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.005F, 9.58F, -0.0599F, 0.9019F, 2.1463F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_1-3_r2", CubeListBuilder.create().texOffs(109, 110).addBox(-2.175F, -0.505F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 6.6F, 1.3275F, -0.3782F, -3.1416F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_1-2_r2", CubeListBuilder.create().texOffs(118, 107).addBox(-2.175F, -0.4348F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 7.52F, 1.6931F, 0.2577F, -3.1416F, 0.0F));

		LeftHand.addOrReplaceChild("Bound_fist_1-1_r2", CubeListBuilder.create().texOffs(45, 140).addBox(-2.365F, -0.3178F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 9.58F, 1.1502F, 0.8794F, -3.1416F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_6-3_r2", CubeListBuilder.create().texOffs(45, 135).addBox(-2.468F, -0.2393F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5475F, 0.4F, 1.0926F, -0.1103F, -2.1216F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_6-2_r2", CubeListBuilder.create().texOffs(45, 130).addBox(-2.2536F, -0.375F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.99F, 3.9F, 1.1128F, 0.0011F, -2.1216F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_6-1_r2", CubeListBuilder.create().texOffs(45, 128).addBox(-2.1676F, -0.0691F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.125F, 7.15F, 0.886F, 0.5151F, -2.1216F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_5-3_r2", CubeListBuilder.create().texOffs(45, 123).addBox(-2.4141F, -0.2229F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5475F, 0.4F, -1.2926F, -0.1747F, -1.02F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_5-2_r2", CubeListBuilder.create().texOffs(36, 139).addBox(-2.2536F, -0.3676F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.99F, 3.9F, -1.7528F, -0.0952F, -1.02F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_5-1_r2", CubeListBuilder.create().texOffs(36, 137).addBox(-2.1676F, -0.1036F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.125F, 7.15F, -2.126F, 0.3303F, -1.02F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_4-3_r2", CubeListBuilder.create().texOffs(36, 132).addBox(-2.175F, -0.2153F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 0.4F, -2.4852F, -0.1975F, 0.0F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_4-2_r2", CubeListBuilder.create().texOffs(36, 127).addBox(-2.085F, -0.3597F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 3.9F, -3.1855F, -0.1365F, 0.0F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_4-1_r2", CubeListBuilder.create().texOffs(90, 110).addBox(-2.085F, -0.116F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 7.15F, -3.632F, 0.2173F, 0.0F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_3-3_r2", CubeListBuilder.create().texOffs(72, 112).addBox(-2.0931F, -0.2229F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8475F, 0.4F, -1.2926F, -0.1747F, 1.02F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_3-2_r2", CubeListBuilder.create().texOffs(81, 110).addBox(-1.9202F, -0.3676F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.29F, 3.9F, -1.7528F, -0.0952F, 1.02F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_3-1_r2", CubeListBuilder.create().texOffs(90, 108).addBox(-2.1676F, -0.1036F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.425F, 7.15F, -2.126F, 0.3303F, 1.02F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_2-3_r2", CubeListBuilder.create().texOffs(100, 107).addBox(-2.0392F, -0.2393F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8475F, 0.4F, 1.0926F, -0.1103F, 2.1216F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_2-2_r2", CubeListBuilder.create().texOffs(109, 105).addBox(-1.9037F, -0.375F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.29F, 3.9F, 1.1128F, 0.0011F, 2.1216F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_2-1_r2", CubeListBuilder.create().texOffs(100, 105).addBox(-2.1676F, -0.0691F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.425F, 7.15F, 0.886F, 0.5151F, 2.1216F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_1-3_r2", CubeListBuilder.create().texOffs(27, 139).addBox(-2.175F, -0.2452F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 0.4F, 2.2852F, -0.0742F, -3.1416F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_1-2_r2", CubeListBuilder.create().texOffs(27, 134).addBox(-2.085F, -0.3732F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 3.9F, 2.5455F, 0.0472F, -3.1416F, 0.0F));

		LeftHand.addOrReplaceChild("Wrapped_forearm_1-1_r2", CubeListBuilder.create().texOffs(27, 132).addBox(-2.085F, -0.0533F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.65F, 7.15F, 2.392F, 0.5746F, -3.1416F, 0.0F));

		// RightLeg is a root child at (-5, 8, 0), one unit above Body's pivot, turned -0.0698
		// about y and 0.0524 about z. Its slabs lie at y -0.68, 10.55, 12.06 and 15.97 with widths
		// 7.72, 3.3, 4.56 and 2.04, all centred on x -0.12. For example, -3.98 + 7.72/2 = -0.12.
		PartDefinition RightLeg = partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(80, 23).addBox(-2.4F, 12.06F, -2.2F, 4.56F, 0.06F, 4.56F, new CubeDeformation(0.0F))
		.texOffs(73, 0).addBox(-3.98F, -0.68F, -3.65F, 7.72F, 0.06F, 7.72F, new CubeDeformation(0.0F))
		.texOffs(72, 109).addBox(-1.14F, 15.97F, -0.9188F, 2.04F, 0.06F, 1.9176F, new CubeDeformation(0.0F))
		.texOffs(122, 49).addBox(-1.77F, 10.55F, -1.411F, 3.3F, 0.06F, 3.102F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0F, 8.0F, 0.0F, 0.0F, -0.0698F, 0.0524F));

		// The 18 "Wooden peg" panels are six columns of three rows at y 10.58, 11.6 and 14.9, with
		// yRot ±1.02, ±2.1216, 0 or ±3.1416, and all 2 wide. The middle row is 4 tall and the
		// other two are 2 tall. Every xRot lies between 0.02 and 0.13, so these panels stand close
		// to upright.
		RightLeg.addOrReplaceChild("Wooden peg 6-3_r1", CubeListBuilder.create().texOffs(89, 125).addBox(-1.1468F, -0.4886F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1175F, 10.58F, 0.8116F, 0.0737F, -2.1216F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 6-2_r1", CubeListBuilder.create().texOffs(84, 125).addBox(-1.1803F, -0.3377F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.065F, 11.6F, 0.7531F, 0.1215F, -2.1216F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 6-1_r1", CubeListBuilder.create().texOffs(138, 60).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7425F, 14.9F, 0.5081F, 0.1004F, -2.1216F, 0.0F));

		// Peg pivots stay near the leg's axis. Columns 6 and 3 lie 1.2375 to the side of the
		// centre x -0.12 (1.1175 + 0.12), and the farthest z is column 1 row 3 at 1.4832.
		RightLeg.addOrReplaceChild("Wooden peg 5-3_r1", CubeListBuilder.create().texOffs(138, 57).addBox(-1.1468F, -0.4895F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1175F, 10.58F, -0.5316F, 0.0431F, -1.02F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 5-2_r1", CubeListBuilder.create().texOffs(138, 52).addBox(-1.1803F, -0.3418F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.065F, 11.6F, -0.5331F, 0.0996F, -1.02F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 5-1_r1", CubeListBuilder.create().texOffs(138, 33).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7425F, 14.9F, -0.4281F, 0.1004F, -1.02F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 4-3_r1", CubeListBuilder.create().texOffs(138, 30).addBox(-1.11F, -0.4898F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 10.58F, -1.2032F, 0.0264F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 4-2_r1", CubeListBuilder.create().texOffs(138, 115).addBox(-1.145F, -0.3441F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 11.6F, -1.1762F, 0.0847F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 4-1_r1", CubeListBuilder.create().texOffs(78, 67).addBox(-1.36F, -0.4475F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 14.9F, -0.8962F, 0.0959F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 3-3_r1", CubeListBuilder.create().texOffs(139, 72).addBox(-1.1468F, -0.4895F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3575F, 10.58F, -0.5316F, 0.0431F, 1.02F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 3-2_r1", CubeListBuilder.create().texOffs(116, 82).addBox(-1.1803F, -0.3418F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.305F, 11.6F, -0.5331F, 0.0996F, 1.02F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 3-1_r1", CubeListBuilder.create().texOffs(139, 69).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9825F, 14.9F, -0.4281F, 0.1004F, 1.02F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 2-3_r1", CubeListBuilder.create().texOffs(106, 66).addBox(-1.1468F, -0.4886F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3575F, 10.58F, 0.8116F, 0.0737F, 2.1216F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 2-2_r1", CubeListBuilder.create().texOffs(83, 74).addBox(-1.1803F, -0.3377F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.305F, 11.6F, 0.7531F, 0.1215F, 2.1216F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 2-1_r1", CubeListBuilder.create().texOffs(105, 79).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9825F, 14.9F, 0.5081F, 0.1004F, 2.1216F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 1-3_r1", CubeListBuilder.create().texOffs(53, 44).addBox(-1.11F, -0.4881F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 10.58F, 1.4832F, 0.0851F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 1-2_r1", CubeListBuilder.create().texOffs(74, 30).addBox(-1.145F, -0.3367F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 11.6F, 1.3962F, 0.1266F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Wooden peg 1-1_r1", CubeListBuilder.create().texOffs(64, 52).addBox(-1.36F, -0.4475F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 14.9F, 0.9762F, 0.0959F, -3.1416F, 0.0F));

		// The 24 "Baggy patched trouser leg" panels form six columns of four rows at y -0.65, 4.1,
		// 9.0 and 11.14. Their yRot values are exact sixths of a turn: ±1.0472 (60°), ±2.0944
		// (120°), 0 or ±3.1416. The bottom row tilts by 0.96 to 0.99, far more than the upper
		// rows, which stay within 0.29 of upright.
		RightLeg.addOrReplaceChild("Baggy patched trouser leg 6-4_r1", CubeListBuilder.create().texOffs(100, 73).addBox(-2.7507F, -0.1182F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.775F, -0.65F, 1.8814F, -0.0757F, -2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 6-3_r1", CubeListBuilder.create().texOffs(128, 69).addBox(-2.82F, -0.0485F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0525F, 4.1F, 2.1216F, -0.0348F, -2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 6-2_r1", CubeListBuilder.create().texOffs(117, 69).addBox(-2.655F, -0.3979F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3F, 9.0F, 2.0345F, 0.2419F, -2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 6-1_r1", CubeListBuilder.create().texOffs(61, 77).addBox(-2.98F, -0.1388F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8125F, 11.14F, 1.8231F, 0.9865F, -2.0944F, 0.0F));

		// Columns 5 and 3 move from z -1.4614 at the top to -1.9145 at row 2, then back to -1.5631
		// at the bottom. Front column 4 follows the same pattern, peaking at -3.8891 in row 2.
		RightLeg.addOrReplaceChild("Baggy patched trouser leg 5-4_r1", CubeListBuilder.create().texOffs(72, 74).addBox(-2.7507F, -0.1209F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.775F, -0.65F, -1.4614F, -0.059F, -1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 5-3_r1", CubeListBuilder.create().texOffs(89, 72).addBox(-2.82F, -0.5418F, 0.0F, 5.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0525F, 4.1F, -1.5416F, -0.0816F, -1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 5-2_r1", CubeListBuilder.create().texOffs(106, 69).addBox(-2.655F, -0.389F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3F, 9.0F, -1.9145F, 0.2725F, -1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 5-1_r1", CubeListBuilder.create().texOffs(22, 83).addBox(-2.98F, -0.1596F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8125F, 11.14F, -1.5631F, 0.9701F, -1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 4-4_r1", CubeListBuilder.create().texOffs(0, 87).addBox(-2.82F, -0.122F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, -0.65F, -3.1329F, -0.0506F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 4-3_r1", CubeListBuilder.create().texOffs(11, 83).addBox(-2.655F, -0.5365F, 0.0F, 5.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 4.1F, -3.3733F, -0.1049F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 4-2_r1", CubeListBuilder.create().texOffs(0, 83).addBox(-2.655F, -0.3842F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 9.0F, -3.8891F, 0.2876F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 4-1_r1", CubeListBuilder.create().texOffs(22, 80).addBox(-2.98F, -0.1699F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 11.14F, -3.2562F, 0.9616F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 3-4_r1", CubeListBuilder.create().texOffs(35, 78).addBox(-2.8893F, -0.1209F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.015F, -0.65F, -1.4614F, -0.059F, 1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 3-3_r1", CubeListBuilder.create().texOffs(50, 76).addBox(-2.4558F, -0.5418F, 0.0F, 5.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2925F, 4.1F, -1.5416F, -0.0816F, 1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 3-2_r1", CubeListBuilder.create().texOffs(61, 73).addBox(-2.655F, -0.389F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.54F, 9.0F, -1.9145F, 0.2725F, 1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 3-1_r1", CubeListBuilder.create().texOffs(50, 73).addBox(-2.98F, -0.1596F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0525F, 11.14F, -1.5631F, 0.9701F, 1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 2-4_r1", CubeListBuilder.create().texOffs(11, 77).addBox(-2.8893F, -0.1182F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.015F, -0.65F, 1.8814F, -0.0757F, 2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 2-3_r1", CubeListBuilder.create().texOffs(0, 77).addBox(-2.4558F, -0.0485F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2925F, 4.1F, 2.1216F, -0.0348F, 2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 2-2_r1", CubeListBuilder.create().texOffs(123, 65).addBox(-2.655F, -0.3979F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.54F, 9.0F, 2.0345F, 0.2419F, 2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 2-1_r1", CubeListBuilder.create().texOffs(78, 71).addBox(-2.98F, -0.1388F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0525F, 11.14F, 1.8231F, 0.9865F, 2.0944F, 0.0F));

		// Column 1 reaches z 4.0091 at row 2, farther out than column 4's -3.8891, so the ring of
		// trouser panels reaches slightly farther toward positive z than toward negative z.
		RightLeg.addOrReplaceChild("Baggy patched trouser leg 1-4_r1", CubeListBuilder.create().texOffs(95, 66).addBox(-2.82F, -0.1166F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, -0.65F, 3.5529F, -0.0841F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 1-3_r1", CubeListBuilder.create().texOffs(112, 63).addBox(-2.655F, -0.0498F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 4.1F, 3.9533F, -0.0114F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 1-2_r1", CubeListBuilder.create().texOffs(127, 61).addBox(-2.655F, -0.402F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 9.0F, 4.0091F, 0.2264F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Baggy patched trouser leg 1-1_r1", CubeListBuilder.create().texOffs(127, 58).addBox(-2.98F, -0.1284F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.12F, 11.14F, 3.5162F, 0.9944F, -3.1416F, 0.0F));

		// LeftLeg mirrors RightLeg's pivot (x 5 against -5) and its turns (0.0698 and -0.0524
		// against -0.0698 and 0.0524). Its slabs and panels copy the right leg's with x raised by
		// 0.24, so they centre on x 0.12. For example, peg 6-3 moves from 1.1175 to 1.3575.
		PartDefinition LeftLeg = partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(80, 29).addBox(-2.16F, 12.06F, -2.2F, 4.56F, 0.06F, 4.56F, new CubeDeformation(0.0F))
		.texOffs(41, 8).addBox(-3.74F, -0.68F, -3.65F, 7.72F, 0.06F, 7.72F, new CubeDeformation(0.0F))
		.texOffs(54, 140).addBox(-0.9F, 15.97F, -0.9188F, 2.04F, 0.06F, 1.9176F, new CubeDeformation(0.0F))
		.texOffs(98, 50).addBox(-1.53F, 10.55F, -1.411F, 3.3F, 0.06F, 3.102F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0F, 8.0F, 0.0F, 0.0F, 0.0698F, -0.0524F));

		LeftLeg.addOrReplaceChild("Wooden_peg_6-3_r2", CubeListBuilder.create().texOffs(87, 131).addBox(-1.1468F, -0.4886F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3575F, 10.58F, 0.8116F, 0.0737F, -2.1216F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_6-2_r2", CubeListBuilder.create().texOffs(83, 135).addBox(-1.1803F, -0.3377F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.305F, 11.6F, 0.7531F, 0.1215F, -2.1216F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_6-1_r2", CubeListBuilder.create().texOffs(78, 140).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9825F, 14.9F, 0.5081F, 0.1004F, -2.1216F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_5-3_r2", CubeListBuilder.create().texOffs(73, 140).addBox(-1.1468F, -0.4895F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3575F, 10.58F, -0.5316F, 0.0431F, -1.02F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_5-2_r2", CubeListBuilder.create().texOffs(78, 135).addBox(-1.1803F, -0.3418F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.305F, 11.6F, -0.5331F, 0.0996F, -1.02F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_5-1_r2", CubeListBuilder.create().texOffs(73, 137).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9825F, 14.9F, -0.4281F, 0.1004F, -1.02F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_4-3_r2", CubeListBuilder.create().texOffs(68, 141).addBox(-1.11F, -0.4898F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 10.58F, -1.2032F, 0.0264F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_4-2_r2", CubeListBuilder.create().texOffs(68, 136).addBox(-1.145F, -0.3441F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 11.6F, -1.1762F, 0.0847F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_4-1_r2", CubeListBuilder.create().texOffs(73, 134).addBox(-1.36F, -0.4475F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 14.9F, -0.8962F, 0.0959F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_3-3_r2", CubeListBuilder.create().texOffs(63, 139).addBox(-1.1468F, -0.4895F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1175F, 10.58F, -0.5316F, 0.0431F, 1.02F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_3-2_r2", CubeListBuilder.create().texOffs(63, 134).addBox(-1.1803F, -0.3418F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.065F, 11.6F, -0.5331F, 0.0996F, 1.02F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_3-1_r2", CubeListBuilder.create().texOffs(68, 133).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7425F, 14.9F, -0.4281F, 0.1004F, 1.02F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_2-3_r2", CubeListBuilder.create().texOffs(75, 131).addBox(-1.1468F, -0.4886F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1175F, 10.58F, 0.8116F, 0.0737F, 2.1216F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_2-2_r2", CubeListBuilder.create().texOffs(82, 130).addBox(-1.1803F, -0.3377F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.065F, 11.6F, 0.7531F, 0.1215F, 2.1216F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_2-1_r2", CubeListBuilder.create().texOffs(63, 131).addBox(-1.3857F, -0.4472F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7425F, 14.9F, 0.5081F, 0.1004F, 2.1216F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_1-3_r2", CubeListBuilder.create().texOffs(70, 130).addBox(-1.11F, -0.4881F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 10.58F, 1.4832F, 0.0851F, -3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_1-2_r2", CubeListBuilder.create().texOffs(77, 126).addBox(-1.145F, -0.3367F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 11.6F, 1.3962F, 0.1266F, -3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Wooden_peg_1-1_r2", CubeListBuilder.create().texOffs(89, 128).addBox(-1.36F, -0.4475F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 14.9F, 0.9762F, 0.0959F, -3.1416F, 0.0F));

		// The left trouser panels keep the right leg's yRot signs, box origins and sizes, and only
		// pivot x moves, by +0.24. The two legs' panel sets are translated copies, not
		// reflections.
		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_6-4_r2", CubeListBuilder.create().texOffs(66, 92).addBox(-2.7507F, -0.1182F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.015F, -0.65F, 1.8814F, -0.0757F, -2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_6-3_r2", CubeListBuilder.create().texOffs(77, 89).addBox(-2.82F, -0.0485F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2925F, 4.1F, 2.1216F, -0.0348F, -2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_6-2_r2", CubeListBuilder.create().texOffs(66, 88).addBox(-2.655F, -0.3979F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.54F, 9.0F, 2.0345F, 0.2419F, -2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_6-1_r2", CubeListBuilder.create().texOffs(33, 94).addBox(-2.98F, -0.1388F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0525F, 11.14F, 1.8231F, 0.9865F, -2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_5-4_r2", CubeListBuilder.create().texOffs(44, 93).addBox(-2.7507F, -0.1209F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.015F, -0.65F, -1.4614F, -0.059F, -1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_5-3_r2", CubeListBuilder.create().texOffs(55, 87).addBox(-2.82F, -0.5418F, 0.0F, 5.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2925F, 4.1F, -1.5416F, -0.0816F, -1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_5-2_r2", CubeListBuilder.create().texOffs(68, 84).addBox(-2.655F, -0.389F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.54F, 9.0F, -1.9145F, 0.2725F, -1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_5-1_r2", CubeListBuilder.create().texOffs(22, 93).addBox(-2.98F, -0.1596F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0525F, 11.14F, -1.5631F, 0.9701F, -1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_4-4_r2", CubeListBuilder.create().texOffs(33, 88).addBox(-2.82F, -0.122F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, -0.65F, -3.1329F, -0.0506F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_4-3_r2", CubeListBuilder.create().texOffs(44, 86).addBox(-2.655F, -0.5365F, 0.0F, 5.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 4.1F, -3.3733F, -0.1049F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_4-2_r2", CubeListBuilder.create().texOffs(57, 83).addBox(-2.655F, -0.3842F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 9.0F, -3.8891F, 0.2876F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_4-1_r2", CubeListBuilder.create().texOffs(0, 93).addBox(-2.98F, -0.1699F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 11.14F, -3.2562F, 0.9616F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_3-4_r2", CubeListBuilder.create().texOffs(11, 90).addBox(-2.8893F, -0.1209F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.775F, -0.65F, -1.4614F, -0.059F, 1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_3-3_r2", CubeListBuilder.create().texOffs(22, 86).addBox(-2.4558F, -0.5418F, 0.0F, 5.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0525F, 4.1F, -1.5416F, -0.0816F, 1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_3-2_r2", CubeListBuilder.create().texOffs(33, 84).addBox(-2.655F, -0.389F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3F, 9.0F, -1.9145F, 0.2725F, 1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_3-1_r2", CubeListBuilder.create().texOffs(46, 83).addBox(-2.98F, -0.1596F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8125F, 11.14F, -1.5631F, 0.9701F, 1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_2-4_r2", CubeListBuilder.create().texOffs(94, 85).addBox(-2.8893F, -0.1182F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.775F, -0.65F, 1.8814F, -0.0757F, 2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_2-3_r2", CubeListBuilder.create().texOffs(83, 83).addBox(-2.4558F, -0.0485F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0525F, 4.1F, 2.1216F, -0.0348F, 2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_2-2_r2", CubeListBuilder.create().texOffs(72, 80).addBox(-2.655F, -0.3979F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3F, 9.0F, 2.0345F, 0.2419F, 2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_2-1_r2", CubeListBuilder.create().texOffs(61, 80).addBox(-2.98F, -0.1388F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8125F, 11.14F, 1.8231F, 0.9865F, 2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_1-4_r2", CubeListBuilder.create().texOffs(105, 82).addBox(-2.82F, -0.1166F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, -0.65F, 3.5529F, -0.0841F, -3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_1-3_r2", CubeListBuilder.create().texOffs(94, 79).addBox(-2.655F, -0.0498F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 4.1F, 3.9533F, -0.0114F, -3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_1-2_r2", CubeListBuilder.create().texOffs(83, 79).addBox(-2.655F, -0.402F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 9.0F, 4.0091F, 0.2264F, -3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Baggy_patched_trouser_leg_1-1_r2", CubeListBuilder.create().texOffs(133, 84).addBox(-2.98F, -0.1284F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.12F, 11.14F, 3.5162F, 0.9944F, -3.1416F, 0.0F));
		// UVs are divided by 144 in both directions, so texOffs and box sizes are measured in
		// texels of a 144-texel square. A texture file of another pixel size is sampled at the
		// same relative positions. The highest offset in use still fits: forearm panel 6-1 starts
		// at v 141 and, being 1 tall and 0 deep, ends at 142.
		return LayerDefinition.create(meshdefinition, 144, 144);
	}

	/**
	 * Draws the baked tree by rendering the three root children. Each ModelPart.render pushes the
	 * pose, translates by the part's offset divided by 16, applies its rotation, draws its cubes
	 * and recurses into its children. A part added to the root in createBodyLayer is not drawn
	 * unless it is also fetched in the constructor and rendered here. The packed colour is passed
	 * unchanged to all three calls.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Nothing here resets or sets part rotations on each frame, so the model shows the baked pose
	 * from createBodyLayer. Any change made by other code to the public part fields stays in
	 * effect for later frames. limbSwing, ageInTicks and the head angles are ignored.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}
}
