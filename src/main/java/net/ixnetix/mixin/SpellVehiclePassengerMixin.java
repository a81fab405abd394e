/*
 * Decides canAddPassenger only when the vehicle is a HeavenlyWindArkEntity. Every other entity
 * sets no return value and keeps vanilla's answer. An ark accepts a rider only while it is under
 * its capacity and the rider is a kind allowed for that ark.
 */
package net.ixnetix.mixin;

import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Limits spell vehicle passengers by capacity and passenger kind, leaving other entities unchanged. */
@Mixin(Entity.class)
public abstract class SpellVehiclePassengerMixin {
    @Inject(method = "canAddPassenger", at = @At("HEAD"), cancellable = true)
    private void ixnetix$checkSpellVehicleCapacity(Entity passenger, CallbackInfoReturnable<Boolean> cir) {
        Entity vehicle = (Entity)(Object)this;
        if (vehicle instanceof HeavenlyWindArkEntity ark) {
            // && binds tighter than ||, so each non-player kind is paired with its own ark check.
            // With capacity 3 and two riders, any player may board. A NoelleSilvaEntity may board
            // only a Dux Leo ark, and a LotusWhomaltEntity only a smoke cart. Everything else is
            // refused, and at three riders all are refused.
            cir.setReturnValue(ark.getPassengers().size() < CloverHeavenlyWindArkServerHandler.capacity(ark) &&
                (passenger instanceof Player ||
                 CloverHeavenlyWindArkServerHandler.isDuxLeo(ark) && passenger instanceof NoelleSilvaEntity ||
                 CloverHeavenlyWindArkServerHandler.isSmokeCart(ark) && passenger instanceof LotusWhomaltEntity));
        }
    }
}
