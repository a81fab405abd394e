/*
 * Builds one fixed tree of named parts that hold no cubes and carry only pivots and rotations, for
 * a 256 by 256 texture. The names are the keys the layer uses, spaces included, so renaming a part
 * here breaks its lookup there. Parts added under the root move alone; the tail segments are
 * nested, so each one moves with every segment above it.
 */
package net.ixnetix.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The part tree of the Canis devil union form, as CloverNachtUnionLayer looks its parts up and
 * animates them: the head, body and chain pieces, the nested tail (tail, tail2 ... tail10), and
 * one devil arm and demon leg per side, pivoted at the player's own arm and leg joints. The cubes
 * are art and are left blank here; the root poses of the shared pieces are those of ModelCanis.
 */
public final class CloverCanisGeometry {
	private CloverCanisGeometry() {
	}

	/**
	 * Each call builds a new mesh, so the caller bakes the result once and keeps it.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// hat and hat2 mirror each other across x: same y, z and tilt, with the x offset negated.
		partdefinition.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.4289F, -7.1231F, -5.4542F, -0.2793F, 0.0F, 0.0F));
		partdefinition.addOrReplaceChild("hat2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.4289F, -7.1231F, -5.4542F, -0.2793F, 0.0F, 0.0F));
		// These parts pivot 24 units down the y axis; demon leg alone sits one unit lower, at 25.
		partdefinition.addOrReplaceChild("mask", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("horns", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("clothes", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("cinto", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("manto de cima", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("manto de baixo", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("devil arm", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		partdefinition.addOrReplaceChild("demon leg", CubeListBuilder.create(), PartPose.offset(0.0F, 25.0F, 0.0F));
		// colar and colar4 are a mirrored pair, as are colar2 and colar3: x offset, y rotation and
		// z rotation flip sign.
		partdefinition.addOrReplaceChild("colar", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.1246F, -0.1106F, -4.1939F, -0.5402F, 0.1733F, -0.2755F));
		partdefinition.addOrReplaceChild("colar2", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.1318F, 1.3459F, -4.2218F, -0.5051F, 0.3061F, -0.1472F));
		partdefinition.addOrReplaceChild("colar3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.1318F, 1.3459F, -4.2218F, -0.5051F, -0.3061F, 0.1472F));
		partdefinition.addOrReplaceChild("colar4", CubeListBuilder.create(), PartPose.offsetAndRotation(0.1246F, -0.1106F, -4.1939F, -0.5402F, -0.1733F, 0.2755F));

		// Each tail offset adds to its parent's, so before any rotation tail3's pivot lies at
		// (-0.1929, 12, 4.7) plus (-0.4, 0.6, 5.8), which is (-0.5929, 12.6, 10.5). Turning an
		// upper segment swings every segment after it.
		PartDefinition tail = partdefinition.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));
		PartDefinition tail2 = tail.addOrReplaceChild("tail2", CubeListBuilder.create(), PartPose.offset(-0.1929F, 12.0F, 4.7F));
		PartDefinition tail3 = tail2.addOrReplaceChild("tail3", CubeListBuilder.create(), PartPose.offset(-0.4F, 0.6F, 5.8F));
		PartDefinition tail4 = tail3.addOrReplaceChild("tail4", CubeListBuilder.create(), PartPose.offset(-0.6F, 0.4F, 4.0F));
		PartDefinition tail5 = tail4.addOrReplaceChild("tail5", CubeListBuilder.create(), PartPose.offset(-0.3F, 0.4F, 2.3F));
		PartDefinition tail6 = tail5.addOrReplaceChild("tail6", CubeListBuilder.create(), PartPose.offset(-0.2F, 0.4F, 4.7F));
		PartDefinition tail7 = tail6.addOrReplaceChild("tail7", CubeListBuilder.create(), PartPose.offset(-0.4F, 0.4F, 4.0F));
		PartDefinition tail8 = tail7.addOrReplaceChild("tail8", CubeListBuilder.create(), PartPose.offset(-0.2F, 0.4F, 4.0F));
		PartDefinition tail9 = tail8.addOrReplaceChild("tail9", CubeListBuilder.create(), PartPose.offset(-0.3F, 0.4F, 4.0F));
		// tail10 closes the chain, so its definition is not kept.
		tail9.addOrReplaceChild("tail10", CubeListBuilder.create(), PartPose.offset(-0.4F, 0.4F, 4.0F));

		// The layer subtracts these pivots again after the player's joint transform.
		partdefinition.addOrReplaceChild("devil_arm_left", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
		// The right side mirrors the left on x. These values match the humanoid arm pivots (±5, 2)
		// and leg pivots (±1.9, 12).
		partdefinition.addOrReplaceChild("devil_arm_right", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
		partdefinition.addOrReplaceChild("demon_leg_left", CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));
		partdefinition.addOrReplaceChild("demon_leg_right", CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));

		// Any cubes added later must take their UVs from within this 256 by 256 texture.
		return LayerDefinition.create(meshdefinition, 256, 256);
	}
}
