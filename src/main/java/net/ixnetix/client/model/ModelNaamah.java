/*
 * Builds and draws a fixed-pose, many-jointed entity model: a torso with a head, two arms with
 * two-segment fingers, two legs, a five-segment tail and two hinged panel groups on the back.
 * createBodyLayer describes the whole part tree as boxes with pivots, rotations and texture
 * offsets on a 128 by 128 texture. The constructor takes the tree baked from that definition and
 * walks the same names downward, keeping a reference to each named joint. renderToBuffer draws
 * everything under the root part, and setupAnim changes nothing, so the pose on screen is the one
 * written in createBodyLayer. The part names and nesting in createBodyLayer and the lookups in the
 * constructor must stay in step.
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

/**
 * T only narrows which entity a renderer may hand in; no method here reads the entity or any of
 * the animation arguments.
 */
public class ModelNaamah<T extends Entity> extends EntityModel<T> {
	// This layer location should be baked with EntityRendererProvider.Context in the entity renderer and passed into
	// this model's constructor
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "model_naamah"), "main");
	/**
	 * Handles to the jointed parts, set once by the constructor. The references are final, but a
	 * ModelPart's own rotation and offset fields stay writable, so code holding this model can
	 * pose any of these parts before rendering. Parts whose names end in _r1, and other purely
	 * decorative children, get no field and move only with their parent.
	 */
	public final ModelPart root;
	public final ModelPart body;
	public final ModelPart torso;
	public final ModelPart neck;
	public final ModelPart head;
	public final ModelPart face_mask;
	public final ModelPart ears;
	public final ModelPart horns;
	public final ModelPart horn_left_root;
	public final ModelPart horn_left_mid;
	public final ModelPart horn_left_end;
	public final ModelPart horn_left_tip_b;
	public final ModelPart horn_right_root;
	public final ModelPart horn_right_mid;
	public final ModelPart horn_right_tip_b;
	public final ModelPart hair_crown;
	public final ModelPart hair_back;
	public final ModelPart left_arm;
	public final ModelPart left_shoulder_flames;
	public final ModelPart left_forearm;
	public final ModelPart l_wrist;
	public final ModelPart l_hand;
	public final ModelPart l_thumb_1;
	public final ModelPart l_thumb_2;
	public final ModelPart l_index_1;
	public final ModelPart l_index_2;
	public final ModelPart l_middle_1;
	public final ModelPart l_middle_2;
	public final ModelPart l_ring_1;
	public final ModelPart l_ring_2;
	public final ModelPart l_pinky_1;
	public final ModelPart l_pinky_2;
	public final ModelPart right_arm;
	public final ModelPart right_forearm;
	public final ModelPart r_wrist;
	public final ModelPart r_hand;
	public final ModelPart r_thumb_1;
	public final ModelPart r_thumb_2;
	public final ModelPart r_index_1;
	public final ModelPart r_index_2;
	public final ModelPart r_middle_1;
	public final ModelPart r_middle_2;
	public final ModelPart r_ring_1;
	public final ModelPart r_ring_2;
	public final ModelPart r_pinky_1;
	public final ModelPart r_pinky_2;
	public final ModelPart wings;
	public final ModelPart right_wing;
	public final ModelPart right_wing_outer;
	public final ModelPart left_wing;
	public final ModelPart left_wing_outer;
	public final ModelPart hips;
	public final ModelPart right_leg;
	public final ModelPart right_knee;
	public final ModelPart right_foot;
	public final ModelPart left_leg;
	public final ModelPart left_knee;
	public final ModelPart left_foot;
	public final ModelPart tail_1;
	public final ModelPart tail_2;
	public final ModelPart tail_3;
	public final ModelPart tail_4;
	public final ModelPart tail_tip;

	/**
	 * Expects the tree produced from createBodyLayer. Each lookup starts from a field assigned on
	 * an earlier line, so a parent's line must stay above its children's. Every name must exist
	 * under exactly that parent in createBodyLayer; renaming or re-parenting a part there without
	 * changing the matching lookup here breaks construction.
	 */
	public ModelNaamah(ModelPart root) {
		// The argument itself is not kept: only its child named root and everything beneath it is
		// stored and later drawn.
		this.root = root.getChild("root");
		this.body = this.root.getChild("body");
		this.torso = this.body.getChild("torso");
		this.neck = this.torso.getChild("neck");
		this.head = this.neck.getChild("head");
		this.face_mask = this.head.getChild("face_mask");
		this.ears = this.head.getChild("ears");
		this.horns = this.head.getChild("horns");
		// The left horn is a chain of four segments while the right horn has three, so the two
		// sides are not mirror copies and must be edited separately.
		this.horn_left_root = this.horns.getChild("horn_left_root");
		this.horn_left_mid = this.horn_left_root.getChild("horn_left_mid");
		this.horn_left_end = this.horn_left_mid.getChild("horn_left_end");
		this.horn_left_tip_b = this.horn_left_end.getChild("horn_left_tip_b");
		this.horn_right_root = this.horns.getChild("horn_right_root");
		this.horn_right_mid = this.horn_right_root.getChild("horn_right_mid");
		this.horn_right_tip_b = this.horn_right_mid.getChild("horn_right_tip_b");
		this.hair_crown = this.head.getChild("hair_crown");
		this.hair_back = this.head.getChild("hair_back");
		this.left_arm = this.torso.getChild("left_arm");
		this.left_shoulder_flames = this.left_arm.getChild("left_shoulder_flames");
		this.left_forearm = this.left_arm.getChild("left_forearm");
		this.l_wrist = this.left_forearm.getChild("l_wrist");
		this.l_hand = this.l_wrist.getChild("l_hand");
		this.l_thumb_1 = this.l_hand.getChild("l_thumb_1");
		this.l_thumb_2 = this.l_thumb_1.getChild("l_thumb_2");
		this.l_index_1 = this.l_hand.getChild("l_index_1");
		this.l_index_2 = this.l_index_1.getChild("l_index_2");
		this.l_middle_1 = this.l_hand.getChild("l_middle_1");
		this.l_middle_2 = this.l_middle_1.getChild("l_middle_2");
		this.l_ring_1 = this.l_hand.getChild("l_ring_1");
		this.l_ring_2 = this.l_ring_1.getChild("l_ring_2");
		this.l_pinky_1 = this.l_hand.getChild("l_pinky_1");
		this.l_pinky_2 = this.l_pinky_1.getChild("l_pinky_2");
		this.right_arm = this.torso.getChild("right_arm");
		this.right_forearm = this.right_arm.getChild("right_forearm");
		this.r_wrist = this.right_forearm.getChild("r_wrist");
		this.r_hand = this.r_wrist.getChild("r_hand");
		this.r_thumb_1 = this.r_hand.getChild("r_thumb_1");
		this.r_thumb_2 = this.r_thumb_1.getChild("r_thumb_2");
		this.r_index_1 = this.r_hand.getChild("r_index_1");
		this.r_index_2 = this.r_index_1.getChild("r_index_2");
		this.r_middle_1 = this.r_hand.getChild("r_middle_1");
		this.r_middle_2 = this.r_middle_1.getChild("r_middle_2");
		this.r_ring_1 = this.r_hand.getChild("r_ring_1");
		this.r_ring_2 = this.r_ring_1.getChild("r_ring_2");
		this.r_pinky_1 = this.r_hand.getChild("r_pinky_1");
		this.r_pinky_2 = this.r_pinky_1.getChild("r_pinky_2");
		this.wings = this.torso.getChild("wings");
		this.right_wing = this.wings.getChild("right_wing");
		this.right_wing_outer = this.right_wing.getChild("right_wing_outer");
		this.left_wing = this.wings.getChild("left_wing");
		this.left_wing_outer = this.left_wing.getChild("left_wing_outer");
		this.hips = this.body.getChild("hips");
		this.right_leg = this.hips.getChild("right_leg");
		this.right_knee = this.right_leg.getChild("right_knee");
		this.right_foot = this.right_knee.getChild("right_foot");
		this.left_leg = this.hips.getChild("left_leg");
		this.left_knee = this.left_leg.getChild("left_knee");
		this.left_foot = this.left_knee.getChild("left_foot");
		this.tail_1 = this.hips.getChild("tail_1");
		this.tail_2 = this.tail_1.getChild("tail_2");
		this.tail_3 = this.tail_2.getChild("tail_3");
		this.tail_4 = this.tail_3.getChild("tail_4");
		this.tail_tip = this.tail_4.getChild("tail_tip");
	}

	/**
	 * Coordinates are model units with Y growing downward, offsets are relative to the parent's
	 * pivot after the parent's rotation, and rotations are in radians. Worked height: root 24,
	 * body -19, torso 0, neck -10.8 and head -2.6 put the head pivot at 24 - 19 - 10.8 - 2.6 =
	 * -8.4, and the head box reaches 6.6 higher, to -15.0, so the head top stands 39 units above
	 * the ground line at 24.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The root pivot at y = 24 is the ground line for Minecraft entity models, so every part
		// is placed by negative (upward) offsets from it. Root carries no boxes and no rotation,
		// so it only sets that origin for the rest of the tree.
		PartDefinition root = partdefinition.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// An empty group that lifts both torso and hips 19 units above the ground line. Because
		// both halves hang from it, moving or rotating body carries the upper and lower body
		// together.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, -19.0F, 0.0F));

		// Three boxes on one part: a waist from y -4.0 to 1.0, a chest from -10.8 to -3.8 and a
		// wide bar from -11.0 to -9.2 spanning x -4.6 to 4.6. The neck, arms and back groups below
		// are placed against these faces. A CubeDeformation of 0 means each box is drawn at
		// exactly its given size, with no inflation.
		PartDefinition torso = body.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(53, 45).addBox(-2.6F, -4.0F, -1.9F, 5.2F, 5.0F, 3.8F, new CubeDeformation(0.0F))
		.texOffs(50, 18).addBox(-3.9F, -10.8F, -2.2F, 7.8F, 7.0F, 4.4F, new CubeDeformation(0.0F))
		.texOffs(1, 86).addBox(-4.6F, -11.0F, -1.85F, 9.2F, 1.8F, 3.7F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// The pivot at -10.8 is the chest box's top face, so the neck stands on the chest. Its box
		// runs from -3.0 to 0.2, sinking 0.2 into the chest so no gap shows at the joint.
		PartDefinition neck = torso.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(68, 77).addBox(-1.3F, -3.0F, -1.3F, 2.6F, 3.2F, 2.6F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -10.8F, 0.0F));

		// The head pivot sits 2.6 up the neck while the neck's top is at 3.0, so the head's lower
		// face overlaps the neck by 0.4. The head box spans -3.2 to 3.2 on X and Z; the mask,
		// ears, horns and hair offsets below are chosen against those faces.
		PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create().texOffs(23, 1).addBox(-3.2F, -6.6F, -3.2F, 6.4F, 6.6F, 6.4F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -2.6F, 0.0F));

		// Pivot x 1.8 plus box x 1.05 to 1.56 places this slab from 2.85 to 3.36, straddling the
		// head's +X face at 3.2. Its Z run, -3.2 + 0.3 to -3.2 + 4.4, covers -2.9 to 1.2 along
		// that side.
		PartDefinition face_mask = head.addOrReplaceChild("face_mask", CubeListBuilder.create().texOffs(18, 67).addBox(1.05F, -2.1F, 0.3F, 0.51F, 3.3F, 4.1F, new CubeDeformation(0.0F)), PartPose.offset(1.8F, -4.4F, -3.2F));

		// Boxes added to one part all share that part's pose, so every slab that needs its own
		// tilt is a separate child with offsetAndRotation, as this one and each later _r1 part is.
		face_mask.addOrReplaceChild("mask_cheek_taper_r1", CubeListBuilder.create().texOffs(118, 113).addBox(-0.95F, -0.9F, -0.25F, 1.95F, 1.8F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 1.1F, 0.1F, 0.0F, -0.0873F, -0.1745F));

		face_mask.addOrReplaceChild("mask_upper_brow_r1", CubeListBuilder.create().texOffs(49, 101).addBox(-1.2F, -1.5F, -0.28F, 2.52F, 2.9F, 0.73F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2F, -0.8F, 0.1F, 0.0F, -0.0698F, 0.1047F));

		// The group sits 3.1 below the head pivot; each ear pivots at x 3.2 or -3.2, the head's
		// side faces. The right ear's box extends toward -X (-2.1 to 0.2) and the left's toward
		// +X, and their yaw and roll have opposite signs, so the pair mirrors.
		PartDefinition ears = head.addOrReplaceChild("ears", CubeListBuilder.create(), PartPose.offset(0.0F, -3.1F, 0.0F));

		ears.addOrReplaceChild("ear_left_r1", CubeListBuilder.create().texOffs(109, 113).addBox(-0.2F, -0.6F, -0.6F, 2.3F, 1.3F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, 0.0F, 0.0F, 0.0F, -0.3142F, -0.2443F));

		ears.addOrReplaceChild("ear_right_r1", CubeListBuilder.create().texOffs(100, 113).addBox(-2.1F, -0.6F, -0.6F, 2.3F, 1.3F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2F, 0.0F, 0.0F, 0.0F, 0.3142F, 0.2443F));

		// The pivot at y -6.2 is 0.4 below the head's top face at -6.6, and z -2.5 is 0.7 behind
		// the front face at -3.2, so both horn roots start inside the upper front of the head.
		PartDefinition horns = head.addOrReplaceChild("horns", CubeListBuilder.create(), PartPose.offset(0.0F, -6.2F, -2.5F));

		// Each segment's child pivots 0.2 short of the parent box's far end: root runs x -0.3 to
		// 2.5 and mid pivots at 2.3; mid runs -0.2 to 2.8 and end pivots at 2.6; end runs -0.2 to
		// 2.4 and the tip at 2.2. With child boxes starting at -0.2, every joint overlaps by 0.4,
		// and each segment's roll adds on top of its parent's, bending the chain.
		PartDefinition horn_left_root = horns.addOrReplaceChild("horn_left_root", CubeListBuilder.create().texOffs(22, 107).addBox(-0.3F, -0.85F, -0.8F, 2.8F, 1.6F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9F, 0.1F, 0.0F, 0.2094F, 0.1745F, -0.5934F));

		PartDefinition horn_left_mid = horn_left_root.addOrReplaceChild("horn_left_mid", CubeListBuilder.create().texOffs(89, 113).addBox(-0.2F, -0.7F, -0.65F, 3.0F, 1.3F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3F, 0.0F, 0.0F, 0.0F, 0.2094F, 0.9774F));

		PartDefinition horn_left_end = horn_left_mid.addOrReplaceChild("horn_left_end", CubeListBuilder.create().texOffs(85, 118).addBox(-0.2F, -0.55F, -0.5F, 2.6F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6F, 0.0F, 0.0F, 0.0F, 0.1396F, 0.7679F));

		horn_left_end.addOrReplaceChild("horn_left_tip_b", CubeListBuilder.create().texOffs(5, 123).addBox(-0.2F, -0.4F, -0.35F, 2.0F, 0.7F, 0.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2F, 0.0F, 0.0F, 0.0F, 0.1047F, 0.384F));

		// Starts from the opposite side with the same pitch, the yaw negated and the roll of
		// opposite sign, and its boxes extend toward -X from each pivot. The same 0.2-short
		// spacing holds: root runs x -2.2 to 0.3 and mid pivots at -2.0.
		PartDefinition horn_right_root = horns.addOrReplaceChild("horn_right_root", CubeListBuilder.create().texOffs(74, 113).addBox(-2.2F, -0.75F, -0.7F, 2.5F, 1.4F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9F, 0.1F, 0.0F, 0.2094F, -0.1745F, 0.5236F));

		PartDefinition horn_right_mid = horn_right_root.addOrReplaceChild("horn_right_mid", CubeListBuilder.create().texOffs(41, 118).addBox(-2.3F, -0.6F, -0.55F, 2.5F, 1.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 0.0F, 0.0F, 0.0F, -0.2094F, -1.0123F));

		horn_right_mid.addOrReplaceChild("horn_right_tip_b", CubeListBuilder.create().texOffs(120, 118).addBox(-1.8F, -0.45F, -0.4F, 2.0F, 0.8F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1F, 0.0F, 0.0F, 0.0F, -0.1396F, -0.6283F));

		// The group pivots near the head top. Every piece below is a sibling placed in this
		// group's space, so the stacked s1, s2 and s3 pieces of each strand are positioned by
		// precomputed offsets rather than by parenting; moving or rotating one piece leaves the
		// pieces above it where they were, and their offsets must be changed by hand to follow.
		PartDefinition hair_crown = head.addOrReplaceChild("hair_crown", CubeListBuilder.create(), PartPose.offset(0.0F, -6.4F, 0.2F));

		hair_crown.addOrReplaceChild("hair_temple_r_r1", CubeListBuilder.create().texOffs(44, 67).addBox(-1.4F, -1.8F, -1.8F, 2.4F, 3.6F, 3.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 0.2F, 1.2F, -0.1396F, 0.2443F, -0.2793F));

		hair_crown.addOrReplaceChild("hair_temple_l_r1", CubeListBuilder.create().texOffs(30, 67).addBox(-1.0F, -1.8F, -1.8F, 2.4F, 3.6F, 3.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 0.2F, 1.2F, -0.1396F, -0.2443F, 0.2793F));

		// The rear strand climbs through pivots at y -2.2, -4.635 and -6.874. Each box extends
		// upward from its pivot (s1 to -5.6, s2 to -7.635 before rotation), so every piece's pivot
		// lies inside the upper part of the piece beneath it.
		hair_crown.addOrReplaceChild("hf_rear_c_s3_r1", CubeListBuilder.create().texOffs(27, 101).addBox(-0.85F, -2.4F, -0.65F, 1.7F, 2.4F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.134F, -6.874F, 4.08F, -0.0349F, 0.0F, 0.1745F));

		hair_crown.addOrReplaceChild("hf_rear_c_s2_r1", CubeListBuilder.create().texOffs(54, 86).addBox(-1.5F, -3.0F, -1.05F, 3.0F, 3.0F, 2.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.342F, -4.635F, 3.593F, -0.2094F, 0.0F, -0.2094F));

		hair_crown.addOrReplaceChild("hf_rear_c_s1_r1", CubeListBuilder.create().texOffs(26, 77).addBox(-2.1F, -3.4F, -1.4F, 4.2F, 3.4F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.2F, 2.6F, -0.384F, 0.0F, 0.1396F));

		// The side strands are placed as mirror pairs in X (for example -3.8 and 3.8 at the base)
		// with rolls of opposite sign, but their upper offsets and rolls differ slightly, so the
		// two sides do not match exactly.
		hair_crown.addOrReplaceChild("hf_sweep_r_s3_r1", CubeListBuilder.create().texOffs(86, 101).addBox(-0.65F, -2.2F, -0.65F, 1.3F, 2.2F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.626F, -5.162F, 1.362F, -0.0349F, 0.0F, 0.2793F));

		hair_crown.addOrReplaceChild("hf_sweep_r_s2_r1", CubeListBuilder.create().texOffs(118, 86).addBox(-1.15F, -2.8F, -1.05F, 2.3F, 2.8F, 2.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.175F, -3.038F, 1.133F, -0.1047F, 0.0F, -0.2094F));

		hair_crown.addOrReplaceChild("hf_sweep_r_s1_r1", CubeListBuilder.create().texOffs(1, 77).addBox(-1.6F, -3.2F, -1.5F, 3.2F, 3.2F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8F, -1.0F, 0.7F, -0.1745F, 0.0F, -0.5934F));

		hair_crown.addOrReplaceChild("hf_sweep_l_s3_r1", CubeListBuilder.create().texOffs(78, 101).addBox(-0.65F, -2.2F, -0.65F, 1.3F, 2.2F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.77F, -5.096F, 1.362F, -0.0349F, 0.0F, -0.2443F));

		hair_crown.addOrReplaceChild("hf_sweep_l_s2_r1", CubeListBuilder.create().texOffs(107, 86).addBox(-1.15F, -2.8F, -1.05F, 2.3F, 2.8F, 2.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.245F, -2.989F, 1.133F, -0.1047F, 0.0F, 0.2443F));

		hair_crown.addOrReplaceChild("hf_sweep_l_s1_r1", CubeListBuilder.create().texOffs(108, 67).addBox(-1.6F, -3.2F, -1.5F, 3.2F, 3.2F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, -1.0F, 0.7F, -0.1745F, 0.0F, 0.6283F));

		hair_crown.addOrReplaceChild("hf_main_l_s3_r1", CubeListBuilder.create().texOffs(19, 101).addBox(-0.7F, -2.4F, -0.65F, 1.4F, 2.4F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.002F, -7.674F, 1.122F, 0.1047F, 0.0F, 0.384F));

		hair_crown.addOrReplaceChild("hf_main_l_s2_r1", CubeListBuilder.create().texOffs(29, 86).addBox(-1.25F, -3.1F, -1.15F, 2.5F, 3.1F, 2.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.418F, -5.316F, 0.785F, -0.1396F, 0.0F, -0.1745F));

		hair_crown.addOrReplaceChild("hf_main_l_s1_r1", CubeListBuilder.create().texOffs(92, 67).addBox(-1.8F, -3.4F, -1.6F, 3.6F, 3.4F, 3.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, -2.8F, 0.6F, -0.0698F, 0.0F, 0.3142F));

		hair_crown.addOrReplaceChild("hf_main_r_s3_r1", CubeListBuilder.create().texOffs(71, 94).addBox(-0.75F, -2.6F, -0.7F, 1.5F, 2.6F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.333F, -8.264F, 1.154F, 0.0698F, 0.0F, -0.3142F));

		hair_crown.addOrReplaceChild("hf_main_r_s2_r1", CubeListBuilder.create().texOffs(81, 77).addBox(-1.35F, -3.4F, -1.2F, 2.7F, 3.4F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.876F, -5.71F, 0.694F, -0.1745F, 0.0F, 0.2094F));

		hair_crown.addOrReplaceChild("hf_main_r_s1_r1", CubeListBuilder.create().texOffs(75, 67).addBox(-1.9F, -3.6F, -1.7F, 3.8F, 3.6F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, -3.0F, 0.4F, -0.1047F, 0.0F, -0.2443F));

		// These two core boxes are 9.2 and 8.0 wide against the head's 6.4, so before rotation
		// they overhang each side of the head by 1.4 and 0.8.
		hair_crown.addOrReplaceChild("hair_core_mid_r1", CubeListBuilder.create().texOffs(1, 57).addBox(-4.6F, -1.6F, -2.4F, 9.2F, 2.8F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.0F, 0.8F, -0.1047F, 0.0F, -0.0698F));

		hair_crown.addOrReplaceChild("hair_core_base_r1", CubeListBuilder.create().texOffs(1, 45).addBox(-4.0F, -1.8F, -3.0F, 8.0F, 3.2F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.8F, 0.6F, -0.0698F, 0.0F, 0.0F));

		// The pivot z of 3.2 is the head's back face, so all four pieces hang from the back of the
		// head; the left and right pieces mirror in X, yaw and roll.
		PartDefinition hair_back = head.addOrReplaceChild("hair_back", CubeListBuilder.create(), PartPose.offset(0.0F, -4.4F, 3.2F));

		hair_back.addOrReplaceChild("nhb_right_r1", CubeListBuilder.create().texOffs(113, 57).addBox(-1.8F, -2.4F, -1.4F, 3.4F, 4.8F, 2.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2F, -0.2F, 0.0F, -0.2094F, -0.2443F, -0.1745F));

		hair_back.addOrReplaceChild("nhb_left_r1", CubeListBuilder.create().texOffs(98, 57).addBox(-1.6F, -2.4F, -1.4F, 3.4F, 4.8F, 2.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, -0.2F, 0.0F, -0.2094F, 0.2443F, 0.1745F));

		hair_back.addOrReplaceChild("nhb_nape_r1", CubeListBuilder.create().texOffs(67, 86).addBox(-2.4F, -1.4F, -0.8F, 4.8F, 3.2F, 1.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.6F, 0.4F, -0.2793F, 0.0F, 0.0F));

		hair_back.addOrReplaceChild("nhb_center_r1", CubeListBuilder.create().texOffs(68, 57).addBox(-3.2F, -2.4F, -1.1F, 6.4F, 5.2F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.4F, 0.4F, -0.1745F, 0.0F, 0.0F));

		// The pivot x of 4.6 is the end of the shoulder bar, and y -9.6 falls inside that bar's
		// depth (-11.0 to -9.2). The box runs x -0.5 to 3.5, so its centre line is at 1.5, where
		// the forearm hangs, and the -0.2269 roll swings the whole arm chain outward.
		PartDefinition left_arm = torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(51, 1).addBox(-0.5F, -0.8F, -2.0F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.6F, -9.6F, 0.0F, 0.0F, 0.0F, -0.2269F));

		// The pivot y of -0.8 is the arm box's top face, so the four tilted pieces rise from the
		// top of the shoulder and follow the arm's roll.
		PartDefinition left_shoulder_flames = left_arm.addOrReplaceChild("left_shoulder_flames", CubeListBuilder.create(), PartPose.offset(1.0F, -0.8F, 0.0F));

		left_shoulder_flames.addOrReplaceChild("lf_wisp_4_r1", CubeListBuilder.create().texOffs(83, 86).addBox(-0.7F, -3.2F, -0.7F, 1.4F, 3.6F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1F, 0.6F, 1.5F, -0.384F, 0.0F, 0.3142F));

		left_shoulder_flames.addOrReplaceChild("lf_wisp_3_r1", CubeListBuilder.create().texOffs(42, 77).addBox(-0.7F, -3.6F, -1.0F, 1.4F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7F, 1.2F, 0.0F, -0.1396F, 0.0F, 0.5934F));

		left_shoulder_flames.addOrReplaceChild("lf_wisp_2_r1", CubeListBuilder.create().texOffs(88, 57).addBox(-0.7F, -4.8F, -1.2F, 1.5F, 5.2F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7F, 0.4F, 0.0F, 0.1047F, 0.0F, 0.384F));

		left_shoulder_flames.addOrReplaceChild("lf_wisp_1_r1", CubeListBuilder.create().texOffs(16, 77).addBox(-0.7F, -3.6F, -1.1F, 1.4F, 4.0F, 2.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, 0.0F, -0.3F, -0.1047F, 0.0F, 0.2443F));

		// The pivot (1.5, 8.0) lies on the upper arm's centre line, 0.2 above its lower face at
		// 8.2, giving the same small overlap used at the other joints. This box, 5.1 by 4.8, is
		// wider than the upper arm's 4 by 4.
		PartDefinition left_forearm = left_arm.addOrReplaceChild("left_forearm", CubeListBuilder.create().texOffs(1, 1).addBox(-2.4F, -0.4F, -2.4F, 5.1F, 10.0F, 4.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, 8.0F, 0.0F, 0.1396F, 0.0F, -0.0873F));

		// The wrist pivot at 9.4 is 0.2 above the forearm box's lower face at 9.6; the wrist
		// carries no rotation, so the hand hangs straight along the forearm's axis.
		PartDefinition l_wrist = left_forearm.addOrReplaceChild("l_wrist", CubeListBuilder.create().texOffs(91, 86).addBox(-1.9F, -0.3F, -1.6F, 3.8F, 1.8F, 3.2F, new CubeDeformation(0.0F)), PartPose.offset(0.1F, 9.4F, 0.0F));

		// The palm box runs y -0.15 to 3.3 and a thinner box beneath it covers 2.655 to 3.633. The
		// hand pivot 1.275 below the wrist puts the palm's top inside the wrist box, which reaches
		// 1.5.
		PartDefinition l_hand = l_wrist.addOrReplaceChild("l_hand", CubeListBuilder.create().texOffs(51, 77).addBox(-2.4F, -0.15F, -1.25F, 4.8F, 3.45F, 2.5F, new CubeDeformation(0.0F))
		.texOffs(1, 101).addBox(-2.496F, 2.655F, -1.4F, 4.992F, 0.978F, 2.8F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 1.275F, 0.0F));

		// The thumb sits on the palm's -X side at x -2.208, higher than the fingers at y 1.386,
		// with pitch, yaw and roll all set so it angles across the palm.
		PartDefinition l_thumb_1 = l_hand.addOrReplaceChild("l_thumb_1", CubeListBuilder.create().texOffs(15, 107).addBox(-0.546F, -0.229F, -0.546F, 1.092F, 2.153F, 1.092F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.208F, 1.386F, -0.625F, 0.3142F, -0.3142F, 0.5934F));

		// Each second segment pivots just short of the first segment's end: here the first box
		// runs y -0.229 to 1.924 and the second pivots at 1.82. The second segment's pitch adds to
		// the first's, so each finger curls further at its middle joint.
		l_thumb_1.addOrReplaceChild("l_thumb_2", CubeListBuilder.create().texOffs(109, 107).addBox(-0.415F, -0.146F, -0.415F, 0.83F, 2.184F, 0.83F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.82F, 0.0F, 0.4189F, 0.0F, -0.2443F));

		// The four base segments hang from y 3.3, the palm box's lower face, spread at x -1.728,
		// -0.576, 0.624 and 1.776 across the palm's 4.8 width. Their rolls (0.1745, 0.0524,
		// -0.0698, -0.2094) fan them apart, and the second-segment pitches grow from 0.4189 to
		// 0.5236 toward the smallest finger.
		PartDefinition l_index_1 = l_hand.addOrReplaceChild("l_index_1", CubeListBuilder.create().texOffs(94, 101).addBox(-0.431F, -0.229F, -0.431F, 0.862F, 2.569F, 0.862F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.728F, 3.3F, -0.2F, 0.2443F, 0.0F, 0.1745F));

		l_index_1.addOrReplaceChild("l_index_2", CubeListBuilder.create().texOffs(85, 107).addBox(-0.31F, -0.145F, -0.31F, 0.62F, 2.533F, 0.62F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.215F, 0.0F, 0.4189F, 0.0F, 0.0F));

		PartDefinition l_middle_1 = l_hand.addOrReplaceChild("l_middle_1", CubeListBuilder.create().texOffs(114, 94).addBox(-0.449F, -0.229F, -0.449F, 0.898F, 2.881F, 0.898F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.576F, 3.3F, -0.2F, 0.2793F, 0.0F, 0.0524F));

		l_middle_1.addOrReplaceChild("l_middle_2", CubeListBuilder.create().texOffs(100, 101).addBox(-0.323F, -0.145F, -0.323F, 0.646F, 2.766F, 0.646F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.527F, 0.0F, 0.4538F, 0.0F, 0.0F));

		PartDefinition l_ring_1 = l_hand.addOrReplaceChild("l_ring_1", CubeListBuilder.create().texOffs(72, 101).addBox(-0.421F, -0.229F, -0.421F, 0.842F, 2.673F, 0.842F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.624F, 3.3F, -0.2F, 0.3142F, 0.0F, -0.0698F));

		l_ring_1.addOrReplaceChild("l_ring_2", CubeListBuilder.create().texOffs(90, 107).addBox(-0.303F, -0.145F, -0.303F, 0.606F, 2.533F, 0.606F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.319F, 0.0F, 0.4887F, 0.0F, 0.0F));

		PartDefinition l_pinky_1 = l_hand.addOrReplaceChild("l_pinky_1", CubeListBuilder.create().texOffs(69, 113).addBox(-0.374F, -0.229F, -0.374F, 0.748F, 2.205F, 0.748F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.776F, 3.3F, -0.2F, 0.3491F, 0.0F, -0.2094F));

		l_pinky_1.addOrReplaceChild("l_pinky_2", CubeListBuilder.create().texOffs(84, 113).addBox(-0.27F, -0.145F, -0.27F, 0.54F, 2.125F, 0.54F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.851F, 0.0F, 0.5236F, 0.0F, 0.0F));

		// This arm is not a mirror of the left: its box is 2.8 square against 4 by 4, its pivot is
		// at x -4.5 rather than -4.6, and its roll is 0.192. The hand below is about 0.56 of the
		// left's size (2.7 wide against 4.8), so edits to one arm do not carry over to the other.
		PartDefinition right_arm = torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(77, 18).addBox(-1.4F, -0.6F, -1.4F, 2.8F, 8.4F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5F, -9.6F, 0.0F, 0.0F, 0.0F, 0.192F));

		PartDefinition right_forearm = right_arm.addOrReplaceChild("right_forearm", CubeListBuilder.create().texOffs(13, 32).addBox(-1.3F, -0.2F, -1.3F, 2.6F, 8.0F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 7.6F, 0.0F, 0.1396F, 0.0F, 0.0524F));

		PartDefinition r_wrist = right_forearm.addOrReplaceChild("r_wrist", CubeListBuilder.create().texOffs(105, 101).addBox(-1.1F, -0.3F, -1.0F, 2.2F, 1.4F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 7.6F, 0.0F));

		// The palm box runs y -0.15 to 2.3, and the fingers below hang from that lower face at y
		// 2.3, the same rule the left hand follows at 3.3.
		PartDefinition r_hand = r_wrist.addOrReplaceChild("r_hand", CubeListBuilder.create().texOffs(79, 94).addBox(-1.35F, -0.15F, -0.75F, 2.7F, 2.45F, 1.5F, new CubeDeformation(0.0F))
		.texOffs(15, 118).addBox(-1.404F, 1.916F, -0.84F, 2.808F, 0.582F, 1.68F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.935F, 0.0F));

		// The thumb sits on the +X side at 1.242, the opposite side from the left thumb, with its
		// yaw and roll signs flipped and its pitch unchanged.
		PartDefinition r_thumb_1 = r_hand.addOrReplaceChild("r_thumb_1", CubeListBuilder.create().texOffs(99, 118).addBox(-0.325F, -0.136F, -0.326F, 0.65F, 1.283F, 0.652F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.242F, 0.966F, -0.375F, 0.3142F, 0.3142F, -0.5934F));

		r_thumb_1.addOrReplaceChild("r_thumb_2", CubeListBuilder.create().texOffs(116, 118).addBox(-0.247F, -0.087F, -0.247F, 0.494F, 1.226F, 0.494F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.085F, 0.0F, 0.4189F, 0.0F, 0.2443F));

		// The right fingers use the same pitches and second-segment curls as the left, with their
		// rolls negated, so the spread mirrors while the sizes stay smaller.
		PartDefinition r_index_1 = r_hand.addOrReplaceChild("r_index_1", CubeListBuilder.create().texOffs(80, 118).addBox(-0.257F, -0.136F, -0.257F, 0.514F, 1.531F, 0.514F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.972F, 2.3F, -0.12F, 0.2443F, 0.0F, -0.1745F));

		r_index_1.addOrReplaceChild("r_index_2", CubeListBuilder.create().texOffs(104, 118).addBox(-0.185F, -0.087F, -0.185F, 0.37F, 1.421F, 0.37F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.321F, 0.0F, 0.4189F, 0.0F, 0.0F));

		PartDefinition r_middle_1 = r_hand.addOrReplaceChild("r_middle_1", CubeListBuilder.create().texOffs(26, 118).addBox(-0.268F, -0.136F, -0.268F, 0.536F, 1.717F, 0.536F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.324F, 2.3F, -0.12F, 0.2793F, 0.0F, -0.0524F));

		r_middle_1.addOrReplaceChild("r_middle_2", CubeListBuilder.create().texOffs(95, 118).addBox(-0.193F, -0.087F, -0.193F, 0.386F, 1.551F, 0.386F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.507F, 0.0F, 0.4538F, 0.0F, 0.0F));

		PartDefinition r_ring_1 = r_hand.addOrReplaceChild("r_ring_1", CubeListBuilder.create().texOffs(75, 118).addBox(-0.251F, -0.136F, -0.251F, 0.502F, 1.593F, 0.502F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.351F, 2.3F, -0.12F, 0.3142F, 0.0F, 0.0698F));

		r_ring_1.addOrReplaceChild("r_ring_2", CubeListBuilder.create().texOffs(108, 118).addBox(-0.181F, -0.087F, -0.181F, 0.362F, 1.421F, 0.362F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.383F, 0.0F, 0.4887F, 0.0F, 0.0F));

		PartDefinition r_pinky_1 = r_hand.addOrReplaceChild("r_pinky_1", CubeListBuilder.create().texOffs(112, 118).addBox(-0.223F, -0.136F, -0.223F, 0.446F, 1.314F, 0.446F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.999F, 2.3F, -0.12F, 0.3491F, 0.0F, 0.2094F));

		r_pinky_1.addOrReplaceChild("r_pinky_2", CubeListBuilder.create().texOffs(1, 123).addBox(-0.161F, -0.087F, -0.161F, 0.322F, 1.193F, 0.322F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.104F, 0.0F, 0.5236F, 0.0F, 0.0F));

		// The pivot z of 2.2 is the chest box's back face (the chest spans z -2.2 to 2.2), so both
		// wing groups hinge on the back, 6.4 above the torso pivot.
		PartDefinition wings = torso.addOrReplaceChild("wings", CubeListBuilder.create(), PartPose.offset(0.0F, -6.4F, 2.2F));

		// An empty hinge group. The left wing uses the same layout with every X offset negated,
		// every yaw and roll of opposite sign, and box X ranges reflected, so changing one side
		// needs the sign-flipped change on the other. The two sides use different texOffs, so each
		// draws from its own texture area.
		PartDefinition right_wing = wings.addOrReplaceChild("right_wing", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6F, 0.0F, 0.0F, 0.0F, 0.2094F, 0.0F));

		// The inner panels roll -0.0698, -0.1396 and -0.2094, and each tip rolls 0.1047 further
		// (-0.1745, -0.2443, -0.3142). Each tip pivots near the lower end of its panel: the first
		// panel's box runs y -0.4 to 7.2 from pivot y 0, and its tip pivots at y 6.684.
		right_wing.addOrReplaceChild("right_mem_in_tip_3_r1", CubeListBuilder.create().texOffs(90, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.3F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.066F, 7.097F, 0.7F, -0.0698F, 0.0524F, -0.3142F));

		right_wing.addOrReplaceChild("right_mem_in_3_r1", CubeListBuilder.create().texOffs(91, 18).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 10.2F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.0F, -2.0F, 0.7F, -0.0698F, 0.0524F, -0.2094F));

		right_wing.addOrReplaceChild("right_mem_in_tip_2_r1", CubeListBuilder.create().texOffs(58, 101).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.0F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.673F, 7.021F, 0.85F, -0.0698F, 0.0524F, -0.2443F));

		right_wing.addOrReplaceChild("right_mem_in_2_r1", CubeListBuilder.create().texOffs(52, 32).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 9.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8F, -1.0F, 0.85F, -0.0698F, 0.0524F, -0.1396F));

		right_wing.addOrReplaceChild("right_mem_in_tip_1_r1", CubeListBuilder.create().texOffs(95, 107).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 2.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.133F, 6.684F, 0.65F, -0.0698F, 0.0524F, -0.1745F));

		right_wing.addOrReplaceChild("right_mem_in_1_r1", CubeListBuilder.create().texOffs(73, 45).addBox(-2.2F, -0.4F, -0.42F, 4.4F, 7.6F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6F, 0.0F, 0.65F, -0.0698F, 0.0524F, -0.0698F));

		// The claw base pivots at (-9.8, -3.4) and its tip sits above and further out at (-10.2,
		// -5.2); both boxes extend upward from their pivots.
		right_wing.addOrReplaceChild("right_claw_tip_r1", CubeListBuilder.create().texOffs(31, 118).addBox(-0.32F, -1.4F, -0.32F, 0.64F, 1.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.2F, -5.2F, 0.6F, -0.1396F, 0.0F, -0.5585F));

		right_wing.addOrReplaceChild("right_claw_base_r1", CubeListBuilder.create().texOffs(1, 107).addBox(-0.55F, -2.0F, -0.55F, 1.1F, 2.2F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.8F, -3.4F, 0.6F, -0.1047F, 0.0F, -0.3142F));

		// The bar runs x -10.4 to 0.2 from pivot (0, -0.2) and only rolls, by 0.3142. Its far end
		// at x -10.4 lands near x = -10.4 × cos 0.3142 ≈ -9.89, y = -0.2 - 10.4 × sin 0.3142 ≈
		// -3.41, which is where the claw base (-9.8, -3.4) and the outer hinge (-9.8, -3.0) are
		// placed.
		right_wing.addOrReplaceChild("right_arm_inner_r1", CubeListBuilder.create().texOffs(33, 107).addBox(-10.4F, -1.2F, -0.6F, 10.6F, 1.8F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.2F, 0.6F, 0.0F, 0.0F, 0.3142F));

		// The outer section's hinge adds a yaw of 0.1396, and every piece below is placed in its
		// space, so turning this group swings the whole outer section about the end of the inner
		// bar.
		PartDefinition right_wing_outer = right_wing.addOrReplaceChild("right_wing_outer", CubeListBuilder.create(), PartPose.offsetAndRotation(-9.8F, -3.0F, 0.6F, 0.0F, 0.1396F, 0.0F));

		// The outer panels' rolls step by 0.1745: -0.3491, -0.5236, -0.6981, -0.8727 and -1.0472,
		// fanning them out from the hinge. As on the inner section, each tip rolls 0.1047 beyond
		// its panel, for example -0.4538 against -0.3491.
		right_wing_outer.addOrReplaceChild("right_mem_out_tip_5_r1", CubeListBuilder.create().texOffs(35, 101).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.478F, 10.25F, 0.15F, -0.0698F, 0.0524F, -1.1519F));

		right_wing_outer.addOrReplaceChild("right_mem_out_5_r1", CubeListBuilder.create().texOffs(31, 45).addBox(-1.7F, -0.4F, -0.42F, 3.4F, 8.2F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-11.8F, 6.6F, 0.15F, -0.0698F, 0.0524F, -1.0472F));

		right_wing_outer.addOrReplaceChild("right_mem_out_tip_4_r1", CubeListBuilder.create().texOffs(50, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.582F, 10.721F, 0.35F, -0.0698F, 0.0524F, -0.9774F));

		right_wing_outer.addOrReplaceChild("right_mem_out_4_r1", CubeListBuilder.create().texOffs(117, 18).addBox(-2.0F, -0.4F, -0.42F, 4.0F, 9.8F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.4F, 5.0F, 0.35F, -0.0698F, 0.0524F, -0.8727F));

		right_wing_outer.addOrReplaceChild("right_mem_out_tip_3_r1", CubeListBuilder.create().texOffs(8, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.7F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.308F, 11.137F, 0.15F, -0.0698F, 0.0524F, -0.8029F));

		right_wing_outer.addOrReplaceChild("right_mem_out_3_r1", CubeListBuilder.create().texOffs(1, 18).addBox(-2.2F, -0.4F, -0.42F, 4.4F, 11.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.8F, 3.4F, 0.15F, -0.0698F, 0.0524F, -0.6981F));

		right_wing_outer.addOrReplaceChild("right_mem_out_tip_2_r1", CubeListBuilder.create().texOffs(1, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.7F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.35F, 11.266F, 0.4F, -0.0698F, 0.0524F, -0.6283F));

		right_wing_outer.addOrReplaceChild("right_mem_out_2_r1", CubeListBuilder.create().texOffs(79, 1).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 11.6F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 2.0F, 0.4F, -0.0698F, 0.0524F, -0.5236F));

		right_wing_outer.addOrReplaceChild("right_mem_out_tip_1_r1", CubeListBuilder.create().texOffs(43, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.254F, 10.291F, 0.2F, -0.0698F, 0.0524F, -0.4538F));

		right_wing_outer.addOrReplaceChild("right_mem_out_1_r1", CubeListBuilder.create().texOffs(105, 1).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 11.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, 0.8F, 0.2F, -0.0698F, 0.0524F, -0.3491F));

		// Both ribs start at the hinge; their rolls, -0.8029 and -0.4189, fall between panels 3
		// and 4 and between panels 1 and 2.
		right_wing_outer.addOrReplaceChild("right_rib_out_2_r1", CubeListBuilder.create().texOffs(69, 1).addBox(-0.32F, -0.2F, -0.4F, 0.64F, 11.7F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.15F, -0.0698F, 0.0524F, -0.8029F));

		right_wing_outer.addOrReplaceChild("right_rib_out_1_r1", CubeListBuilder.create().texOffs(40, 18).addBox(-0.32F, -0.2F, -0.4F, 0.64F, 10.7F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.15F, -0.0698F, 0.0524F, -0.4189F));

		// The outer bar runs from x -14.2 to 0.4, so it starts just past the hinge and reaches
		// 14.2 outward, rolled by -0.4887.
		right_wing_outer.addOrReplaceChild("right_arm_outer_r1", CubeListBuilder.create().texOffs(1, 113).addBox(-14.2F, -0.6F, -0.7F, 14.6F, 1.6F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.1F, 0.0F, 0.0F, -0.4887F));

		// Mirrors right_wing: pivot x +1.6 and yaw -0.2094.
		PartDefinition left_wing = wings.addOrReplaceChild("left_wing", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6F, 0.0F, 0.0F, 0.0F, -0.2094F, 0.0F));

		left_wing.addOrReplaceChild("left_mem_in_tip_3_r1", CubeListBuilder.create().texOffs(97, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.3F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.066F, 7.097F, 0.7F, -0.0698F, -0.0524F, 0.3142F));

		left_wing.addOrReplaceChild("left_mem_in_3_r1", CubeListBuilder.create().texOffs(104, 18).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 10.2F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.0F, -2.0F, 0.7F, -0.0698F, -0.0524F, 0.2094F));

		left_wing.addOrReplaceChild("left_mem_in_tip_2_r1", CubeListBuilder.create().texOffs(65, 101).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.0F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.673F, 7.021F, 0.85F, -0.0698F, -0.0524F, 0.2443F));

		left_wing.addOrReplaceChild("left_mem_in_2_r1", CubeListBuilder.create().texOffs(65, 32).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 9.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8F, -1.0F, 0.85F, -0.0698F, -0.0524F, 0.1396F));

		left_wing.addOrReplaceChild("left_mem_in_tip_1_r1", CubeListBuilder.create().texOffs(102, 107).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 2.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.133F, 6.684F, 0.65F, -0.0698F, -0.0524F, 0.1745F));

		left_wing.addOrReplaceChild("left_mem_in_1_r1", CubeListBuilder.create().texOffs(86, 45).addBox(-2.2F, -0.4F, -0.42F, 4.4F, 7.6F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, 0.0F, 0.65F, -0.0698F, -0.0524F, 0.0698F));

		left_wing.addOrReplaceChild("left_claw_tip_r1", CubeListBuilder.create().texOffs(36, 118).addBox(-0.32F, -1.4F, -0.32F, 0.64F, 1.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.2F, -5.2F, 0.6F, -0.1396F, 0.0F, 0.5585F));

		left_wing.addOrReplaceChild("left_claw_base_r1", CubeListBuilder.create().texOffs(8, 107).addBox(-0.55F, -2.0F, -0.55F, 1.1F, 2.2F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.8F, -3.4F, 0.6F, -0.1047F, 0.0F, 0.3142F));

		// Its box runs x -0.2 to 10.4, the reflection of the right bar's -10.4 to 0.2, and its
		// roll is -0.3142, so its far end lands at the mirrored point near (9.89, -3.41).
		left_wing.addOrReplaceChild("left_arm_inner_r1", CubeListBuilder.create().texOffs(59, 107).addBox(-0.2F, -1.2F, -0.6F, 10.6F, 1.8F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.2F, 0.6F, 0.0F, 0.0F, -0.3142F));

		PartDefinition left_wing_outer = left_wing.addOrReplaceChild("left_wing_outer", CubeListBuilder.create(), PartPose.offsetAndRotation(9.8F, -3.0F, 0.6F, 0.0F, -0.1396F, 0.0F));

		left_wing_outer.addOrReplaceChild("left_mem_out_tip_5_r1", CubeListBuilder.create().texOffs(42, 101).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.478F, 10.25F, 0.15F, -0.0698F, -0.0524F, 1.1519F));

		left_wing_outer.addOrReplaceChild("left_mem_out_5_r1", CubeListBuilder.create().texOffs(42, 45).addBox(-1.7F, -0.4F, -0.42F, 3.4F, 8.2F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.8F, 6.6F, 0.15F, -0.0698F, -0.0524F, 1.0472F));

		left_wing_outer.addOrReplaceChild("left_mem_out_tip_4_r1", CubeListBuilder.create().texOffs(64, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.582F, 10.721F, 0.35F, -0.0698F, -0.0524F, 0.9774F));

		left_wing_outer.addOrReplaceChild("left_mem_out_4_r1", CubeListBuilder.create().texOffs(1, 32).addBox(-2.0F, -0.4F, -0.42F, 4.0F, 9.8F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.4F, 5.0F, 0.35F, -0.0698F, -0.0524F, 0.8727F));

		left_wing_outer.addOrReplaceChild("left_mem_out_tip_3_r1", CubeListBuilder.create().texOffs(22, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.7F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.308F, 11.137F, 0.15F, -0.0698F, -0.0524F, 0.8029F));

		left_wing_outer.addOrReplaceChild("left_mem_out_3_r1", CubeListBuilder.create().texOffs(27, 18).addBox(-2.2F, -0.4F, -0.42F, 4.4F, 11.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.8F, 3.4F, 0.15F, -0.0698F, -0.0524F, 0.6981F));

		left_wing_outer.addOrReplaceChild("left_mem_out_tip_2_r1", CubeListBuilder.create().texOffs(15, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.7F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.35F, 11.266F, 0.4F, -0.0698F, -0.0524F, 0.6283F));

		left_wing_outer.addOrReplaceChild("left_mem_out_2_r1", CubeListBuilder.create().texOffs(92, 1).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 11.6F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 2.0F, 0.4F, -0.0698F, -0.0524F, 0.5236F));

		left_wing_outer.addOrReplaceChild("left_mem_out_tip_1_r1", CubeListBuilder.create().texOffs(57, 94).addBox(-0.85F, -0.5F, -0.3F, 1.7F, 3.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.254F, 10.291F, 0.2F, -0.0698F, -0.0524F, 0.4538F));

		left_wing_outer.addOrReplaceChild("left_mem_out_1_r1", CubeListBuilder.create().texOffs(14, 18).addBox(-2.3F, -0.4F, -0.42F, 4.6F, 11.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, 0.8F, 0.2F, -0.0698F, -0.0524F, 0.3491F));

		left_wing_outer.addOrReplaceChild("left_rib_out_2_r1", CubeListBuilder.create().texOffs(74, 1).addBox(-0.32F, -0.2F, -0.4F, 0.64F, 11.7F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.15F, -0.0698F, -0.0524F, 0.8029F));

		left_wing_outer.addOrReplaceChild("left_rib_out_1_r1", CubeListBuilder.create().texOffs(45, 18).addBox(-0.32F, -0.2F, -0.4F, 0.64F, 10.7F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.15F, -0.0698F, -0.0524F, 0.4189F));

		left_wing_outer.addOrReplaceChild("left_arm_outer_r1", CubeListBuilder.create().texOffs(35, 113).addBox(-0.4F, -0.6F, -0.7F, 14.6F, 1.6F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.1F, 0.0F, 0.0F, 0.4887F));

		// The hips pivot 0.8 below the body pivot, and the box's top at 0.8 - 0.2 = 0.6 overlaps
		// the waist box's lower face at 1.0 by 0.4.
		PartDefinition hips = body.addOrReplaceChild("hips", CubeListBuilder.create().texOffs(99, 45).addBox(-3.4F, -0.2F, -2.1F, 6.8F, 4.0F, 4.2F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.8F, 0.0F));

		// The leg pivots at y 3.4, inside the hips box, whose lower face is at 3.8. Its box runs x
		// -1.5 to 1.4 while the left leg's runs -1.4 to 1.5, so the two mirror about their pivots
		// at x -1.75 and 1.75.
		PartDefinition right_leg = hips.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(78, 32).addBox(-1.5F, 0.0F, -1.7F, 2.9F, 6.2F, 3.4F, new CubeDeformation(0.0F)), PartPose.offset(-1.75F, 3.4F, 0.0F));

		// The knee pivots 0.2 above the leg box's lower face at 6.2, and the foot below pivots at
		// 6.8, 0.2 above the knee box's lower face at 7.0. None of these leg joints rotates, so
		// the offsets simply add.
		PartDefinition right_knee = right_leg.addOrReplaceChild("right_knee", CubeListBuilder.create().texOffs(26, 32).addBox(-1.15F, -0.2F, -1.4F, 2.3F, 7.2F, 2.8F, new CubeDeformation(0.0F)), PartPose.offset(-0.05F, 6.0F, 0.0F));

		right_knee.addOrReplaceChild("r_calf_spur_r1", CubeListBuilder.create().texOffs(29, 94).addBox(-0.7F, -2.0F, -0.6F, 1.0F, 3.0F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1F, 1.6F, 0.1F, 0.0F, 0.0F, -0.2793F));

		// Foot trace: body -19, hips 0.8, leg 3.4, knee 6.0 and foot 6.8 put the foot pivot at 24
		// - 19 + 0.8 + 3.4 + 6.0 + 6.8 = 22.0. Both foot boxes end at y 2.0, so their lower faces
		// land on 24.0, the ground line; changing any of these offsets or box heights lifts or
		// sinks the feet.
		PartDefinition right_foot = right_knee.addOrReplaceChild("right_foot", CubeListBuilder.create().texOffs(94, 77).addBox(-1.25F, 0.1F, -2.5F, 2.5F, 1.9F, 3.9F, new CubeDeformation(0.0F))
		.texOffs(1, 118).addBox(-0.35F, 1.0F, -3.7F, 0.7F, 1.0F, 1.4F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.8F, 0.0F));

		// The two toes mirror each other in X with yaws of opposite sign. The left foot's pair
		// swaps those signs again, so both feet show the same splay.
		right_foot.addOrReplaceChild("r_toe_3_r1", CubeListBuilder.create().texOffs(63, 118).addBox(-0.3F, -0.5F, -1.0F, 0.65F, 1.0F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9F, 1.5F, -2.4F, 0.0F, 0.2094F, 0.0F));

		right_foot.addOrReplaceChild("r_toe_1_r1", CubeListBuilder.create().texOffs(51, 118).addBox(-0.35F, -0.5F, -1.1F, 0.65F, 1.0F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9F, 1.5F, -2.4F, 0.0F, -0.1745F, 0.0F));

		PartDefinition left_leg = hips.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(93, 32).addBox(-1.4F, 0.0F, -1.7F, 2.9F, 6.2F, 3.4F, new CubeDeformation(0.0F)), PartPose.offset(1.75F, 3.4F, 0.0F));

		PartDefinition left_knee = left_leg.addOrReplaceChild("left_knee", CubeListBuilder.create().texOffs(39, 32).addBox(-1.15F, -0.2F, -1.4F, 2.3F, 7.2F, 2.8F, new CubeDeformation(0.0F)), PartPose.offset(0.05F, 6.0F, 0.0F));

		left_knee.addOrReplaceChild("l_calf_spur_r1", CubeListBuilder.create().texOffs(36, 94).addBox(-0.3F, -2.0F, -0.6F, 1.0F, 3.0F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1F, 1.6F, 0.1F, 0.0F, 0.0F, 0.2793F));

		PartDefinition left_foot = left_knee.addOrReplaceChild("left_foot", CubeListBuilder.create().texOffs(109, 77).addBox(-1.25F, 0.1F, -2.5F, 2.5F, 1.9F, 3.9F, new CubeDeformation(0.0F))
		.texOffs(8, 118).addBox(-0.35F, 1.0F, -3.7F, 0.7F, 1.0F, 1.4F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.8F, 0.0F));

		left_foot.addOrReplaceChild("l_toe_3_r1", CubeListBuilder.create().texOffs(69, 118).addBox(-0.35F, -0.5F, -1.0F, 0.65F, 1.0F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9F, 1.5F, -2.4F, 0.0F, -0.2094F, 0.0F));

		left_foot.addOrReplaceChild("l_toe_1_r1", CubeListBuilder.create().texOffs(57, 118).addBox(-0.3F, -0.5F, -1.1F, 0.65F, 1.0F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9F, 1.5F, -2.4F, 0.0F, 0.1745F, 0.0F));

		// The root pivots at z 2.2, 0.1 behind the hips' back face at 2.1. Each segment runs along
		// +Z, and the next pivots 0.2 short of the parent box's end (this box ends at 6.0, tail_2
		// pivots at 5.8). The yaws 0.384, 0.5934, 0.6632, 0.6283 and 0.384 add to about 2.65
		// radians, curling the tail round to one side, while the segments thin from 1.24 to 0.8
		// before the wider tip.
		PartDefinition tail_1 = hips.addOrReplaceChild("tail_1", CubeListBuilder.create().texOffs(1, 67).addBox(-0.62F, -0.62F, -0.2F, 1.24F, 1.24F, 6.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.6F, 2.2F, -0.6283F, 0.384F, 0.0F));

		PartDefinition tail_2 = tail_1.addOrReplaceChild("tail_2", CubeListBuilder.create().texOffs(50, 57).addBox(-0.54F, -0.54F, -0.2F, 1.08F, 1.08F, 6.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 5.8F, -0.1745F, 0.5934F, 0.0F));

		PartDefinition tail_3 = tail_2.addOrReplaceChild("tail_3", CubeListBuilder.create().texOffs(32, 57).addBox(-0.46F, -0.46F, -0.2F, 0.92F, 0.92F, 6.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.2F, 0.3142F, 0.6632F, 0.0F));

		PartDefinition tail_4 = tail_3.addOrReplaceChild("tail_4", CubeListBuilder.create().texOffs(58, 67).addBox(-0.4F, -0.4F, -0.2F, 0.8F, 0.8F, 6.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.4F, 0.2793F, 0.6283F, 0.0F));

		PartDefinition tail_tip = tail_4.addOrReplaceChild("tail_tip", CubeListBuilder.create().texOffs(41, 86).addBox(-0.52F, -0.52F, -0.2F, 1.04F, 1.04F, 4.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.0F, 0.2094F, 0.384F, 0.0F));

		// Both pieces start near the tip's pivot, 0.5 and 1.0 along its Z axis, with their own
		// rotation, so they branch off the last segment rather than extending it.
		tail_tip.addOrReplaceChild("tail_flame_spur_r1", CubeListBuilder.create().texOffs(116, 101).addBox(-0.36F, -0.36F, -0.3F, 0.72F, 0.72F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.5934F, -0.3142F, 0.0F));

		tail_tip.addOrReplaceChild("tail_flame_hook_r1", CubeListBuilder.create().texOffs(104, 94).addBox(-0.4F, -0.4F, -0.4F, 0.8F, 0.8F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 1.0F, 0.0F, 0.6632F, 0.0F));

		// 128 by 128 is the texture size every texOffs refers to. A box's unwrapped area is 2 ×
		// (width + depth) across and depth + height down, so the tip at (120, 118), sized 2.0 by
		// 0.8 by 0.8, reaches 125.6 by 119.6 and still fits; growing a box can push its area past
		// the sheet or into a neighbour's.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}

	/**
	 * Writes no part rotations, so each call leaves every part at the pose built in
	 * createBodyLayer; the model only moves if other code changes the public part fields.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * Drawing root draws each of its descendants after applying their pivots and rotations, so
	 * this single call covers the whole tree; light, overlay and color are handed through
	 * unchanged.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		root.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
