/*
 * Draws a humanoid mob and, while its lash is active, two textured tendril tubes that follow point
 * paths from CloverDavid.tendril. The animated model reads entity.lashAge to raise the arms and
 * sway the body over a window that ends at lash age 38. render uses the same cutoff to decide
 * whether to build tendril geometry, and shouldRender uses it to widen culling toward
 * entity.lashAim. render first draws the body through MobRenderer, then sweeps rings along each
 * path and emits the quads with the mud texture through the vertex helper.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.ixnetix.client.model.Modelcorpse_three_david;
import net.ixnetix.entity.No3DavidEntity;
import net.ixnetix.network.CloverDavid;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class No3DavidRenderer extends MobRenderer<No3DavidEntity, Modelcorpse_three_david<No3DavidEntity>> {

	private static final ResourceLocation BODY = ResourceLocation.parse("ixnetix:textures/entities/corpse_three_david.png");
	private static final ResourceLocation MUD = ResourceLocation.parse("ixnetix:textures/entities/david_mud.png");

	public No3DavidRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelcorpse_three_david<>(context.bakeLayer(Modelcorpse_three_david.LAYER_LOCATION)) {
			@Override
			public void setupAnim(No3DavidEntity entity, float limb, float speed, float age, float yaw, float pitch) {
				RightArm.resetPose();
				LeftArm.resetPose();
				RightLeg.resetPose();
				LeftLeg.resetPose();
				Head.resetPose();

				// Legs swing in opposite directions, scaled by speed, so an idle mob with speed 0
				// stands still; further down, the arms reuse gait at 0.4 with the opposite sign to
				// counter-swing.
				float gait = (float) Math.cos(limb * 0.65F) * speed;
				Head.yRot += (float) Math.toRadians(yaw);
				Head.xRot += (float) Math.toRadians(pitch);
				RightLeg.xRot += gait;
				LeftLeg.xRot -= gait;

				// Subtracting tickCount from age leaves the partial tick, so the pose follows the
				// same interpolated lash age that render computes.
				float tendrilAge = entity.lashAge(age - entity.tickCount);
				// The envelope rises over the first 8 units, holds at 1, and falls over the last 9
				// before 38: age 4 gives 0.5, age 20 gives 1, age 34 gives about 0.44, and 38 or
				// more gives 0.
				float lash = tendrilAge < 38 ? Math.min(1, Math.min(tendrilAge / 8, (38 - tendrilAge) / 9)) : 0;

				RightHand.resetPose();
				LeftHand.resetPose();
				Body.resetPose();

				// The sway is faded by the envelope, so the body and hands return to their reset
				// pose once lash reaches 0.
				float lurch = (float) Math.sin(tendrilAge * 0.27) * lash;
				Body.yRot += lurch * 0.23F;
				RightHand.zRot += lurch * 0.4F;
				LeftHand.zRot -= lurch * 0.4F;
				// At full lash both arms lift by 1.35 radians and splay outward by 0.32, with the
				// walk swing still added on top.
				RightArm.xRot -= 1.35F * lash + gait * 0.4F;
				LeftArm.xRot -= 1.35F * lash - gait * 0.4F;
				RightArm.zRot += 0.32F * lash;
				LeftArm.zRot -= 0.32F * lash;
			}
		}, 0.50F);
	}

	/**
	 * The fallback still respects the entity's render distance. It stretches the bounding box
	 * toward lashAim and pads it by 3 on every side, so a tendril reaching into view keeps the
	 * renderer active while the body is off screen.
	 */
	@Override
	public boolean shouldRender(No3DavidEntity entity, Frustum camera, double x, double y, double z) {
		if (super.shouldRender(entity, camera, x, y, z)) {
			return true;
		}
		// Keep rendering while the tendrils reach into view even if the body itself is culled
		return entity.lashAge(0) < 38
				&& entity.shouldRenderAtSqrDistance(entity.distanceToSqr(x, y, z))
				&& camera.isVisible(entity.getBoundingBox().expandTowards(entity.lashAim()).inflate(3));
	}

	@Override
	public ResourceLocation getTextureLocation(No3DavidEntity entity) {
		return BODY;
	}

	@Override
	public void render(No3DavidEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		super.render(entity, yaw, partial, pose, buffers, light);

		float age = entity.lashAge(partial);
		// Past lash age 38 no tendril geometry is built, which matches the model envelope reaching
		// 0.
		if (age >= 38) {
			return;
		}

		VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(MUD));

		// Sweep an 8-sided ring along each tendril path and stitch consecutive rings into quads
		for (int side : new int[]{-1, 1}) {
			// Each side value, -1 and 1, gives one tendril; a path with fewer than two points
			// cannot form a segment and is skipped.
			List<Vec3> path = CloverDavid.tendril(entity, side, age);
			if (path.size() < 2) {
				continue;
			}

			Vec3[] previous = null;
			for (int i = 0; i < path.size(); i++) {
				// t runs from 0 at the first point to 1 at the last; the size check above rules
				// out division by zero.
				double t = (double) i / (path.size() - 1);
				// Differencing the neighbouring points, clamped at both ends, gives a smoothed
				// tangent at each point.
				Vec3 along = path.get(Math.min(i + 1, path.size() - 1)).subtract(path.get(Math.max(0, i - 1))).normalize();
				// Crossing a near-vertical tangent with the y axis would give an almost zero
				// vector, so the x axis is used once |y| exceeds 0.96.
				Vec3 across = along.cross(Math.abs(along.y) > 0.96 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
				Vec3 up = along.cross(across);
				// Ring centres are made relative to entity.position() because the pose stack is
				// already placed at the entity.
				Vec3 center = path.get(i).subtract(entity.position());
				// The radius tapers from 0.385 at the base (t=0) to 0.045 at the tip (t=1). A
				// ripple of up to ten percent moves along the tube as age grows.
				double radius = (0.045 + 0.34 * Math.pow(1 - t, 0.56))
						* (1 + 0.10 * Math.sin(t * 16 - age * 0.42));

				Vec3[] ring = new Vec3[8];
				for (int j = 0; j < 8; j++) {
					// Each step turns by 45 degrees, so eight points close the ring.
					double angle = j * Math.PI / 4;
					ring[j] = center.add(across.scale(Math.cos(angle) * radius))
							.add(up.scale(Math.sin(angle) * radius));
				}

				if (previous != null) {
					for (int j = 0; j < 8; j++) {
						int next = (j + 1) % 8;
						// All four vertices of a face share one outward normal, taken through the
						// midpoint of that face's edge.
						Vec3 normal = ring[j].add(ring[next]).scale(0.5).subtract(center).normalize();
						// v advances by 1/8 per segment and scrolls by 0.025 per unit of age. u
						// covers 1/8 per face, so the eight faces span the texture width once.
						float v = (i - 1) / 8f - age * 0.025F;
						float u = j / 8f;
						vertex(out, pose, previous[j], normal, u, v, light);
						vertex(out, pose, previous[next], normal, u + 0.125F, v, light);
						vertex(out, pose, ring[next], normal, u + 0.125F, v + 0.125F, light);
						vertex(out, pose, ring[j], normal, u, v + 0.125F, light);
					}
				}
				// The ring is kept so the next path point can be stitched to it; the first point
				// only seeds previous.
				previous = ring;
			}
		}
	}

	/**
	 * Emits one vertex transformed by the current pose, coloured opaque white, with no overlay
	 * tint and the entity's packed light.
	 */
	private static void vertex(VertexConsumer out, PoseStack pose, Vec3 at, Vec3 normal, float u, float v, int light) {
		out.addVertex(pose.last().pose(), (float) at.x, (float) at.y, (float) at.z).setColor(255, 255, 255, 255).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
	}
}
