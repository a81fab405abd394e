/*
 * Builds and draws an entity model that never moves and is made of many small boxes.
 * createBodyLayer describes one part named "bone", whose own boxes lie along z from about -16 to
 * 22.4, and the palha_r children pivoted near its +z end. It returns them as a layer with a 128 by
 * 128 texture. The root baked from that layer goes to the constructor, which keeps only "bone",
 * and renderToBuffer draws that part and its children on each call. setupAnim leaves every part
 * alone, so the pose set in createBodyLayer is the one drawn. The only state shared between
 * methods is the bone field, written once in the constructor and read on each render.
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
 * The type parameter only satisfies EntityModel: no method here reads the entity, so the same
 * geometry renders for any Entity subtype this model is paired with. Everything drawn comes from
 * the single bone part, so new geometry has to be placed under it in createBodyLayer or it will
 * never reach renderToBuffer.
 */
public class ModelBroom<T extends Entity> extends EntityModel<T> {
	/**
	 * Identifies the layer as namespace "ixnetix", path "model_broom", layer "main". The root
	 * baked for this location must come from createBodyLayer, because the constructor looks up a
	 * child by the exact name used there.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "model_broom"), "main");
	/**
	 * Assigned once in the constructor to the baked part named "bone". Being final, the reference
	 * cannot be swapped, but the part's pose fields and its children stay mutable by any code that
	 * reaches this public field, and renderToBuffer draws whatever state they hold at that moment.
	 */
	public final ModelPart bone;

	/**
	 * Expects the root baked from createBodyLayer's definition. The root itself is dropped after
	 * the lookup, which loses nothing because it holds no cubes and its only child is bone.
	 */
	public ModelBroom(ModelPart root) {
		// ModelPart.getChild throws NoSuchElementException when the name is absent. A root baked
		// from another layer, or a rename of the "bone" child in createBodyLayer without the same
		// change here, therefore fails at construction instead of at render time.
		this.bone = root.getChild("bone");
	}

