// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;

    public PanicGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getLastHurtByMob() == null && !mob.isOnFire()) return false;
        // This stub always flees exactly 5 blocks at the same height; the real goal seeks water
        // when burning.
        double angle = mob.getRandom().nextDouble() * Math.PI * 2.0D;
        posX = mob.getX() + Math.cos(angle) * 5.0D;
        posY = mob.getY();
        posZ = mob.getZ() + Math.sin(angle) * 5.0D;
        return true;
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(posX, posY, posZ, speedModifier);
    }

    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
}
