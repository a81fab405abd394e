// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** A square border around a centre; its size can move towards a target over time. */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private double lerpTarget = MAX_SIZE;
    private long lerpTime;
    private double damagePerBlock = 0.2D;
    private double safeZone = 5.0D;
    private int warningTime = 15;
    private int warningBlocks = 5;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0D, pos.getZ() + 1.0D); }
    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1.0D, pos.getMaxBlockZ() + 1.0D); }
    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5D, box.maxZ - 1.0E-5D); }
    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0D); }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return isWithinBounds(minX, minZ) && isWithinBounds(maxX, maxZ);
    }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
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
    public double getDamagePerBlock() { return damagePerBlock; }
    public double getDamageSafeZone() { return safeZone; }
    public int getWarningTime() { return warningTime; }
    public int getWarningBlocks() { return warningBlocks; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
        this.lerpTarget = size;
        this.lerpTime = 0L;
    }

    /** Moves the size from one value to another over the given milliseconds; tick() advances it. */
    public void lerpSizeBetween(double from, double to, long millis) {
        this.size = from;
        this.lerpTarget = to;
        this.lerpTime = millis;
        if (millis <= 0L) this.size = to;
    }

    /** One server tick (50 ms) of a moving border. */
    public void tick() {
        if (lerpTime <= 0L) return;
        long step = Math.min(50L, lerpTime);
        size += (lerpTarget - size) * step / lerpTime;
        lerpTime -= step;
        if (lerpTime <= 0L) size = lerpTarget;
    }

    public void setDamagePerBlock(double damage) { this.damagePerBlock = damage; }
    public void setDamageSafeZone(double safeZone) { this.safeZone = safeZone; }
    public void setWarningTime(int time) { this.warningTime = time; }
    public void setWarningBlocks(int blocks) { this.warningBlocks = blocks; }

    public Settings createSettings() { return new Settings(this); }

    public void applySettings(Settings settings) {
        setCenter(settings.getCenterX(), settings.getCenterZ());
        setDamagePerBlock(settings.getDamagePerBlock());
        setDamageSafeZone(settings.getSafeZone());
        setWarningBlocks(settings.getWarningBlocks());
        setWarningTime(settings.getWarningTime());
        if (settings.getSizeLerpTime() > 0L) lerpSizeBetween(settings.getSize(), settings.getSizeLerpTarget(), settings.getSizeLerpTime());
        else setSize(settings.getSize());
    }

    /** A snapshot of a border's values, as saved with the level. */
    public static class Settings {
        private final double centerX;
        private final double centerZ;
        private final double damagePerBlock;
        private final double safeZone;
        private final int warningBlocks;
        private final int warningTime;
        private final double size;
        private final long sizeLerpTime;
        private final double sizeLerpTarget;

        Settings(WorldBorder border) {
            this.centerX = border.getCenterX();
            this.centerZ = border.getCenterZ();
            this.damagePerBlock = border.getDamagePerBlock();
            this.safeZone = border.getDamageSafeZone();
            this.warningBlocks = border.getWarningBlocks();
            this.warningTime = border.getWarningTime();
            this.size = border.getSize();
            this.sizeLerpTime = border.getLerpRemainingTime();
            this.sizeLerpTarget = border.getLerpTarget();
        }

        public double getCenterX() { return centerX; }
        public double getCenterZ() { return centerZ; }
        public double getDamagePerBlock() { return damagePerBlock; }
        public double getSafeZone() { return safeZone; }
        public int getWarningBlocks() { return warningBlocks; }
        public int getWarningTime() { return warningTime; }
        public double getSize() { return size; }
        public long getSizeLerpTime() { return sizeLerpTime; }
        public double getSizeLerpTarget() { return sizeLerpTarget; }
    }
}
