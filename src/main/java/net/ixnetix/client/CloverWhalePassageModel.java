/*
 * Whale model that sways as it idles. It caches the parts along the body–back–tail chain and both
 * side fins. Each frame it resets every pose and adds sine offsets whose phase lag grows down the
 * tail, so the motion travels toward the fin while the side fins roll in opposite directions.
 * Rendering replaces the caller's color with a fixed tint.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.model.Modelwhale;
import net.ixnetix.entity.WhalePassageEntity;
import net.minecraft.client.model.geom.ModelPart;

/** Whale model with an idle swimming motion for the whale passage. */
public final class CloverWhalePassageModel extends Modelwhale<WhalePassageEntity> {
	private final ModelPart root, body, back, tail, tail2, tail3, tail4, fin, left, right;

	public CloverWhalePassageModel(ModelPart root) {
		super(root);
		this.root = root;
		body = root.getChild("All").getChild("Body");
		back = body.getChild("Back");
		tail = back.getChild("Tail");
		tail2 = tail.getChild("Tail2");
		tail3 = tail2.getChild("Tail3");
		tail4 = tail3.getChild("Tail4");
		fin = tail4.getChild("Fin");
		left = body.getChild("Finleft");
		right = body.getChild("Finright");
	}

	@Override
	public void setupAnim(WhalePassageEntity entity, float walk, float amount, float age,
		float yaw, float pitch) {
		// Every offset below is added, so resetting first keeps them from accumulating across
		// frames.
		root.getAllParts().forEach(ModelPart::resetPose);
		// 0.16 rad per tick, so one full sway takes about 39 ticks (2π / 0.16).
		float phase = age * 0.16F;
		body.y += (float) Math.sin(phase) * 0.65F;
		body.xRot += (float) Math.sin(phase) * 0.025F;
		// The lag grows from 0.35 rad at the back to 2.00 rad at the fin, which sends a wave down
		// the tail.
		back.xRot += (float) Math.sin(phase - 0.35F) * 0.045F;
		tail.xRot += (float) Math.sin(phase - 0.65F) * 0.100F;
		tail2.xRot += (float) Math.sin(phase - 1.05F) * 0.110F;
		tail3.xRot += (float) Math.sin(phase - 1.40F) * 0.12F;
		tail4.xRot += (float) Math.sin(phase - 1.75F) * 0.12F;
		fin.xRot += (float) Math.sin(phase - 2.00F) * 0.10F;
		// The fins run at three quarters of the body's speed with opposite signs, so they roll as
		// mirror images.
		left.zRot += (float) Math.sin(phase * 0.75F) * 0.09F;
		right.zRot -= (float) Math.sin(phase * 0.75F) * 0.09F;
	}

	/**
	 * The color argument from the caller is ignored.
	 */
	@Override
	public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
		// Fixed semi-transparent orange tint.
		super.renderToBuffer(pose, buffer, light, overlay, 0x70FF9D36);
	}
}
