/*
 * Runs a rideable flying broom as a mob with AI switched off. Each server tick it first removes
 * the broom if a lifetime, dungeon, unridden-NPC or orphan rule applies. It then flies: a player
 * driver steers through synced control inputs set by setControls, MagnaSwing, Yuno and Yami riders
 * follow their own chase routines, and an empty broom coasts and falls. Ownership is a synced
 * UUID. Only the owner can be the controlling passenger, and boarding rules allow one non-owner to
 * sit behind a riding owner. Player flight on the server spends mana every 20 ticks and turns the
 * broom back into an item when the spend fails.
 */
package net.ixnetix.entity;

import java.util.Optional;
import java.util.UUID;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.dungeon.DungeonCollapse;
import net.ixnetix.dungeon.DungeonExplorers;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.CloverBroomData;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverBroomLifetime;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverMagnaRide;
import net.ixnetix.progression.CloverRaceSkillBonuses;
import net.ixnetix.progression.CloverStatOverrides;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Extends PathfinderMob for its living-entity plumbing, but the constructor and tick keep noAi
 * set, so every movement comes from the flight methods below.
 */
public class BroomEntityEntity extends PathfinderMob {
/**
 * Owner identity is synced so clients can run isOwnedBy and getControllingPassenger locally; an
 * empty Optional means the broom is unclaimed.
 */
private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData
	.defineId(BroomEntityEntity.class, EntityDataSerializers.OPTIONAL_UUID);
private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.STRING);
/**
 * Bank roll in degrees, written by turnToward and tickIdleBroom and read by rendering through
 * bankRoll(partialTick).
 */
private static final EntityDataAccessor<Float> BANK_ROLL = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.FLOAT);
private static final EntityDataAccessor<Boolean> ASCENDING = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.BOOLEAN);
private static final EntityDataAccessor<Boolean> BOOSTING = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.BOOLEAN);
/**
 * Strafe and forward inputs are stored already clamped to [-1, 1] by setControls.
 */
private static final EntityDataAccessor<Float> INPUT_STRAFE = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.FLOAT);
private static final EntityDataAccessor<Float> INPUT_FORWARD = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.FLOAT);
/**
 * Start as NaN in defineSynchedData until the first server tick writes them in syncFlightRotation.
 */
private static final EntityDataAccessor<Float> FLIGHT_YAW = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.FLOAT);
private static final EntityDataAccessor<Float> FLIGHT_PITCH = SynchedEntityData.defineId(BroomEntityEntity.class,
	EntityDataSerializers.FLOAT);
/**
 * The item stack the broom stands for, kept as a single-count copy and returned on pickup or
 * collapse.
 */
private static final EntityDataAccessor<ItemStack> VEHICLE_STACK = SynchedEntityData
	.defineId(BroomEntityEntity.class, EntityDataSerializers.ITEM_STACK);

/**
 * Blocks per tick before the item and stat multipliers; with both at 1 and boosting, 0.406 × 1.5 =
 * 0.609, the same figure turnToward uses as full speed for banking.
 */
private static final double BASE_SPEED = 0.406D;
private static final double BOOST_MULTIPLIER = 1.5D;
private static final double ACCELERATION = 0.16D;
/**
 * Fraction of the gap to the target velocity closed each thrusting tick, so the broom drifts
 * through turns instead of snapping to its heading.
 */
private static final double VELOCITY_TURN_BLEND = 0.13D;
private static final double GLIDE_DRAG = 0.94D;
private static final double IDLE_DRAG = 0.78D;
/**
 * Turn limits in degrees per tick; turnForCurrentControls blends MIN to MAX by speed and never
 * goes below LOOK_TURN_RATE.
 */
private static final float MIN_TURN_RATE = 3.0F;
private static final float MAX_TURN_RATE = 5.5F;
private static final float LOOK_TURN_RATE = 3.5F;
/**
 * Seat offsets in the broom's local frame before yaw rotation; negative z places a rider behind
 * the broom's centre along its facing.
 */
private static final double RIDER_Y_OFFSET = -0.48D;
private static final double DRIVER_Z_OFFSET = -0.18D;
private static final double PASSENGER_Z_OFFSET = -0.95D;
/**
 * Mana is charged per second of flight as one lump every 20 ticks in drainMana.
 */
private static final int NORMAL_MANA_PER_SECOND = 3;
private static final int BOOST_MANA_PER_SECOND = 5;
/**
 * Persistent-data key holding the game time at which an ownerless broom is removed; an absent key
 * reads as 0 and means no timer.
 */
private static final String ORPHAN_DESPAWN_AT = "ixnetix_broom_orphan_despawn_at";

/**
 * manaDrainTicks counts ticks toward the next mana charge, and lowManaTicks counts down a 20-tick
 * window after a failed charge.
 */
private int manaDrainTicks = 0;
private int lowManaTicks = 0;
/**
 * Scalar speed along the facing, kept apart from the actual velocity so acceleration can ramp
 * smoothly while the velocity vector is blended.
 */
private double flightSpeed = 0.0D;
/**
 * Previous tick's bank roll, captured before super.tick so rendering can interpolate between
 * ticks.
 */
private float bankRollO = 0.0F;
/**
 * Look angles passed through the six-argument setControls; once hasControlRotation becomes true
 * they replace the player's own rotation when steering.
 */
private float controlYaw = 0.0F;
private float controlPitch = 0.0F;
private boolean hasControlRotation = false;

/**
 * Persistence plus removeWhenFarAway returning false keep the broom from despawning naturally. It
 * gives no XP.
 */
public BroomEntityEntity(EntityType<? extends BroomEntityEntity> type, Level world) {
	super(type, world);
	this.xpReward = 0;
	this.setNoAi(true);
	this.setPersistenceRequired();
}

@Override
protected void defineSynchedData(SynchedEntityData.Builder builder) {
	super.defineSynchedData(builder);
	builder.define(OWNER_UUID, Optional.empty());
	builder.define(OWNER_NAME, "");
	builder.define(BANK_ROLL, 0.0F);
	builder.define(ASCENDING, false);
	builder.define(BOOSTING, false);
	builder.define(INPUT_STRAFE, 0.0F);
	builder.define(INPUT_FORWARD, 0.0F);
	// NaN marks rotation that has not been synced yet.
	builder.define(FLIGHT_YAW, Float.NaN);
	builder.define(FLIGHT_PITCH, Float.NaN);
	builder.define(VEHICLE_STACK, ItemStack.EMPTY);
}

