/*
 * Runs Langris's main combat loop against its current target. Every tick it turns to face the
 * target. Every fifth tick it re-plans movement: it closes in, backs off or holds position. Once
 * its cooldown has passed and it has line of sight, it either casts spatial erasure or strikes in
 * melee. canUse gates the goal on CloverCharacterCombat.valid, alliance and CloverRestraintGate,
 * while tick draws on the entity's mana and spend, with nextStrike carried between ticks as the
 * attack cooldown.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSpatialErasure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Langris keeps his distance from the target, casting spatial erasure when mana allows and striking in melee when it is close. */
final class LangrisErasureGoal extends Goal {
        private final LangrisVaudeEntity langris;
        /**
         * Tick count before which no attack is tried; it starts at 0, so the first attack can fire
         * as soon as the goal runs.
         */
        private int nextStrike;

        LangrisErasureGoal(LangrisVaudeEntity langris) {
            this.langris = langris;
            // Claiming LOOK and MOVE stops other goals that need either flag from running
            // alongside this one.
            this.setFlags(EnumSet.of(Goal.Flag.LOOK, Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity foe = langris.getTarget();
            return CloverCharacterCombat.valid(langris, foe) && !langris.isAlliedTo(foe) && !CloverRestraintGate.blocked(langris);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick keeps the % 5 cadence and the 48/24 cooldowns counted in
            // real ticks.
            return true;
        }

        @Override
        public void stop() {
            // Halts any approach or retreat path so it does not keep running after the goal ends.
            langris.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity foe = langris.getTarget();
            if (foe == null)
                return;
            langris.getLookControl().setLookAt(foe, 70F, 60F);
            double range = langris.distanceTo(foe);
            boolean visible = langris.hasLineOfSight(foe);
            // Distance bands: no sight or beyond 16 means approach, under 7 means retreat, and 7
            // to 16 means stand still; for example, at range 4 Langris heads for a point 6 blocks
            // further away.
            if (langris.tickCount % 5 == 0) {
                if (!visible || range > 16) {
                    langris.getNavigation().moveTo(foe, 1.05D);
                } else if (range < 7) {
                    // The vertical part is zeroed so the retreat stays level; if both stand in the
                    // same column the vector is zero and the goal is Langris's own spot.
                    Vec3 away = langris.position().subtract(foe.position()).multiply(1, 0, 1).normalize();
                    Vec3 goal = langris.position().add(away.scale(6));
                    langris.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.15D);
                } else {
                    langris.getNavigation().stop();
                }
            }
            // Attacks need sight and an expired cooldown, apart from the movement cadence.
            if (!visible || langris.tickCount < nextStrike)
                return;
            // The spell is preferred when affordable; between 2.5 and 17 blocks without 150 mana
            // nothing happens and no cooldown is set, so the check repeats next tick.
            if (range <= 17 && langris.mana() >= 150) {
                langris.castPose();
                // Aim is the vector from Langris's eyes to the centre of the target's bounding
                // box.
                CloverSpatialErasure.cast(langris, 0.85f, 1f, foe.getBoundingBox().getCenter().subtract(langris.getEyePosition()));
                langris.spend(150);
                nextStrike = langris.tickCount + 48;
            } else if (range < 2.5D) {
                langris.swing(InteractionHand.MAIN_HAND);
                langris.doHurtTarget(foe);
                nextStrike = langris.tickCount + 24;
            }
        }
    }
