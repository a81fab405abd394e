package net.ixnetix.entity;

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
 * The wind hawk of Swift White Hawk and Silver Eagle, either a dash that strikes along its heading
 * or a hawk that its caster rides, told apart by custom name. CloverSwiftWhiteHawkServerHandler
 * flies it, hits with it and ends it; SwiftWhiteHawkEntityMixin seats the rider.
 */
public class SwiftWhiteHawkEntity extends PathfinderMob {
    public SwiftWhiteHawkEntity(EntityType<SwiftWhiteHawkEntity> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // SwiftWhiteHawkEntityMixin replaces this with a fixed seat on the hawk's back.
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
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }
}
