/*
 * Makes entity movement and teleports obey BarrierProtection. Raw position sets are cancelled when
 * clipping would change the requested delta, move gets the clipped vector in place of its
 * argument, and the three teleport paths are vetoed when blocksTeleport says so. Every hook runs
 * at the head of the vanilla method, before that method changes any state.
 */
package net.ixnetix.mixin;

import java.util.Set;

import net.ixnetix.barrier.BarrierProtection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes entity position changes, movement and teleports through the barrier checks. */
@Mixin(Entity.class)
public abstract class BarrierMovementMixin {
    @Inject(method = "setPosRaw", at = @At("HEAD"), cancellable = true)
    private void barrier$position(double x, double y, double z, CallbackInfo ci) {
        // Entities without a level or not yet added to one are placed without any barrier check.
        Entity self = (Entity) (Object) this; if (self.level() == null || !self.isAddedToLevel()) return;
        Vec3 requested = new Vec3(x, y, z).subtract(self.position());
        // A position set is either applied whole or cancelled, never moved partway; a zero delta
        // skips the check.
        if (requested.lengthSqr() > 0 && !BarrierProtection.clip(self, requested).equals(requested)) ci.cancel();
    }
    @Inject(method = "changeDimension", at = @At("HEAD"), cancellable = true)
    private void barrier$dimension(DimensionTransition transition, CallbackInfoReturnable<Entity> cir) {
        Entity self = (Entity) (Object) this;
        // Returning null ends changeDimension before the entity moves.
        if (BarrierProtection.blocksTeleport(self, transition.newLevel(), transition.pos())) cir.setReturnValue(null);
    }
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z",
            at = @At("HEAD"), cancellable = true)
    private void barrier$level(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                               float yaw, float pitch, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Returning false reports the teleport as failed to the caller.
        if (BarrierProtection.blocksTeleport(self, level, new Vec3(x, y, z))) cir.setReturnValue(false);
    }
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 barrier$move(Vec3 requested) {
        // move then works with whatever vector clip returns, whether that is the request itself or
        // a changed one.
        return BarrierProtection.clip((Entity) (Object) this, requested);
    }
    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
    private void barrier$teleport(double x, double y, double z, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Cancelling leaves the entity where it is.
        if (BarrierProtection.blocksTeleport(self, self.level(), new Vec3(x, y, z))) ci.cancel();
    }
}
