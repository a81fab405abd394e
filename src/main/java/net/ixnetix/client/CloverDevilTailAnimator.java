/*
 * Plays the CloverDevilTailAnimation keyframes on a tail part, either directly or by finding the
 * tail inside an armour body. Age is in ticks and becomes 50 ms per tick, so age 40 plays at 2000
 * ms.
 */
package net.ixnetix.client;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public final class CloverDevilTailAnimator {
    public static void apply(ModelPart tail, float age) {
        // Reset first so this frame's offsets don't build on last frame's.
        tail.getAllParts().forEach(ModelPart::resetPose);
        // throwaway model wrapping the tail so the keyframe animator can drive it
        HierarchicalModel rig = new HierarchicalModel<>() {
            public ModelPart root() {
                return tail;
            }

            public void setupAnim(Entity entity, float limb, float amount, float age, float yaw, float pitch) {
            }
        };
        KeyframeAnimations.animate(rig, CloverDevilTailAnimation.tail, (long) (age * 50), 1, new Vector3f());
    }

    public static void applyArmor(ModelPart body, float age) {
        // Only the first part with a tail child is animated; with none, nothing happens.
        body.getAllParts().filter(part -> part.hasChild("tail")).findFirst().ifPresent(part -> apply(part.getChild("tail"), age));
    }
}