/**
 * No goals are registered because the broom never runs AI.
 */
@Override
protected void registerGoals() {
}

@Override
public void tick() {
	// Lifetime expiry is checked before anything else, and returning here stops the rest of the
	// tick for a discarded entity.
	if (!this.level().isClientSide() && CloverBroomLifetime.expired(this)) {
		this.ejectPassengers();
		this.discard();
		return;
	}
	// An unridden dungeon-explorer broom is removed after a 20-tick grace period, which leaves the
	// rider time to mount after it spawns.
	if (!this.level().isClientSide() && this.getPersistentData().getBoolean("DungeonExplorerBroom")
			&& !this.isVehicle() && this.tickCount > 20) {
		this.discard();
		return;
	}
	// Refilling air every tick, together with hurt ignoring drowning, lets the broom fly through
	// water.
	this.setAirSupply(this.getMaxAirSupply());
	// Must run before super.tick so bankRollO keeps last tick's value for interpolation.
	this.bankRollO = this.bankRoll();
	super.tick();
	// Reasserts noAi after super.tick so nothing can switch AI back on.
	this.setNoAi(true);
	// In the dungeon dimension riders are thrown off unless the controller passes
	// DungeonCollapse.playerBroomAllowed, or the broom is an explorer broom whose controller
	// DungeonExplorers allows.
	if (!this.level().isClientSide() && this.level().dimension() == CloverDungeon.DIMENSION && this.isVehicle()
			&& !DungeonCollapse.playerBroomAllowed(this.getControllingPassenger())
			&& (!this.getPersistentData().getBoolean("DungeonExplorerBroom")
					|| !DungeonExplorers.mayUseBroom(this.getControllingPassenger())))
		this.ejectPassengers();
	// Brooms tagged for Yami, Yuno or Magna exist only to carry their rider and vanish as soon as
	// they are empty.
	if (!this.level().isClientSide() && (this.getPersistentData().getBoolean("ixnetix_yami_broom")
			|| this.getPersistentData().getBoolean("ixnetix_yuno_broom")
			|| this.getPersistentData().getBoolean("ixnetix_magna_broom")) && !this.isVehicle()) {
		this.discard();
		return;
	}
	if (!this.level().isClientSide() && this.isOrphanExpired()) {
		this.discard();
		return;
	}
	// Passengers without an owner among them, for example a non-owner left after the owner
	// dismounts, are all ejected, so the broom never flies with nobody able to steer.
	if (!this.level().isClientSide() && this.isVehicle() && this.getControllingPassenger() == null)
		this.ejectPassengers();
	// A player driver whose currentmagic is "anti_magic" is dismounted on every tick that check
	// holds.
	if (!this.level().isClientSide() && this.getControllingPassenger() instanceof Player driver
			&& hasAntiMagicEquipped(driver)) {
		driver.stopRiding();
		driver.displayClientMessage(Component.literal("Anti-Magic users cannot pilot a broom"), true);
	}
	// Gravity is off only while ridden. An empty broom falls both from gravity and from the extra
	// pull in tickIdleBroom.
	this.setNoGravity(this.isVehicle());
	// On clients that do not control this broom, riders are snapped to their seats each tick so
	// they stay on the broom between position updates.
	if (this.level().isClientSide() && this.isVehicle() && !this.isControlledByLocalInstance()) {
		this.applySyncedFlightRotation();
		this.snapPassengersToSeat(this.getDeltaMovement());
	}
	// The server runs the flight logic. A client runs only the idle branch; client-side controlled
	// flight happens through applyHeldControlsTick.
	if (!this.level().isClientSide() && this.isVehicle()) {
		this.tickControlledFlight();
	} else if (!this.isVehicle()) {
		this.tickIdleBroom();
	}
	if (!this.level().isClientSide())
		this.syncFlightRotation();
}

/**
 * Checks run in a fixed order: riders pass, the client just reports success, then anti-magic,
 * claiming, ownership, pickup and finally boarding.
 */
@Override
public InteractionResult mobInteract(Player player, InteractionHand hand) {
	if (this.hasPassenger(player))
		return InteractionResult.PASS;
	if (player.level().isClientSide())
		return InteractionResult.SUCCESS;
	// Anti-magic players are blocked only from taking the empty driver seat, matching the same
	// rule in canAddPassenger.
	if (hasAntiMagicEquipped(player) && this.getPassengers().isEmpty()) {
		player.displayClientMessage(Component.literal("Anti-Magic users cannot pilot a broom"), true);
		return InteractionResult.CONSUME;
	}
	// The first player to interact with an unclaimed broom becomes its owner, which also clears
	// any orphan despawn timer.
	if (!this.hasOwner())
		this.setOwner(player);
	if (this.getPassengers().isEmpty() && !this.isOwnedBy(player)) {
		player.displayClientMessage(Component.literal("This is not your " + this.vehicleName()), true);
		return InteractionResult.CONSUME;
	}
	// Sneak-use by the owner picks the broom up, but only when nobody is riding it.
	if (this.isOwnedBy(player) && player.isShiftKeyDown()) {
		if (this.isVehicle()) {
			player.displayClientMessage(Component.literal("The " + this.vehicleName()
					+ " must be empty before you pick it up"), true);
			return InteractionResult.CONSUME;
		}
		this.pickUp(player);
		return InteractionResult.CONSUME;
	}
	// Every refusal from canAddPassenger ends in this capacity message.
	if (!player.startRiding(this)) {
		player.displayClientMessage(
				Component.literal(
						"The " + this.vehicleName() + " already has " + this.maximumPassengers() + " riders"),
				true);
	}
	return InteractionResult.CONSUME;
}

/**
 * The first rule that matches decides. Passenger count is limited by the rules themselves, not by
 * the super implementation.
 */
