/*
 * While entity renderers are being set up on the client mod bus, attaches a
 * LightningBattleFiendBodyGlowRenderLayer to the renderer of each player skin model the event
 * reports, so every model variant gets the same glow layer. Models without a renderer are skipped.
 */
package net.ixnetix.client;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LightningBattleFiendBodyGlowLayer {
    private LightningBattleFiendBodyGlowLayer() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new LightningBattleFiendBodyGlowRenderLayer((RenderLayerParent) renderer));
            }
        }
    }
}
