/*
 * Draws the spirit-dive effect over the fuegoleon model while the entity reports that state. It
 * draws textured arm armour that copies the pose of the model's arms. It then builds flat,
 * full-bright triangles for flames at the jaw and for flame wings on the back. The two sides are
 * drawn by mirroring the same points. The layer relies on the parent model being posed before it
 * runs.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverSpiritDiveArmor;
import net.ixnetix.client.CloverSpiritDiveTextures;
import net.ixnetix.client.model.Modelfuegoleon;
import net.ixnetix.entity.FuegoleonFinalArcEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class FuegoleonSpiritDiveLayer extends RenderLayer<FuegoleonFinalArcEntity, Modelfuegoleon<FuegoleonFinalArcEntity>> {
	/**
	 * A plain white texture sampled at one point lets the vertex colour alone set each facet's
	 * colour.
	 */
	private static final ResourceLocation WHITE = ResourceLocation.parse("neoforge:textures/white.png");
	/**
	 * The armour is baked once per layer instance and reused every frame.
	 */
	private final ModelPart armor = CloverSpiritDiveArmor.layer(true).bakeRoot();

	FuegoleonSpiritDiveLayer(FuegoleonFinalArcRenderer renderer) {
		super(renderer);
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, FuegoleonFinalArcEntity captain, float stride, float movement, float partialTick, float age, float headYaw, float headPitch) {
		// Nothing is drawn unless spirit dive is active and the entity is visible.
		if (!captain.spiritDive() || captain.isInvisible()) return;
		Modelfuegoleon<FuegoleonFinalArcEntity> model = getParentModel();
		VertexConsumer scales = buffers.getBuffer(RenderType.entityCutoutNoCull(CloverSpiritDiveTextures.texture("Salamander")));
		ModelPart leftArm = armor.getChild("left_arm"), rightArm = armor.getChild("right_arm");
		// copyFrom takes over the arm's position and rotation, so the armour follows the current
		// animation pose.
		leftArm.copyFrom(model.LeftArm);
		rightArm.copyFrom(model.RightArm);
		// 0xF000F0 is full-bright light, so the armour ignores the light around it.
		leftArm.render(pose, scales, 0xF000F0, OverlayTexture.NO_OVERLAY);
		rightArm.render(pose, scales, 0xF000F0, OverlayTexture.NO_OVERLAY);

		VertexConsumer fire = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
		// Side -1 draws the mirror image of side 1, so one set of points serves both halves.
		for (int side : new int[]{-1, 1}) {
			pose.pushPose();
			// Head flames use the head's transform, so they turn and tilt with the head.
			model.Head.translateAndRotate(pose);
			// Mirroring on x reverses triangle winding, which stays visible because this render
			// type does not cull faces.
			pose.scale(side, 1F, 1F);
			Vec3 jaw = new Vec3(0.20D, -0.41D, 0.03D), flame = new Vec3(0.33D, -0.60D, 0.14D), ember = new Vec3(0.35D, -0.78D, 0.27D);
			facet(pose, fire, jaw.add(-0.08D, 0D, 0D), jaw.add(0.06D, 0.03D, 0D), flame, 0xFFDC4C18);
			facet(pose, fire, jaw.add(-0.08D, 0D, 0D), flame, jaw.add(0D, 0D, 0.13D), 0xFFFFB03B);
			facet(pose, fire, flame.add(-0.055D, 0D, 0D), flame.add(0.045D, 0.045D, 0D), ember, 0xFFFFAE38);
			pose.popPose();

			pose.pushPose();
			model.Body.translateAndRotate(pose);
			pose.translate(0.20D * side, 0.17D, 0.13D);
			// The yaw swings between -30 and -6 degrees, flipped per side. With 0.17 radians per
			// tick, one flap takes about 37 ticks.
			pose.mulPose(Axis.YP.rotationDegrees(side * (float) (-18D + 12D * Math.sin(age * 0.17D))));
			pose.scale(side, 1F, 1F);
			// Each wing facet fans out from bendJoint, and the points are in body space after the
			// translate, turn and mirror.
			Vec3 root = Vec3.ZERO, bendJoint = new Vec3(0.65D, -0.65D, 0.22D), shoulder = new Vec3(0.42D, -0.22D, 0.19D);
			Vec3 outer = new Vec3(1.40D, -0.40D, 0.48D), middle = new Vec3(1.08D, 0.04D, 0.48D), inner = new Vec3(0.74D, 0.32D, 0.38D);
			facet(pose, fire, root, shoulder, bendJoint, 0xFFFF9A25);
			facet(pose, fire, bendJoint, shoulder, inner, 0xFFE64A1A);
			facet(pose, fire, bendJoint, inner, new Vec3(0.87D, 0.03D, 0.43D), 0xFFFF7824);
			facet(pose, fire, bendJoint, new Vec3(0.87D, 0.03D, 0.43D), middle, 0xFFD7431B);
			facet(pose, fire, bendJoint, middle, new Vec3(1.15D, -0.25D, 0.43D), 0xFFFF7824);
			facet(pose, fire, bendJoint, new Vec3(1.15D, -0.25D, 0.43D), outer, 0xFFE64A1A);
			facet(pose, fire, bendJoint, bendJoint.add(0D, 0.045D, -0.012D), outer, 0xFFFFCC5A);
			pose.popPose();
		}
	}

	// Emits a triangle as a quad with the last vertex repeated.
	private static void facet(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, Vec3 c, int color) {
		vertex(pose, out, a, color);
		vertex(pose, out, b, color);
		vertex(pose, out, c, color);
		vertex(pose, out, c, color);
	}

	private static void vertex(PoseStack pose, VertexConsumer out, Vec3 point, int color) {
		// UV stays at the middle of the white texture, and the normal is a fixed -Z turned by the
		// pose rather than worked out per facet.
		out.addVertex(pose.last().pose(), (float) point.x, (float) point.y, (float) point.z).setColor(color).setUv(0.5F, 0.5F)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose.last(), 0F, 0F, -1F);
	}
}
