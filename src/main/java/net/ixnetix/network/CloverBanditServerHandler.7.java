package net.ixnetix.network;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.ixnetix.entity.DummyEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
    /**
     * Keyed weakly by level, so a level that is no longer referenced elsewhere drops its pending
     * spells without explicit cleanup.
     */
    private static final Map<ServerLevel, List<AreaSpell>> AREA_SPELLS = new WeakHashMap<>();
    private static final Map<ServerLevel, List<ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();

    private static void tickAreaSpells(ServerLevel level) {
        List<AreaSpell> spells = AREA_SPELLS.get(level);
        if (spells == null || spells.isEmpty()) {
            return;
        }

        Iterator<AreaSpell> iterator = spells.iterator();
        while (iterator.hasNext()) {
            AreaSpell spell = iterator.next();
            Entity caster = level.getEntity(spell.caster);
            // The pattern requires a Monster, so a DummyEntity caster only passes if it is also a
            // Monster. A caster that is missing, dead or no longer a combatant cancels its spell
            // silently, with no impact.
            if (!(caster instanceof Monster monster) || (!isCombatant(monster) && !(caster instanceof DummyEntity)) || !monster.isAlive()) {
                iterator.remove();
                continue;
            }

            // Delay is decremented before the check, so a spell created with delay 1, 0 or below
            // detonates on its first tick. The telegraph is still drawn on that tick.
            spell.delay--;
            spawnTelegraph(level, spell);
            if (spell.delay > 0) {
                continue;
            }

            spawnImpact(level, spell.position, spell.attribute, spell.tier, spell.radius, spell.ultimate);
            // The box query is a cube around the centre. The exact distance test below trims its
            // corners to a sphere.
            for (LivingEntity target : level.getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(spell.position.subtract(spell.radius, spell.radius, spell.radius), spell.position.add(spell.radius, spell.radius, spell.radius)),
                    entity -> canDamageWithFactionSpell(monster, entity)
            )) {
                double distance = target.position().distanceTo(spell.position);
                if (distance > spell.radius) {
                    continue;
                }
                // Damage falls off linearly to 65% at the edge. For example, damage 10, radius 4
                // and distance 2 give 10 * (1 - 0.5 * 0.35) = 8.25. The max(1, radius) keeps radii
                // below 1 from dividing by a tiny or zero value.
                float scaled = spell.damage * (float) (1.0D - (distance / Math.max(1.0D, spell.radius)) * 0.35D);
                damage(level, monster, target, spell.attribute, scaled);
                applyAttributeEffect(level, monster, target, spell.attribute, spell.tier, target.position().subtract(spell.position));
            }
            if (spell.ultimate) {
                // Shake strength grows with tier: tier 4 gives 0.38 + 4 * 0.035 = 0.52.
                CloverMagicServerHandler.sendSpellScreenShake(level, spell.position, 30.0F, 8, 0.38F + spell.tier * 0.035F, 0);
            }
            // Area spells are one-shot and are always removed once they have detonated.
            iterator.remove();
        }

        // Dropping the empty list lets the early return skip levels with no spells.
        if (spells.isEmpty()) {
            AREA_SPELLS.remove(level);
        }
    }

    private static void tickZoneSpells(ServerLevel level) {
        List<ZoneSpell> spells = ZONE_SPELLS.get(level);
        if (spells == null || spells.isEmpty()) {
            return;
        }

        // With many active zones, only a rotating subset spawns visuals each tick.
        int visualStride = spells.size() >= 36 ? 3 : spells.size() >= 18 ? 2 : 1;
        // floorMod keeps the offset in 0..stride-1 even if the game time wraps negative when cast
        // to int. With stride 3, each zone draws its visuals every third tick, staggered by list
        // position.
        int visualOffset = Math.floorMod((int) level.getGameTime(), visualStride);
        int visualIndex = 0;
        Iterator<ZoneSpell> iterator = spells.iterator();
        while (iterator.hasNext()) {
            ZoneSpell spell = iterator.next();
            // The index advances before the caster check, so removed entries still occupy their
            // slot in this tick's rotation.
            int currentVisualIndex = visualIndex++;
            Entity caster = level.getEntity(spell.caster);
            if (!(caster instanceof Monster monster) || (!isCombatant(monster) && !(caster instanceof DummyEntity)) || !monster.isAlive()) {
                iterator.remove();
                continue;
            }

            // Unlike area spells, the tick that brings delay to 0 is still a telegraph tick. A
            // delay of N gives N telegraph ticks, and age first becomes 1 on the following tick.
            if (spell.delay > 0) {
                spell.delay--;
                if (currentVisualIndex % visualStride == visualOffset) {
                    spawnZoneTelegraph(level, spell);
                }
                continue;
            }

            spell.age++;
            // Only wind and dark zones drift toward their target. With a null, missing or dead
            // target, the zone stays where it is.
            if (("wind".equals(spell.attribute) || "dark".equals(spell.attribute)) && spell.target != null) {
                Entity targetEntity = level.getEntity(spell.target);
                if (targetEntity instanceof LivingEntity target && target.isAlive()) {
                    Vec3 desired = target.position().add(0.0D, 0.12D, 0.0D);
                    // The zone closes 1.4% (wind) or 2.2% (dark) of the remaining gap per tick, so
                    // it trails a moving target rather than snapping onto it.
                    spell.position = spell.position.lerp(desired, "wind".equals(spell.attribute) ? 0.014D : 0.022D);
                }
            }

            if (currentVisualIndex % visualStride == visualOffset) {
                spawnZoneVisual(level, spell);
            }
            // Fires once, on the first active tick.
            if (spell.age == 1 && spell.ultimate) {
                CloverMagicServerHandler.sendSpellScreenShake(level, spell.position, 38.0F, 8, 0.32F + spell.tier * 0.025F, 0);
            }

            // pulseEvery is at least 1, so the modulo cannot divide by zero. The first pulse comes
            // at age pulseEvery, not immediately.
            if (spell.age % spell.pulseEvery == 0) {
                pulseZone(level, monster, spell);
            }

            // The expiry check comes after the pulse, so when duration is a multiple of pulseEvery
            // the last tick still pulses before the closing burst at 55% radius.
            if (spell.age >= spell.duration) {
                spawnImpact(level, spell.position, spell.attribute, spell.tier, spell.radius * 0.55F, spell.ultimate);
                iterator.remove();
            }
        }

        if (spells.isEmpty()) {
            ZONE_SPELLS.remove(level);
        }
    }

    /**
     * Applies one pulse of the zone's attribute effect to every eligible living entity inside the
     * sphere. Unknown attributes deal plain damage.
     */
    private static void pulseZone(ServerLevel level, Monster caster, ZoneSpell spell) {
        AABB bounds = new AABB(spell.position.subtract(spell.radius, spell.radius, spell.radius), spell.position.add(spell.radius, spell.radius, spell.radius));
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                bounds,
                entity -> canDamageWithFactionSpell(caster, entity)
        )) {
            if (target.position().distanceTo(spell.position) > spell.radius) {
                continue;
            }
            Vec3 fromCenter = target.position().subtract(spell.position);
            switch (spell.attribute) {
                case "fire" -> {
                    // The roll can fail, and a failed roll means this target takes nothing from
                    // this pulse: 65%, or 82% for ultimates.
                    if (caster.getRandom().nextFloat() <= (spell.ultimate ? 0.82F : 0.65F)) {
                        spawnVerticalMagicColumn(level, target.position(), spell.attribute, 1.8D + spell.tier * 0.22D);
                        damage(level, caster, target, spell.attribute, spell.damage);
                        target.igniteForSeconds(2.0F + spell.tier * 0.55F);
                    }
                }
                case "water" -> {
                    pull(target, spell.position, 0.20D + spell.tier * 0.025D, 0.03D);
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 28 + spell.tier * 6, spell.ultimate ? 2 : 1));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.72F);
                }
                case "wind" -> {
                    pull(target, spell.position, 0.10D + spell.tier * 0.012D, 0.07D + spell.tier * 0.008D);
                    damage(level, caster, target, spell.attribute, spell.damage * 0.78F);
                }
                case "earth" -> {
                    spawnVerticalMagicColumn(level, target.position(), spell.attribute, 1.45D + spell.tier * 0.25D);
                    // Horizontal speed is cut to 35% and vertical speed replaced, launching the
                    // target straight up. A tier 2 launch is 0.48 + 0.13 = 0.61.
                    target.setDeltaMovement(target.getDeltaMovement().x * 0.35D, 0.48D + spell.tier * 0.065D, target.getDeltaMovement().z * 0.35D);
                    // Setting hurtMarked makes the server push the changed velocity to the client.
                    // Without it, player knockback would not show.
                    target.hurtMarked = true;
                    damage(level, caster, target, spell.attribute, spell.damage * 1.05F);
                }
                case "ice" -> {
                    // Frozen ticks stack by 28 + 16 * tier per pulse but are capped at twice the
                    // freeze threshold.
                    target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() * 2, target.getTicksFrozen() + 28 + spell.tier * 16));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 42 + spell.tier * 8, spell.ultimate ? 3 : 2));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.68F);
                }
                case "lightning" -> {
                    spawnLightningLine(level, target.position().add(0.0D, 6.0D, 0.0D), target.getEyePosition(), spell.tier);
                    damage(level, caster, target, spell.attribute, spell.damage * 1.08F);
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 45 + spell.tier * 7, 0));
                    chainLightning(level, caster, target, spell.tier);
                }
                case "poison" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.POISON, 70 + spell.tier * 14, spell.ultimate ? 2 : 1));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 55 + spell.tier * 10, spell.ultimate ? 1 : 0));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.38F);
                }
                case "plant" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 48 + spell.tier * 10, spell.ultimate ? 4 : 3));
                    // Keeps vertical motion but cuts horizontal speed to 18%, pinning the target
                    // in place.
                    target.setDeltaMovement(target.getDeltaMovement().multiply(0.18D, 1.0D, 0.18D));
                    target.hurtMarked = true;
                    spawnRootCage(level, target, spell);
                    damage(level, caster, target, spell.attribute, spell.damage * 0.62F);
                }
                case "sand" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 32 + spell.tier * 6, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 38 + spell.tier * 7, spell.ultimate ? 2 : 1));
                    // (-z, 0, x) is perpendicular to the outward direction, so the push swirls
                    // targets around the centre instead of pushing them away.
                    Vec3 tangent = new Vec3(-fromCenter.z, 0.0D, fromCenter.x);
                    push(target, tangent, 0.24D + spell.tier * 0.025D);
                    damage(level, caster, target, spell.attribute, spell.damage * 0.52F);
                }
                case "smoke" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 42 + spell.tier * 8, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 55 + spell.tier * 8, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 38 + spell.tier * 8, spell.ultimate ? 1 : 0));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.30F);
                }
                case "steel" -> {
                    spawnSteelCuts(level, target, spell);
                    damage(level, caster, target, spell.attribute, spell.damage * 1.22F);
                    push(target, fromCenter, 0.32D + spell.tier * 0.025D);
                }
                case "light" -> {
                    spawnLightningLine(level, target.position().add(0.0D, 7.5D, 0.0D), target.getEyePosition(), spell.tier);
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 75 + spell.tier * 10, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 24 + spell.tier * 4, 0));
                    damage(level, caster, target, spell.attribute, spell.damage * 1.16F);
                }
                case "dark" -> {
                    pull(target, spell.position, 0.36D + spell.tier * 0.038D, 0.02D);
                    target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 42 + spell.tier * 8, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 38 + spell.tier * 9, spell.ultimate ? 4 : 3));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.84F);
                }
                case "spatial" -> {
                    spawnSpatialCut(level, target, spell);
                    displaceTarget(level, target, caster.getRandom(), 1.25D + spell.tier * 0.18D);
                    damage(level, caster, target, spell.attribute, spell.damage * 1.24F);
                }
                case "blood" -> {
                    spawnBloodSiphon(level, target, caster, spell);
                    // Healing is based on the health actually lost, measured around the damage
                    // call, so blocked or reduced damage heals less. Losing 6 health heals 3.3 on
                    // an ultimate and about 2.0 otherwise.
                    float before = target.getHealth();
                    damage(level, caster, target, spell.attribute, spell.damage);
                    // Clamped at zero so the caster is never harmed if the target's health rose
                    // during the call.
                    float dealt = Math.max(0.0F, before - target.getHealth());
                    caster.heal(dealt * (spell.ultimate ? 0.55F : 0.34F));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 48 + spell.tier * 10, spell.ultimate ? 2 : 1));
                }
                default -> damage(level, caster, target, spell.attribute, spell.damage);
            }
        }
    }

    private static void spawnZoneTelegraph(ServerLevel level, ZoneSpell spell) {
        int points = 12 + spell.tier * 2;
        // progress runs from 0 at delay 20 to 1 at delay 0. The ring grows from 35% to full
        // radius, and any delay above 20 clamps at 35%. With radius 4 and delay 10, the ring
        // radius is 4 * 0.675 = 2.7.
        double progress = 1.0D - (spell.delay / 20.0D);
        double radius = spell.radius * Mth.clamp(0.35D + progress * 0.65D, 0.35D, 1.0D);
        // Only every other point is drawn, so a tier 2 ring of 16 points sends 8 particles. The
        // ring rotates 0.11 rad per game tick.
        for (int i = 0; i < points; i += 2) {
            double angle = Math.PI * 2.0D * i / points + level.getGameTime() * 0.11D;
            level.sendParticles(attributeDust(spell.attribute, spell.ultimate ? 1.25F : 0.9F)
                    , spell.position.x + Math.cos(angle) * radius
                    , spell.position.y + 0.12D
                    , spell.position.z + Math.sin(angle) * radius
                    , 1
                    , 0.0D
                    , 0.02D
                    , 0.0D
                    , 0.0D);
        }
    }

    private static void spawnZoneVisual(ServerLevel level, ZoneSpell spell) {
        // Higher tiers animate faster: tier 5 advances 0.16 rad per tick of age.
        double time = spell.age * (0.12D + spell.tier * 0.008D);
        // Tier 3 gives 3 strands, or 5 for an ultimate. Integer division means tiers 0 and 1 both
        // give 2.
        int strands = 2 + spell.tier / 2 + (spell.ultimate ? 2 : 0);

        switch (spell.attribute) {
            case "fire" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time + i * Math.PI * 2.0D / strands;
                    // The fraction stays below 1, so flames sit between 35% and just under 80% of
                    // the zone radius.
                    double radius = spell.radius * (0.35D + 0.45D * ((i + spell.age % 5D) / (strands + 4D)));
                    level.sendParticles(ParticleTypes.FLAME, spell.position.x + Math.cos(angle) * radius, spell.position.y + 0.12D, spell.position.z + Math.sin(angle) * radius, 2, 0.12D, 0.28D, 0.12D, 0.035D);
                }
            }
            case "water" -> spawnSpiral(level, spell, ParticleTypes.SPLASH, 0.55D, 0.07D);
            case "wind" -> {
                for (int i = 0; i < strands; i++) {
                    // Height wraps at 3.8 + 0.45 * tier, and the radius widens with height,
                    // forming a rising funnel.
                    double height = (spell.age * 0.18D + i * 1.1D) % (3.8D + spell.tier * 0.45D);
                    double radius = 0.55D + height * 0.22D;
                    double angle = time * 2.0D + i * Math.PI * 0.72D;
                    level.sendParticles(ParticleTypes.GUST, spell.position.x + Math.cos(angle) * radius, spell.position.y + height, spell.position.z + Math.sin(angle) * radius, 1, 0.08D, 0.12D, 0.08D, 0.03D);
                    level.sendParticles(attributeDust(spell.attribute, 0.85F), spell.position.x + Math.cos(angle + 0.4D) * radius, spell.position.y + height, spell.position.z + Math.sin(angle + 0.4D) * radius, 1, 0.02D, 0.05D, 0.02D, 0.0D);
                }
            }
            case "earth" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time + i * Math.PI * 2.0D / strands;
                    level.sendParticles(ParticleTypes.DUST_PLUME, spell.position.x + Math.cos(angle) * spell.radius * 0.72D, spell.position.y + 0.08D, spell.position.z + Math.sin(angle) * spell.radius * 0.72D, 2, 0.15D, 0.08D, 0.15D, 0.025D);
                }
            }
            case "ice" -> spawnSpiral(level, spell, ParticleTypes.SNOWFLAKE, 0.72D, 0.025D);
            case "lightning" -> spawnSpiral(level, spell, ParticleTypes.ELECTRIC_SPARK, 0.82D, 0.08D);
            case "poison" -> {
                spawnSpiral(level, spell, ParticleTypes.WITCH, 0.62D, 0.025D);
                level.sendParticles(attributeDust(spell.attribute, 0.9F), spell.position.x, spell.position.y + 0.3D, spell.position.z, strands, spell.radius * 0.45D, 0.30D, spell.radius * 0.45D, 0.01D);
            }
            case "plant" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time * 0.65D + i * Math.PI * 2.0D / strands;
                    double height = 0.2D + ((spell.age * 0.07D + i * 0.6D) % 2.2D);
                    level.sendParticles(attributeDust(spell.attribute, 0.95F), spell.position.x + Math.cos(angle) * spell.radius * 0.72D, spell.position.y + height, spell.position.z + Math.sin(angle) * spell.radius * 0.72D, 1, 0.03D, 0.05D, 0.03D, 0.0D);
                }
            }
            case "sand" -> {
                spawnSpiral(level, spell, ParticleTypes.DUST_PLUME, 0.92D, 0.05D);
                level.sendParticles(attributeDust(spell.attribute, 1.0F), spell.position.x, spell.position.y + 0.7D, spell.position.z, strands, spell.radius * 0.55D, 0.65D, spell.radius * 0.55D, 0.02D);
            }
            case "smoke" -> {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, spell.position.x, spell.position.y + 0.65D, spell.position.z, 1 + spell.tier / 2, spell.radius * 0.52D, 0.60D, spell.radius * 0.52D, 0.015D);
                level.sendParticles(attributeDust(spell.attribute, 0.8F), spell.position.x, spell.position.y + 0.5D, spell.position.z, strands, spell.radius * 0.48D, 0.50D, spell.radius * 0.48D, 0.01D);
            }
            case "steel" -> {
                double angle = time * 1.8D;
                for (int i = 0; i < strands; i++) {
                    double a = angle + i * Math.PI * 2.0D / strands;
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, spell.position.x + Math.cos(a) * spell.radius * 0.72D, spell.position.y + 0.6D + (i % 2) * 0.65D, spell.position.z + Math.sin(a) * spell.radius * 0.72D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
            case "light" -> {
                level.sendParticles(ParticleTypes.END_ROD, spell.position.x, spell.position.y + 2.8D, spell.position.z, strands, spell.radius * 0.65D, 1.5D, spell.radius * 0.65D, 0.035D);
                level.sendParticles(attributeDust(spell.attribute, 1.1F), spell.position.x, spell.position.y + 0.15D, spell.position.z, strands, spell.radius * 0.65D, 0.08D, spell.radius * 0.65D, 0.0D);
            }
            case "dark" -> {
                spawnSpiral(level, spell, ParticleTypes.REVERSE_PORTAL, 0.78D, 0.025D);
                level.sendParticles(ParticleTypes.SQUID_INK, spell.position.x, spell.position.y + 0.65D, spell.position.z, 1 + spell.tier / 2, spell.radius * 0.35D, 0.50D, spell.radius * 0.35D, 0.02D);
            }
            case "spatial" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time + i * Math.PI * 2.0D / strands;
                    level.sendParticles(i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.REVERSE_PORTAL, spell.position.x + Math.cos(angle) * spell.radius * 0.78D, spell.position.y + 0.4D + (i % 3) * 0.8D, spell.position.z + Math.sin(angle) * spell.radius * 0.78D, 1, 0.04D, 0.08D, 0.04D, 0.08D);
                }
            }
            case "blood" -> {
                spawnSpiral(level, spell, attributeDust(spell.attribute, 1.05F), 0.64D, 0.02D);
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, spell.position.x, spell.position.y + 0.6D, spell.position.z, 1, spell.radius * 0.35D, 0.40D, spell.radius * 0.35D, 0.0D);
            }
            default -> spawnSpiral(level, spell, attributeParticle(spell.attribute), 0.7D, 0.03D);
        }
    }

    /**
     * A delayed one-shot blast at a fixed point. The delay counts down to detonation, and the
     * spell is dropped once it fires or its caster becomes invalid.
     */
    private static final class AreaSpell {
        private final UUID caster;
        private final Vec3 position;
        private final String attribute;
        private final int tier;
        private int delay;
        private final float damage;
        private final float radius;
        private final boolean ultimate;

        private AreaSpell(UUID caster, Vec3 position, String attribute, int tier, int delay, float damage, float radius, boolean ultimate) {
            this.caster = caster;
            this.position = position;
            this.attribute = attribute;
            this.tier = tier;
            this.delay = delay;
            this.damage = damage;
            this.radius = radius;
            this.ultimate = ultimate;
        }
    }

    /**
     * A lingering zone that telegraphs for delay ticks, is then active for duration ticks and
     * pulses every pulseEvery ticks. target may be null and is only read by wind and dark zones.
     */
    private static final class ZoneSpell {
        private final UUID caster;
        private final UUID target;
        private Vec3 position;
        private final String attribute;
        private final int tier;
        private int delay;
        private int age;
        private final int duration;
        private final int pulseEvery;
        private final float damage;
        private final float radius;
        private final boolean ultimate;

        private ZoneSpell(UUID caster, UUID target, Vec3 position, String attribute, int tier, int delay, int duration, int pulseEvery, float damage, float radius, boolean ultimate) {
            this.caster = caster;
            this.target = target;
            this.position = position;
            this.attribute = attribute;
            this.tier = tier;
            this.delay = delay;
            this.duration = duration;
            // Clamped to at least 1 because age is taken modulo this value on every active tick.
            this.pulseEvery = Math.max(1, pulseEvery);
            this.damage = damage;
            this.radius = radius;
            this.ultimate = ultimate;
        }
    }
}
