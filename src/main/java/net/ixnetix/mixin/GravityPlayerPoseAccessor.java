/*
 * Makes Player's updatePlayerPose callable from outside as ixnetix$updateGravityPose, so other
 * code can recompute a player's pose on demand.
 */
package net.ixnetix.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes Player#updatePlayerPose. */
@Mixin(Player.class)
public interface GravityPlayerPoseAccessor {
    @Invoker("updatePlayerPose") void ixnetix$updateGravityPose();
}
