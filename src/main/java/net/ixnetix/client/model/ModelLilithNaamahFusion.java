/*
 * Builds and draws a static, many-part entity model whose left and right halves are named "Ice"
 * (negative X) and "Fire" (positive X) and mostly mirror each other. createBodyLayer describes the
 * whole part tree (offsets, rotations, boxes and texture corners) under one part named "root" and
 * bakes it into a LayerDefinition with a 128x256 texture size. The constructor takes the baked
 * ModelPart tree and fetches named parts by walking the same names parent by parent, storing them
 * in public fields. renderToBuffer draws the tree through the stored root, and setupAnim does
 * nothing, so every part keeps the pose createBodyLayer gave it unless other code writes to the
 * public parts.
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
 * T only needs to be an Entity because setupAnim never reads the entity or its arguments, so any
 * entity type can use this model.
 */
public class ModelLilithNaamahFusion<T extends Entity> extends EntityModel<T> {

    /**
     * The layer is identified as namespace "ixnetix", path "model_lilith_naamah_fusion", layer
     * "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "model_lilith_naamah_fusion"), "main");

    /**
     * The part named "root" inside the baked tree, not the top node the constructor receives;
     * every other field is reached from it.
     */
    public final ModelPart root;
    /**
     * Pelvis is the only child of root, so moving or rotating it carries every other part of the
     * model with it.
     */
    public final ModelPart Pelvis;
    /**
     * Carries Head, both arms and both wings, plus two back_scapula pieces that have no field of
     * their own.
     */
    public final ModelPart Torso;
    public final ModelPart Head;
    public final ModelPart Face_Mask;
    public final ModelPart Eyes;
    /**
     * A group with no cubes; its four children each start a three-segment horn chain (b1, b2, b3),
     * so turning Horns moves all twelve horn pieces together.
     */
    public final ModelPart Horns;
    /**
     * Each b2 is posed in its b1's frame and each b3 in its b2's, so a rotation set on b1 also
     * swings b2 and b3.
     */
    public final ModelPart horn_up_r_b1;
    public final ModelPart horn_up_r_b2;
    public final ModelPart horn_up_r_b3;
    public final ModelPart horn_up_l_b1;
    public final ModelPart horn_up_l_b2;
    public final ModelPart horn_up_l_b3;
    public final ModelPart horn_dn_r_b1;
    public final ModelPart horn_dn_r_b2;
    public final ModelPart horn_dn_r_b3;
    public final ModelPart horn_dn_l_b1;
    public final ModelPart horn_dn_l_b2;
    public final ModelPart horn_dn_l_b3;
    /**
     * Hair_Ice and Hair_Fire are cube-less groups; their six pieces each (names ending _r1) can
     * only be moved through these two fields.
     */
    public final ModelPart Hair_Ice;
    public final ModelPart Hair_Fire;
    /**
     * Chain Arm_Ice, then Forearm_Ice, then Hand_Ice, then five two-segment digits; the r_ digits
     * hang from this hand and the l_ digits from Hand_Fire.
     */
    public final ModelPart Arm_Ice;
    public final ModelPart Forearm_Ice;
    public final ModelPart Hand_Ice;
    /**
     * Segment 1 of each digit parents segment 2, so curling a digit fully means rotating both; the
     * second segments' own rest bends are mostly about X.
     */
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
    /**
     * Unlike Arm_Ice, this part has no cubes of its own; its upper arm is the child af_bicep_r1,
     * which follows Arm_Fire's pose but has no field to pose it separately.
     */
    public final ModelPart Arm_Fire;
    public final ModelPart Forearm_Fire;
    public final ModelPart Hand_Fire;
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
     * Each wing is a cube-less group holding an _Outer and a _Lower sub-group; all feathers,
     * membranes and bones are _r1 children, so a wing can be posed only at these three levels.
     */
    public final ModelPart Wing_Ice;
    public final ModelPart Wing_Ice_Outer;
    public final ModelPart Wing_Ice_Lower;
    public final ModelPart Wing_Fire;
    public final ModelPart Wing_Fire_Outer;
    public final ModelPart Wing_Fire_Lower;
    /**
     * Cube-less group for both legs; rotating it moves the two legs as one, while Leg_Ice and
     * Leg_Fire move them apart.
     */
    public final ModelPart Legs;
    public final ModelPart Leg_Ice;
    public final ModelPart Knee_Ice;
    public final ModelPart Feet_Ice;
    public final ModelPart Leg_Fire;
    public final ModelPart Knee_Fire;
    public final ModelPart Feet_Fire;
    /**
     * Group for two four-segment chains, one per side, in which segments 2, 3 and the tip each sit
     * inside the segment before.
     */
    public final ModelPart Dark_Appendages;
    public final ModelPart crescent_ice_1;
    public final ModelPart crescent_ice_2;
    public final ModelPart crescent_ice_3;
    public final ModelPart crescent_ice_tip;
    public final ModelPart crescent_fire_1;
    public final ModelPart crescent_fire_2;
    public final ModelPart crescent_fire_3;
    public final ModelPart crescent_fire_tip;
    /**
     * Tail is a cube-less anchor; Tail_Segments is itself the first visible segment, and
     * tail_seg_2 to tail_seg_4 and tail_tip each nest in the one before.
     */
    public final ModelPart Tail;
    public final ModelPart Tail_Segments;
    public final ModelPart tail_seg_2;
    public final ModelPart tail_seg_3;
    public final ModelPart tail_seg_4;
    public final ModelPart tail_tip;

    /**
     * Expects the tree baked from createBodyLayer: each getChild looks a name up among the direct
     * children of a part already fetched, so every string here must match an addOrReplaceChild
     * name there, and a parent's field must be assigned before its children are read. A renamed or
     * misspelt part makes ModelPart.getChild throw, so the failure shows up when the model is
     * built, not when it is drawn. Parts named with _r1 are never looked up and are reachable only
     * through their parents.
     */
    public ModelLilithNaamahFusion(ModelPart root) {
        // This line reads the parameter, the top node; all later lines read this.root, because the
        // parameter name shadows the field.
        this.root = root.getChild("root");
        // Lookups go one level at a time: "Torso" must be asked of Pelvis, not of root, since it
        // is not a direct child of root.
        this.Pelvis = this.root.getChild("Pelvis");
        this.Torso = this.Pelvis.getChild("Torso");
        this.Head = this.Torso.getChild("Head");
        this.Face_Mask = this.Head.getChild("Face_Mask");
        this.Eyes = this.Head.getChild("Eyes");
        this.Horns = this.Head.getChild("Horns");
        // Each horn segment is fetched from the segment before it, matching how createBodyLayer
        // nests them.
        this.horn_up_r_b1 = this.Horns.getChild("horn_up_r_b1");
        this.horn_up_r_b2 = this.horn_up_r_b1.getChild("horn_up_r_b2");
        this.horn_up_r_b3 = this.horn_up_r_b2.getChild("horn_up_r_b3");
        this.horn_up_l_b1 = this.Horns.getChild("horn_up_l_b1");
        this.horn_up_l_b2 = this.horn_up_l_b1.getChild("horn_up_l_b2");
        this.horn_up_l_b3 = this.horn_up_l_b2.getChild("horn_up_l_b3");
        this.horn_dn_r_b1 = this.Horns.getChild("horn_dn_r_b1");
        this.horn_dn_r_b2 = this.horn_dn_r_b1.getChild("horn_dn_r_b2");
        this.horn_dn_r_b3 = this.horn_dn_r_b2.getChild("horn_dn_r_b3");
        this.horn_dn_l_b1 = this.Horns.getChild("horn_dn_l_b1");
        this.horn_dn_l_b2 = this.horn_dn_l_b1.getChild("horn_dn_l_b2");
        this.horn_dn_l_b3 = this.horn_dn_l_b2.getChild("horn_dn_l_b3");
        // Both hair groups are direct children of Head, siblings of Horns, not children of it.
        this.Hair_Ice = this.Head.getChild("Hair_Ice");
        this.Hair_Fire = this.Head.getChild("Hair_Fire");
        this.Arm_Ice = this.Torso.getChild("Arm_Ice");
        this.Forearm_Ice = this.Arm_Ice.getChild("Forearm_Ice");
        this.Hand_Ice = this.Forearm_Ice.getChild("Hand_Ice");
        // Thumb and fingers are direct children of the hand; each second segment is a child of its
        // first.
        this.r_thumb_1 = this.Hand_Ice.getChild("r_thumb_1");
        this.r_thumb_2 = this.r_thumb_1.getChild("r_thumb_2");
        this.r_index_1 = this.Hand_Ice.getChild("r_index_1");
        this.r_index_2 = this.r_index_1.getChild("r_index_2");
        this.r_middle_1 = this.Hand_Ice.getChild("r_middle_1");
        this.r_middle_2 = this.r_middle_1.getChild("r_middle_2");
        this.r_ring_1 = this.Hand_Ice.getChild("r_ring_1");
        this.r_ring_2 = this.r_ring_1.getChild("r_ring_2");
        this.r_pinky_1 = this.Hand_Ice.getChild("r_pinky_1");
        this.r_pinky_2 = this.r_pinky_1.getChild("r_pinky_2");
        this.Arm_Fire = this.Torso.getChild("Arm_Fire");
        this.Forearm_Fire = this.Arm_Fire.getChild("Forearm_Fire");
        this.Hand_Fire = this.Forearm_Fire.getChild("Hand_Fire");
        this.l_thumb_1 = this.Hand_Fire.getChild("l_thumb_1");
        this.l_thumb_2 = this.l_thumb_1.getChild("l_thumb_2");
        this.l_index_1 = this.Hand_Fire.getChild("l_index_1");
        this.l_index_2 = this.l_index_1.getChild("l_index_2");
        this.l_middle_1 = this.Hand_Fire.getChild("l_middle_1");
        this.l_middle_2 = this.l_middle_1.getChild("l_middle_2");
        this.l_ring_1 = this.Hand_Fire.getChild("l_ring_1");
        this.l_ring_2 = this.l_ring_1.getChild("l_ring_2");
        this.l_pinky_1 = this.Hand_Fire.getChild("l_pinky_1");
        this.l_pinky_2 = this.l_pinky_1.getChild("l_pinky_2");
        // Wing_Ice_Outer and Wing_Ice_Lower are both children of Wing_Ice, not of each other.
        this.Wing_Ice = this.Torso.getChild("Wing_Ice");
        this.Wing_Ice_Outer = this.Wing_Ice.getChild("Wing_Ice_Outer");
        this.Wing_Ice_Lower = this.Wing_Ice.getChild("Wing_Ice_Lower");
        this.Wing_Fire = this.Torso.getChild("Wing_Fire");
        this.Wing_Fire_Outer = this.Wing_Fire.getChild("Wing_Fire_Outer");
        this.Wing_Fire_Lower = this.Wing_Fire.getChild("Wing_Fire_Lower");
        // Legs, Dark_Appendages and Tail hang from Pelvis rather than Torso, so rotating Torso
        // leaves them in place.
        this.Legs = this.Pelvis.getChild("Legs");
        this.Leg_Ice = this.Legs.getChild("Leg_Ice");
        this.Knee_Ice = this.Leg_Ice.getChild("Knee_Ice");
        this.Feet_Ice = this.Knee_Ice.getChild("Feet_Ice");
        this.Leg_Fire = this.Legs.getChild("Leg_Fire");
        this.Knee_Fire = this.Leg_Fire.getChild("Knee_Fire");
        this.Feet_Fire = this.Knee_Fire.getChild("Feet_Fire");
        this.Dark_Appendages = this.Pelvis.getChild("Dark_Appendages");
        // Each crescent chain nests four deep: segment 1 on Dark_Appendages, then 2, 3 and the
        // tip, each inside the one before.
        this.crescent_ice_1 = this.Dark_Appendages.getChild("crescent_ice_1");
        this.crescent_ice_2 = this.crescent_ice_1.getChild("crescent_ice_2");
        this.crescent_ice_3 = this.crescent_ice_2.getChild("crescent_ice_3");
        this.crescent_ice_tip = this.crescent_ice_3.getChild("crescent_ice_tip");
        this.crescent_fire_1 = this.Dark_Appendages.getChild("crescent_fire_1");
        this.crescent_fire_2 = this.crescent_fire_1.getChild("crescent_fire_2");
        this.crescent_fire_3 = this.crescent_fire_2.getChild("crescent_fire_3");
        this.crescent_fire_tip = this.crescent_fire_3.getChild("crescent_fire_tip");
        this.Tail = this.Pelvis.getChild("Tail");
        // Tail_Segments is both the first tail segment and the parent of tail_seg_2.
        this.Tail_Segments = this.Tail.getChild("Tail_Segments");
        this.tail_seg_2 = this.Tail_Segments.getChild("tail_seg_2");
        this.tail_seg_3 = this.tail_seg_2.getChild("tail_seg_3");
        this.tail_seg_4 = this.tail_seg_3.getChild("tail_seg_4");
        this.tail_tip = this.tail_seg_4.getChild("tail_tip");
    }

