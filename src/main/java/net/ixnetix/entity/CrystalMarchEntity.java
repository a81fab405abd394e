package net.ixnetix.entity;

import net.ixnetix.network.CloverCrystalMarch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * A crystal of Crystal March. CloverCrystalMarch spawns the root crystal and one crystal per step of
 * the march; the root lives 85 ticks and advances the march, every other crystal lives 25 ticks.
 * CrystalMarchRenderer grows and fades it by its age.
 */
public class CrystalMarchEntity extends Monster {
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(CrystalMarchEntity.class, EntityDataSerializers.LONG);

    public CrystalMarchEntity(EntityType<CrystalMarchEntity> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // -1 until markBorn; a crystal from a spawn egg counts its age from tickCount instead.
        builder.define(BORN, -1L);
    }

    /**
     * Records the game time at which the crystal rose. It is synced, so a client that starts
     * tracking the crystal late still draws it at its true age.
     */
    public void markBorn() {
        this.entityData.set(BORN, this.level().getGameTime());
    }

    /**
     * Ticks since markBorn plus the partial tick. For example, a crystal born at game time 100 is
     * 12.5 old at game time 112 with a partial tick of 0.5.
     */
    public float age(float partialTick) {
        long born = this.entityData.get(BORN);
        return (born < 0L ? this.tickCount : this.level().getGameTime() - born) + partialTick;
    }

    @Override
    public void tick() {
        super.tick();
        // Server only: the root crystal advances the march; every crystal expires by its age.
        CloverCrystalMarch.tick(this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong("Born", this.entityData.get(BORN));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Born"))
            this.entityData.set(BORN, tag.getLong("Born"));
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // A cast spell stays in peaceful; only its handler or its lifetime ends it.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }
}