@Override
protected boolean canAddPassenger(Entity passenger) {
	// On the client a BanditEntity may board any empty broom.
	if (this.level().isClientSide() && passenger instanceof BanditEntity)
		return this.getPassengers().isEmpty();
	// An explorer broom takes only its owner, alone, and only while DungeonExplorers allows that
	// entity to use it.
	if (this.getPersistentData().getBoolean("DungeonExplorerBroom")) {
		return DungeonExplorers.mayUseBroom(passenger) && this.isOwnedBy(passenger)
				&& this.getPassengers().isEmpty();
	}
	if (this.level().dimension() == CloverDungeon.DIMENSION && !DungeonCollapse.playerBroomAllowed(passenger)
			&& !DungeonExplorers.explorer(passenger))
		return false;
	// Brooms carrying a MagnaRideCustomer tag hand player boarding decisions to CloverMagnaRide.
	if (this.getPersistentData().hasUUID("MagnaRideCustomer") && passenger instanceof Player)
		return CloverMagnaRide.canBoard(this, passenger);
	if (passenger instanceof MagnaSwingEntity && this.getPersistentData().getBoolean("ixnetix_magna_broom"))
		return this.getPassengers().isEmpty() && this.isOwnedBy(passenger);
	if (passenger instanceof YunoGrinberryallEntity && this.getPersistentData().getBoolean("ixnetix_yuno_broom"))
		return this.getPassengers().isEmpty() && this.isOwnedBy(passenger);
	if (CloverYamiServerHandler.isYami(passenger) && this.getPersistentData().getBoolean("ixnetix_yami_broom"))
		return this.getPassengers().isEmpty() && this.isOwnedBy(passenger);
	// Seat rule for players: an empty broom accepts only its owner, and a second seat opens only
	// to a non-owner when the first passenger is the owner. With owner A aboard, player B may
	// join, but B can never board first.
	if (passenger instanceof Player && this.getPassengers().size() < this.maximumPassengers()) {
		if (this.getPassengers().isEmpty() && hasAntiMagicEquipped((Player) passenger))
			return false;
		return this.getPassengers().isEmpty() ? this.isOwnedBy(passenger)
				: this.isOwnedBy(this.getFirstPassenger()) && !this.isOwnedBy(passenger);
	}
	return false;
}

/**
 * Reads the player's variable attachment and returns false for a null player.
 */
private static boolean hasAntiMagicEquipped(Player player) {
	return player != null && "anti_magic".equals(((IxnetixModVariables.PlayerVariables) player
			.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentmagic);
}

/**
 * The first owned living passenger steers. A non-owner never controls, and null comes back when
 * the owner is not aboard.
 */
@Override
public LivingEntity getControllingPassenger() {
	for (Entity passenger : this.getPassengers()) {
		if (passenger instanceof LivingEntity living && this.isOwnedBy(passenger))
			return living;
	}
	return null;
}

@Override
public Vec3 getPassengerRidingPosition(Entity passenger) {
	return this.seatPosition(passenger);
}

@Override
protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
	if (this.hasPassenger(passenger)) {
		this.movePassengerToSeat(passenger, moveFunction);
		// Clients also rewrite the rider's previous-position fields so render interpolation
		// follows the seat.
		if (this.level().isClientSide())
			this.syncPassengerRenderHistory(passenger);
	}
}

/**
 * Computes the seat from the broom's previous position and yaw and stores it as the rider's old
 * position, so the rider's interpolated path tracks the broom's.
 */
private void syncPassengerRenderHistory(Entity passenger) {
	Vec3 oldSeat = this.seatPositionAt(this.xo, this.yo, this.zo, this.yRotO, this.passengerSeatIndex(passenger));
	passenger.xo = passenger.xOld = oldSeat.x;
	passenger.yo = passenger.yOld = oldSeat.y;
	passenger.zo = passenger.zOld = oldSeat.z;
	if (passenger instanceof Player player)
		this.alignRiderBody(player);
}

private Vec3 seatPosition(Entity passenger) {
	return this.seatPositionAt(this.getX(), this.getY(), this.getZ(), this.getYRot(),
			this.passengerSeatIndex(passenger));
}

private void movePassengerToSeat(Entity passenger, Entity.MoveFunction moveFunction) {
	Vec3 seat = this.seatPosition(passenger);
	moveFunction.accept(passenger, seat.x, seat.y, seat.z);
}

/**
 * Sets each rider directly onto its seat, gives it the broom's velocity, clears fall distance and
 * flags hasImpulse. Setting old positions from the broom's previous frame keeps client rendering
 * smooth.
 */
private void snapPassengersToSeat(Vec3 velocity) {
	if (!this.isVehicle())
		return;
	for (Entity passenger : this.getPassengers()) {
		Vec3 oldSeat = this.seatPositionAt(this.xo, this.yo, this.zo, this.yRotO, this.passengerSeatIndex(passenger));
		this.movePassengerToSeat(passenger, Entity::setPos);
		passenger.xo = oldSeat.x;
		passenger.yo = oldSeat.y;
		passenger.zo = oldSeat.z;
		passenger.xOld = oldSeat.x;
		passenger.yOld = oldSeat.y;
		passenger.zOld = oldSeat.z;
		passenger.setDeltaMovement(velocity);
		passenger.fallDistance = 0.0F;
		passenger.hasImpulse = true;
		if (passenger instanceof Player player)
			this.alignRiderBody(player);
	}
}

/**
 * Under a MagnaSwing controller the owner always takes seat 0 and everyone else seat 1, whatever
 * the list order. Otherwise the list index is used, and an entity not in the list falls back to 0.
 */
private int passengerSeatIndex(Entity passenger) {
	if (this.getControllingPassenger() instanceof MagnaSwingEntity)
		return this.isOwnedBy(passenger) ? 0 : 1;
	int index = this.getPassengers().indexOf(passenger);
	return index < 0 ? 0 : index;
}

/**
 * Rotates the local offset by the broom yaw. For example, at yaw 90 the driver offset (0, -0.48,
 * -0.18) becomes (0.18, -0.48, 0), and the broom then faces -X, so this seat lies behind it.
 */
private Vec3 seatPositionAt(double x, double y, double z, float yRot, int seatIndex) {
	double zOffset = this.seatZOffset(seatIndex);
	Vec3 localSeat = new Vec3(0.0D, this.riderYOffset(seatIndex), zOffset);
	return new Vec3(x, y, z).add(localSeat.yRot((float) Math.toRadians(-yRot)));
}

