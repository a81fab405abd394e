/*
 * Takes over Player.travel for the local client player while CloverSeveringRush is active.
 * CloverSeveringRush.move runs in place of vanilla travel, and the input vector is ignored.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverSeveringRush;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, priority = 2100)
public abstract class SeveringRushTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void ixnetix$severingRush(Vec3 input, CallbackInfo ci) {
        Player p = (Player)(Object)this;
        // The identity check against Minecraft.getInstance().player limits this to the locally
        // controlled player. Other players, and any player not matching that instance, travel
        // normally.
        if (p == Minecraft.getInstance().player && CloverSeveringRush.active(p)) {
            CloverSeveringRush.move(p);
            ci.cancel();
        }
    }
}
