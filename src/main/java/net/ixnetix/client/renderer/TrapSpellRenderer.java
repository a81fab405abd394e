/*
 * Draws a trap's magic circle entirely from colored quads generated in code, layered as rings, a
 * rune band, diamonds, glyphs and a core sigil. The overridden render draws nothing, so the circle
 * appears only when renderAfterWater is called; dungeonCircle and preview reuse the same layer
 * helpers with caller-given age, fade and scale. Every layer reduces its shape to lines, arcs or
 * rings, which end in addQuad and addVertex writing four positioned, colored, UV-mapped vertices.
 * Each entry point pushes a pose and fetches the trapSpell buffer before calling the helpers, then
 * pops the pose.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.client.CloverTrapRevealState;
import net.ixnetix.entity.TrapSpellEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class TrapSpellRenderer extends EntityRenderer<TrapSpellEntity> {
	/**
	 * Only returned by getTextureLocation; none of the drawing methods below refer to it.
	 */
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/invisible.png");
	/**
	 * Quads per full ring in addRing, so each quad spans 2π/72, or 5 degrees.
	 */
	private static final int CIRCLE_SEGMENTS = 72;
	
	public TrapSpellRenderer(EntityRendererProvider.Context context) {
		super(context);
		// Zero radius so no ground shadow is drawn under the circle.
		this.shadowRadius = 0F;
	}
	
	/**
	 * Draws nothing; the circle is drawn by renderAfterWater instead.
	 */
	@Override
	public void render(TrapSpellEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
	}
	
	/**
	 * Fades the circle in over the first 8 ticks, fades it out over 12 ticks once state is 2, and
	 * dims armed traps to 38%. It then applies size scaling and turns the circle's up axis onto
	 * the entity's facing normal before drawing the layers.
	 */
	public void renderAfterWater(TrapSpellEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
		// An armed trap (state 0) is only drawn once it has been revealed.
		if (entity.state() != 0 || CloverTrapRevealState.visible(entity)) {
			// Age in fractional ticks, so the animation moves smoothly between ticks.
			float age = entity.tickCount + partialTick;
			// Example: age 4 gives 4/8 = 0.5, which smooths to 0.5; age 8 or more gives 1.
			float expansion = smooth(Mth.clamp(age / 8F, 0F, 1F));
			// In state 2, stateTicks 6 gives 6/12 = 0.5 and a fade of 0.5; at 12 ticks the fade
			// reaches 0.
			float releaseFade = entity.state() == 2
					? 1F - smooth(Mth.clamp((entity.stateTicks() + partialTick) / 12F, 0F, 1F))
					: 1F;
			float alphaScale = expansion * releaseFade;
			// Example: a fully expanded armed trap ends with alphaScale 0.38, so glow = floor(225
			// * 0.38) = 85.
			if (entity.state() == 0) alphaScale *= 0.38F;
			// Skips all drawing once the circle is nearly invisible, as at the end of the release
			// fade; this return comes before pushPose, so nothing is left unpopped.
			if (alphaScale <= 0.005F) return;
			
			poseStack.pushPose();
			// The two scale calls stack: an entity that is both body-bound and paralysis would be
			// scaled by 0.159 * 0.28 ≈ 0.0445.
			if (entity.isBodyBound()) poseStack.scale(0.159F, 0.159F, 0.159F);
			if (entity.isParalysis() || entity.isPitfall()) poseStack.scale(0.28F, 0.28F, 0.28F);
			Vec3 normal = entity.facingNormal();
			// Rotates local +Y onto the facing normal, so rings built in the XZ plane lie flat
			// against the surface the trap faces.
			poseStack.mulPose(new Quaternionf().rotationTo(new Vector3f(0F, 1F, 0F), new Vector3f((float) normal.x, (float) normal.y, (float) normal.z)));
			// This translate happens in the rotated frame, so it lifts the circle slightly along
			// the normal, off the surface it lies on.
			poseStack.translate(0D, 0.035D, 0D);
			Matrix4f matrix = poseStack.last().pose();
			VertexConsumer buffer = bufferSource.getBuffer(CloverRenderTypes.trapSpell());
			
			int glow = Mth.floor(225F * alphaScale);
			// Layers using slow and reverse turn in opposite directions at different rates.
			float slow = age * 0.0065F;
			float reverse = -age * 0.011F;
			addRing(buffer, matrix, 5.35F, 0.075F, slow, 244, 252, 255, glow);
			addRing(buffer, matrix, 5.05F, 0.035F, reverse, 196, 234, 255, Mth.floor(glow * 0.92F));
			addRing(buffer, matrix, 4.52F, 0.045F, slow, 236, 249, 255, Mth.floor(glow * 0.86F));
			addRuneBand(buffer, matrix, age, alphaScale);
			addDiamond(buffer, matrix, slow * 0.35F, 4.12F, 0.055F, 246, 253, 255, Mth.floor(glow * 0.93F));
			addDiamond(buffer, matrix, reverse * 0.25F + ((float) Math.PI / 4F), 2.25F, 0.035F, 183, 229, 255, Mth.floor(glow * 0.62F));
			addCardinalGlyphs(buffer, matrix, age, alphaScale);
			addCoreSigil(buffer, matrix, age, alphaScale);
			// Absorption spirals show only in state 1 for non-paralysis traps; the release flash
			// shows only in state 2.
			if (entity.state() == 1 && !entity.isParalysis()) {
				addAbsorption(buffer, matrix, entity, age, partialTick, alphaScale);
			} else if (entity.state() == 2) {
				addReleaseFlash(buffer, matrix, entity, age, partialTick, alphaScale);
			}
			// Pops the pose pushed above, leaving the caller's PoseStack as it was.
			poseStack.popPose();
		}
	}
	
	/**
	 * Draws the layered circle without an entity, from an age and fade the caller supplies. The
	 * scale 0.46082947 shrinks the outer ring's 5.35 radius to about 2.47, and the third ring here
	 * does not rotate.
	 */
	public static void dungeonCircle(PoseStack pose, MultiBufferSource buffers, float age, float alphaScale) {
		pose.pushPose();
		float scale = 0.46082947F;
		pose.scale(scale, scale, scale);
		Matrix4f matrix = pose.last().pose();
		VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.trapSpell());
		int glow = Mth.floor(225F * alphaScale);
		addRing(buffer, matrix, 5.35F, 0.075F, age * 0.0065F, 244, 252, 255, glow);
		addRing(buffer, matrix, 5.05F, 0.035F, -age * 0.011F, 196, 234, 255, (int) (glow * 0.92F));
		addRing(buffer, matrix, 4.52F, 0.045F, 0F, 236, 249, 255, (int) (glow * 0.86F));
		addRuneBand(buffer, matrix, age, alphaScale);
		addDiamond(buffer, matrix, age * 0.0020F, 4.12F, 0.055F, 246, 253, 255, glow);
		addDiamond(buffer, matrix, -age * 0.0027F + ((float) Math.PI / 4F), 2.25F, 0.035F, 183, 229, 255, (int) (glow * 0.62F));
		addCardinalGlyphs(buffer, matrix, age, alphaScale);
		addCoreSigil(buffer, matrix, age, alphaScale);
		pose.popPose();
	}
	
	/**
	 * Static ghost of the circle turned to the given normal, at fixed low alphas. Age is zero, so
	 * nothing rotates, and the cardinal glyphs and inner diamond are left out.
	 */
	public static void preview(PoseStack pose, MultiBufferSource buffers, Vec3 normal, float scale) {
		pose.pushPose();
		pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0F, 1F, 0F), new Vector3f((float) normal.x, (float) normal.y, (float) normal.z)));
		pose.scale(scale, scale, scale);
		Matrix4f matrix = pose.last().pose();
		VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.trapSpell());
		addRing(buffer, matrix, 5.35F, 0.075F, 0F, 210, 240, 255, 40);
		addRing(buffer, matrix, 4.52F, 0.045F, 0F, 210, 240, 255, 32);
		addRuneBand(buffer, matrix, 0F, 0.18F);
		addDiamond(buffer, matrix, 0F, 4.12F, 0.055F, 210, 240, 255, 36);
		addCoreSigil(buffer, matrix, 0F, 0.18F);
		pose.popPose();
	}
	
	/**
	 * Draws 48 short tangential ticks near radius 4.78: every 6th tick is 0.52 long, every other
	 * 3rd tick 0.36, and the rest 0.25. The sin(i * 2.71) term jitters each radius by up to 0.035
	 * in a pattern fixed per index, so it does not change with age.
	 */
	private static void addRuneBand(VertexConsumer buffer, Matrix4f matrix, float age, float alpha) {
		int color = Mth.floor(205F * alpha);
		float rotation = -age * 0.012F;
		for (int i = 0; i < 48; i++) {
			float angle = rotation + i * (float) Math.PI * 2F / 48F;
			float major = i % 6 == 0 ? 0.52F : i % 3 == 0 ? 0.36F : 0.25F;
			float radius = 4.78F + Mth.sin(i * 2.71F) * 0.035F;
			Vec3 radial = new Vec3(Mth.cos(angle), 0D, Mth.sin(angle));
			Vec3 tangent = new Vec3(-Mth.sin(angle), 0D, Mth.cos(angle));
			Vec3 point = radial.scale(radius);
			addLine(buffer, matrix, point.subtract(tangent.scale(major * 0.5F)), point.add(tangent.scale(major * 0.5F)), 0.035F, 225, 247, 255, color);
			// (i & 3) == 0 holds for every 4th index, giving 12 short inward spokes.
			if ((i & 3) == 0) {
				Vec3 inner = radial.scale(radius - 0.17F);
				addLine(buffer, matrix, inner, point, 0.025F, 174, 221, 255, Mth.floor(color * 0.80F));
			}
		}
	}
	
	/**
	 * Draws four arrow glyphs 90 degrees apart at radius 3.28. Each has a radial shaft from 0.48
	 * inside to 0.58 outside its center, two strokes from the tip back to the sides, and an arc of
	 * radius 0.55 spanning -1 to 1 radian around the outward direction.
	 */
	private static void addCardinalGlyphs(VertexConsumer buffer, Matrix4f matrix, float age, float alpha) {
		int color = Mth.floor(218F * alpha);
		float rotation = age * 0.004F;
		for (int i = 0; i < 4; i++) {
			float angle = rotation + i * ((float) Math.PI / 2F);
			Vec3 radial = new Vec3(Mth.cos(angle), 0D, Mth.sin(angle));
			Vec3 tangent = new Vec3(-Mth.sin(angle), 0D, Mth.cos(angle));
			Vec3 center = radial.scale(3.28F);
			Vec3 apex = center.add(radial.scale(0.58F));
			Vec3 base = center.subtract(radial.scale(0.48F));
			addLine(buffer, matrix, base, apex, 0.055F, 242, 252, 255, color);
			addLine(buffer, matrix, apex, center.add(tangent.scale(0.48F)), 0.055F, 209, 242, 255, color);
			addLine(buffer, matrix, apex, center.subtract(tangent.scale(0.48F)), 0.055F, 209, 242, 255, color);
			addArc(buffer, matrix, center, radial, tangent, 0.55F, -1F, 1F, 10, 0.04F, 191, 234, 255, Mth.floor(color * 0.88F));
		}
	}
	
	/**
	 * Inner ring near radius 1.18 that pulses by ±0.035 with sin(age * 0.08), plus eight spokes
	 * from 0.35 to 1.02 that turn together at 0.018 rad per tick.
	 */
	private static void addCoreSigil(VertexConsumer buffer, Matrix4f matrix, float age, float alpha) {
		int color = Mth.floor(190F * alpha);
		addRing(buffer, matrix, 1.18F + Mth.sin(age * 0.08F) * 0.035F, 0.045F, age * 0.015F, 213, 244, 255, color);
		for (int i = 0; i < 8; i++) {
			float angle = age * 0.018F + i * (float) Math.PI * 0.25F;
			Vec3 dir = new Vec3(Mth.cos(angle), 0D, Mth.sin(angle));
			addLine(buffer, matrix, dir.scale(0.35F), dir.scale(1.02F), 0.035F, 235, 251, 255, color);
		}
	}
	
	/**
	 * Draws five spiral ribbons climbing inward and an orb circling them. As absorptionProgress
	 * rises, collapse tightens the spirals, adds turns and raises them, while the orb's orbit
	 * shrinks from 3.82 to 0.42 and its size grows from 0.28 to 1.0.
	 */
	private static void addAbsorption(VertexConsumer buffer, Matrix4f matrix, TrapSpellEntity entity, float age, float partialTick, float alpha) {
		float progress = entity.absorptionProgress(partialTick);
		float collapse = smooth(progress);
		int spirals = 5;
		int segments = 44;
		for (int spiral = 0; spiral < spirals; spiral++) {
			// These stay null for the first point, so segment 0 only seeds the strip; 44 segments
			// then give 44 quads per spiral, each joining the previous edge pair to the current
			// one.
			Vec3 previousInner = null;
			Vec3 previousOuter = null;
			for (int i = 0; i <= segments; i++) {
				float t = i / (float) segments;
				float angle = age * 0.23F + spiral * (float) Math.PI * 2F / spirals + t * (float) Math.PI * 2F * (2.10F + collapse * 1.4F);
				// Example: at t = 1 and collapse 0 the radius is 4.45 * 0.18 ≈ 0.80; full collapse
				// multiplies that by 0.62.
				float radius = 4.45F * (1F - t * 0.82F) * (1F - collapse * 0.38F);
				float height = 0.08F + t * (0.75F + collapse * 1.65F);
				Vec3 radial = new Vec3(Mth.cos(angle), 0D, Mth.sin(angle));
				Vec3 inner = radial.scale(radius - 0.045F).add(0D, height, 0D);
				Vec3 outer = radial.scale(radius + 0.045F).add(0D, height + 0.025F, 0D);
				// Alpha ramps from 35% at the base of each spiral to 100% at its top.
				if (previousInner != null) addQuad(buffer, matrix, previousInner, previousOuter, outer, inner, 166, 61, 255, Mth.floor(190F * alpha * (0.35F + t * 0.65F)));
				previousInner = inner;
				previousOuter = outer;
			}
		}
		float orbAge = age * 0.31F;
		float orbRadius = 3.40F * (1F - collapse) + 0.42F;
		Vec3 orb = new Vec3(Mth.cos(orbAge) * orbRadius, 0.85F + collapse * 1.45F, Mth.sin(orbAge) * orbRadius);
		float orbSize = 0.28F + collapse * 0.72F;
		addEnergyDiamond(buffer, matrix, orb, orbSize, 245, 249, 255, Mth.floor(245F * alpha));
		addRingAtHeight(buffer, matrix, orb, orbSize * 1.45F, 0.035F, orbAge, 180, 72, 255, Mth.floor(215F * alpha));
	}
	
	/**
	 * Grows a white ring from radius 0.8 to 6.1 over 12 ticks while its half-width shrinks from
	 * 0.185 to 0.025. A purple ring follows at 78% of that radius, and a central energy diamond
	 * rises and shrinks to 45% of its starting size.
	 */
	private static void addReleaseFlash(VertexConsumer buffer, Matrix4f matrix, TrapSpellEntity entity, float age, float partialTick, float alpha) {
		float progress = Mth.clamp((entity.stateTicks() + partialTick) / 12F, 0F, 1F);
		float radius = 0.8F + progress * 5.3F;
		addRing(buffer, matrix, radius, 0.16F * (1F - progress) + 0.025F, age * 0.04F, 255, 255, 255, Mth.floor(245F * alpha));
		addRing(buffer, matrix, radius * 0.78F, 0.08F, -age * 0.05F, 182, 57, 255, Mth.floor(205F * alpha));
		addEnergyDiamond(buffer, matrix, new Vec3(0D, 0.95D + progress * 0.8D, 0D), 1.25F * (1F - progress * 0.55F), 255, 255, 255, Mth.floor(250F * alpha));
	}
	
	/**
	 * Square outline with corners at rotation + k·90° on the radius, joined in order; (i + 1) & 3
	 * wraps corner 3 back to corner 0.
	 */
	private static void addDiamond(VertexConsumer buffer, Matrix4f matrix, float rotation, float radius, float thickness, int red, int green, int blue, int alpha) {
		Vec3[] points = new Vec3[4];
		for (int i = 0; i < 4; i++) {
			float angle = rotation + i * ((float) Math.PI / 2F);
			points[i] = new Vec3(Mth.cos(angle) * radius, 0.012D, Mth.sin(angle) * radius);
		}
		for (int i = 0; i < 4; i++) addLine(buffer, matrix, points[i], points[(i + 1) & 3], thickness, red, green, blue, alpha);
	}
	
	/**
	 * Annulus of 72 quads between radius - thickness and radius + thickness; the outer edge sits
	 * 0.012 above the inner edge, so each quad tilts slightly.
	 */
	private static void addRing(VertexConsumer buffer, Matrix4f matrix, float radius, float thickness, float rotation, int red, int green, int blue, int alpha) {
		for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
			float first = rotation + i * (float) Math.PI * 2F / CIRCLE_SEGMENTS;
			float second = rotation + (i + 1) * (float) Math.PI * 2F / CIRCLE_SEGMENTS;
			Vec3 innerFirst = new Vec3(Mth.cos(first) * (radius - thickness), 0D, Mth.sin(first) * (radius - thickness));
			Vec3 outerFirst = new Vec3(Mth.cos(first) * (radius + thickness), 0.012D, Mth.sin(first) * (radius + thickness));
			Vec3 outerSecond = new Vec3(Mth.cos(second) * (radius + thickness), 0.012D, Mth.sin(second) * (radius + thickness));
			Vec3 innerSecond = new Vec3(Mth.cos(second) * (radius - thickness), 0D, Mth.sin(second) * (radius - thickness));
			addQuad(buffer, matrix, innerFirst, outerFirst, outerSecond, innerSecond, red, green, blue, alpha);
		}
	}
	
	/**
	 * Level ring of 36 quads centered on any point, used for the ring around the absorption orb.
	 */
	private static void addRingAtHeight(VertexConsumer buffer, Matrix4f matrix, Vec3 center, float radius, float thickness, float rotation, int red, int green, int blue, int alpha) {
		int segments = 36;
		for (int i = 0; i < segments; i++) {
			float first = rotation + i * (float) Math.PI * 2F / segments;
			float second = rotation + (i + 1) * (float) Math.PI * 2F / segments;
			Vec3 innerFirst = center.add(Mth.cos(first) * (radius - thickness), 0D, Mth.sin(first) * (radius - thickness));
			Vec3 outerFirst = center.add(Mth.cos(first) * (radius + thickness), 0D, Mth.sin(first) * (radius + thickness));
			Vec3 outerSecond = center.add(Mth.cos(second) * (radius + thickness), 0D, Mth.sin(second) * (radius + thickness));
			Vec3 innerSecond = center.add(Mth.cos(second) * (radius - thickness), 0D, Mth.sin(second) * (radius - thickness));
			addQuad(buffer, matrix, innerFirst, outerFirst, outerSecond, innerSecond, red, green, blue, alpha);
		}
	}
	
	/**
	 * Polyline from the start angle to the end angle in the plane spanned by radial and tangent;
	 * segments + 1 points give exactly segments lines.
	 */
	private static void addArc(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 radial, Vec3 tangent, float radius, float start, float end, int segments, float thickness, int red, int green, int blue, int alpha) {
		Vec3 last = null;
		for (int i = 0; i <= segments; i++) {
			float angle = Mth.lerp(i / (float) segments, start, end);
			Vec3 point = center.add(radial.scale(Mth.cos(angle) * radius)).add(tangent.scale(Mth.sin(angle) * radius));
			if (last != null) addLine(buffer, matrix, last, point, thickness, red, green, blue, alpha);
			last = point;
		}
	}
	
	/**
	 * Three quads through the center, each a diamond with corners at ±size on two axes (XY, ZY and
	 * XZ); the horizontal XZ quad gets 78% alpha.
	 */
	private static void addEnergyDiamond(VertexConsumer buffer, Matrix4f matrix, Vec3 center, float size, int red, int green, int blue, int alpha) {
		Vec3 x = new Vec3(size, 0D, 0D);
		Vec3 y = new Vec3(0D, size, 0D);
		Vec3 z = new Vec3(0D, 0D, size);
		addQuad(buffer, matrix, center.subtract(x), center.add(y), center.add(x), center.subtract(y), red, green, blue, alpha);
		addQuad(buffer, matrix, center.subtract(z), center.add(y), center.add(z), center.subtract(y), red, green, blue, alpha);
		addQuad(buffer, matrix, center.subtract(x), center.add(z), center.add(x), center.subtract(z), red, green, blue, Mth.floor(alpha * 0.78F));
	}
	
	/**
	 * Turns a segment into a quad 2 * thickness wide by offsetting both ends along the horizontal
	 * perpendicular (-dz, 0, dx). Vertical or zero-length segments have no such perpendicular, so
	 * the fallback offsets along X rather than normalizing a zero vector.
	 */
	private static void addLine(VertexConsumer buffer, Matrix4f matrix, Vec3 first, Vec3 second, float thickness, int red, int green, int blue, int alpha) {
		Vec3 direction = second.subtract(first);
		Vec3 side = new Vec3(-direction.z, 0D, direction.x);
		if (side.lengthSqr() < 1.0E-7D) side = new Vec3(thickness, 0D, 0D);
		else side = side.normalize().scale(thickness);
		addQuad(buffer, matrix, first.subtract(side), first.add(side), second.add(side), second.subtract(side), red, green, blue, alpha);
	}
	
	/**
	 * Writes a, b, c, d with UV corners (0,0), (0,1), (1,1), (1,0); callers pass points in order
	 * around the outline so the four form one face.
	 */
	private static void addQuad(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int red, int green, int blue, int alpha) {
		addVertex(buffer, matrix, a, 0F, 0F, red, green, blue, alpha);
		addVertex(buffer, matrix, b, 0F, 1F, red, green, blue, alpha);
		addVertex(buffer, matrix, c, 1F, 1F, red, green, blue, alpha);
		addVertex(buffer, matrix, d, 1F, 0F, red, green, blue, alpha);
	}
	
	private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 pos, float u, float v, int red, int green, int blue, int alpha) {
		buffer.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(red, green, blue, alpha).setUv(u, v);
	}
	
	/**
	 * Smoothstep, mapping 0..1 onto 0..1 with zero slope at both ends; 0.25 gives 0.0625 * 2.5 =
	 * 0.15625.
	 */
	private static float smooth(float value) {
		return value * value * (3F - 2F * value);
	}
	
	/**
	 * Ignores the frustum and draws whenever the camera is within 128 blocks, since 16384 = 128².
	 */
	@Override
	public boolean shouldRender(TrapSpellEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
		return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 16384D;
	}
	
	@Override
	public ResourceLocation getTextureLocation(TrapSpellEntity entity) {
		return TEXTURE;
	}
}
