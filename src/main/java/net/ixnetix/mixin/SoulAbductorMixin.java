package net.ixnetix.mixin;

import net.ixnetix.network.CloverSoulAbductor;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs after vanilla's totem check and, only when no totem saved the
 * entity, lets the soul abductor recall it.
 */
@Mixin(LivingEntity.class)
public abstract class SoulAbductorMixin {
    /**
     * RETURN reads vanilla's totem result first. The abductor is only asked when no totem saved
     * the entity, and a true result makes the caller skip the death.
     */
    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"), cancellable = true)
    private void ixnetix$recallSoul(DamageSource source, CallbackInfoReturnable<Boolean> result) {
        if (!result.getReturnValueZ() && CloverSoulAbductor.recall((LivingEntity)(Object)this, source)) {
            result.setReturnValue(true);
        }
    }
}
