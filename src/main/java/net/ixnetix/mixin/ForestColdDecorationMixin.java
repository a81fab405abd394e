/*
 * During world generation, setBlock is refused for any state that
 * CloverWitchesForestRules.coldDecoration accepts, when it falls in the overworld more than 75
 * blocks inside the forest's boundary.
 */
package net.ixnetix.mixin;

import net.ixnetix.worldgen.CloverWitchesForest;
import net.ixnetix.worldgen.CloverWitchesForestRules;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class ForestColdDecorationMixin {
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void ixnetix$coldDecoration(BlockPos pos, BlockState state, int flags, int recursion,
            CallbackInfoReturnable<Boolean> cir) {
        if (!CloverWitchesForestRules.coldDecoration(state)) return;
        ServerLevel level = ((WorldGenRegion) (Object) this).getLevel();
        if (level.dimension() != Level.OVERWORLD) return;
        CloverWitchesForest f = CloverWitchesForest.get(level);
        // The limit is the boundary at that column minus 75: with a boundary of 300, placements
        // closer than 225 blocks to the forest center are refused.
        if (f.available && Math.hypot(pos.getX() - f.x, pos.getZ() - f.z) < f.boundary(pos.getX(), pos.getZ()) - 75D) {
            // Returning false cancels the write and reports that no block was set.
            cir.setReturnValue(false);
        }
    }
}
