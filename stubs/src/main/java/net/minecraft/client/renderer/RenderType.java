// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final CompositeState state;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        super(name, () -> state.states.forEach(RenderStateShard::setupRenderState),
                () -> state.states.forEach(RenderStateShard::clearRenderState));
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String key, Supplier<RenderType> factory) {
        return CACHE.computeIfAbsent(key, k -> factory.get());
    }

    private static RenderType textured(String name, ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode,
            RenderStateShard.TransparencyStateShard transparency, RenderStateShard.CullStateShard cull, boolean outline) {
        // None of these types gets a shader shard here, whereas Minecraft gives each entity type
        // its own shader.
        return cached(name + "[" + texture + "]", () -> create(name, format, mode, 1536, true, transparency != NO_TRANSPARENCY,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).setCullState(cull).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(outline)));
    }

    private static RenderType plain(String name, VertexFormat format, VertexFormat.Mode mode,
            RenderStateShard.TransparencyStateShard transparency) {
        return cached(name, () -> create(name, format, mode, 1536, false, transparency != NO_TRANSPARENCY,
                CompositeState.builder().setTransparencyState(transparency).createCompositeState(false)));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return textured("entity_solid", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, NO_TRANSPARENCY, CULL, true);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, NO_TRANSPARENCY, CULL, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, NO_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY, CULL, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        // The eyes type here blends as translucent and carries lightmap and overlay shards;
        // Minecraft's eyes type blends additively and writes colour only.
        return textured("eyes", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY, CULL, false);
    }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        // The u and v offsets only go into the name and cache key here; Minecraft's type scrolls
        // the texture by them through a texturing shard.
        return textured("energy_swirl(" + u + "," + v + ")", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, LIGHTNING_TRANSPARENCY, NO_CULL, false);
    }

    public static RenderType outline(ResourceLocation texture) {
        // This outline type is built with OutlineProperty.NONE, so isOutline() is false for it in
        // this stub, whereas Minecraft's outline types are IS_OUTLINE.
        return textured("outline", texture, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, NO_TRANSPARENCY, NO_CULL, false);
    }

    public static RenderType lightning() {
        return plain("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, LIGHTNING_TRANSPARENCY);
    }

    public static RenderType lines() {
        return plain("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType translucent() {
        return plain("translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType debugQuads() {
        return plain("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType debugFilledBox() {
        return plain("debug_filled_box", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_STRIP, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType debugStructureQuads() {
        return plain("debug_structure_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType guiOverlay() {
        return plain("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, TRANSLUCENT_TRANSPARENCY);
    }

    public boolean isOutline() {
        return state.outlineProperty == OutlineProperty.IS_OUTLINE;
    }

    /** The outline type that a type affecting the outline is also drawn with. */
    public Optional<RenderType> outline() {
        if (state.outlineProperty != OutlineProperty.AFFECTS_OUTLINE) return Optional.empty();
        return state.states.stream().filter(TextureStateShard.class::isInstance).findFirst()
                .map(shard -> outline(((TextureStateShard) shard).texture()));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public String toString() {
        return name + ":RenderType[" + mode + ", " + format + ", " + state + "]";
    }

    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE;
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final OutlineProperty outlineProperty;

        private CompositeState(List<RenderStateShard> states, OutlineProperty outlineProperty) {
            this.states = states;
            this.outlineProperty = outlineProperty;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + ", outlineProperty=" + outlineProperty + "]";
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState;
            private ShaderStateShard shaderState;
            private TransparencyStateShard transparencyState;
            private DepthTestStateShard depthTestState;
            private CullStateShard cullState;
            private LightmapStateShard lightmapState;
            private OverlayStateShard overlayState;
            private OutputStateShard outputState;
            private WriteMaskStateShard writeMaskState;
            private LineStateShard lineState;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                depthTestState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                overlayState = state;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                outputState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                writeMaskState = state;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard state) {
                lineState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean affectsOutline) {
                return createCompositeState(affectsOutline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }

            public CompositeState createCompositeState(OutlineProperty outlineProperty) {
                ImmutableList.Builder<RenderStateShard> states = ImmutableList.builder();
                for (RenderStateShard shard : new RenderStateShard[] {textureState, shaderState, transparencyState,
                        depthTestState, cullState, lightmapState, overlayState, outputState, writeMaskState, lineState}) {
                    // Unset slots are left out of the list here; Minecraft's builder starts each
                    // slot at a default shard, such as CULL or MAIN_TARGET.
                    if (shard != null) states.add(shard);
                }
                return new CompositeState(states.build(), outlineProperty);
            }
        }
    }
}
