/*
 * Cancels the head of Mob.serverAiStep whenever CloverRestraintGate blocks the mob. Vanilla's
 * sensing, goal, targeting and navigation steps for that tick then never run.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the whole server-side AI step of a restrained mob.
 */
@Mixin(Mob.class)
public abstract class RestrainedMobAiMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void ixnetix$restrained(CallbackInfo ci) {
        if (CloverRestraintGate.blocked((Mob)(Object)this)) ci.cancel();
    }
}
