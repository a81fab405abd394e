/*
 * Makes targeting checks fail for a cloaked target unless the observer counts as a ki user.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
public abstract class YouBeGoneTargetMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void ixnetix$unseen(LivingEntity observer, LivingEntity target,
                                     CallbackInfoReturnable<Boolean> ci) {
        // A null observer never passes the ki-user check, so a covered target is always rejected
        // then. Uncovered targets reach the vanilla test.
        if (CloverYouBeGoneCloak.covered(target)
                && (observer == null || !CloverYouBeGoneCloak.kiUser(observer))) {
            ci.setReturnValue(false);
        }
    }
}
