/*
 * Builds and draws a fixed, unanimated model made almost entirely of thin panels. createBodyLayer
 * describes a tree of named parts, the game bakes that description into ModelPart objects, and the
 * constructor pulls seven named parts out of the baked tree. Float is the single child of the
 * root; it carries Body, RightCuff and LeftCuff, and Body carries Head, BoundArms and Mantle,
 * while every other part is a leaf under one of those seven. Drawing starts from Float alone, so
 * each part is placed through all its parents' poses. The part names used when building and when
 * looking up must match exactly.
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
 * The entity type is left generic, so the model can be bound to any Entity subclass; nothing in
 * the class reads the entity, since setupAnim ignores its arguments and renderToBuffer never
 * receives one. The baked root handed to the constructor must come from createBodyLayer's
 * definition, because the constructor expects that exact tree of names.
 */
public class Modelcorpse_two_alfred<T extends Entity> extends EntityModel<T> {
	/**
	 * The renderer obtains the baked root by this key, ixnetix:modelcorpse_two_alfred with
	 * layer "main". Registering the layer and looking it up have to use the same key, or no model
	 * is found for it.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelcorpse_two_alfred"), "main");
	/**
	 * Top of the drawn tree and the only part rendered directly; renderToBuffer hands it the pose
	 * stack and every other part is reached through its children. Its pivot sits 7 units down from
	 * the model origin (model Y grows downward), so changing its y before rendering moves every
	 * part together.
	 */
	public final ModelPart Float;
	/**
	 * Child of Float with a zero offset, so it shares Float's pivot. Head, BoundArms and Mantle
	 * hang from it, so turning Body would carry all three along, while the two cuffs would not
	 * move because they hang from Float directly.
	 */
	public final ModelPart Body;
	/**
	 * Pivot 10.2 units above Body's, which is 3.2 units above the model origin (7 - 10.2 = -3.2).
	 * It is baked with a small tilt rather than zero angles, so code that sets its angles replaces
	 * that tilt instead of adding to it.
	 */
	public final ModelPart Head;
	/**
	 * Pivot 6.5 units above Body's; all of its panels and boxes are positioned from that point, so
	 * moving this one part moves the whole group together.
	 */
	public final ModelPart BoundArms;
	/**
	 * Carries no boxes of its own; it only supplies a pivot 10 units above Body from which its
	 * shroud panels are placed.
	 */
	public final ModelPart Mantle;
	/**
	 * Hangs from Float at x -3.15, 4.9 units below Float's pivot; LeftCuff uses the same y and z
	 * with x +3.15.
	 */
	public final ModelPart RightCuff;
	public final ModelPart LeftCuff;

	/**
	 * Finds parts by name in the baked tree. ModelPart.getChild throws when a name is missing, so
	 * renaming a part in createBodyLayer without changing the matching string here makes
	 * construction fail. Each lookup must be made on the right parent: Head, BoundArms and Mantle
	 * exist only among Body's children, so Body has to be fetched first and asked for them.
	 */
	public Modelcorpse_two_alfred(ModelPart root) {
		// EntityModel keeps this factory to turn a texture location into a render type.
		// entityCutout tests alpha rather than blending, so fully transparent texels are
		// discarded, and the flat panels take their outline from the texture's transparent areas
		// instead of showing as full rectangles.
		super(RenderType::entityCutout);
		// Root has only this one child; asking root for any other name here would throw.
		this.Float = root.getChild("Float");
		this.Body = this.Float.getChild("Body");
		this.Head = this.Body.getChild("Head");
		this.BoundArms = this.Body.getChild("BoundArms");
		this.Mantle = this.Body.getChild("Mantle");
		// Both cuffs are children of Float, not Body, so they are looked up on Float.
		this.RightCuff = this.Float.getChild("RightCuff");
		this.LeftCuff = this.Float.getChild("LeftCuff");
	}

