/*
 * Builds and draws a fixed-pose humanoid corpse model for entity rendering, made of posed limbs,
 * with thin panels for torn cloth, loose bindings, eye seals and wrapped fingers. createBodyLayer
 * describes the whole part tree, rooted at Pelvis, on a 96 by 96 texture. The constructor then
 * receives the baked root of that definition and walks it by name to fill the limb fields.
 * setupAnim changes nothing, so every part keeps the pose baked into the definition.
 * renderToBuffer draws Pelvis, and Minecraft's ModelPart render recurses through its children, so
 * that one call draws the entire mesh.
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
 * The type parameter is passed to EntityModel and not used otherwise, so this model can be
 * attached to any Entity subtype.
 */
public class Modelcorpse_four_jimmy<T extends Entity> extends EntityModel<T> {
	/**
	 * Key under which the layer from createBodyLayer is looked up; the namespace, path and the
	 * "main" layer name together must match what the renderer asks for.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "modelcorpse_four_jimmy"), "main");
	/**
	 * Each limb field holds a node of the tree built in createBodyLayer, and children move with
	 * their parents. Only Pelvis is drawn directly; the rest are exposed so other code can pose
	 * individual joints.
	 */
	public final ModelPart Pelvis;
	public final ModelPart Spine;
	public final ModelPart Head;
	public final ModelPart RightArm;
	public final ModelPart RightForearm;
	public final ModelPart RightHand;
	public final ModelPart LeftArm;
	public final ModelPart LeftForearm;
	public final ModelPart LeftHand;
	public final ModelPart RightLeg;
	public final ModelPart RightShin;
	public final ModelPart RightFoot;
	public final ModelPart LeftLeg;
	public final ModelPart LeftShin;
	public final ModelPart LeftFoot;

	public Modelcorpse_four_jimmy(ModelPart root) {
		// The entityCutout render type discards texels below the alpha threshold instead of
		// blending them.
		super(RenderType::entityCutout);
		// Lookups must run parent-first, because each getChild is called on a part fetched by an
		// earlier line; every name must match the string used in createBodyLayer exactly, case
		// included, or the lookup fails.
		this.Pelvis = root.getChild("Pelvis");
		this.Spine = this.Pelvis.getChild("Spine");
		this.Head = this.Spine.getChild("Head");
		this.RightArm = this.Spine.getChild("RightArm");
		this.RightForearm = this.RightArm.getChild("RightForearm");
		this.RightHand = this.RightForearm.getChild("RightHand");
		this.LeftArm = this.Spine.getChild("LeftArm");
		this.LeftForearm = this.LeftArm.getChild("LeftForearm");
		this.LeftHand = this.LeftForearm.getChild("LeftHand");
		this.RightLeg = this.Pelvis.getChild("RightLeg");
		this.RightShin = this.RightLeg.getChild("RightShin");
		this.RightFoot = this.RightShin.getChild("RightFoot");
		this.LeftLeg = this.Pelvis.getChild("LeftLeg");
		this.LeftShin = this.LeftLeg.getChild("LeftShin");
		this.LeftFoot = this.LeftShin.getChild("LeftFoot");
	}

