/*
 * Runs a boss-style Asta mob that, once a fight drags on or his health falls, spends a few ticks
 * charging into a timed black form and can then fly a guided meteorite cut at his target. The
 * server tick counts down the form and the cooldowns, and the inherited combat loop calls
 * tryVariantAction, beginAttack and then tickVariantAction once per tick of the running action.
 * The cut moves through three stages on shared fields: free flight along a route from
 * AstaFlightRoute, a short hold on the victim through AstaImpactHold, then the hit. Gravity,
 * synced flags and attribute modifiers are changed during the form or flight, and every way out of
 * it puts them back.
 */
package net.ixnetix.entity;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverBlackMeteoriteVisualPayload;
import net.ixnetix.network.CloverMagicServerHandler;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

// Asta variant that can enter a timed black form, which boosts his combat stats through transient
// attribute modifiers and shows a dark particle aura. While the form lasts he can launch guided
// black meteorite cuts with a fixed cooldown.
public class AstaWitchForestEntity extends AstaEntity {
    /**
     * Action ids handed to beginAttack and compared with combatAction(). Durations are in ticks,
     * so the form lasts 300 ticks and its cooldown is 600. A meteorite action runs for at most 106
     * ticks, the first 10 of them as a standstill windup.
     */
    public static final int TRANSFORM = 9;
    public static final int METEORITE = 10;
    public static final int FORM_DURATION = 20 * 15;
    public static final int FORM_COOLDOWN = 20 * 30;
    public static final int METEORITE_WINDUP = 10;
    public static final int METEORITE_DURATION = METEORITE_WINDUP + 96;

