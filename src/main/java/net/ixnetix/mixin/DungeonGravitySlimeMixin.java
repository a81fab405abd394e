/*
 * Slime has its own jumpFromGround, so the LivingEntity hook does not reach it; this applies the
 * same SixSurfaceGravity jump and NeoForge event while the slime is active.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.world.entity.monster.Slime;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Slime.class)
public abstract class DungeonGravitySlimeMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void jump(CallbackInfo c) {
        Slime e = (Slime)(Object)this;
        if (SixSurfaceGravity.active(e)) { SixSurfaceGravity.jump(e); CommonHooks.onLivingJump(e); c.cancel(); }
    }
}
