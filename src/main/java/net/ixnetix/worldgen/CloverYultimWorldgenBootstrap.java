/*
 * Picks the Yultim volcano centre as the server starts and hands it to
 * CloverYultimVolcanoServerHandler. It then logs either the chosen coordinates or a warning that
 * volcanic generation is off. The work is done only by the single event handler.
 */
package net.ixnetix.worldgen;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Chooses the Yultim Volcano Trial center when the server is about to start.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverYultimWorldgenBootstrap {
    private static final ResourceKey<Biome> YULTIM_BIOME = ResourceKey.create(
            Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("ixnetix", "yultim_volcano_trial"));

    private CloverYultimWorldgenBootstrap() {}

    /**
     * LOW priority makes this run after handlers of normal or higher priority for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        BlockPos volcanoCenter = CloverYultimVolcanoServerHandler.chooseCenter(server);
        // The centre is stored even when available() reports false afterwards, and only the log
        // message differs.
        CloverYultimVolcanoServerHandler.setCenter(volcanoCenter.getX(), volcanoCenter.getZ());
        if (CloverYultimVolcanoServerHandler.available()) {
            IxnetixMod.LOGGER.info(
                    "Yultim Volcano Trial selected at X={}, Z={}",
                    volcanoCenter.getX(),
                    volcanoCenter.getZ());
        } else {
            IxnetixMod.LOGGER.warn("World border has no room for the full Yultim field away from the capital; volcanic generation disabled.");
        }
    }
}
