/*
 * Implements a rideable vehicle with no AI that belongs to one owner and is scaled by a synced
 * output factor, which sets its radius, hitbox and seat layout. controls stores the latest
 * steering input, and moveControlled turns it, while under 10 ticks old, into smoothed,
 * border-checked motion that carries up to eight riders along. Server ticks hand off to
 * CloverSeaCradleHandler. Damage drains health through absorb, which finishes the cradle through
 * the handler at zero, and riders cannot hurt it.
 */
package net.ixnetix.entity;

import java.util.Optional;
import java.util.UUID;

import net.ixnetix.network.CloverSeaCradleHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SeaDragonsCradleEntity extends Monster {
	/**
	 * Output factor, clamped by configure to 1–7.5, so the radius runs from 3 to 22.5 blocks.
	 */
	private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(SeaDragonsCradleEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Empty until configure runs; until then ownerId is null and isDriver fails for every player.
	 */
	private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(SeaDragonsCradleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
	/**
	 * Latest steering input, written by controls and read by moveControlled.
	 */
	private float forward, strafe, yaw, pitch;
	private boolean ascending, boost;
	/**
	 * Game tick of the last valid input; moveControlled ignores input more than 10 ticks old, so
	 * the cradle eases to a stop when input ceases.
	 */
	private long inputAt;
	/**
	 * Smoothed velocity carried between moveControlled calls.
	 */
	private Vec3 velocity = Vec3.ZERO;

	public SeaDragonsCradleEntity(EntityType<SeaDragonsCradleEntity> type, Level level) {
		super(type, level);
		// Vanilla AI and gravity are off and the cradle is never despawned; its steering comes
		// through moveControlled.
		setNoAi(true);
		setNoGravity(true);
		setPersistenceRequired();
		xpReward = 0;
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(SCALE, 1f); b.define(OWNER, Optional.empty()); }
	public float output() { return entityData.get(SCALE); }
	public double radius() { return 3f * output(); }
	/**
	 * The hitbox is 1.72 radii tall, so 0.86 radii above the feet is its vertical middle.
	 */
	public Vec3 center() { return position().add(0d, radius() * 0.86d, 0d); }
	public UUID ownerId() { return entityData.get(OWNER).orElse(null); }
	public boolean isDriver(Player p) { return p != null && p.getUUID().equals(ownerId()) && p.getVehicle() == this; }
	/**
	 * Maximum health is 300 for a server player and 75 for any other owner, times the square root
	 * of power floored at 1; power 4 gives a player 600. Health is then refilled to the new
	 * maximum.
	 */
	public void configure(LivingEntity p, float power, float output) { entityData.set(OWNER, Optional.of(p.getUUID())); entityData.set(SCALE, Math.clamp(output, 1f, 7.5f)); refreshDimensions(); getAttribute(Attributes.MAX_HEALTH).setBaseValue((p instanceof ServerPlayer ? 300d : 75d) * Math.sqrt(Math.max(1f, power))); setHealth(getMaxHealth()); }
	@Override public EntityDimensions getDefaultDimensions(Pose pose) { float r = 3f * entityData.get(SCALE); return EntityDimensions.scalable(r * 2f, r * 1.72f); }
	/**
	 * Clients learn SCALE through sync, so the hitbox is rebuilt when the new value arrives.
	 */
	@Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (key == SCALE) refreshDimensions(); }

	@Override protected void registerGoals() {}
	@Override protected boolean shouldDespawnInPeaceful() { return false; }
	@Override public boolean removeWhenFarAway(double d) { return false; }
	@Override public boolean isPushedByFluid() { return false; }
	/**
	 * Vanilla travel is disabled, so input only moves the cradle through moveControlled.
	 */
	@Override public void travel(Vec3 input) {}
	/**
	 * At most eight riders, and an entity already riding something cannot board.
	 */
	@Override protected boolean canAddPassenger(Entity e) { return getPassengers().size() < 8 && !e.isPassenger(); }
	// First passenger sits in the centre, the rest on a ring of seven seats.
	@Override public Vec3 getPassengerRidingPosition(Entity e) { int i = getPassengers().indexOf(e); double a = (i - 1) * Math.PI * 2d / 7d, r = i <= 0 ? 0d : radius() * 0.48d; return position().add(Math.cos(a) * r, radius() * 0.4d, Math.sin(a) * r); }
	/**
	 * Seats sit 0.4 radii above the feet, and the ring lies 0.48 radii out; at output 1 that is
	 * 1.2 blocks up and 1.44 out. An entity that is not a passenger gets index -1 and resolves to
	 * the centre.
	 */
	@Override protected void positionRider(Entity p, Entity.MoveFunction move) { Vec3 seat = getPassengerRidingPosition(p); move.accept(p, seat.x, seat.y, seat.z); }
	/**
	 * Riders dismount where they are, which may be mid-air or underwater; removePassenger then
	 * gives the effects that cover this.
	 */
	@Override public Vec3 getDismountLocationForPassenger(LivingEntity p) { return p.position(); }
	/**
	 * Clears fall distance and, on the server, gives 100 ticks of hidden slow falling and water
	 * breathing.
	 */
	@Override protected void removePassenger(Entity p) {
		super.removePassenger(p);
		p.fallDistance = 0f;
		if (!level().isClientSide && p instanceof LivingEntity l) {
			l.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
			l.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 100, 0, false, false));
		}
	}
	/**
	 * Sneaking players pass through. On the server, boarding needs the handler's approval and then
	 * forces the ride.
	 */
	@Override protected InteractionResult mobInteract(Player p, InteractionHand hand) {
		if (p.isSecondaryUseActive()) return InteractionResult.PASS;
		if (!level().isClientSide && CloverSeaCradleHandler.canBoard(this, p) && p.startRiding(this, true)) return InteractionResult.CONSUME;
		return level().isClientSide ? InteractionResult.SUCCESS : InteractionResult.PASS;
	}

	/**
	 * Non-finite values drop the whole update and leave the previous input and timestamp in place.
	 * Axes are clamped to ±1 and pitch to ±80 degrees, while yaw is stored as given.
	 */
	public void controls(float strafe, float forward, boolean up, boolean boost, float yaw, float pitch) {
		if (!Float.isFinite(strafe) || !Float.isFinite(forward) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
		this.strafe = Math.clamp(strafe, -1f, 1f);
		this.forward = Math.clamp(forward, -1f, 1f);
		this.ascending = up;
		this.boost = boost;
		this.yaw = yaw;
		this.pitch = Math.clamp(pitch, -80f, 80f);
		inputAt = level().getGameTime();
	}

	@Override public void tick() {
		// Clearing motion before super.tick keeps vanilla physics from drifting the cradle; air
		// and fall distance are reset each tick so neither builds up.
		this.setDeltaMovement(Vec3.ZERO);
		super.tick();
		this.setNoGravity(true);
		this.setAirSupply(this.getMaxAirSupply());
		this.fallDistance = 0f;
		if (level().isClientSide) return;
		CloverSeaCradleHandler.tick(this);
	}

	public void moveControlled() {
		boolean fresh = level().getGameTime() - inputAt <= 10L;
		Vec3 look = Vec3.directionFromRotation(pitch, yaw), flat = Vec3.directionFromRotation(0f, yaw);
		// Forward follows the full look direction, strafe follows a horizontal perpendicular to
		// yaw, and ascending adds a fixed 0.85 upward.
		Vec3 desired = fresh ? look.scale(forward).add(new Vec3(flat.z, 0d, -flat.x).scale(strafe)).add(0d, ascending ? 0.85d : 0d, 0d) : Vec3.ZERO;
		// Speed is 0.48 per tick, or 0.72 when boosting, and halved out of water.
		Vec3 target = desired.lengthSqr() < 0.001d ? Vec3.ZERO : desired.normalize().scale((boost ? 0.72d : 0.48d) * (isInWater() ? 1d : 0.5d));
		// Eases 20% toward the target on each call: from rest toward 0.48, the first call gives
		// 0.096. Tiny remainders then snap to zero.
		velocity = velocity.lerp(target, 0.2d);
		if (velocity.lengthSqr() < 1.0E-5d) velocity = Vec3.ZERO;
		AABB next = getBoundingBox().move(velocity);
		// A move that would cross the world border or enter an unloaded chunk is cancelled for
		// this call.
		if (!level().getWorldBorder().isWithinBounds(next) || !level().hasChunkAt(BlockPos.containing(position().add(velocity)))) velocity = Vec3.ZERO;
		Vec3 before = position();
		move(MoverType.SELF, velocity);
		// Storing the actual displacement means a collision removes the blocked part of the speed
		// rather than pressing into the wall.
		velocity = position().subtract(before);
		setDeltaMovement(velocity);
		hasImpulse = true;
		// These flags make the server send the new motion to clients.
		hurtMarked = true;
		for (Entity rider : getPassengers()) {
			Vec3 old = rider.position();
			positionRider(rider);
			// Setting the previous position to the pre-move spot lets clients interpolate riders
			// along with the cradle. Air supply and a 40-tick water breathing effect are refreshed
			// on every call.
			rider.xo = old.x; rider.yo = old.y; rider.zo = old.z; rider.fallDistance = 0f; rider.setAirSupply(rider.getMaxAirSupply());
			if (rider instanceof LivingEntity l) l.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 40, 0, false, false));
		}
	}

	public float absorb(float amount) {
		// Returns the health actually removed: 50 health and 80 damage spends 50, reaches 0 and
		// finishes through the handler. Non-finite or non-positive damage, or any hit after
		// removal, spends nothing.
		if (!Float.isFinite(amount) || amount <= 0f || isRemoved()) return 0f;
		float spent = Math.min(getHealth(), amount);
		setHealth(getHealth() - spent);
		CloverSeaCradleHandler.splash(this);
		if (getHealth() <= 0f) CloverSeaCradleHandler.finish(this);
		return spent;
	}
	@Override public boolean hurt(DamageSource source, float amount) {
		if (level().isClientSide) return false;
		// Damage that bypasses invulnerability ends the cradle at once, and hits from its own
		// riders are ignored; all other damage goes through absorb.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) { CloverSeaCradleHandler.finish(this); return true; }
		if (source.getEntity() != null && getPassengers().contains(source.getEntity())) return false;
		return absorb(amount) > 0f;
	}
	@Override public boolean isPushable() { return false; }

	public static void init(RegisterSpawnPlacementsEvent e) {}

	public static AttributeSupplier.Builder createAttributes() {
		// configure replaces the 300 health, and full knockback resistance keeps hits from shoving
		// the cradle.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 300).add(Attributes.MOVEMENT_SPEED, 0.0).add(Attributes.ATTACK_DAMAGE, 0.0).add(Attributes.FOLLOW_RANGE, 0.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
	}
}
