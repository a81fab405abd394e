/*
 * Defines a summoned-only monster whose shield pool soaks damage and whose volley timing is shared
 * with clients through synced data. Volley start time, shield-broken-until time and a unit aim
 * vector are synced; the guard pool is a plain field, kept only on the instance that calls absorb.
 * beginVolley stamps the start time, and volleyAge and portOpen derive the volley phase from the
 * current game time. When absorb drains the guard, the shield goes down for a fixed span and the
 * running volley is cancelled. Each server tick first asks CloverCarl.valid whether the entity may
 * stay; combat is run by CloverCarl.combat after the vanilla AI step.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverCarl;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class No1CarlEntity extends Monster {
    public No1CarlEntity(EntityType<No1CarlEntity> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setNoAi(false);
    }

    /**
     * Holds the game time a volley began; the default of -1000 makes volleyAge far larger than 20,
     * so no volley reads as running.
     */
    private static final EntityDataAccessor<Long> VOLLEY = SynchedEntityData.defineId(No1CarlEntity.class, EntityDataSerializers.LONG);
    /**
     * Game time until which the shield is down; the default of 0 means it is up from the start.
     */
    private static final EntityDataAccessor<Long> BROKEN_UNTIL = SynchedEntityData.defineId(No1CarlEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.defineId(No1CarlEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Unsynced pool of damage the shield can take before breaking; absorb refills it to 48 when it
     * breaks.
     */
    private float guard = 48.0F;

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VOLLEY, -1000L);
        builder.define(BROKEN_UNTIL, 0L);
        builder.define(AIM, new Vector3f(0, 0, 1));
    }

    public void beginVolley(Vec3 aim) {
        // Stored normalized, so aim() always returns a unit vector whatever length the caller
        // passed.
        this.entityData.set(AIM, aim.normalize().toVector3f());
        this.entityData.set(VOLLEY, this.level().getGameTime());
    }

    public Vec3 aim() {
        return new Vec3(this.entityData.get(AIM));
    }

    public int volleyAge() {
        // Elapsed ticks since the volley stamp, capped at Integer.MAX_VALUE before the cast: at
        // game time 5000 with the default stamp, the age is 6000.
        return (int) Math.min(Integer.MAX_VALUE, this.level().getGameTime() - this.entityData.get(VOLLEY));
    }

    // The port is open from tick 12 up to tick 20 of a volley.
    public boolean portOpen() {
        // For a volley stamped at tick 1000, this holds for game times 1012 through 1019.
        return this.volleyAge() >= 12 && this.volleyAge() < 20;
    }

    public boolean shieldUp() {
        // Down while dead, and down while game time is below the BROKEN_UNTIL stamp.
        return this.isAlive() && this.level().getGameTime() >= this.entityData.get(BROKEN_UNTIL);
    }

    /**
     * Reports 0 while the shield is down, which makes absorb spend nothing then.
     */
    public float guard() {
        return this.shieldUp() ? this.guard : 0F;
    }

    // Breaking the guard takes the shield offline for 100 ticks and cancels the current volley.
    public float absorb(float amount) {
        // With guard 48, a 30 hit spends 30 and leaves 18; a second 30 hit spends only 18, drains
        // the guard to 0 and breaks the shield.
        float spent = Math.min(amount, this.guard());
        this.guard -= spent;
        if (this.guard <= 0F) {
            this.entityData.set(BROKEN_UNTIL, this.level().getGameTime() + 100L);
            this.entityData.set(VOLLEY, -1000L);
            // The pool is refilled at once, but guard() still reports 0 until the broken span
            // ends.
            this.guard = 48.0F;
        }
        return spent;
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("CarlGuard", this.guard);
        tag.putLong("CarlBrokenUntil", this.entityData.get(BROKEN_UNTIL));
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CarlGuard"))
            this.guard = Math.clamp(tag.getFloat("CarlGuard"), 0.01F, 48.0F);
        // A save without this key yields 0, which leaves the shield up.
        this.entityData.set(BROKEN_UNTIL, tag.getLong("CarlBrokenUntil"));
    }

    public void tick() {
        // Clients always tick normally; on the server, an entity that CloverCarl.valid rejects is
        // discarded and skips super.tick.
        if (!(this.level() instanceof ServerLevel level) || CloverCarl.valid(this, level)) {
            super.tick();
            return;
        }

        this.discard();
    }

    protected void customServerAiStep() {
        super.customServerAiStep();
        // Runs the CloverCarl combat logic after the vanilla server AI step on every such step.
        CloverCarl.combat(this);
    }

    protected void registerGoals() {
        super.registerGoals();
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(5, new FloatGoal(this));
    }

    public SoundEvent getHurtSound(DamageSource ds) {
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
    }

    public SoundEvent getDeathSound() {
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Replaces the default placement check with CloverCharacterSpawning.summonedOnly.
        event.register(IxnetixModEntities.NO_1_CARL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
        builder = builder.add(Attributes.MAX_HEALTH, 38.0D);
        builder = builder.add(Attributes.ARMOR, 0.0D);
        builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0D);
        builder = builder.add(Attributes.FOLLOW_RANGE, 16.0D);
        builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
        return builder;
    }
}
