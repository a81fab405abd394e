/*
 * Resolves a fire-punch spell on the server and draws its flame effects. A single cast and each
 * barrage punch both go through strike. strike sweeps a segment out from the caster's fist, picks
 * the nearest living target along it that nothing blocks, damages that target through a spell
 * budget, sets it on fire and knocks it back, then spawns particles and sounds. Barrages live in a
 * static map keyed by player UUID, and the post server tick fires one punch every three ticks
 * until ten have landed. Charge is clamped to 1..5 and drives reach, width, knockback, burn time
 * and particle density. A caster below 10% health gets the blue soul palette.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Registers the class on the event bus for the mod so that onServerTick receives each
 * ServerTickEvent.Post.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverCalidusBrachiumServerHandler {

    /**
     * Damage of a single cast and of the barrage finisher, before it is multiplied by max(0.05,
     * scale).
     */
    public static final float BASE_DAMAGE = 16.0F;
    /**
     * Reach runs from BASE_REACH at charge 1 to MAX_REACH at charge 5, so charge 3 gives t = 0.5
     * and a reach of 6.0 before reachScale is applied.
     */
    public static final double BASE_REACH = 3.5D;
    public static final double MAX_REACH = 8.5D;
    /**
     * Punch indexes run 0..9, and index BARRAGE_PUNCHES - 1 is the finisher; the count also sets
     * the divisor of the per-punch reach ramp.
     */
    public static final int BARRAGE_PUNCHES = 10;
    private static final int BARRAGE_INTERVAL_TICKS = 3;

    /**
     * Dust colours as RGB in 0..1 plus particle size, forming the normal fire palette.
     */
    private static final DustParticleOptions WHITE_HOT = dust(1.0F, 0.94F, 0.64F, 1.6F);
    private static final DustParticleOptions GOLD_FIRE = dust(1.0F, 0.48F, 0.025F, 1.45F);
    private static final DustParticleOptions DEEP_EMBER = dust(0.92F, 0.055F, 0.008F, 1.25F);

    /**
     * Palette that replaces the fire dust whenever isSoulFlame holds for the caster.
     */
    private static final DustParticleOptions SOUL_CORE = dust(0.72F, 1.0F, 1.0F, 1.7F);
    private static final DustParticleOptions SOUL_BLUE = dust(0.02F, 0.72F, 1.0F, 1.45F);

    public static final float SOUL_FLAME_DAMAGE_MULTIPLIER = 1.5F;
    /**
     * Holds one barrage per player, since startBarrage uses put and a second start replaces the
     * running state.
     */
    private static final Map<UUID, BarrageState> BARRAGES = new HashMap<>();

    /** Fist-charge aura for mob casters. */
    public static void mobChargeVisual(LivingEntity caster, float power) {
        mobChargeVisual(caster, power, false);
    }

    /**
     * Aura for a mob caster with the fist 0.45 ahead, 0.3 to the left (right scaled negative),
     * 0.35 below the eyes, and side -1 mirroring the coil.
     */
    public static void mobChargeVisual(LivingEntity caster, float power, boolean soul) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Spawning only on even ticks halves the particle traffic.
        if (caster.tickCount % 2 != 0) return;
        Vec3 look = caster.getLookAngle();
        Vec3 right = horizontalRight(look);
        Vec3 fist = caster.getEyePosition()
                .add(look.scale(0.45))
                .add(right.scale(-0.3))
                .add(0.0, -0.35, 0.0);
        spawnFistAura(level, fist, look, power, caster.tickCount * 0.42, -1.0, soul);
    }

    /**
     * Variant for a fist position given by the caller; tick sets both the even-tick throttle and
     * the coil phase.
     */
    public static void mobRemoteChargeVisual(ServerLevel level, Vec3 fist, Vec3 look, float power, int tick) {
        if (tick % 2 != 0) return;
        spawnFistAura(level, fist, look, power, tick * 0.42, -1.0, false);
    }

    /**
     * heavy widens the wake (1.1 against 0.8), grows the impact and gives a louder, lower sound;
     * left flips the spiral side; hit adds the extra impact burst.
     */
    public static void mobPunchVisual(ServerLevel level, Vec3 start, Vec3 end,
                                      Vec3 look, boolean heavy, boolean left, boolean hit) {
        spawnPunchWake(level, start, end, 1.0F, heavy ? 1.1D : 0.8D,
                left ? 1.0D : -1.0D, heavy, false);
        spawnImpact(level, end, look, 1.0F, hit, heavy, false);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE,
                heavy ? 1.2F : 0.65F, heavy ? 0.7F : 1.2F);
    }

    /**
     * forceFrame draws on odd ticks too; otherwise frames only come on even ticks, the same as
     * mobs.
     */
    public static void updateChargeVisual(ServerPlayer caster, float charge, boolean forceFrame) {
        if (!forceFrame && caster.tickCount % 2 != 0) return;

        float power = clampCharge(charge);
        Vec3 look = normalized(caster.getLookAngle());
        Vec3 right = horizontalRight(look);
        double side = -1.0D;
        // Places the fist 0.58 ahead, 0.32 to the left (side -1), 0.38 below the eyes.
        Vec3 fist = caster.getEyePosition()
                .add(look.scale(0.58D))
                .add(right.scale(0.32D * side))
                .add(0.0D, -0.38D, 0.0D);
        spawnFistAura(caster.serverLevel(), fist, look, power, caster.tickCount * 0.42D, side, isSoulFlame(caster));
    }

    /**
     * True below 10% of max health, for example 1.5 / 20 = 0.075; the max-health check keeps the
     * ratio from dividing by zero.
     */
    public static boolean isSoulFlame(LivingEntity caster) {
        return caster != null
                && caster.getMaxHealth() > 0.0F
                && caster.getHealth() / caster.getMaxHealth() < 0.10F;
    }

    public static void cancelChargeVisual(ServerPlayer caster) {
    }

    /**
     * A single cast uses full damage, unscaled reach and width, finisher visuals and the right
     * arm, with the budget from CloverSpellBudget.current().
     */
    public static void cast(ServerPlayer caster, float scale, float charge) {
        strike(caster, scale, charge, BASE_DAMAGE, 1.0D, 1.0D, true, "Calidus Brachium", false,
                CloverSpellBudget.current());
    }

    public static void startBarrage(ServerPlayer caster, float scale, float charge) {
        // Slowness amplifier 2 for 42 ticks covers the barrage, whose ten punches three ticks
        // apart span 27 ticks.
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 42, 2, false, false, true));
        // nextPunchTick starts at the current game time, so the first punch fires on the next post
        // tick.
        BARRAGES.put(caster.getUUID(), new BarrageState(scale, clampCharge(charge), caster.serverLevel().getGameTime()));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returning true drops the barrage: the caster has gone, the caster is dead, or all
        // punches have been thrown.
        BARRAGES.entrySet().removeIf(entry -> {
            ServerPlayer caster = event.getServer().getPlayerList().getPlayer(entry.getKey());
            BarrageState state = entry.getValue();
            if (caster == null || !caster.isAlive()) return true;
            long now = caster.serverLevel().getGameTime();
            // Not due yet, so the entry stays in the map.
            if (now < state.nextPunchTick) return false;
            boolean finisher = state.punchIndex == BARRAGE_PUNCHES - 1;
            // Normal punches deal 6 with width 0.82 and a reach ramp of 0.92 + 0.175·i/8, giving
            // 0.92 at i = 0 and 1.095 at i = 8; the finisher deals BASE_DAMAGE with reach 1.22 and
            // width 1.38; odd indexes punch with the left arm.
            strike(caster, state.scale, state.charge, finisher ? BASE_DAMAGE : 6.0F,
                    finisher ? 1.22D : 0.92D + 0.175D * state.punchIndex / Math.max(1, BARRAGE_PUNCHES - 2),
                    finisher ? 1.38D : 0.82D, finisher, "Calidus Brachium Barrage", state.punchIndex % 2 != 0, state.budget);
            state.punchIndex++;
            state.nextPunchTick = now + BARRAGE_INTERVAL_TICKS;
            return state.punchIndex >= BARRAGE_PUNCHES;
        });
    }

    private static void strike(ServerPlayer caster, float scale, float charge, float damage,
                               double reachScale, double widthScale, boolean finisher, String stat, boolean leftArm, CloverSpellBudget budget) {
        ServerLevel level = caster.serverLevel();
        boolean soulFlame = isSoulFlame(caster);
        caster.swing(leftArm ? leftHand(caster) : rightHand(caster), true);

        float power = clampCharge(charge);
        // t maps power 1..5 onto 0..1; hitRadius grows from 0.72 to 1.5, then widthScale
        // multiplies it.
        double t = (power - 1.0D) / 4.0D;
        double reach = (BASE_REACH + (MAX_REACH - BASE_REACH) * t) * reachScale;
        double hitRadius = (0.72D + t * 0.78D) * widthScale;
        Vec3 look = normalized(caster.getLookAngle());
        // Left arm gives side +1 and right arm -1; the fist starts 0.28 ahead, 0.22 sideways and
        // 0.25 below the eyes.
        double side = leftArm ? 1.0D : -1.0D;
        Vec3 start = caster.getEyePosition()
                .add(look.scale(0.28D))
                .add(horizontalRight(look).scale(0.22D * side))
                .add(0.0D, -0.25D, 0.0D);
        // A mana-zone placement may replace direction, origin and reach; its flag is true only for
        // left-arm barrage punches.
        CloverManaZoneProjectilePlacement placement = CloverManaZoneProjectilePlacement.forCalidus(
                caster, "Calidus Brachium Barrage".equals(stat) && leftArm);
        look = placement.directionOr(look);
        start = placement.originOr(start);
        reach = placement.calidusReach(caster, reach);
        Vec3 intendedEnd = start.add(look.scale(reach));
        // Ray against block colliders that ignores fluids; the segment ends at the first block hit
        // or at full reach.
        HitResult blockHit = level.clip(new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? intendedEnd : blockHit.getLocation();
        Vec3 ray = end.subtract(start);
        // Broad phase takes the segment's box inflated by hitRadius; the filter drops the caster,
        // armor stands, warrior entities, entities the cocoon handler refuses, and, inside an
        // active zone, entities beyond the zone's target range.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(hitRadius),
                entity -> entity.isAlive() && entity != caster && !(entity instanceof ArmorStand)
                        && !(entity instanceof ExercitusLeonumWarriorEntity)
                        && (!placement.active() || entity.distanceToSqr(caster)
                        <= square(CloverSkillCooldownServerHandler.manaZoneTargetRange(caster)))
                        && CloverBlackCocoonServerHandler.canSpellHit(entity, caster.getUUID()));
        // start was reassigned above, so the lambdas need this effectively final copy.
        Vec3 hitStart = start;
        // Narrow phase keeps an entity only if its centre lies within hitRadius plus half its
        // width of the segment and a ray from the fist reaches that centre unblocked.
        targets.removeIf(entity -> distanceToSegmentSqr(entity.getBoundingBox().getCenter(), hitStart, end)
                > square(hitRadius + entity.getBbWidth() * 0.5D)
                || level.clip(new ClipContext(hitStart, entity.getBoundingBox().getCenter(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS);
        // Sorting by the fraction along the ray puts the nearest target first; only that target is
        // struck.
        targets.sort(Comparator.comparingDouble(entity -> projection(entity.getBoundingBox().getCenter(), hitStart, ray)));

        LivingEntity target = targets.isEmpty() ? null : targets.getFirst();
        Vec3 impact = end;
        boolean hit = false;
        if (target != null) {
            impact = target.getBoundingBox().getCenter();
            // Absorption counts in before, so absorbed damage still earns XP.
            float before = target.getHealth() + target.getAbsorptionAmount();
            int previousInvulnerability = target.invulnerableTime;
            boolean rapidBarrageHit = "Calidus Brachium Barrage".equals(stat);
            if (rapidBarrageHit) {
                // Manual hurt() calls cannot bypass vanilla invulnerability. A short tick-based
                // barrage lands every 150 ms, so each punch deliberately opens its own i-frame
                // window; this preserves one vanilla damage instance per individual fist.
                target.invulnerableTime = 0;
            }
            // For example BASE_DAMAGE with scale 0 still deals 16 · 0.05 = 0.8.
            hit = CloverSpellBudget.hit(budget, target, level.damageSources().indirectMagic(caster, caster), damage * Math.max(0.05F, scale));
            if (rapidBarrageHit) {
                // Keeps the larger of the earlier i-frames and the ones this hit set, so a punch
                // never shortens invulnerability that was already running.
                target.invulnerableTime = Math.max(previousInvulnerability, target.invulnerableTime);
            }
            if (hit) {
                // Burn time is 3 s, or 6 s for the finisher, plus 1.2 s per power point; a power-5
                // finisher burns for 12 s.
                target.igniteForSeconds((finisher ? 6.0F : 3.0F) + power * 1.2F);
                // knockback takes a direction pointing back to the source, so negating look pushes
                // the target along the punch; strength runs 0.38..1.03 normally and 1.15..1.8 for
                // the finisher.
                target.knockback((finisher ? 1.15D : 0.38D) + t * 0.65D, -look.x, -look.z);
                // Clamped at zero, so a target whose health did not drop yields no XP.
                float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(caster, stat, dealt);
            }
        }

        // Visuals and sounds run on a miss as well, ending at the segment end instead of the
        // target centre.
        spawnPunchWake(level, start, impact, power, widthScale, side, finisher, soulFlame);
        spawnImpact(level, impact, look, power, hit, finisher, soulFlame);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, finisher ? 1.8F : 1.15F, finisher ? 0.55F : 0.78F);
        level.playSound(null, impact.x, impact.y, impact.z,
                hit ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, finisher ? 1.55F : 0.85F, finisher ? 0.62F : 0.92F);
    }

    /** Flame that coils around the charging fist. */
    private static void spawnFistAura(ServerLevel level, Vec3 fist, Vec3 look, float power,
                                      double phase, double side, boolean soulFlame) {
        Vec3 right = horizontalRight(look);
        // right is horizontal and up is right × look, forming the plane the coil turns in.
        Vec3 up = normalized(right.cross(look));
        // The radius grows from 0.165 at power 1 to 0.305 at power 5, and curls from 6 to 10.
        double radius = 0.13D + power * 0.035D;
        int curls = 5 + Math.round(power);

        level.sendParticles(soulFlame ? SOUL_CORE : WHITE_HOT, fist.x, fist.y, fist.z,
                3 + Math.round(power), radius * 0.45D, radius * 0.45D, radius * 0.45D, 0.01D);
        level.sendParticles(soulFlame ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, fist.x, fist.y, fist.z,
                4 + Math.round(power), radius, radius, radius, 0.025D);

        for (int i = 0; i < curls; i++) {
            // Curls are evenly spaced and phase moves 0.42 rad per tick, so the coil turns; each
            // later curl also trails further back along look.
            double angle = phase + i * Math.PI * 2.0D / curls;
            Vec3 outward = fist.subtract(look.scale(i * (0.055D + power * 0.01D)))
                    .add(right.scale(Math.cos(angle) * radius * side))
                    .add(up.scale(Math.sin(angle) * radius));
            emit(level, soulFlame ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, outward, look.scale(0.035D).add(0.0D, 0.045D, 0.0D));
            // Even curls add one dust particle.
            if ((i & 1) == 0) {
                emit(level, soulFlame ? SOUL_BLUE : GOLD_FIRE, outward, look.scale(0.018D));
            }
        }
    }

    /** Spiralling flame trail from the fist to the impact point. */
    private static void spawnPunchWake(ServerLevel level, Vec3 start, Vec3 impact,
                                       float power, double widthScale, double side, boolean finisher, boolean soulFlame) {
        Vec3 ray = impact.subtract(start);
        double length = ray.length();
        // A segment of near-zero length would divide by zero when normalising.
        if (length < 0.01D) return;
        Vec3 forward = ray.scale(1.0D / length);
        Vec3 right = horizontalRight(forward);
        Vec3 up = normalized(right.cross(forward));
        // At least 8 steps; a 4-block normal punch gives ceil(4·3.5) = 14.
        int steps = Math.max(8, (int) Math.ceil(length * (finisher ? 5.0D : 3.5D)));
        double maxRadius = (0.30D + power * 0.075D) * widthScale;

        for (int i = 0; i <= steps; i++) {
            double delta = i / (double) steps;
            Vec3 center = start.add(ray.scale(delta));
            // The trail widens from 28% of maxRadius at the fist to the full radius at impact.
            double radius = maxRadius * (0.28D + 0.72D * delta);
            // Stepping by the golden angle in radians scatters the edge points around the axis
            // without lining up.
            double angle = i * 2.399963D + side * 0.7D;
            Vec3 edge = center.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
            emit(level, soulFlame ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, edge, forward.scale(0.08D + delta * 0.08D).add(0.0D, 0.025D, 0.0D));
            // Steps divisible by 2, 3 and 4 add dust, a bright core and trailing smoke.
            if (i % 2 == 0) emit(level, soulFlame ? SOUL_BLUE : GOLD_FIRE, center, forward.scale(0.045D));
            if (i % 3 == 0) emit(level, soulFlame ? SOUL_CORE : WHITE_HOT, center, forward.scale(0.025D));
            if (i % 4 == 0) emit(level, ParticleTypes.SMOKE, center.subtract(forward.scale(0.12D)),
                    forward.scale(-0.025D).add(0.0D, 0.045D, 0.0D));
        }
    }

    private static void spawnImpact(ServerLevel level, Vec3 impact, Vec3 look, float power,
                                    boolean hit, boolean finisher, boolean soulFlame) {
        // A finisher gets a 1.65× radius and 30 rays instead of 18.
        double radius = (0.42D + power * 0.13D) * (finisher ? 1.65D : 1.0D);
        int rays = finisher ? 30 : 18;
        level.sendParticles(soulFlame ? SOUL_CORE : WHITE_HOT, impact.x, impact.y, impact.z, finisher ? 18 : 9,
                radius * 0.22D, radius * 0.22D, radius * 0.22D, 0.04D);
        level.sendParticles(soulFlame ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, impact.x, impact.y, impact.z, finisher ? 50 : 24,
                radius * 0.52D, radius * 0.52D, radius * 0.52D, 0.095D);
        level.sendParticles(soulFlame ? SOUL_BLUE : ParticleTypes.LAVA, impact.x, impact.y, impact.z, finisher ? 14 : 6,
                radius * 0.35D, radius * 0.35D, radius * 0.35D, 0.055D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x - look.x * 0.18D,
                impact.y - look.y * 0.18D, impact.z - look.z * 0.18D,
                hit ? finisher ? 18 : 8 : 5, radius * 0.42D, radius * 0.42D, radius * 0.42D, 0.035D);

        for (int i = 0; i < rays; i++) {
            double angle = Math.PI * 2.0D * i / rays;
            // Fractional multiples of the golden ratio scatter the ray heights across -0.45..1.05.
            double height = ((i * 0.61803398875D) % 1.0D) * 1.5D - 0.45D;
            Vec3 spray = normalized(new Vec3(Math.cos(angle), height, Math.sin(angle)))
                    .scale((finisher ? 0.22D : 0.15D) + power * 0.025D)
                    .add(look.scale(finisher ? 0.18D : 0.10D));
            // Every third ray throws dust and the rest throw flame.
            emit(level, i % 3 == 0 ? soulFlame ? SOUL_BLUE : DEEP_EMBER
                    : soulFlame ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, impact, spray);
        }

        // A landed hit adds a taller burst on top.
        if (hit) {
            level.sendParticles(soulFlame ? SOUL_CORE : WHITE_HOT, impact.x, impact.y, impact.z, finisher ? 28 : 16,
                    radius * 0.32D, radius * 0.48D, radius * 0.32D, 0.12D);
            level.sendParticles(soulFlame ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, impact.x, impact.y, impact.z, finisher ? 44 : 26,
                    radius * 0.42D, radius * 0.62D, radius * 0.42D, 0.16D);
        }
    }

    private static DustParticleOptions dust(float red, float green, float blue, float scale) {
        return new DustParticleOptions(new Vector3f(red, green, blue), scale);
    }

    private static void emit(ServerLevel level, ParticleOptions particle, Vec3 center, Vec3 velocity) {
        // A count of 0 makes sendParticles read the offsets as one particle's velocity, scaled by
        // the final speed argument.
        level.sendParticles(particle, center.x, center.y, center.z, 0, velocity.x, velocity.y, velocity.z, 1.0D);
    }

    private static Vec3 horizontalRight(Vec3 look) {
        // Horizontal perpendicular (-z, 0, x); a look straight up or down falls back to +X.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        return right.lengthSqr() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
    }

    private static InteractionHand rightHand(ServerPlayer caster) {
        // Maps the physical right arm to a hand according to the player's main arm.
        return caster.getMainArm() == HumanoidArm.RIGHT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    private static InteractionHand leftHand(ServerPlayer caster) {
        return caster.getMainArm() == HumanoidArm.LEFT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    private static float clampCharge(float charge) {
        // Clamps to 1..5; for example 7 becomes 5 and 0 becomes 1.
        return Math.max(1.0F, Math.min(5.0F, charge));
    }

    private static Vec3 normalized(Vec3 vector) {
        // A zero vector falls back to +Z instead of normalising into NaN.
        return vector.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 axis = end.subtract(start);
        double lengthSqr = axis.lengthSqr();
        if (lengthSqr < 1.0E-8D) {
            return point.distanceToSqr(start);
        }
        // t is clamped to 0..1 so the nearest point stays on the segment; a degenerate segment
        // measures from start.
        double t = Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(axis) / lengthSqr));
        return point.distanceToSqr(start.add(axis.scale(t)));
    }

    private static double projection(Vec3 point, Vec3 start, Vec3 axis) {
        // Gives the fraction along the axis: 0 at start, 1 at the end, and possibly outside that
        // range.
        return axis.lengthSqr() < 1.0E-8D ? 0.0D : point.subtract(start).dot(axis) / axis.lengthSqr();
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Mutable progress of one player's barrage, advanced in place by onServerTick.
     */
    private static final class BarrageState {
        private final float scale;
        private final float charge;
        /**
         * The budget is captured when the state is built, so every punch of the barrage shares it.
         */
        private final CloverSpellBudget budget = CloverSpellBudget.current();
        private int punchIndex;
        private long nextPunchTick;

        private BarrageState(float scale, float charge, long start) {
            this.scale = scale;
            this.charge = charge;
            this.nextPunchTick = start;
        }
    }

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private CloverCalidusBrachiumServerHandler() {
    }
}
