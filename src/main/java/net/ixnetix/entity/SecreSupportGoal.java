/*
 * Runs Secre's support AI: it finds a hurt friendly entity (the patient), spots a threat, and
 * casts heal, protect or bind spells on them, or moves to keep away from the enemy and close to
 * the patient. canUse and tick both call findPatient, which rescans on its own ten-tick timer. The
 * patient found there feeds threat and the spell choice. A spell runs in two steps: start checks
 * range and mana, then begins the windup and cast pose. After the windup, tick calls finish, which
 * checks mana again, casts, spends the mana and sets cooldowns. The casting, castTarget and
 * releaseAt fields carry a spell between ticks, and stop or a failed check clears them.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverClosedSorrow;
import net.ixnetix.network.CloverEternalPrison;
import net.ixnetix.network.CloverFaintOmen;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSealedCounter;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Collects Secre's support goals behind one mana-budgeted controller. */
final class SecreSupportGoal extends Goal {
    private final SecreSwallowtailEntity secre;
    private LivingEntity patient;
    private LivingEntity castTarget;
    private Spell casting;
    /**
     * Tick stamps checked against secre.tickCount. They all start at zero, so the first search,
     * move, cast and spell are ready at once. releaseAt only matters while casting is non-null.
     */
    private int nextSearch, nextMove, nextCast, nextHeal, nextProtection, nextBinding, releaseAt;

    /**
     * Each spell has a mana cost, a windup in ticks, a reach in blocks (inRange squares it) and a
     * pose. For example, BIND costs 210 mana, releases 12 ticks after start and reaches 12 blocks.
     */
    private enum Spell {
        HEAL(120, 14, 4.5, SecreSwallowtailEntity.CastPose.HEAL),
        PROTECT(185, 18, 3.5, SecreSwallowtailEntity.CastPose.PROTECT),
        BIND(210, 12, 12.0, SecreSwallowtailEntity.CastPose.BIND);
        final int mana, windup;
        final double range;
        final SecreSwallowtailEntity.CastPose pose;

        Spell(int m, int t, double r, SecreSwallowtailEntity.CastPose p) {
            mana = m;
            windup = t;
            range = r;
            pose = p;
        }
    }

