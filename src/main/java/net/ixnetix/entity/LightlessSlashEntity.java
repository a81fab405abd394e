/*
 * Runs an invisible, AI-less mob as a moving blade that sweeps forward from a fixed start point
 * and damages, cuts or stops on what it meets. The static prepare and cast methods queue
 * SpawnConfig records in thread-local context. Each constructor on that thread takes one record,
 * and finalizeSpawn or the first server tick passes it to initialize, which writes direction,
 * blade orientation, multipliers, owner and colour into synced entity data. Each server tick then
 * pushes the traveled distance along the direction, clipping against blocks, barriers and
 * interceptors, damaging living entities in the swept box, and discarding on a hit or at full
 * range. Clients read only the synced values, for example through visualDistance. Callers must
 * follow prepare, then spawn or create, then clearSpawnContext.
 */
package net.ixnetix.entity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverComboDamage;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverDemonDwellerCopyHandler;
import net.ixnetix.network.CloverFullReflection;
import net.ixnetix.network.CloverImpactTerrain;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverPossessedOutput;
import net.ixnetix.network.CloverSlashAdaptation;
import net.ixnetix.network.CloverSpellTerrain;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverTitleFeats;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class LightlessSlashEntity extends Monster {
    /**
     * Base damage for a plain slash; baseDamage falls back to it when the slash is neither a
     * scythe, black wind nor storm slash.
     */
    public static final float DAMAGE = 10.0F;
    /**
     * Written in the constructor from DEATH_SCYTHE_CONTEXT rather than in initialize, so the flag
     * is fixed from the moment the entity exists.
     */
    private static final EntityDataAccessor<Boolean> DEATH_SCYTHE = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> LUNATIC_SLASH = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set by prepareLunaticSlash and read once in the constructor; it stays set until
     * clearSpawnContext removes it.
     */
    private static final ThreadLocal<Boolean> LUNATIC_CONTEXT = new ThreadLocal<>();
    public boolean isLunaticSlash() { return entityData.get(LUNATIC_SLASH); }
    private static final ThreadLocal<Boolean> DEATH_SCYTHE_CONTEXT = new ThreadLocal<>();
    /**
     * Origin flash variants are recognised only by comparing copiedMagicColor with these two
     * values; a black slash never counts, even if its colour matches.
     */
    private static final int ORIGIN_FLASH_COLOR = 0xFFF09B;
    private static final int ORIGIN_BARRAGE_COLOR = 0xFFE98A;
    public boolean isDeathScythe() { return entityData.get(DEATH_SCYTHE); }
    public boolean isOriginBarrage() { return !isBlackSlash() && copiedMagicColor() == ORIGIN_BARRAGE_COLOR; }
    /**
     * A barrage slash also counts as an origin flash, so every check on isOriginFlash covers both
     * kinds.
     */
    public boolean isOriginFlash() { return !isBlackSlash() && (copiedMagicColor() == ORIGIN_FLASH_COLOR || isOriginBarrage()); }
    /**
     * A negative shot casts a single flash (damage 1.6×power, roll 1.24 rad). A shot of 0 or more
     * is one barrage blade (damage 0.55×power, roll BARRAGE_ROLL[shot]), so shot must stay below
     * BARRAGE_COUNT. For example, power 2 and shot 1 give damage multiplier 1.1 and roll −0.85.
     * Returns whether the spawn produced an entity.
     */
    public static boolean castOriginFlash(LivingEntity caster, float power, int shot) {
        boolean barrage = shot >= 0;
        int color = barrage ? ORIGIN_BARRAGE_COLOR : ORIGIN_FLASH_COLOR;
        float angle = barrage ? BARRAGE_ROLL[shot] : 1.24F;
        SpawnConfig source = spawnConfig(caster, barrage ? 0.55F * power : 1.6F * power, 2.15F, false, 1.0F, color);
        // Raises the start point 0.45 along the blade's up vector above the usual eye-level
        // origin.
        Vec3 lift = source.bladeUp().scale(0.45);
        // Rebuilt with playLaunchSound false, so origin flashes make no launch sound in
        // initialize.
        SpawnConfig config = new SpawnConfig(caster.getUUID(), source.origin().add(lift), source.direction(), source.bladeUp(), source.damageMultiplier(), source.speedMultiplier(), angle, false, false, false, 1.0F, color);
        // Queued before spawn so the constructor can take it. The finally block clears it, so no
        // later entity on this thread picks up the config.
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(config)));
        try {
            return IxnetixModEntities.LIGHTLESS_SLASH.get().spawn((ServerLevel) caster.level(), caster.blockPosition(), MobSpawnType.MOB_SUMMONED) != null;
        } finally {
            clearSpawnContext();
        }
    }
    /**
     * Queues one scythe config but does not spawn it; the caller spawns and then calls
     * clearSpawnContext, because DEATH_SCYTHE_CONTEXT stays true until then. Visual scale maps the
     * clamped 1–5 input onto 1.3–2.5; input 3 gives 1.9. Damage has a floor of 0.05 and speed is
     * scaled by 1.6.
     */
    public static void prepareDeathScythe(ServerPlayer caster, float scale, float speed, float visualScale) {
        ArrayDeque<SpawnConfig> configs = new ArrayDeque<>(1);
        float visual = 1.3F + 0.3F * (Mth.clamp(visualScale, 1.0F, 5.0F) - 1.0F);
        SpawnConfig config = spawnConfig(caster, Math.max(0.05F, scale), speed * 1.6F, false, visual, 0x78FF36);
        // With the π/4 roll, half the blade reaches HALF_SPAN×visual×0.7071 along bladeUp. Lifting
        // by that minus 1.2 keeps the lower tip 1.2 below the usual origin. Visual 1.9 gives a
        // lift of about 1.08; small visuals give no lift.
        Vec3 originLift = config.bladeUp().scale(Math.max(0.0, 1.7F * visual * 0.7071 - 1.2));
        configs.add(new SpawnConfig(config.ownerUuid(), config.origin().add(originLift), config.direction(), config.bladeUp(), config.damageMultiplier(), config.speedMultiplier(), 0.7853982F, false, false, true, visual, config.copiedMagicColor()));
        SPAWN_CONTEXT.set(configs);
        DEATH_SCYTHE_CONTEXT.set(true);
    }
    private static final EntityDataAccessor<Boolean> BLACK_WIND = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Successive shots fan out. shot%3 turns the aim by −0.075, 0 or +0.075 rad and sets the roll
     * size to 0.2π, 0.3π or 0.4π. Parity picks the side offset (−0.5 or +0.5) and the roll sign.
     * Shot 1, for example, flies straight, starts 0.5 to the side and rolls −0.3π. Visual runs
     * from 0.85 to 1.33 as the input runs from 1 to 5.
     */
    public static void prepareLunaticSlash(LivingEntity caster, float scale, float speed, float visualScale, int shot) {
        float visual = 0.85F + 0.12F * (Mth.clamp(visualScale, 1.0F, 5.0F) - 1.0F);
        Vec3 direction = caster.getLookAngle().yRot((float)((shot % 3) - 1) * 0.075F).normalize();
        Vec3 side = sideFor(direction, caster.getYRot());
        Vec3 up = side.cross(direction).normalize();
        Vec3 origin = caster.getEyePosition().subtract(0, 0.22, 0).add(direction.scale(1.25)).add(side.scale(shot % 2 == 0 ? -0.5 : 0.5));
        float roll = (float) (shot % 2 == 0 ? 1 : -1) * (float) (Math.PI * (0.2 + 0.1 * (shot % 3)));
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(new SpawnConfig(caster.getUUID(), origin, direction, up, Math.max(0.05F, scale), speed * 1.75F, roll, false, false, true, visual, 0x78FF36))));
        DEATH_SCYTHE_CONTEXT.set(true);
        // Both flags are set, so the slash counts as a scythe (for range, terrain cutting and
        // filters) and as lunatic (for 10 damage and rapid hits).
        LUNATIC_CONTEXT.set(true);
    }
    /**
     * Queues an NPC scythe 1.25 ahead of the eyes with no 0.22 drop. The damage scale is passed
     * unclamped, and the visual size is 1.3 times the square root of CloverPossessedOutput.current
     * for the caster.
     */
    public static void prepareNpcDeathScythe(LivingEntity caster, float scale) {
        Vec3 direction = caster.getLookAngle().normalize();
        Vec3 up = sideFor(direction, caster.getYRot()).cross(direction).normalize();
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(new SpawnConfig(caster.getUUID(), caster.getEyePosition().add(direction.scale(1.25)), direction, up, scale, 1.6F, 0.7853982F, false, false, true, 1.3F * (float)Math.sqrt(CloverPossessedOutput.current(caster)), 0x78FF36))));
        DEATH_SCYTHE_CONTEXT.set(true);
    }
    /**
     * Server-only and not synced. baseDamage scales black wind damage by blackWindCapacity/80, so
     * 40 remaining gives 15 damage, and spendBlackWind floors it at 0.
     */
    private float blackWindCapacity = 80.0F;
    public static final float STORM_DAMAGE = 15.0F;
    private static final float ORIGINAL_RANGE = 24.0F;
    /**
     * Default range for plain and wind slashes, before DURATION_MULTIPLIER.
     */
    public static final float RANGE = 36.0F;
    public static final float BLACK_SLASH_RANGE = 60.0F;
    public static final float STORM_RANGE = 48.0F;
    public static final float SPEED = 1.15F;
    /**
     * Half the blade length along slashAxis before visualScale; both block clipping and hit tests
     * sample ±HALF_SPAN.
     */
    public static final float HALF_SPAN = 1.7F;
    /**
     * Half thickness along slashNormal used in the hit box for non-storm slashes.
     */
    public static final float HIT_HALF_THICKNESS = 0.62F;
    public static final int WIND_MAGIC_COLOR = 0xF7FFFF;
    private static final float STORM_HIT_SPAN_BONUS = 0.45F;
    private static final float STORM_HIT_THICKNESS_BONUS = 0.35F;
    /**
     * Distance ahead of the lowered eye point at which spawnConfig places the start point.
     */
    private static final float START_OFFSET = 1.25F;
    /**
     * Roll angles indexed by barrage shot number; BARRAGE_COUNT gives the number of valid shots
     * (five).
     */
    private static final float[] BARRAGE_ROLL = {0.85F, -0.85F, 1.15F, -1.15F, 1.48F};
    public static final int BARRAGE_COUNT = BARRAGE_ROLL.length;

    /**
     * Origin flashes, scythes and black wind slashes stay in peaceful difficulty; all other
     * slashes follow the Monster default.
     */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return !isOriginFlash() && !isDeathScythe() && !isBlackWind() && super.shouldDespawnInPeaceful();
    }
    public boolean isBlackWind() { return entityData.get(BLACK_WIND); }
    public float blackWindCapacity() { return blackWindCapacity; }
    public void spendBlackWind(float amount) { blackWindCapacity = Math.max(0.0F, blackWindCapacity - amount); }
    /**
     * Runs at most once per entity. It assumes slashOrigin is already set, which is why initialize
     * calls it after placing the origin. It scales visual by 2.5 and speed by 1.35 and sets the
     * roll to π/2, so slashAxis lines up with bladeUp and the blade stands along its up vector.
     */
    public void enableBlackWind() {
        if (isBlackWind()) return;
        entityData.set(BLACK_WIND, true);
        entityData.set(VISUAL_SCALE, entityData.get(VISUAL_SCALE) * 2.5F);
        entityData.set(SPEED_MULTIPLIER, entityData.get(SPEED_MULTIPLIER) * 1.35F);
        entityData.set(ROLL_RADIANS, 1.5707964F);
        // Uses the already enlarged visualScale. A visual of 1 becomes 2.5 and shifts origin and
        // position by 1.7×2.5−1 = 3.25 along bladeUp, so the lower tip stays about one block below
        // the old origin.
        Vec3 currentOrigin = slashOrigin.add(bladeUp().scale(Math.max(0.0F, HALF_SPAN * visualScale() - 1.0F)));
        slashOrigin = currentOrigin;
        setPos(position().add(bladeUp().scale(Math.max(0.0F, HALF_SPAN * visualScale() - 1.0F))));
        // Sets the old position to the new one so the shift is not interpolated as motion.
        setOldPosAndRot();
    }
    /**
     * Direction and blade up are synced as separate float components; direction() and bladeUp()
     * rebuild and normalise them on read.
     */
    private static final EntityDataAccessor<Float> DIRECTION_X = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIRECTION_Y = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIRECTION_Z = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_UP_X = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_UP_Y = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_UP_Z = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Distance of the blade head from slashOrigin along direction; absorption resets it to 0 each
     * tick.
     */
    private static final EntityDataAccessor<Float> TRAVELED = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DAMAGE_MULTIPLIER = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED_MULTIPLIER = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VISUAL_SCALE = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Multiplies maxRange and is treated as at least 1 wherever it is read.
     */
    private static final EntityDataAccessor<Float> DURATION_MULTIPLIER = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL_RADIANS = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> STORM_SLASH = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BLACK_SLASH = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Value −1 means no copied colour; the value drives particle colour and the origin flash and
     * wind slash checks.
     */
    private static final EntityDataAccessor<Integer> COPIED_MAGIC_COLOR = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.INT);
    /**
     * Stays false until initialize runs with a config; tick discards any slash that is still not
     * initialized after trying once.
     */
    private static final EntityDataAccessor<Boolean> INITIALIZED = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BLACK_HOLE_ABSORBED = SynchedEntityData.defineId(LightlessSlashEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * A queue so one prepare call can feed several spawns: each constructor on this thread takes
     * the next config, as prepareStorm relies on.
     */
    private static final ThreadLocal<ArrayDeque<SpawnConfig>> SPAWN_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> BLACK_WIND_CONTEXT = new ThreadLocal<>();
    /**
     * Held from construction until initialize takes it and sets it back to null.
     */
    private SpawnConfig pendingSpawnConfig;
    /**
     * Both captured from currentCast in the constructor, so the cast state must be in place before
     * the entity is created.
     */
    private final CloverManaMethodProjectileModifiers manaMethodModifiers;
    private final CloverManaZoneProjectilePlacement manaZonePlacement;
    /**
     * Server-side start point of the current straight path; the head is slashOrigin +
     * direction×traveled. It is null until initialize runs and on clients.
     */
    private Vec3 slashOrigin;
    /**
     * UUIDs of targets already processed, so a target inside the swept box on several ticks is hit
     * at most once.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    /**
     * Non-null once absorption has begun; from then on tick only pulls the slash toward this
     * point.
     */
    private Vec3 blackHoleTarget;
    /**
     * Limits the mana method explosion to at most one per slash.
     */
    private boolean manaMethodExploded;
    /**
     * When set, only the entity with this UUID can be damaged. It also turns on crescent
     * interception and visual-scaled block clipping.
     */
    private UUID mirrorSlashTarget;
    private CloverComboDamage mirrorAllowance;

    /**
     * Runs for every creation on any thread. Without queued context the pending config is null and
     * both flags are false. AI, gravity and physics are switched off because all motion comes from
     * setPos in tick, and culling is disabled.
     */
    public LightlessSlashEntity(EntityType<LightlessSlashEntity> type, Level world) {
        super(type, world);
        ArrayDeque<SpawnConfig> configs = SPAWN_CONTEXT.get();
        pendingSpawnConfig = configs == null ? null : configs.pollFirst();
        entityData.set(DEATH_SCYTHE, Boolean.TRUE.equals(DEATH_SCYTHE_CONTEXT.get()));
        entityData.set(LUNATIC_SLASH, Boolean.TRUE.equals(LUNATIC_CONTEXT.get()));
        manaMethodModifiers = CloverManaMethodProjectileModifiers.currentCast();
        manaZonePlacement = CloverManaZoneProjectilePlacement.currentCast();
        xpReward = 0;
        setNoAi(true);
        setNoGravity(true);
        setInvisible(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Plain slash: damage multiplier at least 0.75, speed at least 0.05 (through spawnConfig), no
     * colour, launch sound on.
     */
    public static void prepareSpawn(ServerPlayer player, float damageMultiplier, float speedMultiplier) {
        ArrayDeque<SpawnConfig> configs = new ArrayDeque<>(1);
        configs.add(spawnConfig(player, Math.max(0.75F, damageMultiplier), speedMultiplier, false));
        SPAWN_CONTEXT.set(configs);
    }

    /**
     * Uses WIND_MAGIC_COLOR, which isWindSlash checks to choose the mastery name.
     */
    public static void prepareWindSlash(ServerPlayer player, float damageMultiplier, float speedMultiplier) {
        ArrayDeque<SpawnConfig> configs = new ArrayDeque<>(1);
        configs.add(spawnConfig(player, Math.max(0.75F, damageMultiplier), speedMultiplier, false, 1.0F, WIND_MAGIC_COLOR));
        SPAWN_CONTEXT.set(configs);
    }

    /**
     * Same config as a wind slash; BLACK_WIND_CONTEXT makes initialize call enableBlackWind after
     * the origin is placed.
     */
    public static void prepareBlackWindSlash(ServerPlayer player, float damageMultiplier, float speedMultiplier) {
        prepareWindSlash(player, damageMultiplier, speedMultiplier);
        BLACK_WIND_CONTEXT.set(true);
    }

    /**
     * Consumes the copied colour from the handler. A colour of 0 or more boosts damage and speed
     * by 1.5, so 0.5 damage becomes max(0.75, 0.5)×1.5 = 1.125.
     */
    public static void prepareBlackSlash(ServerPlayer player, float damageMultiplier, float speedMultiplier) {
        int copiedColor = CloverDemonDwellerCopyHandler.consumeCopiedColor(player);
        float copiedBoost = copiedColor >= 0 ? 1.5F : 1.0F;

        ArrayDeque<SpawnConfig> configs = new ArrayDeque<>(1);
        configs.add(spawnConfig(player, Math.max(0.75F, damageMultiplier) * copiedBoost, speedMultiplier * copiedBoost, true, 1.0F, copiedColor));
        SPAWN_CONTEXT.set(configs);
    }

    /**
     * Burst shots deal 0.4× damage with a floor of 0.05 before the colour boost, at half visual
     * size. For example, 2.0 gives 0.8, or 1.2 with a copied colour.
     */
    public static void prepareBlackSlashBurst(ServerPlayer player, float damageMultiplier, float speedMultiplier) {
        ArrayDeque<SpawnConfig> configs = new ArrayDeque<>(1);
        int copiedColor = CloverDemonDwellerCopyHandler.consumeCopiedColor(player);
        float copiedBoost = copiedColor >= 0 ? 1.5F : 1.0F;
        configs.add(spawnConfig(player, Math.max(0.05F, damageMultiplier * 0.4F) * copiedBoost, speedMultiplier * copiedBoost, true, 0.5F, copiedColor));
        SPAWN_CONTEXT.set(configs);
    }

    /**
     * Uses create instead of spawn, so finalizeSpawn does not run. initialize is called by hand
     * after moveTo, and the mirror fields are set before the entity enters the level. If create
     * returns null, the finally block still clears the context. The config is a black slash at
     * speed 1.05 and visual 0.65 with no launch sound.
     */
    public static void fireMirrorSlash(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 origin, Vec3 lookAngle, float roll, float power, int color, CloverComboDamage combo) {
        Vec3 bladeUp = sideFor(lookAngle, caster.getYRot()).cross(lookAngle).normalize();
        SpawnConfig config = new SpawnConfig(caster.getUUID(), origin, lookAngle, bladeUp, power, 1.05F, roll, false, true, false, 0.65F, color);
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(config)));
        try {
            LightlessSlashEntity slash = IxnetixModEntities.LIGHTLESS_SLASH.get().create(level);
            if (slash == null) return;
            slash.mirrorAllowance = combo;
            slash.mirrorSlashTarget = target.getUUID();
            slash.moveTo(origin.x, origin.y, origin.z);
            slash.initialize(level);
            level.addFreshEntity(slash);
        } finally {
            clearSpawnContext();
        }
    }

    /**
     * Queues a colourless NPC burst (black slash, roll 0, launch sound on); the caller spawns and
     * clears.
     */
    public static void prepareNpcBlackSlashBurst(LivingEntity caster, Vec3 direction, float damageMultiplier) {
        direction = normalized(direction);
        Vec3 bladeUp = sideFor(direction, caster.getYRot()).cross(direction).normalize();
        Vec3 origin = caster.getEyePosition().subtract(0, 0.22, 0).add(direction.scale(1.25));
        SpawnConfig config = new SpawnConfig(caster.getUUID(), origin, direction, bladeUp, Math.max(0.05F, damageMultiplier * 0.4F), 1.15F, 0.0F, false, true, true, 0.5F, -1);
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(config)));
    }

    /**
     * Prepares, spawns at the player's block and always clears the context; returns whether an
     * entity was spawned.
     */
    public static boolean spawnBlackSlashBurstShot(ServerPlayer player, float damageMultiplier, float speedMultiplier) {
        prepareBlackSlashBurst(player, damageMultiplier, speedMultiplier);
        try {
            return IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(player.serverLevel(), BlockPos.containing(player.position()), MobSpawnType.MOB_SUMMONED) != null;
        } finally {
            clearSpawnContext();
        }
    }

    /**
     * Queues at least one storm blade. Each blade gets random offsets: lateral ±3, vertical −1.47
     * to +2.73, forward 1.25 to 3.05, aim tilts ±0.23 sideways and ±0.18 upward, and a spin of
     * 0–2π. Only the first blade plays the launch sound. If more entities are built than configs
     * were queued, the extras fall back to the nearest player in initialize.
     */
    public static void prepareStorm(ServerPlayer player, float damageMultiplier, int count, float speedMultiplier) {
        int clampedCount = Math.max(1, count);
        ArrayDeque<SpawnConfig> configs = new ArrayDeque<>(clampedCount);
        Vec3 forward = normalizedLook(player);
        Vec3 side = sideFor(forward, player.getYRot());
        Vec3 up = side.cross(forward).normalize();
        Vec3 origin = player.getEyePosition().subtract(0, 0.22, 0);
        float clampedDamage = Math.max(0.75F, damageMultiplier);

        for (int i = 0; i < clampedCount; i++) {
            double lateral = (player.getRandom().nextDouble() - 0.5) * 6.0;
            double vertical = (player.getRandom().nextDouble() - 0.35) * 4.2;
            double distance = 1.25 + player.getRandom().nextDouble() * 1.8;
            double sideTilt = (player.getRandom().nextDouble() - 0.5) * 0.46;
            double verticalTilt = (player.getRandom().nextDouble() - 0.5) * 0.36;
            Vec3 launchDirection = forward.add(side.scale(sideTilt)).add(up.scale(verticalTilt)).normalize();
            Vec3 bladeUp = sideFor(launchDirection, player.getYRot()).cross(launchDirection).normalize();
            Vec3 launchOrigin = origin
                    .add(forward.scale(distance))
                    .add(side.scale(lateral))
                    .add(up.scale(vertical));
            float spin = player.getRandom().nextFloat() * ((float) Math.PI * 2.0F);
            configs.add(new SpawnConfig(player.getUUID(), launchOrigin, launchDirection, bladeUp, clampedDamage, Math.max(0.05F, speedMultiplier), spin, true, false, i == 0, 1.0F, -1));
        }

        SPAWN_CONTEXT.set(configs);
    }

    /**
     * Removes all four thread-locals; the spawning helpers here call it in finally so a failed
     * spawn leaves no stale context.
     */
    public static void clearSpawnContext() {
        SPAWN_CONTEXT.remove();
        BLACK_WIND_CONTEXT.remove();
        DEATH_SCYTHE_CONTEXT.remove();
        LUNATIC_CONTEXT.remove();
    }

    /**
     * Default colourless slash at visual size 1.
     */
    private static SpawnConfig spawnConfig(Player player, float damageMultiplier, float speedMultiplier, boolean blackSlash) {
        return spawnConfig(player, damageMultiplier, speedMultiplier, blackSlash, 1.0F, -1);
    }

    private static SpawnConfig spawnConfig(Player player, float damageMultiplier, float speedMultiplier, boolean blackSlash, float visualScale) {
        return spawnConfig(player, damageMultiplier, speedMultiplier, blackSlash, visualScale, -1);
    }

    /**
     * Starts 0.22 below the eyes and START_OFFSET along the look. It derives bladeUp as side×look,
     * clamps speed to at least 0.05 and visual to at least 0.1, and sets roll 0, no storm and a
     * launch sound.
     */
    private static SpawnConfig spawnConfig(LivingEntity player, float damageMultiplier, float speedMultiplier, boolean blackSlash, float visualScale, int copiedMagicColor) {
        Vec3 lookAngle = normalizedLook(player);
        Vec3 bladeUp = sideFor(lookAngle, player.getYRot()).cross(lookAngle).normalize();
        Vec3 origin = player.getEyePosition()
                .subtract(0, 0.22, 0)
                .add(lookAngle.scale(START_OFFSET));
        return new SpawnConfig(player.getUUID(), origin, lookAngle, bladeUp, damageMultiplier, Math.max(0.05F, speedMultiplier), 0.0F, false, blackSlash, true, Math.max(0.1F, visualScale), copiedMagicColor);
    }

    /**
     * Returns null off the server. The slash is initialized by finalizeSpawn during spawn, so
     * enableBlackWind can run right after it when fresh is true. The origin is 1.2 ahead of the
     * eyes with no drop.
     */
    public static LightlessSlashEntity castYuno(YunoGrinberryallEntity caster, float damage, boolean fresh) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return null;
        }
        Vec3 direction = caster.getLookAngle().normalize();
        Vec3 bladeUp = sideFor(direction, caster.getYRot()).cross(direction).normalize();
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(new SpawnConfig(caster.getUUID(), caster.getEyePosition().add(direction.scale(1.2)), direction, bladeUp, damage, 1.25F, 0.0F, false, false, true, 1.0F, WIND_MAGIC_COLOR))));
        try {
            LightlessSlashEntity slash = IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(level, caster.blockPosition(), MobSpawnType.MOB_SUMMONED);
            if (slash != null && fresh) slash.enableBlackWind();
            return slash;
        } finally {
            SPAWN_CONTEXT.remove();
            BLACK_WIND_CONTEXT.remove();
            DEATH_SCYTHE_CONTEXT.remove();
            LUNATIC_CONTEXT.remove();
        }
    }

    /**
     * Uses yaw 0 as the fallback, so a straight up or down direction gets side (1,0,0). Damage and
     * visual are floored at 1 and speed at 0.05.
     */
    public static void prepareTrapReflection(UUID owner, Vec3 origin, Vec3 direction, float damageMultiplier, float speedMultiplier, float visualScale, boolean stormSlash, boolean blackSlash) {
        direction = normalized(direction);
        Vec3 bladeUp = sideFor(direction, 0.0F).cross(direction).normalize();
        SPAWN_CONTEXT.set(new ArrayDeque<>(List.of(new SpawnConfig(owner, origin, direction, bladeUp, Math.max(1.0F, damageMultiplier), Math.max(0.05F, speedMultiplier), 0.0F, stormSlash, blackSlash, true, Math.max(1.0F, visualScale), -1))));
    }

    /**
     * Near-zero vectors fall back to +Z instead of normalising to NaN.
     */
    private static Vec3 normalized(Vec3 direction) {
        return direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    private static Vec3 normalizedLook(LivingEntity player) {
        Vec3 lookAngle = player.getLookAngle();
        if (lookAngle.lengthSqr() < 1.0E-6) {
            lookAngle = new Vec3(0.0, 0.0, 1.0);
        }
        return lookAngle.normalize();
    }

    /**
     * The side is direction×worldUp. Looking along +Z gives (−1,0,0), and side×direction then
     * gives bladeUp (0,1,0). A straight up or down look makes the cross product vanish, so yaw
     * picks a horizontal side instead.
     */
    private static Vec3 sideFor(Vec3 direction, float yaw) {
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-6) {
            float yawRadians = yaw * ((float) Math.PI / 180.0F);
            side = new Vec3(Mth.cos(yawRadians), 0.0, Mth.sin(yawRadians));
        }
        return side.normalize();
    }

    /**
     * Every accessor must be defined here or get and set on it fail. The defaults match the
     * fallbacks: direction +Z, blade up +Y, multipliers 1, colour −1.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BLACK_WIND, false);
        builder.define(DEATH_SCYTHE, false);
        builder.define(LUNATIC_SLASH, false);
        builder.define(DIRECTION_X, 0.0F);
        builder.define(DIRECTION_Y, 0.0F);
        builder.define(DIRECTION_Z, 1.0F);
        builder.define(BLADE_UP_X, 0.0F);
        builder.define(BLADE_UP_Y, 1.0F);
        builder.define(BLADE_UP_Z, 0.0F);
        builder.define(TRAVELED, 0.0F);
        builder.define(DAMAGE_MULTIPLIER, 1.0F);
        builder.define(SPEED_MULTIPLIER, 1.0F);
        builder.define(VISUAL_SCALE, 1.0F);
        builder.define(DURATION_MULTIPLIER, 1.0F);
        builder.define(ROLL_RADIANS, 0.0F);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(STORM_SLASH, false);
        builder.define(BLACK_SLASH, false);
        builder.define(COPIED_MAGIC_COLOR, -1);
        builder.define(INITIALIZED, false);
        builder.define(BLACK_HOLE_ABSORBED, false);
    }

    /**
     * Left empty so the mob runs no goals.
     */
    @Override
    protected void registerGoals() {
    }

    /**
     * Runs only on spawn paths; slashes created without a pending config initialize on their first
     * tick instead.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        if (level instanceof ServerLevel serverLevel && pendingSpawnConfig != null) {
            initialize(serverLevel);
        }
        return result;
    }

    @Override
    public void tick() {
        super.tick();
        // Reapplied every tick so nothing else moves the entity; all motion comes from setPos.
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        // Clients do nothing here and render from the synced data.
        if (level().isClientSide()) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Lazy setup for entities that missed finalizeSpawn. If no config and no player within 5
        // blocks exist, the second check discards it.
        if (!initialized()) {
            initialize(serverLevel);
        }
        if (!initialized()) {
            discard();
            return;
        }

        // While absorbed, the normal travel, collision and damage are skipped.
        if (tickBlackHoleAbsorption(serverLevel)) return;
        updateManaMethodPursuit(serverLevel);

        float previousDistance = traveledDistance();
        float rangeLimit = maxRange();
        // One tick's step, capped at range. Speed 1.15×2 = 2.3 per tick over range 36 reaches the
        // end in 16 ticks.
        float nextDistance = Math.min(rangeLimit, previousDistance + speed());
        // Black wind and scythe slashes break terrain only when spell terrain is enabled and the
        // owner is an online ServerPlayer. Sweep is 1.7×visual, and samples is ceil(2×sweep), at
        // least 1 since visual has a floor of 0.1. Visual 1.9 gives sweep 3.23 and 8 lateral
        // lines, each sampled at one-block steps along the distance moved.
        if ((isBlackWind() || isDeathScythe()) && CloverSpellTerrain.enabled(serverLevel) && owner(serverLevel) instanceof ServerPlayer cutOwner) {
            double sweep = HALF_SPAN * visualScale();
            int samples = (int) Math.ceil(sweep * 2.0);
            for (int index = 0; index <= samples; index++) {
                Vec3 lateral = slashAxis().scale(-sweep + sweep * 2.0 * index / samples);
                int steps = Math.max(1, (int) Math.ceil(nextDistance - previousDistance));
                for (int step = 0; step <= steps; step++) {
                    Vec3 point = slashOrigin.add(direction().scale(previousDistance + (nextDistance - previousDistance) * step / steps)).add(lateral);
                    CloverImpactTerrain.breakQuietSphere(cutOwner, point, 1.05);
                }
            }
        }
        BlockCollision collision = clipAgainstBlocks(serverLevel, previousDistance, nextDistance);
        // Block contact can only shorten the step, never lengthen it.
        nextDistance = collision.distance();
        // Cuts walls only along the span actually moved this tick.
        if (isBlackSlash() && nextDistance > previousDistance) {
            CloverKingdom.cutWall(serverLevel, ownerUuid().orElse(null), slashOrigin.add(direction().scale(previousDistance)), slashOrigin.add(direction().scale(nextDistance)));
        }
        // A blocked point is projected onto the direction and clamped between the previous and
        // next distance, so the blade never moves backward. The block then counts as a hit.
        if ((isBlackWind() || mirrorSlashTarget != null) && owner(serverLevel) instanceof LivingEntity living) {
            Vec3 blocked = CloverBlackCrescentHandler.intercept(this, living, slashOrigin.add(direction().scale(previousDistance)), slashOrigin.add(direction().scale(nextDistance)));
            if (blocked != null) {
                nextDistance = Math.max(previousDistance, Math.min(nextDistance, (float) blocked.subtract(slashOrigin).dot(direction())));
                collision = new BlockCollision(nextDistance, true);
            }
        }
        // Scythes test 13 lanes across the blade with their damage; each blocked lane shortens the
        // step further. Unlike the terrain sweep above, this does not depend on spell terrain
        // being enabled.
        if (isDeathScythe() && owner(serverLevel) instanceof ServerPlayer cutOwner) {
            double sweep = HALF_SPAN * visualScale();
            for (int index = 0; index <= 12; index++) {
                Vec3 lateral = slashAxis().scale(-sweep + 2.0 * sweep * index / 12.0);
                Vec3 blocked = CloverSlashAdaptation.cut(cutOwner, slashOrigin.add(direction().scale(previousDistance)).add(lateral), slashOrigin.add(direction().scale(nextDistance)).add(lateral), baseDamage() * damageMultiplier());
                if (blocked == null) continue;
                nextDistance = Math.max(previousDistance, Math.min(nextDistance, (float) blocked.subtract(lateral).subtract(slashOrigin).dot(direction())));
                collision = new BlockCollision(nextDistance, true);
            }
        }
        Vec3 impactPoint = slashOrigin.add(direction().scale(nextDistance));
        boolean entityImpact = false;
        // A zero-length step (blocked at the start) skips damage, the TRAVELED update and trail
        // particles.
        if (nextDistance > previousDistance) {
            entityImpact = damageTargets(serverLevel, previousDistance, nextDistance);
            entityData.set(TRAVELED, nextDistance);
            spawnTrailParticles(serverLevel, impactPoint);
        }
        // True only when a barrier intercepted the blade or a mana method explosion fired on a
        // target; the slash ends without impact particles.
        if (entityImpact) {
            discard();
            return;
        }

        // The explosion fires on a block or interceptor hit, not on reaching full range.
        if (collision.hit() || nextDistance >= rangeLimit) {
            spawnImpactParticles(serverLevel, impactPoint);
            if (collision.hit()) {
                triggerManaMethodExplosion(serverLevel, impactPoint);
            }
            entityData.set(TRAVELED, nextDistance);
            discard();
        }
    }

    /**
     * Takes the pending config once. With none, it builds a default slash for the nearest player
     * within 5 blocks; with no player it returns and leaves the entity uninitialized. An active
     * zone placement overrides origin and direction; otherwise the method modifiers may re-aim.
     */
    private void initialize(ServerLevel level) {
        SpawnConfig config = pendingSpawnConfig;
        pendingSpawnConfig = null;
        if (config == null) {
            Player nearest = level.getNearestPlayer(this, 5.0);
            if (nearest != null) {
                config = spawnConfig(nearest, 1.0F, 1.0F, false);
            }
        }
        if (config == null) return;

        Vec3 origin = manaZonePlacement.originOr(config.origin());
        Vec3 directionVector = manaZonePlacement.active()
                ? manaZonePlacement.directionOr(config.direction())
                : manaMethodModifiers.aimedDirection(level, origin, config.direction());
        // bladeUp is rebuilt perpendicular to the possibly re-aimed direction, so slashAxis and
        // slashNormal stay orthogonal.
        Vec3 bladeUpVector = redirectedBladeUp(directionVector, config.bladeUp());

        slashOrigin = origin;
        entityData.set(DIRECTION_X, (float) directionVector.x);
        entityData.set(DIRECTION_Y, (float) directionVector.y);
        entityData.set(DIRECTION_Z, (float) directionVector.z);
        entityData.set(BLADE_UP_X, (float) bladeUpVector.x);
        entityData.set(BLADE_UP_Y, (float) bladeUpVector.y);
        entityData.set(BLADE_UP_Z, (float) bladeUpVector.z);
        entityData.set(DAMAGE_MULTIPLIER, config.damageMultiplier());
        entityData.set(SPEED_MULTIPLIER, config.speedMultiplier());
        // The mana method visual factor multiplies the config's visual size.
        entityData.set(VISUAL_SCALE, config.visualScale() * manaMethodModifiers.visualScale());
        entityData.set(DURATION_MULTIPLIER, manaMethodModifiers.durationMultiplier());
        entityData.set(ROLL_RADIANS, config.rollRadians());
        entityData.set(OWNER_UUID, Optional.of(config.ownerUuid()));
        entityData.set(STORM_SLASH, config.stormSlash());
        entityData.set(BLACK_SLASH, config.blackSlash());
        entityData.set(COPIED_MAGIC_COLOR, config.copiedMagicColor());
        entityData.set(TRAVELED, 0.0F);
        entityData.set(INITIALIZED, true);
        setPos(origin.x, origin.y, origin.z);
        // Must follow setPos and the slashOrigin assignment, because enableBlackWind shifts both.
        if (Boolean.TRUE.equals(BLACK_WIND_CONTEXT.get())) enableBlackWind();

        // Storm blades sound louder and lower than single slashes.
        if (config.playLaunchSound()) {
            level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                    config.stormSlash() ? 2.2F : 1.8F, config.stormSlash() ? 0.58F : 0.72F);
            level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS,
                    config.stormSlash() ? 1.45F : 1.15F, config.stormSlash() ? 0.94F : 1.18F);
        }
    }

    /**
     * Casts rays across a grid of lanes: 5 (or 13 for black wind and scythe) along the blade and 3
     * across its thickness at −0.35, 0 and +0.35. With 5 samples the lanes sit at −1.7, −0.85, 0,
     * 0.85 and 1.7, scaled by visual only for black wind, scythe and mirror slashes. The closest
     * hit wins.
     */
    private BlockCollision clipAgainstBlocks(ServerLevel level, float previousDistance, float nextDistance) {
        Vec3 directionVector = direction();
        Vec3 axisVector = slashAxis();
        Vec3 normalVector = slashNormal();
        float clipDistance = nextDistance;
        boolean hit = false;

        int axisSamples = isBlackWind() || isDeathScythe() ? 13 : 5;
        for (int axisIndex = 0; axisIndex < axisSamples; axisIndex++) {
            double axisAmount = -HALF_SPAN + (double) (HALF_SPAN * 2.0F) * axisIndex / (axisSamples - 1);
            if (isBlackWind() || isDeathScythe() || mirrorSlashTarget != null) axisAmount *= visualScale();
            for (int normalIndex = 0; normalIndex < 3; normalIndex++) {
                double normalAmount = -0.35 + 0.35 * normalIndex;
                Vec3 lane = axisVector.scale(axisAmount).add(normalVector.scale(normalAmount));
                Vec3 start = slashOrigin.add(directionVector.scale(previousDistance)).add(lane);
                Vec3 end = slashOrigin.add(directionVector.scale(nextDistance)).add(lane);
                ClipContext context = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
                BlockHitResult result = level.clip(context);
                if (isDeathScythe() && owner(level) instanceof ServerPlayer cutOwner) {
                    // The scythe carves through breakable blocks, re-clipping until something stops it
                    int cuts = 0;
                    // Each lane may break at most 128 blocks per tick, re-casting after each break
                    // until a block holds or the path is clear.
                    while (cuts++ < 128 && result.getType() == HitResult.Type.BLOCK && CloverImpactTerrain.breakQuietBlock(cutOwner, result.getBlockPos())) {
                        result = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                    }
                }
                if (result.getType() != HitResult.Type.BLOCK) continue;

                // Projects the hit onto the direction and backs off 0.035 so the head stops just
                // short of the block; the result is clamped to at least previousDistance.
                float hitDistance = (float) result.getLocation().subtract(slashOrigin).dot(directionVector) - 0.035F;
                clipDistance = Math.max(previousDistance, Math.min(clipDistance, hitDistance));
                hit = true;
            }
        }
        return new BlockCollision(clipDistance, hit);
    }

    /**
     * A barrier is checked first; if it intercepts, it is given discard and true is returned.
     * Otherwise a coarse query box around the swept blade is refined per entity in the blade's own
     * frame. Returns true only when the slash must end.
     */
    private boolean damageTargets(ServerLevel level, float previousDistance, float nextDistance) {
        Vec3 directionVector = direction();
        Vec3 axisVector = slashAxis();
        Vec3 normalVector = slashNormal();
        Vec3 previousPoint = slashOrigin.add(directionVector.scale(previousDistance));
        Vec3 nextPoint = slashOrigin.add(directionVector.scale(nextDistance));
        if (BarrierProtection.intercept(level, previousPoint, nextPoint, baseDamage() * damageMultiplier(), this::discard)) return true;

        // Storm blades use a wider (2.15) and thicker (0.97) hit box than the 1.7 by 0.62 default,
        // and both scale with visual.
        float span = (isStormSlash() ? 2.15F : HALF_SPAN) * visualScale();
        float thickness = (isStormSlash() ? 0.97F : HIT_HALF_THICKNESS) * visualScale();

        Vec3 spanVector = axisVector.scale(span);
        Vec3 thicknessVector = normalVector.scale(thickness);
        Vec3[] corners = new Vec3[]{
                previousPoint.subtract(spanVector).subtract(thicknessVector),
                previousPoint.subtract(spanVector).add(thicknessVector),
                previousPoint.add(spanVector).subtract(thicknessVector),
                previousPoint.add(spanVector).add(thicknessVector),
                nextPoint.subtract(spanVector).subtract(thicknessVector),
                nextPoint.subtract(spanVector).add(thicknessVector),
                nextPoint.add(spanVector).subtract(thicknessVector),
                nextPoint.add(spanVector).add(thicknessVector)
        };
        // The box around the eight corners of the swept volume is grown by 0.3 so entities
        // touching its edge are still returned.
        AABB queryArea = bounds(corners).inflate(0.3);
        Entity owner = owner(level);
        double segmentLength = previousPoint.distanceTo(nextPoint);
        UUID ownerUuid = ownerUuid().orElse(null);

        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, queryArea, e -> e.isAlive() && e != this && e != owner && CloverBlackCocoonServerHandler.canSpellHit(e, ownerUuid))) {
            // Skip rules: a mirror slash hits only its target and never the owner's friends; a
            // returned slash spares the owner's friends; an owner of that entity type can refuse a
            // target; origin, black wind and scythe slashes ignore spectators, armour stands and
            // friends; already hit targets are skipped.
            if ((mirrorSlashTarget != null && (!entity.getUUID().equals(mirrorSlashTarget) || owner instanceof LivingEntity living && CloverBlackCrescentHandler.friendly(living, entity))) || (CloverFullReflection.returned(this) && owner instanceof LivingEntity reflectedOwner && CloverBlackCrescentHandler.friendly(reflectedOwner, entity)) || (owner instanceof YunoGrinberryallEntity yuno && !yuno.canDamageTarget(entity)) || ((isOriginFlash() || isBlackWind() || isDeathScythe()) && (entity.isSpectator() || entity instanceof ArmorStand || owner instanceof LivingEntity caster && CloverBlackCrescentHandler.friendly(caster, entity))) || damagedEntities.contains(entity.getUUID())) continue;

            Vec3 relativeCenter = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0).subtract(previousPoint);
            // The target's radius pads the box. A 0.6-wide, 1.8-tall player gives max(0.3,
            // min(0.75, 0.63)) = 0.63.
            double targetRadius = Math.max((double) entity.getBbWidth() * 0.5, Math.min(0.75, entity.getBbHeight() * 0.35));
            double along = relativeCenter.dot(directionVector);
            if (along < -targetRadius || along > segmentLength + targetRadius) continue;
            if (Math.abs(relativeCenter.dot(axisVector)) > span + targetRadius) continue;
            if (Math.abs(relativeCenter.dot(normalVector)) > thickness + targetRadius) continue;
            // Black wind also needs a clear line from the previous head point to the target's
            // centre, within 0.1 blocks.
            if (isBlackWind()) {
                Vec3 target = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
                if (level.clip(new ClipContext(previousPoint, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation().distanceToSqr(target) > 0.01) continue;
            }

            // Recorded before damage is attempted, so a target that took no damage is still not
            // tried again by this slash.
            damagedEntities.add(entity.getUUID());
            // Lunatic and barrage hits zero the target's invulnerability so back-to-back slashes
            // each land, then restore at least the previous value.
            boolean rapidHit = isLunaticSlash() || isOriginBarrage();
            // Plain player slashes count as player attacks; the listed variants and those owners
            // use indirect magic from this entity.
            DamageSource source = !isOriginFlash() && !isBlackWind() && !isDeathScythe() && !(owner instanceof DummyEntity) && !(owner instanceof AstaEntity) && !(owner instanceof YunoGrinberryallEntity)
                    ? owner instanceof Player player ? level.damageSources().playerAttack(player) : level.damageSources().indirectMagic(this, owner)
                    : level.damageSources().indirectMagic(this, owner);
            float beforeHealth = entity.getHealth() + entity.getAbsorptionAmount();
            int previousInvulnerability = entity.invulnerableTime;
            if (rapidHit) entity.invulnerableTime = 0;
            if (CloverDarkDamage.marked(this)) source = CloverDarkDamage.source(this, owner);
            if (mirrorAllowance != null) source = mirrorAllowance.mark(source);
            // The amount passes through CloverDarkDamage.hitAmount on baseDamage×damageMultiplier
            // before CloverFullReflection applies it.
            boolean damaged = CloverFullReflection.hurt(this, entity, owner, source, CloverDarkDamage.hitAmount(this, entity, baseDamage() * damageMultiplier(), false));
            // A dark-marked slash that failed to damage skips feats, XP and knockback.
            if (!damaged && CloverDarkDamage.marked(this)) continue;
            if (rapidHit) entity.invulnerableTime = Math.max(previousInvulnerability, entity.invulnerableTime);
            CloverTitleFeats.reflectedHit(this, entity, damaged);
            if (damaged && owner instanceof ServerPlayer player) {
                // XP counts health plus absorption lost. 20 before and 12 after gives 8, and
                // healing or no change gives 0.
                float dealt = Math.max(0.0F, beforeHealth - entity.getHealth() - entity.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(player, masterySpellName(), dealt);
            }
            // Black wind pushes 0.65 and only on damage; other slashes push 0.16 on every
            // processed target.
            if (!isBlackWind() || damaged) entity.setDeltaMovement(entity.getDeltaMovement().add(directionVector.scale(isBlackWind() ? 0.65 : 0.16)));
            entity.hasImpulse = true;
            entity.hurtMarked = true;
            // On the first target that triggers the explosion, true ends the loop and tick
            // discards the slash.
            if (triggerManaMethodExplosion(level, entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0))) return true;
        }
        return false;
    }

    /**
     * Black wind shows no trail. Small blades (visual below 0.75) emit 3 points, others 5.
     * crescentBias pushes the middle forward: axisAmount 0 adds 0.26 and the tips add 0, giving a
     * curved front.
     */
    private void spawnTrailParticles(ServerLevel level, Vec3 center) {
        if (isBlackWind()) return;
        Vec3 directionVector = direction();
        Vec3 axisVector = slashAxis();
        Vec3 normalVector = slashNormal();
        float span = HALF_SPAN * visualScale();
        int particleCount = visualScale() < 0.75F ? 3 : 5;
        DustParticleOptions magicDust = copiedMagicDust(1.15F);
        for (int i = 0; i < particleCount; i++) {
            double axisAmount = random.nextDouble() * 2.0 - 1.0;
            double crescentBias = (1.0 - axisAmount * axisAmount) * 0.26;
            Vec3 pos = center
                    .add(axisVector.scale(axisAmount * span))
                    .add(directionVector.scale(crescentBias - random.nextDouble() * 0.55))
                    .add(normalVector.scale((random.nextDouble() - 0.5) * 0.18));
            Vec3 drift = directionVector.scale(-0.025 - random.nextDouble() * 0.04)
                    .add(normalVector.scale((random.nextDouble() - 0.25) * 0.018));
            // A copied colour uses dust only; otherwise smoke plus ink (45%) or ash.
            if (magicDust != null) {
                level.sendParticles(magicDust, pos.x, pos.y, pos.z, 0, drift.x * 0.8, drift.y * 0.8, drift.z * 0.8, 1.0);
            } else {
                level.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 0, drift.x, drift.y, drift.z, 1.0);
                if (random.nextFloat() < 0.45F) {
                    level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y, pos.z, 0, drift.x * 0.55, drift.y * 0.55, drift.z * 0.55, 1.0);
                } else {
                    level.sendParticles(ParticleTypes.ASH, pos.x, pos.y, pos.z, 0, drift.x * 0.8, drift.y * 0.8, drift.z * 0.8, 1.0);
                }
            }
        }
        // The extra sweep and crit particles, or the dust burst, appear on even ticks only.
        if ((tickCount & 1) == 0) {
            if (magicDust != null) {
                level.sendParticles(magicDust, center.x, center.y, center.z, 3, 0.714F, 0.16, 0.714F, 0.025);
            } else {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 1, 0.765F, 0.18, 0.765F, 0.0);
                level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 2, 0.35, 0.25, 0.35, 0.02);
            }
        }
    }

    /**
     * The burst and crit sound play once when the slash ends on a hit or at range.
     */
    private void spawnImpactParticles(ServerLevel level, Vec3 impact) {
        DustParticleOptions magicDust = copiedMagicDust(1.35F);
        if (magicDust != null) {
            level.sendParticles(magicDust, impact.x, impact.y, impact.z, 30, 0.7, 0.7, 0.7, 0.14);
        } else {
            level.sendParticles(ParticleTypes.SMOKE, impact.x, impact.y, impact.z, 14, 0.6, 0.6, 0.6, 0.04);
            level.sendParticles(ParticleTypes.SQUID_INK, impact.x, impact.y, impact.z, 7, 0.45, 0.45, 0.45, 0.015);
            level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z, 10, 0.7, 0.7, 0.7, 0.16);
        }
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.4F, 0.62F);
    }

    /**
     * Returns null when there is no colour, so callers use the default particles. 0xRRGGBB is
     * unpacked to 0–1 floats: 0x804020 gives about 0.502, 0.251, 0.125. Black wind always gives
     * black dust.
     */
    private DustParticleOptions copiedMagicDust(float size) {
        if (isBlackWind()) return new DustParticleOptions(new Vector3f(0.0F, 0.0F, 0.0F), size);
        int color = copiedMagicColor();
        if (color < 0) return null;
        return new DustParticleOptions(new Vector3f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F), size);
    }

    public boolean initialized() {
        return entityData.get(INITIALIZED);
    }

    /**
     * Falls back to +Z if the synced components are near zero, as before initialize.
     */
    public Vec3 direction() {
        Vec3 projectileDirection = new Vec3(entityData.get(DIRECTION_X), entityData.get(DIRECTION_Y), entityData.get(DIRECTION_Z));
        return projectileDirection.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : projectileDirection.normalize();
    }

    public Vec3 bladeUp() {
        Vec3 up = new Vec3(entityData.get(BLADE_UP_X), entityData.get(BLADE_UP_Y), entityData.get(BLADE_UP_Z));
        return up.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : up.normalize();
    }

    /**
     * Starts from direction×bladeUp and rotates it toward bladeUp by the roll. Roll 0 keeps it
     * sideways, and π/2 points it along bladeUp.
     */
    public Vec3 slashAxis() {
        Vec3 baseSide = direction().cross(bladeUp()).normalize();
        double spin = entityData.get(ROLL_RADIANS);
        return baseSide.scale(Math.cos(spin)).add(bladeUp().scale(Math.sin(spin))).normalize();
    }

    /**
     * The blade's thickness direction, perpendicular to both its length and its travel.
     */
    public Vec3 slashNormal() {
        return slashAxis().cross(direction()).normalize();
    }

    public float traveledDistance() {
        return entityData.get(TRAVELED);
    }

    /**
     * Predicts the head from tickCount×speed between syncs and takes whichever of that and the
     * synced TRAVELED is larger. Returns 0 before setup and while absorbed.
     */
    public float visualDistance(float partialTick) {
        if (!initialized()) return 0.0F;
        if (isBeingAbsorbed()) return 0.0F;
        float elapsed = tickCount + partialTick;
        float replicated = Mth.clamp(elapsed * speed(), 0.0F, maxRange());
        return Math.max(traveledDistance(), replicated);
    }

    /**
     * The multiplier floor of 0.05 keeps speed at least 0.0575 per tick.
     */
    public float speed() {
        return SPEED * Math.max(0.05F, entityData.get(SPEED_MULTIPLIER));
    }

    public boolean isBeingAbsorbed() {
        return entityData.get(BLACK_HOLE_ABSORBED);
    }

    public float damageMultiplier() {
        return Math.max(0.05F, entityData.get(DAMAGE_MULTIPLIER));
    }

    public float visualScale() {
        return Math.max(0.1F, entityData.get(VISUAL_SCALE));
    }

    /**
     * Can only grow the range; both factors are floored at 1. Duration 1 times 1.5 gives 1.5, so a
     * 36 range becomes 54, with distance already traveled still counting against it.
     */
    public void multiplyRemainingRange(float multiplier) {
        entityData.set(DURATION_MULTIPLIER, Math.max(1.0F, entityData.get(DURATION_MULTIPLIER)) * Math.max(1.0F, multiplier));
    }

    public boolean isStormSlash() {
        return entityData.get(STORM_SLASH);
    }

    public boolean isBlackSlash() {
        return entityData.get(BLACK_SLASH);
    }

    public int copiedMagicColor() {
        return entityData.get(COPIED_MAGIC_COLOR);
    }

    public boolean isWindSlash() {
        return !isBlackSlash() && entityData.get(COPIED_MAGIC_COLOR) == WIND_MAGIC_COLOR;
    }

    /**
     * Order matters: barrage before origin flash, lunatic before scythe, and black wind before
     * black slash, because the later checks also match the earlier kinds. The name keys mastery
     * XP.
     */
    private String masterySpellName() {
        if (isOriginBarrage()) return "Origin Flash Barrage";
        if (isOriginFlash()) return "Origin Flash";
        if (isLunaticSlash()) return "Death Scythe: Lunatic Slash";
        if (isDeathScythe()) return "Death Scythe";
        if (isBlackWind()) return "Black Crescent Kamaitachi";
        if (isBlackSlash()) return "Black Slash";
        if (isWindSlash()) return "Crescent Kamaitachi";
        if (isStormSlash()) return "Dark Cloaked Lightless Blade Storm";
        return "Dark Cloaked Lightless Slash";
    }

    /**
     * Lunatic slashes deal 10 and other scythes 24; black wind deals 30 at full capacity and falls
     * with it.
     */
    public float baseDamage() {
        if (isDeathScythe()) return isLunaticSlash() ? 10.0F : 24.0F;
        if (isBlackWind()) return 30.0F * Math.max(0.0F, blackWindCapacity / 80.0F);
        return isStormSlash() ? STORM_DAMAGE : DAMAGE;
    }

    /**
     * Black wind uses a fixed 72 that ignores DURATION_MULTIPLIER; the others multiply 48, 60, 48
     * or 36 by it.
     */
    private float maxRange() {
        if (isDeathScythe()) return STORM_RANGE * Math.max(1.0F, entityData.get(DURATION_MULTIPLIER));
        if (isBlackWind()) return 72.0F;
        float multiplier = Math.max(1.0F, entityData.get(DURATION_MULTIPLIER));
        if (isBlackSlash()) return BLACK_SLASH_RANGE * multiplier;
        return (isStormSlash() ? STORM_RANGE : RANGE) * multiplier;
    }

    private void updateManaMethodPursuit(ServerLevel level) {
        // slashOrigin is shifted so the head stays where it is while the heading changes.
        if (!manaMethodModifiers.hasTarget()) return;
        Vec3 currentPosition = slashOrigin.add(direction().scale(traveledDistance()));
        Vec3 nextDirection = manaMethodModifiers.homingDirection(level, currentPosition, direction());
        Vec3 nextBladeUp = redirectedBladeUp(nextDirection, bladeUp());
        // Shifting the origin by (old−new)×traveled keeps the head in place. Traveled 10, +Z to +X
        // shifts by (−10,0,10), and origin + (−10,0,10) + (10,0,0) is still origin + (0,0,10). The
        // entity position moves by the same offset.
        finralTranslate(direction().subtract(nextDirection).scale(traveledDistance()));
        entityData.set(DIRECTION_X, (float) nextDirection.x);
        entityData.set(DIRECTION_Y, (float) nextDirection.y);
        entityData.set(DIRECTION_Z, (float) nextDirection.z);
        entityData.set(BLADE_UP_X, (float) nextBladeUp.x);
        entityData.set(BLADE_UP_Y, (float) nextBladeUp.y);
        entityData.set(BLADE_UP_Z, (float) nextBladeUp.z);
    }

    /**
     * Returns false when already exploded or the radius is 0 or less; on true the caller ends the
     * slash.
     */
    private boolean triggerManaMethodExplosion(ServerLevel level, Vec3 impactPoint) {
        if (manaMethodExploded || manaMethodModifiers.explosionRadius() <= 0.0F) return false;
        manaMethodExploded = true;
        manaMethodModifiers.explode(level, this, ownerUuid().orElse(null), impactPoint);
        return true;
    }

    /**
     * Gives the up vector perpendicular to the new direction that stays closest to the current
     * one. If they are parallel it tries world up, then the X axis.
     */
    private static Vec3 redirectedBladeUp(Vec3 directionVector, Vec3 currentBladeUp) {
        Vec3 side = directionVector.cross(currentBladeUp);
        if (side.lengthSqr() < 1.0E-6) {
            side = directionVector.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        return side.normalize().cross(directionVector).normalize();
    }

    /**
     * Looked up by UUID on every call; null when the owner is not loaded in this level.
     */
    private Entity owner(ServerLevel level) {
        return entityData.get(OWNER_UUID).map(level::getEntity).orElse(null);
    }

    public Optional<UUID> ownerUuid() {
        return entityData.get(OWNER_UUID);
    }

    /**
     * Does nothing before initialize. It keeps the head in place like homing does; the stored
     * direction is normalised whenever direction() reads it.
     */
    public void gravityRedirect(Vec3 newDirection) {
        if (slashOrigin == null) return;
        Vec3 oldAxis = direction();
        Vec3 traveledOffset = oldAxis.subtract(newDirection).scale(traveledDistance());
        finralTranslate(traveledOffset);
        Vec3 newUp = redirectedBladeUp(newDirection, bladeUp());
        entityData.set(DIRECTION_X, (float) newDirection.x);
        entityData.set(DIRECTION_Y, (float) newDirection.y);
        entityData.set(DIRECTION_Z, (float) newDirection.z);
        entityData.set(BLADE_UP_X, (float) newUp.x);
        entityData.set(BLADE_UP_Y, (float) newUp.y);
        entityData.set(BLADE_UP_Z, (float) newUp.z);
    }

    /**
     * Clients and uninitialized slashes have no slashOrigin, so the entity position stands in.
     */
    public Vec3 visualHeadPosition() {
        Vec3 origin = slashOrigin != null ? slashOrigin : position();
        return origin.add(direction().scale(traveledDistance()));
    }

    /**
     * Server-only and runs at most once. It freezes the current head as the new origin with zero
     * travel, and the synced flag makes clients draw no length.
     */
    public boolean beginBlackHoleAbsorption(Vec3 target) {
        if (level().isClientSide() || blackHoleTarget != null) return false;
        Vec3 head = visualHeadPosition();
        blackHoleTarget = target;
        entityData.set(BLACK_HOLE_ABSORBED, true);
        slashOrigin = head;
        entityData.set(TRAVELED, 0.0F);
        setPos(head.x, head.y, head.z);
        return true;
    }

    /**
     * Each tick moves 54% of the remaining distance plus a small horizontal swirl (at most 0.11 or
     * 0.028×distance). From 10 blocks, ignoring swirl, it goes 4.6, 2.12, 0.97, 0.45, 0.21, 0.095,
     * so it bursts and discards after about six ticks.
     */
    private boolean tickBlackHoleAbsorption(ServerLevel level) {
        if (blackHoleTarget == null) return false;
        Vec3 pull = blackHoleTarget.subtract(position());
        double distance = pull.length();
        if (distance <= 0.2) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SQUID_INK, getX(), getY(), getZ(), 8, 0.15, 0.15, 0.15, 0.02);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL, getX(), getY(), getZ(), 11, 0.23, 0.23, 0.23, 0.06);
            level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, net.minecraft.sounds.SoundSource.PLAYERS, 0.65F, 1.78F);
            discard();
            return true;
        }
        // (−z, 0.06y, x) is roughly horizontal and perpendicular to the pull, so the path curls
        // instead of running straight in.
        Vec3 spiral = new Vec3(-pull.z, pull.y * 0.06, pull.x);
        if (spiral.lengthSqr() > 1.0E-6) spiral = spiral.normalize().scale(Math.min(0.11, distance * 0.028));
        Vec3 next = position().add(pull.scale(0.54)).add(spiral);
        setPos(next.x, next.y, next.z);
        slashOrigin = next;
        entityData.set(TRAVELED, 0.0F);
        level.sendParticles(ParticleTypes.PORTAL, next.x, next.y, next.z, 3, 0.08, 0.08, 0.08, 0.025);
        return true;
    }

    /**
     * Smallest box containing all points; with no points it would be inverted infinities.
     */
    private static AABB bounds(Vec3... points) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 point : points) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Never despawns for distance, takes no damage, and cannot be pushed or targeted.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void pushEntities() {
    }

    /**
     * Registers no spawn placements, so the entity only appears through the methods above.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
    }

    /**
     * Zero movement speed and follow range suit a mob that moves only by setPos; high health is
     * irrelevant because hurt always returns false.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, (double) STORM_DAMAGE)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }

    /**
     * Distance the head may reach this tick, and whether something blocked it before the planned
     * step.
     */
    private record BlockCollision(float distance, boolean hit) {}
    private record SpawnConfig(UUID ownerUuid, Vec3 origin, Vec3 direction, Vec3 bladeUp, float damageMultiplier, float speedMultiplier, float rollRadians, boolean stormSlash, boolean blackSlash, boolean playLaunchSound, float visualScale, int copiedMagicColor) {}

    /**
     * Moves both the path start and the entity so the head offset is unchanged; with no
     * slashOrigin only the position moves.
     */
    public void finralTranslate(Vec3 movement){
        if (this.slashOrigin != null)
            this.slashOrigin = this.slashOrigin.add(movement);
        this.setPos(this.position().add(movement));
    }
}
