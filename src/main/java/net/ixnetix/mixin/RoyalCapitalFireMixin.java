/*
 * Cancels FireBlock.tick at its head for positions that CloverCapitalFires.owned reports. Fire
 * there skips vanilla's whole tick, including aging, burning out and spreading. All other fire
 * ticks normally.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverCapitalFires;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FireBlock.class)
public abstract class RoyalCapitalFireMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ixnetix$streetFire(BlockState state, ServerLevel level, BlockPos pos,
                                        RandomSource random, CallbackInfo ci) {
        if (CloverCapitalFires.owned(level, pos)) ci.cancel();
    }
}
