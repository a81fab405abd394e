// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.particle;

/** How a group of particles is drawn. */
public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Named("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType CUSTOM = new Named("CUSTOM");

    record Named(String name) implements ParticleRenderType {
        @Override public String toString() { return name; }
    }
}