    SecreSupportGoal(SecreSwallowtailEntity secre) {
        this.secre = secre;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * A hostile entity must also be within 18 blocks (a squared distance of 324 or less).
     */
    private boolean hostile(LivingEntity u) {
        return CloverCharacterCombat.valid(secre, u) && !secre.isAlliedTo(u) && !CloverSocialServer.active(u)
                && secre.distanceToSqr(u) <= 18 * 18;
    }

    /**
     * The exclusions are checked first, so even an ally counts as unfriendly if Secre targets it
     * or it targets Secre. If both sides have teams but are not allied, the entity is rejected.
     * Otherwise only players and the listed character types count.
     */
    private boolean friendly(LivingEntity u) {
        if (!u.isAlive() || u.isSpectator() || u == secre.getTarget() || CloverSocialServer.active(u)
                || u instanceof Mob mob && mob.getTarget() == secre || u instanceof Player player && player.isCreative())
            return false;
        if (u == secre || secre.isAlliedTo(u)) return true;
        if (secre.getTeam() != null && u.getTeam() != null) return false;
        return u instanceof Player || u instanceof LemielSilvamillionEntity || u instanceof AstaEntity
                || u instanceof NoelleSilvaEntity || u instanceof CloverYamiEntity || u instanceof FinralRoulacaseEntity
                || u instanceof VanessaEnotecaEntity || u instanceof MagnaSwingEntity
                || u instanceof LuckVoltiaEntity || u instanceof GaucheAdlaiEntity;
    }

    /**
     * Gives the last attacker only if the hit came within the last 100 ticks, otherwise null.
     */
    private static LivingEntity recentAttacker(LivingEntity u) {
        return u.tickCount - u.getLastHurtByMobTimestamp() <= 100 ? u.getLastHurtByMob() : null;
    }

    private static LivingEntity recentVictim(LivingEntity u) {
        return u.tickCount - u.getLastHurtMobTimestamp() <= 100 ? u.getLastHurtMob() : null;
    }

    /**
     * An entity is fighting if its recent attacker, its recent victim, or (for a mob) its current
     * target passes hostile.
     */
    private boolean fighting(LivingEntity u) {
        return hostile(recentAttacker(u)) || hostile(recentVictim(u))
                || u instanceof Mob mob && hostile(mob.getTarget());
    }

    /**
     * An entity needs help if it is friendly, within 10 blocks, not bound, and not a player in a
     * fight with another player. It must also be below a health share. For example, with 20 max
     * health the cutoff is 14.4 when fighting and 8.4 otherwise.
     */
    private boolean needsHelp(LivingEntity u) {
        if (u == null || !friendly(u) || secre.distanceToSqr(u) > 100 || CloverEternalPrison.bound(u)) return false;
        if (u instanceof Player && (recentAttacker(u) instanceof Player || recentVictim(u) instanceof Player))
            return false;
        return u.getHealth() <= u.getMaxHealth() * (fighting(u) ? 0.72F : 0.42F)
                && (u == secre || secre.hasLineOfSight(u));
    }

    /**
     * Secre's own target comes first. Otherwise the threat is whoever recently hit the patient,
     * unless that attacker counts as friendly.
     */
    private LivingEntity threat() {
        if (hostile(secre.getTarget())) return secre.getTarget();
        return patient != null && hostile(recentAttacker(patient)) && !friendly(recentAttacker(patient))
                ? recentAttacker(patient) : null;
    }

    /**
     * The patient is cleared before each rescan, so it stays null if nobody qualifies. Score
     * example: an entity at 5/20 health, fighting, 4 blocks away scores 1 - 0.25 + 0.2 - 0.12 =
     * 0.83.
     */
    private void findPatient() {
        if (secre.tickCount < nextSearch) return;
        nextSearch = secre.tickCount + 10;
        patient = null;
        float best = Float.NEGATIVE_INFINITY;
        for (LivingEntity u : secre.level().getEntitiesOfClass(LivingEntity.class, secre.getBoundingBox().inflate(10),
                this::needsHelp)) {
            float score = 1F - u.getHealth() / u.getMaxHealth() + (fighting(u) ? 0.2F : 0F)
                    - secre.distanceTo(u) * 0.03F;
            if (score > best) {
                best = score;
                patient = u;
            }
        }
    }

    @Override
    public boolean canUse() {
        // Either gate stops the goal before any search is made.
        if (CloverSealedCounter.committed(secre)) return false;
        if (CloverRestraintGate.blocked(secre)) return false;
        findPatient();
        return needsHelp(patient) || threat() != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (CloverSealedCounter.committed(secre)) return false;
        // A spell in progress keeps the goal running even if the patient recovers or the threat
        // goes away. tick then cancels it through its own checks.
        return !CloverRestraintGate.blocked(secre) && (casting != null || needsHelp(patient) || threat() != null);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        secre.getNavigation().stop();
        // The pose is cancelled only if a spell was mid-windup.
        if (casting != null) secre.cancelCastPose();
        casting = null;
        castTarget = null;
    }

    @Override
    public void tick() {
        int now = secre.tickCount;
        findPatient();
        LivingEntity enemy = threat();
        // While casting, the spell is dropped if the target leaves range or sight, or stops being
        // eligible: still hostile for BIND, still in need of help for the others.
        if (casting != null) {
            if (!inRange(casting, castTarget) || (casting == Spell.BIND ? !hostile(castTarget)
                    : !needsHelp(castTarget))) {
                secre.cancelCastPose();
                casting = null;
                castTarget = null;
                // An aborted spell waits 10 ticks before the next try, so it does not restart at
                // once.
                nextCast = now + 10;
                return;
            }
            secre.getLookControl().setLookAt(castTarget, 60F, 45F);
            if (now >= releaseAt) finish(now);
            return;
        }

        // Order sets priority: PROTECT for a fighting patient at 35% health or less, then HEAL,
        // then BIND. A spell that fails start lets the next one be tried.
        if (now >= nextCast) {
            if (needsHelp(patient)) {
                if (now >= nextProtection && patient.getHealth() <= patient.getMaxHealth() * 0.35F
                        && fighting(patient) && !CloverFaintOmen.protecting(patient)
                        && start(Spell.PROTECT, patient, now)) return;
                if (now >= nextHeal && start(Spell.HEAL, patient, now)) return;
            }
            // BIND needs a non-player enemy that is not already bound and is within 7 blocks of
            // Secre or within 5 of the patient.
            if (enemy != null && !(enemy instanceof Player) && now >= nextBinding
                    && !CloverEternalPrison.bound(enemy) && (secre.distanceToSqr(enemy) < 49
                    || patient != null && patient.distanceToSqr(enemy) < 25) && start(Spell.BIND, enemy, now)) return;
        }

        // Movement choices run at most every 8 ticks and only when no spell starts.
        if (now < nextMove) return;
        nextMove = now + 8;
        // An enemy within 6 blocks makes Secre retreat up to 8 blocks away. Looking at the enemy
        // still happens even if no spot is found.
        if (enemy != null && secre.distanceToSqr(enemy) < 36 && !CloverEternalPrison.bound(enemy)) {
            var away = DefaultRandomPos.getPosAway(secre, 8, 4, enemy.position());
            if (away != null) secre.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
            secre.getLookControl().setLookAt(enemy, 45F, 35F);
        } else if (needsHelp(patient) && patient != secre) {
            secre.getLookControl().setLookAt(patient, 45F, 35F);
            // Secre closes to within 3 blocks of the patient, then stops.
            if (secre.distanceToSqr(patient) > 9) secre.getNavigation().moveTo(patient, 1.05);
            else secre.getNavigation().stop();
        }
    }

    private boolean inRange(Spell spell, LivingEntity target) {
        return target.isAlive() && secre.distanceToSqr(target) <= spell.range * spell.range
                && (target == secre || secre.hasLineOfSight(target));
    }

    /**
     * Secre is stopped and the spell recorded only if the target is in reach and mana covers the
     * cost. Mana is not spent until finish.
     */
    private boolean start(Spell spell, LivingEntity target, int now) {
        if (!inRange(spell, target) || CloverLivingMana.current(secre,
                CloverMobManaData.maxMana(secre)) < spell.mana) return false;
        secre.getNavigation().stop();
        casting = spell;
        castTarget = target;
        releaseAt = now + spell.windup;
        secre.poseForCast(spell.pose, spell.windup);
        return true;
    }

    private void finish(int now) {
        int pool = CloverLivingMana.current(secre, CloverMobManaData.maxMana(secre));
        // Mana is checked again because it may have changed during the windup. The && skips the
        // castNpc call when the pool is short.
        boolean cast = pool >= casting.mana && switch (casting) {
            case HEAL -> CloverClosedSorrow.castNpc(secre, castTarget);
            case PROTECT -> CloverFaintOmen.castNpc(secre, castTarget);
            case BIND -> CloverEternalPrison.castNpc(secre, castTarget);
        };
        if (cast) {
            CloverLivingMana.set(secre, pool - casting.mana);
            switch (casting) {
                // Heal cooldown is 240 to 300 ticks (nextInt(61) gives 0 to 60). Protect waits 360
                // ticks and bind 280. Cooldowns only start after a successful cast.
                case HEAL -> nextHeal = now + 240 + secre.getRandom().nextInt(61);
                case PROTECT -> nextProtection = now + 360;
                case BIND -> nextBinding = now + 280;
            }
        } else secre.cancelCastPose();
        // A successful cast waits 30 ticks before the next spell, a failed one 16.
        nextCast = now + (cast ? 30 : 16);
        casting = null;
        castTarget = null;
    }
}
