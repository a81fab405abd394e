/*
 * Builds and draws a static humanoid entity model with horns, layered hair, a pair of feathered
 * wings, two arms of different size with two-joint fingers, legs, a gown with a trailing fringe
 * and a five-segment tail. createBodyLayer describes the whole part tree: cube sizes, pivots and
 * rest rotations in model units, measured against a 128×256 texture. The constructor takes the
 * baked root of that same tree and walks it from the top down to keep the named, movable parts in
 * fields. renderToBuffer draws everything through the single top part. setupAnim changes nothing,
 * so the rest poses from createBodyLayer are what appear unless other code moves the public parts.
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
 * T only fixes which entity type setupAnim receives; nothing in the class reads any entity state.
 */
public class ModelLilith<T extends Entity> extends EntityModel<T> {
	/**
	 * Layer key made of namespace "ixnetix", path "model_lilith" and layer name "main". The class
	 * itself never reads it, so it only matters to code that registers or bakes layers.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "model_lilith"), "main");
	/**
	 * Holds the mesh root's only child, "root", not the ModelPart passed to the constructor. That
	 * child carries the whole body, so rendering it draws the full model.
	 */
	public final ModelPart root;
	/**
	 * The fields from here down to tail_tip point at named pivots of the tree. They are public, so
	 * other code can set their offsets and rotations, and a change to a parent carries to all of
	 * its children. That includes the "_r1" cubes, which have no field of their own.
	 */
	public final ModelPart body;
	public final ModelPart torso;
	public final ModelPart neck;
	public final ModelPart head;
	public final ModelPart face_mask;
	public final ModelPart ears;
	public final ModelPart horns;
	public final ModelPart hair_top;
	public final ModelPart hair_back;
	public final ModelPart hair_right;
	public final ModelPart hair_left;
	public final ModelPart right_arm;
	public final ModelPart right_shoulder_spikes;
	public final ModelPart right_forearm;
	/**
	 * The r_ and l_ fields follow the same chain: wrist, then hand, then five fingers. Each
	 * finger's second joint is a child of its first, so bending the first segment also moves the
	 * second.
	 */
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
	public final ModelPart left_arm;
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
	/**
	 * wings groups the two side wings, and each side splits again into an inner part and an outer
	 * part. Turning only the outer part swings the primaries while the secondaries stay where they
	 * are.
	 */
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
	/**
	 * dress_train holds three gown panels and seven fringe pieces, all as cubes on unnamed helper
	 * parts. Moving this one pivot therefore moves the whole gown.
	 */
	public final ModelPart dress_train;
	/**
	 * The tail segments are nested one inside the next, so rotating tail_1 swings all five
	 * segments, and rotating tail_4 moves only tail_4 and tail_tip.
	 */
	public final ModelPart tail_1;
	public final ModelPart tail_2;
	public final ModelPart tail_3;
	public final ModelPart tail_4;
	public final ModelPart tail_tip;

	/**
	 * Walks the baked tree from the top down. Each lookup uses a field assigned on an earlier
	 * line, so these assignments cannot be freely reordered. ModelPart.getChild throws
	 * NoSuchElementException for an unknown name. A part tree not built by createBodyLayer, or a
	 * part renamed there without the matching name here, therefore fails at construction rather
	 * than later at render time.
	 */
	public ModelLilith(ModelPart root) {
		// The argument is the mesh root, whose only child is "root". Every other lookup starts
		// from this child.
		this.root = root.getChild("root");
		this.body = this.root.getChild("body");
		this.torso = this.body.getChild("torso");
		// The neck, and through it the head, hangs off the torso rather than the body, so bending
		// the torso carries the head along with it.
		this.neck = this.torso.getChild("neck");
		this.head = this.neck.getChild("head");
		this.face_mask = this.head.getChild("face_mask");
		this.ears = this.head.getChild("ears");
		this.horns = this.head.getChild("horns");
		this.hair_top = this.head.getChild("hair_top");
		this.hair_back = this.head.getChild("hair_back");
		this.hair_right = this.head.getChild("hair_right");
		this.hair_left = this.head.getChild("hair_left");
		// The arms and wings are children of the torso. The hips, checked further down, are a
		// sibling of the torso under body, so bending the torso leaves the legs, gown and tail in
		// place.
		this.right_arm = this.torso.getChild("right_arm");
		this.right_shoulder_spikes = this.right_arm.getChild("right_shoulder_spikes");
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
		this.left_arm = this.torso.getChild("left_arm");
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
		this.wings = this.torso.getChild("wings");
		this.right_wing = this.wings.getChild("right_wing");
		this.right_wing_outer = this.right_wing.getChild("right_wing_outer");
		this.left_wing = this.wings.getChild("left_wing");
		this.left_wing_outer = this.left_wing.getChild("left_wing_outer");
		// hips is fetched from body rather than from the torso, matching the tree in
		// createBodyLayer. Its children are the two legs, dress_train and the first tail segment.
		this.hips = this.body.getChild("hips");
		this.right_leg = this.hips.getChild("right_leg");
		this.right_knee = this.right_leg.getChild("right_knee");
		this.right_foot = this.right_knee.getChild("right_foot");
		this.left_leg = this.hips.getChild("left_leg");
		this.left_knee = this.left_leg.getChild("left_knee");
		this.left_foot = this.left_knee.getChild("left_foot");
		this.dress_train = this.hips.getChild("dress_train");
		// Each tail lookup needs the segment fetched on the line before, because each segment is a
		// child of the previous one.
		this.tail_1 = this.hips.getChild("tail_1");
		this.tail_2 = this.tail_1.getChild("tail_2");
		this.tail_3 = this.tail_2.getChild("tail_3");
		this.tail_4 = this.tail_3.getChild("tail_4");
		this.tail_tip = this.tail_4.getChild("tail_tip");
	}

