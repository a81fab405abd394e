// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    public void clientTick() {
        mob.yBodyRot = rotateTowards(mob.yBodyRot, mob.yHeadRot, mob.getMaxHeadYRot());
    }
}
