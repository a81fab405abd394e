// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }

    public void setTame(boolean tame, boolean applySideEffects) {
        this.tame = tame;
        if (applySideEffects) applyTamingSideEffects();
    }

    protected void applyTamingSideEffects() {}

    /**
     * The game's method also fires the tame-animal advancement trigger for a server player; here
     * only the tame flag and owner are set.
     */
    public void tame(Player player) {
        setTame(true, true);
        setOwnerUUID(player.getUUID());
    }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; }

    @Override
    public LivingEntity getOwner() { return OwnableEntity.super.getOwner(); }

    public boolean isOwnedBy(LivingEntity entity) { return entity != null && entity.getUUID().equals(ownerUUID); }
    /**
     * Empty here, while the game's method stores the sitting pose in the entity's synced data
     * flags.
     */
    public void setInSittingPose(boolean sitting) {}
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean ordered) { this.orderedToSit = ordered; }
    public boolean unableToMoveToOwner() { return isOrderedToSit() || isPassenger() || getOwner() != null && getOwner().isSpectator(); }
    public boolean shouldTryTeleportToOwner() {
        LivingEntity owner = getOwner();
        return owner != null && distanceToSqr(owner) >= 144.0D;
    }

    /**
     * The game's method tries random safe spots near the owner; this stub puts the mob on the
     * owner's block centre without checks.
     */
    public void tryToTeleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null) return;
        BlockPos pos = owner.blockPosition();
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, getYRot(), getXRot());
        getNavigation().stop();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner) return true;
            if (owner != null) return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            tame = true;
        }
        orderedToSit = tag.getBoolean("Sitting");
    }
}
