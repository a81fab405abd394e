/*
 * Builds and animates a nested entity model: createBodyLayer declares named parts, their boxes on
 * a 128 by 128 texture and their poses relative to parents, the constructor walks the part tree
 * built from that definition to keep handles on the animated parts, and each frame setupAnim poses
 * them before renderToBuffer draws the tree from its root. Transforms flow down the hierarchy, so
 * moving body carries head, legs, haunches and the whole tail, and each tail section carries the
 * ones after it. setupAnim resets every part before adding sine-based idle motion and a pose
 * driven by RougeEntity.touchingId(), and the names the constructor looks up must match those
 * created in createBodyLayer.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.RougeEntity;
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
 * Generic over any Entity; only the RougeEntity check in setupAnim depends on the concrete type,
 * so other entities get just the idle motion.
 */
public class ModelRouge<T extends Entity> extends EntityModel<T> {
	/**
	 * The layer is identified by "ixnetix:model_rouge" with the layer name "main".
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "model_rouge"), "main");
	/**
	 * Holds the child named root, not the tree passed to the constructor; rendering and the pose
	 * reset both start here, so a part outside it would be neither drawn nor reset.
	 */
	public final ModelPart root;
	public final ModelPart body;
	public final ModelPart head;
	public final ModelPart ear_left;
	public final ModelPart ear_right;
	public final ModelPart front_left;
	public final ModelPart paw_left;
	public final ModelPart haunch_left;
	public final ModelPart front_right;
	public final ModelPart paw_right;
	public final ModelPart haunch_right;
	public final ModelPart tail_base;
	public final ModelPart tail_mid;
	public final ModelPart tail_tip;

	/**
	 * Each getChild call follows the exact nesting from createBodyLayer, for example paw_left is
	 * looked up under front_left, not body, so renaming or reparenting a part there without
	 * updating this chain makes the lookup fail. The rotated helper parts ending in _r1 get no
	 * field but are still drawn as children of their parents.
	 */
	public ModelRouge(ModelPart root) {
		this.root = root.getChild("root");
		this.body = this.root.getChild("body");
		this.head = this.body.getChild("head");
		this.ear_left = this.head.getChild("ear_left");
		this.ear_right = this.head.getChild("ear_right");
		this.front_left = this.body.getChild("front_left");
		this.paw_left = this.front_left.getChild("paw_left");
		this.haunch_left = this.body.getChild("haunch_left");
		this.front_right = this.body.getChild("front_right");
		this.paw_right = this.front_right.getChild("paw_right");
		this.haunch_right = this.body.getChild("haunch_right");
		this.tail_base = this.body.getChild("tail_base");
		this.tail_mid = this.tail_base.getChild("tail_mid");
		this.tail_tip = this.tail_mid.getChild("tail_tip");
	}

