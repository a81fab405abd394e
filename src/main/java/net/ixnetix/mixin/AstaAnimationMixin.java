/*
 * Adds Asta's combat pose to Modelasta: after the model's own setupAnim, any AstaEntity is passed
 * to CloverAstaAnimation.pose with its current action, a smoothed action time, whether its main
 * hand holds an item, the vanilla animation inputs, a finish time and the dash-connected flag.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverAstaAnimation;
import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.AstaWitchForestEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Modelasta.class, remap = false)
public abstract class AstaAnimationMixin {
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void clover$pose(Entity entity, float walkAnimation, float walkScale, float age, float yaw, float pitch,
                             CallbackInfo ci) {
        if (entity instanceof AstaEntity asta) {
            // age minus tickCount is the partial-tick fraction, scaled by the action's tempo: age
            // 100.5, tickCount 100 and tempo 2 add 1 to actionTime. A witch-forest Asta in action
            // 10 passes its meteorite finish time instead of the dash finish time.
            CloverAstaAnimation.pose((Modelasta) (Object) this, asta.combatAction(), asta.actionTime()
                    + (float) ((age - asta.tickCount) * asta.actionTempo(asta.combatAction())), !asta.getMainHandItem().isEmpty(),
                    walkAnimation, walkScale, age, yaw, pitch, asta instanceof AstaWitchForestEntity witch
                            && asta.combatAction() == 10 ? witch.meteoriteFinishTime()
                            : asta.dashFinishTime(), asta.dashConnected());
        }
    }
}
