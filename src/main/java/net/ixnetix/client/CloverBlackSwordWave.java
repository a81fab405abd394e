/*
 * Builds an item model in which a white sword is replaced by its black form behind a moving plane,
 * for players and AstaEntity instances on the client. The tick handler records in ENTRY the game
 * tick at which each entity gains the black form. step turns that tick, or the awakening scene's
 * age, into a wave step from 0 to STEPS - 1. The constructor bakes one model for a given step by
 * clipping both models' quads against a plane that rises across the white model's height range.
 * The finished quads are held in surface and handed out as the unculled quad list.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

import net.ixnetix.entity.AstaEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBlackSwordWave extends BakedModelWrapper<BakedModel> {
    static final int STEPS = 30;
    private static final long INACTIVE = Long.MIN_VALUE;
    /**
     * Keys are weak, so entries go away once an entity is no longer referenced; INACTIVE marks an
     * entity seen without the black form.
     */
    private static final WeakHashMap<LivingEntity, Long> ENTRY = new WeakHashMap<>();
    private final List<BakedQuad> surface;
    @SubscribeEvent public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || !living.level().isClientSide()
                || !(living instanceof Player || living instanceof AstaEntity)) return;
        // A start tick is only recorded on a change from INACTIVE to the black form, so an entity
        // first seen already holding the form has no entry and plays no wave.
        if (!CloverAstaSwordItemModelEvents.hasBlackSwordForm(living)) ENTRY.put(living, INACTIVE);
        else if (Long.valueOf(INACTIVE).equals(ENTRY.get(living))) ENTRY.put(living, living.level().getGameTime());
    }
    // Wave step from the awakening scene, otherwise from the tick the black form was gained; -1 when no wave plays.
    static int step(LivingEntity living) {
        if (living == null) return -1;
        float age = CloverBlackFormAwakeningEffects.age(living, 0F);
        if (age >= 0 && !CloverBlackFormAwakeningEffects.spirit(living)) {
            // The wave starts 106 ticks into the scene, for example age 110 gives step 4, and from
            // age 136 the step reaches 30 and no wave plays.
            int step = Math.max(0, (int) age - 106);
            return step < STEPS ? step : -1;
        }
        Long entry = ENTRY.get(living);
        if (entry == null || entry == INACTIVE) return -1;
        // Steps before the recorded tick or STEPS or more ticks after it give -1, so the wave
        // covers 30 game ticks.
        long step = living.level().getGameTime() - entry;
        return step < 0 || step >= STEPS ? -1 : (int) step;
    }
    CloverBlackSwordWave(BakedModel base, BakedModel black, int step) {
        super(base);
        // A fixed seed makes both getQuads calls return the same quads each time a step is baked.
        RandomSource random = RandomSource.create(42L);
        List<BakedQuad> white = base.getQuads(null, null, random), coating = black.getQuads(null, null, random);
        float bottom = Float.POSITIVE_INFINITY, top = Float.NEGATIVE_INFINITY;
        for (BakedQuad quad : white) {
            int[] vertex = quad.getVertices();
            for (int i = 0; i < 4; i++) {
                // i * vertex.length / 4 is the start of vertex i, because each quad holds four
                // vertices of equal stride.
                float height = height(vertex, i * vertex.length / 4);
                bottom = Math.min(bottom, height); top = Math.max(top, height);
            }
        }
        // Step 0 puts the plane at the lowest height and step 29 at the highest; with bottom 0,
        // top 1 and step 10 the plane is at 10/29, about 0.345.
        float plane = bottom + (top - bottom) * step / (float)(STEPS - 1);
        ArrayList<BakedQuad> output = new ArrayList<>(white.size() + 64);
        // White quads keep what lies at or above the plane and black quads keep what lies below
        // it, so the two meet along the plane.
        for (BakedQuad quad : white) clip(output, quad, plane, false);
        for (BakedQuad quad : coating) clip(output, quad, plane, true);
        surface = List.copyOf(output);
    }
    private static float height(int[] vertex, int offset) {
        // Height along a slightly tilted axis so the wave front runs diagonally across the model.
        return Float.intBitsToFloat(vertex[offset + 1]) + 0.11F * Float.intBitsToFloat(vertex[offset])
                - 0.06F * Float.intBitsToFloat(vertex[offset + 2]);
    }
    private static void clip(List<BakedQuad> output, BakedQuad quad, float plane, boolean black) {
        int[] vertex = quad.getVertices();
        int stride = vertex.length / 4, kept = 0; float[] offset = new float[4];
        // The sign flip for black quads turns "below the plane" into a non-negative offset, so one
        // keep test serves both models.
        for (int i = 0; i < 4; i++) { offset[i] = (height(vertex, i * stride) - plane) * (black ? -1 : 1); if (offset[i] >= 0) kept++; }
        if (kept == 0) return;
        if (kept == 4) { output.add(quad); return; }
        ArrayList<int[]> polygon = new ArrayList<>(5);
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            int[] point = Arrays.copyOfRange(vertex, i * stride, (i + 1) * stride);
            if (offset[i] >= 0) polygon.add(point);
            if ((offset[i] >= 0) != (offset[next] >= 0)) {
                // ratio is where the plane crosses the edge: offsets 0.2 and -0.6 give 0.2 / 0.8 =
                // 0.25 of the way toward the next vertex.
                int[] cut = point.clone(); float ratio = offset[i] / (offset[i] - offset[next]);
                // Only the first six ints are interpolated; later ints of the cut vertex stay as
                // copied from the kept start point.
                for (int component = 0; component <= 5; component++) {
                    if (component == 3) continue; // Packed colour, not a float to interpolate.
                    float a = Float.intBitsToFloat(point[component]), b = Float.intBitsToFloat(vertex[next * stride + component]);
                    cut[component] = Float.floatToRawIntBits(a + (b - a) * ratio);
                }
                polygon.add(cut);
            }
        }
        // The clipped polygon has three to five points and is fanned from point 0, each piece
        // emitted as a quad with its last point repeated, so five points give three quads.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            int[] emitted = new int[vertex.length]; int[] order = {0, i, i + 1, i + 1};
            for (int v = 0; v < 4; v++) System.arraycopy(polygon.get(order[v]), 0, emitted, v * stride, stride);
            output.add(new BakedQuad(emitted, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
        }
    }
    /**
     * Every quad is returned for the unculled side only; face-culled lists are empty.
     */
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return side == null ? surface : List.of(); }
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) { return getQuads(state, side, random); }
    @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return List.of(this); }
    @Override public BakedModel applyTransform(ItemDisplayContext context, PoseStack matrices, boolean applyLeftHandTransform) {
        // The wrapped model applies the display transform to the pose, but this model is returned
        // so the clipped quads are drawn.
        originalModel.applyTransform(context, matrices, applyLeftHandTransform); return this;
    }
}
