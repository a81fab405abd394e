// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** An entity as plain state: position, rotation, motion, bounding box, tags, data, riders; ticking moves it by its motion. */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final String ID_TAG = "id";
    public static final String PASSENGERS_TAG = "Passengers";

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    /** Data slot 0: the entity's shared flag byte (bit 6 makes it glow on the client). */
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public float walkDist, walkDistO, moveDist;
    public int tickCount;
    public float fallDistance;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public int invulnerableTime;
    protected boolean onGround;
    protected boolean wasTouchingWater;

    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowingTag;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;
    private int portalCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Only the shared flag byte is defined here; the game's entity also defines synced air
        // supply, custom name, name visibility, silent, no-gravity, pose and frozen-tick values
        // before the subclass adds its own.
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    public SynchedEntityData getEntityData() { return entityData; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return stringUUID; }
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    // ----- position and rotation

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0D * random.nextDouble() - 1.0D) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0D * random.nextDouble() - 1.0D) * scale); }
    public double getEyeY() { return position.y + eyeHeight; }
    public float getEyeHeight() { return eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()) + eyeHeight, Mth.lerp(partial, zo, getZ()));
    }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }
    public BlockPos blockPosition() { return blockPosition; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2D, position.z); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    /** Moves the entity into the transition's level at its place, rotation and speed; the entity that arrived, or null when the move was refused. */
    public Entity changeDimension(DimensionTransition transition) {
        Vec3 pos = transition.pos();
        // The same object moves by swapping its level here; in the game, a non-player entity is
        // recreated in the target level from this one and the original is removed as
        // CHANGED_DIMENSION.
        if (!teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, Set.of(), transition.yRot(), transition.xRot())) return null;
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** Turns by mouse deltas: a sixth-ish of the delta in degrees, the pitch kept within straight up and down. */
    public void turn(double yRotDelta, double xRotDelta) {
        setXRot(Mth.clamp(getXRot() + (float) xRotDelta * 0.15F, -90.0F, 90.0F));
        setYRot(getYRot() + (float) yRotDelta * 0.15F);
        xRotO = Mth.clamp(xRotO + (float) xRotDelta * 0.15F, -90.0F, 90.0F);
        yRotO += (float) yRotDelta * 0.15F;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level) {
            if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            this.level = level;
        }
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
        return true;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getViewYRot(float partial) { return partial == 1.0F ? getYRot() : Mth.lerp(partial, yRotO, getYRot()); }
    public float getViewXRot(float partial) { return partial == 1.0F ? getXRot() : Mth.lerp(partial, xRotO, getXRot()); }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public net.minecraft.world.phys.Vec2 getRotationVector() { return new net.minecraft.world.phys.Vec2(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180.0F);
        float f1 = -yRot * ((float) Math.PI / 180.0F);
        float f2 = Mth.cos(f1);
        float f3 = Mth.sin(f1);
        float f4 = Mth.cos(f);
        float f5 = Mth.sin(f);
        return new Vec3(f3 * f4, -f5, f2 * f4);
    }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, horizontal) * (180.0D / Math.PI)))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // ----- motion

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0D, 1.0D / max) * 0.05D;
            dx *= scale;
            dz *= scale;
            if (!isVehicle() && isPushable()) push(-dx, 0.0D, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0D, dz);
        }
    }

    /** Moves by the given amount; no collision. */
    public void move(MoverType type, Vec3 amount) {
        if (amount.lengthSqr() == 0.0D) return;
        // Moves straight to the target here; the game's move clips the motion against blocks and
        // the world border, steps up ledges, sets the collision flags, checks fall damage and
        // applies block effects.
        setPos(getX() + amount.x, getY() + amount.y, getZ() + amount.z);
        // Nothing is collided with, so the ground contact stays as it was.
        setOnGroundWithMovement(onGround(), amount);
        walkDist += (float) amount.horizontalDistance() * 0.6F;
        moveDist += (float) amount.length() * 0.6F;
    }

    public void moveRelative(float amount, Vec3 input) {
        setDeltaMovement(getDeltaMovement().add(getInputVector(input, amount, getYRot())));
    }

    protected static Vec3 getInputVector(Vec3 input, float speed, float yRot) {
        double length = input.lengthSqr();
        if (length < 1.0E-7D) return Vec3.ZERO;
        Vec3 v = (length > 1.0D ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(yRot * ((float) Math.PI / 180.0F));
        float cos = Mth.cos(yRot * ((float) Math.PI / 180.0F));
        return new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin);
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    /** The downward pull per tick: none with no gravity, else the entity's default. */
    public final double getGravity() { return isNoGravity() ? 0.0D : getDefaultGravity(); }
    protected double getDefaultGravity() { return 0.0D; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Landing only clears the fall distance here; the game first lets the block below handle
        // the fall, which by default calls causeFallDamage with that distance, and only then
        // resets it.
        if (onGround) resetFallDistance();
        else if (y < 0.0D) fallDistance -= (float) y;
    }
    public boolean isPushedByFluid() { return true; }

    // ----- ticking

    /** The base tick, then a move by the motion unless riding; living entities and projectiles move themselves and tick from baseTick. */
    public void tick() {
        baseTick();
        // The game's Entity.tick runs only baseTick; moving by the motion here means a subclass
        // that keeps this tick drifts by its delta movement every tick, unlike in the game.
        if (!isPassenger()) move(MoverType.SELF, deltaMovement);
    }

    /** Keeps the old position, counts the tick, counts down timers and places riders. */
    public void baseTick() {
        // In the game, the level records the old position and counts tickCount before calling
        // tick, and baseTick instead handles portals, fluid state, lava, freezing and falling out
        // of the world.
        setOldPosAndRot();
        tickCount++;
        walkDistO = walkDist;
        if (portalCooldown > 0) portalCooldown--;
        // Fire only counts down here; the game's base tick hurts a burning entity for 1 every 20
        // ticks outside lava and makes fire-immune entities lose 4 ticks of fire per tick.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        // The game does not place riders from the vehicle's base tick; each rider is placed from
        // its own rideTick.
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // ----- dimensions and bounding box

    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public float getPickRadius() { return 0.0F; }

    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        this.dimensions = next;
        this.eyeHeight = next.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    // ----- distances

    public float distanceTo(Entity other) {
        float dx = (float) (getX() - other.getX());
        float dy = (float) (getY() - other.getY());
        float dz = (float) (getZ() - other.getZ());
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public HitResult pick(double range, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial);
        Vec3 to = from.add(getViewVector(partial).scale(range));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ----- removal

    public boolean isAlive() { return !isRemoved(); }
    public final boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        // The game's method also notifies the level's entity storage, which takes the entity out
        // of the world; here only the removal reason and the riders change.
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    public void unsetRemoved() { removalReason = null; }
    public void onRemovedFromLevel() {}
    public boolean isAddedToLevel() { return level != null && level.getEntity(id) == this; }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }

    // ----- tags, data and attachments

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    /** Copies the other entity's attachments (after a death only those copied on death); serializable ones are copied by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void copyAttachmentsFrom(Entity other, boolean isDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : other.attachments.entrySet()) {
            AttachmentType type = e.getKey();
            if (isDeath && !type.copyOnDeath()) continue;
            attachments.put(type, type.isSerializable() ? type.read(type.write(e.getValue(), registryAccess()), registryAccess()) : e.getValue());
        }
    }

    // ----- riding

    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) root = root.getVehicle();
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public Stream<Entity> getIndirectPassengersStream() { return passengers.stream().flatMap(p -> Stream.concat(Stream.of(p), p.getIndirectPassengersStream())); }
    public Iterable<Entity> getIndirectPassengers() { return getIndirectPassengersStream().toList(); }

    public LivingEntity getControllingPassenger() { return null; }
    public boolean isControlledByLocalInstance() { return !level.isClientSide(); }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() { removeVehicle(); }

    public void removeVehicle() {
        if (vehicle != null) {
            if (!vehicle.isRemoved() && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        // The rider's feet go straight to the riding point here; the game subtracts the rider's
        // own vehicle attachment offset first.
        move.accept(passenger, at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) { return position.add(0.0D, getBbHeight(), 0.0D); }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    /** The movement a box may make; with no collision it is the whole movement. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        collectColliders(entity, level, shapes, box.expandTowards(movement));
        // The game's version clips each axis of the movement against the collected block, entity
        // and world-border shapes.
        return movement;
    }

    /** The shapes a box sweeping through that space could hit: the given ones (the stand-in has no block or border shapes to add). */
    private static List<net.minecraft.world.phys.shapes.VoxelShape> collectColliders(Entity entity, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> collisions, AABB sweep) {
        return List.copyOf(collisions);
    }

    // ----- names and teams

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public String getScoreboardName() { return stringUUID; }

    /** The colour of the entity's team, white without one; used for its glowing outline. */
    public int getTeamColor() {
        PlayerTeam team = getTeam();
        return team != null && team.getColor().getColor() != null ? team.getColor().getColor() : 0xFFFFFF;
    }

    public PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    public boolean isAlliedTo(Entity other) { return other != null && isAlliedTo(other.getTeam()); }
    public boolean isAlliedTo(Team team) { return getTeam() != null && getTeam().isAlliedTo(team); }

    public void sendSystemMessage(Component message) {}

    // ----- flags

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isInvulnerableTo(DamageSource source) {
        // The game also makes fire-immune entities ignore fire damage and fall-damage-immune types
        // ignore fall damage; this check leaves both out.
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer();
    }

    /**
     * Silent, no-gravity, invisibility, crouch key, sprinting and swimming are plain fields here;
     * the game keeps the last four as bits of the shared flag byte and the first two as synced
     * values, so clients see them.
     */
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * ORs the glowing field with the synced bit here; the game reads only bit 6 on the client and
     * only the glowing tag on the server, and its setGlowingTag also updates that bit.
     */
    public boolean isCurrentlyGlowing() { return glowingTag || (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << 6) != 0; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isEffectiveAi() { return !level.isClientSide(); }

    public boolean isInWater() { return wasTouchingWater; }
    /**
     * Lava and eye-in-fluid checks are always false here and this class never sets
     * wasTouchingWater; the game updates fluid contact in each base tick.
     */
    public boolean isInLava() { return false; }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isUnderWater() { return false; }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return false; }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }
    public void setPortalCooldown(int cooldown) { this.portalCooldown = cooldown; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    // ----- interaction

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 localPos, InteractionHand hand) { return InteractionResult.PASS; }
    public void handleEntityEvent(byte id) {}
    public void playerTouch(Player player) {}
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    /**
     * Always true here; the game compares the squared distance with the bounding box size times
     * 64, scaled by the view distance setting.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return true; }

    /**
     * Plays nothing here; the game plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ----- saving

    public boolean save(CompoundTag tag) { return !isPassenger() && saveAsPassenger(tag); }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (!shouldBeSaved()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString(ID_TAG, id);
        saveWithoutId(tag);
        return true;
    }

    public String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", uuid);
        // The name is saved as plain text here and read back as a literal in load, so styling and
        // translated names are lost; the game saves and reads it as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = saveAttachments(level == null ? null : registryAccess());
        if (saved != null) tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                if (passenger.saveAsPassenger(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.put(PASSENGERS_TAG, list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            // The saved position and motion are used as they are; the game clamps the position to
            // the world limits, zeroes any motion component above 10 and rejects non-finite
            // values.
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        invisible = tag.getBoolean("Invisible");
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains("neoforge:attachments", Tag.TAG_COMPOUND)) loadAttachments(level == null ? null : registryAccess(), tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
        setBoundingBox(makeBoundingBox());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag saveAttachments(HolderLookup.Provider provider) {
        CompoundTag out = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType type = e.getKey();
            Tag written = type.write(e.getValue(), provider);
            if (written == null) continue;
            ResourceLocation key = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (key == null) continue;
            if (out == null) out = new CompoundTag();
            out.put(key.toString(), written);
        }
        return out;
    }

    private void loadAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null) continue;
            Object value = type.read(tag.get(key), provider);
            if (value != null) attachments.put(type, value);
        }
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        // The game's toString also includes the level and, once removed, the removal reason.
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format(java.util.Locale.ROOT, "%.2f", getX())
                + ", y=" + String.format(java.util.Locale.ROOT, "%.2f", getY()) + ", z=" + String.format(java.util.Locale.ROOT, "%.2f", getZ()) + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
