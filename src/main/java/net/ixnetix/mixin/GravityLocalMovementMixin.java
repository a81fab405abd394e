/*
 * Adjusts the client's local player while six-surface gravity is active for it: auto-jump and the
 * push out toward the closest free space are skipped, and the flying velocity that aiStep sets is
 * turned into world space. Each hook first asks SixSurfaceGravity.active, so with gravity inactive
 * the vanilla behaviour runs unchanged.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Six-surface local player movement fixes. */
@Mixin(LocalPlayer.class)
public abstract class GravityLocalMovementMixin {
    @Shadow private int autoJumpTime;

    @Inject(method = "updateAutoJump", at = @At("HEAD"), cancellable = true)
    private void autoJump(float x, float z, CallbackInfo c) {
        // Zeroing autoJumpTime as well as cancelling clears any auto-jump countdown already under
        // way, not only the new check.
        if (SixSurfaceGravity.active((LocalPlayer) (Object)this)) { this.autoJumpTime = 0; c.cancel(); }
    }

    @Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
    private void push(double x, double z, CallbackInfo c) {
        if (SixSurfaceGravity.active((LocalPlayer) (Object)this)) c.cancel();
    }

    @ModifyArg(method = "aiStep", index = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private Vec3 flying(Vec3 v) {
        LocalPlayer p = (LocalPlayer) (Object)this;
        if (!SixSurfaceGravity.active(p) || !p.getAbilities().flying) return v;
        Vec3 old = p.getDeltaMovement();
        // Only the change aiStep applied (v minus the current motion) is rotated by toWorld and
        // added back to the old motion; e.g. old (0,0,0) and v (0,0.15,0) yields toWorld of
        // (0,0.15,0), a rise along the player's own up rather than world up.
        return old.add(SixSurfaceGravity.toWorld(p, v.subtract(old)));
    }
}
