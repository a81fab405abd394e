/*
 * Fire beam spell of the "fire_fuegoleon" magic. Windup and firing are delegated to
 * CloverLampOfAvior, with this spell's visual id and beam numbers. The burn overloads hit one
 * target: they apply damage through the area spell budget, set it on fire, spawn flame particles
 * and give the player caster XP for the health actually removed. The shorter overloads fill in
 * spell 0, two seconds of fire and this magic's attribute.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CloverSolLinea {

    private static final String MAGIC =
            "fire_fuegoleon";

    public static final int VISUAL = 3;

    private CloverSolLinea() {
    }

    /**
     * True for this beam's own visual id and also for visual 10, so both are treated as fire
     * beams.
     */
    public static boolean isFireBeam(int visual) {
        return visual == VISUAL
                || visual
                == 10;
    }

    /**
     * Only slot 0 of the fire_fuegoleon magic selects this spell.
     */
    public static boolean matches(int magic, int spell) {
        return spell == 0
                && MAGIC.equals(
                CloverMagicData.magicId(magic));
    }

    public static void windup(
            LivingEntity caster,
            int ticks,
            double output
    ) {
        CloverLampOfAvior.windup(
                caster,
                ticks,
                output,
                VISUAL);
    }

    public static void cast(
            LivingEntity caster,
            float power,
            double output
    ) {
        // Only the visual id and beam numbers here are specific to this spell; the shot itself is
        // made by CloverLampOfAvior.
        CloverLampOfAvior.shootFromHand(
                caster,
                power,
                output,
                VISUAL,
                40.0D,
                18.0F,
                0.09D);
    }

    /**
     * Defaults to spell slot 0 with a two-second burn.
     */
    static void burn(
            LivingEntity caster,
            LivingEntity target,
            Vec3 origin,
            float damage,
            CloverSpellBudget budget
    ) {
        burn(caster, target, origin,
                damage, budget, 0, 2);
    }

    static void burn(
            LivingEntity caster,
            LivingEntity target,
            Vec3 origin,
            float damage,
            CloverSpellBudget budget,
            int spell,
            int seconds
    ) {
        burn(caster, target, origin,
                damage, budget, MAGIC,
                spell, seconds);
    }

    static void burn(
            LivingEntity caster,
            LivingEntity target,
            Vec3 origin,
            float damage,
            CloverSpellBudget budget,
            String attribute,
            int spell,
            int seconds
    ) {
        // Borrows only the damage type of an indirect magic hit; the new source has no direct
        // entity, the caster as the causing entity and origin as its position.
        DamageSource base = caster
                .damageSources()
                .indirectMagic(caster, caster);

        DamageSource source =
                new DamageSource(
                        base.typeHolder(),
                        null,
                        caster,
                        origin);

        // Health plus absorption is read before the hit so that the XP below reflects the real
        // loss, shields included.
        float before =
                target.getHealth()
                        + target.getAbsorptionAmount();

        // When the budget rejects the hit, the target is neither ignited nor shown particles, and
        // no XP is given.
        if (!CloverSpellBudget.area(
                budget,
                target,
                source,
                damage,
                attribute)) {
            return;
        }

        target.igniteForSeconds(seconds);

        Vec3 center =
                target.getBoundingBox()
                        .getCenter();

        // The cast assumes the target is in a server level.
        CloverSharedCast.particles(
                caster,
                (ServerLevel) target.level(),
                ParticleTypes.FLAME,
                center.x,
                center.y,
                center.z,
                12,
                0.16D,
                0.27D,
                0.16D,
                0.035D);

        // Example: 20 health and 4 absorption before, 15 and 0 after, gives 24 − 15 = 9 XP; any
        // gain from healing is clamped to 0.
        if (caster
                instanceof ServerPlayer player) {
            CloverSpellProgressionData.addDamageXp(
                    player,
                    CloverMagicData.findMagicType(
                            attribute),
                    spell,
                    Math.max(
                            0.0F,
                            before
                                    - target.getHealth()
                                    - target.getAbsorptionAmount()));
        }
    }
}
