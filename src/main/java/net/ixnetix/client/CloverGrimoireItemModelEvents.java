/*
 * Wraps every grimoire item model after model baking so the grimoire can be drawn stretched along
 * three axes, with the stretch read from each stack. The wrapper keeps its own overrides, so
 * resolving an override also yields a wrapper. It also keeps itself in place through
 * applyTransform. At render time each of its render passes is wrapped in a pass model that moves
 * quad vertex positions around a fixed pivot using the stack's scale factors from GrimoireItem.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixnetix.item.GrimoireItem;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverGrimoireItemModelEvents {
    private static final float ORIGIN_X = 0.5F;
    private static final float ORIGIN_Y = 0.5F;
    /**
     * The pivot sits at the centre in x and y and at 15/16 in z, so scaling leaves points on the z
     * = 15/16 plane where they are.
     */
    private static final float ORIGIN_Z = 15.0F / 16.0F;
    /**
     * Scales within 0.001 of 1 count as unscaled; for example, 1.0005 on every axis leaves the
     * model untouched.
     */
    private static final float EPSILON = 0.001F;
    /**
     * Ints per vertex in a baked quad's vertex array; scaleQuad reads the first three ints of each
     * vertex as the float bits of x, y and z.
     */
    private static final int VERTEX_SIZE = 8;

    private CloverGrimoireItemModelEvents() {
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Entries that are already wrapped are skipped, so a model never ends up inside two
        // scaling layers.
        for (Map.Entry<ModelResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
            if (isGrimoireModel(entry.getKey().id()) && !(entry.getValue() instanceof GrimoireScaledBakedModel)) {
                entry.setValue(new GrimoireScaledBakedModel(entry.getValue()));
            }
        }
    }

    /**
     * Matches only the ixnetix namespace with a path that is exactly "grimoire" or starts with
     * "item/grimoire", so "item/grimoire_open" matches but "grimoire_open" does not.
     */
    private static boolean isGrimoireModel(ResourceLocation id) {
        if (!"ixnetix".equals(id.getNamespace())) {
            return false;
        }

        String path = id.getPath();
        return "grimoire".equals(path) || path.startsWith("item/grimoire");
    }

    /**
     * False for an empty stack; otherwise true as soon as any one axis differs from 1 by more than
     * EPSILON.
     */
    private static boolean hasScale(ItemStack stack) {
        return !stack.isEmpty()
            && (Math.abs(GrimoireItem.scaleX(stack) - 1.0F) > EPSILON
                || Math.abs(GrimoireItem.scaleY(stack) - 1.0F) > EPSILON
                || Math.abs(GrimoireItem.scaleZ(stack) - 1.0F) > EPSILON);
    }

    private static final class GrimoireScaledBakedModel extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides overrides;

        private GrimoireScaledBakedModel(BakedModel originalModel) {
            super(originalModel);
            // The overrides hold a reference to this wrapper so that resolve can hand it back when
            // the original model resolves to itself.
            this.overrides = new GrimoireScaledOverrides(this, originalModel);
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            // The original model applies the display transform to poseStack; if it returns a
            // different model, that model is wrapped too so the scaling survives the transform
            // step.
            BakedModel transformed = this.originalModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
            return transformed == this.originalModel ? this : new GrimoireScaledBakedModel(transformed);
        }

        @Override
        public ItemOverrides getOverrides() {
            return this.overrides;
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack itemStack, boolean fabulous) {
            List<BakedModel> passes = this.originalModel.getRenderPasses(itemStack, fabulous);
            // When hasScale is false all three factors become exactly 1.0F, which lets scaleQuads
            // return quads unchanged.
            float scaleX = hasScale(itemStack) ? GrimoireItem.scaleX(itemStack) : 1.0F;
            float scaleY = hasScale(itemStack) ? GrimoireItem.scaleY(itemStack) : 1.0F;
            float scaleZ = hasScale(itemStack) ? GrimoireItem.scaleZ(itemStack) : 1.0F;

            List<BakedModel> scaledPasses = new ArrayList<>(passes.size());
            // Every pass is wrapped, even at scale 1, so all passes share the same fixed render
            // type.
            for (BakedModel pass : passes) {
                scaledPasses.add(new ScaledPassModel(pass, scaleX, scaleY, scaleZ));
            }

            return scaledPasses;
        }
    }

    private static final class GrimoireScaledOverrides extends ItemOverrides {
        private final GrimoireScaledBakedModel owner;
        private final BakedModel originalModel;

        private GrimoireScaledOverrides(GrimoireScaledBakedModel owner, BakedModel originalModel) {
            this.owner = owner;
            this.originalModel = originalModel;
        }

        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
            // Delegates to the original model's overrides with the original as the base model; the
            // model argument passed in is not used.
            BakedModel resolved = this.originalModel.getOverrides().resolve(this.originalModel, stack, level, entity, seed);
            // Three outcomes: no override or the original itself gives back this wrapper, an
            // already wrapped result is returned as is, and any other model is wrapped fresh.
            if (resolved == null || resolved == this.originalModel) {
                return this.owner;
            }

            if (resolved instanceof GrimoireScaledBakedModel) {
                return resolved;
            }

            return new GrimoireScaledBakedModel(resolved);
        }
    }

    private static final class ScaledPassModel extends BakedModelWrapper<BakedModel> {
        private final float scaleX;
        private final float scaleY;
        private final float scaleZ;

        private ScaledPassModel(BakedModel originalModel, float scaleX, float scaleY, float scaleZ) {
            super(originalModel);
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            return scaleQuads(this.originalModel.getQuads(state, side, rand));
        }

        @Override
        public List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            RandomSource rand,
            ModelData extraData,
            @Nullable RenderType renderType
        ) {
            return scaleQuads(this.originalModel.getQuads(state, side, rand, extraData, renderType));
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack itemStack, boolean fabulous) {
            // Reports the cutout block sheet for every pass, whatever render types the wrapped
            // model declares.
            return List.of(Sheets.cutoutBlockSheet());
        }

        private List<BakedQuad> scaleQuads(List<BakedQuad> quads) {
            // The exact comparison with 1.0F works because getRenderPasses substitutes exact ones
            // when the stack counts as unscaled.
            if (quads.isEmpty() || (this.scaleX == 1.0F && this.scaleY == 1.0F && this.scaleZ == 1.0F)) {
                return quads;
            }

            List<BakedQuad> scaled = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                scaled.add(scaleQuad(quad));
            }

            return scaled;
        }

        private BakedQuad scaleQuad(BakedQuad quad) {
            // The clone keeps the shared baked vertex data unchanged; only the copy is rewritten
            // and put into the new quad.
            int[] vertices = quad.getVertices().clone();

            // Each of the four vertices becomes origin + (p - origin) * scale; for example, x =
            // 0.75 with scaleX 2 gives 0.5 + 0.25 * 2 = 1.0, and z = 0.9375 stays put at any
            // scaleZ.
            for (int vertex = 0; vertex < 4; vertex++) {
                int index = vertex * VERTEX_SIZE;
                float x = Float.intBitsToFloat(vertices[index]);
                float y = Float.intBitsToFloat(vertices[index + 1]);
                float z = Float.intBitsToFloat(vertices[index + 2]);

                vertices[index] = Float.floatToRawIntBits(ORIGIN_X + (x - ORIGIN_X) * this.scaleX);
                vertices[index + 1] = Float.floatToRawIntBits(ORIGIN_Y + (y - ORIGIN_Y) * this.scaleY);
                vertices[index + 2] = Float.floatToRawIntBits(ORIGIN_Z + (z - ORIGIN_Z) * this.scaleZ);
            }

            // Tint, face direction, sprite, shading and ambient occlusion are copied, so only the
            // vertex positions differ from the source quad.
            return new BakedQuad(
                vertices,
                quad.getTintIndex(),
                quad.getDirection(),
                quad.getSprite(),
                quad.isShade(),
                quad.hasAmbientOcclusion()
            );
        }
    }
}
