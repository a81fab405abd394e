// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.dimension;

/** What a dimension is like: sky, ceiling, heat, scale and vertical extent. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height) {
    public static final DimensionType OVERWORLD_LIKE = new DimensionType(true, false, false, true, 1.0D, true, false, -64, 384);
    public static final DimensionType NETHER_LIKE = new DimensionType(false, true, true, false, 8.0D, false, true, 0, 256);
    public static final DimensionType END_LIKE = new DimensionType(false, false, false, false, 1.0D, false, false, 0, 256);
}
