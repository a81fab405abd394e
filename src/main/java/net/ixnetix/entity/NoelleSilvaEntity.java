/*
 * A spellcasting mob whose combat runs as a server-side state machine in aiStep. Each tick it
 * counts down cooldowns, regenerates mana, checks and faces its target, then either advances the
 * running action or starts a new one. A running action shows windup particles, casts on its windup
 * tick and then clears itself. When idle it uses chooseAttack and beginAttack, falls back to
 * melee, and otherwise chases or strafes. Subclasses change its range of spells and behaviour by
 * overriding the protected hooks.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverMirrorsMeteorite;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSeaCradleHandler;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverSoulChainHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class NoelleSilvaEntity extends PathfinderMob {
    /**
     * Action ids index the cooldown array and the cost and windup switches directly; 0 is reserved
     * to mean no action is running.
     */
    public static final int WATERBALL = 1, NEST = 2, CRADLE = 3, ROAR = 4, VALKYRIE = 5, THRUST = 6, LUNGE = 7, MERMAID = 8;
    public static final int POINT_BLANK = 9, SAINT = 10, DRAGON = 11, TAIL = 12, VORTEX = 13;
    /**
     * ACTION and TIME are synced to clients; TIME counts ticks since the current action began and
     * is reset to 0 on start and on cancel.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(NoelleSilvaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIME = SynchedEntityData.defineId(NoelleSilvaEntity.class, EntityDataSerializers.INT);
    /**
     * Sized 14 so ids 1 to 13 index it directly; slot 0 is never counted down.
     */
    private final int[] cooldown = new int[14];
    private int mana = 4000;
    /**
     * recovery starts at 25, so no spell is chosen during the first 25 server ticks; unseen counts
     * consecutive ticks without line of sight, melee is the melee cooldown in ticks.
     */
    private int recovery = 25, unseen, melee;
    /**
     * Target bound when an action starts; the action is cancelled if the current target's UUID no
     * longer matches.
     */
    private UUID victim;

    public NoelleSilvaEntity(EntityType<? extends NoelleSilvaEntity> type, Level level) {
        super(type, level);
        xpReward = 20;
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.WAND.get()));
        // A drop chance of 0 keeps the wand from dropping on death.
        setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ACTION, 0);
        b.define(TIME, 0);
    }

    public int combatAction() { return entityData.get(ACTION); }
    public int actionTime() { return entityData.get(TIME); }
    /**
     * Clamped on read, so a stored value above a lowered maximum is reported as that maximum.
     */
    public int currentMana() { return Math.clamp(mana, 0, CloverMobManaData.maxMana(this)); }
    public void setCurrentMana(int value) { mana = Math.clamp(value, 0, CloverMobManaData.maxMana(this)); }
    /**
     * Mana spent when the action fires; for example ROAR costs 1000 and WATERBALL 100.
     */
    public static int cost(int action) { return switch (action) { case 1 -> 100; case 2 -> 600; case 3 -> 650; case 4 -> 1000; case 5 -> 450; case 6 -> 40; case 7 -> 100; case 8 -> 700; case 9 -> 1200; case 10 -> 1500; case 11 -> 900; case 12 -> 500; case 13 -> 750; default -> 0; }; }
    /**
     * Ticks from start until the cast fires; for example ROAR casts on tick 32.
     */
    public static int windup(int action) { return switch (action) { case 1 -> 16; case 2 -> 12; case 3 -> 24; case 4 -> 32; case 5 -> 24; case 6 -> 8; case 7 -> 10; case 8 -> 20; case 9 -> 18; case 10 -> 30; case 11 -> 30; case 12 -> 20; case 13 -> 24; default -> 0; }; }
    protected int maxAction() { return 4; }
    /**
     * With the base maxAction of 4 neither condition holds and the result is 0x0F, 15; a subclass
     * with maxAction 9 or more gets 15 | 64 | 32, 111.
     */
    public int grimoireSpellMask() { return 0x0F | (maxAction() >= 6 ? 1 << THRUST : 0) | (maxAction() >= 9 ? 32 : 0); }
    protected boolean ready(int action) { return cooldown[action] == 0 && currentMana() >= cost(action); }
    /**
     * Default no-op hooks below let subclasses add per-tick state, per-action effects and their
     * own movement.
     */
    protected void tickCombatState(ServerLevel level) {}
    protected void tickAction(ServerLevel level, LivingEntity target, int action, int time) {}
    protected boolean moveInCombat(ServerLevel level, LivingEntity target, double distance) { return false; }
    protected boolean usesMeleeFallback() { return true; }
    protected float waterPower() { return 0.8f; }
    protected float roarPower() { return 1.15f; }
    public float comboRoarPower() { return roarPower(); }
    protected boolean shouldFloat() { return true; }
    /**
     * Returns whether the spell happened; CRADLE counts only when castMob returns a non-null
     * result, and ids above 4 yield false here.
     */
    protected boolean castAction(ServerLevel level, LivingEntity target, int action) { return switch (action) { case 1 -> { CloverSeaDragonHandler.castWaterball(this, waterPower(), 1f); yield true; } case 2 -> { CloverSeaNestHandler.cast(this, 1f, 1f); yield true; } case 3 -> CloverSeaCradleHandler.castMob(this) != null; case 4 -> { CloverSeaDragonHandler.cast(this, roarPower(), 1f); yield true; } default -> false; }; }
    /**
     * Cooldowns in ticks; for example ROAR waits 240 ticks and every id not listed waits 45.
     */
    protected int cooldownTicks(int action) { return switch (action) { case 2 -> 320; case 3 -> 500; case 4 -> 240; default -> 45; }; }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this) { @Override public boolean canUse() { return shouldFloat() && super.canUse(); } });
        // Takes MOVE and LOOK whenever a target exists and does nothing else, so the stroll and
        // look goals at lower priority stay blocked and aiStep alone steers in combat.
        goalSelector.addGoal(1, new Goal() { { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); } public boolean canUse() { return getTarget() != null; } });
        goalSelector.addGoal(5, new RandomStrollGoal(this, .8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The search box is stretched to 16 blocks vertically so targets above or below are found.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, LuckVoltiaEntity::hostileTarget) { @Override protected AABB getTargetSearchArea(double range) { return getBoundingBox().inflate(range, 16, range); } });
    }

    /**
     * An assigned opponent is never an ally, even if it would otherwise count as a protected ally.
     */
    @Override public boolean isAlliedTo(Entity other) {
        return !CloverCharacterCombat.assignedOpponent(this, other)
                && (AstaEntity.isProtectedAlly(other) || super.isAlliedTo(other));
    }
    /**
     * The target must be valid and not allied, and also either an assigned opponent, a hostile
     * target, or the mob that hurt this one within the last 100 ticks.
     */
    public boolean canDamageTarget(Entity other) {
        return CloverCharacterCombat.valid(this, other) && !isAlliedTo(other)
                && (CloverCharacterCombat.assignedOpponent(this, other)
                || LuckVoltiaEntity.hostileTarget((LivingEntity) other)
                || other == getLastHurtByMob() && tickCount - getLastHurtByMobTimestamp() < 100);
    }
    /**
     * Refuses unless on the server, idle, within the id range 1 to maxAction, off cooldown, with
     * enough mana, and with the target visible and within 40 blocks (1600 is 40 squared).
     */
    public boolean beginAttack(int action, LivingEntity target) {
        if (level().isClientSide || !isAlive() || isNoAi() || action < 1 || action > maxAction()
                || combatAction() != 0 || cooldown[action] > 0 || currentMana() < cost(action)
                || !canDamageTarget(target) || !hasLineOfSight(target) || distanceToSqr(target) > 1600
                || CloverRestraintGate.blocked(this)) return false;
        if (action == CRADLE && !CloverSeaCradleHandler.canCastMob(this, 1f)) return false;
        if (action == NEST && (CloverSeaNestHandler.active(this) || isPassenger())) return false;
        // Mana is not spent here; it is deducted on the windup tick in aiStep.
        victim = target.getUUID(); entityData.set(ACTION, action); entityData.set(TIME, 0); getNavigation().stop(); return true;
    }
    /**
     * Clears only the action state; cooldowns and mana are left untouched.
     */
    private void cancel() { entityData.set(ACTION, 0); entityData.set(TIME, 0); victim = null; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        // Runs before the restraint checks, so subclass state advances even while casting is
        // blocked.
        tickCombatState(level);
        // These early returns also skip the cooldown and mana updates, so cooldowns freeze while
        // restrained or leading.
        if (CloverMirrorsMeteorite.leading(this)) { cancel(); getNavigation().stop(); return; }
        if (isNoAi() || CloverRestraintGate.blocked(this)) { cancel(); getNavigation().stop(); return; }
        if (recovery > 0) recovery--; if (melee > 0) melee--;
        for (int i = 1; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--;
        // Every 20 ticks mana rises by 80 without a target or 35 with one, except while a soul
        // chain is active.
        if (tickCount % 20 == 0 && !CloverSoulChainHandler.active(this)) setCurrentMana(currentMana() + (getTarget() == null ? 80 : 35));
        LivingEntity target = getTarget();
        // 2304 is 48 squared, so targets beyond 48 blocks are dropped.
        if (target == null || !canDamageTarget(target) || distanceToSqr(target) > 2304) { setTarget(null); cancel(); return; }
        if (!hasLineOfSight(target)) { if (++unseen > 100) { setTarget(null); cancel(); return; } } else unseen = 0;
        Vec3 aim = target.getBoundingBox().getCenter().subtract(getEyePosition());
        // Yaw from atan2 of the horizontal offset and pitch from the vertical offset against
        // horizontal distance point the body and head at the target's centre.
        setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z))); setXRot((float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())));
        setYHeadRot(getYRot()); yBodyRot = getYRot(); getLookControl().setLookAt(target, 30f, 30f);
        if (combatAction() != 0) {
            int action = combatAction(), time = actionTime() + 1;
            // Switching targets or losing sight mid-action aborts with a 12-tick recovery; if this
            // happens before the windup tick no mana is spent.
            if (!target.getUUID().equals(victim) || !hasLineOfSight(target)) { cancel(); recovery = 12; return; }
            entityData.set(TIME, time); getNavigation().stop();
            if (time < windup(action) && time % 4 == 0) level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 1.2, getZ(), 4, .3, .3, .3, .02);
            if (time == windup(action)) {
                // Mana is checked again because regeneration or other spending may have changed it
                // since the action began.
                if (currentMana() < cost(action)) { cancel(); return; }
                boolean cast = castAction(level, target, action);
                // Mana is spent only when the cast succeeds, and bit 1 << action is recorded in
                // the persistent cast mask.
                if (cast) { setCurrentMana(currentMana() - cost(action)); getPersistentData().putInt("NoelleCastMask", getPersistentData().getInt("NoelleCastMask") | 1 << action); }
                // Cooldown and swing apply even when the cast fails.
                cooldown[action] = cooldownTicks(action); swing(InteractionHand.MAIN_HAND);
            }
            tickAction(level, target, action, time);
            // The action lasts 12 ticks past its windup, or 22 for ROAR; for example ROAR ends at
            // 32 + 22 = 54 and WATERBALL at 16 + 12 = 28.
            if (time >= windup(action) + (action == ROAR ? 22 : 12)) { cancel(); recovery = 12; }
            return;
        }
        double distance = distanceTo(target);
        // beginAttack may still reject the chosen id, for example a WATERBALL on cooldown, and
        // then this tick falls through to melee and movement.
        if (recovery == 0 && hasLineOfSight(target) && beginAttack(chooseAttack(target, distance), target)) return;
        // Melee needs the target within 2.3 blocks and then waits 30 ticks.
        if (usesMeleeFallback() && melee == 0 && distance < 2.3 && hasLineOfSight(target)) { swing(InteractionHand.MAIN_HAND); doHurtTarget(target); melee = 30; }
        if (moveInCombat(level, target, distance)) return;
        if (isPassenger()) return;
        if (CloverSeaNestHandler.active(this)) { getNavigation().stop(); return; }
        // Movement is replanned only every 12 ticks.
        if (tickCount % 12 != 0) return;
        if (distance > 18 || !hasLineOfSight(target)) { getNavigation().moveTo(target, 1.1); return; }
        // Keep distance from the target while strafing sideways
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize();
        // The side vector is perpendicular to the away vector, and the entity id's parity fixes
        // the strafe direction for each mob.
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(getId() % 2 == 0 ? 3 : -3);
        // Closer than 7 blocks it backs off 4 blocks plus 1.5 sideways; otherwise it steps 3
        // blocks sideways.
        Vec3 next = position().add(distance < 7 ? away.scale(4).add(side.scale(.5)) : side);
        Path path = getNavigation().createPath(next.x, next.y, next.z, 0);
        // It moves only along a path that reaches the point, otherwise it stands still.
        if (path != null && path.canReach()) getNavigation().moveTo(path, 1.05); else getNavigation().stop();
    }

    /**
     * Picks in priority order: CRADLE when in water or the target is more than 5 blocks higher,
     * NEST when farther than 6 and below 65% health or hurt within 50 ticks, ROAR at 9 to 32
     * blocks, else WATERBALL unchecked.
     */
    protected int chooseAttack(LivingEntity target, double distance) {
        if (!isPassenger() && cooldown[CRADLE] == 0 && currentMana() >= cost(CRADLE)
                && (isInWater() || target.getY() > getY() + 5)
                && CloverSeaCradleHandler.canCastMob(this, 1f)) return CRADLE;
        if (!isPassenger() && cooldown[NEST] == 0 && currentMana() >= cost(NEST) && distance > 6
                && (getHealth() < getMaxHealth() * .65f
                || getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < 50)) return NEST;
        if (cooldown[ROAR] == 0 && currentMana() >= cost(ROAR) && distance >= 9 && distance <= 32) return ROAR;
        return WATERBALL;
    }
    /**
     * Saves the clamped mana and marks the wand as set up, so a later load does not hand out
     * another wand.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("NoelleMana", currentMana()); tag.putBoolean("NoelleWandInitialized", true); }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag); if (tag.contains("NoelleMana")) setCurrentMana(tag.getInt("NoelleMana"));
        if (!tag.getBoolean("NoelleWandInitialized") && getMainHandItem().isEmpty()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.WAND.get()));
            setDropChance(EquipmentSlot.MAINHAND, 0f);
        }
        // Upgrade entities saved with the old default attribute values
        if (getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 10) { float f = getHealth() / getMaxHealth(); getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); setHealth(f * getMaxHealth()); }
        if (getAttribute(Attributes.ARMOR).getBaseValue() == 0) getAttribute(Attributes.ARMOR).setBaseValue(2);
        if (getAttribute(Attributes.FOLLOW_RANGE).getBaseValue() == 16) getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(40);
    }
    /**
     * This mob spawns alone, never in groups.
     */
    @Override public int getMaxSpawnClusterSize() { return 1; }
    /**
     * Replaces the ground spawn rule with CloverCharacterSpawning.check, whose predicate matches
     * existing entities of this class.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(IxnetixModEntities.NOELLE_SILVA.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world,
                        reason, pos, random, entity -> entity instanceof NoelleSilvaEntity),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
    /**
     * These bases are the values readAdditionalSaveData upgrades older saves to.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100).add(Attributes.MOVEMENT_SPEED, .3)
                .add(Attributes.ARMOR, 2).add(Attributes.ATTACK_DAMAGE, 3)
                .add(Attributes.FOLLOW_RANGE, 40).add(Attributes.STEP_HEIGHT, 1.0);
    }
}
