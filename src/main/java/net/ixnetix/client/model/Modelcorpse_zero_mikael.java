/*
 * Builds and draws a fixed-pose humanoid entity model out of thin plates and zero-depth cards.
 * createBodyLayer describes the whole part tree on a 136 by 136 texture: Body carries the head
 * with its mask and hair plus two three-link arms, while RightLeg and LeftLeg hang straight from
 * the root. Once that description is baked into a ModelPart tree, the constructor takes its root
 * and looks up twelve named nodes along the same parent paths. renderToBuffer draws Body's subtree
 * and then each leg with the caller's pose stack, light, overlay and color. setupAnim changes
 * nothing, so every frame shows the baked pose.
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
 * The type parameter only has to be some Entity. No method here reads the entity, its limb swing
 * or its age, so one instance draws the same shape for any entity it is given. Every cube lives in
 * the baked ModelPart tree, and this class only keeps handles to twelve of its nodes.
 */
public class Modelcorpse_zero_mikael<T extends Entity> extends EntityModel<T> {
	/**
	 * The layer is keyed by ixnetix:modelcorpse_zero_mikael plus the layer name "main". The
	 * baked root passed to the constructor has to come from this same key. fromNamespaceAndPath
	 * throws on characters a resource location does not allow, such as upper case.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelcorpse_zero_mikael"), "main");
	/**
	 * Torso node, baked with its pivot at y 9 under the root. Head, Mask, Hair and both arm chains
	 * hang below it, so moving or rotating this part carries all of them with it, while the two
	 * legs stay where they are.
	 */
	public final ModelPart Body;
	/**
	 * Head node, a child of Body. Mask and Hair are its children and follow its slight baked tilt.
	 */
	public final ModelPart Head;
	/**
	 * Mask and Hair are both direct children of Head, not of each other, so each moves with the
	 * head but independently of the other.
	 */
	public final ModelPart Mask;
	public final ModelPart Hair;
	/**
	 * RightArm, RightForearm and RightHand form a three-link chain in which each is the child of
	 * the one before, so a rotation on RightArm also swings the forearm and hand, and the hand's
	 * pose is measured from the forearm's pivot.
	 */
	public final ModelPart RightArm;
	public final ModelPart RightForearm;
	public final ModelPart RightHand;
	/**
	 * The left chain has the same three-link structure as the right one but not the same numbers:
	 * its plates, cards and fingers differ, so a change to one arm is not carried over to the
	 * other.
	 */
	public final ModelPart LeftArm;
	public final ModelPart LeftForearm;
	public final ModelPart LeftHand;
	/**
	 * The legs are children of the root, not of Body, so a pose applied to Body leaves them in
	 * place; for the same reason renderToBuffer has to draw each leg with its own call.
	 */
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Expects the root baked from createBodyLayer. Each getChild call searches only the direct
	 * children of the part it is called on, and ModelPart.getChild throws when the name is absent,
	 * so a part renamed or moved to another parent in the definition makes construction fail here
	 * rather than at draw time.
	 */
	public Modelcorpse_zero_mikael(ModelPart root) {
		// entityCutout is the render type factory handed to EntityModel; a cutout type draws each
		// pixel either opaque or not at all. Every zero-depth card below has two faces in the same
		// plane pointing opposite ways, so it shows from both sides whether or not back faces are
		// culled.
		super(RenderType::entityCutout);
		this.Body = root.getChild("Body");
		// The lookups follow the exact paths the definition built: Body, then Head under Body,
		// then Mask and Hair under Head. Asking the root for Head directly would throw, because
		// the root's only children are Body, RightLeg and LeftLeg.
		this.Head = this.Body.getChild("Head");
		this.Mask = this.Head.getChild("Mask");
		this.Hair = this.Head.getChild("Hair");
		this.RightArm = this.Body.getChild("RightArm");
		this.RightForearm = this.RightArm.getChild("RightForearm");
		// RightHand sits two levels below RightArm, so the lookup has to go through RightForearm,
		// matching the nesting in createBodyLayer.
		this.RightHand = this.RightForearm.getChild("RightHand");
		this.LeftArm = this.Body.getChild("LeftArm");
		this.LeftForearm = this.LeftArm.getChild("LeftForearm");
		this.LeftHand = this.LeftForearm.getChild("LeftHand");
		// The two legs are the root's remaining children, fetched from root rather than from Body.
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Builds the complete mesh description in one pass and returns it with its texture size. The
	 * root gets three children: Body, which carries the head and both arms, RightLeg and LeftLeg.
	 * Cubes are axis-aligned in their own part's space; every tilt comes from a PartPose, whose
	 * rotations are in radians and are applied after the offset in Z, Y, X order. Each call builds
	 * a fresh MeshDefinition, so two calls give two independent definitions.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		// The root part itself gets no cubes and no pose; it only groups the three top-level
		// parts, so its origin is the model's origin.
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Ten plates, each only 0.06 tall, are stacked through the torso and each is centred on x
		// = 0 (every minimum x is minus half the width, for example -3.7 with width 7.4). The
		// first spans y -0.53 to -0.47 in Body space, which is 8.47 to 8.53 after the y 9 offset.
		// The widest, 12.7 by 8.382, lies lowest at y 6.87, and the highest sits at y -15.43.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 35).addBox(-3.7F, -0.53F, -2.257F, 7.4F, 0.06F, 4.514F, new CubeDeformation(0.0F))
				.texOffs(31, 47).addBox(-2.0F, -13.53F, -1.22F, 4.0F, 0.06F, 2.44F, new CubeDeformation(0.0F))
				.texOffs(0, 28).addBox(-4.02F, -0.68F, -2.5528F, 8.04F, 0.06F, 5.1456F, new CubeDeformation(0.0F))
				.texOffs(28, 29).addBox(-3.85F, -3.19F, -2.464F, 7.7F, 0.06F, 4.928F, new CubeDeformation(0.0F))
				.texOffs(0, 41).addBox(-2.31F, -12.53F, -2.35F, 4.62F, 0.06F, 4.62F, new CubeDeformation(0.0F))
				.texOffs(16, 47).addBox(-1.66F, -15.43F, -1.72F, 3.32F, 0.06F, 3.32F, new CubeDeformation(0.0F))
				.texOffs(103, 37).addBox(-1.98F, -13.23F, -2.0202F, 3.96F, 0.06F, 3.9204F, new CubeDeformation(0.0F))
				.texOffs(120, 37).addBox(-1.87F, -14.2F, -1.9113F, 3.74F, 0.06F, 3.7026F, new CubeDeformation(0.0F))
				.texOffs(52, 0).addBox(-6.35F, 6.87F, -3.911F, 12.7F, 0.06F, 8.382F, new CubeDeformation(0.0F))
				.texOffs(55, 29).addBox(-3.83F, -1.03F, -2.4978F, 7.66F, 0.06F, 5.0556F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 9.0F, 0.0F));

		// The sash cards come in ten numbered columns, each with an upper -2 card at y -1 and a
		// lower -1 card at y 3 sharing one yaw, so both face the same way. Columns pair up as
		// mirror images: 10 and 2 swap the sign of x and of yaw (2.141 against -2.141, -2.6945
		// against 2.6945), 9 with 3, 8 with 4 and 7 with 5 do the same, and 6 and 1 lie on x = 0.
		// Editing one side without its partner breaks that symmetry.
		Body.addOrReplaceChild("Split blue coat and crimson sash 10-2_r1", CubeListBuilder.create().texOffs(40, 63).addBox(-2.8299F, -0.386F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.141F, -1.0F, 1.9749F, -0.3299F, -2.6945F, 0.0F));

		// Each lower card sits further out than the upper card of its column and tilts less: here
		// z grows from 1.9749 to 3.0139 while the pitch eases from -0.3299 to -0.1574, so the ring
		// is wider below y 3 than above it.
		Body.addOrReplaceChild("Split blue coat and crimson sash 10-1_r1", CubeListBuilder.create().texOffs(31, 61).addBox(-2.3302F, -0.5256F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.1417F, 3.0F, 3.0139F, -0.1574F, -2.6945F, 0.0F));