    /**
     * Synced flag for the black form, set only by activateBlackForm, endBlackForm and the save
     * loader.
     */
    private static final EntityDataAccessor<Boolean> BLACK = SynchedEntityData
            .defineId(AstaWitchForestEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Action tick at which the meteorite flight ended; -1 means it is still pending or no
     * meteorite has run. tickVariantAction checks this to stop flying and to time the 24-tick
     * tail.
     */
    private static final EntityDataAccessor<Integer> RUSH_FINISH = SynchedEntityData
            .defineId(AstaWitchForestEntity.class, EntityDataSerializers.INT);
    /**
     * One shared modifier id for all four boosted attributes, so a single removeModifier call per
     * attribute undoes the form.
     */
    private static final ResourceLocation POWER =
            ResourceLocation.parse("ixnetix:witch_forest_black_form");
    private static final DustParticleOptions DARK = new DustParticleOptions(new Vector3f(0.12f, 0.015f, 0.025f), 1.35f);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.7f, 0.025f, 0.07f), 0.7f);

    private int formTicks;
    private int formCooldown;
    private int meteoriteCooldown;
    private int combatTicks;
    /**
     * Set while the meteorite flight has turned gravity off. previousGravity keeps the NoGravity
     * value from before, so restoreGravity can put it back exactly.
     */
    private boolean flying;
    private boolean previousGravity;
    private Vec3 rushDirection = Vec3.ZERO;
    private ArrayDeque<Vec3> flightRoute = new ArrayDeque<>();
    private Vec3 routeTarget = Vec3.ZERO;
    private int routeRefresh;
    private UUID cutTarget;
    private int cutAt;
    private Vec3 cutPoint = Vec3.ZERO;
    private AstaImpactHold impactHold;

    public AstaWitchForestEntity(EntityType<? extends AstaWitchForestEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public double combatTempo() {
        return 1.20d;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BLACK, false);
        builder.define(RUSH_FINISH, -1);
    }

    /**
     * Synced, so unlike formTicks it can be read on either side.
     */
    public boolean isBlackForm() { return entityData.get(BLACK); }

    public int meteoriteFinishTime() { return entityData.get(RUSH_FINISH); }

    public int blackFormTicks() { return formTicks; }

    @Override
    public void tick() {
        if (!level().isClientSide) {
            if (formCooldown > 0) formCooldown--;
            if (meteoriteCooldown > 0) meteoriteCooldown--;

            // Counts unbroken ticks spent on a target that can be fought; losing or switching away
            // to an unfightable target resets it to 0, which delays the transform.
            if (getTarget() != null && canFight(getTarget())) combatTicks++;
            else combatTicks = 0;

            // The pre-decrement ends the form on the tick formTicks reaches 0. Death also ends it,
            // so the modifiers and the cooldown never outlive the entity's combat.
            if (isBlackForm() && (--formTicks <= 0 || !isAlive())) endBlackForm();

            // A mob with AI off or dead never reaches tickVariantAction, so flight and hold are
            // cleaned up here, and a pending transform or meteorite is closed.
            if (isNoAi() || !isAlive()) {
                cancelMeteorite();
                if (combatAction() == TRANSFORM || combatAction() == METEORITE) {
                    finishAction(20);
                }
            }
        }

        super.tick();

        // Dark aura particles while the black form is active.
        if (isBlackForm() && isAlive() && level() instanceof ServerLevel world && tickCount % 3 == 0) {
            world.sendParticles(DARK, getX(), getY() + 1.0d, getZ(),
                    2, 0.22d, 0.55d, 0.22d, 0.005d);
        }
    }

    @Override
    protected boolean tryVariantAction(ServerLevel level, LivingEntity target) {
        // The transform needs one of three triggers. Health at or below 65% of max is 117 of the
        // base 180. The fight must last 140 ticks, or only 60 against a target with at least 80
        // max health.
        if (!isBlackForm() && hasLineOfSight(target) && formCooldown <= 0 && hasSlayer() && (
                getHealth() <= getMaxHealth() * 0.65f
                        || combatTicks >= 20 * 7
                        || (combatTicks >= 60 && target.getMaxHealth() >= 80.0f))) {
            beginAttack(TRANSFORM, target);
            // beginAttack can still refuse, for example when another action is running, so success
            // is judged by whether the action id actually changed.
            return combatAction() == TRANSFORM;
        }
        double distance = distanceTo(target);
        // formTicks must exceed the whole meteorite duration (106). The form then cannot run out
        // mid-flight and cut the action short through endBlackForm.
        if (isBlackForm() && formTicks > METEORITE_DURATION && meteoriteCooldown <= 0 && hasSlayer()
                && distance >= 3.5 && distance <= 18.0) {
            beginAttack(METEORITE, target);
            return combatAction() == METEORITE;
        }
        return super.tryVariantAction(level, target);
    }

    @Override
    public void beginAttack(int id, LivingEntity target) {
        // These guards repeat the tryVariantAction checks, so a direct caller also cannot start a
        // transform or meteorite that breaks cooldown or form rules.
        if (id == TRANSFORM || id == METEORITE) {
            if (combatAction() != 0 || !hasSlayer() || !canFight(target)
                    || (id == TRANSFORM && !hasLineOfSight(target))) return;
            if (id == TRANSFORM && (isBlackForm() || formCooldown > 0)) return;
            if (id == METEORITE && (!isBlackForm() || formTicks <= METEORITE_DURATION || meteoriteCooldown > 0)) return;
            equip(false);
        }
        super.beginAttack(id, target);
        // Only after super has really started the meteorite: aim from body centre to body centre,
        // clear any old finish time, and start the 140-tick meteorite cooldown. Emptying the route
        // makes the first flight tick plan a fresh one.
        if (combatAction() == METEORITE && id == METEORITE) {
            rushDirection = target.position().add(0.0d, target.getBbHeight() * 0.5d, 0.0d)
                    .subtract(position().add(0.0d, getBbHeight() * 0.5d, 0.0d))
                    .normalize();
            entityData.set(RUSH_FINISH, -1);
            meteoriteCooldown = 20 * 7;
            flightRoute.clear();
            routeRefresh = 0;
        }
    }

    @Override
    protected boolean tickVariantAction(ServerLevel level, LivingEntity target, int id, int time) {
        if (id != TRANSFORM && id != METEORITE) {
            return super.tickVariantAction(level, target, id, time);
        }
        // A lost or unfightable target ends either action at once and cleans up any flight or
        // hold.
        if (target == null || !canFight(target)) {
            cancelMeteorite();
            finishAction(20);
            return true;
        }
        // Cancels walking input and horizontal drift so only vertical motion remains. The
        // meteorite sets position through move, not through velocity.
        setXxa(0.0f);
        setZza(0.0f);
        setDeltaMovement(0.0d, getDeltaMovement().y, 0.0d);

        if (id == TRANSFORM) {
            level.sendParticles(DARK, getX(), getY() + 1.0d, getZ(), 6, 0.4d, 0.7d, 0.4d, 0.015d);
            if (time == 1) playSound(SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f);
            // The charge lasts 20 ticks of particles; the form switches on at tick 20, with a
            // short 8-tick finish.
            if (time >= 20) {
                activateBlackForm();
                finishAction(8);
            }
            return true;
        }

        // The form can end during the action, from a subclass calling limitBlackForm, for example,
        // so flight stops here.
        if (!isBlackForm()) {
            restoreGravity();
            finishAction(20);
            return true;
        }

        // Runs on every tick, including windup and tail, because a held victim may become ready at
        // any point after lockMeteorite.
        tickCut(level, time);
        if (time >= METEORITE_WINDUP && meteoriteFinishTime() < 0) {
            // Flies from tick 10 until tick 79 while no finish time is set. A zero aim direction,
            // as when the target's centre matches his own, gives a length below 0.5 and ends the
            // flight at once.
            if (time < 80 && !(rushDirection.lengthSqr() < 0.5d)) tickMeteorite(level, target);
            else finishMeteorite();
        }
        // The action closes at tick 106, or 24 ticks after the flight ended. A finish at tick 40
        // closes at 64.
        if (time >= METEORITE_DURATION
                || (meteoriteFinishTime() >= 0 && time >= meteoriteFinishTime() + 24)) {
            restoreGravity();
            finishAction(20);
        }
        return true;
    }

    protected int formDuration() { return FORM_DURATION; }

    protected double formStrength() { return 0.5d; }

    // Lets subclasses force the black form on for at least the given ticks.
    protected final void ensureBlackForm(int minimumTicks) {
        if (!isBlackForm()) activateBlackForm();
        formTicks = Math.max(formTicks, minimumTicks);
    }

    protected final void limitBlackForm(int maximumTicks) {
        // Negative limits count as 0. A value of 0 ends the form on the next server tick, because
        // the decrement in tick drops it to -1.
        formTicks = Math.min(formTicks, Math.max(0, maximumTicks));
    }

    /**
     * Resets the remaining time but leaves formCooldown alone; the cooldown begins only when the
     * form ends.
     */
    private void activateBlackForm() {
        entityData.set(BLACK, true);
        formTicks = formDuration();
        applyPower();
        playSound(SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.65f);
    }

    private void applyPower() {
        // ADD_MULTIPLIED_TOTAL scales the final value. With formStrength 0.5 and no other
        // modifiers, attack 11 becomes 16.5 and speed 0.33 becomes about 0.38. Armor and knockback
        // resistance gain flat amounts.
        modifier(Attributes.ATTACK_DAMAGE, formStrength(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(Attributes.MOVEMENT_SPEED, 0.15d, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(Attributes.ARMOR, 2.0d, AttributeModifier.Operation.ADD_VALUE);
        modifier(Attributes.KNOCKBACK_RESISTANCE, 0.15d, AttributeModifier.Operation.ADD_VALUE);
    }

    private void modifier(Holder<Attribute> attribute, double value, AttributeModifier.Operation operation) {
        AttributeInstance instance = getAttribute(attribute);
        // Removing first lets a reapply replace the modifier instead of clashing with one that has
        // the same id. Transient modifiers are not saved, so readAdditionalSaveData adds them
        // again.
        instance.removeModifier(POWER);
        instance.addTransientModifier(new AttributeModifier(POWER, value, operation));
    }

    private void endBlackForm() {
        entityData.set(BLACK, false);
        formTicks = 0;
        // The 600-tick cooldown starts from the end of the form, whatever ended it.
        formCooldown = FORM_COOLDOWN;
        cancelMeteorite();
        for (var attribute : List.of(Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED,
                Attributes.ARMOR, Attributes.KNOCKBACK_RESISTANCE)) {
            getAttribute(attribute).removeModifier(POWER);
        }
        if (combatAction() == METEORITE) finishAction(20);
    }

    private void cancelMeteorite() {
        if (impactHold != null) {
            impactHold.release();
            impactHold = null;
        }
        // The stop visual goes out only if a flight or a lock was actually running, so idle calls
        // from tick send no packets.
        if (flying || cutTarget != null) meteoriteVisual(2, position(), 0);
        cutTarget = null;
        restoreGravity();
    }

    private void restoreGravity() {
        // Does nothing unless this class turned gravity off. Clearing motion and fallDistance
        // stops the flight from carrying on or counting as a fall when he lands.
        if (flying) {
            setNoGravity(previousGravity);
            setDeltaMovement(Vec3.ZERO);
            hasImpulse = true;
            fallDistance = 0.0f;
            flying = false;
        }
    }

    // Modes: 0 flight start, 1 impact, 2 stop, 3 lock on target.
    private void meteoriteVisual(int mode, Vec3 position, int duration) {
        // Clients are told through a payload carrying the mode, position, current rush direction
        // and duration, sent to players tracking this entity.
        if (!(level() instanceof ServerLevel world)) return;
        var payload = new CloverBlackMeteoriteVisualPayload(mode, getUUID(), position.x, position.y, position.z,
                (float) rushDirection.x, (float) rushDirection.y, (float) rushDirection.z, duration, getId());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(this, payload);
    }

    private void finishMeteorite() {
        // Recording the current action tick stops further flight ticks and starts the 24-tick
        // countdown in tickVariantAction.
        entityData.set(RUSH_FINISH, actionTime());
        restoreGravity();
        meteoriteVisual(2, position(), 0);
    }

    private void lockMeteorite(LivingEntity victim) {
        // If no hold can be made the flight simply ends with no hit. Otherwise the finish time is
        // set at once, so flight stops while the hold plays out.
        impactHold = AstaImpactHold.begin(this, victim, rushDirection, 10, previousGravity);
        if (impactHold == null) {
            finishMeteorite();
            return;
        }
        entityData.set(RUSH_FINISH, actionTime());
        cutTarget = victim.getUUID();
        cutPoint = victim.getBoundingBox().getCenter();
        meteoriteVisual(3, cutPoint, 10);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.8f, 0.58f);
    }

    private void tickCut(ServerLevel level, int time) {
        if (impactHold == null) return;
        // While the hold is still waiting, a release from elsewhere aborts the whole cut. Only a
        // ready hold goes on to the hit.
        if (!impactHold.ready()) {
            if (impactHold.released()) cancelMeteorite();
            return;
        }
        LivingEntity victim = impactHold.target();
        impactHold.release();
        impactHold = null;
        cutTarget = null;
        restoreGravity();
        // The target is checked again at impact, since it may have become immune or moved behind
        // cover during the hold.
        if (!canDamageTarget(victim) || !hasLineOfSight(victim)) {
            meteoriteVisual(2, position(), 0);
            return;
        }
        // Base damage 12 scaled by combatDamageScale(). Knockback is sent along the flight
        // direction with a small upward lift, and hurtMarked makes the new velocity reach the
        // victim's client.
        if (victim.hurt(damageSources().mobAttack(this), (float) (12.0d * combatDamageScale()))) {
            setLastHurtMob(victim);
        }
        victim.setDeltaMovement(rushDirection.scale(1.15d).add(0.0d, 0.22d, 0.0d));
        victim.hasImpulse = true;
        victim.hurtMarked = true;
        meteoriteVisual(1, cutPoint, 28);
        net.ixnetix.network.CloverBlackMeteoriteServerHandler.spawnImpactParticles(level, cutPoint, rushDirection);
        net.ixnetix.network.CloverMagicServerHandler.sendSpellScreenShake(level, cutPoint, 96.0f, 26, 2.35f, 11);
        playSound(SoundEvents.TRIDENT_THUNDER.value(), 2.7f, 1.62f);
        playSound(SoundEvents.WARDEN_SONIC_BOOM, 2.9f, 1.28f);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 3.4f, 0.42f);
    }

    private void tickMeteorite(ServerLevel level, LivingEntity target) {
        // First flight tick only: saves the gravity state, then goes weightless and sends the
        // flight-start visual, which lasts 70 ticks.
        if (!flying) {
            previousGravity = isNoGravity();
            flying = true;
            setNoGravity(true);
            playSound(SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.5f, 0.62f);
            meteoriteVisual(0, position(), 70);
        }
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0.0f;
        // Replans when the route is empty. Otherwise it replans at most every 6 ticks, and only if
        // the target has moved more than 1 block (squared distance above 1) since the last plan.
        if (flightRoute.isEmpty() || actionTime() >= routeRefresh
                && routeTarget.distanceToSqr(target.position()) > 1.0d) {
            routeTarget = target.position();
            flightRoute = AstaFlightRoute.find(level, this, routeTarget);
            routeRefresh = actionTime() + 6;
            if (flightRoute.isEmpty()) { finishMeteorite(); return; }
        }
        // Six substeps per tick, each one sixth of the flight speed for this tick, so hit and
        // collision tests run along the path rather than once per full jump.
        for (int i = 0; i < 6; i++) {
            // Drops waypoints already reached (within 0.001 blocks) but always keeps the last one
            // as the destination.
            while (flightRoute.size() > 1
                    && position().distanceToSqr(flightRoute.peekFirst()) < 1.0e-6d) flightRoute.removeFirst();
            // Skip the current waypoint while the one after it can be reached without crossing terrain.
            while (flightRoute.size() > 1) {
                Iterator<Vec3> search = flightRoute.iterator();
                search.next();
                Vec3 next = search.next();
                if (!AstaFlightRoute.clear(level, this, position(), next)) break;
                flightRoute.removeFirst();
            }
            Vec3 waypoint = flightRoute.peekFirst();
            rushDirection = waypoint.subtract(position()).normalize();
            // Sitting on the final waypoint gives a zero direction, which counts as arrival and
            // ends the flight.
            if (rushDirection.lengthSqr() < 0.1d) { finishMeteorite(); return; }

            lookAt(EntityAnchorArgument.Anchor.EYES, getEyePosition().add(rushDirection));
            setYBodyRot(getYRot());
            // Step length is capped at the distance to the waypoint, so a fast substep stops on it
            // instead of overshooting.
            Vec3 movement = rushDirection.scale(Math.min(
                    CloverBlackMeteoriteServerHandler.flightSpeed(actionTime() - 10) / 6.0d,
                    position().distanceTo(waypoint)));
            // Looks 1.5 blocks ahead from body height, cut short at the first solid block, so
            // nobody behind a wall is picked as a victim.
            Vec3 sweepFrom = position().add(0.0d, getBbHeight() * 0.5d, 0.0d);
            Vec3 sweepTo = sweepFrom.add(rushDirection.scale(1.5d));
            BlockHitResult blocked = level.clip(new ClipContext(sweepFrom, sweepTo,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            sweepTo = blocked.getLocation();
            LivingEntity victim = null;
            double best = Double.MAX_VALUE;
            // Of all living, non-spectator entities whose slightly padded box the sweep crosses,
            // the one hit closest to the start wins.
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(sweepFrom, sweepTo).inflate(0.55d),
                    entity -> entity != this && entity.isAlive() && !entity.isSpectator())) {
                var hit = candidate.getBoundingBox().inflate(0.25d).clip(sweepFrom, sweepTo);
                if (hit.isPresent() && sweepFrom.distanceToSqr(hit.get()) < best) {
                    victim = candidate;
                    best = sweepFrom.distanceToSqr(hit.get());
                }
            }
            // Any victim ends this tick's flight, either by locking on or, if it can't be damaged
            // or seen, by finishing with no hit.
            if (victim != null) {
                if (canDamageTarget(victim) && hasLineOfSight(victim)) lockMeteorite(victim);
                else finishMeteorite();
                return;
            }
            // A blocked step or one that barely moves (under 0.0001 blocks) empties the route. The
            // next tick then replans, because an empty route forces a new search.
            if (!level.noCollision(this, getBoundingBox().move(movement))) { flightRoute.clear(); return; }
            Vec3 movementStart = position();
            move(MoverType.SELF, movement);
            if (position().distanceToSqr(movementStart) < 1.0e-8d) { flightRoute.clear(); return; }
            // Dispellable magic inside the box stretched along the flight direction is cut if it
            // is in line of sight.
            for (Entity magic : level.getEntities(this, getBoundingBox().expandTowards(rushDirection),
                    CloverBlackMeteoriteServerHandler::isDispellableMagic))
                if (hasLineOfSight(magic)) CloverAntiMagicWeaponCutHandler.cut(level, this, magic);
            level.sendParticles(DARK, getX(), getY() + 0.9d, getZ(), 2, 0.25d, 0.35d, 0.25d, 0.0d);
            level.sendParticles(RED, getX(), getY() + 0.8d, getZ(), 1, 0.3d, 0.3d, 0.3d, 0.0d);
        }
        hasImpulse = true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("WitchFormTicks", formTicks);
        tag.putInt("WitchFormCooldown", formCooldown);
        tag.putInt("WitchMeteoriteCooldown", meteoriteCooldown);
        tag.putBoolean("WitchFlying", flying);
        tag.putBoolean("WitchPreviousGravity", previousGravity);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Meteorite is a runtime flight state. If it was saved mid-flight, restore the pre-flight
        // gravity state so the character is not left in NoGravity.
        if (tag.getBoolean("WitchFlying")) setNoGravity(tag.getBoolean("WitchPreviousGravity"));
        flying = false;
        cutTarget = null;
        finishAction(20);
        entityData.set(RUSH_FINISH, -1);
        // Saved form time is clamped to 0 through formDuration(), and the synced flag is derived
        // from it. The transient modifiers are then stripped and applied again to match.
        formTicks = Math.max(0, Math.min(formDuration(), tag.getInt("WitchFormTicks")));
        formCooldown = Math.max(0, tag.getInt("WitchFormCooldown"));
        meteoriteCooldown = Math.max(0, tag.getInt("WitchMeteoriteCooldown"));
        entityData.set(BLACK, formTicks > 0);
        for (var attribute : List.of(Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED,
                Attributes.ARMOR, Attributes.KNOCKBACK_RESISTANCE)) {
            getAttribute(attribute).removeModifier(POWER);
        }
        if (isBlackForm()) applyPower();
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // REPLACE swaps any earlier placement rule for this type. Spawning is ground-based, tested
        // on the motion-blocking heightmap that skips leaves, and goes through
        // CloverCharacterSpawning.check with a filter matching AstaEntity instances.
        event.register(IxnetixModEntities.ASTA_WITCH_FOREST.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverCharacterSpawning.check(
                        type, world, reason, pos, random, entity -> entity instanceof AstaEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Base stats the form builds on: 180 health, 11 attack, 8 armor and 0.30 knockback resistance,
     * with step height 1 for climbing full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 180.0d)
                .add(Attributes.MOVEMENT_SPEED, 0.33d)
                .add(Attributes.ARMOR, 8.0d).add(Attributes.ARMOR_TOUGHNESS, 0.0d)
                .add(Attributes.ATTACK_DAMAGE, 11.0d)
                .add(Attributes.FOLLOW_RANGE, 36.0d).add(Attributes.KNOCKBACK_RESISTANCE, 0.30d)
                .add(Attributes.STEP_HEIGHT, 1.0d);
    }
}
