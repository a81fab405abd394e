/*
 * Drives the client-side look of the wind spell entities. On each client tick, clouds spawns wind
 * clouds around chosen entities and in front of players who are swinging a zephyr item. At the
 * AFTER_LEVEL render stage, render hands renderSharedGroup to CloverSharedInk.groups.
 * renderSharedGroup draws each nearby entity that qualifies through its renderer and then flushes
 * the tornado and blade render types, but only if something wrote to them. No state is kept
 * between calls.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.renderer.CloverHeavenlyWindArkRenderer;
import net.ixnetix.client.renderer.CloverToweringTornadoRenderer;
import net.ixnetix.client.renderer.CloverWindBladesShowerRenderer;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverBlackTornadoFangServerHandler;
import net.ixnetix.network.CloverBlackWindShowerHandler;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.ixnetix.network.CloverSwiftWhiteHawkServerHandler;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverWindSpellEffects {
	private CloverWindSpellEffects() {
	}

	@SubscribeEvent
	public static void clouds(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		// Clouds go to silver eagle hawks, tornado fangs, black blade showers, smoke cart and Dux
		// Leo arks, and to every entity that is none of the four spell types. A spell entity that
		// matches none of its variant checks gets no clouds.
		for (Entity entity : mc.level.entitiesForRendering()) {
			// Only plain wind spells emit clouds; variants and unrelated entities are skipped
			if (!((entity instanceof SwiftWhiteHawkEntity eagle && CloverSwiftWhiteHawkServerHandler.isSilverEagle(eagle))
					|| (entity instanceof ToweringTornadoEntity tornado && CloverBlackTornadoFangServerHandler.isTornadoFang(tornado))
					|| (entity instanceof WindBladesShowerEntity blade && CloverBlackWindShowerHandler.isBlack(blade))
					|| (entity instanceof HeavenlyWindArkEntity ark && (CloverHeavenlyWindArkServerHandler.isSmokeCart(ark) || CloverHeavenlyWindArkServerHandler.isDuxLeo(ark)))
					|| !(entity instanceof ToweringTornadoEntity || entity instanceof WindBladesShowerEntity || entity instanceof SwiftWhiteHawkEntity || entity instanceof HeavenlyWindArkEntity))) {
				// Clouds start at the entity's mid-height and drift against its motion at 8
				// percent of its velocity. The width is clamped to 1 to 5, so a 0.6-wide entity
				// uses 1.0 and an 8-wide one uses 5.0.
				CloverWindClouds.emit(entity.position().add(0, entity.getBbHeight() * 0.5, 0), entity.getDeltaMovement().scale(-0.08), Math.min(5.0F, Math.max(1.0F, entity.getBbWidth())), 4);
			}
		}
		for (AbstractClientPlayer p : mc.level.players()) {
			// A player swinging either zephyr item emits a cloud only when tickCount is divisible
			// by 3. The cloud appears 1.3 blocks ahead of the eyes and drifts along the look
			// direction.
			if ((p.getMainHandItem().is(IxnetixModItems.SPIRIT_OF_ZEPHYR.get()) || p.getMainHandItem().is(IxnetixModItems.SAINT_SPIRIT_OF_ZEPHYR.get())) && p.swinging && p.tickCount % 3 == 0) {
				CloverWindClouds.emit(p.getEyePosition().add(p.getLookAngle().scale(1.3)), p.getLookAngle().scale(0.12), 0.6, 1);
			}
		}
	}

	/**
	 * HIGH priority runs after CloverWorldEffectDepth.restore, which handles this same event at
	 * HIGHEST.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		// The event fires for every stage, so drawing only at AFTER_LEVEL keeps the effects to one
		// pass per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null)
			return;

		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		PoseStack poseStack = event.getPoseStack();
		boolean renderedTornado = false;
		boolean renderedBlade = false;

		// The main target is bound without a viewport reset. The event's model-view matrix is
		// pushed so everything below shares it, and popPose undoes it before the batches are
		// flushed.
		minecraft.getMainRenderTarget().bindWrite(false);
		poseStack.pushPose();
		poseStack.mulPose(event.getModelViewMatrix());
		for (Entity entity : CloverSharedInk.selected(minecraft.level.entitiesForRendering(), CloverSharedInk::select)) {
			// Hidden, removed and distant entities are skipped. The 256-block limit is compared as
			// a squared distance of 65536, which avoids a square root.
			if (CloverYouBeGoneCloak.hidesMana(entity) || entity.isRemoved() || entity.distanceToSqr(camera) > 256 * 256)
				continue;
			if (entity instanceof ToweringTornadoEntity tornado) {
				CloverToweringTornadoRenderer.renderWorldEffect(tornado, partialTick, poseStack, buffers, camera);
				renderedTornado = true;
			} else if (entity instanceof WindBladesShowerEntity blade) {
				CloverWindBladesShowerRenderer.renderWorldEffect(blade, partialTick, poseStack, buffers, camera);
				renderedBlade = true;
			} else if (entity instanceof SwiftWhiteHawkEntity hawk) {
				// Silver eagle hawks get no world effect here; they still get clouds in the tick
				// handler.
				if (CloverSwiftWhiteHawkServerHandler.isSilverEagle(hawk))
					continue;
				CloverWindBladesShowerRenderer.renderSwiftWhiteHawkWorldEffect(hawk, partialTick, poseStack, buffers, camera);
				renderedBlade = true;
			} else if (entity instanceof HeavenlyWindArkEntity ark) {
				// Dux Leo and smoke cart arks go to their own effect classes and set no flag. Only
				// the plain ark marks the tornado render type.
				if (CloverHeavenlyWindArkServerHandler.isDuxLeo(ark))
					CloverLeoLionEffects.renderMount(ark, partialTick, buffers, poseStack.last().pose(), camera);
				else if (CloverHeavenlyWindArkServerHandler.isSmokeCart(ark))
					CloverSmokeGardenEffects.renderCart(ark, partialTick, poseStack, buffers, event.getCamera());
				else {
					CloverHeavenlyWindArkRenderer.renderWorldEffect(ark, partialTick, poseStack, buffers, camera);
					renderedTornado = true;
				}
			}
		}
		if (CloverGaleBowPose.isEditorPreviewActive()) {
			CloverWindBladesShowerRenderer.renderGaleBowEditorPreview(partialTick, poseStack, buffers, camera);
			renderedBlade = true;
		}
		poseStack.popPose();
		// Each batch is ended only if its flag shows that a renderer wrote to it, so a render type
		// nobody used is left untouched.
		if (renderedTornado)
			buffers.endBatch(CloverRenderTypes.windTornado());
		if (renderedBlade)
			buffers.endBatch(CloverRenderTypes.copiedBlackSlash());
	}

}