	/**
	 * Returns the full part tree with its cubes, pivots and rest rotations. A PartPose offset is
	 * relative to the parent's pivot, and addBox(x, y, z, w, h, d) places a cube's minimum corner
	 * relative to the part's own pivot. Rotations are in radians. In model space y grows downward
	 * and the front faces −z. Parts whose names end in "_r1" exist only to hold one rotated cube,
	 * and the constructor never fetches them. addOrReplaceChild replaces any child with the same
	 * name, so reusing a name under one parent would drop the earlier part.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		// This top node gets exactly one child, "root", which is the first name the constructor
		// looks up.
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The root pivot sits at y 24, the usual ground line for entity models, where 16 units
		// make one block. The leg chain below is sized so that the soles end exactly at this
		// level.
		PartDefinition root = partdefinition.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Puts the waist 18 units above the root. Worked through the leg chain: 6 (waist) + 0.2
		// (hips) + 3.6 (leg) + 5.8 (knee) + 6.4 (foot) = 22.0. The foot box then reaches from 0.1
		// to 2.0 below that, so the sole ends at 24.0, level with the root pivot.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, -18.0F, 0.0F));

		// Three cubes share the torso pivot at the waist. The lower block spans y −4.4 to 0.4, the
		// upper block −11.0 to −4.2, and a 9-wide band runs from −11.2 to −9.4 across the top. The
		// upper block's back face at z 2.3 is where wings is pivoted later.
		PartDefinition torso = body.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(82, 45).addBox(-2.7F, -4.4F, -2.0F, 5.4F, 4.8F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(51, 18).addBox(-3.9F, -11.0F, -2.3F, 7.8F, 6.8F, 4.6F, new CubeDeformation(0.0F))
				.texOffs(77, 96).addBox(-4.5F, -11.2F, -1.9F, 9.0F, 1.8F, 3.8F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// A thin front plate pivoted on the upper block's front face (z −2.3) and tipped −0.1047
		// rad, about 6°, around x.
		torso.addOrReplaceChild("chest_front_contour_r1", CubeListBuilder.create().texOffs(41, 133).addBox(-3.1F, -1.3F, -0.6F, 6.2F, 2.6F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.5F, -2.3F, -0.1047F, 0.0F, 0.0F));

		// The neck pivot is at y −11, the top of the upper torso block, and its 2.7-unit cube is
		// centred on the pivot in x and z.
		PartDefinition neck = torso.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(19, 104).addBox(-1.35F, -2.5F, -1.35F, 2.7F, 2.7F, 2.7F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -11.0F, 0.0F));

		// The head pivot is 2.2 above the neck, while the neck cube reaches 2.5 up, so the two
		// overlap by 0.3. The head cube spans ±3.2 in x and z, and those faces are where the
		// face_mask, ears and hair_back pivots below sit.
		PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create().texOffs(23, 1).addBox(-3.2F, -6.6F, -3.2F, 6.4F, 6.6F, 6.4F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -2.2F, 0.0F));

		// An empty pivot on the head cube's front face (z −3.2) and shifted to x −1.6, so both
		// mask pieces move together and sit off centre toward −x.
		PartDefinition face_mask = head.addOrReplaceChild("face_mask", CubeListBuilder.create(), PartPose.offset(-1.6F, -4.6F, -3.2F));

		// The crest rolls −0.2443 rad (about 14°) around z, while the brow plate is only slightly
		// turned. Both offsets are measured from face_mask's pivot, not from the head's.
		face_mask.addOrReplaceChild("mask_temple_crest_r1", CubeListBuilder.create().texOffs(18, 133).addBox(-0.9F, -1.6F, -0.65F, 1.7F, 2.3F, 1.25F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -1.8F, 0.4F, 0.1396F, 0.0F, -0.2443F));

		face_mask.addOrReplaceChild("mask_brow_plate_r1", CubeListBuilder.create().texOffs(48, 112).addBox(-1.48F, -1.8F, -0.42F, 2.93F, 3.6F, 0.97F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3F, -0.3F, 0.1F, 0.0F, 0.0873F, -0.0698F));

		// An empty pivot 3.2 below the head pivot. The ear cubes hang from x ±3.2, the head's side
		// faces, and extend outward: the left one from −0.2 to 2.0, the right one from −2.0 to
		// 0.2.
		PartDefinition ears = head.addOrReplaceChild("ears", CubeListBuilder.create(), PartPose.offset(0.0F, -3.2F, 0.0F));

		// The two ears mirror each other: the x offset and both the y and z rotations (±0.3142,
		// ±0.2443) flip sign, and the cube sizes match.
		ears.addOrReplaceChild("ear_left_r1", CubeListBuilder.create().texOffs(32, 145).addBox(-0.2F, -0.6F, -0.6F, 2.2F, 1.3F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, 0.0F, 0.0F, 0.0F, -0.3142F, -0.2443F));

		ears.addOrReplaceChild("ear_right_r1", CubeListBuilder.create().texOffs(23, 145).addBox(-2.0F, -0.6F, -0.6F, 2.2F, 1.3F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2F, 0.0F, 0.0F, 0.0F, 0.3142F, 0.2443F));

		// An empty pivot 0.2 under the head cube's top (−6.4 against −6.6) and 1.6 toward the
		// front. The left horn is built from three pieces and the right from four, so the two
		// sides are not mirrors of each other.
		PartDefinition horns = head.addOrReplaceChild("horns", CubeListBuilder.create(), PartPose.offset(0.0F, -6.4F, -1.6F));

		// Each horn piece is its own sibling under horns rather than a child of the previous
		// piece. The curve of a horn comes only from the offsets and rotations chosen here, and
		// moving one piece does not carry the next.
		horns.addOrReplaceChild("horn_left_tip_r1", CubeListBuilder.create().texOffs(62, 139).addBox(-0.5F, -1.7F, -0.5F, 1.0F, 1.9F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3F, -3.6F, 0.0F, 0.1745F, 0.1396F, -0.2443F));

		horns.addOrReplaceChild("horn_left_2_r1", CubeListBuilder.create().texOffs(1, 127).addBox(-0.7F, -2.3F, -0.7F, 1.4F, 2.5F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9F, -1.6F, -0.1F, 0.2793F, 0.1047F, 0.1745F));

		horns.addOrReplaceChild("horn_left_1_r1", CubeListBuilder.create().texOffs(116, 120).addBox(-0.7F, -1.8F, -0.8F, 1.5F, 2.2F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.1F, 0.0F, -0.3F, 0.2443F, 0.0F, 0.2793F));

		// The right tip sits at x −7.0 with a z rotation of 0.7679 (about 44°), much farther out
		// than the left tip at 3.3, so the right horn sweeps wider.
		horns.addOrReplaceChild("horn_right_tip_r1", CubeListBuilder.create().texOffs(5, 150).addBox(-1.9F, -0.6F, -0.5F, 2.1F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0F, -3.4F, 0.1F, 0.1396F, -0.3142F, 0.7679F));

		horns.addOrReplaceChild("horn_right_3_r1", CubeListBuilder.create().texOffs(113, 139).addBox(-2.4F, -0.8F, -0.7F, 2.6F, 1.4F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.1F, -2.6F, 0.0F, 0.2094F, -0.2443F, 0.384F));

		horns.addOrReplaceChild("horn_right_2_r1", CubeListBuilder.create().texOffs(25, 139).addBox(-2.4F, -1.0F, -0.8F, 2.8F, 1.6F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, -1.9F, -0.2F, 0.2793F, -0.1396F, -0.1745F));

		horns.addOrReplaceChild("horn_right_1_r1", CubeListBuilder.create().texOffs(52, 120).addBox(-0.9F, -1.8F, -0.9F, 1.8F, 2.2F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2F, 0.0F, -0.3F, 0.2443F, 0.0F, -0.4189F));

		// Pivoted 0.2 below the head top. Its box from y −1.5 to 0.4 covers −7.9 to −6.0 in head
		// space, capping the head cube and overhanging it by 0.5 on each side in x (7.4 wide
		// against 6.4).
		PartDefinition hair_top = head.addOrReplaceChild("hair_top", CubeListBuilder.create().texOffs(1, 57).addBox(-3.7F, -1.5F, -3.1F, 7.4F, 1.9F, 6.7F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -6.4F, 0.0F));

		// Both fringe pieces sit on the +x side (x 1.6 and 3.1), and hair_top has no −x
		// counterpart for them, so the fringe is one-sided.
		hair_top.addOrReplaceChild("hair_bang_left_2_r1", CubeListBuilder.create().texOffs(32, 133).addBox(-1.1F, -0.4F, -0.62F, 2.1F, 2.2F, 1.22F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, 0.2F, -2.9F, 0.1047F, -0.0873F, -0.2443F));

		hair_top.addOrReplaceChild("hair_bang_left_1_r1", CubeListBuilder.create().texOffs(9, 96).addBox(-0.8F, -0.4F, -0.85F, 1.6F, 4.2F, 1.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.1F, 0.4F, -2.6F, 0.0F, -0.1396F, -0.1745F));

		// The two crown waves mirror each other in x offset and z rotation, but their sizes and
		// tilts differ slightly (5.2 against 5.4 deep, x rotation −0.1396 against −0.1047).
		hair_top.addOrReplaceChild("hair_crown_wave_r_r1", CubeListBuilder.create().texOffs(90, 57).addBox(-2.4F, -1.3F, -2.4F, 4.6F, 2.5F, 5.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, -0.6F, 0.8F, -0.1396F, 0.0F, 0.2094F));

		hair_top.addOrReplaceChild("hair_crown_wave_l_r1", CubeListBuilder.create().texOffs(50, 57).addBox(-2.2F, -1.4F, -2.6F, 4.6F, 2.6F, 5.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, -0.8F, 0.6F, -0.1047F, 0.0F, -0.2443F));

		// An empty pivot on the head's back face (z 3.2) holding nine locks: three left–right
		// pairs plus three centre pieces. Each lock tilts back by a negative x rotation, from
		// −0.1745 on the top centre piece to −0.4189 on the lowest ones, so the lower locks flare
		// out further.
		PartDefinition hair_back = head.addOrReplaceChild("hair_back", CubeListBuilder.create(), PartPose.offset(0.0F, -4.8F, 3.2F));

		// The flares, like the other side pairs here, mirror across x: the x offset and the y and
		// z rotations are negated while the x tilt stays the same. The box x origins differ (−1.6
		// against −1.4), so the cubes themselves are not exact mirrors.
		hair_back.addOrReplaceChild("hb_flare_right_r1", CubeListBuilder.create().texOffs(105, 104).addBox(-1.6F, -1.2F, -0.8F, 3.0F, 3.2F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8F, 4.8F, 1.2F, -0.4189F, -0.4189F, 0.3491F));

		hair_back.addOrReplaceChild("hb_flare_left_r1", CubeListBuilder.create().texOffs(93, 104).addBox(-1.4F, -1.2F, -0.8F, 3.0F, 3.2F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8F, 4.8F, 1.2F, -0.4189F, 0.4189F, -0.3491F));

		hair_back.addOrReplaceChild("hb_low_right_2_r1", CubeListBuilder.create().texOffs(25, 78).addBox(-1.8F, -1.4F, -1.2F, 3.6F, 4.2F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4F, 3.0F, 0.8F, -0.3142F, -0.3142F, 0.2443F));

		hair_back.addOrReplaceChild("hb_low_left_2_r1", CubeListBuilder.create().texOffs(10, 78).addBox(-1.8F, -1.4F, -1.2F, 3.6F, 4.2F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4F, 3.0F, 0.8F, -0.3142F, 0.3142F, -0.2443F));

		hair_back.addOrReplaceChild("hb_mid_right_1_r1", CubeListBuilder.create().texOffs(17, 68).addBox(-2.2F, -1.8F, -1.4F, 4.0F, 4.6F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.6F, -0.2F, 0.2F, -0.2094F, -0.2443F, 0.1745F));

		hair_back.addOrReplaceChild("hb_mid_left_1_r1", CubeListBuilder.create().texOffs(1, 68).addBox(-1.8F, -1.8F, -1.4F, 4.0F, 4.6F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.6F, -0.2F, 0.2F, -0.2094F, 0.2443F, -0.1745F));

		// The lowest centre lock sits on the centre line at y 4.8, level with the two flares, and
		// shares their −0.4189 backward tilt.
		hair_back.addOrReplaceChild("hb_low_tip_c_r1", CubeListBuilder.create().texOffs(32, 104).addBox(-1.8F, -0.8F, -0.8F, 3.6F, 3.4F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 4.8F, 1.4F, -0.4189F, 0.0F, 0.0F));

		hair_back.addOrReplaceChild("hb_mid_center_r1", CubeListBuilder.create().texOffs(65, 68).addBox(-2.6F, -1.3F, -1.0F, 5.2F, 4.6F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.5F, 0.8F, -0.2443F, 0.0F, 0.0F));

		hair_back.addOrReplaceChild("hb_upper_center_r1", CubeListBuilder.create().texOffs(1, 87).addBox(-3.4F, -1.8F, -1.0F, 6.8F, 3.8F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.0F, 0.4F, -0.1745F, 0.0F, 0.0F));

		// An empty pivot on the head's −x side. It holds ten pieces: upper, middle and lower
		// strands of three segments each (s1 to s3), plus a cushion. All of them are siblings
		// rather than a chain, so changing the rotation of an s1 leaves its s2 and s3 where they
		// are.
		PartDefinition hair_right = head.addOrReplaceChild("hair_right", CubeListBuilder.create(), PartPose.offset(-3.2F, -4.3F, 0.5F));

		// The outer segments use three-decimal offsets that step further out along each strand,
		// with s3 beyond s2 and s2 beyond s1 in x. Each box runs from its pivot toward −x, for
		// example from −2.5 to 0 for this piece.
		hair_right.addOrReplaceChild("hr_low_s3_r1", CubeListBuilder.create().texOffs(46, 145).addBox(-2.5F, -0.6F, -0.6F, 2.5F, 1.2F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.481F, 2.802F, 2.696F, 0.0F, 0.2793F, -0.3142F));

		hair_right.addOrReplaceChild("hr_low_s2_r1", CubeListBuilder.create().texOffs(9, 127).addBox(-3.4F, -1.0F, -0.9F, 3.4F, 2.0F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.791F, 3.094F, 2.022F, 0.0F, 0.2443F, 0.1047F));

		hair_right.addOrReplaceChild("hr_low_s1_r1", CubeListBuilder.create().texOffs(62, 104).addBox(-4.0F, -1.4F, -1.25F, 4.0F, 2.8F, 2.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2F, 2.3F, 0.9F, 0.0F, 0.3491F, -0.2443F));

		hair_right.addOrReplaceChild("hr_mid_s3_r1", CubeListBuilder.create().texOffs(86, 139).addBox(-3.0F, -0.7F, -0.7F, 3.0F, 1.4F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.611F, 0.519F, 1.582F, 0.0F, 0.2793F, 0.2443F));

		hair_right.addOrReplaceChild("hr_mid_s2_r1", CubeListBuilder.create().texOffs(97, 112).addBox(-4.0F, -1.15F, -1.05F, 4.0F, 2.3F, 2.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.451F, -0.163F, 1.013F, 0.0F, 0.1745F, -0.2094F));

		hair_right.addOrReplaceChild("hr_mid_s1_r1", CubeListBuilder.create().texOffs(22, 87).addBox(-4.6F, -1.65F, -1.4F, 4.6F, 3.3F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2F, 0.1F, 0.1F, 0.0F, 0.2443F, 0.0698F));

		hair_right.addOrReplaceChild("hr_upper_s3_r1", CubeListBuilder.create().texOffs(1, 145).addBox(-2.8F, -0.65F, -0.65F, 2.8F, 1.3F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.961F, -3.508F, 1.652F, 0.0F, 0.1396F, 0.4538F));

		hair_right.addOrReplaceChild("hr_upper_s2_r1", CubeListBuilder.create().texOffs(12, 120).addBox(-3.8F, -1.1F, -1.0F, 3.8F, 2.2F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.945F, -3.29F, 0.898F, 0.0F, 0.2443F, 0.0698F));

		hair_right.addOrReplaceChild("hr_upper_s1_r1", CubeListBuilder.create().texOffs(105, 96).addBox(-4.2F, -1.5F, -1.3F, 4.2F, 3.0F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2F, -2.0F, 0.3F, 0.0F, 0.1745F, 0.384F));

		// The cushion is the bulkiest piece on this side (3.8 × 5.2 × 3.8) and sits near the
		// pivot, under the strands that reach outward.
		hair_right.addOrReplaceChild("hr_cushion_r1", CubeListBuilder.create().texOffs(46, 45).addBox(-2.4F, -2.6F, -1.8F, 3.8F, 5.2F, 3.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.1F, 0.7F, 0.0F, 0.2443F, 0.1047F));

		// Mirrors hair_right on the head's +x side, but the strand boxes start at x 0 and run
		// outward, and several are slightly longer (4.1 against 4.0 for the low s1). The values
		// are therefore not exact negatives of the right side.
		PartDefinition hair_left = head.addOrReplaceChild("hair_left", CubeListBuilder.create(), PartPose.offset(3.2F, -4.3F, 0.5F));

		hair_left.addOrReplaceChild("hl_low_s3_r1", CubeListBuilder.create().texOffs(56, 145).addBox(0.0F, -0.6F, -0.6F, 2.6F, 1.2F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.685F, 2.4F, 2.533F, 0.0F, -0.2793F, 0.2793F));

		hair_left.addOrReplaceChild("hl_low_s2_r1", CubeListBuilder.create().texOffs(22, 127).addBox(0.0F, -1.0F, -0.9F, 3.5F, 2.0F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.928F, 2.799F, 1.839F, 0.0F, -0.2443F, -0.1396F));

		hair_left.addOrReplaceChild("hl_low_s1_r1", CubeListBuilder.create().texOffs(77, 104).addBox(0.0F, -1.4F, -1.25F, 4.1F, 2.8F, 2.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 2.1F, 0.8F, 0.0F, -0.3142F, 0.2094F));

		hair_left.addOrReplaceChild("hl_mid_s3_r1", CubeListBuilder.create().texOffs(97, 139).addBox(0.0F, -0.7F, -0.7F, 3.1F, 1.4F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.969F, 0.187F, 1.416F, 0.0F, -0.2793F, -0.2793F));

		hair_left.addOrReplaceChild("hl_mid_s2_r1", CubeListBuilder.create().texOffs(58, 112).addBox(0.0F, -1.2F, -1.05F, 4.2F, 2.4F, 2.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.629F, -0.411F, 0.818F, 0.0F, -0.1745F, 0.1745F));

		hair_left.addOrReplaceChild("hl_mid_s1_r1", CubeListBuilder.create().texOffs(39, 87).addBox(0.0F, -1.65F, -1.4F, 4.8F, 3.3F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.0F, 0.0F, 0.0F, -0.2094F, -0.1047F));

		hair_left.addOrReplaceChild("hl_upper_s3_r1", CubeListBuilder.create().texOffs(12, 145).addBox(0.0F, -0.65F, -0.65F, 2.9F, 1.3F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.04F, -4.001F, 1.48F, 0.0F, -0.1047F, -0.4887F));

		hair_left.addOrReplaceChild("hl_upper_s2_r1", CubeListBuilder.create().texOffs(26, 120).addBox(0.0F, -1.1F, -1.0F, 3.8F, 2.2F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.046F, -3.568F, 0.727F, 0.0F, -0.2443F, -0.1396F));

		hair_left.addOrReplaceChild("hl_upper_s1_r1", CubeListBuilder.create().texOffs(36, 96).addBox(0.0F, -1.55F, -1.3F, 4.4F, 3.1F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, -2.1F, 0.1F, 0.0F, -0.1745F, -0.4189F));

		hair_left.addOrReplaceChild("hl_cushion_r1", CubeListBuilder.create().texOffs(64, 45).addBox(-1.4F, -2.6F, -1.8F, 3.8F, 5.2F, 3.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.1F, 0.7F, 0.0F, -0.2443F, -0.1047F));

		// The right arm pivots at (−4.6, −9.6) on the torso and is rolled 0.2269 rad (about 13°)
		// outward. Its 4 × 8.8 × 4 box is thicker than the left arm's 2.8 × 8.2 × 2.8, and the
		// arms differ all the way down, so one side cannot be derived from the other by negating x
		// alone.
		PartDefinition right_arm = torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(51, 1).addBox(-3.5F, -0.8F, -2.0F, 4.0F, 8.8F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6F, -9.6F, 0.0F, 0.0F, 0.0F, 0.2269F));

		// A ridge plate along the arm's outer face, at x −3.4 beside the arm box's −3.5 edge,
		// leaning back against the arm's own roll by −0.0873 rad.
		right_arm.addOrReplaceChild("r_upper_ridge_r1", CubeListBuilder.create().texOffs(103, 45).addBox(-0.6F, -3.0F, -1.3F, 1.0F, 6.2F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4F, 3.6F, 0.0F, 0.0F, 0.0F, -0.0873F));

		// An empty pivot near the shoulder top holding four spikes. Their z rotations range from
		// −0.2793 to −0.6632, fanning them outward, and the fourth spike is pushed back to z 1.4
		// and tipped by −0.384 around x.
		PartDefinition right_shoulder_spikes = right_arm.addOrReplaceChild("right_shoulder_spikes", CubeListBuilder.create(), PartPose.offset(-0.8F, -0.9F, 0.0F));

		right_shoulder_spikes.addOrReplaceChild("r_spike_4_r1", CubeListBuilder.create().texOffs(17, 112).addBox(-0.6F, -3.0F, -0.6F, 1.2F, 3.4F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 0.5F, 1.4F, -0.384F, 0.0F, -0.3491F));

		right_shoulder_spikes.addOrReplaceChild("r_spike_3_r1", CubeListBuilder.create().texOffs(57, 87).addBox(-0.6F, -3.6F, -1.0F, 1.2F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6F, 0.9F, 0.0F, -0.1396F, 0.0F, -0.6632F));

		right_shoulder_spikes.addOrReplaceChild("r_spike_2_r1", CubeListBuilder.create().texOffs(112, 57).addBox(-0.7F, -4.6F, -1.2F, 1.3F, 5.0F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, 0.3F, 0.0F, 0.0698F, 0.0F, -0.4538F));

		right_shoulder_spikes.addOrReplaceChild("r_spike_1_r1", CubeListBuilder.create().texOffs(108, 78).addBox(-0.7F, -3.6F, -1.2F, 1.3F, 4.0F, 2.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4F, 0.1F, -0.1F, -0.1047F, 0.0F, -0.2793F));

		// The forearm pivots at x −1.5, the centre of the arm box (−3.5 to 0.5), and at y 7.8, 0.2
		// short of the arm box's end at 8.0, so the two boxes overlap at the elbow. Its 0.1396 rad
		// x rotation (about 8°) bends the elbow at rest.
		PartDefinition right_forearm = right_arm.addOrReplaceChild("right_forearm", CubeListBuilder.create().texOffs(1, 1).addBox(-2.6F, -0.4F, -2.4F, 5.0F, 9.6F, 4.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 7.8F, 0.0F, 0.1396F, 0.0F, 0.0873F));

		right_forearm.addOrReplaceChild("r_forearm_ridge_outer_r1", CubeListBuilder.create().texOffs(19, 32).addBox(-0.6F, -3.6F, -1.6F, 1.1F, 7.0F, 3.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, 4.6F, 0.0F, 0.0F, 0.0F, -0.0873F));

		// The wrist pivots at x −0.1, the centre of the forearm box (−2.6 to 2.4), and at y 9.0,
		// 0.2 short of that box's end at 9.2.
		PartDefinition r_wrist = right_forearm.addOrReplaceChild("r_wrist", CubeListBuilder.create().texOffs(1, 112).addBox(-1.9F, -0.3F, -1.6F, 3.8F, 1.9F, 3.2F, new CubeDeformation(0.0F)), PartPose.offset(-0.1F, 9.0F, 0.0F));

		// The palm spans y −0.15 to 3.2, and a slightly wider band spans 2.55 to 3.55. The finger
		// pivots at y 3.2 sit inside that band. The hand pivots 1.36 below the wrist, 0.24 short
		// of the wrist box's end at 1.6.
		PartDefinition r_hand = r_wrist.addOrReplaceChild("r_hand", CubeListBuilder.create().texOffs(61, 96).addBox(-2.3F, -0.15F, -1.15F, 4.6F, 3.35F, 2.3F, new CubeDeformation(0.0F))
				.texOffs(1, 133).addBox(-2.392F, 2.55F, -1.288F, 4.784F, 1.0F, 2.576F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 1.36F, 0.0F));

		// The thumb is based on the +x edge at 2.116, just inside the palm's 2.3 half-width, and
		// rotated on all three axes so it angles away from the fingers. thumb_2 pivots at 1.75,
		// 0.1 before thumb_1's box ends at −0.25 + 2.1 = 1.85.
		PartDefinition r_thumb_1 = r_hand.addOrReplaceChild("r_thumb_1", CubeListBuilder.create().texOffs(50, 139).addBox(-0.525F, -0.25F, -0.525F, 1.05F, 2.1F, 1.05F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.116F, 1.344F, -0.575F, 0.3142F, 0.3142F, -0.5934F));

		r_thumb_1.addOrReplaceChild("r_thumb_2", CubeListBuilder.create().texOffs(123, 139).addBox(-0.399F, -0.15F, -0.399F, 0.798F, 1.9F, 0.798F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.75F, 0.0F, 0.4189F, 0.0F, 0.2443F));

		// Each finger is two cubes in a chain. The second joint pivots 0.12 before the first
		// segment's far end: for the index, −0.25 + 2.5 = 2.25, and the pivot is at 2.13. The
		// second joint's own x rotation grows from 0.4189 on the index to 0.5236 on the pinky, so
		// the outer fingers curl more.
		PartDefinition r_index_1 = r_hand.addOrReplaceChild("r_index_1", CubeListBuilder.create().texOffs(69, 133).addBox(-0.423F, -0.25F, -0.423F, 0.846F, 2.5F, 0.846F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.656F, 3.2F, -0.184F, 0.2443F, 0.0F, -0.1745F));

		r_index_1.addOrReplaceChild("r_index_2", CubeListBuilder.create().texOffs(81, 139).addBox(-0.305F, -0.15F, -0.305F, 0.61F, 2.2F, 0.61F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.13F, 0.0F, 0.4189F, 0.0F, 0.0F));

		// The finger bases step across the palm at x 1.656, 0.552, −0.598 and −1.702 for index to
		// pinky, all at y 3.2 and z −0.184. The middle finger is the longest at 2.8.
		PartDefinition r_middle_1 = r_hand.addOrReplaceChild("r_middle_1", CubeListBuilder.create().texOffs(57, 127).addBox(-0.442F, -0.25F, -0.442F, 0.884F, 2.8F, 0.884F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.552F, 3.2F, -0.184F, 0.2793F, 0.0F, -0.0524F));

		r_middle_1.addOrReplaceChild("r_middle_2", CubeListBuilder.create().texOffs(57, 139).addBox(-0.318F, -0.15F, -0.318F, 0.636F, 2.4F, 0.636F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.43F, 0.0F, 0.4538F, 0.0F, 0.0F));

		PartDefinition r_ring_1 = r_hand.addOrReplaceChild("r_ring_1", CubeListBuilder.create().texOffs(26, 133).addBox(-0.414F, -0.25F, -0.414F, 0.828F, 2.6F, 0.828F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.598F, 3.2F, -0.184F, 0.3142F, 0.0F, 0.0698F));

		r_ring_1.addOrReplaceChild("r_ring_2", CubeListBuilder.create().texOffs(108, 139).addBox(-0.298F, -0.15F, -0.298F, 0.596F, 2.2F, 0.596F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.23F, 0.0F, 0.4887F, 0.0F, 0.0F));

		PartDefinition r_pinky_1 = r_hand.addOrReplaceChild("r_pinky_1", CubeListBuilder.create().texOffs(68, 139).addBox(-0.368F, -0.25F, -0.368F, 0.736F, 2.15F, 0.736F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.702F, 3.2F, -0.184F, 0.3491F, 0.0F, 0.2094F));

		r_pinky_1.addOrReplaceChild("r_pinky_2", CubeListBuilder.create().texOffs(66, 145).addBox(-0.265F, -0.15F, -0.265F, 0.53F, 1.85F, 0.53F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.78F, 0.0F, 0.5236F, 0.0F, 0.0F));

		// The left arm pivots at x 4.5 and rolls −0.192 rad (about 11°), which is not the mirror
		// of the right arm's −4.6 and 0.2269. Its slimmer box is centred on the pivot in x and z.
		PartDefinition left_arm = torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(94, 18).addBox(-1.4F, -0.6F, -1.4F, 2.8F, 8.2F, 2.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5F, -9.6F, 0.0F, 0.0F, 0.0F, -0.192F));

		// The forearm pivots at y 7.4, 0.2 before the upper arm box ends at −0.6 + 8.2 = 7.6. This
		// matches the overlap used on the right side even though the sizes differ.
		PartDefinition left_forearm = left_arm.addOrReplaceChild("left_forearm", CubeListBuilder.create().texOffs(108, 18).addBox(-1.3F, -0.2F, -1.3F, 2.6F, 7.8F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 7.4F, 0.0F, 0.1396F, 0.0F, -0.0524F));

		// From the wrist box down, the left side repeats the right hand scaled by 0.66 and
		// mirrored in x. For example: wrist width 3.8 becomes 2.508, hand offset 1.36 becomes
		// 0.898, index base x 1.656 becomes −1.093, and index length 2.5 becomes 1.65. Rotations
		// keep their size with the y and z signs flipped, so the two hands match only while both
		// sides keep this relation.
		PartDefinition l_wrist = left_forearm.addOrReplaceChild("l_wrist", CubeListBuilder.create().texOffs(57, 133).addBox(-1.254F, -0.198F, -1.056F, 2.508F, 1.254F, 2.112F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 7.4F, 0.0F));

		PartDefinition l_hand = l_wrist.addOrReplaceChild("l_hand", CubeListBuilder.create().texOffs(35, 127).addBox(-1.518F, -0.099F, -0.759F, 3.036F, 2.211F, 1.518F, new CubeDeformation(0.0F))
				.texOffs(71, 145).addBox(-1.579F, 1.683F, -0.85F, 3.158F, 0.66F, 1.7F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.898F, 0.0F));

		// The thumb rotation (0.3142, −0.3142, 0.5934) is the right thumb's with y and z negated,
		// and its offset x −1.397 is 2.116 × 0.66 with the sign flipped.
		PartDefinition l_thumb_1 = l_hand.addOrReplaceChild("l_thumb_1", CubeListBuilder.create().texOffs(121, 145).addBox(-0.346F, -0.165F, -0.346F, 0.693F, 1.386F, 0.693F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.397F, 0.887F, -0.38F, 0.3142F, -0.3142F, 0.5934F));

		l_thumb_1.addOrReplaceChild("l_thumb_2", CubeListBuilder.create().texOffs(26, 150).addBox(-0.263F, -0.099F, -0.263F, 0.527F, 1.254F, 0.527F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.155F, 0.0F, 0.4189F, 0.0F, -0.2443F));

		// The left finger chain follows the same rule as the right: index_2 pivots at 1.405, 0.08
		// before index_1's box ends at −0.165 + 1.65 = 1.485, which is the right side's 0.12 gap
		// scaled by 0.66.
		PartDefinition l_index_1 = l_hand.addOrReplaceChild("l_index_1", CubeListBuilder.create().texOffs(98, 145).addBox(-0.279F, -0.165F, -0.28F, 0.558F, 1.65F, 0.559F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.093F, 2.112F, -0.121F, 0.2443F, 0.0F, 0.1745F));

		l_index_1.addOrReplaceChild("l_index_2", CubeListBuilder.create().texOffs(18, 150).addBox(-0.201F, -0.099F, -0.202F, 0.402F, 1.452F, 0.403F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.405F, 0.0F, 0.4189F, 0.0F, 0.0F));

		PartDefinition l_middle_1 = l_hand.addOrReplaceChild("l_middle_1", CubeListBuilder.create().texOffs(41, 145).addBox(-0.292F, -0.165F, -0.292F, 0.583F, 1.848F, 0.583F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.364F, 2.112F, -0.121F, 0.2793F, 0.0F, 0.0524F));

		l_middle_1.addOrReplaceChild("l_middle_2", CubeListBuilder.create().texOffs(1, 150).addBox(-0.21F, -0.099F, -0.21F, 0.42F, 1.584F, 0.419F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.603F, 0.0F, 0.4538F, 0.0F, 0.0F));

		PartDefinition l_ring_1 = l_hand.addOrReplaceChild("l_ring_1", CubeListBuilder.create().texOffs(93, 145).addBox(-0.274F, -0.165F, -0.274F, 0.547F, 1.716F, 0.547F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.395F, 2.112F, -0.121F, 0.3142F, 0.0F, -0.0698F));

		l_ring_1.addOrReplaceChild("l_ring_2", CubeListBuilder.create().texOffs(22, 150).addBox(-0.197F, -0.099F, -0.197F, 0.393F, 1.452F, 0.393F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.471F, 0.0F, 0.4887F, 0.0F, 0.0F));

		PartDefinition l_pinky_1 = l_hand.addOrReplaceChild("l_pinky_1", CubeListBuilder.create().texOffs(14, 150).addBox(-0.243F, -0.165F, -0.243F, 0.486F, 1.419F, 0.485F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.123F, 2.112F, -0.121F, 0.3491F, 0.0F, -0.2094F));

		l_pinky_1.addOrReplaceChild("l_pinky_2", CubeListBuilder.create().texOffs(31, 150).addBox(-0.175F, -0.099F, -0.175F, 0.35F, 1.221F, 0.349F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.174F, 0.0F, 0.5236F, 0.0F, 0.0F));

		// An empty pivot at y −6.6 and z 2.3, on the back face of the upper torso block (z −2.3 to
		// 2.3) and 4.4 below its top at −11.
		PartDefinition wings = torso.addOrReplaceChild("wings", CubeListBuilder.create(), PartPose.offset(0.0F, -6.6F, 2.3F));

		// The right wing yaws 0.2094 rad (12°) and the left −0.2094. The left children mirror the
		// right ones: x offsets and y and z rotations are negated, cube sizes match, box x origins
		// are mirrored where they are off centre, and only the texture offsets differ.
		PartDefinition right_wing = wings.addOrReplaceChild("right_wing", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6F, 0.0F, 0.0F, 0.0F, 0.2094F, 0.0F));

		// The secondaries come in pairs: a long feather and a short tip with the same rotation.
		// The tip is a sibling placed along the feather's rotated axis, not a child of it, so
		// changing a feather's rotation leaves its tip behind.
		right_wing.addOrReplaceChild("right_secondary_tip_5_r1", CubeListBuilder.create().texOffs(117, 133).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.993F, 7.422F, 0.75F, -0.1047F, 0.0698F, -0.5934F));

		// The five secondaries follow a fixed progression from 1 to 5. The pivot x steps by −2.0
		// (−1.2 to −9.2), y by −0.62 (0.7 to −1.78), height by 1.05 (7.4 to 11.6) and z rotation
		// by about −0.0873 (−0.2443 to −0.5934). The z offset alternates between 0.75 and 1.03.
		right_wing.addOrReplaceChild("right_secondary_5_r1", CubeListBuilder.create().texOffs(91, 1).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 11.6F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.2F, -1.78F, 0.75F, -0.1047F, 0.0698F, -0.5934F));

		right_wing.addOrReplaceChild("right_secondary_tip_4_r1", CubeListBuilder.create().texOffs(111, 133).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.328F, 7.63F, 1.03F, -0.1047F, 0.0698F, -0.5061F));

		right_wing.addOrReplaceChild("right_secondary_4_r1", CubeListBuilder.create().texOffs(33, 18).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 10.55F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.2F, -1.16F, 1.03F, -0.1047F, 0.0698F, -0.5061F));

		right_wing.addOrReplaceChild("right_secondary_tip_3_r1", CubeListBuilder.create().texOffs(105, 133).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.539F, 7.682F, 0.75F, -0.1047F, 0.0698F, -0.4189F));

		right_wing.addOrReplaceChild("right_secondary_3_r1", CubeListBuilder.create().texOffs(1, 32).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 9.5F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.2F, -0.54F, 0.75F, -0.1047F, 0.0698F, -0.4189F));

		right_wing.addOrReplaceChild("right_secondary_tip_2_r1", CubeListBuilder.create().texOffs(99, 133).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.612F, 7.597F, 1.03F, -0.1047F, 0.0698F, -0.3316F));

		right_wing.addOrReplaceChild("right_secondary_2_r1", CubeListBuilder.create().texOffs(1, 45).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 8.45F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2F, 0.08F, 1.03F, -0.1047F, 0.0698F, -0.3316F));

		// Each tip pivot lies 0.5 short of its feather's height along the feather's axis in the
		// x–y plane. For feather 1, height 7.4 gives 6.9, and (−1.2, 0.7) + 6.9·(sin 0.2443, cos
		// 0.2443) ≈ (−1.2 + 1.669, 0.7 + 6.695) = (0.469, 7.395), which is this tip's offset.
		// Feather 2 works the same way with 8.45 − 0.5 = 7.95.
		right_wing.addOrReplaceChild("right_secondary_tip_1_r1", CubeListBuilder.create().texOffs(93, 133).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.469F, 7.395F, 0.75F, -0.1047F, 0.0698F, -0.2443F));

		right_wing.addOrReplaceChild("right_secondary_1_r1", CubeListBuilder.create().texOffs(32, 57).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 7.4F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, 0.7F, 0.75F, -0.1047F, 0.0698F, -0.2443F));

		// Four covert plates with heights from 4.9 to 7.06 in steps of 0.72 and z rotations from
		// −0.2094 to −0.4189. Their z offsets alternate between 0.3 and 0.52, in front of the
		// secondaries' 0.75 and 1.03.
		right_wing.addOrReplaceChild("right_covert_4_r1", CubeListBuilder.create().texOffs(72, 57).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 7.06F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.05F, -1.65F, 0.52F, -0.0873F, 0.0698F, -0.4189F));

		right_wing.addOrReplaceChild("right_covert_3_r1", CubeListBuilder.create().texOffs(47, 68).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 6.34F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.9F, -1.0F, 0.3F, -0.0873F, 0.0698F, -0.3491F));

		right_wing.addOrReplaceChild("right_covert_2_r1", CubeListBuilder.create().texOffs(72, 78).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 5.62F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.75F, -0.35F, 0.52F, -0.0873F, 0.0698F, -0.2793F));

		right_wing.addOrReplaceChild("right_covert_1_r1", CubeListBuilder.create().texOffs(18, 96).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 4.9F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6F, 0.3F, 0.3F, -0.0873F, 0.0698F, -0.2094F));

		// The wrist spike's base and tip are separate siblings: the base at (−9.6, −3.0) and the
		// tip at (−10.0, −4.7), which leans further out (−0.4887 against −0.3142 around z).
		right_wing.addOrReplaceChild("right_wrist_spike_tip_r1", CubeListBuilder.create().texOffs(83, 145).addBox(-0.35F, -1.4F, -0.35F, 0.7F, 1.6F, 0.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.0F, -4.7F, 0.5F, -0.1396F, 0.0F, -0.4887F));

		right_wing.addOrReplaceChild("right_wrist_spike_base_r1", CubeListBuilder.create().texOffs(36, 139).addBox(-0.6F, -1.9F, -0.55F, 1.2F, 2.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.6F, -3.0F, 0.5F, -0.1047F, 0.0F, -0.3142F));

		// The inner wing bone's box runs from x −10.2 to 0.2, so it extends sideways from the wing
		// pivot, rolled 0.2793 rad (16°). The outer part pivots at x −9.6, near the bone's far
		// end.
		right_wing.addOrReplaceChild("right_arm_inner_r1", CubeListBuilder.create().texOffs(62, 120).addBox(-10.2F, -1.4F, -0.7F, 10.4F, 2.2F, 1.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.2F, 0.5F, 0.0F, 0.0F, 0.2793F));

		// The outer wing pivots at (−9.6, −2.7, 0.5), beside the spike base, with its own yaw of
		// 0.1396. Turning this part alone swings the primaries, the outer coverts and the outer
		// bone together, while the secondaries and inner coverts stay where they are.
		PartDefinition right_wing_outer = right_wing.addOrReplaceChild("right_wing_outer", CubeListBuilder.create(), PartPose.offsetAndRotation(-9.6F, -2.7F, 0.5F, 0.0F, 0.1396F, 0.0F));

		// The primaries repeat the feather-and-tip scheme with the tip 0.6 short of the feather
		// height. For primary 7, height 6.5 gives 5.9, and (−12.0, 7.5) + 5.9·(sin 1.117, cos
		// 1.117) ≈ (−12.0 + 5.303, 7.5 + 2.588) = (−6.697, 10.088), which is within rounding of
		// this tip's offset.
		right_wing_outer.addOrReplaceChild("right_primary_tip_7_r1", CubeListBuilder.create().texOffs(47, 127).addBox(-0.448F, -0.4F, -0.3F, 0.896F, 3.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.697F, 10.086F, 0.15F, -0.1047F, 0.0698F, -1.117F));

		// The seven primaries fan out from z rotation −0.4887 on primary 1 to −1.117 (about 64°)
		// on primary 7, in steps of 0.1047 (6°). Their pivots move out from x −1.2 to −12.0, and
		// their heights rise from 10.9 to a peak of 11.5 on primary 2, then fall to 6.5.
		right_wing_outer.addOrReplaceChild("right_primary_7_r1", CubeListBuilder.create().texOffs(33, 68).addBox(-0.8F, -0.3F, -0.42F, 1.6F, 6.5F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.0F, 7.5F, 0.15F, -0.1047F, 0.0698F, -1.117F));

		right_wing_outer.addOrReplaceChild("right_primary_tip_6_r1", CubeListBuilder.create().texOffs(40, 120).addBox(-0.49F, -0.4F, -0.3F, 0.98F, 3.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.209F, 10.068F, 0.4F, -0.1047F, 0.0698F, -1.0123F));

		right_wing_outer.addOrReplaceChild("right_primary_6_r1", CubeListBuilder.create().texOffs(113, 45).addBox(-0.875F, -0.3F, -0.42F, 1.75F, 7.9F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.4F, 6.2F, 0.4F, -0.1047F, 0.0698F, -1.0123F));

		right_wing_outer.addOrReplaceChild("right_primary_tip_5_r1", CubeListBuilder.create().texOffs(112, 112).addBox(-0.518F, -0.4F, -0.3F, 1.036F, 3.7F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.844F, 10.356F, 0.1F, -0.1047F, 0.0698F, -0.9076F));

		right_wing_outer.addOrReplaceChild("right_primary_5_r1", CubeListBuilder.create().texOffs(30, 32).addBox(-0.925F, -0.3F, -0.42F, 1.85F, 9.3F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.7F, 5.0F, 0.1F, -0.1047F, 0.0698F, -0.9076F));

		right_wing_outer.addOrReplaceChild("right_primary_tip_4_r1", CubeListBuilder.create().texOffs(79, 112).addBox(-0.546F, -0.4F, -0.3F, 1.092F, 3.9F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.078F, 10.638F, 0.45F, -0.1047F, 0.0698F, -0.8029F));

		right_wing_outer.addOrReplaceChild("right_primary_4_r1", CubeListBuilder.create().texOffs(78, 18).addBox(-0.975F, -0.3F, -0.42F, 1.95F, 10.3F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.9F, 3.9F, 0.45F, -0.1047F, 0.0698F, -0.8029F));

		right_wing_outer.addOrReplaceChild("right_primary_tip_3_r1", CubeListBuilder.create().texOffs(30, 112).addBox(-0.574F, -0.4F, -0.3F, 1.148F, 4.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.749F, 10.943F, 0.15F, -0.1047F, 0.0698F, -0.6981F));

		right_wing_outer.addOrReplaceChild("right_primary_3_r1", CubeListBuilder.create().texOffs(1, 18).addBox(-1.025F, -0.3F, -0.42F, 2.05F, 11.1F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0F, 2.9F, 0.15F, -0.1047F, 0.0698F, -0.6981F));

		right_wing_outer.addOrReplaceChild("right_primary_tip_2_r1", CubeListBuilder.create().texOffs(24, 112).addBox(-0.602F, -0.4F, -0.3F, 1.204F, 4.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.995F, 11.037F, 0.55F, -0.1047F, 0.0698F, -0.5934F));

		right_wing_outer.addOrReplaceChild("right_primary_2_r1", CubeListBuilder.create().texOffs(109, 1).addBox(-1.075F, -0.3F, -0.42F, 2.15F, 11.5F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1F, 2.0F, 0.55F, -0.1047F, 0.0698F, -0.5934F));

		right_wing_outer.addOrReplaceChild("right_primary_tip_1_r1", CubeListBuilder.create().texOffs(73, 112).addBox(-0.602F, -0.4F, -0.3F, 1.204F, 3.9F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.636F, 10.194F, 0.25F, -0.1047F, 0.0698F, -0.4887F));

		right_wing_outer.addOrReplaceChild("right_primary_1_r1", CubeListBuilder.create().texOffs(17, 18).addBox(-1.075F, -0.3F, -0.42F, 2.15F, 10.9F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, 1.1F, 0.25F, -0.1047F, 0.0698F, -0.4887F));

		// The three outer coverts roll from −0.5934 to −0.8727 around z, steeper than the inner
		// coverts. They sit at z −0.2 or 0.02, in front of the primaries.
		right_wing_outer.addOrReplaceChild("right_outer_covert_3_r1", CubeListBuilder.create().texOffs(98, 87).addBox(-1.2F, -0.3F, -0.45F, 2.4F, 5.0F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.8F, 4.0F, -0.2F, -0.0873F, 0.0873F, -0.8727F));

		right_wing_outer.addOrReplaceChild("right_outer_covert_2_r1", CubeListBuilder.create().texOffs(90, 78).addBox(-1.2F, -0.3F, -0.45F, 2.4F, 5.55F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8F, 2.55F, 0.02F, -0.0873F, 0.0873F, -0.733F));

		right_wing_outer.addOrReplaceChild("right_outer_covert_1_r1", CubeListBuilder.create().texOffs(117, 68).addBox(-1.2F, -0.3F, -0.45F, 2.4F, 6.1F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8F, 1.1F, -0.2F, -0.0873F, 0.0873F, -0.5934F));

		// The outer bone's box runs from x −12.6 to 0.4, outward from the outer pivot, and is
		// rolled −0.4538 rad. That is the opposite sense to the inner bone's 0.2793, so the outer
		// bone turns the other way.
		right_wing_outer.addOrReplaceChild("right_arm_outer_r1", CubeListBuilder.create().texOffs(63, 127).addBox(-12.6F, -0.9F, -0.8F, 13.0F, 2.0F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2F, 0.0F, 0.0F, -0.4538F));

		// A mirror of right_wing: yaw −0.2094 and the same pivot mirrored to x 1.6. Each child
		// below negates the matching right child's x offset and y and z rotations.
		PartDefinition left_wing = wings.addOrReplaceChild("left_wing", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6F, 0.0F, 0.0F, 0.0F, -0.2094F, 0.0F));

		left_wing.addOrReplaceChild("left_secondary_tip_5_r1", CubeListBuilder.create().texOffs(19, 139).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.993F, 7.422F, 0.75F, -0.1047F, -0.0698F, 0.5934F));

		left_wing.addOrReplaceChild("left_secondary_5_r1", CubeListBuilder.create().texOffs(100, 1).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 11.6F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.2F, -1.78F, 0.75F, -0.1047F, -0.0698F, 0.5934F));

		left_wing.addOrReplaceChild("left_secondary_tip_4_r1", CubeListBuilder.create().texOffs(13, 139).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.328F, 7.63F, 1.03F, -0.1047F, -0.0698F, 0.5061F));

		left_wing.addOrReplaceChild("left_secondary_4_r1", CubeListBuilder.create().texOffs(42, 18).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 10.55F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.2F, -1.16F, 1.03F, -0.1047F, -0.0698F, 0.5061F));

		left_wing.addOrReplaceChild("left_secondary_tip_3_r1", CubeListBuilder.create().texOffs(7, 139).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.539F, 7.682F, 0.75F, -0.1047F, -0.0698F, 0.4189F));

		left_wing.addOrReplaceChild("left_secondary_3_r1", CubeListBuilder.create().texOffs(10, 32).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 9.5F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.2F, -0.54F, 0.75F, -0.1047F, -0.0698F, 0.4189F));

		left_wing.addOrReplaceChild("left_secondary_tip_2_r1", CubeListBuilder.create().texOffs(1, 139).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.612F, 7.597F, 1.03F, -0.1047F, -0.0698F, 0.3316F));

		left_wing.addOrReplaceChild("left_secondary_2_r1", CubeListBuilder.create().texOffs(10, 45).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 8.45F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, 0.08F, 1.03F, -0.1047F, -0.0698F, 0.3316F));

		left_wing.addOrReplaceChild("left_secondary_tip_1_r1", CubeListBuilder.create().texOffs(123, 133).addBox(-0.58F, -0.3F, -0.32F, 1.16F, 2.6F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.469F, 7.395F, 0.75F, -0.1047F, -0.0698F, 0.2443F));

		left_wing.addOrReplaceChild("left_secondary_1_r1", CubeListBuilder.create().texOffs(41, 57).addBox(-1.08F, -0.2F, -0.44F, 2.16F, 7.4F, 0.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, 0.7F, 0.75F, -0.1047F, -0.0698F, 0.2443F));

		left_wing.addOrReplaceChild("left_covert_4_r1", CubeListBuilder.create().texOffs(81, 57).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 7.06F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.05F, -1.65F, 0.52F, -0.0873F, -0.0698F, 0.4189F));

		left_wing.addOrReplaceChild("left_covert_3_r1", CubeListBuilder.create().texOffs(56, 68).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 6.34F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.9F, -1.0F, 0.3F, -0.0873F, -0.0698F, 0.3491F));

		left_wing.addOrReplaceChild("left_covert_2_r1", CubeListBuilder.create().texOffs(81, 78).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 5.62F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.75F, -0.35F, 0.52F, -0.0873F, -0.0698F, 0.2793F));

		left_wing.addOrReplaceChild("left_covert_1_r1", CubeListBuilder.create().texOffs(27, 96).addBox(-1.15F, -0.3F, -0.45F, 2.3F, 4.9F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, 0.3F, 0.3F, -0.0873F, -0.0698F, 0.2094F));

		left_wing.addOrReplaceChild("left_wrist_spike_tip_r1", CubeListBuilder.create().texOffs(88, 145).addBox(-0.35F, -1.4F, -0.35F, 0.7F, 1.6F, 0.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -4.7F, 0.5F, -0.1396F, 0.0F, 0.4887F));

		left_wing.addOrReplaceChild("left_wrist_spike_base_r1", CubeListBuilder.create().texOffs(43, 139).addBox(-0.6F, -1.9F, -0.55F, 1.2F, 2.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.6F, -3.0F, 0.5F, -0.1047F, 0.0F, 0.3142F));

		// The inner bone box spans −0.2 to 10.2, the mirror of the right side's −10.2 to 0.2, so
		// it extends toward +x from the pivot.
		left_wing.addOrReplaceChild("left_arm_inner_r1", CubeListBuilder.create().texOffs(89, 120).addBox(-0.2F, -1.4F, -0.7F, 10.4F, 2.2F, 1.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.2F, 0.5F, 0.0F, 0.0F, -0.2793F));

		// The outer pivot is mirrored to (9.6, −2.7, 0.5) with yaw −0.1396.
		PartDefinition left_wing_outer = left_wing.addOrReplaceChild("left_wing_outer", CubeListBuilder.create(), PartPose.offsetAndRotation(9.6F, -2.7F, 0.5F, 0.0F, -0.1396F, 0.0F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_7_r1", CubeListBuilder.create().texOffs(52, 127).addBox(-0.448F, -0.4F, -0.3F, 0.896F, 3.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.697F, 10.086F, 0.15F, -0.1047F, -0.0698F, 1.117F));

		left_wing_outer.addOrReplaceChild("left_primary_7_r1", CubeListBuilder.create().texOffs(40, 68).addBox(-0.8F, -0.3F, -0.42F, 1.6F, 6.5F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.0F, 7.5F, 0.15F, -0.1047F, -0.0698F, 1.117F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_6_r1", CubeListBuilder.create().texOffs(46, 120).addBox(-0.49F, -0.4F, -0.3F, 0.98F, 3.5F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.209F, 10.068F, 0.4F, -0.1047F, -0.0698F, 1.0123F));

		left_wing_outer.addOrReplaceChild("left_primary_6_r1", CubeListBuilder.create().texOffs(121, 45).addBox(-0.875F, -0.3F, -0.42F, 1.75F, 7.9F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.4F, 6.2F, 0.4F, -0.1047F, -0.0698F, 1.0123F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_5_r1", CubeListBuilder.create().texOffs(118, 112).addBox(-0.518F, -0.4F, -0.3F, 1.036F, 3.7F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.844F, 10.356F, 0.1F, -0.1047F, -0.0698F, 0.9076F));

		left_wing_outer.addOrReplaceChild("left_primary_5_r1", CubeListBuilder.create().texOffs(38, 32).addBox(-0.925F, -0.3F, -0.42F, 1.85F, 9.3F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.7F, 5.0F, 0.1F, -0.1047F, -0.0698F, 0.9076F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_4_r1", CubeListBuilder.create().texOffs(91, 112).addBox(-0.546F, -0.4F, -0.3F, 1.092F, 3.9F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.078F, 10.638F, 0.45F, -0.1047F, -0.0698F, 0.8029F));

		left_wing_outer.addOrReplaceChild("left_primary_4_r1", CubeListBuilder.create().texOffs(86, 18).addBox(-0.975F, -0.3F, -0.42F, 1.95F, 10.3F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.9F, 3.9F, 0.45F, -0.1047F, -0.0698F, 0.8029F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_3_r1", CubeListBuilder.create().texOffs(42, 112).addBox(-0.574F, -0.4F, -0.3F, 1.148F, 4.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.749F, 10.943F, 0.15F, -0.1047F, -0.0698F, 0.6981F));

		left_wing_outer.addOrReplaceChild("left_primary_3_r1", CubeListBuilder.create().texOffs(9, 18).addBox(-1.025F, -0.3F, -0.42F, 2.05F, 11.1F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0F, 2.9F, 0.15F, -0.1047F, -0.0698F, 0.6981F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_2_r1", CubeListBuilder.create().texOffs(36, 112).addBox(-0.602F, -0.4F, -0.3F, 1.204F, 4.1F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.995F, 11.037F, 0.55F, -0.1047F, -0.0698F, 0.5934F));

		left_wing_outer.addOrReplaceChild("left_primary_2_r1", CubeListBuilder.create().texOffs(117, 1).addBox(-1.075F, -0.3F, -0.42F, 2.15F, 11.5F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.1F, 2.0F, 0.55F, -0.1047F, -0.0698F, 0.5934F));

		left_wing_outer.addOrReplaceChild("left_primary_tip_1_r1", CubeListBuilder.create().texOffs(85, 112).addBox(-0.602F, -0.4F, -0.3F, 1.204F, 3.9F, 0.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.636F, 10.194F, 0.25F, -0.1047F, -0.0698F, 0.4887F));

		left_wing_outer.addOrReplaceChild("left_primary_1_r1", CubeListBuilder.create().texOffs(25, 18).addBox(-1.075F, -0.3F, -0.42F, 2.15F, 10.9F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, 1.1F, 0.25F, -0.1047F, -0.0698F, 0.4887F));

		left_wing_outer.addOrReplaceChild("left_outer_covert_3_r1", CubeListBuilder.create().texOffs(107, 87).addBox(-1.2F, -0.3F, -0.45F, 2.4F, 5.0F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.8F, 4.0F, -0.2F, -0.0873F, -0.0873F, 0.8727F));

		left_wing_outer.addOrReplaceChild("left_outer_covert_2_r1", CubeListBuilder.create().texOffs(99, 78).addBox(-1.2F, -0.3F, -0.45F, 2.4F, 5.55F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8F, 2.55F, 0.02F, -0.0873F, -0.0873F, 0.733F));

		left_wing_outer.addOrReplaceChild("left_outer_covert_1_r1", CubeListBuilder.create().texOffs(1, 78).addBox(-1.2F, -0.3F, -0.45F, 2.4F, 6.1F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8F, 1.1F, -0.2F, -0.0873F, -0.0873F, 0.5934F));

		// The outer bone spans −0.4 to 12.6, mirroring the right side's −12.6 to 0.4, and is
		// rolled 0.4538.
		left_wing_outer.addOrReplaceChild("left_arm_outer_r1", CubeListBuilder.create().texOffs(95, 127).addBox(-0.4F, -0.9F, -0.8F, 13.0F, 2.0F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2F, 0.0F, 0.0F, 0.4538F));

		// The hips pivot 0.2 below the waist. Their box from −0.2 to 4.2 covers 0.0 to 4.4 in body
		// space and overlaps the torso's lower block, which reaches 0.4. The back face at z 2.4 is
		// where the tail starts.
		PartDefinition hips = body.addOrReplaceChild("hips", CubeListBuilder.create().texOffs(19, 45).addBox(-3.8F, -0.2F, -2.4F, 7.6F, 4.4F, 4.8F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.2F, 0.0F));

		// The leg pivots sit at x ±1.9. The right box spans x −1.65 to 1.55 and the left −1.55 to
		// 1.65, so in hips space the legs cover −3.55 to −0.35 and 0.35 to 3.55, leaving a 0.7 gap
		// between them.
		PartDefinition right_leg = hips.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(94, 32).addBox(-1.65F, 0.0F, -1.85F, 3.2F, 6.0F, 3.7F, new CubeDeformation(0.0F)), PartPose.offset(-1.9F, 3.6F, 0.0F));

		// Each knee pivots 0.2 before the leg box ends at 6.0. The ±0.05 x offsets move both knees
		// slightly outward, mirrored.
		PartDefinition right_knee = right_leg.addOrReplaceChild("right_knee", CubeListBuilder.create().texOffs(66, 32).addBox(-1.3F, -0.2F, -1.5F, 2.6F, 6.8F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(-0.05F, 5.8F, 0.0F));

		// The foot pivots 0.2 before the knee box ends at −0.2 + 6.8 = 6.6. A toe piece extends
		// from z −3.5 to −2.4 in front of the main block (−2.6 to 1.5), and both bottoms end at y
		// 2.0, which is the sole level traced under body.
		right_knee.addOrReplaceChild("right_foot", CubeListBuilder.create().texOffs(66, 87).addBox(-1.4F, 0.1F, -2.6F, 2.8F, 1.9F, 4.1F, new CubeDeformation(0.0F))
				.texOffs(103, 145).addBox(-1.1F, 0.9F, -3.5F, 2.2F, 1.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.4F, 0.0F));

		PartDefinition left_leg = hips.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(110, 32).addBox(-1.55F, 0.0F, -1.85F, 3.2F, 6.0F, 3.7F, new CubeDeformation(0.0F)), PartPose.offset(1.9F, 3.6F, 0.0F));

		PartDefinition left_knee = left_leg.addOrReplaceChild("left_knee", CubeListBuilder.create().texOffs(80, 32).addBox(-1.3F, -0.2F, -1.5F, 2.6F, 6.8F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.05F, 5.8F, 0.0F));

		left_knee.addOrReplaceChild("left_foot", CubeListBuilder.create().texOffs(82, 87).addBox(-1.4F, 0.1F, -2.6F, 2.8F, 1.9F, 4.1F, new CubeDeformation(0.0F))
				.texOffs(112, 145).addBox(-1.1F, 0.9F, -3.5F, 2.2F, 1.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.4F, 0.0F));

		// An empty pivot at y 3.8 and z 1.8 in hips space, near the hips box's bottom (4.2) and
		// back (2.4). The gown panels hang from y 0.2 below it, and the seven fringe pieces sit at
		// y 8.6, within the panels' 9.2-unit height.
		PartDefinition dress_train = hips.addOrReplaceChild("dress_train", CubeListBuilder.create(), PartPose.offset(0.0F, 3.8F, 1.8F));

		// The fringe pieces pair up around the centre one: their y rotations sum to 2π (1.3963 +
		// 4.8869 = 6.2832, and the same holds for 2.0071 + 4.2761 and 2.618 + 3.6652), and x
		// offsets and z rotations flip sign within each pair. The yaw steps between neighbours are
		// 0.6108 for the outer pairs and 0.5236 nearest the centre.
		dress_train.addOrReplaceChild("train_wisp_7_r1", CubeListBuilder.create().texOffs(54, 104).addBox(-0.9F, -0.2F, -0.45F, 1.8F, 4.4F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.4F, 8.6F, -1.4F, 0.1152F, 4.8869F, -0.6531F));

		dress_train.addOrReplaceChild("train_wisp_6_r1", CubeListBuilder.create().texOffs(1, 96).addBox(-1.0F, -0.2F, -0.45F, 2.0F, 5.0F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 8.6F, 0.4F, -0.3246F, 4.2761F, -0.696F));

		dress_train.addOrReplaceChild("train_wisp_5_r1", CubeListBuilder.create().texOffs(10, 104).addBox(-1.1F, -0.2F, -0.45F, 2.2F, 4.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2F, 8.6F, 1.4F, -0.5744F, 3.6652F, -0.3316F));

		// The centre piece is at x 0 with a y rotation of π (3.1416), turning it a half circle so
		// it faces straight back. It has the largest z offset (1.7) and is the widest at 2.4.
		dress_train.addOrReplaceChild("train_wisp_4_r1", CubeListBuilder.create().texOffs(52, 96).addBox(-1.2F, -0.2F, -0.45F, 2.4F, 4.8F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 8.6F, 1.7F, -0.6283F, 3.1416F, 0.0F));

		dress_train.addOrReplaceChild("train_wisp_3_r1", CubeListBuilder.create().texOffs(1, 104).addBox(-1.1F, -0.2F, -0.45F, 2.2F, 4.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2F, 8.6F, 1.4F, -0.5744F, 2.618F, 0.3316F));

		dress_train.addOrReplaceChild("train_wisp_2_r1", CubeListBuilder.create().texOffs(116, 87).addBox(-1.0F, -0.2F, -0.45F, 2.0F, 5.0F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 8.6F, 0.4F, -0.3246F, 2.0071F, 0.696F));

		dress_train.addOrReplaceChild("train_wisp_1_r1", CubeListBuilder.create().texOffs(46, 104).addBox(-0.9F, -0.2F, -0.45F, 1.8F, 4.4F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.4F, 8.6F, -1.4F, 0.1152F, 1.3963F, 0.6531F));

		// The side panels mirror each other: boxes span −0.4 to 0.7 against −0.7 to 0.4, z
		// rotations are ∓0.1396, and both lean back by −0.0698 around x.
		dress_train.addOrReplaceChild("gown_side_l_r1", CubeListBuilder.create().texOffs(80, 1).addBox(-0.4F, -0.2F, -1.8F, 1.1F, 9.2F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.6F, 0.2F, -1.0F, -0.0698F, 0.0F, -0.1396F));

		dress_train.addOrReplaceChild("gown_side_r_r1", CubeListBuilder.create().texOffs(69, 1).addBox(-0.7F, -0.2F, -1.8F, 1.1F, 9.2F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.6F, 0.2F, -1.0F, -0.0698F, 0.0F, 0.1396F));

		// The back panel spans the hips' full 7.6 width and tilts −0.1396 rad around x, twice the
		// side panels' lean.
		dress_train.addOrReplaceChild("gown_back_upper_r1", CubeListBuilder.create().texOffs(46, 32).addBox(-3.8F, -0.2F, -0.4F, 7.6F, 8.8F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.2F, 0.2F, -0.1396F, 0.0F, 0.0F));

		// The tail base sits on the hips' back face (z 2.4) near its bottom, angled by an x
		// rotation of −0.6632 (38°) and a yaw of −0.3142. Each tail box runs along +z from −0.2,
		// so each child segment is placed along z.
		PartDefinition tail_1 = hips.addOrReplaceChild("tail_1", CubeListBuilder.create().texOffs(40, 78).addBox(-0.5F, -0.5F, -0.2F, 1.0F, 1.0F, 5.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.8F, 2.4F, -0.6632F, -0.3142F, 0.0F));

		// Each segment pivots 0.2 before its parent's box ends, and its own box starts 0.2 behind
		// its pivot, so neighbouring segments overlap by 0.4. For example, tail_1 ends at −0.2 +
		// 5.8 = 5.6, tail_2 pivots at 5.4, and its box starts at 5.2.
		PartDefinition tail_2 = tail_1.addOrReplaceChild("tail_2", CubeListBuilder.create().texOffs(100, 68).addBox(-0.44F, -0.44F, -0.2F, 0.88F, 0.88F, 6.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 5.4F, -0.2094F, -0.5934F, 0.0F));

		PartDefinition tail_3 = tail_2.addOrReplaceChild("tail_3", CubeListBuilder.create().texOffs(83, 68).addBox(-0.38F, -0.38F, -0.2F, 0.76F, 0.76F, 6.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 5.8F, 0.3142F, -0.733F, 0.0F));

		PartDefinition tail_4 = tail_3.addOrReplaceChild("tail_4", CubeListBuilder.create().texOffs(56, 78).addBox(-0.34F, -0.34F, -0.2F, 0.68F, 0.68F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.0F, 0.2443F, -0.6981F, 0.0F));

		// The yaws down the chain are −0.3142, −0.5934, −0.733, −0.6981 and −0.3142, about −2.65
		// rad in total. Because each segment turns relative to the one before, the tail curls
		// strongly to one side at rest. The segments also thin from 1.0 to 0.68 across before the
		// 0.84-wide tip.
		PartDefinition tail_tip = tail_4.addOrReplaceChild("tail_tip", CubeListBuilder.create().texOffs(1, 120).addBox(-0.42F, -0.42F, -0.2F, 0.84F, 0.84F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 5.6F, 0.1047F, -0.3142F, 0.0F));

		// The three barbs share the tip's pivot (all offsets 0) and start at z 0, so they lie
		// along the tip and fan out from its joint. One is raised by an x rotation of 0.5934, the
		// other two splay ±0.5934 in yaw, and the raised barb is shorter (2.2 against 2.6).
		tail_tip.addOrReplaceChild("tail_barb_up_r1", CubeListBuilder.create().texOffs(73, 139).addBox(-0.32F, -0.32F, 0.0F, 0.64F, 0.64F, 2.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.5934F, 0.0F, 0.0F));

		tail_tip.addOrReplaceChild("tail_barb_right_r1", CubeListBuilder.create().texOffs(84, 133).addBox(-0.34F, -0.34F, 0.0F, 0.68F, 0.68F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.5934F, 0.0F));

		tail_tip.addOrReplaceChild("tail_barb_left_r1", CubeListBuilder.create().texOffs(75, 133).addBox(-0.34F, -0.34F, 0.0F, 0.68F, 0.68F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -0.5934F, 0.0F));
		// The 128 × 256 size given here is what every texOffs coordinate is measured against. The
		// highest v offset used is 150.
		return LayerDefinition.create(meshdefinition, 128, 256);
	}
	/**
	 * Draws the whole model through one call, because rendering a ModelPart also renders all of
	 * its descendants with the same pose stack, light, overlay and packed colour. Nothing is
	 * attached to the mesh root besides root, so no cube is skipped.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		root.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}

	/**
	 * Changes no part, so the limb swing, age and head angles are ignored: the head does not
	 * follow netHeadYaw or headPitch. Each frame shows whatever the parts already hold, which is
	 * the rest pose from createBodyLayer unless other code writes to the public part fields.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
