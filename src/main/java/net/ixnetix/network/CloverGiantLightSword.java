/*
 * Runs a falling giant light sword spell on the server. A cast builds a Plan (starting position
 * above the target, ground point, size scale), stores a Strike in STRIKES and announces it to
 * nearby clients, and the server tick hook then advances each strike. A strike waits FORM_TICKS,
 * then sweeps a segment from origin toward point each tick along the eased drop curve, checking
 * terrain and spell defenses. On contact, or when the drop completes, it deals area damage and is
 * removed AFTERGLOW_TICKS later. Each state change is rebroadcast as a
 * CloverGiantLightSwordPayload, and removal through finish sends a final ended packet.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Lemiel Silvamillion's Spell 5 Giant Light Sword. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverGiantLightSword {
    public static final int SPELL = 5;
    /**
     * Timings are game ticks from the cast. The sword forms for 20 ticks and falls over 9, so the
     * drop completes at elapsed 29, which tick also uses as its forced landing. After impact the
     * strike stays 26 ticks before removal.
     */
    public static final int FORM_TICKS = 20;
    public static final int DROP_TICKS = 9;
    public static final int AFTERGLOW_TICKS = 26;
    public static final double BLADE_LENGTH = 18.0;
    /**
     * Base damage radius in blocks, multiplied by the plan scale, so it runs from 6 at scale 1 to
     * 10.2 at scale 1.7.
     */
    public static final double IMPACT_RADIUS = 6.0;

    /**
     * Live strikes keyed by their spell id; entries leave only through finish or stopped.
     */
    private static final Map<UUID, Strike> STRIKES = new HashMap<>();

    private CloverGiantLightSword() {
    }

    public static boolean matches(int unlock, int number) {
        return number == SPELL && "light_lemiel".equals(CloverMagicData.magicId(unlock));
    }

    /**
     * origin is the sword's starting position above the target, point is the ground target it
     * falls to, and scale is the size factor in [1, 1.7] derived from power.
     */
    record Plan(Vec3 origin, Vec3 point, float scale) {
    }

    private static final class Strike {
        /**
         * The budget current at cast time, later passed to CloverSpellBudget.area for every impact
         * hit.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final LivingEntity caster;
        final ServerLevel level;
        final Plan plan;
        final float power;
        final boolean elsdocia;
        final long start;
        /**
         * Starts as the planned target and is replaced with the actual contact location at impact.
         */
        Vec3 point;
        /**
         * Game time of impact, or -1 while the sword is still forming or falling; tick uses this
         * sign to pick its phase.
         */
        long impact = -1;

        Strike(LivingEntity caster, Plan plan, float power, boolean elsdocia) {
            this.caster = caster;
            this.level = (ServerLevel) caster.level();
            this.plan = plan;
            this.power = power;
            this.elsdocia = elsdocia;
            this.start = level.getGameTime();
            this.point = plan.point();
        }

        /**
         * Reaches players within half the segment length plus 96 blocks of its midpoint, so a
         * 50-block segment reaches 121 blocks. cancelled is true only when called from finish,
         * which also runs after a normal afterglow, so it marks any end, not only an interruption.
         */
        void send(boolean cancelled) {
            Vec3 middle = plan.origin().lerp(point, 0.5);
            double radius = plan.origin().distanceTo(middle) + 96.0;
            PacketDistributor.sendToPlayersNear(level, null, middle.x, middle.y, middle.z, radius,
                    new CloverGiantLightSwordPayload(id, plan.origin(), point, plan.scale(), start, impact, cancelled,
                            elsdocia));
        }
    }

    static Plan prepare(ServerPlayer player, double power) {
        return prepare(player, power, "Giant Light Sword", 55.0);
    }

    /**
     * Example: power 2.25 gives scale 1.5 and reach 82.5 for the default distance of 55. Returns
     * null, after a status message to the player, when no ground is found or no plan has room.
     */
    private static Plan prepare(ServerPlayer player, double power, String label, double distance) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getLookAngle();
        // Power is clamped to [1, 2.89] before the square root, so scale stays in [1, 1.7].
        float scale = (float) Math.sqrt(Math.clamp(power, 1.0, 2.89));
        double reach = distance * scale;
        Vec3 end = CloverLampOfAvior.loadedEnd(level, eye, view, reach);
        Vec3 point = CloverLampOfAvior.aimPoint(level, player, reach);
        // An aim point within about 0.03 blocks of the ray's loaded end is treated as hitting
        // nothing. The code then looks for ground up to 22 blocks per scale below it, never below
        // the minimum build height.
        if (point.distanceToSqr(end) < 1.0e-3) {
            Vec3 down = new Vec3(point.x, Math.max(level.getMinBuildHeight(), point.y - 22 * scale), point.z);
            BlockHitResult floor = CloverLampOfAvior.clip(level, player, point, down);
            if (floor.getType() != HitResult.Type.BLOCK) {
                player.displayClientMessage(Component.literal("Aim at an enemy or terrain for " + label), true);
                return null;
            }
            point = floor.getLocation();
        }
        Plan plan = plan(level, player, point, scale);
        if (plan == null)
            player.displayClientMessage(Component.literal(label + " needs clear space overhead"), true);
        return plan;
    }

    /**
     * Aims just above the target's feet and sizes the sword from readiness, the way prepare sizes
     * it from power. Returns false without casting when plan finds no room.
     */
    public static boolean castNpc(LemielSilvamillionEntity caster, LivingEntity target, float power, double readiness) {
        ServerLevel level = (ServerLevel) caster.level();
        float scale = (float) Math.sqrt(Math.clamp(readiness, 1.0, 2.89));
        Vec3 point = target.position().add(0.0, 0.12, 0.0);
        Plan plan = plan(level, caster, point, scale);
        if (plan == null)
            return false;
        cast(caster, plan, power);
        return true;
    }

    private static Plan plan(ServerLevel level, LivingEntity caster, Vec3 point, float scale) {
        // Yaw-only direction with zero pitch, so the offset below stays horizontal whatever the
        // caster's pitch.
        Vec3 forward = Vec3.directionFromRotation(0.0F, caster.getYRot());
        // The preferred origin sits 14 blocks per scale above the point and is shifted 7.5 per
        // scale opposite the caster's facing. At scale 1.5 that is 21 up and 11.25 back, giving a
        // slanted fall.
        Vec3 origin = point.add(0.0, 14.0F * scale, 0.0).subtract(forward.scale(7.5 * scale));
        // Falls back to a vertical drop when the slanted path is blocked; null means neither path
        // fits.
        if (!room(level, caster, origin, point, scale))
            origin = point.add(0.0, 14.0F * scale, 0.0);
        if (!room(level, caster, origin, point, scale))
            return null;
        return new Plan(origin, point, scale);
    }

    /**
     * Treats the blade path as one axis-aligned box, from just above the point to 23.5 blocks per
     * scale beyond the origin. The box must stay below the build limit, inside the world border
     * and in loaded chunks, and a block clip along the line must hit nothing.
     */
    private static boolean room(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 point, float scale) {
        Vec3 direction = origin.subtract(point).normalize();
        Vec3 hilt = point.add(direction.scale(0.1));
        Vec3 pommel = origin.add(direction.scale(23.5 * scale));
        AABB bounds = new AABB(hilt, pommel);
        return bounds.maxY < level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(bounds)
                && level.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))
                && CloverLampOfAvior.clip(level, caster, hilt, pommel).getType() == HitResult.Type.MISS;
    }

    static void cast(LivingEntity caster, Plan plan, float power) {
        cast(caster, plan, power, false);
    }

    /**
     * Fixed sizing: power 1.48 gives scale about 1.22 and reach about 45 blocks from distance 37,
     * and damage power is 1.4. The elsdocia flag changes the budget tag and skips spell XP in
     * impact.
     */
    static boolean castElsdocia(ServerPlayer caster) {
        Plan plan = prepare(caster, 1.48, "Elsdocia", 37.0);
        if (plan == null)
            return false;
        cast(caster, plan, 1.4F, true);
        return true;
    }

    /**
     * The first packet carries impact -1 and cancelled false, marking the forming phase.
     */
    private static void cast(LivingEntity caster, Plan plan, float power, boolean elsdocia) {
        Strike strike = new Strike(caster, plan, power, elsdocia);
        STRIKES.put(strike.id, strike);
        strike.send(false);
        strike.level.playSound(null, BlockPos.containing(plan.point()), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.5f, 0.54f);
    }

    /**
     * Eased fall fraction that is 0 until FORM_TICKS, then rises quadratically to 1 at FORM_TICKS
     * + DROP_TICKS. Example: elapsed 23 gives t = 3/9 and returns about 0.11; elapsed 29 or more
     * returns 1.
     */
    public static double drop(double elapsed) {
        double t = Math.clamp((elapsed - FORM_TICKS) / DROP_TICKS, 0.0, 1.0);
        return t * t;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because finish removes entries during the loop; strikes belonging to
        // another server instance are skipped.
        for (Strike strike : List.copyOf(STRIKES.values()))
            if (strike.level.getServer() == event.getServer())
                tick(strike);
    }

    private static void tick(Strike strike) {
        long time = strike.level.getGameTime();
        long elapsed = time - strike.start;
        // After impact only the afterglow timer runs, and the strike is removed 26 ticks after
        // landing.
        if (strike.impact >= 0) {
            if (time >= strike.impact + AFTERGLOW_TICKS)
                finish(strike);
            return;
        }
        // A caster who is gone or restrained ends the strike before it lands, with no damage.
        if (!CloverBarrierCaster.present(strike.caster, strike.level) || CloverRestraintGate.blocked(strike.caster)) {
            finish(strike);
            return;
        }
        if (elapsed == FORM_TICKS)
            strike.level.playSound(null, BlockPos.containing(strike.plan.point()),
                    SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 1.65f, 0.74f);
        // Nothing moves during formation, including the tick the sound plays on.
        if (elapsed <= FORM_TICKS)
            return;
        // This tick's segment runs from last tick's drop position to this tick's, so no stretch of
        // the fall goes unchecked.
        Vec3 before = strike.plan.origin().lerp(strike.plan.point(), drop(elapsed - 1));
        Vec3 after = strike.plan.origin().lerp(strike.plan.point(), drop(elapsed));
        // A new position in an unloaded chunk ends the strike without an impact.
        if (!strike.level.hasChunkAt(BlockPos.containing(after))) {
            finish(strike);
            return;
        }
        BlockHitResult block = CloverLampOfAvior.clip(strike.level, strike.caster, before, after);
        // Defenses are tested only up to the block contact, so a shield behind the struck terrain
        // does not stop the blade.
        if (stoppedByDefense(strike, before, block.getLocation())) {
            finish(strike);
            return;
        }
        // Elapsed 29 is where drop reaches 1, so an unobstructed fall still lands then, at the
        // clip result's location.
        if (block.getType() == HitResult.Type.BLOCK || elapsed >= 29) {
            strike.point = block.getLocation();
            strike.impact = time;
            impact(strike);
            strike.send(false);
        }
    }

    private static boolean stoppedByDefense(Strike strike, Vec3 before, Vec3 after) {
        // Defense strength is 72 per unit of power, the same figure as the full centre damage in
        // impact.
        float total = 72.0F * strike.power;
        // Checks run in order and stop at the first one that claims the segment, so earlier
        // defenses take precedence; the barrier intercept gets an empty callback.
        if (CloverBlackHoleServerHandler.absorbVirtualRay(strike.level, strike.caster.getUUID(), before, after, total, false) != null
                || CloverKingdom.intercept(strike.level, before, after, total)
                || BarrierProtection.intercept(strike.level, before, after, total, () -> {
        }))
            return true;

        // A silver shield in the way takes the full defense strength as a hit before it stops the
        // blade.
        var silver = CloverSilverShields.contact(strike.level, strike.caster, before, after, Double.MAX_VALUE);
        if (silver != null) {
            CloverSilverShields.strike(silver, total);
            return true;
        }
        return CloverScutumServerHandler.interceptSpell(strike.level, before, after, total, strike.caster) != null;
    }

    private static void impact(Strike strike) {
        ServerLevel level = strike.level;
        float scale = strike.plan.scale();
        Vec3 point = strike.point;
        Vec3 center = point.add(0.0, 0.23, 0.0);
        double radius = IMPACT_RADIUS * scale;
        // The damage source keeps the magic damage type, has no direct entity, names the caster as
        // the causing entity and is positioned at the impact centre.
        var type = strike.caster.damageSources().indirectMagic(strike.caster, strike.caster);
        DamageSource source = new DamageSource(type.typeHolder(), null, strike.caster, center);
        // The query box is a cube around the centre; the distance test below trims it to the
        // radius.
        AABB area = new AABB(center, center).inflate(radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> CloverBarrierCaster.enemy(strike.caster, candidate)
                        && !CloverManaSenseServerHandler.isSpellEntity(candidate))) {
            // Distance is measured to the nearest point of the entity's box, so large entities are
            // hit from farther away.
            double distance = Math.sqrt(entity.getBoundingBox().distanceToSqr(center));
            Vec3 target = entity.getBoundingBox().getCenter();
            if (distance >= radius
                    || CloverLampOfAvior.clip(level, strike.caster, center, target).getType()
                    != HitResult.Type.MISS
                    || CloverKingdom.obstructs(level, center, target))
                continue;
            double before = entity.getHealth() + entity.getAbsorptionAmount();
            // Linear falloff from 72 at the centre to 27 at the edge, times power. Example:
            // distance 3 of radius 6 at power 1 gives 49.5.
            float damage = (float) ((72.0 - 45.0 * distance / radius) * strike.power);
            // Damage goes through the strike's budget, and XP and knockback follow only when it
            // reports a hit.
            if (CloverSpellBudget.area(strike.budget, entity, source, damage,
                    strike.elsdocia ? "light" : "light_lemiel")) {
                // XP counts the health plus absorption actually lost, floored at zero, and only
                // for player casts of the regular spell.
                if (!strike.elsdocia && strike.caster instanceof ServerPlayer player)
                    CloverSpellProgressionData.addDamageXp(player,
                            CloverMagicData.findMagicType("light_lemiel"), SPELL,
                            (float) Math.max(0.0, before - entity.getHealth() - entity.getAbsorptionAmount()));
                // Knockback strength runs from 0.92 at the centre to 0.55 at the edge, pushing
                // away from the impact centre.
                entity.knockback(0.55 + 0.37 * (1.0 - distance / radius), center.x - entity.getX(),
                        center.z - entity.getZ());
            }
        }
        level.playSound(null, BlockPos.containing(point), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 2.1f, 0.65f);
        level.playSound(null, BlockPos.containing(point), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.05f, 0.76f);
        level.sendParticles(ParticleTypes.END_ROD,
                center.x, center.y, center.z, 30, 0.75 * scale, 0.38, 0.75 * scale, 0.24);
    }

    private static void finish(Strike strike) {
        // The two-argument remove succeeds only while this exact strike is mapped, so the end
        // packet goes out once even if finish is reached twice.
        if (STRIKES.remove(strike.id, strike))
            strike.send(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops the stopped server's strikes without sending end packets.
        STRIKES.values().removeIf(strike -> strike.level.getServer() == event.getServer());
    }
}
