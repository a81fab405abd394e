/*
 * Forces isInvisible to true for any entity the cloak reports as covered. All other entities keep
 * the vanilla invisibility check.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class YouBeGoneVisibilityMixin {
    /**
     * Only ever sets true, so a covered entity cannot be made visible here.
     */
    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void ixnetix$covered(CallbackInfoReturnable<Boolean> ci) {
        if (CloverYouBeGoneCloak.covered((Entity) (Object) this)) {
            ci.setReturnValue(true);
        }
    }
}
