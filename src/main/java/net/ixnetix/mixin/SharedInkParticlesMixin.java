/*
 * Tints particles added to the ParticleEngine while CloverSharedInk.spawningParticles() is true,
 * and records them. After each tick of such a particle the same near-black color is applied again.
 */
package net.ixnetix.mixin;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.ixnetix.client.CloverSharedInk;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class SharedInkParticlesMixin {
    /**
     * The weak-keyed set lets a particle drop out once nothing else references it, so entries are
     * never removed by hand.
     */
    @Unique private final Set<Particle> ixnetix$inked =
            Collections.newSetFromMap(new WeakHashMap<>());

    @Inject(method = "add", at = @At("HEAD"))
    private void ixnetix$mark(Particle p, CallbackInfo ci) {
        if (CloverSharedInk.spawningParticles()) {
            ixnetix$inked.add(p);
            // The tint is 0.075 on each of red, green and blue; alpha is left as it was.
            p.setColor(0.075F, 0.075F, 0.075F);
        }
    }

    @Inject(method = "tickParticle", at = @At("TAIL"))
    private void ixnetix$update(Particle p, CallbackInfo ci) {
        // This reapplies at the tail of every tick, so a particle's own tick code that changes its
        // color can't undo the ink.
        if (ixnetix$inked.contains(p))
            p.setColor(0.075F, 0.075F, 0.075F);
    }
}
