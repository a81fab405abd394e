/*
 * While CloverPoweredFlight reports a player as active, vanilla's fall-flying update is skipped
 * and startFallFlying is called in its place each time the update runs, so the player stays in the
 * fall-flying pose without vanilla's checks ending it. Other living entities, and players not in
 * powered flight, run the vanilla update.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverPoweredFlight;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps players in powered flight in the fall-flying pose instead of running vanilla's fall-flying update. */
@Mixin(LivingEntity.class)
public abstract class PoweredFlightPoseMixin {
    @Inject(method = "updateFallFlying", at = @At("HEAD"), cancellable = true)
    private void ixnetix$keepFlightPose(CallbackInfo ci) {
        if ((Object) this instanceof Player p && CloverPoweredFlight.active(p)) { p.startFallFlying(); ci.cancel(); }
    }
}