/**
 * Hooks below can be overridden by subclass vehicles; the defaults give a driver plus one
 * passenger and the broom item.
 */
protected int maximumPassengers() {
	return 2;
}

protected double seatZOffset(int seatIndex) {
	return seatIndex == 0 ? DRIVER_Z_OFFSET : PASSENGER_Z_OFFSET;
}

protected double riderYOffset(int seatIndex) {
	return RIDER_Y_OFFSET;
}

protected double vehicleBaseSpeedMultiplier() {
	return CloverBroomData.speedMultiplier(this.vehicleStack());
}

protected Item vehicleItem() {
	return IxnetixModItems.BROOM_ITEM.get();
}

protected String vehicleName() {
	return "broom";
}

/**
 * Yaw is wrapped to [-180, 180) before syncing; pitch is written as is.
 */
private void syncFlightRotation() {
	this.entityData.set(FLIGHT_YAW, (float) Mth.wrapDegrees(this.getYRot()));
	this.entityData.set(FLIGHT_PITCH, this.getXRot());
}

/**
 * Copies the entity yaw onto body and head yaw so remote clients draw the broom facing its flight
 * direction.
 */
private void applySyncedFlightRotation() {
	float yRot = this.getYRot();
	this.yBodyRot = yRot;
	this.yHeadRot = yRot;
}

@Override
public boolean isPushable() {
	return false;
}

@Override
protected void doPush(Entity entity) {
}

@Override
public boolean removeWhenFarAway(double distanceToClosestPlayer) {
	return false;
}

/**
 * Hits from the owner or any rider are skipped, so clicking your own broom never damages it.
 */
@Override
public boolean skipAttackInteraction(Entity attacker) {
	return this.isOwnedBy(attacker) || this.hasPassenger(attacker) || super.skipAttackInteraction(attacker);
}

/**
 * Ignores drowning, falls, every hit while ridden, and hits whose direct or indirect source,
 * including a projectile's owner, is the broom's owner. Everything else takes normal damage.
 */
@Override
public boolean hurt(DamageSource damagesource, float amount) {
	if (damagesource.is(DamageTypes.DROWN))
		return false;
	if (damagesource.is(DamageTypes.FALL))
		return false;
	if (this.isVehicle() && !this.getPassengers().isEmpty())
		return false;
	Entity sourceEntity = damagesource.getEntity();
	Entity directEntity = damagesource.getDirectEntity();
	if (this.isOwnedBy(sourceEntity) || this.isOwnedBy(directEntity)
			|| sourceEntity instanceof Projectile sourceProjectile && this.isOwnedBy(sourceProjectile.getOwner())
			|| directEntity instanceof Projectile directProjectile && this.isOwnedBy(directProjectile.getOwner())) {
		return false;
	}
	return super.hurt(damagesource, amount);
}

@Override
public void addAdditionalSaveData(CompoundTag tag) {
	super.addAdditionalSaveData(tag);
	// OwnerUUID and VehicleStack are written only when present, so readAdditionalSaveData must
	// tolerate their absence.
	this.ownerUuid().ifPresent(uuid -> tag.putUUID("OwnerUUID", uuid));
	tag.putString("OwnerName", this.ownerName());
	ItemStack stack = this.vehicleStack();
	if (!stack.isEmpty())
		tag.put("VehicleStack", stack.save(this.registryAccess()));
}

@Override
public void readAdditionalSaveData(CompoundTag tag) {
	super.readAdditionalSaveData(tag);
	if (tag.hasUUID("OwnerUUID"))
		this.entityData.set(OWNER_UUID, Optional.of(tag.getUUID("OwnerUUID")));
	this.entityData.set(OWNER_NAME, tag.getString("OwnerName"));
	// If the stack fails to parse, the synced stack keeps its default EMPTY and
	// returnedVehicleStack later falls back to a fresh item.
	if (tag.contains("VehicleStack"))
		ItemStack.parse(this.registryAccess(), tag.getCompound("VehicleStack"))
				.ifPresent(stack -> this.entityData.set(VEHICLE_STACK, stack));
}

/**
 * Stores a single-count copy; null or empty input becomes EMPTY.
 */
public void setVehicleStack(ItemStack stack) {
	this.entityData.set(VEHICLE_STACK, stack == null || stack.isEmpty() ? ItemStack.EMPTY
			: stack.copyWithCount(1));
}

public ItemStack vehicleStack() {
	ItemStack stack = this.entityData.get(VEHICLE_STACK);
	return stack == null ? ItemStack.EMPTY : stack;
}

public void setOwner(Entity owner) {
	if (owner == null)
		return;
	this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
	this.entityData.set(OWNER_NAME, owner.getName().getString());
	this.getPersistentData().remove(ORPHAN_DESPAWN_AT);
}

/**
 * Ejects riders, clears ownership and turns gravity back on, then sets the despawn time at least
 * one tick ahead; a lifetime of 0 or less still gives 1 tick. Whoever claims it through
 * mobInteract before then cancels the timer via setOwner.
 */
public void becomeCollectibleFor(int lifetimeTicks) {
	this.ejectPassengers();
	this.entityData.set(OWNER_UUID, Optional.empty());
	this.entityData.set(OWNER_NAME, "");
	this.setNoGravity(false);
	this.getPersistentData().putLong(ORPHAN_DESPAWN_AT, this.level().getGameTime() + Math.max(1, lifetimeTicks));
}

public boolean isOwnedBy(Entity entity) {
	return entity != null && this.ownerUuid().map(uuid -> uuid.equals(entity.getUUID())).orElse(false);
}

public boolean hasOwner() {
	return this.ownerUuid().isPresent();
}

public Optional<UUID> ownerUuid() {
	return this.entityData.get(OWNER_UUID);
}

public String ownerName() {
	return this.entityData.get(OWNER_NAME);
}

/**
 * A value of 0 means no timer, because getLong returns 0 for a missing key.
 */
private boolean isOrphanExpired() {
	long despawnAt = this.getPersistentData().getLong(ORPHAN_DESPAWN_AT);
	return despawnAt > 0L && this.level().getGameTime() >= despawnAt;
}