		// Columns 9 and 3 use cards 3 wide instead of 4. The yaw -2.0283 here is the negative of
		// column 3's 2.0283, and this upper pivot (3.4643, -1, 0.7729) mirrors column 3's
		// (-3.4643, -1, 0.7729).
		Body.addOrReplaceChild("Split blue coat and crimson sash 9-2_r1", CubeListBuilder.create().texOffs(90, 93).addBox(-2.0069F, -0.334F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4643F, -1.0F, 0.7729F, -0.3941F, -2.0283F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 9-1_r1", CubeListBuilder.create().texOffs(97, 89).addBox(-1.6191F, -0.5181F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0833F, 3.0F, 1.2501F, -0.1796F, -2.0283F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 8-2_r1", CubeListBuilder.create().texOffs(83, 90).addBox(-1.1997F, -0.3554F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4643F, -1.0F, -0.7129F, -0.3694F, -1.1133F, 0.0F));

		// A box at texture offset (u, v) spans twice its depth plus twice its width across and its
		// depth plus height down. For this 3 by 5 card of depth 0 at (76, 90) that is columns 76
		// to 82 and rows 90 to 95; with no depth, the top, bottom and side strips shrink to
		// nothing, the front face takes columns 76 to 79 and the back face 79 to 82.
		Body.addOrReplaceChild("Split blue coat and crimson sash 8-1_r1", CubeListBuilder.create().texOffs(76, 90).addBox(-1.2899F, -0.5269F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0833F, 3.0F, -0.9301F, -0.1531F, -1.1133F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 7-2_r1", CubeListBuilder.create().texOffs(0, 67).addBox(-1.8114F, -0.421F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.141F, -1.0F, -1.9149F, -0.2765F, -0.4471F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 7-1_r1", CubeListBuilder.create().texOffs(9, 64).addBox(-1.9149F, -0.5396F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.1417F, 3.0F, -2.6939F, -0.1028F, -0.4471F, 0.0F));

		// Column 6 is the centre column on the negative z side, the side the Mask sits on: x 0 and
		// yaw 0, so the card faces straight along z. Its lower card and column 1's lower card are
		// the only sash cards 5 wide, and it sits about 0.99 further out than the upper one (z
		// -3.3677 against -2.3741).
		Body.addOrReplaceChild("Split blue coat and crimson sash 6-2_r1", CubeListBuilder.create().texOffs(22, 61).addBox(-2.1983F, -0.4392F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.0F, -2.3741F, -0.2435F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 6-1_r1", CubeListBuilder.create().texOffs(98, 60).addBox(-2.9727F, -0.5427F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.0F, -3.3677F, -0.0865F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 5-2_r1", CubeListBuilder.create().texOffs(72, 58).addBox(-2.8731F, -0.421F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.141F, -1.0F, -1.9149F, -0.2765F, 0.4471F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 5-1_r1", CubeListBuilder.create().texOffs(63, 57).addBox(-2.3768F, -0.5396F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1417F, 3.0F, -2.6939F, -0.1028F, 0.4471F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 4-2_r1", CubeListBuilder.create().texOffs(90, 87).addBox(-2.107F, -0.3554F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4643F, -1.0F, -0.7129F, -0.3694F, 1.1133F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 4-1_r1", CubeListBuilder.create().texOffs(83, 84).addBox(-1.72F, -0.5269F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0833F, 3.0F, -0.9301F, -0.1531F, 1.1133F, 0.0F));

		// Column 3 repeats column 9's y, z, pitch and card size with x and yaw negated, although
		// the box x starts are not negated copies (-1.433 here, -2.0069 in column 9).
		Body.addOrReplaceChild("Split blue coat and crimson sash 3-2_r1", CubeListBuilder.create().texOffs(69, 85).addBox(-1.433F, -0.334F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4643F, -1.0F, 0.7729F, -0.3941F, 2.0283F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 3-1_r1", CubeListBuilder.create().texOffs(76, 84).addBox(-1.5052F, -0.5181F, 0.0F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0833F, 3.0F, 1.2501F, -0.1796F, 2.0283F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 2-2_r1", CubeListBuilder.create().texOffs(54, 57).addBox(-1.9238F, -0.386F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.141F, -1.0F, 1.9749F, -0.3299F, 2.6945F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 2-1_r1", CubeListBuilder.create().texOffs(45, 57).addBox(-2.0186F, -0.5256F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.1417F, 3.0F, 3.0139F, -0.1574F, 2.6945F, 0.0F));

		// Column 1 is the centre column on the positive z side, at yaw 3.1416, a half turn, so its
		// card faces the opposite way to column 6. It is not an exact copy of column 6: its upper
		// card is at z 2.4341 and its lower one at 3.6877, a step of about 1.25 instead of 0.99,
		// and the pitches differ too.
		Body.addOrReplaceChild("Split blue coat and crimson sash 1-2_r1", CubeListBuilder.create().texOffs(0, 61).addBox(-2.1983F, -0.4041F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.0F, 2.4341F, -0.3037F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Split blue coat and crimson sash 1-1_r1", CubeListBuilder.create().texOffs(124, 56).addBox(-2.9727F, -0.5287F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.0F, 3.6877F, -0.1472F, 3.1416F, 0.0F));

		// Eight 2 by 2 cards at one height, y -14.17 in Body space (-5.17 overall), form the
		// choker ring, all with a pitch near -0.104. The centre columns on the z axis sit at z
		// -1.7704 and 1.6504, whose midpoint is -0.06, so the ring is centred just off z = 0, at
		// the same z as the neck cowl rings.
		Body.addOrReplaceChild("Studded choker 8-1_r1", CubeListBuilder.create().texOffs(0, 103).addBox(-1.1821F, -0.5124F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2216F, -14.17F, 1.1494F, -0.1039F, -2.3612F, 0.0F));

		Body.addOrReplaceChild("Studded choker 7-1_r1", CubeListBuilder.create().texOffs(5, 102).addBox(-1.1849F, -0.5123F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7277F, -14.17F, -0.06F, -0.1044F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Studded choker 6-1_r1", CubeListBuilder.create().texOffs(11, 101).addBox(-1.18F, -0.5124F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2216F, -14.17F, -1.2694F, -0.1039F, -0.7804F, 0.0F));

		// Column 5 of the choker is the one at x 0 and yaw 0 on the negative z side; its box
		// starts at x -1.1773, so most of the 2-wide card lies on the negative side of its pivot.
		Body.addOrReplaceChild("Studded choker 5-1_r1", CubeListBuilder.create().texOffs(24, 99).addBox(-1.1773F, -0.5124F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -14.17F, -1.7704F, -0.1034F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Studded choker 4-1_r1", CubeListBuilder.create().texOffs(19, 99).addBox(-1.1821F, -0.5124F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2216F, -14.17F, -1.2694F, -0.1039F, 0.7804F, 0.0F));

		Body.addOrReplaceChild("Studded choker 3-1_r1", CubeListBuilder.create().texOffs(41, 96).addBox(-1.1849F, -0.5123F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7277F, -14.17F, -0.06F, -0.1044F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Studded choker 2-1_r1", CubeListBuilder.create().texOffs(29, 97).addBox(-1.18F, -0.5124F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2216F, -14.17F, 1.1494F, -0.1039F, 2.3612F, 0.0F));

		Body.addOrReplaceChild("Studded choker 1-1_r1", CubeListBuilder.create().texOffs(36, 96).addBox(-1.1773F, -0.5124F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -14.17F, 1.6504F, -0.1034F, 3.1416F, 0.0F));

		// The cowl has two rings of eight 2 by 2 cards: -2 cards at y -15.4 with pitch -0.0867 and
		// -1 cards at y -13.7 pitched between -0.35 and -0.38. The upper ring has radius 1.5336
		// around x 0, z -0.06: side cards at x plus or minus 1.5336, centre cards at z -1.5936 and
		// 1.4736, and diagonals such as this one at 1.0844, which is 1.5336 times 0.7071, the sine
		// of an eighth turn. The lower ring follows the same rule with radius 1.6815 (1.189 on the
		// diagonals).
		Body.addOrReplaceChild("Crimson neck cowl 8-2_r1", CubeListBuilder.create().texOffs(55, 95).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0844F, -15.4F, 1.0244F, -0.0867F, -2.3562F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 8-1_r1", CubeListBuilder.create().texOffs(50, 95).addBox(-1.0369F, -0.3562F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.189F, -13.7F, 1.129F, -0.371F, -2.3562F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 7-2_r1", CubeListBuilder.create().texOffs(0, 100).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5336F, -15.4F, -0.06F, -0.0867F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 7-1_r1", CubeListBuilder.create().texOffs(6, 99).addBox(-1.031F, -0.3587F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6815F, -13.7F, -0.06F, -0.3607F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 6-2_r1", CubeListBuilder.create().texOffs(24, 96).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0844F, -15.4F, -1.1444F, -0.0867F, -0.7854F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 6-1_r1", CubeListBuilder.create().texOffs(14, 98).addBox(-1.0369F, -0.3612F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.189F, -13.7F, -1.249F, -0.3504F, -0.7854F, 0.0F));

		// Column 5's upper card has yaw 0, so its local axes match Body's, which makes it the
		// simplest card to check against the ring rule: z = -0.06 - 1.5336 = -1.5936.
		Body.addOrReplaceChild("Crimson neck cowl 5-2_r1", CubeListBuilder.create().texOffs(19, 96).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -15.4F, -1.5936F, -0.0867F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 5-1_r1", CubeListBuilder.create().texOffs(31, 94).addBox(-1.051F, -0.3622F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.7F, -1.7415F, -0.3461F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 4-2_r1", CubeListBuilder.create().texOffs(45, 93).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0844F, -15.4F, -1.1444F, -0.0867F, 0.7854F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 4-1_r1", CubeListBuilder.create().texOffs(40, 93).addBox(-1.0651F, -0.3612F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.189F, -13.7F, -1.249F, -0.3504F, 0.7854F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 3-2_r1", CubeListBuilder.create().texOffs(26, 93).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5336F, -15.4F, -0.06F, -0.0867F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 3-1_r1", CubeListBuilder.create().texOffs(14, 95).addBox(-1.071F, -0.3587F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6815F, -13.7F, -0.06F, -0.3607F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 2-2_r1", CubeListBuilder.create().texOffs(21, 93).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0844F, -15.4F, 1.0244F, -0.0867F, 2.3562F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 2-1_r1", CubeListBuilder.create().texOffs(68, 94).addBox(-1.0651F, -0.3562F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.189F, -13.7F, 1.129F, -0.371F, 2.3562F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 1-2_r1", CubeListBuilder.create().texOffs(63, 94).addBox(-1.2385F, -0.1468F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -15.4F, 1.4736F, -0.0867F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Crimson neck cowl 1-1_r1", CubeListBuilder.create().texOffs(58, 92).addBox(-1.051F, -0.3551F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.7F, 1.6215F, -0.3753F, 3.1416F, 0.0F));

		// The belt is two rings of eight cards: -2 cards 3 tall at y -3.16 and -1 cards 1 tall at
		// y -1.05. Each ring is an ellipse rather than a circle: the upper one reaches x 3.5569 at
		// the sides but only z 2.2764 at the centre columns, and a diagonal column like this one
		// sits at x 2.5151 and z 1.6097, each 0.7071 of its radius. The lower ring is slightly
		// larger, 3.7325 by 2.3888, with diagonals at 2.6393 by 1.6891.
		Body.addOrReplaceChild("Double row rivet belt 8-2_r1", CubeListBuilder.create().texOffs(105, 78).addBox(-1.6981F, -0.4429F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5151F, -3.16F, 1.6097F, -0.0633F, -2.5723F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 8-1_r1", CubeListBuilder.create().texOffs(98, 78).addBox(-1.6262F, -0.3F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6393F, -1.05F, 1.6891F, -0.0069F, -2.5723F, 0.0F));

		// Side columns 7 and 3 turn a quarter turn (-1.5708 here, 1.5708 for column 3) and sit at
		// z 0, so their cards face along x at the ellipse's widest points.
		Body.addOrReplaceChild("Double row rivet belt 7-2_r1", CubeListBuilder.create().texOffs(126, 76).addBox(-1.9455F, -0.4414F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.5569F, -3.16F, 0.0F, -0.083F, -1.5708F, 0.0F));

		// The lower belt row mixes pitch signs around the ring: 0.0462 on this side card against
		// -0.083 on the upper card above it, 0.0772 on column 6 and -0.0069 on column 8.
		Body.addOrReplaceChild("Double row rivet belt 7-1_r1", CubeListBuilder.create().texOffs(112, 77).addBox(-1.9304F, -0.2998F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.7325F, -1.05F, 0.0F, 0.0462F, -1.5708F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 6-2_r1", CubeListBuilder.create().texOffs(119, 75).addBox(-1.5753F, -0.4429F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5151F, -3.16F, -1.6097F, -0.0633F, -0.5693F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 6-1_r1", CubeListBuilder.create().texOffs(112, 75).addBox(-1.6371F, -0.2994F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6393F, -1.05F, -1.6891F, 0.0772F, -0.5693F, 0.0F));

		// The centre columns 5 and 1 use cards 4 wide, one more than the side and diagonal
		// columns. This pair is at z -2.2764 and -2.3888, the negatives of column 1's 2.2764 and
		// 2.3888, but the lower pitches differ: 0.0794 here against -0.0204 on column 1.
		Body.addOrReplaceChild("Double row rivet belt 5-2_r1", CubeListBuilder.create().texOffs(13, 60).addBox(-2.389F, -0.4435F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.16F, -2.2764F, -0.0532F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 5-1_r1", CubeListBuilder.create().texOffs(27, 59).addBox(-2.389F, -0.2994F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.05F, -2.3888F, 0.0794F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 4-2_r1", CubeListBuilder.create().texOffs(126, 72).addBox(-1.6981F, -0.4429F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5151F, -3.16F, -1.6097F, -0.0633F, 0.5693F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 4-1_r1", CubeListBuilder.create().texOffs(98, 76).addBox(-1.6371F, -0.2994F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6393F, -1.05F, -1.6891F, 0.0772F, 0.5693F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 3-2_r1", CubeListBuilder.create().texOffs(105, 74).addBox(-1.9455F, -0.4414F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.5569F, -3.16F, 0.0F, -0.083F, 1.5708F, 0.0F));

		// Column 3 of the lower row mirrors column 7 in x and yaw (-3.7325 against 3.7325, 1.5708
		// against -1.5708), but its box starts at x -1.9455 where column 7's starts at -1.9304.
		Body.addOrReplaceChild("Double row rivet belt 3-1_r1", CubeListBuilder.create().texOffs(112, 73).addBox(-1.9455F, -0.2998F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7325F, -1.05F, 0.0F, 0.0462F, 1.5708F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 2-2_r1", CubeListBuilder.create().texOffs(119, 71).addBox(-1.5753F, -0.4429F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5151F, -3.16F, 1.6097F, -0.0633F, 2.5723F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 2-1_r1", CubeListBuilder.create().texOffs(112, 71).addBox(-1.6371F, -0.3F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6393F, -1.05F, 1.6891F, -0.0069F, 2.5723F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 1-2_r1", CubeListBuilder.create().texOffs(36, 57).addBox(-2.389F, -0.4435F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.16F, 2.2764F, -0.0532F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Double row rivet belt 1-1_r1", CubeListBuilder.create().texOffs(27, 57).addBox(-2.389F, -0.3F, 0.0F, 4.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.05F, 2.3888F, -0.0204F, 3.1416F, 0.0F));

		// Each of the ten harness straps is a column of five cards, -1 to -5, at y -3.8, -8.8,
		// -11.9, -13.1 and -13.5 with heights 4, 6, 4, 2 and 2. Pitch runs from near 0 at y -3.8
		// to -1.2324 (about -71 degrees) on this top card. Strap 10's depth traces the curve: z
		// 1.7084, 2.218, 2.5731, then back in to 1.7731 and 0.9387, furthest out at y -11.9.
		Body.addOrReplaceChild("Stitched chest and crossed harness 10-5_r1", CubeListBuilder.create().texOffs(46, 81).addBox(-2.3881F, -0.3975F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.118F, -13.5F, 0.9387F, -1.2324F, -2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 10-4_r1", CubeListBuilder.create().texOffs(76, 81).addBox(-1.9369F, -0.198F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0404F, -13.1F, 1.7731F, -0.7255F, -2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 10-3_r1", CubeListBuilder.create().texOffs(62, 81).addBox(-1.5243F, -0.4321F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8622F, -11.9F, 2.5731F, 0.1511F, -2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 10-2_r1", CubeListBuilder.create().texOffs(69, 78).addBox(-1.7127F, -0.4787F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4988F, -8.8F, 2.218F, 0.13F, -2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 10-1_r1", CubeListBuilder.create().texOffs(55, 79).addBox(-1.9396F, -0.3499F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0348F, -3.8F, 1.7084F, -0.0119F, -2.7244F, 0.0F));

		// Strap 9's top card is only 2 wide and tilts by -1.3076, which it shares with its mirror
		// in strap 3 as the steepest harness pitch; strap 3 repeats its y, z and pitch with x and
		// yaw negated (2.0602 against -2.0602).
		Body.addOrReplaceChild("Stitched chest and crossed harness 9-5_r1", CubeListBuilder.create().texOffs(131, 90).addBox(-1.5288F, -0.2313F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.809F, -13.5F, 0.3585F, -1.3076F, -2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 9-4_r1", CubeListBuilder.create().texOffs(62, 78).addBox(-2.1904F, -0.0972F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3015F, -13.1F, 0.7144F, -0.8438F, -2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 9-3_r1", CubeListBuilder.create().texOffs(84, 79).addBox(-1.895F, -0.4215F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.6311F, -11.9F, 1.0879F, 0.1903F, -2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 9-2_r1", CubeListBuilder.create().texOffs(131, 26).addBox(-1.0271F, -0.4691F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0432F, -8.8F, 0.9214F, 0.1565F, -2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 9-1_r1", CubeListBuilder.create().texOffs(53, 90).addBox(-1.1956F, -0.3498F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2924F, -3.8F, 0.6526F, -0.016F, -2.0602F, 0.0F));

		// Strap 8's upper pivots share strap 9's x values, 1.809 and 3.3015 at the top two
		// heights, with z negated and a yaw of -1.0814 instead of -2.0602.
		Body.addOrReplaceChild("Stitched chest and crossed harness 8-5_r1", CubeListBuilder.create().texOffs(131, 87).addBox(-0.7001F, -0.2585F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.809F, -13.5F, -0.3585F, -1.2977F, -1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 8-4_r1", CubeListBuilder.create().texOffs(84, 76).addBox(-1.4054F, -0.1352F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3015F, -13.1F, -0.5944F, -0.8041F, -1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 8-3_r1", CubeListBuilder.create().texOffs(77, 76).addBox(-1.895F, -0.4258F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.6311F, -11.9F, -0.7479F, 0.1756F, -1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 8-2_r1", CubeListBuilder.create().texOffs(91, 73).addBox(-2.0271F, -0.4772F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0432F, -8.8F, -0.6814F, 0.1344F, -1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 8-1_r1", CubeListBuilder.create().texOffs(81, 58).addBox(-1.1674F, -0.3498F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2924F, -3.8F, -0.6526F, -0.016F, -1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 7-5_r1", CubeListBuilder.create().texOffs(84, 73).addBox(-1.3831F, -0.449F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.118F, -13.5F, -0.9387F, -1.1993F, -0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 7-4_r1", CubeListBuilder.create().texOffs(127, 69).addBox(-2.0186F, -0.2609F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0404F, -13.1F, -1.6531F, -0.6236F, -0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 7-3_r1", CubeListBuilder.create().texOffs(105, 69).addBox(-1.5349F, -0.4384F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.8622F, -11.9F, -2.2331F, 0.1221F, -0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 7-2_r1", CubeListBuilder.create().texOffs(98, 69).addBox(-1.7127F, -0.4906F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4988F, -8.8F, -1.978F, 0.0867F, -0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 7-1_r1", CubeListBuilder.create().texOffs(21, 83).addBox(-1.904F, -0.3499F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0348F, -3.8F, -1.7084F, -0.0119F, -0.4172F, 0.0F));

		// Strap 6 is the centre column on the negative z side (x 0, yaw 0); it reaches furthest
		// out at y -11.9 (z -2.8003) and pulls in to -1.1603 at the top. Its -3 and -4 cards are 4
		// wide, as are strap 1's, and the -4 cards of straps 7 and 5 are 4 wide as well.
		Body.addOrReplaceChild("Stitched chest and crossed harness 6-5_r1", CubeListBuilder.create().texOffs(32, 82).addBox(-1.8071F, -0.5088F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.5F, -1.1603F, -1.1514F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 6-4_r1", CubeListBuilder.create().texOffs(127, 66).addBox(-2.3528F, -0.2943F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.1F, -2.0575F, -0.5543F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 6-3_r1", CubeListBuilder.create().texOffs(118, 66).addBox(-2.3528F, -0.4414F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -11.9F, -2.8003F, 0.1051F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 6-2_r1", CubeListBuilder.create().texOffs(39, 77).addBox(-1.5537F, -0.4935F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.8F, -2.4732F, 0.0722F, 0.0F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 6-1_r1", CubeListBuilder.create().texOffs(32, 77).addBox(-1.7916F, -0.3499F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.8F, -2.1117F, -0.0105F, 0.0F, 0.0F));

		// Strap 5 mirrors strap 7: the same y, z, pitch and sizes with x and yaw negated (-1.118
		// against 1.118, 0.4172 against -0.4172).
		Body.addOrReplaceChild("Stitched chest and crossed harness 5-5_r1", CubeListBuilder.create().texOffs(55, 76).addBox(-2.3881F, -0.449F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.118F, -13.5F, -0.9387F, -1.1993F, 0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 5-4_r1", CubeListBuilder.create().texOffs(87, 48).addBox(-2.9369F, -0.2609F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0404F, -13.1F, -1.6531F, -0.6236F, 0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 5-3_r1", CubeListBuilder.create().texOffs(62, 73).addBox(-1.4838F, -0.4384F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8622F, -11.9F, -2.2331F, 0.1221F, 0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 5-2_r1", CubeListBuilder.create().texOffs(48, 74).addBox(-1.6247F, -0.4906F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4988F, -8.8F, -1.978F, 0.0867F, 0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 5-1_r1", CubeListBuilder.create().texOffs(55, 71).addBox(-1.9396F, -0.3499F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0348F, -3.8F, -1.7084F, -0.0119F, 0.4172F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 4-5_r1", CubeListBuilder.create().texOffs(131, 62).addBox(-1.5288F, -0.2585F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.809F, -13.5F, -0.3585F, -1.2977F, 1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 4-4_r1", CubeListBuilder.create().texOffs(48, 71).addBox(-2.1936F, -0.1352F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3015F, -13.1F, -0.5944F, -0.8041F, 1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 4-3_r1", CubeListBuilder.create().texOffs(77, 71).addBox(-1.8094F, -0.4258F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6311F, -11.9F, -0.7479F, 0.1756F, 1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 4-2_r1", CubeListBuilder.create().texOffs(70, 71).addBox(-1.8681F, -0.4772F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0432F, -8.8F, -0.6814F, 0.1344F, 1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 4-1_r1", CubeListBuilder.create().texOffs(20, 41).addBox(-1.1956F, -0.3498F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2924F, -3.8F, -0.6526F, -0.016F, 1.0814F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 3-5_r1", CubeListBuilder.create().texOffs(131, 33).addBox(-0.806F, -0.2313F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.809F, -13.5F, 0.3585F, -1.3076F, 2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 3-4_r1", CubeListBuilder.create().texOffs(84, 70).addBox(-1.5996F, -0.0972F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3015F, -13.1F, 0.7144F, -0.8438F, 2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 3-3_r1", CubeListBuilder.create().texOffs(91, 68).addBox(-1.895F, -0.4215F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6311F, -11.9F, 1.0879F, 0.1903F, 2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 3-2_r1", CubeListBuilder.create().texOffs(131, 19).addBox(-1.0271F, -0.4691F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0432F, -8.8F, 0.9214F, 0.1565F, 2.0602F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 3-1_r1", CubeListBuilder.create().texOffs(64, 86).addBox(-1.1674F, -0.3498F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2924F, -3.8F, 0.6526F, -0.016F, 2.0602F, 0.0F));

		// Strap 2 is strap 10 reflected in x: this top card at (-1.118, -13.5, 0.9387) with yaw
		// 2.7244 answers strap 10's (1.118, -13.5, 0.9387) with yaw -2.7244.
		Body.addOrReplaceChild("Stitched chest and crossed harness 2-5_r1", CubeListBuilder.create().texOffs(98, 66).addBox(-1.4317F, -0.3975F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.118F, -13.5F, 0.9387F, -1.2324F, 2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 2-4_r1", CubeListBuilder.create().texOffs(91, 65).addBox(-1.1078F, -0.198F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0404F, -13.1F, 1.7731F, -0.7255F, 2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 2-3_r1", CubeListBuilder.create().texOffs(84, 65).addBox(-1.5349F, -0.4321F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.8622F, -11.9F, 2.5731F, 0.1511F, 2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 2-2_r1", CubeListBuilder.create().texOffs(77, 64).addBox(-1.7127F, -0.4787F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4988F, -8.8F, 2.218F, 0.13F, 2.7244F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 2-1_r1", CubeListBuilder.create().texOffs(63, 68).addBox(-1.904F, -0.3499F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0348F, -3.8F, 1.7084F, -0.0119F, 2.7244F, 0.0F));

		// Strap 1 is the centre column on the positive z side at a half turn. Its depths from the
		// bottom up are 2.1117, 2.7132, 3.1403, 2.1775 and 1.1603 against strap 6's -2.1117,
		// -2.4732, -2.8003, -2.0575 and -1.1603, so the harness reaches further out on this side
		// at the middle heights.
		Body.addOrReplaceChild("Stitched chest and crossed harness 1-5_r1", CubeListBuilder.create().texOffs(96, 43).addBox(-1.8071F, -0.4535F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.5F, 1.1603F, -1.1961F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 1-4_r1", CubeListBuilder.create().texOffs(82, 33).addBox(-2.3528F, -0.2307F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.1F, 2.1775F, -0.6762F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 1-3_r1", CubeListBuilder.create().texOffs(109, 64).addBox(-2.3528F, -0.4354F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -11.9F, 3.1403F, 0.1369F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 1-2_r1", CubeListBuilder.create().texOffs(70, 64).addBox(-1.5537F, -0.482F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.8F, 2.7132F, 0.1197F, 3.1416F, 0.0F));

		Body.addOrReplaceChild("Stitched chest and crossed harness 1-1_r1", CubeListBuilder.create().texOffs(63, 63).addBox(-1.7916F, -0.3499F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -3.8F, 2.1117F, -0.0105F, 3.1416F, 0.0F));

		// Head pivots at y -13.65 and z -0.05 in Body space, which puts it at y -4.65 overall. Its
		// pitch -0.0175, yaw 0.0524 and roll -0.0524 (about -1, 3 and -3 degrees) tilt every child
		// with it. Its two thin plates are 7.08 apart, at y -0.51 and -7.59.
		PartDefinition Head = Body.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(73, 54).addBox(-1.47F, -0.51F, -1.3665F, 2.94F, 0.06F, 2.793F, new CubeDeformation(0.0F))
				.texOffs(0, 52).addBox(-1.64F, -7.59F, -1.368F, 3.28F, 0.06F, 3.116F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -13.65F, -0.05F, -0.0175F, 0.0524F, -0.0524F));

		// A CubeDeformation of -2 pulls each face 2 units inward, so the written 5.7 by 6.07 by
		// 4.08 box becomes a card 1.7 by 2.07 by 0.08 running from (-0.85, -1.035, 0) around its
		// pivot, rolled by -0.1222 (about -7 degrees). The texture region still follows the
		// written sizes: from (25, 35) it reaches column 44.56 and row 45.15.
		Head.addOrReplaceChild("Black crown tuft_r1", CubeListBuilder.create().texOffs(25, 35).addBox(-2.85F, -3.035F, -2.0F, 5.7F, 6.07F, 4.08F, new CubeDeformation(-2.0F)), PartPose.offsetAndRotation(0.15F, -8.01F, 0.15F, 0.0F, 0.0F, -0.1222F));

		// The hood is eight columns of four cards at y -7.56, -6.9, -4.85 and -1.67 in Head space.
		// Pitch runs from about -0.79 on the top card through near 0 to about +0.48 on the bottom
		// one. Column 7 on the positive x side shows the bulge: x 1.5152, 2.1804, 2.3559, then
		// 1.9956, widest at y -4.85.
		Head.addOrReplaceChild("Burgundy hood beneath mask 8-4_r1", CubeListBuilder.create().texOffs(65, 120).addBox(-1.0667F, -0.5299F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0714F, -7.56F, 1.2078F, -0.7927F, -2.3818F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 8-3_r1", CubeListBuilder.create().texOffs(14, 88).addBox(-2.0402F, -0.4732F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5417F, -6.9F, 1.6847F, -0.0586F, -2.3818F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 8-2_r1", CubeListBuilder.create().texOffs(28, 85).addBox(-1.9832F, -0.3945F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6659F, -4.85F, 1.7326F, 0.1391F, -2.3818F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 8-1_r1", CubeListBuilder.create().texOffs(60, 118).addBox(-1.1288F, -0.3305F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4111F, -1.67F, 1.3605F, 0.4761F, -2.3818F, 0.0F));

		// Column 7 faces along x at a quarter turn; its pivots keep z between 0.02 and 0.22 while
		// x grows and shrinks, so this column traces the hood's outline on that side.
		Head.addOrReplaceChild("Burgundy hood beneath mask 7-4_r1", CubeListBuilder.create().texOffs(76, 121).addBox(-1.047F, -0.5315F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5152F, -7.56F, 0.19F, -0.7893F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 7-3_r1", CubeListBuilder.create().texOffs(71, 119).addBox(-1.077F, -0.4712F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.1804F, -6.9F, 0.22F, -0.0854F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 7-2_r1", CubeListBuilder.create().texOffs(81, 120).addBox(-1.0079F, -0.3998F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3559F, -4.85F, 0.15F, 0.1128F, -1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 7-1_r1", CubeListBuilder.create().texOffs(76, 118).addBox(-1.1497F, -0.325F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9956F, -1.67F, 0.02F, 0.4918F, -1.5708F, 0.0F));

		// Columns 6, 5 and 4 use a 2 by 1 top card, while columns 8, 7, 3, 2 and 1 use 2 by 2.
		// This box starts at y -0.0451, so nearly all of the card lies below its pivot before
		// rotation.
		Head.addOrReplaceChild("Burgundy hood beneath mask 6-4_r1", CubeListBuilder.create().texOffs(71, 117).addBox(-1.0002F, -0.0451F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0714F, -7.56F, -0.8278F, -0.7591F, -0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 6-3_r1", CubeListBuilder.create().texOffs(39, 84).addBox(-2.0227F, -0.469F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5417F, -6.9F, -1.2447F, -0.1077F, -0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 6-2_r1", CubeListBuilder.create().texOffs(125, 99).addBox(-1.9832F, -0.4048F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6659F, -4.85F, -1.4326F, 0.0806F, -0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 6-1_r1", CubeListBuilder.create().texOffs(66, 117).addBox(-1.1288F, -0.3272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4111F, -1.67F, -1.3205F, 0.4857F, -0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 5-4_r1", CubeListBuilder.create().texOffs(66, 115).addBox(-1.0319F, -0.0534F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.56F, -1.2494F, -0.7394F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 5-3_r1", CubeListBuilder.create().texOffs(118, 99).addBox(-1.9592F, -0.4682F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.9F, -1.8513F, -0.115F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 5-2_r1", CubeListBuilder.create().texOffs(125, 94).addBox(-1.9592F, -0.4065F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.85F, -2.0881F, 0.0667F, 0.0F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 5-1_r1", CubeListBuilder.create().texOffs(61, 115).addBox(-1.1084F, -0.3301F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.67F, -1.8758F, 0.4774F, 0.0F, 0.0F));

		// Column 4's top card starts its box at x -1.1081 while column 6, its mirror, starts at
		// -1.0002; these starts are not negated copies, so the two cards sit differently along
		// their width.
		Head.addOrReplaceChild("Burgundy hood beneath mask 4-4_r1", CubeListBuilder.create().texOffs(45, 134).addBox(-1.1081F, -0.0451F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0714F, -7.56F, -0.8278F, -0.7591F, 0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 4-3_r1", CubeListBuilder.create().texOffs(111, 97).addBox(-1.9438F, -0.469F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5417F, -6.9F, -1.2447F, -0.1077F, 0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 4-2_r1", CubeListBuilder.create().texOffs(118, 94).addBox(-1.9832F, -0.4048F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6659F, -4.85F, -1.4326F, 0.0806F, 0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 4-1_r1", CubeListBuilder.create().texOffs(86, 118).addBox(-1.1288F, -0.3272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4111F, -1.67F, -1.3205F, 0.4857F, 0.7598F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 3-4_r1", CubeListBuilder.create().texOffs(81, 117).addBox(-1.107F, -0.5315F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5152F, -7.56F, 0.19F, -0.7893F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 3-3_r1", CubeListBuilder.create().texOffs(76, 114).addBox(-0.9379F, -0.4712F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1804F, -6.9F, 0.22F, -0.0854F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 3-2_r1", CubeListBuilder.create().texOffs(71, 112).addBox(-1.0079F, -0.3998F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3559F, -4.85F, 0.15F, 0.1128F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 3-1_r1", CubeListBuilder.create().texOffs(66, 112).addBox(-1.1497F, -0.325F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9956F, -1.67F, 0.02F, 0.4918F, 1.5708F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 2-4_r1", CubeListBuilder.create().texOffs(61, 112).addBox(-1.0416F, -0.5299F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0714F, -7.56F, 1.2078F, -0.7927F, 2.3818F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 2-3_r1", CubeListBuilder.create().texOffs(97, 95).addBox(-1.9263F, -0.4732F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5417F, -6.9F, 1.6847F, -0.0586F, 2.3818F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 2-2_r1", CubeListBuilder.create().texOffs(104, 94).addBox(-1.9832F, -0.3945F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6659F, -4.85F, 1.7326F, 0.1391F, 2.3818F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 2-1_r1", CubeListBuilder.create().texOffs(55, 131).addBox(-1.1288F, -0.3305F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4111F, -1.67F, 1.3605F, 0.4761F, 2.3818F, 0.0F));

		// Column 1 at a half turn has pivots at z 1.6294, 2.2913, 2.3881 and 1.9158, each further
		// out than column 5's -1.2494, -1.8513, -2.0881 and -1.8758, so the hood reaches further
		// on the positive z side of the head pivot.
		Head.addOrReplaceChild("Burgundy hood beneath mask 1-4_r1", CubeListBuilder.create().texOffs(55, 128).addBox(-1.0319F, -0.5326F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.56F, 1.6294F, -0.7869F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 1-3_r1", CubeListBuilder.create().texOffs(111, 93).addBox(-1.9592F, -0.4739F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.9F, 2.2913F, -0.0472F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 1-2_r1", CubeListBuilder.create().texOffs(104, 89).addBox(-1.9592F, -0.3926F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.85F, 2.3881F, 0.1474F, 3.1416F, 0.0F));

		Head.addOrReplaceChild("Burgundy hood beneath mask 1-1_r1", CubeListBuilder.create().texOffs(55, 125).addBox(-1.1084F, -0.3346F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.67F, 1.9158F, 0.4641F, 3.1416F, 0.0F));

		// A CubeDeformation of -5 pulls each face of the first box 5 units inward, so 15.4 by 16.9
		// by 10.07 becomes 5.4 by 6.9 by 0.07, spanning x -2.7 to 2.7, y -4.4 to 2.5 and z -0.52
		// to -0.45. That matches the second box exactly in x and y; the second box lies behind it
		// at z 0.67 to 0.72. The texture region follows the written sizes: from (0, 0) it reaches
		// column 50.94 and row 26.97.
		PartDefinition Mask = Head.addOrReplaceChild("Mask", CubeListBuilder.create().texOffs(0, 0).addBox(-7.7F, -9.4F, -5.52F, 15.4F, 16.9F, 10.07F, new CubeDeformation(-5.0F))
				.texOffs(86, 57).addBox(-2.7F, -4.4F, 0.67F, 5.4F, 6.9F, 0.05F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -3.35F, -2.35F));

		// Twenty-six thin edge pieces ring the mask. Each is centred on its pivot in x (-0.3859 is
		// half of 0.7718) and turned only about z. With the pivot at z -0.52 and the box from z
		// 0.04 to 1.23, every piece spans z -0.48 to 0.71, filling the gap between the front
		// plate, which ends at -0.45, and the back plate, which starts at 0.67. Piece 26 sits at y
		// -4.3203, just inside the plates' top edge at -4.4.
		Mask.addOrReplaceChild("Turned porcelain edge 26_r1", CubeListBuilder.create().texOffs(65, 132).addBox(-0.3859F, -0.045F, 0.04F, 0.7718F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3463F, -4.3203F, -0.52F, 0.0F, 0.0F, 0.1425F));

		// The step from piece 26 to this piece is (0.6676, 0.1959), a direction of about 0.285
		// radians, between their rolls of 0.1425 and 0.4271, so each piece's roll follows the
		// direction of the outline at its place. Moving a pivot without adjusting its roll would
		// leave a piece crossing the outline.
		Mask.addOrReplaceChild("Turned porcelain edge 25_r1", CubeListBuilder.create().texOffs(65, 129).addBox(-0.3889F, -0.045F, 0.04F, 0.7778F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0139F, -4.1244F, -0.52F, 0.0F, 0.0F, 0.4271F));

		Mask.addOrReplaceChild("Turned porcelain edge 24_r1", CubeListBuilder.create().texOffs(60, 133).addBox(-0.3961F, -0.045F, 0.04F, 0.7922F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6087F, -3.7441F, -0.52F, 0.0F, 0.0F, 0.708F));

		Mask.addOrReplaceChild("Turned porcelain edge 23_r1", CubeListBuilder.create().texOffs(47, 90).addBox(-0.4082F, -0.045F, 0.04F, 0.8165F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0904F, -3.2013F, -0.52F, 0.0F, 0.0F, 0.9773F));

		Mask.addOrReplaceChild("Turned porcelain edge 22_r1", CubeListBuilder.create().texOffs(34, 91).addBox(-0.4239F, -0.045F, 0.04F, 0.8478F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4299F, -2.5278F, -0.52F, 0.0F, 0.0F, 1.2254F));

		Mask.addOrReplaceChild("Turned porcelain edge 21_r1", CubeListBuilder.create().texOffs(41, 90).addBox(-0.4393F, -0.045F, 0.04F, 0.8787F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.611F, -1.7625F, -0.52F, 0.0F, 0.0F, 1.4471F));

		// At the outline's widest point the pieces stand almost upright: piece 20 sits at x
		// 2.6307, just inside the plate edge at 2.7, and its roll of 1.6437 is slightly more than
		// a quarter turn (1.5708).
		Mask.addOrReplaceChild("Turned porcelain edge 20_r1", CubeListBuilder.create().texOffs(70, 91).addBox(-0.4493F, -0.045F, 0.04F, 0.8987F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6307F, -0.95F, -0.52F, 0.0F, 0.0F, 1.6437F));

		Mask.addOrReplaceChild("Turned porcelain edge 19_r1", CubeListBuilder.create().texOffs(64, 91).addBox(-0.4493F, -0.045F, 0.04F, 0.8987F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4974F, -0.1375F, -0.52F, 0.0F, 0.0F, 1.8229F));

		Mask.addOrReplaceChild("Turned porcelain edge 18_r1", CubeListBuilder.create().texOffs(28, 90).addBox(-0.4368F, -0.045F, 0.04F, 0.8736F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2288F, 0.6278F, -0.52F, 0.0F, 0.0F, 1.9966F));

		Mask.addOrReplaceChild("Turned porcelain edge 17_r1", CubeListBuilder.create().texOffs(35, 88).addBox(-0.4123F, -0.045F, 0.04F, 0.8247F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8478F, 1.3013F, -0.52F, 0.0F, 0.0F, 2.1803F));

		Mask.addOrReplaceChild("Turned porcelain edge 16_r1", CubeListBuilder.create().texOffs(60, 130).addBox(-0.3802F, -0.045F, 0.04F, 0.7603F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3801F, 1.8441F, -0.52F, 0.0F, 0.0F, 2.3932F));

		Mask.addOrReplaceChild("Turned porcelain edge 15_r1", CubeListBuilder.create().texOffs(70, 126).addBox(-0.3484F, -0.045F, 0.04F, 0.6968F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8518F, 2.2244F, -0.52F, 0.0F, 0.0F, 2.6547F));

		// Pieces 14 and 13 close the outline at the bottom: x 0.2878 and -0.2878 at y 2.4203, just
		// inside the plate bottom at 2.5, with rolls of 2.9707 and -2.9707. Every piece n has a
		// partner 27 - n with x and roll negated, so 14 pairs with 13 and 26 with 1.
		Mask.addOrReplaceChild("Turned porcelain edge 14_r1", CubeListBuilder.create().texOffs(60, 127).addBox(-0.3281F, -0.045F, 0.04F, 0.6562F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2878F, 2.4203F, -0.52F, 0.0F, 0.0F, 2.9707F));

		Mask.addOrReplaceChild("Turned porcelain edge 13_r1", CubeListBuilder.create().texOffs(65, 126).addBox(-0.3281F, -0.045F, 0.04F, 0.6562F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2878F, 2.4203F, -0.52F, 0.0F, 0.0F, -2.9707F));

		Mask.addOrReplaceChild("Turned porcelain edge 12_r1", CubeListBuilder.create().texOffs(75, 124).addBox(-0.3484F, -0.045F, 0.04F, 0.6968F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8518F, 2.2244F, -0.52F, 0.0F, 0.0F, -2.6547F));

		Mask.addOrReplaceChild("Turned porcelain edge 11_r1", CubeListBuilder.create().texOffs(70, 123).addBox(-0.3802F, -0.045F, 0.04F, 0.7603F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3801F, 1.8441F, -0.52F, 0.0F, 0.0F, -2.3932F));

		Mask.addOrReplaceChild("Turned porcelain edge 10_r1", CubeListBuilder.create().texOffs(58, 89).addBox(-0.4123F, -0.045F, 0.04F, 0.8247F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8478F, 1.3013F, -0.52F, 0.0F, 0.0F, -2.1803F));

		Mask.addOrReplaceChild("Turned porcelain edge 9_r1", CubeListBuilder.create().texOffs(52, 87).addBox(-0.4368F, -0.045F, 0.04F, 0.8736F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2288F, 0.6278F, -0.52F, 0.0F, 0.0F, -1.9966F));

		Mask.addOrReplaceChild("Turned porcelain edge 8_r1", CubeListBuilder.create().texOffs(46, 87).addBox(-0.4493F, -0.045F, 0.04F, 0.8987F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4974F, -0.1375F, -0.52F, 0.0F, 0.0F, -1.8229F));

		Mask.addOrReplaceChild("Turned porcelain edge 7_r1", CubeListBuilder.create().texOffs(58, 86).addBox(-0.4493F, -0.045F, 0.04F, 0.8987F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6307F, -0.95F, -0.52F, 0.0F, 0.0F, -1.6437F));

		Mask.addOrReplaceChild("Turned porcelain edge 6_r1", CubeListBuilder.create().texOffs(52, 84).addBox(-0.4393F, -0.045F, 0.04F, 0.8787F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.611F, -1.7625F, -0.52F, 0.0F, 0.0F, -1.4471F));

		Mask.addOrReplaceChild("Turned porcelain edge 5_r1", CubeListBuilder.create().texOffs(46, 84).addBox(-0.4239F, -0.045F, 0.04F, 0.8478F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4299F, -2.5278F, -0.52F, 0.0F, 0.0F, -1.2254F));

		Mask.addOrReplaceChild("Turned porcelain edge 4_r1", CubeListBuilder.create().texOffs(0, 97).addBox(-0.4082F, -0.045F, 0.04F, 0.8165F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0904F, -3.2013F, -0.52F, 0.0F, 0.0F, -0.9773F));

		Mask.addOrReplaceChild("Turned porcelain edge 3_r1", CubeListBuilder.create().texOffs(60, 124).addBox(-0.3961F, -0.045F, 0.04F, 0.7922F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6087F, -3.7441F, -0.52F, 0.0F, 0.0F, -0.708F));

		Mask.addOrReplaceChild("Turned porcelain edge 2_r1", CubeListBuilder.create().texOffs(65, 123).addBox(-0.3889F, -0.045F, 0.04F, 0.7778F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0139F, -4.1244F, -0.52F, 0.0F, 0.0F, -0.4271F));

		// Piece 1 mirrors piece 26 at the top: x -0.3463 and roll -0.1425. The two pivots are
		// 0.6926 apart and each piece reaches 0.3859 to either side, so before their small rolls
		// they overlap by about 0.08 across x 0.
		Mask.addOrReplaceChild("Turned porcelain edge 1_r1", CubeListBuilder.create().texOffs(60, 121).addBox(-0.3859F, -0.045F, 0.04F, 0.7718F, 0.09F, 1.19F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3463F, -4.3203F, -0.52F, 0.0F, 0.0F, -0.1425F));

		// Hair is Head's second child, pivoting at y -6.35 and z 1.05, on the opposite side of the
		// head pivot from the Mask at z -2.35. Its two plates lie at y 4.6 and -1.48; like Mask it
		// has no rotation of its own and only follows Head's tilt.
		PartDefinition Hair = Head.addOrReplaceChild("Hair", CubeListBuilder.create().texOffs(112, 56).addBox(-1.5F, 4.6F, -1.1F, 3.0F, 0.06F, 2.4F, new CubeDeformation(0.0F))
				.texOffs(120, 62).addBox(-1.31F, -1.48F, -0.968F, 2.62F, 0.06F, 2.096F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -6.35F, 1.05F));

		// A deformation of -2.6 on each face turns 13.85 by 12.65 by 5.28 into a card 8.65 by 7.45
		// by 0.08, from x -4.325 to 4.325, y -3.725 to 3.725 and z 0 to 0.08, centred on its pivot
		// at (2.94, 1.33). The three locks cards differ only in size, pivot and yaw (0.1396,
		// 0.0349, -0.2618); none is pitched or rolled.
		Hair.addOrReplaceChild("Swept silver locks 3_r1", CubeListBuilder.create().texOffs(52, 10).addBox(-6.925F, -6.325F, -2.6F, 13.85F, 12.65F, 5.28F, new CubeDeformation(-2.6F)), PartPose.offsetAndRotation(2.94F, 1.33F, -0.28F, 0.0F, 0.1396F, 0.0F));

		// This card's texture region runs close to the sheet's edge: from column 96 it spans 2
		// times 5.28 plus 2 times 14.08, ending at 134.72, inside the width of 136 passed to
		// LayerDefinition.create. A larger written size or offset here would push the region past
		// the sheet.
		Hair.addOrReplaceChild("Swept silver locks 2_r1", CubeListBuilder.create().texOffs(96, 0).addBox(-7.04F, -6.36F, -2.6F, 14.08F, 12.72F, 5.28F, new CubeDeformation(-2.6F)), PartPose.offsetAndRotation(2.85F, 1.75F, 0.81F, 0.0F, 0.0349F, 0.0F));

		// The third locks card sits furthest toward positive z, at 1.6, and has the only negative
		// yaw of the three, -0.2618 (about -15 degrees).
		Hair.addOrReplaceChild("Swept silver locks 1_r1", CubeListBuilder.create().texOffs(92, 19).addBox(-6.825F, -5.85F, -2.6F, 13.65F, 11.7F, 5.28F, new CubeDeformation(-2.6F)), PartPose.offsetAndRotation(2.45F, 1.85F, 1.6F, 0.0F, -0.2618F, 0.0F));

		// The nape is eight columns of four cards at y -1.45, -0.98, 0.3 and 3.68 in Hair space.
		// Every top card is 2 by 1 and steeply pitched, from -0.87 to -1.0, while the bottom cards
		// tilt the other way, from 0.35 to 0.64. Column 8 here, at yaw -2.4669, mirrors column 2
		// at 2.4669.
		Hair.addOrReplaceChild("Silver hair at nape 8-4_r1", CubeListBuilder.create().texOffs(100, 125).addBox(-1.3336F, -0.0915F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8558F, -1.45F, 0.7646F, -0.9578F, -2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 8-3_r1", CubeListBuilder.create().texOffs(101, 119).addBox(-1.2027F, -0.3447F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3719F, -0.98F, 1.2075F, -0.2164F, -2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 8-2_r1", CubeListBuilder.create().texOffs(7, 94).addBox(-1.9397F, -0.3096F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6659F, 0.3F, 1.3327F, 0.0221F, -2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 8-1_r1", CubeListBuilder.create().texOffs(100, 122).addBox(-1.1726F, -0.4088F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4372F, 3.68F, 1.4198F, 0.6378F, -2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 7-4_r1", CubeListBuilder.create().texOffs(90, 134).addBox(-1.2621F, -0.0659F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2103F, -1.45F, 0.08F, -0.9987F, -1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 7-3_r1", CubeListBuilder.create().texOffs(95, 133).addBox(-1.2643F, -0.3271F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9401F, -0.98F, 0.11F, -0.3141F, -1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 7-2_r1", CubeListBuilder.create().texOffs(95, 128).addBox(-0.9915F, -0.3023F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3559F, 0.3F, 0.0F, 0.0954F, -1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 7-1_r1", CubeListBuilder.create().texOffs(95, 125).addBox(-1.2615F, -0.4254F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0325F, 3.68F, 0.27F, 0.5977F, -1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 6-4_r1", CubeListBuilder.create().texOffs(96, 120).addBox(-1.0435F, -0.1104F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8558F, -1.45F, -0.6046F, -0.9232F, -0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 6-3_r1", CubeListBuilder.create().texOffs(95, 122).addBox(-1.0374F, -0.3211F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3719F, -0.98F, -0.9875F, -0.3403F, -0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 6-2_r1", CubeListBuilder.create().texOffs(90, 129).addBox(-1.0513F, -0.2919F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6659F, 0.3F, -1.3327F, 0.1459F, -0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 6-1_r1", CubeListBuilder.create().texOffs(90, 126).addBox(-1.1726F, -0.4768F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4372F, 3.68F, -0.8798F, 0.4325F, -0.6747F, 0.0F));

		// Column 5 faces along z at x 0; going down it steps out from z -0.8882 to -1.8847 at y
		// 0.3, then back in to -1.356 on the bottom card.
		Hair.addOrReplaceChild("Silver hair at nape 5-4_r1", CubeListBuilder.create().texOffs(91, 120).addBox(-1.1314F, -0.1368F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.45F, -0.8882F, -0.8671F, 0.0F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 5-3_r1", CubeListBuilder.create().texOffs(14, 92).addBox(-1.9592F, -0.3228F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.98F, -1.4421F, -0.3329F, 0.0F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 5-2_r1", CubeListBuilder.create().texOffs(0, 92).addBox(-1.9592F, -0.2895F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, -1.8847F, 0.1552F, 0.0F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 5-1_r1", CubeListBuilder.create().texOffs(90, 123).addBox(-1.0931F, -0.4942F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.68F, -1.356F, 0.3506F, 0.0F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 4-4_r1", CubeListBuilder.create().texOffs(86, 121).addBox(-1.3711F, -0.1104F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8558F, -1.45F, -0.6046F, -0.9232F, 0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 4-3_r1", CubeListBuilder.create().texOffs(85, 133).addBox(-1.0653F, -0.3211F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3719F, -0.98F, -0.9875F, -0.3403F, 0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 4-2_r1", CubeListBuilder.create().texOffs(85, 128).addBox(-1.0513F, -0.2919F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6659F, 0.3F, -1.3327F, 0.1459F, 0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 4-1_r1", CubeListBuilder.create().texOffs(85, 125).addBox(-1.1726F, -0.4768F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4372F, 3.68F, -0.8798F, 0.4325F, 0.6747F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 3-4_r1", CubeListBuilder.create().texOffs(80, 133).addBox(-1.3221F, -0.0659F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2103F, -1.45F, 0.08F, -0.9987F, 1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 3-3_r1", CubeListBuilder.create().texOffs(80, 130).addBox(-1.0443F, -0.3271F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9401F, -0.98F, 0.11F, -0.3141F, 1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 3-2_r1", CubeListBuilder.create().texOffs(80, 125).addBox(-1.1543F, -0.3023F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3559F, 0.3F, 0.0F, 0.0954F, 1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 3-1_r1", CubeListBuilder.create().texOffs(75, 132).addBox(-1.2615F, -0.4254F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0325F, 3.68F, 0.27F, 0.5977F, 1.5708F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 2-4_r1", CubeListBuilder.create().texOffs(75, 130).addBox(-1.0809F, -0.0915F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8558F, -1.45F, 0.7646F, -0.9578F, 2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 2-3_r1", CubeListBuilder.create().texOffs(75, 127).addBox(-0.9F, -0.3447F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3719F, -0.98F, 1.2075F, -0.2164F, 2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 2-2_r1", CubeListBuilder.create().texOffs(7, 89).addBox(-2.0513F, -0.3096F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6659F, 0.3F, 1.3327F, 0.0221F, 2.4669F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 2-1_r1", CubeListBuilder.create().texOffs(70, 132).addBox(-1.1726F, -0.4088F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4372F, 3.68F, 1.4198F, 0.6378F, 2.4669F, 0.0F));

		// Column 1 sits at a half turn; its bottom pitch of 0.6264 is exceeded only by columns 8
		// and 2 at 0.6378, and its 3 by 2 and 3 by 4 middle cards match column 5's sizes.
		Hair.addOrReplaceChild("Silver hair at nape 1-4_r1", CubeListBuilder.create().texOffs(55, 134).addBox(-1.1314F, -0.1134F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.45F, 1.0482F, -0.9174F, 3.1416F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 1-3_r1", CubeListBuilder.create().texOffs(0, 89).addBox(-1.9592F, -0.3504F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.98F, 1.6621F, -0.1722F, 3.1416F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 1-2_r1", CubeListBuilder.create().texOffs(21, 88).addBox(-1.9592F, -0.31F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.8847F, -0.0033F, 3.1416F, 0.0F));

		Hair.addOrReplaceChild("Silver hair at nape 1-1_r1", CubeListBuilder.create().texOffs(70, 129).addBox(-1.0931F, -0.4137F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.68F, 1.896F, 0.6264F, 3.1416F, 0.0F));

		// RightArm pivots at (-4.67, -12.35, 0) in Body space, so at y -3.35 overall, and rolls by
		// 0.8378 (about 48 degrees). Its four plates are each centred on x = 0 and stack from y
		// -1.13 to 6.73; the widest, 4.4 by 4.356, sits at y 2.69. The pauldron and upper-arm
		// cards and RightForearm all take on that roll.
		PartDefinition RightArm = Body.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 57).addBox(-1.45F, 6.67F, -1.323F, 2.9F, 0.06F, 2.726F, new CubeDeformation(0.0F))
				.texOffs(124, 52).addBox(-1.3F, -0.43F, -1.102F, 2.6F, 0.06F, 2.444F, new CubeDeformation(0.0F))
				.texOffs(66, 36).addBox(-2.2F, 2.69F, -2.158F, 4.4F, 0.06F, 4.356F, new CubeDeformation(0.0F))
				.texOffs(82, 29).addBox(-1.03F, -1.13F, -0.8797F, 2.06F, 0.06F, 2.0394F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.67F, -12.35F, 0.0F, 0.0873F, -0.0524F, 0.8378F));

		// The pauldron is eight columns of three 2 by 2 cards at y -1.1, -0.45 and 0.85. Going
		// down, each column steps outward while its pitch moves toward zero: column 5 goes from z
		// -0.8021 to -1.6627 to -2.1826 as its pitch changes from -0.9239 to -0.3804 to 0.1015, so
		// each ring is wider than the one above it.
		RightArm.addOrReplaceChild("Dark riveted pauldron 8-3_r1", CubeListBuilder.create().texOffs(36, 109).addBox(-1.2043F, -0.4659F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6729F, -1.1F, 0.8062F, -0.9167F, -2.3612F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 8-2_r1", CubeListBuilder.create().texOffs(64, 107).addBox(-1.0774F, -0.3244F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2804F, -0.45F, 1.3976F, -0.2759F, -2.3612F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 8-1_r1", CubeListBuilder.create().texOffs(59, 107).addBox(-1.0097F, -0.0582F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5875F, 0.85F, 1.6116F, 0.1201F, -2.3612F, 0.0F));

		// Column 7 faces along x: x 0.9516, 1.8108 and 2.245 going down, while z stays between
		// 0.04 and 0.14.
		RightArm.addOrReplaceChild("Dark riveted pauldron 7-3_r1", CubeListBuilder.create().texOffs(54, 107).addBox(-1.2024F, -0.4613F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9516F, -1.1F, 0.14F, -0.9231F, -1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 7-2_r1", CubeListBuilder.create().texOffs(69, 105).addBox(-1.1044F, -0.3147F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8108F, -0.45F, 0.13F, -0.3224F, -1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 7-1_r1", CubeListBuilder.create().texOffs(75, 104).addBox(-1.0144F, -0.059F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.245F, 0.85F, 0.04F, 0.1131F, -1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 6-3_r1", CubeListBuilder.create().texOffs(80, 103).addBox(-1.1871F, -0.4602F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6729F, -1.1F, -0.5262F, -0.9247F, -0.7804F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 6-2_r1", CubeListBuilder.create().texOffs(85, 102).addBox(-1.0687F, -0.3043F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2804F, -0.45F, -1.1376F, -0.3645F, -0.7804F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 6-1_r1", CubeListBuilder.create().texOffs(128, 104).addBox(-1.0097F, -0.0598F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5875F, 0.85F, -1.5316F, 0.1051F, -0.7804F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 5-3_r1", CubeListBuilder.create().texOffs(123, 104).addBox(-1.1849F, -0.4608F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.1F, -0.8021F, -0.9239F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 5-2_r1", CubeListBuilder.create().texOffs(118, 103).addBox(-1.0051F, -0.3F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.45F, -1.6627F, -0.3804F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 5-1_r1", CubeListBuilder.create().texOffs(113, 101).addBox(-1.0051F, -0.0602F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.85F, -2.1826F, 0.1015F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 4-3_r1", CubeListBuilder.create().texOffs(108, 101).addBox(-1.1902F, -0.4602F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6729F, -1.1F, -0.5262F, -0.9247F, 0.7804F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 4-2_r1", CubeListBuilder.create().texOffs(103, 99).addBox(-0.9507F, -0.3043F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2804F, -0.45F, -1.1376F, -0.3645F, 0.7804F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 4-1_r1", CubeListBuilder.create().texOffs(98, 99).addBox(-1.0097F, -0.0598F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5875F, 0.85F, -1.5316F, 0.1051F, 0.7804F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 3-3_r1", CubeListBuilder.create().texOffs(93, 99).addBox(-1.1824F, -0.4613F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9516F, -1.1F, 0.14F, -0.9231F, 1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 3-2_r1", CubeListBuilder.create().texOffs(64, 104).addBox(-0.9244F, -0.3147F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8108F, -0.45F, 0.13F, -0.3224F, 1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 3-1_r1", CubeListBuilder.create().texOffs(59, 104).addBox(-1.0144F, -0.059F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.245F, 0.85F, 0.04F, 0.1131F, 1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 2-3_r1", CubeListBuilder.create().texOffs(49, 106).addBox(-1.1731F, -0.4659F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6729F, -1.1F, 0.8062F, -0.9167F, 2.3612F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 2-2_r1", CubeListBuilder.create().texOffs(44, 106).addBox(-0.9421F, -0.3244F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2804F, -0.45F, 1.3976F, -0.2759F, 2.3612F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 2-1_r1", CubeListBuilder.create().texOffs(54, 104).addBox(-1.0097F, -0.0582F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5875F, 0.85F, 1.6116F, 0.1201F, 2.3612F, 0.0F));

		// The column at a half turn reaches further out than column 5: z 1.0821, 1.9227 and 2.2626
		// against -0.8021, -1.6627 and -2.1826.
		RightArm.addOrReplaceChild("Dark riveted pauldron 1-3_r1", CubeListBuilder.create().texOffs(61, 101).addBox(-1.1849F, -0.4687F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.1F, 1.0821F, -0.9126F, 3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 1-2_r1", CubeListBuilder.create().texOffs(49, 103).addBox(-1.0051F, -0.3282F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.45F, 1.9227F, -0.2557F, 3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Dark riveted pauldron 1-1_r1", CubeListBuilder.create().texOffs(56, 101).addBox(-1.0051F, -0.0579F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.85F, 2.2626F, 0.1226F, 3.1416F, 0.0F));

		// Below the pauldron the upper arm has eight columns of three cards, 2 by 2, 2 by 3 and 2
		// by 4, at y -0.4, 0.9 and 3.65. Its diagonal columns use yaws of plus or minus 0.7545 and
		// 2.3871 rather than exact eighth turns. The side columns sit at x 1.201, 1.5798 and
		// 1.6076, wider than column 5's z -1.009, -1.345 and -1.4411.
		RightArm.addOrReplaceChild("Stitched upper arm 8-3_r1", CubeListBuilder.create().texOffs(80, 100).addBox(-1.309F, -0.3226F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8493F, -0.4F, 0.9183F, -0.2854F, -2.3871F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 8-2_r1", CubeListBuilder.create().texOffs(75, 100).addBox(-1.2999F, -0.1249F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1171F, 0.9F, 1.1901F, 0.0088F, -2.3871F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 8-1_r1", CubeListBuilder.create().texOffs(70, 100).addBox(-1.2888F, -0.4685F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1367F, 3.65F, 1.1385F, 0.092F, -2.3871F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 7-3_r1", CubeListBuilder.create().texOffs(88, 99).addBox(-1.2999F, -0.323F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.201F, -0.4F, 0.12F, -0.2835F, -1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 7-2_r1", CubeListBuilder.create().texOffs(20, 131).addBox(-1.3199F, -0.1249F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5798F, 0.9F, 0.14F, -0.0101F, -1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 7-1_r1", CubeListBuilder.create().texOffs(20, 126).addBox(-1.3091F, -0.4691F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6076F, 3.65F, 0.07F, 0.0876F, -1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 6-3_r1", CubeListBuilder.create().texOffs(20, 123).addBox(-1.2635F, -0.3266F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8493F, -0.4F, -0.6783F, -0.2647F, -0.7545F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 6-2_r1", CubeListBuilder.create().texOffs(20, 119).addBox(-1.2999F, -0.1244F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1171F, 0.9F, -0.9101F, -0.0283F, -0.7545F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 6-1_r1", CubeListBuilder.create().texOffs(20, 114).addBox(-1.2888F, -0.4704F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1367F, 3.65F, -0.9985F, 0.0778F, -0.7545F, 0.0F));

		// Column 5, at yaw 0, keeps the smallest offsets; column 1 on the other side reaches
		// 1.249, 1.625 and 1.5811, so each ring's centre is shifted off the arm pivot toward
		// positive z, by 0.12 at the top level.
		RightArm.addOrReplaceChild("Stitched upper arm 5-3_r1", CubeListBuilder.create().texOffs(15, 131).addBox(-1.2806F, -0.3286F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.4F, -1.009F, -0.253F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 5-2_r1", CubeListBuilder.create().texOffs(15, 127).addBox(-1.2691F, -0.1242F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.9F, -1.345F, -0.0349F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 5-1_r1", CubeListBuilder.create().texOffs(15, 122).addBox(-1.2691F, -0.471F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.65F, -1.4411F, 0.0726F, 0.0F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 4-3_r1", CubeListBuilder.create().texOffs(15, 119).addBox(-1.3364F, -0.3266F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8493F, -0.4F, -0.6783F, -0.2647F, 0.7545F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 4-2_r1", CubeListBuilder.create().texOffs(15, 115).addBox(-1.2425F, -0.1244F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1171F, 0.9F, -0.9101F, -0.0283F, 0.7545F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 4-1_r1", CubeListBuilder.create().texOffs(10, 131).addBox(-1.2888F, -0.4704F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1367F, 3.65F, -0.9985F, 0.0778F, 0.7545F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 3-3_r1", CubeListBuilder.create().texOffs(10, 128).addBox(-1.3399F, -0.323F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.201F, -0.4F, 0.12F, -0.2835F, 1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 3-2_r1", CubeListBuilder.create().texOffs(10, 124).addBox(-1.2391F, -0.1249F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5798F, 0.9F, 0.14F, -0.0101F, 1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 3-1_r1", CubeListBuilder.create().texOffs(10, 119).addBox(-1.3091F, -0.4691F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6076F, 3.65F, 0.07F, 0.0876F, 1.5708F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 2-3_r1", CubeListBuilder.create().texOffs(5, 133).addBox(-1.2909F, -0.3226F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8493F, -0.4F, 0.9183F, -0.2854F, 2.3871F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 2-2_r1", CubeListBuilder.create().texOffs(5, 129).addBox(-1.2392F, -0.1249F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1171F, 0.9F, 1.1901F, 0.0088F, 2.3871F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 2-1_r1", CubeListBuilder.create().texOffs(5, 124).addBox(-1.2888F, -0.4685F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1367F, 3.65F, 1.1385F, 0.092F, 2.3871F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 1-3_r1", CubeListBuilder.create().texOffs(5, 121).addBox(-1.2806F, -0.3233F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.4F, 1.249F, -0.2816F, 3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 1-2_r1", CubeListBuilder.create().texOffs(0, 130).addBox(-1.2691F, -0.1248F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.9F, 1.625F, 0.016F, 3.1416F, 0.0F));

		RightArm.addOrReplaceChild("Stitched upper arm 1-1_r1", CubeListBuilder.create().texOffs(0, 125).addBox(-1.2691F, -0.4685F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.65F, 1.5811F, 0.0921F, 3.1416F, 0.0F));

		// RightForearm pivots 6.05 below RightArm's pivot and adds a pitch of 0.2793 and a roll of
		// 0.1396 (about 16 and 8 degrees) on top of the arm's roll. Its eight square plates are
		// each centred on x = 0 and range from 2.36 across at y 5.82 to 3.8 across at y 2.5.
		// RightHand hangs 5.5 below this pivot.
		PartDefinition RightForearm = RightArm.addOrReplaceChild("RightForearm", CubeListBuilder.create().texOffs(109, 60).addBox(-1.18F, 5.82F, -1.18F, 2.36F, 0.06F, 2.36F, new CubeDeformation(0.0F))
				.texOffs(45, 52).addBox(-1.6F, -0.29F, -1.54F, 3.2F, 0.06F, 3.2F, new CubeDeformation(0.0F))
				.texOffs(87, 52).addBox(-1.49F, 5.07F, -1.49F, 2.98F, 0.06F, 2.98F, new CubeDeformation(0.0F))
				.texOffs(59, 52).addBox(-1.55F, 4.4F, -1.55F, 3.1F, 0.06F, 3.1F, new CubeDeformation(0.0F))
				.texOffs(120, 42).addBox(-1.84F, 3.17F, -1.84F, 3.68F, 0.06F, 3.68F, new CubeDeformation(0.0F))
				.texOffs(63, 42).addBox(-1.9F, 2.5F, -1.9F, 3.8F, 0.06F, 3.8F, new CubeDeformation(0.0F))
				.texOffs(80, 43).addBox(-1.78F, 1.17F, -1.78F, 3.56F, 0.06F, 3.56F, new CubeDeformation(0.0F))
				.texOffs(96, 47).addBox(-1.84F, 0.5F, -1.84F, 3.68F, 0.06F, 3.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.05F, 0.0F, 0.2793F, 0.0F, 0.1396F));

		// Three binding rings of eight 2 by 1 cards circle the forearm at y 0.53, 2.53 and 4.43,
		// all pitched by 0.0825. This ring 3 has radius 1.6999: side cards at x plus or minus
		// 1.6999, centre cards at z plus or minus 1.6999, diagonals at 1.202, which is 1.6999
		// times 0.7071. Rings 2 and 1 follow the same rule with radii 1.7554 (diagonal 1.2412) and
		// 1.432 (diagonal 1.0126).
		RightForearm.addOrReplaceChild("Forearm binding 3 8-1_r1", CubeListBuilder.create().texOffs(95, 104).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.202F, 0.53F, 1.202F, 0.0825F, -2.3562F, 0.0F));

		// Across all three rings every card has the same 2 by 1 size and 0.0825 pitch, so only
		// pivot, yaw and box start vary from card to card.
		RightForearm.addOrReplaceChild("Forearm binding 3 7-1_r1", CubeListBuilder.create().texOffs(66, 110).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6999F, 0.53F, 0.0F, 0.0825F, -1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 3 6-1_r1", CubeListBuilder.create().texOffs(61, 110).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.202F, 0.53F, -1.202F, 0.0825F, -0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 3 5-1_r1", CubeListBuilder.create().texOffs(56, 110).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.53F, -1.6999F, 0.0825F, 0.0F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 3 4-1_r1", CubeListBuilder.create().texOffs(51, 110).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.202F, 0.53F, -1.202F, 0.0825F, 0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 3 3-1_r1", CubeListBuilder.create().texOffs(35, 133).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6999F, 0.53F, 0.0F, 0.0825F, 1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 3 2-1_r1", CubeListBuilder.create().texOffs(35, 131).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.202F, 0.53F, 1.202F, 0.0825F, 2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 3 1-1_r1", CubeListBuilder.create().texOffs(35, 129).addBox(-1.2309F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.53F, 1.6999F, 0.0825F, 3.1416F, 0.0F));

		// Ring 2 sits at y 2.53, and its cards start at x -1.2079 rather than ring 3's -1.2309, a
		// small shift of each card along its width.
		RightForearm.addOrReplaceChild("Forearm binding 2 8-1_r1", CubeListBuilder.create().texOffs(35, 127).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2412F, 2.53F, 1.2412F, 0.0825F, -2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 7-1_r1", CubeListBuilder.create().texOffs(35, 125).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7554F, 2.53F, 0.0F, 0.0825F, -1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 6-1_r1", CubeListBuilder.create().texOffs(35, 123).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2412F, 2.53F, -1.2412F, 0.0825F, -0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 5-1_r1", CubeListBuilder.create().texOffs(35, 121).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.53F, -1.7554F, 0.0825F, 0.0F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 4-1_r1", CubeListBuilder.create().texOffs(35, 119).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2412F, 2.53F, -1.2412F, 0.0825F, 0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 3-1_r1", CubeListBuilder.create().texOffs(35, 117).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7554F, 2.53F, 0.0F, 0.0825F, 1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 2-1_r1", CubeListBuilder.create().texOffs(100, 102).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2412F, 2.53F, 1.2412F, 0.0825F, 2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 2 1-1_r1", CubeListBuilder.create().texOffs(95, 102).addBox(-1.2079F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.53F, 1.7554F, 0.0825F, 3.1416F, 0.0F));

		// Ring 1 is the smallest, radius 1.432 at y 4.43, and its cards start at x -1.3418, so
		// about two thirds of each 2-wide card lies on the negative side of its pivot.
		RightForearm.addOrReplaceChild("Forearm binding 1 8-1_r1", CubeListBuilder.create().texOffs(69, 108).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0126F, 4.43F, 1.0126F, 0.0825F, -2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 7-1_r1", CubeListBuilder.create().texOffs(112, 69).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.432F, 4.43F, 0.0F, 0.0825F, -1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 6-1_r1", CubeListBuilder.create().texOffs(34, 67).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0126F, 4.43F, -1.0126F, 0.0825F, -0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 5-1_r1", CubeListBuilder.create().texOffs(41, 88).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 4.43F, -1.432F, 0.0825F, 0.0F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 4-1_r1", CubeListBuilder.create().texOffs(40, 61).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0126F, 4.43F, -1.0126F, 0.0825F, 0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 3-1_r1", CubeListBuilder.create().texOffs(25, 134).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.432F, 4.43F, 0.0F, 0.0825F, 1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 2-1_r1", CubeListBuilder.create().texOffs(15, 134).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0126F, 4.43F, 1.0126F, 0.0825F, 2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Forearm binding 1 1-1_r1", CubeListBuilder.create().texOffs(0, 134).addBox(-1.3418F, -0.1639F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 4.43F, 1.432F, 0.0825F, 3.1416F, 0.0F));

		// The sage forearm cards form eight columns of two 2 by 4 cards at y -0.26 and 2.7,
		// covering about y -0.78 to 6.3 before rotation, with the rows overlapping between 2.3 and
		// 3.22. Upper cards have small negative pitches, -0.03 to -0.05, lower ones positive
		// pitches of 0.15 to 0.17, and each lower card sits slightly further out, as in column 8
		// at (1.0453, 1.1053) then (1.1302, 1.1502).
		RightForearm.addOrReplaceChild("Sage grafted forearm 8-2_r1", CubeListBuilder.create().texOffs(74, 107).addBox(-1.3012F, -0.5193F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0453F, -0.26F, 1.1053F, -0.031F, -2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 8-1_r1", CubeListBuilder.create().texOffs(80, 106).addBox(-1.273F, -0.4035F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1302F, 2.7F, 1.1502F, 0.1643F, -2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 7-2_r1", CubeListBuilder.create().texOffs(85, 105).addBox(-1.313F, -0.5188F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4782F, -0.26F, 0.06F, -0.0406F, -1.5708F, 0.0F));

		// Column 7 faces along x with pivots at x 1.4782 then 1.5983 and z just off zero (0.06,
		// then 0.02).
		RightForearm.addOrReplaceChild("Sage grafted forearm 7-1_r1", CubeListBuilder.create().texOffs(90, 102).addBox(-1.273F, -0.4046F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5983F, 2.7F, 0.02F, 0.1599F, -1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 6-2_r1", CubeListBuilder.create().texOffs(30, 131).addBox(-1.3012F, -0.5181F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0453F, -0.26F, -0.9853F, -0.0501F, -0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 6-1_r1", CubeListBuilder.create().texOffs(30, 126).addBox(-1.273F, -0.4058F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1302F, 2.7F, -1.1102F, 0.1556F, -0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 5-2_r1", CubeListBuilder.create().texOffs(30, 121).addBox(-1.273F, -0.5178F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.26F, -1.4182F, -0.054F, 0.0F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 5-1_r1", CubeListBuilder.create().texOffs(25, 129).addBox(-1.273F, -0.4062F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.7F, -1.5783F, 0.1537F, 0.0F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 4-2_r1", CubeListBuilder.create().texOffs(25, 124).addBox(-1.2447F, -0.5181F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0453F, -0.26F, -0.9853F, -0.0501F, 0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 4-1_r1", CubeListBuilder.create().texOffs(46, 109).addBox(-1.273F, -0.4058F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1302F, 2.7F, -1.1102F, 0.1556F, 0.7854F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 3-2_r1", CubeListBuilder.create().texOffs(25, 119).addBox(-1.233F, -0.5188F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4782F, -0.26F, 0.06F, -0.0406F, 1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 3-1_r1", CubeListBuilder.create().texOffs(30, 116).addBox(-1.273F, -0.4046F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5983F, 2.7F, 0.02F, 0.1599F, 1.5708F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 2-2_r1", CubeListBuilder.create().texOffs(35, 112).addBox(-1.2447F, -0.5193F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0453F, -0.26F, 1.1053F, -0.031F, 2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 2-1_r1", CubeListBuilder.create().texOffs(41, 109).addBox(-1.273F, -0.4035F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1302F, 2.7F, 1.1502F, 0.1643F, 2.3562F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 1-2_r1", CubeListBuilder.create().texOffs(25, 114).addBox(-1.273F, -0.5195F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.26F, 1.5382F, -0.0271F, 3.1416F, 0.0F));

		RightForearm.addOrReplaceChild("Sage grafted forearm 1-1_r1", CubeListBuilder.create().texOffs(30, 111).addBox(-1.273F, -0.403F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.7F, 1.6183F, 0.1661F, 3.1416F, 0.0F));

		// An empty cube list makes RightHand a pivot with no geometry of its own; the palm, thumb
		// and finger pieces below carry all the shape. It sits 5.5 below the forearm pivot with
		// pitch 0.1571, yaw -0.1047 and roll 0.0873 (about 9, -6 and 5 degrees); LeftHand uses the
		// same numbers with yaw and roll negated.
		PartDefinition RightHand = RightForearm.addOrReplaceChild("RightHand", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 5.5F, 0.0F, 0.1571F, -0.1047F, 0.0873F));

		// The thumb is a small solid box, 0.66 by 1.58 by 0.74, pivoting at x 1.2 and rolled by
		// -0.576 (about -33 degrees); the left thumb sits at x -0.95 with roll +0.576.
		RightHand.addOrReplaceChild("Opposed thumb_r1", CubeListBuilder.create().texOffs(92, 10).addBox(-0.36F, -0.18F, -0.71F, 0.66F, 1.58F, 0.74F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, 0.18F, -0.36F, 0.2094F, 0.0F, -0.576F));

		// Each right-hand finger is a pair of boxes sharing one pivot and roll: a finger starting
		// at y 0 and a claw tip starting partway down it. Here the finger is 1.77 long and the tip
		// runs from 1.16 to 1.93, overlapping the finger's last 0.61; the tip's pitch of 0.3665
		// against the finger's 0.1745 bends it about 11 degrees further.
		RightHand.addOrReplaceChild("Black claw tip_r1", CubeListBuilder.create().texOffs(18, 64).addBox(-0.275F, 1.16F, -0.46F, 0.55F, 0.77F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.984F, 1.54F, -0.34F, 0.3665F, 0.0F, 0.2094F));

		RightHand.addOrReplaceChild("Splayed finger_r1", CubeListBuilder.create().texOffs(132, 80).addBox(-0.275F, 0.0F, -0.36F, 0.55F, 1.77F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.984F, 1.54F, -0.34F, 0.1745F, 0.0F, 0.2094F));

		// The middle finger sits at x 0 with no roll and is longer, 1.95 against 1.77; its tip
		// starts at 1.34, which keeps the same 0.61 overlap as the outer fingers.
		RightHand.addOrReplaceChild("Black_claw_tip_r2", CubeListBuilder.create().texOffs(14, 77).addBox(-0.275F, 1.34F, -0.46F, 0.55F, 0.77F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.54F, -0.34F, 0.3665F, 0.0F, 0.0F));

		RightHand.addOrReplaceChild("Splayed_finger_r2", CubeListBuilder.create().texOffs(14, 73).addBox(-0.275F, 0.0F, -0.36F, 0.55F, 1.95F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.54F, -0.34F, 0.1745F, 0.0F, 0.0F));

		// The outer fingers at x 0.984 and -0.984 roll by -0.2094 and 0.2094 (about 12 degrees) in
		// opposite directions, while the middle one has no roll.
		RightHand.addOrReplaceChild("Black_claw_tip_r3", CubeListBuilder.create().texOffs(9, 61).addBox(-0.275F, 1.16F, -0.46F, 0.55F, 0.77F, 0.68F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.984F, 1.54F, -0.34F, 0.3665F, 0.0F, -0.2094F));

		RightHand.addOrReplaceChild("Splayed_finger_r3", CubeListBuilder.create().texOffs(27, 52).addBox(-0.275F, 0.0F, -0.36F, 0.55F, 1.77F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.984F, 1.54F, -0.34F, 0.1745F, 0.0F, -0.2094F));

		// The palm is the largest hand box, 2.4 by 2.02 by 1.47, spanning y -0.26 to 1.76 around a
		// pivot 0.2 below the hand pivot, with a roll of 0.0698 (about 4 degrees). Before that
		// roll its lower edge is near y 1.96 in hand space, past the finger pivots at 1.54, so the
		// fingers start inside the palm.
		RightHand.addOrReplaceChild("Palm_r1", CubeListBuilder.create().texOffs(18, 67).addBox(-1.2F, -0.46F, -0.78F, 2.4F, 2.02F, 1.47F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.2F, 0.0F, 0.0F, 0.0F, 0.0698F));

		// LeftArm pivots at x 4.67, mirroring RightArm's -4.67, with the same pitch 0.0873 and a
		// yaw of opposite sign, but its roll of -0.6807 (about -39 degrees) is not the negative of
		// the right arm's 0.8378, so the two arms hang at different angles. It has two plates,
		// 3.72 and 3.62 across, at y 7.05 and -0.18.
		PartDefinition LeftArm = Body.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(112, 47).addBox(-1.86F, 7.05F, -1.83F, 3.72F, 0.06F, 3.72F, new CubeDeformation(0.0F))
				.texOffs(0, 47).addBox(-1.81F, -0.18F, -1.71F, 3.62F, 0.06F, 3.62F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.67F, -12.35F, 0.0F, 0.0873F, 0.0524F, -0.6807F));

		// The sleeve is eight columns of four cards at y -0.15, 1.65, 3.75 and 6.2. Pitch
		// alternates sign going down (column 8: -0.2549, 0.1862, -0.1441, 0.4564), and distance
		// from the axis alternates too: column 5 sits at z -1.5722, -2.0242, -1.7138, -2.1034.
		// Changing one level alone breaks that out-in-out pattern.
		LeftArm.addOrReplaceChild("Gathered blue sleeve 8-4_r1", CubeListBuilder.create().texOffs(115, 115).addBox(-1.0439F, -0.07F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1824F, -0.15F, 1.2824F, -0.2549F, -2.3562F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 8-3_r1", CubeListBuilder.create().texOffs(120, 114).addBox(-1.051F, -0.4315F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5091F, 1.65F, 1.6191F, 0.1862F, -2.3562F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 8-2_r1", CubeListBuilder.create().texOffs(94, 116).addBox(-1.0613F, -0.2622F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2543F, 3.75F, 1.3143F, -0.1441F, -2.3562F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 8-1_r1", CubeListBuilder.create().texOffs(115, 112).addBox(-1.0472F, -0.5098F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5156F, 6.2F, 1.5556F, 0.4564F, -2.3562F, 0.0F));

		// Column 7 repeats the pattern along x: 1.6722, 2.1342, 1.7738 and 2.1434.
		LeftArm.addOrReplaceChild("Gathered blue sleeve 7-4_r1", CubeListBuilder.create().texOffs(100, 115).addBox(-1.041F, -0.0708F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6722F, -0.15F, 0.1F, -0.2512F, -1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 7-3_r1", CubeListBuilder.create().texOffs(105, 114).addBox(-1.051F, -0.4347F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.1342F, 1.65F, 0.11F, 0.1699F, -1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 7-2_r1", CubeListBuilder.create().texOffs(110, 112).addBox(-1.0672F, -0.2611F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7738F, 3.75F, 0.06F, -0.1497F, -1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 7-1_r1", CubeListBuilder.create().texOffs(130, 111).addBox(-1.0472F, -0.5114F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.1434F, 6.2F, 0.04F, 0.4499F, -1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 6-4_r1", CubeListBuilder.create().texOffs(120, 111).addBox(-1.0439F, -0.0717F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1824F, -0.15F, -1.0824F, -0.2475F, -0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 6-3_r1", CubeListBuilder.create().texOffs(125, 110).addBox(-1.051F, -0.4375F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5091F, 1.65F, -1.3991F, 0.1535F, -0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 6-2_r1", CubeListBuilder.create().texOffs(130, 107).addBox(-1.0613F, -0.2601F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2543F, 3.75F, -1.1943F, -0.1553F, -0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 6-1_r1", CubeListBuilder.create().texOffs(125, 107).addBox(-1.0472F, -0.5129F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5156F, 6.2F, -1.4756F, 0.4434F, -0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 5-4_r1", CubeListBuilder.create().texOffs(115, 109).addBox(-1.051F, -0.0721F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.15F, -1.5722F, -0.246F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 5-3_r1", CubeListBuilder.create().texOffs(120, 107).addBox(-1.051F, -0.4386F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.65F, -2.0242F, 0.1467F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 5-2_r1", CubeListBuilder.create().texOffs(89, 114).addBox(-1.0472F, -0.2596F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.75F, -1.7138F, -0.1577F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 5-1_r1", CubeListBuilder.create().texOffs(105, 111).addBox(-1.0472F, -0.5135F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.2F, -2.1034F, 0.4406F, 0.0F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 4-4_r1", CubeListBuilder.create().texOffs(95, 113).addBox(-1.0581F, -0.0717F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1824F, -0.15F, -1.0824F, -0.2475F, 0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 4-3_r1", CubeListBuilder.create().texOffs(100, 111).addBox(-1.051F, -0.4375F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5091F, 1.65F, -1.3991F, 0.1535F, 0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 4-2_r1", CubeListBuilder.create().texOffs(110, 108).addBox(-1.033F, -0.2601F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2543F, 3.75F, -1.1943F, -0.1553F, 0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 4-1_r1", CubeListBuilder.create().texOffs(105, 108).addBox(-1.0472F, -0.5129F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5156F, 6.2F, -1.4756F, 0.4434F, 0.7854F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 3-4_r1", CubeListBuilder.create().texOffs(115, 106).addBox(-1.061F, -0.0708F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6722F, -0.15F, 0.1F, -0.2512F, 1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 3-3_r1", CubeListBuilder.create().texOffs(110, 104).addBox(-1.051F, -0.4347F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1342F, 1.65F, 0.11F, 0.1699F, 1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 3-2_r1", CubeListBuilder.create().texOffs(84, 113).addBox(-1.0272F, -0.2611F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7738F, 3.75F, 0.06F, -0.1497F, 1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 3-1_r1", CubeListBuilder.create().texOffs(90, 111).addBox(-1.0472F, -0.5114F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1434F, 6.2F, 0.04F, 0.4499F, 1.5708F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 2-4_r1", CubeListBuilder.create().texOffs(95, 110).addBox(-1.0581F, -0.07F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1824F, -0.15F, 1.2824F, -0.2549F, 2.3562F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 2-3_r1", CubeListBuilder.create().texOffs(100, 107).addBox(-1.051F, -0.4315F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5091F, 1.65F, 1.6191F, 0.1862F, 2.3562F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 2-2_r1", CubeListBuilder.create().texOffs(105, 104).addBox(-1.033F, -0.2622F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2543F, 3.75F, 1.3143F, -0.1441F, 2.3562F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 2-1_r1", CubeListBuilder.create().texOffs(79, 111).addBox(-1.0472F, -0.5098F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5156F, 6.2F, 1.5556F, 0.4564F, 2.3562F, 0.0F));

		// Column 1 at a half turn sits at z 1.7722, 2.2442, 1.8338 and 2.1834; the midpoints with
		// column 5's matching values fall from z 0.1 at the top to 0.04 at the bottom, so the
		// sleeve rings are centred slightly toward positive z.
		LeftArm.addOrReplaceChild("Gathered blue sleeve 1-4_r1", CubeListBuilder.create().texOffs(85, 110).addBox(-1.051F, -0.0696F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.15F, 1.7722F, -0.2564F, 3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 1-3_r1", CubeListBuilder.create().texOffs(90, 107).addBox(-1.051F, -0.4301F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.65F, 2.2442F, 0.193F, 3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 1-2_r1", CubeListBuilder.create().texOffs(95, 106).addBox(-1.0472F, -0.2626F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.75F, 1.8338F, -0.1417F, 3.1416F, 0.0F));

		LeftArm.addOrReplaceChild("Gathered blue sleeve 1-1_r1", CubeListBuilder.create().texOffs(100, 104).addBox(-1.0472F, -0.5092F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.2F, 2.1834F, 0.4591F, 3.1416F, 0.0F));

		// LeftForearm pivots 6.05 below LeftArm, like the right forearm, but with pitch 0.192
		// instead of 0.2793 and a roll of -0.1396, the negative of the right one's. Its four
		// plates range from 4.56 across at y 1.99 down to 1.94 by 1.7848 at y 5.75.
		PartDefinition LeftForearm = LeftArm.addOrReplaceChild("LeftForearm", CubeListBuilder.create().texOffs(46, 36).addBox(-2.28F, 1.99F, -2.24F, 4.56F, 0.06F, 4.56F, new CubeDeformation(0.0F))
				.texOffs(85, 37).addBox(-2.07F, -0.38F, -2.01F, 4.14F, 0.06F, 4.14F, new CubeDeformation(0.0F))
				.texOffs(9, 70).addBox(-0.97F, 5.75F, -0.9324F, 1.94F, 0.06F, 1.7848F, new CubeDeformation(0.0F))
				.texOffs(100, 56).addBox(-1.43F, 0.75F, -1.2556F, 2.86F, 0.06F, 2.6312F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.05F, 0.0F, 0.192F, 0.0F, -0.1396F));

		// The bare forearm uses six columns, not eight: yaws 0, plus or minus 1.0104, plus or
		// minus 2.1312 and a half turn, each with a 2 by 4 card at y 0.78 and a 2 by 2 card at y
		// 3.95. Column 4 at z -1.0793 and column 1 at 1.1993 put the upper ring's centre at z
		// 0.06, and the diagonals sit at x plus or minus 1.0725.
		LeftForearm.addOrReplaceChild("Bare forearm 6-2_r1", CubeListBuilder.create().texOffs(56, 112).addBox(-1.2624F, -0.4104F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0725F, 0.78F, 0.6297F, 0.0757F, -2.1312F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 6-1_r1", CubeListBuilder.create().texOffs(55, 117).addBox(-1.3753F, -0.0794F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8925F, 3.95F, 0.4641F, 0.1101F, -2.1312F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 5-2_r1", CubeListBuilder.create().texOffs(55, 120).addBox(-1.2624F, -0.4128F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0725F, 0.78F, -0.5097F, 0.0523F, -1.0104F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 5-1_r1", CubeListBuilder.create().texOffs(50, 133).addBox(-1.3753F, -0.081F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8925F, 3.95F, -0.4841F, 0.0928F, -1.0104F, 0.0F));

		// Column 4 is the yaw-0 column at x 0 on the negative z side; its cards start at x -1.22
		// and -1.34, unlike the -1.2624 and -1.3753 used by the four diagonal columns.
		LeftForearm.addOrReplaceChild("Bare forearm 4-2_r1", CubeListBuilder.create().texOffs(50, 128).addBox(-1.22F, -0.4138F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.78F, -1.0793F, 0.0382F, 0.0F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 4-1_r1", CubeListBuilder.create().texOffs(50, 125).addBox(-1.34F, -0.0821F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.95F, -0.9581F, 0.0792F, 0.0F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 3-2_r1", CubeListBuilder.create().texOffs(51, 112).addBox(-1.2624F, -0.4128F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0725F, 0.78F, -0.5097F, 0.0523F, 1.0104F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 3-1_r1", CubeListBuilder.create().texOffs(50, 117).addBox(-1.3753F, -0.081F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8925F, 3.95F, -0.4841F, 0.0928F, 1.0104F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 2-2_r1", CubeListBuilder.create().texOffs(50, 120).addBox(-1.2624F, -0.4104F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0725F, 0.78F, 0.6297F, 0.0757F, 2.1312F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 2-1_r1", CubeListBuilder.create().texOffs(45, 131).addBox(-1.3753F, -0.0794F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8925F, 3.95F, 0.4641F, 0.1101F, 2.1312F, 0.0F));

		LeftForearm.addOrReplaceChild("Bare forearm 1-2_r1", CubeListBuilder.create().texOffs(45, 126).addBox(-1.22F, -0.4096F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.78F, 1.1993F, 0.0822F, 3.1416F, 0.0F));

		// This card's yaw is -3.1416 while the card above it in the same column uses 3.1416;
		// turning half a turn either way ends at the same orientation, so both cards face the same
		// way. The legs use the same pairing.
		LeftForearm.addOrReplaceChild("Bare forearm 1-1_r1", CubeListBuilder.create().texOffs(45, 123).addBox(-1.34F, -0.0793F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 3.95F, 0.9381F, 0.1117F, -3.1416F, 0.0F));

		// The rolled cuff is eight columns of two cards: a 2 by 2 at y -0.35, every one pitched
		// -0.194, and a 2 by 1 at y 1.39 pitched between 0.2002 and 0.2603. Both rings are centred
		// at z 0.06: column 5 at -1.8524 and column 1 at 1.9724 lie 1.9124 either side, the same
		// as column 7's x.
		LeftForearm.addOrReplaceChild("Rolled cuff 8-2_r1", CubeListBuilder.create().texOffs(45, 114).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3523F, -0.35F, 1.4123F, -0.194F, -2.3562F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 8-1_r1", CubeListBuilder.create().texOffs(45, 118).addBox(-1.0013F, -0.1748F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.594F, 1.39F, 1.654F, 0.2516F, -2.3562F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 7-2_r1", CubeListBuilder.create().texOffs(45, 120).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9124F, -0.35F, 0.06F, -0.194F, -1.5708F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 7-1_r1", CubeListBuilder.create().texOffs(40, 133).addBox(-1.0013F, -0.1764F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2543F, 1.39F, 0.06F, 0.2305F, -1.5708F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 6-2_r1", CubeListBuilder.create().texOffs(40, 130).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3523F, -0.35F, -1.2923F, -0.194F, -0.7854F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 6-1_r1", CubeListBuilder.create().texOffs(40, 128).addBox(-1.0013F, -0.178F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.594F, 1.39F, -1.534F, 0.2091F, -0.7854F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 5-2_r1", CubeListBuilder.create().texOffs(40, 125).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.35F, -1.8524F, -0.194F, 0.0F, 0.0F));

		// Column 5's lower card, at z -2.1943, has the smallest lower pitch, 0.2002; column 1's at
		// 0.2603 is the largest.
		LeftForearm.addOrReplaceChild("Rolled cuff 5-1_r1", CubeListBuilder.create().texOffs(40, 123).addBox(-1.0013F, -0.1786F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.39F, -2.1943F, 0.2002F, 0.0F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 4-2_r1", CubeListBuilder.create().texOffs(40, 114).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3523F, -0.35F, -1.2923F, -0.194F, 0.7854F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 4-1_r1", CubeListBuilder.create().texOffs(40, 118).addBox(-1.0013F, -0.178F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.594F, 1.39F, -1.534F, 0.2091F, 0.7854F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 3-2_r1", CubeListBuilder.create().texOffs(40, 120).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9124F, -0.35F, 0.06F, -0.194F, 1.5708F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 3-1_r1", CubeListBuilder.create().texOffs(125, 117).addBox(-1.0013F, -0.1764F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2543F, 1.39F, 0.06F, 0.2305F, 1.5708F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 2-2_r1", CubeListBuilder.create().texOffs(130, 116).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3523F, -0.35F, 1.4123F, -0.194F, 2.3562F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 2-1_r1", CubeListBuilder.create().texOffs(130, 114).addBox(-1.0013F, -0.1748F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.594F, 1.39F, 1.654F, 0.2516F, 2.3562F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 1-2_r1", CubeListBuilder.create().texOffs(125, 114).addBox(-1.0013F, -0.1134F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.35F, 1.9724F, -0.194F, 3.1416F, 0.0F));

		LeftForearm.addOrReplaceChild("Rolled cuff 1-1_r1", CubeListBuilder.create().texOffs(110, 116).addBox(-1.0013F, -0.174F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.39F, 2.3143F, 0.2603F, 3.1416F, 0.0F));

		// LeftHand, like RightHand, is a pivot without cubes 5.5 below its forearm; only its yaw
		// and roll change sign.
		PartDefinition LeftHand = LeftForearm.addOrReplaceChild("LeftHand", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 5.5F, 0.0F, 0.1571F, 0.1047F, -0.0873F));

		LeftHand.addOrReplaceChild("Opposed_thumb_r2", CubeListBuilder.create().texOffs(132, 93).addBox(-0.36F, -0.18F, -0.71F, 0.66F, 1.58F, 0.74F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.95F, 0.18F, -0.36F, 0.2094F, 0.0F, 0.576F));

		// The left hand has four slimmer fingers, 0.4 wide against the right's 0.55, and no claw
		// tips. From x -0.779 to 0.779 their lengths run 1.09, 1.27, 1.45 and 1.27 and their rolls
		// 0.3142, 0.1047, -0.1047 and -0.3142, so the fan is symmetric in angle but not in length.
		LeftHand.addOrReplaceChild("Splayed_finger_r4", CubeListBuilder.create().texOffs(56, 98).addBox(-0.2F, 0.0F, -0.36F, 0.4F, 1.09F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.779F, 1.54F, -0.34F, 0.1745F, 0.0F, 0.3142F));

		LeftHand.addOrReplaceChild("Splayed_finger_r5", CubeListBuilder.create().texOffs(35, 85).addBox(-0.2F, 0.0F, -0.36F, 0.4F, 1.27F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2597F, 1.54F, -0.34F, 0.1745F, 0.0F, 0.1047F));

		LeftHand.addOrReplaceChild("Splayed_finger_r6", CubeListBuilder.create().texOffs(92, 14).addBox(-0.2F, 0.0F, -0.36F, 0.4F, 1.45F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2597F, 1.54F, -0.34F, 0.1745F, 0.0F, -0.1047F));

		LeftHand.addOrReplaceChild("Splayed_finger_r7", CubeListBuilder.create().texOffs(21, 80).addBox(-0.2F, 0.0F, -0.36F, 0.4F, 1.27F, 0.72F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.779F, 1.54F, -0.34F, 0.1745F, 0.0F, -0.3142F));

		// The left palm is 1.9 wide against the right's 2.4, with the same height and depth and
		// the opposite 0.0698 roll.
		LeftHand.addOrReplaceChild("Palm_r2", CubeListBuilder.create().texOffs(128, 47).addBox(-0.95F, -0.46F, -0.78F, 1.9F, 2.02F, 1.47F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.2F, 0.0F, 0.0F, 0.0F, -0.0698F));

		// RightLeg hangs from the root at (-2.15, 8.4, 0.14) with rotations of about -2, -3 and 4
		// degrees. Its plates step down to y 14.89; the one solid box, 2.9 by 1.45 by 3.37 from y
		// 14.13, ends at 15.58, which is 23.98 after adding the 8.4 pivot. That box reaches z
		// -2.16 but only 1.21 on the positive side, so it extends toward the side the Mask sits
		// on.
		PartDefinition RightLeg = partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(100, 52).addBox(-1.33F, 13.57F, -1.2695F, 2.7F, 0.06F, 2.619F, new CubeDeformation(0.0F))
				.texOffs(103, 42).addBox(-1.9F, -0.33F, -1.8124F, 3.84F, 0.06F, 3.7248F, new CubeDeformation(0.0F))
				.texOffs(14, 52).addBox(-1.37F, 14.89F, -1.42F, 2.78F, 0.06F, 2.78F, new CubeDeformation(0.0F))
				.texOffs(45, 47).addBox(-1.6F, 10.1F, -1.53F, 3.24F, 0.06F, 3.24F, new CubeDeformation(0.0F))
				.texOffs(31, 51).addBox(-1.43F, 14.13F, -2.16F, 2.9F, 1.45F, 3.37F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.15F, 8.4F, 0.14F, -0.0349F, -0.0524F, 0.0698F));

		// The boot shaft is six columns at yaws that are multiples of 1.0472, a sixth of a turn,
		// each with a 2 by 2 card at y 10.13 and a 2 by 4 card at y 11.6. The columns centre on x
		// 0.02: column 6 at 1.235 and column 2 at -1.195 are each 1.215 away. The lower cards end
		// near y 15.26, inside the solid box that starts at 14.13.
		RightLeg.addOrReplaceChild("Dark boot shaft 6-2_r1", CubeListBuilder.create().texOffs(39, 102).addBox(-1.125F, -0.257F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.235F, 10.13F, 0.7915F, 0.1471F, -2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 6-1_r1", CubeListBuilder.create().texOffs(34, 102).addBox(-1.245F, -0.3399F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.055F, 11.6F, 0.6676F, 0.0125F, -2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 5-2_r1", CubeListBuilder.create().texOffs(21, 102).addBox(-1.125F, -0.2584F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.235F, 10.13F, -0.6115F, 0.1338F, -1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 5-1_r1", CubeListBuilder.create().texOffs(0, 109).addBox(-1.245F, -0.3397F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.055F, 11.6F, -0.5276F, -0.0177F, -1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 4-2_r1", CubeListBuilder.create().texOffs(0, 106).addBox(-1.125F, -0.259F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 10.13F, -1.313F, 0.1271F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 4-1_r1", CubeListBuilder.create().texOffs(5, 105).addBox(-1.24F, -0.3391F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 11.6F, -1.1251F, -0.0327F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 3-2_r1", CubeListBuilder.create().texOffs(10, 104).addBox(-1.125F, -0.2584F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.195F, 10.13F, -0.6115F, 0.1338F, 1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 3-1_r1", CubeListBuilder.create().texOffs(16, 102).addBox(-1.1534F, -0.3397F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.015F, 11.6F, -0.5276F, -0.0177F, 1.0472F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 2-2_r1", CubeListBuilder.create().texOffs(39, 99).addBox(-1.125F, -0.257F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.195F, 10.13F, 0.7915F, 0.1471F, 2.0944F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 2-1_r1", CubeListBuilder.create().texOffs(29, 100).addBox(-1.1534F, -0.3399F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.015F, 11.6F, 0.6676F, 0.0125F, 2.0944F, 0.0F));

		// This column pairs a 3.1416 yaw on its 2 by 2 card with -3.1416 on the 2 by 4 card below,
		// which is the same facing.
		RightLeg.addOrReplaceChild("Dark boot shaft 1-2_r1", CubeListBuilder.create().texOffs(34, 99).addBox(-1.125F, -0.2562F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 10.13F, 1.493F, 0.1538F, 3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Dark boot shaft 1-1_r1", CubeListBuilder.create().texOffs(51, 98).addBox(-1.24F, -0.3394F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 11.6F, 1.2651F, 0.0275F, -3.1416F, 0.0F));

		// The trouser leg is six columns of three cards at y -0.3 (3 by 7), 6.55 (2 by 3) and 8.6
		// (2 by 6). Its yaws, plus or minus 1.0339 and 2.1077, are close to but not equal to the
		// boot's sixths of a turn. The bottom cards end at 8.6 - 0.5 + 6 = 14.1, next to the solid
		// box's top at 14.13, and the top cards cover y -0.37 to 6.63, overlapping the middle row.
		RightLeg.addOrReplaceChild("Dark trouser leg 6-3_r1", CubeListBuilder.create().texOffs(34, 69).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.46F, -0.3F, 0.8564F, 0.0301F, -2.1077F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 6-2_r1", CubeListBuilder.create().texOffs(46, 98).addBox(-1.1138F, -0.4667F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.28F, 6.55F, 0.7556F, 0.1266F, -2.1077F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 6-1_r1", CubeListBuilder.create().texOffs(106, 82).addBox(-1.2046F, -0.5F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0925F, 8.6F, 0.5606F, 0.0056F, -2.1077F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 5-3_r1", CubeListBuilder.create().texOffs(49, 63).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.46F, -0.3F, -0.7564F, 0.0301F, -1.0339F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 5-2_r1", CubeListBuilder.create().texOffs(65, 97).addBox(-1.1138F, -0.4715F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.28F, 6.55F, -0.6556F, 0.0822F, -1.0339F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 5-1_r1", CubeListBuilder.create().texOffs(101, 82).addBox(-1.2082F, -0.4994F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0925F, 8.6F, -0.6406F, 0.0219F, -1.0339F, 0.0F));

		// Column 4 sits at x 0.02, the same x as the boot columns on the z axis, so both rings
		// share the leg's slightly shifted axis.
		RightLeg.addOrReplaceChild("Dark trouser leg 4-3_r1", CubeListBuilder.create().texOffs(7, 73).addBox(-1.975F, -0.0735F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, -0.3F, -1.5629F, 0.0294F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 4-2_r1", CubeListBuilder.create().texOffs(60, 97).addBox(-1.095F, -0.4732F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 6.55F, -1.3613F, 0.0585F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 4-1_r1", CubeListBuilder.create().texOffs(117, 79).addBox(-1.22F, -0.4989F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 8.6F, -1.2413F, 0.0294F, 0.0F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 3-3_r1", CubeListBuilder.create().texOffs(0, 73).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.42F, -0.3F, -0.7564F, 0.0301F, 1.0339F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 3-2_r1", CubeListBuilder.create().texOffs(83, 96).addBox(-1.1138F, -0.4715F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.24F, 6.55F, -0.6556F, 0.0822F, 1.0339F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 3-1_r1", CubeListBuilder.create().texOffs(112, 79).addBox(-1.236F, -0.4994F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0525F, 8.6F, -0.6406F, 0.0219F, 1.0339F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 2-3_r1", CubeListBuilder.create().texOffs(18, 72).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.42F, -0.3F, 0.8564F, 0.0301F, 2.1077F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 2-2_r1", CubeListBuilder.create().texOffs(78, 96).addBox(-1.1138F, -0.4667F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.24F, 6.55F, 0.7556F, 0.1266F, 2.1077F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 2-1_r1", CubeListBuilder.create().texOffs(96, 80).addBox(-1.236F, -0.5F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0525F, 8.6F, 0.5606F, 0.0056F, 2.1077F, 0.0F));

		// Column 1 at z 1.6629 and column 4 at -1.5629 put this ring's centre at z 0.05 rather
		// than on the leg pivot.
		RightLeg.addOrReplaceChild("Dark trouser leg 1-3_r1", CubeListBuilder.create().texOffs(27, 67).addBox(-1.975F, -0.0735F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, -0.3F, 1.6629F, 0.0294F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 1-2_r1", CubeListBuilder.create().texOffs(73, 96).addBox(-1.095F, -0.4641F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 6.55F, 1.4613F, 0.1453F, -3.1416F, 0.0F));

		RightLeg.addOrReplaceChild("Dark trouser leg 1-1_r1", CubeListBuilder.create().texOffs(91, 80).addBox(-1.22F, -0.5F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.02F, 8.6F, 1.1613F, -0.0026F, -3.1416F, 0.0F));

		// LeftLeg is RightLeg reflected across x = 0: the pivot moves to x 2.15 and each plate's x
		// range flips, for example -1.33 to 1.37 on the right becomes -1.37 to 1.33 here. All
		// three rotations change sign, pitch included, so this leg pitches by 0.0349 where the
		// right one pitches by -0.0349. Plate sizes and heights match; only the texture offsets
		// differ.
		PartDefinition LeftLeg = partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(112, 52).addBox(-1.37F, 13.57F, -1.2695F, 2.7F, 0.06F, 2.619F, new CubeDeformation(0.0F))
				.texOffs(46, 42).addBox(-1.94F, -0.33F, -1.8124F, 3.84F, 0.06F, 3.7248F, new CubeDeformation(0.0F))
				.texOffs(14, 56).addBox(-1.41F, 14.89F, -1.42F, 2.78F, 0.06F, 2.78F, new CubeDeformation(0.0F))
				.texOffs(59, 47).addBox(-1.64F, 10.1F, -1.53F, 3.24F, 0.06F, 3.24F, new CubeDeformation(0.0F))
				.texOffs(73, 48).addBox(-1.47F, 14.13F, -2.16F, 2.9F, 1.45F, 3.37F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.15F, 8.4F, 0.14F, 0.0349F, 0.0524F, -0.0698F));

		// These child names use underscores and end in _r2. Names only have to be unique under one
		// parent, because addOrReplaceChild replaces a same-named child of that parent; all
		// LeftLeg names differ, so each call adds a card. This column 6 at x 1.195 with yaw
		// -2.0944 mirrors the right leg's column 2 at -1.195 with yaw 2.0944.
		LeftLeg.addOrReplaceChild("Dark_boot_shaft_6-2_r2", CubeListBuilder.create().texOffs(0, 122).addBox(-1.125F, -0.257F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.195F, 10.13F, 0.7915F, 0.1471F, -2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_6-1_r2", CubeListBuilder.create().texOffs(25, 109).addBox(-1.245F, -0.3399F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.015F, 11.6F, 0.6676F, 0.0125F, -2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_5-2_r2", CubeListBuilder.create().texOffs(5, 118).addBox(-1.125F, -0.2584F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.195F, 10.13F, -0.6115F, 0.1338F, -1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_5-1_r2", CubeListBuilder.create().texOffs(0, 117).addBox(-1.245F, -0.3397F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.015F, 11.6F, -0.5276F, -0.0177F, -1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_4-2_r2", CubeListBuilder.create().texOffs(5, 115).addBox(-1.125F, -0.259F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 10.13F, -1.313F, 0.1271F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_4-1_r2", CubeListBuilder.create().texOffs(10, 114).addBox(-1.24F, -0.3391F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 11.6F, -1.1251F, -0.0327F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_3-2_r2", CubeListBuilder.create().texOffs(15, 112).addBox(-1.125F, -0.2584F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.235F, 10.13F, -0.6115F, 0.1338F, 1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_3-1_r2", CubeListBuilder.create().texOffs(20, 109).addBox(-1.1534F, -0.3397F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.055F, 11.6F, -0.5276F, -0.0177F, 1.0472F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_2-2_r2", CubeListBuilder.create().texOffs(10, 111).addBox(-1.125F, -0.257F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.235F, 10.13F, 0.7915F, 0.1471F, 2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_2-1_r2", CubeListBuilder.create().texOffs(15, 107).addBox(-1.1534F, -0.3399F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.055F, 11.6F, 0.6676F, 0.0125F, 2.0944F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_1-2_r2", CubeListBuilder.create().texOffs(0, 114).addBox(-1.125F, -0.2562F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 10.13F, 1.493F, 0.1538F, 3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_boot_shaft_1-1_r2", CubeListBuilder.create().texOffs(5, 110).addBox(-1.24F, -0.3394F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 11.6F, 1.2651F, 0.0275F, -3.1416F, 0.0F));

		// As with the boot cards, column 6 here mirrors the right leg's column 2: x 1.42 against
		// -1.42 and yaw -2.1077 against 2.1077, with the same y, z, pitch and size.
		LeftLeg.addOrReplaceChild("Dark_trouser_leg_6-3_r2", CubeListBuilder.create().texOffs(56, 63).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.42F, -0.3F, 0.8564F, 0.0301F, -2.1077F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_6-2_r2", CubeListBuilder.create().texOffs(10, 107).addBox(-1.1138F, -0.4667F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.24F, 6.55F, 0.7556F, 0.1266F, -2.1077F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_6-1_r2", CubeListBuilder.create().texOffs(126, 87).addBox(-1.2046F, -0.5F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0525F, 8.6F, 0.5606F, 0.0056F, -2.1077F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_5-3_r2", CubeListBuilder.create().texOffs(7, 81).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.42F, -0.3F, -0.7564F, 0.0301F, -1.0339F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_5-2_r2", CubeListBuilder.create().texOffs(31, 107).addBox(-1.1138F, -0.4715F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.24F, 6.55F, -0.6556F, 0.0822F, -1.0339F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_5-1_r2", CubeListBuilder.create().texOffs(121, 87).addBox(-1.2082F, -0.4994F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0525F, 8.6F, -0.6406F, 0.0219F, -1.0339F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_4-3_r2", CubeListBuilder.create().texOffs(0, 81).addBox(-1.975F, -0.0735F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, -0.3F, -1.5629F, 0.0294F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_4-2_r2", CubeListBuilder.create().texOffs(26, 105).addBox(-1.095F, -0.4732F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 6.55F, -1.3613F, 0.0585F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_4-1_r2", CubeListBuilder.create().texOffs(116, 86).addBox(-1.22F, -0.4989F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 8.6F, -1.2413F, 0.0294F, 0.0F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_3-3_r2", CubeListBuilder.create().texOffs(14, 80).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.46F, -0.3F, -0.7564F, 0.0301F, 1.0339F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_3-2_r2", CubeListBuilder.create().texOffs(21, 105).addBox(-1.1138F, -0.4715F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.28F, 6.55F, -0.6556F, 0.0822F, 1.0339F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_3-1_r2", CubeListBuilder.create().texOffs(111, 86).addBox(-1.236F, -0.4994F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0925F, 8.6F, -0.6406F, 0.0219F, 1.0339F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_2-3_r2", CubeListBuilder.create().texOffs(25, 75).addBox(-1.9965F, -0.0734F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.46F, -0.3F, 0.8564F, 0.0301F, 2.1077F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_2-2_r2", CubeListBuilder.create().texOffs(39, 105).addBox(-1.1138F, -0.4667F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.28F, 6.55F, 0.7556F, 0.1266F, 2.1077F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_2-1_r2", CubeListBuilder.create().texOffs(127, 80).addBox(-1.236F, -0.5F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0925F, 8.6F, 0.5606F, 0.0056F, 2.1077F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_1-3_r2", CubeListBuilder.create().texOffs(41, 69).addBox(-1.975F, -0.0735F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, -0.3F, 1.6629F, 0.0294F, -3.1416F, 0.0F));

		LeftLeg.addOrReplaceChild("Dark_trouser_leg_1-2_r2", CubeListBuilder.create().texOffs(44, 102).addBox(-1.095F, -0.4641F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 6.55F, 1.4613F, 0.1453F, -3.1416F, 0.0F));

		// This is the last card in the mesh; after it the root holds Body, RightLeg and LeftLeg,
		// and every other part sits somewhere under one of them.
		LeftLeg.addOrReplaceChild("Dark_trouser_leg_1-1_r2", CubeListBuilder.create().texOffs(122, 80).addBox(-1.22F, -0.5F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.02F, 8.6F, 1.1613F, -0.0026F, -3.1416F, 0.0F));

		// The texture is declared 136 by 136, and every texOffs region above has to fit inside it;
		// the tightest reach close to the edge, such as the locks card ending at column 134.72 and
		// the 2 by 1 card at (45, 134) whose rows end at 135. UVs are divided by these sizes, so a
		// texture image of another size is sampled at scaled coordinates.
		return LayerDefinition.create(meshdefinition, 136, 136);
	}

	/**
	 * Passes the caller's pose stack, vertex consumer, packed light, packed overlay and packed
	 * color unchanged to three top-level parts. Each ModelPart.render pushes the pose, applies
	 * that part's offset and rotation, draws its cubes and children, then pops, so the pose stack
	 * ends as it started and the order of the three calls does not change where anything lands.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Drawing Body also draws the head, mask, hair and both arm chains through its children;
		// rendering Head on its own as well would draw it a second time, outside Body's transform.
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		// The legs are not under Body, so each needs its own call here; dropping one removes that
		// leg from the drawing.
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Leaves every part's offset and rotation as baked, so limb swing, age, head yaw and head
	 * pitch have no effect and the model holds one pose. The part fields are public and ModelPart
	 * poses can be changed, and nothing here resets them, so such a change persists across frames
	 * until something writes the pose again.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	
	}
}
