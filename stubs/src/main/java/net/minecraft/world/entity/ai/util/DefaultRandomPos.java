// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.getRandom();
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double distance = random.nextDouble() * horizontal;
        // The real helper tests candidate blocks and can return null; this stub always returns a
        // point without checking terrain.
        return new Vec3(mob.getX() + Math.cos(angle) * distance, mob.getY() + random.nextInt(2 * vertical + 1) - vertical, mob.getZ() + Math.sin(angle) * distance);
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 dir = mob.position().subtract(from);
        return away(mob, horizontal, vertical, dir);
    }

    private static Vec3 away(PathfinderMob mob, int horizontal, int vertical, Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0.0D, dir.z);
        if (flat.lengthSqr() < 1.0E-7D) return getPos(mob, horizontal, vertical);
        RandomSource random = mob.getRandom();
        double angle = Math.atan2(flat.z, flat.x) + (random.nextDouble() - 0.5D) * Math.PI / 2.0D;
        double distance = horizontal * (0.5D + random.nextDouble() * 0.5D);
        return new Vec3(mob.getX() + Math.cos(angle) * distance, mob.getY() + random.nextInt(2 * vertical + 1) - vertical, mob.getZ() + Math.sin(angle) * distance);
    }
}
