/*
 * Draws the Ladros model as usual. While the entity is empowered, alive and visible, it then adds
 * a ring of 16 flickering quads in the lightning render type. The quads are built after a body-yaw
 * rotation and the entity's scale, so the ring turns and grows with the body. Their motion comes
 * only from tickCount plus the partial tick.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.model.Modelladros;
import net.ixnetix.entity.LadrosEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class LadrosRenderer extends MobRenderer<LadrosEntity, Modelladros<LadrosEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/ladros.png");

	public LadrosRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelladros<>(context.bakeLayer(Modelladros.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public void render(LadrosEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		// The base model is drawn first; the aura then works in its own push and pop, starting
		// from the caller's pose.
		super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
		if (!entity.empowered() || entity.isInvisible() || !entity.isAlive()) return;
		poseStack.pushPose();
		// rotLerp between the previous and current body yaw keeps the ring turning smoothly with
		// the body, not the head.
		poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot)));
		poseStack.scale(entity.getScale(), entity.getScale(), entity.getScale());
		VertexConsumer consumer = buffer.getBuffer(RenderType.lightning());
		Matrix4f matrix = poseStack.last().pose();
		float time = entity.tickCount + partialTicks;
		// Sixteen steps of PI/8 go once around an ellipse, 0.49 across in x and 0.34 in z; for
		// example, index 4 sits at angle PI/2, radius 0, depth 0.34.
		for (int index = 0; index < 16; index++) {
			double angle = index * Math.PI / 8.0D;
			float radius = (float)Math.cos(angle) * 0.49F;
			float depth = (float)Math.sin(angle) * 0.34F;
			float wave = (float)Math.sin(time * 0.28D + index * 2.7D);
			// The height is 1.48 plus or minus 0.28 from the wave, plus 0, 0.19 or 0.38 depending
			// on index % 3, so the tips range from 1.20 to 2.14.
			float height = 1.48F + wave * 0.28F + (index % 3) * 0.19F;
			// The offset (sin, -cos) * 0.15 is perpendicular to the radial direction (cos, sin),
			// so each quad's base edge lies along the ring.
			float halfWidth = (float)Math.sin(angle) * 0.15F;
			float halfDepth = -(float)Math.cos(angle) * 0.15F;
			float lean = (float)Math.sin(time * 0.16D + index) * 0.13F;
			// Each quad has four vertices: two base corners at y 0.30, a flared upper corner
			// shifted by the lean, and a tip at full height. Alpha goes 35, 65, 120, then 5 at the
			// tip, so each flame fades out at its top.
			consumer.addVertex(matrix, radius - halfWidth, 0.30F, depth - halfDepth).setColor(255, 45, 8, 35);
			consumer.addVertex(matrix, radius + halfWidth, 0.30F, depth + halfDepth).setColor(255, 77, 12, 65);
			consumer.addVertex(matrix, radius * 1.35F + halfWidth + lean, height - 0.38F, depth * 1.30F + halfDepth).setColor(255, 135, 18, 120);
			consumer.addVertex(matrix, radius * 1.25F + lean, height, depth * 1.25F).setColor(255, 210, 75, 5);
		}
		poseStack.popPose();
	}

	@Override
	public ResourceLocation getTextureLocation(LadrosEntity entity) {
		return entityTexture;
	}
}
