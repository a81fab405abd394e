/*
 * A gel spell creature, driven entirely on the server. The normal form trails its caster, strikes
 * its target at age 22 and spends 14 ticks dragging it into itself, then holds it as a rider. The
 * huge form charges forward instead, engulfs the first enemy it overlaps and pins it where it was
 * caught. conjure must run before the first server tick: tick discards any gel with no caster and
 * measures age from the START tick that conjure records. Synced data lets clients read the target,
 * age, lifespan, ripple and beam contact, while the caster, target and pull positions live only in
 * server fields.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverOrdinaryCorpses;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverScutumServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class StickySalamanderEntity extends Mob {
    /**
     * Key under which a captive's persistent data stores the UUID of the gel holding it; holds,
     * release and remove all read it.
     */
    private static final String SNARE = "ixnetix_sticky_salamander";
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(StickySalamanderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(StickySalamanderEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(StickySalamanderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CAUGHT = SynchedEntityData.defineId(StickySalamanderEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HUGE = SynchedEntityData.defineId(StickySalamanderEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FLOW_START = SynchedEntityData.defineId(StickySalamanderEntity.class, EntityDataSerializers.INT);
    /**
     * Starting at -100 keeps ripple at 0 until event 68 first sets this to the current tick.
     */
    private int rippleAge = -100;
    /**
     * Heading of the huge form's charge, first taken from the caster's yaw in conjure and then
     * re-aimed at the target while it is more than half a block away horizontally.
     */
    private Vec3 rushDirection;

    /**
     * Age in ticks at which the normal form tries to grab its target.
     */
    public static final int CONTACT = 22;
    private UUID caster;
    /**
     * Server-side target reference; clients see only its entity id, through TARGET.
     */
    private LivingEntity intended;
    private static final int PULL_TICKS = 14;
    /**
     * grabStart is the captive's position when grabbed, formationOffset is the horizontal offset
     * from the caster kept while following, and lastCaptivePosition is where the pull last put the
     * captive.
     */
    private Vec3 grabStart, formationOffset, lastCaptivePosition;
    private float power;

    /**
     * With AI and gravity off, every movement comes from the explicit move and teleport calls
     * below, each of which adds a small downward component so the gel settles onto the ground.
     */
    public StickySalamanderEntity(EntityType<? extends StickySalamanderEntity> type, Level level) { super(type, level); setNoAi(true); setNoGravity(true); }
    public static void init(final RegisterSpawnPlacementsEvent event) {}
    @Override public EntityDimensions getDefaultDimensions(Pose pose) { return EntityDimensions.scalable(3.2F, 2.65F); }
    public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0D); }
    /**
     * TARGET -1 means no target and FLOW_START -1 means no huge catch yet; LIFE defaults to 100
     * ticks until setHuge or a grab replaces it.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(TARGET, -1); builder.define(START, 0L); builder.define(LIFE, 100); builder.define(CAUGHT, false); builder.define(HUGE, false); builder.define(FLOW_START, -1); }
    public static boolean matches(int magic, int spell) { return spell == 0 && "gel".equals(CloverMagicData.magicId(magic)); }
    /**
     * Width grows linearly from 3.2 at 4 ticks of charge to 6.0 at 40 ticks and is clamped outside
     * that range; for example, 22 ticks gives 3.2 + 2.8 * 0.5 = 4.6.
     */
    public static float widthForCharge(final int ticks) { return 3.2F + 2.8F * Math.clamp((ticks - 4) / 36.0F, 0.0F, 1.0F); }
    // Segment against an ellipsoid, tested as a unit sphere in scaled coordinates.
    public Optional<Vec3> beamContact(final Vec3 start, final Vec3 end, final double beamRadius) {
        Vec3 center = getBoundingBox().getCenter();
        // Semi-axes are 44% of the width and 48% of the height, widened by the beam radius so that
        // a thick beam counts as touching once its edge reaches the gel.
        double radius = getBbWidth() * 0.44D + beamRadius;
        double height = getBbHeight() * 0.48D + beamRadius;
        final LivingEntity covered = huge() && caught() ? marked() : null;
        if (covered != null) {
            // Over the 22 ticks after a huge catch, the ellipsoid slides from the gel's own shape
            // onto the captive's box plus a 0.25 margin, so beams hit the gel covering the
            // captive.
            final float flow = Math.clamp((age(0) - flowStart()) / 22.0F, 0.0F, 1.0F);
            center = center.lerp(covered.getBoundingBox().getCenter(), flow);
            radius += (covered.getBbWidth() * 0.7D + 0.25D + beamRadius - radius) * flow;
            height += (covered.getBbHeight() * 0.53D + 0.25D + beamRadius - height) * flow;
        }
        // Dividing by the semi-axes turns the ellipsoid into a unit sphere at the origin, so a hit
        // means |local + t * delta| = 1 for some t between 0 and 1.
        final Vec3 local = start.subtract(center).multiply(1.0D / radius, 1.0D / height, 1.0D / radius);
        final Vec3 delta = end.subtract(start).multiply(1.0D / radius, 1.0D / height, 1.0D / radius);
        final double c = local.lengthSqr() - 1.0D;
        // A start point already inside the ellipsoid counts as contact at the start itself.
        if (c <= 0.0D) return Optional.of(start);
        // Expanding the sphere equation gives a*t^2 + 2*b*t + c = 0; a negative discriminant means
        // the line misses, and a near-zero a means the segment has no length.
        final double a = delta.lengthSqr(), b = local.dot(delta), disc = b * b - a * c;
        if (a < 1.0E-10D || disc < 0.0D) return Optional.empty();
        // The smaller root is where the segment enters the sphere; it must fall within the segment
        // to count.
        final double t = (-b - Math.sqrt(disc)) / a;
        return t >= 0.0D && t <= 1.0D ? Optional.of(start.lerp(end, t)) : Optional.empty();
    }
    /**
     * Pushes the beam sideways along CloverReflectRay.right(incoming), away from the gel's center
     * on the side where it entered, and tilts it upward; an entry within 0.01 of the center line
     * is pushed to the positive side.
     */
    public Vec3 bendBeam(final Vec3 entry, final Vec3 incoming) {
        final Vec3 side = CloverReflectRay.right(incoming);
        final double offset = entry.subtract(getBoundingBox().getCenter()).dot(side);
        return incoming.add(side.scale(offset < -0.01D ? -0.82D : 0.82D)).add(0.0D, 0.38D, 0.0D).normalize();
    }
    public boolean huge() { return entityData.get(HUGE); }
    @Override protected Component getTypeName() { return huge() ? Component.translatable("entity.ixnetix.huge_sticky_salamander") : super.getTypeName(); }
    public int flowStart() { return entityData.get(FLOW_START); }
    /**
     * Fades from 1 to 0 over the 12 ticks after rippleAge; for example, 6 ticks after a hit it
     * returns 0.5.
     */
    public float ripple(final float partial) { return Math.clamp(1.0F - (tickCount + partial - rippleAge) / 12.0F, 0.0F, 1.0F); }
    /**
     * Max health is raised before setHealth so the gel starts at the full 60. A scale of 4.375
     * makes the box 14 wide and about 11.6 tall, and refreshDimensions applies it.
     */
    public void setHuge() { entityData.set(HUGE, true); entityData.set(LIFE, 148); getAttribute(Attributes.MAX_HEALTH).setBaseValue(60.0D); setHealth(getMaxHealth()); getAttribute(Attributes.SCALE).setBaseValue(4.375D); refreshDimensions(); }
    // Event 68 starts the hit ripple on the client.
    @Override public void handleEntityEvent(final byte event) { if (event == 68) rippleAge = tickCount; else super.handleEntityEvent(event); }
    /**
     * Scale is the charged width divided by the 3.2 base width, so 40 ticks of charge gives 6.0 /
     * 3.2 = 1.875.
     */
    public void setCharge(final int ticks) { getAttribute(Attributes.SCALE).setBaseValue(widthForCharge(ticks) / 3.2F); refreshDimensions(); }

    /**
     * Must run on the server before the first tick, because tick discards the gel while caster is
     * null and age counts from the START tick set here.
     */
    public void conjure(final LivingEntity owner, final LivingEntity target, final float damagePower) {
        caster = owner.getUUID();
        formationOffset = position().subtract(owner.position()).multiply(1.0D, 0.0D, 1.0D);
        intended = target;
        rushDirection = Vec3.directionFromRotation(0.0F, owner.getYRot());
        power = damagePower;
        entityData.set(TARGET, target == null ? -1 : target.getId());
        entityData.set(START, level().getGameTime());
        float yaw = owner.getYRot();
        if (target != null) {
            // Minecraft yaw faces (-sin, cos), so atan2(-dx, dz) of the vector toward the target
            // turns the gel to face it.
            yaw = (float) Math.toDegrees(Math.atan2(getX() - target.getX(), target.getZ() - getZ()));
        }
        setYRot(yaw);
        setYBodyRot(yaw);
    }

    /**
     * Based on game time rather than tickCount, so the server and clients agree using only the
     * synced START.
     */
    public float age(final float partial) { return level().getGameTime() - entityData.get(START) + partial; }
    public int lifespan() { return entityData.get(LIFE); }
    public boolean caught() { return entityData.get(CAUGHT); }
    /**
     * A TARGET of -1 or an id not loaded on this side yields null.
     */
    public LivingEntity marked() { return level().getEntity(entityData.get(TARGET)) instanceof LivingEntity living ? living : null; }
    /**
     * A captive counts as held only while its tag names a live, caught gel whose intended target
     * is this very entity; any stale tag is removed along the way.
     */
    public static boolean holds(final LivingEntity living) {
        if (!(living.level() instanceof ServerLevel level) || !living.getPersistentData().hasUUID(SNARE)) return false;
        final Entity gel = level.getEntity(living.getPersistentData().getUUID(SNARE));
        if (gel instanceof StickySalamanderEntity s && s.isAlive() && s.caught() && s.intended == living) return true;
        living.getPersistentData().remove(SNARE);
        return false;
    }
    public static void release(final LivingEntity captive) {
        if (!holds(captive) || !(captive.level() instanceof ServerLevel level)) return;
        // discard goes through remove below, which clears the captive's tag.
        if (level.getEntity(captive.getPersistentData().getUUID(SNARE)) instanceof StickySalamanderEntity gel)
        { gel.discard(); }
    }

    /**
     * Never written to disk; caster, target and pull positions are plain fields and would not
     * survive a reload anyway.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * The huge form ignores poison.
     */
    @Override public boolean canBeAffected(final MobEffectInstance effect) { return (!huge() || !effect.getEffect().equals(MobEffects.POISON)) && super.canBeAffected(effect); }
    @Override public boolean hurt(final DamageSource source, final float amount) {
        // The huge form takes no melee damage when the direct attacker is not living or has an
        // empty main hand; it only ripples on clients and plays a squish sound on every third
        // tick.
        if (huge() && (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypes.PLAYER_ATTACK))
                && (!(source.getDirectEntity() instanceof LivingEntity fighter) || fighter.getMainHandItem().isEmpty())) {
            if (level() instanceof ServerLevel server) { server.broadcastEntityEvent(this, (byte)68); if (tickCount % 3 == 0) playSound(SoundEvents.SLIME_BLOCK_HIT, 1.2F, 0.65F); }
            return false;
        }
        // Damage is refused only when a living attacker is friendly with a caster that can be
        // found in this server level; in every other case the normal hurt logic decides.
        return (!(source.getEntity() instanceof LivingEntity attacker) || caster == null || !(level() instanceof ServerLevel level) || !(level.getEntity(caster) instanceof LivingEntity owner) || !CloverBlackCrescentHandler.friendly(owner, attacker)) && super.hurt(source, amount);
    }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        final int age = (int)age(0);
        // 1600 is 40 squared, so the gel vanishes when its caster is more than 40 blocks away,
        // dead or unloaded, or when its age reaches its lifespan.
        if (!isAlive() || caster == null || !(level.getEntity(caster) instanceof LivingEntity owner) || !owner.isAlive() || age >= lifespan() || owner.distanceToSqr(this) > 1600.0D) { discard(); return; }
        setDeltaMovement(Vec3.ZERO);
        if (huge()) { tickHuge(level, owner, age); return; }
        // && binds tighter than ||, so the gel follows the caster when it has no target or already
        // carries its captive as a rider, and stays put during the approach and the pull.
        if (intended == null || caught() && intended.getVehicle() == this) follow(level, owner);
        if (intended == null) return;
        // 676 is 26 squared; losing sight of the target, or the target leaving range, dying or
        // becoming untouchable, ends the spell.
        if (!intended.isAlive() || intended.isRemoved() || intended.level() != level || intended.isSpectator()
                || intended instanceof Player p && p.isCreative() || CloverBlackCrescentHandler.friendly(owner, intended)
                || !hasLineOfSight(intended) || distanceToSqr(intended) > 676.0D) { discard(); return; }
        // The grab is attempted on each tick from age 22 until it succeeds or the gel is
        // discarded.
        if (age >= CONTACT && !caught()) {
            if (CloverRestraintGate.blocked(intended) || CloverDarkBindingServerHandler.isBound(intended)) { discard(); return; }
            // The palm point sits 1.3 above the gel's feet; the straight line from it to the
            // target's chest must be clear of obstructions and anti-magic barriers.
            final Vec3 palm = position().add(0.0D, 1.3D, 0.0D), chest = intended.getBoundingBox().getCenter();
            if (CloverKingdom.obstructs(level, palm, chest) || !CloverScutumServerHandler.antiMagicBarriers(owner, palm, chest).isEmpty()
                    || !CloverScaledSpellDamage.hurt(intended, CloverDarkDamage.source(this, owner), 5.0F * power) || !intended.isAlive()) { discard(); return; }
            entityData.set(CAUGHT, true);
            // The hold lasts the 14-tick pull plus 38 ticks for players or 60 for others; a grab
            // at age 22 gives a lifespan of 74 or 96.
            entityData.set(LIFE, age + PULL_TICKS + (intended instanceof Player ? 38 : 60));
            intended.getPersistentData().putUUID(SNARE, getUUID());
            // Dismounting first keeps the target's own vehicle from fighting the pull.
            intended.stopRiding();
            grabStart = lastCaptivePosition = intended.position();
            if (intended instanceof ServerPlayer player) CloverMagicServerHandler.cancelPendingCastForBinding(player);
            level.playSound(null, intended.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.85F, 0.8F);
            level.sendParticles(ParticleTypes.SPLASH, intended.getX(), intended.getEyeY(), intended.getZ(), 12, 0.25D, 0.2D, 0.25D, 0.04D);
        }
        if (caught()) {
            // Once seated, the rider is placed through the positionRider override below, and fall
            // distance is reset so the captive takes no fall damage later.
            if (intended.getVehicle() == this) { positionRider(intended); intended.fallDistance = 0.0F; return; }
            // 9 is 3 squared: moving more than 3 blocks from where the pull last put the captive,
            // or mounting anything, breaks the hold.
            if (intended.position().distanceToSqr(lastCaptivePosition) > 9.0D || intended.isPassenger())
            { discard(); return; }
            // Smoothstep easing over the pull: the first pull tick, at age 22, gives t = 1/14 and
            // about 1.5% of the way, t = 0.5 gives 50%, and age 35 reaches t = 1.
            final double t = Math.clamp((age - CONTACT + 1) / (double)PULL_TICKS, 0.0D, 1.0D);
            final Vec3 next = grabStart.lerp(getPassengerRidingPosition(intended), t * t * (3.0D - 2.0D * t)), step = next.subtract(intended.position());
            // If the next step would cross the world border, collide with blocks or pass an
            // obstruction, the pull fails and the gel disappears rather than pushing the captive
            // through.
            if (!level.getWorldBorder().isWithinBounds(intended.getBoundingBox().move(step)) || !level.noCollision(intended, intended.getBoundingBox().expandTowards(step))
                    || CloverKingdom.obstructs(level, intended.getBoundingBox().getCenter(), intended.getBoundingBox().getCenter().add(step))) { discard(); return; }
            intended.setDeltaMovement(Vec3.ZERO);
            intended.fallDistance = 0.0F;
            intended.teleportTo(next.x, next.y, next.z);
            // Recording the teleported position lets the next tick tell the pull's own motion
            // apart from an escape.
            lastCaptivePosition = next;
            // The forced mount at t = 1 ends the pull; if it fails, no rider state can exist, so
            // the gel is removed.
            if (t >= 1.0D && !intended.startRiding(this, true)) discard();
            return;
        }
    }

    private void tickHuge(final ServerLevel level, final LivingEntity owner, final int age) {
        // The huge form does nothing for its first 28 ticks.
        if (age < 28) return;
        // 1296 is 36 squared; the gel gives up on a target that is no longer an enemy, has changed
        // dimension or is more than 36 blocks away.
        if (intended != null && (!CloverOrdinaryCorpses.enemy(owner, intended) || intended.level() != level || intended.distanceToSqr(this) > 1296.0D)) { discard(); return; }
        // While caught, the captive is frozen and snapped back to its grab position whenever it
        // drifts more than 0.01 (0.0001 squared); drifting more than 2 blocks away, or leaving the
        // gel's box, ends the hold.
        if (caught()) { if (intended != null && getBoundingBox().intersects(intended.getBoundingBox())) { intended.setDeltaMovement(Vec3.ZERO); if (intended instanceof Mob m) m.getNavigation().stop(); if (intended.position().distanceToSqr(grabStart) <= 4.0D) { if (intended.position().distanceToSqr(grabStart) > 1.0E-4D) intended.teleportTo(grabStart.x, grabStart.y, grabStart.z); } else discard(); } else discard(); return; }
        if (intended != null) { Vec3 horizontal = intended.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D); if (horizontal.lengthSqr() > 0.25D) rushDirection = horizontal.normalize(); }
        if (rushDirection == null) return;
        setYRot((float)Math.toDegrees(Math.atan2(-rushDirection.x, rushDirection.z)));
        final Vec3 step = rushDirection.scale(0.62D);
        // A blocked step only pauses the charge for this tick, unlike the grab checks, which
        // discard the gel.
        if (!level.getWorldBorder().isWithinBounds(getBoundingBox().move(step)) || CloverKingdom.obstructs(level, getBoundingBox().getCenter(), getBoundingBox().getCenter().add(step))) return;
        // Moves 0.62 blocks per tick, with -0.35 vertically to settle onto terrain since gravity
        // is off.
        move(MoverType.SELF, step.add(0.0D, -0.35D, 0.0D));
        // Without a target, the gel takes the nearest visible enemy inside its box and syncs its
        // id so clients can read it through marked.
        if (intended == null) { intended = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox(), e -> CloverOrdinaryCorpses.enemy(owner, e) && hasLineOfSight(e)).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null); if (intended != null) entityData.set(TARGET, intended.getId()); }
        // 12.25 is 3.5 squared: the target must be within 3.5 blocks horizontally, overlap the box
        // and be visible before the engulf is tried.
        if (intended == null || distanceToSqr(intended.getX(), getY(), intended.getZ()) > 12.25D || !getBoundingBox().intersects(intended.getBoundingBox()) || !hasLineOfSight(intended)) return;
        final Vec3 chest = intended.getBoundingBox().getCenter();
        if (CloverKingdom.obstructs(level, getEyePosition(), chest) || !CloverScutumServerHandler.antiMagicBarriers(owner, getEyePosition(), chest).isEmpty() || CloverRestraintGate.blocked(intended) || CloverDarkBindingServerHandler.isBound(intended)) { discard(); return; }
        if (!CloverScaledSpellDamage.hurt(intended, CloverDarkDamage.source(this, owner), 12.0F * power) || !intended.isAlive()) { discard(); return; }
        intended.stopRiding();
        grabStart = intended.position();
        // FLOW_START drives the shape change in beamContact; the lifespan becomes age + 64 for
        // players or age + 100 for others, replacing the 148 from setHuge.
        intended.setDeltaMovement(Vec3.ZERO); entityData.set(CAUGHT, true); entityData.set(FLOW_START, age); entityData.set(LIFE, age + (intended instanceof Player ? 64 : 100));
        intended.getPersistentData().putUUID(SNARE, getUUID());
        if (intended instanceof ServerPlayer player) CloverMagicServerHandler.cancelPendingCastForBinding(player);
        level.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_FALL, SoundSource.PLAYERS, 2.0F, 0.5F);
    }

    private void follow(final ServerLevel level, final LivingEntity owner) {
        final Vec3 toward = owner.position().add(formationOffset).subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        final double length = toward.length();
        // The step is capped at 0.32 blocks per tick; for example, a gap of 1.0 is closed in
        // 0.32-block steps, and a gap under 0.32 is closed at once.
        final Vec3 step = length > 0.32D ? toward.scale(0.32D / length) : toward;
        final AABB bounds = getBoundingBox().move(step);
        // The gel moves only into loaded chunks, stays inside the world border and does not pass
        // obstructions; otherwise it stays still this tick.
        if (level.hasChunkAt(BlockPos.containing(bounds.getCenter())) && level.getWorldBorder().isWithinBounds(bounds)
                && !CloverKingdom.obstructs(level, getBoundingBox().getCenter(), bounds.getCenter()))
        { move(MoverType.SELF, step.add(0.0D, -0.3D, 0.0D)); }
    }

    /**
     * Centers the passenger at about 52% of the gel's height, with a floor of 0.06; a 2.65-tall
     * gel carrying a 1.8-tall player gives 1.378 - 0.9 = 0.478.
     */
    @Override public Vec3 getPassengerRidingPosition(final Entity passenger) { final double height = Math.max(0.06D, getBbHeight() * 0.52D - passenger.getBbHeight() * 0.5D); return position().add(0.0D, height, 0.0D); }
    @Override protected void positionRider(final Entity passenger, final MoveFunction move) { if (!hasPassenger(passenger)) return; final Vec3 at = getPassengerRidingPosition(passenger); move.accept(passenger, at.x, at.y, at.z); }
    /**
     * The tag is cleared only if it names this gel, so a tag written by another gel holding the
     * same entity survives.
     */
    @Override public void remove(final RemovalReason reason) { if (intended != null && intended.getPersistentData().hasUUID(SNARE) && getUUID().equals(intended.getPersistentData().getUUID(SNARE))) intended.getPersistentData().remove(SNARE); super.remove(reason); }
}
