/*
 * Defines a fixed-pose entity model built entirely from small textured boxes. createBodyLayer
 * assembles a mesh whose root holds fifteen named groups, such as hat, mask, cinto and tail. Each
 * group is a pose carrying many rotated child cubes, all textured from one 256 by 256 sheet. Once
 * the definition is baked under LAYER_LOCATION, the constructor fetches the groups by the same
 * name strings and walks the tail through nine nested segments down to point. setupAnim leaves
 * every pose untouched. renderToBuffer draws the fifteen groups, and their descendants are drawn
 * through their parents.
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
 * The type parameter only has to satisfy EntityModel's signature. Nothing in this class reads the
 * entity: the geometry comes only from the baked parts, and neither setupAnim nor renderToBuffer
 * consults any entity state.
 */
public class ModelCanis<T extends Entity> extends EntityModel<T> {
	/**
	 * Group whose own pose tilts about x by -0.2793 rad (about -16 degrees). Every Head_r1 to
	 * Head_r33 cube inside it inherits that tilt, so changing this part's pose moves all of those
	 * cubes together.
	 */
	public final ModelPart hat;
	/**
	 * Partner group at x +0.4289 with the same tilt as hat. Most of its cubes mirror hat's across
	 * the x = 0 plane, following the mirror rule described where hat2 is built.
	 */
	public final ModelPart hat2;
	public final ModelPart mask;
	public final ModelPart clothes;
	public final ModelPart cinto;
	public final ModelPart manto_de_cima;
	public final ModelPart manto_de_baixo;
	public final ModelPart demon_leg;
	public final ModelPart horns;
	public final ModelPart devil_arm;
	public final ModelPart colar;
	public final ModelPart colar2;
	public final ModelPart colar3;
	public final ModelPart colar4;
	/**
	 * Start of the tail chain. It carries cube_r1 and tail2 as children, so rendering it draws all
	 * ten segments down to point.
	 */
	public final ModelPart tail;
	/**
	 * Each field from tail2 to tail10 holds the child of the one before it. They are stored so
	 * their poses can be reached, but renderToBuffer never draws them directly.
	 */
	public final ModelPart tail2;
	public final ModelPart tail3;
	public final ModelPart tail4;
	public final ModelPart tail5;
	public final ModelPart tail6;
	public final ModelPart tail7;
	public final ModelPart tail8;
	public final ModelPart tail9;
	public final ModelPart tail10;
	/**
	 * Last link, hanging under tail10. It is the only link in the chain that has a rotation of its
	 * own.
	 */
	public final ModelPart point;

