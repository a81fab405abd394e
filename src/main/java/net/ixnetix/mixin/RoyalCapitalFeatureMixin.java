/*
 * Stops placed features from spawning in the capital's city columns, and stops ore features within
 * a radius of the capital. This applies only in the overworld. A refused feature reports false
 * from placeWithContext, as if it placed nothing.
 */
package net.ixnetix.mixin;

import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Denies placed features inside the city columns, and ore features
 * near the capital, in the overworld.
 */
@Mixin(PlacedFeature.class)
public abstract class RoyalCapitalFeatureMixin {
    @Inject(method = "placeWithContext", at = @At("HEAD"), cancellable = true)
    private void ixnetix$capitalFeatures(PlacementContext context, RandomSource random,
                                             BlockPos origin,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Every other dimension returns at once and keeps vanilla placement.
        if (context.getLevel().getLevel().dimension() != Level.OVERWORLD) return;
        // A feature counts as ore when its configuration is an OreConfiguration; the kind of
        // feature is not checked.
        boolean ore = ((PlacedFeature)(Object)this).feature().value().config() instanceof OreConfiguration;
        // The city-column test applies to every feature. The ore test uses only X and Z, measuring
        // from the point (0, 1500). Origin (200, 1700) gives hypot(200, 200) ≈ 283, which is under
        // 370, so it is denied. Origin (300, 1800) gives about 424, so it is allowed.
        if (CloverRoyalCapital.cityColumn(origin.getX(), origin.getZ())
                || (ore && Math.hypot(origin.getX(), origin.getZ() - 1_500D) < 370D)) {
            // The false return value cancels the original method, so that feature places nothing.
            cir.setReturnValue(false);
        }
    }
}
