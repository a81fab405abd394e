/*
 * Replaces the client player's travel step with a collision-free move driven by the slash
 * velocity. Vanilla travel runs for other players, or when no velocity is available.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverSpinningSlashVisual;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a spinning slash is active, the local player is moved by the slash's velocity
 * without collisions instead of the normal travel logic.
 */
@Mixin(value = Player.class, priority = 2000)
public abstract class SpinningSlashTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void ixnetix$spinningTravel(Vec3 input, CallbackInfo ci) {
        Player p = (Player) (Object) this;
        // Only the client's own player is steered this way.
        if (p != Minecraft.getInstance().player) {
            return;
        }
        Vec3 velocity = CloverSpinningSlashVisual.localVelocity();
        // A null velocity means no slash is moving the player, so vanilla travel runs unchanged.
        if (velocity == null) {
            return;
        }
        p.setDeltaMovement(velocity);
        // The previous noPhysics flag is restored in finally, so a move that throws cannot leave
        // the player passing through blocks.
        boolean oldPhysics = p.noPhysics;
        p.noPhysics = true;
        try {
            p.move(MoverType.SELF, velocity);
        } finally {
            p.noPhysics = oldPhysics;
        }
        // Momentum is cleared so nothing carries into the next tick. Fall distance is zeroed so
        // the slash builds no fall damage. Cancelling stops vanilla travel from moving the player
        // a second time.
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0F;
        ci.cancel();
    }
}
