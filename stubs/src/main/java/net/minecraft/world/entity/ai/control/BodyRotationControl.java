// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    public void clientTick() {
        if (isMoving()) mob.yBodyRot = mob.getYRot();
        mob.yBodyRot = rotateTowards(mob.yBodyRot, mob.yHeadRot, mob.getMaxHeadYRot());
    }

    /** Whether the mob moved sideways since the last tick. */
    private boolean isMoving() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        return dx * dx + dz * dz > 2.5E-7D;
    }
}
