/*
 * Runs a server-side wind-mage mob that picks hostile targets, keeps its distance and casts wind
 * spells from a mana pool. Each server tick, aiStep counts down timers, regenerates mana, keeps or
 * picks a target, and then either advances the current cast through tickCast or starts a new one
 * through selectSpell and beginCast. The spell id and the tick count of a cast are synced to
 * clients, while cooldowns, mana, aim and the cast target stay on the server. Subclasses change
 * behaviour by overriding the protected hooks, such as the spell limit, cooldowns and extra
 * spells.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverGaleWhiteBowServerHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.ixnetix.network.CloverNeverlandServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverPuppetSpellInfo;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.network.CloverSpiritStormServerHandler;
import net.ixnetix.network.CloverSwiftWhiteHawkServerHandler;
import net.ixnetix.network.CloverSylphBreathServerHandler;
import net.ixnetix.network.CloverTornadoFangServerHandler;
import net.ixnetix.network.CloverToweringTornadoServerHandler;
import net.ixnetix.network.CloverWindBladesShowerServerHandler;
import net.ixnetix.network.CloverWindTridentServerHandler;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class YunoGrinberryallEntity extends PathfinderMob {
	/**
	 * Spell ids also index the ready cooldown array, so the largest id (TRIDENT, 20) must stay
	 * below its length of 21.
	 */
	public static final int IDLE = 0, HAWK = 1, BLADES = 2, TORNADO = 3, BREATH = 4, STORM = 5, CRESCENT = 16, FANG = 17, BOW = 19, TRIDENT = 20;
	private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(YunoGrinberryallEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> CAST_TIME = SynchedEntityData.defineId(YunoGrinberryallEntity.class, EntityDataSerializers.INT);
	private static final DustParticleOptions WIND = new DustParticleOptions(new Vector3f(0.55f,1f,0.72f), 1.1f);
	/**
	 * ready holds the cooldown ticks left for each spell id, and index 0 is IDLE. recovery starts
	 * at 25, so a fresh mob waits that many ticks before its first cast. unseen counts ticks
	 * without line of sight, and castTarget pins a cast to the entity it began on.
	 */
	private final int[] ready = new int[21]; private int recovery = 25, evasion, unseen; protected int mana = CloverMobManaData.maxMana(this); private boolean recoveringMana; private int combatTicks, broomCooldown; private Vec3 aim = Vec3.ZERO; private UUID castTarget;
	/**
	 * Persistence keeps the mob from despawning, and it gives no experience on death.
	 */
	public YunoGrinberryallEntity(EntityType<? extends YunoGrinberryallEntity> type, Level level) { super(type, level); this.xpReward = 0; this.setPersistenceRequired(); }
	@Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(CAST,0); b.define(CAST_TIME,0); }
	public int castAction() { return entityData.get(CAST); }
	public int castTime() { return entityData.get(CAST_TIME); }
	/**
	 * Clamps on read as well, because aiStep, tickCast and the load code write mana directly.
	 */
	public int currentMana() { return Math.clamp(mana, 0, CloverMobManaData.maxMana(this)); }
	public void setCurrentMana(int amount) { mana = Math.clamp(amount, 0, CloverMobManaData.maxMana(this)); }
	public boolean recoveringMana() { return recoveringMana; }
	protected boolean retainCombatPower() { return getTarget() != null && getTarget().isAlive() && canDamageTarget(getTarget()); }
	/**
	 * Windup is the number of ticks before a spell is released; any id without a case, such as
	 * IDLE, gets 0.
	 */
	public static int windup(int spell) { return switch(spell) { case HAWK->14; case BLADES->22; case TORNADO->20; case BREATH->44; case STORM->24; case CRESCENT->16; case FANG->26; case BOW->30; case TRIDENT->28; default->0; }; }
	public static int manaCost(int spell) { return switch(spell) { case HAWK->60; case BLADES->100; case TORNADO->180; case BREATH->350; case STORM->300; case CRESCENT->80; case FANG->220; case BOW->180; case TRIDENT->260; default->0; }; }
	@Override public int getMaxSpawnClusterSize() { return 1; }
	// Priority 1 goal holds movement and look control while a target is set
	@Override protected void registerGoals() { this.goalSelector.addGoal(0, new FloatGoal(this)); this.goalSelector.addGoal(1, new Goal() { { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); } @Override public boolean canUse() { return getTarget() != null; } @Override public void tick() { } }); this.goalSelector.addGoal(5, new RandomStrollGoal(this, 0.7)); this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f)); this.goalSelector.addGoal(7, new RandomLookAroundGoal(this)); }
	/**
	 * An assigned opponent is never an ally, even if it would otherwise count as a protected ally
	 * or a teammate.
	 */
	@Override public boolean isAlliedTo(Entity other) { return !CloverCharacterCombat.assignedOpponent(this, other) && (AstaEntity.isProtectedAlly(other) || super.isAlliedTo(other)); }
	/**
	 * Natural enemies are bandits, or hostile mobs registered under the minecraft namespace that
	 * are not neutral mobs.
	 */
	private boolean naturalEnemy(LivingEntity target) { return CloverCharacterCombat.valid(this, target) && !this.isAlliedTo(target) && (target instanceof BanditEntity || target instanceof Enemy && !(target instanceof NeutralMob) && BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getNamespace().equals("minecraft")); }
	/**
	 * A target can be damaged if it is an assigned opponent, a natural enemy, or the last mob to
	 * hurt this one within the past 100 ticks.
	 */
	public boolean canDamageTarget(Entity target) { return CloverCharacterCombat.valid(this, target) && !this.isAlliedTo(target) && (CloverCharacterCombat.assignedOpponent(this, target) || naturalEnemy((LivingEntity) target) || target == this.getLastHurtByMob() && this.tickCount - this.getLastHurtByMobTimestamp() < 100); }
	/**
	 * A mob counts as a threat when it targets this entity, or when it targets a protected ally
	 * and is not one itself.
	 */
	private boolean threatensFriend(LivingEntity other) { return other instanceof Mob mob && (mob.getTarget() != null && (mob.getTarget() == this || AstaEntity.isProtectedAlly(mob.getTarget()) && !AstaEntity.isProtectedAlly(other))); }
	/**
	 * A recent attacker (hurt within 100 ticks, within 40 blocks since 1600 = 40²) always wins.
	 * Otherwise visible candidates in a 32-block box are ranked with mobs threatening friends
	 * first, then by nearest distance.
	 */
	private void acquireTarget(ServerLevel level) { LivingEntity attacker = this.getLastHurtByMob(); if (attacker != null && canDamageTarget(attacker) && this.tickCount - this.getLastHurtByMobTimestamp() < 100 && this.distanceToSqr(attacker) < 1600) { this.setTarget(attacker); return; } List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(32), t -> CloverCharacterCombat.valid(this, t) && !this.isAlliedTo(t) && this.hasLineOfSight(t) && (naturalEnemy(t) || threatensFriend(t))); candidates.stream().min(Comparator.<LivingEntity>comparingInt(t -> threatensFriend(t) ? 0 : 1).thenComparingDouble(this::distanceToSqr)).ifPresent(this::setTarget); }
	@Override public void aiStep() { super.aiStep();
		// All combat logic runs only on the server and only for a living mob with AI.
		if (!(level() instanceof ServerLevel level) || isNoAi() || !isAlive()) return;
		if (recovery > 0) recovery--; if (evasion > 0) evasion--;
		for (int i = 1; i < ready.length; i++) if (ready[i] > 0) ready[i]--;
		int maximum = CloverMobManaData.maxMana(this);
		// Hysteresis: recovery mode starts below 60 mana and ends at min(max, max(180, max/4)).
		// For example, a max of 1000 ends at 250, a max of 400 ends at 180, and a max of 150 ends
		// at 150.
		if (currentMana() < 60) recoveringMana = true;
		if (recoveringMana && currentMana() >= Math.min(maximum, Math.max(180, maximum / 4))) recoveringMana = false;
		if (!CloverSoulChainHandler.active(this) && tickCount % 20 == 0) {
			// Every 20 ticks, regeneration gives max(35, 2% of max) while recovering, 35 with no
			// target and 12 in combat, scaled by the Neverland multiplier. Regeneration is skipped
			// while a soul chain is active.
			double base = recoveringMana ? Math.max(35.0, maximum * 0.02) : this.getTarget() == null ? 35.0 : 12.0;
			mana = Math.min(maximum, mana + (int)(base * CloverNeverlandServerHandler.manaMultiplier(this)));
		}
		LivingEntity target = this.getTarget();
		// Targets are dropped beyond 48 blocks (2304 = 48²) or once they stop being damageable.
		if (target != null && (!canDamageTarget(target) || this.distanceToSqr(target) > 2304)) { this.setTarget(null); target = null; }
		if (target == null && tickCount % 10 == 0) { acquireTarget(level); target = this.getTarget(); }
		if (target == null) { cancelCast(); unseen = 0; combatTicks = 0; return; }
		// While recovering mana the mob stops casting, drops any no-gravity state, falls slowly if
		// airborne and only repositions.
		if (recoveringMana) { cancelCast(); this.setNoGravity(false); if (!onGround()) addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false)); positionForCast(target, this.distanceTo(target)); return; }
		combatTicks++; if (broomCooldown > 0) broomCooldown--; tickVersion(level, target);
		// Flight starts when the target is more than 4 blocks higher or over 20 blocks away. The
		// hawk is tried first, and a broom is summoned only if mounting the hawk fails.
		if (!CloverDarkBindingServerHandler.isBound(this) && !isPassenger() && broomCooldown == 0 && (target.getY() > getY() + 4 || this.distanceToSqr(target) > 400) && !mountHawk() && canUseBroom()) mountBroom();
		// Losing sight for more than 160 ticks in a row drops the target.
		if (this.hasLineOfSight(target)) unseen = 0; else if (++unseen > 160) { this.setTarget(null); cancelCast(); return; }
		this.getLookControl().setLookAt(target, 35f, 35f);
		if (CloverDarkBindingServerHandler.isBound(this) || CloverLiableTempestServerHandler.isBound(this)) { cancelCast(); this.getNavigation().stop(); return; }
		if (castAction() != IDLE) { tickCast(level, target); return; }
		double distance = this.distanceTo(target);
		if (distance < 5 && evasion == 0 && onGround()) evade(target);
		// Casting needs sight and a range under 30 blocks. If the chosen spell fails beginCast,
		// for example from lack of mana, each fallback is tried in order.
		if (recovery == 0 && this.hasLineOfSight(target) && distance < 30) { int spell = selectSpell(target, distance); if (beginCast(spell, target)) return; for (int fallback : new int[]{HAWK, CRESCENT, BLADES, TORNADO, BOW}) if (fallback != spell && beginCast(fallback, target)) return; }
		if (!isPassenger() && tickCount % 10 == 0) positionForCast(target, distance);
	}
	/**
	 * Checks spells in priority order using only cooldowns; mana is checked later in beginCast.
	 * Examples: at 16 blocks with BOW ready it picks BOW; at 5 blocks, with the random rolls
	 * failing and TORNADO ready, it picks TORNADO. HAWK is the final default.
	 */
	protected int selectSpell(LivingEntity target, double distance) { return distance > 14 && ready[BOW] == 0 ? BOW : this instanceof YunoElfReincarnationEntity && distance > 8 && ready[TRIDENT] == 0 ? TRIDENT : distance >= 7 && distance < 20 && ready[FANG] == 0 && random.nextInt(4) == 0 ? FANG : ready[CRESCENT] == 0 && random.nextInt(3) == 0 ? CRESCENT : distance < 7 && ready[TORNADO] == 0 ? TORNADO : this instanceof YunoRoyalKnightEntity royal && royal.spiritDive() && ready[STORM] == 0 && distance > 7 ? STORM : distance > 9 && canUseBreathUltimate() && ready[BREATH] == 0 ? BREATH : ready[BLADES] == 0 && random.nextInt(3) == 0 ? BLADES : HAWK; }
	protected boolean spellReady(int spell) { return ready[spell] == 0 && currentMana() >= castManaCost(spell); }
	public int castWindup(int spell) { return windup(spell); }
	protected int castManaCost(int spell) { return manaCost(spell); }
	protected int recoveryTicks() { return 20; }
	/**
	 * STORM and any unlisted id fall to the default of 300 ticks.
	 */
	protected int cooldownTicks(int spell) { return switch (spell) { case HAWK->40; case BLADES->130; case TORNADO->240; case BREATH->600; case CRESCENT->65; case FANG->200; case BOW->180; case TRIDENT->240; default->300; }; }
	/**
	 * The bow starts its aiming phase on the first cast tick, which is why BOW keeps tracking its
	 * target during the cast.
	 */
	protected void tickSpecialCast(ServerLevel level, LivingEntity target, int spell, int time) { if (spell == BOW && time == 1) CloverGaleWhiteBowServerHandler.beginCasting(this); }
	protected void releaseSpecialSpell(ServerLevel level, LivingEntity target, int spell) { }
	/**
	 * With a limit of 4, beginCast accepts ids 1–4 plus CRESCENT, FANG and BOW, so STORM (5) is
	 * rejected unless a subclass raises this limit.
	 */
	protected int maximumSpell() { return 4; } protected boolean canUseBroom() { return true; }
	public boolean canRideHawk() { return canUseBroom(); }
	/**
	 * Deducts only when the whole amount is available, so mana never goes negative through this
	 * path.
	 */
	public boolean spendFlightMana(int amount) { if (currentMana() < amount) return false; mana -= amount; return true; }
	/**
	 * Mounting succeeds only if the hawk cast leaves this mob riding a SwiftWhiteHawkEntity; only
	 * then are 100 mana and a 400-tick flight cooldown charged.
	 */
	public boolean mountHawk() {
		if (!(level() instanceof ServerLevel) || isNoAi() || !isAlive() || isPassenger() || !canRideHawk() || currentMana() < 100) return false;
		CloverSwiftWhiteHawkServerHandler.cast(this, 1f, true);
		if (!(getVehicle() instanceof SwiftWhiteHawkEntity)) return false;
		mana -= 100; broomCooldown = 400; this.getNavigation().stop(); return true;
	}
	protected void tickVersion(ServerLevel level, LivingEntity target) { }
	public boolean canUseBreathUltimate() { return combatTicks >= 160; }
	/**
	 * The broom is tagged in its persistent data with an expiry 200 game ticks ahead. It is
	 * discarded if it collides, fails to spawn or cannot be ridden. On success, flight is blocked
	 * for 600 ticks.
	 */
	public boolean mountBroom() {
		if (isPassenger() || !canUseBroom() || !(level() instanceof ServerLevel server)) return false;
		BroomEntityEntity broom = IxnetixModEntities.BROOM_ENTITY.get().create(server); if (broom == null) return false;
		broom.setPos(getX(), getY() + 0.15, getZ()); broom.setOwner(this);
		broom.getPersistentData().putBoolean("ixnetix_yuno_broom", true); broom.getPersistentData().putLong("ixnetix_yuno_broom_until", server.getGameTime() + 200);
		if (!server.noCollision(broom) || !server.addFreshEntity(broom)) { broom.discard(); return false; }
		if (!startRiding(broom)) { broom.discard(); return false; }
		this.getNavigation().stop(); broomCooldown = 600; return true;
	}
	protected void positionForCast(LivingEntity target, double distance) {
		// Without line of sight or beyond 17 blocks, the mob simply paths toward the target.
		if (!this.hasLineOfSight(target) || distance > 17) { this.getNavigation().moveTo(target, 1.1); return; }
		// Strafes 3 blocks sideways, with the side fixed by the parity of the entity id. Under 9
		// blocks it also backs off: for example, facing away along +x it moves 4 blocks further
		// out plus 1.2 blocks sideways.
		Vec3 away = this.position().subtract(target.position()).multiply(1, 0, 1).normalize(); Vec3 side = new Vec3(-away.z, 0, away.x).scale((getId() % 2 == 0 ? 1 : -1) * 3); Vec3 destination = position().add(distance < 9 ? away.scale(4).add(side.scale(0.4)) : side);
		Path path = this.getNavigation().createPath(destination.x, destination.y, destination.z, 0);
		// If the strafe point cannot be reached, the mob stops instead of wandering.
		if (path != null && path.canReach()) this.getNavigation().moveTo(path, 1.05);
		else this.getNavigation().stop();
	}
	protected void evade(LivingEntity target) {
		// A hop of 0.6 horizontally away from the target and 0.42 upward, taken only if the box
		// 0.6 up and out is free. Once used, evasion is locked for 90 ticks.
		Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(0.6);
		if (!level().noCollision(this, getBoundingBox().move(away.x, 0.6, away.z))) return;
		this.setDeltaMovement(away.add(0, 0.42, 0)); this.hasImpulse = true; this.hurtMarked = true; evasion = 90; this.playSound(SoundEvents.BREEZE_JUMP, 0.6f, 1.5f);
	}
	/**
	 * Rejects the cast if the spell is out of range or not allowed for this type, a cast is
	 * already running, the target is invalid or out of sight, the spell is cooling down, mana is
	 * short, or the mob is dead. Otherwise it records the target and its eye position as the first
	 * aim point.
	 */
	public boolean beginCast(int spell, LivingEntity target) { if (spell < HAWK || spell > maximumSpell() && spell != CRESCENT && spell != FANG && spell != BOW && !(spell == TRIDENT && this instanceof YunoElfReincarnationEntity) || castAction() != IDLE || !(CloverPossessedBossKit.isAimPoint(target) || canDamageTarget(target)) || !this.hasLineOfSight(target) || ready[spell] > 0 || currentMana() < castManaCost(spell) || !isAlive()) return false; entityData.set(CAST, spell); entityData.set(CAST_TIME, 0); castTarget = target.getUUID(); aim = target.getEyePosition(); this.getNavigation().stop(); return true; }
	/**
	 * Reports mana cost, cooldown, total windup and remaining windup. Remaining windup is 0 when
	 * no cast is running, and windup is taken from the active cast if there is one.
	 */
	public CloverPuppetSpellInfo possessionInfo(int spell) { int total = castWindup(castAction() != IDLE ? castAction() : spell); return new CloverPuppetSpellInfo(castManaCost(spell), ready[spell], total, castAction() == IDLE ? 0 : Math.max(0, total - castTime())); }
	/**
	 * Stands in for aiStep while possessed, counting down cooldowns and driving or cancelling the
	 * current cast.
	 */
	public void possessionTick(LivingEntity target) { for (int i = 0; i < ready.length; i++) if (ready[i] > 0) ready[i]--; if (target != null && target.isAlive() && castAction() != IDLE) tickCast((ServerLevel) level(), target); else if (target == null || !target.isAlive()) cancelCast(); }
	private void tickCast(ServerLevel level, LivingEntity target) {
		int spell = castAction(), time = castTime() + 1;
		// STORM can only continue while the royal subclass is in spirit dive.
		if (spell == STORM && !(this instanceof YunoRoyalKnightEntity royal && royal.spiritDive())) { cancelCast(); return; }
		// A changed target, lost sight or distance over 40 blocks cancels the cast, and the mob
		// then waits 15 ticks.
		if (!target.getUUID().equals(castTarget) || !this.hasLineOfSight(target) || this.distanceToSqr(target) > 1600) { cancelCast(); recovery = 15; return; }
		entityData.set(CAST_TIME, time);
		// Aims ahead of the target by its velocity times min(8, distance / 1.5). Aim freezes 4
		// ticks before release unless the spell tracks, which gives the target a dodge window.
		if (tracksDuringCast(spell) || time < castWindup(spell) - 4) aim = target.getEyePosition().add(target.getDeltaMovement().scale(Math.min(8, this.distanceTo(target) / 1.5)));
		faceSpellTarget(aim); tickSpecialCast(level, target, spell, time);
		if (time < castWindup(spell) && time % 3 == 0) { Vec3 hand = this.getEyePosition().add(this.getLookAngle().scale(0.8)); level.sendParticles(WIND, hand.x, hand.y - 0.25, hand.z, spell == BREATH ? 9 : 3, 0.16, 0.16, 0.16, 0.01); }
		// Mana is checked again at release because it can fall during windup, for example by
		// mounting the hawk.
		if (time == castWindup(spell)) {
			if (currentMana() < castManaCost(spell)) { cancelCast(); recovery = recoveryTicks(); return; }
			// Power is base attack damage divided by 6, with a floor of 0.1, so the default of 6
			// gives 1.0. The cooldown begins at release, not at cast start.
			mana -= castManaCost(spell); float power = (float) Math.max(0.1, this.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) / 6.0); releaseSpell(level, target, spell, power); ready[spell] = cooldownTicks(spell);
		}
		// STORM channels for 30 ticks after windup at 4 mana a tick, 120 in total, and stops early
		// if mana runs out.
		if (spell == STORM && time >= castWindup(spell) && time < castWindup(spell) + 30) { if (currentMana() < 4) { cancelCast(); return; } mana -= 4; emitSpiritStorm(target); }
		// The cast ends after windup plus tail. For HAWK that is 14 + 12 = 26 ticks, then
		// recoveryTicks before the next cast.
		if (time >= castWindup(spell) + castTailTicks(spell)) { cancelCast(); recovery = recoveryTicks(); }
	}
	/**
	 * TORNADO releases at 70% power. STORM and any other unlisted id go to releaseSpecialSpell.
	 */
	protected void releaseSpell(ServerLevel level, LivingEntity target, int spell, float power) { switch (spell) { case HAWK -> CloverSwiftWhiteHawkServerHandler.cast(this, power, false); case BLADES -> CloverWindBladesShowerServerHandler.cast(this, power); case TORNADO -> CloverToweringTornadoServerHandler.cast(this, 0.7f * power); case BREATH -> CloverSylphBreathServerHandler.cast(this, power); case CRESCENT -> LightlessSlashEntity.castYuno(this, power, false); case FANG -> CloverTornadoFangServerHandler.cast(this, power); case BOW -> CloverGaleWhiteBowServerHandler.release(this, power); case TRIDENT -> CloverWindTridentServerHandler.cast(this, power); default -> releaseSpecialSpell(level, target, spell); } }
	protected boolean tracksDuringCast(int spell) { return spell == STORM || spell == BOW; }
	protected void emitSpiritStorm(LivingEntity target) { CloverSpiritStormServerHandler.emitMob(this); }
	protected void faceSpellTarget(Vec3 point) {
		this.lookAt(EntityAnchorArgument.Anchor.EYES, point);
		// Snaps body and head yaw to match, so the release direction follows the aim point at
		// once.
		this.yBodyRot = getYRot(); this.yHeadRot = getYRot();
		this.getLookControl().setLookAt(point.x, point.y, point.z, 45f, 45f);
	}
	protected int castTailTicks(int spell) { return spell == STORM ? 30 : 12; }
	/**
	 * The bow's aim state is cleared server-side before the cast id is reset. Synced data is
	 * written only when a cast was actually running.
	 */
	protected void cancelCast() { if (castAction() == BOW && !level().isClientSide()) CloverGaleWhiteBowServerHandler.cancelAim(this); if (castAction() != IDLE) { entityData.set(CAST, IDLE); entityData.set(CAST_TIME, 0); } castTarget = null; }
	/**
	 * Runs only if the level still maps this UUID to this exact instance. It then discards every
	 * entity within 160 blocks whose projectile owner is this mob.
	 */
	private void clearOwnedSpells() { if (!(level() instanceof ServerLevel level) || level.getEntity(getUUID()) != this) return; cancelCast(); for (Entity spell : level.getEntities(this, getBoundingBox().inflate(160), e -> getUUID().equals(CloverProjectileInteractions.owner(e)))) spell.discard(); }
	@Override public void die(DamageSource source) { clearOwnedSpells(); super.die(source); }
	@Override public void remove(RemovalReason reason) { clearOwnedSpells(); super.remove(reason); }
	/**
	 * Cooldowns for ids 1–20 are saved under numbered keys, and index 0 is skipped.
	 */
	@Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("YunoMana", currentMana()); for (int i = 1; i < ready.length; i++) tag.putInt("YunoCooldown"+i, ready[i]); }
	/**
	 * Loaded values are floored at 0, and any half-started cast is cleared because castTarget is
	 * not saved.
	 */
	@Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.contains("YunoMana")) mana = Math.max(0, tag.getInt("YunoMana")); for (int i = 1; i < ready.length; i++) ready[i] = Math.max(0, tag.getInt("YunoCooldown"+i)); cancelCast(); }
	/**
	 * Replaces the default placement rule with an on-ground check that respects the leaf-ignoring
	 * heightmap.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) { event.register(IxnetixModEntities.YUNO_GRINBERRYALL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, world, reason, pos, random) -> CloverYunoSpawning.check(type, world, reason, pos, random), RegisterSpawnPlacementsEvent.Operation.REPLACE); }
	/**
	 * Attack damage 6 is the base that makes spell power exactly 1.0 in tickCast.
	 */
	public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100).add(Attributes.MOVEMENT_SPEED, 0.32).add(Attributes.ARMOR, 2).add(Attributes.ARMOR_TOUGHNESS, 0).add(Attributes.ATTACK_DAMAGE, 6).add(Attributes.FOLLOW_RANGE, 40).add(Attributes.KNOCKBACK_RESISTANCE, 0.1).add(Attributes.STEP_HEIGHT, 1); }
}
