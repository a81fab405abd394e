package net.ixnetix.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Particle types used by the anti-magic effects. */
public final class CloverAntiMagicParticles {

    /**
     * Same "ixnetix" namespace as the other registers. This one must also be attached to the
     * mod event bus, or WISP and CHARGE never resolve.
     */
    public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "ixnetix");

    /**
     * The registry path, not the field name, is the id used for the particle definition file.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WISP =
            TYPES.register("anti_magic_wisp", () -> new SimpleParticleType(false));

    /**
     * Passing false keeps these particles under the normal client particle limits instead of
     * forcing them to show.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHARGE =
            TYPES.register("spell_charge", () -> new SimpleParticleType(false));

    /**
     * This class holds only static holders and is never instantiated.
     */
    private CloverAntiMagicParticles() {}
}
