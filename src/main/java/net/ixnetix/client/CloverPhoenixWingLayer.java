/*
 * Draws two client-side fire effects after each visible player renders, both turned to the body
 * yaw and scaled with the player. Robe flames go through CloverPhoenixRobeVisual while visualTicks
 * is positive, and wings are drawn while CloverPhoenixWings reports them active. Each wing is a
 * 12-segment shoulder strip plus two rows of 13 feathers, each feather an 8-segment ribbon with a
 * raised spine. All geometry is rebuilt each frame from tickCount plus the partial tick, so the
 * wings sway and flutter.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.ixnetix.magic.CloverPhoenixFeatherRobe;
import net.ixnetix.magic.CloverPhoenixWings;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client-only fire wings, drawn after the player with an unlit position-color shader.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverPhoenixWingLayer {
	/**
	 * Untextured position-colour quads, unculled so both faces show.
	 */
	private static final RenderType FIRE = RenderType.create("phoenix_wing_feathers", DefaultVertexFormat.POSITION_COLOR,
			VertexFormat.Mode.QUADS, 131072, false, false,
			RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
					.setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

	@SubscribeEvent
	public static void draw(RenderPlayerEvent.Post event) {
		Player player = event.getEntity();
		if (player.isInvisible())
			return;
		int robeTicks = CloverPhoenixFeatherRobe.visualTicks(player);
		if (robeTicks > 0) {
			PoseStack pose = event.getPoseStack();
			pose.pushPose();
			// Negated interpolated body yaw, so the effects follow the body rather than the head.
			pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(event.getPartialTick(), player.yBodyRotO, player.yBodyRot)));
			float scale = player.getScale();
			pose.scale(scale, scale, scale);
			CloverPhoenixRobeVisual.render(pose, event.getMultiBufferSource(), player.tickCount + event.getPartialTick(), robeTicks);
			pose.popPose();
		}
		// Wings do not depend on the robe; both can draw in one frame.
		if (!CloverPhoenixWings.active(player))
			return;
		render(player, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource());
	}

	public static void render(LivingEntity player, float dt, PoseStack poses, MultiBufferSource buffers) {
		float time = player.tickCount + dt;
		VertexConsumer out = buffers.getBuffer(FIRE);
		poses.pushPose();
		poses.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(dt, player.yBodyRotO, player.yBodyRot)));
		float scale = player.getScale();
		poses.scale(scale, scale, scale);
		// Anchors the wings lower while crouching and 0.15 back.
		poses.translate(0, player.isCrouching() ? 1.14D : 1.36D, -0.15D);
		for (int side : new int[]{ -1, 1 }) {
			poses.pushPose();
			// Sways 15±12 degrees in yaw with a period near 45 ticks, mirrored by side.
			poses.mulPose(Axis.YP.rotationDegrees(side * (15 + 12 * Mth.sin(time * 0.14f))));
			poses.mulPose(Axis.ZP.rotationDegrees(side * (4 + 6 * Mth.cos(time * 0.14f))));
			for (int i = 0; i < 12; i++) {
				float v = i / 12f;
				float next = (i + 1) / 12f;
				// Edge 0 is the strip's upper border and edge 1 its lower.
				quad(out, poses.last(), shoulder(side, v, 0), shoulder(side, v, 1), shoulder(side, next, 1), shoulder(side, next, 0), 0xFFBB76, 0xFC563C);
			}
			// Pass 0 draws full-length feathers; pass 1 draws a 60% row shifted 0.095 in z.
			for (int pass = 0; pass < 2; pass++) {
				// Thirteen feathers, from the wing tip (v = 1) inward.
				for (int i = 12; i >= 0; i--)
					feather(out, poses.last(), side, i / 12f, pass, time);
			}
			poses.popPose();
		}
		poses.popPose();
	}

	private static Point shoulder(int side, float v, float edge) {
		// Height rises along the span with a bump peaking mid-wing; thickness bulges there too.
		float profile = 0.09f + 0.85f * v + 0.20f * Mth.sin(v * 3.14f);
		float thickness = 0.11f + 0.25f * Mth.sin(v * 3.14f);
		return new Point(side * (0.09f + 1.72f * v), profile + (1 - edge * 2) * thickness, -0.12f - 0.20f * v);
	}

	private static void feather(VertexConsumer out, PoseStack.Pose pose, int side, float v, int row, float time) {
		float x0 = 0.10f + 1.72f * v;
		float y0 = 0.07f + 0.85f * v + 0.20f * Mth.sin(v * 3.14f);
		float primary = row == 0 ? 1.0f : 0.60f;
		float length = primary * (0.65f + 0.82f * v);
		float width = (row == 0 ? 0.19f : 0.17f) + 0.08f * v;
		// The phase varies with v so a wave runs along the wing; scaled by t, so bases stay fixed
		// and tips move most.
		float flutter = Mth.sin(time * 0.19f - v * 5) * 0.07f;
		Point previousA = null, previousB = null, previousTip = null;
		for (int j = 0; j <= 8; j++) {
			float t = j / 8f;
			float arch = t * length * (0.17f + 1.00f * v);
			float x = x0 + arch;
			float y = y0 + t * length * (-1.03f + 0.80f * v) + 0.12f * Mth.sin(t * 3.14f) + flutter * t * t;
			float z = -0.10f - 0.20f * v - 0.26f * t + row * 0.095f + flutter * t;
			// Widest mid-feather and exactly zero at t = 1, giving a pointed tip.
			float halfWidth = width * (0.65f + 0.6f * Mth.sin(t * 3.14f)) * (1 - t * t);
			Point a = new Point(side * (x - halfWidth * (1.03f - 0.80f * v)), y - halfWidth * (0.17f + v), z);
			Point b = new Point(side * (x + halfWidth * (1.03f - 0.80f * v)), y + halfWidth * (0.17f + v), z);
			// Spine lifted 0.045 in z so each feather has a ridge.
			Point tip = new Point(side * x, y, z + 0.045f);
			// The first sample only seeds the previous points, so 8 segments make 16 quads.
			if (j > 0) {
				quad(out, pose, previousA, previousTip, tip, a, 0xFF7046, row == 0 ? 0xFFAF6C : 0xFF8452);
				quad(out, pose, previousTip, previousB, b, tip, row == 0 ? 0xFFAF6C : 0xFF8452, 0xF44730);
			}
			previousA = a;
			previousB = b;
			previousTip = tip;
		}
	}

	private static void quad(VertexConsumer out, PoseStack.Pose pose, Point a, Point b, Point c, Point d, int center, int edgeColor) {
		// a and d take the centre colour and b and c the edge colour, so colour blends across each
		// quad.
		vertex(out, pose, a, center);
		vertex(out, pose, b, edgeColor);
		vertex(out, pose, c, edgeColor);
		vertex(out, pose, d, center);
	}

	private static void vertex(VertexConsumer out, PoseStack.Pose pose, Point p, int rgb) {
		// Alpha is forced to opaque.
		out.addVertex(pose.pose(), p.x, p.y, p.z).setColor(0xFF000000 | rgb);
	}

	private record Point(float x, float y, float z) {
	}
}
