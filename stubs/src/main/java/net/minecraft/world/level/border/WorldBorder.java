// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around a centre; its size can move towards a target over time. */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private double lerpTarget = MAX_SIZE;
    private long lerpTime;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0D, pos.getZ() + 1.0D); }
    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5D, box.maxZ - 1.0E-5D); }
    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0D); }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return isWithinBounds(minX, minZ) && isWithinBounds(maxX, maxZ);
    }

    public double getMinX() { return Math.max(centerX - size / 2.0D, -29999984.0D); }
    public double getMinZ() { return Math.max(centerZ - size / 2.0D, -29999984.0D); }
    public double getMaxX() { return Math.min(centerX + size / 2.0D, 29999984.0D); }
    public double getMaxZ() { return Math.min(centerZ + size / 2.0D, 29999984.0D); }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public double getLerpTarget() { return lerpTarget; }
    public long getLerpRemainingTime() { return lerpTime; }

    public void setSize(double size) {
        this.size = size;
        this.lerpTarget = size;
        this.lerpTime = 0L;
    }

    /** One server tick (50 ms) of a moving border. */
    public void tick() {
        if (lerpTime <= 0L) return;
        long step = Math.min(50L, lerpTime);
        size += (lerpTarget - size) * step / lerpTime;
        lerpTime -= step;
        if (lerpTime <= 0L) size = lerpTarget;
    }

    public Settings createSettings() { return new Settings(this); }

    /** A snapshot of a border's values, as saved with the level. */
    public static class Settings {
        private final double centerX;
        private final double centerZ;
        private final double size;
        private final long sizeLerpTime;
        private final double sizeLerpTarget;

        Settings(WorldBorder border) {
            this.centerX = border.getCenterX();
            this.centerZ = border.getCenterZ();
            this.size = border.getSize();
            this.sizeLerpTime = border.getLerpRemainingTime();
            this.sizeLerpTarget = border.getLerpTarget();
        }

        public double getCenterX() { return centerX; }
        public double getCenterZ() { return centerZ; }
        public double getSize() { return size; }
        public long getSizeLerpTime() { return sizeLerpTime; }
        public double getSizeLerpTarget() { return sizeLerpTarget; }
    }
}
