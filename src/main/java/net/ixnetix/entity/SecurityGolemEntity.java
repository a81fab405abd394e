/*
 * Defines a flying guard mob with two behaviours. An unowned golem attacks any intruder and may
 * despawn. Once deploy is called, the golem is kept to 32 blocks around its post, stays loaded,
 * and chooses targets through permitted and a mode the owner cycles by right-clicking. The target
 * selector, hurt, aiStep and canBulletHit all go through the same permitted/intruder tests, so
 * target rules stay the same whether the golem picks a target, is hit, or fires. Two inner goals
 * do the flying attack and a random patrol inside the restriction.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SecurityGolemEntity extends PathfinderMob {
    @Override protected Component getTypeName() { return Component.translatableWithFallback("entity.ixnetix.security_golem", "Security Golem"); }
    public SecurityGolemEntity(EntityType<? extends SecurityGolemEntity> type, Level level) {
        super(type, level);
        // A flying move control (max turn 20, hovering) plus no gravity lets the golem hold still
        // in mid-air.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
    }
    /**
     * Flying navigation that may float and pass through open doors but cannot open them.
     */
    @Override protected PathNavigation createNavigation(Level level) { FlyingPathNavigation n = new FlyingPathNavigation(this, level); n.setCanOpenDoors(false); n.setCanPassDoors(true); n.setCanFloat(true); return n; }
    @Override public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }
    public static AttributeSupplier.Builder attributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20).add(Attributes.ARMOR, 6).add(Attributes.MOVEMENT_SPEED, .29).add(Attributes.FLYING_SPEED, .34).add(Attributes.ATTACK_DAMAGE, 7).add(Attributes.FOLLOW_RANGE, 32).add(Attributes.STEP_HEIGHT, 1); }
    /**
     * A null ownerId marks a wild golem. mode and the post only count once owned.
     */
    private UUID ownerId;
    private TargetMode mode = TargetMode.HOSTILES;
    private enum TargetMode { HOSTILES("Hostile mobs"), BANDITS("Bandits only"), PLAYERS("Hostile mobs and other players"), PASSIVE("Passive"); final String label; TargetMode(String label){this.label=label;} }
    public boolean owned(){ return ownerId != null; }
    /**
     * Sets the post at the golem's current block with a 32-block radius and keeps it from
     * despawning.
     */
    public void deploy(Player owner){ ownerId = owner.getUUID(); this.restrictTo(this.blockPosition(), 32); this.setPersistenceRequired(); }
    /**
     * Only owned golems write guard data. A wild golem saves just the base entity state.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag){ super.addAdditionalSaveData(tag); if(!owned()) return; tag.putUUID("GuardOwner", ownerId); tag.putString("GuardTargets", mode.name()); tag.putLong("GuardPost", getRestrictCenter().asLong()); }
    /**
     * Non-owners get the default interaction. On the server the owner steps to the next mode,
     * wrapping from PASSIVE back to HOSTILES, clears the current target and sees the new label in
     * the action bar.
     */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand){ if(!player.getUUID().equals(ownerId)) return super.mobInteract(player, hand); if(!level().isClientSide){ mode = TargetMode.values()[(mode.ordinal()+1) % TargetMode.values().length]; this.setTarget(null); this.getNavigation().stop(); player.displayClientMessage(Component.literal("Security Golem - " + mode.label), true); } return InteractionResult.sidedSuccess(level().isClientSide); }
    /**
     * For an owned golem the checks are: never the owner, other golems, dead or spectating
     * entities, the owner's allies or friends, or pets tamed by the owner. Players are only
     * targets in PLAYERS mode, and only if the owner is online, the player is not in creative, and
     * the owner can harm them. Bandits are targets in every mode but PASSIVE, and other Enemy mobs
     * in every mode but PASSIVE and BANDITS.
     */
    private boolean permitted(LivingEntity target){
        if(!owned()) return intruder(target);
        if(target.getUUID().equals(ownerId) || target instanceof SecurityGolemEntity || !target.isAlive() || target.isSpectator()) return false;
        Player owner = level().getPlayerByUUID(ownerId);
        if(owner != null && (owner.isAlliedTo(target) || CloverBlackCrescentHandler.friendly(owner, target))) return false;
        if(target instanceof TamableAnimal pet && ownerId.equals(pet.getOwnerUUID())) return false;
        if(target instanceof Player player) return mode == TargetMode.PLAYERS && owner != null && !player.isCreative() && owner.canHarmPlayer(player);
        if(mode == TargetMode.PASSIVE) return false;
        if(target instanceof BanditEntity) return true;
        return mode != TargetMode.BANDITS && target instanceof Enemy;
    }
    /**
     * An unknown GuardTargets string leaves the mode at its default, HOSTILES.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag){ super.readAdditionalSaveData(tag); if(tag.hasUUID("GuardOwner")){ ownerId = tag.getUUID("GuardOwner"); for(TargetMode option : TargetMode.values()) if(option.name().equals(tag.getString("GuardTargets"))) mode = option; if(tag.contains("GuardPost")) this.restrictTo(BlockPos.of(tag.getLong("GuardPost")), 32); }
        // A base max health of exactly 50 is reset to 20 with the same health share. For example,
        // 25/50 becomes 10/20.
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH); if(health != null && health.getBaseValue() == 50){ float fraction = getHealth() / getMaxHealth(); health.setBaseValue(20); setHealth(fraction * getMaxHealth()); } }
    /**
     * Witch-like means the listed witch types, or a player whose race value is 2, or 4 with a
     * hybrid pair that contains 2.
     */
    public static boolean witch(LivingEntity e){ if(e instanceof WitchQueenEntity || e instanceof VanessaEnotecaEntity || e instanceof Witch) return true; if(e instanceof Player p){ int r=CloverProgressionData.race(p); return r==2 || r==4 && CloverRaceData.hybridContains(CloverProgressionData.hybridRaceOne(p),CloverProgressionData.hybridRaceTwo(p),2); } return false; }
    /**
     * An intruder is anything except golems, witch-like entities, animals, ambient creatures, and
     * players in creative or spectator.
     */
    public static boolean intruder(LivingEntity e){ return !(e instanceof SecurityGolemEntity) && !witch(e) && !(e instanceof Animal) && !(e instanceof AmbientCreature) && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())); }
    /**
     * Targets are chosen with a line-of-sight need and a 10-tick random interval. They must pass
     * permitted and stand inside the golem's restriction.
     */
    @Override protected void registerGoals(){ goalSelector.addGoal(0,new FloatGoal(this)); goalSelector.addGoal(1,new FlightAttack()); goalSelector.addGoal(5,new FlightPatrol()); goalSelector.addGoal(6,new LookAtPlayerGoal(this,Player.class,8)); goalSelector.addGoal(7,new RandomLookAroundGoal(this)); targetSelector.addGoal(2,new NearestAttackableTargetGoal<>(this,LivingEntity.class,10,true,false,e->permitted(e) && isWithinRestriction(e.blockPosition()))); }
    /**
     * On a server hit from a living attacker, the golem targets the attacker if its rules allow.
     * It also rallies golems within 32 blocks that share its ownerId (wild golems match each other
     * because both are null), each owned ally checking its own permitted first.
     */
    @Override public boolean hurt(DamageSource source, float amount){ boolean hit=super.hurt(source,amount); if(hit && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker && !(attacker instanceof SecurityGolemEntity) && (!(attacker instanceof Player p) || !p.isCreative() && !p.isSpectator())){ if(owned() && !permitted(attacker)) return hit; this.setTarget(attacker); for(SecurityGolemEntity ally:level().getEntitiesOfClass(SecurityGolemEntity.class,getBoundingBox().inflate(32))) if(Objects.equals(ownerId,ally.ownerId) && (!ally.owned() || ally.permitted(attacker))) ally.setTarget(attacker); } return hit; }
    @Override public boolean removeWhenFarAway(double distance){ return !owned(); }
    /**
     * Decides whether a golem bullet may damage a target. A wild golem may also hit its current
     * target even if that target is not an intruder.
     */
    public boolean canBulletHit(LivingEntity target){ return target != this && !(target instanceof SecurityGolemEntity) && (owned() ? permitted(target) : target == getTarget() || intruder(target)); }
    /**
     * Gravity and fall distance are reset each tick. On the server a target is dropped once it
     * becomes forbidden, dies, leaves the restriction, or is a player who turns creative or
     * spectator.
     */
    @Override public void aiStep(){ setNoGravity(true); fallDistance=0; super.aiStep(); if(!level().isClientSide && getTarget() != null && ((owned() && !permitted(getTarget())) || !getTarget().isAlive() || !isWithinRestriction(getTarget().blockPosition()) || getTarget() instanceof Player p && (p.isCreative() || p.isSpectator()))){ this.setTarget(null); getNavigation().stop(); } }
    protected SoundEvent getHurtSound(DamageSource s){ return SoundEvents.IRON_GOLEM_HURT; }
    protected SoundEvent getDeathSound(){ return SoundEvents.IRON_GOLEM_DEATH; }
    private final class FlightAttack extends Goal {
        /**
         * Cooldown counters in ticks. They start at zero, so the first path, shot and strike can
         * happen on the first tick.
         */
        private int repath, attack, shot; FlightAttack(){ this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean canUse(){ return getTarget() != null && getTarget().isAlive(); }
        @Override public boolean requiresUpdateEveryTick(){ return true; }
        @Override public void stop(){ getNavigation().stop(); }
        @Override public void tick(){ LivingEntity target=getTarget(); if(target==null) return; getLookControl().setLookAt(target,30,30); boolean visible=getSensing().hasLineOfSight(target); double distance=distanceToSqr(target);
            // The golem hovers in place when it can see a target within 10 blocks. Otherwise it
            // paths every 10 ticks to 0.8 blocks above the target's feet.
            if(visible && distance < 100) getNavigation().stop(); else{ if(--repath<=0){repath=10; getNavigation().moveTo(target.getX(),target.getY()+.8,target.getZ(),1.2);} }
            // A bullet is fired every 30 ticks at a visible target within 24 blocks (576 squared).
            if(shot>0) shot--; if(shot==0 && visible && distance<576){ CloverMagicBulletHandler.castGolem(SecurityGolemEntity.this, target); shot=30; swing(InteractionHand.MAIN_HAND); }
            // A melee hit lands every 20 ticks when the target is visible and within 2.5 blocks
            // (6.25 squared).
            if(attack>0) attack--; if(attack==0 && distance<6.25 && visible){ swing(InteractionHand.MAIN_HAND); doHurtTarget(target); attack=20; }
        }
    }
    private final class FlightPatrol extends Goal {
        private Vec3 destination; FlightPatrol(){ this.setFlags(EnumSet.of(Goal.Flag.MOVE)); }
        /**
         * With no target, about one check in 20 tries up to 12 random spots, up to ±10 blocks
         * across and ±4 up or down. A spot must be loaded, inside the restriction, and have air
         * there, above and below. The golem's box moved to that spot must not collide.
         */
        @Override public boolean canUse(){ if(getTarget()!=null || random.nextInt(20)!=0) return false; for(int i=0;i<12;i++){ BlockPos p=blockPosition().offset(random.nextInt(21)-10, random.nextInt(9)-4, random.nextInt(21)-10); if(!level().hasChunkAt(p)||!isWithinRestriction(p)||!level().isEmptyBlock(p)||!level().isEmptyBlock(p.above())||!level().isEmptyBlock(p.below())) continue; Vec3 candidate=Vec3.atBottomCenterOf(p); if(level().noCollision(SecurityGolemEntity.this,getBoundingBox().move(candidate.subtract(position())))){destination=candidate; return true;} } return false; }
        @Override public void start(){ getNavigation().moveTo(destination.x,destination.y,destination.z,.8); }
        /**
         * The patrol ends when a target appears or the path finishes.
         */
        @Override public boolean canContinueToUse(){ return getTarget()==null && !getNavigation().isDone(); }
        @Override public void stop(){ getNavigation().stop(); }
    }
}
