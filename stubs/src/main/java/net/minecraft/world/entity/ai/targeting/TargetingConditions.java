// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private double range = -1.0D;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions() {}

    public static TargetingConditions forCombat() { return new TargetingConditions(); }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions ignoreInvisibilityTesting() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(LivingEntity source, LivingEntity target) {
        if (source == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (source == null) return target.canBeSeenAsEnemy() && target.level().getDifficulty() != Difficulty.PEACEFUL;
        if (!source.canAttack(target) || !source.canAttackType(target.getType()) || source.isAlliedTo(target)) return false;
        if (range > 0.0D) {
            // The real conditions scale range by the target's visibility to the source, with a
            // floor of 2 blocks; this stub only cuts it to 70% for invisible targets.
            double scaled = testInvisible && target.isInvisible() ? range * 0.7D : range;
            if (source.distanceToSqr(target.getX(), target.getY(), target.getZ()) > scaled * scaled) return false;
        }
        if (checkLineOfSight && source instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        return true;
    }
}
