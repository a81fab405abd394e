/*
 * Draws death thrust, trap and sea dragon's cradle entities in an extra pass after the level has
 * rendered. It collects the visible ones and sorts them farthest first. It then draws the list
 * that CloverSharedInk.selected returns, flushing the buffers after each entity, all inside
 * CloverSharedInk.groups.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;

import net.ixnetix.client.renderer.DeathThrustRenderer;
import net.ixnetix.client.renderer.SeaDragonsCradleRenderer;
import net.ixnetix.client.renderer.TrapSpellRenderer;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.SeaDragonsCradleEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverLateSpellEntities {
	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		// The event fires for every stage, and drawing happens only once, at AFTER_LEVEL.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		Vec3 camera = event.getCamera().getPosition();
		ArrayList<Entity> entities = new ArrayList<>();
		// Keeps only the three spell types that are not removed and that the dispatcher reports as
		// inside the frustum.
		for (Entity entity : mc.level.entitiesForRendering()) {
			if ((entity instanceof DeathThrustEntity || entity instanceof TrapSpellEntity || entity instanceof SeaDragonsCradleEntity)
					&& !entity.isRemoved() && mc.getEntityRenderDispatcher()
							.shouldRender(entity, event.getFrustum(), camera.x, camera.y, camera.z)) entities.add(entity);
		}
		if (entities.isEmpty()) return;
		// Farthest first, so nearer effects draw over farther ones
		entities.sort(Comparator.comparingDouble((Entity entity) -> entity.distanceToSqr(camera)).reversed());
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		mc.getMainRenderTarget().bindWrite(false);
		pose.pushPose();
		// Applies the view matrix to the pose stack; each entity below is then translated by its
		// position relative to the camera.
		pose.mulPose(event.getModelViewMatrix());
		for (Entity entity : CloverSharedInk.selected(entities, CloverSharedInk::select)) {
			// The death thrust takes the camera and does its own positioning, so it skips the
			// translate used for the other two types.
			if (entity instanceof DeathThrustEntity thrust) DeathThrustRenderer.renderWorldEffect(thrust, partial, pose, buffers, camera);
			else {
				Vec3 pos = entity.getPosition(partial).subtract(camera);
				pose.pushPose();
				pose.translate(pos.x, pos.y, pos.z);
				// Draws only when the dispatcher's renderer for the entity is the expected
				// renderer class.
				if (entity instanceof TrapSpellEntity trap && mc.getEntityRenderDispatcher().getRenderer(trap) instanceof TrapSpellRenderer renderer)
					renderer.renderAfterWater(trap, partial, pose, buffers);
				if (entity instanceof SeaDragonsCradleEntity cradle && mc.getEntityRenderDispatcher().getRenderer(cradle) instanceof SeaDragonsCradleRenderer renderer)
					renderer.renderAfterWater(cradle, partial, pose, buffers);
				pose.popPose();
			}
			// Flushing after each entity keeps the far-to-near order on screen instead of merging
			// everything into one batch.
			buffers.endBatch();
		}
		pose.popPose();
	}
}