	/**
	 * Creates a new mesh on every call and keeps no static state, so repeated calls return equal
	 * but separate definitions. addOrReplaceChild replaces any earlier part of the same name, so
	 * giving a new palha child a name already used below would silently drop the older one. Sizes
	 * and offsets are in model units, which ModelPart divides by 16 when it translates, so a box
	 * 16 units long spans one block.
	 */
	public static LayerDefinition createBodyLayer() {
		// The mesh owns the whole part tree, and the LayerDefinition built at the end wraps this
		// same object, so anything attached to partdefinition or bone before that return ends up
		// in the layer.
		MeshDefinition meshdefinition = new MeshDefinition();
		// The root part gets no cubes and no pose of its own. It exists only as the parent of
		// bone, which is why the constructor can discard it after looking bone up.
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Each texOffs call sets the UV corner for the boxes that follow it until the next texOffs
		// call. mirror() flips the UV of the following boxes until mirror(false), so only the
		// boxes between such a pair are mirrored. In the standard box layout, the first box at
		// texOffs(89, 89) with size 0.7 x 0.6 x 5.9 covers u from 89 to 89 + 2 x (0.7 + 5.9) =
		// 102.2 and v from 89 to 89 + 5.9 + 0.6 = 95.5. PartPose.offset(8, 24, -8) moves the
		// pivot, so that box's z span of 12.9 to 18.8 becomes 4.9 to 10.8 in root space.
		PartDefinition bone = partdefinition.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(89, 89)
				.addBox(-9.2F, -2.8F, 12.9F, 0.7F, 0.6F, 5.9F, new CubeDeformation(0.0F)).texOffs(114, 116)
				.addBox(-9.25F, -2.1F, -14.3F, 0.7F, 0.2F, 0.5F, new CubeDeformation(0.0F)).texOffs(113, 113)
				.addBox(-9.25F, -2.4F, -14.3F, 0.7F, 0.3F, 2.1F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.55F, -1.5F, 1.0F, 0.5F, 0.1F, 4.2F, new CubeDeformation(0.0F)).texOffs(109, 110)
				.addBox(-8.9F, -1.7F, 10.9F, 0.4F, 0.1F, 0.1F, new CubeDeformation(0.0F)).texOffs(106, 107)
				.addBox(-8.85F, -2.3F, 9.5F, 0.5F, 0.1F, 1.4F, new CubeDeformation(0.0F)).texOffs(103, 104)
				.addBox(-8.85F, -1.5F, 9.4F, 0.5F, 0.1F, 1.4F, new CubeDeformation(0.0F)).texOffs(48, 48)
				.addBox(-9.1F, -2.9F, 12.9F, 0.5F, 0.1F, 5.9F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-9.1F, -2.2F, 12.9F, 0.5F, 0.1F, 3.8F, new CubeDeformation(0.0F)).texOffs(92, 113)
				.addBox(-8.95F, -2.6F, 11.0F, 0.5F, 0.1F, 1.9F, new CubeDeformation(0.0F)).texOffs(86, 113)
				.addBox(-8.95F, -1.8F, 10.9F, 0.5F, 0.1F, 1.9F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.75F, -1.4F, 5.2F, 0.5F, 0.1F, 4.2F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.75F, -2.2F, 5.2F, 0.5F, 0.1F, 4.2F, new CubeDeformation(0.0F)).texOffs(113, 113)
				.addBox(-9.05F, -2.5F, 10.9F, 0.7F, 0.7F, 2.0F, new CubeDeformation(0.0F)).texOffs(76, 80)
				.addBox(-8.95F, -2.2F, 9.4F, 0.7F, 0.7F, 1.5F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.85F, -2.1F, 5.2F, 0.7F, 0.7F, 4.2F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.55F, -2.3F, 1.0F, 0.5F, 0.1F, 4.2F, new CubeDeformation(0.0F)).texOffs(112, 112)
				.addBox(-9.35F, -2.7F, 12.9F, 0.15F, 0.5F, 3.4F, new CubeDeformation(0.0F)).texOffs(113, 113)
				.addBox(-8.5F, -2.7F, 12.9F, 0.1F, 0.5F, 1.8F, new CubeDeformation(0.0F)).texOffs(68, 113)
				.addBox(-8.35F, -2.4F, 11.1F, 0.1F, 0.5F, 1.8F, new CubeDeformation(0.0F)).texOffs(63, 64)
				.addBox(-9.15F, -2.4F, 11.1F, 0.1F, 0.5F, 1.8F, new CubeDeformation(0.0F)).texOffs(113, 113)
				.addBox(-9.05F, -2.1F, 9.4F, 0.1F, 0.5F, 1.5F, new CubeDeformation(0.0F)).texOffs(57, 56).mirror()
				.addBox(-8.25F, -2.05F, 9.4F, 0.1F, 0.5F, 1.5F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(109, 109)
				.addBox(-8.95F, -2.0F, 5.25F, 0.1F, 0.5F, 4.1F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.15F, -2.0F, 5.25F, 0.1F, 0.5F, 4.1F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.75F, -2.1F, 1.1F, 0.1F, 0.5F, 4.0F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-7.95F, -2.1F, 1.1F, 0.1F, 0.5F, 4.0F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.65F, -2.2F, 1.0F, 0.7F, 0.7F, 4.2F, new CubeDeformation(0.0F)).texOffs(79, 80)
				.addBox(-8.95F, -2.5F, -1.6F, 0.55F, 0.1F, 0.3F, new CubeDeformation(0.0F)).texOffs(109, 109)
				.addBox(-8.7F, -2.25F, 5.2F, 0.4F, 0.05F, 4.3F, new CubeDeformation(0.0F)).texOffs(108, 109)
				.addBox(-8.5F, -2.35F, 1.0F, 0.4F, 0.05F, 4.1F, new CubeDeformation(0.0F)).texOffs(74, 75)
				.addBox(-8.75F, -2.4F, 0.0F, 0.5F, 0.05F, 0.9F, new CubeDeformation(0.0F)).texOffs(71, 72)
				.addBox(-8.75F, -2.45F, -1.3F, 0.5F, 0.05F, 1.2F, new CubeDeformation(0.0F)).texOffs(53, 113)
				.mirror()
				.addBox(-8.85F, -1.95F, -1.0F, 0.7F, 0.2F, 2.0F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(67, 68)
				.addBox(-8.85F, -2.35F, 0.0F, 0.7F, 0.4F, 1.0F, new CubeDeformation(0.0F)).texOffs(15, 112).mirror()
				.addBox(-8.85F, -2.4F, -3.25F, 0.7F, 0.45F, 3.25F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(63, 64)
				.addBox(-8.95F, -2.4F, -3.3F, 0.7F, 0.3F, 0.1F, new CubeDeformation(0.0F)).texOffs(46, 44).mirror()
				.addBox(-9.1F, -2.7F, -3.7F, 0.7F, 0.3F, 2.1F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(113, 113)
				.addBox(-9.35F, -3.0F, -4.4F, 0.8F, 0.3F, 2.3F, new CubeDeformation(0.0F)).texOffs(58, 59)
				.addBox(-9.5F, -2.9F, -15.5F, 0.8F, 0.2F, 0.9F, new CubeDeformation(0.0F)).texOffs(31, 113)
				.addBox(-8.85F, -3.2F, -4.9F, 0.15F, 0.2F, 2.3F, new CubeDeformation(0.0F)).texOffs(54, 55)
				.addBox(-9.4F, -3.2F, -2.6F, 0.7F, 0.2F, 0.3F, new CubeDeformation(0.0F)).texOffs(51, 52)
				.addBox(-9.55F, -3.2F, -14.3F, 0.7F, 0.2F, 0.9F, new CubeDeformation(0.0F)).texOffs(48, 49)
				.addBox(-9.45F, -3.0F, -15.4F, 0.7F, 0.1F, 0.8F, new CubeDeformation(0.0F)).texOffs(45, 46)
				.addBox(-8.95F, -1.1F, -15.75F, 0.2F, 0.05F, 0.5F, new CubeDeformation(0.0F)).texOffs(42, 43)
				.addBox(-8.95F, -1.2F, -15.2F, 0.2F, 0.05F, 0.3F, new CubeDeformation(0.0F)).texOffs(39, 40)
				.addBox(-9.0F, -1.25F, -15.2F, 0.3F, 0.05F, 0.6F, new CubeDeformation(0.0F)).texOffs(36, 37)
				.addBox(-9.0F, -1.25F, -15.8F, 0.3F, 0.15F, 0.6F, new CubeDeformation(0.0F)).texOffs(33, 34)
				.addBox(-9.05F, -1.3F, -15.85F, 0.4F, 0.05F, 1.3F, new CubeDeformation(0.0F)).texOffs(30, 113)
				.mirror()
				.addBox(-9.15F, -1.4F, -15.95F, 0.6F, 0.1F, 1.5F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(29, 30)
				.addBox(-9.35F, -3.1F, -15.3F, 0.5F, 0.1F, 1.0F, new CubeDeformation(0.0F)).texOffs(26, 27)
				.addBox(-9.1F, -2.4F, -11.2F, 0.5F, 0.05F, 1.1F, new CubeDeformation(0.0F)).texOffs(23, 24)
				.addBox(-9.15F, -2.4F, -12.2F, 0.5F, 0.05F, 1.0F, new CubeDeformation(0.0F)).texOffs(21, 113)
				.addBox(-9.25F, -2.7F, -11.2F, 0.05F, 0.05F, 1.65F, new CubeDeformation(0.0F)).texOffs(89, 89)
				.addBox(-8.7F, -2.75F, -15.5F, 0.1F, 0.05F, 5.45F, new CubeDeformation(0.0F)).texOffs(18, 19)
				.addBox(-9.2F, -2.7F, -10.0F, 0.45F, 0.05F, 0.45F, new CubeDeformation(0.0F)).texOffs(16, 113)
				.addBox(-9.45F, -3.0F, -4.4F, 0.1F, 0.3F, 2.2F, new CubeDeformation(0.0F)).texOffs(89, 89)
				.addBox(-9.45F, -2.75F, -9.5F, 0.5F, 0.05F, 5.1F, new CubeDeformation(0.0F)).texOffs(13, 14)
				.addBox(-9.15F, -2.65F, -9.95F, 0.3F, 0.05F, 0.3F, new CubeDeformation(0.0F)).texOffs(48, 48)
				.addBox(-9.4F, -2.65F, -15.25F, 0.25F, 0.05F, 5.6F, new CubeDeformation(0.0F)).texOffs(12, 113)
				.addBox(-9.2F, -2.65F, -4.6F, 0.15F, 0.05F, 2.35F, new CubeDeformation(0.0F)).texOffs(113, 113)
				.addBox(-9.3F, -2.7F, -3.7F, 0.25F, 0.05F, 1.55F, new CubeDeformation(0.0F)).texOffs(7, 8)
				.addBox(-9.4F, -2.7F, -4.5F, 0.4F, 0.05F, 0.2F, new CubeDeformation(0.0F)).texOffs(4, 5)
				.addBox(-9.35F, -2.7F, -4.3F, 0.7F, 0.05F, 0.6F, new CubeDeformation(0.0F)).texOffs(112, 111)
				.addBox(-8.8F, -1.75F, -0.65F, 0.6F, 0.05F, 1.65F, new CubeDeformation(0.0F)).texOffs(112, 112)
				.addBox(-8.8F, -1.95F, -3.15F, 0.6F, 0.05F, 2.15F, new CubeDeformation(0.0F)).texOffs(89, 89)
				.addBox(-9.4F, -2.65F, -9.65F, 0.35F, 0.05F, 5.05F, new CubeDeformation(0.0F)).texOffs(4, 6)
				.addBox(-9.4F, -3.55F, -13.15F, 0.4F, 0.05F, 10.35F, new CubeDeformation(0.0F)).texOffs(89, 89)
				.addBox(-9.45F, -2.7F, -9.55F, 0.45F, 0.05F, 5.05F, new CubeDeformation(0.0F)).texOffs(48, 48)
				.addBox(-9.45F, -2.7F, -15.4F, 0.2F, 0.05F, 5.85F, new CubeDeformation(0.0F)).texOffs(112, 112)
				.addBox(-9.15F, -2.1F, -13.8F, 0.5F, 0.05F, 1.55F, new CubeDeformation(0.0F)).texOffs(107, 114)
				.mirror()
				.addBox(-9.15F, -1.9F, -14.3F, 0.5F, 0.05F, 0.45F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(99, 102)
				.addBox(-9.1F, -2.65F, -10.0F, 0.5F, 0.2F, 0.05F, new CubeDeformation(0.0F)).texOffs(93, 95)
				.addBox(-9.15F, -2.35F, -12.2F, 0.5F, 0.25F, 0.05F, new CubeDeformation(0.0F)).texOffs(89, 91)
				.addBox(-9.15F, -2.05F, -13.8F, 0.5F, 0.15F, 0.05F, new CubeDeformation(0.0F)).texOffs(87, 86).mirror()
				.addBox(-9.15F, -1.85F, -14.3F, 0.5F, 0.1F, 0.05F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(81, 80)
				.mirror()
				.addBox(-9.15F, -1.7F, -14.4F, 0.5F, 0.25F, 0.05F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(74, 76)
				.addBox(-9.15F, -2.4F, -15.95F, 0.5F, 0.7F, 0.05F, new CubeDeformation(0.0F)).texOffs(68, 71)
				.addBox(-9.15F, -2.65F, -15.75F, 0.5F, 0.15F, 0.05F, new CubeDeformation(0.0F)).texOffs(64, 65)
				.addBox(-9.15F, -2.45F, -15.9F, 0.5F, 0.05F, 0.1F, new CubeDeformation(0.0F)).texOffs(114, 61)
				.addBox(-8.65F, -2.45F, -15.8F, 0.05F, 0.05F, 0.1F, new CubeDeformation(0.0F)).texOffs(114, 114)
				.addBox(-9.2F, -2.45F, -15.8F, 0.05F, 0.05F, 0.1F, new CubeDeformation(0.0F)).texOffs(49, 114)
				.mirror()
				.addBox(-9.2F, -2.75F, -15.6F, 0.05F, 0.05F, 0.1F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(45, 44).mirror()
				.addBox(-8.7F, -2.75F, -15.6F, 0.1F, 0.05F, 0.1F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(32, 114)
				.addBox(-9.15F, -2.75F, -15.65F, 0.5F, 0.05F, 0.05F, new CubeDeformation(0.0F)).texOffs(26, 30)
				.addBox(-9.15F, -2.5F, -15.8F, 0.5F, 0.1F, 0.1F, new CubeDeformation(0.0F)).texOffs(114, 114)
				.addBox(-9.15F, -2.8F, -15.6F, 0.45F, 0.1F, 0.1F, new CubeDeformation(0.0F)).texOffs(16, 18)
				.addBox(-9.45F, -3.3F, -14.2F, 0.5F, 0.1F, 0.8F, new CubeDeformation(0.0F)).texOffs(2, 4)
				.addBox(-9.45F, -3.5F, -13.3F, 0.5F, 0.1F, 10.6F, new CubeDeformation(0.0F)).texOffs(0, 2)
				.addBox(-9.55F, -3.4F, -13.4F, 0.7F, 0.4F, 10.8F, new CubeDeformation(0.0F)).texOffs(28, 29)
				.addBox(-9.5F, -3.0F, -9.5F, 0.8F, 0.25F, 6.8F, new CubeDeformation(0.0F)).texOffs(89, 89)
				.addBox(-9.5F, -3.0F, -14.6F, 0.8F, 0.3F, 5.1F, new CubeDeformation(0.0F)).texOffs(6, 114).mirror()
				.addBox(-9.2F, -2.7F, -11.2F, 0.7F, 0.3F, 1.2F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(89, 89)
				.addBox(-9.25F, -2.7F, -15.7F, 0.7F, 0.3F, 4.5F, new CubeDeformation(0.0F)).texOffs(81, 112).mirror()
				.addBox(-9.25F, -2.4F, -15.9F, 0.7F, 0.7F, 1.6F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(55, 67)
				.addBox(-9.2F, -1.7F, -16.0F, 0.7F, 0.3F, 1.6F, new CubeDeformation(0.0F)).texOffs(46, 46)
				.addBox(-8.7F, -1.85F, 15.2F, 0.2F, 0.1F, 7.2F, new CubeDeformation(0.0F)).texOffs(46, 46)
				.addBox(-8.6F, -1.6F, 15.8F, 0.15F, 0.15F, 6.6F, new CubeDeformation(0.0F)).texOffs(51, 51)
				.addBox(-8.95F, -1.65F, 15.9F, 0.05F, 0.1F, 6.5F, new CubeDeformation(0.0F)).texOffs(46, 46)
				.addBox(-9.2F, -1.7F, 15.6F, 0.2F, 0.2F, 6.8F, new CubeDeformation(0.0F)).texOffs(45, 46)
				.addBox(-9.55F, -1.9F, 15.8F, 0.2F, 0.1F, 6.6F, new CubeDeformation(0.0F)).texOffs(45, 45)
				.addBox(-9.05F, -1.85F, 15.7F, 0.15F, 0.15F, 6.7F, new CubeDeformation(0.0F)).texOffs(45, 45)
				.addBox(-9.25F, -2.0F, 15.5F, 0.2F, 0.1F, 6.9F, new CubeDeformation(0.0F)).texOffs(44, 44)
				.addBox(-8.75F, -2.1F, 15.2F, 0.05F, 0.1F, 7.2F, new CubeDeformation(0.0F)).texOffs(44, 44)
				.addBox(-9.55F, -2.2F, 15.2F, 0.1F, 0.05F, 7.2F, new CubeDeformation(0.0F)).texOffs(44, 44)
				.addBox(-8.75F, -1.95F, 15.2F, 0.1F, 0.05F, 7.2F, new CubeDeformation(0.0F)).texOffs(43, 44)
				.addBox(-8.65F, -2.0F, 15.2F, 0.05F, 0.1F, 7.2F, new CubeDeformation(0.0F)).texOffs(43, 43)
				.addBox(-8.9F, -2.0F, 15.5F, 0.2F, 0.2F, 6.9F, new CubeDeformation(0.0F)).texOffs(50, 50)
				.addBox(-8.25F, -1.95F, 15.9F, 0.15F, 0.15F, 6.5F, new CubeDeformation(0.0F)).texOffs(50, 50)
				.addBox(-8.4F, -2.3F, 16.1F, 0.2F, 0.2F, 6.3F, new CubeDeformation(0.0F)).texOffs(50, 50)
				.addBox(-7.85F, -2.05F, 16.5F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)).texOffs(50, 50)
				.addBox(-8.05F, -2.0F, 16.6F, 0.15F, 0.2F, 5.8F, new CubeDeformation(0.0F)).texOffs(50, 50)
				.addBox(-8.4F, -1.7F, 16.0F, 0.15F, 0.2F, 6.4F, new CubeDeformation(0.0F)).texOffs(49, 49)
				.addBox(-8.8F, -2.25F, 16.9F, 0.05F, 0.1F, 5.5F, new CubeDeformation(0.0F)).texOffs(43, 43)
				.addBox(-9.6F, -2.45F, 15.5F, 0.15F, 0.2F, 6.9F, new CubeDeformation(0.0F)).texOffs(43, 43)
				.addBox(-9.55F, -2.3F, 15.3F, 0.2F, 0.1F, 7.1F, new CubeDeformation(0.0F)).texOffs(43, 43)
				.addBox(-9.75F, -2.1F, 15.6F, 0.2F, 0.1F, 6.8F, new CubeDeformation(0.0F)).texOffs(42, 42)
				.addBox(-9.35F, -2.15F, 15.5F, 0.15F, 0.15F, 6.9F, new CubeDeformation(0.0F)).texOffs(49, 49)
				.addBox(-9.35F, -2.65F, 16.3F, 0.15F, 0.15F, 6.1F, new CubeDeformation(0.0F)).texOffs(42, 42)
				.addBox(-9.8F, -2.45F, 15.0F, 0.15F, 0.15F, 7.4F, new CubeDeformation(0.0F)).texOffs(42, 42)
				.addBox(-10.0F, -2.2F, 15.3F, 0.2F, 0.1F, 7.1F, new CubeDeformation(0.0F)).texOffs(41, 41)
				.addBox(-9.55F, -2.8F, 15.3F, 0.2F, 0.1F, 7.1F, new CubeDeformation(0.0F)).texOffs(41, 41)
				.addBox(-10.0F, -2.9F, 15.6F, 0.2F, 0.1F, 6.8F, new CubeDeformation(0.0F)).texOffs(41, 41)
				.addBox(-9.75F, -2.6F, 15.6F, 0.2F, 0.1F, 6.8F, new CubeDeformation(0.0F)).texOffs(40, 41)
				.addBox(-9.6F, -2.95F, 15.5F, 0.15F, 0.2F, 6.9F, new CubeDeformation(0.0F)).texOffs(39, 39)
				.addBox(-9.4F, -3.15F, 15.2F, 0.15F, 0.2F, 7.2F, new CubeDeformation(0.0F)).texOffs(39, 39)
				.addBox(-9.75F, -3.35F, 15.3F, 0.15F, 0.15F, 7.1F, new CubeDeformation(0.0F)).texOffs(39, 39)
				.addBox(-9.3F, -3.35F, 15.3F, 0.15F, 0.15F, 7.1F, new CubeDeformation(0.0F)).texOffs(39, 39)
				.addBox(-9.6F, -3.15F, 15.5F, 0.15F, 0.15F, 6.9F, new CubeDeformation(0.0F)).texOffs(39, 39)
				.addBox(-9.9F, -3.5F, 15.7F, 0.2F, 0.2F, 6.7F, new CubeDeformation(0.0F)).texOffs(38, 38)
				.addBox(-9.3F, -3.65F, 15.2F, 0.15F, 0.15F, 7.2F, new CubeDeformation(0.0F)).texOffs(38, 38)
				.addBox(-9.25F, -3.5F, 15.0F, 0.2F, 0.1F, 7.4F, new CubeDeformation(0.0F)).texOffs(37, 37)
				.addBox(-9.05F, -3.7F, 15.4F, 0.2F, 0.1F, 7.0F, new CubeDeformation(0.0F)).texOffs(37, 37)
				.addBox(-9.1F, -3.85F, 15.3F, 0.15F, 0.2F, 7.1F, new CubeDeformation(0.0F)).texOffs(49, 49)
				.addBox(-9.1F, -2.25F, 16.2F, 0.15F, 0.15F, 6.2F, new CubeDeformation(0.0F)).texOffs(28, 28)
				.addBox(-8.9F, -2.45F, 14.8F, 0.15F, 0.15F, 7.6F, new CubeDeformation(0.0F)).texOffs(37, 37)
				.addBox(-9.3F, -2.4F, 15.8F, 0.2F, 0.1F, 6.6F, new CubeDeformation(0.0F)).texOffs(28, 28)
				.addBox(-9.15F, -2.75F, 14.8F, 0.15F, 0.2F, 7.6F, new CubeDeformation(0.0F)).texOffs(27, 27)
				.addBox(-8.55F, -2.45F, 14.3F, 0.2F, 0.1F, 8.1F, new CubeDeformation(0.0F)).texOffs(27, 27)
				.addBox(-9.1F, -2.6F, 14.6F, 0.2F, 0.1F, 7.8F, new CubeDeformation(0.0F)).texOffs(36, 36)
				.addBox(-9.05F, -2.3F, 15.7F, 0.2F, 0.2F, 6.7F, new CubeDeformation(0.0F)).texOffs(36, 36)
				.addBox(-7.75F, -2.4F, 15.7F, 0.15F, 0.3F, 6.7F, new CubeDeformation(0.0F)).texOffs(36, 36)
				.addBox(-8.25F, -2.7F, 15.2F, 0.2F, 0.2F, 7.2F, new CubeDeformation(0.0F)).texOffs(36, 36)
				.addBox(-7.8F, -3.0F, 14.9F, 0.1F, 0.2F, 7.5F, new CubeDeformation(0.0F)).texOffs(35, 34)
				.addBox(-7.8F, -3.1F, 14.9F, 0.1F, 0.05F, 7.5F, new CubeDeformation(0.0F)).texOffs(35, 35)
				.addBox(-7.8F, -3.25F, 14.9F, 0.05F, 0.1F, 7.5F, new CubeDeformation(0.0F)).texOffs(35, 35)
				.addBox(-7.9F, -3.45F, 15.1F, 0.15F, 0.15F, 7.3F, new CubeDeformation(0.0F)).texOffs(34, 34)
				.addBox(-8.15F, -3.75F, 15.2F, 0.15F, 0.2F, 7.2F, new CubeDeformation(0.0F)).texOffs(34, 34)
				.addBox(-8.1F, -3.6F, 15.3F, 0.2F, 0.1F, 7.1F, new CubeDeformation(0.0F)).texOffs(34, 34)
				.addBox(-7.55F, -3.5F, 15.2F, 0.2F, 0.1F, 7.2F, new CubeDeformation(0.0F)).texOffs(32, 32)
				.addBox(-8.0F, -3.3F, 15.2F, 0.2F, 0.2F, 7.2F, new CubeDeformation(0.0F)).texOffs(32, 32)
				.addBox(-7.55F, -3.0F, 15.7F, 0.2F, 0.1F, 6.7F, new CubeDeformation(0.0F)).texOffs(32, 32)
				.addBox(-7.65F, -2.85F, 15.4F, 0.15F, 0.15F, 7.0F, new CubeDeformation(0.0F)).texOffs(49, 49)
				.addBox(-7.6F, -2.05F, 15.9F, 0.15F, 0.15F, 6.5F, new CubeDeformation(0.0F)).texOffs(32, 32)
				.addBox(-7.6F, -2.65F, 15.6F, 0.15F, 0.15F, 6.8F, new CubeDeformation(0.0F)).texOffs(26, 26)
				.addBox(-8.05F, -3.4F, 14.6F, 0.2F, 0.1F, 7.8F, new CubeDeformation(0.0F)).texOffs(31, 32)
				.addBox(-8.05F, -2.9F, 15.1F, 0.2F, 0.1F, 7.3F, new CubeDeformation(0.0F)).texOffs(26, 26)
				.addBox(-8.6F, -2.7F, 14.3F, 0.05F, 0.1F, 8.1F, new CubeDeformation(0.0F)).texOffs(24, 26)
				.addBox(-8.4F, -2.3F, 14.6F, 0.1F, 0.05F, 7.8F, new CubeDeformation(0.0F)).texOffs(24, 24)
				.addBox(-8.6F, -2.55F, 14.3F, 0.1F, 0.05F, 8.1F, new CubeDeformation(0.0F)).texOffs(24, 24)
				.addBox(-8.3F, -3.15F, 14.3F, 0.05F, 0.1F, 8.1F, new CubeDeformation(0.0F)).texOffs(24, 24)
				.addBox(-8.5F, -2.6F, 14.3F, 0.05F, 0.1F, 8.1F, new CubeDeformation(0.0F)).texOffs(23, 23)
				.addBox(-8.7F, -2.85F, 14.3F, 0.05F, 0.1F, 8.1F, new CubeDeformation(0.0F)).texOffs(22, 22)
				.addBox(-8.7F, -2.95F, 14.3F, 0.1F, 0.05F, 8.1F, new CubeDeformation(0.0F)).texOffs(22, 22)
				.addBox(-8.3F, -3.0F, 14.3F, 0.1F, 0.05F, 8.1F, new CubeDeformation(0.0F)).texOffs(21, 21)
				.addBox(-8.3F, -2.9F, 14.3F, 0.1F, 0.2F, 8.1F, new CubeDeformation(0.0F)).texOffs(31, 31)
				.addBox(-8.25F, -2.3F, 15.3F, 0.15F, 0.2F, 7.1F, new CubeDeformation(0.0F)).texOffs(20, 20)
				.addBox(-8.75F, -2.6F, 14.6F, 0.2F, 0.2F, 7.8F, new CubeDeformation(0.0F)).texOffs(30, 30)
				.addBox(-8.45F, -2.2F, 14.9F, 0.15F, 0.15F, 7.5F, new CubeDeformation(0.0F)).texOffs(30, 30)
				.addBox(-8.1F, -2.55F, 15.0F, 0.15F, 0.15F, 7.4F, new CubeDeformation(0.0F)).texOffs(20, 20)
				.addBox(-8.15F, -2.75F, 14.8F, 0.15F, 0.15F, 7.6F, new CubeDeformation(0.0F)).texOffs(19, 19)
				.addBox(-8.95F, -2.95F, 14.5F, 0.15F, 0.2F, 7.9F, new CubeDeformation(0.0F)).texOffs(18, 19)
				.addBox(-8.65F, -3.95F, 14.6F, 0.15F, 0.2F, 7.8F, new CubeDeformation(0.0F)).texOffs(18, 18)
				.addBox(-8.6F, -3.8F, 14.7F, 0.2F, 0.1F, 7.7F, new CubeDeformation(0.0F)).texOffs(16, 16)
				.addBox(-8.65F, -3.65F, 14.6F, 0.15F, 0.2F, 7.8F, new CubeDeformation(0.0F)).texOffs(16, 16)
				.addBox(-8.55F, -2.95F, 14.2F, 0.15F, 0.2F, 8.2F, new CubeDeformation(0.0F)).texOffs(16, 16)
				.addBox(-9.15F, -2.95F, 14.8F, 0.15F, 0.15F, 7.6F, new CubeDeformation(0.0F)).texOffs(14, 15)
				.addBox(-8.85F, -3.15F, 14.6F, 0.15F, 0.15F, 7.8F, new CubeDeformation(0.0F)).texOffs(14, 12)
				.addBox(-8.85F, -3.45F, 14.5F, 0.15F, 0.15F, 7.9F, new CubeDeformation(0.0F)).texOffs(13, 13)
				.addBox(-8.4F, -3.35F, 14.5F, 0.15F, 0.15F, 7.9F, new CubeDeformation(0.0F)).texOffs(11, 12)
				.addBox(-8.55F, -3.15F, 14.3F, 0.15F, 0.15F, 8.1F, new CubeDeformation(0.0F)).texOffs(29, 30)
				.addBox(-9.45F, -3.3F, 15.0F, 0.2F, 0.2F, 7.4F, new CubeDeformation(0.0F)).texOffs(10, 11)
				.addBox(-8.5F, -3.2F, 14.6F, 0.2F, 0.2F, 7.8F, new CubeDeformation(0.0F)).texOffs(8, 10)
				.addBox(-8.6F, -3.5F, 14.7F, 0.2F, 0.1F, 7.7F, new CubeDeformation(0.0F)).texOffs(6, 8)
				.addBox(-8.8F, -3.3F, 14.3F, 0.2F, 0.1F, 8.1F, new CubeDeformation(0.0F)),
				PartPose.offset(8.0F, 24.0F, -8.0F));

		// Opens the run of children pivoted at bone z 18.8 with a zRot of 0.7854 rad, which is 45
		// degrees about the z axis. That turn spins each box's small cross-section about the pivot
		// but leaves its z span alone. This 5.7-long box therefore runs from bone z 18.8 to 24.5,
		// which is 2.1 past the 22.4 where bone's own far boxes end.
		bone.addOrReplaceChild("palha_r1",
				CubeListBuilder.create().texOffs(86, 86).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -3.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Pivots are given in bone space, so the bone offset (8, 24, -8) is applied first. The
		// pivot (-8.4, -4.0, 18.8) sits at (-0.4, 20.0, 10.8) in root space, and changing bone's
		// offset drags every palha child along with it.
		bone.addOrReplaceChild("palha_r2",
				CubeListBuilder.create().texOffs(103, 103).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.4F, -4.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The box starts 0.3 from the pivot in local y, and the 45 degree turn happens about the
		// pivot, not about the box corner. That near edge therefore ends up about 0.21 from the
		// pivot along both x and y, because 0.3 x cos 45° and 0.3 x sin 45° are both about 0.21.
		// Changing a box origin in this run moves the box along a diagonal.
		bone.addOrReplaceChild("palha_r3",
				CubeListBuilder.create().texOffs(103, 103).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.2F, -3.3F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(103, 104) is one texel below the (103, 103) used by r2 and r3. The 0.2 x 0.2 x
		// 5.0 box covers u 103 to 113.4 and v 104 to 109.2, which overlaps their regions almost
		// entirely, so repainting that area of the texture changes all three.
		bone.addOrReplaceChild("palha_r4",
				CubeListBuilder.create().texOffs(103, 104).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.15F, -3.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// From texOffs(86, 87) the box covers u 86 to 97.7 and v 87 to 92.85, from 2 x (0.15 +
		// 5.7) and 5.7 + 0.15. That overlaps r1's u 86 to 97.8 and v 86 to 91.8, so texture edits
		// for one of these two show on the other.
		bone.addOrReplaceChild("palha_r5",
				CubeListBuilder.create().texOffs(86, 87).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.3F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Box and texOffs are identical to r7 below; only the pivots differ, by 0.45 in x and 0.1
		// in y, so the two render as parallel copies of the same 5.5-long piece.
		bone.addOrReplaceChild("palha_r6",
				CubeListBuilder.create().texOffs(87, 87).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -3.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-8.75, -3.6, 18.8) becomes (-0.75, 20.4, 10.8) in root space. Its 5.5 depth
		// ends at bone z 24.3, the same as r6.
		bone.addOrReplaceChild("palha_r7",
				CubeListBuilder.create().texOffs(87, 87).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -3.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-8.75, -3.3, 18.8) becomes (-0.75, 20.7, 10.8) in root space. The box begins
		// at local (0.2, 0.3), and that offset turns with the 45 degree rotation, so the drawn box
		// sits slightly away from this point rather than on it.
		bone.addOrReplaceChild("palha_r8",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -3.3F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// At 5.2 long it ends at bone z 24.0 instead of 24.5. In this run only the depth argument
		// of addBox sets how far a box reaches past the pivot, because the zRot turn never changes
		// z.
		bone.addOrReplaceChild("palha_r9",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.05F, -3.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// With depth 5.8 this is the longest box in the zRot run, ending at bone z 24.6. Its 0.2
		// height makes its UV region run from v 87 to 93.0, 0.05 taller than a 0.15-high box of
		// the same depth.
		bone.addOrReplaceChild("palha_r10",
				CubeListBuilder.create().texOffs(87, 87).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 5.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.05F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-8.55, -3.75, 18.8) becomes (-0.55, 20.25, 10.8) in root space. It keeps
		// texOffs(104, 104), the corner also used by r8, r9, r12 and r13, so those children share
		// one texture patch.
		bone.addOrReplaceChild("palha_r11",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -3.75F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Same box as r2, 0.2 x 0.1 x 5.3 from local (0.1, 0, 0). Only the pivot x (-8.2 against
		// -8.4) and the UV corner (104 against 103) differ, so the pair draws as two boxes 0.2
		// apart in x.
		bone.addOrReplaceChild("palha_r12",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.2F, -4.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Identical box and texOffs to r11, with the same pivot x of -8.55, but the pivot y is 0.3
		// further along negative y (-4.05 against -3.75). The two therefore form a column of
		// copies.
		bone.addOrReplaceChild("palha_r13",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -4.05F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-8.85, -3.05) becomes (-0.85, 20.95) in root space. The 0.15 x 0.2
		// cross-section that starts at local (0.2, 0.3) turns 45 degrees like the rest, and the
		// 5.5 depth ends at bone z 24.3.
		bone.addOrReplaceChild("palha_r14",
				CubeListBuilder.create().texOffs(87, 87).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.85F, -3.05F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-8.05, -2.9) is nearer the +x side than r1's -8.6. Its 5.2 length stops at
		// bone z 24.0, the same as r9, so those two ends line up in depth.
		bone.addOrReplaceChild("palha_r15",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.05F, -2.9F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// At 5.0 long it ends at bone z 23.8. From texOffs(104, 104) its UV region covers u 104 to
		// 114.3 and v 104 to 109.15.
		bone.addOrReplaceChild("palha_r16",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.0F, -2.7F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// A 0.15 x 0.15 x 5.1 box from texOffs(104, 104) covers u 104 to 114.5 and v 104 to
		// 109.25. That is r16's region made 0.2 wider and 0.1 taller by the extra 0.1 of depth.
		bone.addOrReplaceChild("palha_r17",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -2.35F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// A square 0.2 x 0.2 section turned 45 degrees is seen as a diamond about 0.28 across its
		// diagonal (0.2 x √2). The box origin (0, 0.3, 0) also turns about the pivot, as in r3.
		bone.addOrReplaceChild("palha_r18",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -2.7F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r19",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -2.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Only 0.1 wide and starting at local x 0.25, this box has a UV region from texOffs(87,
		// 87) that is 2 x (0.1 + 5.7) = 11.6 texels wide.
		bone.addOrReplaceChild("palha_r20",
				CubeListBuilder.create().texOffs(87, 87).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.2F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.25F, -3.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// A 0.1 x 0.05 cross-section has a quarter of the area of r20's 0.1 x 0.2. It shares r20's
		// pivot x of -8.25, and its pivot y of -3.25 is 0.25 from r20's -3.0, so the two stack
		// along y.
		bone.addOrReplaceChild("palha_r21",
				CubeListBuilder.create().texOffs(87, 87).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.25F, -3.25F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(87, 88) is one texel down in v from r21's (87, 87), while the boxes match in
		// size. The pivots differ by 0.4 in x and 0.05 in y.
		bone.addOrReplaceChild("palha_r22",
				CubeListBuilder.create().texOffs(87, 88).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -3.2F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Its sizes of 0.05 x 0.1 are r21's with width and height swapped. Under the 45 degree
		// turn such a swap changes which diagonal the thin edge faces, not whether the box reads
		// as upright or flat.
		bone.addOrReplaceChild("palha_r23",
				CubeListBuilder.create().texOffs(88, 88).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -3.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Same 0.05 x 0.1 x 5.7 box and texOffs(88, 88) as r23, r25 and r28. Only the pivots
		// differ, so these four draw one texture region at four positions.
		bone.addOrReplaceChild("palha_r24",
				CubeListBuilder.create().texOffs(88, 88).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -2.85F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r25",
				CubeListBuilder.create().texOffs(88, 88).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.25F, -3.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r26",
				CubeListBuilder.create().texOffs(88, 88).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -2.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Depth 5.4 ends at bone z 24.2. Its 0.1 x 0.05 section at local (0.25, 0.3) matches r21
		// and r26 except for length.
		bone.addOrReplaceChild("palha_r27",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -2.55F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r28",
				CubeListBuilder.create().texOffs(88, 88).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -2.95F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// A local origin of (0.25, 0.4) uses 0.4, the largest local y offset in this zRot run, so
		// after the turn the box sits furthest from its pivot. At pivot (-8.0, -3.0) the 4.9
		// length ends at bone z 23.7.
		bone.addOrReplaceChild("palha_r29",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.25F, 0.4F, 0.0F, 0.2F, 0.1F, 4.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.0F, -3.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Same box shape as r29 but 5.4 long, with the pivot y 0.5 further along negative y at
		// -3.5. It ends 0.5 further along z, at 24.2.
		bone.addOrReplaceChild("palha_r30",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.25F, 0.4F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.0F, -3.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot x of -7.5 gives a root x of 0.5, on the positive side of the root origin,
		// while r1's pivot at -8.6 lands on the negative side. The 4.4 length ends at bone z 23.2.
		bone.addOrReplaceChild("palha_r31",
				CubeListBuilder.create().texOffs(110, 110).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.5F, -2.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Same box and texOffs(110, 110) as r31, but with the pivot shifted 0.5 in x and 0.6 in y
		// to (-8.0, -2.2). It draws a second copy of the same short 4.4 box.
		bone.addOrReplaceChild("palha_r32",
				CubeListBuilder.create().texOffs(110, 110).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.0F, -2.2F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-7.55, -3.0) becomes (0.45, 21.0, 10.8) in root space. The 4.6 depth reaches
		// bone z 23.4.
		bone.addOrReplaceChild("palha_r33",
				CubeListBuilder.create().texOffs(104, 104).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.6F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.55F, -3.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r34",
				CubeListBuilder.create().texOffs(110, 110).addBox(0.25F, 0.4F, 0.0F, 0.2F, 0.1F, 4.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.5F, -3.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r35",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.7F, -3.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Shares r34's box shape at local (0.25, 0.4) but is 0.5 longer at 4.8, and its pivot y is
		// 0.5 further along negative y at -3.6.
		bone.addOrReplaceChild("palha_r36",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.25F, 0.4F, 0.0F, 0.2F, 0.1F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.5F, -3.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r37",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.9F, -3.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r38",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.05F, -3.85F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r39",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.8F, -3.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// One of the nine consecutive children r35 to r43, all starting at texOffs(105, 105). This
		// one's 0.05 x 0.1 x 5.1 box covers u 105 to 115.3 and v 105 to 110.2 in that shared
		// region.
		bone.addOrReplaceChild("palha_r40",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 5.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.75F, -3.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r41",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 5.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.75F, -3.35F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r42",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.2F, 5.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.75F, -3.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r43",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -2.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r44",
				CubeListBuilder.create().texOffs(110, 110).addBox(0.2F, 0.2F, 0.0F, 0.15F, 0.3F, 4.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.65F, -2.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-8.75, -2.4) becomes (-0.75, 21.6) in root space. The square 0.2 x 0.2
		// section is 5.3 long and ends at bone z 24.1.
		bone.addOrReplaceChild("palha_r45",
				CubeListBuilder.create().texOffs(105, 105).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -2.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(105, 106) moves one texel down from the run of (105, 105) corners. The 0.2 x 0.1
		// x 5.4 box at pivot (-8.9, -3.1) ends at bone z 24.2.
		bone.addOrReplaceChild("palha_r46",
				CubeListBuilder.create().texOffs(105, 106).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -3.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(88, 89) sits beside the 88 corners used by r23 to r28, but this box is larger at
		// 0.2 x 0.1 x 5.7, so its region runs from u 88 to 99.8.
		bone.addOrReplaceChild("palha_r47",
				CubeListBuilder.create().texOffs(88, 89).addBox(0.25F, 0.4F, 0.0F, 0.2F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -2.55F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r48",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.05F, -2.85F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r49",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 5.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.1F, -2.9F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Identical box and texOffs(106, 106) to r51. The pivots (-8.8, -2.6) and (-9.0, -2.4) are
		// 0.2 apart on both axes, so the pair lies along a 45 degree diagonal.
		bone.addOrReplaceChild("palha_r50",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.8F, -2.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r51",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.0F, -2.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r52",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.0F, -3.95F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot y of -4.1 becomes 19.9 in root space. With a 4.6 length from z 18.8, the box
		// stops at bone z 23.4.
		bone.addOrReplaceChild("palha_r53",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.6F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -4.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r54",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.05F, -4.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r55",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2F, -3.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot x of -9.6 puts the root x at -1.6. Together with r31's 0.5, the pivots of this
		// run cover at least 2.1 units across x.
		bone.addOrReplaceChild("palha_r56",
				CubeListBuilder.create().texOffs(110, 110).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 4.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.6F, -3.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r57",
				CubeListBuilder.create().texOffs(106, 106).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -3.3F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r58",
				CubeListBuilder.create().texOffs(106, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2F, -3.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot (-9.65, -3.5) is 0.45 along x from r58's (-9.2, -3.5) at the same y, and both
		// carry a 0.15 x 0.15 x 4.7 box.
		bone.addOrReplaceChild("palha_r59",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.65F, -3.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r60",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.3F, -3.25F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r61",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -3.05F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r62",
				CubeListBuilder.create().texOffs(110, 110).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.55F, -3.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(111, 111) is one texel from the (110, 110) of r62, whose box has the same size.
		// The pivot x of -9.8 (root -1.8) widens the spread of pivots across x to 2.3.
		bone.addOrReplaceChild("palha_r63",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.8F, -3.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r64",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.35F, -3.3F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Same 0.2 x 0.1 x 4.7 box and texOffs(107, 107) as r64 and r70. The pivot (-9.8, -2.7) is
		// 0.45 from r64's x and 0.6 from its y.
		bone.addOrReplaceChild("palha_r65",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.8F, -2.7F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r66",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.7F, -2.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r67",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.25F, -2.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Identical box and UV to r67. The two pivots share x -9.25 and sit 0.5 apart in y, at
		// -2.8 and -2.3.
		bone.addOrReplaceChild("palha_r68",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.25F, -2.3F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r69",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.55F, -2.6F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Shares pivot x -9.35 with r64, is 0.5 further along y at -2.8, and uses the same box and
		// texOffs. r64 and r70 therefore form a vertical pair.
		bone.addOrReplaceChild("palha_r70",
				CubeListBuilder.create().texOffs(107, 107).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.35F, -2.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r71",
				CubeListBuilder.create().texOffs(107, 108).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -2.55F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(108, 108) holds a 0.05 x 0.1 x 5.0 box whose region is u 108 to 118.1 and v 108
		// to 113.1.
		bone.addOrReplaceChild("palha_r72",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -2.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The pivot y of -1.8 (root 22.2) is among the largest in this run. Its 4.0 length reaches
		// bone z 22.8.
		bone.addOrReplaceChild("palha_r73",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 4.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -1.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// At 3.4 long this is the shortest box of the zRot run. It ends at bone z 22.2, 0.2 short
		// of the 22.4 where bone's far boxes stop, so unlike r1 it does not reach past them.
		bone.addOrReplaceChild("palha_r74",
				CubeListBuilder.create().texOffs(112, 112).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.2F, 3.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -2.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r75",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 3.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.75F, -2.2F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// 3.9 long from z 18.8 ends at bone z 22.7. The square 0.2 x 0.2 section from local (0,
		// 0.3) turns into a diamond as in r18.
		bone.addOrReplaceChild("palha_r76",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 3.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.1F, -2.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r77",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -2.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r78",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -2.1F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r79",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -2.25F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r80",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.7F, -2.2F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r81",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.25F, 0.3F, 0.0F, 0.1F, 0.05F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -2.45F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Same 0.05 x 0.1 x 4.8 box and texOffs(108, 108) as r79. The pivots (-8.6, -2.25) and
		// (-8.7, -2.35) are 0.1 apart on both axes.
		bone.addOrReplaceChild("palha_r82",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.7F, -2.35F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r83",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.05F, -2.5F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r84",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.95F, -2.0F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r85",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.1F, 0.0F, 0.0F, 0.2F, 0.1F, 4.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.35F, -2.4F, 18.8F, 0.0F, 0.0F, 0.7854F));

		bone.addOrReplaceChild("palha_r86",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.0F, 0.3F, 0.0F, 0.2F, 0.2F, 4.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -1.8F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The 0.05 x 0.1 section at local (0.25, 0.25) is 4.1 long and ends at bone z 22.9.
		// texOffs(111, 111) puts its region at u 111 to 119.3.
		bone.addOrReplaceChild("palha_r87",
				CubeListBuilder.create().texOffs(111, 111).addBox(0.25F, 0.25F, 0.0F, 0.05F, 0.1F, 4.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -1.9F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// texOffs(112, 112) with a 0.15 x 0.15 x 4.2 box covers u 112 to 120.7 and v 112 to
		// 116.35, staying inside the 128-texel texture.
		bone.addOrReplaceChild("palha_r88",
				CubeListBuilder.create().texOffs(112, 112).addBox(0.2F, 0.3F, 0.0F, 0.15F, 0.15F, 4.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -1.75F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// Last of the zRot run. The next children use an xRot of 0.3927 rad (22.5 degrees), which
		// tilts a box's length away from z instead of spinning its cross-section.
		bone.addOrReplaceChild("palha_r89",
				CubeListBuilder.create().texOffs(108, 108).addBox(0.25F, 0.4F, 0.0F, 0.2F, 0.1F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -1.95F, 18.8F, 0.0F, 0.0F, 0.7854F));

		// The two boxes of one child share its pivot and tilt, so they move as a unit. An xRot of
		// 0.3927 rad swings the length out of the z direction: the 6.4-long box covers 6.4 x cos
		// 22.5° ≈ 5.91 in z (bone z 18.8 to 24.71), and its far end shifts 6.4 x sin 22.5° ≈ 2.45
		// in y.
		bone.addOrReplaceChild("palha_r90",
				CubeListBuilder.create().texOffs(51, 51).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(60, 60)
						.addBox(-0.95F, -0.45F, 0.0F, 0.15F, 0.15F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -3.4F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Five boxes spread along local x from -1.65 to 0.0. A rotation about x leaves x
		// unchanged, so that 1.65 spread survives the tilt, while each far end shifts in y by
		// 0.383 times its length, for example 2.33 for the 6.1 box.
		bone.addOrReplaceChild("palha_r91",
				CubeListBuilder.create().texOffs(51, 51).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(51, 51)
						.addBox(-0.6F, -0.45F, 0.0F, 0.15F, 0.15F, 6.4F, new CubeDeformation(0.0F)).texOffs(53, 53)
						.addBox(-0.9F, -0.45F, 0.0F, 0.15F, 0.15F, 6.1F, new CubeDeformation(0.0F)).texOffs(90, 90)
						.addBox(-1.45F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F, new CubeDeformation(0.0F)).texOffs(91, 91)
						.addBox(-1.65F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.1F, -2.9F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The three boxes, 6.5, 6.2 and 5.2 deep, end at different depths after the tilt: 6.01,
		// 5.73 and 4.80 past the pivot in z.
		bone.addOrReplaceChild("palha_r92",
				CubeListBuilder.create().texOffs(46, 46).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.5F,
						new CubeDeformation(0.0F)).texOffs(53, 53)
						.addBox(-0.75F, -0.5F, 0.0F, 0.15F, 0.2F, 6.2F, new CubeDeformation(0.0F)).texOffs(91, 91)
						.addBox(-1.4F, -0.5F, 0.0F, 0.15F, 0.2F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -2.65F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The last box starts at positive local x 0.35 while the others start at negative x, so
		// this child straddles its pivot at -8.15 and covers bone x -8.5 to -7.65.
		bone.addOrReplaceChild("palha_r93",
				CubeListBuilder.create().texOffs(52, 52).addBox(-0.35F, -0.5F, 0.0F, 0.1F, 0.2F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(52, 52)
						.addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.1F, 5.6F, new CubeDeformation(0.0F)).texOffs(90, 90)
						.addBox(0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.3F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -2.6F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Boxes from local x -2.0 to 0.0 make this child 2.0 wide. At pivot x -7.9 that covers
		// bone x -9.9 to -7.9, with the thinnest box, 0.05 x 0.1, at the near edge.
		bone.addOrReplaceChild("palha_r94",
				CubeListBuilder.create().texOffs(52, 52).addBox(-0.45F, -0.5F, 0.0F, 0.2F, 0.1F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(54, 54)
						.addBox(-0.65F, -0.45F, 0.0F, 0.15F, 0.15F, 6.2F, new CubeDeformation(0.0F)).texOffs(59, 59)
						.addBox(-0.05F, -0.35F, 0.0F, 0.05F, 0.1F, 5.8F, new CubeDeformation(0.0F)).texOffs(91, 91)
						.addBox(-1.55F, -0.45F, 0.0F, 0.15F, 0.15F, 5.4F, new CubeDeformation(0.0F)).texOffs(93, 93)
						.addBox(-2.0F, -0.45F, 0.0F, 0.15F, 0.15F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.9F, -3.1F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Its first box, 0.1 x 0.05 x 6.4 at texOffs(53, 53), is repeated exactly in r96, whose
		// pivot is 0.4 away along x and 0.05 along y.
		bone.addOrReplaceChild("palha_r95",
				CubeListBuilder.create().texOffs(53, 53).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(59, 59)
						.addBox(-1.4F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -2.85F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// A single-box child. A box moved from one child to another keeps its placement only if
		// the pivot and rotation match, because each child's box coordinates are local to its own
		// pivot.
		bone.addOrReplaceChild("palha_r96",
				CubeListBuilder.create().texOffs(53, 53).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 6.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -2.8F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Six boxes cover local x from -1.2 to 0.9, where 0.9 comes from the box at 0.7 with width
		// 0.2. The child is therefore 2.1 units wide across x before and after the tilt.
		bone.addOrReplaceChild("palha_r97",
				CubeListBuilder.create().texOffs(53, 53).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(55, 55)
						.addBox(-0.55F, -0.1F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)).texOffs(56, 56)
						.addBox(-0.75F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)).texOffs(58, 58)
						.addBox(0.55F, -0.5F, 0.0F, 0.1F, 0.2F, 5.8F, new CubeDeformation(0.0F)).texOffs(90, 90)
						.addBox(0.7F, -0.5F, 0.0F, 0.2F, 0.1F, 5.0F, new CubeDeformation(0.0F)).texOffs(90, 90)
						.addBox(-1.2F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -2.7F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Both boxes sit at local y -0.1 with a 0.2 x 0.1 section, 0.65 apart in x. After the
		// tilt, their 6.0 and 5.7 lengths reach 5.54 and 5.27 in z.
		bone.addOrReplaceChild("palha_r98",
				CubeListBuilder.create().texOffs(53, 53).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.0F,
						new CubeDeformation(0.0F)).texOffs(60, 60)
						.addBox(-0.95F, -0.1F, 0.0F, 0.2F, 0.1F, 5.7F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -3.6F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The 0.15 x 0.2 x 6.1 box at texOffs(54, 54) covers u 54 to 66.5 and v 54 to 60.3,
		// overlapping the region r100's first box uses at the same corner.
		bone.addOrReplaceChild("palha_r99",
				CubeListBuilder.create().texOffs(54, 54).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.35F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Boxes from local x -1.85 to 0.55 give a span of 2.4. The tilt does not narrow it, since
		// xRot only mixes y and z.
		bone.addOrReplaceChild("palha_r100",
				CubeListBuilder.create().texOffs(54, 54).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(56, 56)
						.addBox(-1.1F, -0.5F, 0.0F, 0.2F, 0.2F, 5.7F, new CubeDeformation(0.0F)).texOffs(59, 59)
						.addBox(0.35F, -0.5F, 0.0F, 0.2F, 0.2F, 5.5F, new CubeDeformation(0.0F)).texOffs(93, 93)
						.addBox(-1.85F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -3.0F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The box at local x 0.75 with a 0.3 height is the tallest section in this child. After
		// the 22.5 degree tilt, its 5.0 length covers 4.62 in z and 1.91 in y.
		bone.addOrReplaceChild("palha_r101",
				CubeListBuilder.create().texOffs(54, 54).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)).texOffs(89, 90)
						.addBox(0.75F, -0.5F, 0.0F, 0.15F, 0.3F, 5.0F, new CubeDeformation(0.0F)).texOffs(92, 92)
						.addBox(-0.6F, -0.1F, 0.0F, 0.2F, 0.1F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -2.1F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r102",
				CubeListBuilder.create().texOffs(54, 55).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)).texOffs(93, 93)
						.addBox(-1.05F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)).texOffs(61, 61)
						.addBox(-1.25F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.7F, -2.2F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The two boxes cover local x -0.3 to 0.85, which is bone x -9.3 to -8.15 around the pivot
		// at -9.0. The 5.9 box tilts to 5.45 in z.
		bone.addOrReplaceChild("palha_r103",
				CubeListBuilder.create().texOffs(55, 55).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.8F,
						new CubeDeformation(0.0F)).texOffs(57, 57)
						.addBox(0.7F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.0F, -2.5F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r104",
				CubeListBuilder.create().texOffs(55, 55).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.9F,
						new CubeDeformation(0.0F)).texOffs(57, 58)
						.addBox(0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.95F, -2.45F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r105",
				CubeListBuilder.create().texOffs(55, 55).addBox(-0.45F, -0.5F, 0.0F, 0.2F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(58, 58)
						.addBox(-0.2F, -0.35F, 0.0F, 0.1F, 0.05F, 6.1F, new CubeDeformation(0.0F)).texOffs(92, 93)
						.addBox(-1.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.4F, -2.15F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Five boxes, two of which share texOffs(92, 92) while their sizes differ (0.2 x 0.1 x 4.9
		// and 0.2 x 0.2 x 4.6), so they read overlapping texels at different scales.
		bone.addOrReplaceChild("palha_r106",
				CubeListBuilder.create().texOffs(55, 56).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 6.0F,
						new CubeDeformation(0.0F)).texOffs(89, 89)
						.addBox(0.25F, -0.5F, 0.0F, 0.15F, 0.2F, 5.4F, new CubeDeformation(0.0F)).texOffs(92, 92)
						.addBox(-0.9F, -0.1F, 0.0F, 0.2F, 0.1F, 4.9F, new CubeDeformation(0.0F)).texOffs(92, 92)
						.addBox(0.45F, -0.5F, 0.0F, 0.2F, 0.2F, 4.6F, new CubeDeformation(0.0F)).texOffs(61, 61)
						.addBox(-0.6F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -2.0F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The four boxes run from local x -1.05 to 1.0, a span of 2.05. The pivot (-8.65, -3.2)
		// becomes (-0.65, 20.8, 10.8) in root space.
		bone.addOrReplaceChild("palha_r107",
				CubeListBuilder.create().texOffs(56, 56).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 6.2F,
						new CubeDeformation(0.0F)).texOffs(59, 59)
						.addBox(0.6F, -0.45F, 0.0F, 0.15F, 0.15F, 5.6F, new CubeDeformation(0.0F)).texOffs(59, 59)
						.addBox(0.8F, -0.5F, 0.0F, 0.2F, 0.1F, 5.5F, new CubeDeformation(0.0F)).texOffs(91, 91)
						.addBox(-1.05F, -0.5F, 0.0F, 0.2F, 0.2F, 5.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -3.2F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Three boxes from local x -1.65 to 0.25. The 6.1 box tilts to 5.64 in z and 2.33 in y.
		bone.addOrReplaceChild("palha_r108",
				CubeListBuilder.create().texOffs(56, 56).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(57, 57)
						.addBox(0.1F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F, new CubeDeformation(0.0F)).texOffs(93, 93)
						.addBox(-1.65F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -2.3F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r109",
				CubeListBuilder.create().texOffs(56, 56).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.8F,
						new CubeDeformation(0.0F)).texOffs(60, 60)
						.addBox(-0.65F, -0.35F, 0.0F, 0.05F, 0.1F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.25F, -1.95F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// A single 0.05 x 0.1 x 6.4 box. The tilt gives it the run's largest z reach of 5.91, tied
		// with the other 6.4 boxes.
		bone.addOrReplaceChild("palha_r110",
				CubeListBuilder.create().texOffs(57, 57).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -2.55F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Five boxes. The 5.1 box at x 0.7 and the 5.2 box at x -1.05 sit on opposite sides of the
		// pivot and tilt identically, because all five share one xRot.
		bone.addOrReplaceChild("palha_r111",
				CubeListBuilder.create().texOffs(57, 57).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(58, 58)
						.addBox(0.4F, -0.5F, 0.0F, 0.2F, 0.2F, 5.5F, new CubeDeformation(0.0F)).texOffs(90, 90)
						.addBox(0.7F, -0.45F, 0.0F, 0.15F, 0.15F, 5.1F, new CubeDeformation(0.0F)).texOffs(90, 90)
						.addBox(-1.05F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)).texOffs(93, 93)
						.addBox(-1.1F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -2.4F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// A single 5.8-long box at pivot (-7.65, -2.95). Tilted, it covers 5.36 in z and 2.22 in
		// y.
		bone.addOrReplaceChild("palha_r112",
				CubeListBuilder.create().texOffs(59, 59).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.65F, -2.95F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r113",
				CubeListBuilder.create().texOffs(59, 59).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -3.45F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// texOffs(90, 90) is also the corner of boxes inside r91, r97 and r111, so those boxes
		// sample overlapping texels. The 5.4 length here tilts to 4.99 in z.
		bone.addOrReplaceChild("palha_r114",
				CubeListBuilder.create().texOffs(90, 90).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.8F, -3.7F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r115",
				CubeListBuilder.create().texOffs(91, 91).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -3.8F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r116",
				CubeListBuilder.create().texOffs(91, 91).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -3.55F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The pivot y of -1.55 becomes 22.45 in root space. The 5.5 box reaches 5.08 in z after
		// the tilt.
		bone.addOrReplaceChild("palha_r117",
				CubeListBuilder.create().texOffs(60, 60).addBox(-0.45F, -0.5F, 0.0F, 0.2F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -1.55F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The pivot (-8.4, -1.35) becomes (-0.4, 22.65, 10.8) in root space. Its 4.9 length tilts
		// to 4.53 in z and 1.88 in y.
		bone.addOrReplaceChild("palha_r118",
				CubeListBuilder.create().texOffs(91, 91).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.4F, -1.35F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r119",
				CubeListBuilder.create().texOffs(91, 91).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.8F, -1.5F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r120",
				CubeListBuilder.create().texOffs(92, 92).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(92, 92)
						.addBox(0.25F, -0.5F, 0.0F, 0.15F, 0.2F, 4.7F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.8F, -1.4F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r121",
				CubeListBuilder.create().texOffs(92, 92).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.85F, -1.6F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The middle box samples texOffs(109, 109), the corner many of bone's own boxes use, so
		// its texels are shared with those bone boxes.
		bone.addOrReplaceChild("palha_r122",
				CubeListBuilder.create().texOffs(60, 61).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(109, 109)
						.addBox(0.6F, -0.45F, 0.0F, 0.15F, 0.15F, 4.2F, new CubeDeformation(0.0F)).texOffs(93, 93)
						.addBox(0.85F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -1.8F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r123",
				CubeListBuilder.create().texOffs(61, 61).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -1.85F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Its third box also reads texOffs(109, 109), while the first two share (92, 92). Texture
		// regions here are grouped by corner, not by child.
		bone.addOrReplaceChild("palha_r124",
				CubeListBuilder.create().texOffs(92, 92).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(92, 92)
						.addBox(0.1F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F, new CubeDeformation(0.0F)).texOffs(109, 109)
						.addBox(0.3F, -0.5F, 0.0F, 0.15F, 0.2F, 4.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -1.7F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r125",
				CubeListBuilder.create().texOffs(93, 93).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.15F, -1.9F, 18.8F, 0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r126",
				CubeListBuilder.create().texOffs(61, 61).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.65F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// The pivot (-8.3, -3.9) becomes root y 20.1. The 6.0 box tilts to 5.54 in z and 2.30 in
		// y.
		bone.addOrReplaceChild("palha_r127",
				CubeListBuilder.create().texOffs(61, 61).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -3.9F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Last child with xRot 0.3927. The next run keeps the same magnitude but turns about y.
		bone.addOrReplaceChild("palha_r128",
				CubeListBuilder.create().texOffs(61, 62).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -2.05F, 18.8F, 0.3927F, 0.0F, 0.0F));

		// Starts the run pivoted at bone z 18.1, 0.7 nearer the bone's middle than the other runs,
		// with a yRot of 0.3927 rad. The length swings in x instead of y, so a 5.5 box reaches
		// 5.08 in z and 2.10 in x. The four boxes stack along local y at -0.35, -0.6, -1.1 and
		// -1.3, and since yRot leaves y alone they stay stacked.
		bone.addOrReplaceChild("palha_r129",
				CubeListBuilder.create().texOffs(62, 62).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(94, 94)
						.addBox(-0.35F, -0.6F, 0.0F, 0.15F, 0.2F, 5.2F, new CubeDeformation(0.0F)).texOffs(95, 95)
						.addBox(-0.35F, -1.3F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)).texOffs(95, 96)
						.addBox(-0.35F, -1.1F, 0.0F, 0.15F, 0.2F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -1.65F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The two boxes are 0.7 apart in y (-0.1 and -0.8). The pivot (-9.7, -1.9, 18.1) becomes
		// (-1.7, 22.1, 10.1) in root space.
		bone.addOrReplaceChild("palha_r130",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(94, 94)
						.addBox(-0.3F, -0.8F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.7F, -1.9F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// A single 5.7 box swings 2.18 in x and reaches 5.27 in z, ending at bone z 23.37.
		bone.addOrReplaceChild("palha_r131",
				CubeListBuilder.create().texOffs(62, 62).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.6F, -1.8F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r132",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.55F, -2.7F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The pivot x of -7.4 (root 0.6) lies at the far side of this run from r130's -9.7. A 5.5
		// length adds 2.10 in x after the swing, so how far a box reaches sideways depends on both
		// pivot and length.
		bone.addOrReplaceChild("palha_r133",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F,
						new CubeDeformation(0.0F)).texOffs(96, 96)
						.addBox(-0.35F, -1.05F, 0.0F, 0.15F, 0.15F, 5.1F, new CubeDeformation(0.0F)).texOffs(96, 96)
						.addBox(-0.45F, -1.4F, 0.0F, 0.2F, 0.1F, 5.0F, new CubeDeformation(0.0F)).texOffs(64, 64)
						.addBox(-0.45F, -1.9F, 0.0F, 0.2F, 0.1F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.4F, -1.4F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The second box starts at local y 0.2, on the other side of the pivot from the first at
		// -0.1, with the same 0.2 x 0.1 x 6.0 size, so the two lie on either side of the pivot
		// line.
		bone.addOrReplaceChild("palha_r134",
				CubeListBuilder.create().texOffs(62, 62).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.0F,
						new CubeDeformation(0.0F)).texOffs(69, 69)
						.addBox(-0.3F, 0.2F, 0.0F, 0.2F, 0.1F, 6.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -3.5F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The four boxes cover local y from -0.5 to 0.95, where 0.95 comes from the box at 0.9
		// with height 0.05, making a stack 1.45 tall that yRot leaves intact.
		bone.addOrReplaceChild("palha_r135",
				CubeListBuilder.create().texOffs(62, 62).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(66, 66)
						.addBox(-0.35F, 0.9F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)).texOffs(66, 66)
						.addBox(-0.3F, 0.75F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)).texOffs(68, 69)
						.addBox(-0.35F, -0.2F, 0.0F, 0.15F, 0.2F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.25F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Two 5.2 boxes at local y -0.45 and -0.95 leave a 0.35 gap between them, from -0.6 to
		// -0.95.
		bone.addOrReplaceChild("palha_r136",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(96, 96)
						.addBox(-0.35F, -0.95F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.15F, -1.5F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r137",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(96, 96)
						.addBox(-0.3F, -0.6F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.45F, -1.8F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r138",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(95, 95)
						.addBox(-0.3F, 0.3F, 0.0F, 0.2F, 0.1F, 4.9F, new CubeDeformation(0.0F)).texOffs(96, 96)
						.addBox(-0.3F, -0.6F, 0.0F, 0.2F, 0.1F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.25F, -2.0F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The second box sits at local y -2.05, leaving 1.55 between the edges of the two boxes.
		// yRot keeps that gap exactly.
		bone.addOrReplaceChild("palha_r139",
				CubeListBuilder.create().texOffs(62, 62).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)).texOffs(95, 95)
						.addBox(-0.35F, -2.05F, 0.0F, 0.15F, 0.2F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -1.6F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The pivot y of -1.0 gives a root y of 23.0. Its 6.2-long upper box swings 6.2 x 0.383 ≈
		// 2.37 sideways.
		bone.addOrReplaceChild("palha_r140",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 4.7F,
						new CubeDeformation(0.0F)).texOffs(69, 69)
						.addBox(-0.35F, -2.15F, 0.0F, 0.15F, 0.15F, 6.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.2F, -1.0F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r141",
				CubeListBuilder.create().texOffs(109, 110).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 4.1F,
						new CubeDeformation(0.0F)).texOffs(65, 65)
						.addBox(-0.2F, -1.2F, 0.0F, 0.2F, 0.2F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.85F, -1.3F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Three of the four boxes share texOffs(65, 65) and a 5.8 length but have different
		// sections (0.05 x 0.1, 0.1 x 0.05, 0.1 x 0.2), so they sample overlapping strips of
		// different widths.
		bone.addOrReplaceChild("palha_r142",
				CubeListBuilder.create().texOffs(110, 110).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.2F,
						new CubeDeformation(0.0F)).texOffs(65, 65)
						.addBox(-0.3F, -1.65F, 0.0F, 0.05F, 0.1F, 5.8F, new CubeDeformation(0.0F)).texOffs(65, 65)
						.addBox(-0.35F, -1.5F, 0.0F, 0.1F, 0.05F, 5.8F, new CubeDeformation(0.0F)).texOffs(65, 65)
						.addBox(-0.35F, -1.4F, 0.0F, 0.1F, 0.2F, 5.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.65F, -1.4F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r143",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 4.6F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.0F, -1.6F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r144",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F,
						new CubeDeformation(0.0F)).texOffs(96, 97)
						.addBox(-0.35F, -0.8F, 0.0F, 0.15F, 0.2F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.05F, -1.3F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Three boxes with UV corners 94, 62 and 71 in v draw from three separate texture rows.
		// The 6.4 top box swings 2.45 in x.
		bone.addOrReplaceChild("palha_r145",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(62, 63)
						.addBox(-0.3F, -0.5F, 0.0F, 0.05F, 0.1F, 5.5F, new CubeDeformation(0.0F)).texOffs(71, 71)
						.addBox(-0.3F, -1.8F, 0.0F, 0.2F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -1.3F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r146",
				CubeListBuilder.create().texOffs(63, 63).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(63, 63)
						.addBox(-0.3F, -0.5F, 0.0F, 0.05F, 0.1F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -1.4F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Four boxes cover local y -0.1 down to -1.6. Their lengths of 5.2 to 5.9 reach 4.80 to
		// 5.45 in z after the swing.
		bone.addOrReplaceChild("palha_r147",
				CubeListBuilder.create().texOffs(94, 94).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(63, 63)
						.addBox(-0.3F, -1.6F, 0.0F, 0.2F, 0.1F, 5.7F, new CubeDeformation(0.0F)).texOffs(67, 67)
						.addBox(-0.35F, -1.05F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)).texOffs(68, 68)
						.addBox(-0.35F, -0.85F, 0.0F, 0.15F, 0.2F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.95F, -1.7F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r148",
				CubeListBuilder.create().texOffs(94, 93).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.85F, -1.2F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r149",
				CubeListBuilder.create().texOffs(95, 95).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(95, 95)
						.addBox(-0.3F, -0.45F, 0.0F, 0.05F, 0.1F, 4.8F, new CubeDeformation(0.0F)).texOffs(67, 67)
						.addBox(-0.3F, -1.4F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.8F, -1.0F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The pivot (-8.4, -0.95) becomes root y 23.05. The 6.4 box at local y -1.3 swings with
		// it.
		bone.addOrReplaceChild("palha_r150",
				CubeListBuilder.create().texOffs(95, 95).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.9F,
						new CubeDeformation(0.0F)).texOffs(68, 68)
						.addBox(-0.45F, -1.3F, 0.0F, 0.2F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.4F, -0.95F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r151",
				CubeListBuilder.create().texOffs(63, 63).addBox(-0.45F, -0.5F, 0.0F, 0.2F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(69, 69)
						.addBox(-0.3F, -1.5F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)).texOffs(69, 69)
						.addBox(-0.35F, -1.6F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -1.15F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r152",
				CubeListBuilder.create().texOffs(95, 95).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.3F,
						new CubeDeformation(0.0F)).texOffs(70, 70)
						.addBox(-0.35F, 0.65F, 0.0F, 0.15F, 0.2F, 6.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -3.4F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The boxes at local y -0.45 and -0.15 leave a 0.15 gap, from -0.3 to -0.15, between their
		// edges.
		bone.addOrReplaceChild("palha_r153",
				CubeListBuilder.create().texOffs(63, 64).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(95, 95)
						.addBox(-0.35F, -0.15F, 0.0F, 0.15F, 0.15F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.1F, -3.0F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// A single square 0.2 x 0.2 x 5.0 box at pivot (-9.5, -2.8). It swings 1.91 in x and
		// covers 4.62 in z.
		bone.addOrReplaceChild("palha_r154",
				CubeListBuilder.create().texOffs(95, 95).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -2.8F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r155",
				CubeListBuilder.create().texOffs(64, 64).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2F, -2.45F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r156",
				CubeListBuilder.create().texOffs(96, 96).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.45F, -2.2F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The pivot (-7.6, -2.6) becomes (0.4, 21.4, 10.1) in root space. The 5.5 box swings 2.10
		// in x.
		bone.addOrReplaceChild("palha_r157",
				CubeListBuilder.create().texOffs(64, 64).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.6F, -2.6F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r158",
				CubeListBuilder.create().texOffs(96, 96).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.8F, -3.3F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The boxes at local y -0.5 and 0.5 straddle the pivot, 1.0 apart at their origins.
		bone.addOrReplaceChild("palha_r159",
				CubeListBuilder.create().texOffs(64, 65).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(66, 66)
						.addBox(-0.35F, 0.5F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -3.05F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r160",
				CubeListBuilder.create().texOffs(65, 65).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.6F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.7F, -2.8F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// A 0.3-tall box, the tallest section in this run. Its UV region from texOffs(96, 96)
		// covers v 96 to 101.3.
		bone.addOrReplaceChild("palha_r161",
				CubeListBuilder.create().texOffs(96, 96).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.3F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.55F, -1.7F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r162",
				CubeListBuilder.create().texOffs(65, 65).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(66, 66)
						.addBox(-0.35F, -0.25F, 0.0F, 0.15F, 0.15F, 5.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.25F, -1.75F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// The third box, at texOffs(46, 46), shares its corner with several of bone's boxes near z
		// 15.2, so both draw from that part of the texture.
		bone.addOrReplaceChild("palha_r163",
				CubeListBuilder.create().texOffs(65, 66).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(67, 67)
						.addBox(-0.2F, -0.35F, 0.0F, 0.2F, 0.2F, 6.1F, new CubeDeformation(0.0F)).texOffs(46, 46)
						.addBox(-0.35F, -0.7F, 0.0F, 0.15F, 0.2F, 6.5F, new CubeDeformation(0.0F)).texOffs(71, 71)
						.addBox(-0.35F, -0.9F, 0.0F, 0.15F, 0.15F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -2.05F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r164",
				CubeListBuilder.create().texOffs(66, 66).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F,
						new CubeDeformation(0.0F)).texOffs(70, 70)
						.addBox(-0.45F, -1.3F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)).texOffs(70, 70)
						.addBox(-0.45F, -0.8F, 0.0F, 0.2F, 0.1F, 5.6F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.9F, -1.9F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r165",
				CubeListBuilder.create().texOffs(67, 67).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.05F, -2.6F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Four boxes cover local y -0.45 to 0.9, where 0.9 comes from the box at 0.7 with height
		// 0.2. Their 5.7 to 6.2 lengths end between 5.27 and 5.73 in z.
		bone.addOrReplaceChild("palha_r166",
				CubeListBuilder.create().texOffs(67, 67).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 6.2F,
						new CubeDeformation(0.0F)).texOffs(67, 67)
						.addBox(-0.2F, 0.7F, 0.0F, 0.2F, 0.2F, 6.0F, new CubeDeformation(0.0F)).texOffs(68, 68)
						.addBox(-0.3F, 0.75F, 0.0F, 0.05F, 0.1F, 5.7F, new CubeDeformation(0.0F)).texOffs(69, 69)
						.addBox(-0.35F, -0.15F, 0.0F, 0.15F, 0.15F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -2.8F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r167",
				CubeListBuilder.create().texOffs(68, 68).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.0F, -2.1F, 18.1F, 0.0F, 0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r168",
				CubeListBuilder.create().texOffs(68, 68).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.7F, -1.8F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Three boxes, all 6.4 long, stacked at local y -0.35, -0.2 and -0.1. Each swings 2.45 in
		// x.
		bone.addOrReplaceChild("palha_r169",
				CubeListBuilder.create().texOffs(68, 68).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(70, 70)
						.addBox(-0.35F, -0.2F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)).texOffs(70, 71)
						.addBox(-0.35F, -0.1F, 0.0F, 0.1F, 0.2F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -2.6F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Last child with yRot +0.3927. The next run repeats these children with the turn
		// reversed.
		bone.addOrReplaceChild("palha_r170",
				CubeListBuilder.create().texOffs(71, 71).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.1F, -2.5F, 18.1F, 0.0F, 0.3927F, 0.0F));

		// Begins a run paired with r129 onward: the same boxes in the same order, the pivot z at
		// 18.8 instead of 18.1, the pivot y 0.1 more negative (-1.75 against -1.65), and yRot
		// negated to -0.3927, so the boxes swing to the opposite side in x. Only the texOffs
		// corners differ, such as 71 and 97 here where r129 uses 62 and 94. Changing one side's
		// geometry without the other breaks this pairing.
		bone.addOrReplaceChild("palha_r171",
				CubeListBuilder.create().texOffs(71, 71).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(97, 97)
						.addBox(-0.35F, -0.6F, 0.0F, 0.15F, 0.2F, 5.2F, new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.35F, -1.3F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.35F, -1.1F, 0.0F, 0.15F, 0.2F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -1.75F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r130: pivot (-9.7, -2.0, 18.8) against (-9.7, -1.9, 18.1), with both boxes
		// unchanged.
		bone.addOrReplaceChild("palha_r172",
				CubeListBuilder.create().texOffs(97, 97).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(97, 97)
						.addBox(-0.3F, -0.8F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.7F, -2.0F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r173",
				CubeListBuilder.create().texOffs(71, 71).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.6F, -1.9F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r174",
				CubeListBuilder.create().texOffs(97, 97).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.55F, -2.8F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r133, keeping its four-box stack. The top box uses texOffs(73, 73) where r133
		// uses (64, 64).
		bone.addOrReplaceChild("palha_r175",
				CubeListBuilder.create().texOffs(97, 97).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F,
						new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.35F, -1.05F, 0.0F, 0.15F, 0.15F, 5.1F, new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.45F, -1.4F, 0.0F, 0.2F, 0.1F, 5.0F, new CubeDeformation(0.0F)).texOffs(73, 73)
						.addBox(-0.45F, -1.9F, 0.0F, 0.2F, 0.1F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.4F, -1.5F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r176",
				CubeListBuilder.create().texOffs(71, 71).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.0F,
						new CubeDeformation(0.0F)).texOffs(77, 77)
						.addBox(-0.3F, 0.2F, 0.0F, 0.2F, 0.1F, 6.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -3.6F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r135: the 1.45-tall stack from local y -0.5 to 0.95 is the same, with the
		// pivot 0.1 further along negative y at -3.35.
		bone.addOrReplaceChild("palha_r177",
				CubeListBuilder.create().texOffs(71, 71).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(74, 74)
						.addBox(-0.35F, 0.9F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)).texOffs(74, 74)
						.addBox(-0.3F, 0.75F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)).texOffs(77, 77)
						.addBox(-0.35F, -0.2F, 0.0F, 0.15F, 0.2F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.35F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r178",
				CubeListBuilder.create().texOffs(97, 97).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.35F, -0.95F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.15F, -1.6F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r179",
				CubeListBuilder.create().texOffs(97, 97).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.3F, -0.6F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.45F, -1.9F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r180",
				CubeListBuilder.create().texOffs(97, 97).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(98, 98)
						.addBox(-0.3F, 0.3F, 0.0F, 0.2F, 0.1F, 4.9F, new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.3F, -0.6F, 0.0F, 0.2F, 0.1F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.25F, -2.1F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r181",
				CubeListBuilder.create().texOffs(71, 72).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.35F, -2.05F, 0.0F, 0.15F, 0.2F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -1.7F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r140. The pivot y of -1.1 gives a root y of 22.9, and with yRot -0.3927 the
		// 6.2 box's far end lies 2.37 to the other side in x.
		bone.addOrReplaceChild("palha_r182",
				CubeListBuilder.create().texOffs(97, 98).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 4.7F,
						new CubeDeformation(0.0F)).texOffs(77, 77)
						.addBox(-0.35F, -2.15F, 0.0F, 0.15F, 0.15F, 6.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.2F, -1.1F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r183",
				CubeListBuilder.create().texOffs(110, 110).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 4.1F,
						new CubeDeformation(0.0F)).texOffs(74, 74)
						.addBox(-0.2F, -1.2F, 0.0F, 0.2F, 0.2F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.85F, -1.4F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r184",
				CubeListBuilder.create().texOffs(110, 110).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.2F,
						new CubeDeformation(0.0F)).texOffs(73, 73)
						.addBox(-0.3F, -1.65F, 0.0F, 0.05F, 0.1F, 5.8F, new CubeDeformation(0.0F)).texOffs(74, 74)
						.addBox(-0.35F, -1.5F, 0.0F, 0.1F, 0.05F, 5.8F, new CubeDeformation(0.0F)).texOffs(74, 74)
						.addBox(-0.35F, -1.4F, 0.0F, 0.1F, 0.2F, 5.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.65F, -1.5F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r185",
				CubeListBuilder.create().texOffs(98, 98).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 4.6F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.0F, -1.7F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r186",
				CubeListBuilder.create().texOffs(98, 98).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F,
						new CubeDeformation(0.0F)).texOffs(100, 100)
						.addBox(-0.35F, -0.8F, 0.0F, 0.15F, 0.2F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.05F, -1.4F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r145. The pivot (-8.5, -1.4, 18.8) becomes root (-0.5, 22.6, 10.8).
		bone.addOrReplaceChild("palha_r187",
				CubeListBuilder.create().texOffs(98, 98).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(72, 72)
						.addBox(-0.3F, -0.5F, 0.0F, 0.05F, 0.1F, 5.5F, new CubeDeformation(0.0F)).texOffs(79, 79)
						.addBox(-0.3F, -1.8F, 0.0F, 0.2F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -1.4F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r188",
				CubeListBuilder.create().texOffs(72, 72).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(72, 72)
						.addBox(-0.3F, -0.5F, 0.0F, 0.05F, 0.1F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -1.5F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r189",
				CubeListBuilder.create().texOffs(98, 98).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(72, 72)
						.addBox(-0.3F, -1.6F, 0.0F, 0.2F, 0.1F, 5.7F, new CubeDeformation(0.0F)).texOffs(75, 75)
						.addBox(-0.35F, -1.05F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)).texOffs(76, 76)
						.addBox(-0.35F, -0.85F, 0.0F, 0.15F, 0.2F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.95F, -1.8F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r190",
				CubeListBuilder.create().texOffs(98, 98).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.85F, -1.3F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r191",
				CubeListBuilder.create().texOffs(98, 98).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(98, 98)
						.addBox(-0.3F, -0.45F, 0.0F, 0.05F, 0.1F, 4.8F, new CubeDeformation(0.0F)).texOffs(76, 76)
						.addBox(-0.3F, -1.4F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.8F, -1.1F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r192",
				CubeListBuilder.create().texOffs(99, 99).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.9F,
						new CubeDeformation(0.0F)).texOffs(76, 76)
						.addBox(-0.45F, -1.3F, 0.0F, 0.2F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.4F, -1.05F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r193",
				CubeListBuilder.create().texOffs(72, 72).addBox(-0.45F, -0.5F, 0.0F, 0.2F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(77, 77)
						.addBox(-0.3F, -1.5F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)).texOffs(78, 78)
						.addBox(-0.35F, -1.6F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -1.25F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r194",
				CubeListBuilder.create().texOffs(99, 99).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.3F,
						new CubeDeformation(0.0F)).texOffs(78, 78)
						.addBox(-0.35F, 0.65F, 0.0F, 0.15F, 0.2F, 6.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -3.5F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r195",
				CubeListBuilder.create().texOffs(73, 73).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(99, 99)
						.addBox(-0.35F, -0.15F, 0.0F, 0.15F, 0.15F, 5.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.1F, -3.1F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r154: the same square 0.2 x 0.2 x 5.0 box, pivot y -2.9 against -2.8.
		bone.addOrReplaceChild("palha_r196",
				CubeListBuilder.create().texOffs(99, 99).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -2.9F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r197",
				CubeListBuilder.create().texOffs(73, 73).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2F, -2.55F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r198",
				CubeListBuilder.create().texOffs(99, 99).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.45F, -2.3F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r199",
				CubeListBuilder.create().texOffs(73, 73).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.6F, -2.7F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r200",
				CubeListBuilder.create().texOffs(99, 100).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.8F, -3.4F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r201",
				CubeListBuilder.create().texOffs(73, 73).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(75, 75)
						.addBox(-0.35F, 0.5F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -3.15F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r202",
				CubeListBuilder.create().texOffs(73, 73).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.6F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.7F, -2.9F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r161. texOffs(100, 100) places its 0.3-tall strip at v 100 to 105.3.
		bone.addOrReplaceChild("palha_r203",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.3F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.55F, -1.8F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r204",
				CubeListBuilder.create().texOffs(74, 74).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 6.1F,
						new CubeDeformation(0.0F)).texOffs(75, 75)
						.addBox(-0.35F, -0.25F, 0.0F, 0.15F, 0.15F, 5.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.25F, -1.85F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Pairs with r163, but its third box uses texOffs(47, 47) where r163 uses (46, 46), one
		// texel along each axis.
		bone.addOrReplaceChild("palha_r205",
				CubeListBuilder.create().texOffs(74, 74).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(75, 75)
						.addBox(-0.2F, -0.35F, 0.0F, 0.2F, 0.2F, 6.1F, new CubeDeformation(0.0F)).texOffs(47, 47)
						.addBox(-0.35F, -0.7F, 0.0F, 0.15F, 0.2F, 6.5F, new CubeDeformation(0.0F)).texOffs(79, 79)
						.addBox(-0.35F, -0.9F, 0.0F, 0.15F, 0.15F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -2.15F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r206",
				CubeListBuilder.create().texOffs(75, 75).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F,
						new CubeDeformation(0.0F)).texOffs(78, 78)
						.addBox(-0.45F, -1.3F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)).texOffs(78, 78)
						.addBox(-0.45F, -0.8F, 0.0F, 0.2F, 0.1F, 5.6F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.9F, -2.0F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r207",
				CubeListBuilder.create().texOffs(75, 75).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.7F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.05F, -2.7F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r208",
				CubeListBuilder.create().texOffs(76, 76).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 6.2F,
						new CubeDeformation(0.0F)).texOffs(76, 76)
						.addBox(-0.2F, 0.7F, 0.0F, 0.2F, 0.2F, 6.0F, new CubeDeformation(0.0F)).texOffs(77, 77)
						.addBox(-0.3F, 0.75F, 0.0F, 0.05F, 0.1F, 5.7F, new CubeDeformation(0.0F)).texOffs(78, 78)
						.addBox(-0.35F, -0.15F, 0.0F, 0.15F, 0.15F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.65F, -2.9F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r209",
				CubeListBuilder.create().texOffs(77, 77).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.0F, -2.2F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r210",
				CubeListBuilder.create().texOffs(77, 77).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.7F, -1.9F, 18.8F, 0.0F, -0.3927F, 0.0F));

		bone.addOrReplaceChild("palha_r211",
				CubeListBuilder.create().texOffs(77, 77).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(78, 78)
						.addBox(-0.35F, -0.2F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)).texOffs(78, 79)
						.addBox(-0.35F, -0.1F, 0.0F, 0.1F, 0.2F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.15F, -2.7F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Last of the yRot -0.3927 run. The remaining children tilt about x again.
		bone.addOrReplaceChild("palha_r212",
				CubeListBuilder.create().texOffs(79, 79).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.1F, -2.6F, 18.8F, 0.0F, -0.3927F, 0.0F));

		// Begins the last run: pivot z 18.6, between the two earlier depths, and an xRot of
		// -0.3927, the negative of the r90 run. Lengths tilt by the same 22.5 degrees but to the
		// opposite side in y, so a 5.5 box still covers 5.08 in z and 2.10 in y.
		bone.addOrReplaceChild("palha_r213",
				CubeListBuilder.create().texOffs(79, 79).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -1.55F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Two boxes start at positive local x 1.15 and 1.45, so this child covers bone x -10.0 to
		// -8.1 around its pivot at -9.7.
		bone.addOrReplaceChild("palha_r214",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(1.45F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F, new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(1.15F, -0.5F, 0.0F, 0.2F, 0.2F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.7F, -1.8F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Three boxes from local x -0.35 to 0.7. The 5.9 box tilts to 5.45 in z.
		bone.addOrReplaceChild("palha_r215",
				CubeListBuilder.create().texOffs(79, 79).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.7F,
						new CubeDeformation(0.0F)).texOffs(100, 100)
						.addBox(-0.15F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F, new CubeDeformation(0.0F)).texOffs(84, 84)
						.addBox(0.55F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.6F, -1.7F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Five boxes cover local x from -0.35 to 1.65, a span of 2.0 that the x-axis tilt keeps.
		bone.addOrReplaceChild("palha_r216",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(102, 102)
						.addBox(0.1F, -0.45F, 0.0F, 0.15F, 0.15F, 5.4F, new CubeDeformation(0.0F)).texOffs(81, 81)
						.addBox(1.6F, -0.35F, 0.0F, 0.05F, 0.1F, 5.8F, new CubeDeformation(0.0F)).texOffs(85, 85)
						.addBox(1.0F, -0.45F, 0.0F, 0.15F, 0.15F, 6.2F, new CubeDeformation(0.0F)).texOffs(86, 86)
						.addBox(1.2F, -0.5F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.55F, -2.6F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// The box at local x 1.9 with width 0.2 reaches 2.1 from the pivot, to bone x -7.6.
		bone.addOrReplaceChild("palha_r217",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(81, 81)
						.addBox(1.9F, -0.5F, 0.0F, 0.2F, 0.2F, 5.5F, new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(0.45F, -0.5F, 0.0F, 0.2F, 0.2F, 5.7F, new CubeDeformation(0.0F)).texOffs(84, 85)
						.addBox(1.25F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.7F, -2.5F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Offsets here are negative, down to -1.55, because the pivot x of -7.4 lies on the +x
		// side. The boxes extend back toward -x, to bone x -8.95.
		bone.addOrReplaceChild("palha_r218",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F,
						new CubeDeformation(0.0F)).texOffs(110, 110)
						.addBox(-0.6F, -0.45F, 0.0F, 0.15F, 0.15F, 4.2F, new CubeDeformation(0.0F)).texOffs(80, 80)
						.addBox(-1.55F, -0.35F, 0.0F, 0.1F, 0.05F, 5.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.4F, -1.3F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// A single 6.0 box at pivot (-8.3, -3.4, 18.6). It tilts to 5.54 in z and 2.30 in y.
		bone.addOrReplaceChild("palha_r219",
				CubeListBuilder.create().texOffs(79, 79).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.3F, -3.4F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r220",
				CubeListBuilder.create().texOffs(79, 80).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -3.15F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r221",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.15F, -1.4F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Five boxes. The 6.4 box at local x 0.45 reaches 5.91 in z, and the 5.1 box at 1.5
		// reaches 4.71.
		bone.addOrReplaceChild("palha_r222",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)).texOffs(102, 103)
						.addBox(-0.25F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F, new CubeDeformation(0.0F)).texOffs(103, 103)
						.addBox(1.5F, -0.45F, 0.0F, 0.15F, 0.15F, 5.1F, new CubeDeformation(0.0F)).texOffs(82, 82)
						.addBox(1.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.5F, new CubeDeformation(0.0F)).texOffs(82, 82)
						.addBox(0.45F, -0.35F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.25F, -1.9F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r223",
				CubeListBuilder.create().texOffs(100, 100).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(82, 82)
						.addBox(0.8F, -0.35F, 0.0F, 0.1F, 0.05F, 6.1F, new CubeDeformation(0.0F)).texOffs(84, 84)
						.addBox(0.55F, -0.5F, 0.0F, 0.2F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -1.65F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Five boxes use the corners 80, 101, 101, 103 and 83, so neighbouring boxes in one child
		// draw from separate texture regions.
		bone.addOrReplaceChild("palha_r224",
				CubeListBuilder.create().texOffs(80, 80).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)).texOffs(101, 101)
						.addBox(0.7F, -0.5F, 0.0F, 0.2F, 0.2F, 4.6F, new CubeDeformation(0.0F)).texOffs(101, 101)
						.addBox(-0.65F, -0.1F, 0.0F, 0.2F, 0.1F, 4.9F, new CubeDeformation(0.0F)).texOffs(103, 103)
						.addBox(0.5F, -0.5F, 0.0F, 0.15F, 0.2F, 5.4F, new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(0.05F, -0.5F, 0.0F, 0.2F, 0.2F, 6.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -1.5F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// The pivot y of -0.9 becomes root 23.1. The two boxes of 4.7 and 5.1 tilt to 4.34 and
		// 4.71 in z.
		bone.addOrReplaceChild("palha_r225",
				CubeListBuilder.create().texOffs(101, 101).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 4.7F,
						new CubeDeformation(0.0F)).texOffs(101, 101)
						.addBox(-0.8F, -0.5F, 0.0F, 0.2F, 0.2F, 5.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.2F, -0.9F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Three boxes step toward -x at local x -0.35, -0.55 and -0.85. The pivot (-7.85, -1.2)
		// becomes (0.15, 22.8, 10.6) in root space.
		bone.addOrReplaceChild("palha_r226",
				CubeListBuilder.create().texOffs(110, 110).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 4.1F,
						new CubeDeformation(0.0F)).texOffs(101, 101)
						.addBox(-0.55F, -0.45F, 0.0F, 0.15F, 0.15F, 4.8F, new CubeDeformation(0.0F)).texOffs(101, 101)
						.addBox(-0.85F, -0.5F, 0.0F, 0.2F, 0.2F, 5.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.85F, -1.2F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r227",
				CubeListBuilder.create().texOffs(80, 80).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.5F, -1.35F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r228",
				CubeListBuilder.create().texOffs(80, 80).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(0.0F, -0.45F, 0.0F, 0.15F, 0.15F, 5.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.6F, -1.45F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// The box at local x 1.05 is 0.3 tall, the tallest section in this child. Its 5.0 length
		// tilts to 4.62 in z.
		bone.addOrReplaceChild("palha_r229",
				CubeListBuilder.create().texOffs(101, 101).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(103, 103)
						.addBox(1.05F, -0.5F, 0.0F, 0.15F, 0.3F, 5.0F, new CubeDeformation(0.0F)).texOffs(84, 84)
						.addBox(0.0F, -0.35F, 0.0F, 0.05F, 0.1F, 5.7F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.95F, -1.6F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r230",
				CubeListBuilder.create().texOffs(101, 101).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.0F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.85F, -1.1F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r231",
				CubeListBuilder.create().texOffs(101, 101).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 4.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.8F, -1.0F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// The pivot (-8.4, -0.85) becomes (-0.4, 23.15, 10.6) in root space. The 4.9 box tilts to
		// 4.53 in z.
		bone.addOrReplaceChild("palha_r232",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 4.9F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.4F, -0.85F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r233",
				CubeListBuilder.create().texOffs(80, 80).addBox(-0.45F, -0.5F, 0.0F, 0.2F, 0.1F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -1.05F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r234",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.9F, -3.05F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r235",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.3F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.75F, -3.3F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Both boxes sit at local y -0.1 with a 0.2 x 0.1 section, at x -0.3 and 0.35. The 6.0 box
		// reaches 5.54 in z.
		bone.addOrReplaceChild("palha_r236",
				CubeListBuilder.create().texOffs(80, 80).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.7F,
						new CubeDeformation(0.0F)).texOffs(85, 85)
						.addBox(0.35F, -0.1F, 0.0F, 0.2F, 0.1F, 6.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.95F, -3.1F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r237",
				CubeListBuilder.create().texOffs(80, 80).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(86, 86)
						.addBox(0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.1F, -2.9F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Four boxes out to local x 1.85. The first, 0.2 x 0.2 x 5.0, uses texOffs(102, 102),
		// covering u 102 to 112.4.
		bone.addOrReplaceChild("palha_r238",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.2F, -0.5F, 0.0F, 0.2F, 0.2F, 5.0F,
						new CubeDeformation(0.0F)).texOffs(81, 81)
						.addBox(1.65F, -0.5F, 0.0F, 0.2F, 0.1F, 5.5F, new CubeDeformation(0.0F)).texOffs(81, 81)
						.addBox(1.45F, -0.45F, 0.0F, 0.15F, 0.15F, 5.6F, new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(0.5F, -0.45F, 0.0F, 0.15F, 0.15F, 6.2F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.5F, -2.7F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r239",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(102, 102)
						.addBox(-0.15F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F, new CubeDeformation(0.0F)).texOffs(85, 85)
						.addBox(0.4F, -0.45F, 0.0F, 0.15F, 0.15F, 6.1F, new CubeDeformation(0.0F)).texOffs(86, 86)
						.addBox(0.7F, -0.45F, 0.0F, 0.15F, 0.15F, 6.4F, new CubeDeformation(0.0F)).texOffs(86, 86)
						.addBox(1.1F, -0.5F, 0.0F, 0.2F, 0.2F, 6.1F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -2.4F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r240",
				CubeListBuilder.create().texOffs(81, 81).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)).texOffs(85, 86)
						.addBox(0.7F, -0.35F, 0.0F, 0.1F, 0.05F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.2F, -2.35F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// The third box uses texOffs(48, 48), a corner bone's own boxes also use, so they sample
		// shared texels.
		bone.addOrReplaceChild("palha_r241",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.2F,
						new CubeDeformation(0.0F)).texOffs(85, 85)
						.addBox(0.3F, -0.5F, 0.0F, 0.15F, 0.2F, 6.2F, new CubeDeformation(0.0F)).texOffs(48, 48)
						.addBox(0.7F, -0.5F, 0.0F, 0.15F, 0.2F, 6.5F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.4F, -2.15F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Six boxes, the most of any child in this run. They cover local x -0.3 to 1.8 around the
		// pivot at -9.45.
		bone.addOrReplaceChild("palha_r242",
				CubeListBuilder.create().texOffs(102, 102).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.1F,
						new CubeDeformation(0.0F)).texOffs(103, 103)
						.addBox(1.6F, -0.5F, 0.0F, 0.2F, 0.1F, 5.0F, new CubeDeformation(0.0F)).texOffs(82, 82)
						.addBox(1.45F, -0.5F, 0.0F, 0.1F, 0.2F, 5.8F, new CubeDeformation(0.0F)).texOffs(83, 83)
						.addBox(0.15F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F, new CubeDeformation(0.0F)).texOffs(84, 84)
						.addBox(0.35F, -0.1F, 0.0F, 0.2F, 0.1F, 6.1F, new CubeDeformation(0.0F)).texOffs(85, 85)
						.addBox(0.6F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-9.45F, -2.2F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// The boxes extend toward -x, to local -1.05, from the pivot at -7.45, down to bone x
		// -8.5.
		bone.addOrReplaceChild("palha_r243",
				CubeListBuilder.create().texOffs(103, 103).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.3F,
						new CubeDeformation(0.0F)).texOffs(86, 86)
						.addBox(-0.9F, -0.5F, 0.0F, 0.2F, 0.1F, 5.6F, new CubeDeformation(0.0F)).texOffs(86, 86)
						.addBox(-1.05F, -0.5F, 0.0F, 0.1F, 0.2F, 6.4F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.45F, -2.1F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r244",
				CubeListBuilder.create().texOffs(103, 103).addBox(-0.3F, -0.1F, 0.0F, 0.2F, 0.1F, 5.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.8F, -3.2F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r245",
				CubeListBuilder.create().texOffs(81, 81).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 5.5F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -2.95F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r246",
				CubeListBuilder.create().texOffs(81, 82).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 5.8F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.65F, -2.45F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r247",
				CubeListBuilder.create().texOffs(82, 82).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)).texOffs(84, 84)
						.addBox(-0.95F, -0.5F, 0.0F, 0.15F, 0.2F, 5.9F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.35F, -1.95F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r248",
				CubeListBuilder.create().texOffs(83, 83).addBox(-0.3F, -0.35F, 0.0F, 0.05F, 0.1F, 6.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -2.05F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r249",
				CubeListBuilder.create().texOffs(83, 83).addBox(-0.35F, -0.45F, 0.0F, 0.15F, 0.15F, 5.9F,
						new CubeDeformation(0.0F)).texOffs(84, 84)
						.addBox(-1.35F, -0.1F, 0.0F, 0.2F, 0.1F, 5.8F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-7.95F, -2.0F, 18.6F, -0.3927F, 0.0F, 0.0F));

		bone.addOrReplaceChild("palha_r250",
				CubeListBuilder.create().texOffs(85, 85).addBox(-0.35F, -0.5F, 0.0F, 0.15F, 0.2F, 6.1F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.45F, -2.85F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Last child added. The pivot (-8.55, -2.3, 18.6) becomes root (-0.55, 21.7, 10.6), and
		// its 0.1 x 0.05 x 6.4 box tilts to 5.91 in z.
		bone.addOrReplaceChild("palha_r251",
				CubeListBuilder.create().texOffs(85, 85).addBox(-0.35F, -0.35F, 0.0F, 0.1F, 0.05F, 6.4F,
						new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-8.55F, -2.3F, 18.6F, -0.3927F, 0.0F, 0.0F));

		// Every UV coordinate is divided by the texture width and height of 128, so texOffs(89,
		// 89) starts at 89/128 ≈ 0.695 of the texture. The pixel offsets here line up with texels
		// only when the bound texture is 128 x 128. For example, the bone box at texOffs(114, 116)
		// ends at u 116.4 and v 116.7.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}

	/**
	 * Changes no part, so the entity, limb and head arguments have no effect and the pose from
	 * createBodyLayer is drawn unchanged. Any movement has to come from the PoseStack the caller
	 * prepares before renderToBuffer.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * packedLight, packedOverlay and the packed color go to the part unchanged, so lighting,
	 * overlay and tint are decided entirely by the caller.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// ModelPart.render pushes the pose stack, applies bone's offset, draws its cubes and then
		// renders the palha children inside that same transform, which is why their pivots are in
		// bone space. It pops the stack afterwards, leaving the caller's pose as it was.
		bone.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
