// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around the origin, of the size last set; it does not move or shrink over time here. */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0D, pos.getZ() + 1.0D); }
    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5D, box.maxZ - 1.0E-5D); }
    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0D); }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return isWithinBounds(minX, minZ) && isWithinBounds(maxX, maxZ);
    }

    public double getMinX() { return Math.max(-size / 2.0D, -29999984.0D); }
    public double getMinZ() { return Math.max(-size / 2.0D, -29999984.0D); }
    public double getMaxX() { return Math.min(size / 2.0D, 29999984.0D); }
    public double getMaxZ() { return Math.min(size / 2.0D, 29999984.0D); }

    public void setSize(double size) { this.size = size; }

    public Settings createSettings() { return new Settings(size); }

    /** A snapshot of a border's values, as saved with the level: centred on the origin, not moving. */
    public static class Settings {
        private final double size;

        Settings(double size) { this.size = size; }

        public double getCenterX() { return 0.0D; }
        public double getCenterZ() { return 0.0D; }
        public double getSize() { return size; }
        public long getSizeLerpTime() { return 0L; }
        public double getSizeLerpTarget() { return size; }
    }
}
