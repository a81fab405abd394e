// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private LivingEntity owner;
    private final double speedModifier;
    private int timeToRecalcPath;
    private final float stopDistance;
    private final float startDistance;

    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance) {
        this.tamable = tamable;
        this.speedModifier = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = tamable.getOwner();
        if (owner == null || tamable.unableToMoveToOwner() || tamable.distanceToSqr(owner) < startDistance * startDistance) return false;
        this.owner = owner;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !tamable.getNavigation().isDone() && !tamable.unableToMoveToOwner() && tamable.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    /**
     * The game's goal also zeroes the water pathfinding malus here and restores it in stop, and
     * its constructor rejects navigation that is neither ground nor flying.
     */
    @Override public void start() { timeToRecalcPath = 0; }

    @Override
    public void stop() {
        owner = null;
        tamable.getNavigation().stop();
    }

    @Override
    public void tick() {
        boolean teleport = tamable.shouldTryTeleportToOwner();
        if (!teleport) tamable.getLookControl().setLookAt(owner, 10.0F, tamable.getMaxHeadXRot());
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            if (teleport) tamable.tryToTeleportToOwner();
            else tamable.getNavigation().moveTo(owner, speedModifier);
        }
    }
}
