/*
 * Renders the entity on the player model with an armour layer and two extra shoulder cubes. The
 * entity is hidden while rushMode is non-zero unless a puppet controller exists. JackModel builds
 * each shoulder from six cubes that each keep a single face, then draws them after the base model.
 * Each shoulder is placed through its arm's transform, so it follows the arm's animation.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import net.ixnetix.client.CloverPuppetAvatarClient;
import net.ixnetix.entity.JackTheRipperEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class JackTheRipperRenderer extends HumanoidMobRenderer<JackTheRipperEntity, PlayerModel<JackTheRipperEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/jacktexture.png");

	public JackTheRipperRenderer(EntityRendererProvider.Context context) {
		// Passing false to PlayerModel gives the wide-arm player model; the shadow radius is 0.5.
		super(context, new JackModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
		this.addLayer(new HumanoidArmorLayer(this, new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
				new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager()));
	}

	private static final class JackModel extends PlayerModel<JackTheRipperEntity> {
		/**
		 * The right shoulder is offset to x -3 and the left to x -1, both relative to their arm's
		 * pivot, because each is drawn after that arm's translateAndRotate.
		 */
		private final ModelPart rightShoulder = shoulder(-3.0F);
		private final ModelPart leftShoulder = shoulder(-1.0F);

		JackModel(ModelPart root) {
			super(root, false);
		}

		private static ModelPart shoulder(float x) {
			ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
			for (Direction face : Direction.values()) {
				// Each face reads its own u and v from the 64x64 texture. Because each cube keeps
				// only the face in Set.of(face), the six cubes together form one box whose faces
				// use different texture spots. The 0.26 inflation makes the box slightly larger
				// than 4x4x4.
				int u = switch (face) { case DOWN, NORTH -> 28; case UP, EAST -> 24; case WEST -> 32; case SOUTH -> 20; };
				int v = face.getAxis() == Direction.Axis.Y ? 36 : 32;
				cubes.add(new ModelPart.Cube(u, v, x, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F,
						0.26F, 0.26F, 0.26F, false, 64.0F, 64.0F, Set.of(face)));
			}
			return new ModelPart(cubes, Map.of());
		}

		@Override
		public void renderToBuffer(PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
			super.renderToBuffer(pose, vertices, light, overlay, color);
			// Each shoulder gets its own push and pop, so the right arm's transform does not carry
			// over to the left shoulder.
			pose.pushPose(); rightArm.translateAndRotate(pose);
			rightShoulder.render(pose, vertices, light, overlay, color); pose.popPose();
			pose.pushPose(); leftArm.translateAndRotate(pose);
			leftShoulder.render(pose, vertices, light, overlay, color); pose.popPose();
		}
	}

	@Override
	public void render(JackTheRipperEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// When a puppet controller is present the entity is always drawn; otherwise it is drawn
		// only when rushMode is 0. When the check fails, nothing is drawn, including whatever
		// super.render would add.
		if (CloverPuppetAvatarClient.controller(entity) != null || entity.rushMode() == 0) {
			super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
		}
	}

	@Override
	public ResourceLocation getTextureLocation(JackTheRipperEntity entity) {
		return entityTexture;
	}
}
