// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The baked models by location; a location never baked gives the missing model (no quads). */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missingModel = new MissingModel();

    public BakedModel getModel(ModelResourceLocation location) { return models.getOrDefault(location, missingModel); }
    public Map<ModelResourceLocation, BakedModel> getModels() { return models; }

    private static final class MissingModel implements BakedModel {
        private final TextureAtlasSprite sprite = TextureAtlasSprite.blank(TextureAtlas.LOCATION_BLOCKS, TextureAtlasSprite.MISSING);

        /**
         * Minecraft's missing model is a cube with quads on every face, textured with the missing
         * sprite, so it shows in the world; here nothing is drawn.
         */
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public boolean useAmbientOcclusion() { return false; }
        @Override public boolean isGui3d() { return false; }
        @Override public boolean usesBlockLight() { return false; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return sprite; }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }
}
