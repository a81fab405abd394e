/*
 * In the overworld, placement of tree, block-blob, ice-spike, iceberg, blue-ice and
 * snow-and-freeze features is cancelled when the feature's origin lies more than 40 blocks inside
 * the forest's boundary. Only the origin column is tested; the blocks the feature would write are
 * not. Other dimensions, and worlds where the forest is not available, place features normally.
 */
package net.ixnetix.mixin;

import net.ixnetix.worldgen.CloverWitchesForest;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.BlueIceFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.IceSpikeFeature;
import net.minecraft.world.level.levelgen.feature.IcebergFeature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({TreeFeature.class, BlockBlobFeature.class, IceSpikeFeature.class, IcebergFeature.class,
        BlueIceFeature.class, SnowAndFreezeFeature.class})
public abstract class ForestNaturalFeatureMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void ixnetix$forestDecoration(FeaturePlaceContext<?> context, CallbackInfoReturnable<Boolean> cir) {
        ServerLevel level = context.level().getLevel();
        if (level.dimension() != Level.OVERWORLD) return;
        var forest = CloverWitchesForest.get(level);
        BlockPos pos = context.origin();
        if (forest.available
                && Math.hypot(pos.getX() - forest.x, pos.getZ() - forest.z)
                < forest.boundary(pos.getX(), pos.getZ()) - 40D) {
            cir.setReturnValue(false);
        }
    }
}