	/**
	 * Builds the unbaked mesh; the game bakes the returned LayerDefinition into the ModelPart tree
	 * given to the constructor. Each addOrReplaceChild returns the new child's definition, which
	 * is kept in a local only when further parts must hang from it; leaf panels are added and not
	 * kept. PartPose offsets are relative to the parent's pivot, and its angles are in radians.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		// The root definition has no boxes and no pose; it only holds Float, the one child the
		// constructor reads from it.
		PartDefinition partdefinition = meshdefinition.getRoot();
		// Float's own geometry is two plates only 0.06 units thick, 9.84 by 5.7072 at y 8.32 and
		// 10.46 by 6.0668 at y 0.72. Each box is centred in X because its min x is minus half its
		// width (-4.92 + 9.84 / 2 = 0), while in Z they sit 0.05 either side of the pivot (-2.9036
		// + 2.8536 = -0.05). texOffs sets the top-left corner of each box's unfolded region in the
		// 128 by 128 texture.
		PartDefinition Float = partdefinition.addOrReplaceChild("Float", CubeListBuilder.create().texOffs(0, 17).addBox(-4.92F, 8.32F, -2.9036F, 9.84F, 0.06F, 5.7072F, new CubeDeformation(0.0F)).texOffs(73, 9).addBox(-5.23F, 0.72F, -2.9834F, 10.46F, 0.06F, 6.0668F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 7.0F, 0.0F));
		// Every "Tailored breeches" leaf is one box of zero depth, which draws as a flat rectangle
		// in its own XY plane and is then turned by its pose. The numbered columns go round
		// Float's pivot by yaw: 1 at 3.1416, 2 at 2.616, 3 at 1.5708, 4 at 0.5256, 5 at 0, and 6
		// to 8 with the signs of 4 to 2 flipped. Within a column the suffixes -1, -2 and -3 sit at
		// y 6.9, 2.2 and 0.75.
		Float.addOrReplaceChild("Tailored breeches 8-3_r1", CubeListBuilder.create().texOffs(93, 72).addBox(-2.299F, -0.2222F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4167F, 0.75F, 2.0317F, -0.3706F, -2.616F, 0.0F));
		// Rows share pivot heights across all columns, so moving one row up or down means changing
		// the y in eight lines, one per column, to keep the ring level.
		Float.addOrReplaceChild("Tailored breeches 8-2_r1", CubeListBuilder.create().texOffs(0, 67).addBox(-3.0424F, -0.1353F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.9524F, 2.2F, 2.3724F, -0.1117F, -2.616F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 8-1_r1", CubeListBuilder.create().texOffs(11, 65).addBox(-2.6861F, -0.499F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5207F, 6.9F, 2.652F, 0.7608F, -2.616F, 0.0F));
		// Columns 3 and 7 use a yaw of exactly a quarter turn (1.5708 radians), which stands each
		// panel edge-on to the X axis; their pivots sit out at x ±4.8319 to ±6.3932 with z close
		// to 0.
		Float.addOrReplaceChild("Tailored breeches 7-3_r1", CubeListBuilder.create().texOffs(120, 31).addBox(-1.5622F, -0.182F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8319F, 0.75F, 0.05F, -0.4815F, -1.5708F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 7-2_r1", CubeListBuilder.create().texOffs(84, 72).addBox(-2.4491F, -0.1159F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5895F, 2.2F, 0.08F, -0.1694F, -1.5708F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 7-1_r1", CubeListBuilder.create().texOffs(75, 72).addBox(-2.3991F, -0.3256F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.3932F, 6.9F, 0.03F, 0.9054F, -1.5708F, 0.0F));
		// Column 6 mirrors column 4 across x = 0: the same y, z and pitch, with x and yaw negated
		// (3.4167 and -0.5256 here, -3.4167 and 0.5256 for 4-3).
		Float.addOrReplaceChild("Tailored breeches 6-3_r1", CubeListBuilder.create().texOffs(66, 72).addBox(-1.7199F, -0.2312F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4167F, 0.75F, -1.9317F, -0.3392F, -0.5256F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 6-2_r1", CubeListBuilder.create().texOffs(24, 62).addBox(-2.4691F, -0.1301F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.9524F, 2.2F, -2.2124F, -0.1298F, -0.5256F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 6-1_r1", CubeListBuilder.create().texOffs(0, 64).addBox(-2.7703F, -0.0454F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5207F, 6.9F, -2.592F, 0.7082F, -0.5256F, 0.0F));
		// Column 5 has zero yaw and lies on the x = 0 line, so only its pitch turns it; the pitch
		// climbs from -0.2752 on the top row (y 0.75) through -0.1094 to 0.5999 on the bottom row
		// (y 6.9), while z moves out from -2.7525 to -3.6781.
		Float.addOrReplaceChild("Tailored breeches 5-3_r1", CubeListBuilder.create().texOffs(13, 62).addBox(-2.6198F, -0.2467F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.75F, -2.7525F, -0.2752F, 0.0F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 5-2_r1", CubeListBuilder.create().texOffs(31, 52).addBox(-3.2868F, -0.1359F, 0.0F, 6.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.2F, -3.1619F, -0.1094F, 0.0F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 5-1_r1", CubeListBuilder.create().texOffs(44, 51).addBox(-3.2868F, -0.1217F, 0.0F, 6.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.9F, -3.6781F, 0.5999F, 0.0F, 0.0F));
		// The yaw of each column and its opposite partner add to π: 0.5256 here plus 2.616 for
		// column 2 gives 3.1416, which is what keeps the columns evenly matched on either side of
		// the x axis.
		Float.addOrReplaceChild("Tailored breeches 4-3_r1", CubeListBuilder.create().texOffs(118, 70).addBox(-2.299F, -0.2312F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4167F, 0.75F, -1.9317F, -0.3392F, 0.5256F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 4-2_r1", CubeListBuilder.create().texOffs(63, 62).addBox(-3.0424F, -0.1301F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9524F, 2.2F, -2.2124F, -0.1298F, 0.5256F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 4-1_r1", CubeListBuilder.create().texOffs(116, 41).addBox(-2.6058F, -0.0454F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5207F, 6.9F, -2.592F, 0.7082F, 0.5256F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 3-3_r1", CubeListBuilder.create().texOffs(85, 51).addBox(-1.6222F, -0.182F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8319F, 0.75F, 0.05F, -0.4815F, 1.5708F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 3-2_r1", CubeListBuilder.create().texOffs(118, 64).addBox(-2.3491F, -0.1159F, 0.0F, 4.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.5895F, 2.2F, 0.08F, -0.1694F, 1.5708F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 3-1_r1", CubeListBuilder.create().texOffs(118, 60).addBox(-2.3991F, -0.3256F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.3932F, 6.9F, 0.03F, 0.9054F, 1.5708F, 0.0F));
		// Columns 2 and 8 mirror each other in pose: the same y, z and pitch, with x and yaw
		// negated (-3.4167 with 2.616 here, 3.4167 with -2.616 for 8-3). They are separate
		// definitions with their own box ranges (min x -1.75 here against -2.299), so editing one
		// side never updates the other.
		Float.addOrReplaceChild("Tailored breeches 2-3_r1", CubeListBuilder.create().texOffs(118, 51).addBox(-1.75F, -0.2222F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4167F, 0.75F, 2.0317F, -0.3706F, 2.616F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 2-2_r1", CubeListBuilder.create().texOffs(52, 60).addBox(-2.419F, -0.1353F, 0.0F, 5.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9524F, 2.2F, 2.3724F, -0.1117F, 2.616F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 2-1_r1", CubeListBuilder.create().texOffs(116, 37).addBox(-2.7703F, -0.499F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5207F, 6.9F, 2.652F, 0.7608F, 2.616F, 0.0F));
		// Column 1 uses 3.1416, a half turn, so its panels face the opposite way from column 5's;
		// its z values, from 2.8525 to 3.7381, sit on the other side of Float's pivot from column
		// 5's, and its pitches differ slightly from column 5's (-0.3131 against -0.2752 on the top
		// row).
		Float.addOrReplaceChild("Tailored breeches 1-3_r1", CubeListBuilder.create().texOffs(116, 34).addBox(-2.6198F, -0.238F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.75F, 2.8525F, -0.3131F, 3.1416F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 1-2_r1", CubeListBuilder.create().texOffs(59, 50).addBox(-3.2868F, -0.1408F, 0.0F, 6.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.2F, 3.3219F, -0.0883F, 3.1416F, 0.0F));
		Float.addOrReplaceChild("Tailored breeches 1-1_r1", CubeListBuilder.create().texOffs(31, 49).addBox(-3.2868F, -0.0741F, 0.0F, 6.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 6.9F, 3.7381F, 0.6712F, 3.1416F, 0.0F));
		// Body's own geometry is nine boxes: eight plates 0.06 units thick stacked between y
		// -11.51 and 3.87, the widest 11.56 by 7.3984 at y 3.87, and one small upright box 1.66 by
		// 3.04 by 0.23 at z -3.75. The zero offset puts Body's pivot on Float's, so Body's
		// coordinates plus 7 give the height in model space.
		PartDefinition Body = Float.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 0).addBox(-5.78F, 3.87F, -3.6992F, 11.56F, 0.06F, 7.3984F, new CubeDeformation(0.0F)).texOffs(37, 9).addBox(-5.22F, 0.15F, -3.3408F, 10.44F, 0.06F, 6.6816F, new CubeDeformation(0.0F)).texOffs(78, 0).addBox(-5.48F, 0.52F, -3.562F, 10.96F, 0.06F, 7.124F, new CubeDeformation(0.0F)).texOffs(39, 0).addBox(-5.69F, -0.58F, -3.6985F, 11.38F, 0.06F, 7.397F, new CubeDeformation(0.0F)).texOffs(0, 9).addBox(-5.69F, -0.41F, -3.3002F, 11.38F, 0.06F, 6.6004F, new CubeDeformation(0.0F)).texOffs(66, 23).addBox(-4.25F, -9.66F, -2.325F, 8.5F, 0.06F, 4.93F, new CubeDeformation(0.0F)).texOffs(123, 92).addBox(-0.83F, -3.52F, -3.75F, 1.66F, 3.04F, 0.23F, new CubeDeformation(0.0F)).texOffs(27, 40).addBox(-2.08F, -9.13F, -1.9372F, 4.16F, 0.06F, 3.4944F, new CubeDeformation(0.0F)).texOffs(0, 47).addBox(-1.91F, -11.51F, -1.9244F, 3.82F, 0.06F, 3.2088F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));
		// The eight "Bandaged neck" panels are 2 by 3 and all pivot at y -11.48. Their ring is
		// centred at z -0.32 rather than 0: column 5 sits at z -1.8023 and column 1 at 1.1623,
		// which average to -0.32, the same z used for columns 3 and 7. The yaws follow the
		// breeches pattern, with 2.4429 and 0.6987 in place of 2.616 and 0.5256 (2.4429 + 0.6987 =
		// 3.1416).
		Body.addOrReplaceChild("Bandaged neck 8-1_r1", CubeListBuilder.create().texOffs(122, 105).addBox(-1.1414F, -0.3038F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2478F, -11.48F, 0.7281F, -0.1015F, -2.4429F, 0.0F));
		Body.addOrReplaceChild("Bandaged neck 7-1_r1", CubeListBuilder.create().texOffs(117, 103).addBox(-1.1364F, -0.3074F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7646F, -11.48F, -0.32F, -0.0659F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Bandaged neck 6-1_r1", CubeListBuilder.create().texOffs(112, 103).addBox(-1.0913F, -0.3098F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2478F, -11.48F, -1.3681F, -0.0182F, -0.6987F, 0.0F));
		// Column 5's pitch here is almost zero (-0.0008), so this panel stands nearly upright,
		// while the others tilt back up to -0.1096 for column 1.
		Body.addOrReplaceChild("Bandaged neck 5-1_r1", CubeListBuilder.create().texOffs(84, 105).addBox(-1.139F, -0.31F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -11.48F, -1.8023F, -0.0008F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Bandaged neck 4-1_r1", CubeListBuilder.create().texOffs(91, 102).addBox(-1.26F, -0.3098F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2478F, -11.48F, -1.3681F, -0.0182F, 0.6987F, 0.0F));
		Body.addOrReplaceChild("Bandaged neck 3-1_r1", CubeListBuilder.create().texOffs(123, 101).addBox(-1.321F, -0.3074F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7646F, -11.48F, -0.32F, -0.0659F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Bandaged neck 2-1_r1", CubeListBuilder.create().texOffs(123, 97).addBox(-1.2585F, -0.3038F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2478F, -11.48F, 0.7281F, -0.1015F, 2.4429F, 0.0F));
		Body.addOrReplaceChild("Bandaged neck 1-1_r1", CubeListBuilder.create().texOffs(90, 68).addBox(-1.139F, -0.3028F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -11.48F, 1.1623F, -0.1096F, 3.1416F, 0.0F));
		// The "Straitjacket" panels form four rows on the usual eight yaws, with suffix -4 at y
		// -9.63, -3 at -8.35, -2 at -4.8 and -1 at -1.35. The top row is pitched steeply, between
		// -0.793 and -1.1085 radians, while the other rows stay within about 0.35 of upright.
		Body.addOrReplaceChild("Straitjacket 8-4_r1", CubeListBuilder.create().texOffs(11, 76).addBox(-3.6055F, -0.3183F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7764F, -9.63F, 1.7503F, -0.9985F, -2.616F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 8-3_r1", CubeListBuilder.create().texOffs(22, 72).addBox(-2.7359F, -0.2077F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5926F, -8.35F, 2.9937F, 0.1392F, -2.616F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 8-2_r1", CubeListBuilder.create().texOffs(0, 73).addBox(-2.9361F, -0.2644F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.1745F, -4.8F, 2.6612F, 0.1105F, -2.616F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 8-1_r1", CubeListBuilder.create().texOffs(47, 84).addBox(-2.0326F, -0.4947F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.9654F, -1.35F, 2.3399F, 0.2845F, -2.616F, 0.0F));
		// Column 7 on the top row sits closer in than the rows below it (x 3.9265 here against
		// 6.4949 at y -8.35), and its pitch of -1.1085 is the steepest in the ring.
		Body.addOrReplaceChild("Straitjacket 7-4_r1", CubeListBuilder.create().texOffs(58, 82).addBox(-2.1846F, -0.0652F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.9265F, -9.63F, 0.14F, -1.1085F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 7-3_r1", CubeListBuilder.create().texOffs(69, 80).addBox(-2.3746F, -0.2005F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.4949F, -8.35F, 0.33F, 0.165F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 7-2_r1", CubeListBuilder.create().texOffs(78, 78).addBox(-2.5167F, -0.2687F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.9036F, -4.8F, 0.24F, 0.0855F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 7-1_r1", CubeListBuilder.create().texOffs(0, 98).addBox(-1.5877F, -0.4842F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.6079F, -1.35F, 0.04F, 0.3473F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 6-4_r1", CubeListBuilder.create().texOffs(11, 72).addBox(-1.598F, -0.4527F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7764F, -9.63F, -1.4703F, -0.9134F, -0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 6-3_r1", CubeListBuilder.create().texOffs(44, 70).addBox(-2.7359F, -0.2168F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5926F, -8.35F, -2.3337F, 0.096F, -0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 6-2_r1", CubeListBuilder.create().texOffs(33, 70).addBox(-2.9361F, -0.2749F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.1745F, -4.8F, -2.1812F, 0.0107F, -0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 6-1_r1", CubeListBuilder.create().texOffs(38, 82).addBox(-2.0362F, -0.5033F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.9654F, -1.35F, -2.2599F, 0.2176F, -0.5256F, 0.0F));
		// Column 5's z runs -2.1374 on the top row, then -3.437, -3.1841 and -3.2126 going down,
		// so the ring is widest on the second row from the top; a change to one row's z usually
		// needs the matching change in the other seven columns of that row.
		Body.addOrReplaceChild("Straitjacket 5-4_r1", CubeListBuilder.create().texOffs(72, 51).addBox(-3.2447F, -0.0879F, 0.0F, 6.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -9.63F, -2.1374F, -0.793F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 5-3_r1", CubeListBuilder.create().texOffs(92, 50).addBox(-3.2447F, -0.2205F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.35F, -3.437F, 0.0711F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 5-2_r1", CubeListBuilder.create().texOffs(107, 46).addBox(-3.4897F, -0.2749F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.8F, -3.1841F, -0.0083F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 5-1_r1", CubeListBuilder.create().texOffs(57, 68).addBox(-2.6121F, -0.5081F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.35F, -3.2126F, 0.1671F, 0.0F, 0.0F));
		// Column 4 mirrors column 6 in pose (x -2.7764 against 2.7764, yaw 0.5256 against
		// -0.5256), but the two boxes start at different local x (-3.6055 here, -1.598 for 6-4),
		// so their extents differ too.
		Body.addOrReplaceChild("Straitjacket 4-4_r1", CubeListBuilder.create().texOffs(107, 68).addBox(-3.6055F, -0.4527F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7764F, -9.63F, -1.4703F, -0.9134F, 0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 4-3_r1", CubeListBuilder.create().texOffs(96, 67).addBox(-2.6509F, -0.2168F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5926F, -8.35F, -2.3337F, 0.096F, 0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 4-2_r1", CubeListBuilder.create().texOffs(107, 63).addBox(-2.8158F, -0.2749F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.1745F, -4.8F, -2.1812F, 0.0107F, 0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 4-1_r1", CubeListBuilder.create().texOffs(29, 82).addBox(-1.9925F, -0.5033F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9654F, -1.35F, -2.2599F, 0.2176F, 0.5256F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 3-4_r1", CubeListBuilder.create().texOffs(9, 83).addBox(-2.5646F, -0.0652F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9265F, -9.63F, 0.14F, -1.1085F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 3-3_r1", CubeListBuilder.create().texOffs(20, 80).addBox(-2.3746F, -0.2005F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.4949F, -8.35F, 0.33F, 0.165F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 3-2_r1", CubeListBuilder.create().texOffs(0, 82).addBox(-2.3877F, -0.2687F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.9036F, -4.8F, 0.24F, 0.0855F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 3-1_r1", CubeListBuilder.create().texOffs(0, 103).addBox(-1.5877F, -0.4842F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.6079F, -1.35F, 0.04F, 0.3473F, 1.5708F, 0.0F));
		// Column 2 pairs with column 8 the same way: pose mirrored across x = 0, box ranges
		// defined separately (-1.7887 here, -3.6055 for 8-4).
		Body.addOrReplaceChild("Straitjacket 2-4_r1", CubeListBuilder.create().texOffs(96, 63).addBox(-1.7887F, -0.3183F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7764F, -9.63F, 1.7503F, -0.9985F, 2.616F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 2-3_r1", CubeListBuilder.create().texOffs(85, 63).addBox(-2.7359F, -0.2077F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5926F, -8.35F, 2.9937F, 0.1392F, 2.616F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 2-2_r1", CubeListBuilder.create().texOffs(74, 63).addBox(-2.9361F, -0.2644F, 0.0F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.1745F, -4.8F, 2.6612F, 0.1105F, 2.616F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 2-1_r1", CubeListBuilder.create().texOffs(11, 80).addBox(-2.0362F, -0.4947F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9654F, -1.35F, 2.3399F, 0.2845F, 2.616F, 0.0F));
		// Column 1 uses the half-turn yaw and sits behind Body's pivot at z 2.4174 to 4.097; the
		// second row from the top is again the widest, at z 4.097.
		Body.addOrReplaceChild("Straitjacket 1-4_r1", CubeListBuilder.create().texOffs(0, 56).addBox(-3.2447F, -0.4441F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -9.63F, 2.4174F, -0.9196F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 1-3_r1", CubeListBuilder.create().texOffs(15, 53).addBox(-3.2447F, -0.2118F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.35F, 4.097F, 0.1214F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 1-2_r1", CubeListBuilder.create().texOffs(44, 54).addBox(-3.4897F, -0.265F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.8F, 3.6641F, 0.1073F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Straitjacket 1-1_r1", CubeListBuilder.create().texOffs(107, 60).addBox(-2.6121F, -0.4999F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.35F, 3.2926F, 0.2461F, 3.1416F, 0.0F));
		// The "Riveted waistband" is one ring of eight panels at y -0.55. The diagonal columns sit
		// at x ±3.7172, z ±2.4162 with yaws ±0.5764 and ±2.5652 (which again add to 3.1416), the
		// side columns at x ±5.2569, z 0, and the front and back at z ±3.417. Each pair of
		// opposite columns shares one pitch: 0.1351 for the diagonals, 0.1746 for the sides,
		// 0.1141 for front and back.
		Body.addOrReplaceChild("Riveted waistband 8-1_r1", CubeListBuilder.create().texOffs(49, 81).addBox(-2.0986F, -0.4449F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.7172F, -0.55F, 2.4162F, 0.1351F, -2.5652F, 0.0F));
		Body.addOrReplaceChild("Riveted waistband 7-1_r1", CubeListBuilder.create().texOffs(116, 100).addBox(-1.5196F, -0.4415F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.2569F, -0.55F, 0.0F, 0.1746F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Riveted waistband 6-1_r1", CubeListBuilder.create().texOffs(40, 79).addBox(-2.0986F, -0.4449F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.7172F, -0.55F, -2.4162F, 0.1351F, -0.5764F, 0.0F));
		Body.addOrReplaceChild("Riveted waistband 5-1_r1", CubeListBuilder.create().texOffs(96, 60).addBox(-2.7575F, -0.4464F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.55F, -3.417F, 0.1141F, 0.0F, 0.0F));
		// Column 4 matches column 6 with x and yaw negated and an identical box range (-2.0986),
		// so this ring, unlike the breeches, is an exact left–right mirror.
		Body.addOrReplaceChild("Riveted waistband 4-1_r1", CubeListBuilder.create().texOffs(31, 79).addBox(-2.0986F, -0.4449F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7172F, -0.55F, -2.4162F, 0.1351F, 0.5764F, 0.0F));
		Body.addOrReplaceChild("Riveted waistband 3-1_r1", CubeListBuilder.create().texOffs(116, 97).addBox(-1.5196F, -0.4415F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.2569F, -0.55F, 0.0F, 0.1746F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Riveted waistband 2-1_r1", CubeListBuilder.create().texOffs(60, 79).addBox(-2.0986F, -0.4449F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7172F, -0.55F, 2.4162F, 0.1351F, 2.5652F, 0.0F));
		Body.addOrReplaceChild("Riveted waistband 1-1_r1", CubeListBuilder.create().texOffs(11, 69).addBox(-2.7575F, -0.4464F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.55F, 3.417F, 0.1141F, 3.1416F, 0.0F));
		// The "Wrapped waist" panels form two rows, -2 at y 0.18 and -1 at y 2.85, on yaws that
		// use 2.5723 and 0.5693 for the diagonals. The upper row tilts one way (pitch -0.1581 to
		// -0.2442) and the lower row the other (0.0899 to 0.1399).
		Body.addOrReplaceChild("Wrapped waist 8-2_r1", CubeListBuilder.create().texOffs(69, 76).addBox(-2.258F, -0.1411F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4101F, 0.18F, 2.1825F, -0.1877F, -2.5723F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 8-1_r1", CubeListBuilder.create().texOffs(51, 78).addBox(-2.0261F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8805F, 2.85F, 2.4835F, 0.1069F, -2.5723F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 7-2_r1", CubeListBuilder.create().texOffs(60, 75).addBox(-2.4802F, -0.1242F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8227F, 0.18F, 0.0F, -0.2442F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 7-1_r1", CubeListBuilder.create().texOffs(51, 75).addBox(-2.4802F, -0.4698F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.4878F, 2.85F, 0.0F, 0.1399F, -1.5708F, 0.0F));
		// Column 6's upper box starts at -1.7927 while column 8's starts at -2.258, although both
		// are 4 wide; the panels are placed individually, so copying a number from one column to
		// another moves that panel along its own width.
		Body.addOrReplaceChild("Wrapped waist 6-2_r1", CubeListBuilder.create().texOffs(42, 75).addBox(-1.7927F, -0.1411F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4101F, 0.18F, -2.1825F, -0.1877F, -0.5693F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 6-1_r1", CubeListBuilder.create().texOffs(22, 77).addBox(-2.0266F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8805F, 2.85F, -2.4835F, 0.1069F, -0.5693F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 5-2_r1", CubeListBuilder.create().texOffs(22, 68).addBox(-2.6619F, -0.1481F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.18F, -3.0865F, -0.1581F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 5-1_r1", CubeListBuilder.create().texOffs(35, 67).addBox(-2.6619F, -0.4729F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.85F, -3.5122F, 0.0899F, 0.0F, 0.0F));
		// Column 4 takes column 6's pivot with x and yaw negated; its upper box uses -2.258, the
		// value column 8 uses, not column 6's -1.7927.
		Body.addOrReplaceChild("Wrapped waist 4-2_r1", CubeListBuilder.create().texOffs(33, 75).addBox(-2.258F, -0.1411F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4101F, 0.18F, -2.1825F, -0.1877F, 0.5693F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 4-1_r1", CubeListBuilder.create().texOffs(111, 77).addBox(-2.0261F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8805F, 2.85F, -2.4835F, 0.1069F, 0.5693F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 3-2_r1", CubeListBuilder.create().texOffs(102, 75).addBox(-2.4802F, -0.1242F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8227F, 0.18F, 0.0F, -0.2442F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 3-1_r1", CubeListBuilder.create().texOffs(93, 75).addBox(-2.4802F, -0.4698F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.4878F, 2.85F, 0.0F, 0.1399F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 2-2_r1", CubeListBuilder.create().texOffs(111, 73).addBox(-1.7927F, -0.1411F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4101F, 0.18F, 2.1825F, -0.1877F, 2.5723F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 2-1_r1", CubeListBuilder.create().texOffs(102, 72).addBox(-2.0266F, -0.472F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8805F, 2.85F, 2.4835F, 0.1069F, 2.5723F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 1-2_r1", CubeListBuilder.create().texOffs(46, 66).addBox(-2.6619F, -0.1481F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.18F, 3.0865F, -0.1581F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Wrapped waist 1-1_r1", CubeListBuilder.create().texOffs(35, 64).addBox(-2.6619F, -0.4729F, 0.0F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.85F, 3.5122F, 0.0899F, 3.1416F, 0.0F));
		// Head's two own boxes are plates 0.06 thick at y -0.74 and -8.15. Its pose tilts it by
		// -0.0175 pitch and 0.0524 yaw (about -1 and 3 degrees), and every leaf below inherits
		// that tilt. The pivot sits 0.3 toward negative z, so Head's leaves are offset from Body's
		// centre line.
		PartDefinition Head = Body.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(116, 0).addBox(-1.42F, -0.74F, -1.4138F, 2.84F, 0.06F, 2.5276F, new CubeDeformation(0.0F)).texOffs(116, 4).addBox(-1.4F, -8.15F, -1.266F, 2.8F, 0.06F, 2.492F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -10.2F, -0.3F, -0.0175F, 0.0524F, 0.0F));
		// The hair leaves come as left/right pairs at x ±2.4 with yaw and roll negated. The second
		// of each pair is spelled with underscores and an _r2 suffix, so its name differs from the
		// first; addOrReplaceChild given a name that already exists under the same parent replaces
		// the earlier child, so a duplicated name would make one panel vanish without error.
		Head.addOrReplaceChild("Back of hair fan_r1", CubeListBuilder.create().texOffs(77, 100).addBox(-1.87F, -2.13F, -0.24F, 2.44F, 4.18F, 0.39F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4F, -3.51F, 0.6F, 0.0F, 0.3665F, 0.1396F));
		Head.addOrReplaceChild("Pale hair at temple_r1", CubeListBuilder.create().texOffs(84, 96).addBox(-2.08F, -1.82F, -0.2F, 2.58F, 4.46F, 0.39F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4F, -3.8F, -0.44F, 0.0F, -0.1571F, -0.0698F));
		Head.addOrReplaceChild("Back_of_hair_fan_r2", CubeListBuilder.create().texOffs(70, 99).addBox(-0.57F, -2.13F, -0.24F, 2.44F, 4.18F, 0.39F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4F, -3.51F, 0.6F, 0.0F, -0.3665F, -0.1396F));
		Head.addOrReplaceChild("Pale_hair_at_temple_r2", CubeListBuilder.create().texOffs(77, 94).addBox(-0.5F, -1.82F, -0.2F, 2.58F, 4.46F, 0.39F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4F, -3.8F, -0.44F, 0.0F, 0.1571F, 0.0698F));
		// A CubeDeformation of -2.85 pulls every face in by 2.85, shrinking each size by 5.7: 9.55
		// by 7.35 by 5.82 draws as 3.85 by 1.65 by 0.12. The texture layout still follows the
		// ungrown sizes, so the region read from texOffs 0, 24 is far larger than the drawn box,
		// and changing the deformation resizes the geometry without moving its UVs.
		Head.addOrReplaceChild("Silver eye seal_r1", CubeListBuilder.create().texOffs(0, 24).addBox(-4.775F, -3.675F, -2.85F, 9.55F, 7.35F, 5.82F, new CubeDeformation(-2.85F)), PartPose.offsetAndRotation(0.0F, -3.79F, -2.42F, 0.0F, 0.0F, -0.0349F));
		// Same deformation on a box 0.15 wider, so it draws 4.0 by 1.65 by 0.12. It sits 1.97
		// higher (y -5.76 against -3.79), and its roll has the opposite sign (0.0349 against
		// -0.0349).
		Head.addOrReplaceChild("Silver_eye_seal_r2", CubeListBuilder.create().texOffs(33, 17).addBox(-4.85F, -3.675F, -2.85F, 9.7F, 7.35F, 5.82F, new CubeDeformation(-2.85F)), PartPose.offsetAndRotation(0.0F, -5.76F, -2.42F, 0.0F, 0.0F, 0.0349F));
		// The "Bandaged faceless head" panels form five rows on Head, with suffix -1 at y -1.42,
		// -2 at -2.83, -3 at -6.31, -4 at -7.56 and -5 at -8.12, using yaws 2.4143 and 0.7273 for
		// the diagonals (sum 3.1416). Row -3 is the tallest, with boxes 4 units high; row -5 has
		// boxes only 1 high, pitched back between -0.83 and -0.90 radians.
		Head.addOrReplaceChild("Bandaged faceless head 8-5_r1", CubeListBuilder.create().texOffs(10, 101).addBox(-1.2403F, -0.0695F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9146F, -8.12F, 0.794F, -0.8626F, -2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 8-4_r1", CubeListBuilder.create().texOffs(33, 98).addBox(-1.075F, -0.3584F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4176F, -7.56F, 1.2217F, -0.2282F, -2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 8-3_r1", CubeListBuilder.create().texOffs(63, 96).addBox(-2.0185F, -0.2598F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6528F, -6.31F, 1.401F, 0.0143F, -2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 8-2_r1", CubeListBuilder.create().texOffs(33, 101).addBox(-1.0113F, -0.2677F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6659F, -2.83F, 1.3226F, 0.2737F, -2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 8-1_r1", CubeListBuilder.create().texOffs(28, 124).addBox(-1.167F, -0.5422F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.385F, -1.42F, 1.0426F, 0.6834F, -2.4143F, 0.0F));
		// Column 7's pivots sit just off the z axis, at z -0.02 on this row down to -0.19 on the
		// lowest, so the side panels are not exactly level with the head's centre in z.
		Head.addOrReplaceChild("Bandaged faceless head 7-5_r1", CubeListBuilder.create().texOffs(5, 101).addBox(-1.2159F, -0.0473F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2934F, -8.12F, -0.02F, -0.9039F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 7-4_r1", CubeListBuilder.create().texOffs(33, 106).addBox(-1.1033F, -0.3533F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0048F, -7.56F, -0.04F, -0.2601F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 7-3_r1", CubeListBuilder.create().texOffs(33, 109).addBox(-1.0733F, -0.26F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3374F, -6.31F, -0.07F, -0.0053F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 7-2_r1", CubeListBuilder.create().texOffs(28, 121).addBox(-1.0665F, -0.2676F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3559F, -2.83F, -0.16F, 0.2746F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 7-1_r1", CubeListBuilder.create().texOffs(28, 118).addBox(-1.213F, -0.5198F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9586F, -1.42F, -0.19F, 0.7388F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 6-5_r1", CubeListBuilder.create().texOffs(0, 101).addBox(-1.0841F, -0.0581F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9146F, -8.12F, -0.834F, -0.8846F, -0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 6-4_r1", CubeListBuilder.create().texOffs(28, 115).addBox(-1.0019F, -0.3529F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4176F, -7.56F, -1.3017F, -0.2619F, -0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 6-3_r1", CubeListBuilder.create().texOffs(70, 94).addBox(-2.0185F, -0.2595F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6528F, -6.31F, -1.541F, -0.0243F, -0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 6-2_r1", CubeListBuilder.create().texOffs(28, 112).addBox(-1.0113F, -0.2735F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6659F, -2.83F, -1.6426F, 0.244F, -0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 6-1_r1", CubeListBuilder.create().texOffs(28, 101).addBox(-1.167F, -0.5228F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.385F, -1.42F, -1.4226F, 0.732F, -0.7273F, 0.0F));
		// Column 5's z moves from -1.9332 on the lowest row out to -2.2567 and -2.1503, then in to
		// -1.8243 and -1.1712 on the top row, so the ring narrows sharply toward the top while the
		// pitch turns from 0.7143 to -0.862.
		Head.addOrReplaceChild("Bandaged faceless head 5-5_r1", CubeListBuilder.create().texOffs(7, 91).addBox(-1.1046F, -0.0698F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.12F, -1.1712F, -0.862F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 5-4_r1", CubeListBuilder.create().texOffs(63, 93).addBox(-1.9668F, -0.3541F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.56F, -1.8243F, -0.2551F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 5-3_r1", CubeListBuilder.create().texOffs(56, 93).addBox(-1.9592F, -0.2592F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.31F, -2.1503F, -0.0306F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 5-2_r1", CubeListBuilder.create().texOffs(56, 90).addBox(-1.9592F, -0.2767F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.83F, -2.2567F, 0.2256F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 5-1_r1", CubeListBuilder.create().texOffs(28, 106).addBox(-1.1237F, -0.5302F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.42F, -1.9332F, 0.7143F, 0.0F, 0.0F));
		// Column 4 uses column 6's pivot with x and yaw negated (-0.9146 against 0.9146, 0.7273
		// against -0.7273); the box starts differ (-1.2137 against -1.0841), so the panel extents
		// are not an exact mirror.
		Head.addOrReplaceChild("Bandaged faceless head 4-5_r1", CubeListBuilder.create().texOffs(102, 90).addBox(-1.2137F, -0.0581F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9146F, -8.12F, -0.834F, -0.8846F, 0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 4-4_r1", CubeListBuilder.create().texOffs(28, 109).addBox(-1.0351F, -0.3529F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4176F, -7.56F, -1.3017F, -0.2619F, 0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 4-3_r1", CubeListBuilder.create().texOffs(49, 89).addBox(-1.9535F, -0.2595F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6528F, -6.31F, -1.541F, -0.0243F, 0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 4-2_r1", CubeListBuilder.create().texOffs(50, 94).addBox(-1.0113F, -0.2735F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6659F, -2.83F, -1.6426F, 0.244F, 0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 4-1_r1", CubeListBuilder.create().texOffs(45, 94).addBox(-1.167F, -0.5228F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.385F, -1.42F, -1.4226F, 0.732F, 0.7273F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 3-5_r1", CubeListBuilder.create().texOffs(95, 88).addBox(-1.1759F, -0.0473F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2934F, -8.12F, -0.02F, -0.9039F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 3-4_r1", CubeListBuilder.create().texOffs(40, 94).addBox(-1.0433F, -0.3533F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0048F, -7.56F, -0.04F, -0.2601F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 3-3_r1", CubeListBuilder.create().texOffs(28, 95).addBox(-0.9765F, -0.26F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3374F, -6.31F, -0.07F, -0.0053F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 3-2_r1", CubeListBuilder.create().texOffs(35, 94).addBox(-1.0665F, -0.2676F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3559F, -2.83F, -0.16F, 0.2746F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 3-1_r1", CubeListBuilder.create().texOffs(106, 104).addBox(-1.213F, -0.5198F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9586F, -1.42F, -0.19F, 0.7388F, 1.5708F, 0.0F));
		// Column 2 repeats column 8's pivot, pitch and negated yaw; only the box's local x start
		// differs (-1.0575 against -1.2403).
		Head.addOrReplaceChild("Bandaged faceless head 2-5_r1", CubeListBuilder.create().texOffs(78, 76).addBox(-1.0575F, -0.0695F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9146F, -8.12F, 0.794F, -0.8626F, 2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 2-4_r1", CubeListBuilder.create().texOffs(101, 104).addBox(-0.962F, -0.3584F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.4176F, -7.56F, 1.2217F, -0.2282F, 2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 2-3_r1", CubeListBuilder.create().texOffs(42, 89).addBox(-1.9494F, -0.2598F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6528F, -6.31F, 1.401F, 0.0143F, 2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 2-2_r1", CubeListBuilder.create().texOffs(89, 106).addBox(-1.0113F, -0.2677F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6659F, -2.83F, 1.3226F, 0.2737F, 2.4143F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 2-1_r1", CubeListBuilder.create().texOffs(96, 104).addBox(-1.167F, -0.5422F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.385F, -1.42F, 1.0426F, 0.6834F, 2.4143F, 0.0F));
		// Column 1 sits behind Head's pivot, from z 1.5532 on the lowest row to 1.1312 on the top
		// row; its lowest panel is 1 high where column 5's is 2, so the front and back of that row
		// differ in height.
		Head.addOrReplaceChild("Bandaged faceless head 1-5_r1", CubeListBuilder.create().texOffs(57, 66).addBox(-1.1046F, -0.0848F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.12F, 1.1312F, -0.8307F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 1-4_r1", CubeListBuilder.create().texOffs(28, 92).addBox(-1.9668F, -0.361F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.56F, 1.7443F, -0.2097F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 1-3_r1", CubeListBuilder.create().texOffs(35, 89).addBox(-1.9592F, -0.2596F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.31F, 2.0103F, 0.0211F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 1-2_r1", CubeListBuilder.create().texOffs(28, 89).addBox(-1.9592F, -0.2694F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.83F, 1.9367F, 0.2656F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Bandaged faceless head 1-1_r1", CubeListBuilder.create().texOffs(46, 64).addBox(-1.1237F, -0.0553F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.42F, 1.5532F, 0.6463F, 3.1416F, 0.0F));
		// BoundArms has seven boxes of its own. Two plate pairs mirror each other exactly across x
		// = 0: 3.78 to 7.18 against -7.18 to -3.78, and 3.54 to 7.42 against -7.42 to -3.54. Then
		// come a 12.7 by 0.89 by 0.17 bar at z -4.77, a 1.54 by 5.03 by 0.3 upright at z -4.97,
		// and a 6.58 by 6.65 by 4.09 box shrunk by 2 on each side, which draws 2.58 by 2.65 by
		// 0.09 but keeps the texture layout of its ungrown size.
		PartDefinition BoundArms = Body.addOrReplaceChild("BoundArms", CubeListBuilder.create().texOffs(77, 42).addBox(3.78F, 2.82F, -1.546F, 3.4F, 0.06F, 3.332F, new CubeDeformation(0.0F)).texOffs(59, 37).addBox(3.54F, -2.63F, -1.5812F, 3.88F, 0.06F, 3.8024F, new CubeDeformation(0.0F)).texOffs(44, 46).addBox(-7.18F, 2.82F, -1.546F, 3.4F, 0.06F, 3.332F, new CubeDeformation(0.0F)).texOffs(76, 37).addBox(-7.42F, -2.63F, -1.5812F, 3.88F, 0.06F, 3.8024F, new CubeDeformation(0.0F)).texOffs(93, 31).addBox(-6.35F, -0.44F, -4.77F, 12.7F, 0.89F, 0.17F, new CubeDeformation(0.0F)).texOffs(123, 85).addBox(-0.77F, -1.35F, -4.97F, 1.54F, 5.03F, 0.3F, new CubeDeformation(0.0F)).texOffs(93, 34).addBox(-3.29F, -2.07F, -7.12F, 6.58F, 6.65F, 4.09F, new CubeDeformation(-2.0F)), PartPose.offset(0.0F, -6.5F, 0.0F));
		// The two folded-sleeve boxes are among the few leaves with real depth (1.92). Both are
		// centred on x 0 (-5.92 + 11.84 / 2 = 0) and roll in opposite directions, -0.1396 and
		// 0.1571, so they cross at a slight angle in front of the pivot.
		BoundArms.addOrReplaceChild("Upper folded sleeve_r1", CubeListBuilder.create().texOffs(95, 17).addBox(-5.92F, -1.22F, -0.9F, 11.84F, 2.44F, 1.92F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.78F, -3.8F, 0.0F, 0.0F, -0.1396F));
		BoundArms.addOrReplaceChild("Lower folded sleeve_r1", CubeListBuilder.create().texOffs(66, 17).addBox(-5.83F, -1.235F, -0.9F, 11.66F, 2.47F, 1.92F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.855F, -3.42F, 0.0F, 0.0F, 0.1571F));
		// The "Shoulder in jacket" _r1 panels all lie on the negative-x side, arranged round a
		// centre at x -5.48: columns 1 and 4 sit exactly there, and each side pair averages to it,
		// for example (-4.025 + -6.935) / 2 = -5.48. Rows -3, -2 and -1 are at y -2.6, -1.4 and
		// 2.0, and the diagonal yaws 2.1032 and 1.0384 again add to 3.1416.
		BoundArms.addOrReplaceChild("Shoulder in jacket 6-3_r1", CubeListBuilder.create().texOffs(21, 125).addBox(-1.7601F, -0.3499F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.025F, -2.6F, 1.1432F, -0.3953F, -2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 6-2_r1", CubeListBuilder.create().texOffs(21, 120).addBox(-1.6643F, -0.2942F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.545F, -1.4F, 1.3148F, 0.0827F, -2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 6-1_r1", CubeListBuilder.create().texOffs(21, 117).addBox(-1.8022F, -0.4999F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.755F, 2.0F, 1.116F, 0.5551F, -2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 5-3_r1", CubeListBuilder.create().texOffs(21, 114).addBox(-1.7408F, -0.3287F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.025F, -2.6F, -0.5032F, -0.4651F, -1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 5-2_r1", CubeListBuilder.create().texOffs(21, 109).addBox(-1.6643F, -0.297F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.545F, -1.4F, -0.8748F, 0.0589F, -1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 5-1_r1", CubeListBuilder.create().texOffs(21, 106).addBox(-1.8022F, -0.5052F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.755F, 2.0F, -0.836F, 0.5377F, -1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 4-3_r1", CubeListBuilder.create().texOffs(21, 90).addBox(-1.645F, -0.3193F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.48F, -2.6F, -1.3265F, -0.492F, 0.0F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 4-2_r1", CubeListBuilder.create().texOffs(21, 93).addBox(-1.645F, -0.2982F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.48F, -1.4F, -1.9697F, 0.0463F, 0.0F, 0.0F));
		// The only part here with two boxes. The second starts 10.96 further along local x (9.175
		// - -1.785), the same shift that separates the _r2 set from this one. Column 4 has zero
		// yaw and zero roll, and pitch turns about X without changing x, so the second box lands
		// at 3.695 to 6.695, where a 4-1 panel of the _r2 set would go; the _r2 list has no 4-1
		// entry of its own.
		BoundArms.addOrReplaceChild("Shoulder in jacket 4-1_r1", CubeListBuilder.create().texOffs(21, 98).addBox(-1.785F, -0.5096F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)).texOffs(7, 98).addBox(9.175F, -0.5096F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.48F, 2.0F, -1.812F, 0.5223F, 0.0F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 3-3_r1", CubeListBuilder.create().texOffs(21, 103).addBox(-1.5878F, -0.3287F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.935F, -2.6F, -0.5032F, -0.4651F, 1.0384F, 0.0F));
		// Column 3 sits on the outer side of the -5.48 centre (x -7.415 on this row), column 5 on
		// the inner side (x -3.545); swapping their x values would turn the panels inside out
		// relative to the ring.
		BoundArms.addOrReplaceChild("Shoulder in jacket 3-2_r1", CubeListBuilder.create().texOffs(14, 122).addBox(-1.6643F, -0.297F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.415F, -1.4F, -0.8748F, 0.0589F, 1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 3-1_r1", CubeListBuilder.create().texOffs(14, 119).addBox(-1.8022F, -0.5052F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.205F, 2.0F, -0.836F, 0.5377F, 1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 2-3_r1", CubeListBuilder.create().texOffs(14, 116).addBox(-1.5685F, -0.3499F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.935F, -2.6F, 1.1432F, -0.3953F, 2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 2-2_r1", CubeListBuilder.create().texOffs(14, 111).addBox(-1.6643F, -0.2942F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.415F, -1.4F, 1.3148F, 0.0827F, 2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 2-1_r1", CubeListBuilder.create().texOffs(14, 108).addBox(-1.8022F, -0.4999F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.205F, 2.0F, 1.116F, 0.5551F, 2.1032F, 0.0F));
		// Column 1 uses -3.1416 where the other rings use +3.1416; both give the same half turn,
		// so the sign makes no difference to the drawn panel.
		BoundArms.addOrReplaceChild("Shoulder in jacket 1-3_r1", CubeListBuilder.create().texOffs(14, 90).addBox(-1.645F, -0.3604F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.48F, -2.6F, 1.9665F, -0.3538F, -3.1416F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 1-2_r1", CubeListBuilder.create().texOffs(14, 93).addBox(-1.645F, -0.2926F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.48F, -1.4F, 2.4097F, 0.0932F, -3.1416F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder in jacket 1-1_r1", CubeListBuilder.create().texOffs(14, 98).addBox(-1.785F, -0.4994F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.48F, 2.0F, 2.092F, 0.5569F, -3.1416F, 0.0F));
		// The _r2 set is not a mirror of the _r1 set but a copy moved 10.96 along x: the same
		// boxes, pitches and yaws, with every x raised by 10.96 (-4.025 + 10.96 = 6.935). The ring
		// centre therefore moves from -5.48 to 5.48, and the panels keep the same facing on both
		// sides.
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_6-3_r2", CubeListBuilder.create().texOffs(7, 125).addBox(-1.7601F, -0.3499F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.935F, -2.6F, 1.1432F, -0.3953F, -2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_6-2_r2", CubeListBuilder.create().texOffs(14, 103).addBox(-1.6643F, -0.2942F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.415F, -1.4F, 1.3148F, 0.0827F, -2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_6-1_r2", CubeListBuilder.create().texOffs(7, 122).addBox(-1.8022F, -0.4999F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.205F, 2.0F, 1.116F, 0.5551F, -2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_5-3_r2", CubeListBuilder.create().texOffs(7, 119).addBox(-1.7408F, -0.3287F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.935F, -2.6F, -0.5032F, -0.4651F, -1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_5-2_r2", CubeListBuilder.create().texOffs(7, 114).addBox(-1.6643F, -0.297F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.415F, -1.4F, -0.8748F, 0.0589F, -1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_5-1_r2", CubeListBuilder.create().texOffs(7, 111).addBox(-1.8022F, -0.5052F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.205F, 2.0F, -0.836F, 0.5377F, -1.0384F, 0.0F));
		// Column 4 of the _r2 set has only rows -3 and -2; its bottom row comes from the second
		// box of Shoulder in jacket 4-1_r1.
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_4-3_r2", CubeListBuilder.create().texOffs(7, 108).addBox(-1.645F, -0.3193F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.48F, -2.6F, -1.3265F, -0.492F, 0.0F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_4-2_r2", CubeListBuilder.create().texOffs(7, 93).addBox(-1.645F, -0.2982F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.48F, -1.4F, -1.9697F, 0.0463F, 0.0F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_3-3_r2", CubeListBuilder.create().texOffs(0, 125).addBox(-1.5878F, -0.3287F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.025F, -2.6F, -0.5032F, -0.4651F, 1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_3-2_r2", CubeListBuilder.create().texOffs(7, 103).addBox(-1.6643F, -0.297F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.545F, -1.4F, -0.8748F, 0.0589F, 1.0384F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_3-1_r2", CubeListBuilder.create().texOffs(0, 122).addBox(-1.8022F, -0.5052F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.755F, 2.0F, -0.836F, 0.5377F, 1.0384F, 0.0F));
		// The y, z, pitch and yaw here match Shoulder in jacket 2-3_r1 exactly; only x differs, by
		// the 10.96 shift (-6.935 + 10.96 = 4.025).
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_2-3_r2", CubeListBuilder.create().texOffs(0, 119).addBox(-1.5685F, -0.3499F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.025F, -2.6F, 1.1432F, -0.3953F, 2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_2-2_r2", CubeListBuilder.create().texOffs(0, 114).addBox(-1.6643F, -0.2942F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.545F, -1.4F, 1.3148F, 0.0827F, 2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_2-1_r2", CubeListBuilder.create().texOffs(0, 111).addBox(-1.8022F, -0.4999F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.755F, 2.0F, 1.116F, 0.5551F, 2.1032F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_1-3_r2", CubeListBuilder.create().texOffs(0, 91).addBox(-1.645F, -0.3604F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.48F, -2.6F, 1.9665F, -0.3538F, -3.1416F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_1-2_r2", CubeListBuilder.create().texOffs(0, 106).addBox(-1.645F, -0.2926F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.48F, -1.4F, 2.4097F, 0.0932F, -3.1416F, 0.0F));
		BoundArms.addOrReplaceChild("Shoulder_in_jacket_1-1_r2", CubeListBuilder.create().texOffs(0, 94).addBox(-1.785F, -0.4994F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.48F, 2.0F, 2.092F, 0.5569F, -3.1416F, 0.0F));
		// CubeListBuilder.create() with no boxes gives a part with no geometry; its only job is
		// the pivot 10 units above Body, which all shroud panels are measured from.
		PartDefinition Mantle = Body.addOrReplaceChild("Mantle", CubeListBuilder.create(), PartPose.offset(0.0F, -10.0F, 0.0F));
		// The two "Loose corner of shroud" boxes use a deformation of -1.25, so each size shrinks
		// by 2.5: 4.7 by 3.8 by 2.62 draws as 2.2 by 1.3 by 0.12, and the 5.6-wide partner draws
		// 3.1 wide. Their pivots mirror each other at x ±7.22 with yaw and roll negated, but the
		// box sizes differ, so the two sides are not equal.
		Mantle.addOrReplaceChild("Loose corner of shroud_r1", CubeListBuilder.create().texOffs(61, 42).addBox(-3.02F, -2.01F, -1.63F, 4.7F, 3.8F, 2.62F, new CubeDeformation(-1.25F)), PartPose.offsetAndRotation(-7.22F, 1.35F, -0.98F, -0.0873F, -0.4189F, 0.2094F));
		Mantle.addOrReplaceChild("Loose_corner_of_shroud_r2", CubeListBuilder.create().texOffs(108, 9).addBox(-1.68F, -2.01F, -1.63F, 5.6F, 3.8F, 2.62F, new CubeDeformation(-1.25F)), PartPose.offsetAndRotation(7.22F, 1.35F, -0.98F, -0.0873F, 0.4189F, -0.2094F));
		// The "Torn shoulder shroud" panels form four rows on Mantle: -4 at y -0.9, -3 at -0.6, -2
		// at 0.5 and -1 at 2.34. The yaws use 2.5723 and 0.5693 for the diagonals. Pitch runs from
		// about -1.4 on the top row, nearly flat, to close to 0 on the bottom row (-0.0166 here),
		// so each column bends from lying flat to hanging down.
		Mantle.addOrReplaceChild("Torn shoulder shroud 8-4_r1", CubeListBuilder.create().texOffs(84, 102).addBox(-2.1882F, -0.2615F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3458F, -0.9F, 0.6713F, -1.3663F, -2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 8-3_r1", CubeListBuilder.create().texOffs(39, 59).addBox(-4.5634F, -0.4296F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5543F, -0.6F, 1.6148F, -1.213F, -2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 8-2_r1", CubeListBuilder.create().texOffs(26, 58).addBox(-3.4291F, -0.5079F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0956F, 0.5F, 3.4812F, -0.3835F, -2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 8-1_r1", CubeListBuilder.create().texOffs(0, 60).addBox(-3.0789F, -0.3448F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.8077F, 2.34F, 3.9069F, -0.0166F, -2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 7-4_r1", CubeListBuilder.create().texOffs(105, 101).addBox(-1.8074F, -0.1323F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9032F, -0.9F, -0.19F, -1.397F, -1.5708F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 7-3_r1", CubeListBuilder.create().texOffs(78, 83).addBox(-1.7846F, -0.1208F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.6124F, -0.6F, -0.02F, -1.2738F, -1.5708F, 0.0F));
		// Column 7 reaches x 7.2063 on the second row from the bottom and 8.2133 on the bottom
		// row, the widest of all the rings; it lies beyond Body's widest plate, which ends at x
		// 5.78.
		Mantle.addOrReplaceChild("Torn shoulder shroud 7-2_r1", CubeListBuilder.create().texOffs(79, 68).addBox(-2.7877F, -0.4512F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.2063F, 0.5F, 0.22F, -0.5008F, -1.5708F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 7-1_r1", CubeListBuilder.create().texOffs(55, 71).addBox(-2.7577F, -0.3429F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.2133F, 2.34F, 0.19F, -0.0599F, -1.5708F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 6-4_r1", CubeListBuilder.create().texOffs(98, 101).addBox(-0.9862F, -0.401F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3458F, -0.9F, -1.0513F, -1.3177F, -0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 6-3_r1", CubeListBuilder.create().texOffs(13, 58).addBox(-2.036F, -0.1171F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5543F, -0.6F, -1.6548F, -1.1618F, -0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 6-2_r1", CubeListBuilder.create().texOffs(111, 56).addBox(-2.741F, -0.4982F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0956F, 0.5F, -3.0412F, -0.4069F, -0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 6-1_r1", CubeListBuilder.create().texOffs(83, 59).addBox(-3.0251F, -0.3418F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.8077F, 2.34F, -3.5269F, -0.0748F, -0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 5-4_r1", CubeListBuilder.create().texOffs(87, 81).addBox(-2.4387F, -0.5143F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.9F, -1.408F, -1.2568F, 0.0F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 5-3_r1", CubeListBuilder.create().texOffs(77, 47).addBox(-3.9501F, -0.3323F, 0.0F, 7.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.6F, -2.3319F, -1.0804F, 0.0F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 5-2_r1", CubeListBuilder.create().texOffs(92, 46).addBox(-3.5329F, -0.5201F, 0.0F, 7.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -4.392F, -0.3514F, 0.0F, 0.0F));
		// Column 5's bottom panel is 8 wide and pivots at z -5.0665, while column 1's bottom panel
		// is at z 5.4465, so the ring here reaches 0.38 further toward positive z than toward
		// negative z.
		Mantle.addOrReplaceChild("Torn shoulder shroud 5-1_r1", CubeListBuilder.create().texOffs(27, 45).addBox(-4.4755F, -0.3419F, 0.0F, 8.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.34F, -5.0665F, -0.0729F, 0.0F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 4-4_r1", CubeListBuilder.create().texOffs(91, 99).addBox(-2.2732F, -0.401F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3458F, -0.9F, -1.0513F, -1.3177F, 0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 4-3_r1", CubeListBuilder.create().texOffs(98, 56).addBox(-4.6788F, -0.1171F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5543F, -0.6F, -1.6548F, -1.1618F, 0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 4-2_r1", CubeListBuilder.create().texOffs(70, 58).addBox(-3.4168F, -0.4982F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0956F, 0.5F, -3.0412F, -0.4069F, 0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 4-1_r1", CubeListBuilder.create().texOffs(85, 55).addBox(-3.0363F, -0.3418F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.8077F, 2.34F, -3.5269F, -0.0748F, 0.5693F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 3-4_r1", CubeListBuilder.create().texOffs(98, 98).addBox(-2.1474F, -0.1323F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9032F, -0.9F, -0.19F, -1.397F, 1.5708F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 3-3_r1", CubeListBuilder.create().texOffs(96, 79).addBox(-2.2646F, -0.1208F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.6124F, -0.6F, -0.02F, -1.2738F, 1.5708F, 0.0F));
		// Column 3 mirrors column 7 in pose (x -7.2063 against 7.2063, yaw 1.5708 against
		// -1.5708), with a different box start (-2.7277 against -2.7877).
		Mantle.addOrReplaceChild("Torn shoulder shroud 3-2_r1", CubeListBuilder.create().texOffs(68, 68).addBox(-2.7277F, -0.4512F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.2063F, 0.5F, 0.22F, -0.5008F, 1.5708F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 3-1_r1", CubeListBuilder.create().texOffs(0, 78).addBox(-2.6409F, -0.3429F, 0.0F, 5.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.2133F, 2.34F, 0.19F, -0.0599F, 1.5708F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 2-4_r1", CubeListBuilder.create().texOffs(91, 96).addBox(-1.1695F, -0.2615F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3458F, -0.9F, 0.6713F, -1.3663F, 2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 2-3_r1", CubeListBuilder.create().texOffs(105, 51).addBox(-2.2947F, -0.4296F, 0.0F, 6.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5543F, -0.6F, 1.6148F, -1.213F, 2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 2-2_r1", CubeListBuilder.create().texOffs(57, 56).addBox(-2.7086F, -0.5079F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.0956F, 0.5F, 3.4812F, -0.3835F, 2.5723F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 2-1_r1", CubeListBuilder.create().texOffs(72, 54).addBox(-2.9388F, -0.3448F, 0.0F, 6.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.8077F, 2.34F, 3.9069F, -0.0166F, 2.5723F, 0.0F));
		// Column 1's pitches (-1.3377 on the top row down to -0.0038) are close to but not equal
		// to column 5's, so the shroud is not symmetric front to back.
		Mantle.addOrReplaceChild("Torn shoulder shroud 1-4_r1", CubeListBuilder.create().texOffs(87, 78).addBox(-2.4387F, -0.3505F, 0.0F, 4.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.9F, 1.028F, -1.3377F, 3.1416F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 1-3_r1", CubeListBuilder.create().texOffs(0, 52).addBox(-3.9501F, -0.116F, 0.0F, 7.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.6F, 2.2919F, -1.1621F, 3.1416F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 1-2_r1", CubeListBuilder.create().texOffs(16, 49).addBox(-3.5329F, -0.5301F, 0.0F, 7.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, 4.832F, -0.3223F, 3.1416F, 0.0F));
		Mantle.addOrReplaceChild("Torn shoulder shroud 1-1_r1", CubeListBuilder.create().texOffs(44, 42).addBox(-4.4755F, -0.345F, 0.0F, 8.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.34F, 5.4465F, -0.0038F, 3.1416F, 0.0F));
		// RightCuff's two plates are 0.06 thick and centred at x -0.47 in cuff space (-3.6 + 6.26
		// / 2 = -0.47), one at y 5.82 and one at y -0.03. With the cuff pivot at x -3.15, the
		// ring's centre in Float space is -3.15 - 0.47 = -3.62.
		PartDefinition RightCuff = Float.addOrReplaceChild("RightCuff", CubeListBuilder.create().texOffs(94, 23).addBox(-3.6F, 5.82F, -3.2552F, 6.26F, 0.06F, 6.5104F, new CubeDeformation(0.0F)).texOffs(66, 29).addBox(-3.59F, -0.03F, -3.2148F, 6.24F, 0.06F, 6.4896F, new CubeDeformation(0.0F)), PartPose.offset(-3.15F, 4.9F, 0.0F));
		// The "Closed trouser cuff" panels form three rows, -3 at y 0, -2 at 2.6 and -1 at 5.4,
		// using yaws 2.3366 and 0.805 for the diagonals (sum 3.1416). Their ring is centred on the
		// same x as the plates: columns 8 and 2 average to (1.5682 + -2.5082) / 2 = -0.47, and
		// columns 7 and 3 to (2.4125 + -3.3525) / 2 = -0.47.
		RightCuff.addOrReplaceChild("Closed trouser cuff 8-3_r1", CubeListBuilder.create().texOffs(39, 85).addBox(-1.5719F, -0.1885F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5682F, 0.0F, 2.1498F, -0.1325F, -2.3366F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 8-2_r1", CubeListBuilder.create().texOffs(32, 85).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.823F, 2.6F, 2.3847F, 0.0638F, -2.3366F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 8-1_r1", CubeListBuilder.create().texOffs(120, 48).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6989F, 5.4F, 2.2557F, 0.3785F, -2.3366F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 7-3_r1", CubeListBuilder.create().texOffs(25, 85).addBox(-1.5681F, -0.1876F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.4125F, 0.0F, 0.03F, -0.1377F, -1.5708F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 7-2_r1", CubeListBuilder.create().texOffs(7, 87).addBox(-1.5381F, -0.0973F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.7728F, 2.6F, 0.0F, 0.0626F, -1.5708F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 7-1_r1", CubeListBuilder.create().texOffs(51, 40).addBox(-1.6137F, -0.2585F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5973F, 5.4F, 0.0F, 0.3719F, -1.5708F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 6-3_r1", CubeListBuilder.create().texOffs(0, 87).addBox(-1.6007F, -0.1856F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5682F, 0.0F, -2.0898F, -0.1482F, -0.805F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 6-2_r1", CubeListBuilder.create().texOffs(18, 85).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.823F, 2.6F, -2.3847F, 0.0638F, -0.805F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 6-1_r1", CubeListBuilder.create().texOffs(44, 40).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6989F, 5.4F, -2.2557F, 0.3785F, -0.805F, 0.0F));
		// Column 5 sits on that centre line, x -0.47, with zero yaw; its pitch goes from -0.1544
		// on the top row to 0.3854 on the bottom row.
		RightCuff.addOrReplaceChild("Closed trouser cuff 5-3_r1", CubeListBuilder.create().texOffs(119, 81).addBox(-1.5918F, -0.1843F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.47F, 0.0F, -2.9678F, -0.1544F, 0.0F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 5-2_r1", CubeListBuilder.create().texOffs(112, 80).addBox(-1.5918F, -0.097F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.47F, 2.6F, -3.3725F, 0.0651F, 0.0F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 5-1_r1", CubeListBuilder.create().texOffs(16, 47).addBox(-1.6645F, -0.2572F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.47F, 5.4F, -3.19F, 0.3854F, 0.0F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 4-3_r1", CubeListBuilder.create().texOffs(105, 80).addBox(-1.5286F, -0.1856F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5082F, 0.0F, -2.0898F, -0.1482F, 0.805F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 4-2_r1", CubeListBuilder.create().texOffs(56, 86).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.763F, 2.6F, -2.3847F, 0.0638F, 0.805F, 0.0F));
		// Column 4 repeats column 6's y, z, pitch and box with negated yaw, while its x is
		// reflected about -0.47 rather than 0 (-0.47 - 2.1689 = -2.6389 against -0.47 + 2.1689 =
		// 1.6989).
		RightCuff.addOrReplaceChild("Closed trouser cuff 4-1_r1", CubeListBuilder.create().texOffs(118, 54).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6389F, 5.4F, -2.2557F, 0.3785F, 0.805F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 3-3_r1", CubeListBuilder.create().texOffs(67, 85).addBox(-1.5081F, -0.1876F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3525F, 0.0F, 0.03F, -0.1377F, 1.5708F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 3-2_r1", CubeListBuilder.create().texOffs(120, 77).addBox(-1.5381F, -0.0973F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7128F, 2.6F, 0.0F, 0.0626F, 1.5708F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 3-1_r1", CubeListBuilder.create().texOffs(121, 29).addBox(-1.6137F, -0.2585F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.5373F, 5.4F, 0.0F, 0.3719F, 1.5708F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 2-3_r1", CubeListBuilder.create().texOffs(120, 73).addBox(-1.5574F, -0.1885F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5082F, 0.0F, 2.1498F, -0.1325F, 2.3366F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 2-2_r1", CubeListBuilder.create().texOffs(120, 44).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.763F, 2.6F, 2.3847F, 0.0638F, 2.3366F, 0.0F));
		// Column 2 matches column 8 with the same reflection about x -0.47; the pitches and boxes
		// are identical on the two sides.
		RightCuff.addOrReplaceChild("Closed trouser cuff 2-1_r1", CubeListBuilder.create().texOffs(121, 27).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.6389F, 5.4F, 2.2557F, 0.3785F, 2.3366F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 1-3_r1", CubeListBuilder.create().texOffs(121, 23).addBox(-1.5918F, -0.1886F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.47F, 0.0F, 3.0278F, -0.1318F, 3.1416F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 1-2_r1", CubeListBuilder.create().texOffs(59, 32).addBox(-1.5918F, -0.097F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.47F, 2.6F, 3.3725F, 0.0651F, 3.1416F, 0.0F));
		RightCuff.addOrReplaceChild("Closed trouser cuff 1-1_r1", CubeListBuilder.create().texOffs(63, 60).addBox(-1.6645F, -0.2572F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.47F, 5.4F, 3.19F, 0.3854F, 3.1416F, 0.0F));
		// LeftCuff is a translated copy of RightCuff, not a mirror: every x in its boxes and
		// leaves is RightCuff's value plus 0.94 (-3.6 + 0.94 = -2.66, 1.5682 + 0.94 = 2.5082), the
		// yaws are unchanged, and its pivot is at x +3.15. Its centre in Float space is 3.15 +
		// 0.47 = 3.62, which mirrors RightCuff's -3.62.
		PartDefinition LeftCuff = Float.addOrReplaceChild("LeftCuff", CubeListBuilder.create().texOffs(32, 32).addBox(-2.66F, 5.82F, -3.2552F, 6.26F, 0.06F, 6.5104F, new CubeDeformation(0.0F)).texOffs(0, 39).addBox(-2.65F, -0.03F, -3.2148F, 6.24F, 0.06F, 6.4896F, new CubeDeformation(0.0F)), PartPose.offset(3.15F, 4.9F, 0.0F));
		// Names only have to be unique among one parent's children; these sit under LeftCuff, so
		// they could not clash with RightCuff's leaves even if they were spelled the same.
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_8-3_r2", CubeListBuilder.create().texOffs(109, 97).addBox(-1.5719F, -0.1885F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5082F, 0.0F, 2.1498F, -0.1325F, -2.3366F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_8-2_r2", CubeListBuilder.create().texOffs(102, 94).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.763F, 2.6F, 2.3847F, 0.0638F, -2.3366F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_8-1_r2", CubeListBuilder.create().texOffs(95, 94).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6389F, 5.4F, 2.2557F, 0.3785F, -2.3366F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_7-3_r2", CubeListBuilder.create().texOffs(116, 93).addBox(-1.5681F, -0.1876F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3525F, 0.0F, 0.03F, -0.1377F, -1.5708F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_7-2_r2", CubeListBuilder.create().texOffs(109, 93).addBox(-1.5381F, -0.0973F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.7128F, 2.6F, 0.0F, 0.0626F, -1.5708F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_7-1_r2", CubeListBuilder.create().texOffs(102, 92).addBox(-1.6137F, -0.2585F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.5373F, 5.4F, 0.0F, 0.3719F, -1.5708F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_6-3_r2", CubeListBuilder.create().texOffs(88, 92).addBox(-1.6007F, -0.1856F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5082F, 0.0F, -2.0898F, -0.1482F, -0.805F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_6-2_r2", CubeListBuilder.create().texOffs(95, 90).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.763F, 2.6F, -2.3847F, 0.0638F, -0.805F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_6-1_r2", CubeListBuilder.create().texOffs(70, 92).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.6389F, 5.4F, -2.2557F, 0.3785F, -0.805F, 0.0F));
		// Column 5 sits on x 0.47, the LeftCuff ring centre, just as RightCuff's column 5 sits on
		// -0.47; the panels keep the same pitches as on the right cuff.
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_5-3_r2", CubeListBuilder.create().texOffs(81, 90).addBox(-1.5918F, -0.1843F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.47F, 0.0F, -2.9678F, -0.1544F, 0.0F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_5-2_r2", CubeListBuilder.create().texOffs(88, 88).addBox(-1.5918F, -0.097F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.47F, 2.6F, -3.3725F, 0.0651F, 0.0F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_5-1_r2", CubeListBuilder.create().texOffs(81, 88).addBox(-1.6645F, -0.2572F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.47F, 5.4F, -3.19F, 0.3854F, 0.0F, 0.0F));
		// Column 4 takes the x of RightCuff's column 8 with the 0.94 shift removed (2.5082 - 0.94
		// = 1.5682, negated here), consistent with the copy being moved rather than reflected.
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_4-3_r2", CubeListBuilder.create().texOffs(63, 89).addBox(-1.5286F, -0.1856F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5682F, 0.0F, -2.0898F, -0.1482F, 0.805F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_4-2_r2", CubeListBuilder.create().texOffs(74, 88).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.823F, 2.6F, -2.3847F, 0.0638F, 0.805F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_4-1_r2", CubeListBuilder.create().texOffs(115, 91).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6989F, 5.4F, -2.2557F, 0.3785F, 0.805F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_3-3_r2", CubeListBuilder.create().texOffs(108, 88).addBox(-1.5081F, -0.1876F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.4125F, 0.0F, 0.03F, -0.1377F, 1.5708F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_3-2_r2", CubeListBuilder.create().texOffs(115, 87).addBox(-1.5381F, -0.0973F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.7728F, 2.6F, 0.0F, 0.0626F, 1.5708F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_3-1_r2", CubeListBuilder.create().texOffs(115, 85).addBox(-1.6137F, -0.2585F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5973F, 5.4F, 0.0F, 0.3719F, 1.5708F, 0.0F));
		// Column 2 is RightCuff's 2-3 moved by 0.94 (-2.5082 + 0.94 = -1.5682), with the same box,
		// pitch and yaw.
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_2-3_r2", CubeListBuilder.create().texOffs(101, 86).addBox(-1.5574F, -0.1885F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5682F, 0.0F, 2.1498F, -0.1325F, 2.3366F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_2-2_r2", CubeListBuilder.create().texOffs(108, 84).addBox(-1.5647F, -0.0971F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.823F, 2.6F, 2.3847F, 0.0638F, 2.3366F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_2-1_r2", CubeListBuilder.create().texOffs(101, 84).addBox(-1.6388F, -0.2579F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6989F, 5.4F, 2.2557F, 0.3785F, 2.3366F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_1-3_r2", CubeListBuilder.create().texOffs(94, 84).addBox(-1.5918F, -0.1886F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.47F, 0.0F, 3.0278F, -0.1318F, 3.1416F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_1-2_r2", CubeListBuilder.create().texOffs(87, 84).addBox(-1.5918F, -0.097F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.47F, 2.6F, 3.3725F, 0.0651F, 3.1416F, 0.0F));
		LeftCuff.addOrReplaceChild("Closed_trouser_cuff_1-1_r2", CubeListBuilder.create().texOffs(46, 87).addBox(-1.6645F, -0.2572F, 0.0F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.47F, 5.4F, 3.19F, 0.3854F, 3.1416F, 0.0F));
		// 128 by 128 is the texture size the UVs are divided by. Each texOffs plus its box's
		// unfolded size has to fit inside it, and the texture bound at draw time needs the same
		// size or proportions for the pixel positions set here to land where intended.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}

	/**
	 * Leaves every part in the pose createBodyLayer gave it and ignores all arguments, so the
	 * drawn model never follows the entity's movement, head turn or age.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * packedLight and packedOverlay come from the renderer and are passed on unchanged; color is a
	 * packed int that tints every vertex, so a value other than full white changes the model's
	 * colour.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// ModelPart.render pushes the pose, applies Float's offset and rotation, draws its cubes,
		// recurses into its children and pops again, so every part is drawn through its parents'
		// transforms and the caller's pose stack is unchanged afterward; if Float is set
		// invisible, nothing below it is drawn either.
		Float.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
