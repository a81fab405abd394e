// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, owner.getX(), owner.getEyeY() - 0.1D, owner.getZ(), level);
        setOwner(owner);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    protected double getDefaultGravity() { return 0.03D; }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        // Minecraft looks for hits on both sides, and NeoForge lets ProjectileImpactEvent cancel
        // one, while this stub checks on the server only and posts no event.
        if (!level().isClientSide()) {
            HitResult hit = findHit(from, from.add(getDeltaMovement()));
            if (hit.getType() != HitResult.Type.MISS) {
                hitTargetOrDeflect(hit);
                if (isRemoved()) return;
            }
        }
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(isInWater() ? 0.8D : 0.99D));
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0D, -getDefaultGravity(), 0.0D));
    }
}
