package net.ixnetix.mixin;

import net.ixnetix.network.CloverCarl;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverSilverStar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Stops restrained entities, otherwise clips the requested displacement
 * of {@code Entity#move} by Carl, then the sea nest, then the silver star.
 */
@Mixin(Entity.class)
public abstract class SeaNestMovementMixin {
    /**
     * Restraint is checked first and returns zero movement. Otherwise each clip receives the
     * result of the one before it, Carl, then sea nest, then silver star, so reordering them
     * changes the final movement.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 ixnetix$nestBoundary(Vec3 movement) {
        if (CloverRestraintGate.blocked((Entity)(Object)this)) return Vec3.ZERO;
        return CloverSilverStar.clipMovement((Entity)(Object)this,
                CloverSeaNestHandler.clipMovement((Entity)(Object)this,
                CloverCarl.clipMovement((Entity)(Object)this, movement)));
    }
}
