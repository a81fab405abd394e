/*
 * Loads the lightning and smoke shader programs used by DungeonKamutokeLightning when the client
 * registers shaders, and hands them out through static getters. Each load has its own try block,
 * so one failing does not stop the other. A failure is logged as a warning and leaves that getter
 * returning null, which the renderer treats as a reason to skip that part.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DungeonKamutokeShaders {
    private static ShaderInstance lightning;
    private static ShaderInstance smoke;
    private DungeonKamutokeShaders() {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // Clearing both first means a failed load on a resource reload leaves null rather than the
        // shader from an earlier load.
        lightning = null;
        smoke = null;
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("ixnetix", "dungeon_kamutoke_lightning"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> lightning = shader
            );
        } catch (IOException exception) {
            IxnetixMod.LOGGER.warn("Failed to load Kamutoke lightning shader", exception);
        }
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("ixnetix", "dungeon_kamutoke_smoke"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> smoke = shader
            );
        } catch (IOException exception) {
            IxnetixMod.LOGGER.warn("Failed to load Kamutoke smoke shader", exception);
        }
    }

    /**
     * Returns null until registration completes, or when loading failed.
     */
    public static ShaderInstance lightning() {
        return lightning;
    }

    public static ShaderInstance smoke() {
        return smoke;
    }
}
