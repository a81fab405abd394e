/*
 * Reports a whale passage entity as not pickable whenever it is the client player's root vehicle.
 * In every other case isPickable keeps its normal result.
 */
package net.ixnetix.mixin;

import net.ixnetix.entity.WhalePassageEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The whale the local player is riding cannot be picked by that player's crosshair. */
@Mixin(WhalePassageEntity.class)
public abstract class WhaleRiderPickMixin {
    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void ixnetix$ignoreRiderMount(CallbackInfoReturnable<Boolean> ci) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Checking the root vehicle also covers a player riding something the whale carries. A
        // null player, as before a world is joined, leaves picking unchanged.
        if (p != null && p.getRootVehicle() == (Object) this) {
            ci.setReturnValue(false);
        }
    }
}
