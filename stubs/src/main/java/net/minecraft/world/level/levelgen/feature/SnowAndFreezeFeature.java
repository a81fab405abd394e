// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.feature;

/** A natural decoration feature of the host's world generation. */
public class SnowAndFreezeFeature {
    /** Places the decoration at the context's origin; the stand-in generates no terrain to decorate, so nothing is placed. */
    public boolean place(FeaturePlaceContext<?> context) {
        return false;
    }
}
