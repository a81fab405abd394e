/*
 * Runs a hostile melee boss mob on the server. Each tick, aiStep counts down cooldowns, refills
 * mana, keeps or finds a target, and then either advances the running attack or picks a new one by
 * distance, health and mana. The chosen attack lives in the synced ACTION and TIME values.
 * tickAttack or tickPurgatory raises TIME by one per tick until the action's duration is reached;
 * cancelAttack then returns to IDLE and recovery delays the next choice. Punches pass through
 * punch, which clips the reach against blocks and the target box, and then through hit, which
 * scales damage by the attack attribute. A separate air-step mode spends mana to hover and dash
 * toward raised or distant targets, and the empty protected hooks let a subclass change parts of
 * this loop.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.magic.CloverPurgatoryShape;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverCalidusBrachiumServerHandler;
import net.ixnetix.network.CloverCalidusPurgatoryVisualPayload;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverPuppetSpellInfo;
import net.ixnetix.network.CloverSoulChainHandler;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class MereoleonaEntity extends Monster {
    /**
     * Action codes stored in ACTION and also used as indexes into cooldown; IDLE means no attack
     * is running, and the cooldown loops skip its slot.
     */
    public static final int IDLE = 0;
    public static final int COMBO = 1;
    public static final int CALIDUS = 2;
    public static final int BARRAGE = 3;
    public static final int MANA_ZONE = 4;
    public static final int PURGATORY = 5;

    /**
     * Synced so clients see the same action code the server is running.
     */
    protected static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(MereoleonaEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks elapsed in the current action; beginAttack and cancelAttack reset it to 0, and the
     * first attack tick sees 1.
     */
    protected static final EntityDataAccessor<Integer> TIME =
            SynchedEntityData.defineId(MereoleonaEntity.class, EntityDataSerializers.INT);

    /**
     * True while hovering with gravity turned off by tickAirStep.
     */
    private static final EntityDataAccessor<Boolean> AIR_STEP =
            SynchedEntityData.defineId(MereoleonaEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Recomputed every live tick as "has a target or the purgatory field is released".
     */
    private static final EntityDataAccessor<Boolean> FIGHTING =
            SynchedEntityData.defineId(MereoleonaEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Read by hurt to cut magic damage; tickManaSkin sets it each tick.
     */
    private static final EntityDataAccessor<Boolean> MANA_SKIN =
            SynchedEntityData.defineId(MereoleonaEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Remaining ticks of the current dash burst; a new dash sets 7 and each tick of the burst
     * lowers it by one.
     */
    private static final EntityDataAccessor<Integer> AIR_DASH =
            SynchedEntityData.defineId(MereoleonaEntity.class, EntityDataSerializers.INT);

    /**
     * The purgatory field charges for 24 ticks, then damages for 200, and duration adds 12 more,
     * giving 236 ticks in all.
     */
    public static final int PURGATORY_WINDUP = 24;
    public static final int PURGATORY_ACTIVE = 200;

    /**
     * Indexed by action code. beginAttack only writes slots COMBO through maximumAction(); the
     * array size leaves room for codes up to 9.
     */
    protected final int[] cooldown = new int[10];
    /**
     * Starts high, but currentMana clamps every read and aiStep caps the raw value to
     * CloverMobManaData.maxMana each tick.
     */
    protected int mana = 12000;
    /**
     * Ticks before aiStep may choose a new attack; the starting 20 delays the first attack of a
     * fresh entity.
     */
    protected int recovery = 20;
    /**
     * Ticks spent with a target; purgatory needs more than 100 of them.
     */
    protected int combatTicks;
    private int airTicks;
    private int airCooldown;
    /**
     * Consecutive ticks without line of sight to the target; beyond 160 the target is dropped.
     */
    private int unseen;
    /**
     * Dashes within one hover; every third dash is followed by a 14-tick pause instead of 7.
     */
    private int airChain;
    /**
     * Running total of dashes, only raised here and never reset.
     */
    private int airDashCount;
    private Vec3 dashDirection = Vec3.ZERO;
    /**
     * Target fixed when an attack starts; tickAttack cancels the attack if the current target is
     * anyone else.
     */
    private UUID committedTarget;
    /**
     * Last target's id, used to take the target back within 48 blocks (2304 = 48 squared) after it
     * was cleared.
     */
    private UUID opponent;
    /**
     * aim is the punch direction; zoneOrigin and zoneImpact place the remote mana-zone fist;
     * fieldCenter is where the purgatory was started.
     */
    private Vec3 aim = Vec3.ZERO, zoneOrigin = Vec3.ZERO, zoneImpact = Vec3.ZERO, fieldCenter = Vec3.ZERO;

    /**
     * No experience drop, and persistence keeps the mob from despawning.
     */
    public MereoleonaEntity(EntityType<? extends MereoleonaEntity> type, Level world) {
        super(type, world);
        xpReward = 0;
        setPersistenceRequired();
    }

    /**
     * Every accessor must get its default here before entityData.get can read it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ACTION, IDLE);
        b.define(TIME, 0);
        b.define(AIR_STEP, false);
        b.define(FIGHTING, false);
        b.define(MANA_SKIN, false);
        b.define(AIR_DASH, 0);
    }

    public int combatAction() {
        return entityData.get(ACTION);
    }

    public int actionTime() {
        return entityData.get(TIME);
    }

    public boolean airStepping() {
        return entityData.get(AIR_STEP);
    }

    public boolean inCombat() {
        return entityData.get(FIGHTING);
    }

    public boolean manaSkinActive() {
        return entityData.get(MANA_SKIN);
    }

    public int airDashTime() {
        return entityData.get(AIR_DASH);
    }

    /**
     * Plain field, only raised in server-side tickAirStep, so it is not synced like the accessors
     * above.
     */
    public int airDashCount() {
        return airDashCount;
    }

    /**
     * Callers always see a value in 0..max, even if the raw field drops below 0 after several
     * drains in one tick.
     */
    public int currentMana() {
        return Math.clamp(mana, 0, CloverMobManaData.maxMana(this));
    }

    public void setCurrentMana(int amount) {
        mana = Math.clamp(amount, 0, CloverMobManaData.maxMana(this));
    }

    /**
     * Charged up front by beginAttack through actionCost.
     */
    public static int manaCost(int action) {
        return switch (action) {
            case COMBO -> 0;
            case CALIDUS -> 65;
            case BARRAGE -> 130;
            case MANA_ZONE -> 160;
            case PURGATORY -> 600;
            default -> 0;
        };
    }

    /**
     * Total ticks an action runs before tickAttack or tickPurgatory ends it, for example 236 for
     * PURGATORY.
     */
    public static int duration(int action) {
        return switch (action) {
            case COMBO -> 38;
            case CALIDUS -> 26;
            case BARRAGE -> 42;
            case MANA_ZONE -> 52;
            case PURGATORY -> PURGATORY_WINDUP + PURGATORY_ACTIVE + 12;
            default -> 0;
        };
    }

    /**
     * Full field radius, sent to clients and passed to CloverPurgatoryShape.radius with the
     * field's progress.
     */
    public float purgatoryRadius() {
        return 25.0F;
    }

    /**
     * With first impact 6 and interval 12, the three combo punches land at t = 6, 18 and 30,
     * inside the 38-tick duration.
     */
    public int comboInterval() {
        return 12;
    }

    public int comboFirstImpact() {
        return 6;
    }

    /**
     * Barrage punches land at t = 10, 16, 22, 28 and 34, before its 42-tick duration ends.
     */
    public int barrageInterval() {
        return 6;
    }

    public int barrageFirstImpact() {
        return 10;
    }

    public int barragePunches() {
        return 5;
    }

    /**
     * Calidus throws its single punch on tick 16; the last 4 ticks before that are the lunge.
     */
    public int calidusImpact() {
        return 16;
    }

    /**
     * The zone cycles every 12 ticks with its impact on phase 8, so its four punches land at t =
     * 9, 21, 33 and 45, within 52.
     */
    public int zoneInterval() {
        return 12;
    }

    public int zonePunches() {
        return 4;
    }

    public int zoneImpactPhase() {
        return 8;
    }

    /**
     * Wraps duration so the end of an attack can be overridden per instance.
     */
    public int attackDuration(int action) {
        return duration(action);
    }

    /**
     * Highest action code beginAttack accepts; higher codes are rejected.
     */
    protected int maximumAction() {
        return PURGATORY;
    }

    protected int actionCost(int action) {
        return manaCost(action);
    }

    /**
     * COMBO and any other code not listed fall to the 44-tick default.
     */
    protected int actionCooldown(int action) {
        return switch (action) {
            case CALIDUS -> 90;
            case BARRAGE, MANA_ZONE -> 140;
            case PURGATORY -> 700;
            default -> 44;
        };
    }

    /**
     * Recovery set only when an attack runs to its end: 40 after purgatory, 12 after combo, 16
     * otherwise.
     */
    protected int attackRecovery(int action) {
        return action == PURGATORY ? 40 : action == COMBO ? 12 : 16;
    }

    /**
     * Hook called every live tick after targeting and before FIGHTING is computed; empty here.
     */
    protected void tickForm(ServerLevel level, LivingEntity target) {
    }

    /**
     * Hook called when the AI is off or the mob is dead; empty here.
     */
    protected void stopForm() {
    }

    /**
     * Tried first whenever an attack may start; returning true ends that tick's decision.
     */
    protected boolean trySpecialAttack(LivingEntity target) {
        return false;
    }

    /**
     * Multiplied into every hit's damage.
     */
    protected float outgoingDamageMultiplier() {
        return 1.0F;
    }

    /**
     * The priority-1 goal claims MOVE and LOOK whenever there is a target or a running attack, so
     * the stroll and look goals at lower priority cannot steer while aiStep does. It has no tick
     * of its own, and stop halts navigation.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            public boolean canUse() {
                return getTarget() != null || combatAction() != IDLE;
            }

            public void stop() {
                getNavigation().stop();
            }
        });
        goalSelector.addGoal(5, new RandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * An assigned opponent is never treated as an ally, even if it counts as a protected ally.
     */
    @Override
    public boolean isAlliedTo(Entity other) {
        return !CloverCharacterCombat.assignedOpponent(this, other)
                && (AstaEntity.isProtectedAlly(other) || super.isAlliedTo(other));
    }

    /**
     * Because && binds tighter than ||, this means bandits, or else hostile, non-neutral mobs
     * whose type is registered under the minecraft namespace.
     */
    private boolean naturalEnemy(Entity e) {
        return e instanceof BanditEntity || e instanceof Enemy && !(e instanceof NeutralMob)
                && e.getType().builtInRegistryHolder().key().location().getNamespace().equals("minecraft");
    }

    /**
     * A mob counts as a threat if it targets this mob, or if it targets a protected ally while not
     * being one itself.
     */
    private boolean threatensFriend(Entity e) {
        return e instanceof Mob m && m.getTarget() != null
                && (m.getTarget() == this || AstaEntity.isProtectedAlly(m.getTarget()) && !AstaEntity.isProtectedAlly(e));
    }

    /**
     * Needs a valid, non-allied entity plus one reason to fight: an assigned opponent, a natural
     * enemy, a threat to a friend, or the mob that hurt this one within the last 100 ticks.
     */
    public boolean canDamageTarget(Entity e) {
        return CloverCharacterCombat.valid(this, e) && !isAlliedTo(e)
                && (CloverCharacterCombat.assignedOpponent(this, e) || naturalEnemy(e)
                || threatensFriend(e) || e == getLastHurtByMob() && tickCount - getLastHurtByMobTimestamp() < 100);
    }

    /**
     * Retaliation comes first, within 40 blocks (1600 = 40 squared). Otherwise, among visible
     * candidates in a 32-block box, threats sort before others (0 before 1), and then the nearest
     * wins.
     */
    private void acquireTarget(ServerLevel level) {
        LivingEntity attacker = getLastHurtByMob();
        if (attacker != null && canDamageTarget(attacker) && distanceToSqr(attacker) < 1600.0) {
            setTarget(attacker);
            return;
        }
        level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(32),
                        e -> canDamageTarget(e) && hasLineOfSight(e)).stream()
                .min(Comparator.comparingInt((LivingEntity e) -> threatensFriend(e) ? 0 : 1)
                        .thenComparingDouble(this::distanceToSqr))
                .ifPresent(this::setTarget);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The combat logic runs only on the server; clients just read the synced flags.
        if (!(level() instanceof ServerLevel level)) return;
        // Clears every combat state so a disabled or dead mob stops hovering and attacking.
        if (isNoAi() || !isAlive()) {
            cancelAttack();
            endAirStep();
            stopForm();
            entityData.set(FIGHTING, false);
            entityData.set(MANA_SKIN, false);
            return;
        }
        if (recovery > 0) recovery--;
        if (airCooldown > 0) airCooldown--;
        // Starts at 1 because slot 0 belongs to IDLE.
        for (int i = 1; i < cooldown.length; i++)
            if (cooldown[i] > 0) cooldown[i]--;
        mana = Math.min(mana, CloverMobManaData.maxMana(this));
        // Every 20 ticks mana regains 60 with no target and 15 with one, and none while the soul
        // chain handler reports this mob as active.
        if (!CloverSoulChainHandler.active(this) && tickCount % 20 == 0)
            mana = Math.min(CloverMobManaData.maxMana(this), mana + (getTarget() == null ? 60 : 15));
        LivingEntity target = getTarget();
        if (target == null && opponent != null && level.getEntity(opponent) instanceof LivingEntity remembered
                && CloverCharacterCombat.valid(this, remembered) && distanceToSqr(remembered) < 2304.0) {
            setTarget(remembered);
            target = remembered;
        }
        // Drops a target that went past 48 blocks or no longer qualifies, and forgets the
        // remembered id.
        if (target != null && (!canDamageTarget(target) || distanceToSqr(target) > 2304.0)) {
            setTarget(null);
            target = null;
            opponent = null;
        }
        // The search is throttled to every 10 ticks.
        if (target == null && tickCount % 10 == 0) {
            acquireTarget(level);
            target = getTarget();
        }
        tickForm(level, target);

        // Once the purgatory field is released it keeps running even without a target
        boolean released = combatAction() == PURGATORY && actionTime() >= PURGATORY_WINDUP;
        entityData.set(FIGHTING, target != null || released);
        tickManaSkin(level, target != null || released);

        // A released field skips the lost-target, sight and binding checks below.
        if (released) {
            tickPurgatory(level, target);
            return;
        }

        // Without a target all combat counters reset, so combatTicks starts from 0 in the next
        // fight.
        if (target == null) {
            cancelAttack();
            endAirStep();
            combatTicks = 0;
            unseen = 0;
            opponent = null;
            return;
        }
        opponent = target.getUUID();
        combatTicks++;
        if (hasLineOfSight(target)) unseen = 0;
        else if (++unseen > 160) {
            setTarget(null);
            opponent = null;
            cancelAttack();
            endAirStep();
            return;
        }

        // While bound or locked, any running attack and hover are cancelled and movement stops.
        if (CloverDarkBindingServerHandler.isBound(this)
                || CloverLiableTempestServerHandler.isBound(this)
                || CloverBlackHoleServerHandler.isMovementLocked(this)) {
            cancelAttack();
            endAirStep();
            getNavigation().stop();
            return;
        }

        // Hovering runs before the attack tick, so the mob can dash and punch in the same tick.
        tickAirStep(level, target);
        if (combatAction() != IDLE) {
            tickAttack(level, target);
            return;
        }
        face(target);

        double distance = distanceTo(target);
        // Tried in a fixed order: special, purgatory, mana zone, calidus, barrage, combo. A
        // rejected beginAttack falls through to the next, so at distance 3.0 with calidus on
        // cooldown, barrage is tried. Purgatory needs more than 100 combat ticks, health below
        // 65%, a grounded mob and a target within 2 blocks of height.
        if (recovery == 0 && hasLineOfSight(target)) {
            if (trySpecialAttack(target)) return;
            if (combatTicks > 100 && getHealth() < getMaxHealth() * 0.65F && distance < 6.0 && onGround()
                    && Math.abs(target.getY() - getY()) < 2.0 && beginAttack(PURGATORY, target)) return;
            if ((distance > 5.0 || target.getY() > getY() + 1.2) && distance < 30.0
                    && beginAttack(MANA_ZONE, target)) return;
            if (distance < 5.5 && beginAttack(CALIDUS, target)) return;
            if (distance < 3.4 && beginAttack(BARRAGE, target)) return;
            if (distance < 2.9 && beginAttack(COMBO, target)) return;
        }
        // Walks only when no attack started and the mob is not hovering.
        if (!airStepping()) getNavigation().moveTo(target, 1.25);
    }

    /**
     * Rejects calls on the client, with no AI, an out-of-range code, an attack already running,
     * the slot on cooldown, too little mana, a target that is neither an aim point nor damageable,
     * or no line of sight.
     */
    public boolean beginAttack(int action, LivingEntity target) {
        if (level().isClientSide || isNoAi() || action < COMBO || action > maximumAction()
                || combatAction() != IDLE || cooldown[action] > 0
                || currentMana() < actionCost(action)
                || (!CloverPossessedBossKit.isAimPoint(target) && !canDamageTarget(target))
                || !hasLineOfSight(target)) return false;

        // Mana and cooldown are spent at the start, so an attack cancelled later still costs both.
        mana -= actionCost(action);
        committedTarget = target.getUUID();
        aim = target.getEyePosition().subtract(getEyePosition()).normalize();
        entityData.set(ACTION, action);
        entityData.set(TIME, 0);
        getNavigation().stop();
        face(target);
        cooldown[action] = actionCooldown(action);
        // The field is anchored where the mob stands now, and hovering ends so the mob stays put.
        if (action == PURGATORY) {
            fieldCenter = position();
            endAirStep();
        }
        return true;
    }

    /**
     * Does not set recovery; only an attack that runs to its end does.
     */
    public void cancelAttack() {
        entityData.set(ACTION, IDLE);
        entityData.set(TIME, 0);
        committedTarget = null;
    }

    /**
     * Syncs body and head yaw to the look so punches leave facing the target; aim starts 0.3 below
     * the eyes, the same origin punch uses.
     */
    protected void face(LivingEntity target) {
        lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        yBodyRot = getYRot();
        setYHeadRot(getYRot());
        getLookControl().setLookAt(target, 45.0F, 45.0F);
        aim = target.getBoundingBox().getCenter().subtract(getEyePosition().add(0.0, -0.3, 0.0)).normalize();
    }

    /**
     * Reports the running action if one exists, otherwise the requested one. total is the ticks to
     * its first impact and the last value is the ticks left, for example 16 − 10 = 6 for calidus
     * at time 10, or 0 when idle. Cost and cooldown are always taken from the requested action.
     */
    public CloverPuppetSpellInfo possessionInfo(int action) {
        int a = combatAction() != IDLE ? combatAction() : action;
        int total = a == PURGATORY ? PURGATORY_WINDUP
                : a == CALIDUS ? calidusImpact()
                : a == BARRAGE ? barrageFirstImpact()
                : a == MANA_ZONE ? zoneImpactPhase() : comboFirstImpact();
        return new CloverPuppetSpellInfo(actionCost(action), cooldown[action], total,
                combatAction() == IDLE ? 0 : Math.max(0, total - actionTime()));
    }

    /**
     * Used instead of aiStep: it counts down every slot, including 0, and drives a running attack
     * without the targeting or binding checks. The cast assumes a server level.
     */
    public void possessionTick(LivingEntity target) {
        for (int i = 0; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--;
        if (target != null && target.isAlive() && combatAction() != IDLE) {
            tickAttack((ServerLevel) level(), target);
        } else if (target == null || !target.isAlive()) cancelAttack();
    }

    protected void tickAttack(ServerLevel level, LivingEntity target) {
        if (combatAction() == PURGATORY) {
            tickPurgatory(level, target);
            return;
        }
        // Switching targets mid-attack cancels it rather than redirecting it.
        if (committedTarget == null || !committedTarget.equals(target.getUUID())
                || !CloverPossessedBossKit.isAimPoint(target) && !canDamageTarget(target)) {
            cancelAttack();
            return;
        }
        int action = combatAction();
        int t = actionTime() + 1;
        entityData.set(TIME, t);
        getNavigation().stop();

        if (action == COMBO || action == BARRAGE) {
            int interval = action == COMBO ? comboInterval() : barrageInterval();
            int first = action == COMBO ? comboFirstImpact() : barrageFirstImpact();
            // Turning stops for the first three ticks of each punch window, so aim stays fixed
            // through the swing; floorMod keeps offsets positive before the first impact. For
            // example, combo t = 7 gives (7 − 6) mod 12 = 1, so no turn.
            if (t < first || Math.floorMod(t - first, interval) > 2) face(target);
            // Steps in while the target is between 1.9 and 5 blocks away, except in the last two
            // ticks of each interval.
            if (distanceTo(target) > 1.9 && distanceTo(target) < 5.0F && hasLineOfSight(target)
                    && Math.floorMod(t - first, interval) < interval - 2) advance(target, 0.27);
            int index = (t - first) / interval;
            int limit = action == COMBO ? 3 : barragePunches();
            // A combo punches with reach 2.9 for 9 damage (12 on the last). A barrage reaches 4
            // for 4 damage (10 on the last) and is magic and multi-hit. Hands alternate by index,
            // and only the last punch is heavy.
            if (t >= first && (t - first) % interval == 0 && index < limit) {
                boolean last = index == limit - 1;
                punch(level, target, getEyePosition().add(0.0, -0.3, 0.0), aim,
                        action == COMBO ? 2.9 : 4.0,
                        action == COMBO ? (float) (last ? 12 : 9) : (last ? 10 : 4), last, index % 2 == 1,
                        action != COMBO, action == BARRAGE);
            }
        } else if (action == CALIDUS) {
            // Faces the target until 4 ticks before impact, then lunges at 0.48 for those ticks.
            // The single heavy magic punch reaches 6 blocks for 24 damage.
            if (t < calidusImpact() - 4) face(target);
            if (t < calidusImpact()) CloverCalidusBrachiumServerHandler.mobChargeVisual(this, 1.2F);
            if (t >= calidusImpact() - 4 && t < calidusImpact() && distanceTo(target) > 2.0F) advance(target, 0.48);
            if (t == calidusImpact()) punch(level, target, getEyePosition().add(0.0, -0.3, 0.0), aim, 6.0, 24.0F, true, false, true, false);
        } else if (action == MANA_ZONE) {
            face(target);
            // Computed from t − 1 so the first tick, t = 1, is phase 0 of punch 0.
            int phase = (t - 1) % zoneInterval();
            int index = (t - 1) / zoneInterval();
            if (index < zonePunches()) {
                if (phase == 0) {
                    // Lead the target's movement, then place the remote fist on a ring around the impact point
                    zoneImpact = target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(7.0));
                    // The predicted point is 7 ticks of target motion ahead; if terrain blocks the
                    // path to it, the current center is used instead.
                    if (!clear(level, target.getBoundingBox().getCenter(), zoneImpact))
                        zoneImpact = target.getBoundingBox().getCenter();
                    // Each punch turns the origin a further 90 degrees, offset by the body yaw, on
                    // a ring of radius 2.7 one block up; if the origin is obstructed, the eyes are
                    // used instead.
                    double angle = index * Math.PI / 2.0 + getYRot() * Math.PI / 180.0;
                    zoneOrigin = zoneImpact.add(Math.cos(angle) * 2.7, 1.0, Math.sin(angle) * 2.7);
                    if (!clear(level, getEyePosition(), zoneOrigin)) zoneOrigin = getEyePosition();
                }
                // The charge visual grows by 0.08 per phase, and the flame ring is drawn on even
                // phases.
                if (phase < zoneImpactPhase()) {
                    CloverCalidusBrachiumServerHandler.mobRemoteChargeVisual(level, zoneOrigin,
                            zoneImpact.subtract(zoneOrigin).normalize(), 0.45F + phase * 0.08F, tickCount);
                    if (phase % 2 == 0) for (int j = 0; j < 8; j++) {
                        double a = j * Math.PI / 4.0 + tickCount * 0.06;
                        level.sendParticles(ParticleTypes.FLAME, zoneImpact.x + Math.cos(a) * 2.7,
                                zoneImpact.y - 0.7, zoneImpact.z + Math.sin(a) * 2.7, 1, 0, 0, 0, 0);
                    }
                }
                // Reach is the origin-to-impact distance plus 0.4, so the segment reaches just
                // past the impact point; each punch deals 7 magic multi-hit damage.
                if (phase == zoneImpactPhase() && distanceTo(target) < 32.0F && hasLineOfSight(target)) {
                    punch(level, target, zoneOrigin, zoneImpact.subtract(zoneOrigin).normalize(),
                            zoneOrigin.distanceTo(zoneImpact) + 0.4, 7.0F, false, index % 2 == 1, true, true);
                }
            }
        }
        // Only a natural finish sets recovery.
        if (t >= attackDuration(action)) {
            cancelAttack();
            recovery = attackRecovery(action);
        }
    }

    private void tickPurgatory(ServerLevel level, LivingEntity target) {
        int t = actionTime() + 1;
        entityData.set(TIME, t);
        getNavigation().stop();
        // Horizontal motion is zeroed each tick while falling is still allowed.
        setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
        if (target != null && canDamageTarget(target)) face(target);
        // Binding can cancel only during the windup; once released, the field cannot be
        // interrupted this way.
        if (t < PURGATORY_WINDUP) {
            if (CloverDarkBindingServerHandler.isBound(this)
                    || CloverLiableTempestServerHandler.isBound(this)
                    || CloverBlackHoleServerHandler.isMovementLocked(this)) {
                cancelAttack();
                return;
            }
            CloverCalidusBrachiumServerHandler.mobChargeVisual(this, 0.7F + t * 0.04F, true);
            for (int i = 0; i < 12; i++) {
                // The ring shrinks as it rises, from about 3.5 blocks at t = 1 to about 0.7 at t =
                // 23.
                double a = i * Math.PI / 6 + t * 0.08, r = 3.0 * (1.0 - t / 24.0) + 0.6;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, fieldCenter.x + Math.cos(a) * r,
                        fieldCenter.y + 0.15 + t * 0.025, fieldCenter.z + Math.sin(a) * r, 1, 0, 0.1, 0, 0.01);
            }
        }
        // On release the visual goes to players within 128 blocks (16384 = 128 squared) under a
        // fresh random id.
        if (t == PURGATORY_WINDUP) {
            CloverCalidusPurgatoryVisualPayload packet = new CloverCalidusPurgatoryVisualPayload(
                    UUID.randomUUID(), fieldCenter.x, fieldCenter.y, fieldCenter.z, purgatoryRadius(),
                    PURGATORY_ACTIVE, true);
            for (ServerPlayer viewer : level.players())
                if (viewer.distanceToSqr(this) < 16384.0) PacketDistributor.sendToPlayer(viewer, packet);
            level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.5F, 0.8F);
        }
        // Damage pulses every 12 ticks inside the growing field, blocked by terrain
        int active = t - PURGATORY_WINDUP;
        // Pulses land at active = 0, 12, …, 192: 17 in all. Victims must be inside the horizontal
        // circle and visible from one block above the center, each taking 5 magic damage with no
        // knockback.
        if (active >= 0 && active < PURGATORY_ACTIVE && active % 12 == 0) {
            double radius = CloverPurgatoryShape.radius(purgatoryRadius(), active / (float) PURGATORY_ACTIVE);
            double height = 10 + radius * 1.08;
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(fieldCenter.x - radius, fieldCenter.y - 1, fieldCenter.z - radius,
                            fieldCenter.x + radius, fieldCenter.y + height, fieldCenter.z + radius), this::canDamageTarget)) {
                if (victim.position().multiply(1, 0, 1).distanceTo(fieldCenter.multiply(1, 0, 1)) <= radius
                        && clear(level, fieldCenter.add(0, 1, 0), victim.getEyePosition()))
                    hit(victim, 5.0F, true, false, Vec3.ZERO, 0.0);
            }
        }
        // Ends at tick 236, so 12 quiet ticks follow the last active tick before recovery starts.
        if (t >= attackDuration(PURGATORY)) {
            cancelAttack();
            recovery = attackRecovery(PURGATORY);
        }
    }

    /**
     * Active only while fighting with at least 8 mana; it drains 8 mana every 20 ticks.
     */
    private void tickManaSkin(ServerLevel level, boolean fighting) {
        boolean active = fighting && currentMana() >= 8;
        entityData.set(MANA_SKIN, active);
        if (active && tickCount % 20 == 0) mana -= 8;
        if (active && tickCount % 6 == 0)
            level.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY() + 1.0, getZ(), 3, 0.28, 0.55, 0.28, 0.005);
    }

    /**
     * True only when no block collision lies between the points; fluids are ignored.
     */
    protected boolean clear(ServerLevel level, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * The reach is cut at the first block hit. The punch lands if the start lies inside the target
     * box inflated by 0.35 or the segment crosses that box. The swing and visual play even on a
     * miss, ending at the hit point when there is one.
     */
    private void punch(ServerLevel level, LivingEntity target, Vec3 start, Vec3 direction, double reach,
                       float damage, boolean heavy, boolean left, boolean magic, boolean multi) {
        Vec3 end = start.add(direction.scale(reach));
        BlockHitResult block = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        boolean landed = false;
        var hitPoint = target.getBoundingBox().inflate(0.35).clip(start, end);
        if (canDamageTarget(target) && hasLineOfSight(target)
                && (target.getBoundingBox().inflate(0.35).contains(start) || hitPoint.isPresent())) {
            if (hitPoint.isPresent()) end = hitPoint.get();
            landed = hit(target, damage, magic, multi, direction, heavy ? 0.38 : 0.08);
        }
        swing(left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
        CloverCalidusBrachiumServerHandler.mobPunchVisual(level, start, end, direction, heavy, left, landed);
    }

    /**
     * A black cocoon can block the hit outright. Damage is scaled by attack damage / 10: with 12
     * attack, calidus does 24 × 1.2 = 28.8 before the multiplier.
     */
    protected boolean hit(LivingEntity target, float damage, boolean magic, boolean multi,
                          Vec3 direction, double knockback) {
        if (!CloverBlackCocoonServerHandler.canSpellHit(target, getUUID())) return false;
        int immunity = target.invulnerableTime;
        // Multi-hit clears the hit immunity so rapid punches register, then keeps the larger of
        // the old and new immunity.
        if (multi) target.invulnerableTime = 0;
        float scale = (float)(getAttributeValue(Attributes.ATTACK_DAMAGE) / 10.0);
        boolean landed = target.hurt(magic ? damageSources().indirectMagic(this, this) : damageSources().mobAttack(this),
                damage * scale * outgoingDamageMultiplier());
        if (multi) target.invulnerableTime = Math.max(immunity, target.invulnerableTime);
        // A landed hit makes the victim record this mob and makes a mob retarget it; magic hits
        // ignite for 2 seconds. Knockback is given the negated direction, which pushes the victim
        // along the punch.
        if (landed) {
            target.setLastHurtByMob(this);
            if (target instanceof Mob mob) mob.setTarget(this);
            if (magic) target.igniteForSeconds(2.0F);
            if (knockback > 0) target.knockback(knockback, -direction.x, -direction.z);
        }
        return landed;
    }

    /**
     * Sets only horizontal velocity, keeps vertical, and jumps when walled in on the ground; it
     * does nothing while hovering.
     */
    private void advance(LivingEntity target, double speed) {
        if (airStepping()) return;
        if (!hasLineOfSight(target)) return;
        Vec3 d = target.position().subtract(position()).multiply(1, 0, 1).normalize().scale(speed);
        setDeltaMovement(d.x, getDeltaMovement().y, d.z);
        if (horizontalCollision && onGround()) getJumpControl().jump();
    }

    /**
     * A hover starts only with no air cooldown, at least 35 mana, the target within 32 blocks and
     * in sight, and the target either more than 1.5 blocks higher or farther than 7.
     */
    private void tickAirStep(ServerLevel level, LivingEntity target) {
        double distance = distanceTo(target);
        if (combatAction() == PURGATORY || currentMana() < 8) {
            endAirStep();
            return;
        }
        if (!airStepping()) {
            if (airCooldown > 0 || currentMana() < 35 || distance > 32.0 || !hasLineOfSight(target)
                    || target.getY() <= getY() + 1.5 && distance <= 7.0) return;
            entityData.set(AIR_STEP, true);
            airChain = 0;
            airTicks = 0;
            airCooldown = 0;
        }
        // Each hover tick turns gravity off, resets fall distance and drains 8 mana every 20
        // ticks.
        getNavigation().stop();
        setNoGravity(true);
        fallDistance = 0.0F;
        if (tickCount % 20 == 0) mana -= 8;

        // A subclass may freeze the mob in place by returning true.
        if (holdsAirPosition()) {
            entityData.set(AIR_DASH, 0);
            setDeltaMovement(Vec3.ZERO);
            return;
        }

        Vec3 toward = target.position().add(0, 0.15, 0).subtract(position());
        int burst = airDashTime();
        if (burst > 0) {
            entityData.set(AIR_DASH, burst - 1);
            // Dash speed is (distance − 1.6) × 0.3, clamped to 0.18..0.9: 4 blocks gives 0.72, and
            // 10 blocks is capped at 0.9.
            Vec3 motion = dashDirection.scale(Math.min(0.9, Math.max(0.18, (distance - 1.6) * 0.3)));
            // A blocked dash stops with a 5-tick pause; reaching within 2.5 blocks stops it with a
            // 6-tick pause.
            if (!level.noCollision(this, getBoundingBox().move(motion))) {
                entityData.set(AIR_DASH, 0);
                airTicks = 5;
                setDeltaMovement(Vec3.ZERO);
            } else setDeltaMovement(motion);
            if (distance < 2.5) {
                entityData.set(AIR_DASH, 0);
                airTicks = 6;
                setDeltaMovement(Vec3.ZERO);
            }
        } else {
            if (airTicks > 0) airTicks--;
            setDeltaMovement(Vec3.ZERO);
            // A new dash needs the target more than 3.4 blocks away or more than 1.3 blocks off in
            // height, no pause left, and 28 mana.
            if ((distance > 3.4 || Math.abs(toward.y) > 1.3) && airTicks == 0
                    && currentMana() >= 28 && !holdsAirPosition()) {
                Vec3 direction = toward.normalize();
                // Blocked straight ahead: try sidestepping left, then right
                if (!clear(level, getEyePosition(), getEyePosition().add(direction.scale(2.0)))
                        || !level.noCollision(this, getBoundingBox().move(direction.scale(1.1)))) {
                    // The side vector is perpendicular with an upward lift, tried first one way
                    // and then the other; if both sides are blocked, the hover ends with a 15-tick
                    // air cooldown.
                    Vec3 side = new Vec3(-direction.z, 0.45, direction.x).normalize();
                    if (!level.noCollision(this, getBoundingBox().move(side.scale(1.1))))
                        side = new Vec3(direction.z, 0.45, -direction.x).normalize();
                    if (!level.noCollision(this, getBoundingBox().move(side.scale(1.1)))) {
                        endAirStep();
                        airCooldown = 15;
                        return;
                    }
                    direction = side;
                }
                mana -= 28;
                dashDirection = direction;
                entityData.set(AIR_DASH, 7);
                airDashCount++;
                // The pre-increment makes the 3rd, 6th and later multiples of 3 get the longer
                // pause.
                airTicks = (++airChain % 3 == 0 ? 14 : 7);
                level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.55F, 1.4F);
                for (int i = 0; i < 12; i++) {
                    double angle = i * Math.PI / 6;
                    level.sendParticles(ParticleTypes.FLAME, getX() + Math.cos(angle) * 0.45, getY() + 0.08,
                            getZ() + Math.sin(angle) * 0.45, 1, 0, 0, 0, 0.01);
                }
            }
            // Lands once a grounded, level target is within 3.2 blocks after at least one dash,
            // then waits 20 ticks before hovering again.
            if (target.onGround() && Math.abs(toward.y) < 0.6 && distance < 3.2 && airChain > 0) {
                endAirStep();
                airCooldown = 20;
                return;
            }
        }
        // A thicker trail is drawn while a dash burst is running.
        if (tickCount % 3 == 0)
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.1, getZ(),
                    airDashTime() > 0 ? 6 : 2, 0.2, 0.04, 0.2, 0.01);
    }

    /**
     * Can be called every tick: when not hovering, it only resets counters and gravity and leaves
     * velocity alone.
     */
    private void endAirStep() {
        if (airStepping()) setDeltaMovement(getDeltaMovement().multiply(0.3, 0.2, 0.3));
        airTicks = 0;
        airChain = 0;
        entityData.set(AIR_STEP, false);
        entityData.set(AIR_DASH, 0);
        setNoGravity(false);
    }

    protected boolean holdsAirPosition() {
        return false;
    }

    /**
     * Magic, indirect magic and dragon breath are cut by 25% (20 becomes 15) while the mana skin
     * holds mana. This does not apply to exempt projectiles, anti-magic weapons, AI-less mobs or
     * damage that bypasses invulnerability. No mana is spent on the reduction.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean magic = source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH);
        boolean anti = source.getDirectEntity() != null
                && CloverProjectileInteractions.exempt(source.getDirectEntity())
                || source.getEntity() instanceof LivingEntity e
                && CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(e.getMainHandItem());
        if (magic && !anti && manaSkinActive() && currentMana() > 0
                && !isNoAi() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) amount *= 0.75F;
        return super.hurt(source, amount);
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /**
     * Fall damage is always refused, which also covers dropping after a hover ends.
     */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }

    @Override
    public SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    @Override
    public SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    /**
     * Version 2 marks entities that already carry the current attribute values; cooldown slots 1
     * through 9 are saved.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("MereoleonaCombatVersion", 2);
        tag.putInt("MereoleonaMana", currentMana());
        for (int i = 1; i < cooldown.length; i++) tag.putInt("MereoleonaCooldown" + i, cooldown[i]);
    }

    /**
     * Without a version tag, getInt reads 0, so an old entity can pass through both upgrades in
     * turn. At 5 of 10 health it becomes 150 of 300, and then 170 of 340.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Upgrade entities saved with older attribute values, keeping their health fraction
        if (!tag.contains("MereoleonaCombatVersion") && getMaxHealth() == 10.0F
                && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 3.0
                && getAttributeBaseValue(Attributes.ARMOR) == 0.0) {
            float fraction = getHealth() / 10.0F;
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(300.0);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10.0);
            getAttribute(Attributes.ARMOR).setBaseValue(16.0);
            getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(6.0);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.36);
            getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.2);
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(40.0);
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.6);
            setHealth(300.0F * fraction);
        }
        // The second upgrade applies only to this exact class.
        if (getClass() == MereoleonaEntity.class && tag.getInt("MereoleonaCombatVersion") < 2
                && getAttributeBaseValue(Attributes.MAX_HEALTH) == 300.0
                && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 10.0
                && getAttributeBaseValue(Attributes.ARMOR) == 16.0
                && getAttributeBaseValue(Attributes.ARMOR_TOUGHNESS) == 6.0) {
            float fraction = getHealth() / getMaxHealth();
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(340.0);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(12.0);
            getAttribute(Attributes.ARMOR).setBaseValue(20.0);
            getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8.0);
            setHealth(getMaxHealth() * fraction);
        }
        setPersistenceRequired();
        // Mana is restored only when saved; otherwise the field default stays, clamped on read.
        if (tag.contains("MereoleonaMana")) mana = Math.max(0, tag.getInt("MereoleonaMana"));
        for (int i = 1; i < cooldown.length; i++) cooldown[i] = Math.max(0, tag.getInt("MereoleonaCooldown" + i));
        // Attacks and hovering are not saved, so the loaded mob starts idle, grounded and without
        // a remembered opponent.
        cancelAttack();
        endAirStep();
        opponent = null;
        entityData.set(FIGHTING, false);
        entityData.set(MANA_SKIN, false);
    }

    /**
     * Replaces any earlier placement for this type and delegates the check to
     * CloverCharacterSpawning with a predicate matching this class.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.MEREOLEONA.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random,
                        e -> e instanceof MereoleonaEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * These values match the version-2 values readAdditionalSaveData upgrades old entities to.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 340.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.2);
    }

}
