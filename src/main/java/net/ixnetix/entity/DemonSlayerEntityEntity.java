package net.ixnetix.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * The placed Demon-Slayer Sword that its owner rides. CloverDemonSlayerFlightHandler spawns it,
 * stores its owner and inputs, flies it and picks it up; DemonSlayerEntityMixin seats the rider.
 */
public class DemonSlayerEntityEntity extends PathfinderMob {
    private static final EntityDataAccessor<Boolean> BLACK_VISUAL =
            SynchedEntityData.defineId(DemonSlayerEntityEntity.class, EntityDataSerializers.BOOLEAN);

    public DemonSlayerEntityEntity(EntityType<DemonSlayerEntityEntity> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BLACK_VISUAL, false);
    }

    @Override
    protected void registerGoals() {
    }

    /**
     * The flight handler sets this each tick from the owner's transformation; it is synced so the
     * renderer draws the black blade instead of the red one.
     */
    public boolean isBlackVisual() {
        return this.entityData.get(BLACK_VISUAL);
    }

    public void setBlackVisual(boolean black) {
        this.entityData.set(BLACK_VISUAL, black);
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // DemonSlayerEntityMixin replaces this with a fixed standing seat on the blade.
        return super.getPassengerRidingPosition(passenger);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }
}
