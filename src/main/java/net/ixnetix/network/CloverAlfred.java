/*
 * Runs the wraith spell's slot-3 summon. prepare takes one corpse from CloverOrdinaryCorpses,
 * while raise and valid store and check it under this class's persistent-data keys. combat is the
 * per-call behaviour: it picks a target near the owner, slows and fires one locked-on beam while
 * attackAge is at most 22, and otherwise circles the target or follows the owner through
 * flyToward. fire ends the beam at the first enemy along it, deals power-scaled damage and grants
 * damage XP to an owning player who has wraith unlocked.
 */
package net.ixnetix.network;

import net.ixnetix.entity.No2AlfredEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CloverAlfred {
    public static final int COST = 105;
    /**
     * ACTIVE, END and POWER are handed to CloverOrdinaryCorpses. POWER is read back in fire, and
     * OWNER is read in combat to find the master.
     */
    private static final String ACTIVE = "ixnetix_active_alfred";
    private static final String END = "ixnetix_alfred_end";
    private static final String POWER = "ixnetix_alfred_power";
    private static final String OWNER = "ixnetix_wraith_owner";
    /**
     * Beam length in blocks for fire's block trace.
     */
    private static final int REACH = 20;

    /**
     * Only slot 3 of the magic whose id is "wraith" counts as this spell.
     */
    public static boolean matches(int magic, int slot) {
        return slot == 3 && "wraith".equals(CloverMagicData.magicId(magic));
    }

    /**
     * Asks for a single No2Alfred corpse and returns null when the returned list is empty.
     */
    public static No2AlfredEntity prepare(LivingEntity caster) {
        return CloverOrdinaryCorpses.prepare(caster, 1, IxnetixModEntities.NO_2_ALFRED.get())
                .stream().findFirst().orElse(null);
    }

    public static void raise(LivingEntity caster, No2AlfredEntity alfred, LivingEntity target, float power) {
        CloverOrdinaryCorpses.raiseNamed(caster, alfred, target, power, ACTIVE, END, POWER);
    }

    public static boolean valid(No2AlfredEntity alfred, ServerLevel level) {
        return CloverOrdinaryCorpses.validNamed(alfred, level, ACTIVE, END);
    }

    public static void combat(No2AlfredEntity alfred) {
        ServerLevel level = (ServerLevel) alfred.level();
        CompoundTag data = alfred.getPersistentData();
        // Falls back to alfred itself when no owner UUID is stored or it does not resolve to a
        // LivingEntity in this level, so owner is never null.
        LivingEntity owner = data.hasUUID(OWNER) && level.getEntity(data.getUUID(OWNER)) instanceof LivingEntity master
                ? master : alfred;
        LivingEntity target = alfred.getTarget();
        // The current target is kept only while inReach of the owner. Otherwise the code tries the
        // owner's mob target (or, for a non-mob owner, the last mob it hurt), then whoever last
        // hurt the owner, and clears the target if none of these is in reach.
        if (!CloverOrdinaryCorpses.inReach(owner, target)) {
            target = owner instanceof Mob mob ? mob.getTarget() : owner.getLastHurtMob();
            if (!CloverOrdinaryCorpses.inReach(owner, target)) {
                target = owner.getLastHurtByMob();
            }
            if (!CloverOrdinaryCorpses.inReach(owner, target)) {
                target = null;
            }
            alfred.setTarget(target);
        }
        // While age is 0 to 22, speed is halved on every call. Aim is tracked only while age is
        // below 9, so the shot lands where the target was. The beam fires when age equals 16, but
        // only if an aim is locked and a target still exists.
        int age = (int) alfred.attackAge(0f);
        if (age <= 22) {
            alfred.setDeltaMovement(alfred.getDeltaMovement().scale(0.5));
            if (target != null && age < 9) {
                alfred.lockedAim = target.getBoundingBox().getCenter();
            }
            if (age == 16 && alfred.lockedAim != null && target != null) {
                fire(level, alfred, owner, alfred.lockedAim);
            }
            return;
        }
        // With no target the summon heads for a point 2 blocks above its owner; an ownerless
        // summon just keeps its current motion.
        if (target == null) {
            if (owner != alfred) {
                flyToward(alfred, owner.position().add(0, 2, 0), 0.38);
            }
            return;
        }
        alfred.getLookControl().setLookAt(target, 50f, 50f);
        // The angle advances 0.046 radians per tick and is offset by entity id, so several summons
        // spread around one target. The perch lies on a 6-block circle with height 2.8 ± 0.55; for
        // example, at angle 0 it is target + (6, 2.8, 0).
        double angle = alfred.tickCount * 0.046 + alfred.getId() * 0.7;
        Vec3 perch = target.position().add(6 * Math.cos(angle), 2.8 + 0.55 * Math.sin(angle * 2), 6 * Math.sin(angle));
        // Within 4 blocks of the target (16 squared) it moves faster to get back onto the orbit.
        flyToward(alfred, perch, alfred.distanceToSqr(target) < 16 ? 0.65 : 0.46);
        // A new charge starts only when age is at least 58, the summon is at least 15 ticks old,
        // within 20 blocks (400 squared) and with line of sight.
        if (age >= 58 && alfred.tickCount >= 15 && alfred.distanceToSqr(target) <= 400.0
                && alfred.hasLineOfSight(target)) {
            alfred.getNavigation().stop();
            alfred.charge(target.getBoundingBox().getCenter());
            level.playSound(null, alfred.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 0.55f, 1.65f);
        }
    }

    /**
     * When a block collider lies on the straight line to the goal, it falls back to pathfinding
     * and re-issues moveTo only every 8 ticks. Otherwise it stops navigation and steers directly.
     */
    private static void flyToward(No2AlfredEntity alfred, Vec3 goal, double speed) {
        Vec3 offset = goal.subtract(alfred.position());
        Vec3 center = alfred.getBoundingBox().getCenter();
        if (alfred.level().clip(new ClipContext(center, center.add(offset), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, alfred)).getType() != HitResult.Type.MISS) {
            if (alfred.tickCount % 8 == 0) {
                alfred.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.1);
            }
            return;
        }
        alfred.getNavigation().stop();
        // The step is the offset rescaled to length speed, capped at a quarter of the offset, with
        // length floored at 0.01 to avoid dividing by zero. For example, a 10-block offset at
        // speed 0.46 gives factor 0.046 (a 0.46-block step), while a 1-block offset gives
        // min(0.25, 0.46) = 0.25. The lerp by 0.48 then blends this with the current motion.
        Vec3 wanted = offset.scale(Math.min(0.25, speed / Math.max(0.01, offset.length())));
        alfred.setDeltaMovement(alfred.getDeltaMovement().lerp(wanted, 0.48));
    }

    /**
     * Traces up to REACH blocks to the first block hit, then shortens the beam to the nearest
     * enemy hit box along it.
     */
    private static void fire(ServerLevel level, No2AlfredEntity alfred, LivingEntity owner, Vec3 aim) {
        Vec3 origin = alfred.getBoundingBox().getCenter();
        Vec3 direction = aim.subtract(origin).normalize();
        Vec3 end = level.clip(new ClipContext(origin, origin.add(direction.scale(REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, alfred)).getLocation();
        LivingEntity first = null;
        // nearest starts at the block-hit distance, so only victims in front of the wall can
        // replace end, and each closer contact shrinks it further.
        double nearest = origin.distanceToSqr(end);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, end).inflate(0.45), e -> e != alfred && CloverOrdinaryCorpses.enemy(owner, e)
                        && alfred.hasLineOfSight(e))) {
            // Boxes are padded by 0.32 to make thin mobs easier to hit; a box that already
            // contains the origin counts as a hit at distance zero.
            AABB box = victim.getBoundingBox().inflate(0.32);
            Vec3 contact = box.contains(origin) ? origin : box.clip(origin, end).orElse(null);
            if (contact != null && origin.distanceToSqr(contact) <= nearest) {
                nearest = origin.distanceToSqr(contact);
                end = contact;
                first = victim;
            }
        }
        // The discharge visual and the sparks use the final, possibly shortened, beam end, so they
        // show even when nothing is hit.
        alfred.discharge(end.subtract(origin));
        level.playSound(null, alfred.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.HOSTILE, 0.45f, 1.8f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 14, 0.22, 0.25, 0.22, 0.12);
        if (first == null) {
            return;
        }
        // power defaults to 1 when none is stored, giving 7 damage; a stored power of 1.5 gives
        // 10.5.
        float power = alfred.getPersistentData().contains(POWER)
                ? alfred.getPersistentData().getFloat(POWER) : 1f;
        float damage = 7f * power;
        // If a defending player's CloverKiProjectileDefense intercepts the beam, no damage is
        // dealt and no XP is granted.
        if (first instanceof ServerPlayer defender
                && CloverKiProjectileDefense.intercept(defender, owner.getUUID(), origin, end, damage)) {
            return;
        }
        // Health plus absorption is measured before the hit, so XP counts damage taken from
        // either; the difference is clamped at zero.
        float before = first.getHealth() + first.getAbsorptionAmount();
        DamageSource source = CloverDarkDamage.source(alfred, owner);
        if (CloverScaledSpellDamage.hurt(first, source, damage) && owner instanceof ServerPlayer player) {
            int magic = CloverMagicData.findMagicType("wraith");
            if (CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), magic)) {
                CloverSpellProgressionData.addDamageXp(player, magic, 3,
                        Math.max(0f, before - first.getHealth() - first.getAbsorptionAmount()));
            }
        }
    }
}
