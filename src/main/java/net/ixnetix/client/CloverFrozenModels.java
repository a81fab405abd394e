package net.ixnetix.client;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.ixnetix.network.CloverStasisPose;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

/** Freezes living entity models in their last rendered pose while they are in stasis. */
public final class CloverFrozenModels {
    private record Rendering(LivingEntity entity, boolean frozen) {}

    /**
     * A stack, so nested begin/end pairs each see their own entity; every begin needs a matching
     * end.
     */
    private static final ArrayDeque<Rendering> RENDERING = new ArrayDeque<>();
    /**
     * Weak keys drop an entity's poses once it is collected; parts are keyed by identity.
     */
    private static final Map<LivingEntity, Map<ModelPart, Part>> POSES = new WeakHashMap<>();

    public record Part(PartPose pose, float xScale, float yScale, float zScale) {
        public static Part of(ModelPart part) {
            return new Part(part.storePose(), part.xScale, part.yScale, part.zScale);
        }

        public void apply(ModelPart part) {
            part.loadPose(pose);
            part.xScale = xScale;
            part.yScale = yScale;
            part.zScale = zScale;
        }
    }

    public static void begin(LivingEntity entity) {
        RENDERING.push(new Rendering(entity, CloverStasisPose.get(entity) != null));
    }

    public static void end() {
        RENDERING.pop();
    }

    /**
     * Resets a model part to this entity's frozen pose and returns the part's
     * pose from before the reset, or records the pose and returns null when
     * the entity is not frozen.
     */
    public static Part transform(ModelPart part) {
        if (RENDERING.isEmpty()) return null;
        Rendering context = RENDERING.peek();
        Map<ModelPart, Part> poses = POSES.computeIfAbsent(context.entity(),
            ignored -> new IdentityHashMap<>());
        Part current = Part.of(part);
        if (!context.frozen()) {
            // Refreshed on every render while not frozen, so the stored pose is the last one
            // before stasis.
            poses.put(part, current);
            return null;
        }
        // A part never seen before freezing keeps its current pose; the returned pose lets the
        // caller restore the part afterwards.
        poses.computeIfAbsent(part, ignored -> current).apply(part);
        return current;
    }
}
