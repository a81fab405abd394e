/*
 * Implements a floating book entity that hovers beside its owner, which may be a player or an NPC,
 * and shows that owner's magic type, four-leaf look and per-axis scale. Each tick runs a fixed
 * order of steps: the copy-magic hook, a server check that discards the book after the owner's
 * character has been reset, capture by a Liebe, a playing animation clip, a held cinematic pose,
 * and finally normal following. The server moves the real position toward an offset beside the
 * owner, or in front of the owner when that offset is out of view. The client keeps its own
 * smoothed visual position, which the renderer reads through clientVisualOffset and
 * clientVisualYaw. Synced data is the shared state between the two sides, and save data copies
 * most of it.
 */
package net.ixnetix.entity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.animation.CloverAnimatorData;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverCopyMagic;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMissionServerHandler;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GrimoireEntity extends Entity {
    /**
     * Synced so clients can see the capture. On the server it is rebuilt every tick from the
     * persistent "liebe_captor" UUID, so that persistent entry is what really decides it.
     */
    private static final EntityDataAccessor<Boolean> LIEBE_CAPTURED = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Passing null releases the book. The captor UUID goes into persistent data so the capture
     * survives a save, and the synced flag is updated at once.
     */
    public void captureByLiebe(LiebeEntity liebe) {
        if (liebe == null) {
            getPersistentData().remove("liebe_captor");
        } else {
            getPersistentData().putUUID("liebe_captor", liebe.getUUID());
        }
        entityData.set(LIEBE_CAPTURED, liebe != null);
    }

    /**
     * In FOLLOW_YAW and FRONT_YAW, NaN means "not chosen yet". The ANIMATION_* values carry the
     * pose for rendering. SCALE_* values are clamped through GrimoireItem.clampScale on every
     * write and read.
     */
    private static final EntityDataAccessor<Integer> MAGIC_TYPE = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FOUR_LEAF = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FOUR_LEAF_GLOW = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> COVER_MODEL = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> FOLLOW_YAW = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> FRONT_FALLBACK = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> FRONT_YAW = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ANIMATION_CONTROLLED = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> ANIMATION_X_ROT = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANIMATION_Z_ROT = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANIMATION_SCALE_X = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANIMATION_SCALE_Y = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANIMATION_SCALE_Z = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SCALE_X = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SCALE_Y = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SCALE_Z = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FORMATION_SLOT = SynchedEntityData.defineId(GrimoireEntity.class, EntityDataSerializers.INT);
    private static final String MAGIC_TYPE_KEY = "MagicType";
    private static final String FOUR_LEAF_KEY = "FourLeaf";
    private static final String FOUR_LEAF_GLOW_KEY = "FourLeafGlow";
    private static final String SCALE_X_KEY = "ScaleX";
    private static final String SCALE_Y_KEY = "ScaleY";
    private static final String SCALE_Z_KEY = "ScaleZ";
    private static final String OWNER_UUID_KEY = "OwnerUuid";
    private static final String OWNER_NAME_KEY = "OwnerName";
    private static final String FOLLOW_YAW_KEY = "FollowYaw";
    private static final String FRONT_FALLBACK_KEY = "FrontFallback";
    private static final String FRONT_YAW_KEY = "FrontYaw";
    private static final String FORMATION_SLOT_KEY = "FormationSlot";
    /**
     * These offsets are in the owner's frame: 1 block up, 1.5 forward, and 1.5 sideways. Slot 0
     * uses the negative right offset and slot 1 mirrors it.
     */
    private static final double FOLLOW_UP = 1.0D;
    private static final double FOLLOW_RIGHT = -1.5D;
    private static final double FOLLOW_FORWARD = 1.5D;
    /**
     * The position lerp factor is distance × 0.22, clamped to [0.42, 0.62]. At 1 block, 0.22
     * becomes 0.42. At 2.5 blocks it is 0.55. From about 2.82 blocks on it stays at 0.62.
     */
    private static final double FOLLOW_SMOOTHING_MIN = 0.42D;
    private static final double FOLLOW_SMOOTHING_MAX = 0.62D;
    private static final double FOLLOW_SMOOTHING_DISTANCE_SCALE = 0.22D;
    /**
     * The yaw lerp factor is distance × 0.12, clamped to [0.35, 0.55]. For example, 4 blocks gives
     * 0.48.
     */
    private static final float YAW_SMOOTHING_MIN = 0.35F;
    private static final float YAW_SMOOTHING_MAX = 0.55F;
    /**
     * If the target is more than 16 blocks away (256 squared), the book jumps straight to it
     * instead of easing.
     */
    private static final double FOLLOW_SNAP_DISTANCE_SQR = 16.0D * 16.0D;
    /**
     * The stored follow yaw only re-anchors once the owner has turned at least 120° away from it,
     * so small turns do not swing the book around.
     */
    private static final float YAW_UPDATE_THRESHOLD = 120.0F;
    /**
     * A dot product of at least 0.5 means the target lies within 60° of the owner's horizontal
     * facing.
     */
    private static final double MIN_VISIBLE_DOT = 0.5D;
    /**
     * Clip poses describe where the rendered book sits. The entity itself is placed this far below
     * that point.
     */
    private static final double RENDER_BOOK_Y_OFFSET = 0.65D;
    /**
     * The clip is non-null only while one plays on this side. Its tick counter counts from 0.
     */
    private CloverAnimatorData.AnimationClip activeAnimation;
    private int activeAnimationTick;
    /**
     * These are client-only smoothed render values, kept apart from the synced position. The *Old
     * fields hold the previous tick's values for partial-tick interpolation. Null means not seeded
     * yet.
     */
    private Vec3 clientVisualPosition;
    private Vec3 clientVisualPositionOld;
    private Vec3 clientOwnerPosition;
    private float clientVisualYaw;
    private float clientVisualYawOld;
    /**
     * Holds a snapshot of the owner's "character_reset_generation" taken in setOwner. When the
     * profile's value differs, the server discards the book.
     */
    private long ownerGeneration;

    /**
     * The book never collides or falls. tick sets both flags again every tick.
     */
    public GrimoireEntity(EntityType<? extends GrimoireEntity> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LIEBE_CAPTURED, false);
        builder.define(MAGIC_TYPE, 0);
        builder.define(FOUR_LEAF, false);
        builder.define(FOUR_LEAF_GLOW, true);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(OWNER_NAME, "");
        builder.define(COVER_MODEL, 0);
        builder.define(FOLLOW_YAW, Float.NaN);
        builder.define(FRONT_FALLBACK, false);
        builder.define(FRONT_YAW, Float.NaN);
        builder.define(ANIMATION_CONTROLLED, false);
        builder.define(ANIMATION_X_ROT, 65.0F);
        builder.define(ANIMATION_Z_ROT, 0.0F);
        builder.define(ANIMATION_SCALE_X, 1.0F);
        builder.define(ANIMATION_SCALE_Y, 1.0F);
        builder.define(ANIMATION_SCALE_Z, 1.0F);
        builder.define(SCALE_X, 1.0F);
        builder.define(SCALE_Y, 1.0F);
        builder.define(SCALE_Z, 1.0F);
        builder.define(FORMATION_SLOT, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // When the copy-magic hook reports that it handled the book, nothing else runs this tick.
        if (this.level() instanceof ServerLevel serverLevel && CloverCopyMagic.tickBook(this, serverLevel)) return;
        // This runs only on the server. A book from before the owner's last character reset
        // removes itself.
        if (!this.level().isClientSide && !currentGeneration(this.level().getServer())) {
            discard();
            return;
        }
        this.noPhysics = true;
        this.setNoGravity(true);
        // The server mirrors the persistent captor into the synced flag so clients stop following
        // too.
        if (!this.level().isClientSide) entityData.set(LIEBE_CAPTURED, this.getPersistentData().hasUUID("liebe_captor"));
        if (entityData.get(LIEBE_CAPTURED)) {
            clearClientVisual();
            if (this.level() instanceof ServerLevel serverLevel) {
                // On the server the flag was just set from hasUUID, so the captor UUID is present
                // here.
                var entity = serverLevel.getEntity(this.getPersistentData().getUUID("liebe_captor"));
                if (entity instanceof LiebeEntity liebe && liebe.isAlive()) {
                    // The book eases 18% of the way per tick toward the slot-0 offset around the
                    // Liebe's body yaw, and turns 25% of the way toward facing it.
                    Vec3 target = targetPosition(liebe, liebe.yBodyRot, 0);
                    Vec3 next = this.position().lerp(target, 0.18D);
                    this.setPos(next);
                    this.setYRot(Mth.rotLerp(0.25F, this.getYRot(), yawTowardOwner(liebe, next)));
                } else {
                    // If the captor is gone or dead, the book is released. Following resumes on
                    // the next tick.
                    this.captureByLiebe(null);
                }
            }
            // Both sides stop here while captured, and the client drops its visual state.
            return;
        }
        // Velocity is zeroed each server tick so no leftover motion carries over.
        if (!this.level().isClientSide()) this.setDeltaMovement(Vec3.ZERO);
        // A playing clip takes over the whole tick.
        if (tickActiveAnimation()) return;
        // The controlled flag stays set after cinematicPosition or a clip's pose. Until
        // clearAnimationControl runs, the book holds where it was put.
        if (animationControlled()) {
            clearClientVisual();
            return;
        }
        // The client only smooths its visual copy. The server moves the real entity.
        if (this.level().isClientSide()) {
            tickClientVisual();
        } else {
            followOwner();
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (entityData.get(LIEBE_CAPTURED) || LiebePowerLock.active(player)) return InteractionResult.FAIL;
        // The client only opens the screen for an owner who is not sneaking. It returns SUCCESS
        // either way and leaves the real outcome to the server.
        if (this.level().isClientSide()) {
            if (!player.isShiftKeyDown() && isOwnedBy(player)) {
                openClientGrimoireScreen(magicType());
            }
            return InteractionResult.SUCCESS;
        }
        // isOwnedBy also counts ownerless books as owned. Non-owners are first offered to the
        // copy-magic handler.
        if (!isOwnedBy(player)) {
            if (player instanceof ServerPlayer serverPlayer && CloverCopyMagic.acceptsInteraction(serverPlayer)) return InteractionResult.SUCCESS;
            player.displayClientMessage(Component.literal("This grimoire belongs to " + ownerName()), true);
            return InteractionResult.FAIL;
        }
        // A plain owner click only reports mission progress on the server. The screen was opened
        // client-side.
        if (!player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer serverPlayer) CloverMissionServerHandler.addProgress(serverPlayer, -1, 1);
            return InteractionResult.SUCCESS;
        }
        // Sneaking collects every book within 16 blocks of the player that isOwnedBy accepts,
        // including ownerless ones. If none are found, only this book is used.
        List<GrimoireEntity> inventory = this.level().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(16.0D), grimoire -> grimoire.isOwnedBy(player));
        if (inventory.isEmpty()) inventory = List.of(this);
        for (GrimoireEntity grimoire : inventory) {
            // Each item keeps the magic type, four-leaf flags and scale. It is dropped at the
            // player's feet when the inventory is full, and the entity is removed.
            ItemStack item = GrimoireItem.createForMagicType(grimoire.magicType(), grimoire.fourLeaf(), grimoire.fourLeafGlow(), grimoire.scaleX(), grimoire.scaleY(), grimoire.scaleZ());
            if (!player.addItem(item)) player.drop(item, false);
            grimoire.discard();
        }
        player.displayClientMessage(Component.literal(inventory.size() > 1 ? "Grimoires: Item Form" : "Grimoire: Item Form"), true);
        if (player instanceof ServerPlayer serverPlayer) {
            CloverGrimoireSlotHandler.returnToItemForm(serverPlayer);
            CloverMissionServerHandler.addProgress(serverPlayer, -1, 1);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float width = Math.max(0.2F, 0.8F * Math.max(scaleX(), scaleZ()));
        float height = Math.max(0.2F, 0.9F * scaleY());
        return EntityDimensions.scalable(width, height);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SCALE_X.equals(key) || SCALE_Y.equals(key) || SCALE_Z.equals(key)) refreshDimensions();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.ownerGeneration = tag.getLong("OwnerGeneration");
        setMagicType(tag.getInt(MAGIC_TYPE_KEY));
        setFourLeaf(tag.getBoolean(FOUR_LEAF_KEY));
        setFourLeafGlow(!tag.contains(FOUR_LEAF_GLOW_KEY) || tag.getBoolean(FOUR_LEAF_GLOW_KEY));
        setGrimoireScale(tag.contains(SCALE_X_KEY) ? tag.getFloat(SCALE_X_KEY) : 1.0F,
                tag.contains(SCALE_Y_KEY) ? tag.getFloat(SCALE_Y_KEY) : 1.0F,
                tag.contains(SCALE_Z_KEY) ? tag.getFloat(SCALE_Z_KEY) : 1.0F);
        if (tag.hasUUID(OWNER_UUID_KEY)) entityData.set(OWNER_UUID, Optional.of(tag.getUUID(OWNER_UUID_KEY)));
        entityData.set(OWNER_NAME, tag.getString(OWNER_NAME_KEY));
        if (tag.contains(FOLLOW_YAW_KEY)) entityData.set(FOLLOW_YAW, tag.getFloat(FOLLOW_YAW_KEY));
        if (tag.contains(FRONT_FALLBACK_KEY)) entityData.set(FRONT_FALLBACK, tag.getBoolean(FRONT_FALLBACK_KEY));
        if (tag.contains(FRONT_YAW_KEY)) entityData.set(FRONT_YAW, tag.getFloat(FRONT_YAW_KEY));
        setFormationSlot(tag.contains(FORMATION_SLOT_KEY) ? tag.getInt(FORMATION_SLOT_KEY) : 0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putLong("OwnerGeneration", ownerGeneration);
        tag.putInt(MAGIC_TYPE_KEY, magicType());
        tag.putBoolean(FOUR_LEAF_KEY, fourLeaf());
        tag.putBoolean(FOUR_LEAF_GLOW_KEY, fourLeafGlow());
        tag.putFloat(SCALE_X_KEY, scaleX());
        tag.putFloat(SCALE_Y_KEY, scaleY());
        tag.putFloat(SCALE_Z_KEY, scaleZ());
        entityData.get(OWNER_UUID).ifPresent(uuid -> tag.putUUID(OWNER_UUID_KEY, uuid));
        tag.putString(OWNER_NAME_KEY, ownerName());
        tag.putFloat(FOLLOW_YAW_KEY, entityData.get(FOLLOW_YAW));
        tag.putBoolean(FRONT_FALLBACK_KEY, entityData.get(FRONT_FALLBACK));
        tag.putFloat(FRONT_YAW_KEY, entityData.get(FRONT_YAW));
        tag.putInt(FORMATION_SLOT_KEY, formationSlot());
    }

    /**
     * Any stored type outside [0, magicTypeCount) is read as 0, and setMagicType does the same on
     * write.
     */
    public int magicType() {
        int type = entityData.get(MAGIC_TYPE);
        return type >= 0 && type < CloverMagicData.magicTypeCount() ? type : 0;
    }

    public void setMagicType(int type) {
        if (type < 0 || type >= CloverMagicData.magicTypeCount()) type = 0;
        entityData.set(MAGIC_TYPE, type);
    }

    public boolean fourLeaf() {
        return entityData.get(FOUR_LEAF);
    }

    public void setFourLeaf(boolean fourLeaf) {
        entityData.set(FOUR_LEAF, fourLeaf);
    }

    public boolean fourLeafGlow() {
        return entityData.get(FOUR_LEAF_GLOW);
    }

    public void setFourLeafGlow(boolean fourLeafGlow) {
        entityData.set(FOUR_LEAF_GLOW, fourLeafGlow);
    }

    /**
     * Values are clamped again on read, guarding against values that never passed through
     * setGrimoireScale.
     */
    public float scaleX() {
        return GrimoireItem.clampScale(entityData.get(SCALE_X));
    }

    public float scaleY() {
        return GrimoireItem.clampScale(entityData.get(SCALE_Y));
    }

    public float scaleZ() {
        return GrimoireItem.clampScale(entityData.get(SCALE_Z));
    }

    /**
     * This refreshes dimensions locally. The remote side refreshes through onSyncedDataUpdated.
     */
    public void setGrimoireScale(float x, float y, float z) {
        entityData.set(SCALE_X, GrimoireItem.clampScale(x));
        entityData.set(SCALE_Y, GrimoireItem.clampScale(y));
        entityData.set(SCALE_Z, GrimoireItem.clampScale(z));
        refreshDimensions();
    }

    /**
     * Only two formation slots exist: 5 becomes 1 and -3 becomes 0.
     */
    public int formationSlot() {
        return Mth.clamp(entityData.get(FORMATION_SLOT), 0, 1);
    }

    public void setFormationSlot(int slot) {
        entityData.set(FORMATION_SLOT, Mth.clamp(slot, 0, 1));
    }

    /**
     * This is strict ownership, so an ownerless book belongs to no one. isOwnedBy, by contrast,
     * treats ownerless as owned by anyone.
     */
    public boolean belongsTo(Player player) {
        return entityData.get(OWNER_UUID).filter(player.getUUID()::equals).isPresent();
    }

    /**
     * An ownerless book is always current. Otherwise the stored generation must equal the owner
     * profile's counter. setNpcOwner never sets ownerGeneration, so NPC-owned books compare
     * against 0.
     */
    public boolean currentGeneration(MinecraftServer server) {
        var owner = entityData.get(OWNER_UUID);
        return owner.isEmpty() || ownerGeneration == CloverSocialData.get(server).profile(owner.get()).getLong("character_reset_generation");
    }

    public Optional<UUID> ownerUuid() {
        return entityData.get(OWNER_UUID);
    }

    public int coverModel() {
        return entityData.get(COVER_MODEL);
    }

    /**
     * The cover model is chosen by NPC class, and every other NPC gets 0.
     */
    public void updateNpcCover(Mob npc) {
        entityData.set(COVER_MODEL, npc instanceof SekkeBronzazzaEntity ? 40 : 0);
    }

    /**
     * Unlike setOwner, this leaves the generation, follow yaw and fallback fields as they are.
     */
    public void setNpcOwner(Mob npc) {
        updateNpcCover(npc);
        entityData.set(OWNER_UUID, Optional.of(npc.getUUID()));
        entityData.set(OWNER_NAME, npc.getName().getString());
    }

    /**
     * The generation is captured only for a ServerPlayer. Following restarts from the player's
     * current facing, with the front fallback cleared.
     */
    public void setOwner(Player player) {
        if (player instanceof ServerPlayer sp) ownerGeneration = CloverSocialData.get(sp.server).profile(sp.getUUID()).getLong("character_reset_generation");
        entityData.set(OWNER_UUID, Optional.of(player.getUUID()));
        entityData.set(OWNER_NAME, player.getName().getString());
        entityData.set(FOLLOW_YAW, player.getYRot());
        entityData.set(FRONT_FALLBACK, false);
        entityData.set(FRONT_YAW, Float.NaN);
    }

    /**
     * The controlled flag set here is only cleared by clearAnimationControl, which runs when a
     * played clip ends or loses its owner.
     */
    public void cinematicPosition(Vec3 position, float yaw, float pitch) {
        entityData.set(ANIMATION_CONTROLLED, true);
        entityData.set(ANIMATION_X_ROT, pitch);
        entityData.set(ANIMATION_Z_ROT, 0.0F);
        setPos(position);
        setYRot(yaw);
        setXRot(pitch);
    }

    /**
     * Normalizes the clip and restarts it from tick 0. The server and client each run their own
     * copy of the clip.
     */
    public void playAnimation(CloverAnimatorData.AnimationClip clip) {
        activeAnimation = CloverAnimatorData.normalize(clip);
        activeAnimationTick = 0;
        entityData.set(ANIMATION_CONTROLLED, true);
    }

    public boolean animationControlled() {
        return entityData.get(ANIMATION_CONTROLLED);
    }

    public float animationXRot() {
        return entityData.get(ANIMATION_X_ROT);
    }

    public float animationZRot() {
        return entityData.get(ANIMATION_Z_ROT);
    }

    public float animationScaleX() {
        return entityData.get(ANIMATION_SCALE_X);
    }

    public float animationScaleY() {
        return entityData.get(ANIMATION_SCALE_Y);
    }

    public float animationScaleZ() {
        return entityData.get(ANIMATION_SCALE_Z);
    }

    /**
     * Returns true when the clip consumed this tick. With a duration of 20, ticks 0–20 sample
     * their own time. At counter 21 it samples 20 again, then moves to 22, which is more than 21,
     * so control clears. That makes 22 calls in total, and the last still returns true.
     */
    private boolean tickActiveAnimation() {
        if (activeAnimation == null) return false;
        Optional<UUID> ownerUuid = entityData.get(OWNER_UUID);
        if (ownerUuid.isEmpty()) {
            clearAnimationControl();
            return false;
        }
        // Only players are looked up, so a book with an NPC owner drops any clip at once.
        Player owner = this.level().getPlayerByUUID(ownerUuid.get());
        if (owner == null || owner.isRemoved()) {
            clearAnimationControl();
            return false;
        }
        float tick = Math.min(activeAnimationTick, activeAnimation.durationTicks);
        Map<String, CloverAnimatorData.PartPose> pose = CloverAnimatorData.sample(activeAnimation, tick);
        // Only the "grimoire" part of the pose is used. If it is absent, time still advances
        // without moving the book.
        CloverAnimatorData.PartPose grimoire = pose.get("grimoire");
        if (grimoire != null) applyAnimationPose(owner, grimoire);
        activeAnimationTick++;
        if (activeAnimationTick > activeAnimation.durationTicks + 1) clearAnimationControl();
        return true;
    }

    /**
     * Offsets are placed in the owner's facing frame. The clip's Y rotation is subtracted from the
     * owner's yaw, and the pitch, roll and scale are synced for the renderer.
     */
    private void applyAnimationPose(Player owner, CloverAnimatorData.PartPose pose) {
        Vec3 bookPosition = animationBookPosition(owner, pose);
        this.setPos(bookPosition.x, bookPosition.y - RENDER_BOOK_Y_OFFSET, bookPosition.z);
        this.setYRot(owner.getYRot() - pose.ry);
        this.setXRot(pose.rx);
        entityData.set(ANIMATION_X_ROT, pose.rx);
        entityData.set(ANIMATION_Z_ROT, pose.rz);
        entityData.set(ANIMATION_SCALE_X, pose.sx);
        entityData.set(ANIMATION_SCALE_Y, pose.sy);
        entityData.set(ANIMATION_SCALE_Z, pose.sz);
    }

    private void clearAnimationControl() {
        activeAnimation = null;
        activeAnimationTick = 0;
        entityData.set(ANIMATION_CONTROLLED, false);
        entityData.set(ANIMATION_X_ROT, 65.0F);
        entityData.set(ANIMATION_Z_ROT, 0.0F);
        entityData.set(ANIMATION_SCALE_X, 1.0F);
        entityData.set(ANIMATION_SCALE_Y, 1.0F);
        entityData.set(ANIMATION_SCALE_Z, 1.0F);
    }

    /**
     * Pose x runs along the owner's right vector, y goes up, and z runs forward. At owner yaw 0,
     * forward is (0,0,1) and right is (-1,0,0). Pose (1, 1.5, 0.5) therefore gives owner + (-1,
     * 1.5, 0.5).
     */
    private static Vec3 animationBookPosition(Player owner, CloverAnimatorData.PartPose pose) {
        double yaw = Math.toRadians(owner.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return owner.position().add(right.scale(pose.x)).add(0.0D, pose.y, 0.0D).add(forward.scale(pose.z));
    }

    /**
     * Server-side following. Two or more owned books within 16 blocks share one yaw and use plain
     * slot offsets with no visibility fallback. A single book uses the sticky front fallback.
     */
    private void followOwner() {
        Optional<UUID> ownerUuid = entityData.get(OWNER_UUID);
        if (ownerUuid.isEmpty()) return;
        Player owner = this.level().getPlayerByUUID(ownerUuid.get());
        if (owner == null || owner.isRemoved()) return;
        List<GrimoireEntity> group = ownedFormationGrimoires(owner);
        boolean dual = group.size() > 1;
        float yaw = dual ? updateSharedFollowYaw(owner, group) : updateFollowYaw(owner);
        Vec3 target = dual ? targetPosition(owner, yaw, formationSlot()) : stickyVisibleTargetPosition(owner, yaw);
        // Carry the book along with the owner's movement this tick before easing toward the target.
        Vec3 moved = position().add(ownerDelta(owner));
        double distanceSqr = moved.distanceToSqr(target);
        double smoothing = followSmoothing(distanceSqr);
        // Beyond 16 blocks the book snaps. Otherwise it lerps: at 2 blocks the factor is 0.44, so
        // the book covers 44% of the remaining gap.
        Vec3 next = distanceSqr > FOLLOW_SNAP_DISTANCE_SQR ? target : moved.lerp(target, smoothing);
        Vec3 delta = next.subtract(position());
        // With noPhysics set, move does not collide, so the book passes through blocks.
        this.setDeltaMovement(delta);
        this.move(MoverType.SELF, delta);
        // The book turns toward facing a point 1 block above the owner's feet, faster when it is
        // farther away.
        this.setYRot(Mth.rotLerp(yawSmoothing(distanceSqr), this.getYRot(), yawTowardOwner(owner, next)));
    }

    private float updateSharedFollowYaw(Player owner, List<GrimoireEntity> group) {
        // The slot-0 book is the anchor, falling back to the first found. Every member writes the
        // same yaw, so the books cannot disagree.
        GrimoireEntity anchor = group.stream().filter(entry -> entry.formationSlot() == 0).findFirst().orElse(group.get(0));
        float yaw = anchor.entityData.get(FOLLOW_YAW);
        if (Float.isNaN(yaw) || Math.abs(Mth.wrapDegrees(owner.getYRot() - yaw)) >= YAW_UPDATE_THRESHOLD) yaw = owner.getYRot();
        for (GrimoireEntity entry : group) {
            entry.entityData.set(FOLLOW_YAW, yaw);
            // Clearing the fallback on each member keeps every member on the regular side offsets.
            entry.entityData.set(FRONT_FALLBACK, false);
            entry.entityData.set(FRONT_YAW, Float.NaN);
        }
        return yaw;
    }

    private List<GrimoireEntity> ownedFormationGrimoires(Player owner) {
        // Uses strict belongsTo, so ownerless books never join a formation.
        return this.level().getEntitiesOfClass(GrimoireEntity.class, owner.getBoundingBox().inflate(16.0D), grimoire -> grimoire.belongsTo(owner));
    }

    /**
     * This mirrors followOwner on the client. It uses the owner's movement since this method's
     * last run, not xo, so it does not depend on server timing.
     */
    private void tickClientVisual() {
        Optional<UUID> ownerUuid = entityData.get(OWNER_UUID);
        Player owner = ownerUuid.isEmpty() ? null : this.level().getPlayerByUUID(ownerUuid.get());
        if (owner == null || owner.isRemoved()) {
            clearClientVisual();
            return;
        }
        Vec3 ownerPos = owner.position();
        Vec3 target = clientTargetPosition(owner);
        // The first run, or the first after a reset, seeds both old and new values from the real
        // entity so nothing jumps.
        if (clientVisualPosition == null || clientVisualPositionOld == null) {
            clientVisualPosition = position();
            clientVisualPositionOld = clientVisualPosition;
            clientOwnerPosition = ownerPos;
            clientVisualYaw = getYRot();
            clientVisualYawOld = clientVisualYaw;
        }
        // The previous values are kept before updating so render frames can interpolate between
        // them.
        clientVisualPositionOld = clientVisualPosition;
        clientVisualYawOld = clientVisualYaw;
        Vec3 delta = clientOwnerPosition == null ? Vec3.ZERO : ownerPos.subtract(clientOwnerPosition);
        Vec3 moved = clientVisualPosition.add(delta);
        double distanceSqr = moved.distanceToSqr(target);
        clientVisualPosition = distanceSqr > FOLLOW_SNAP_DISTANCE_SQR ? target : moved.lerp(target, followSmoothing(distanceSqr));
        clientVisualYaw = Mth.rotLerp(yawSmoothing(distanceSqr), clientVisualYaw, yawTowardOwner(owner, clientVisualPosition));
        clientOwnerPosition = ownerPos;
    }

    private Vec3 clientTargetPosition(Player owner) {
        // The client follows the server's synced fallback choice and never tests visibility
        // itself. A NaN yaw means the owner's current facing.
        if (entityData.get(FRONT_FALLBACK)) {
            float frontYaw = entityData.get(FRONT_YAW);
            return frontTargetPosition(owner, Float.isNaN(frontYaw) ? owner.getYRot() : frontYaw, formationSlot());
        }
        float yaw = entityData.get(FOLLOW_YAW);
        return targetPosition(owner, Float.isNaN(yaw) ? owner.getYRot() : yaw, formationSlot());
    }

    private void clearClientVisual() {
        clientVisualPosition = null;
        clientVisualPositionOld = null;
        clientOwnerPosition = null;
    }

    /**
     * Returns the gap between the smoothed visual position and the entity's interpolated position,
     * for the renderer to add. It is ZERO on the server or before seeding.
     */
    public Vec3 clientVisualOffset(float partialTick) {
        if (!this.level().isClientSide() || clientVisualPosition == null || clientVisualPositionOld == null) return Vec3.ZERO;
        float t = Mth.clamp(partialTick, 0.0F, 1.0F);
        Vec3 interpolated = clientVisualPositionOld.lerp(clientVisualPosition, t);
        return interpolated.subtract(getPosition(t));
    }

    public float clientVisualYaw(float partialTick) {
        // Without client visual state, this falls back to the entity's own yaw interpolation.
        if (!this.level().isClientSide() || clientVisualPosition == null) return Mth.rotLerp(partialTick, yRotO, getYRot());
        return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), clientVisualYawOld, clientVisualYaw);
    }

    /**
     * A convenience overload for the owner's current facing, with the visibility check applied.
     */
    public static Vec3 targetPosition(Player owner) {
        return targetPosition(owner, 0);
    }

    public static Vec3 targetPosition(Player owner, int slot) {
        return visibleTargetPosition(owner, owner.getYRot(), Mth.clamp(slot, 0, 1));
    }

    /**
     * The first call adopts the owner's yaw without touching the fallback. With a stored 10° and
     * the owner at 140°, the 130° gap re-anchors. At 100°, 10° is kept. Stored 170° against -170°
     * wraps to 20°, so it is kept.
     */
    private float updateFollowYaw(Player owner) {
        float yaw = entityData.get(FOLLOW_YAW);
        if (Float.isNaN(yaw)) {
            yaw = owner.getYRot();
            entityData.set(FOLLOW_YAW, yaw);
            return yaw;
        }
        float delta = Mth.wrapDegrees(owner.getYRot() - yaw);
        if (Math.abs(delta) >= YAW_UPDATE_THRESHOLD) {
            yaw = owner.getYRot();
            entityData.set(FOLLOW_YAW, yaw);
            entityData.set(FRONT_FALLBACK, false);
            entityData.set(FRONT_YAW, Float.NaN);
        }
        return yaw;
    }

    /**
     * At yaw 0, forward is (0,0,1) and right is (-1,0,0). Slot 0 gives owner + (1.5, 1, 1.5) and
     * slot 1 gives owner + (-1.5, 1, 1.5).
     */
    public static Vec3 targetPosition(LivingEntity owner, float ownerYaw, int slot) {
        double yaw = Math.toRadians(ownerYaw);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        double side = slot == 1 ? -FOLLOW_RIGHT : FOLLOW_RIGHT;
        return owner.position().add(right.scale(side)).add(forward.scale(FOLLOW_FORWARD)).add(0.0D, FOLLOW_UP, 0.0D);
    }

    private static Vec3 visibleTargetPosition(Player owner, float ownerYaw, int slot) {
        Vec3 target = targetPosition(owner, ownerYaw, slot);
        // This is not sticky: the fallback is decided fresh on each call, using current facing.
        return isVisibleFromOwner(owner, target) ? target : frontTargetPosition(owner, owner.getYRot(), slot);
    }

    /**
     * Once fallback is set, the book stays in front at the yaw frozen when it started. It stays
     * there until a 120° re-anchor, a shared-yaw update or setOwner clears it.
     */
    private Vec3 stickyVisibleTargetPosition(Player owner, float ownerYaw) {
        if (entityData.get(FRONT_FALLBACK)) {
            float frontYaw = entityData.get(FRONT_YAW);
            if (Float.isNaN(frontYaw)) {
                frontYaw = owner.getYRot();
                entityData.set(FRONT_YAW, frontYaw);
            }
            return frontTargetPosition(owner, frontYaw, formationSlot());
        }
        Vec3 target = targetPosition(owner, ownerYaw, formationSlot());
        if (isVisibleFromOwner(owner, target)) return target;
        entityData.set(FRONT_FALLBACK, true);
        entityData.set(FRONT_YAW, owner.getYRot());
        return frontTargetPosition(owner, owner.getYRot(), formationSlot());
    }

    // Places the book in front of the owner at the same distance as the regular follow offset.
    private static Vec3 frontTargetPosition(Player owner, float ownerYaw, int slot) {
        // The radius is √(1.5² + 1.5²) ≈ 2.121. The sideways offset is ±0.75, and the forward
        // offset is √(4.5 − 0.5625) ≈ 1.984, so the distance to the owner stays the same.
        Vec3 forward = forwardFromYaw(ownerYaw);
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        double distance = Math.sqrt(FOLLOW_RIGHT * FOLLOW_RIGHT + FOLLOW_FORWARD * FOLLOW_FORWARD);
        double side = slot == 1 ? -FOLLOW_RIGHT * 0.5D : FOLLOW_RIGHT * 0.5D;
        double forwardDistance = Math.sqrt(Math.max(0.0D, distance * distance - side * side));
        return owner.position().add(forward.scale(forwardDistance)).add(right.scale(side)).add(0.0D, FOLLOW_UP, 0.0D);
    }

    private static boolean isVisibleFromOwner(Player owner, Vec3 target) {
        // Only the horizontal direction from 1 block above the owner's feet is compared.
        Vec3 toTarget = target.subtract(owner.position().add(0.0D, 1.0D, 0.0D));
        toTarget = new Vec3(toTarget.x, 0.0D, toTarget.z);
        // A target almost straight above the owner counts as visible, which avoids normalizing a
        // near-zero vector.
        if (toTarget.lengthSqr() < 0.0001D) return true;
        // The regular offset sits 45° off the follow yaw, about 0.707. If the owner turns 20°
        // further away from the book's side, the angle becomes 65°, cos ≈ 0.42, and the book falls
        // back to the front.
        return currentForward(owner).dot(toTarget.normalize()) >= MIN_VISIBLE_DOT;
    }

    private static Vec3 currentForward(Player owner) {
        return forwardFromYaw(owner.getYRot());
    }

    private static Vec3 forwardFromYaw(float ownerYaw) {
        double yaw = Math.toRadians(ownerYaw);
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    private static Vec3 ownerDelta(Player owner) {
        // This is the owner's movement over the last tick. It carries the book along before
        // smoothing, so it does not trail behind.
        return new Vec3(owner.getX() - owner.xo, owner.getY() - owner.yo, owner.getZ() - owner.zo);
    }

    private static double followSmoothing(double distanceSqr) {
        return Mth.clamp(Math.sqrt(distanceSqr) * FOLLOW_SMOOTHING_DISTANCE_SCALE, FOLLOW_SMOOTHING_MIN, FOLLOW_SMOOTHING_MAX);
    }

    private static float yawSmoothing(double distanceSqr) {
        return (float) Mth.clamp(Math.sqrt(distanceSqr) * 0.12D, YAW_SMOOTHING_MIN, YAW_SMOOTHING_MAX);
    }

    public static float yawTowardOwner(LivingEntity owner, Vec3 position) {
        return yawToward(owner.position().add(0.0D, 1.0D, 0.0D), position);
    }

    private static float yawToward(Vec3 target, Vec3 position) {
        Vec3 delta = target.subtract(position);
        // Converts radians to degrees, minus 90°, to match the platform's yaw convention. An owner
        // due +Z of the book gives atan2 = 90°, so yaw 0, which agrees with forwardFromYaw(0) =
        // (0,0,1).
        return (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875D) - 90.0F;
    }

    public boolean isOwnedBy(Player player) {
        Optional<UUID> ownerUuid = entityData.get(OWNER_UUID);
        // An ownerless book counts as owned by any player.
        return ownerUuid.isEmpty() || ownerUuid.get().equals(player.getUUID());
    }

    private String ownerName() {
        String name = entityData.get(OWNER_NAME);
        // A blank or empty stored name shows the generic phrase in the not-yours message.
        return name == null || name.isBlank() ? "another player" : name;
    }

    // Loaded reflectively so the client-only screen class is never referenced on a dedicated server.
    private static void openClientGrimoireScreen(int magicType) {
        // Any reflective or linkage failure is swallowed, so the click then opens nothing and
        // throws nothing.
        try {
            Class.forName("net.ixnetix.client.CloverGrimoireScreenOpener")
                    .getMethod("open", int.class)
                    .invoke(null, magicType);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }
}
