/*
 * Server-side logic for a held charge that, when released, blasts nearby foes outward and briefly
 * sends incoming magic shots back. Input packets start and end a player's entry in charging, and
 * each player tick bills mana for the held time and raises the charge step. A release spends that
 * charge on the blast. Players and Jester Garandros casters both record a Pulse in pulses, keyed
 * by their UUID, and the entity tick hook and returnVirtual test shots against every live pulse.
 * Entries are removed per player on clear or a dimension change, and all of them when the server
 * stops.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverPressureBurst {
    /**
     * All values are game ticks. A release before HOLD_TICKS is a tap. After that, each STEP_TICKS
     * adds a step up to MAX_STEPS, which is reached at 28 ticks held. COOLDOWN spaces player
     * bursts, and a pulse counters shots for COUNTER_TICKS after the blast.
     */
    private static final int HOLD_TICKS = 8, STEP_TICKS = 5,
            MAX_STEPS = 5, TICKS_PER_MANA_POOL = 400, COOLDOWN = 500,
            COUNTER_TICKS = 4;
    /**
     * Persistent-data key holding the game time when the player's next burst is allowed; a missing
     * key reads as 0, so a player who never fired is not on cooldown.
     */
    private static final String READY =
            "ixnetix_pressure_burst_ready";

    /**
     * Live charge state: start is the tick the hold began, steps is the highest step shown,
     * paidThrough is the tick mana has been billed up to, and credit is the mana-tick units
     * already overpaid.
     */
    private static final class Charge {
        final long start;
        int steps;
        long paidThrough;
        int credit;

        Charge(long start) {
            this.start = start;
            paidThrough = start;
        }
    }

    /**
     * Counter window of one blast: a shot heading toward center is countered until game time
     * reaches until, and only if its damage is below capacity.
     */
    private record Pulse(LivingEntity owner, ServerLevel level, Vec3 center,
                         long until, double capacity) {}

    private static final Map<UUID, Charge> charging = new HashMap<>();
    /**
     * Keyed by caster UUID, so a new blast replaces that caster's earlier pulse.
     */
    private static final Map<UUID, Pulse> pulses = new HashMap<>();

    /**
     * Checked on every tick of a charge and again at release; creative players skip only the three
     * mana-skill unlocks.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator()
                && !CloverRestraintGate.blocked(player)
                && !CloverBlackHoleServerHandler.isFrozen(player)
                && !CloverSecondSightHandler.active(player)
                && !CloverPuppetBloodflow.active(player)
                && !LiebePowerLock.active(player)
                && CloverMagicServerHandler.hasUnlockedMagic(player)
                && CloverMagicServerHandler.getActiveMagicType(player) >= 0
                && !"anti_magic".equals(CloverMagicData.magicId(
                CloverMagicServerHandler.getActiveMagicType(player)))
                && (player.isCreative()
                || CloverProgressionData.manaSkillUnlocked(player, 2)
                && CloverProgressionData.manaSkillUnlocked(player, 7)
                && CloverProgressionData.manaSkillUnlocked(player, 9));
    }

    public static void input(ServerPlayer player, int action) {
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        if (action == CloverPressureInput.BEGIN) {
            // putIfAbsent keeps the first start tick, so a repeated BEGIN does not restart the
            // charge.
            if (eligible(player)) charging.putIfAbsent(id, new Charge(now));
            return;
        }
        // Any action other than BEGIN ends the charge, and only a RELEASE by a still eligible
        // player goes on; CANCEL just discards it.
        Charge charge = charging.remove(id);
        if (action != CloverPressureInput.RELEASE
                || charge == null || !eligible(player)) return;
        // A hold under 8 ticks is passed on as skill 6 and bills no mana here.
        if (now - charge.start < HOLD_TICKS) {
            CloverSkillCooldownServerHandler.handleUse(player, 6, true);
        } else if (fund(player, charge, now, true)
                && charge.steps > 0) {
            // The release call to fund pays every tick still owed, even fewer than STEP_TICKS, and
            // fails on cooldown or low mana, in which case nothing fires.
            release(player, charge.steps);
        }
    }

    /**
     * Returns false on cooldown or when mana cannot be paid, and the caller then drops the charge.
     * When the charge reaches a new step, it also records that step and plays feedback.
     */
    private static boolean fund(ServerPlayer player, Charge charge,
                                long now, boolean releasing) {
        long elapsed = now - charge.start;
        // No billing during the hold threshold; because paidThrough still equals start, the first
        // payment after it also covers those ticks.
        if (elapsed < HOLD_TICKS) return true;
        long remaining = player.getPersistentData().getLong(READY) - now;
        if (remaining > 0) {
            // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2s.
            player.displayClientMessage(Component.literal(
                    "Mana Pressure Burst ready in " + (remaining + 19) / 20
                            + "s"), true);
            return false;
        }
        long ticks = now - charge.paidThrough;
        // While holding, payment waits until at least STEP_TICKS ticks are owed; a release pays
        // whatever is owed.
        if (ticks > 0 && (releasing || ticks >= STEP_TICKS)) {
            // One full mana pool per 400 ticks; overpaid units carry over as credit.
            long units = ticks
                    * Math.max(1, CloverProgressionData.maxMana(player))
                    - charge.credit;
            // With 1000 max mana and 5 ticks owed, units = 5000, cost = 13 and credit = 200; the
            // next 5 ticks give units 4800, cost 12 and credit 0. That is 25 mana per 10 ticks, or
            // 5% of max mana per second.
            int cost = (int) Math.ceilDiv(units, TICKS_PER_MANA_POOL);
            // A failed spend leaves paidThrough and credit unchanged.
            if (cost > 0 && !CloverMagicServerHandler.trySpendMana(
                    player, cost, "Mana Pressure Burst")) return false;
            charge.credit = (int) ((long) cost * TICKS_PER_MANA_POOL
                    - units);
            charge.paidThrough = now;
        }
        // 8 ticks elapsed gives step 1, 13 gives 2, and 28 or more gives 5.
        int steps = (int) Math.min(MAX_STEPS,
                1 + (elapsed - HOLD_TICKS) / STEP_TICKS);
        // Feedback plays only when the step rises, and its pitch goes up .13 per step.
        if (steps > charge.steps) {
            charge.steps = steps;
            player.displayClientMessage(Component.literal(
                    "Pressure Burst  " + steps + "/" + MAX_STEPS
                            + "  •  5% max mana/s  •  Release to blast"),
                    true);
            player.serverLevel().sendParticles(ParticleTypes.ENCHANT,
                    player.getX(), player.getY(.5),
                    player.getZ(), 18, .7, .6, .7, .7);
            player.playSound(SoundEvents.BEACON_POWER_SELECT, .45f,
                    .75f + .13f * charge.steps);
        }
        return true;
    }

    /**
     * Same rate as player billing, rounded up and capped at Integer.MAX_VALUE: 800 max mana held
     * for 20 ticks costs 40.
     */
    public static int npcChargeCost(JesterGarandrosEntity caster,
                                    int ticks) {
        return (int) Math.min(Integer.MAX_VALUE, Math.ceilDiv(
                (long) caster.maxMana() * ticks, TICKS_PER_MANA_POOL));
    }

    /**
     * Whether a burst charged for the given ticks would counter a shot
     * dealing the given damage.
     */
    public static boolean predictsCounter(int ticks, double damage) {
        // Uses the same step and capacity math as a real release, so it agrees with
        // counterContact; damage equal to capacity is not countered.
        return ticks >= HOLD_TICKS && damage > 0
                && damage < capacity(chargeSteps(ticks));
    }

    /**
     * Callers check ticks >= HOLD_TICKS first; the formula matches the step count in fund.
     */
    private static int chargeSteps(int ticks) {
        return Math.min(MAX_STEPS, 1 + (ticks - HOLD_TICKS) / STEP_TICKS);
    }

    private static double capacity(int steps) {
        // Grows linearly from 10 at one step to 28 at five; three steps give 10 + 18 * 2 / 4 = 19.
        return 10 + 18 * (steps - 1.0) / (MAX_STEPS - 1.0);
    }

    public static boolean release(JesterGarandrosEntity caster, int ticks) {
        // Does nothing if held under HOLD_TICKS or the mana cannot be spent; no cooldown is set,
        // and output and power are fixed.
        if (ticks < HOLD_TICKS || !caster.spendMana(
                npcChargeCost(caster, ticks))) return false;
        release(caster, chargeSteps(ticks), 1.55, 1.05);
        return true;
    }

    private static void release(ServerPlayer player, int steps) {
        // The cooldown is stamped before the blast, so the next burst can begin 500 ticks later.
        player.getPersistentData().putLong(READY,
                player.level().getGameTime() + COOLDOWN);
        release(player, steps,
                CloverProgressionData.manaOutputMultiplier(player),
                CloverProgressionData.outgoingMagicDamageMultiplier(player)
                * CloverTransformationStats.forPlayer(player).magicDamageMultiplier());
        player.displayClientMessage(Component.literal(
                "Mana Pressure Burst"), true);
    }

    /**
     * Registers the counter pulse, then damages and pushes each valid target, then plays effects.
     * Output affects only knockback, and power affects only damage.
     */
    private static void release(LivingEntity player, int steps,
                                double output, double power) {
        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        double fraction = (steps - 1.0) / (MAX_STEPS - 1.0);
        // Five steps with output 1 give fraction 1, strength 2.45, radius 12 and damage 14 *
        // power; one step gives 1.15, 8 and 6 * power. Output 4 doubles knockback through the
        // square root.
        double strength = (1.15 + fraction * 1.30)
                * Math.sqrt(Math.clamp(output, .25, 10));
        double radius = 8 + fraction * 4;
        double damage = (6 + 8 * fraction) * power;
        DamageSource source = player.damageSources().indirectMagic(player, player);
        Vec3 center = player.getBoundingBox().getCenter();
        // The pulse exists before any damage is dealt.
        pulses.put(player.getUUID(), new Pulse(player, level, center,
                now + COUNTER_TICKS, capacity(steps)));

        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, player.getBoundingBox().inflate(radius))) {
            // Jester Garandros casters must also pass the kingdom obstruction check between the
            // two centers.
            if (!pressureTarget(player, target)
                    || !player.hasLineOfSight(target)
                    || player instanceof JesterGarandrosEntity
                    && CloverKingdom.obstructs(level, center,
                    target.getBoundingBox().getCenter())) continue;
            Vec3 delta = target.getBoundingBox().getCenter()
                    .subtract(center);
            double distance = delta.length();
            if (distance >= radius) continue;
            // A target within .01 of the center is pushed along the caster's look, which avoids
            // dividing by nearly zero.
            Vec3 away = distance < .01 ? player.getLookAngle()
                    : delta.scale(1 / distance);
            // Force falls to 35% and damage to 50% at the edge: with strength 2.45 and radius 12,
            // a target 6 away gets force about 1.65 and 75% of the damage.
            double force = strength * (1 - .65 * distance / radius);
            float amount = (float) (damage
                    * (1 - .5 * distance / radius));
            if (player instanceof JesterGarandrosEntity) {
                CloverBarrierCaster.hurt(player, target, center, amount, -1);
            } else {
                CloverScaledSpellDamage.hurtWithExplicitXp(target, source, amount);
            }
            // Adds a lift of .26 * force and bounds the vertical push to -1.4..1.6.
            target.push(away.x * force,
                    Math.clamp(away.y * force + .26 * force, -1.4, 1.6),
                    away.z * force);
            // Marks the target so its new velocity is sent to clients.
            target.hurtMarked = true;
        }
        level.playSound(null, player.blockPosition(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS,
                1.15f, .95f);
        CloverMagicServerHandler.sendSpellScreenShake(level, center,
                (float) radius, 5,
                (float) (.08 + .08 * fraction), 0);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y,
                center.z, 1, 0, 0, 0, 0);
        // Ring of outward-moving clouds near the caster's feet.
        for (int i = 0; i < 36; i++) {
            // 36 clouds 10 degrees apart on a one-block circle; with count 0, x, .06, z is the
            // motion and radius * .14 is the speed, 1.68 at full charge.
            double angle = i * Math.PI / 18;
            double x = Math.cos(angle), z = Math.sin(angle);
            level.sendParticles(ParticleTypes.CLOUD, center.x + x,
                    player.getY(.12), center.z + z,
                    0, x, .06, z, radius * .14);
        }
    }

    private static boolean pressureTarget(LivingEntity caster,
                                          LivingEntity target) {
        // None of these is a target for either kind of caster.
        if (target == caster || !target.isAlive() || target.isSpectator()
                || target instanceof ArmorStand
                || CloverManaSenseServerHandler.isSpellEntity(target)) {
            return false;
        }
        if (caster instanceof ServerPlayer player) {
            // Players only hit hostile, targeting or recently engaged entities.
            return CloverManaPressureServerHandler.canPressure(player, target)
                    && (target instanceof Enemy
                    || target instanceof ServerPlayer
                    || target instanceof Mob mob
                    && mob.getTarget() == player
                    || player.getLastHurtMob() == target
                    || player.getLastHurtByMob() == target);
        }
        // Non-player casters hit whatever the barrier caster logic treats as an enemy.
        return CloverBarrierCaster.enemy(caster, target);
    }

    /**
     * Returns where this tick's segment from..to first meets the defender's pulse, or null. The
     * negated comparisons also reject NaN damage, and shots from the defender, non-enemies or
     * anti_magic casters pass through.
     */
    static Vec3 counterContact(LivingEntity defender, LivingEntity caster,
                               Vec3 from, Vec3 to, double damage) {
        Pulse pulse = pulses.get(defender.getUUID());
        if (pulse == null || pulse.level != defender.level()
                || pulse.level.getGameTime() >= pulse.until
                || !(damage > 0) || !(damage < pulse.capacity)
                || !defender.isAlive() || caster == defender
                || !(defender instanceof ServerPlayer player
                ? CloverManaPressureServerHandler.canPressure(player, caster)
                : CloverBarrierCaster.enemy(defender, caster))
                || "anti_magic".equals(CloverSlashAdaptation.attribute(caster)))
            return null;
        Vec3 motion = to.subtract(from);
        // Ignore shots moving away from the pulse center.
        if (motion.dot(pulse.center.subtract(from)) <= 0) return null;
        // The counter zone is a 4-block cube. A shot already inside counts where it is, otherwise
        // where its segment enters; a segment that misses the cube is ignored this tick.
        AABB sphere = AABB.ofSize(pulse.center, 4, 4, 4);
        Vec3 point = sphere.contains(from) ? from
                : sphere.clip(from, to).orElse(null);
        // No block may lie between the shot and the contact, or between the blast center and the
        // contact.
        if (point == null || obstructed(pulse.level, from, point, caster)
                || obstructed(pulse.level, pulse.center, point, defender))
            return null;
        return point;
    }

    private static boolean obstructed(ServerLevel level, Vec3 from, Vec3 to,
                                      LivingEntity entity) {
        return level.clip(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        entity)).getType() == HitResult.Type.BLOCK;
    }

    /**
     * HIGH priority on the pre-tick event lets a countered shot be redirected and its own tick
     * cancelled before it moves.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void intercept(EntityTickEvent.Pre event) {
        Entity shot = event.getEntity();
        // Skips everything when no pulse exists, off the server, for non-projectiles, for
        // Projectile instances that are not magic, and for held or frozen shots.
        if (pulses.isEmpty() || !(shot.level() instanceof ServerLevel level)
                || !CloverProjectileInteractions.projectile(shot)
                || shot instanceof Projectile projectile
                && !CloverStarInfusion.magic(projectile)
                || CloverProjectileInteractions.held(shot.getUUID())
                || CloverChronoStasisGrigoraServerHandler.frozen(shot)) return;
        UUID owner = CloverProjectileInteractions.owner(shot);
        // The owner is both the caster checked against each pulse and the target the shot is sent
        // back to.
        if (owner == null || !(level.getEntity(owner)
                instanceof LivingEntity caster)) return;
        double damage = CloverKiProjectileDefense.damage(shot);
        if (!Double.isFinite(damage)) return;
        boolean custom = TrapSpellEntity.isReflectableSpell(shot);
        // Reflectable custom spells supply their own head, direction and speed; other shots use
        // position and velocity, so from..to spans one tick of travel.
        Vec3 from = custom ? TrapSpellEntity.reflectableSpellHead(shot)
                : shot.position();
        Vec3 to = from.add(custom ? TrapSpellEntity.reflectableSpellDirection(shot)
                .scale(TrapSpellEntity.reflectableSpellSpeed(shot))
                : shot.getDeltaMovement());
        LivingEntity nearest = null;
        Vec3 contact = null;
        // If several pulses would catch the shot, the contact nearest the shot's start wins.
        for (Pulse pulse : pulses.values()) {
            if (pulse.level != level) continue;
            LivingEntity defender = pulse.owner;
            Vec3 point = counterContact(defender, caster, from, to, damage);
            if (point == null) continue;
            if (contact == null || from.distanceToSqr(point)
                    < from.distanceToSqr(contact)) {
                nearest = defender;
                contact = point;
            }
        }
        if (nearest == null) return;
        // Send the shot back toward its caster.
        Vec3 direction = caster.getBoundingBox().getCenter()
                .subtract(contact).normalize();
        // The tick is cancelled only when the redirect succeeds.
        if (CloverDemonSlayerDeflectHandler.redirectAt(nearest, shot, contact,
                direction, owner)) {
            if (nearest instanceof JesterGarandrosEntity jester)
                jester.pressureCountered();
            event.setCanceled(true);
        }
    }

    /** Returns a virtual shot to its caster when a Jester Garandros pulse counters it. */
    static boolean returnVirtual(ServerLevel level, LivingEntity caster,
                                 Vec3 from, Vec3 to, float damage,
                                 Runnable erase) {
        JesterGarandrosEntity defender = null;
        Vec3 contact = null;
        // Only pulses owned by Jester Garandros are checked, and the nearest contact wins, as in
        // intercept.
        for (Pulse pulse : pulses.values()) {
            if (pulse.level != level || !(pulse.owner
                    instanceof JesterGarandrosEntity jester)) continue;
            Vec3 point = counterContact(jester, caster, from, to, damage);
            if (point != null && (contact == null
                    || from.distanceToSqr(point) < from.distanceToSqr(contact))) {
                defender = jester;
                contact = point;
            }
        }
        if (defender == null) return false;
        CloverRegaliaWeapons.returnPressureShot(defender, contact, caster,
                damage);
        defender.pressureCountered();
        // erase runs after the shot is returned, and true tells the caller the original shot was
        // consumed.
        erase.run();
        return true;
    }

    public static void clearNpc(JesterGarandrosEntity caster) {
        pulses.remove(caster.getUUID());
    }

    @SubscribeEvent
    public static void expireNpcPulses(ServerTickEvent.Post event) {
        // Player pulses are left to the player tick; other pulses go when the owner dies, leaves
        // the pulse's level, or the window ends.
        pulses.values().removeIf(pulse ->
                !(pulse.owner instanceof ServerPlayer)
                        && (!pulse.owner.isAlive()
                        || pulse.owner.level() != pulse.level
                        || pulse.level.getGameTime() >= pulse.until));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        Charge charge = charging.get(id);
        // Drops the charge once the player is ineligible, on cooldown or out of mana; with
        // releasing false, fund bills only every STEP_TICKS ticks.
        if (charge != null && (!eligible(player)
                || !fund(player, charge, now, false))) {
            charging.remove(id);
        }
        Pulse pulse = pulses.get(id);
        if (pulse != null && (!player.isAlive() || now >= pulse.until)) {
            pulses.remove(id);
        }
    }

    static void reset(ServerPlayer player) {
        clear(player);
        // Also clears the cooldown, while clear alone keeps it.
        player.getPersistentData().remove(READY);
    }

    static void clear(ServerPlayer player) {
        charging.remove(player.getUUID());
        pulses.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A pulse stores its level, so both entries are dropped when the player changes dimension.
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // The static maps would otherwise carry entries and entity references into the next server
        // in the same process.
        charging.clear();
        pulses.clear();
    }
}
