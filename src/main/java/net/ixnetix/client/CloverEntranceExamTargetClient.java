/*
 * Hooks into client-side registration on the mod event bus and ties the entrance exam target
 * entity type to its renderer's constructor. Without this registration the client has no way to
 * draw that entity.
 */
package net.ixnetix.client;

import net.ixnetix.client.renderer.EntranceExamTargetRenderer;
import net.ixnetix.init.IxnetixModEntities;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverEntranceExamTargetClient {
    private CloverEntranceExamTargetClient() {
    }

    @SubscribeEvent
    public static void registerRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(IxnetixModEntities.ENTRANCE_EXAM_TARGET.get(), EntranceExamTargetRenderer::new);
    }
}
