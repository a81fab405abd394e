// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.biome;

public class Climate {
    /** Climate noise; the stand-in has no terrain noise, so a sampler carries nothing. */
    public interface Sampler {
    }

    public static Sampler empty() { return new Sampler() { }; }
}
