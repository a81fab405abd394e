package net.ixnetix.network;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Mana Method runes as a spell handler sees them. A handler makes one for its caster when the
 * spell is cast and keeps it for the spell's life: the rune rules then set the spell's size,
 * lifetime, reach and speed, steer it toward the rune's target, let it pierce, and make it burst
 * where it lands. Spells that carry an entity hand the same modifiers to CloverRuneEntity instead.
 *
 * <p>Only players carry runes. Inside a cast the runes of that cast are used; outside one (a spell
 * prepared before the cast or released after it) they are read afresh from the caster's Mana
 * Method. Mobs, and a null caster, get no runes at all.</p>
 */
public final class CloverRuneSpell {
    public final CloverManaMethodProjectileModifiers modifiers;
    /**
     * Flight speed multiplier, 1 without the Go Faster or Pursue Target rune.
     */
    public final float speed;
    /**
     * How many targets the spell may strike before it stops; 1 without the Pierce rune.
     */
    public final int pierceLimit;
    /**
     * Targets already struck. pierce adds to it and reflected empties it.
     */
    private final Set<UUID> hit = new HashSet<>();
    private boolean reflected;

    public CloverRuneSpell(LivingEntity caster) {
        this.modifiers = runes(caster);
        this.speed = Math.max(0.05F, this.modifiers.speedMultiplier());
        this.pierceLimit = Math.max(1, this.modifiers.pierceLimit());
    }

    private static CloverManaMethodProjectileModifiers runes(LivingEntity caster) {
        if (!(caster instanceof ServerPlayer player)) return CloverManaMethodProjectileModifiers.NONE;
        CloverManaMethodProjectileModifiers current = CloverManaMethodProjectileModifiers.currentCast();
        return current != CloverManaMethodProjectileModifiers.NONE ? current
                : CloverManaMethodProjectileModifiers.forCast(player, false);
    }

    /** Size multiplier of the Grow Bigger rune, 1 without it. */
    public float scale() {
        return this.modifiers.visualScale();
    }

    /**
     * The lifetime in ticks, lengthened by the Last Longer rune. Base 200 with a 1.5 multiplier
     * gives 300.
     */
    public int duration(int baseTicks) {
        return Math.round(baseTicks * this.modifiers.durationMultiplier());
    }

    /**
     * Reach grows with lifetime the way the rune entities' range does, and never shrinks: 48
     * blocks with Last Longer at 1.25 give 60.
     */
    public double range(double base) {
        return base * Math.max(1.0F, this.modifiers.durationMultiplier());
    }

    /**
     * The runes change a spell's size, reach, speed, path and hit count, never the damage of a
     * single hit, so every hit keeps its full damage.
     */
    public float damageFactor() {
        return 1.0F;
    }

    /**
     * Turns the heading toward the Pursue Target rune's target. Without a target, or once the
     * spell was reflected, the heading is only normalized.
     */
    public Vec3 steer(ServerLevel level, Vec3 position, Vec3 direction) {
        if (this.reflected || !this.modifiers.hasTarget()) {
            return direction.lengthSqr() < 1.0E-6D ? direction : direction.normalize();
        }
        return this.modifiers.homingDirection(level, position, direction);
    }

    public boolean alreadyHit(Entity target) {
        return this.hit.contains(target.getUUID());
    }

    /**
     * Records the target and tells whether the spell flies on through it. Without the Pierce rune
     * the first target already stops it; with a limit of 6 the sixth does.
     */
    public boolean pierce(Entity target) {
        this.hit.add(target.getUUID());
        return this.hit.size() < this.pierceLimit;
    }

    /**
     * A reflected spell belongs to its reflector: it stops chasing the rune target, which may be
     * the reflector's own ally, and may strike earlier targets again.
     */
    public void reflected() {
        this.reflected = true;
        this.hit.clear();
    }

    public void impact(ServerLevel level, LivingEntity owner, Vec3 at, float damage) {
        impact(level, owner, at, damage, false);
    }

    /**
     * The Explode rune bursts where the spell lands, dealing the spell's damage to every enemy in
     * the rune radius (2 blocks, 3 once mastered) that the burst can see. darkSource uses the dark
     * spell source, as player-cast bullets do, instead of plain indirect magic.
     */
    public void impact(ServerLevel level, LivingEntity owner, Vec3 at, float damage, boolean darkSource) {
        float radius = this.modifiers.explosionRadius();
        if (radius <= 0.0F || owner == null || damage <= 0.0F) return;
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 12, radius * 0.3D, radius * 0.3D,
                radius * 0.3D, 0.02D);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.7F, 1.25F);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius),
                target -> target != owner
                        && target.isAlive()
                        && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !CloverManaSenseServerHandler.isSpellEntity(target)
                        && !CloverBlackCrescentHandler.friendly(owner, target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, owner.getUUID()));
        DamageSource source = darkSource ? CloverDarkDamage.source(owner, owner)
                : owner.damageSources().indirectMagic(owner, owner);
        for (LivingEntity target : targets) {
            Vec3 center = target.getBoundingBox().getCenter();
            // The box is a cube; the distance check trims it to a sphere.
            if (center.distanceToSqr(at) > radius * radius) continue;
            // Targets behind solid blocks take no splash.
            if (level.clip(new ClipContext(at, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    owner)).getType() != HitResult.Type.MISS) continue;
            CloverScaledSpellDamage.hurt(target, source, damage);
        }
    }
}
