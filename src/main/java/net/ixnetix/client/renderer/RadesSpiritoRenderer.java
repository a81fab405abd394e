/*
 * Renders the spirit mob with one fixed texture and a model whose pose is rebuilt every frame. All
 * parts are first reset to their baked pose, then walk swing, a slow breathing sine and head look
 * are added on top. A timed gesture is layered last, using the gesture kind and its age read from
 * the entity, and it plays only while that age is between 0 and 28 ticks.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelrades_spirito;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class RadesSpiritoRenderer extends MobRenderer<RadesSpiritoEntity, Modelrades_spirito<RadesSpiritoEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/rades_spirito.png");

    public RadesSpiritoRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelrades_spirito<>(context.bakeLayer(Modelrades_spirito.LAYER_LOCATION)) {
            @Override
            public void setupAnim(RadesSpiritoEntity spirit, float walk, float stride, float age, float yaw, float pitch) {
                // The reset is needed because every later line adds with +=; without it the
                // rotations would pile up from frame to frame.
                Head.resetPose(); Body.resetPose(); Cloak.resetPose(); RightArm.resetPose();
                LeftArm.resetPose(); RightLeg.resetPose(); LeftLeg.resetPose();
                // With stride 1 and cos(walk·0.67) = 1, the right leg swings +1 rad and the left
                // leg −1 rad, while the arms move half as far in the opposite direction.
                float step = (float) Math.cos(walk * 0.67D) * stride;
                float breath = (float) Math.sin(age * 0.09D);
                RightLeg.xRot += step; LeftLeg.xRot -= step;
                RightArm.xRot -= step * .5F; LeftArm.xRot += step * .5F;
                // Yaw and pitch arrive in degrees, but part rotations are radians, so both are
                // converted.
                Head.yRot += (float) Math.toRadians(yaw); Head.xRot += (float) Math.toRadians(pitch);
                Cloak.xRot += .045F + .19F * stride + .025F * breath;
                RightArm.zRot += .055F + .022F * breath; LeftArm.zRot -= .065F;
                // Passing age − tickCount hands gestureAge the partial-tick fraction. A result
                // outside 0..28 leaves only the walk and idle pose.
                float t = spirit.gestureAge(age - spirit.tickCount);
                if (t < 0 || t > 28) return;
                // lift ramps from 0 to 1 over ticks 0–8 and fades out over ticks 18–28. snap
                // starts at tick 8, reaches full at tick 11 and is scaled by lift. For example, at
                // t = 10, lift = 1 and snap = 2/3 ≈ 0.67.
                float lift = Math.clamp(t / 8F, 0, 1) * Math.clamp((28F - t) / 10F, 0, 1), snap = Math.clamp((t - 8F) / 3F, 0, 1) * lift;
                // Gesture 3 uses only lift. It raises and spreads both arms and tips the head and
                // body forward.
                if (spirit.gesture() == 3) {
                    Head.xRot += .37F * lift; Body.xRot += .18F * lift;
                    LeftArm.xRot -= 1.15F * lift; LeftArm.yRot += .65F * lift;
                    RightArm.xRot -= .90F * lift; RightArm.yRot -= .60F * lift;
                } else if (spirit.gesture() == 1) {
                    // Gesture 1 raises the arms with lift, adds a sharper raise with snap, and
                    // flicks the head back as snap grows.
                    RightArm.xRot -= .63F * lift + .75F * snap; LeftArm.xRot -= .78F * lift + .62F * snap;
                    RightArm.zRot += .56F * lift; LeftArm.zRot -= .56F * lift;
                    Head.xRot += .18F * lift - .30F * snap;
                } else {
                    // Every other gesture value, 0 included, takes this branch. The right arm goes
                    // high with lift, and snap brings it partly back down.
                    RightArm.xRot -= 2.1F * lift - .60F * snap; RightArm.yRot -= .38F * (lift - snap);
                    LeftArm.xRot -= .68F * lift; Body.yRot -= .15F * snap;
                }
            }
        }, 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(RadesSpiritoEntity entity) {
        return entityTexture;
    }
}
