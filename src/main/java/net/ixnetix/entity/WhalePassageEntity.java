package net.ixnetix.entity;

import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * The Beast Magic whale of Whale Passage. CloverWhalePassage summons it around its caster, who
 * steers it from inside: it flies where the caster looks at 12 blocks per second while the caster
 * presses forward or sideways, and blocks stop it. It carries up to 12 riders and keeps all of them
 * in air. It ends after 30 seconds, when the caster leaves it, is restrained or switches away from
 * Beast Magic.
 */
public class WhalePassageEntity extends PathfinderMob {
    private static final int LIFETIME_TICKS = 600;
    private static final int MAX_RIDERS = 12;
    private static final double SPEED = 0.6;
    private static final int SEATS_PER_ROW = 3;
    private static final double SEAT_SPACING = 0.7;
    private static final double ROW_SPACING = 0.9;

    private UUID ownerUuid;
    private int age;

    public WhalePassageEntity(EntityType<WhalePassageEntity> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
    }

    @Override
    protected void registerGoals() {
    }

    /**
     * Binds the whale to its caster. The caster boards it right after it is added to the level.
     */
    public void initialize(ServerPlayer caster) {
        this.ownerUuid = caster.getUUID();
        this.age = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setPersistenceRequired();
        this.setYRot(caster.getYRot());
        this.setYBodyRot(caster.getYRot());
        this.setYHeadRot(caster.getYRot());
    }

    @Override
    public void tick() {
        // Motion is cleared before the vanilla tick, so only steer moves the whale.
        this.setDeltaMovement(Vec3.ZERO);
        super.tick();
        this.setNoGravity(true);
        this.fallDistance = 0.0F;
        this.setAirSupply(this.getMaxAirSupply());
        for (Entity rider : this.getPassengers()) {
            rider.setAirSupply(rider.getMaxAirSupply());
            rider.fallDistance = 0.0F;
        }
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer owner = this.ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(this.ownerUuid);
        // The whale lives only while its caster rides it, free and still using Beast Magic.
        if (owner == null || !owner.isAlive() || owner.getVehicle() != this
                || ++this.age > LIFETIME_TICKS
                || CloverRestraintGate.blocked(owner)
                || !"beast".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(owner)))) {
            this.finish();
            return;
        }
        this.steer(owner);
    }

    /**
     * Forward input flies along the caster's look, sideways input strafes, and the sum is held to
     * SPEED. For example, forward and strafe together give 0.6 along their diagonal, not 0.85.
     */
    private void steer(ServerPlayer owner) {
        float yaw = owner.getYRot();
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
        Vec3 look = owner.getLookAngle();
        Vec3 flat = Vec3.directionFromRotation(0.0F, yaw);
        // (flat.z, 0, -flat.x) points to the caster's left, where positive strafe input goes.
        Vec3 desired = look.scale(owner.zza).add(new Vec3(flat.z, 0.0, -flat.x).scale(owner.xxa));
        if (desired.lengthSqr() < 1.0E-4) {
            return;
        }
        Vec3 velocity = desired.normalize().scale(SPEED);
        Vec3 before = this.position();
        this.move(MoverType.SELF, velocity);
        Vec3 moved = this.position().subtract(before);
        this.setDeltaMovement(moved);
        this.hasImpulse = true;
        for (Entity rider : this.getPassengers()) {
            Vec3 old = rider.position();
            this.positionRider(rider);
            // The previous position stays at the pre-move seat, so riders interpolate smoothly.
            rider.xo = old.x;
            rider.yo = old.y;
            rider.zo = old.z;
        }
    }

    private void finish() {
        if (this.isRemoved()) {
            return;
        }
        this.ejectPassengers();
        this.discard();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive() || this.hasPassenger(player)) {
            return InteractionResult.PASS;
        }
        // Boarding happens on the server; the client answers SUCCESS so the hand swings.
        if (this.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return this.getPassengers().size() < MAX_RIDERS;
    }

    /**
     * Riders sit in rows of three inside the body, the caster in the middle of the front row. With
     * twelve riders the rows lie 1.35, 0.45, -0.45 and -1.35 along the whale's heading.
     */
    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        int index = this.getPassengers().indexOf(passenger);
        if (index < 0) {
            return super.getPassengerRidingPosition(passenger);
        }
        int row = index / SEATS_PER_ROW;
        int column = index % SEATS_PER_ROW;
        double side = column == 0 ? 0.0 : column == 1 ? -SEAT_SPACING : SEAT_SPACING;
        double along = (1.5 - row) * ROW_SPACING;
        Vec3 forward = Vec3.directionFromRotation(0.0F, this.getYRot());
        Vec3 left = new Vec3(forward.z, 0.0, -forward.x);
        return this.position()
                .add(forward.scale(along))
                .add(left.scale(side))
                .add(0.0, this.getBbHeight() * 0.3, 0.0);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Riders leave in mid-air, so they float down instead of taking the fall.
        passenger.fallDistance = 0.0F;
        if (!this.level().isClientSide() && passenger instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
        }
    }

    @Override
    public boolean isPickable() {
        // WhaleRiderPickMixin keeps the local rider's own crosshair off the whale.
        return super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.ownerUuid != null) {
            tag.putUUID("OwnerUUID", this.ownerUuid);
        }
        tag.putInt("PassageAge", this.age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("OwnerUUID")) {
            this.ownerUuid = tag.getUUID("OwnerUUID");
        }
        this.age = tag.getInt("PassageAge");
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
