/*
 * A flying boss monster run by a small action state machine whose current action and start tick
 * live in synched entity data, so actionAge can be worked out on either side. beginIntro puts it
 * into INTRO, where it ignores most damage and rises for a while before taking its saved target.
 * After that, tick handles the running action, and from IDLE fight picks the next attack once
 * nextAttack has passed; every attack returns through RECOVERY via recover. While the anti-magic
 * effect is active, it starts no freezing-sun charge and no volley, and its volley cases fire no
 * shots. The ice, fire and sun helpers hold attack state that remove clears, and the intro state
 * and sun cooldown are written to and read from NBT.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.CloverDemonFire;
import net.ixnetix.network.CloverDemonIce;
import net.ixnetix.network.CloverFreezingSun;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class LilithNaamahFusionEntity extends Monster {

    /**
     * Values stored in ACTION: IDLE hands control to fight, and each other value has its own
     * branch in tick or tickIntro.
     */
    public static final int IDLE = 0;
    public static final int INTRO = 1;
    public static final int CHARGE = 2;
    public static final int RELEASE = 3;
    public static final int VOLLEY = 4;
    public static final int SLASH = 5;
    public static final int RECOVERY = 6;

    /**
     * Both values are synched, so actionAge and the animation getters give the same timing on
     * either side.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(LilithNaamahFusionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.defineId(LilithNaamahFusionEntity.class, EntityDataSerializers.LONG);
    /**
     * Position given to beginIntro, kept as a float vector for syncing and read back by
     * corpseCenter.
     */
    private static final EntityDataAccessor<Vector3f> CORPSE =
            SynchedEntityData.defineId(LilithNaamahFusionEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> ICE_FELL =
            SynchedEntityData.defineId(LilithNaamahFusionEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Shown to each player that starts tracking this entity and hidden when tracking stops; name
     * and progress are refreshed every server tick.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private final CloverDemonIce ice = new CloverDemonIce(this);
    private final CloverDemonFire fire = new CloverDemonFire(this);
    private final CloverFreezingSun sun = new CloverFreezingSun(this);
    /**
     * Passed to every fire bolt and ice needle, and replaced with empty maps when a volley starts,
     * so the three shots of one volley share them and nothing carries into the next.
     */
    private Map<UUID, Float> fireBudget = new HashMap<>();
    private Map<UUID, Float> iceBudget = new HashMap<>();
    /**
     * Only set during INTRO; resolved to an entity when the intro ends, then cleared.
     */
    private UUID openingTarget;
    private long nextSun;
    /**
     * Both are absolute game times in ticks.
     */
    private long nextAttack;
    /**
     * Counts started volleys: every third one starts an ice eruption, and its parity picks which
     * side fight circles on.
     */
    private int combo;
    /**
     * Anti-magic state from the previous tick, so the fire is cleared only on the tick the effect
     * begins.
     */
    private boolean wasSealed;

    public LilithNaamahFusionEntity(EntityType<LilithNaamahFusionEntity> type, Level level) {
        super(type, level);
        xpReward = 140;
        setPersistenceRequired();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return EntityDimensions.scalable(1.4f, 3.8f).withEyeHeight(2.85f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE);
        data.define(ACTION_START, 0L);
        data.define(CORPSE, new Vector3f());
        data.define(ICE_FELL, false);
    }

    public int fusionAction() {
        return entityData.get(ACTION);
    }

    /**
     * Ticks since the running action began, plus the partial tick; e.g. start 100, game time 105,
     * partial .5 gives 5.5. Never negative.
     */
    public float actionAge(float partialTick) {
        return Math.max(0F, level().getGameTime() - entityData.get(ACTION_START) + partialTick);
    }

    public Vec3 corpseCenter() {
        return new Vec3(entityData.get(CORPSE));
    }

    public boolean iceFell() {
        return entityData.get(ICE_FELL);
    }

    /**
     * Refills health, stores the intro data, keeps only the target's UUID (null allowed) and turns
     * off gravity for the rise.
     */
    void beginIntro(Vec3 corpse, boolean lilithFell, LivingEntity target) {
        setHealth(getMaxHealth());
        entityData.set(CORPSE, corpse.toVector3f());
        entityData.set(ICE_FELL, lilithFell);
        openingTarget = target == null ? null : target.getUUID();
        action(INTRO);
        setNoGravity(true);
    }

    /**
     * Restarts the age at zero each time, even when the same action is set again.
     */
    private void action(int next) {
        entityData.set(ACTION_START, level().getGameTime());
        entityData.set(ACTION, next);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return getTarget() == null && fusionAction() == IDLE && super.canUse();
            }
        });
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Looks for a new player only after the intro and while the current target fails valid, so
        // a valid target is never swapped out.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true) {
            @Override
            public boolean canUse() {
                return fusionAction() != INTRO
                        && !LilithNaamahFusionEntity.this.valid(LilithNaamahFusionEntity.this.getTarget())
                        && super.canUse();
            }
        });
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // During the intro only damage that bypasses invulnerability gets through.
        if (fusionAction() == INTRO && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        bar.setName(getDisplayName());
        bar.setProgress(getHealth() / getMaxHealth());
        // Runs even during the intro and with AI off, before those early returns.
        sun.tickFlight(server);
        if (fusionAction() == INTRO) {
            tickIntro(server);
            return;
        }
        if (isNoAi()) return;

        boolean sealed = hasEffect(IxnetixModMobEffects.ANTI_MAGIC);
        ice.tick();
        if (sealed) {
            if (!wasSealed) fire.clear();
            // A charge broken by anti-magic is cancelled and followed by 14 ticks of recovery.
            if (fusionAction() == CHARGE) { sun.cancelCharge(server); recover(14); }
        } else {
            fire.tick();
        }
        wasSealed = sealed;

        LivingEntity target = getTarget();
        // Losing the target drops any charge, returns to IDLE and gives gravity back, so it falls
        // instead of hovering.
        if (!valid(target)) {
            if (target != null) setTarget(null);
            if (fusionAction() == CHARGE) sun.cancelCharge(server);
            if (fusionAction() != IDLE) action(IDLE);
            setNoGravity(false);
            getNavigation().stop();
            return;
        }
        getLookControl().setLookAt(target, 35F, 40F);
        // Age is truncated to whole ticks; the exact checks below rely on it rising by one each
        // server tick, so each fires once per action.
        int age = (int) actionAge(0F);
        switch (fusionAction()) {
            case CHARGE -> {
                // tickCharge returning false ends the charge and starts the release.
                if (!sun.tickCharge(server, target, age)) action(RELEASE);
            }
            case RELEASE -> {
                brake();
                if (age >= 10) recover(16);
            }
            case VOLLEY -> {
                brake();
                // Up to three shots, at ages 8, 13 and 18, then 13 ticks of recovery from age 22.
                if (!sealed && (age == 8 || age == 13 || age == 18)) volley(target, age);
                if (age >= 22) recover(13);
            }
            case SLASH -> {
                // Dashes for seven ticks toward a point .35 above the target's feet, then hits at
                // age 7 only within sqrt(23), about 4.8 blocks, with line of sight.
                if (age < 7) flyToward(target.position().add(0, .35, 0), .54);
                if (age == 7
                        && distanceToSqr(target) <= 23
                        && hasLineOfSight(target)
                        && doHurtTarget(target)) {
                    target.knockback(1.2, getX() - target.getX(), getZ() - target.getZ());
                    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, .52F);
                }
                if (age > 8) brake();
                if (age >= 16) recover(10);
            }
            case RECOVERY -> {
                brake();
                // Waits until the cooldown set by recover has passed.
                if (level().getGameTime() >= nextAttack) action(IDLE);
            }
            default -> fight(server, target, sealed);
        }
    }

    /**
     * Intro timeline: heartbeat at age 1, a rise of .095 per tick from 22 to 46 while the space
     * just above is free, sounds at 25 and 47, and the end at 70.
     */
    private void tickIntro(ServerLevel level) {
        int age = (int) actionAge(0F);
        brake();
        if (age == 1) playSound(SoundEvents.WARDEN_HEARTBEAT, 2.8F, .55F);
        if (age >= 22 && age < 47 && open(new Vec3(0, .13, 0))) setDeltaMovement(0, .095, 0);
        if (age == 25) playSound(SoundEvents.BEACON_POWER_SELECT, 2.5F, .56F);
        if (age == 47) {
            playSound(SoundEvents.WARDEN_SONIC_BOOM, 2.8F, .78F);
            playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 2.3F, .73F);
        }
        if (age < 70) return;
        // The saved target may be gone or out of range; then no target is set here and the
        // targeting goals pick one.
        if (openingTarget != null
                && level.getEntity(openingTarget) instanceof LivingEntity target
                && valid(target)) {
            setTarget(target);
        }
        openingTarget = null;
        // Both cooldowns expire 6 ticks after the intro, so the sun charge is the first attack
        // tried.
        nextAttack = nextSun = level.getGameTime() + 6;
        action(IDLE);
    }

    /**
     * Attack priority once nextAttack has passed: freezing sun within 52 blocks (600-tick cooldown
     * if it starts, retry after 30 if begin refuses), slash within sqrt(19), about 4.4 blocks,
     * with line of sight, then a volley within 43 blocks with line of sight.
     */
    private void fight(ServerLevel server, LivingEntity target, boolean sealed) {
        long now = server.getGameTime();
        double distance = distanceToSqr(target);
        if (now >= nextAttack) {
            if (!sealed && now >= nextSun && distance < 52 * 52) {
                if (sun.begin(server, target)) {
                    nextSun = now + 600;
                    action(CHARGE);
                    return;
                }
                nextSun = now + 30;
            }
            if (distance < 19 && hasLineOfSight(target)) {
                action(SLASH);
                return;
            }
            if (!sealed && distance < 43 * 43 && hasLineOfSight(target)) {
                iceBudget = new HashMap<>();
                fireBudget = new HashMap<>();
                action(VOLLEY);
                if (++combo % 3 == 0) ice.beginEruption(target.position());
                return;
            }
        }
        // With no attack started it flies to a point beside the target: 8 blocks out with line of
        // sight and no anti-magic, else 2, shifted 3.2 to one side unless sealed, raised 3.1 when
        // more than 6 blocks away (36 squared), else 1.1, or .25 while sealed.
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize();
        Vec3 side = new Vec3(away.z, 0, -away.x).scale(combo % 2 == 0 ? 1 : -1);
        Vec3 destination = target.position()
                .add(away.scale(!sealed && hasLineOfSight(target) ? 8 : 2))
                .add(side.scale(sealed ? 0 : 3.2))
                .add(0, sealed ? .25 : distance > 36 ? 3.1 : 1.1, 0);
        // When the flight step is blocked it uses ground pathing with gravity, at most every 8th
        // tick.
        if (!flyToward(destination, sealed ? .26 : .41) && tickCount % 8 == 0) {
            setNoGravity(false);
            getNavigation().moveTo(target, 1.25);
        }
    }

    private void volley(LivingEntity target, int age) {
        // Hands sit .65 to either side of the body at 72% of its height; the aim leads the target
        // by three ticks of its current velocity.
        Vec3 side = Vec3.directionFromRotation(0, yBodyRot + 90).scale(.65);
        Vec3 middle = position().add(0, getBbHeight() * .72, 0);
        Vec3 aim = target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(3));
        Vec3 fireHand = middle.subtract(side), iceHand = middle.add(side);
        // The first shot is a claw when the target is within 15 blocks (225 squared); otherwise
        // every shot is a bolt.
        if (age == 8 && distanceToSqr(target) < 225) fire.claw(fireHand, aim.subtract(fireHand).normalize());
        else fire.bolt(fireHand, aim.subtract(fireHand).normalize(), fireBudget);
        ice.spawnNeedle(iceHand, aim.subtract(iceHand).normalize(), iceBudget);
        playSound(SoundEvents.BLAZE_SHOOT, 1.35F, .65F + age * .023F);
    }

    /**
     * Besides the shared combat check, the target must not be allied and must be within 64 blocks,
     * matching FOLLOW_RANGE.
     */
    private boolean valid(LivingEntity target) {
        return CloverCharacterCombat.valid(this, target) && !isAlliedTo(target) && distanceToSqr(target) < 64 * 64;
    }

    private void recover(int ticks) {
        action(RECOVERY);
        nextAttack = level().getGameTime() + ticks;
    }

    /**
     * True when the bounding box moved by step collides with no blocks.
     */
    public boolean open(Vec3 step) {
        return !level().getBlockCollisions(this, getBoundingBox().move(step)).iterator().hasNext();
    }

    /**
     * The step length is the smaller of speed and 32% of the remaining distance, so it slows near
     * the end: at speed .54 and 1 block away it moves .32. Twice the step must be free; if not it
     * returns false and the motion is left unchanged.
     */
    public boolean flyToward(Vec3 destination, double speed) {
        Vec3 delta = destination.subtract(position());
        Vec3 step = delta.normalize().scale(Math.min(speed, delta.length() * .32));
        if (!open(step.scale(2))) return false;
        getNavigation().stop();
        setNoGravity(true);
        setDeltaMovement(step);
        return true;
    }

    /**
     * Cuts velocity to 35% each tick it is called.
     */
    private void brake() {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().scale(.35));
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Helper state and the boss bar exist only on the server, so cleanup runs only there.
        if (level() instanceof ServerLevel server) {
            sun.clear(server);
            ice.clear();
            fire.clear();
            bar.removeAllPlayers();
        }
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The sun cooldown is always saved; intro data only while INTRO is running.
        super.addAdditionalSaveData(tag);
        tag.putLong("NextFreezingSun", nextSun);
        if (fusionAction() != INTRO) return;
        tag.putInt("FusionIntro", (int) actionAge(0F));
        tag.putDouble("FallenX", corpseCenter().x);
        tag.putDouble("FallenY", corpseCenter().y);
        tag.putDouble("FallenZ", corpseCenter().z);
        tag.putBoolean("IceFell", iceFell());
        if (openingTarget != null) tag.putUUID("FusionTarget", openingTarget);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        nextSun = tag.getLong("NextFreezingSun");
        // Without intro data it resumes in normal flight with gravity.
        if (!tag.contains("FusionIntro")) {
            setNoGravity(false);
            return;
        }
        Vec3 corpse = new Vec3(tag.getDouble("FallenX"), tag.getDouble("FallenY"), tag.getDouble("FallenZ"));
        entityData.set(CORPSE, corpse.toVector3f());
        entityData.set(ICE_FELL, tag.getBoolean("IceFell"));
        entityData.set(ACTION, INTRO);
        // Moves the start back by the saved age, clamped to 0..69, so the intro resumes where it
        // stopped and still ends at 70.
        entityData.set(ACTION_START, level().getGameTime() - Mth.clamp(tag.getInt("FusionIntro"), 0, 69));
        openingTarget = tag.hasUUID("FusionTarget") ? tag.getUUID("FusionTarget") : null;
        setNoGravity(true);
    }

    /**
     * Replaces any spawn placement for this type with the summoned-only rule from
     * CloverCharacterSpawning.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.LILITH_NAAMAH_FUSION.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, .3)
                .add(Attributes.MAX_HEALTH, 540)
                .add(Attributes.ARMOR, 23)
                .add(Attributes.ATTACK_DAMAGE, 23)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.STEP_HEIGHT, 1)
                .add(Attributes.KNOCKBACK_RESISTANCE, .55);
    }
}
