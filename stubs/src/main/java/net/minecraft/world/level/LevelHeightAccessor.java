// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level: getMinBuildHeight() up to, not including, getMaxBuildHeight(). */
public interface LevelHeightAccessor {
    int getHeight();
    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default int getSectionsCount() { return getMaxSection() - getMinSection(); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
