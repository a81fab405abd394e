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
 * One type for the spell vehicles: the Heavenly Wind Ark, Dux Leo and the smoke cart (Hustling Lazy
 * Car), told apart by custom name. CloverHeavenlyWindArkServerHandler boards, steers and ends them;
 * SpellVehiclePassengerMixin limits their riders and HeavenlyWindArkEntityMixin seats them.
 */
public class HeavenlyWindArkEntity extends PathfinderMob {
    public HeavenlyWindArkEntity(EntityType<HeavenlyWindArkEntity> type, Level world) {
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
        // HeavenlyWindArkEntityMixin replaces this with the seat offsets of the handler.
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
