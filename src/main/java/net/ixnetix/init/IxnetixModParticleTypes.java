/*
 * Declares two simple particle types, mana_crow and mana_bird, in a deferred particle-type
 * register for the ixnetix namespace; the client reads their holders to attach sprite providers.
 */
package net.ixnetix.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class IxnetixModParticleTypes {
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(Registries.PARTICLE_TYPE, "ixnetix");
	/**
	 * Passing true sets the type's override-limiter flag.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MANA_CROW = REGISTRY.register("mana_crow", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MANA_BIRD = REGISTRY.register("mana_bird", () -> new SimpleParticleType(true));
}