	/**
	 * Box origins and sizes are in model pixels, PartPose offsets place a pivot relative to its
	 * parent's pivot, and rotations are in radians, for example 0.3665 is about 21 degrees.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The Pelvis box is centred on x, spanning -3.56 to -3.56 + 7.12 = 3.56.
		PartDefinition Pelvis = partdefinition.addOrReplaceChild("Pelvis", CubeListBuilder.create().texOffs(69, 0).addBox(-3.56F, -2.19F, -2.485F, 7.12F, 4.24F, 5.09F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.25F, 0.0F));

		// The two cloth panels have different names, which matters because addOrReplaceChild
		// replaces an existing child of the same name. Names with spaces and with underscores are
		// distinct keys, and these "_r" helper parts are never fetched in the constructor; they
		// are drawn only through Pelvis. The panels sit at z 2.74 and -2.67 with opposite 0.1396
		// tilts, so they hang front and back, each 0.2 thick.
		Pelvis.addOrReplaceChild("Torn burial cloth_r1", CubeListBuilder.create().texOffs(0, 55).addBox(-3.86F, 0.0F, 0.0F, 7.72F, 5.58F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.18F, 2.74F, 0.1396F, 0.0F, -0.0524F));

		Pelvis.addOrReplaceChild("Torn_burial_cloth_r2", CubeListBuilder.create().texOffs(19, 53).addBox(-3.86F, 0.0F, 0.0F, 7.72F, 5.58F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.18F, -2.67F, -0.1396F, 0.0F, -0.0524F));

		// The four torso boxes stack upward; the widest one spans y from -14.44 to -14.44 + 4.62 =
		// -9.82. The 0.3665 X rotation hunches the whole torso, and Head and both arms hang from
		// Spine, so they follow it.
		PartDefinition Spine = Pelvis.addOrReplaceChild("Spine", CubeListBuilder.create().texOffs(69, 11).addBox(-3.25F, -5.44F, -2.22F, 6.5F, 5.79F, 4.64F, new CubeDeformation(0.0F))
		.texOffs(37, 0).addBox(-4.675F, -10.38F, -2.475F, 9.35F, 5.3F, 5.87F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-5.815F, -14.44F, -2.12F, 11.63F, 4.62F, 6.14F, new CubeDeformation(0.0F))
		.texOffs(0, 23).addBox(-2.9F, -15.07F, -3.095F, 5.8F, 3.5F, 3.95F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.2F, 0.0F, 0.3665F, 0.0F, -0.0698F));

		// This binding and the next sit at mirrored x of 4.15 and -4.15, but at different heights
		// and tilts.
		Spine.addOrReplaceChild("Loose black binding_r1", CubeListBuilder.create().texOffs(53, 62).addBox(-0.73F, 0.0F, 0.0F, 1.18F, 5.48F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.15F, -6.28F, -2.26F, -0.1047F, 0.0F, 0.2443F));

		Spine.addOrReplaceChild("Loose_black_binding_r2", CubeListBuilder.create().texOffs(92, 54).addBox(-0.73F, 0.0F, 0.0F, 1.18F, 5.0F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.15F, -7.3F, -2.57F, -0.1047F, 0.0F, -0.192F));

		// The pivot at y -10.3, z -3.1 inside Spine puts the neck toward the front of the torso.
		// The third box is the main skull, whose front face is at z -3.72.
		PartDefinition Head = Spine.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(60, 31).addBox(-2.21F, -6.14F, -3.275F, 4.42F, 1.0F, 4.05F, new CubeDeformation(0.0F))
		.texOffs(23, 13).addBox(-2.78F, -5.29F, -3.55F, 5.56F, 1.07F, 4.52F, new CubeDeformation(0.0F))
		.texOffs(0, 12).addBox(-3.05F, -4.43F, -3.72F, 6.1F, 4.63F, 4.74F, new CubeDeformation(0.0F))
		.texOffs(45, 22).addBox(-2.645F, 0.0F, -3.52F, 5.29F, 1.78F, 4.46F, new CubeDeformation(0.0F))
		.texOffs(37, 51).addBox(-1.95F, 1.66F, -3.23F, 3.9F, 0.94F, 3.88F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -10.3F, -3.1F, -0.1745F, 0.1047F, 0.2269F));

		Head.addOrReplaceChild("Loose_black_binding_r3", CubeListBuilder.create().texOffs(92, 47).addBox(-0.73F, 0.0F, 0.0F, 1.18F, 5.53F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.04F, -0.86F, -0.2F, -0.1047F, 0.0F, -0.3142F));

		Head.addOrReplaceChild("Loose_black_binding_r4", CubeListBuilder.create().texOffs(71, 54).addBox(-0.73F, 0.0F, 0.0F, 1.18F, 5.93F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.94F, 0.45F, -2.24F, -0.1047F, 0.0F, 0.2443F));

		// At z of about -3.99, this seal lies just in front of the skull face at -3.72, so it is
		// not hidden inside it.
		Head.addOrReplaceChild("Small opposing eye seal_r1", CubeListBuilder.create().texOffs(56, 76).addBox(-1.2F, -1.95F, -0.09F, 2.18F, 3.86F, 0.16F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.87F, -1.11F, -3.99F, 0.0F, -0.1571F, -0.2269F));

		// Same placement as the small seal, at z -4.04 on the opposite side (x 1.1 versus -1.87).
		Head.addOrReplaceChild("Large diagonal eye seal_r1", CubeListBuilder.create().texOffs(85, 23).addBox(-1.95F, -2.35F, -0.08F, 3.85F, 4.8F, 0.17F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.1F, -2.18F, -4.04F, 0.0F, 0.0698F, -0.1047F));

		// The pivot at x -6.1 mirrors LeftArm's 6.1. The shoulder boxes are mirrored too (-3.03 to
		// 1.83 here, -1.83 to 3.03 on the left), but the rotations are not, so the two arms rest
		// differently.
		PartDefinition RightArm = Spine.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(78, 31).addBox(-2.365F, -0.95F, -1.98F, 3.81F, 1.2F, 4.2F, new CubeDeformation(0.0F))
		.texOffs(45, 13).addBox(-3.03F, -0.13F, -2.47F, 4.86F, 2.66F, 5.2F, new CubeDeformation(0.0F))
		.texOffs(66, 23).addBox(-3.15F, 2.28F, -2.18F, 4.3F, 1.5F, 4.62F, new CubeDeformation(0.0F))
		.texOffs(75, 47).addBox(-3.37F, 2.71F, -2.01F, 3.84F, 7.44F, 4.1F, new CubeDeformation(0.0F))
		.texOffs(60, 38).addBox(-3.475F, 4.97F, -2.085F, 4.05F, 1.62F, 4.25F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.1F, -13.85F, 0.1F, 0.2967F, -0.0698F, 0.4712F));

		// The offset y of 10.0 places the elbow near the end of the long upper-arm box, which
		// reaches 2.71 + 7.44 = 10.15.
		PartDefinition RightForearm = RightArm.addOrReplaceChild("RightForearm", CubeListBuilder.create().texOffs(54, 54).addBox(-1.84F, -1.14F, -1.9F, 3.68F, 2.55F, 3.86F, new CubeDeformation(0.0F))
		.texOffs(0, 62).addBox(-1.79F, 0.78F, -1.955F, 3.58F, 6.1F, 3.87F, new CubeDeformation(0.0F))
		.texOffs(30, 87).addBox(-1.36F, 6.52F, -1.6F, 2.72F, 3.46F, 3.02F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.45F, 10.0F, 0.0F, -0.6283F, -0.0873F, -0.8727F));

		// The wrist offset of 9.6 matches the end of the forearm's last box, 6.52 + 3.46 = 9.98.
		PartDefinition RightHand = RightForearm.addOrReplaceChild("RightHand", CubeListBuilder.create().texOffs(44, 76).addBox(-1.76F, -0.32F, -1.035F, 3.52F, 2.94F, 1.83F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 9.6F, -0.1F, -0.1745F, -0.1047F, 0.1396F));

		// Thumb and fingers attach at y 2.35, inside the palm box that ends at -0.32 + 2.94 =
		// 2.62; each box starts at y 0, so it grows downward from its own pivot.
		RightHand.addOrReplaceChild("Opposing thumb_r1", CubeListBuilder.create().texOffs(56, 85).addBox(-0.455F, 0.0F, -0.48F, 0.91F, 2.37F, 0.96F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4F, 0.86F, -0.49F, -0.3491F, 0.0F, -0.7679F));

		// The four fingers share one box shape and vary only in length, x position and curl.
		RightHand.addOrReplaceChild("Wrapped finger 4_r1", CubeListBuilder.create().texOffs(67, 62).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 2.77F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.32F, 2.35F, -0.18F, -0.3316F, 0.0F, 0.2443F));

		RightHand.addOrReplaceChild("Wrapped finger 3_r1", CubeListBuilder.create().texOffs(58, 68).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 3.58F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.45F, 2.35F, -0.18F, -0.2967F, 0.0F, 0.0873F));

		RightHand.addOrReplaceChild("Wrapped finger 2_r1", CubeListBuilder.create().texOffs(57, 62).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 3.73F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.44F, 2.35F, -0.18F, -0.2618F, 0.0F, -0.0698F));

		RightHand.addOrReplaceChild("Wrapped finger 1_r1", CubeListBuilder.create().texOffs(63, 68).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 3.03F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.33F, 2.35F, -0.18F, -0.2269F, 0.0F, -0.2269F));

		// LeftArm mirrors RightArm's boxes across x = 0 with its own texture offsets, so each side
		// has separate UVs.
		PartDefinition LeftArm = Spine.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(39, 44).addBox(-1.445F, -0.95F, -1.98F, 3.81F, 1.2F, 4.2F, new CubeDeformation(0.0F))
		.texOffs(23, 20).addBox(-1.83F, -0.13F, -2.47F, 4.86F, 2.66F, 5.2F, new CubeDeformation(0.0F))
		.texOffs(20, 38).addBox(-1.15F, 2.28F, -2.18F, 4.3F, 1.5F, 4.62F, new CubeDeformation(0.0F))
		.texOffs(36, 57).addBox(-0.47F, 2.71F, -2.01F, 3.84F, 7.44F, 4.1F, new CubeDeformation(0.0F))
		.texOffs(19, 46).addBox(-0.575F, 4.97F, -2.085F, 4.05F, 1.62F, 4.25F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.1F, -13.85F, 0.1F, -0.1571F, 0.0698F, -0.3665F));

		PartDefinition LeftForearm = LeftArm.addOrReplaceChild("LeftForearm", CubeListBuilder.create().texOffs(17, 60).addBox(-1.84F, -1.14F, -1.9F, 3.68F, 2.55F, 3.86F, new CubeDeformation(0.0F))
		.texOffs(0, 73).addBox(-1.79F, 0.78F, -1.955F, 3.58F, 6.1F, 3.87F, new CubeDeformation(0.0F))
		.texOffs(43, 87).addBox(-1.36F, 6.52F, -1.6F, 2.72F, 3.46F, 3.02F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.45F, 10.0F, 0.0F, -0.576F, 0.0873F, 0.3142F));

		PartDefinition LeftHand = LeftForearm.addOrReplaceChild("LeftHand", CubeListBuilder.create().texOffs(46, 70).addBox(-1.76F, -0.32F, -1.035F, 3.52F, 2.94F, 1.83F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 9.6F, -0.1F, -0.0873F, 0.1047F, -0.1396F));

		// The left hand's fingers use negated x and negated Z rotations of the right hand's, and
		// the "_r2" suffix keeps their names distinct from the right side's.
		LeftHand.addOrReplaceChild("Opposing_thumb_r2", CubeListBuilder.create().texOffs(64, 80).addBox(-0.455F, 0.0F, -0.48F, 0.91F, 2.37F, 0.96F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4F, 0.86F, -0.49F, -0.3491F, 0.0F, 0.7679F));

		LeftHand.addOrReplaceChild("Wrapped_finger_4_r2", CubeListBuilder.create().texOffs(61, 85).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 2.77F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.32F, 2.35F, -0.18F, -0.3316F, 0.0F, -0.2443F));

		LeftHand.addOrReplaceChild("Wrapped_finger_3_r2", CubeListBuilder.create().texOffs(62, 74).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 3.58F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.45F, 2.35F, -0.18F, -0.2967F, 0.0F, -0.0873F));

		LeftHand.addOrReplaceChild("Wrapped_finger_2_r2", CubeListBuilder.create().texOffs(62, 62).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 3.73F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.44F, 2.35F, -0.18F, -0.2618F, 0.0F, 0.0698F));

		LeftHand.addOrReplaceChild("Wrapped_finger_1_r2", CubeListBuilder.create().texOffs(56, 90).addBox(-0.37F, 0.0F, -0.395F, 0.74F, 3.03F, 0.79F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.33F, 2.35F, -0.18F, -0.2269F, 0.0F, 0.2269F));

		// The thigh box is 7.99 tall and the knee box ends at 7.53 + 2.75 = 10.28, so the shin
		// pivot at 9.2 falls inside the knee.
		PartDefinition RightLeg = Pelvis.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(41, 30).addBox(-2.115F, -0.02F, -2.3F, 4.23F, 7.99F, 4.72F, new CubeDeformation(0.0F))
		.texOffs(78, 38).addBox(-2.01F, 7.53F, -2.27F, 4.02F, 2.75F, 4.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.45F, -0.5F, 0.0F, -0.5934F, -0.1222F, 0.2443F));

		// The 0.9599 X rotation bends the knee sharply; RightFoot is the last joint and has no
		// child parts, so it is not kept in a local variable.
		PartDefinition RightShin = RightLeg.addOrReplaceChild("RightShin", CubeListBuilder.create().texOffs(16, 68).addBox(-1.85F, 0.13F, -1.85F, 3.7F, 5.49F, 3.8F, new CubeDeformation(0.0F))
		.texOffs(16, 79).addBox(-1.48F, 5.16F, -1.665F, 2.96F, 3.49F, 3.27F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 9.2F, 0.0F, 0.9599F, 0.0F, -0.1047F));

		// The second box reaches z -4.52, so the sole extends forward of the ankle pivot; the two
		// thin boxes at z -1.35 and -2.98 are bands across the foot.
		RightShin.addOrReplaceChild("RightFoot", CubeListBuilder.create().texOffs(16, 87).addBox(-1.56F, -0.56F, -1.67F, 3.12F, 1.58F, 3.24F, new CubeDeformation(0.0F))
		.texOffs(21, 29).addBox(-1.65F, 0.35F, -4.52F, 3.3F, 1.83F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(32, 76).addBox(-1.72F, 0.2F, -1.35F, 3.44F, 0.65F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(16, 93).addBox(-1.72F, 0.2F, -2.98F, 3.44F, 0.65F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 8.5F, 0.0F, -0.3665F, 0.0F, -0.1396F));

		// Its boxes match RightLeg's; only the texture offsets and the mirrored pivot and
		// rotations differ, and the X bend is smaller (-0.4189 against -0.5934).
		PartDefinition LeftLeg = Pelvis.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(0, 41).addBox(-2.115F, -0.02F, -2.3F, 4.23F, 7.99F, 4.72F, new CubeDeformation(0.0F))
		.texOffs(57, 45).addBox(-2.01F, 7.53F, -2.27F, 4.02F, 2.75F, 4.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.45F, -0.5F, 0.0F, -0.4189F, 0.1222F, -0.2443F));

		// The knee bend is 0.8203 here against 0.9599 on the right, so the legs rest unevenly.
		PartDefinition LeftShin = LeftLeg.addOrReplaceChild("LeftShin", CubeListBuilder.create().texOffs(0, 84).addBox(-1.85F, 0.13F, -1.85F, 3.7F, 5.49F, 3.8F, new CubeDeformation(0.0F))
		.texOffs(30, 79).addBox(-1.48F, 5.16F, -1.665F, 2.96F, 3.49F, 3.27F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 9.2F, 0.0F, 0.8203F, 0.0F, 0.1047F));

		LeftShin.addOrReplaceChild("LeftFoot", CubeListBuilder.create().texOffs(32, 70).addBox(-1.56F, -0.56F, -1.67F, 3.12F, 1.58F, 3.24F, new CubeDeformation(0.0F))
		.texOffs(0, 32).addBox(-1.65F, 0.35F, -4.52F, 3.3F, 1.83F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(44, 82).addBox(-1.72F, 0.2F, -1.35F, 3.44F, 0.65F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(54, 82).addBox(-1.72F, 0.2F, -2.98F, 3.44F, 0.65F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 8.5F, 0.0F, -0.4014F, 0.0F, 0.1396F));

		// UVs are computed as texture offsets divided by this 96 by 96 size, so a texture image of
		// another size will map stretched.
		return LayerDefinition.create(meshdefinition, 96, 96);
	}

	/**
	 * Leaves every part at its baked pose; limb swing, age and head angles have no effect.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * Only Pelvis is drawn because every other part descends from it; a part added to the mesh
	 * root instead of under Pelvis would not be rendered.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
		Pelvis.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}

}
