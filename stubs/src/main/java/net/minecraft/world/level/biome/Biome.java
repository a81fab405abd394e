// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.biome;

/** A biome's climate; the stand-in keeps no features or colours for it. */
public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }
    public float getBaseTemperature() { return temperature; }
}
