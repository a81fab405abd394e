/*
 * Once vanilla has built the collider list for an entity's movement sweep,
 * CloverKingdom.collisions may return a list with kingdom wall shapes added. Null movers and
 * spectators keep the vanilla list, which lets spectators pass through walls.
 */
package net.ixnetix.mixin;

import java.util.List;

import net.ixnetix.network.CloverKingdom;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds kingdom wall collisions to entity movement sweeps; spectators pass through. */
@Mixin(Entity.class)
public abstract class KingdomCollisionMixin {
    @Inject(method = "collectColliders", at = @At("RETURN"), cancellable = true)
    private static void kingdomWalls(Entity mover, Level level, List<VoxelShape> existing, AABB sweep, CallbackInfoReturnable<List<VoxelShape>> result) {
        if (mover == null || mover.isSpectator()) return;
        List<VoxelShape> before = result.getReturnValue(), after = CloverKingdom.collisions(level, sweep, before);
        // A different list instance signals that walls were added; when collisions returns the
        // same list the result is left untouched.
        if (before != after) result.setReturnValue(after);
    }
}
