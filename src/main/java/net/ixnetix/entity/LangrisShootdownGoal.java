/*
 * Drives a charged shootdown volley through the goal lifecycle. canUse checks mana, cooldown,
 * range and sight. start halts movement and may draw a Finral target's attention. tick builds
 * charge to 24 and fires, and stop clears a half-built charge. The goal holds a plain Mob, so the
 * mana cost and cast pose apply only when that mob is a LangrisVaudeEntity, and any other mob may
 * only use the goal against a FinralRoyalKnightEntity. charge and nextVolley carry state between
 * calls.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSpatialErasure;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Charges a shootdown volley for 24 ticks and then fires it at the target's centre. */
final class LangrisShootdownGoal extends Goal {
        private final Mob langris;
        /**
         * Ticks charged so far; 0 when idle, and reset after firing or on stop.
         */
        private int charge;
        private int nextVolley;

        LangrisShootdownGoal(Mob langris) {
            this.langris = langris;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = langris.getTarget();
            boolean base = langris instanceof LangrisVaudeEntity;
            // The 240 threshold matches the amount spent when the volley fires.
            if (base && ((LangrisVaudeEntity) langris).mana() < 240)
                return false;
            // Squared distances: 32 * 32 = 1024 caps range at 32 blocks, and >= 36 demands at
            // least 6 blocks, except against a Finral target, which may be at any range up to 32.
            return langris.tickCount >= nextVolley && target != null && (base || target instanceof FinralRoyalKnightEntity)
                    && target.isAlive() && !langris.isAlliedTo(target) && langris.distanceToSqr(target) <= 32 * 32 && (target instanceof FinralRoyalKnightEntity || langris.distanceToSqr(target) >= 36) && langris.hasLineOfSight(target)
                    && !CloverRestraintGate.blocked(langris);
        }

        @Override
        public void start() {
            langris.getNavigation().stop();
            if (langris instanceof LangrisVaudeEntity base)
                base.castPose();
            // A Finral target that has no target of its own is made to target this mob.
            if (langris.getTarget() instanceof FinralRoyalKnightEntity finral && finral.getTarget() == null)
                finral.setTarget(langris);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = langris.getTarget();
            if (target == null)
                return;
            langris.lookAt(target, 180F, 80F);
            // Copies head yaw to body yaw so the body turns with the head instead of lagging
            // behind it.
            langris.setYRot(langris.getYHeadRot());
            // Pre-increment means the first charging call receives 1 and the last receives 24.
            CloverSpatialErasure.charging(langris, ++charge);
            // castPose lasts 12 ticks, so refreshing it halfway holds the pose through the whole
            // charge.
            if (charge == 12 && langris instanceof LangrisVaudeEntity base)
                base.castPose();
            // canContinueToUse falls back to canUse, so the new nextVolley ends the goal on the
            // next check, and any condition failing mid-charge ends it early via stop.
            if (charge == 24) {
                if (langris instanceof LangrisVaudeEntity base)
                    base.spend(240);
                CloverSpatialErasure.shootdown(langris, 1f, 1f, charge, target.getBoundingBox().getCenter());
                nextVolley = langris.tickCount + 64;
                charge = 0;
            }
        }

        @Override
        public void stop() {
            // Only a partial charge leaves anything to clear.
            if (charge > 0)
                CloverSpatialErasure.clearShootdownCharge(langris);
            charge = 0;
        }
    }
