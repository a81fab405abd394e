package net.ixnetix.network;
import java.util.Comparator;
import java.util.UUID;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {

    /**
     * A delayed area strike. Only delay changes after construction.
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

        private AreaSpell(UUID caster, Vec3 position, String attribute, int tier, int delay, float damage,
                float radius, boolean ultimate) {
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
     * A lasting zone. position, delay and age change after construction, and every other field is
     * fixed.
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

        private ZoneSpell(UUID caster, UUID target, Vec3 position, String attribute, int tier, int delay, int duration,
                int pulseEvery, float damage, float radius, boolean ultimate) {
            this.caster = caster;
            this.target = target;
            this.position = position;
            this.attribute = attribute;
            this.tier = tier;
            this.delay = delay;
            this.duration = duration;
            // A pulse interval of zero or less is stored as 1.
            this.pulseEvery = Math.max(1, pulseEvery);
            this.damage = damage;
            this.radius = radius;
            this.ultimate = ultimate;
        }
    }

    private static void spawnSpiral(ServerLevel level, ZoneSpell spell, ParticleOptions particle, double radiusScale, double speed) {
        // Tier 3 gives 3 spiral arms, and an ultimate adds one more.
        int points = 2 + spell.tier / 2 + (spell.ultimate ? 1 : 0);
        for (int i = 0; i < points; i++) {
            double angle = spell.age * 0.23 + i * Math.PI * 2.0 / points;
            double radius = spell.radius * radiusScale * (0.72 + 0.18 * Math.sin(spell.age * 0.11 + i));
            // Height loops within a band 1.7 + 0.18 * tier tall, starting 0.2 above the position.
            // For tier 0 that is 0.2 to 1.9.
            double height = 0.2 + ((spell.age * 0.08 + i * 0.55) % (1.7 + spell.tier * 0.18));
            level.sendParticles(particle, spell.position.x + Math.cos(angle) * radius, spell.position.y + height,
                    spell.position.z + Math.sin(angle) * radius, 1, 0.04, 0.04, 0.04, speed);
        }
    }

    private static void spawnVerticalMagicColumn(ServerLevel level, Vec3 position, String attribute, double height) {
        for (double y = 0.0; y <= height; y += 0.28) {
            level.sendParticles(attributeParticle(attribute), position.x, position.y + 0.15 + y, position.z,
                    2, 0.18, 0.08, 0.18, 0.025);
            level.sendParticles(attributeDust(attribute, 1.05F), position.x, position.y + 0.15 + y, position.z,
                    1, 0.13, 0.06, 0.13, 0.015);
        }
    }

    private static void spawnRootCage(ServerLevel level, LivingEntity target, ZoneSpell spell) {
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0;
            // The cage reaches half a block above the target, but never higher than 2.4.
            for (double y = 0.05; y < Math.min(2.4, target.getBbHeight() + 0.5); y += 0.45) {
                level.sendParticles(attributeDust("plant", 0.9F), target.getX() + Math.cos(angle) * 0.58,
                        target.getY() + y, target.getZ() + Math.sin(angle) * 0.58, 1, 0.015, 0.015, 0.015, 0.0);
            }
        }
    }

    private static void spawnSteelCuts(ServerLevel level, LivingEntity target, ZoneSpell spell) {
        for (int i = 0; i < 4 + spell.tier; i++) {
            double angle = Math.PI * 2.0 * i / (4.0 + spell.tier) + spell.age * 0.1;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX() + Math.cos(angle) * 0.75,
                    target.getY() + 0.25 + (i % 3) * 0.55, target.getZ() + Math.sin(angle) * 0.75, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void spawnSpatialCut(ServerLevel level, LivingEntity target, ZoneSpell spell) {
        for (int i = 0; i < 12 + spell.tier * 2; i++) {
            // Particles are spaced evenly up the target's height and alternate between the two
            // portal types on opposite sides.
            double y = target.getY() + target.getBbHeight() * i / (12.0 + spell.tier * 2);
            double offset = (i % 2 == 0 ? -1.0 : 1.0) * 0.55;
            level.sendParticles(i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.REVERSE_PORTAL,
                    target.getX() + offset, y, target.getZ() - offset * 0.35, 1, 0.06, 0.03, 0.06, 0.08);
        }
    }

    private static void spawnBloodSiphon(ServerLevel level, LivingEntity target, Monster caster, ZoneSpell spell) {
        Vec3 from = target.getEyePosition();
        Vec3 to = caster.getEyePosition();
        for (int i = 0; i <= 10; i++) {
            Vec3 point = from.lerp(to, i / 10.0);
            level.sendParticles(attributeDust("blood", 0.85F), point.x, point.y, point.z, 1, 0.025, 0.025, 0.025, 0.0);
        }
    }

    private static void spawnLightningLine(ServerLevel level, Vec3 from, Vec3 to, int tier) {
        int points = 10 + tier * 2;
        for (int i = 0; i <= points; i++) {
            Vec3 point = from.lerp(to, i / (double) points);
            // The endpoints have no jitter, so the line starts and ends exactly on from and to.
            double jitter = i == 0 || i == points ? 0.0 : 0.11 + tier * 0.01;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1,
                    jitter, jitter, jitter, 0.03);
        }
    }

    private static void pull(LivingEntity target, Vec3 center, double strength, double lift) {
        Vec3 direction = center.subtract(target.position());
        // A target already at the center gets no horizontal pull. Normalizing is skipped below, so
        // it only receives the lift.
        if (direction.lengthSqr() < 1.0E-5) direction = new Vec3(0.0, 0.0, 0.0);
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        if (horizontal.lengthSqr() > 1.0E-5) horizontal = horizontal.normalize().scale(strength);
        // Keeps 62% of the current velocity before adding the pull. hurtMarked makes the new
        // velocity reach clients.
        target.setDeltaMovement(target.getDeltaMovement().scale(0.62).add(horizontal.x, lift, horizontal.z));
        target.hurtMarked = true;
    }

    private static void displaceTarget(ServerLevel level, LivingEntity target, RandomSource random, double distance) {
        final double angle = random.nextDouble() * Math.PI * 2.0;
        Vec3 destination = target.position().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
        Vec3 move = destination.subtract(target.position());
        // Teleports only if the moved bounding box is collision-free. Otherwise the spell has no
        // effect and shows no particles.
        if (level.noCollision(target, target.getBoundingBox().move(move))) {
            level.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 12, 0.25, 0.35, 0.25, 0.12);
            target.teleportTo(destination.x, destination.y, destination.z);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, destination.x, destination.y + target.getBbHeight() * 0.5,
                    destination.z, 12, 0.25, 0.35, 0.25, 0.12);
        }
    }

    private static void damage(ServerLevel level, LivingEntity caster, LivingEntity target, String attribute, float amount) {
        // The caster is recorded as the last attacker before the hit is applied.
        target.setLastHurtByMob(caster);
        CloverSlashAdaptation.attributedHit(target, level.damageSources().indirectMagic(caster, caster), amount, attribute);
    }

    private static void applyAttributeEffect(ServerLevel level, LivingEntity caster, LivingEntity target,
            String attribute, int tier, Vec3 motion) {
        switch (attribute) {
            case "fire" -> target.igniteForSeconds(2.0F + tier * 0.45F);
            case "water" -> {
                // Amplifiers are zero-based, so tier 4 and up gives a level II effect.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 22 + tier * 7, tier >= 4 ? 1 : 0));
                push(target, motion, 0.25 + tier * 0.035);
            }
            case "wind" -> push(target, motion, 0.48 + tier * 0.07);
            case "earth" -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + tier * 8, tier >= 4 ? 2 : 1));
                push(target, motion, 0.22);
            }
            case "ice" -> {
                // Sets frozen ticks to the freeze threshold plus 20 per tier, capped at twice the
                // threshold. With a threshold of 140, tier 3 gives 200 and the cap is 280.
                target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + tier * 20, target.getTicksRequiredToFreeze() * 2));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 32 + tier * 9, tier >= 4 ? 2 : 1));
            }
            case "lightning" -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 35 + tier * 6, 0));
                // Only tier 4 and up jumps to a second target.
                if (tier >= 4) chainLightning(level, caster, target, tier);
            }
            case "poison" -> {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 50 + tier * 12, tier >= 4 ? 1 : 0));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 32 + tier * 8, 0));
            }
            case "plant" -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 38 + tier * 9, tier >= 4 ? 3 : 2));
                // Cuts horizontal speed to 28% and leaves vertical speed unchanged.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.28, 1.0, 0.28));
                target.hurtMarked = true;
            }
            case "sand" -> {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 24 + tier * 5, 0));
                push(target, motion, 0.30 + tier * 0.035);
            }
            case "smoke" -> {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30 + tier * 7, 0));
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 35 + tier * 7, 0));
            }
            case "steel" -> push(target, motion, 0.18 + tier * 0.02);
            case "light" -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 70 + tier * 9, 0));
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 18 + tier * 4, 0));
            }
            case "dark" -> {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 34 + tier * 8, 0));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 34 + tier * 8, tier >= 4 ? 3 : 2));
            }
            case "spatial" -> displaceTarget(level, target, caster.getRandom(), 0.8 + tier * 0.12);
            case "blood" -> {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 38 + tier * 9, tier >= 4 ? 1 : 0));
                caster.heal(0.8F + tier * 0.4F);
            }
            default -> {
            }
        }
    }

    private static void chainLightning(ServerLevel level, LivingEntity caster, LivingEntity first, int tier) {
        // Picks the nearest other entity within 4.5 blocks of the first target's box that passes
        // canProjectileDamage. chainLightning is not called again from here, so the bounce makes
        // one hop.
        LivingEntity next = level.getEntitiesOfClass(LivingEntity.class, first.getBoundingBox().inflate(4.5),
                        entity -> entity != first && canProjectileDamage(caster, entity)).stream()
                .min(Comparator.comparingDouble(first::distanceToSqr)).orElse(null);
        // With no candidate, no bounce damage and no spark line are produced.
        if (next == null) return;
        damage(level, caster, next, "lightning", 2.0F + tier * 0.65F);
        Vec3 from = first.getEyePosition();
        Vec3 to = next.getEyePosition();
        for (int i = 0; i <= 8; i++) {
            Vec3 point = from.lerp(to, i / 8.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0.02);
        }
    }

    private static void push(LivingEntity target, Vec3 direction, double strength) {
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        // A direction with no horizontal part pushes nothing, not even lift.
        if (flat.lengthSqr() < 1.0E-5) return;
        Vec3 push = flat.normalize().scale(strength);
        // Lift is 35% of strength, capped at 0.22. Wind at tier 2 has strength 0.62, giving lift
        // 0.217. From tier 3 on, lift stays at 0.22.
        target.setDeltaMovement(target.getDeltaMovement().add(push.x, Math.min(0.22, strength * 0.35), push.z));
        target.hurtMarked = true;
    }

    private static void maybeDodge(ServerLevel level, Monster bandit, LivingEntity target, int tier, long now) {
        CompoundTag data = bandit.getPersistentData();
        // Missing tags read as 0, so a fresh bandit may dodge at once. No dodge starts while a
        // cast is still running, that is, while cast_end is later than now.
        if (now < data.getLong("ixnetix_bandit_next_dodge") || data.getLong("ixnetix_bandit_cast_end") > now) return;

        // Any live projectile within 4 + tier blocks counts, whatever its heading, unless the
        // bandit owns it.
        boolean incomingProjectile = !level.getEntitiesOfClass(Projectile.class,
                bandit.getBoundingBox().inflate(4.0 + tier), projectile -> projectile.isAlive() && projectile.getOwner() != bandit).isEmpty();
        // 36 is 6 squared, so this only rolls within 6 blocks: a 4.5% chance per call plus 1.2%
        // per tier.
        boolean closeThreat = bandit.distanceToSqr(target) < 36.0 && bandit.getRandom().nextFloat() < 0.045F + tier * 0.012F;
        // A dot product above 0.965 means the target is looking within about 15 degrees of the
        // bandit. If both eye positions coincide, the normalized vector is zero, the dot is 0 and
        // this check fails.
        boolean aimedAt = target.getLookAngle().dot(bandit.getEyePosition().subtract(target.getEyePosition()).normalize()) > 0.965
                && bandit.getRandom().nextFloat() < 0.018F + tier * 0.008F;
        if (!incomingProjectile && !closeThreat && !aimedAt) return;

        // Sidestep perpendicular to the target in the bandit's local gravity frame, trying the other side if blocked.
        Vec3 toTarget = SixSurfaceGravity.toLocal(bandit, target.position().subtract(bandit.position()));
        // Rotating the local (x, z) offset by 90 degrees gives a sidestep at right angles to the
        // line toward the target.
        Vec3 side = new Vec3(-toTarget.z, 0.0, toTarget.x);
        if (side.lengthSqr() < 1.0E-5) side = new Vec3(1.0, 0.0, 0.0);
        // The side is picked at random and the step is 0.55 + 0.065 * tier, so 0.81 at tier 4.
        side = side.normalize().scale((bandit.getRandom().nextBoolean() ? 1.0 : -1.0) * (0.55 + tier * 0.065));
        if (!level.noCollision(bandit, bandit.getBoundingBox().move(SixSurfaceGravity.toWorld(bandit, side)))) side = side.scale(-1.0);
        // If both sides are blocked there is no dodge, and neither the dodge window nor the
        // cooldown is written.
        if (!level.noCollision(bandit, bandit.getBoundingBox().move(SixSurfaceGravity.toWorld(bandit, side)))) return;
        bandit.setDeltaMovement(SixSurfaceGravity.toWorld(bandit, new Vec3(side.x, 0.18, side.z)));
        bandit.hasImpulse = true;
        // Marks a short dodge window of 5 + tier ticks from now.
        data.putLong("ixnetix_bandit_dodge_until", now + 5 + tier);
        // Cooldown is max(22, 72 - 8 * tier) plus 0 to 23 random ticks. Tier 0 waits 72 to 95
        // ticks. Tier 7 hits the 22 floor, so 22 to 45.
        data.putLong("ixnetix_bandit_next_dodge", now + Math.max(22, 72 - tier * 8) + bandit.getRandom().nextInt(24));
        for (int i = 0; i < 8 + tier * 2; i++) level.sendParticles(attributeDust(attribute(bandit), 0.75F), bandit.getX(),
                bandit.getY() + bandit.getRandom().nextDouble() * bandit.getBbHeight(), bandit.getZ(), 1, 0.28, 0.22, 0.28, 0.04);
        level.playSound(null, bandit.getX(), bandit.getY(), bandit.getZ(), SoundEvents.BREEZE_WIND_CHARGE_BURST, SoundSource.HOSTILE, 0.8F, 1.25F);
    }

    private static void regenerateMana(Monster bandit, int tier) {
        // No mana returns while the soul chain is active.
        if (CloverSoulChainHandler.active(bandit)) return;
        // Mana only refills on every tenth tick, by 0.8 + 0.45 * tier each time. Tier 2 gains 1.7
        // per pulse, and the total is capped at the stored maximum. With no maximum stored, the
        // cap is 0.
        if ((bandit.tickCount % 10) != 0) return;
        CompoundTag data = bandit.getPersistentData();
        double maximum = data.getDouble("ixnetix_bandit_max_mana");
        data.putDouble("ixnetix_bandit_mana", Math.min(maximum, data.getDouble("ixnetix_bandit_mana") + 0.8 + tier * 0.45));
    }

    private static void spawnArrival(ServerLevel level, Monster bandit, String attribute, int tier) {
        for (int i = 0; i < 18 + tier * 5; i++) {
            double angle = bandit.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.25 + bandit.getRandom().nextDouble() * 1.25;
            level.sendParticles(attributeDust(attribute, 1.0F), bandit.getX() + Math.cos(angle) * radius,
                    bandit.getY() + bandit.getRandom().nextDouble() * 1.8, bandit.getZ() + Math.sin(angle) * radius,
                    1, 0.0, 0.03, 0.0, 0.0);
        }
        level.playSound(null, bandit.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE,
                0.9F, 0.82F + tier * 0.04F);
    }

    private static void spawnAura(ServerLevel level, Monster bandit, String attribute, int tier) {
        int count = 1 + tier / 2;
        for (int i = 0; i < count; i++) {
            double angle = bandit.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.38 + bandit.getRandom().nextDouble() * 0.42;
            level.sendParticles(attributeDust(attribute, 0.62F + tier * 0.055F), bandit.getX() + Math.cos(angle) * radius,
                    bandit.getY() + 0.15 + bandit.getRandom().nextDouble() * 1.55, bandit.getZ() + Math.sin(angle) * radius,
                    1, 0.0, 0.018, 0.0, 0.0);
        }
    }

    private static void spawnCastingParticles(ServerLevel level, Monster bandit, String attribute, int tier) {
        // Only draws on even ticks.
        if ((bandit.tickCount & 1) != 0) return;
        double angle = bandit.tickCount * (0.45 + tier * 0.025);
        double radius = 0.62 + Math.sin(bandit.tickCount * 0.2) * 0.12;
        for (int i = 0; i < 2 + tier / 2; i++) {
            // Adding i times pi puts successive points on opposite sides. Points with the same
            // side differ in height by 0.35 per index.
            double a = angle + i * Math.PI;
            level.sendParticles(attributeDust(attribute, 0.9F + tier * 0.06F), bandit.getX() + Math.cos(a) * radius,
                    bandit.getY() + 0.45 + i * 0.35, bandit.getZ() + Math.sin(a) * radius, 1, 0.0, 0.035, 0.0, 0.0);
        }
    }

    private static void spawnProjectileTrail(ServerLevel level, MagicProjectile projectile) {
        if (projectile.magna) {
            sendMagnaShot(level, projectile, 1);
            return;
        }
        ParticleOptions dust = attributeDust(projectile.attribute, 0.82F + projectile.radius * 0.5F);
        // Trail points are laid backward along the velocity in steps of 0.35 of it.
        Vec3 back = projectile.velocity.scale(-0.35);
        for (int i = 0; i < 2 + projectile.tier / 2; i++) {
            Vec3 point = projectile.position.add(back.scale(i));
            level.sendParticles(dust, point.x, point.y, point.z, 1, 0.035, 0.035, 0.035, 0.01);
        }
        level.sendParticles(attributeParticle(projectile.attribute), projectile.position.x, projectile.position.y,
                projectile.position.z, 1, 0.035, 0.035, 0.035, 0.01);
    }

    private static void spawnTelegraph(ServerLevel level, AreaSpell spell) {
        // Telegraph progress runs from 0 to 1 as delay counts down: over 24 ticks for an ultimate
        // and 9 otherwise. For example, an ultimate at delay 12 gives progress 0.5, so the ring is
        // drawn at 0.675 of the spell radius. The ring grows from 35% to 100% of the radius.
        double progress = spell.ultimate ? (24 - spell.delay) / 24.0 : (9 - spell.delay) / 9.0;
        int points = 10 + spell.tier * 2;
        double radius = spell.radius * (0.35 + progress * 0.65);
        // Steps by two, so only half of the points are drawn. At tier 3 that is 16 points and 8
        // particles.
        for (int i = 0; i < points; i += 2) {
            double angle = Math.PI * 2.0 * i / points + level.getGameTime() * 0.08;
            level.sendParticles(attributeDust(spell.attribute, spell.ultimate ? 1.1F : 0.75F),
                    spell.position.x + Math.cos(angle) * radius, spell.position.y + 0.12,
                    spell.position.z + Math.sin(angle) * radius, 1, 0.0, 0.015, 0.0, 0.0);
        }
    }

    private static void spawnImpact(ServerLevel level, Vec3 position, String attribute, int tier, float radius, boolean ultimate) {
        int count = (ultimate ? 34 : 14) + tier * (ultimate ? 8 : 4);
        level.sendParticles(attributeDust(attribute, ultimate ? 1.65F : 1.15F), position.x, position.y,
                position.z, count, radius * 0.45, radius * 0.32, radius * 0.45, 0.11);
        // The second burst is half the dust count but never below 8.
        level.sendParticles(attributeParticle(attribute), position.x, position.y, position.z, Math.max(8, count / 2),
                radius * 0.4, radius * 0.25, radius * 0.4, 0.08);
        playImpactSound(level, position, attribute, ultimate ? 1.6F : 1.0F, ultimate ? 0.68F : 0.9F);
    }

}
