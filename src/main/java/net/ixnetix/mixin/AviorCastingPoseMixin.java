/*
 * Adds the Avior casting pose to the player model: once PlayerModel.setupAnim has posed a client
 * player, CloverAviorEffects.pose adjusts the model with that player and the current partial tick.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class AviorCastingPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void ixnetix$avior(LivingEntity entity, float walkAnimation, float walkScale, float age, float yaw,
                                   float pitch, CallbackInfo callback) {
        if (entity instanceof AbstractClientPlayer player) {
            // age minus tickCount leaves only the fraction between ticks: age 250.25 with
            // tickCount 250 passes 0.25.
            CloverAviorEffects.pose((PlayerModel) (Object) this, player, age - player.tickCount);
        }
    }
}
