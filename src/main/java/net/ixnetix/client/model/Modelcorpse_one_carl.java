/*
 * Builds and draws an entity model that never animates. createBodyLayer describes a mesh on a 128
 * by 128 texture: a root holding Body and two plain leg boxes, with Head and both arms nested
 * under Body. Body, Head and each arm also carry many zero-depth planes and shrunken boxes, set
 * out in rings by yaw angle. The constructor takes the root of the baked ModelPart tree and
 * fetches six parts by the same name strings used in createBodyLayer. renderToBuffer draws Body's
 * subtree and then each leg, and setupAnim is empty, so nothing in this class makes the drawing
 * depend on the entity or its movement.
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
 * Only setupAnim receives the type T, and it ignores it, so the model asks nothing of the entity
 * class beyond Entity. The drawn shape depends only on the baked parts and on whatever pose values
 * their fields hold.
 */
public class Modelcorpse_one_carl<T extends Entity> extends EntityModel<T> {
	/**
	 * Key for this model's layer: the namespace and path name the model, and "main" names the
	 * layer within it. The mesh from createBodyLayer has to be registered under this same key so
	 * that baking it yields the root the constructor expects. A different spelling here or at
	 * registration produces a different, unregistered key.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "modelcorpse_one_carl"), "main");
	/**
	 * Handles to the six posed parts. Head, RightArm and LeftArm are children of Body, so they are
	 * placed relative to Body and are drawn when Body is drawn; only RightLeg and LeftLeg hang
	 * directly from the root. The references are final but the parts' pose values are not, and
	 * nothing in this class writes them.
	 */
	public final ModelPart Body;
	public final ModelPart Head;
	public final ModelPart RightArm;
	public final ModelPart LeftArm;
	public final ModelPart RightLeg;
	public final ModelPart LeftLeg;

	/**
	 * Takes the root of the tree baked from createBodyLayer. Each lookup uses the exact name
	 * string given there, and getChild fails when a name is absent, so renaming a part in one
	 * place but not the other breaks construction. The many _r children are not kept in fields;
	 * they are reached only when their parents render.
	 */
	public Modelcorpse_one_carl(ModelPart root) {
		// Cutout rendering discards texels whose alpha falls below the cutoff instead of blending
		// them. This lets the flat planes take holes from their texture while staying opaque
		// everywhere else. The method reference turns the texture location a renderer supplies
		// into that render type.
		super(RenderType::entityCutout);
		this.Body = root.getChild("Body");
		// Head and both arms are looked up on Body, not on root, because createBodyLayer attaches
		// them to Body. Asking root for "Head" would fail, since Head is not a direct child of
		// root.
		this.Head = this.Body.getChild("Head");
		this.RightArm = this.Body.getChild("RightArm");
		this.LeftArm = this.Body.getChild("LeftArm");
		// The legs are direct children of root, unlike the arms, so they are fetched from root and
		// their pose does not depend on Body's transform.
		this.RightLeg = root.getChild("RightLeg");
		this.LeftLeg = root.getChild("LeftLeg");
	}

