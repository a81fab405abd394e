/*
 * A boss monster whose combat runs each server tick as a small state machine: one Move at a time,
 * stored as a synced ordinal plus start tick, executed by perform until its duration and reset by
 * finish. Per-move cooldown deadlines live in readyAt, and begin charges mana through
 * CloverLivingMana. When idle, tick ranks its options every fourth tick: sever an ally, close the
 * distance, parry, release the stored reserve, cast EON, then let chooseAttack pick by distance.
 * Absorbed rays and spells fill a reserve capped at 65 that the BEAM and DWELLER_IMPACT moves
 * spend. Save data keeps unexpired cooldowns, the reserve and the sever deadline, and resets base
 * attributes in two cases.
 */
package net.ixnetix.entity;

import java.util.EnumMap;
import java.util.List;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverChronoStasisGrigoraServerHandler;
import net.ixnetix.network.CloverConqueringEon;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverDemonSlayerDeflectHandler;
import net.ixnetix.network.CloverDwellerBeam;
import net.ixnetix.network.CloverDwellerImpact;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSeverTheThread;
import net.ixnetix.network.CloverSlashAdaptation;
import net.ixnetix.network.CloverTravellingArrow;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LichtEntity extends Monster {
    public static final int MAX_MANA = 19_000;
    /**
     * Holds the ordinal of the running Move and is synced to clients; 0 is IDLE.
     */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(LichtEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick at which the running move began; ageOfMove measures from it.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(LichtEntity.class, EntityDataSerializers.LONG);
    /**
     * Shown to players only while in combat; players join and leave through startSeenByPlayer and
     * stopSeenByPlayer.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Game tick from which each move may start again; a move with no entry counts as ready,
     * because ready reads it with a default of 0.
     */
    private final EnumMap<Move, Long> readyAt = new EnumMap<>(Move.class);
    /**
     * Target the running move was begun on; tick finishes the move as soon as getTarget differs,
     * and finish clears it.
     */
    private LivingEntity focus;
    /**
     * Absolute game-tick deadlines: side dash (58 ticks after a successful step), sever (240 after
     * a successful cut) and approach dash (32 after a successful dash).
     */
    private long nextStep, nextCut, nextAdvance;
    /**
     * Either 1 or -1; it flips after every dodge attempt, so successive dodges go to opposite
     * sides.
     */
    private int flankSide = 1;
    /**
     * Kept between 0 and 65 by absorbRay, spendDweller and loading; BEAM fires and empties it.
     */
    private float reserve;
    /**
     * Earliest tick at which a reserve under 36 may be released as BEAM; each absorption pushes it
     * 36 ticks ahead.
     */
    private long smallReleaseAt;

    public float dwellerReserve() {
        return reserve;
    }

    public void spendDweller(float amount) {
        // Never goes below zero: a reserve of 10 minus 25 gives 0.
        reserve = Math.max(0F, reserve - amount);
    }

    /**
     * windup is the move's age when its effect fires, duration is the age when it ends, cooldown
     * counts from begin, and mana is paid at begin. EDGE hits at tick 3, ends at tick 10, and is
     * ready again 14 ticks after it started.
     */
    public enum Move {
        IDLE(0, 0, 0, 0), EDGE(3, 10, 14, 0), SWEEP(9, 19, 80, 85), FLASH(6, 14, 40, 130),
        BARRAGE(9, 33, 125, 420), EON(23, 40, 250, 1200), BEAM(8, 19, 45, 0), PARRY(0, 8, 32, 55),
        SEVER(0, 8, 240, 0), PASSING_CUT(5, 15, 54, 75), RISING_STRIKE(5, 14, 180, 160),
        AIR_PURSUIT(6, 18, 0, 0), HEEL_DROP(6, 32, 0, 0), DWELLER_IMPACT(20, 85, 45, 0);

        public final int windup, duration;
        final int cooldown, mana;

        Move(int windup, int duration, int cooldown, int mana) {
            this.windup = windup;
            this.duration = duration;
            this.cooldown = cooldown;
            this.mana = mana;
        }
    }

    /**
     * Starts holding the dweller blade, with a main-hand drop chance of zero.
     */
    public LichtEntity(EntityType<? extends LichtEntity> type, Level level) {
        super(type, level);
        xpReward = 70;
        setLeftHanded(false);
        wield(IxnetixModItems.DEMON_DWELLER_LICHT.get());
        setDropChance(EquipmentSlot.MAINHAND, 0F);
    }

    /**
     * Only idle behaviour is goal-driven; targets come from HurtByTargetGoal or absorbRay, and all
     * combat runs in tick.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(4, new RandomStrollGoal(this, .85));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(MOVE, 0);
        b.define(START, 0L);
    }

    private static final Move[] MOVES = Move.values();

    public Move move() {
        // Valid only because MOVE is only ever set to 0 or to a move's ordinal.
        return MOVES[entityData.get(MOVE)];
    }

    public int ageOfMove() {
        return (int) (level().getGameTime() - entityData.get(START));
    }

    public int currentMana() {
        // Reads the current mana against the per-mob maximum from CloverMobManaData.
        return CloverLivingMana.current(this, CloverMobManaData.maxMana(this));
    }

    public boolean canStrike(LivingEntity enemy) {
        return CloverCharacterCombat.assignedOpponent(this, enemy) && !isAlliedTo(enemy);
    }

    protected void wield(Item item) {
        // An existing stack of the same item is kept, so components on it, such as SWEEP's model
        // data, survive.
        if (!getMainHandItem().is(item))
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    protected void face(LivingEntity target) {
        // Body and head yaw are set to the new look yaw, so the whole model turns at once.
        lookAt(EntityAnchorArgument.Anchor.EYES, target.getBoundingBox().getCenter());
        setYBodyRot(getYRot());
        setYHeadRot(getYRot());
    }

    protected boolean ready(Move move) {
        // Needs both an expired cooldown and enough mana: BARRAGE needs at least 420, EON 1200.
        return level().getGameTime() >= readyAt.getOrDefault(move, 0L) && currentMana() >= move.mana;
    }

    /**
     * Order matters: the cooldown is measured from this begin tick, and the mana cost is taken
     * from the current value here. absorbRay and trySever call this without ready. Facing is
     * skipped when the target is the entity itself.
     */
    protected void begin(Move move, LivingEntity target, Item blade) {
        focus = target;
        if (target != this) face(target);
        wield(blade);
        // finish removes this model data again, and loading strips it from the slayer blade.
        if (move == Move.SWEEP) getMainHandItem().set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(1));
        getNavigation().stop();
        entityData.set(MOVE, move.ordinal());
        entityData.set(START, level().getGameTime());
        readyAt.put(move, level().getGameTime() + move.cooldown);
        if (move.mana > 0) CloverLivingMana.set(this, currentMana() - move.mana);
        if (move == Move.EON) CloverConqueringEon.windup(this, move.windup, 1.35);
        if (move == Move.FLASH || move == Move.BARRAGE || move == Move.BEAM)
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, .8F, 1.35F);
    }

    /**
     * Undoes move-specific effects first, because each check reads move(); MOVE is reset to IDLE
     * only afterwards.
     */
    protected void finish() {
        if (move() == Move.DWELLER_IMPACT)
            CloverDwellerImpact.stop(this);
        if (move() == Move.SWEEP) getMainHandItem().remove(DataComponents.CUSTOM_MODEL_DATA);
        // EON stopped before its windup completes calls windup again with 0 ticks.
        if (move() == Move.EON && ageOfMove() < Move.EON.windup)
            CloverConqueringEon.windup(this, 0, 1.35);
        entityData.set(MOVE, 0);
        focus = null;
    }

    /**
     * Does nothing without AI, when dead, during the 240-tick cooldown, or on targets
     * CloverSeverTheThread rejects. The destroyer blade is equipped before the cut and stays even
     * if the cut fails; only a successful cut sets the cooldown and starts SEVER.
     */
    public void trySever(LivingEntity bound) {
        if (isNoAi() || !isAlive() || level().getGameTime() < nextCut || !CloverSeverTheThread.severable(bound)) return;
        if (move() != Move.IDLE) finish();
        wield(IxnetixModItems.DEMON_DESTROYER_LICHT.get());
        if (CloverSeverTheThread.cut(this, bound, InteractionHand.MAIN_HAND)) {
            nextCut = level().getGameTime() + 240;
            begin(Move.SEVER, bound, IxnetixModItems.DEMON_DESTROYER_LICHT.get());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only run the base tick; the boss bar and all decisions are server side.
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        var enemy = getTarget();
        // 3136 is 56 squared, so combat ends beyond 56 blocks.
        boolean combat = CloverCharacterCombat.valid(this, enemy) && enemy.level() == level
                && !isAlliedTo(enemy) && distanceToSqr(enemy) <= 3136D;
        bar.setVisible(combat);
        bar.setProgress(getHealth() / getMaxHealth());
        if (isNoAi()) return;
        // Every 20 ticks mana regains 22 in combat or 110 outside it, capped at the maximum.
        if (tickCount % 20 == 0)
            CloverLivingMana.set(this, Math.min(
                    CloverMobManaData.maxMana(this), currentMana() + (combat ? 22 : 110)));
        // SEVER cannot be interrupted by anything below; it simply runs to its duration.
        if (move() == Move.SEVER) {
            if (ageOfMove() >= Move.SEVER.duration) finish();
            return;
        }
        // Past its windup DWELLER_IMPACT holds the entity still while CloverDwellerImpact reports
        // it active, and finishes once it stops.
        if (move() == Move.DWELLER_IMPACT && ageOfMove() > Move.DWELLER_IMPACT.windup) {
            if (CloverDwellerImpact.active(this)) {
                getNavigation().stop();
                setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                fallDistance = 0F;
            } else finish();
            return;
        }
        // Being out of combat, restrained or bound cancels any move; the target is dropped only
        // when combat itself fails.
        if (!combat || CloverRestraintGate.blocked(this) || CloverDarkBindingServerHandler.isBound(this)) {
            if (move() != Move.IDLE) finish();
            if (!combat && enemy != null) setTarget(null);
            return;
        }
        // When hit from range, dash sideways towards the enemy, alternating the flank each time
        if (hurtTime > 0 && move() != Move.RISING_STRIKE && move() != Move.AIR_PURSUIT
                && move() != Move.HEEL_DROP && level.getGameTime() >= nextStep
                && distanceToSqr(enemy) > 16 && clear(enemy)
                && (move() == Move.IDLE || (move() != Move.EON && move() != Move.BARRAGE && ageOfMove() > move().windup))) {
            // Horizontal unit vector to the enemy, with the vertical part zeroed.
            var toward = enemy.position().subtract(position()).multiply(1, 0, 1).normalize();
            // Mixes 0.65 of the forward vector with its perpendicular on the flank side. Forward
            // (1,0,0) with side 1 gives (0.65,0,1), about (0.545,0,0.839) once normalized.
            var dir = toward.scale(.65).add(-toward.z * flankSide, 0, toward.x * flankSide).normalize();
            flankSide = -flankSide;
            if (flashStep(level, dir, 4.5)) nextStep = level.getGameTime() + 58;
        }
        // A running move is advanced every tick, but only while its focus is still the current
        // target.
        if (move() != Move.IDLE) {
            if (focus != enemy) finish();
            else perform(enemy);
            return;
        }
        // New decisions are made only on every fourth tick.
        if (tickCount % 4 != 0) return;
        if (level.getGameTime() >= nextCut) {
            // Picks the first living ally within 6 blocks, in sight and severable, once the sever
            // cooldown has passed.
            var targetAlly = level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(6), e -> e != this && e.isAlive()
                            && isAlliedTo(e) && distanceToSqr(e) <= 36 && hasLineOfSight(e)
                            && CloverSeverTheThread.severable(e)).stream().findFirst().orElse(null);
            if (targetAlly != null) {
                trySever(targetAlly);
                return;
            }
        }
        face(enemy);
        // Without a clear line it only walks closer at speed 1.18.
        if (!clear(enemy)) {
            getNavigation().moveTo(enemy, 1.18);
            return;
        }
        double d = distanceTo(enemy);
        // Parrying takes priority over every attack.
        if (ready(Move.PARRY) && parry(level, enemy)) return;
        boolean heavy = reserve >= 36F;
        // A reserve of 36 or more triggers DWELLER_IMPACT within 58 blocks; a smaller one triggers
        // BEAM within 42, but only once smallReleaseAt has passed. Both moves must be ready either
        // way. With a reserve of 20, BEAM waits 36 ticks after the last absorption.
        if (reserve > 0F && (heavy || level.getGameTime() >= smallReleaseAt) && ready(Move.BEAM) && ready(Move.DWELLER_IMPACT) && d < (heavy ? 58 : 42)) {
            begin(heavy ? Move.DWELLER_IMPACT : Move.BEAM, enemy, IxnetixModItems.DEMON_DWELLER_LICHT.get());
            return;
        }
        // EON is cast below 58% of its own health, or with the enemy below 36%, within 36 blocks.
        if (ready(Move.EON) && (getHealth() < getMaxHealth() * .58 || enemy.getHealth() < enemy.getMaxHealth() * .36) && d < 36) {
            begin(Move.EON, enemy, IxnetixModItems.DEMON_DWELLER_LICHT.get());
            return;
        }
        chooseAttack(level, enemy, d);
    }

    protected void chooseAttack(ServerLevel level, LivingEntity enemy, double d) {
        // Between 4 and 36 blocks it first dashes min(12, d - 2.4) blocks forward. At d = 10 that
        // is 7.6 blocks, and d is measured again, so a close-range move can follow on the same
        // tick.
        if (d > 4 && d < 36 && level.getGameTime() >= nextAdvance) {
            var toss = enemy.position().subtract(position());
            if (flashStep(level, toss.normalize(), Math.min(12, d - 2.4))) {
                nextAdvance = level.getGameTime() + 32;
                d = distanceTo(enemy);
                face(enemy);
            }
        }
        // SWEEP is preferred between 3 and 6.2 blocks; closer than 3 it is used only while EDGE is
        // on cooldown. After a dash to 2.4 blocks, EDGE is therefore chosen if ready.
        if (d < 6.2 && ready(Move.SWEEP) && (d > 3 || !ready(Move.EDGE))) {
            begin(Move.SWEEP, enemy, IxnetixModItems.DEMON_SLAYER_LICHT.get());
            return;
        }
        if (d < 3.6 && ready(Move.EDGE)) {
            begin(Move.EDGE, enemy, IxnetixModItems.DEMON_SLAYER_LICHT.get());
            return;
        }
        // BARRAGE covers 7 to 44 blocks, FLASH anything under 48; otherwise the entity walks in at
        // speed 1.2.
        if (d >= 7 && d < 44 && ready(Move.BARRAGE)) {
            begin(Move.BARRAGE, enemy, IxnetixModItems.DEMON_DWELLER_LICHT.get());
            return;
        }
        if (d < 48 && ready(Move.FLASH)) {
            begin(Move.FLASH, enemy, IxnetixModItems.DEMON_SLAYER_LICHT.get());
            return;
        }
        getNavigation().moveTo(enemy, 1.2);
    }

    protected boolean flashStep(ServerLevel level, net.minecraft.world.phys.Vec3 direction, double desired) {
        // safeTravel yields how far the path allows; under 1 block, or with a direction shorter
        // than about 0.71 (such as a normalized zero vector), no step happens.
        var safe = CloverTravellingArrow.safeTravel(this, position(), direction, desired);
        if (safe < 1 || direction.lengthSqr() < .5) return false;
        var end = position().add(direction.scale(safe));
        // Eight particles at fractions 0/7 to 7/7 of the path, raised one block, then the teleport
        // itself.
        for (int i = 0; i < 8; i++) {
            var p = position().lerp(end, i / 7D).add(0, 1, 0);
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, .05, .15, .05, 0);
        }
        teleportTo(end.x, end.y, end.z);
        fallDistance = 0F;
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, .65F, 1.7F);
        return true;
    }

    protected boolean clear(LivingEntity e) {
        // Needs both vanilla line of sight and no CloverKingdom obstruction between eyes and the
        // target's centre.
        return hasLineOfSight(e) && !CloverKingdom.obstructs((ServerLevel) level(), getEyePosition(), e.getBoundingBox().getCenter());
    }

    public boolean canCatchRay(LivingEntity owner, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 end) {
        // A ray is caught only from the current target, when a fresh parry is ready inside the
        // guard window, or a parry on that same owner is already running with the dweller blade.
        // The positive dot product puts this entity's eyes ahead of the ray's origin along its
        // direction.
        return !isNoAi() && isAlive() && acceptsGuardTarget(owner) && canStrike(owner) && (ready(Move.PARRY) && guardWindow()
                || move() == Move.PARRY && focus == owner && getMainHandItem().is(IxnetixModItems.DEMON_DWELLER_LICHT.get()))
                && !CloverDarkBindingServerHandler.isBound(this) && !CloverRestraintGate.blocked(this)
                && end.subtract(from).dot(getEyePosition().subtract(from)) > 0
                && CloverDemonSlayerDeflectHandler.touchesGuard(from, end, this);
    }

    protected boolean guardWindow() {
        // Idle always guards; EDGE, SWEEP and FLASH guard only from two ticks after their windup,
        // for example SWEEP from age 11.
        return switch (move()) {
            case IDLE -> true;
            case EDGE, SWEEP, FLASH -> ageOfMove() > move().windup + 1;
            default -> false;
        };
    }

    /**
     * Overridable hook; by default only the current target is guarded against.
     */
    protected boolean acceptsGuardTarget(LivingEntity owner) {
        return owner == getTarget();
    }

    protected boolean canReflect() {
        return true;
    }

    /**
     * Damage counts between 1 and 45 and the reserve stops at 65: 50 plus a hit of 30 gives 65,
     * and a hit of 0.5 adds 1. A parry on the same enemy with the dweller blade is kept running
     * rather than restarted.
     */
    public void absorbRay(LivingEntity enemy, float damage) {
        if (enemy != getTarget()) setTarget(enemy);
        reserve = Math.min(65F, reserve + Math.clamp(damage, 1F, 45F));
        smallReleaseAt = level().getGameTime() + 36;
        if (!(move() == Move.PARRY && focus == enemy
                && getMainHandItem().is(IxnetixModItems.DEMON_DWELLER_LICHT.get()))) {
            begin(Move.PARRY, enemy, IxnetixModItems.DEMON_DWELLER_LICHT.get());
            swing(InteractionHand.MAIN_HAND, true);
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1F, 1.6F);
        }
    }

    private boolean parry(ServerLevel level, LivingEntity enemy) {
        // Checks projectiles within 6 blocks that the enemy owns and that are neither held nor
        // frozen.
        for (var spell : level.getEntities(this, getBoundingBox().inflate(6), CloverProjectileInteractions::projectile)) {
            if (!enemy.getUUID().equals(CloverProjectileInteractions.owner(spell))
                    || CloverProjectileInteractions.held(spell.getUUID())
                    || CloverChronoStasisGrigoraServerHandler.frozen(spell)) continue;
            var head = TrapSpellEntity.isReflectableSpell(spell)
                    ? TrapSpellEntity.reflectableSpellHead(spell) : spell.position();
            var direction = CloverProjectileInteractions.direction(spell);
            // Skips spells not moving toward the eyes, or whose next 4 blocks of travel miss the
            // guard.
            if ((direction.dot(getEyePosition().subtract(head)) <= 0)
                    || !CloverDemonSlayerDeflectHandler.touchesGuard(head, head.add(direction.scale(4)), this)) continue;
            boolean magic = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getKey(spell.getType()).getNamespace().equals("ixnetix");
            // Magic spells are absorbed into the dweller reserve; everything else is deflected back
            if (magic && reserve < 40F && !"anti_magic".equals(CloverSlashAdaptation.attribute(enemy))) {
                absorbRay(enemy, BarrierProtection.impactDamage(spell));
                spell.discard();
                return true;
            }
            if (!canReflect()) continue;
            // Redirects from one block ahead of the eyes toward the enemy's eyes. This parry uses
            // the slayer blade, so canCatchRay's continuing-parry branch will not match it.
            var from = getEyePosition().add(getLookAngle());
            if (!CloverDemonSlayerDeflectHandler.redirectAt(this, spell, from, enemy.getEyePosition().subtract(from).normalize(), enemy.getUUID()))
                continue;
            begin(Move.PARRY, enemy, IxnetixModItems.DEMON_SLAYER_LICHT.get());
            swing(InteractionHand.MAIN_HAND, true);
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1F, 1.6F);
            return true;
        }
        return false;
    }

    protected void perform(LivingEntity enemy) {
        var move = move();
        int t = ageOfMove();
        // EON and SWEEP stop tracking 5 ticks before their windup (SWEEP faces through age 4),
        // which fixes their aim before the strike.
        if ((move != Move.EON && move != Move.SWEEP) || t <= move.windup - 5) face(enemy);
        if (move == Move.DWELLER_IMPACT) {
            getNavigation().stop();
            // Rises toward 11 blocks above the enemy at up to 0.72 per tick, stops one tick before
            // windup, and is shortened by safeTravel.
            double rise = Math.clamp(enemy.getY() + 11 - getY(), 0, .72);
            if (t >= move.windup - 1) rise = 0;
            if (rise > 0) rise = CloverTravellingArrow.safeTravel(this, position(), new net.minecraft.world.phys.Vec3(0, 1, 0), rise);
            setDeltaMovement(0, rise, 0);
            fallDistance = 0F;
            CloverDwellerImpact.charge(this, t);
        }
        // Effects fire only if the line is clear on their exact tick; otherwise they are skipped,
        // but the move still runs to its duration.
        if (clear(enemy)) {
            if (move == Move.BARRAGE && t >= move.windup && (t - move.windup) % 4 == 0) {
                // Shots fire every 4 ticks from the windup. Ages 9 through 33 give at most seven
                // indices, 0 to 6, further capped by BARRAGE_COUNT.
                int shot = (t - move.windup) / 4;
                if (shot < LightlessSlashEntity.BARRAGE_COUNT) flash(shot);
            } else if (t == move.windup) switch (move) {
                case EDGE -> {
                    if (distanceTo(enemy) < 4) {
                        swing(InteractionHand.MAIN_HAND, true);
                        doHurtTarget(enemy);
                    }
                }
                case SWEEP -> {
                    swing(InteractionHand.MAIN_HAND, true);
                    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.25F, .76F);
                    // Hits only within 6.4 blocks and inside a cone where the dot product exceeds
                    // 0.67, about 48 degrees each side; knockback applies only if the hit lands.
                    if (distanceTo(enemy) <= 6.4 && getLookAngle().dot(enemy.getBoundingBox().getCenter()
                            .subtract(getEyePosition()).normalize()) > .67 && doHurtTarget(enemy))
                        enemy.knockback(.75, getX() - enemy.getX(), getZ() - enemy.getZ());
                }
                case FLASH -> flash(-1);
                case EON -> CloverConqueringEon.cast(this, .94F, 1.35);
                case BEAM -> {
                    // The whole reserve goes into the beam and is then emptied.
                    CloverDwellerBeam.fire(this, reserve);
                    reserve = 0F;
                    swing(InteractionHand.MAIN_HAND, true);
                }
                case PASSING_CUT -> passingCut(enemy);
                case DWELLER_IMPACT -> {
                    // The reserve is passed to the impact but not cleared by this method.
                    CloverDwellerImpact.start(this, getMainHandItem(), reserve);
                    swing(InteractionHand.MAIN_HAND, true);
                }
                default -> {
                }
            }
        }
        // Checked after the effects, so an effect due on the final tick still fires.
        if (t >= move.duration) finish();
    }

    /**
     * Overridable; the body here does nothing.
     */
    protected void passingCut(LivingEntity enemy) {
    }

    private void flash(int shot) {
        // Index -1 marks a single FLASH; barrage passes its shot number.
        LightlessSlashEntity.castOriginFlash(this, 1.18F, shot);
        swing(InteractionHand.MAIN_HAND, true);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, .9F, 1.3F);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer p) {
        super.startSeenByPlayer(p);
        bar.addPlayer(p);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p) {
        super.stopSeenByPlayer(p);
        bar.removePlayer(p);
    }

    /**
     * Only cooldowns still in the future are written, keyed by move name; LichtSeverReady stores
     * the absolute sever tick.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        var cooldowns = new CompoundTag();
        readyAt.forEach((m, until) -> {
            if (until > level().getGameTime()) cooldowns.putLong(m.name(), until);
        });
        tag.putInt("LichtBalanceVersion", 1);
        tag.put("LichtCooldowns", cooldowns);
        tag.putFloat("LichtReserve", reserve);
        tag.putLong("LichtSeverReady", nextCut);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        var cooldowns = tag.getCompound("LichtCooldowns");
        // Cleared first, so moves absent from the tag load as ready; names not in Move are
        // ignored.
        readyAt.clear();
        for (var m : MOVES) if (cooldowns.contains(m.name())) readyAt.put(m, cooldowns.getLong(m.name()));
        // The running move is not saved, so a slayer blade left with SWEEP's model data is reset
        // here.
        if (getMainHandItem().isEmpty()) wield(IxnetixModItems.DEMON_DWELLER_LICHT.get());
        if (getMainHandItem().is(IxnetixModItems.DEMON_SLAYER_LICHT.get()))
            getMainHandItem().remove(DataComponents.CUSTOM_MODEL_DATA);
        setDropChance(EquipmentSlot.MAINHAND, 0F);
        // Clamped, so an out-of-range stored value cannot exceed 65 or go negative.
        reserve = Math.clamp(tag.getFloat("LichtReserve"), 0F, 65F);
        nextCut = tag.getLong("LichtSeverReady");
        float fraction;
        AttributeSupplier defaults;
        // Base attributes still at the generic mob values: restore this entity's defaults, keeping the health ratio
        if (getAttributeBaseValue(Attributes.MAX_HEALTH) == 10
                && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 3) {
            // The health ratio is taken before the base change: 5 of 10 becomes 222.5 of 445 for
            // this class.
            fraction = getHealth() / getMaxHealth();
            defaults = (this instanceof LichtElfReincarnationEntity
                    ? LichtElfReincarnationEntity.createAttributes()
                    : createAttributes()).build();
            for (var key : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR,
                    Attributes.MOVEMENT_SPEED, Attributes.FOLLOW_RANGE, Attributes.STEP_HEIGHT,
                    Attributes.ARMOR_TOUGHNESS, Attributes.KNOCKBACK_RESISTANCE))
                getAttribute(key).setBaseValue(defaults.getValue(key));
            setHealth(fraction * getMaxHealth());
        } else if (tag.getInt("LichtBalanceVersion") < 1) {
            // Older saves: replace previous balance values that were never changed
            boolean elf = this instanceof LichtElfReincarnationEntity;
            defaults = (elf ? LichtElfReincarnationEntity.createAttributes() : createAttributes())
                    .build();
            fraction = getHealth() / getMaxHealth();
            // Each value is replaced only if it equals the listed one; a base max health of 380
            // becomes 445 here, while any other value is kept.
            migrateBase(Attributes.MAX_HEALTH, elf ? 350 : 380, defaults);
            migrateBase(Attributes.ARMOR, elf ? 18 : 19, defaults);
            migrateBase(Attributes.ATTACK_DAMAGE, elf ? 12 : 13, defaults);
            migrateBase(Attributes.ARMOR_TOUGHNESS, 6, defaults);
            setHealth(fraction * getMaxHealth());
        }
    }

    private void migrateBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            double oldValue, AttributeSupplier defaults) {
        // Uses exact equality, so a value altered even slightly is left alone.
        if (getAttributeBaseValue(attribute) == oldValue)
            getAttribute(attribute).setBaseValue(defaults.getValue(attribute));
    }

    /**
     * Replaces any existing placement rule; ground spawns use the no-leaves heightmap and the
     * shared CloverCharacterSpawning check, limited to this class.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.LICHT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverCharacterSpawning.check(
                        type, world, reason, pos, random, mob -> mob instanceof LichtEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Also the source of defaults when readAdditionalSaveData resets or migrates attributes.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 445).add(Attributes.ARMOR, 19)
                .add(Attributes.ARMOR_TOUGHNESS, 6).add(Attributes.ATTACK_DAMAGE, 19)
                .add(Attributes.MOVEMENT_SPEED, .39).add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.KNOCKBACK_RESISTANCE, .55).add(Attributes.STEP_HEIGHT, 1.1);
    }
}
