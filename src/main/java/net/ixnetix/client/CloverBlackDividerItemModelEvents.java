/*
 * On the client, replaces the baked models of the ixnetix black divider item with a wrapper that
 * stretches only the quads tinted 731 along Y, by a scale that depends on the item stack. The flow
 * runs in order: model baking wraps the model once, applyTransform decides per display context
 * whether scaling applies (off in GUI), getRenderPasses reads the scale from BlackDividerItem and
 * wraps each pass, and getQuads rewrites vertex positions in copied arrays. The original quads are
 * never written to, so each frame can use a different scale.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixnetix.item.BlackDividerItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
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

/**
 * {@code black_divider} 物品模型的客户端 BakedModel 缩放。
 *
 * <p>它直接修改渲染四边形的顶点，而不是对手持变换做缩放；缩放值由 {@link #renderScale}
 * 根据物品状态和渲染帧时间计算。</p>
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverBlackDividerItemModelEvents {
    /**
     * Fixed point of the Y scaling: a vertex at this height does not move. With scale 2, a vertex
     * at y = 0 moves to -0.353125 + 0.353125 * 2 = 0.353125.
     */
    private static final float ORIGIN_Y = -0.353125F;
    /**
     * The blade's middle plane, 0.46875 in model units (7.5 of 16 pixels).
     */
    private static final float BLADE_CENTER_Z = 7.5F / 16.0F;
    /**
     * Ints per vertex in the quad array; position x, y, z are read at offsets 0, 1 and 2 of each
     * vertex.
     */
    private static final int VERTEX_SIZE = 8;

    private CloverBlackDividerItemModelEvents() {
    }

    /**
     * Each matching entry is replaced in place through Entry.setValue. The instanceof check leaves
     * an entry that is already a wrapper unchanged, so the scaling is never nested.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        for (Map.Entry<ModelResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
            if (isBlackDividerModel(entry.getKey().id()) && !(entry.getValue() instanceof BlackDividerScaledBakedModel)) {
                entry.setValue(new BlackDividerScaledBakedModel(entry.getValue(), true));
            }
        }
    }

    /**
     * Accepts both the bare and the item/ path, only in the ixnetix namespace.
     */
    private static boolean isBlackDividerModel(ResourceLocation id) {
        return "ixnetix".equals(id.getNamespace())
                && ("black_divider".equals(id.getPath()) || "item/black_divider".equals(id.getPath()));
    }

    /**
     * With no level loaded it falls back to the stack's target scale. Otherwise it adds the
     * partial tick to the game time, so the scale moves smoothly between ticks, for example 100 +
     * 0.25 = 100.25.
     */
    private static float renderScale(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return BlackDividerItem.targetScale(stack);
        double gameTime = minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        return BlackDividerItem.visualScale(stack, gameTime);
    }

    /**
     * The flag is fixed per instance. The baked entry is created with it on, and applyTransform
     * creates copies with it off for GUI rendering.
     */
    private static final class BlackDividerScaledBakedModel extends BakedModelWrapper<BakedModel> {
        private final boolean scaleEnabled;

        private BlackDividerScaledBakedModel(BakedModel originalModel, boolean scaleEnabled) {
            super(originalModel);
            this.scaleEnabled = scaleEnabled;
        }

        /**
         * Returns this when neither the delegate nor the flag changed, so no new object is made.
         * Otherwise it rewraps the transformed model so that scaling carries through the
         * transform.
         */
        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack,
                                         boolean applyLeftHandTransform) {
            BakedModel transformed = originalModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
            // GUI 中不缩放；变换结果或缩放开关改变时返回新的包装。
            boolean transformedScaleEnabled = transformType != ItemDisplayContext.GUI;
            if (transformed == originalModel && transformedScaleEnabled == scaleEnabled) return this;
            return new BlackDividerScaledBakedModel(transformed, transformedScaleEnabled);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            List<BakedModel> passes = originalModel.getRenderPasses(stack, fabulous);
            if (!scaleEnabled) return passes;
            float scale = renderScale(stack);
            // A scale within 0.001 of 1, for example 1.0005, skips the wrappers and returns the
            // original passes.
            if (Math.abs(scale - 1.0F) < 0.001F) return passes;

            // 每个渲染通道都包装为缩放后的模型。
            List<BakedModel> scaled = new ArrayList<>(passes.size());
            for (BakedModel pass : passes) scaled.add(new ScaledPassModel(pass, scale));
            return scaled;
        }
    }

    /**
     * A wrapper for one frame's scale; both getQuads overloads delegate first and then scale the
     * result.
     */
    private static final class ScaledPassModel extends BakedModelWrapper<BakedModel> {
        private final float scale;

        private ScaledPassModel(BakedModel originalModel, float scale) {
            super(originalModel);
            this.scale = scale;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return scaleQuads(originalModel.getQuads(state, side, random));
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                        ModelData modelData, @Nullable RenderType renderType) {
            return scaleQuads(originalModel.getQuads(state, side, random, modelData, renderType));
        }

        private List<BakedQuad> scaleQuads(List<BakedQuad> quads) {
            // An empty list is returned as it is; a non-empty one is copied into a new list, so
            // the delegate's list is never changed.
            if (quads.isEmpty()) return quads;
            List<BakedQuad> scaled = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) scaled.add(scaleQuad(quad));
            return scaled;
        }

        private BakedQuad scaleQuad(BakedQuad quad) {
            // 只缩放色槽为 731 的四边形。
            if (quad.getTintIndex() != 731) return quad;

            // Cloned because the baked quad is reused every frame; writing into its own array
            // would compound the scale each time.
            int[] vertices = quad.getVertices().clone();
            // A quad has four vertices, each VERTEX_SIZE ints long.
            for (int vertex = 0; vertex < 4; ++vertex) {
                int index = vertex * VERTEX_SIZE;
                float y = Float.intBitsToFloat(vertices[index + 1]);
                float z = Float.intBitsToFloat(vertices[index + 2]);
                // 靠近刀刃中平面的顶点对齐到中平面；Y 以 ORIGIN_Y 为原点缩放。
                if (Math.abs(z - BLADE_CENTER_Z) < 0.026F) vertices[index + 2] = Float.floatToRawIntBits(BLADE_CENTER_Z);
                vertices[index + 1] = Float.floatToRawIntBits(ORIGIN_Y + (y - ORIGIN_Y) * scale);
            }
            // Tint, face, sprite, shade and ambient occlusion are carried over; only Y and Z
            // positions differ from the source quad.
            return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                    quad.isShade(), quad.hasAmbientOcclusion());
        }
    }
}
