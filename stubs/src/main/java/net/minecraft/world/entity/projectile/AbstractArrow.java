// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: flies by its motion with gravity and drag, hits entities and blocks, sticks in the ground and despawns. */
public abstract class AbstractArrow extends Projectile {
    public boolean inGround;
    protected int inGroundTime;
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    private int life;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private ItemStack pickupItemStack;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    /**
     * The weapon argument is ignored in this stub, while the real arrow keeps the stack it was
     * fired from for enchantment effects.
     */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupStack, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupStack.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupStack, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1D, owner.getZ(), level, pickupStack, weapon);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    /**
     * This stub defines no synced data, so the crit state is a plain field that never reaches
     * clients, whereas the real arrow keeps it in a synced flag.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected abstract ItemStack getDefaultPickupItem();

    /**
     * This stub gives null, whereas the real arrow returns the arrow-hit sound.
     */
    protected SoundEvent getDefaultHitGroundSoundEvent() { return null; }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }
    public boolean isNoPhysics() { return noPhysics; }
    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }
    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    @Override
    public void tick() {
        super.tick();
        if (shakeTime > 0) shakeTime--;
        if (inGround && !noPhysics) {
            inGroundTime++;
            if (!level().isClientSide()) tickDespawn();
            return;
        }
        inGroundTime = 0;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        if (!noPhysics && !level().isClientSide()) {
            HitResult hit = findHit(from, to);
            if (hit.getType() != HitResult.Type.MISS) {
                hitTargetOrDeflect(hit);
                hasImpulse = true;
                if (isRemoved() || inGround) return;
            }
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 after = getDeltaMovement();
        double horizontal = after.horizontalDistance();
        if (horizontal > 1.0E-7D || Math.abs(after.y) > 1.0E-7D) {
            setYRot((float) (Mth.atan2(after.x, after.z) * (180.0D / Math.PI)));
            setXRot((float) (Mth.atan2(after.y, horizontal) * (180.0D / Math.PI)));
        }
        float drag = isInWater() ? 0.6F : 0.99F;
        setDeltaMovement(after.scale(drag));
        if (!isNoGravity() && !noPhysics) setDeltaMovement(getDeltaMovement().add(0.0D, -0.05D, 0.0D));
    }

    protected void tickDespawn() {
        life++;
        if (life >= 1200) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        float speed = (float) getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0D, 2.147483647E9D));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        var source = damageSources().arrow(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurt(source, (float) damage)) {
            if (target instanceof LivingEntity living) {
                // This stub pushes every damaged living target, whereas the real arrow pushes only
                // when the weapon's knockback enchantment gives some.
                Vec3 push = getDeltaMovement().multiply(1.0D, 0.0D, 1.0D).normalize().scale(0.6D);
                if (push.lengthSqr() > 0.0D) living.push(push.x, 0.1D, push.z);
            }
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1D));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        // Unlike the real arrow, this stub plays no hit-ground sound and runs no reaction of the
        // struck block.
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || !inGround && !isNoPhysics() || shakeTime > 0) return;
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.getAbilities().instabuild;
            case DISALLOWED -> false;
        };
        if (taken) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Mth.clamp(tag.getByte("pickup"), 0, 2)];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        critArrow = tag.getBoolean("crit");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;
    }
}
