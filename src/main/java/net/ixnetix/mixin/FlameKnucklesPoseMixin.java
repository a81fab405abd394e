/*
 * After the player model sets its animation, the pose is handed to CloverFlameKnucklesLayer.pose
 * for client players.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverFlameKnucklesLayer;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class FlameKnucklesPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void ixnetix$knuckles(LivingEntity entity, float swing, float amount, float age, float yaw, float pitch, CallbackInfo ci) {
        // Subtracting tickCount from the age leaves the fraction of the current tick, which pose
        // receives instead of a partial-tick argument.
        if (entity instanceof AbstractClientPlayer player) CloverFlameKnucklesLayer.pose((PlayerModel<?>) (Object) this, player, age - player.tickCount);
    }
}