public float bankRoll() {
	return this.entityData.get(BANK_ROLL);
}

/**
 * partialTick 0 gives last tick's roll and 1 gives the current roll.
 */
public float bankRoll(float partialTick) {
	return Mth.lerp(partialTick, this.bankRollO, this.bankRoll());
}

public void setAscending(boolean ascending) {
	this.entityData.set(ASCENDING, ascending);
}

public void setControls(float strafe, float forward, boolean ascending, boolean boosting) {
	this.entityData.set(INPUT_STRAFE, Mth.clamp(strafe, -1.0F, 1.0F));
	this.entityData.set(INPUT_FORWARD, Mth.clamp(forward, -1.0F, 1.0F));
	this.entityData.set(ASCENDING, ascending);
	this.entityData.set(BOOSTING, boosting);
}

/**
 * Also stores the look angles, wrapping yaw and clamping pitch to ±85 degrees, and switches
 * steering to use them instead of the player's rotation.
 */
public void setControls(float strafe, float forward, boolean ascending, boolean boosting, float lookYaw,
		float lookPitch) {
	this.setControls(strafe, forward, ascending, boosting);
	this.controlYaw = Mth.wrapDegrees(lookYaw);
	this.controlPitch = Mth.clamp(lookPitch, -85.0F, 85.0F);
	this.hasControlRotation = true;
}

public boolean ascending() {
	return this.entityData.get(ASCENDING);
}

public boolean boosting() {
	return this.entityData.get(BOOSTING);
}

/**
 * Runs the same flight step on the client. There the driver is not a ServerPlayer, so no mana is
 * spent and the broom is never collapsed.
 */
public void applyHeldControlsTick() {
	if (this.level().isClientSide() && this.isVehicle()) {
		this.tickControlledFlight();
	}
}

/**
 * Client-only: stores the inputs and, for a player controller, immediately realigns the rider and
 * reseats all passengers.
 */
public void syncLocalVisualControls(float strafe, float forward, boolean ascending, boolean boosting, float lookYaw,
		float lookPitch) {
	if (!(this.level().isClientSide() && this.isVehicle()))
		return;
	this.setControls(strafe, forward, ascending, boosting, lookYaw, lookPitch);
	LivingEntity controller = this.getControllingPassenger();
	if (controller instanceof Player player) {
		this.alignRiderBody(player);
		this.snapPassengersToSeat(this.getDeltaMovement());
	}
}

/**
 * Picks the flight routine from the controller's type. A controller that is none of the handled
 * types leaves the broom unmoved this tick.
 */
private void tickControlledFlight() {
	LivingEntity controller = this.getControllingPassenger();
	if (controller instanceof MagnaSwingEntity magna) {
		this.tickMagnaFlight(magna);
		return;
	}
	if (controller instanceof YunoGrinberryallEntity yuno) {
		this.tickYunoFlight(yuno);
		return;
	}
	if (controller instanceof Mob mob && CloverYamiServerHandler.isYami(mob)) {
		this.tickYamiFlight(mob);
		return;
	}
	if (!(controller instanceof Player player))
		return;
	this.fallDistance = 0.0F;
	player.fallDistance = 0.0F;
	boolean boosting = this.boosting();
	// Only a server player pays mana; on the client hasMana is always true.
	ServerPlayer serverPlayer = player instanceof ServerPlayer sp ? sp : null;
	boolean hasMana = serverPlayer == null || this.drainMana(serverPlayer, boosting);
	if (serverPlayer != null && !hasMana) {
		this.collapseToItem(serverPlayer);
		return;
	}
	// Example: item multiplier 1, stat multiplier 1 and boosting give a target of 0.406 × 1 × 1.5
	// = 0.609 blocks per tick.
	double baseSpeed = BASE_SPEED * this.vehicleBaseSpeedMultiplier();
	double speedMultiplier = this.broomSpeedMultiplier(player);
	double targetSpeed = baseSpeed * speedMultiplier * (boosting && hasMana ? BOOST_MULTIPLIER : 1.0D);
	if (!hasMana)
		targetSpeed *= 0.35D;
	boolean hasInput = this.hasThrustInput();
	this.turnForCurrentControls(player);
	this.alignRiderBody(player);
	Vec3 forward = vectorFromRotation(this.getXRot(), this.getYRot());
	Vec3 currentVelocity = this.getDeltaMovement();
	Vec3 smoothed;
	if (hasInput) {
		// The step is at least 0.06. A target of 0.609 steps by 0.097 per tick, and 0.406 steps by
		// 0.065.
		double speedStep = Math.max(0.06D, targetSpeed * ACCELERATION);
		// When thrust restarts from near zero speed, flightSpeed is seeded from the current
		// velocity, capped at the target, so coasting momentum is not lost.
		if (this.flightSpeed <= 0.01D)
			this.flightSpeed = Math.min(currentVelocity.length(), targetSpeed);
		this.flightSpeed = approach(this.flightSpeed, targetSpeed, speedStep);
		Vec3 targetVelocity = forward.scale(this.flightSpeed);
		// Below 0.06 blocks per tick (0.0036 squared) the broom takes the target velocity at once;
		// above that it blends 13% per tick, which produces the drifting turns.
		smoothed = currentVelocity.lengthSqr() < 0.0036D ? targetVelocity
				: currentVelocity.lerp(targetVelocity, VELOCITY_TURN_BLEND);
	} else {
		// With no input, easing 11% toward 78% of the current velocity leaves about 97.6% of the
		// speed each tick, a gentle coast.
		Vec3 targetVelocity = currentVelocity.scale(IDLE_DRAG);
		this.flightSpeed = targetVelocity.length();
		// Small vertical drift is halved so the broom settles toward level hover.
		if (Math.abs(targetVelocity.y) < 0.02D)
			targetVelocity = new Vec3(targetVelocity.x, targetVelocity.y * 0.5D, targetVelocity.z);
		smoothed = currentVelocity.lerp(targetVelocity, 0.11D);
	}
	if (!hasMana) {
		this.flightSpeed = Math.min(this.flightSpeed, targetSpeed);
		smoothed = smoothed.add(0.0D, -0.045D, 0.0D);
	}
	// Caps speed at 1.22 times the target, so at 0.609 the limit is about 0.743 blocks per tick.
	double maxAllowedSpeed = targetSpeed * 1.22D;
	smoothed = clampVelocity(smoothed, maxAllowedSpeed);
	this.setDeltaMovement(smoothed);
	this.move(MoverType.SELF, smoothed);
	// Riders are reseated with the same velocity after the move so they do not lag one tick
	// behind.
	this.snapPassengersToSeat(smoothed);
	this.hasImpulse = true;
	// Server-side only, every fourth tick by default, while boosting with active thrust.
	if (this.level() instanceof ServerLevel serverLevel && boosting && hasInput && hasMana
			&& this.tickCount % this.boostParticleInterval() == 0)
		this.spawnBoostParticles(serverLevel, forward);
}

