package net.ixnetix.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the protected swing and jump hooks of living entities.
 */
@Mixin(LivingEntity.class)
public interface PuppetLivingAccess {
    /**
     * The invoker strings must match LivingEntity's method names exactly.
     */
    @Invoker("updateSwingTime") void ixnetix$swingTick();
    @Invoker("jumpFromGround") void ixnetix$jump();
}
