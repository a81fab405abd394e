/*
 * Replaces the ark's passenger riding position with the ark's position plus a seat offset from
 * CloverHeavenlyWindArkServerHandler. The offset is chosen by the passenger's index in the ark's
 * passenger list and the ark's yaw, and vanilla positioning is always cancelled.
 */
package net.ixnetix.mixin;

import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Positions ark riders at their seat offsets. */
@Mixin(HeavenlyWindArkEntity.class)
public abstract class HeavenlyWindArkEntityMixin {
    @Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
    private void ixnetix$positionSpellVehicleRider(Entity passenger, CallbackInfoReturnable<Vec3> cir) {
        HeavenlyWindArkEntity ark = (HeavenlyWindArkEntity) (Object) this;
        // indexOf returns -1 for an entity not in the list, and that value is passed to seatOffset
        // as it is.
        int index = ark.getPassengers().indexOf(passenger);
        Vec3 offset = CloverHeavenlyWindArkServerHandler.seatOffset(ark, index, ark.getYRot());
        cir.setReturnValue(ark.position().add(offset));
    }
}
