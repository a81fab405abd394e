/*
 * Refuses block writes made through WorldGenRegion.setBlock in the capital's reserved columns, at
 * Y 64 and above, in the overworld. It reports false, as if the placement failed. Writes made
 * while CloverRoyalCapital.placing() is true pass, so the capital's own generation is never
 * blocked.
 */
package net.ixnetix.mixin;

import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class RoyalCapitalDecorationMixin {
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void ixnetix$reserveCapital(BlockPos pos, BlockState state,
                                            int flags, int recursion,
                                            CallbackInfoReturnable<Boolean> cir) {
        // For example, a write at (x, 70, z) in a reserved column is refused, while the same
        // column at Y 63 goes through. The dimension lookup comes last, after the cheaper checks.
        if (!CloverRoyalCapital.placing()
                && CloverRoyalCapital.reservedColumn(pos.getX(), pos.getZ())
                && pos.getY() >= 64
                && ((WorldGenRegion)(Object)this).getLevel().dimension() == Level.OVERWORLD) {
            // Setting the return value on a cancellable head injection skips vanilla's placement
            // entirely.
            cir.setReturnValue(false);
        }
    }
}