/**
 * Chases while the target is alive, Yuno has AI and the game time is before the deadline in
 * persistent data. A missing deadline reads as 0, so there is no chase.
 */
private void tickYunoFlight(YunoGrinberryallEntity yuno) {
	LivingEntity target = yuno.getTarget();
	boolean chase = target != null && target.isAlive() && !yuno.isNoAi()
			&& this.level().getGameTime() < this.getPersistentData().getLong("ixnetix_yuno_broom_until");
	Vec3 desired = new Vec3(0.0D, -0.25D, 0.0D);
	if (chase) {
		Vec3 away = this.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		// Aims 11 blocks from the target on the broom's side and 2 blocks above it. Speed is 0.12
		// × distance, capped at 0.8, so at 5 blocks the broom moves 0.6 per tick.
		Vec3 delta = target.position().add(away.scale(11.0D)).add(0.0D, 2.0D, 0.0D).subtract(this.position());
		desired = delta.normalize().scale(Math.min(0.8D, delta.length() * 0.12D));
		// When blocked sideways, the broom climbs at 0.4 instead.
		if (this.horizontalCollision)
			desired = new Vec3(0.0D, 0.4D, 0.0D);
		this.setYRot(yuno.getYRot());
	} else if (this.onGround()) {
		yuno.stopRiding();
		yuno.setDeltaMovement(Vec3.ZERO);
		this.discard();
		return;
	}
	// Velocity eases 18% toward the desired value each tick.
	Vec3 velocity = this.getDeltaMovement().lerp(desired, 0.18D);
	this.setDeltaMovement(velocity);
	this.move(MoverType.SELF, velocity);
	this.snapPassengersToSeat(velocity);
	yuno.fallDistance = 0.0F;
	this.fallDistance = 0.0F;
	this.hasImpulse = true;
}

private void tickMagnaFlight(MagnaSwingEntity magna) {
	// CloverMagnaRide gets the first chance to fly the broom; when it reports handling the tick,
	// only the riders are reseated.
	if (CloverMagnaRide.tickFlight(this, magna)) {
		this.snapPassengersToSeat(this.getDeltaMovement());
		return;
	}
	// Otherwise uses the same chase and landing steps as Yuno flight.
	LivingEntity target = magna.getTarget();
	boolean chase = target != null && target.isAlive() && !magna.isNoAi()
			&& this.level().getGameTime() < this.getPersistentData().getLong("ixnetix_magna_broom_until");
	Vec3 desired = new Vec3(0.0D, -0.25D, 0.0D);
	if (chase) {
		Vec3 away = this.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		Vec3 delta = target.position().add(away.scale(11.0D)).add(0.0D, 2.0D, 0.0D).subtract(this.position());
		desired = delta.normalize().scale(Math.min(0.8D, delta.length() * 0.12D));
		if (this.horizontalCollision)
			desired = new Vec3(0.0D, 0.4D, 0.0D);
		this.setYRot(magna.getYRot());
	} else if (this.onGround()) {
		magna.stopRiding();
		magna.setDeltaMovement(Vec3.ZERO);
		this.discard();
		return;
	}
	Vec3 velocity = this.getDeltaMovement().lerp(desired, 0.18D);
	this.setDeltaMovement(velocity);
	this.move(MoverType.SELF, velocity);
	this.snapPassengersToSeat(velocity);
	magna.fallDistance = 0.0F;
	this.fallDistance = 0.0F;
	this.hasImpulse = true;
}

private void tickYamiFlight(Mob yami) {
	LivingEntity target = yami.getTarget();
	// Yami chases only beyond 4 blocks (16 squared), aims 0.5 above the target, and moves at 0.15
	// × distance capped at 1.25, so 6 blocks gives 0.9. The broom also pitches along its path.
	boolean chase = target != null && target.isAlive()
			&& this.level().getGameTime() < this.getPersistentData().getLong("ixnetix_yami_broom_until")
			&& this.distanceToSqr(target) > 16.0D;
	Vec3 desired;
	if (chase) {
		Vec3 delta = target.position().add(0.0D, 0.5D, 0.0D).subtract(this.position());
		desired = delta.normalize().scale(Math.min(1.25D, delta.length() * 0.15D));
		this.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
		this.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
	} else {
		desired = new Vec3(0.0D, -0.25D, 0.0D);
		this.setXRot(0.0F);
		if (this.onGround()) {
			yami.stopRiding();
			yami.setDeltaMovement(Vec3.ZERO);
			this.discard();
			return;
		}
	}
	Vec3 velocity = this.getDeltaMovement().lerp(desired, 0.18D);
	this.setDeltaMovement(velocity);
	this.move(MoverType.SELF, velocity);
	this.snapPassengersToSeat(velocity);
	yami.setYRot(this.getYRot());
	yami.setYBodyRot(this.getYRot());
	yami.fallDistance = 0.0F;
	this.fallDistance = 0.0F;
	this.hasImpulse = true;
	// A horizontal collision clears the deadline, so from the next tick the broom descends instead
	// of pressing into the wall.
	if (this.horizontalCollision)
		this.getPersistentData().putLong("ixnetix_yami_broom_until", 0L);
}

/**
 * Resets mana counters and flight speed so a later ride starts fresh, and clears any leftover
 * inputs.
 */