	/**
	 * Key under which this layer definition is expected to be registered and baked, made from
	 * namespace "ixnetix", path "model_canis" and layer name "main". The root passed to the
	 * constructor is whatever was baked for this key, so it has to come from createBodyLayer for
	 * the getChild names to resolve.
	 */
	public static final ModelLayerLocation LAYER_LOCATION= new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix",
			"model_canis"), "main");
	/**
	 * Receives the baked root and only stores references; no geometry is created here.
	 * ModelPart.getChild throws when no child carries the requested name. A name changed on either
	 * side, here or in createBodyLayer, therefore makes construction fail rather than produce a
	 * partial model.
	 */
	public ModelCanis(ModelPart root) {
		// These fifteen groups were added directly to the mesh root, so they are fetched from
		// root. Each string must match the one used in createBodyLayer character for character.
		this.hat = root.getChild("hat");
		this.hat2 = root.getChild("hat2");
		this.mask = root.getChild("mask");
		this.clothes = root.getChild("clothes");
		this.cinto = root.getChild("cinto");
		// "manto de cima", "manto de baixo", "demon leg" and "devil arm" contain spaces, while the
		// matching fields use underscores. The baked tree is keyed by the string, not by the field
		// name, so the spaced form is required here.
		this.manto_de_cima = root.getChild("manto de cima");
		this.manto_de_baixo = root.getChild("manto de baixo");
		this.demon_leg = root.getChild("demon leg");
		this.horns = root.getChild("horns");
		this.devil_arm = root.getChild("devil arm");
		this.colar = root.getChild("colar");
		this.colar2 = root.getChild("colar2");
		this.colar3 = root.getChild("colar3");
		this.colar4 = root.getChild("colar4");
		// The tail segments are nested, not siblings: each one was added as a child of the
		// previous one. Every lookup must therefore start from the segment above it;
		// root.getChild("tail2") would not find it.
		this.tail = root.getChild("tail");
		this.tail2 = tail.getChild("tail2");
		this.tail3 = tail2.getChild("tail3");
		this.tail4 = tail3.getChild("tail4");
		this.tail5 = tail4.getChild("tail5");
		this.tail6 = tail5.getChild("tail6");
		this.tail7 = tail6.getChild("tail7");
		this.tail8 = tail7.getChild("tail8");
		this.tail9 = tail8.getChild("tail9");
		this.tail10 = tail9.getChild("tail10");
		// point hangs under tail10, the deepest segment. Its position in root space is the sum of
		// all the offsets above it, worked out where the chain is built.
		this.point = tail10.getChild("point");
	}

	/**
	 * Builds the whole part tree as plain data and returns it together with the texture size; it
	 * needs no entity and allocates nothing for rendering. Parts are added top-down: each group
	 * exists before its children, because addOrReplaceChild is called on the PartDefinition the
	 * parent call returned. A cube is placed by addBox's minimum corner and size relative to its
	 * part's pivot. A pivot is placed by a PartPose offset in model units (divided by 16 when
	 * rendered, so 24 units is 1.5 blocks) plus x, y and z rotations in radians.
	 */
	public static LayerDefinition createBodyLayer() {
		// The mesh root has no cubes and an identity pose. Every group below hangs from it, and
		// after baking it becomes the ModelPart the constructor receives.
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// An empty CubeListBuilder gives the group no geometry of its own; it exists only to carry
		// a pose. The offset (-0.4289, -7.1231, -5.4542) and x-rotation -0.2793 rad apply before
		// any child's pose. Every child offset below is therefore read in this tilted frame, not
		// in root space.
		PartDefinition hat = partdefinition.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.4289F, -7.1231F, -5.4542F, -0.2793F, 0.0F, 0.0F));

		// Box corner (-0.6282, -0.4202, -3.4786) with size 3×1×8 spans x -0.6282 to 2.3718 around
		// this pivot before rotation. Under the box texture layout of 2·(w+d) by d+h, its block
		// from (124, 9) covers 22 by 9 pixels, so v runs from 9 to 18. Head_r2 starts at (124, 0)
		// and ends exactly at v 9, so the two blocks touch without overlapping.
		PartDefinition Head_r1 = hat.addOrReplaceChild("Head_r1", CubeListBuilder.create().texOffs(124, 9).addBox(-0.6282F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9407F, -6.0963F, 7.5745F, 0.6046F, -0.1343F, 0.4101F));

		// Same box size and rotation as Head_r1, moved 0.5 along x and 1.5 along y in hat's tilted
		// frame, which places a second parallel slat beside the first.
		PartDefinition Head_r2 = hat.addOrReplaceChild("Head_r2", CubeListBuilder.create().texOffs(124, 0).addBox(-0.6282F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4407F, -4.5963F, 7.5745F, 0.6046F, -0.1343F, 0.4101F));

		PartDefinition Head_r3 = hat.addOrReplaceChild("Head_r3", CubeListBuilder.create().texOffs(48, 89).addBox(-0.6282F, -0.4202F, -3.4786F, 4.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9407F, -8.3963F, 7.5745F, 0.5442F, -0.4363F, 0.6938F));

		// One part can hold several boxes. Each chained texOffs and addBox call appends a cube
		// that shares this part's pivot and rotation and samples its own texture block.
		PartDefinition Head_r4 = hat.addOrReplaceChild("Head_r4", CubeListBuilder.create().texOffs(70, 169).addBox(-1.132F, -0.9037F, -2.8172F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(32, 169).addBox(-1.132F, -0.9037F, -2.8172F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.739F, -2.2403F, 2.596F, 0.6217F, 0.348F, -1.0961F));

		// Rotation triples are Euler angles, so values beyond ±π/2, such as 2.0954 and 2.6217, are
		// ordinary. ModelPart composes them as z, then y, then x, which means a vertex is turned
		// about x first. Different triples can produce the same orientation, so compare parts by
		// the direction they end up facing, not by their raw numbers.
		PartDefinition Head_r5 = hat.addOrReplaceChild("Head_r5", CubeListBuilder.create().texOffs(86, 45).addBox(-1.0178F, -0.6483F, -3.1398F, 3.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.239F, -7.7403F, 3.346F, 2.0954F, -1.4109F, 2.6217F));

		PartDefinition Head_r6 = hat.addOrReplaceChild("Head_r6", CubeListBuilder.create().texOffs(142, 115).addBox(-1.0178F, -0.6483F, -1.1398F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.489F, -9.7403F, 4.346F, 0.3302F, -1.1632F, -1.8927F));

		PartDefinition Head_r7 = hat.addOrReplaceChild("Head_r7", CubeListBuilder.create().texOffs(78, 24).addBox(-1.0178F, -0.6483F, -1.1398F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.839F, -2.2403F, 2.596F, 0.3434F, 0.4321F, -1.0878F));

		// A 2×1×2 box with its corner at (-1, -0.5, -1) is centred on its pivot, so its rotation
		// spins it in place. A box whose corner is not at minus half its size instead swings
		// around an off-centre point when rotated.
		PartDefinition Head_r8 = hat.addOrReplaceChild("Head_r8", CubeListBuilder.create().texOffs(168, 98).addBox(-1.0F, -0.5F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.482F, -11.0282F, 3.6245F, 0.1926F, -0.3087F, -1.6763F));

		PartDefinition Head_r9 = hat.addOrReplaceChild("Head_r9", CubeListBuilder.create().texOffs(60, 167).addBox(-1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7723F, 0.1028F, -1.0943F, 0.787F, 0.3292F, -1.0763F));

		PartDefinition Head_r10 = hat.addOrReplaceChild("Head_r10", CubeListBuilder.create().texOffs(74, 151).addBox(-0.5F, -0.5F, -2.5F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.3723F, 0.8028F, -1.4943F, 0.8734F, 0.5066F, -0.8651F));

		PartDefinition Head_r11 = hat.addOrReplaceChild("Head_r11", CubeListBuilder.create().texOffs(136, 141).addBox(-0.5F, -0.5F, -3.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5723F, 1.9028F, -1.1943F, 0.7882F, -0.0409F, -0.8903F));

		PartDefinition Head_r12 = hat.addOrReplaceChild("Head_r12", CubeListBuilder.create().texOffs(82, 129).addBox(-2.985F, -1.1942F, -6.9546F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6711F, 0.2231F, 2.4542F, 0.5903F, -0.5585F, -0.2618F));

		PartDefinition Head_r13 = hat.addOrReplaceChild("Head_r13", CubeListBuilder.create().texOffs(104, 6).addBox(-0.5234F, -0.976F, -1.0371F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.9457F, -4.1859F, 0.9907F, 0.9213F, 0.7215F, -0.4214F));

		PartDefinition Head_r14 = hat.addOrReplaceChild("Head_r14", CubeListBuilder.create().texOffs(26, 31).addBox(-0.5344F, -1.9706F, -4.0212F, 1.0F, 4.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6854F, -5.4957F, 4.0213F, 0.5155F, 0.4958F, -0.7287F));

		PartDefinition Head_r15 = hat.addOrReplaceChild("Head_r15", CubeListBuilder.create().texOffs(36, 59).addBox(-0.5814F, -1.2833F, -2.9966F, 1.0F, 2.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.3407F, -4.3963F, 4.4745F, 0.3752F, 0.5104F, -0.7991F));

		// Mirror partner of Head_r60 in hat2. Under the mirror rule, this corner -3.7292 with
		// width 3 becomes -(-3.7292 + 3) = 0.7292, pivot x 4.067 becomes -4.067, and the y and z
		// rotations change sign.
		PartDefinition Head_r16 = hat.addOrReplaceChild("Head_r16", CubeListBuilder.create().texOffs(76, 81).addBox(-3.7292F, -0.4199F, -2.8257F, 3.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.067F, -4.6884F, 8.3787F, 0.4257F, -0.4086F, 0.9464F));

		PartDefinition Head_r17 = hat.addOrReplaceChild("Head_r17", CubeListBuilder.create().texOffs(60, 13).addBox(-3.4956F, -1.3922F, -2.9141F, 5.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9183F, -3.7778F, 7.347F, 0.4072F, -0.3392F, 0.6442F));

		// Shares pivot (2.9183, -3.7778, 7.347) with Head_r17 and differs only in its box and
		// rotation, so both cubes turn about one point. Changing one pivot without the other would
		// pull them apart.
		PartDefinition Head_r18 = hat.addOrReplaceChild("Head_r18", CubeListBuilder.create().texOffs(0, 16).addBox(-0.4316F, -1.6645F, -7.0067F, 3.0F, 3.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9183F, -3.7778F, 7.347F, 0.4498F, -0.2765F, 0.6764F));

		PartDefinition Head_r19 = hat.addOrReplaceChild("Head_r19", CubeListBuilder.create().texOffs(62, 43).addBox(-0.6282F, -0.4202F, -3.4786F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.4407F, -4.0963F, 4.5745F, 0.6046F, -0.1343F, 0.4101F));

		PartDefinition Head_r20 = hat.addOrReplaceChild("Head_r20", CubeListBuilder.create().texOffs(100, 64).addBox(-1.1749F, -0.4827F, -2.1624F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.4531F, -2.9341F, 4.1254F, 0.5779F, -0.0871F, 0.3362F));

		PartDefinition Head_r21 = hat.addOrReplaceChild("Head_r21", CubeListBuilder.create().texOffs(98, 81).addBox(-0.6157F, -0.2987F, -2.3602F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.2531F, -2.9341F, 4.0754F, 0.5695F, -0.1224F, 0.3451F));

		// Mirror partner of Head_r64: corner -1.003 with width 2 becomes -(-1.003 + 2) = -0.997,
		// pivot x 4.8589 becomes -4.8589, and y and z rotations 0.1456 and -0.0196 flip sign.
		PartDefinition Head_r22 = hat.addOrReplaceChild("Head_r22", CubeListBuilder.create().texOffs(110, 42).addBox(-1.003F, -0.4519F, -1.0132F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.8589F, -1.1369F, 2.9042F, 0.5255F, 0.1456F, -0.0196F));

		PartDefinition Head_r23 = hat.addOrReplaceChild("Head_r23", CubeListBuilder.create().texOffs(150, 32).addBox(-1.0057F, -0.6925F, -3.4461F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.3897F, -1.2943F, 3.5425F, 0.5731F, 0.4142F, 0.1506F));

		PartDefinition Head_r24 = hat.addOrReplaceChild("Head_r24", CubeListBuilder.create().texOffs(12, 167).addBox(-0.9781F, -0.4595F, -1.5195F, 2.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8084F, -0.735F, 1.5365F, 0.8181F, 0.1448F, 0.5201F));

		PartDefinition Head_r25 = hat.addOrReplaceChild("Head_r25", CubeListBuilder.create().texOffs(142, 101).addBox(-1.0851F, -0.6638F, -3.4231F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0004F, -0.4226F, 1.0189F, 0.8256F, 0.1812F, 0.5201F));

		PartDefinition Head_r26 = hat.addOrReplaceChild("Head_r26", CubeListBuilder.create().texOffs(44, 124).addBox(-0.1352F, -0.6145F, -7.9072F, 1.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5898F, -2.1125F, 1.5551F, 0.8087F, -0.2514F, 0.7125F));

		PartDefinition Head_r27 = hat.addOrReplaceChild("Head_r27", CubeListBuilder.create().texOffs(116, 169).addBox(-0.3784F, -0.622F, -2.8188F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(112, 149).addBox(-0.4027F, -0.5976F, -2.855F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6761F, 0.0248F, -1.4338F, 0.8971F, 0.6996F, -0.4473F));

		PartDefinition Head_r28 = hat.addOrReplaceChild("Head_r28", CubeListBuilder.create().texOffs(144, 61).addBox(-0.2851F, -0.574F, -0.7801F, 1.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5761F, 0.0248F, -1.4338F, 0.8876F, 0.7148F, -0.4487F));

		PartDefinition Head_r29 = hat.addOrReplaceChild("Head_r29", CubeListBuilder.create().texOffs(110, 52).addBox(-2.0178F, -0.6483F, -3.1398F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.639F, -8.7403F, 6.346F, 0.2127F, -0.7138F, -1.753F));

		PartDefinition Head_r30 = hat.addOrReplaceChild("Head_r30", CubeListBuilder.create().texOffs(142, 35).addBox(-0.8956F, -0.6509F, -4.9204F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1246F, -1.45F, 1.6326F, 0.8543F, -0.0907F, -0.603F));

		PartDefinition Head_r31 = hat.addOrReplaceChild("Head_r31", CubeListBuilder.create().texOffs(170, 40).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7761F, 2.8748F, -3.7838F, 0.6766F, 0.663F, 0.459F));

		PartDefinition Head_r32 = hat.addOrReplaceChild("Head_r32", CubeListBuilder.create().texOffs(20, 139).addBox(-0.5F, -0.5F, -3.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4004F, -0.6972F, -1.2384F, 0.9393F, 0.6824F, -0.4437F));

		PartDefinition Head_r33 = hat.addOrReplaceChild("Head_r33", CubeListBuilder.create().texOffs(170, 38).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.4261F, 2.6248F, -2.9838F, 0.3896F, 0.3958F, -0.7145F));

		// Mirror rule used throughout this model: a partner part uses -x for its offset, keeps the
		// x-rotation, negates the y- and z-rotations, and turns a box's minimum x m of width w
		// into -(m + w). At group level only the offset flips here, from -0.4289 to 0.4289,
		// because hat's rotation has only an x part.
		PartDefinition hat2 = partdefinition.addOrReplaceChild("hat2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.4289F, -7.1231F, -5.4542F, -0.2793F, 0.0F, 0.0F));

		// Mirrors hat's Head_r1. Pivot x 2.9407 becomes -2.9407, rotations (0.6046, -0.1343,
		// 0.4101) become (0.6046, 0.1343, -0.4101), and the box corner becomes -(-0.6282 + 3) =
		// -2.3718.
		PartDefinition Head_r34 = hat2.addOrReplaceChild("Head_r34", CubeListBuilder.create().texOffs(104, 120).addBox(-2.3718F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(120, 104).addBox(-2.3718F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.9407F, -6.0963F, 7.5745F, 0.6046F, 0.1343F, -0.4101F));

		PartDefinition Head_r35 = hat2.addOrReplaceChild("Head_r35", CubeListBuilder.create().texOffs(82, 120).addBox(-2.3718F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(0, 122).addBox(-2.3718F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4407F, -4.5963F, 7.5745F, 0.6046F, 0.1343F, -0.4101F));

		PartDefinition Head_r36 = hat2.addOrReplaceChild("Head_r36", CubeListBuilder.create().texOffs(80, 0).addBox(-1.3718F, -0.4202F, -3.4786F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.4407F, -4.0963F, 4.5745F, 0.6046F, 0.1343F, -0.4101F));

		PartDefinition Head_r37 = hat2.addOrReplaceChild("Head_r37", CubeListBuilder.create().texOffs(142, 70).addBox(-1.1044F, -0.6509F, -4.9204F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.1246F, -1.45F, 1.6326F, 0.8543F, 0.0907F, 0.603F));

		// Mirrors Head_r29. Its box corner -(-2.0178 + 3) = -0.9822, its pivot moves to x 3.639,
		// and its y and z rotations 0.7138 and 1.753 carry the opposite signs.
		PartDefinition Head_r38 = hat2.addOrReplaceChild("Head_r38", CubeListBuilder.create().texOffs(120, 74).addBox(-0.9822F, -0.6483F, -3.1398F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.639F, -8.7403F, 6.346F, 0.2127F, 0.7138F, 1.753F));

		PartDefinition Head_r39 = hat2.addOrReplaceChild("Head_r39", CubeListBuilder.create().texOffs(86, 35).addBox(-1.9822F, -0.6483F, -3.1398F, 3.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.239F, -7.7403F, 3.346F, 2.0954F, 1.4109F, -2.6217F));

		PartDefinition Head_r40 = hat2.addOrReplaceChild("Head_r40", CubeListBuilder.create().texOffs(142, 108).addBox(-0.9822F, -0.6483F, -1.1398F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.489F, -9.7403F, 4.346F, 0.3302F, 1.1632F, 1.8927F));

		PartDefinition Head_r41 = hat2.addOrReplaceChild("Head_r41", CubeListBuilder.create().texOffs(108, 168).addBox(-1.0F, -0.5F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.482F, -11.0282F, 3.6245F, 0.1926F, 0.3087F, 1.6763F));

		PartDefinition Head_r42 = hat2.addOrReplaceChild("Head_r42", CubeListBuilder.create().texOffs(76, 70).addBox(-0.9822F, -0.6483F, -1.1398F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.839F, -2.2403F, 2.596F, 0.3434F, -0.4321F, 1.0878F));

		PartDefinition Head_r43 = hat2.addOrReplaceChild("Head_r43", CubeListBuilder.create().texOffs(168, 95).addBox(-0.868F, -0.9037F, -2.8172F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.739F, -2.2403F, 2.596F, 0.6217F, -0.348F, 1.0961F));

		PartDefinition Head_r44 = hat2.addOrReplaceChild("Head_r44", CubeListBuilder.create().texOffs(22, 167).addBox(-0.5F, -0.5F, -0.5F, 2.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7723F, 0.1028F, -1.0943F, 0.787F, -0.3292F, 1.0763F));

		PartDefinition Head_r45 = hat2.addOrReplaceChild("Head_r45", CubeListBuilder.create().texOffs(124, 28).addBox(-0.5F, -0.5F, -2.5F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3723F, 0.8028F, -1.4943F, 0.8734F, -0.5066F, 0.8651F));

		PartDefinition Head_r46 = hat2.addOrReplaceChild("Head_r46", CubeListBuilder.create().texOffs(36, 141).addBox(-0.5F, -0.5F, -3.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5723F, 1.9028F, -1.1943F, 0.7882F, 0.0409F, 0.8903F));

		// Mirrors Head_r12. The box corner -2.985 with width 2 becomes -(-2.985 + 2) = 0.985, the
		// pivot -1.6711 becomes 1.6711, and rotations (0.5903, -0.5585, -0.2618) become (0.5903,
		// 0.5585, 0.2618).
		PartDefinition Head_r47 = hat2.addOrReplaceChild("Head_r47", CubeListBuilder.create().texOffs(100, 129).addBox(0.985F, -1.1942F, -6.9546F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6711F, 0.2231F, 2.4542F, 0.5903F, 0.5585F, 0.2618F));

		PartDefinition Head_r48 = hat2.addOrReplaceChild("Head_r48", CubeListBuilder.create().texOffs(0, 31).addBox(-0.4655F, -1.9706F, -4.0212F, 1.0F, 4.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6854F, -5.4957F, 4.0213F, 0.5155F, -0.4958F, 0.7287F));

		PartDefinition Head_r49 = hat2.addOrReplaceChild("Head_r49", CubeListBuilder.create().texOffs(56, 0).addBox(-0.4186F, -1.2833F, -2.9966F, 1.0F, 2.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.3407F, -4.3963F, 4.4745F, 0.3752F, -0.5104F, 0.7991F));

		PartDefinition Head_r50 = hat2.addOrReplaceChild("Head_r50", CubeListBuilder.create().texOffs(72, 89).addBox(-0.4766F, -0.976F, -1.0371F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9457F, -4.1859F, 0.9907F, 0.9213F, -0.7215F, 0.4214F));

		PartDefinition Head_r51 = hat2.addOrReplaceChild("Head_r51", CubeListBuilder.create().texOffs(144, 18).addBox(-0.5769F, -0.7187F, -0.7849F, 1.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6761F, 0.0248F, -1.4338F, 0.9065F, -0.6845F, 0.4461F));

		PartDefinition Head_r52 = hat2.addOrReplaceChild("Head_r52", CubeListBuilder.create().texOffs(40, 169).addBox(-0.5973F, -0.5976F, -2.855F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6761F, 0.0248F, -1.4338F, 0.8971F, -0.6996F, 0.4473F));

		PartDefinition Head_r53 = hat2.addOrReplaceChild("Head_r53", CubeListBuilder.create().texOffs(170, 42).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4261F, 2.6248F, -2.9838F, 0.3896F, -0.3958F, 0.7145F));

		PartDefinition Head_r54 = hat2.addOrReplaceChild("Head_r54", CubeListBuilder.create().texOffs(88, 94).addBox(-1.3843F, -0.2987F, -2.3602F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.2531F, -2.9341F, 4.0754F, 0.5695F, 0.1224F, -0.3451F));

		PartDefinition Head_r55 = hat2.addOrReplaceChild("Head_r55", CubeListBuilder.create().texOffs(48, 98).addBox(-0.8251F, -0.4827F, -2.1624F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.4531F, -2.9341F, 4.1254F, 0.5779F, 0.0871F, -0.3362F));

		PartDefinition Head_r56 = hat2.addOrReplaceChild("Head_r56", CubeListBuilder.create().texOffs(86, 55).addBox(-3.3718F, -0.4202F, -3.4786F, 4.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
		.texOffs(36, 47).addBox(-3.3718F, -0.4202F, -3.4786F, 4.0F, 3.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.9407F, -8.3963F, 7.5745F, 0.5442F, 0.4363F, -0.6938F));

		// Head_r57 to Head_r59 keep hat's rotation signs rather than the mirrored ones. Because
		// both hat groups rotate only about x, a child's root x is group x plus child x. Here that
		// gives 0.4289 + 0.0829 = 0.5118, the same x Head_r3 reaches from -0.4289 + 0.9407.
		PartDefinition Head_r57 = hat2.addOrReplaceChild("Head_r57", CubeListBuilder.create().texOffs(52, 31).addBox(-0.6282F, -0.4202F, -3.4786F, 4.0F, 3.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0829F, -8.3963F, 7.5745F, 0.5442F, -0.4363F, 0.6938F));

		// Same reasoning as Head_r57. 0.4289 + 2.0829 = 2.5118 matches Head_r1's -0.4289 + 2.9407,
		// and y, z and rotation are also equal, so this part lands on Head_r1's pivot.
		PartDefinition Head_r58 = hat2.addOrReplaceChild("Head_r58", CubeListBuilder.create().texOffs(122, 61).addBox(-0.6282F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0829F, -6.0963F, 7.5745F, 0.6046F, -0.1343F, 0.4101F));

		PartDefinition Head_r59 = hat2.addOrReplaceChild("Head_r59", CubeListBuilder.create().texOffs(22, 123).addBox(-0.6282F, -0.4202F, -3.4786F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5829F, -4.5963F, 7.5745F, 0.6046F, -0.1343F, 0.4101F));

		PartDefinition Head_r60 = hat2.addOrReplaceChild("Head_r60", CubeListBuilder.create().texOffs(86, 11).addBox(0.7292F, -0.4199F, -2.8257F, 3.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.067F, -4.6884F, 8.3787F, 0.4257F, 0.4086F, -0.9464F));

		PartDefinition Head_r61 = hat2.addOrReplaceChild("Head_r61", CubeListBuilder.create().texOffs(30, 16).addBox(-2.5684F, -1.6645F, -7.0067F, 3.0F, 3.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.9183F, -3.7778F, 7.347F, 0.4498F, 0.2765F, -0.6764F));

		PartDefinition Head_r62 = hat2.addOrReplaceChild("Head_r62", CubeListBuilder.create().texOffs(60, 59).addBox(-1.5044F, -1.3922F, -2.9141F, 5.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.9183F, -3.7778F, 7.347F, 0.4072F, 0.3392F, -0.6442F));

		PartDefinition Head_r63 = hat2.addOrReplaceChild("Head_r63", CubeListBuilder.create().texOffs(52, 43).addBox(-1.0219F, -0.4595F, -1.5195F, 2.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.8084F, -0.735F, 1.5365F, 0.8181F, -0.1448F, -0.5201F));

		PartDefinition Head_r64 = hat2.addOrReplaceChild("Head_r64", CubeListBuilder.create().texOffs(110, 32).addBox(-0.997F, -0.4519F, -1.0132F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8589F, -1.1369F, 2.9042F, 0.5255F, -0.1456F, 0.0196F));

		PartDefinition Head_r65 = hat2.addOrReplaceChild("Head_r65", CubeListBuilder.create().texOffs(102, 32).addBox(-0.9943F, -0.6925F, -3.4461F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.3897F, -1.2943F, 3.5425F, 0.5731F, -0.4142F, -0.1506F));

		PartDefinition Head_r66 = hat2.addOrReplaceChild("Head_r66", CubeListBuilder.create().texOffs(142, 42).addBox(-0.9149F, -0.6638F, -3.4231F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0004F, -0.4226F, 1.0189F, 0.8256F, -0.1812F, -0.5201F));

		PartDefinition Head_r67 = hat2.addOrReplaceChild("Head_r67", CubeListBuilder.create().texOffs(124, 18).addBox(-0.8648F, -0.6145F, -7.9072F, 1.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5898F, -2.1125F, 1.5551F, 0.8087F, 0.2514F, -0.7125F));

		// Offset-only group moved 24 units along y. Its children carry y offsets of about -22 to
		// -25, so the sum lands close to root y 0. With no rotation on this group, child offsets
		// add to it component by component.
		PartDefinition mask = partdefinition.addOrReplaceChild("mask", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		PartDefinition Head_r68 = mask.addOrReplaceChild("Head_r68", CubeListBuilder.create().texOffs(78, 35).addBox(-1.0F, -2.5F, -0.5F, 2.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.6267F, -22.2483F, 0.1857F, -2.846F, -1.5059F, 2.4878F));

		PartDefinition Head_r69 = mask.addOrReplaceChild("Head_r69", CubeListBuilder.create().texOffs(48, 149).addBox(-5.5793F, -1.1077F, -1.7939F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0421F, -24.3879F, -2.681F, 0.5643F, -0.0559F, 0.2044F));

		// Worked position: 24 + (-25.4) = -1.4 on y, so this 4×3×1 plate is centred at (-2, -1.4,
		// -3.6) in root space and covers x -4 to 0. Head_r73 at x 2 covers x 0 to 4 with the
		// opposite 0.0349 rad (2 degree) turn, so together they span x -4 to 4 at that z.
		PartDefinition Head_r70 = mask.addOrReplaceChild("Head_r70", CubeListBuilder.create().texOffs(120, 165).addBox(-2.0F, -1.5F, -0.5F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, -25.4F, -3.6F, 0.0F, 0.0349F, 0.0F));

		// x and z rotations of 3.1416 (π) together amount to a half turn about y. With a y value θ
		// between them, the combined turn is a y-rotation of π − θ. Here that is 3.1416 − 0.0349 ≈
		// 3.1067 rad, so this plate at z 3.65 faces the opposite way from the front plates.
		PartDefinition Head_r71 = mask.addOrReplaceChild("Head_r71", CubeListBuilder.create().texOffs(130, 165).addBox(-0.0012F, -1.5F, -0.5698F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -25.4F, 3.65F, -3.1416F, 0.0349F, 3.1416F));

		PartDefinition Head_r72 = mask.addOrReplaceChild("Head_r72", CubeListBuilder.create().texOffs(166, 133).addBox(-3.9988F, -1.5F, -0.5698F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -25.4F, 3.65F, -3.1416F, -0.0349F, 3.1416F));

		PartDefinition Head_r73 = mask.addOrReplaceChild("Head_r73", CubeListBuilder.create().texOffs(92, 165).addBox(-2.0F, -1.5F, -0.5F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, -25.4F, -3.6F, 0.0F, -0.0349F, 0.0F));

		// A y-rotation of 1.5359 rad (about 88 degrees) turns the 4-wide plate to run along z at x
		// -3.75. Head_r83 at x 3.75 is its mirror, with box corner -(-0.0012 + 4) = -3.9988.
		PartDefinition Head_r74 = mask.addOrReplaceChild("Head_r74", CubeListBuilder.create().texOffs(36, 165).addBox(-0.0012F, -1.5F, -0.5698F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.75F, -25.4F, 0.0F, 0.0F, 1.5359F, 0.0F));

		// Head_r75 and Head_r76 share pivot (-4.8, -24, 0) and y-rotation 1.1781, while their
		// 4-long boxes start at -3.6168 and -0.3832. Before their differing x and z rotations,
		// they would overlap from -0.3832 to 0.3832.
		PartDefinition Head_r75 = mask.addOrReplaceChild("Head_r75", CubeListBuilder.create().texOffs(158, 117).addBox(-3.6168F, -1.5F, -1.1697F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8F, -24.0F, 0.0F, -3.1416F, 1.1781F, -2.8449F));

		PartDefinition Head_r76 = mask.addOrReplaceChild("Head_r76", CubeListBuilder.create().texOffs(158, 113).addBox(-0.3832F, -1.5F, -1.1697F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.8F, -24.0F, 0.0F, 0.0F, 1.1781F, 0.2967F));

		PartDefinition Head_r77 = mask.addOrReplaceChild("Head_r77", CubeListBuilder.create().texOffs(158, 101).addBox(-0.3832F, -1.5F, -1.1697F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -24.0F, 4.75F, 2.822F, 0.3747F, 3.0211F));

		PartDefinition Head_r78 = mask.addOrReplaceChild("Head_r78", CubeListBuilder.create().texOffs(164, 152).addBox(-3.6168F, -1.5F, -1.1697F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -24.0F, 4.75F, 2.822F, -0.3747F, -3.0211F));

		// Head_r79 and Head_r92 are mirror partners whose pivot x is 0, so the flipped pivot stays
		// 0. The box corner -0.6524 with width 4 becomes -(-0.6524 + 4) = -3.3476, and the y and z
		// rotations change sign.
		PartDefinition Head_r79 = mask.addOrReplaceChild("Head_r79", CubeListBuilder.create().texOffs(158, 71).addBox(-0.6524F, -1.0F, -1.5582F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -25.0931F, -3.1121F, 0.8423F, -0.2691F, -0.2896F));

		PartDefinition Head_r80 = mask.addOrReplaceChild("Head_r80", CubeListBuilder.create().texOffs(170, 6).addBox(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7249F, -24.5167F, 3.6989F, 0.242F, -0.0482F, 0.2453F));

		PartDefinition Head_r81 = mask.addOrReplaceChild("Head_r81", CubeListBuilder.create().texOffs(170, 10).addBox(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.7249F, -24.5167F, 3.6989F, 0.242F, 0.0482F, -0.2453F));

		PartDefinition Head_r82 = mask.addOrReplaceChild("Head_r82", CubeListBuilder.create().texOffs(78, 169).addBox(0.5417F, -1.5262F, -1.6639F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0421F, -24.3879F, -2.681F, 0.5643F, 0.0559F, -0.2044F));

		PartDefinition Head_r83 = mask.addOrReplaceChild("Head_r83", CubeListBuilder.create().texOffs(72, 165).addBox(-3.9988F, -1.5F, -0.5698F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.75F, -25.4F, 0.0F, 0.0F, -1.5359F, 0.0F));

		PartDefinition Head_r84 = mask.addOrReplaceChild("Head_r84", CubeListBuilder.create().texOffs(82, 165).addBox(-0.0012F, -1.5F, -0.5698F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.75F, -25.4F, 0.0F, -3.1416F, -1.5359F, 3.1416F));

		PartDefinition Head_r85 = mask.addOrReplaceChild("Head_r85", CubeListBuilder.create().texOffs(128, 99).addBox(-3.9988F, -1.5F, -0.5698F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.75F, -25.4F, 0.0F, -3.1416F, 1.5359F, -3.1416F));

		PartDefinition Head_r86 = mask.addOrReplaceChild("Head_r86", CubeListBuilder.create().texOffs(86, 64).addBox(-3.44F, -1.0F, -1.5965F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0879F, -24.5431F, -2.25F, -0.3196F, 0.3747F, -0.1205F));

		PartDefinition Head_r87 = mask.addOrReplaceChild("Head_r87", CubeListBuilder.create().texOffs(144, 96).addBox(-0.56F, -1.5F, -1.5965F, 4.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0879F, -23.3649F, 2.5538F, 2.822F, 0.3747F, 3.0211F));

		PartDefinition Head_r88 = mask.addOrReplaceChild("Head_r88", CubeListBuilder.create().texOffs(158, 44).addBox(-3.44F, -1.5F, -1.5965F, 4.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0879F, -23.3649F, 2.5538F, 2.822F, -0.3747F, -3.0211F));

		PartDefinition Head_r89 = mask.addOrReplaceChild("Head_r89", CubeListBuilder.create().texOffs(144, 90).addBox(-0.56F, -1.0F, -1.5965F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0879F, -24.5431F, -2.25F, -0.3196F, -0.3747F, 0.1205F));

		PartDefinition Head_r90 = mask.addOrReplaceChild("Head_r90", CubeListBuilder.create().texOffs(158, 105).addBox(-3.44F, -1.0F, -1.5965F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.2121F, -24.3431F, 0.0F, 0.0F, -1.1781F, -0.2967F));

		PartDefinition Head_r91 = mask.addOrReplaceChild("Head_r91", CubeListBuilder.create().texOffs(158, 109).addBox(-0.56F, -1.0F, -1.5965F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.2121F, -24.3431F, 0.0F, -3.1416F, -1.1781F, 2.8449F));

		PartDefinition Head_r92 = mask.addOrReplaceChild("Head_r92", CubeListBuilder.create().texOffs(158, 67).addBox(-3.3476F, -1.0F, -1.5582F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -25.0931F, -3.1121F, 0.8423F, 0.2691F, 0.2896F));

		// Offset-only group at y 24. Its four panels sit at pivot y -18, which is root y 6, so
		// each 12-tall box from -6 to 6 covers root y 0 to 12.
		PartDefinition clothes = partdefinition.addOrReplaceChild("clothes", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Child names only need to be unique among siblings, because addOrReplaceChild replaces an
		// earlier sibling that has the same name. The constructor never looks these children up,
		// so whether a name uses spaces or underscores does not matter; they are reached only
		// through clothes.
		PartDefinition black_body_r1 = clothes.addOrReplaceChild("black body_r1", CubeListBuilder.create().texOffs(128, 83).addBox(0.0F, -6.0F, -2.0F, 1.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.23F, -18.0F, 0.0F, 0.0F, 0.0F, -0.0175F));

		// Side panel: box x -1 to 0 around pivot 4.24 covers root x 3.24 to 4.24. black body_r1
		// covers -4.23 to -3.23 from pivot -4.23 with box x 0 to 1. The two carry opposite 0.0175
		// rad (1 degree) z tilts.
		PartDefinition black_body_r2 = clothes.addOrReplaceChild("black_body_r2", CubeListBuilder.create().texOffs(48, 72).addBox(-1.0F, -6.0F, -2.0F, 1.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.24F, -18.0F, 0.0F, 0.0F, 0.0F, 0.0175F));

		// Panel 8×12×1 centred on its pivot in x and z, so at z 1.88 it covers z 1.38 to 2.38.
		// black_body_r4 at z -2.36, with its box running z 0 to 1, covers -2.36 to -1.36. Each is
		// tilted about 1 degree on x, in opposite directions.
		PartDefinition black_body_r3 = clothes.addOrReplaceChild("black_body_r3", CubeListBuilder.create().texOffs(110, 91).addBox(-4.0F, -6.0F, -0.5F, 8.0F, 12.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -18.0F, 1.88F, -0.0175F, 0.0F, 0.0F));

		PartDefinition black_body_r4 = clothes.addOrReplaceChild("black_body_r4", CubeListBuilder.create().texOffs(64, 110).addBox(-4.0F, -6.0F, 0.0F, 8.0F, 12.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -18.0F, -2.36F, 0.0175F, 0.0F, 0.0F));

		// Offset-only group at y 24. Its children's pivots at y -13 to -20 land at root y 4 to 11.
		PartDefinition cinto = partdefinition.addOrReplaceChild("cinto", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Two unit cubes in one part, the second stepped (+0.4243, -0.4243) in y and z from the
		// first. That diagonal step is 0.4243·√2 ≈ 0.6 units, the spacing every stepped row in
		// cinto uses.
		PartDefinition Body_r1 = cinto.addOrReplaceChild("Body_r1", CubeListBuilder.create().texOffs(170, 101).addBox(-0.5F, -0.2879F, -0.7121F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(170, 73).addBox(-0.5F, 0.1364F, -1.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, -13.3358F, -1.6742F, 0.9151F, -0.8645F, -0.2192F));

		PartDefinition Body_r2 = cinto.addOrReplaceChild("Body_r2", CubeListBuilder.create().texOffs(170, 71).addBox(-0.5F, -0.2879F, -0.7121F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(170, 69).addBox(-0.5F, -0.7121F, -0.2879F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.7197F, -13.4044F, -1.6868F, 1.0961F, 0.7785F, 0.3488F));

		PartDefinition Body_r3 = cinto.addOrReplaceChild("Body_r3", CubeListBuilder.create().texOffs(168, 61).addBox(-4.5F, -0.2879F, -0.7121F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(46, 168).addBox(-4.5F, 0.1364F, -1.1364F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.85F, -15.6358F, 2.2858F, 2.2528F, -1.2094F, -1.5928F));

		PartDefinition Body_r4 = cinto.addOrReplaceChild("Body_r4", CubeListBuilder.create().texOffs(168, 22).addBox(-2.4649F, -1.1503F, 0.1212F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0312F, -17.3847F, 0.0498F, 2.4301F, 1.3489F, 1.7182F));

		PartDefinition Body_r5 = cinto.addOrReplaceChild("Body_r5", CubeListBuilder.create().texOffs(168, 20).addBox(-2.5351F, 0.1503F, -1.1212F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0312F, -17.2978F, -0.4502F, 2.1168F, 1.3693F, 1.4688F));

		PartDefinition Body_r6 = cinto.addOrReplaceChild("Body_r6", CubeListBuilder.create().texOffs(168, 18).addBox(-2.5117F, -0.2832F, -0.7071F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0312F, -17.2978F, -0.3502F, 2.4397F, 1.3735F, 1.7276F));

		PartDefinition Body_r7 = cinto.addOrReplaceChild("Body_r7", CubeListBuilder.create().texOffs(0, 168).addBox(-2.4883F, -0.7167F, -0.2929F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0312F, -17.3478F, -0.1502F, 2.3744F, 1.3372F, 1.6611F));

		// Four unit cubes on the same 0.6 diagonal step form a short bar, each reading its own
		// texture block. The x-rotation of 0.9609 rad (about 55 degrees) sets the direction the
		// bar ends up pointing.
		PartDefinition Body_r8 = cinto.addOrReplaceChild("Body_r8", CubeListBuilder.create().texOffs(64, 173).addBox(-0.5F, -1.1364F, 0.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(60, 173).addBox(-0.5F, -0.7121F, -0.2879F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(50, 170).addBox(-0.5F, -0.2879F, -0.7121F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(174, 10).addBox(-0.5F, 0.1364F, -1.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.85F, -17.7858F, 2.1858F, 0.9609F, -0.8045F, -0.0427F));

		PartDefinition Body_r9 = cinto.addOrReplaceChild("Body_r9", CubeListBuilder.create().texOffs(170, 32).addBox(-0.5F, -1.1364F, 0.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(80, 57).addBox(-0.5F, -0.7121F, -0.2879F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(170, 16).addBox(-0.5F, -0.2879F, -0.7121F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(170, 14).addBox(-0.5F, 0.1364F, -1.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9F, -17.0358F, -1.7642F, 0.6794F, 1.0152F, -0.0427F));

		// Four 8-wide bars stepped by (+0.4243, -0.4243) in y and z. The x-rotation acts on the
		// geometry first and is 0.7816 rad (cos ≈ 0.7096, sin ≈ 0.7046). Each step therefore
		// becomes 0.4243·(0.7096 + 0.7046) ≈ 0.600 along y and 0.4243·(0.7046 − 0.7096) ≈ -0.002
		// along z. The bars stack almost straight along y until the 0.1233 z-rotation leans the
		// stack.
		PartDefinition Body_r10 = cinto.addOrReplaceChild("Body_r10", CubeListBuilder.create().texOffs(122, 72).addBox(-4.0F, -0.7121F, -2.2879F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(122, 70).addBox(-4.0F, 0.1364F, -3.1364F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(62, 56).addBox(-4.0F, -1.1364F, -1.8636F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(62, 54).addBox(-4.0F, -0.2879F, -2.7121F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2F, -18.05F, -0.5F, 0.7816F, 0.0002F, 0.1233F));

		PartDefinition Body_r11 = cinto.addOrReplaceChild("Body_r11", CubeListBuilder.create().texOffs(120, 89).addBox(-2.4649F, 0.1503F, -1.1212F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(86, 169).addBox(-2.4883F, -0.2832F, -0.7071F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(94, 169).addBox(-2.5117F, -0.7167F, -0.2929F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(64, 108).addBox(-2.5351F, -1.1503F, 0.1212F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8812F, -16.0978F, 0.9998F, -1.911F, -1.5405F, 2.6727F));

		PartDefinition Body_r12 = cinto.addOrReplaceChild("Body_r12", CubeListBuilder.create().texOffs(170, 44).addBox(-0.5F, 0.1364F, -1.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(174, 6).addBox(-0.5F, -0.2879F, -0.7121F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(174, 8).addBox(-0.5F, -0.7121F, -0.2879F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(46, 170).addBox(-0.5F, -1.1364F, 0.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.8F, -16.1358F, -1.6742F, 0.7732F, -0.9707F, 0.0023F));

		PartDefinition Body_r13 = cinto.addOrReplaceChild("Body_r13", CubeListBuilder.create().texOffs(170, 46).addBox(-0.5F, -1.1364F, 0.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(38, 132).addBox(-0.5F, -0.7121F, -0.2879F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(138, 101).addBox(-0.5F, -0.2879F, -0.7121F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(170, 67).addBox(-0.5F, 0.1364F, -1.1364F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.75F, -16.0858F, 1.7858F, 0.8042F, 1.1859F, -0.0222F));

		// Body_r14, Body_r15 and Body_r17 are 4×1×5 plates centred on their pivots in x. At pivot
		// y -14.4, -14.2 and -14 they land at root y 9.6 to 10, at x -1.8, -1.7 and 2. Each is
		// tilted roughly 0.74 to 0.79 rad about x.
		PartDefinition Body_r14 = cinto.addOrReplaceChild("Body_r14", CubeListBuilder.create().texOffs(82, 137).addBox(-2.0F, -0.6768F, -2.3232F, 4.0F, 1.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8F, -14.4F, -0.4F, 0.737F, -0.0151F, 0.1136F));

		PartDefinition Body_r15 = cinto.addOrReplaceChild("Body_r15", CubeListBuilder.create().texOffs(100, 137).addBox(-2.0F, -0.3232F, -2.6768F, 4.0F, 1.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7F, -14.2F, -0.4F, 0.7363F, -0.0385F, 0.1395F));

		PartDefinition Body_r16 = cinto.addOrReplaceChild("Body_r16", CubeListBuilder.create().texOffs(160, 167).addBox(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9713F, -13.0364F, -1.8412F, 0.7503F, 0.0F, 0.0247F));

		PartDefinition Body_r17 = cinto.addOrReplaceChild("Body_r17", CubeListBuilder.create().texOffs(136, 135).addBox(-2.0F, -0.3232F, -2.6768F, 4.0F, 1.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, -14.0F, -0.3732F, 0.7853F, -0.0123F, 0.0123F));

		// The same four-bar stack as Body_r10, moved to root y 24 − 20 = 4 and z 3.8, with a
		// z-rotation of -0.2455 in place of 0.1233.
		PartDefinition Body_r18 = cinto.addOrReplaceChild("Body_r18", CubeListBuilder.create().texOffs(132, 57).addBox(-4.0F, -0.2879F, -2.7121F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(132, 59).addBox(-4.0F, 0.1364F, -3.1364F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(142, 77).addBox(-4.0F, -0.7121F, -2.2879F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(142, 79).addBox(-4.0F, -1.1364F, -1.8636F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.35F, -20.0F, 3.8F, 0.7816F, 0.0002F, -0.2455F));

		// Another four-bar stack, at root y 24 − 17.05 = 6.95 and z 3.35. Its z-rotation of
		// -0.1233 is the negative of Body_r10's.
		PartDefinition Body_r19 = cinto.addOrReplaceChild("Body_r19", CubeListBuilder.create().texOffs(142, 81).addBox(-4.0F, -0.2879F, -2.7121F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(142, 122).addBox(-4.0F, 0.1364F, -3.1364F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(142, 124).addBox(-4.0F, -0.7121F, -2.2879F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(142, 126).addBox(-4.0F, -1.1364F, -1.8636F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.05F, 3.35F, 0.7816F, 0.0002F, -0.1233F));

		// Offset-only group at y 24. Its 5×5×1 and 2×5×1 plates have pivots at y -21.1 to -24.5,
		// which is root y 2.9 down to -0.5, and they reach out to x ±8.73.
		PartDefinition manto_de_cima = partdefinition.addOrReplaceChild("manto de cima", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Head_r93 and Head_r110 share pivot (0, -23.1313, 3.8371) and mirror each other. With
		// pivot x 0 the flipped pivot is unchanged, and the box corner -4.7097 with width 5
		// becomes -(-4.7097 + 5) = -0.2903.
		PartDefinition Head_r93 = manto_de_cima.addOrReplaceChild("Head_r93", CubeListBuilder.create().texOffs(140, 149).addBox(-4.7097F, -0.5847F, -1.4907F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -23.1313F, 3.8371F, 2.9954F, -0.4668F, 2.8431F));

		PartDefinition Head_r94 = manto_de_cima.addOrReplaceChild("Head_r94", CubeListBuilder.create().texOffs(128, 149).addBox(-2.0F, -1.5F, -1.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.9707F, -21.1149F, -3.6962F, -0.2334F, -0.4668F, -0.2985F));

		PartDefinition Head_r95 = manto_de_cima.addOrReplaceChild("Head_r95", CubeListBuilder.create().texOffs(36, 149).addBox(-2.5F, -2.5F, -0.5F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.5924F, -21.705F, 2.9671F, 2.8973F, -0.3631F, 2.8268F));

		PartDefinition Head_r96 = manto_de_cima.addOrReplaceChild("Head_r96", CubeListBuilder.create().texOffs(102, 24).addBox(-1.0F, -2.5F, -0.5F, 2.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.7267F, -22.2483F, 1.1857F, 2.1696F, -1.401F, -2.5603F));

		PartDefinition Head_r97 = manto_de_cima.addOrReplaceChild("Head_r97", CubeListBuilder.create().texOffs(82, 110).addBox(-1.0F, -2.5F, -0.5F, 2.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.6919F, -22.3056F, -1.2628F, -0.7628F, -1.4151F, 0.3743F));

		PartDefinition Head_r98 = manto_de_cima.addOrReplaceChild("Head_r98", CubeListBuilder.create().texOffs(144, 83).addBox(-2.5F, -2.5F, -0.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.5924F, -21.705F, -3.043F, -0.2404F, -0.3647F, -0.3243F));

		// Head_r99 to Head_r103 share a pivot within 0.2 of (-5.7595, -24.4553, -0.0379) and fan
		// out through rotation alone. Head_r111 to Head_r115 mirror that set at x 5.7595.
		PartDefinition Head_r99 = manto_de_cima.addOrReplaceChild("Head_r99", CubeListBuilder.create().texOffs(74, 145).addBox(-1.1638F, -2.3922F, -1.503F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.7595F, -24.4553F, -0.2379F, -2.5689F, 1.5377F, -1.39F));

		PartDefinition Head_r100 = manto_de_cima.addOrReplaceChild("Head_r100", CubeListBuilder.create().texOffs(12, 147).addBox(-4.842F, -2.2082F, -2.6655F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.7595F, -24.4553F, -0.0379F, 2.9954F, 0.4668F, -2.0577F));

		PartDefinition Head_r101 = manto_de_cima.addOrReplaceChild("Head_r101", CubeListBuilder.create().texOffs(112, 143).addBox(-2.0779F, -2.1565F, -1.6897F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.6595F, -24.4553F, -0.0379F, 2.3071F, 1.4284F, -2.7983F));

		PartDefinition Head_r102 = manto_de_cima.addOrReplaceChild("Head_r102", CubeListBuilder.create().texOffs(128, 142).addBox(0.0781F, -2.2627F, -1.699F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.7595F, -24.4553F, -0.0379F, -0.7628F, 1.4151F, 0.4111F));

		PartDefinition Head_r103 = manto_de_cima.addOrReplaceChild("Head_r103", CubeListBuilder.create().texOffs(146, 12).addBox(-0.158F, -2.2082F, -2.6655F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.7595F, -24.4553F, -0.0379F, -0.1462F, 0.4668F, 1.0839F));

		PartDefinition Head_r104 = manto_de_cima.addOrReplaceChild("Head_r104", CubeListBuilder.create().texOffs(48, 158).addBox(-2.5F, -2.5F, -0.5F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.5924F, -21.705F, -3.043F, -0.2404F, 0.3647F, 0.3243F));

		PartDefinition Head_r105 = manto_de_cima.addOrReplaceChild("Head_r105", CubeListBuilder.create().texOffs(168, 89).addBox(-1.0F, -2.5F, -0.5F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6919F, -22.3056F, -1.2628F, -0.7628F, 1.4151F, -0.3743F));

		PartDefinition Head_r106 = manto_de_cima.addOrReplaceChild("Head_r106", CubeListBuilder.create().texOffs(102, 165).addBox(-1.0F, -2.5F, -0.5F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.6267F, -22.2483F, 0.1857F, -2.846F, 1.5059F, -2.4878F));

		PartDefinition Head_r107 = manto_de_cima.addOrReplaceChild("Head_r107", CubeListBuilder.create().texOffs(168, 83).addBox(-1.0F, -2.5F, -0.5F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.7267F, -22.2483F, 1.1857F, 2.1696F, 1.401F, 2.5603F));

		PartDefinition Head_r108 = manto_de_cima.addOrReplaceChild("Head_r108", CubeListBuilder.create().texOffs(24, 147).addBox(-2.5F, -2.5F, -0.5F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.5924F, -21.705F, 2.9671F, 2.8973F, 0.3631F, -2.8268F));

		PartDefinition Head_r109 = manto_de_cima.addOrReplaceChild("Head_r109", CubeListBuilder.create().texOffs(146, 6).addBox(-3.0F, -1.5F, -1.0F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9707F, -21.1149F, -3.6962F, -0.2334F, 0.4668F, 0.2985F));

		PartDefinition Head_r110 = manto_de_cima.addOrReplaceChild("Head_r110", CubeListBuilder.create().texOffs(0, 146).addBox(-0.2903F, -0.5847F, -1.4907F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -23.1313F, 3.8371F, 2.9954F, 0.4668F, -2.8431F));

		PartDefinition Head_r111 = manto_de_cima.addOrReplaceChild("Head_r111", CubeListBuilder.create().texOffs(146, 0).addBox(-0.158F, -2.2082F, -2.6655F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.7595F, -24.4553F, -0.0379F, 2.9954F, -0.4668F, 2.0577F));

		PartDefinition Head_r112 = manto_de_cima.addOrReplaceChild("Head_r112", CubeListBuilder.create().texOffs(118, 129).addBox(-0.8362F, -2.3922F, -1.503F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.7595F, -24.4553F, -0.2379F, -2.5689F, -1.5377F, 1.39F));

		PartDefinition Head_r113 = manto_de_cima.addOrReplaceChild("Head_r113", CubeListBuilder.create().texOffs(120, 113).addBox(0.0779F, -2.1565F, -1.6897F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.6595F, -24.4553F, -0.0379F, 2.3071F, -1.4284F, 2.7983F));

		PartDefinition Head_r114 = manto_de_cima.addOrReplaceChild("Head_r114", CubeListBuilder.create().texOffs(120, 83).addBox(-2.0781F, -2.2627F, -1.699F, 2.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.7595F, -24.4553F, -0.0379F, -0.7628F, -1.4151F, -0.4111F));

		PartDefinition Head_r115 = manto_de_cima.addOrReplaceChild("Head_r115", CubeListBuilder.create().texOffs(62, 145).addBox(-4.842F, -2.2082F, -2.6655F, 5.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.7595F, -24.4553F, -0.0379F, -0.1462F, -0.4668F, -1.0839F));

		// Offset-only group at y 24 holding long thin plates. Their pivots lie as far out as x
		// ±12.99 and z 7.85, and their boxes run up to 23 units long.
		PartDefinition manto_de_baixo = partdefinition.addOrReplaceChild("manto de baixo", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// black_body_r5 and black_body_r8 are mirror partners. The corner -2 with width 2 becomes
		// -(-2 + 2) = 0, the pivot x is ±12.9892, and the rotations are (1.4529, -1.2763, -0.9176)
		// against (1.4529, 1.2763, 0.9176). An x-rotation of 1.4529 rad (about 83 degrees) lays
		// the 21-long plate nearly flat before the y and z turns.
		PartDefinition black_body_r5 = manto_de_baixo.addOrReplaceChild("black_body_r5", CubeListBuilder.create().texOffs(126, 113).addBox(-2.0F, -12.5F, -0.5F, 2.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.9892F, -13.2497F, 5.3101F, 1.4529F, -1.2763F, -0.9176F));

		PartDefinition black_body_r6 = manto_de_baixo.addOrReplaceChild("black_body_r6", CubeListBuilder.create().texOffs(76, 123).addBox(2.0F, -11.5F, -0.5F, 2.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.8892F, -13.2497F, 5.3101F, 1.4442F, 1.2763F, 0.9176F));

		PartDefinition black_body_r7 = manto_de_baixo.addOrReplaceChild("black_body_r7", CubeListBuilder.create().texOffs(138, 83).addBox(-1.0F, -8.5F, -0.5F, 2.0F, 17.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.9892F, -13.2497F, 0.1101F, 1.4529F, 1.2763F, 0.9176F));

		PartDefinition black_body_r8 = manto_de_baixo.addOrReplaceChild("black_body_r8", CubeListBuilder.create().texOffs(70, 123).addBox(0.0F, -12.5F, -0.5F, 2.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.9892F, -13.2497F, 5.3101F, 1.4529F, 1.2763F, 0.9176F));

		// Extent before rotation: pivot y 24 − 19.5 = 4.5 and box y -6 to 17 give root y -1.5 to
		// 21.5. This and black_body_r16 are the tallest boxes in the model. Because the 8-wide box
		// is centred in x, its mirror keeps corner -4, since -(-4 + 8) = -4.
		PartDefinition black_body_r9 = manto_de_baixo.addOrReplaceChild("black_body_r9", CubeListBuilder.create().texOffs(18, 47).addBox(-4.0F, -6.0F, -0.5F, 8.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.95F, -19.5F, 3.38F, 0.3192F, 0.3457F, -0.4379F));

		PartDefinition black_body_r10 = manto_de_baixo.addOrReplaceChild("black_body_r10", CubeListBuilder.create().texOffs(32, 72).addBox(-3.0F, -10.0F, -0.5F, 7.0F, 18.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.9902F, -12.315F, 7.3768F, 0.3362F, 0.4154F, -0.2764F));

		PartDefinition black_body_r11 = manto_de_baixo.addOrReplaceChild("black_body_r11", CubeListBuilder.create().texOffs(16, 71).addBox(-4.0F, -10.5F, -0.5F, 7.0F, 18.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.435F, -12.4816F, 7.8511F, 0.4617F, 0.3215F, 0.0779F));

		PartDefinition black_body_r12 = manto_de_baixo.addOrReplaceChild("black_body_r12", CubeListBuilder.create().texOffs(0, 71).addBox(-4.0F, -10.0F, -0.5F, 7.0F, 18.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.9902F, -12.315F, 7.3768F, 0.3362F, -0.4154F, 0.2764F));

		PartDefinition black_body_r13 = manto_de_baixo.addOrReplaceChild("black_body_r13", CubeListBuilder.create().texOffs(60, 70).addBox(-3.0F, -10.5F, -0.5F, 7.0F, 18.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.435F, -12.4816F, 7.8511F, 0.4617F, -0.3215F, -0.0779F));

		PartDefinition black_body_r14 = manto_de_baixo.addOrReplaceChild("black_body_r14", CubeListBuilder.create().texOffs(64, 123).addBox(-4.0F, -11.5F, -0.5F, 2.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.8892F, -13.2497F, 5.3101F, 1.4442F, -1.2763F, -0.9176F));

		PartDefinition black_body_r15 = manto_de_baixo.addOrReplaceChild("black_body_r15", CubeListBuilder.create().texOffs(56, 134).addBox(-1.0F, -8.5F, -0.5F, 2.0F, 17.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.9892F, -13.2497F, 0.1101F, 1.4529F, -1.2763F, -0.9176F));

		PartDefinition black_body_r16 = manto_de_baixo.addOrReplaceChild("black_body_r16", CubeListBuilder.create().texOffs(0, 47).addBox(-4.0F, -6.0F, -0.5F, 8.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.95F, -19.5F, 3.38F, 0.3192F, -0.3457F, 0.4379F));

		// This group is offset one unit further than the other body groups, to y 25 instead of 24,
		// so child offsets must be read against 25. For example, Left_Leg_r29's pivot y -4.4996
		// and box y 2.4996 give 25 − 4.4996 + 2.4996 = 23.0, so that box spans root y 23 to 24.
		PartDefinition demon_leg = partdefinition.addOrReplaceChild("demon leg", CubeListBuilder.create(), PartPose.offset(0.0F, 25.0F, 0.0F));

		// Left Leg_r1 to Left_Leg_r25 all use pivot (2.2514, -1.9181, -4.3604) and are small
		// cubes, some 1×1×1 and some 1×1×2. Only their box corners and rotations differ, so the
		// cluster's shape comes entirely from rotating boxes about that shared point. Moving the
		// cluster means changing all twenty-five pivots together.
		PartDefinition Left_Leg_r1 = demon_leg.addOrReplaceChild("Left Leg_r1", CubeListBuilder.create().texOffs(156, 24).addBox(1.4255F, -2.1852F, -0.1202F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.7787F, -0.5507F, 0.9259F));

		PartDefinition Left_Leg_r2 = demon_leg.addOrReplaceChild("Left_Leg_r2", CubeListBuilder.create().texOffs(50, 172).addBox(-3.6088F, -0.1123F, -1.0226F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 1.5678F, -0.7577F, 0.0317F));

		PartDefinition Left_Leg_r3 = demon_leg.addOrReplaceChild("Left_Leg_r3", CubeListBuilder.create().texOffs(46, 172).addBox(-3.2557F, 0.2523F, -1.4866F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 0.9841F, -0.6629F, 0.4126F));

		PartDefinition Left_Leg_r4 = demon_leg.addOrReplaceChild("Left_Leg_r4", CubeListBuilder.create().texOffs(42, 172).addBox(0.1668F, -3.5272F, -0.8714F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -1.3337F, -1.4648F, 2.9222F));

		PartDefinition Left_Leg_r5 = demon_leg.addOrReplaceChild("Left_Leg_r5", CubeListBuilder.create().texOffs(38, 172).addBox(0.4915F, -3.1934F, -1.3257F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.4847F, -1.2453F, 1.7236F));

		PartDefinition Left_Leg_r6 = demon_leg.addOrReplaceChild("Left_Leg_r6", CubeListBuilder.create().texOffs(88, 173).addBox(0.964F, -2.6285F, -1.4119F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.5799F, -0.8573F, 1.289F));

		PartDefinition Left_Leg_r7 = demon_leg.addOrReplaceChild("Left_Leg_r7", CubeListBuilder.create().texOffs(34, 172).addBox(1.3768F, -2.2285F, -0.9829F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.7588F, -0.5762F, 0.9541F));

		PartDefinition Left_Leg_r8 = demon_leg.addOrReplaceChild("Left_Leg_r8", CubeListBuilder.create().texOffs(30, 172).addBox(-2.663F, -0.8046F, -0.9557F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 1.5318F, -1.0639F, 0.0262F));

		PartDefinition Left_Leg_r9 = demon_leg.addOrReplaceChild("Left_Leg_r9", CubeListBuilder.create().texOffs(110, 171).addBox(-2.3593F, -0.4312F, -0.7397F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 0.881F, -0.9913F, 0.4908F));

		PartDefinition Left_Leg_r10 = demon_leg.addOrReplaceChild("Left_Leg_r10", CubeListBuilder.create().texOffs(106, 171).addBox(-1.8131F, -1.7254F, -0.9583F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 1.5281F, -1.1948F, 0.0265F));

		PartDefinition Left_Leg_r11 = demon_leg.addOrReplaceChild("Left_Leg_r11", CubeListBuilder.create().texOffs(174, 24).addBox(-1.5545F, -1.4164F, -0.4888F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 1.1114F, -1.1876F, 0.3537F));

		PartDefinition Left_Leg_r12 = demon_leg.addOrReplaceChild("Left_Leg_r12", CubeListBuilder.create().texOffs(102, 171).addBox(-0.5855F, -2.2488F, -0.9558F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 1.4158F, -1.4997F, 0.1372F));

		PartDefinition Left_Leg_r13 = demon_leg.addOrReplaceChild("Left_Leg_r13", CubeListBuilder.create().texOffs(98, 171).addBox(-0.3903F, -2.0894F, -0.5723F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 0.1515F, -1.3098F, 1.2959F));

		PartDefinition Left_Leg_r14 = demon_leg.addOrReplaceChild("Left_Leg_r14", CubeListBuilder.create().texOffs(94, 171).addBox(-0.0399F, -1.8228F, -0.7286F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.3168F, -0.6976F, 1.1138F));

		PartDefinition Left_Leg_r15 = demon_leg.addOrReplaceChild("Left_Leg_r15", CubeListBuilder.create().texOffs(82, 117).addBox(0.2157F, -1.6163F, -0.4516F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.5583F, -0.2109F, 0.7965F));

		PartDefinition Left_Leg_r16 = demon_leg.addOrReplaceChild("Left_Leg_r16", CubeListBuilder.create().texOffs(174, 16).addBox(-2.1299F, 1.2889F, -0.11F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.1237F, 0.1922F, 0.8114F));

		PartDefinition Left_Leg_r17 = demon_leg.addOrReplaceChild("Left_Leg_r17", CubeListBuilder.create().texOffs(90, 171).addBox(-3.0268F, 0.4409F, -1.2824F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 0.6087F, -0.4424F, 0.57F));

		PartDefinition Left_Leg_r18 = demon_leg.addOrReplaceChild("Left_Leg_r18", CubeListBuilder.create().texOffs(86, 171).addBox(-2.4279F, 1.0187F, -1.2845F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 0.1542F, -0.112F, 0.7921F));

		PartDefinition Left_Leg_r19 = demon_leg.addOrReplaceChild("Left_Leg_r19", CubeListBuilder.create().texOffs(64, 171).addBox(-2.1987F, 1.2254F, -0.7034F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.0352F, 0.1053F, 0.8192F));

		PartDefinition Left_Leg_r20 = demon_leg.addOrReplaceChild("Left_Leg_r20", CubeListBuilder.create().texOffs(170, 3).addBox(-1.4801F, 0.1727F, -0.3751F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.3787F, -0.1345F, 0.7558F));

		PartDefinition Left_Leg_r21 = demon_leg.addOrReplaceChild("Left_Leg_r21", CubeListBuilder.create().texOffs(60, 171).addBox(-1.6572F, -0.0271F, -1.3309F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, 0.0883F, -0.2947F, 0.8306F));

		PartDefinition Left_Leg_r22 = demon_leg.addOrReplaceChild("Left_Leg_r22", CubeListBuilder.create().texOffs(112, 152).addBox(-1.5598F, 0.1412F, -0.4765F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.3551F, -0.1803F, 0.7863F));

		PartDefinition Left_Leg_r23 = demon_leg.addOrReplaceChild("Left_Leg_r23", CubeListBuilder.create().texOffs(140, 169).addBox(-0.7559F, -0.7454F, 0.7684F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.4203F, -0.1703F, 0.8048F));

		PartDefinition Left_Leg_r24 = demon_leg.addOrReplaceChild("Left_Leg_r24", CubeListBuilder.create().texOffs(26, 171).addBox(-1.0964F, -0.9833F, -1.12F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.0275F, -0.5644F, 0.9282F));

		PartDefinition Left_Leg_r25 = demon_leg.addOrReplaceChild("Left_Leg_r25", CubeListBuilder.create().texOffs(134, 169).addBox(-0.7484F, -0.7373F, -0.8342F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.2514F, -1.9181F, -4.3604F, -0.3879F, -0.2027F, 0.8182F));

		// Flat 3×1×6 boxes centred on their pivots. At pivot y -2 or -1.5 they sit around root y
		// 23 or 23.5, beside Left_Leg_r29's box at 23 to 24.
		PartDefinition Left_Leg_r26 = demon_leg.addOrReplaceChild("Left_Leg_r26", CubeListBuilder.create().texOffs(118, 135).addBox(-1.5F, -0.5F, -3.0F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.25F, -2.0F, -0.8F, 0.0087F, -0.0574F, 0.1211F));

		PartDefinition Left_Leg_r27 = demon_leg.addOrReplaceChild("Left_Leg_r27", CubeListBuilder.create().texOffs(38, 134).addBox(-1.5F, -0.5F, -3.0F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8F, -2.0F, -0.8F, 0.0089F, 0.0693F, -0.1225F));

		PartDefinition Left_Leg_r28 = demon_leg.addOrReplaceChild("Left_Leg_r28", CubeListBuilder.create().texOffs(132, 128).addBox(-1.5F, -0.5F, -3.0F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8F, -1.5F, -0.8F, 0.0F, 0.0698F, 0.0F));

		PartDefinition Left_Leg_r29 = demon_leg.addOrReplaceChild("Left_Leg_r29", CubeListBuilder.create().texOffs(132, 50).addBox(-0.0372F, 2.4996F, -3.5033F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8057F, -4.4996F, -0.4F, 0.0F, -0.0698F, 0.0F));

		// Two 1×11×4 walls in one part. With pivot x 0.3, corners 2.9 and -4.5 place them at root
		// x 3.2 to 4.2 and -4.2 to -3.2. With y 25 − 1 = 24, the range -12 to -1 becomes root y 12
		// to 23. The 0.0017 rad x-rotation is about 0.1 degree.
		PartDefinition Left_Leg_r30 = demon_leg.addOrReplaceChild("Left_Leg_r30", CubeListBuilder.create().texOffs(132, 113).addBox(2.9F, -12.0F, -2.0F, 1.0F, 11.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(10, 131).addBox(-4.5F, -12.0F, -2.0F, 1.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3F, -1.0F, 0.0F, 0.0017F, 0.0F, 0.0F));

		// Pivot (2, -7, 0.25) and box corner (-2, -6, 1) give root x 0 to 4, y 25 − 7 − 6 = 12 to
		// 23, and z 1.25 to 2.25. Right_Leg_r30 at x -2 covers x -4 to 0.
		PartDefinition Left_Leg_r31 = demon_leg.addOrReplaceChild("Left_Leg_r31", CubeListBuilder.create().texOffs(102, 143).addBox(-2.0F, -6.0F, 1.0F, 4.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, -7.0F, 0.25F, 0.0F, 0.0F, -0.0017F));

		PartDefinition Left_Leg_r32 = demon_leg.addOrReplaceChild("Left_Leg_r32", CubeListBuilder.create().texOffs(132, 35).addBox(-1.9996F, -8.497F, -1.6F, 1.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.8057F, -4.4996F, -0.4F, 0.0F, 0.0F, 0.0017F));

		// Pivot x 0.1 with corners -0.1 and -4.1 gives root x 0 to 4 and -4 to 0 at z -2.3 to
		// -1.3, so one part covers both sides at that depth.
		PartDefinition Left_Leg_r33 = demon_leg.addOrReplaceChild("Left_Leg_r33", CubeListBuilder.create().texOffs(92, 143).addBox(-0.1F, -12.0F, -2.0F, 4.0F, 11.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(82, 143).addBox(-4.1F, -12.0F, -2.0F, 4.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1F, -1.0F, -0.3F, -0.0017F, 0.0F, 0.0F));

		// Right-side pieces follow the mirror rule. Left Leg_r1's corner 1.4255 (width 1) becomes
		// -(1.4255 + 1) = -2.4255, pivot 2.2514 becomes -2.2514, and rotations (-0.7787, -0.5507,
		// 0.9259) become (-0.7787, 0.5507, -0.9259).
		PartDefinition Right_Leg_r1 = demon_leg.addOrReplaceChild("Right Leg_r1", CubeListBuilder.create().texOffs(144, 26).addBox(-2.4255F, -2.1852F, -0.1202F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.7787F, 0.5507F, -0.9259F));

		PartDefinition Right_Leg_r2 = demon_leg.addOrReplaceChild("Right_Leg_r2", CubeListBuilder.create().texOffs(14, 171).addBox(2.6088F, -0.1123F, -1.0226F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 1.5678F, 0.7577F, -0.0317F));

		PartDefinition Right_Leg_r3 = demon_leg.addOrReplaceChild("Right_Leg_r3", CubeListBuilder.create().texOffs(18, 171).addBox(2.2557F, 0.2523F, -1.4866F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 0.9841F, 0.6629F, -0.4126F));

		PartDefinition Right_Leg_r4 = demon_leg.addOrReplaceChild("Right_Leg_r4", CubeListBuilder.create().texOffs(170, 115).addBox(-1.1668F, -3.5272F, -0.8714F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -1.3337F, 1.4648F, -2.9222F));

		PartDefinition Right_Leg_r5 = demon_leg.addOrReplaceChild("Right_Leg_r5", CubeListBuilder.create().texOffs(170, 113).addBox(-1.4915F, -3.1934F, -1.3257F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.4847F, 1.2453F, -1.7236F));

		PartDefinition Right_Leg_r6 = demon_leg.addOrReplaceChild("Right_Leg_r6", CubeListBuilder.create().texOffs(84, 173).addBox(-1.964F, -2.6285F, -1.4119F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.5799F, 0.8573F, -1.289F));

		PartDefinition Right_Leg_r7 = demon_leg.addOrReplaceChild("Right_Leg_r7", CubeListBuilder.create().texOffs(170, 103).addBox(-2.3768F, -2.2285F, -0.9829F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.7588F, 0.5762F, -0.9541F));

		PartDefinition Right_Leg_r8 = demon_leg.addOrReplaceChild("Right_Leg_r8", CubeListBuilder.create().texOffs(170, 165).addBox(1.663F, -0.8046F, -0.9557F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 1.5318F, 1.0639F, -0.0262F));

		PartDefinition Right_Leg_r9 = demon_leg.addOrReplaceChild("Right_Leg_r9", CubeListBuilder.create().texOffs(170, 167).addBox(1.3593F, -0.4312F, -0.7397F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 0.881F, 0.9913F, -0.4908F));

		PartDefinition Right_Leg_r10 = demon_leg.addOrReplaceChild("Right_Leg_r10", CubeListBuilder.create().texOffs(170, 163).addBox(0.8131F, -1.7254F, -0.9583F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 1.5281F, 1.1948F, -0.0265F));

		PartDefinition Right_Leg_r11 = demon_leg.addOrReplaceChild("Right_Leg_r11", CubeListBuilder.create().texOffs(174, 14).addBox(0.5545F, -1.4164F, -0.4888F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 1.1114F, 1.1876F, -0.3537F));

		PartDefinition Right_Leg_r12 = demon_leg.addOrReplaceChild("Right_Leg_r12", CubeListBuilder.create().texOffs(170, 117).addBox(-0.4145F, -2.2488F, -0.9558F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 1.4158F, 1.4997F, -0.1372F));

		PartDefinition Right_Leg_r13 = demon_leg.addOrReplaceChild("Right_Leg_r13", CubeListBuilder.create().texOffs(170, 119).addBox(-0.6097F, -2.0894F, -0.5723F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 0.1515F, 1.3098F, -1.2959F));

		PartDefinition Right_Leg_r14 = demon_leg.addOrReplaceChild("Right_Leg_r14", CubeListBuilder.create().texOffs(170, 107).addBox(-0.9601F, -1.8228F, -0.7286F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.3168F, 0.6976F, -1.1138F));

		PartDefinition Right_Leg_r15 = demon_leg.addOrReplaceChild("Right_Leg_r15", CubeListBuilder.create().texOffs(80, 54).addBox(-1.2157F, -1.6163F, -0.4516F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.5583F, 0.2109F, -0.7965F));

		PartDefinition Right_Leg_r16 = demon_leg.addOrReplaceChild("Right_Leg_r16", CubeListBuilder.create().texOffs(174, 12).addBox(1.1299F, 1.2889F, -0.11F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.1237F, -0.1922F, -0.8114F));

		PartDefinition Right_Leg_r17 = demon_leg.addOrReplaceChild("Right_Leg_r17", CubeListBuilder.create().texOffs(22, 171).addBox(2.0268F, 0.4409F, -1.2824F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 0.6087F, 0.4424F, -0.57F));

		PartDefinition Right_Leg_r18 = demon_leg.addOrReplaceChild("Right_Leg_r18", CubeListBuilder.create().texOffs(170, 111).addBox(1.4279F, 1.0187F, -1.2845F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 0.1542F, 0.112F, -0.7921F));

		PartDefinition Right_Leg_r19 = demon_leg.addOrReplaceChild("Right_Leg_r19", CubeListBuilder.create().texOffs(170, 105).addBox(1.1987F, 1.2254F, -0.7034F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.0352F, -0.1053F, -0.8192F));

		PartDefinition Right_Leg_r20 = demon_leg.addOrReplaceChild("Right_Leg_r20", CubeListBuilder.create().texOffs(170, 0).addBox(0.4801F, 0.1727F, -0.3751F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.3787F, 0.1345F, -0.7558F));

		PartDefinition Right_Leg_r21 = demon_leg.addOrReplaceChild("Right_Leg_r21", CubeListBuilder.create().texOffs(10, 171).addBox(0.6572F, -0.0271F, -1.3309F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, 0.0883F, 0.2947F, -0.8306F));

		PartDefinition Right_Leg_r22 = demon_leg.addOrReplaceChild("Right_Leg_r22", CubeListBuilder.create().texOffs(52, 147).addBox(0.5598F, 0.1412F, -0.4765F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.3551F, 0.1803F, -0.7863F));

		PartDefinition Right_Leg_r23 = demon_leg.addOrReplaceChild("Right_Leg_r23", CubeListBuilder.create().texOffs(128, 169).addBox(-0.2441F, -0.7454F, 0.7684F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.4203F, 0.1703F, -0.8048F));

		PartDefinition Right_Leg_r24 = demon_leg.addOrReplaceChild("Right_Leg_r24", CubeListBuilder.create().texOffs(170, 109).addBox(0.0964F, -0.9833F, -1.12F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.0275F, 0.5644F, -0.9282F));

		PartDefinition Right_Leg_r25 = demon_leg.addOrReplaceChild("Right_Leg_r25", CubeListBuilder.create().texOffs(122, 169).addBox(-0.2516F, -0.7373F, -0.8342F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.2514F, -1.9181F, -4.3604F, -0.3879F, 0.2027F, -0.8182F));

		PartDefinition Right_Leg_r26 = demon_leg.addOrReplaceChild("Right_Leg_r26", CubeListBuilder.create().texOffs(132, 28).addBox(-1.5F, -0.5F, -3.0F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.25F, -2.0F, -0.8F, 0.0087F, 0.0574F, -0.1211F));

		PartDefinition Right_Leg_r27 = demon_leg.addOrReplaceChild("Right_Leg_r27", CubeListBuilder.create().texOffs(20, 132).addBox(-1.5F, -0.5F, -3.0F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8F, -2.0F, -0.8F, 0.0089F, -0.0693F, 0.1225F));

		PartDefinition Right_Leg_r28 = demon_leg.addOrReplaceChild("Right_Leg_r28", CubeListBuilder.create().texOffs(100, 74).addBox(-1.5F, -0.5F, -3.0F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8F, -1.5F, -0.8F, 0.0F, -0.0698F, 0.0F));

		PartDefinition Right_Leg_r29 = demon_leg.addOrReplaceChild("Right_Leg_r29", CubeListBuilder.create().texOffs(60, 24).addBox(-2.9628F, 2.4996F, -3.5033F, 3.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8057F, -4.4996F, -0.4F, 0.0F, 0.0698F, 0.0F));

		PartDefinition Right_Leg_r30 = demon_leg.addOrReplaceChild("Right_Leg_r30", CubeListBuilder.create().texOffs(118, 142).addBox(-2.0F, -6.0F, 1.0F, 4.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, -7.0F, 0.25F, 0.0F, 0.0F, 0.0017F));

		PartDefinition Right_Leg_r31 = demon_leg.addOrReplaceChild("Right_Leg_r31", CubeListBuilder.create().texOffs(0, 131).addBox(0.9996F, -8.497F, -1.6F, 1.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.8057F, -4.4996F, -0.4F, 0.0F, 0.0F, -0.0017F));

		// Offset-only group at y 24. Its pivots run from y -33 to -39.0642, which is root y -9 to
		// -15.0642.
		PartDefinition horns = partdefinition.addOrReplaceChild("horns", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Pivot y 24 − 33 = -9 and box y -1 to 4 give a 1×5×1 spike covering root y -10 to -5
		// before rotation. Head_r122 at x 2.5 mirrors it, with y and z rotations 0.7119 and
		// 0.3655.
		PartDefinition Head_r116 = horns.addOrReplaceChild("Head_r116", CubeListBuilder.create().texOffs(52, 141).addBox(-0.5F, -1.0F, -0.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, -33.0F, -4.5F, 0.5299F, -0.7119F, -0.3655F));

		PartDefinition Head_r117 = horns.addOrReplaceChild("Head_r117", CubeListBuilder.create().texOffs(6, 170).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.35F, -39.0642F, -3.126F, -0.9641F, -0.6865F, 0.6591F));

		// Uses the same pivot and y/z rotation as Head_r116 but an x-rotation of 0.6608 instead of
		// 0.5299. The two spikes therefore splay about 0.1309 rad (7.5 degrees) apart from a
		// shared base.
		PartDefinition Head_r118 = horns.addOrReplaceChild("Head_r118", CubeListBuilder.create().texOffs(56, 168).addBox(-0.5F, -1.0F, -0.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, -33.0F, -4.5F, 0.6608F, -0.7119F, -0.3655F));

		// A 1×4×1 box turned 0.7854 rad (45 degrees) about y, its long axis, shows an edge instead
		// of a face along z. Head_r120 at x 2.5 turns the other way.
		PartDefinition Head_r119 = horns.addOrReplaceChild("Head_r119", CubeListBuilder.create().texOffs(146, 169).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, -37.5F, -4.75F, 0.0F, -0.7854F, 0.0F));

		PartDefinition Head_r120 = horns.addOrReplaceChild("Head_r120", CubeListBuilder.create().texOffs(150, 169).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5F, -37.5F, -4.75F, 0.0F, 0.7854F, 0.0F));

		PartDefinition Head_r121 = horns.addOrReplaceChild("Head_r121", CubeListBuilder.create().texOffs(148, 155).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.35F, -39.0642F, -3.126F, -0.9641F, 0.6865F, -0.6591F));

		PartDefinition Head_r122 = horns.addOrReplaceChild("Head_r122", CubeListBuilder.create().texOffs(104, 0).addBox(-0.5F, -1.0F, -0.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5F, -33.0F, -4.5F, 0.5299F, 0.7119F, 0.3655F));

		// Offset-only group at y 24. Many of its children rotate only about x, which leaves x
		// unchanged, so their x extents can be read directly as pivot x plus box x.
		PartDefinition devil_arm = partdefinition.addOrReplaceChild("devil arm", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Two 4×2×2 bars in one part. Pivot x 5.5 with corners -1.5 and -13.5 gives root x 4 to 8
		// and -8 to -4. The only rotation is about x (0.4102 rad, about 23.5 degrees), so one part
		// draws matching bars on both sides, at root y 24 − 14.2 = 9.8.
		PartDefinition Left_Arm_r1 = devil_arm.addOrReplaceChild("Left Arm_r1", CubeListBuilder.create().texOffs(164, 148).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(162, 28).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -14.2F, 1.225F, 0.4102F, 0.0F, 0.0F));

		// Sits 1.0818 further along +y than Left Arm_r1 and tilts the opposite way on x (-0.3752).
		// Left_Arm_r7 and Left_Arm_r8 repeat the pair at z -1.225 and -1.22, making a group of
		// four bars.
		PartDefinition Left_Arm_r2 = devil_arm.addOrReplaceChild("Left_Arm_r2", CubeListBuilder.create().texOffs(164, 144).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(162, 24).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -13.1182F, 1.2371F, -0.3752F, 0.0F, 0.0F));

		// 2×2×4 boxes come in pairs 1.1 apart in y, at -14.192 and -13.092, with opposite
		// z-rotations of ±0.3926 rad (22.5 degrees). The same pairing repeats at y
		// -16.092/-14.992, -18.092/-16.992 and -20.842/-19.742, on both sides of x.
		PartDefinition Left_Arm_r3 = devil_arm.addOrReplaceChild("Left_Arm_r3", CubeListBuilder.create().texOffs(158, 38).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.75F, -14.192F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r4 = devil_arm.addOrReplaceChild("Left_Arm_r4", CubeListBuilder.create().texOffs(158, 32).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.75F, -13.092F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r5 = devil_arm.addOrReplaceChild("Left_Arm_r5", CubeListBuilder.create().texOffs(158, 12).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.2F, -14.192F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r6 = devil_arm.addOrReplaceChild("Left_Arm_r6", CubeListBuilder.create().texOffs(158, 6).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.2F, -13.092F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r7 = devil_arm.addOrReplaceChild("Left_Arm_r7", CubeListBuilder.create().texOffs(164, 140).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(134, 161).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -14.15F, -1.225F, -0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r8 = devil_arm.addOrReplaceChild("Left_Arm_r8", CubeListBuilder.create().texOffs(108, 164).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(122, 161).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -13.1F, -1.22F, 0.4102F, 0.0F, 0.0F));

		// The two-sided bars repeat further along -y, in bands at pivot y -14.2, -16.1, -18.1 and
		// -20.85. Each band is paired with a partner 1.0818 further along +y. The -20.85 band also
		// moves its z offsets out to 1.725 and -1.775.
		PartDefinition Left_Arm_r9 = devil_arm.addOrReplaceChild("Left_Arm_r9", CubeListBuilder.create().texOffs(48, 164).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(96, 161).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -16.1F, 1.225F, 0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r10 = devil_arm.addOrReplaceChild("Left_Arm_r10", CubeListBuilder.create().texOffs(0, 164).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(84, 161).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -15.0182F, 1.2371F, -0.3752F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r11 = devil_arm.addOrReplaceChild("Left_Arm_r11", CubeListBuilder.create().texOffs(158, 0).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.2F, -16.092F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r12 = devil_arm.addOrReplaceChild("Left_Arm_r12", CubeListBuilder.create().texOffs(0, 158).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.2F, -14.992F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r13 = devil_arm.addOrReplaceChild("Left_Arm_r13", CubeListBuilder.create().texOffs(158, 163).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(72, 161).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -16.05F, -1.225F, -0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r14 = devil_arm.addOrReplaceChild("Left_Arm_r14", CubeListBuilder.create().texOffs(146, 163).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(36, 161).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -15.0F, -1.22F, 0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r15 = devil_arm.addOrReplaceChild("Left_Arm_r15", CubeListBuilder.create().texOffs(60, 157).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.75F, -16.092F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r16 = devil_arm.addOrReplaceChild("Left_Arm_r16", CubeListBuilder.create().texOffs(156, 95).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.75F, -14.992F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r17 = devil_arm.addOrReplaceChild("Left_Arm_r17", CubeListBuilder.create().texOffs(60, 163).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(160, 159).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -20.85F, 1.725F, 0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r18 = devil_arm.addOrReplaceChild("Left_Arm_r18", CubeListBuilder.create().texOffs(24, 163).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(160, 121).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -19.7682F, 1.7371F, -0.3752F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r19 = devil_arm.addOrReplaceChild("Left_Arm_r19", CubeListBuilder.create().texOffs(156, 89).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.75F, -20.742F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r20 = devil_arm.addOrReplaceChild("Left_Arm_r20", CubeListBuilder.create().texOffs(156, 83).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.75F, -19.642F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r21 = devil_arm.addOrReplaceChild("Left_Arm_r21", CubeListBuilder.create().texOffs(12, 163).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(110, 160).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -20.75F, -1.775F, -0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r22 = devil_arm.addOrReplaceChild("Left_Arm_r22", CubeListBuilder.create().texOffs(162, 129).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(160, 79).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -19.7F, -1.77F, 0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r23 = devil_arm.addOrReplaceChild("Left_Arm_r23", CubeListBuilder.create().texOffs(156, 61).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.25F, -20.842F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r24 = devil_arm.addOrReplaceChild("Left_Arm_r24", CubeListBuilder.create().texOffs(156, 18).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.25F, -19.742F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		// Left_Leg_r34 to Left_Leg_r41 share pivot (7.7689, -11.4181, -0.9211), which is root y 24
		// − 11.4181 = 12.5819. Right_Leg_r48 to Right_Leg_r55 sit at x -7.7689 with their y and z
		// rotations sign-flipped. As with demon leg's clusters, the shape comes from per-cube
		// rotations about one point.
		PartDefinition Left_Leg_r34 = devil_arm.addOrReplaceChild("Left_Leg_r34", CubeListBuilder.create().texOffs(26, 173).addBox(1.2619F, -2.1646F, -0.5554F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.8402F, -0.7751F, 2.8906F));

		PartDefinition Left_Leg_r35 = devil_arm.addOrReplaceChild("Left_Leg_r35", CubeListBuilder.create().texOffs(22, 173).addBox(1.0095F, -2.3987F, -1.0307F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.7573F, -0.6626F, -2.9135F));

		PartDefinition Left_Leg_r36 = devil_arm.addOrReplaceChild("Left_Leg_r36", CubeListBuilder.create().texOffs(18, 173).addBox(0.6641F, -2.8242F, -1.1412F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.6074F, -0.6194F, -2.3688F));

		PartDefinition Left_Leg_r37 = devil_arm.addOrReplaceChild("Left_Leg_r37", CubeListBuilder.create().texOffs(14, 173).addBox(0.3697F, -3.1285F, -0.8742F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.4923F, -0.6201F, -1.996F));

		PartDefinition Left_Leg_r38 = devil_arm.addOrReplaceChild("Left_Leg_r38", CubeListBuilder.create().texOffs(0, 170).addBox(-0.0361F, -1.4788F, -0.1084F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.3576F, -0.6759F, 2.3795F));

		PartDefinition Left_Leg_r39 = devil_arm.addOrReplaceChild("Left_Leg_r39", CubeListBuilder.create().texOffs(10, 173).addBox(-0.0778F, -1.542F, -0.3824F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.4559F, -0.7136F, 3.1159F));

		PartDefinition Left_Leg_r40 = devil_arm.addOrReplaceChild("Left_Leg_r40", CubeListBuilder.create().texOffs(0, 173).addBox(-0.2643F, -1.6694F, -0.4837F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.4089F, -0.7534F, -2.3256F));

		PartDefinition Left_Leg_r41 = devil_arm.addOrReplaceChild("Left_Leg_r41", CubeListBuilder.create().texOffs(174, 28).addBox(-0.4546F, -1.8211F, -0.9468F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.4181F, -0.9211F, -1.5288F, -0.7945F, -1.9923F));

		PartDefinition Left_Leg_r42 = devil_arm.addOrReplaceChild("Left_Leg_r42", CubeListBuilder.create().texOffs(4, 174).addBox(-1.3291F, -0.8944F, -0.4979F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.951F, -11.4586F, -1.7594F, -0.6383F, 0.1283F, -2.909F));

		PartDefinition Left_Leg_r43 = devil_arm.addOrReplaceChild("Left_Leg_r43", CubeListBuilder.create().texOffs(170, 36).addBox(-0.6907F, -0.849F, -0.3674F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.951F, -11.6586F, -1.5594F, -1.2161F, -1.0472F, -1.4025F));

		PartDefinition Left_Leg_r44 = devil_arm.addOrReplaceChild("Left_Leg_r44", CubeListBuilder.create().texOffs(170, 172).addBox(-0.8031F, -0.7538F, -0.8144F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.951F, -11.6586F, -1.5594F, -1.5234F, -1.1006F, -0.605F));

		PartDefinition Left_Leg_r45 = devil_arm.addOrReplaceChild("Left_Leg_r45", CubeListBuilder.create().texOffs(108, 173).addBox(-0.8638F, -1.0696F, -0.6925F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.951F, -11.6586F, -1.5594F, -2.0633F, -0.913F, 0.7628F));

		PartDefinition Left_Leg_r46 = devil_arm.addOrReplaceChild("Left_Leg_r46", CubeListBuilder.create().texOffs(104, 173).addBox(-1.0743F, -1.0335F, -0.735F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.951F, -11.6586F, -1.5594F, -1.9498F, -0.5931F, 1.3262F));

		PartDefinition Left_Leg_r47 = devil_arm.addOrReplaceChild("Left_Leg_r47", CubeListBuilder.create().texOffs(166, 169).addBox(-1.7597F, 0.3648F, -0.0835F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, -1.1209F, -0.6489F, 2.2755F));

		PartDefinition Left_Leg_r48 = devil_arm.addOrReplaceChild("Left_Leg_r48", CubeListBuilder.create().texOffs(172, 169).addBox(-1.8212F, 0.3449F, -0.1759F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, -1.1336F, -0.6614F, 2.3429F));

		// Unit cubes centred on their own pivots at (8.0631, -11.3788), (7.9747, -10.6537) and
		// (7.3696, -10.0664). Because each box is centred, its rotation only turns it in place;
		// the spacing between them comes from the pivots alone.
		PartDefinition Left_Leg_r49 = devil_arm.addOrReplaceChild("Left_Leg_r49", CubeListBuilder.create().texOffs(32, 167).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.0631F, -11.3788F, -1.3351F, -1.4209F, -0.8762F, 2.8742F));

		PartDefinition Left_Leg_r50 = devil_arm.addOrReplaceChild("Left_Leg_r50", CubeListBuilder.create().texOffs(166, 172).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.9747F, -10.6537F, -1.3832F, -1.4581F, -0.8664F, -2.6207F));

		PartDefinition Left_Leg_r51 = devil_arm.addOrReplaceChild("Left_Leg_r51", CubeListBuilder.create().texOffs(162, 172).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.3696F, -10.0664F, -1.4321F, -1.5021F, -0.9159F, -2.0165F));

		// Right_Leg_r32 to Right_Leg_r37 at x +7.7689 and Left_Leg_r52 to Left_Leg_r57 at x
		// -7.7689 are mirror partners. Right_Leg_r32's corner -1.0739 becomes -(-1.0739 + 1) =
		// 0.0739 in Left_Leg_r57, and (1.5563, -0.0883, 1.179) becomes (1.5563, 0.0883, -1.179).
		// The name prefix does not follow the sign of x; position comes only from the numbers.
		PartDefinition Right_Leg_r32 = devil_arm.addOrReplaceChild("Right_Leg_r32", CubeListBuilder.create().texOffs(172, 160).addBox(-1.0739F, -3.3758F, -0.8763F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, 1.5563F, -0.0883F, 1.179F));

		PartDefinition Right_Leg_r33 = devil_arm.addOrReplaceChild("Right_Leg_r33", CubeListBuilder.create().texOffs(172, 158).addBox(-1.396F, -3.0445F, -1.3093F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, 1.2579F, -0.1437F, 0.8792F));

		PartDefinition Right_Leg_r34 = devil_arm.addOrReplaceChild("Right_Leg_r34", CubeListBuilder.create().texOffs(158, 172).addBox(-2.1646F, -2.3515F, 0.2481F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, 0.6342F, -0.7169F, 0.0453F));

		PartDefinition Right_Leg_r35 = devil_arm.addOrReplaceChild("Right_Leg_r35", CubeListBuilder.create().texOffs(154, 172).addBox(-1.7854F, -2.6684F, -1.0997F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, 1.0119F, -0.3072F, 0.6745F));

		PartDefinition Right_Leg_r36 = devil_arm.addOrReplaceChild("Right_Leg_r36", CubeListBuilder.create().texOffs(142, 172).addBox(-2.0242F, -2.4768F, -0.9707F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, 0.7681F, -0.4924F, 0.2974F));

		PartDefinition Right_Leg_r37 = devil_arm.addOrReplaceChild("Right_Leg_r37", CubeListBuilder.create().texOffs(138, 172).addBox(-2.1255F, -2.385F, -0.3174F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.7689F, -11.1681F, 0.0789F, 0.6788F, -0.6474F, 0.113F));

		PartDefinition Left_Arm_r25 = devil_arm.addOrReplaceChild("Left_Arm_r25", CubeListBuilder.create().texOffs(162, 125).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(160, 75).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -18.1F, 1.475F, 0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r26 = devil_arm.addOrReplaceChild("Left_Arm_r26", CubeListBuilder.create().texOffs(136, 155).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.5F, -16.992F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r27 = devil_arm.addOrReplaceChild("Left_Arm_r27", CubeListBuilder.create().texOffs(162, 57).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(148, 159).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -17.0182F, 1.4871F, -0.3752F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r28 = devil_arm.addOrReplaceChild("Left_Arm_r28", CubeListBuilder.create().texOffs(124, 155).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5F, -16.992F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r29 = devil_arm.addOrReplaceChild("Left_Arm_r29", CubeListBuilder.create().texOffs(98, 155).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.5F, -18.092F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Left_Arm_r30 = devil_arm.addOrReplaceChild("Left_Arm_r30", CubeListBuilder.create().texOffs(162, 53).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(24, 159).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -18.05F, -1.525F, -0.4102F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r31 = devil_arm.addOrReplaceChild("Left_Arm_r31", CubeListBuilder.create().texOffs(86, 155).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5F, -18.092F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Left_Arm_r32 = devil_arm.addOrReplaceChild("Left_Arm_r32", CubeListBuilder.create().texOffs(162, 49).addBox(-1.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(12, 159).addBox(-13.5F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.5F, -17.0F, -1.52F, 0.4102F, 0.0F, 0.0F));

		// Two 4×12×4 boxes in one part. Pivot (6, -18, 0.2) with corners -2 and -14 places them at
		// root x 4 to 8 and -8 to -4, y 24 − 18 − 6 = 0 to 12, and z -1.8 to 2.2. Left_Arm_r34
		// repeats this at z -0.2 with the opposite 1 degree x tilt. Left_Arm_r35, Left_Arm_r36,
		// Right_Arm_r17 and Right_Arm_r18 each add a single box shifted 0.2 in x with a ±1 degree
		// z tilt.
		PartDefinition Left_Arm_r33 = devil_arm.addOrReplaceChild("Left_Arm_r33", CubeListBuilder.create().texOffs(48, 108).addBox(-2.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(16, 106).addBox(-14.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, -18.0F, 0.2F, -0.0175F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r34 = devil_arm.addOrReplaceChild("Left_Arm_r34", CubeListBuilder.create().texOffs(108, 16).addBox(-2.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(0, 106).addBox(-14.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, -18.0F, -0.2F, 0.0175F, 0.0F, 0.0F));

		PartDefinition Left_Arm_r35 = devil_arm.addOrReplaceChild("Left_Arm_r35", CubeListBuilder.create().texOffs(108, 0).addBox(-2.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.8F, -18.0F, 0.0F, 0.0F, 0.0F, -0.0175F));

		PartDefinition Left_Arm_r36 = devil_arm.addOrReplaceChild("Left_Arm_r36", CubeListBuilder.create().texOffs(32, 107).addBox(-2.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.2F, -18.0F, 0.0F, 0.0F, 0.0F, 0.0175F));

		PartDefinition Left_Leg_r52 = devil_arm.addOrReplaceChild("Left_Leg_r52", CubeListBuilder.create().texOffs(68, 172).addBox(1.1255F, -2.385F, -0.3174F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, 0.6788F, 0.6474F, -0.113F));

		PartDefinition Left_Leg_r53 = devil_arm.addOrReplaceChild("Left_Leg_r53", CubeListBuilder.create().texOffs(72, 172).addBox(1.0242F, -2.4768F, -0.9707F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, 0.7681F, 0.4924F, -0.2974F));

		PartDefinition Left_Leg_r54 = devil_arm.addOrReplaceChild("Left_Leg_r54", CubeListBuilder.create().texOffs(172, 75).addBox(0.7854F, -2.6684F, -1.0997F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, 1.0119F, 0.3072F, -0.6745F));

		PartDefinition Left_Leg_r55 = devil_arm.addOrReplaceChild("Left_Leg_r55", CubeListBuilder.create().texOffs(76, 172).addBox(1.1646F, -2.3515F, 0.2481F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, 0.6342F, 0.7169F, -0.0453F));

		PartDefinition Left_Leg_r56 = devil_arm.addOrReplaceChild("Left_Leg_r56", CubeListBuilder.create().texOffs(172, 77).addBox(0.396F, -3.0445F, -1.3093F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, 1.2579F, 0.1437F, -0.8792F));

		PartDefinition Left_Leg_r57 = devil_arm.addOrReplaceChild("Left_Leg_r57", CubeListBuilder.create().texOffs(172, 79).addBox(0.0739F, -3.3758F, -0.8763F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, 1.5563F, 0.0883F, -1.179F));

		// Right_Leg_r38 to Right_Leg_r40 mirror Left_Leg_r49 to Left_Leg_r51. Each box is centred,
		// so its corner stays -0.5 under the mirror rule: -(-0.5 + 1) = -0.5. Only the pivot x and
		// the y and z rotations flip.
		PartDefinition Right_Leg_r38 = devil_arm.addOrReplaceChild("Right_Leg_r38", CubeListBuilder.create().texOffs(80, 172).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.3696F, -10.0664F, -1.4321F, -1.5021F, 0.9159F, 2.0165F));

		PartDefinition Right_Leg_r39 = devil_arm.addOrReplaceChild("Right_Leg_r39", CubeListBuilder.create().texOffs(172, 81).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.9747F, -10.6537F, -1.3832F, -1.4581F, 0.8664F, 2.6207F));

		PartDefinition Right_Leg_r40 = devil_arm.addOrReplaceChild("Right_Leg_r40", CubeListBuilder.create().texOffs(140, 165).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.0631F, -11.3788F, -1.3351F, -1.4209F, 0.8762F, -2.8742F));

		PartDefinition Right_Leg_r41 = devil_arm.addOrReplaceChild("Right_Leg_r41", CubeListBuilder.create().texOffs(114, 172).addBox(0.8212F, 0.3449F, -0.1759F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, -1.1336F, 0.6614F, -2.3429F));

		PartDefinition Right_Leg_r42 = devil_arm.addOrReplaceChild("Right_Leg_r42", CubeListBuilder.create().texOffs(154, 169).addBox(0.7597F, 0.3648F, -0.0835F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.1681F, 0.0789F, -1.1209F, 0.6489F, -2.2755F));

		PartDefinition Right_Leg_r43 = devil_arm.addOrReplaceChild("Right_Leg_r43", CubeListBuilder.create().texOffs(92, 173).addBox(0.0743F, -1.0335F, -0.735F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.951F, -11.6586F, -1.5594F, -1.9498F, 0.5931F, -1.3262F));

		PartDefinition Right_Leg_r44 = devil_arm.addOrReplaceChild("Right_Leg_r44", CubeListBuilder.create().texOffs(96, 173).addBox(-0.1362F, -1.0696F, -0.6925F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.951F, -11.6586F, -1.5594F, -2.0633F, 0.913F, -0.7628F));

		PartDefinition Right_Leg_r45 = devil_arm.addOrReplaceChild("Right_Leg_r45", CubeListBuilder.create().texOffs(118, 172).addBox(-0.1969F, -0.7538F, -0.8144F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.951F, -11.6586F, -1.5594F, -1.5234F, 1.1006F, 0.605F));

		PartDefinition Right_Leg_r46 = devil_arm.addOrReplaceChild("Right_Leg_r46", CubeListBuilder.create().texOffs(170, 34).addBox(-0.3093F, -0.849F, -0.3674F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.951F, -11.6586F, -1.5594F, -1.2161F, 1.0472F, 1.4025F));

		PartDefinition Right_Leg_r47 = devil_arm.addOrReplaceChild("Right_Leg_r47", CubeListBuilder.create().texOffs(100, 173).addBox(0.3291F, -0.8944F, -0.4979F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.951F, -11.4586F, -1.7594F, -0.6383F, -0.1283F, 2.909F));

		PartDefinition Right_Leg_r48 = devil_arm.addOrReplaceChild("Right_Leg_r48", CubeListBuilder.create().texOffs(174, 26).addBox(-0.5453F, -1.8211F, -0.9468F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.5288F, 0.7945F, 1.9923F));

		PartDefinition Right_Leg_r49 = devil_arm.addOrReplaceChild("Right_Leg_r49", CubeListBuilder.create().texOffs(172, 121).addBox(-0.7357F, -1.6694F, -0.4837F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.4089F, 0.7534F, 2.3256F));

		PartDefinition Right_Leg_r50 = devil_arm.addOrReplaceChild("Right_Leg_r50", CubeListBuilder.create().texOffs(122, 172).addBox(-0.9222F, -1.542F, -0.3824F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.4559F, 0.7136F, -3.1159F));

		PartDefinition Right_Leg_r51 = devil_arm.addOrReplaceChild("Right_Leg_r51", CubeListBuilder.create().texOffs(160, 169).addBox(-0.9639F, -1.4788F, -0.1084F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.3576F, 0.6759F, -2.3795F));

		PartDefinition Right_Leg_r52 = devil_arm.addOrReplaceChild("Right_Leg_r52", CubeListBuilder.create().texOffs(172, 123).addBox(-1.3697F, -3.1285F, -0.8742F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.4923F, 0.6201F, 1.996F));

		PartDefinition Right_Leg_r53 = devil_arm.addOrReplaceChild("Right_Leg_r53", CubeListBuilder.create().texOffs(126, 172).addBox(-1.6641F, -2.8242F, -1.1412F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.6074F, 0.6194F, 2.3688F));

		PartDefinition Right_Leg_r54 = devil_arm.addOrReplaceChild("Right_Leg_r54", CubeListBuilder.create().texOffs(130, 172).addBox(-2.0095F, -2.3987F, -1.0307F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.7573F, 0.6626F, 2.9135F));

		PartDefinition Right_Leg_r55 = devil_arm.addOrReplaceChild("Right_Leg_r55", CubeListBuilder.create().texOffs(134, 172).addBox(-2.2619F, -2.1646F, -0.5554F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.7689F, -11.4181F, -0.9211F, -1.8402F, 0.7751F, -2.8906F));

		// Right_Arm_r1 to Right_Arm_r16 hold only 2×2×4 pieces on the negative-x side. The 4×2×2
		// bars on that side already come from the second box in each two-box Left_Arm part.
		PartDefinition Right_Arm_r1 = devil_arm.addOrReplaceChild("Right Arm_r1", CubeListBuilder.create().texOffs(150, 128).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.5F, -16.992F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r2 = devil_arm.addOrReplaceChild("Right_Arm_r2", CubeListBuilder.create().texOffs(150, 26).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5F, -18.092F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r3 = devil_arm.addOrReplaceChild("Right_Arm_r3", CubeListBuilder.create().texOffs(152, 147).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.75F, -14.992F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r4 = devil_arm.addOrReplaceChild("Right_Arm_r4", CubeListBuilder.create().texOffs(12, 153).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.75F, -16.092F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r5 = devil_arm.addOrReplaceChild("Right_Arm_r5", CubeListBuilder.create().texOffs(112, 154).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.2F, -13.092F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r6 = devil_arm.addOrReplaceChild("Right_Arm_r6", CubeListBuilder.create().texOffs(154, 134).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.2F, -14.192F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r7 = devil_arm.addOrReplaceChild("Right_Arm_r7", CubeListBuilder.create().texOffs(36, 155).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.75F, -13.092F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r8 = devil_arm.addOrReplaceChild("Right_Arm_r8", CubeListBuilder.create().texOffs(74, 155).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.75F, -14.192F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r9 = devil_arm.addOrReplaceChild("Right_Arm_r9", CubeListBuilder.create().texOffs(24, 153).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.2F, -14.992F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r10 = devil_arm.addOrReplaceChild("Right_Arm_r10", CubeListBuilder.create().texOffs(152, 153).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.2F, -16.092F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r11 = devil_arm.addOrReplaceChild("Right_Arm_r11", CubeListBuilder.create().texOffs(62, 151).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.25F, -19.742F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r12 = devil_arm.addOrReplaceChild("Right_Arm_r12", CubeListBuilder.create().texOffs(0, 152).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.25F, -20.842F, 0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r13 = devil_arm.addOrReplaceChild("Right_Arm_r13", CubeListBuilder.create().texOffs(48, 152).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.75F, -19.642F, -0.5F, 0.0161F, 0.0067F, -0.3926F));

		PartDefinition Right_Arm_r14 = devil_arm.addOrReplaceChild("Right_Arm_r14", CubeListBuilder.create().texOffs(152, 141).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.75F, -20.742F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r15 = devil_arm.addOrReplaceChild("Right_Arm_r15", CubeListBuilder.create().texOffs(150, 55).addBox(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5F, -16.992F, 0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r16 = devil_arm.addOrReplaceChild("Right_Arm_r16", CubeListBuilder.create().texOffs(150, 49).addBox(-1.0F, -1.0F, -1.5F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.5F, -18.092F, -0.5F, 0.0161F, -0.0067F, 0.3926F));

		PartDefinition Right_Arm_r17 = devil_arm.addOrReplaceChild("Right_Arm_r17", CubeListBuilder.create().texOffs(104, 104).addBox(-2.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.8F, -18.0F, 0.0F, 0.0F, 0.0F, 0.0175F));

		PartDefinition Right_Arm_r18 = devil_arm.addOrReplaceChild("Right_Arm_r18", CubeListBuilder.create().texOffs(88, 104).addBox(-2.0F, -6.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.2F, -18.0F, 0.0F, 0.0F, 0.0F, -0.0175F));

		// Unlike the body groups, the colar groups are not offset to y 24, and each carries a full
		// three-axis rotation, here (-0.5402, 0.1733, -0.2755). Children's offsets are expressed
		// in that rotated frame, so they cannot be added to the group offset component by
		// component.
		PartDefinition colar = partdefinition.addOrReplaceChild("colar", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.1246F, -0.1106F, -4.1939F, -0.5402F, 0.1733F, -0.2755F));

		// Head_r123 and Head_r124 share box and rotation and differ in pivot by (0.8, 0.1, 0.4) in
		// colar's frame, giving two parallel 4×1×1 bars.
		PartDefinition Head_r123 = colar.addOrReplaceChild("Head_r123", CubeListBuilder.create().texOffs(110, 61).addBox(-0.2088F, 0.2946F, 0.1063F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1738F, 0.6117F, 0.7912F, -2.7622F, 0.004F, 1.7956F));

		PartDefinition Head_r124 = colar.addOrReplaceChild("Head_r124", CubeListBuilder.create().texOffs(98, 91).addBox(-0.2088F, 0.2946F, 0.1063F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3738F, 0.7117F, 1.1912F, -2.7622F, 0.004F, 1.7956F));

		PartDefinition Head_r125 = colar.addOrReplaceChild("Head_r125", CubeListBuilder.create().texOffs(164, 156).addBox(-3.5385F, -0.084F, -0.9378F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3738F, 0.7117F, 1.1912F, -0.4957F, -0.0014F, 0.3615F));

		// The group poses of colar2 and colar3 follow the mirror rule: x ±0.1318, y-rotation
		// ±0.3061, z-rotation ∓0.1472. The children inside each group are defined separately.
		PartDefinition colar2 = partdefinition.addOrReplaceChild("colar2", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.1318F, 1.3459F, -4.2218F, -0.5051F, 0.3061F, -0.1472F));

		// Two unit cubes two units apart along the box's x axis, at corners 1.4737 and -0.5263.
		// Head_r127 adds a third at corner 2.4737, from a pivot 1 unit further along y.
		PartDefinition Head_r126 = colar2.addOrReplaceChild("Head_r126", CubeListBuilder.create().texOffs(174, 32).addBox(1.4737F, 0.2124F, 0.4712F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(30, 174).addBox(-0.5263F, 0.2124F, 0.4712F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.104F, -0.5285F, 0.5548F, -2.7375F, 0.0087F, 1.6087F));

		PartDefinition Head_r127 = colar2.addOrReplaceChild("Head_r127", CubeListBuilder.create().texOffs(174, 30).addBox(2.4737F, 0.2124F, 0.4712F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.104F, 0.4715F, 0.5548F, -2.7375F, 0.0087F, 1.6087F));

		PartDefinition Head_r128 = colar2.addOrReplaceChild("Head_r128", CubeListBuilder.create().texOffs(140, 167).addBox(-3.5345F, 0.0707F, -0.6575F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.104F, -0.5285F, 0.5548F, -0.4381F, -0.0371F, 0.1905F));

		PartDefinition colar3 = partdefinition.addOrReplaceChild("colar3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.1318F, 1.3459F, -4.2218F, -0.5051F, -0.3061F, 0.1472F));

		PartDefinition Head_r129 = colar3.addOrReplaceChild("Head_r129", CubeListBuilder.create().texOffs(80, 11).addBox(0.0F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.9361F, 5.5723F, 0.4874F, -2.1576F, -0.4052F, 2.2087F));

		PartDefinition Head_r130 = colar3.addOrReplaceChild("Head_r130", CubeListBuilder.create().texOffs(56, 13).addBox(-1.0F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.6361F, 5.0723F, -0.0126F, -2.1576F, -0.4052F, 2.2087F));

		PartDefinition Head_r131 = colar3.addOrReplaceChild("Head_r131", CubeListBuilder.create().texOffs(150, 167).addBox(-0.4595F, 0.0798F, -0.6501F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0334F, -0.5297F, 0.5796F, -0.4315F, 0.0302F, -0.1758F));

		// Group pose mirrors colar's: x 0.1246, with y and z rotations -0.1733 and 0.2755.
		PartDefinition colar4 = partdefinition.addOrReplaceChild("colar4", CubeListBuilder.create(), PartPose.offsetAndRotation(0.1246F, -0.1106F, -4.1939F, -0.5402F, -0.1733F, 0.2755F));

		PartDefinition Head_r132 = colar4.addOrReplaceChild("Head_r132", CubeListBuilder.create().texOffs(168, 65).addBox(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0194F, 6.4635F, 0.7976F, -2.292F, -0.3643F, 2.0726F));

		PartDefinition Head_r133 = colar4.addOrReplaceChild("Head_r133", CubeListBuilder.create().texOffs(168, 63).addBox(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0194F, 6.8635F, 0.9976F, -2.2816F, -0.3872F, 2.0443F));

		PartDefinition Head_r134 = colar4.addOrReplaceChild("Head_r134", CubeListBuilder.create().texOffs(166, 137).addBox(-0.4554F, -0.0756F, -0.9297F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3029F, 0.7228F, 1.2123F, -0.4898F, -0.0058F, -0.3468F));

		// The only group with a zero offset. Its first cube sits at y 11.9 and tail2 at y 12,
		// which is half of the 24 the body groups are moved to.
		PartDefinition tail = partdefinition.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Every tail cube before point is a 1×1×2 box centred on its pivot. A z-rotation of 0.7854
		// rad (45 degrees) turns its square cross-section into a diamond around its long z axis.
		// The cubes inside the segments also tilt -0.1222 rad (about 7 degrees) on x.
		PartDefinition cube_r1 = tail.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(55, 194).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0929F, 11.9F, 2.8F, 0.0F, 0.0F, 0.7854F));

		// A pure offset, so tail2's pivot in root space is tail's plus (-0.1929, 12, 4.7). The
		// chain continues with offset-only segments, so each segment's position is just the
		// running sum of offsets.
		PartDefinition tail2 = tail.addOrReplaceChild("tail2", CubeListBuilder.create(), PartPose.offset(-0.1929F, 12.0F, 4.7F));

		// Within a segment the cubes sit at z 0, 1.9 and 3.7, drifting 0.2 in x and y per step.
		// Each 2-long box overlaps the next by about 0.1 along z before tilting.
		PartDefinition cube_r2 = tail2.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(194, 70).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, 0.4F, 3.7F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r3 = tail2.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(69, 194).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r4 = tail2.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(62, 194).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.2F, 1.9F, -0.1222F, 0.0F, 0.7854F));

		// The offset (-0.4, 0.6, 5.8) from tail2 places tail3 at root (-0.5929, 12.6, 10.5). Each
		// later segment adds its own offset the same way.
		PartDefinition tail3 = tail2.addOrReplaceChild("tail3", CubeListBuilder.create(), PartPose.offset(-0.4F, 0.6F, 5.8F));

		PartDefinition cube_r5 = tail3.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(194, 78).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, 0.2F, 1.8F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r6 = tail3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(194, 74).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.0F, -0.2F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition tail4 = tail3.addOrReplaceChild("tail4", CubeListBuilder.create(), PartPose.offset(-0.6F, 0.4F, 4.0F));

		PartDefinition cube_r7 = tail4.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(194, 150).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 0.2F, 1.1F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r8 = tail4.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(119, 194).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -0.3F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition tail5 = tail4.addOrReplaceChild("tail5", CubeListBuilder.create(), PartPose.offset(-0.3F, 0.4F, 2.3F));

		PartDefinition cube_r9 = tail5.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(194, 194).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 0.2F, 2.7F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r10 = tail5.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(187, 194).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.7F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition tail6 = tail5.addOrReplaceChild("tail6", CubeListBuilder.create(), PartPose.offset(-0.2F, 0.4F, 4.7F));

		PartDefinition cube_r11 = tail6.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(23, 195).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.2F, 2.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r12 = tail6.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(16, 195).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition tail7 = tail6.addOrReplaceChild("tail7", CubeListBuilder.create(), PartPose.offset(-0.4F, 0.4F, 4.0F));

		PartDefinition cube_r13 = tail7.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(195, 29).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 0.2F, 2.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r14 = tail7.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(195, 25).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition tail8 = tail7.addOrReplaceChild("tail8", CubeListBuilder.create(), PartPose.offset(-0.2F, 0.4F, 4.0F));

		PartDefinition cube_r15 = tail8.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(195, 33).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.2F, 2.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r16 = tail8.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(30, 195).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition tail9 = tail8.addOrReplaceChild("tail9", CubeListBuilder.create(), PartPose.offset(-0.3F, 0.4F, 4.0F));

		PartDefinition cube_r17 = tail9.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(195, 62).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.2F, 2.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r18 = tail9.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(195, 58).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.1222F, 0.0F, 0.7854F));

		// Running sums along the chain: tail4 (-1.1929, 13, 14.5), tail5 (-1.4929, 13.4, 16.8),
		// tail6 (-1.6929, 13.8, 21.5), tail7 (-2.0929, 14.2, 25.5), tail8 (-2.2929, 14.6, 29.5),
		// tail9 (-2.5929, 15, 33.5), and tail10 (-2.9929, 15.4, 37.5).
		PartDefinition tail10 = tail9.addOrReplaceChild("tail10", CubeListBuilder.create(), PartPose.offset(-0.4F, 0.4F, 4.0F));

		PartDefinition cube_r19 = tail10.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(87, 195).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2F, 0.2F, 2.0F, -0.1222F, 0.0F, 0.7854F));

		PartDefinition cube_r20 = tail10.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(195, 66).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.1222F, 0.0F, 0.7854F));

		// Adds (-0.1, 0.2, 2.0) to tail10, reaching (-3.0929, 15.6, 39.5) in root space, and turns
		// -0.0524 rad (about 3 degrees) about y. Its own two boxes lie at x 1.35 to 2.35 and -2.45
		// to -1.45, and every child cube below inherits the turn.
		PartDefinition point = tail10.addOrReplaceChild("point", CubeListBuilder.create().texOffs(195, 131).addBox(1.35F, -0.5F, -1.05F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(195, 135).addBox(-2.45F, -0.5F, -1.05F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 0.2F, 2.0F, 0.0F, -0.0524F, 0.0F));

		// A 1×1×4 bar from z -3 to 1, turned 45 degrees about y. Its far end (0, 0, -3) moves to
		// about (-2.12, 0, -2.12), so from pivot (-0.4, 0, 0.7) it reaches (-2.52, 0, -1.42),
		// while its near end lands at about (0.31, 0, 1.41). cube_r31 turns -45 degrees from (0.3,
		// 0, 0.7) and ends at (2.42, 0, -1.42) and (-0.41, 0, 1.41). The two bars cross near z 1.4
		// and spread about 4.94 apart at their far ends.
		PartDefinition cube_r21 = point.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(122, 167).addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, 0.0F, 0.7F, 0.0F, 0.7854F, 0.0F));

		PartDefinition cube_r22 = point.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(162, 195).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.35F, 0.0F, -1.116F, 0.0F, -0.8727F, 0.0F));

		PartDefinition cube_r23 = point.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(195, 160).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.15F, 0.0F, -1.116F, 0.0F, 0.8727F, 0.0F));

		PartDefinition cube_r24 = point.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(195, 143).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.35F, 0.0F, -0.216F, 0.0F, -0.5236F, 0.0F));

		PartDefinition cube_r25 = point.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(195, 139).addBox(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.05F, 0.0F, 0.65F, 0.0F, 0.5236F, 0.0F));

		PartDefinition cube_r26 = point.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(195, 127).addBox(-0.5F, -0.5F, -1.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3721F, 0.0F, 2.9597F, 0.0F, -0.3665F, 0.0F));

		// A 1×1×1 cube at texOffs (182, 212) needs 2·(1 + 1) = 4 by 1 + 1 = 2 pixels, so it reads
		// u 182 to 186 and v 212 to 214, inside the 256 by 256 sheet.
		PartDefinition cube_r27 = point.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(182, 212).addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4071F, 0.0F, 3.2429F, 0.0F, 0.7854F, 0.0F));

		PartDefinition cube_r28 = point.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(195, 123).addBox(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.6571F, 0.0F, 2.4929F, 0.0F, 0.3665F, 0.0F));

		PartDefinition cube_r29 = point.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(195, 110).addBox(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3F, 0.0F, 2.8F, 0.0F, 0.7854F, 0.0F));

		PartDefinition cube_r30 = point.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(195, 101).addBox(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.4F, 0.0F, 2.8F, 0.0F, -0.7854F, 0.0F));

		PartDefinition cube_r31 = point.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(98, 167).addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3F, 0.0F, 0.7F, 0.0F, -0.7854F, 0.0F));

		// The texture size turns each texOffs pixel corner into a UV fraction; for example, u 195
		// becomes 195/256 ≈ 0.762. The tail cubes at (195, v), the furthest along u, need 2·(1 +
		// 2) = 6 columns and end at u 201.
		return LayerDefinition.create(meshdefinition, 256, 256);
	}



	/**
	 * Implements EntityModel's per-frame hook with an empty body. Limb swing, age, head yaw and
	 * pitch are all ignored, and every part, including the stored tail segments and point, keeps
	 * the pose baked from createBodyLayer.
	 */
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * Draws the model with whatever transform the caller has already placed on the pose stack.
	 * packedLight, packedOverlay and the packed colour value rgb are passed unchanged to every
	 * group, so they apply uniformly across the whole model.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
							   int rgb) {
		// Each ModelPart.render skips a part whose visible flag is false. Otherwise it pushes the
		// pose stack, applies the part's offset and rotation, draws its cubes and children, and
		// pops. One group's transform therefore never carries into the next call, and the order of
		// these calls only affects the order in which vertices are written.
		hat.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		hat2.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		mask.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		clothes.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		cinto.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		manto_de_cima.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		manto_de_baixo.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		demon_leg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		horns.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		devil_arm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		colar.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		colar2.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		colar3.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		colar4.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
		// Rendering tail draws the whole nested chain through point, because children render
		// inside their parent's call. Calling render on tail2 or point here as well would draw
		// those pieces a second time.
		tail.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
	}
}
