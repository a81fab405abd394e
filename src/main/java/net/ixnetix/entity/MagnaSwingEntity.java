/*
 * Runs a ranged combat mob that picks among six numbered attacks and plays each one through the
 * synced ACTION and TIME values. aiStep owns the server-side loop. It counts down timers, regains
 * mana, keeps or finds a target, and then either advances the current attack through tickAttack or
 * picks a new one through chooseAttack and beginAttack, moving with moveInCombat otherwise. Mana,
 * the per-action cooldown array and the recovery gap between casts are shared by all these paths.
 * Possession callers use possessionInfo and possessionTick instead of the AI loop.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverHeadwearItems;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverFlameLightningCannon;
import net.ixnetix.network.CloverFlameRopeHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.ixnetix.network.CloverMagnaRide;
import net.ixnetix.network.CloverSoulChainHandler;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class MagnaSwingEntity extends PathfinderMob {
    public static final int IDLE = 0;
    public static final int FIREBALL = 1, BUCKSHOT = 2, BAT = 3, BAT_SHOT = 4, PRISON = 5, ROPE = 6;
    /**
     * Synced so that clients can see which attack is running and how many ticks it has lasted.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(MagnaSwingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIME = SynchedEntityData.defineId(MagnaSwingEntity.class, EntityDataSerializers.INT);
    /**
     * Indexed by action number. The aiStep loop and save data use slots 1 to 12.
     */
    protected final int[] cooldown = new int[13];
    /**
     * recovery is the tick gap after an attack ends or is cancelled before another may start.
     * unseen counts ticks without line of sight to the target.
     */
    private int mana = 600, recovery = 20, unseen, broomCooldown;
    /**
     * The target an attack began on. tickAttack cancels the attack if the target changes.
     */
    private UUID victim;
    private Vec3 aim = Vec3.ZERO;

    public MagnaSwingEntity(EntityType<? extends MagnaSwingEntity> type, Level level) {
        super(type, level);
        xpReward = 0;
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(CloverHeadwearItems.MAGNA_GLASSES.get()));
        // Zero drop chance keeps the glasses and the bat that beginAttack equips from dropping on
        // death.
        setDropChance(EquipmentSlot.HEAD, 0F);
        setDropChance(EquipmentSlot.MAINHAND, 0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(ACTION, IDLE); b.define(TIME, 0); }
    public int combatAction() { return entityData.get(ACTION); }
    public int actionTime() { return entityData.get(TIME); }
    /**
     * Clamped on read as well, so a stored value above a lowered maximum is never reported.
     */
    public int currentMana() { return Math.clamp(mana, 0, CloverMobManaData.maxMana(this)); }
    public void setCurrentMana(int value) { mana = Math.clamp(value, 0, CloverMobManaData.maxMana(this)); }

    /**
     * For example, a PRISON cast needs 90 mana and BAT costs nothing.
     */
    public static int cost(int action) { return action == FIREBALL ? 20 : action == BUCKSHOT ? 65 : action == BAT_SHOT ? 35 : action == PRISON ? 90 : action == ROPE ? 55 : 0; }
    public static int windup(int action) { return action == FIREBALL ? 16 : action == BUCKSHOT || action == BAT_SHOT || action == PRISON ? 24 : action == ROPE ? 20 : 10; }
    /**
     * Action 7 is not among the actions listed here. Any other unlisted action, FIREBALL included,
     * waits 38 ticks.
     */
    protected int attackCooldown(int action) { return action == 7 ? 160 : action == PRISON ? 360 : action == ROPE ? 300 : action == BUCKSHOT ? 180 : action == BAT_SHOT ? 150 : action == BAT ? 32 : 38; }
    protected int maxAction() { return ROPE; }
    public int attackCost(int action) { return cost(action); }
    public int castWindup(int action) { return windup(action); }
    protected void releaseProjectile(int action, LivingEntity target, Vec3 aim) { CloverBanditServerHandler.launchMagnaFireballs(this, target, aim, action == BUCKSHOT || action == PRISON, action == BAT_SHOT, action == PRISON); }
    public int getMaxSpawnClusterSize() { return 1; }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Does nothing itself but holds the MOVE and LOOK flags whenever a target exists. This
        // stops the stroll and look goals below from running, so aiStep alone drives movement and
        // facing in combat.
        goalSelector.addGoal(1, new Goal() { { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); } public boolean canUse() { return getTarget() != null; } });
        goalSelector.addGoal(5, new RandomStrollGoal(this, .8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override public boolean isAlliedTo(Entity other) {
        // An assigned opponent is never treated as an ally, even when it is a protected ally or on
        // the same team.
        return !CloverCharacterCombat.assignedOpponent(this, other) && (AstaEntity.isProtectedAlly(other) || super.isAlliedTo(other));
    }

    private boolean naturalEnemy(LivingEntity other) {
        // Bandits always count. Other hostile mobs count only when they are not neutral and come
        // from the base game's namespace.
        return other instanceof BanditEntity || other instanceof Enemy && !(other instanceof NeutralMob) && BuiltInRegistries.ENTITY_TYPE.getKey(other.getType()).getNamespace().equals("minecraft");
    }

    private boolean threatensFriend(LivingEntity other) {
        // A mob counts when it targets this entity, or when it targets a protected ally and is not
        // one itself.
        return other instanceof Mob m && m.getTarget() != null && (m.getTarget() == this || AstaEntity.isProtectedAlly(m.getTarget()) && !AstaEntity.isProtectedAlly(other));
    }

    public boolean canDamageTarget(Entity other) {
        // The mob must first pass the combat check and not be an ally. It then needs one reason to
        // fight: an assigned duel, a natural enemy, a threat to a friend, or having hurt this mob
        // within the last 100 ticks.
        return CloverCharacterCombat.valid(this, other) && !isAlliedTo(other) && (CloverCharacterCombat.assignedOpponent(this, other)
                || naturalEnemy((LivingEntity)other) || threatensFriend((LivingEntity)other)
                || other == getLastHurtByMob() && tickCount - getLastHurtByMobTimestamp() < 100);
    }

    private void acquireTarget(ServerLevel level) {
        // Searches 28 blocks around the box. Any threat to a friend is taken first, and ties go to
        // the nearest entity.
        level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(28), e -> canDamageTarget(e) && hasLineOfSight(e))
                .stream()
                .min(Comparator.comparingInt((LivingEntity e) -> threatensFriend(e) ? 0 : 1).thenComparingDouble(this::distanceToSqr))
                .ifPresent(this::setTarget);
    }

    public boolean beginAttack(int action, LivingEntity target) {
        // Aim points used under possession skip the damage check. 1600 is a 40-block limit,
        // squared.
        if (level().isClientSide() || !isAlive() || isNoAi() || action < FIREBALL || action > maxAction() || combatAction() != IDLE || cooldown[action] > 0
                || currentMana() < attackCost(action) || !(CloverPossessedBossKit.isAimPoint(target) || canDamageTarget(target))
                || !hasLineOfSight(target) || distanceToSqr(target) > 1600 || bound()) return false;
        // BAT is melee, so it only starts within 3.5 blocks. tickAttack is more lenient when it
        // lands the hit.
        if (action == BAT && distanceToSqr(target) > 3.5 * 3.5) return false;
        setTarget(target); victim = target.getUUID(); aim = target.getBoundingBox().getCenter();
        entityData.set(ACTION, action); entityData.set(TIME, 0); getNavigation().stop();
        // Both bat actions show the bat in hand. cancelAttack takes it away when the attack ends.
        if (action == BAT || action == BAT_SHOT) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.GRAND_SLAM.get()));
        return true;
    }

    protected boolean bound() { return CloverDarkBindingServerHandler.isBound(this) || CloverLiableTempestServerHandler.isBound(this); }
    private void cancelAttack() {
        entityData.set(ACTION, IDLE); entityData.set(TIME, 0); victim = null;
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    @Override public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        // While the mob is channeling, riding, or has its AI off, no attack may stay half-run, so
        // the attack is cleared before returning.
        if (CloverFlameLightningCannon.channeling(this)) { cancelAttack(); getNavigation().stop(); return; }
        if (isNoAi() || CloverMagnaRide.busy(this)) { cancelAttack(); getNavigation().stop(); return; }
        if (recovery > 0) recovery--;
        if (broomCooldown > 0) broomCooldown--;
        for (int i = 1; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--;
        if (tickCount % 20 == 0 && !CloverSoulChainHandler.active(this))
            setCurrentMana(currentMana() + (getTarget() == null ? 14 : 5));
        LivingEntity target = getTarget();
        // Targets are dropped beyond 48 blocks, a wider range than the 28-block search, so a chase
        // does not flicker at the edge.
        if (target != null && (!canDamageTarget(target) || distanceToSqr(target) > 48 * 48)) { setTarget(null); target = null; }
        // Searching only every 10 ticks keeps the area query rare.
        if (target == null && tickCount % 10 == 0) { acquireTarget(level); target = getTarget(); }
        if (target == null || bound()) { cancelAttack(); getNavigation().stop(); return; }
        getLookControl().setLookAt(target, 30, 30); lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        // Give up on a target that has stayed out of sight too long
        if (!hasLineOfSight(target)) { if (++unseen > 140) { setTarget(null); cancelAttack(); return; } } else unseen = 0;
        // A running attack takes the whole tick, so no movement or new choice happens until it
        // ends.
        if (combatAction() != IDLE) { tickAttack(level, target); return; }
        double distance = distanceTo(target);
        if (!isPassenger() && broomCooldown == 0 && currentMana() >= 60
                && target.getY() > getY() + 4 && hasLineOfSight(target)) mountBroom();
        if (recovery == 0 && hasLineOfSight(target)) {
            int action = chooseAttack(target, distance);
            // If beginAttack refuses, for example because BAT is cooling down, the mob just moves
            // this tick.
            if (beginAttack(action, target)) return;
        }
        moveInCombat(target, distance);
    }

    protected int chooseAttack(LivingEntity target, double distance) {
        // The first matching branch wins. A burning target within 20 blocks draws ROPE before
        // anything else. For example, at distance 10 with 70 mana and PRISON cooling down, the
        // result is BUCKSHOT.
        if (target.isOnFire() && distance < 20 && cooldown[ROPE] == 0 && currentMana() >= 55 && !CloverFlameRopeHandler.isBound(target))
            return ROPE;
        if (distance >= 7 && distance <= 24 && cooldown[PRISON] == 0 && currentMana() >= 90) return PRISON;
        // BAT and FIREBALL are picked without checking cooldown or mana. beginAttack makes those
        // checks later.
        if (distance < 3) return BAT;
        if (distance >= 7 && distance <= 25 && cooldown[BUCKSHOT] == 0 && currentMana() >= 65) return BUCKSHOT;
        if (distance >= 12 && cooldown[BAT_SHOT] == 0 && currentMana() >= 35) return BAT_SHOT;
        return FIREBALL;
    }

    protected void moveInCombat(LivingEntity target, double distance) {
        if (isPassenger()) return;
        // Within 16 blocks, with sight and enough mana for a fireball, the mob strafes instead of
        // closing in.
        if (currentMana() >= 20 && hasLineOfSight(target) && distance <= 16) {
            if (tickCount % 16 == 0) {
                Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize();
                // The side to strafe on is fixed by whether the entity id is odd or even, so the
                // mob does not waver between sides.
                Vec3 side = new Vec3(-away.z, 0, away.x).scale(getId() % 2 == 0 ? 3 : -3);
                // Under 7 blocks, it backs off 3 blocks and moves half a strafe step sideways.
                // Otherwise it takes a full 3-block sidestep.
                Vec3 destination = position().add(distance < 7 ? away.scale(3).add(side.scale(.5)) : side);
                Path path = getNavigation().createPath(destination.x, destination.y, destination.z, 0);
                if (path != null && path.canReach()) getNavigation().moveTo(path, 1);
                else getNavigation().moveTo(target, 1);
            }
        } else if (tickCount % 10 == 0) getNavigation().moveTo(target, 1.15);
    }

    public net.ixnetix.network.CloverPuppetSpellInfo possessionInfo(int action) {
        // While an attack runs, the windup total is that attack's, not the queried action's. The
        // last argument is the ticks left until release, or 0 when idle.
        int total = castWindup(combatAction() != IDLE ? combatAction() : action);
        return new net.ixnetix.network.CloverPuppetSpellInfo(attackCost(action), cooldown[action], total,
                combatAction() == IDLE ? 0 : Math.max(0, total - actionTime()));
    }

    public void possessionTick(LivingEntity target) {
        // Possession bypasses aiStep, so the cooldowns are counted down here, slot 0 included.
        for (int i = 0; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--;
        if (target != null && target.isAlive() && combatAction() != IDLE) tickAttack((ServerLevel)level(), target);
        else if (target == null || !target.isAlive()) cancelAttack();
    }

    private void tickAttack(ServerLevel level, LivingEntity target) {
        int action = combatAction(), time = actionTime() + 1;
        entityData.set(TIME, time);
        // Losing sight, or a target change, cancels the attack without spending mana.
        if (!target.getUUID().equals(victim) || !hasLineOfSight(target)) { cancelAttack(); recovery = 12; return; }
        // Aim leads the target by its velocity, scaled by distance/1.3 and capped at 5 ticks. At
        // 13 blocks, 13/1.3 = 10, so the lead is capped at 5 ticks. Aim freezes in the last 3
        // windup ticks, which gives a dodge window.
        if (time < castWindup(action) - 3) aim = target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(Math.min(5, distanceTo(target) / 1.3)));
        // Mana is checked again at release because it may have changed during windup. For
        // FIREBALL, aim tracks the target until time 12, the release comes at 16 and the attack
        // ends at 26.
        if (time == castWindup(action)) {
            if (currentMana() < attackCost(action)) { cancelAttack(); recovery = 12; return; }
            setCurrentMana(currentMana() - attackCost(action)); cooldown[action] = attackCooldown(action);
            if (action == BAT) {
                // 10.24 is 3.2 blocks squared, so a target that moved away during the swing is
                // missed but the sweep sound still plays.
                if (distanceToSqr(target) <= 10.24) { doHurtTarget(target); target.knockback(.45, getX() - target.getX(), getZ() - target.getZ()); }
                playSound(SoundEvents.PLAYER_ATTACK_SWEEP, .8F, .8F);
            } else if (action == ROPE) CloverFlameRopeHandler.bind(this, target);
            else releaseProjectile(action, target, aim);
            swing(InteractionHand.MAIN_HAND, true);
        }
        if (time >= castWindup(action) + 10) { cancelAttack(); recovery = 12; }
    }
    public boolean mountBroom() {
        // Mana is only spent once riding begins. A failed spawn, a collision or a failed mount
        // costs nothing and discards the broom.
        if (!(level() instanceof ServerLevel server) || isPassenger() || currentMana() < 60) return false;
        CrazyCycloneEntityEntity broom = IxnetixModEntities.CRAZY_CYCLONE_ENTITY.get().create(server);
        if (broom == null) return false;
        broom.setPos(getX(), getY() + .15, getZ());
        broom.setOwner(this);
        broom.getPersistentData().putBoolean("ixnetix_magna_broom", true);
        // Broom expiry is stored as an absolute game tick, 160 ticks ahead.
        broom.getPersistentData().putLong("ixnetix_magna_broom_until", server.getGameTime() + 160);
        if (server.noCollision(broom) && server.addFreshEntity(broom) && startRiding(broom)) {
            // The 500-tick broom cooldown is only set when the mount succeeds.
            setCurrentMana(currentMana() - 60); getNavigation().stop(); broomCooldown = 500; return true;
        }
        broom.discard(); return false;
    }
    /**
     * The version marker tells readAdditionalSaveData that the attributes were already saved at
     * current values.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("MagnaCombatVersion", 1); tag.putInt("MagnaMana", currentMana()); for (int i = 1; i < cooldown.length; i++) tag.putInt("MagnaCooldown"+i, cooldown[i]); tag.putInt("MagnaBroomCooldown", broomCooldown); }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without a combat version still carry the old base attributes; raise them
        if (!tag.contains("MagnaCombatVersion")) {
            // Health keeps its fraction of the maximum. For example, 5 of 10 becomes 50 of 100.
            if (getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 10) { float fraction = getHealth()/getMaxHealth(); getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); setHealth(fraction * getMaxHealth()); }
            // Each attribute is only raised while it still holds the old default, so values that
            // differ are kept.
            if (getAttribute(Attributes.ARMOR).getBaseValue() == 0) getAttribute(Attributes.ARMOR).setBaseValue(3);
            if (getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() == 3) getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(6);
            if (getAttribute(Attributes.FOLLOW_RANGE).getBaseValue() == 16) getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(32);
            if (getAttribute(Attributes.STEP_HEIGHT).getBaseValue() < 1) getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1);
        }
        // Old saves without mana start full.
        setCurrentMana(tag.contains("MagnaMana") ? tag.getInt("MagnaMana") : CloverMobManaData.maxMana(this));
        // Missing keys read as 0, so an older save loads with no cooldowns running.
        for (int i = 1; i < cooldown.length; i++) cooldown[i] = Math.max(0, tag.getInt("MagnaCooldown"+i));
        // The victim is not saved, so any running attack is cleared on load.
        broomCooldown = Math.max(0, tag.getInt("MagnaBroomCooldown")); cancelAttack();
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Both entity types use the same ground spawn check and replace any earlier placement
        // rule.
        event.register(IxnetixModEntities.MAGNA_SWING.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t,w,r,p,x)->CloverCharacterSpawning.check(t,w,r,p,x,MagnaSwingEntity.class::isInstance), RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(IxnetixModEntities.MAGNA_ROYAL_KNIGHT.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t,w,r,p,x)->CloverCharacterSpawning.check(t,w,r,p,x,MagnaSwingEntity.class::isInstance), RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These defaults match the values that readAdditionalSaveData raises old saves to.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100).add(Attributes.MOVEMENT_SPEED, .31).add(Attributes.ARMOR, 3)
                .add(Attributes.ATTACK_DAMAGE, 6).add(Attributes.FOLLOW_RANGE, 32).add(Attributes.KNOCKBACK_RESISTANCE, .1)
                .add(Attributes.STEP_HEIGHT, 1);
    }
}