private void tickIdleBroom() {
	this.manaDrainTicks = 0;
	this.lowManaTicks = 0;
	this.flightSpeed = 0.0D;
	if (this.inputStrafe() != 0.0F || this.inputForward() != 0.0F || this.ascending() || this.boosting())
		this.setControls(0.0F, 0.0F, false, false);
	// Bank roll returns to level at 3 degrees per tick.
	this.entityData.set(BANK_ROLL, approach(this.bankRoll(), 0.0F, 3.0F));
	Vec3 idleVelocity = this.getDeltaMovement();
	// Airborne, horizontal speed keeps 94% and vertical 86% per tick, with 0.08 extra downward
	// pull. On the ground, horizontal keeps 55% and vertical is zeroed.
	if (!this.onGround())
		idleVelocity = idleVelocity.multiply(GLIDE_DRAG, 0.86D, GLIDE_DRAG).add(0.0D, -0.08D, 0.0D);
	else
		idleVelocity = idleVelocity.multiply(0.55D, 0.0D, 0.55D);
	this.setDeltaMovement(idleVelocity);
	this.move(MoverType.SELF, idleVelocity);
	this.hasImpulse = true;
}

/**
 * Turn rate rises with speed. At a flightSpeed of 0.406 with multiplier 1, the factor is 0.406 /
 * 0.609 ≈ 0.67, giving about 4.67 degrees per tick; at rest the floor of 3.5 applies.
 */
private void turnForCurrentControls(Player player) {
	Vec3 facingDirection = this.desiredFacingDirection(player);
	if (facingDirection.lengthSqr() > 0.0001D) {
		float speedFactor = (float) Mth.clamp(
				this.flightSpeed / (BASE_SPEED * this.vehicleBaseSpeedMultiplier() * BOOST_MULTIPLIER), 0.0D, 1.0D);
		this.turnToward(facingDirection,
				Math.max(LOOK_TURN_RATE, Mth.lerp(speedFactor, MIN_TURN_RATE, MAX_TURN_RATE)));
	} else {
		this.entityData.set(BANK_ROLL, approach(this.bankRoll(), 0.0F, 5.0F));
	}
}

/**
 * Sums the look vector scaled by forward input, the yaw-based strafe axis scaled by strafe input,
 * and 0.85 up when ascending, then normalizes. With nothing held the result is zero.
 */
private Vec3 desiredTravelDirection(Player player) {
	float forwardInput = this.inputForward();
	float strafeInput = this.inputStrafe();
	Vec3 look = this.controlLookAngle(player);
	Vec3 right = rightVector(this.controlYaw(player));
	Vec3 desired = Vec3.ZERO;
	if (Math.abs(forwardInput) > 0.01F)
		desired = desired.add(look.scale(forwardInput));
	if (Math.abs(strafeInput) > 0.01F)
		desired = desired.add(right.scale(strafeInput));
	if (this.ascending())
		desired = desired.add(0.0D, 0.85D, 0.0D);
	if (desired.lengthSqr() < 0.0001D)
		return Vec3.ZERO;
	return desired.normalize();
}

/**
 * Without movement input the broom turns toward the look direction, so it still follows the
 * rider's view while coasting.
 */
private Vec3 desiredFacingDirection(Player player) {
	Vec3 travelDirection = this.desiredTravelDirection(player);
	return travelDirection.lengthSqr() > 0.0001D ? travelDirection : this.controlLookAngle(player);
}

/**
 * There is no descend input; only forward, strafe or ascend count as thrust.
 */
private boolean hasThrustInput() {
	return Math.abs(this.inputForward()) > 0.01F || Math.abs(this.inputStrafe()) > 0.01F || this.ascending();
}

private float inputStrafe() {
	return this.entityData.get(INPUT_STRAFE);
}

private float inputForward() {
	return this.entityData.get(INPUT_FORWARD);
}

private Vec3 controlLookAngle(Player player) {
	return vectorFromRotation(this.controlPitch(player), this.controlYaw(player));
}

private float controlYaw(Player player) {
	return this.hasControlRotation ? this.controlYaw : player.getYRot();
}

private float controlPitch(Player player) {
	return this.hasControlRotation ? this.controlPitch : player.getXRot();
}

/**
 * Yaw turns at most maxTurnDegrees per tick, and pitch is clamped to ±55 and eased at 55% of that
 * rate.
 */
private float turnToward(Vec3 desiredDirection, float maxTurnDegrees) {
	float targetYaw = (float) (Mth.atan2(-desiredDirection.x, desiredDirection.z) * (180.0D / Math.PI));
	float targetPitch = (float) -(Mth.atan2(desiredDirection.y, desiredDirection.horizontalDistance())
			* (180.0D / Math.PI));
	float oldYaw = this.getYRot();
	float yawDelta = Mth.wrapDegrees(targetYaw - oldYaw);
	float newYaw = oldYaw + Mth.clamp(yawDelta, -maxTurnDegrees, maxTurnDegrees);
	float newPitch = approach(this.getXRot(), Mth.clamp(targetPitch, -55.0F, 55.0F), maxTurnDegrees * 0.55F);
	// Bank scales with horizontal speed relative to 0.609. Yaw errors under 4 degrees are ignored.
	// Example at full speed: a 30-degree yaw error gives -30, and full strafe adds -30 more, so
	// -60 is clamped to -42.
	float speedBank = (float) Mth.clamp(this.getDeltaMovement().horizontalDistance() / 0.609D, 0.0D, 1.0D);
	float bankYaw = Math.abs(yawDelta) < 4.0F ? 0.0F : yawDelta;
	float strafeBank = -this.inputStrafe() * (10.0F + speedBank * 20.0F);
	float targetBank = Mth.clamp(-bankYaw * (0.38F + speedBank * 0.62F) + strafeBank, -42.0F, 42.0F);
	this.setYRot(newYaw);
	this.setXRot(newPitch);
	this.yBodyRot = newYaw;
	this.yHeadRot = newYaw;
	// On the client the previous rotations are set to the new values so the locally predicted turn
	// renders without interpolation lag.
	if (this.level().isClientSide()) {
		this.yRotO = newYaw;
		this.xRotO = newPitch;
		this.yBodyRotO = newYaw;
		this.yHeadRotO = newYaw;
	}
	this.entityData.set(BANK_ROLL, approach(this.bankRoll(), targetBank, 6.5F));
	// Returns the yaw error before the per-tick clamp.
	return Math.abs(yawDelta);
}