	/**
	 * Builds the whole mesh from scratch on each call and keeps no state. Positions are in model
	 * units, sixteen to a block, and positive y points down. Body's pivot is at y 6, Head's at 6 -
	 * 11 = -5, and the leg boxes reach down to 8.7 + 12.08 + 3.2 = 23.98. Each child's offset is
	 * measured from its parent's pivot and its rotation stacks on the parent's, so moving or
	 * turning a parent carries all of its children with it.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		// The root has no cubes and an identity pose. It only groups Body and the two legs, which
		// are the three parts renderToBuffer draws.
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Each of Body's own cubes is 0.06 tall, so each is a flat horizontal sheet rather than a
		// solid. The first spans x -11.1 to 11.1 and z -7.015 to 7.415 at y 17.32 under Body's
		// pivot, which is root y 23.32. Its texture footprint from (0, 0) is 2 × (14.43 + 22.2) =
		// 73.26 wide by 14.43 + 0.06 = 14.49 tall. The other three sheets sit near y -11, around
		// root y -5, close to Head's pivot.
		PartDefinition Body = partdefinition.addOrReplaceChild("Body",
				CubeListBuilder.create()
						.texOffs(0, 0).addBox(-11.1F, 17.32F, -7.015F, 22.2F, 0.06F, 14.43F, new CubeDeformation(0.0F))
						.texOffs(38, 24).addBox(-2.32F, -11.28F, -1.508F, 4.64F, 0.06F, 3.016F, new CubeDeformation(0.0F))
						.texOffs(108, 0).addBox(-2.42F, -10.35F, -2.1964F, 4.84F, 0.06F, 4.4528F,
								new CubeDeformation(0.0F))
						.texOffs(0, 56).addBox(-1.78F, -11.58F, -1.6276F, 3.56F, 0.06F, 3.2752F,
								new CubeDeformation(0.0F)),
				PartPose.offset(0.0F, 6.0F, 0.0F));

		// The negative deformation pulls every face of the box in by 1.7, but the texture
		// footprint keeps the full stated size. Traced through: x -2.725..2.725 becomes
		// -1.025..1.025, y -1.7..7.8917 becomes 0..6.1917, and z -1.7..1.82 becomes 0..0.12. The
		// visible strip is therefore 2.05 by 6.1917 by 0.12 and hangs down from its pivot. The
		// footprint from (0, 36) still measures 2 × (3.52 + 5.45) = 17.94 by 3.52 + 9.5917 =
		// 13.1117.
		Body.addOrReplaceChild("Charcoal stole 2_r1",
				CubeListBuilder.create().texOffs(0, 36)
						.addBox(-2.725F, -1.7F, -1.7F, 5.45F, 9.5917F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(-3.68F, -2.68F, -2.2F, -0.0922F, 0.0F, 0.1073F));
		// The three stole strips on this side are stacked by pivot height: -10.65, -7.87 and
		// -2.68. Each strip starts at its pivot and runs downward, so each one reaches past the
		// next pivot. For example, strip 0 is 6.8264 - 3.4 = 3.4264 long after shrinking and ends
		// near -7.22 before rotation, below strip 1's pivot at -7.87.
		Body.addOrReplaceChild("Charcoal stole 1_r1",
				CubeListBuilder.create().texOffs(19, 24)
						.addBox(-2.65F, -1.7F, -1.7F, 5.3F, 8.7805F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(-3.05F, -7.87F, -2.67F, 0.0931F, 0.0F, 0.1179F));
		Body.addOrReplaceChild("Charcoal stole 0_r1",
				CubeListBuilder.create().texOffs(0, 24)
						.addBox(-2.625F, -1.7F, -1.7F, 5.25F, 6.8264F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(-1.73F, -10.65F, -1.4F, -0.3766F, 0.0F, 0.4271F));
		// Mirror of "Charcoal stole 2_r1": the box, pitch, pivot height and z are the same, and
		// the x offset and z roll are negated. The box is centred on x (-2.725 over 5.45), so
		// negating those two values gives an exact mirror. Only the texture offset differs, which
		// gives each side its own painted area, and a change to one strip needs the matching
		// change on its partner.
		Body.addOrReplaceChild("Charcoal_stole_2_r2",
				CubeListBuilder.create().texOffs(104, 30)
						.addBox(-2.725F, -1.7F, -1.7F, 5.45F, 9.5917F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(3.68F, -2.68F, -2.2F, -0.0922F, 0.0F, -0.1073F));
		Body.addOrReplaceChild("Charcoal_stole_1_r2",
				CubeListBuilder.create().texOffs(85, 19)
						.addBox(-2.65F, -1.7F, -1.7F, 5.3F, 8.7805F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(3.05F, -7.87F, -2.67F, 0.0931F, 0.0F, -0.1179F));
		Body.addOrReplaceChild("Charcoal_stole_0_r2",
				CubeListBuilder.create().texOffs(108, 18)
						.addBox(-2.625F, -1.7F, -1.7F, 5.25F, 6.8264F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(1.73F, -10.65F, -1.4F, -0.3766F, 0.0F, -0.4271F));
		// Neck binding planes have zero depth, so each is a flat 2 by 1 rectangle. They form two
		// rings of eight around Body's axis at yaws 0, ±0.7438, ±1.5708, ±2.3978 and 3.1416. The
		// "-1" pieces sit at y -11.12 with pitch near -0.2, and the "-2" pieces sit at y -11.55
		// with pitch near -0.7. Rotation applies pitch before yaw, so each plane is tilted in its
		// own frame and then turned to its place on the ring.
		Body.addOrReplaceChild("Raised neck binding 8-2_r1",
				CubeListBuilder.create().texOffs(68, 122)
						.addBox(-1.1541F, -0.2129F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.1628F, -11.55F, 1.0798F, -0.7243F, -2.3978F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 8-1_r1",
				CubeListBuilder.create().texOffs(68, 120)
						.addBox(-1.0471F, -0.0876F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4438F, -11.12F, 1.3383F, -0.2456F, -2.3978F, 0.0F));
		// Quarter-turned pieces 7 and 3 sit on the x axis at z 0.01. The +z and -z pieces give the
		// same centre, (1.8884 - 1.8684) / 2 = 0.01, so both binding rings are centred 0.01 toward
		// +z. The upper ring lies nearer the axis than the lower one: x 1.6445 here against 2.0418
		// for piece 7-1.
		Body.addOrReplaceChild("Raised neck binding 7-2_r1",
				CubeListBuilder.create().texOffs(68, 118)
						.addBox(-1.1569F, -0.2073F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.6445F, -11.55F, 0.01F, -0.7459F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 7-1_r1",
				CubeListBuilder.create().texOffs(68, 116)
						.addBox(-1.063F, -0.0884F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.0418F, -11.12F, 0.01F, -0.2379F, -1.5708F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 6-2_r1",
				CubeListBuilder.create().texOffs(68, 114)
						.addBox(-1.0906F, -0.2129F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.1628F, -11.55F, -1.0598F, -0.7243F, -0.7438F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 6-1_r1",
				CubeListBuilder.create().texOffs(69, 107)
						.addBox(-1.0161F, -0.091F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4438F, -11.12F, -1.3183F, -0.2106F, -0.7438F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 5-2_r1",
				CubeListBuilder.create().texOffs(69, 105)
						.addBox(-1.0893F, -0.2178F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -11.55F, -1.5029F, -0.7045F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 5-1_r1",
				CubeListBuilder.create().texOffs(73, 99)
						.addBox(-1.0089F, -0.0922F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -11.12F, -1.8684F, -0.1956F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 4-2_r1",
				CubeListBuilder.create().texOffs(18, 101)
						.addBox(-1.1541F, -0.2129F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.1628F, -11.55F, -1.0598F, -0.7243F, 0.7438F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 4-1_r1",
				CubeListBuilder.create().texOffs(16, 126)
						.addBox(-1.0742F, -0.091F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4438F, -11.12F, -1.3183F, -0.2106F, 0.7438F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 3-2_r1",
				CubeListBuilder.create().texOffs(99, 58)
						.addBox(-1.1569F, -0.2073F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.6445F, -11.55F, 0.01F, -0.7459F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 3-1_r1",
				CubeListBuilder.create().texOffs(70, 97)
						.addBox(-1.103F, -0.0884F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.0418F, -11.12F, 0.01F, -0.2379F, 1.5708F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 2-2_r1",
				CubeListBuilder.create().texOffs(63, 61)
						.addBox(-1.0906F, -0.2129F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.1628F, -11.55F, 1.0798F, -0.7243F, 2.3978F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 2-1_r1",
				CubeListBuilder.create().texOffs(58, 126)
						.addBox(-1.0432F, -0.0876F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4438F, -11.12F, 1.3383F, -0.2456F, 2.3978F, 0.0F));
		// A yaw of 3.1416, a half turn, reverses the plane's local x and z. That is why this piece
		// pivots at positive z (1.5229) while the unturned piece 5-2 pivots at negative z
		// (-1.5029), even though both use nearly the same box.
		Body.addOrReplaceChild("Raised neck binding 1-2_r1",
				CubeListBuilder.create().texOffs(55, 24)
						.addBox(-1.0893F, -0.2178F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -11.55F, 1.5229F, -0.7045F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Raised neck binding 1-1_r1",
				CubeListBuilder.create().texOffs(28, 126)
						.addBox(-1.0089F, -0.0879F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -11.12F, 1.8884F, -0.2432F, 3.1416F, 0.0F));
		// The ivory vestment planes form ten columns of six rows, all hung from Body. The rows sit
		// at y -11.25, -10.7, -8.4, -3.0, 3.5 and 14.4, and the columns turn by yaws 3.1416,
		// ±2.7004, ±2.0343, ±1.1072, ±0.4412 and 0. Neighbouring yaws differ by 0.4412 next to yaw
		// 0 and yaw 3.1416 but by 0.9271 between columns 3 and 4, so the columns crowd toward the
		// z axis rather than spreading evenly.
		Body.addOrReplaceChild("Ivory vestment 10-6_r1",
				CubeListBuilder.create().texOffs(46, 97)
						.addBox(-2.2936F, -0.5083F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.2969F, -11.25F, 1.1603F, -0.9773F, -2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 10-5_r1",
				CubeListBuilder.create().texOffs(32, 103)
						.addBox(-1.9296F, -0.2221F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.9566F, -10.7F, 1.7504F, -0.4513F, -2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 10-4_r1",
				CubeListBuilder.create().texOffs(39, 97)
						.addBox(-1.5657F, -0.2894F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.756F, -8.4F, 2.6056F, 0.0885F, -2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 10-3_r1",
				CubeListBuilder.create().texOffs(90, 81).addBox(-2.76F, -0.1967F, 0.0F, 4.0F, 7.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.3758F, -3.0F, 2.2555F, -0.1799F, -2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 10-2_r1",
				CubeListBuilder.create().texOffs(39, 68).addBox(-4.2761F, -0.3498F, 0.0F, 6.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.3541F, 3.5F, 3.1007F, -0.267F, -2.7004F, 0.0F));
		// The bottom row splays furthest out. Column 10's top piece pivots at (1.2969, -11.25,
		// 1.1603), about 1.74 from the axis, while this one pivots at (5.7299, 14.4, 5.2763),
		// about 7.79 out. With Body's pivot at y 6, this row lies at root y 20.4.
		Body.addOrReplaceChild("Ivory vestment 10-1_r1",
				CubeListBuilder.create().texOffs(15, 54).addBox(-4.0929F, -0.4915F, 0.0F, 7.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(5.7299F, 14.4F, 5.2763F, -0.2112F, -2.7004F, 0.0F));
		// Column 9, at yaw -2.0343, sits toward the side and uses narrower planes: 2, 3, 3, 3, 5
		// and 5 wide from top to bottom. Columns 1 and 6 reach 7 wide in their two lowest rows.
		Body.addOrReplaceChild("Ivory vestment 9-6_r1",
				CubeListBuilder.create().texOffs(28, 107)
						.addBox(-1.4395F, -0.4049F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.0985F, -11.25F, 0.4432F, -1.0904F, -2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 9-5_r1",
				CubeListBuilder.create().texOffs(25, 100)
						.addBox(-2.0909F, -0.1686F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.1658F, -10.7F, 0.6686F, -0.5281F, -2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 9-4_r1",
				CubeListBuilder.create().texOffs(32, 96)
						.addBox(-1.8775F, -0.2827F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(4.4592F, -8.4F, 1.0818F, 0.113F, -2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 9-3_r1",
				CubeListBuilder.create().texOffs(16, 103)
						.addBox(-2.0273F, -0.1587F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.8442F, -3.0F, 0.9419F, -0.2344F, -2.0343F, 0.0F));
		// The fifth-row planes are 12 tall, the longest in the vestment. Pivoted at y 3.5 and
		// pitched -0.3374, this one's lower edge reaches about 3.5 + (12 - 0.2244) × cos(0.3374) ≈
		// 14.6, past the bottom row's pivot at 14.4. Yaw turns about the vertical axis and leaves
		// that height unchanged.
		Body.addOrReplaceChild("Ivory vestment 9-2_r1",
				CubeListBuilder.create().texOffs(28, 68).addBox(-3.6536F, -0.2244F, 0.0F, 5.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(5.4271F, 3.5F, 1.2462F, -0.3374F, -2.0343F, 0.0F));
		// Column 9's bottom pivot, x 9.2712 and z 2.1081, is the widest in the vestment. Every
		// bottom-row pivot still lies within Body's first sheet in x and z, which spans x ±11.1
		// and z -7.015 to 7.415, though 2.92 higher than it.
		Body.addOrReplaceChild("Ivory vestment 9-1_r1",
				CubeListBuilder.create().texOffs(115, 45).addBox(-2.7182F, -0.474F, 0.0F, 5.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(9.2712F, 14.4F, 2.1081F, -0.2593F, -2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 8-6_r1",
				CubeListBuilder.create().texOffs(58, 98)
						.addBox(-0.9119F, -0.4049F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.0985F, -11.25F, -0.4432F, -1.0904F, -1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 8-5_r1",
				CubeListBuilder.create().texOffs(25, 96)
						.addBox(-1.4229F, -0.1991F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.1658F, -10.7F, -0.6686F, -0.4865F, -1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 8-4_r1",
				CubeListBuilder.create().texOffs(53, 91)
						.addBox(-1.8821F, -0.2832F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(4.4592F, -8.4F, -0.8018F, 0.1113F, -1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 8-3_r1",
				CubeListBuilder.create().texOffs(9, 119)
						.addBox(-1.2717F, -0.1555F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.8442F, -3.0F, -0.6819F, -0.2383F, -1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 8-2_r1",
				CubeListBuilder.create().texOffs(52, 61).addBox(-1.7086F, -0.2317F, 0.0F, 5.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(5.4271F, 3.5F, -1.0462F, -0.3337F, -1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 8-1_r1",
				CubeListBuilder.create().texOffs(104, 45).addBox(-2.3212F, -0.4796F, 0.0F, 5.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(9.2712F, 14.4F, -1.8081F, -0.2451F, -1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 7-6_r1",
				CubeListBuilder.create().texOffs(67, 16)
						.addBox(-1.6229F, -0.5083F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.2969F, -11.25F, -1.1603F, -0.9773F, -0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 7-5_r1",
				CubeListBuilder.create().texOffs(39, 93)
						.addBox(-1.0947F, -0.272F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.9566F, -10.7F, -1.7504F, -0.3584F, -0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 7-4_r1",
				CubeListBuilder.create().texOffs(46, 90)
						.addBox(-1.572F, -0.2902F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.756F, -8.4F, -2.3256F, 0.0851F, -0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 7-3_r1",
				CubeListBuilder.create().texOffs(81, 81).addBox(-1.7781F, -0.1917F, 0.0F, 4.0F, 7.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.3758F, -3.0F, -1.9955F, -0.188F, -0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 7-2_r1",
				CubeListBuilder.create().texOffs(0, 61).addBox(-1.8391F, -0.3615F, 0.0F, 6.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.3541F, 3.5F, -2.9007F, -0.2593F, -0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 7-1_r1",
				CubeListBuilder.create().texOffs(34, 50).addBox(-3.5966F, -0.5003F, 0.0F, 7.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(5.7299F, 14.4F, -4.9763F, -0.1817F, -0.4412F, 0.0F));
		// Column 6 is unturned and lies on -z, and column 1 is half-turned and lies on +z. Row by
		// row, their z offsets average to the ring's centre: 0 for the top two rows, then 0.14,
		// 0.13, 0.1 and 0.15 going down. For example, at y 3.5 the centre is (3.8091 - 3.6091) / 2
		// = 0.1. The paired columns 2/5, 3/4, 7/10 and 8/9 give the same centres.
		Body.addOrReplaceChild("Ivory vestment 6-6_r1",
				CubeListBuilder.create().texOffs(60, 16)
						.addBox(-1.8534F, -0.5432F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -11.25F, -1.4342F, -0.9248F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 6-5_r1",
				CubeListBuilder.create().texOffs(108, 85)
						.addBox(-2.4115F, -0.2913F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -10.7F, -2.1637F, -0.3129F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 6-4_r1",
				CubeListBuilder.create().texOffs(117, 82)
						.addBox(-2.4115F, -0.2922F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -8.4F, -2.9077F, 0.0758F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 6-3_r1",
				CubeListBuilder.create().texOffs(99, 80)
						.addBox(-2.0809F, -0.2028F, 0.0F, 4.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -3.0F, -2.4973F, -0.1694F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 6-2_r1",
				CubeListBuilder.create().texOffs(53, 48).addBox(-3.7676F, -0.3997F, 0.0F, 7.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 3.5F, -3.6091F, -0.2322F, 0.0F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 6-1_r1",
				CubeListBuilder.create().texOffs(0, 51).addBox(-3.5049F, -0.506F, 0.0F, 7.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 14.4F, -6.1864F, -0.1598F, 0.0F, 0.0F));
		// Columns 2 to 5 reuse the offsets and yaws of columns 10 to 7 with x and yaw negated, but
		// their box x starts are not the mirrored values. A true mirror of column 7's top piece,
		// which spans -1.6229 to 1.3771, would start at -1.3771, but this piece starts at -2.2936.
		// The -x half therefore does not mirror the +x half exactly.
		Body.addOrReplaceChild("Ivory vestment 5-6_r1",
				CubeListBuilder.create().texOffs(72, 30)
						.addBox(-2.2936F, -0.5083F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.2969F, -11.25F, -1.1603F, -0.9773F, 0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 5-5_r1",
				CubeListBuilder.create().texOffs(39, 89)
						.addBox(-1.9673F, -0.272F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.9566F, -10.7F, -1.7504F, -0.3584F, 0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 5-4_r1",
				CubeListBuilder.create().texOffs(32, 89)
						.addBox(-1.5572F, -0.2902F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.756F, -8.4F, -2.3256F, 0.0851F, 0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 5-3_r1",
				CubeListBuilder.create().texOffs(108, 77).addBox(-2.76F, -0.1917F, 0.0F, 4.0F, 7.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.3758F, -3.0F, -1.9955F, -0.188F, 0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 5-2_r1",
				CubeListBuilder.create().texOffs(15, 59).addBox(-4.2761F, -0.3615F, 0.0F, 6.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.3541F, 3.5F, -2.9007F, -0.2593F, 0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 5-1_r1",
				CubeListBuilder.create().texOffs(72, 45).addBox(-4.1011F, -0.5003F, 0.0F, 7.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-5.7299F, 14.4F, -4.9763F, -0.1817F, 0.4412F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 4-6_r1",
				CubeListBuilder.create().texOffs(122, 57)
						.addBox(-1.4395F, -0.4049F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.0985F, -11.25F, -0.4432F, -1.0904F, 1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 4-5_r1",
				CubeListBuilder.create().texOffs(16, 122)
						.addBox(-2.1875F, -0.1991F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.1658F, -10.7F, -0.6686F, -0.4865F, 1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 4-4_r1",
				CubeListBuilder.create().texOffs(25, 89)
						.addBox(-1.8596F, -0.2832F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-4.4592F, -8.4F, -0.8018F, 0.1113F, 1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 4-3_r1",
				CubeListBuilder.create().texOffs(9, 111)
						.addBox(-2.0273F, -0.1555F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.8442F, -3.0F, -0.6819F, -0.2383F, 1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 4-2_r1",
				CubeListBuilder.create().texOffs(41, 55).addBox(-3.6536F, -0.2317F, 0.0F, 5.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-5.4271F, 3.5F, -1.0462F, -0.3337F, 1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 4-1_r1",
				CubeListBuilder.create().texOffs(0, 82).addBox(-2.7459F, -0.4796F, 0.0F, 5.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2712F, 14.4F, -1.8081F, -0.2451F, 1.1072F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 3-6_r1",
				CubeListBuilder.create().texOffs(79, 30)
						.addBox(-0.9119F, -0.4049F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.0985F, -11.25F, 0.4432F, -1.0904F, 2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 3-5_r1",
				CubeListBuilder.create().texOffs(16, 118)
						.addBox(-1.6733F, -0.1686F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.1658F, -10.7F, 0.6686F, -0.5281F, 2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 3-4_r1",
				CubeListBuilder.create().texOffs(16, 111)
						.addBox(-1.8821F, -0.2827F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-4.4592F, -8.4F, 1.0818F, 0.113F, 2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 3-3_r1",
				CubeListBuilder.create().texOffs(9, 103)
						.addBox(-1.218F, -0.1587F, 0.0F, 3.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.8442F, -3.0F, 0.9419F, -0.2344F, 2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 3-2_r1",
				CubeListBuilder.create().texOffs(30, 55).addBox(-1.798F, -0.2244F, 0.0F, 5.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-5.4271F, 3.5F, 1.2462F, -0.3374F, 2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 3-1_r1",
				CubeListBuilder.create().texOffs(13, 80).addBox(-2.4106F, -0.474F, 0.0F, 5.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2712F, 14.4F, 2.1081F, -0.2593F, 2.0343F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 2-6_r1",
				CubeListBuilder.create().texOffs(9, 89)
						.addBox(-1.6229F, -0.5083F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.2969F, -11.25F, 1.1603F, -0.9773F, 2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 2-5_r1",
				CubeListBuilder.create().texOffs(18, 90)
						.addBox(-1.2143F, -0.2221F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.9566F, -10.7F, 1.7504F, -0.4513F, 2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 2-4_r1",
				CubeListBuilder.create().texOffs(18, 94)
						.addBox(-1.572F, -0.2894F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.756F, -8.4F, 2.6056F, 0.0885F, 2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 2-3_r1",
				CubeListBuilder.create().texOffs(117, 74).addBox(-1.7525F, -0.1967F, 0.0F, 4.0F, 7.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.3758F, -3.0F, 2.2555F, -0.1799F, 2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 2-2_r1",
				CubeListBuilder.create().texOffs(68, 50).addBox(-1.8818F, -0.3498F, 0.0F, 6.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.3541F, 3.5F, 3.1007F, -0.267F, 2.7004F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 2-1_r1",
				CubeListBuilder.create().texOffs(19, 49).addBox(-3.6393F, -0.4915F, 0.0F, 7.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-5.7299F, 14.4F, 5.2763F, -0.2112F, 2.7004F, 0.0F));
		// Column 1 uses the same box x start and width as column 6 in every row (-1.8534, -2.4115,
		// -2.4115, -2.0809, -3.7676 and -3.5049). The two columns differ in yaw, z sign, texture
		// offset, and in small amounts of box y start, pitch and z distance.
		Body.addOrReplaceChild("Ivory vestment 1-6_r1",
				CubeListBuilder.create().texOffs(92, 89)
						.addBox(-1.8534F, -0.5432F, 0.0F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -11.25F, 1.4342F, -0.9248F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 1-5_r1",
				CubeListBuilder.create().texOffs(117, 70)
						.addBox(-2.4115F, -0.2412F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -10.7F, 2.1637F, -0.4189F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 1-4_r1",
				CubeListBuilder.create().texOffs(108, 70)
						.addBox(-2.4115F, -0.2914F, 0.0F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -8.4F, 3.1877F, 0.0795F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 1-3_r1",
				CubeListBuilder.create().texOffs(52, 74)
						.addBox(-2.0809F, -0.2077F, 0.0F, 4.0F, 7.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -3.0F, 2.7573F, -0.1604F, 3.1416F, 0.0F));
		Body.addOrReplaceChild("Ivory vestment 1-2_r1",
				CubeListBuilder.create().texOffs(89, 38).addBox(-3.7676F, -0.388F, 0.0F, 7.0F, 12.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 3.5F, 3.8091F, -0.2409F, 3.1416F, 0.0F));
		// This is the last vestment plane, giving 60 in all, ten columns of six, each with its own
		// texture offset.
		Body.addOrReplaceChild("Ivory vestment 1-1_r1",
				CubeListBuilder.create().texOffs(89, 33).addBox(-3.5049F, -0.4972F, 0.0F, 7.0F, 4.0F, 0.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 14.4F, 6.4864F, -0.1927F, 3.1416F, 0.0F));
		// Head pivots 11 above Body's pivot, at root y -5, and tips by -0.0349 about x, a tilt
		// every Head child inherits. Its first four cubes are 0.06-thin sheets. The fifth cube has
		// deformation -3.4, so 8.89 × 10.35 × 6.93 loses 6.8 per axis to become 2.09 × 3.55 ×
		// 0.13, and its min corner moves from (-4.445, -7.95, -5.43) to (-1.045, -4.55, -2.03).
		// Its texture footprint from (75, 0) keeps the full 31.64 by 17.28 and ends at u 106.64.
		PartDefinition Head = Body.addOrReplaceChild("Head",
				CubeListBuilder.create()
						.texOffs(72, 26).addBox(-1.52F, -0.18F, -1.428F, 3.04F, 0.06F, 2.736F, new CubeDeformation(0.0F))
						.texOffs(108, 6).addBox(-2.25F, -5.38F, -2.025F, 4.5F, 0.06F, 4.05F, new CubeDeformation(0.0F))
						.texOffs(108, 12).addBox(-2.3F, -5.03F, -2.185F, 4.6F, 0.06F, 4.37F, new CubeDeformation(0.0F))
						.texOffs(60, 19).addBox(-2.97F, -10.79F, -2.6415F, 5.94F, 0.06F, 5.643F,
								new CubeDeformation(0.0F))
						.texOffs(75, 0).addBox(-4.445F, -7.95F, -5.43F, 8.89F, 10.35F, 6.93F,
								new CubeDeformation(-3.4F)),
				PartPose.offsetAndRotation(0.0F, -11.0F, 0.0F, -0.0349F, 0.0F, 0.0F));

		// The cap lappets shrink by 1.7 per face, like the stoles. Width 4.47 becomes 1.07 and
		// depth 3.52 becomes 0.12, and the heights 6.6109, 5.4619 and 5.9099 of pieces 0, 1 and 2
		// become 3.2109, 2.0619 and 2.5099. The pieces step outward and down from x -2.1 at y
		// -5.34 to x -3.56 at y -0.68, with rolls of 0.0953, 0.6244 and 0.548.
		Head.addOrReplaceChild("Cap lappet 2_r1",
				CubeListBuilder.create().texOffs(36, 39)
						.addBox(-2.235F, -1.7F, -1.7F, 4.47F, 5.9099F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(-3.56F, -0.68F, -1.46F, -0.1078F, 0.0F, 0.548F));
		Head.addOrReplaceChild("Cap lappet 1_r1",
				CubeListBuilder.create().texOffs(55, 38)
						.addBox(-2.235F, -1.7F, -1.7F, 4.47F, 5.4619F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(-2.4F, -2.26F, -0.87F, -0.2751F, 0.0F, 0.6244F));
		Head.addOrReplaceChild("Cap lappet 0_r1",
				CubeListBuilder.create().texOffs(72, 33)
						.addBox(-2.235F, -1.7F, -1.7F, 4.47F, 6.6109F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(-2.1F, -5.34F, -0.25F, -0.188F, 0.0F, 0.0953F));
		// Mirror of "Cap lappet 2_r1", with x offset and roll negated. The box is centred on x
		// (-2.235 over 4.47), so the mirror is exact and only the texture offset differs.
		Head.addOrReplaceChild("Cap_lappet_2_r2",
				CubeListBuilder.create().texOffs(19, 38)
						.addBox(-2.235F, -1.7F, -1.7F, 4.47F, 5.9099F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(3.56F, -0.68F, -1.46F, -0.1078F, 0.0F, -0.548F));
		Head.addOrReplaceChild("Cap_lappet_1_r2",
				CubeListBuilder.create().texOffs(38, 29)
						.addBox(-2.235F, -1.7F, -1.7F, 4.47F, 5.4619F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(2.4F, -2.26F, -0.87F, -0.2751F, 0.0F, -0.6244F));
		Head.addOrReplaceChild("Cap_lappet_0_r2",
				CubeListBuilder.create().texOffs(55, 26)
						.addBox(-2.235F, -1.7F, -1.7F, 4.47F, 6.6109F, 3.52F, new CubeDeformation(-1.7F)),
				PartPose.offsetAndRotation(2.1F, -5.34F, -0.25F, -0.188F, 0.0F, -0.0953F));
		// The embroidered cap has ten columns of three Head-relative rows at y -10.76, -10.48 and
		// -5.46, with yaws 0, ±0.6041, ±1.2412, ±1.9003, ±2.5375 and 3.1416. Gaps between
		// neighbouring yaws are 0.6041, 0.6371, 0.6591, 0.6372 and 0.6041, so the columns are
		// almost evenly spaced. The 6-tall middle-row piece reaches about -10.48 - 0.4717 + 6 ≈
		// -4.95 before pitch, past the bottom row's pivot.
		Head.addOrReplaceChild("Embroidered clerical cap 10-3_r1",
				CubeListBuilder.create().texOffs(73, 125)
						.addBox(-1.0328F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.6603F, -10.76F, 2.3509F, 0.0656F, -2.5375F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 10-2_r1",
				CubeListBuilder.create().texOffs(39, 104)
						.addBox(-1.0389F, -0.4717F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.6491F, -10.48F, 2.3363F, 0.1205F, -2.5375F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 10-1_r1",
				CubeListBuilder.create().texOffs(73, 123)
						.addBox(-1.1908F, -0.2599F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.3696F, -5.46F, 1.7908F, 0.2912F, -2.5375F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 9-3_r1",
				CubeListBuilder.create().texOffs(73, 121)
						.addBox(-1.0586F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.6864F, -10.76F, 1.0092F, 0.0675F, -1.9003F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 9-2_r1",
				CubeListBuilder.create().texOffs(46, 100)
						.addBox(-1.0645F, -0.476F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.6683F, -10.48F, 1.0036F, 0.1055F, -1.9003F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 9-1_r1",
				CubeListBuilder.create().texOffs(73, 119)
						.addBox(-1.2121F, -0.2593F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.216F, -5.46F, 0.684F, 0.2993F, -1.9003F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 8-3_r1",
				CubeListBuilder.create().texOffs(73, 117)
						.addBox(-1.0586F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.6864F, -10.76F, -0.6492F, 0.0675F, -1.2412F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 8-2_r1",
				CubeListBuilder.create().texOffs(53, 98)
						.addBox(-1.0645F, -0.4814F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.6683F, -10.48F, -0.6436F, 0.0825F, -1.2412F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 8-1_r1",
				CubeListBuilder.create().texOffs(73, 115)
						.addBox(-1.2121F, -0.2593F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.216F, -5.46F, -0.684F, 0.2993F, -1.2412F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 7-3_r1",
				CubeListBuilder.create().texOffs(73, 113)
						.addBox(-1.0328F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.6603F, -10.76F, -1.9909F, 0.0656F, -0.6041F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 7-2_r1",
				CubeListBuilder.create().texOffs(65, 92)
						.addBox(-1.0389F, -0.4852F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.6491F, -10.48F, -1.9763F, 0.062F, -0.6041F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 7-1_r1",
				CubeListBuilder.create().texOffs(73, 111)
						.addBox(-1.1908F, -0.2599F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.3696F, -5.46F, -1.7908F, 0.2912F, -0.6041F, 0.0F));
		// Column 6 at z -2.5034 and column 1 at 2.8634 average to 0.18, the centre of the cap's
		// top two rings. Columns 5 and 2 (-1.9909 and 2.3509) give the same 0.18, as does Head's
		// fourth sheet, which spans z -2.6415 to 3.0015. The bottom ring at -5.46 is centred on z
		// 0 instead, with pairs at ±2.2136 and ±1.7908.
		Head.addOrReplaceChild("Embroidered clerical cap 6-3_r1",
				CubeListBuilder.create().texOffs(74, 107)
						.addBox(-1.0172F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -10.76F, -2.5034F, 0.0644F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 6-2_r1",
				CubeListBuilder.create().texOffs(23, 104)
						.addBox(-1.0234F, -0.4863F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -10.48F, -2.4853F, 0.0541F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 6-1_r1",
				CubeListBuilder.create().texOffs(74, 105)
						.addBox(-1.1779F, -0.2602F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -5.46F, -2.2136F, 0.2865F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 5-3_r1",
				CubeListBuilder.create().texOffs(74, 103)
						.addBox(-1.0328F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.6603F, -10.76F, -1.9909F, 0.0656F, 0.6041F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 5-2_r1",
				CubeListBuilder.create().texOffs(122, 50)
						.addBox(-1.0389F, -0.4852F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.6491F, -10.48F, -1.9763F, 0.062F, 0.6041F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 5-1_r1",
				CubeListBuilder.create().texOffs(78, 99)
						.addBox(-1.1908F, -0.2599F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.3696F, -5.46F, -1.7908F, 0.2912F, 0.6041F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 4-3_r1",
				CubeListBuilder.create().texOffs(74, 101)
						.addBox(-1.0586F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.6864F, -10.76F, -0.6492F, 0.0675F, 1.2412F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 4-2_r1",
				CubeListBuilder.create().texOffs(60, 91)
						.addBox(-1.0275F, -0.4814F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.6683F, -10.48F, -0.6436F, 0.0825F, 1.2412F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 4-1_r1",
				CubeListBuilder.create().texOffs(73, 109)
						.addBox(-1.2121F, -0.2593F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.216F, -5.46F, -0.684F, 0.2993F, 1.2412F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 3-3_r1",
				CubeListBuilder.create().texOffs(95, 97)
						.addBox(-1.0586F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.6864F, -10.76F, 1.0092F, 0.0675F, 1.9003F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 3-2_r1",
				CubeListBuilder.create().texOffs(123, 37)
						.addBox(-1.056F, -0.476F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.6683F, -10.48F, 1.0036F, 0.1055F, 1.9003F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 3-1_r1",
				CubeListBuilder.create().texOffs(90, 97)
						.addBox(-1.2121F, -0.2593F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.216F, -5.46F, 0.684F, 0.2993F, 1.9003F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 2-3_r1",
				CubeListBuilder.create().texOffs(85, 97)
						.addBox(-1.0328F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.6603F, -10.76F, 2.3509F, 0.0656F, 2.5375F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 2-2_r1",
				CubeListBuilder.create().texOffs(123, 30)
						.addBox(-1.0389F, -0.4717F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.6491F, -10.48F, 2.3363F, 0.1205F, 2.5375F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 2-1_r1",
				CubeListBuilder.create().texOffs(80, 97)
						.addBox(-1.1908F, -0.2599F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.3696F, -5.46F, 1.7908F, 0.2912F, 2.5375F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 1-3_r1",
				CubeListBuilder.create().texOffs(68, 126)
						.addBox(-1.0172F, -0.3597F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -10.76F, 2.8634F, 0.0644F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 1-2_r1",
				CubeListBuilder.create().texOffs(99, 51)
						.addBox(-1.0234F, -0.4702F, 0.0F, 2.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -10.48F, 2.8453F, 0.1252F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Embroidered clerical cap 1-1_r1",
				CubeListBuilder.create().texOffs(68, 124)
						.addBox(-1.1779F, -0.2602F, 0.0F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -5.46F, 2.2136F, 0.2865F, 3.1416F, 0.0F));
		// The wrapped-head planes form eight columns of three rows at Head-relative y -5.35, -3.5
		// and -1.0. They use the same eight yaws as the arm sleeve rings: 0, ±0.7328, ±1.5708,
		// ±2.4088 and 3.1416. Pitch changes sign down each column, from about -0.02 at the top to
		// about +0.45 at the bottom, so the bottom ring tilts the other way from the top ring.
		Head.addOrReplaceChild("Wrapped head 8-3_r1",
				CubeListBuilder.create().texOffs(69, 102)
						.addBox(-1.1159F, -0.0749F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4699F, -5.35F, 1.3229F, -0.0163F, -2.4088F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 8-2_r1",
				CubeListBuilder.create().texOffs(68, 110)
						.addBox(-1.094F, -0.2405F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5091F, -3.5F, 1.3282F, 0.1226F, -2.4088F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 8-1_r1",
				CubeListBuilder.create().texOffs(85, 94)
						.addBox(-1.2069F, -0.5293F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.3066F, -1.0F, 1.0959F, 0.4443F, -2.4088F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 7-3_r1",
				CubeListBuilder.create().texOffs(80, 94)
						.addBox(-1.1601F, -0.0746F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.0787F, -5.35F, 0.0F, -0.03F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 7-2_r1",
				CubeListBuilder.create().texOffs(75, 94)
						.addBox(-1.1394F, -0.2418F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.1342F, -3.5F, -0.03F, 0.1141F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 7-1_r1",
				CubeListBuilder.create().texOffs(63, 124)
						.addBox(-1.2462F, -0.5206F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.8478F, -1.0F, -0.08F, 0.4809F, -1.5708F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 6-3_r1",
				CubeListBuilder.create().texOffs(63, 121)
						.addBox(-1.1086F, -0.0742F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4699F, -5.35F, -1.3229F, -0.0404F, -0.7328F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 6-2_r1",
				CubeListBuilder.create().texOffs(63, 117)
						.addBox(-1.094F, -0.2445F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5091F, -3.5F, -1.3882F, 0.0932F, -0.7328F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 6-1_r1",
				CubeListBuilder.create().texOffs(63, 114)
						.addBox(-1.2069F, -0.5227F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.3066F, -1.0F, -1.2559F, 0.4725F, -0.7328F, 0.0F));
		// Columns 5 and 1 give the centres of the wrapped rings. At the top, ±1.8709 averages to
		// 0. In the middle row, 1.8907 and -1.9507 average to -0.03, and in the bottom row, 1.583
		// and -1.743 average to -0.08. The quarter-turned columns 3 and 7 use the same 0, -0.03
		// and -0.08 as their z.
		Head.addOrReplaceChild("Wrapped head 5-3_r1",
				CubeListBuilder.create().texOffs(70, 94)
						.addBox(-1.051F, -0.0741F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -5.35F, -1.8709F, -0.0432F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 5-2_r1",
				CubeListBuilder.create().texOffs(64, 106)
						.addBox(-1.051F, -0.2457F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -3.5F, -1.9507F, 0.0829F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 5-1_r1",
				CubeListBuilder.create().texOffs(68, 99)
						.addBox(-1.1696F, -0.5261F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -1.0F, -1.743F, 0.4581F, 0.0F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 4-3_r1",
				CubeListBuilder.create().texOffs(64, 103)
						.addBox(-1.0795F, -0.0742F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4699F, -5.35F, -1.3229F, -0.0404F, 0.7328F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 4-2_r1",
				CubeListBuilder.create().texOffs(63, 110)
						.addBox(-1.094F, -0.2445F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.5091F, -3.5F, -1.3882F, 0.0932F, 0.7328F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 4-1_r1",
				CubeListBuilder.create().texOffs(58, 123)
						.addBox(-1.2069F, -0.5227F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.3066F, -1.0F, -1.2559F, 0.4725F, 0.7328F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 3-3_r1",
				CubeListBuilder.create().texOffs(58, 120)
						.addBox(-1.1094F, -0.0746F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.0787F, -5.35F, 0.0F, -0.03F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 3-2_r1",
				CubeListBuilder.create().texOffs(58, 116)
						.addBox(-1.1394F, -0.2418F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.1342F, -3.5F, -0.03F, 0.1141F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 3-1_r1",
				CubeListBuilder.create().texOffs(58, 113)
						.addBox(-1.2462F, -0.5206F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.8478F, -1.0F, -0.08F, 0.4809F, 1.5708F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 2-3_r1",
				CubeListBuilder.create().texOffs(59, 107)
						.addBox(-1.0684F, -0.0749F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4699F, -5.35F, 1.3229F, -0.0163F, 2.4088F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 2-2_r1",
				CubeListBuilder.create().texOffs(63, 99)
						.addBox(-1.094F, -0.2405F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.5091F, -3.5F, 1.3282F, 0.1226F, 2.4088F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 2-1_r1",
				CubeListBuilder.create().texOffs(59, 104)
						.addBox(-1.2069F, -0.5293F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.3066F, -1.0F, 1.0959F, 0.4443F, 2.4088F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 1-3_r1",
				CubeListBuilder.create().texOffs(58, 110)
						.addBox(-1.051F, -0.0749F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -5.35F, 1.8709F, -0.0108F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 1-2_r1",
				CubeListBuilder.create().texOffs(53, 124)
						.addBox(-1.051F, -0.2406F, 0.0F, 2.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -3.5F, 1.8907F, 0.1225F, 3.1416F, 0.0F));
		Head.addOrReplaceChild("Wrapped head 1-1_r1",
				CubeListBuilder.create().texOffs(53, 121)
						.addBox(-1.1696F, -0.5346F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -1.0F, 1.583F, 0.4195F, 3.1416F, 0.0F));
		// RightArm pivots at (-4, -9.4) from Body, which is root y -3.4. Its roll of 0.8552, with
		// the small pitch and yaw, tilts the whole arm including every sleeve plane. Its only cube
		// is a 0.05-thin 7.5 by 6.75 sheet spanning arm y 12.99 to 13.04 and z -3.315 to 3.435.
		PartDefinition RightArm = Body.addOrReplaceChild("RightArm",
				CubeListBuilder.create().texOffs(0, 16)
						.addBox(-3.75F, 12.99F, -3.315F, 7.5F, 0.05F, 6.75F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-4.0F, -9.4F, 0.0F, 0.1396F, -0.0698F, 0.8552F));
		// The inside-sleeve planes are one ring of eight 4 by 4 squares at arm y 13.05, which is
		// 0.01 below the sheet's lower face at 13.04. The ring turns by the same eight yaws as the
		// head wraps. Its x-side pivots sit 3.4184 and 2.4171 out, inside the sheet's ±3.75 edge.
		RightArm.addOrReplaceChild("Open inside sleeve 8-1_r1",
				CubeListBuilder.create().texOffs(0, 118)
						.addBox(-2.3283F, -0.4891F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.4171F, 13.05F, 2.2354F, -0.2848F, -2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open inside sleeve 7-1_r1",
				CubeListBuilder.create().texOffs(0, 113)
						.addBox(-2.3331F, -0.481F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.4184F, 13.05F, 0.06F, -0.3026F, -1.5708F, 0.0F));
		// Pieces 6 and 8 sit at z -2.1154 and 2.2354, which average to 0.06. Pieces 5 and 1
		// (-3.0165 and 3.1365) do the same, and pieces 7 and 3 have z 0.06. The ring is therefore
		// centred on the sheet's own z midpoint, (-3.315 + 3.435) / 2 = 0.06.
		RightArm.addOrReplaceChild("Open inside sleeve 6-1_r1",
				CubeListBuilder.create().texOffs(0, 108)
						.addBox(-2.1475F, -0.487F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.4171F, 13.05F, -2.1154F, -0.2896F, -0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open inside sleeve 5-1_r1",
				CubeListBuilder.create().texOffs(0, 103)
						.addBox(-2.144F, -0.4925F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.05F, -3.0165F, -0.2771F, 0.0F, 0.0F));
		RightArm.addOrReplaceChild("Open inside sleeve 4-1_r1",
				CubeListBuilder.create().texOffs(0, 98)
						.addBox(-2.315F, -0.487F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.4171F, 13.05F, -2.1154F, -0.2896F, 0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open inside sleeve 3-1_r1",
				CubeListBuilder.create().texOffs(0, 88)
						.addBox(-2.3131F, -0.481F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.4184F, 13.05F, 0.06F, -0.3026F, 1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open inside sleeve 2-1_r1",
				CubeListBuilder.create().texOffs(0, 93)
						.addBox(-2.1341F, -0.4891F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.4171F, 13.05F, 2.2354F, -0.2848F, 2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open inside sleeve 1-1_r1",
				CubeListBuilder.create().texOffs(69, 83)
						.addBox(-2.144F, -0.4952F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.05F, 3.1365F, -0.2707F, 3.1416F, 0.0F));
		// The bell-sleeve planes form the same eight columns in four rows at arm y -0.3, 1.0, 4.9
		// and 13.4. The rows are 2, 4, 9 and 3 tall and 2, 2, 4 and 4 wide. Pivots move outward
		// down each column: for column 8, from (0.9146, 0.8231) at the top to (2.8418, 2.6176) at
		// the bottom, so the ring widens toward the sheet.
		RightArm.addOrReplaceChild("Open bell sleeve 8-4_r1",
				CubeListBuilder.create().texOffs(38, 119)
						.addBox(-1.2215F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.9146F, -0.3F, 0.8231F, -0.467F, -2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 8-3_r1",
				CubeListBuilder.create().texOffs(38, 114)
						.addBox(-1.0845F, -0.0477F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4046F, 1.0F, 1.2641F, -0.0486F, -2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 8-2_r1",
				CubeListBuilder.create().texOffs(63, 63)
						.addBox(-2.5091F, -0.158F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5352F, 4.9F, 1.4017F, -0.2062F, -2.4088F, 0.0F));
		// The bottom bell row at y 13.4 sits 0.35 below the inside ring at 13.05. Its pivots lie
		// about 0.4 to 0.6 farther out, for example 2.8418 here against 2.4171 and 4.0189 against
		// 3.4184, so the bottom bell ring surrounds the inside ring.
		RightArm.addOrReplaceChild("Open bell sleeve 8-1_r1",
				CubeListBuilder.create().texOffs(60, 83)
						.addBox(-2.1678F, -0.0678F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.8418F, 13.4F, 2.6176F, -0.2126F, -2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 7-4_r1",
				CubeListBuilder.create().texOffs(38, 111)
						.addBox(-1.1945F, -0.2634F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.2934F, -0.3F, 0.0F, -0.4897F, -1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 7-3_r1",
				CubeListBuilder.create().texOffs(33, 123)
						.addBox(-1.1056F, -0.0478F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.9863F, 1.0F, 0.0F, -0.0473F, -1.5708F, 0.0F));
		// Column 7's z values, 0, 0, 0.02 and 0.06 from top to bottom, match the averages of the
		// -z and +z columns in each row. For example, (1.974 - 1.934) / 2 = 0.02 at y 4.9. The
		// bell's centre therefore shifts from z 0 to the sheet's midpoint of 0.06 as it descends.
		RightArm.addOrReplaceChild("Open bell sleeve 7-2_r1",
				CubeListBuilder.create().texOffs(90, 61)
						.addBox(-2.3968F, -0.1507F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.1711F, 4.9F, 0.02F, -0.2141F, -1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 7-1_r1",
				CubeListBuilder.create().texOffs(51, 82)
						.addBox(-2.2057F, -0.0631F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(4.0189F, 13.4F, 0.06F, -0.227F, -1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 6-4_r1",
				CubeListBuilder.create().texOffs(33, 120)
						.addBox(-1.0831F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.9146F, -0.3F, -0.8231F, -0.467F, -0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 6-3_r1",
				CubeListBuilder.create().texOffs(33, 115)
						.addBox(-1.0476F, -0.0484F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4046F, 1.0F, -1.2641F, -0.041F, -0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 6-2_r1",
				CubeListBuilder.create().texOffs(81, 61)
						.addBox(-2.1401F, -0.164F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5352F, 4.9F, -1.3617F, -0.1995F, -0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 6-1_r1",
				CubeListBuilder.create().texOffs(42, 81)
						.addBox(-2.0386F, -0.0662F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.8418F, 13.4F, -2.4976F, -0.2177F, -0.7328F, 0.0F));
		// Column 5 is unturned and lies on -z. Its box x starts (-1.1122, -1.0357, -2.2703 and
		// -2.0024) reappear in column 1 on +z. The two columns differ in yaw, z sign, texture
		// offset, and a few pitches, box y starts and z distances.
		RightArm.addOrReplaceChild("Open bell sleeve 5-4_r1",
				CubeListBuilder.create().texOffs(33, 112)
						.addBox(-1.1122F, -0.2791F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -0.3F, -1.1641F, -0.4473F, 0.0F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 5-3_r1",
				CubeListBuilder.create().texOffs(28, 121)
						.addBox(-1.0357F, -0.0486F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 1.0F, -1.7877F, -0.0375F, 0.0F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 5-2_r1",
				CubeListBuilder.create().texOffs(99, 60)
						.addBox(-2.2703F, -0.1732F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 4.9F, -1.934F, -0.1887F, 0.0F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 5-1_r1",
				CubeListBuilder.create().texOffs(33, 81)
						.addBox(-2.0024F, -0.069F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.4F, -3.557F, -0.2084F, 0.0F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 4-4_r1",
				CubeListBuilder.create().texOffs(28, 118)
						.addBox(-1.2215F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.9146F, -0.3F, -0.8231F, -0.467F, 0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 4-3_r1",
				CubeListBuilder.create().texOffs(28, 113)
						.addBox(-1.1113F, -0.0484F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4046F, 1.0F, -1.2641F, -0.041F, 0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 4-2_r1",
				CubeListBuilder.create().texOffs(90, 51)
						.addBox(-2.5627F, -0.164F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.5352F, 4.9F, -1.3617F, -0.1995F, 0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 4-1_r1",
				CubeListBuilder.create().texOffs(24, 81)
						.addBox(-2.1544F, -0.0662F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.8418F, 13.4F, -2.4976F, -0.2177F, 0.7328F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 3-4_r1",
				CubeListBuilder.create().texOffs(23, 124)
						.addBox(-1.1945F, -0.2634F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.2934F, -0.3F, 0.0F, -0.4897F, 1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 3-3_r1",
				CubeListBuilder.create().texOffs(23, 119)
						.addBox(-1.1456F, -0.0478F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.9863F, 1.0F, 0.0F, -0.0473F, 1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 3-2_r1",
				CubeListBuilder.create().texOffs(81, 51)
						.addBox(-2.4768F, -0.1507F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.1711F, 4.9F, 0.02F, -0.2141F, 1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 3-1_r1",
				CubeListBuilder.create().texOffs(117, 89)
						.addBox(-2.1857F, -0.0631F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-4.0189F, 13.4F, 0.06F, -0.227F, 1.5708F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 2-4_r1",
				CubeListBuilder.create().texOffs(23, 116)
						.addBox(-1.0831F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.9146F, -0.3F, 0.8231F, -0.467F, 2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 2-3_r1",
				CubeListBuilder.create().texOffs(23, 111)
						.addBox(-1.0744F, -0.0477F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4046F, 1.0F, 1.2641F, -0.0486F, 2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 2-2_r1",
				CubeListBuilder.create().texOffs(113, 50)
						.addBox(-2.1936F, -0.158F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.5352F, 4.9F, 1.4017F, -0.2062F, 2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 2-1_r1",
				CubeListBuilder.create().texOffs(108, 89)
						.addBox(-2.0253F, -0.0678F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.8418F, 13.4F, 2.6176F, -0.2126F, 2.4088F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 1-4_r1",
				CubeListBuilder.create().texOffs(28, 110)
						.addBox(-1.1122F, -0.2791F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -0.3F, 1.1641F, -0.4473F, 3.1416F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 1-3_r1",
				CubeListBuilder.create().texOffs(33, 107)
						.addBox(-1.0357F, -0.0478F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 1.0F, 1.7877F, -0.0477F, 3.1416F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 1-2_r1",
				CubeListBuilder.create().texOffs(104, 50)
						.addBox(-2.2703F, -0.1655F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 4.9F, 1.974F, -0.1977F, 3.1416F, 0.0F));
		RightArm.addOrReplaceChild("Open bell sleeve 1-1_r1",
				CubeListBuilder.create().texOffs(99, 88)
						.addBox(-2.0024F, -0.0711F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.4F, 3.677F, -0.2015F, 3.1416F, 0.0F));
		// LeftArm mirrors RightArm's pose across x: pivot x 4, yaw 0.0698 and roll -0.8552, with
		// the same cube. RightArm's footprint from (0, 16) is 2 × (6.75 + 7.5) = 28.5 wide and
		// ends at u 28.5, before LeftArm's footprint begins at 30.
		PartDefinition LeftArm = Body.addOrReplaceChild("LeftArm",
				CubeListBuilder.create().texOffs(30, 16)
						.addBox(-3.75F, 12.99F, -3.315F, 7.5F, 0.05F, 6.75F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(4.0F, -9.4F, 0.0F, 0.1396F, 0.0698F, -0.8552F));
		// Each LeftArm sleeve piece repeats the box and pose of the matching RightArm piece
		// exactly, and only the texture offset changes. The parent's mirrored pose alone moves the
		// ring to the other side. Because the pieces are separate copies, an edit to one arm's
		// sleeve numbers has to be copied by hand to keep the two arms alike.
		LeftArm.addOrReplaceChild("Open_inside_sleeve_8-1_r2",
				CubeListBuilder.create().texOffs(9, 92)
						.addBox(-2.3283F, -0.4891F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.4171F, 13.05F, 2.2354F, -0.2848F, -2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_7-1_r2",
				CubeListBuilder.create().texOffs(9, 98)
						.addBox(-2.3331F, -0.481F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(3.4184F, 13.05F, 0.06F, -0.3026F, -1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_6-1_r2",
				CubeListBuilder.create().texOffs(119, 93)
						.addBox(-2.1475F, -0.487F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.4171F, 13.05F, -2.1154F, -0.2896F, -0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_5-1_r2",
				CubeListBuilder.create().texOffs(110, 93)
						.addBox(-2.144F, -0.4925F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.05F, -3.0165F, -0.2771F, 0.0F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_4-1_r2",
				CubeListBuilder.create().texOffs(101, 93)
						.addBox(-2.315F, -0.487F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.4171F, 13.05F, -2.1154F, -0.2896F, 0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_3-1_r2",
				CubeListBuilder.create().texOffs(92, 92)
						.addBox(-2.3131F, -0.481F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-3.4184F, 13.05F, 0.06F, -0.3026F, 1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_2-1_r2",
				CubeListBuilder.create().texOffs(83, 89)
						.addBox(-2.1341F, -0.4891F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.4171F, 13.05F, 2.2354F, -0.2848F, 2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_inside_sleeve_1-1_r2",
				CubeListBuilder.create().texOffs(74, 89)
						.addBox(-2.144F, -0.4952F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.05F, 3.1365F, -0.2707F, 3.1416F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_8-4_r2",
				CubeListBuilder.create().texOffs(53, 118)
						.addBox(-1.2215F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.9146F, -0.3F, 0.8231F, -0.467F, -2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_8-3_r2",
				CubeListBuilder.create().texOffs(53, 113)
						.addBox(-1.0845F, -0.0477F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4046F, 1.0F, 1.2641F, -0.0486F, -2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_8-2_r2",
				CubeListBuilder.create().texOffs(72, 73)
						.addBox(-2.5091F, -0.158F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5352F, 4.9F, 1.4017F, -0.2062F, -2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_8-1_r2",
				CubeListBuilder.create().texOffs(65, 88)
						.addBox(-2.1678F, -0.0678F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.8418F, 13.4F, 2.6176F, -0.2126F, -2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_7-4_r2",
				CubeListBuilder.create().texOffs(58, 101)
						.addBox(-1.1945F, -0.2634F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.2934F, -0.3F, 0.0F, -0.4897F, -1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_7-3_r2",
				CubeListBuilder.create().texOffs(54, 105)
						.addBox(-1.1056F, -0.0478F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.9863F, 1.0F, 0.0F, -0.0473F, -1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_7-2_r2",
				CubeListBuilder.create().texOffs(63, 73)
						.addBox(-2.3968F, -0.1507F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.1711F, 4.9F, 0.02F, -0.2141F, -1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_7-1_r2",
				CubeListBuilder.create().texOffs(56, 87)
						.addBox(-2.2057F, -0.0631F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(4.0189F, 13.4F, 0.06F, -0.227F, -1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_6-4_r2",
				CubeListBuilder.create().texOffs(53, 110)
						.addBox(-1.0831F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.9146F, -0.3F, -0.8231F, -0.467F, -0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_6-3_r2",
				CubeListBuilder.create().texOffs(48, 123)
						.addBox(-1.0476F, -0.0484F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.4046F, 1.0F, -1.2641F, -0.041F, -0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_6-2_r2",
				CubeListBuilder.create().texOffs(90, 71)
						.addBox(-2.1401F, -0.164F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.5352F, 4.9F, -1.3617F, -0.1995F, -0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_6-1_r2",
				CubeListBuilder.create().texOffs(47, 86)
						.addBox(-2.0386F, -0.0662F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(2.8418F, 13.4F, -2.4976F, -0.2177F, -0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_5-4_r2",
				CubeListBuilder.create().texOffs(48, 120)
						.addBox(-1.1122F, -0.2791F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -0.3F, -1.1641F, -0.4473F, 0.0F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_5-3_r2",
				CubeListBuilder.create().texOffs(48, 115)
						.addBox(-1.0357F, -0.0486F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 1.0F, -1.7877F, -0.0375F, 0.0F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_5-2_r2",
				CubeListBuilder.create().texOffs(81, 71)
						.addBox(-2.2703F, -0.1732F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 4.9F, -1.934F, -0.1887F, 0.0F, 0.0F));
		// As on RightArm, the bottom bell row lands at arm y 13.4, which is 13.4 - 13.04 = 0.36
		// below this arm's sheet.
		LeftArm.addOrReplaceChild("Open_bell_sleeve_5-1_r2",
				CubeListBuilder.create().texOffs(38, 85)
						.addBox(-2.0024F, -0.069F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.4F, -3.557F, -0.2084F, 0.0F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_4-4_r2",
				CubeListBuilder.create().texOffs(49, 107)
						.addBox(-1.2215F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.9146F, -0.3F, -0.8231F, -0.467F, 0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_4-3_r2",
				CubeListBuilder.create().texOffs(48, 110)
						.addBox(-1.1113F, -0.0484F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4046F, 1.0F, -1.2641F, -0.041F, 0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_4-2_r2",
				CubeListBuilder.create().texOffs(99, 70)
						.addBox(-2.5627F, -0.164F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.5352F, 4.9F, -1.3617F, -0.1995F, 0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_4-1_r2",
				CubeListBuilder.create().texOffs(29, 85)
						.addBox(-2.1544F, -0.0662F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.8418F, 13.4F, -2.4976F, -0.2177F, 0.7328F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_3-4_r2",
				CubeListBuilder.create().texOffs(43, 124)
						.addBox(-1.1945F, -0.2634F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.2934F, -0.3F, 0.0F, -0.4897F, 1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_3-3_r2",
				CubeListBuilder.create().texOffs(43, 119)
						.addBox(-1.1456F, -0.0478F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.9863F, 1.0F, 0.0F, -0.0473F, 1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_3-2_r2",
				CubeListBuilder.create().texOffs(117, 60)
						.addBox(-2.4768F, -0.1507F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.1711F, 4.9F, 0.02F, -0.2141F, 1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_3-1_r2",
				CubeListBuilder.create().texOffs(20, 85)
						.addBox(-2.1857F, -0.0631F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-4.0189F, 13.4F, 0.06F, -0.227F, 1.5708F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_2-4_r2",
				CubeListBuilder.create().texOffs(44, 107)
						.addBox(-1.0831F, -0.272F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.9146F, -0.3F, 0.8231F, -0.467F, 2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_2-3_r2",
				CubeListBuilder.create().texOffs(43, 114)
						.addBox(-1.0744F, -0.0477F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.4046F, 1.0F, 1.2641F, -0.0486F, 2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_2-2_r2",
				CubeListBuilder.create().texOffs(108, 60)
						.addBox(-2.1936F, -0.158F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.5352F, 4.9F, 1.4017F, -0.2062F, 2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_2-1_r2",
				CubeListBuilder.create().texOffs(11, 85)
						.addBox(-2.0253F, -0.0678F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-2.8418F, 13.4F, 2.6176F, -0.2126F, 2.4088F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_1-4_r2",
				CubeListBuilder.create().texOffs(43, 111)
						.addBox(-1.1122F, -0.2791F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -0.3F, 1.1641F, -0.4473F, 3.1416F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_1-3_r2",
				CubeListBuilder.create().texOffs(38, 122)
						.addBox(-1.0357F, -0.0478F, 0.0F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 1.0F, 1.7877F, -0.0477F, 3.1416F, 0.0F));
		LeftArm.addOrReplaceChild("Open_bell_sleeve_1-2_r2",
				CubeListBuilder.create().texOffs(72, 63)
						.addBox(-2.2703F, -0.1655F, 0.0F, 4.0F, 9.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 4.9F, 1.974F, -0.1977F, 3.1416F, 0.0F));
		// This is the last sleeve plane, so each arm holds 40 in all: 8 inside-sleeve planes and
		// 32 bell planes in four rows of eight.
		LeftArm.addOrReplaceChild("Open_bell_sleeve_1-1_r2",
				CubeListBuilder.create().texOffs(0, 123)
						.addBox(-2.0024F, -0.0711F, 0.0F, 4.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 13.4F, 3.677F, -0.2015F, 3.1416F, 0.0F));
		// The legs hang directly from the root, so Body's transform never reaches them. Each is a
		// plain 2.6 × 3.2 × 3.25 box starting 12.08 below a pivot at y 8.7, which spans root y
		// 20.78 to 23.98, and the pivots sit 2.1 either side of centre. This leg's footprint from
		// (13, 72) is 2 × (3.25 + 2.6) = 11.7 by 3.25 + 3.2 = 6.45.
		partdefinition.addOrReplaceChild("RightLeg",
				CubeListBuilder.create().texOffs(13, 72)
						.addBox(-1.3F, 12.08F, -1.92F, 2.6F, 3.2F, 3.25F, new CubeDeformation(0.0F)),
				PartPose.offset(-2.1F, 8.7F, 0.0F));
		// The box runs x -1.3 to 1.3, centred on the pivot, so placing it at +2.1 instead of -2.1
		// gives an exact mirror. Its footprint from (0, 74) ends at u 11.7, short of RightLeg's
		// start at u 13.
		partdefinition.addOrReplaceChild("LeftLeg",
				CubeListBuilder.create().texOffs(0, 74)
						.addBox(-1.3F, 12.08F, -1.92F, 2.6F, 3.2F, 3.25F, new CubeDeformation(0.0F)),
				PartPose.offset(2.1F, 8.7F, 0.0F));
		// Texture offsets and footprints are divided by this 128 by 128 size to get UVs, so the
		// texture must be laid out on that grid. A texture of another pixel size is sampled
		// proportionally; for example, u 64 still lands at its middle.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}

	/**
	 * Draws Body first; Body's render call also walks its whole child tree, including Head, both
	 * arms and every _r plane. The two legs follow with the same stack, light, overlay and colour.
	 * The root itself is never rendered, so a new root-level part stays invisible until it is
	 * added here.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
		LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Leaves every part at the pose baked from createBodyLayer. Nothing here reads the entity,
	 * limb swing, age, head yaw or head pitch, so each entity using this model looks the same in
	 * every frame. Any posing would mean writing the stored parts' rotation fields here, because
	 * renderToBuffer draws them as they stand.
	 */
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
