package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.DimensionSlashEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws nothing through the normal entity path. The rift is drawn only by renderWorldEffect, which
 * needs the camera position.
 */
public class DimensionSlashRenderer extends EntityRenderer<DimensionSlashEntity> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");

	public DimensionSlashRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	/**
	 * Left empty because all drawing happens in renderWorldEffect.
	 */
	@Override
	public void render(DimensionSlashEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
	}

	/**
	 * Expects a pose stack in camera-relative world space, because it translates by the slash
	 * origin minus the camera. The rift is a band along the slash direction, from the origin to the
	 * distance travelled so far, running between the same lower and upper edges the slash cuts
	 * along blade-up and bending with any gravity warp. Once erosion starts, the band closes from
	 * its start. Slashes that are not yet initialized are skipped.
	 */
	public static void renderWorldEffect(DimensionSlashEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, Vec3 cam) {
		if (!entity.initialized())
			return;
		float length = entity.visualDistance(partialTick);
		float start = entity.erosionFrontFor(entity.tickCount + partialTick);
		if (length <= start)
			return;
		Vec3 origin = entity.visualOrigin(partialTick);
		Vec3 direction = entity.direction();
		Vec3 up = entity.bladeUp();
		RenderType type = entity.isDemonSlasherCut() ? CloverRenderTypes.demonSlasherCut() : CloverRenderTypes.dimensionSlash();
		VertexConsumer consumer = buffer.getBuffer(type);
		poseStack.pushPose();
		poseStack.translate(origin.x - cam.x, origin.y - cam.y, origin.z - cam.z);
		Matrix4f matrix = poseStack.last().pose();
		// One section per block of open rift, so a 100-block slash takes 100 quads.
		int sections = Math.max(1, Mth.ceil(length - start));
		for (int i = 0; i < sections; i++) {
			float from = Mth.lerp((float) i / sections, start, length);
			float to = Mth.lerp((float) (i + 1) / sections, start, length);
			Vec3 fromBase = direction.scale(from).add(entity.gravityWarpOffset(from));
			Vec3 toBase = direction.scale(to).add(entity.gravityWarpOffset(to));
			// u runs along the travelled length and v from the lower edge (0) to the upper (1).
			vertex(consumer, matrix, fromBase.add(up.scale(entity.riftBottomAtDistance(from, from))), from / length, 0.0F);
			vertex(consumer, matrix, toBase.add(up.scale(entity.riftBottomAtDistance(to, to))), to / length, 0.0F);
			vertex(consumer, matrix, toBase.add(up.scale(entity.riftTopAtDistance(to, to))), to / length, 1.0F);
			vertex(consumer, matrix, fromBase.add(up.scale(entity.riftTopAtDistance(from, from))), from / length, 1.0F);
		}
		poseStack.popPose();
		// A BufferSource is flushed right away for this type. Any other MultiBufferSource is left
		// for its owner to flush.
		if (buffer instanceof MultiBufferSource.BufferSource bufferSource)
			bufferSource.endBatch(type);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, float u, float v) {
		consumer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
				.setColor(255, 255, 255, 255)
				.setUv(u, v);
	}

	@Override
	public ResourceLocation getTextureLocation(DimensionSlashEntity entity) {
		return TEXTURE;
	}
}
