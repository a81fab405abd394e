/*
 * While powered flight is active, player travel is replaced. The instance that controls the player
 * sets its motion to CloverPoweredFlight.velocity and moves by that vector, and vanilla travel is
 * cancelled on every instance.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverPoweredFlight;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces Player travel with powered-flight movement while powered flight is active. */
@Mixin(Player.class)
public abstract class PoweredFlightTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void ixnetix$poweredTravel(Vec3 input, CallbackInfo ci) {
        Player p = (Player) (Object) this;
        if (!CloverPoweredFlight.active(p)) return;
        // Only the controlling instance moves the player; the other instances skip movement here
        // but still cancel vanilla travel.
        if (p.isControlledByLocalInstance()) {
            Vec3 velocity = CloverPoweredFlight.velocity(p);
            p.setDeltaMovement(velocity);
            p.move(MoverType.SELF, velocity);
            // Resetting fallDistance on every travel stops fall distance from building up during
            // flight, and startFallFlying keeps the gliding pose in step with the pose hook.
            p.fallDistance = 0;
            p.startFallFlying();
        }
        ci.cancel();
    }
}
