/*
 * Renders Sally with a fixed texture and an animated model that rebuilds its pose every frame. The
 * pose starts from the baked rest pose, then adds head look, walk swing, breathing and head sway.
 * A gesture is added last: each action has a release tick, with a wind-up curve before it and a
 * push curve after it, both built from a clamped smoothstep.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelsally;
import net.ixnetix.entity.SallyEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class SallyRenderer extends MobRenderer<SallyEntity, Modelsally<SallyEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/sally.png");

    public SallyRenderer(EntityRendererProvider.Context context) {
        super(context, new AnimatedModel(context.bakeLayer(Modelsally.LAYER_LOCATION)), 0.5F);
    }

    private static final class AnimatedModel extends Modelsally<SallyEntity> {
        AnimatedModel(ModelPart root) { super(root); }

        @Override
        public void setupAnim(SallyEntity sally, float walk, float stride, float age, float yaw, float pitch) {
            Head.resetPose(); Body.resetPose(); Cloak.resetPose(); RightArm.resetPose();
            LeftArm.resetPose(); RightLeg.resetPose(); LeftLeg.resetPose();
            Head.yRot += yaw * Mth.DEG_TO_RAD; Head.xRot += pitch * Mth.DEG_TO_RAD;
            // Stride is capped at 1 and scaled by 1.28, so legs swing at most 1.28 rad.
            float step = Mth.cos(walk * 0.666F) * Math.min(1, stride) * 1.28F, breath = Mth.sin(age * 0.09F);
            RightLeg.xRot += step; LeftLeg.xRot -= step;
            RightArm.xRot -= step * 0.69F; LeftArm.xRot += step * 0.69F;
            LeftArm.zRot -= 0.035F * breath; RightArm.zRot += 0.035F * breath;
            Cloak.xRot -= Math.abs(step) * 0.11F + 0.02F * breath; Head.zRot += 0.035F * Mth.sin(age * 0.07F);
            float t = sally.gestureAge(age - sally.tickCount); int action = sally.gesture();
            // The release tick is 22 for action 3, 6 for action 2, and 12 for any other action.
            // Action 0 means no gesture, and every gesture ends at release + 15.
            float release = action == 3 ? 22 : action == 2 ? 6 : 12;
            if (action == 0 || t < 0 || t >= release + 15) return;
            // wind reaches full after max(4, release − 2) ticks and fades over the 7 ticks after
            // release. For action 1 (release 12), wind is 0.5 at t = 5, 1 at t = 10, and 0 again
            // at t = 19.
            float wind = envelope(t / Math.max(4, release - 2)) * (1 - envelope((t - release) / 7));
            // push starts 3 ticks before release and peaks at release + 3. It fades over release +
            // 5 to release + 15, which matches the cutoff above.
            float push = envelope((t - release + 3) / 6) * (1 - envelope((t - release - 5) / 10));
            if (action == 3) {
                RightArm.xRot -= 1.20F * wind + 1.55F * push; RightArm.yRot -= 0.80F * wind;
                LeftArm.xRot -= 0.65F * wind + 1.50F * push; LeftArm.zRot -= 0.91F * push; RightArm.zRot += 0.91F * push;
                Head.xRot += 0.28F * wind - 0.16F * push; Body.xRot -= 0.11F * push;
            } else if (action == 2) {
                LeftArm.xRot -= 1.32F * (wind + push); LeftArm.zRot -= 0.70F * (wind + push);
                RightArm.xRot -= 0.85F * wind + 1.15F * push; Body.yRot += 0.16F * wind;
            } else {
                // Any action other than 0, 2 or 3 takes this branch.
                RightArm.xRot -= 1.12F * wind + 1.72F * push; RightArm.yRot -= 0.41F * wind; LeftArm.xRot -= 0.64F * wind;
                Head.zRot -= 0.17F * wind; Body.xRot += 0.15F * push;
            }
            // The cloak copies the body's gesture rotation so it stays attached.
            Cloak.yRot += Body.yRot; Cloak.xRot += Body.xRot;
        }

        /**
         * Inputs are clamped to 0..1 before smoothstep, so values outside that range hold at 0 or
         * 1.
         */
        private static float envelope(float t) { return (float) Mth.smoothstep(Math.clamp(t, 0, 1)); }
    }

    @Override
    public ResourceLocation getTextureLocation(SallyEntity entity) {
        return entityTexture;
    }
}
