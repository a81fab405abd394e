// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.animation;

import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

/**
 * Poses a model's named parts from an animation at a time given in milliseconds. The time wraps
 * for looping animations, and each channel is interpolated between the keyframes around that time
 * and applied to the part.
 */
public class KeyframeAnimations {
    public static void animate(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedTime, float scale,
            Vector3f cache) {
        float elapsed = accumulatedTime / 1000.0F;
        if (definition.looping() && definition.lengthInSeconds() > 0) elapsed %= definition.lengthInSeconds();
        float seconds = elapsed;
        definition.boneAnimations().forEach((bone, channels) -> model.getAnyDescendantWithName(bone).ifPresent(part -> {
            for (AnimationChannel channel : channels) {
                Keyframe[] keyframes = channel.keyframes();
                int next = 0;
                while (next < keyframes.length && keyframes[next].timestamp() < seconds) next++;
                int current = Math.max(0, next - 1);
                next = Math.min(keyframes.length - 1, current + 1);
                Keyframe from = keyframes[current];
                Keyframe to = keyframes[next];
                float alpha = 0.0F;
                if (next != current) {
                    alpha = (seconds - from.timestamp()) / (to.timestamp() - from.timestamp());
                    alpha = Math.max(0.0F, Math.min(1.0F, alpha));
                }
                to.interpolation().apply(cache, alpha, keyframes, current, next, scale);
                channel.target().apply(part, cache);
            }
        }));
    }

    public static Vector3f posVec(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f degreeVec(float x, float y, float z) {
        return new Vector3f((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z));
    }
}