/**
 * The rider's body follows the broom, turned round when flying in reverse, while the head keeps
 * the player's own yaw.
 */
private void alignRiderBody(Player player) {
	float riderYaw = this.riderBodyYaw(this.getYRot());
	float oldRiderYaw = this.riderBodyYaw(this.yRotO);
	player.yBodyRot = riderYaw;
	player.yBodyRotO = oldRiderYaw;
	player.yHeadRot = player.getYRot();
	player.yHeadRotO = player.yRotO;
}

/**
 * Forward input below -0.01 flips the body 180 degrees, because reverse travel turns the broom to
 * face its motion while the rider keeps facing the view.
 */
public float riderBodyYaw(float broomYaw) {
	return this.inputForward() < -0.01F ? Mth.wrapDegrees(broomYaw + 180.0F) : broomYaw;
}

protected int boostParticleInterval() {
	return 4;
}

/**
 * Sends two cloud particles 0.9 blocks behind the broom and 0.08 above it.
 */
protected void spawnBoostParticles(ServerLevel serverLevel, Vec3 forward) {
	Vec3 exhaust = this.position().subtract(forward.scale(0.9D)).add(0.0D, 0.08D, 0.0D);
	serverLevel.sendParticles(ParticleTypes.CLOUD, exhaust.x, exhaust.y, exhaust.z, 2, 0.08D, 0.04D, 0.08D, 0.01D);
}

/**
 * Ticks 1 to 19 of each cycle return true for free. On the 20th tick the counter resets and 3 or 5
 * mana is charged, depending on boost at that moment. A failed charge returns false and starts a
 * 20-tick low-mana window.
 */
private boolean drainMana(ServerPlayer player, boolean boosting) {
	if (this.lowManaTicks > 0) {
		this.lowManaTicks--;
		return false;
	}
	this.manaDrainTicks++;
	if (this.manaDrainTicks < 20)
		return true;
	this.manaDrainTicks = 0;
	int cost = boosting ? BOOST_MANA_PER_SECOND : NORMAL_MANA_PER_SECOND;
	boolean spent = CloverMagicServerHandler.trySpendManaDrain(player, cost, "Broom");
	if (!spent)
		this.lowManaTicks = 20;
	return spent;
}

/**
 * Dismounts everyone, gives the broom item back or drops it when the inventory is full, then
 * removes the entity.
 */
private void collapseToItem(ServerPlayer player) {
	player.displayClientMessage(Component.literal("Broom ran out of mana"), true);
	for (Entity passenger : this.getPassengers())
		passenger.stopRiding();
	ItemStack stack = this.returnedVehicleStack();
	if (!player.getInventory().add(stack))
		player.drop(stack, false);
	this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ITEM_PICKUP,
			SoundSource.PLAYERS, 0.75F, 1.35F);
	this.discard();
}

private void pickUp(Player player) {
	ItemStack stack = this.returnedVehicleStack();
	if (!player.getInventory().add(stack))
		player.drop(stack, false);
	this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ITEM_PICKUP,
			SoundSource.PLAYERS, 0.6F, 1.6F);
	this.discard();
}

/**
 * Returns a single copy of the stored stack, or a fresh default item when none was stored.
 */
private ItemStack returnedVehicleStack() {
	ItemStack stack = this.vehicleStack();
	return stack.isEmpty() ? new ItemStack(this.vehicleItem()) : stack.copyWithCount(1);
}

/**
 * The race bonus multiplier is fed into the stat override lookup, which produces the final
 * multiplier.
 */
private double broomSpeedMultiplier(Player player) {
	return CloverStatOverrides.broomSpeedMultiplier(player,
			CloverRaceSkillBonuses.broomSpeedMultiplier(player));
}

/**
 * 0.017453292 is π/180. Yaw 0 and pitch 0 give (0, 0, 1); positive pitch points downward.
 */
private static Vec3 vectorFromRotation(float xRot, float yRot) {
	float yaw = yRot * 0.017453292F;
	float pitch = xRot * 0.017453292F;
	float cosPitch = Mth.cos(pitch);
	return new Vec3(-Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch).normalize();
}

/**
 * Horizontal axis perpendicular to the yaw; yaw 0 gives (1, 0, 0).
 */
private static Vec3 rightVector(float yRot) {
	float yaw = yRot * 0.017453292F;
	return new Vec3(Mth.cos(yaw), 0.0D, Mth.sin(yaw));
}

/**
 * Keeps the direction and shortens only the length; near-zero vectors are returned unchanged to
 * avoid dividing by almost zero.
 */
private static Vec3 clampVelocity(Vec3 velocity, double maxSpeed) {
	double length = velocity.length();
	if (length <= maxSpeed || length < 1.0E-6D)
		return velocity;
	return velocity.scale(maxSpeed / length);
}

/**
 * Moves toward the target by at most maxStep without overshooting; current 10, target 0 and step 3
 * give 7.
 */
private static float approach(float current, float target, float maxStep) {
	return current + Mth.clamp(target - current, -maxStep, maxStep);
}

private static double approach(double current, double target, double maxStep) {
	return current + Mth.clamp(target - current, -maxStep, maxStep);
}

/**
 * Registers no spawn placement, so the broom only appears when something spawns it.
 */
public static void init(RegisterSpawnPlacementsEvent event) {
}

/**
 * Movement speed 0 leaves ground movement entirely to the flight code; step height 1 lets a pushed
 * broom climb full blocks.
 */
public static AttributeSupplier.Builder createAttributes() {
	AttributeSupplier.Builder builder = Mob.createMobAttributes();
	builder = builder.add(Attributes.MOVEMENT_SPEED, 0.0D);
	builder = builder.add(Attributes.MAX_HEALTH, 100.0D);
	builder = builder.add(Attributes.ARMOR, 0.0D);
	builder = builder.add(Attributes.ATTACK_DAMAGE, 0.0D);
	builder = builder.add(Attributes.FOLLOW_RANGE, 0.0D);
	builder = builder.add(Attributes.STEP_HEIGHT, 1.0D);
	return builder;
}
}
