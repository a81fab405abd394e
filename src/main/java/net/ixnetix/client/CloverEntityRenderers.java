/*
 * Client-only mod-bus subscriber that wires renderers for the mod's entity types.
 * RegisterRenderers maps eight entity types to renderer constructors. AddLayers, which comes after
 * renderers are built, looks up four built humanoid renderers and adds one equipment layer to
 * each. Each layer is made by its own factory method of CloverHumanoidEquipmentLayer.
 */
package net.ixnetix.client;

import net.ixnetix.client.renderer.AntiMagicSwordProjectileRenderer;
import net.ixnetix.client.renderer.AstaRenderer;
import net.ixnetix.client.renderer.CloverHeavenlyWindArkRenderer;
import net.ixnetix.client.renderer.CloverHumanoidEquipmentLayer;
import net.ixnetix.client.renderer.CloverLightSwordOfJudgementRenderer;
import net.ixnetix.client.renderer.CloverSwiftWhiteHawkRenderer;
import net.ixnetix.client.renderer.CloverToweringTornadoRenderer;
import net.ixnetix.client.renderer.CloverWindBladesShowerRenderer;
import net.ixnetix.client.renderer.DemonSlayerFlightRenderer;
import net.ixnetix.client.renderer.GrimoireEntityRenderer;
import net.ixnetix.client.renderer.YamiDarkTriadRenderer;
import net.ixnetix.client.renderer.YamiFinalArcRenderer;
import net.ixnetix.client.renderer.YamiRenderer;
import net.ixnetix.init.IxnetixModEntities;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverEntityRenderers {
	private CloverEntityRenderers() {
	}

	/**
	 * LOWEST priority puts these registrations after those of higher-priority listeners for the
	 * same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Each constructor reference is called later by the game with a renderer context, not
		// here.
		event.registerEntityRenderer(IxnetixModEntities.GRIMOIRE.get(), GrimoireEntityRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ANTI_MAGIC_SWORD_PROJECTILE.get(), AntiMagicSwordProjectileRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.DEMON_SLAYER_ENTITY.get(), DemonSlayerFlightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.TOWERING_TORNADO.get(), CloverToweringTornadoRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.WIND_BLADES_SHOWER.get(), CloverWindBladesShowerRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.SWIFT_WHITE_HAWK.get(), CloverSwiftWhiteHawkRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.HEAVENLY_WIND_ARK.get(), CloverHeavenlyWindArkRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LIGHT_SWORD_OF_JUDGEMENT.get(), CloverLightSwordOfJudgementRenderer::new);
	}

	@SubscribeEvent
	public static void addEquipmentLayers(EntityRenderersEvent.AddLayers event) {
		// getRenderer gives null when no renderer exists for the type; that renderer then gets no
		// layer, and the other three are still handled.
		AstaRenderer astaRenderer = event.getRenderer(IxnetixModEntities.ASTA.get());
		if (astaRenderer != null) {
			// The event context is passed so the layer can build what it needs while renderers are
			// being set up.
			astaRenderer.addLayer(CloverHumanoidEquipmentLayer.forAsta(astaRenderer, event.getContext()));
		}
		YamiRenderer yamiRenderer = event.getRenderer(IxnetixModEntities.YAMI.get());
		if (yamiRenderer != null) {
			yamiRenderer.addLayer(CloverHumanoidEquipmentLayer.forYami(yamiRenderer, event.getContext()));
		}
		YamiDarkTriadRenderer darkTriadRenderer = event.getRenderer(IxnetixModEntities.YAMI_DARK_TRIAD.get());
		if (darkTriadRenderer != null) {
			darkTriadRenderer.addLayer(CloverHumanoidEquipmentLayer.forDarkTriadYami(darkTriadRenderer, event.getContext()));
		}
		YamiFinalArcRenderer finalArcRenderer = event.getRenderer(IxnetixModEntities.YAMI_FINAL_ARC.get());
		if (finalArcRenderer != null) {
			finalArcRenderer.addLayer(CloverHumanoidEquipmentLayer.forFinalArcYami(finalArcRenderer, event.getContext()));
		}
	}
}