    /**
     * Describes the mesh as data: addOrReplaceChild replaces an earlier child of the same name
     * under the same parent, so reusing a name under one parent drops the first part. Offsets are
     * model units from the parent's pivot, rotations are radians in the parent's frame, and every
     * box here uses a zero CubeDeformation, so no cube is inflated.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Y grows downward in entity model space. Tracing the Ice leg from this offset: 24 − 19.5
        // (Pelvis) + 3.1 (Legs) + 7.0 (Knee_Ice) + 7.0 (Feet_Ice) = 21.6 at the foot pivot, and
        // the sole box runs from 21.6 + 1.3 = 22.9 to 22.9 + 1.1 = 24.0, so the lowest face lands
        // back at this 24.
        PartDefinition root = partdefinition.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

        // Pelvis pivot ends at y 4.5 (24 − 19.5). texOffs gives the corner of the box's unfolded
        // texture layout, which is 2·(depth + width) wide and depth + height tall: here 2·(5.2 +
        // 8.8) = 28 by 5.2 + 4.6 = 9.8, so u 75 to 103 and v 67 to 76.8; a new or resized box
        // needs its own free rectangle of that size.
        PartDefinition Pelvis = root.addOrReplaceChild("Pelvis", CubeListBuilder.create().texOffs(75, 67).addBox(-4.4F, -0.9F, -2.6F, 8.8F, 4.6F, 5.2F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -19.5F, 0.0F));

        // Torso pivot is at y 4.0 (4.5 − 0.5) and its boxes rise from there; the top box spans y
        // −15.4 to −12.0, where Head's pivot lands at −15.0, so the head's lower boxes (down to
        // −14.3) overlap it and no gap opens at the neck.
        PartDefinition Torso = Pelvis.addOrReplaceChild("Torso", CubeListBuilder.create().texOffs(17, 80).addBox(-3.1F, -4.8F, -2.2F, 6.2F, 5.2F, 4.4F, new CubeDeformation(0.0F))
        .texOffs(1, 38).addBox(-4.9F, -12.2F, -2.6F, 9.8F, 7.8F, 5.2F, new CubeDeformation(0.0F))
        .texOffs(59, 126).addBox(-5.7F, -12.6F, -2.3F, 11.4F, 2.8F, 4.6F, new CubeDeformation(0.0F))
        .texOffs(108, 38).addBox(-1.1F, -11.6F, 2.0F, 2.2F, 10.6F, 1.3F, new CubeDeformation(0.0F))
        .texOffs(63, 136).addBox(-1.5F, -15.4F, -1.5F, 3.0F, 3.4F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -0.5F, 0.0F));

        // The two back plates are mirror images: X offset ±2.8, Y rotation ±0.1745 (10°) and Z
        // rotation ±0.1047 (6°) with opposite signs; negating X offsets and Y and Z angles while
        // keeping X angles is the mirroring rule used for most Ice and Fire pairs below.
        Torso.addOrReplaceChild("back_scapula_l_r1", CubeListBuilder.create().texOffs(46, 126).addBox(-1.8F, -2.9F, -0.8F, 3.6F, 5.8F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8F, -8.9F, 2.8F, 0.0F, -0.1745F, -0.1047F));
        Torso.addOrReplaceChild("back_scapula_r_r1", CubeListBuilder.create().texOffs(33, 126).addBox(-1.8F, -2.9F, -0.8F, 3.6F, 5.8F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8F, -8.9F, 2.8F, 0.0F, 0.1745F, 0.1047F));

        // Head pivot lies at 4.0 − 15.0 = −11.0 from the root parent's origin, and its main box
        // reaches a further 7.2 up, to −18.2.
        PartDefinition Head = Torso.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(54, 38).addBox(-3.3F, -7.2F, -3.3F, 6.6F, 5.4F, 6.6F, new CubeDeformation(0.0F))
        .texOffs(100, 115).addBox(-2.3F, -2.2F, -2.9F, 4.6F, 2.4F, 5.3F, new CubeDeformation(0.0F))
        .texOffs(58, 163).addBox(-1.3F, -0.4F, -2.7F, 2.6F, 1.1F, 3.9F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -15.0F, 0.0F));

        // Each ear box grows outward from a pivot at X ±3.3, the head box's side faces: the left
        // spans −0.2 to 2.5 in X and the right −2.5 to 0.2.
        Head.addOrReplaceChild("ear_left_r1", CubeListBuilder.create().texOffs(25, 197).addBox(-0.2F, -0.7F, -0.4F, 2.7F, 1.3F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3F, -3.4F, 0.0F, 0.0F, -0.2793F, -0.2793F));
        Head.addOrReplaceChild("ear_right_r1", CubeListBuilder.create().texOffs(15, 197).addBox(-2.5F, -0.7F, -0.4F, 2.7F, 1.3F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3F, -3.4F, 0.0F, 0.0F, 0.2793F, 0.2793F));

        // Cube-less group with its pivot at z −3.3, the head box's front face, so its five rotated
        // pieces are placed relative to the face rather than the head centre.
        PartDefinition Face_Mask = Head.addOrReplaceChild("Face_Mask", CubeListBuilder.create(), PartPose.offset(0.0F, -4.6F, -3.3F));

        Face_Mask.addOrReplaceChild("mask_v_beak_r1", CubeListBuilder.create().texOffs(35, 197).addBox(-1.1F, -0.5F, -0.5F, 2.2F, 1.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.6F, 0.2F, -0.2793F, 0.0F, 0.0F));
        Face_Mask.addOrReplaceChild("mask_cheek_l_r1", CubeListBuilder.create().texOffs(23, 136).addBox(-1.15F, -2.4F, -0.82F, 2.4F, 4.8F, 2.22F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3F, 0.2F, 0.5F, 0.0F, -0.1745F, 0.2793F));
        Face_Mask.addOrReplaceChild("mask_cheek_r_r1", CubeListBuilder.create().texOffs(11, 136).addBox(-1.25F, -2.4F, -0.82F, 2.4F, 4.8F, 2.22F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3F, 0.2F, 0.5F, 0.0F, 0.1745F, -0.2793F));
        Face_Mask.addOrReplaceChild("mask_peak_center_r1", CubeListBuilder.create().texOffs(25, 155).addBox(-1.25F, -1.3F, -1.8F, 2.5F, 1.9F, 3.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.6F, 1.9F, 0.2443F, 0.0F, 0.0F));
        Face_Mask.addOrReplaceChild("mask_dome_top_r1", CubeListBuilder.create().texOffs(77, 136).addBox(-2.4F, -0.8F, -2.4F, 4.8F, 1.4F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.6F, 2.3F, 0.1745F, 0.0F, 0.0F));

        // The two eye boxes share X (−0.95 to 0.95) and are stacked in Y; with the pivot at z
        // −3.48 they span z −3.65 to −3.22, so their front faces stand 0.35 ahead of the head's
        // −3.3 face instead of sharing its plane.
        Head.addOrReplaceChild("Eyes", CubeListBuilder.create().texOffs(66, 197).addBox(-0.95F, -1.75F, -0.17F, 1.9F, 1.4F, 0.43F, new CubeDeformation(0.0F))
        .texOffs(73, 197).addBox(-0.95F, 0.15F, -0.17F, 1.9F, 1.4F, 0.43F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -4.3F, -3.48F));

        // Horns pivot is 5.4 above and 2.8 in front of the head pivot, 0.5 behind the face plane
        // at z −3.3.
        PartDefinition Horns = Head.addOrReplaceChild("Horns", CubeListBuilder.create(), PartPose.offset(0.0F, -5.4F, -2.8F));

        // Horn segments overlap so the joints stay closed: b1's box spans X −3.4 to 0.35, b2
        // pivots at −3.15 and its box reaches 0.35 past its pivot, so b2 covers −6.35 to −2.8 in
        // b1's frame, 0.6 of overlap. Each segment is thinner (1.95, 1.5, 1.0) and its Z bend of
        // 0.5934, 0.5585, 0.4538 rad (34°, 32°, 26°) adds onto its parent's.
        PartDefinition horn_up_r_b1 = Horns.addOrReplaceChild("horn_up_r_b1", CubeListBuilder.create().texOffs(41, 178).addBox(-3.4F, -0.975F, -0.975F, 3.75F, 1.95F, 1.95F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, -0.6F, 0.0F, 0.2443F, -0.1745F, 0.5934F));
        PartDefinition horn_up_r_b2 = horn_up_r_b1.addOrReplaceChild("horn_up_r_b2", CubeListBuilder.create().texOffs(77, 191).addBox(-3.2F, -0.75F, -0.75F, 3.55F, 1.5F, 1.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.15F, 0.0F, 0.0F, 0.0F, -0.1047F, 0.5585F));
        horn_up_r_b2.addOrReplaceChild("horn_up_r_b3", CubeListBuilder.create().texOffs(44, 197).addBox(-2.8F, -0.5F, -0.5F, 3.15F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.95F, 0.0F, 0.0F, 0.0F, -0.0698F, 0.4538F));

        // Mirror of the upper right horn: X offsets and box X ranges negated, Y and Z rotations
        // negated, X rotation kept.
        PartDefinition horn_up_l_b1 = Horns.addOrReplaceChild("horn_up_l_b1", CubeListBuilder.create().texOffs(55, 178).addBox(-0.35F, -0.975F, -0.975F, 3.75F, 1.95F, 1.95F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, -0.6F, 0.0F, 0.2443F, 0.1745F, -0.5934F));
        PartDefinition horn_up_l_b2 = horn_up_l_b1.addOrReplaceChild("horn_up_l_b2", CubeListBuilder.create().texOffs(90, 191).addBox(-0.35F, -0.75F, -0.75F, 3.55F, 1.5F, 1.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.15F, 0.0F, 0.0F, 0.0F, 0.1047F, -0.5585F));
        horn_up_l_b2.addOrReplaceChild("horn_up_l_b3", CubeListBuilder.create().texOffs(55, 197).addBox(-0.35F, -0.5F, -0.5F, 3.15F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.95F, 0.0F, 0.0F, 0.0F, 0.0698F, -0.4538F));

        // The lower pair follows the same three-segment mirrored pattern but starts lower (Y +0.8
        // against −0.6) and bends the other way on Z: right b1 uses −0.4887 where the upper right
        // b1 uses +0.5934.
        PartDefinition horn_dn_r_b1 = Horns.addOrReplaceChild("horn_dn_r_b1", CubeListBuilder.create().texOffs(1, 185).addBox(-3.0F, -0.9F, -0.9F, 3.35F, 1.8F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8F, 0.8F, -0.1F, 0.2094F, -0.2094F, -0.4887F));
        PartDefinition horn_dn_r_b2 = horn_dn_r_b1.addOrReplaceChild("horn_dn_r_b2", CubeListBuilder.create().texOffs(103, 191).addBox(-2.9F, -0.675F, -0.675F, 3.25F, 1.35F, 1.35F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.75F, 0.0F, 0.0F, 0.0F, -0.1396F, -0.5585F));
        horn_dn_r_b2.addOrReplaceChild("horn_dn_r_b3", CubeListBuilder.create().texOffs(80, 197).addBox(-2.4F, -0.45F, -0.45F, 2.75F, 0.9F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.65F, 0.0F, 0.0F, 0.0F, -0.0698F, -0.3142F));

        PartDefinition horn_dn_l_b1 = Horns.addOrReplaceChild("horn_dn_l_b1", CubeListBuilder.create().texOffs(14, 185).addBox(-0.35F, -0.9F, -0.9F, 3.35F, 1.8F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8F, 0.8F, -0.1F, 0.2094F, 0.2094F, 0.4887F));
        PartDefinition horn_dn_l_b2 = horn_dn_l_b1.addOrReplaceChild("horn_dn_l_b2", CubeListBuilder.create().texOffs(115, 191).addBox(-0.35F, -0.675F, -0.675F, 3.25F, 1.35F, 1.35F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.75F, 0.0F, 0.0F, 0.0F, 0.1396F, 0.5585F));
        horn_dn_l_b2.addOrReplaceChild("horn_dn_l_b3", CubeListBuilder.create().texOffs(90, 197).addBox(-0.35F, -0.45F, -0.45F, 2.75F, 0.9F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.65F, 0.0F, 0.0F, 0.0F, 0.0698F, 0.3142F));

        // Hair_Ice sits 2 units toward −X at the head top and Hair_Fire 2 units toward +X; their
        // pieces mirror by negated X offsets and Y and Z angles, with box X ranges flipped where a
        // box is off-centre (halo_side −4.6..2.6 against −2.6..4.6).
        PartDefinition Hair_Ice = Head.addOrReplaceChild("Hair_Ice", CubeListBuilder.create(), PartPose.offset(-2.0F, -6.8F, 1.0F));

        Hair_Ice.addOrReplaceChild("hi_back_mane_r1", CubeListBuilder.create().texOffs(87, 80).addBox(-3.0F, -3.2F, -1.6F, 6.0F, 6.2F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 2.0F, 3.0F, -0.2443F, -0.2443F, -0.1396F));
        Hair_Ice.addOrReplaceChild("hi_wisp_top_r1", CubeListBuilder.create().texOffs(25, 115).addBox(-1.4F, -3.0F, -1.3F, 2.8F, 5.4F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.0F, 0.7F, -0.1047F, 0.0698F, -0.2443F));
        // The curl's offset of −9.6 on top of the group's −2.0 puts its pivot at X −11.6 from the
        // head centre, well outside the head box's ±3.3.
        Hair_Ice.addOrReplaceChild("hi_halo_curl_r1", CubeListBuilder.create().texOffs(109, 146).addBox(-3.2F, -2.0F, -1.2F, 4.6F, 3.6F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.6F, -4.0F, 1.0F, -0.1047F, 0.3142F, 0.384F));
        Hair_Ice.addOrReplaceChild("hi_halo_side_r1", CubeListBuilder.create().texOffs(92, 104).addBox(-4.6F, -2.4F, -1.6F, 7.2F, 4.8F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.8F, -2.2F, 1.0F, -0.1396F, 0.2793F, -0.1745F));
        Hair_Ice.addOrReplaceChild("hi_halo_top_r1", CubeListBuilder.create().texOffs(41, 80).addBox(-3.6F, -3.0F, -2.0F, 6.2F, 5.4F, 4.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2F, -5.8F, 1.0F, -0.1745F, 0.1745F, -0.3491F));
        Hair_Ice.addOrReplaceChild("hi_halo_core_r1", CubeListBuilder.create().texOffs(1, 67).addBox(-3.2F, -2.6F, -2.6F, 6.4F, 5.2F, 5.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, -1.8F, 1.0F, -0.1396F, 0.1396F, -0.2094F));

        PartDefinition Hair_Fire = Head.addOrReplaceChild("Hair_Fire", CubeListBuilder.create(), PartPose.offset(2.0F, -6.8F, 1.0F));

        Hair_Fire.addOrReplaceChild("hf_back_mane_r1", CubeListBuilder.create().texOffs(108, 80).addBox(-3.0F, -3.2F, -1.6F, 6.0F, 6.2F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 2.0F, 3.0F, -0.2443F, 0.2443F, 0.1396F));
        Hair_Fire.addOrReplaceChild("hf_wisp_top_r1", CubeListBuilder.create().texOffs(38, 115).addBox(-1.4F, -3.0F, -1.3F, 2.8F, 5.4F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.0F, 0.7F, -0.1047F, -0.0698F, 0.2443F));
        Hair_Fire.addOrReplaceChild("hf_halo_curl_r1", CubeListBuilder.create().texOffs(1, 155).addBox(-1.4F, -2.0F, -1.2F, 4.6F, 3.6F, 2.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.6F, -4.0F, 1.0F, -0.1047F, -0.3142F, -0.384F));
        Hair_Fire.addOrReplaceChild("hf_halo_side_r1", CubeListBuilder.create().texOffs(1, 115).addBox(-2.6F, -2.4F, -1.6F, 7.2F, 4.8F, 3.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.8F, -2.2F, 1.0F, -0.1396F, -0.2793F, 0.1745F));
        Hair_Fire.addOrReplaceChild("hf_halo_top_r1", CubeListBuilder.create().texOffs(64, 80).addBox(-2.6F, -3.0F, -2.0F, 6.2F, 5.4F, 4.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2F, -5.8F, 1.0F, -0.1745F, -0.1745F, 0.3491F));
        Hair_Fire.addOrReplaceChild("hf_halo_core_r1", CubeListBuilder.create().texOffs(27, 67).addBox(-3.2F, -2.6F, -2.6F, 6.4F, 5.2F, 5.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, -1.8F, 1.0F, -0.1396F, -0.1396F, 0.2094F));

        // Arm pivot at (−5.6, −11.2) on Torso, beyond the chest box's −4.9 side, with the whole
        // arm tilted 0.4189 rad (24°) on Z; Arm_Fire uses +5.6 and −0.4189. The upper-arm box ends
        // at 2.8 + 6.6 = 9.4 and Forearm_Ice pivots at 9.2; the forearm box ends at −0.4 + 11.2 =
        // 10.8 and Hand_Ice pivots at 10.6, so each joint overlaps by 0.2.
        PartDefinition Arm_Ice = Torso.addOrReplaceChild("Arm_Ice", CubeListBuilder.create().texOffs(81, 53).addBox(-3.7F, 2.8F, -2.1F, 4.0F, 6.6F, 4.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.6F, -11.2F, 0.0F, 0.0F, 0.0F, 0.4189F));

        // Five spikes whose boxes run in −Y from their pivots (spike 2 from −8.2 to 0), that is
        // upward; their negative Z angles from −0.2094 to −0.9425 rad (−12° to −54°) spread them
        // at different slants.
        Arm_Ice.addOrReplaceChild("ai_spike_5_r1", CubeListBuilder.create().texOffs(99, 136).addBox(-0.4F, -5.6F, -0.4F, 0.8F, 5.6F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, 0.2F, 1.6F, -0.4538F, 0.0F, -0.3491F));
        Arm_Ice.addOrReplaceChild("ai_spike_4_r1", CubeListBuilder.create().texOffs(103, 146).addBox(-0.4F, -5.4F, -0.4F, 0.8F, 5.4F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2F, 1.4F, 0.1F, 0.1047F, 0.0F, -0.9425F));
        Arm_Ice.addOrReplaceChild("ai_spike_3_r1", CubeListBuilder.create().texOffs(51, 115).addBox(-0.45F, -7.0F, -0.45F, 0.9F, 7.0F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2F, 0.6F, 0.2F, -0.1396F, 0.0F, -0.6632F));
        Arm_Ice.addOrReplaceChild("ai_spike_2_r1", CubeListBuilder.create().texOffs(34, 92).addBox(-0.5F, -8.2F, -0.5F, 1.0F, 8.2F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8F, 0.0F, 0.0F, 0.0698F, 0.0F, -0.4189F));
        Arm_Ice.addOrReplaceChild("ai_spike_1_r1", CubeListBuilder.create().texOffs(94, 115).addBox(-0.45F, -6.8F, -0.45F, 0.9F, 6.8F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6F, -0.2F, -0.3F, -0.1047F, 0.0F, -0.2094F));
        Arm_Ice.addOrReplaceChild("ai_deltoid_r1", CubeListBuilder.create().texOffs(1, 92).addBox(-2.4F, -1.8F, -2.5F, 4.6F, 4.6F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4F, 0.8F, 0.0F, 0.0F, 0.0F, -0.1396F));

        // The forearm adds its own 0.1396 (8°) X and 0.1047 (6°) Z tilt on top of the arm's 24°.
        PartDefinition Forearm_Ice = Arm_Ice.addOrReplaceChild("Forearm_Ice", CubeListBuilder.create().texOffs(30, 1).addBox(-3.0F, -0.4F, -2.8F, 6.0F, 11.2F, 5.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7F, 9.2F, 0.0F, 0.1396F, 0.0F, 0.1047F));

        Forearm_Ice.addOrReplaceChild("ai_shard_edge_r1", CubeListBuilder.create().texOffs(40, 92).addBox(-1.4F, -3.4F, -1.1F, 1.8F, 6.6F, 2.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7F, 3.8F, 0.0F, 0.0F, 0.0F, -0.2443F));

        // The palm is three stacked boxes spanning y −0.35 to 1.5, 1.125 to 4.775 and 4.125 to
        // 5.125; the fingers pivot at y 4.775, inside the bottom box. Hand_Fire uses the same
        // boxes with other texture corners.
        PartDefinition Hand_Ice = Forearm_Ice.addOrReplaceChild("Hand_Ice", CubeListBuilder.create().texOffs(102, 155).addBox(-2.1F, -0.35F, -1.75F, 4.2F, 1.85F, 3.5F, new CubeDeformation(0.0F))
        .texOffs(105, 136).addBox(-2.7F, 1.125F, -1.35F, 5.4F, 3.65F, 2.7F, new CubeDeformation(0.0F))
        .texOffs(99, 171).addBox(-2.808F, 4.125F, -1.512F, 5.616F, 1.0F, 3.024F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 10.6F, 0.0F));

        // Thumb pivot at X 2.484 is just inside the palm's 2.7 edge and higher than the fingers;
        // thumb_1's box ends at −0.24 + 2.34 = 2.1 and thumb_2 pivots at 1.98, 0.12 before it, the
        // same gap every digit uses between its segments.
        PartDefinition r_thumb_1 = Hand_Ice.addOrReplaceChild("r_thumb_1", CubeListBuilder.create().texOffs(27, 185).addBox(-0.59F, -0.24F, -0.59F, 1.18F, 2.34F, 1.18F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.484F, 2.745F, -0.675F, 0.3142F, 0.3142F, -0.6283F));
        r_thumb_1.addOrReplaceChild("r_thumb_2", CubeListBuilder.create().texOffs(110, 185).addBox(-0.448F, -0.15F, -0.448F, 0.896F, 2.45F, 0.896F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.98F, 0.0F, 0.4538F, 0.0F, 0.2443F));

        // The fingers sit in a row at X 1.944, 0.648, −0.702 and −1.998 (gaps 1.296, 1.35, 1.296).
        // Index: first box ends at −0.24 + 2.984 = 2.744 and the second segment pivots at 2.624;
        // changing a first segment's length means moving its child pivot to keep the 0.12 overlap.
        PartDefinition r_index_1 = Hand_Ice.addOrReplaceChild("r_index_1", CubeListBuilder.create().texOffs(29, 178).addBox(-0.495F, -0.24F, -0.495F, 0.99F, 2.984F, 0.99F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.944F, 4.775F, -0.216F, 0.2443F, 0.0F, -0.2094F));
        r_index_1.addOrReplaceChild("r_index_2", CubeListBuilder.create().texOffs(69, 178).addBox(-0.356F, -0.15F, -0.356F, 0.712F, 3.118F, 0.712F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.624F, 0.0F, 0.4538F, 0.0F, 0.0F));

        // Middle is the longest digit (3.32 + 3.398) and pinky the shortest (2.592 + 2.614);
        // second-segment X bends grow from index to pinky, 0.4538, 0.4887, 0.5236, 0.5585 rad
        // (26°, 28°, 30°, 32°).
        PartDefinition r_middle_1 = Hand_Ice.addOrReplaceChild("r_middle_1", CubeListBuilder.create().texOffs(30, 171).addBox(-0.516F, -0.24F, -0.516F, 1.032F, 3.32F, 1.032F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.648F, 4.775F, -0.216F, 0.2793F, 0.0F, -0.0524F));
        r_middle_1.addOrReplaceChild("r_middle_2", CubeListBuilder.create().texOffs(44, 171).addBox(-0.371F, -0.15F, -0.371F, 0.742F, 3.398F, 0.742F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.96F, 0.0F, 0.4887F, 0.0F, 0.0F));

        PartDefinition r_ring_1 = Hand_Ice.addOrReplaceChild("r_ring_1", CubeListBuilder.create().texOffs(87, 171).addBox(-0.484F, -0.24F, -0.484F, 0.968F, 3.096F, 0.968F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.702F, 4.775F, -0.216F, 0.3142F, 0.0F, 0.0873F));
        r_ring_1.addOrReplaceChild("r_ring_2", CubeListBuilder.create().texOffs(79, 178).addBox(-0.349F, -0.15F, -0.349F, 0.698F, 3.118F, 0.698F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.736F, 0.0F, 0.5236F, 0.0F, 0.0F));

        PartDefinition r_pinky_1 = Hand_Ice.addOrReplaceChild("r_pinky_1", CubeListBuilder.create().texOffs(80, 185).addBox(-0.432F, -0.24F, -0.432F, 0.864F, 2.592F, 0.864F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.998F, 4.775F, -0.216F, 0.3491F, 0.0F, 0.2443F));
        r_pinky_1.addOrReplaceChild("r_pinky_2", CubeListBuilder.create().texOffs(122, 185).addBox(-0.311F, -0.15F, -0.311F, 0.622F, 2.614F, 0.622F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.232F, 0.0F, 0.5585F, 0.0F, 0.0F));

        // Empty cube list; af_bicep_r1 below covers y 6.2 − 3.4 = 2.8 to 9.4, the same span as
        // Arm_Ice's own box, and Forearm_Fire pivots at (1.7, 9.2), mirroring (−1.7, 9.2) on the
        // Ice side.
        PartDefinition Arm_Fire = Torso.addOrReplaceChild("Arm_Fire", CubeListBuilder.create(), PartPose.offsetAndRotation(5.6F, -11.2F, 0.0F, 0.0F, 0.0F, -0.4189F));

        Arm_Fire.addOrReplaceChild("af_bicep_r1", CubeListBuilder.create().texOffs(61, 53).addBox(-2.1F, -3.4F, -2.2F, 4.2F, 6.6F, 4.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7F, 6.2F, 0.0F, 0.0F, -0.1047F, 0.0F));
        // Four plumes take the place of the Ice spikes: wider boxes (2.0 to 2.6 wide, 1.8 deep)
        // that also run in −Y, with positive Z angles where the spikes use negative ones.
        Arm_Fire.addOrReplaceChild("af_plume_4_r1", CubeListBuilder.create().texOffs(1, 136).addBox(-1.0F, -5.4F, -0.9F, 2.0F, 5.4F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8F, 0.0F, 1.8F, -0.4189F, 0.0F, 0.2793F));
        Arm_Fire.addOrReplaceChild("af_plume_3_r1", CubeListBuilder.create().texOffs(11, 126).addBox(-1.1F, -5.8F, -0.9F, 2.2F, 5.8F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, 1.4F, 0.4F, -0.2094F, 0.0F, 0.6632F));
        Arm_Fire.addOrReplaceChild("af_plume_2_r1", CubeListBuilder.create().texOffs(23, 92).addBox(-1.3F, -7.6F, -0.9F, 2.6F, 7.6F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, 0.2F, 0.2F, 0.1396F, 0.0F, 0.384F));
        Arm_Fire.addOrReplaceChild("af_plume_1_r1", CubeListBuilder.create().texOffs(84, 115).addBox(-1.1F, -6.0F, -0.9F, 2.2F, 6.0F, 1.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, -0.2F, -0.4F, -0.1745F, 0.0F, 0.2094F));
        Arm_Fire.addOrReplaceChild("af_deltoid_r1", CubeListBuilder.create().texOffs(53, 67).addBox(-2.4F, -2.0F, -2.6F, 4.8F, 5.0F, 5.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, 0.8F, 0.0F, 0.0F, 0.0F, 0.1745F));

        // Offset and Z tilt mirror Forearm_Ice (−0.1047 against 0.1047), but the box is 6.2 wide
        // (X −3.1 to 3.1) against the Ice 6.0.
        PartDefinition Forearm_Fire = Arm_Fire.addOrReplaceChild("Forearm_Fire", CubeListBuilder.create().texOffs(56, 1).addBox(-3.1F, -0.4F, -2.8F, 6.2F, 11.2F, 5.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7F, 9.2F, 0.0F, 0.1396F, 0.0F, -0.1047F));

        Forearm_Fire.addOrReplaceChild("af_elbow_flame_r1", CubeListBuilder.create().texOffs(68, 104).addBox(-0.6F, -4.4F, -1.2F, 2.0F, 5.8F, 2.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7F, 3.0F, 0.0F, -0.1396F, 0.0F, 0.3491F));

        PartDefinition Hand_Fire = Forearm_Fire.addOrReplaceChild("Hand_Fire", CubeListBuilder.create().texOffs(1, 163).addBox(-2.1F, -0.35F, -1.75F, 4.2F, 1.85F, 3.5F, new CubeDeformation(0.0F))
        .texOffs(1, 146).addBox(-2.7F, 1.125F, -1.35F, 5.4F, 3.65F, 2.7F, new CubeDeformation(0.0F))
        .texOffs(1, 178).addBox(-2.808F, 4.125F, -1.512F, 5.616F, 1.0F, 3.024F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 10.6F, 0.0F));

        // Left-hand digits take the right-hand values with X offsets and Y and Z rotations
        // negated; second segments keep the same X bend, and only the thumb's Z bend changes sign.
        PartDefinition l_thumb_1 = Hand_Fire.addOrReplaceChild("l_thumb_1", CubeListBuilder.create().texOffs(34, 185).addBox(-0.59F, -0.24F, -0.59F, 1.18F, 2.34F, 1.18F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.484F, 2.745F, -0.675F, 0.3142F, -0.3142F, 0.6283F));
        l_thumb_1.addOrReplaceChild("l_thumb_2", CubeListBuilder.create().texOffs(116, 185).addBox(-0.448F, -0.15F, -0.448F, 0.896F, 2.45F, 0.896F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.98F, 0.0F, 0.4538F, 0.0F, -0.2443F));

        PartDefinition l_index_1 = Hand_Fire.addOrReplaceChild("l_index_1", CubeListBuilder.create().texOffs(35, 178).addBox(-0.495F, -0.24F, -0.495F, 0.99F, 2.984F, 0.99F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.944F, 4.775F, -0.216F, 0.2443F, 0.0F, 0.2094F));
        l_index_1.addOrReplaceChild("l_index_2", CubeListBuilder.create().texOffs(74, 178).addBox(-0.356F, -0.15F, -0.356F, 0.712F, 3.118F, 0.712F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.624F, 0.0F, 0.4538F, 0.0F, 0.0F));

        PartDefinition l_middle_1 = Hand_Fire.addOrReplaceChild("l_middle_1", CubeListBuilder.create().texOffs(37, 171).addBox(-0.516F, -0.24F, -0.516F, 1.032F, 3.32F, 1.032F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.648F, 4.775F, -0.216F, 0.2793F, 0.0F, 0.0524F));
        l_middle_1.addOrReplaceChild("l_middle_2", CubeListBuilder.create().texOffs(49, 171).addBox(-0.371F, -0.15F, -0.371F, 0.742F, 3.398F, 0.742F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.96F, 0.0F, 0.4887F, 0.0F, 0.0F));

        PartDefinition l_ring_1 = Hand_Fire.addOrReplaceChild("l_ring_1", CubeListBuilder.create().texOffs(93, 171).addBox(-0.484F, -0.24F, -0.484F, 0.968F, 3.096F, 0.968F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.702F, 4.775F, -0.216F, 0.3142F, 0.0F, -0.0873F));
        l_ring_1.addOrReplaceChild("l_ring_2", CubeListBuilder.create().texOffs(84, 178).addBox(-0.349F, -0.15F, -0.349F, 0.698F, 3.118F, 0.698F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.736F, 0.0F, 0.5236F, 0.0F, 0.0F));

        PartDefinition l_pinky_1 = Hand_Fire.addOrReplaceChild("l_pinky_1", CubeListBuilder.create().texOffs(86, 185).addBox(-0.432F, -0.24F, -0.432F, 0.864F, 2.592F, 0.864F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.998F, 4.775F, -0.216F, 0.3491F, 0.0F, -0.2443F));
        l_pinky_1.addOrReplaceChild("l_pinky_2", CubeListBuilder.create().texOffs(1, 191).addBox(-0.311F, -0.15F, -0.311F, 0.622F, 2.614F, 0.622F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.232F, 0.0F, 0.5585F, 0.0F, 0.0F));

        // Wing root at (−3.2, −8.8, 3.2) on Torso, behind the chest box's back face at z 2.6,
        // turned 0.2793 rad (16°) about Y; Wing_Fire uses X +3.2 and −0.2793.
        PartDefinition Wing_Ice = Torso.addOrReplaceChild("Wing_Ice", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.2F, -8.8F, 3.2F, 0.0F, 0.2793F, 0.0F));

        // Each tip sits at the far end of the feather below it and copies its three rotations.
        // wi_sec_4_r1 pivots at (−10.2, −6.2) with Z 0.6632 (38°) and a 14.6 box starting at −0.4;
        // 13.9 along (−sin 0.6632, cos 0.6632) is (−8.558, 10.953), which gives (−18.758, 4.753).
        // The offset is worked from the Z angle only.
        Wing_Ice.addOrReplaceChild("wi_sec_tip_4_r1", CubeListBuilder.create().texOffs(30, 163).addBox(-1.05F, -0.5F, -0.34F, 2.1F, 4.5F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.758F, 4.753F, 0.6F, -0.1047F, 0.0873F, 0.6632F));
        Wing_Ice.addOrReplaceChild("wi_sec_4_r1", CubeListBuilder.create().texOffs(18, 20).addBox(-1.75F, -0.4F, -0.5F, 3.5F, 14.6F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.2F, -6.2F, 0.6F, -0.1047F, 0.0873F, 0.6632F));
        // Same rule for feather 3: 13.4 − 0.7 = 12.7 along 0.5585 rad (32°) gives (−6.73, 10.77),
        // so (−7.4 − 6.73, −4.4 + 10.77) = (−14.13, 6.37); moving, resizing or re-angling a
        // feather means recomputing its tip this way.
        Wing_Ice.addOrReplaceChild("wi_sec_tip_3_r1", CubeListBuilder.create().texOffs(85, 163).addBox(-1.08F, -0.5F, -0.34F, 2.16F, 4.1F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.13F, 6.37F, 0.25F, -0.1047F, 0.0873F, 0.5585F));
        Wing_Ice.addOrReplaceChild("wi_sec_3_r1", CubeListBuilder.create().texOffs(46, 20).addBox(-1.8F, -0.4F, -0.5F, 3.6F, 13.4F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.4F, -4.4F, 0.25F, -0.1047F, 0.0873F, 0.5585F));
        // Feather 2 checks the same way: 11.8 − 0.7 = 11.1 along 0.4538 rad gives (−4.866, 9.977),
        // so (−9.466, 7.377).
        Wing_Ice.addOrReplaceChild("wi_sec_tip_2_r1", CubeListBuilder.create().texOffs(22, 171).addBox(-1.08F, -0.5F, -0.34F, 2.16F, 3.7F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.466F, 7.377F, 0.6F, -0.1047F, 0.0873F, 0.4538F));
        Wing_Ice.addOrReplaceChild("wi_sec_2_r1", CubeListBuilder.create().texOffs(33, 38).addBox(-1.8F, -0.4F, -0.5F, 3.6F, 11.8F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6F, -2.6F, 0.6F, -0.1047F, 0.0873F, 0.4538F));
        Wing_Ice.addOrReplaceChild("wi_sec_tip_1_r1", CubeListBuilder.create().texOffs(21, 178).addBox(-1.02F, -0.5F, -0.34F, 2.04F, 3.3F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.844F, 7.563F, 0.25F, -0.1047F, 0.0873F, 0.3491F));
        Wing_Ice.addOrReplaceChild("wi_sec_1_r1", CubeListBuilder.create().texOffs(100, 53).addBox(-1.7F, -0.4F, -0.5F, 3.4F, 9.6F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8F, -0.8F, 0.25F, -0.1047F, 0.0873F, 0.3491F));
        // The four coverts sit 0.35 in front (z −0.35) of the secondaries, each tilted 0.0698 rad
        // (4°) less on Z than the secondary of the same number (0.5934 against 0.6632 here).
        Wing_Ice.addOrReplaceChild("wi_covert_4_r1", CubeListBuilder.create().texOffs(21, 104).addBox(-1.8F, -0.4F, -0.45F, 3.6F, 7.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-11.0F, -6.6F, -0.35F, -0.0698F, 0.0698F, 0.5934F));
        Wing_Ice.addOrReplaceChild("wi_covert_3_r1", CubeListBuilder.create().texOffs(80, 104).addBox(-1.9F, -0.4F, -0.45F, 3.8F, 7.4F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.2F, -5.0F, -0.35F, -0.0698F, 0.0698F, 0.4887F));
        Wing_Ice.addOrReplaceChild("wi_covert_2_r1", CubeListBuilder.create().texOffs(21, 126).addBox(-1.9F, -0.4F, -0.45F, 3.8F, 6.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.2F, -3.2F, -0.35F, -0.0698F, 0.0698F, 0.384F));
        Wing_Ice.addOrReplaceChild("wi_covert_1_r1", CubeListBuilder.create().texOffs(43, 136).addBox(-1.8F, -0.4F, -0.45F, 3.6F, 5.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4F, -1.4F, -0.35F, -0.0698F, 0.0698F, 0.2793F));
        // The humerus box runs from X −13.0 to 0.6, so it reaches outward from the wing pivot,
        // tilted 0.5585 rad (32°) on Z; Wing_Ice_Outer is placed at (−11.6, −7.6), near its far
        // end.
        Wing_Ice.addOrReplaceChild("wi_humerus_r1", CubeListBuilder.create().texOffs(89, 178).addBox(-13.0F, -1.2F, -0.8F, 13.6F, 2.2F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.2F, 0.2F, 0.0F, 0.0F, 0.5585F));

        // Turns a further 0.1396 rad (8°) about Y on top of the wing's 16°; all primaries and the
        // radius are posed in this frame.
        PartDefinition Wing_Ice_Outer = Wing_Ice.addOrReplaceChild("Wing_Ice_Outer", CubeListBuilder.create(), PartPose.offsetAndRotation(-11.6F, -7.6F, 0.2F, 0.0F, 0.1396F, 0.0F));

        // Primary tips follow the same placement: wi_prim_5_r1 is 11.0 long, so 10.3 along 1.1519
        // rad (66°) gives (−9.41, 4.19), and (−13.0 − 9.41, −5.5 + 4.19) = (−22.41, −1.311).
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_tip_5_r1", CubeListBuilder.create().texOffs(109, 163).addBox(-0.7F, -0.5F, -0.32F, 1.4F, 3.9F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.41F, -1.311F, 0.0F, -0.1047F, 0.0873F, 1.1519F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_5_r1", CubeListBuilder.create().texOffs(83, 38).addBox(-1.25F, -0.4F, -0.5F, 2.5F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-13.0F, -5.5F, 0.0F, -0.1047F, 0.0873F, 1.1519F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_tip_4_r1", CubeListBuilder.create().texOffs(38, 163).addBox(-0.812F, -0.5F, -0.32F, 1.624F, 4.5F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.025F, 1.95F, 0.4F, -0.1047F, 0.0873F, 1.0472F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_4_r1", CubeListBuilder.create().texOffs(58, 20).addBox(-1.45F, -0.4F, -0.5F, 2.9F, 13.2F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.2F, -4.3F, 0.4F, -0.1047F, 0.0873F, 1.0472F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_tip_3_r1", CubeListBuilder.create().texOffs(84, 155).addBox(-0.896F, -0.5F, -0.32F, 1.792F, 4.9F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.807F, 5.188F, 0.0F, -0.1047F, 0.0873F, 0.9425F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_3_r1", CubeListBuilder.create().texOffs(110, 1).addBox(-1.6F, -0.4F, -0.5F, 3.2F, 14.8F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.4F, -3.1F, 0.0F, -0.1047F, 0.0873F, 0.9425F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_tip_2_r1", CubeListBuilder.create().texOffs(17, 155).addBox(-0.952F, -0.5F, -0.32F, 1.904F, 5.1F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.821F, 8.304F, 0.5F, -0.1047F, 0.0873F, 0.8378F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_2_r1", CubeListBuilder.create().texOffs(19, 1).addBox(-1.7F, -0.4F, -0.5F, 3.4F, 15.8F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6F, -1.8F, 0.5F, -0.1047F, 0.0873F, 0.8378F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_tip_1_r1", CubeListBuilder.create().texOffs(76, 155).addBox(-0.98F, -0.5F, -0.32F, 1.96F, 4.9F, 0.64F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-11.636F, 10.324F, 0.1F, -0.1047F, 0.0873F, 0.733F));
        Wing_Ice_Outer.addOrReplaceChild("wi_prim_1_r1", CubeListBuilder.create().texOffs(82, 1).addBox(-1.75F, -0.4F, -0.5F, 3.5F, 15.4F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8F, -0.6F, 0.1F, -0.1047F, 0.0873F, 0.733F));
        // The radius spans X −16.4 to 0.4 from the outer pivot and tilts 0.4189 rad (24°) on Z,
        // less than the humerus's 32°.
        Wing_Ice_Outer.addOrReplaceChild("wi_radius_r1", CubeListBuilder.create().texOffs(6, 191).addBox(-16.4F, -1.0F, -0.7F, 16.8F, 1.8F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.4189F));

        // Lower section hangs 6.0 below the wing pivot and turns 0.1745 rad (10°) about Y; its
        // three feathers use the largest Z angles in this wing, 1.1519 to 1.3614 rad (66° to 78°).
        PartDefinition Wing_Ice_Lower = Wing_Ice.addOrReplaceChild("Wing_Ice_Lower", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.4F, 6.0F, 0.4F, 0.0F, 0.1745F, 0.0F));

        Wing_Ice_Lower.addOrReplaceChild("wi_low_3_r1", CubeListBuilder.create().texOffs(45, 38).addBox(-1.25F, -0.3F, -0.4F, 2.5F, 11.5F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.8F, 1.6F, 0.1F, -0.0698F, 0.0698F, 1.3614F));
        Wing_Ice_Lower.addOrReplaceChild("wi_low_2_r1", CubeListBuilder.create().texOffs(95, 20).addBox(-1.4F, -0.3F, -0.4F, 2.8F, 12.3F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.2F, 0.8F, 0.1F, -0.0698F, 0.0698F, 1.2566F));
        Wing_Ice_Lower.addOrReplaceChild("wi_low_1_r1", CubeListBuilder.create().texOffs(51, 53).addBox(-1.4F, -0.3F, -0.4F, 2.8F, 10.5F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8F, 0.0F, 0.1F, -0.0698F, 0.0698F, 1.1519F));

        // Built unlike the Ice wing: membrane panels (wf_mem_) and tongue pieces instead of
        // feathers, with the bones on +X; wf_humerus_r1 spans X −0.6 to 13.0 with Z −0.5585, the
        // mirror of the Ice humerus.
        PartDefinition Wing_Fire = Torso.addOrReplaceChild("Wing_Fire", CubeListBuilder.create(), PartPose.offsetAndRotation(3.2F, -8.8F, 3.2F, 0.0F, -0.2793F, 0.0F));

        // The two inner tongues hang below the membranes at y 8.2 and 8.4 and, unlike the panels,
        // tilt opposite ways on X (0.1396 and −0.1745).
        Wing_Fire.addOrReplaceChild("wf_tongue_2_r1", CubeListBuilder.create().texOffs(1, 126).addBox(-1.35F, -0.8F, -0.42F, 2.7F, 6.8F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.4F, 8.2F, 0.6F, 0.1396F, -0.0698F, -0.6632F));
        Wing_Fire.addOrReplaceChild("wf_tongue_1_r1", CubeListBuilder.create().texOffs(54, 136).addBox(-1.15F, -0.8F, -0.42F, 2.3F, 5.6F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, 8.4F, 0.1F, -0.1745F, -0.0698F, -0.4189F));
        // Inner membranes are wide panels (5.8 to 6.4 by 10.9 to 15.1, 1.1 thick) whose Z angles
        // step outward through −0.2443, −0.384, −0.5236 rad (−14°, −22°, −30°).
        Wing_Fire.addOrReplaceChild("wf_mem_in_3_r1", CubeListBuilder.create().texOffs(93, 1).addBox(-3.2F, -0.5F, -0.55F, 6.4F, 15.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -6.2F, 0.0F, -0.0873F, -0.0873F, -0.5236F));
        Wing_Fire.addOrReplaceChild("wf_mem_in_2_r1", CubeListBuilder.create().texOffs(29, 20).addBox(-3.2F, -0.5F, -0.55F, 6.4F, 13.5F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.8F, -3.6F, 0.4F, -0.0873F, -0.0873F, -0.384F));
        Wing_Fire.addOrReplaceChild("wf_mem_in_1_r1", CubeListBuilder.create().texOffs(92, 38).addBox(-2.9F, -0.5F, -0.55F, 5.8F, 10.9F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6F, -1.0F, -0.1F, -0.0873F, -0.0873F, -0.2443F));
        Wing_Fire.addOrReplaceChild("wf_humerus_r1", CubeListBuilder.create().texOffs(54, 171).addBox(-0.6F, -1.4F, -0.8F, 13.6F, 2.4F, 1.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.2F, 0.2F, 0.0F, 0.0F, -0.5585F));

        // Pivot at (11.6, −7.4) where the Ice outer uses (−11.6, −7.6), turned −0.1396 about Y.
        PartDefinition Wing_Fire_Outer = Wing_Fire.addOrReplaceChild("Wing_Fire_Outer", CubeListBuilder.create(), PartPose.offsetAndRotation(11.6F, -7.4F, 0.2F, 0.0F, -0.1396F, 0.0F));

        // Outer tongues have Z angles from −0.8378 to −1.4312 rad (−48° to −82°), larger the
        // further out they sit (X 2.2 to 16.0).
        Wing_Fire_Outer.addOrReplaceChild("wf_tongue_6_r1", CubeListBuilder.create().texOffs(35, 136).addBox(-0.9F, -0.8F, -0.42F, 1.8F, 6.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(16.0F, 2.4F, 0.2F, 0.1047F, -0.0698F, -1.4312F));
        Wing_Fire_Outer.addOrReplaceChild("wf_tongue_5_r1", CubeListBuilder.create().texOffs(115, 126).addBox(-1.05F, -0.8F, -0.42F, 2.1F, 6.4F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.4F, 7.6F, 0.0F, -0.1396F, -0.0698F, -1.1868F));
        Wing_Fire_Outer.addOrReplaceChild("wf_tongue_4_r1", CubeListBuilder.create().texOffs(75, 115).addBox(-1.25F, -0.8F, -0.42F, 2.5F, 7.0F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.4F, 11.2F, 0.5F, 0.1745F, -0.0698F, -0.9774F));
        Wing_Fire_Outer.addOrReplaceChild("wf_tongue_3_r1", CubeListBuilder.create().texOffs(58, 104).addBox(-1.45F, -0.8F, -0.42F, 2.9F, 7.6F, 0.84F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2F, 13.8F, 0.0F, -0.2094F, -0.0698F, -0.8378F));
        Wing_Fire_Outer.addOrReplaceChild("wf_mem_out_3_r1", CubeListBuilder.create().texOffs(80, 20).addBox(-2.7F, -0.5F, -0.55F, 5.4F, 12.1F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.0F, -5.0F, 0.1F, -0.0873F, -0.0873F, -0.9076F));
        Wing_Fire_Outer.addOrReplaceChild("wf_mem_out_2_r1", CubeListBuilder.create().texOffs(1, 20).addBox(-3.1F, -0.5F, -0.55F, 6.2F, 14.7F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.6F, -3.2F, -0.3F, -0.0873F, -0.0873F, -0.7679F));
        Wing_Fire_Outer.addOrReplaceChild("wf_mem_out_1_r1", CubeListBuilder.create().texOffs(1, 1).addBox(-3.3F, -0.5F, -0.55F, 6.6F, 15.9F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, -1.2F, 0.2F, -0.0873F, -0.0873F, -0.6283F));
        // Mirror of wi_radius_r1: X −0.4 to 16.4 with Z −0.4189.
        Wing_Fire_Outer.addOrReplaceChild("wf_radius_r1", CubeListBuilder.create().texOffs(41, 185).addBox(-0.4F, -1.2F, -0.7F, 16.8F, 2.0F, 1.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.4189F));

        // Same pose as Wing_Ice_Lower, mirrored (X 0.4, Y −0.1745), but the panels are wider, 3.5
        // to 4.0 against 2.5 to 2.8.
        PartDefinition Wing_Fire_Lower = Wing_Fire.addOrReplaceChild("Wing_Fire_Lower", CubeListBuilder.create(), PartPose.offsetAndRotation(0.4F, 6.0F, 0.4F, 0.0F, -0.1745F, 0.0F));

        Wing_Fire_Lower.addOrReplaceChild("wf_low_3_r1", CubeListBuilder.create().texOffs(117, 38).addBox(-1.75F, -0.3F, -0.4F, 3.5F, 11.1F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.6F, 2.0F, 0.1F, -0.0698F, -0.0698F, -1.3963F));
        Wing_Fire_Lower.addOrReplaceChild("wf_low_2_r1", CubeListBuilder.create().texOffs(68, 20).addBox(-2.0F, -0.3F, -0.4F, 4.0F, 12.5F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.6F, 1.0F, 0.1F, -0.0698F, -0.0698F, -1.2915F));
        Wing_Fire_Lower.addOrReplaceChild("wf_low_1_r1", CubeListBuilder.create().texOffs(1, 53).addBox(-2.0F, -0.3F, -0.4F, 4.0F, 10.9F, 0.8F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4F, 0.0F, 0.1F, -0.0698F, -0.0698F, -1.1519F));

        // Legs pivot at 4.5 + 3.1 = 7.6; the pelvis box bottom is at 4.5 + 3.7 = 8.2, and the
        // thigh boxes start 0.2 above the pivot, so hips overlap the pelvis by 0.8.
        PartDefinition Legs = Pelvis.addOrReplaceChild("Legs", CubeListBuilder.create(), PartPose.offset(0.0F, 3.1F, 0.0F));

        // At X −2.2 with a box from −2.15 to 1.95, the Ice thigh spans −4.35 to −0.25 around the
        // body centre; Leg_Fire flips the box and uses +2.2, spanning 0.25 to 4.35, leaving 0.5
        // between the legs.
        PartDefinition Leg_Ice = Legs.addOrReplaceChild("Leg_Ice", CubeListBuilder.create().texOffs(13, 53).addBox(-2.15F, -0.2F, -2.15F, 4.1F, 7.4F, 4.3F, new CubeDeformation(0.0F)), PartPose.offset(-2.2F, 0.0F, 0.0F));

        // Knee pivots 7.0 down, 0.2 before the thigh box end at 7.2; its short wide box (y −0.8 to
        // 1.8) overlaps the longer one below (1.0 to 7.2). Knee_Fire uses X +0.05 where this uses
        // −0.05.
        PartDefinition Knee_Ice = Leg_Ice.addOrReplaceChild("Knee_Ice", CubeListBuilder.create().texOffs(69, 146).addBox(-1.7F, -0.8F, -1.9F, 3.4F, 2.6F, 3.65F, new CubeDeformation(0.0F))
        .texOffs(105, 67).addBox(-1.6F, 1.0F, -1.7F, 3.2F, 6.2F, 3.6F, new CubeDeformation(0.0F)), PartPose.offset(-0.05F, 7.0F, 0.0F));

        // Foot pivots 7.0 below the knee, inside the shin box that ends at 7.2; the sole box and
        // the front claw both reach y 2.4 in foot space, the 24.0 level traced at root.
        PartDefinition Feet_Ice = Knee_Ice.addOrReplaceChild("Feet_Ice", CubeListBuilder.create().texOffs(40, 155).addBox(-1.6F, 1.3F, -3.1F, 3.2F, 1.1F, 4.6F, new CubeDeformation(0.0F))
        .texOffs(92, 185).addBox(-0.42F, 1.25F, -5.0F, 0.84F, 1.15F, 2.3F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 7.0F, 0.0F));

        // Side claws sit at X ∓1.1 and turn ±0.2443 rad (14°) about Y; Feet_Fire uses the same two
        // poses with the toe_1 and toe_3 names swapped, so both feet have identical toe geometry.
        Feet_Ice.addOrReplaceChild("r_claw_toe_3_r1", CubeListBuilder.create().texOffs(53, 191).addBox(-0.42F, -0.65F, -1.9F, 0.84F, 1.15F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1F, 1.9F, -2.8F, 0.0F, 0.2443F, 0.0F));
        Feet_Ice.addOrReplaceChild("r_claw_toe_1_r1", CubeListBuilder.create().texOffs(45, 191).addBox(-0.42F, -0.65F, -1.9F, 0.84F, 1.15F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1F, 1.9F, -2.8F, 0.0F, -0.2443F, 0.0F));
        // Heel and arch lie on the foot centre line (X 0), so they need no mirroring on Feet_Fire,
        // which repeats their values.
        Feet_Ice.addOrReplaceChild("r_heel_r1", CubeListBuilder.create().texOffs(1, 197).addBox(-0.45F, -0.6F, -0.2F, 0.9F, 1.2F, 1.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.2F, 1.5F, 0.2793F, 0.0F, 0.0F));
        Feet_Ice.addOrReplaceChild("r_arch_r1", CubeListBuilder.create().texOffs(35, 146).addBox(-1.5F, -0.6F, -2.8F, 3.0F, 1.9F, 4.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.6F, 0.0F, -0.1745F, 0.0F, 0.0F));

        // Mirror of Leg_Ice: box −1.95 to 2.15 at X +2.2.
        PartDefinition Leg_Fire = Legs.addOrReplaceChild("Leg_Fire", CubeListBuilder.create().texOffs(32, 53).addBox(-1.95F, -0.2F, -2.15F, 4.1F, 7.4F, 4.3F, new CubeDeformation(0.0F)), PartPose.offset(2.2F, 0.0F, 0.0F));

        PartDefinition Knee_Fire = Leg_Fire.addOrReplaceChild("Knee_Fire", CubeListBuilder.create().texOffs(86, 146).addBox(-1.7F, -0.8F, -1.9F, 3.4F, 2.6F, 3.65F, new CubeDeformation(0.0F))
        .texOffs(1, 80).addBox(-1.6F, 1.0F, -1.7F, 3.2F, 6.2F, 3.6F, new CubeDeformation(0.0F)), PartPose.offset(0.05F, 7.0F, 0.0F));

        PartDefinition Feet_Fire = Knee_Fire.addOrReplaceChild("Feet_Fire", CubeListBuilder.create().texOffs(58, 155).addBox(-1.6F, 1.3F, -3.1F, 3.2F, 1.1F, 4.6F, new CubeDeformation(0.0F))
        .texOffs(101, 185).addBox(-0.42F, 1.25F, -5.0F, 0.84F, 1.15F, 2.3F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 7.0F, 0.0F));

        Feet_Fire.addOrReplaceChild("l_claw_toe_3_r1", CubeListBuilder.create().texOffs(69, 191).addBox(-0.42F, -0.65F, -1.9F, 0.84F, 1.15F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1F, 1.9F, -2.8F, 0.0F, -0.2443F, 0.0F));
        Feet_Fire.addOrReplaceChild("l_claw_toe_1_r1", CubeListBuilder.create().texOffs(61, 191).addBox(-0.42F, -0.65F, -1.9F, 0.84F, 1.15F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1F, 1.9F, -2.8F, 0.0F, 0.2443F, 0.0F));
        Feet_Fire.addOrReplaceChild("l_heel_r1", CubeListBuilder.create().texOffs(8, 197).addBox(-0.45F, -0.6F, -0.2F, 0.9F, 1.2F, 1.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.2F, 1.5F, 0.2793F, 0.0F, 0.0F));
        Feet_Fire.addOrReplaceChild("l_arch_r1", CubeListBuilder.create().texOffs(52, 146).addBox(-1.5F, -0.6F, -2.8F, 3.0F, 1.9F, 4.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.6F, 0.0F, -0.1745F, 0.0F, 0.0F));

        // Pivot at (0, 1.9, 2.4) on Pelvis, that is y 6.4 and just inside the pelvis box's back
        // face at z 2.6.
        PartDefinition Dark_Appendages = Pelvis.addOrReplaceChild("Dark_Appendages", CubeListBuilder.create(), PartPose.offset(0.0F, 1.9F, 2.4F));

        // Each segment's child pivots 0.3 before its box end: −0.2 + 7.4 = 7.2 with child at 6.9,
        // −0.3 + 7.2 = 6.9 with child at 6.6, −0.3 + 6.2 = 5.9 with the tip at 5.6. The first
        // segment tilts +1.0472 rad (60°) on Z and the three after it negatively, so the chain
        // turns back on its first bend.
        PartDefinition crescent_ice_1 = Dark_Appendages.addOrReplaceChild("crescent_ice_1", CubeListBuilder.create().texOffs(50, 92).addBox(-1.9F, -0.2F, -0.7F, 3.8F, 7.4F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, -0.2F, 0.1F, -0.2094F, 0.2443F, 1.0472F));

        // Side spurs exist on segments 1 and 2 only; as _r1 parts they follow their segment.
        crescent_ice_1.addOrReplaceChild("cr_ice_spur1_r1", CubeListBuilder.create().texOffs(8, 171).addBox(-0.7F, -1.8F, -0.5F, 1.4F, 3.4F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4F, 4.8F, 0.0F, 0.0F, 0.0F, -0.6632F));

        PartDefinition crescent_ice_2 = crescent_ice_1.addOrReplaceChild("crescent_ice_2", CubeListBuilder.create().texOffs(32, 104).addBox(-2.1F, -0.3F, -0.65F, 4.2F, 7.2F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.9F, 0.0F, -0.1047F, 0.1396F, -0.7679F));

        crescent_ice_2.addOrReplaceChild("cr_ice_spur2_r1", CubeListBuilder.create().texOffs(116, 163).addBox(-0.7F, -1.8F, -0.45F, 1.4F, 3.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6F, 3.9F, 0.0F, 0.0F, 0.0F, -0.5585F));

        PartDefinition crescent_ice_3 = crescent_ice_2.addOrReplaceChild("crescent_ice_3", CubeListBuilder.create().texOffs(93, 126).addBox(-1.6F, -0.3F, -0.55F, 3.2F, 6.2F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.6F, 0.0F, 0.0698F, -0.1047F, -0.8378F));

        crescent_ice_3.addOrReplaceChild("crescent_ice_tip", CubeListBuilder.create().texOffs(93, 163).addBox(-0.9F, -0.3F, -0.45F, 1.8F, 3.8F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 5.6F, 0.0F, 0.1047F, 0.0F, -0.4538F));

        // Mirror of the Ice chain at every level, spurs included: X offsets, Y and Z angles
        // negated, X angles kept.
        PartDefinition crescent_fire_1 = Dark_Appendages.addOrReplaceChild("crescent_fire_1", CubeListBuilder.create().texOffs(63, 92).addBox(-1.9F, -0.2F, -0.7F, 3.8F, 7.4F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, -0.2F, 0.1F, -0.2094F, -0.2443F, -1.0472F));

        crescent_fire_1.addOrReplaceChild("cr_fire_spur1_r1", CubeListBuilder.create().texOffs(15, 171).addBox(-0.7F, -1.8F, -0.5F, 1.4F, 3.4F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4F, 4.8F, 0.0F, 0.0F, 0.0F, 0.6632F));

        PartDefinition crescent_fire_2 = crescent_fire_1.addOrReplaceChild("crescent_fire_2", CubeListBuilder.create().texOffs(45, 104).addBox(-2.1F, -0.3F, -0.65F, 4.2F, 7.2F, 1.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.9F, 0.0F, -0.1047F, -0.1396F, 0.7679F));

        crescent_fire_2.addOrReplaceChild("cr_fire_spur2_r1", CubeListBuilder.create().texOffs(1, 171).addBox(-0.7F, -1.8F, -0.45F, 1.4F, 3.6F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, 3.9F, 0.0F, 0.0F, 0.0F, 0.5585F));

        PartDefinition crescent_fire_3 = crescent_fire_2.addOrReplaceChild("crescent_fire_3", CubeListBuilder.create().texOffs(104, 126).addBox(-1.6F, -0.3F, -0.55F, 3.2F, 6.2F, 1.1F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.6F, 0.0F, 0.0698F, 0.1047F, 0.8378F));

        crescent_fire_3.addOrReplaceChild("crescent_fire_tip", CubeListBuilder.create().texOffs(101, 163).addBox(-0.9F, -0.3F, -0.45F, 1.8F, 3.8F, 0.9F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 5.6F, 0.0F, 0.1047F, 0.0F, 0.4538F));

        // Anchor at y 3.1 and z 2.5 on Pelvis, that is y 7.6 and just inside the pelvis box's back
        // face at z 2.6.
        PartDefinition Tail = Pelvis.addOrReplaceChild("Tail", CubeListBuilder.create(), PartPose.offset(0.0F, 3.1F, 2.5F));

        // Tail boxes run along +Z from their pivots, so the chain leads backward; each child sits
        // 0.3 before its parent's box end (−0.4 + 7.0 = 6.6, child at 6.3). Every segment has a
        // negative Y angle (−0.3491 to −0.6632), so each one turns the same way in its own frame
        // while X angles mix signs.
        PartDefinition Tail_Segments = Tail.addOrReplaceChild("Tail_Segments", CubeListBuilder.create().texOffs(1, 104).addBox(-0.85F, -0.85F, -0.4F, 1.7F, 1.7F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6283F, -0.384F, 0.0F));

        // −0.3 + 7.3 = 7.0 with tail_seg_3 at 6.7; the next segments repeat it (7.2 and 6.9, then
        // 6.6 and 6.3).
        PartDefinition tail_seg_2 = Tail_Segments.addOrReplaceChild("tail_seg_2", CubeListBuilder.create().texOffs(76, 92).addBox(-0.72F, -0.72F, -0.3F, 1.44F, 1.44F, 7.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.3F, -0.1745F, -0.5934F, 0.0F));

        // The Ice fin rides tail_seg_2 at X −0.7 and the Fire fin tail_seg_3 at +0.7, tilted
        // opposite ways on Z (−0.384 and 0.4189).
        tail_seg_2.addOrReplaceChild("tail_ice_fin_r1", CubeListBuilder.create().texOffs(19, 163).addBox(-0.4F, -1.4F, -1.5F, 0.75F, 1.6F, 3.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.7F, -0.6F, 3.0F, 0.3142F, 0.0F, -0.384F));

        PartDefinition tail_seg_3 = tail_seg_2.addOrReplaceChild("tail_seg_3", CubeListBuilder.create().texOffs(96, 92).addBox(-0.62F, -0.62F, -0.3F, 1.24F, 1.24F, 7.5F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.7F, 0.2793F, -0.6632F, 0.0F));

        tail_seg_3.addOrReplaceChild("tail_fire_fin_r1", CubeListBuilder.create().texOffs(91, 155).addBox(-0.4F, -1.5F, -1.5F, 0.8F, 1.7F, 3.7F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7F, -0.6F, 3.0F, 0.2793F, 0.0F, 0.4189F));

        PartDefinition tail_seg_4 = tail_seg_3.addOrReplaceChild("tail_seg_4", CubeListBuilder.create().texOffs(57, 115).addBox(-0.52F, -0.52F, -0.25F, 1.04F, 1.04F, 6.85F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.9F, 0.2443F, -0.5934F, 0.0F));

        PartDefinition tail_tip = tail_seg_4.addOrReplaceChild("tail_tip", CubeListBuilder.create().texOffs(20, 146).addBox(-0.66F, -0.66F, -0.2F, 1.32F, 1.32F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 6.3F, 0.1745F, -0.3491F, 0.0F));

        // Both blades share a pivot 1.0 into tail_tip and splay ±0.6283 rad (36°) about Y, Fire on
        // +, Ice on −, each 4.0 long in Z.
        tail_tip.addOrReplaceChild("tail_blade_fire_r1", CubeListBuilder.create().texOffs(45, 163).addBox(-0.52F, -0.52F, -0.4F, 1.04F, 1.04F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 1.0F, 0.0F, 0.6283F, 0.0F));
        tail_tip.addOrReplaceChild("tail_blade_ice_r1", CubeListBuilder.create().texOffs(73, 163).addBox(-0.48F, -0.48F, -0.4F, 0.96F, 0.96F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 1.0F, 0.0F, -0.6283F, 0.0F));

        // Texture coordinates are divided by 128 and 256, so every texOffs rectangle must fit that
        // grid; the lowest ones start at v 197 and end near 200.
        return LayerDefinition.create(meshdefinition, 128, 256);
    }

    /**
     * Draws the whole model through this.root, the top node's only child: ModelPart.render applies
     * each part's offset and rotation on the pose stack, draws its cubes and then its children,
     * and restores the stack, so the caller's pose is unchanged afterwards. A part whose visible
     * flag is false is skipped along with its children. Light, overlay and the colour int are
     * passed unchanged to every cube.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
        this.root.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
    }

    /**
     * Changes no pose, and nothing here resets poses either, so a value written to a part's offset
     * or rotation elsewhere stays until written again and applies to every entity drawn with the
     * same model instance.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}
