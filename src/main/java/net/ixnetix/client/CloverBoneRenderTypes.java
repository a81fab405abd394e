package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The solid bone surface of the bone spells: the fang tubes and the bone guard item drawn through
 * it. It takes full entity vertices (colour, UV, overlay, light, normal), so world light shades
 * the bone.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverBoneRenderTypes {
    private static ShaderInstance shader;
    /**
     * Resolves the shader at draw time, so the type works before the custom shader loads.
     */
    private static final RenderStateShard.ShaderStateShard SHADER =
        new RenderStateShard.ShaderStateShard(CloverBoneRenderTypes::shader);
    /**
     * Opaque and depth-writing. The block atlas is bound because the bone guard's item model
     * quads are drawn into this type too.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_bone", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
        262144, true, false, RenderType.CompositeState.builder().setShaderState(SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
            .setTransparencyState(RenderStateShard.NO_TRANSPARENCY).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL).setLightmapState(RenderStateShard.LIGHTMAP).setOverlayState(RenderStateShard.OVERLAY)
            .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(true));

    private CloverBoneRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    /**
     * True only once the custom shader has loaded.
     */
    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_bone"), DefaultVertexFormat.NEW_ENTITY),
                loaded -> shader = loaded);
        } catch (IOException exception) {
            // On failure the field stays null, so ready() stays false.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load bone shader", exception);
        }
    }

    private static ShaderInstance shader() {
        // Falls back to the vanilla solid entity shader, which takes the same vertex format.
        return shader == null ? GameRenderer.getRendertypeEntitySolidShader() : shader;
    }
}