	/**
	 * Positions are in model units with positive Y pointing down, as in the standard entity model
	 * space. Texture offsets are packed in rows starting at v 1, 9, 15 and 21, so enlarging a box
	 * can make its texture region run into its neighbour's.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The root has no boxes and only moves the pivot to y 24, the ground line, so the body's
		// -3.2 offset below lifts it 3.2 units above the ground.
		PartDefinition root = partdefinition.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Six boxes stacked along Y, from 2.36 down to -3.72 relative to the body pivot, form the
		// torso; the last one lies within the fifth box's height span and is wider, forming a rim.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(1, 1).addBox(-1.22F, 1.52F, -0.68F, 2.44F, 0.84F, 2.24F, new CubeDeformation(0.0F))
				.texOffs(13, 1).addBox(-1.52F, 0.48F, -1.0F, 3.04F, 1.04F, 2.64F, new CubeDeformation(0.0F))
				.texOffs(27, 1).addBox(-1.38F, -1.52F, -1.32F, 2.76F, 2.0F, 2.76F, new CubeDeformation(0.0F))
				.texOffs(41, 1).addBox(-1.18F, -2.68F, -1.24F, 2.36F, 1.16F, 2.32F, new CubeDeformation(0.0F))
				.texOffs(53, 1).addBox(-0.94F, -3.72F, -0.96F, 1.88F, 1.04F, 1.64F, new CubeDeformation(0.0F))
				.texOffs(63, 1).addBox(-1.04F, -3.56F, -1.08F, 2.08F, 0.48F, 1.8F, new CubeDeformation(0.0F)),
				PartPose.offset(0.0F, -3.2F, 0.0F));

		// The head pivot sits 3.36 above the body pivot and 0.52 toward negative Z, and the idle
		// head turn and pitch rotate about this point; its boxes rise from -0.04 to -3.96, widest
		// in the middle one at 5.28.
		PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(73, 1).addBox(-1.6F, -0.44F, -1.6F, 3.2F, 0.4F, 2.64F, new CubeDeformation(0.0F))
				.texOffs(87, 1).addBox(-2.24F, -0.96F, -1.88F, 4.48F, 0.52F, 3.2F, new CubeDeformation(0.0F))
				.texOffs(105, 1).addBox(-2.64F, -3.12F, -2.12F, 5.28F, 2.16F, 3.68F, new CubeDeformation(0.0F))
				.texOffs(1, 9).addBox(-2.32F, -3.64F, -1.94F, 4.64F, 0.52F, 3.32F, new CubeDeformation(0.0F))
				.texOffs(19, 9).addBox(-1.86F, -3.96F, -1.72F, 3.72F, 0.32F, 2.88F, new CubeDeformation(0.0F)),
				PartPose.offset(0.0F, -3.36F, -0.52F));

		// Five boxes narrowing from 1.48 to 0.176 wide and rising to -2.16 build a tapered ear;
		// its pivot sits at x 1.88 near the top of the head, tilted 0.2094 rad (about 12 degrees)
		// about Z, the same axis the idle animation swings.
		head.addOrReplaceChild("ear_left", CubeListBuilder.create()
				.texOffs(35, 9).addBox(-0.74F, -0.52F, -0.94F, 1.48F, 0.56F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(42, 9).addBox(-0.58F, -1.08F, -0.86F, 1.16F, 0.56F, 0.84F, new CubeDeformation(0.0F))
				.texOffs(48, 9).addBox(-0.42F, -1.56F, -0.768F, 0.84F, 0.48F, 0.656F, new CubeDeformation(0.0F))
				.texOffs(53, 9).addBox(-0.232F, -2.0F, -0.672F, 0.464F, 0.44F, 0.464F, new CubeDeformation(0.0F))
				.texOffs(57, 9).addBox(-0.088F, -2.16F, -0.56F, 0.176F, 0.16F, 0.24F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.88F, -3.36F, 0.32F, 0.0F, 0.0F, 0.2094F));

		// Mirror of ear_left: identical boxes and sizes with the pivot X and the Z tilt negated,
		// so a change to one ear needs the same change here with signs flipped.
		head.addOrReplaceChild("ear_right", CubeListBuilder.create()
				.texOffs(60, 9).addBox(-0.74F, -0.52F, -0.94F, 1.48F, 0.56F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(67, 9).addBox(-0.58F, -1.08F, -0.86F, 1.16F, 0.56F, 0.84F, new CubeDeformation(0.0F))
				.texOffs(73, 9).addBox(-0.42F, -1.56F, -0.768F, 0.84F, 0.48F, 0.656F, new CubeDeformation(0.0F))
				.texOffs(78, 9).addBox(-0.232F, -2.0F, -0.672F, 0.464F, 0.44F, 0.464F, new CubeDeformation(0.0F))
				.texOffs(82, 9).addBox(-0.088F, -2.16F, -0.56F, 0.176F, 0.16F, 0.24F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.88F, -3.36F, 0.32F, 0.0F, 0.0F, -0.2094F));

		// The pivot sits at the shoulder; this part's own box is the lower leg, spanning y 2.04 to
		// 3.96, while the upper leg comes from a rotated child so only that segment is tilted.
		PartDefinition front_left = body.addOrReplaceChild("front_left", CubeListBuilder.create()
				.texOffs(90, 9).addBox(-0.248F, 2.04F, -0.68F, 0.496F, 1.92F, 0.776F, new CubeDeformation(0.0F)),
				PartPose.offset(0.68F, -1.24F, -0.8F));

		// Keeping the upper leg in a zero-offset child lets it hold a fixed tilt of 0.0698 rad
		// about X and -0.0349 rad about Z (about 4 and 2 degrees) on top of any rotation setupAnim
		// gives front_left.
		front_left.addOrReplaceChild("foreleg_left_upper_r1", CubeListBuilder.create()
				.texOffs(85, 9).addBox(-0.312F, -0.2F, -0.6F, 0.624F, 2.52F, 0.824F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0698F, 0.0F, -0.0349F));

		// The paw pivot at y 3.92 lines up with the bottom of the lower leg box at 3.96, so the
		// paw sits at the foot and follows front_left when the leg is raised.
		front_left.addOrReplaceChild("paw_left", CubeListBuilder.create()
				.texOffs(95, 9).addBox(-0.224F, -0.056F, -0.496F, 0.688F, 0.48F, 1.136F, new CubeDeformation(0.0F))
				.texOffs(101, 9).addBox(-0.152F, 0.392F, -0.4F, 0.544F, 0.112F, 0.944F, new CubeDeformation(0.0F)),
				PartPose.offset(-0.12F, 3.92F, -0.4F));

		// Rear leg boxes hang off one pivot 1.32 to the side and 1.6 below the body pivot;
		// haunch_right mirrors it by negating the pivot X and reflecting each box's X range, for
		// example -0.608 to 0.768 becomes -0.768 to 0.608.
		body.addOrReplaceChild("haunch_left", CubeListBuilder.create()
				.texOffs(106, 9).addBox(-0.608F, -0.92F, -0.8F, 1.376F, 1.72F, 1.92F, new CubeDeformation(0.0F))
				.texOffs(115, 9).addBox(-0.432F, -1.36F, -0.624F, 1.024F, 0.44F, 1.56F, new CubeDeformation(0.0F))
				.texOffs(1, 15).addBox(-0.456F, 0.92F, -1.16F, 1.072F, 0.56F, 1.92F, new CubeDeformation(0.0F)),
				PartPose.offset(1.32F, 1.6F, 0.8F));

		// Mirrors front_left with the pivot X negated; its upper-leg child flips the Z tilt sign
		// and paw_right reflects the paw boxes' X ranges.
		PartDefinition front_right = body.addOrReplaceChild("front_right", CubeListBuilder.create()
				.texOffs(14, 15).addBox(-0.248F, 2.04F, -0.68F, 0.496F, 1.92F, 0.776F, new CubeDeformation(0.0F)),
				PartPose.offset(-0.68F, -1.24F, -0.8F));

		front_right.addOrReplaceChild("foreleg_right_upper_r1", CubeListBuilder.create()
				.texOffs(9, 15).addBox(-0.312F, -0.2F, -0.6F, 0.624F, 2.52F, 0.824F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0698F, 0.0F, 0.0349F));

		front_right.addOrReplaceChild("paw_right", CubeListBuilder.create()
				.texOffs(19, 15).addBox(-0.464F, -0.056F, -0.496F, 0.688F, 0.48F, 1.136F, new CubeDeformation(0.0F))
				.texOffs(25, 15).addBox(-0.392F, 0.392F, -0.4F, 0.544F, 0.112F, 0.944F, new CubeDeformation(0.0F)),
				PartPose.offset(0.12F, 3.92F, -0.4F));

		body.addOrReplaceChild("haunch_right", CubeListBuilder.create()
				.texOffs(30, 15).addBox(-0.768F, -0.92F, -0.8F, 1.376F, 1.72F, 1.92F, new CubeDeformation(0.0F))
				.texOffs(39, 15).addBox(-0.592F, -1.36F, -0.624F, 1.024F, 0.44F, 1.56F, new CubeDeformation(0.0F))
				.texOffs(47, 15).addBox(-0.616F, 0.92F, -1.16F, 1.072F, 0.56F, 1.92F, new CubeDeformation(0.0F)),
				PartPose.offset(-1.32F, 1.6F, 0.8F));

		// The tail is a chain of three empty pivots, tail_base, tail_mid and tail_tip, each
		// carrying thin rotated segments; because each later pivot is a child of the previous one,
		// rotating tail_base swings everything after it.
		PartDefinition tail_base = body.addOrReplaceChild("tail_base", CubeListBuilder.create(), PartPose.offset(-0.6F, 1.2F, 1.36F));

		// Each segment is a thin box centred on its own pivot, placed along a curve and rotated
		// about Z to follow it; from segment 00 to 09 the Z angle goes from -1.6145 to -0.2804
		// while the cross-section shrinks from 0.368 to 0.3246, so the tail bends and thins.
		tail_base.addOrReplaceChild("tail_thread_09_r1", CubeListBuilder.create()
				.texOffs(91, 15).addBox(-0.1623F, -0.3225F, -0.1623F, 0.3246F, 0.6451F, 0.3246F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.7852F, -2.9585F, 0.8703F, 0.0175F, 0.0F, -0.2804F));

		tail_base.addOrReplaceChild("tail_thread_08_r1", CubeListBuilder.create()
				.texOffs(87, 15).addBox(-0.1647F, -0.3171F, -0.1647F, 0.3294F, 0.6342F, 0.3294F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.5956F, -2.4074F, 0.8726F, -0.0102F, 0.0F, -0.383F));

		tail_base.addOrReplaceChild("tail_thread_07_r1", CubeListBuilder.create()
				.texOffs(83, 15).addBox(-0.1671F, -0.3108F, -0.1671F, 0.3342F, 0.6217F, 0.3342F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.3536F, -1.8904F, 0.8576F, -0.0426F, 0.0F, -0.4939F));

		tail_base.addOrReplaceChild("tail_thread_06_r1", CubeListBuilder.create()
				.texOffs(79, 15).addBox(-0.1695F, -0.3045F, -0.1695F, 0.3391F, 0.609F, 0.3391F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.0604F, -1.4166F, 0.8234F, -0.0802F, 0.0F, -0.616F));

		tail_base.addOrReplaceChild("tail_thread_05_r1", CubeListBuilder.create()
				.texOffs(75, 15).addBox(-0.1719F, -0.2992F, -0.172F, 0.3439F, 0.5985F, 0.3439F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.7172F, -0.9951F, 0.768F, -0.1228F, 0.0F, -0.7521F));

		tail_base.addOrReplaceChild("tail_thread_04_r1", CubeListBuilder.create()
				.texOffs(71, 15).addBox(-0.1744F, -0.2965F, -0.1744F, 0.3487F, 0.5929F, 0.3487F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.3254F, -0.6348F, 0.6895F, -0.1696F, 0.0F, -0.9038F));

		tail_base.addOrReplaceChild("tail_thread_03_r1", CubeListBuilder.create()
				.texOffs(67, 15).addBox(-0.1768F, -0.2979F, -0.1768F, 0.3535F, 0.5958F, 0.3535F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.8863F, -0.3449F, 0.5858F, -0.2181F, 0.0F, -1.071F));

		tail_base.addOrReplaceChild("tail_thread_02_r1", CubeListBuilder.create()
				.texOffs(63, 15).addBox(-0.1792F, -0.3053F, -0.1792F, 0.3583F, 0.6105F, 0.3584F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4011F, -0.1342F, 0.4549F, -0.2645F, 0.0F, -1.2501F));

		tail_base.addOrReplaceChild("tail_thread_01_r1", CubeListBuilder.create()
				.texOffs(59, 15).addBox(-0.1816F, -0.3201F, -0.1816F, 0.3632F, 0.6402F, 0.3632F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.871F, -0.0119F, 0.2948F, -0.3045F, 0.0F, -1.4342F));

		tail_base.addOrReplaceChild("tail_thread_00_r1", CubeListBuilder.create()
				.texOffs(55, 15).addBox(-0.184F, -0.3433F, -0.184F, 0.368F, 0.6866F, 0.368F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.2975F, 0.013F, 0.1036F, -0.3349F, 0.0F, -1.6145F));

		// This pivot at (-3.8667, -3.2415, 0.8652) lies just past segment 09's centre at (-3.7852,
		// -2.9585, 0.8703), so the segments below continue the curve and the idle zRot swing bends
		// the tail at this joint.
		PartDefinition tail_mid = tail_base.addOrReplaceChild("tail_mid", CubeListBuilder.create(),
				PartPose.offset(-3.8667F, -3.2415F, 0.8652F));

		// Segments 10 to 20 are offsets from tail_mid's pivot; their cross-sections keep thinning,
		// from 0.3198 to 0.2715, and their Z angles run from -0.183 to 0.9372 as the curve turns
		// the other way.
		tail_mid.addOrReplaceChild("tail_thread_20_r1", CubeListBuilder.create()
				.texOffs(9, 21).addBox(-0.1358F, -0.1838F, -0.1358F, 0.2715F, 0.3676F, 0.2716F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0219F, -4.7534F, -0.4975F, 0.1507F, 0.0F, 0.9372F));

		tail_mid.addOrReplaceChild("tail_thread_19_r1", CubeListBuilder.create()
				.texOffs(5, 21).addBox(-0.1382F, -0.1959F, -0.1382F, 0.2764F, 0.3917F, 0.2764F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.7806F, -4.5445F, -0.4496F, 0.1462F, 0.0F, 0.7833F));

		tail_mid.addOrReplaceChild("tail_thread_18_r1", CubeListBuilder.create()
				.texOffs(1, 21).addBox(-0.1406F, -0.2088F, -0.1406F, 0.2812F, 0.4175F, 0.2812F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.5572F, -4.2828F, -0.4F, 0.1393F, 0.0F, 0.6352F));

		tail_mid.addOrReplaceChild("tail_thread_17_r1", CubeListBuilder.create()
				.texOffs(123, 15).addBox(-0.143F, -0.2229F, -0.143F, 0.286F, 0.4459F, 0.286F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.3598F, -3.9682F, -0.3496F, 0.1302F, 0.0F, 0.4912F));

		tail_mid.addOrReplaceChild("tail_thread_16_r1", CubeListBuilder.create()
				.texOffs(119, 15).addBox(-0.1454F, -0.239F, -0.1454F, 0.2908F, 0.478F, 0.2909F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.1966F, -3.6011F, -0.2992F, 0.1192F, 0.0F, 0.3512F));

		tail_mid.addOrReplaceChild("tail_thread_15_r1", CubeListBuilder.create()
				.texOffs(115, 15).addBox(-0.1478F, -0.2575F, -0.1478F, 0.2957F, 0.5151F, 0.2957F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0756F, -3.1814F, -0.2496F, 0.1068F, 0.0F, 0.216F));

		tail_mid.addOrReplaceChild("tail_thread_14_r1", CubeListBuilder.create()
				.texOffs(111, 15).addBox(-0.1502F, -0.3253F, -0.1502F, 0.3005F, 0.6506F, 0.3005F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.0342F, -2.6691F, -0.1944F, 0.1037F, 0.0F, 0.2074F));

		tail_mid.addOrReplaceChild("tail_thread_13_r1", CubeListBuilder.create()
				.texOffs(107, 15).addBox(-0.1527F, -0.328F, -0.1527F, 0.3053F, 0.6561F, 0.3053F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.1263F, -2.0826F, -0.136F, 0.0922F, 0.0F, 0.1044F));

		tail_mid.addOrReplaceChild("tail_thread_12_r1", CubeListBuilder.create()
				.texOffs(103, 15).addBox(-0.1551F, -0.3293F, -0.1551F, 0.3101F, 0.6586F, 0.3101F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.1595F, -1.4851F, -0.0849F, 0.0781F, 0.0F, 0.0067F));

		tail_mid.addOrReplaceChild("tail_thread_11_r1", CubeListBuilder.create()
				.texOffs(99, 15).addBox(-0.1575F, -0.3288F, -0.1575F, 0.315F, 0.6576F, 0.315F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.135F, -0.8857F, -0.043F, 0.0612F, 0.0F, -0.0882F));

		tail_mid.addOrReplaceChild("tail_thread_10_r1", CubeListBuilder.create()
				.texOffs(95, 15).addBox(-0.1599F, -0.3265F, -0.1599F, 0.3198F, 0.6531F, 0.3198F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.0543F, -0.2933F, -0.0123F, 0.0411F, 0.0F, -0.183F));

		// This pivot lies just beyond segment 20's centre at (1.0219, -4.7534, -0.4975),
		// continuing the chain.
		PartDefinition tail_tip = tail_mid.addOrReplaceChild("tail_tip", CubeListBuilder.create(),
				PartPose.offset(1.146F, -4.8446F, -0.5209F));

		// Segments 21 to 29 raise their Z angle from 1.1001 to 3.1142, close to pi, so the last
		// segment is nearly upside down and the tip curls back.
		tail_tip.addOrReplaceChild("tail_thread_29_r1", CubeListBuilder.create()
				.texOffs(41, 21).addBox(-0.1141F, -0.1786F, -0.1141F, 0.2282F, 0.3571F, 0.2282F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5165F, 0.6157F, -0.1897F, -0.0359F, 0.0F, 3.1142F));

		tail_tip.addOrReplaceChild("tail_thread_28_r1", CubeListBuilder.create()
				.texOffs(38, 21).addBox(-0.1165F, -0.1558F, -0.1165F, 0.233F, 0.3116F, 0.233F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4787F, 0.342F, -0.1956F, -0.0039F, 0.0F, 2.875F));

		tail_tip.addOrReplaceChild("tail_thread_27_r1", CubeListBuilder.create()
				.texOffs(35, 21).addBox(-0.1189F, -0.141F, -0.1189F, 0.2378F, 0.282F, 0.2378F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.3859F, 0.1225F, -0.1921F, 0.0352F, 0.0F, 2.5903F));

		tail_tip.addOrReplaceChild("tail_thread_26_r1", CubeListBuilder.create()
				.texOffs(32, 21).addBox(-0.1213F, -0.1346F, -0.1213F, 0.2426F, 0.2691F, 0.2426F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.2461F, -0.043F, -0.1801F, 0.0755F, 0.0F, 2.2805F));

		tail_tip.addOrReplaceChild("tail_thread_25_r1", CubeListBuilder.create()
				.texOffs(29, 21).addBox(-0.1237F, -0.1354F, -0.1237F, 0.2474F, 0.2708F, 0.2475F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0675F, -0.1546F, -0.1604F, 0.1088F, 0.0F, 1.9785F));

		tail_tip.addOrReplaceChild("tail_thread_24_r1", CubeListBuilder.create()
				.texOffs(25, 21).addBox(-0.1261F, -0.1414F, -0.1261F, 0.2523F, 0.2828F, 0.2523F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.8582F, -0.2124F, -0.1339F, 0.1315F, 0.0F, 1.709F));

		tail_tip.addOrReplaceChild("tail_thread_23_r1", CubeListBuilder.create()
				.texOffs(21, 21).addBox(-0.1285F, -0.1504F, -0.1285F, 0.2571F, 0.3008F, 0.2571F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.6263F, -0.2165F, -0.1014F, 0.1446F, 0.0F, 1.4774F));

		tail_tip.addOrReplaceChild("tail_thread_22_r1", CubeListBuilder.create()
				.texOffs(17, 21).addBox(-0.131F, -0.161F, -0.131F, 0.2619F, 0.3219F, 0.2619F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.3798F, -0.1672F, -0.0638F, 0.1509F, 0.0F, 1.2775F));

		tail_tip.addOrReplaceChild("tail_thread_21_r1", CubeListBuilder.create()
				.texOffs(13, 21).addBox(-0.1334F, -0.1722F, -0.1334F, 0.2667F, 0.3444F, 0.2667F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.127F, -0.0646F, -0.0219F, 0.1525F, 0.0F, 1.1001F));

		// The 128 by 128 size is what the texture offsets above are laid out against, so it has to
		// match the texture used when drawing.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		// Drawing root draws every descendant with its current pose, so the frame's motion shows
		// only if setupAnim ran first.
		root.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Restoring every part to its defined pose first is what lets the lines below use += and
		// -=; without it each frame would add onto the last, so body.y would drift and rotations
		// would accumulate.
		root.getAllParts().forEach(ModelPart::resetPose);
		// Vertical bob of 0.055 units around the defined height; at 20 ticks per second the period
		// is 2π/0.12, about 52 ticks or 2.6 seconds, and everything attached to body bobs with it.
		body.y += 0.055F * (float) Math.sin(ageInTicks * 0.12F);
		// Head turn of up to 0.10 rad (about 5.7 degrees) with a period near 140 ticks, while the
		// pitch below cycles at a different rate (about 84 ticks), so the two motions drift in and
		// out of step.
		head.yRot += (float) Math.sin(ageInTicks * 0.045F) * 0.10F;
		head.xRot += (float) Math.sin(ageInTicks * 0.075F) * 0.025F;

		// Both ears share rate 0.09, but the right one lags by 1 rad of phase and uses the
		// opposite sign to match its mirrored pose, so the ears twitch out of step.
		ear_left.zRot += (float) Math.sin(ageInTicks * 0.09F) * 0.035F;
		ear_right.zRot -= (float) Math.sin(ageInTicks * 0.09F + 1.0F) * 0.035F;

		// The base sways about Y while mid and tip roll about Z with phase lags of 0.7 and 1.4 rad
		// and amplitudes of 0.08, 0.09 and 0.14, so the motion travels down the tail; since
		// rotations stack through the chain, the tip moves most.
		tail_base.yRot += (float) Math.sin(ageInTicks * 0.08F) * 0.08F;
		tail_mid.zRot += (float) Math.sin(ageInTicks * 0.08F + 0.7F) * 0.09F;
		tail_tip.zRot += (float) Math.sin(ageInTicks * 0.10F + 1.4F) * 0.14F;

		// While touchingId() is zero or positive, both forelegs rotate a further -0.55 rad about X
		// (about 31.5 degrees) and the head adds -0.12 rad to its idle pitch; negative values and
		// entities that are not RougeEntity keep only the idle motion. The reset above clears
		// these offsets, so they apply only in frames where the condition holds.
		if (entity instanceof RougeEntity rouge && rouge.touchingId() >= 0) {
			front_left.xRot -= 0.55F;
			front_right.xRot -= 0.55F;
			head.xRot -= 0.12F;
		}
	}
}
