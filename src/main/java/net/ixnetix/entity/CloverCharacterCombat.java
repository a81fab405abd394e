/*
 * Decides whom character mobs may fight and keeps them locked onto an assigned opponent. valid
 * rejects self, the dead, companion twin devils, spectators, creative players, and, for mob
 * attackers, targets refused by the elf reincarnation rule. assignedOpponent adds team and
 * mutual-targeting rules on top of valid. keepAssignedDuel wraps assignedOpponent in a target goal
 * that holds the fighter's current target while it stays assigned, passes storyAlly, can be
 * attacked and remains within follow range.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.ixnetix.network.CloverElfReincarnation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Target validity and duel-keeping rules shared by character mobs. */
public final class CloverCharacterCombat {
    private CloverCharacterCombat() {
    }

    /** Returns whether one character is a valid combat participant for another. */
    public static boolean valid(Entity attacker, Entity target) {
        return target instanceof LivingEntity living
                && target != attacker
                && living.isAlive()
                && !(target instanceof CloverTwinDevilEntity devil && devil.isCompanion())
                && (!(attacker instanceof Mob mob) || CloverElfReincarnation.canTarget(mob, living))
                && !target.isSpectator()
                && !(target instanceof Player player && player.isCreative());
    }

    /**
     * Keeps an assigned opponent as the fighter's target while it stays valid
     * and within follow range.
     */
    static Goal keepAssignedDuel(Mob fighter, Predicate<Entity> storyAlly) {
        return new Goal() {
            // Target captured in start; the goal ends as soon as the fighter's target is a
            // different entity.
            private LivingEntity opponent;

            {
                // The TARGET flag makes this goal exclusive with other targeting goals while it
                // runs, so they cannot replace the duel target.
                setFlags(EnumSet.of(Flag.TARGET));
            }

            @Override
            public boolean canUse() {
                // Only inspects the existing target and never picks one; with no target, valid
                // fails its instanceof test and the goal does not start.
                LivingEntity current = fighter.getTarget();
                return assignedOpponent(fighter, current)
                        && storyAlly.test(current)
                        && fighter.canAttack(current);
            }

            @Override
            public void start() {
                opponent = fighter.getTarget();
            }

            @Override
            public boolean canContinueToUse() {
                // Repeats every canUse check on each tick and adds the follow-range check.
                return fighter.getTarget() == opponent && canUse() && inRange();
            }

            private boolean inRange() {
                double range = fighter.getAttributeValue(Attributes.FOLLOW_RANGE);
                // Compares squared distance with the squared FOLLOW_RANGE attribute; a range of 32
                // allows up to 1024.
                return fighter.distanceToSqr(opponent) <= range * range;
            }

            @Override
            public void stop() {
                // Clears the target only if it is still the duel opponent and has become invalid
                // or out of range; a target changed by something else, or a goal interrupted while
                // still valid, keeps its target.
                if (fighter.getTarget() == opponent && (!canUse() || !inRange())) {
                    fighter.setTarget(null);
                }
                opponent = null;
            }
        };
    }

    /** Returns whether the two entities are set against each other by team or by targeting. */
    public static boolean assignedOpponent(Entity attacker, Entity target) {
        if (!valid(attacker, target)) {
            return false;
        }

        // Allied teams never fight; MobBattle-managed mobs on opposing teams always do.
        if (attacker.getTeam() != null && target.getTeam() != null) {
            if (attacker.getTeam().isAlliedTo(target.getTeam())) {
                return false;
            }
            if (attacker instanceof Mob
                    && target instanceof Mob
                    && attacker.getTags().contains("mobbattle:AddedAI")
                    && target.getTags().contains("mobbattle:AddedAI")) {
                return true;
            }
        }

        // Without a decisive team rule, the pair counts as assigned when either side currently
        // targets the other; merely being near does not count.
        return attacker instanceof Mob mob && mob.getTarget() == target
                || target instanceof Mob opponent && opponent.getTarget() == attacker;
    }
}
