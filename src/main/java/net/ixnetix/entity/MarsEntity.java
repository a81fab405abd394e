/*
 * Defines the Mars boss monster. It keeps a boss bar visible only to tracking players who are its
 * target or have traded hits with it in the last 200 ticks. It also syncs its combat phase,
 * casting state and titan and armor flags to clients, and runs a one-time phoenix robe heal.
 * tick() updates the robe, the phase and the bar every server tick. hurt(), canAttack() and
 * setTarget() defer to DungeonMars for valid targets. On death it clears the boss bar and the
 * entities it owns before the dungeon reward hooks run.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.dungeon.DungeonMars;
import net.ixnetix.dungeon.DungeonRewards;
import net.ixnetix.dungeon.DungeonVault;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverNemeanArmor;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverTitanSpell;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class MarsEntity extends Monster {
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Each player whose client starts tracking Mars becomes a boss bar candidate, and
		// refreshBossBar decides whether they see it.
		trackedPlayers.add(player);
		refreshBossBar();
	}
	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		trackedPlayers.remove(player);
		bossBar.removePlayer(player);
	}
	/**
	 * Dropping the combat records as well as the viewers keeps the next refresh from adding the
	 * same players back.
	 */
	public void clearEncounterBar() {
		combatants.clear();
		bossBar.removeAllPlayers();
	}
	public void recordCombat(ServerPlayer player) {
		combatants.put(player.getUUID(), level().getGameTime());
	}
	/**
	 * 1024 is 32 squared, so viewers must be within 32 blocks. They must also be the current
	 * target or have a combat record no older than 200 ticks.
	 */
	public boolean bossBarEligible(ServerPlayer player) {
		Long lastCombat = combatants.get(player.getUUID());
		return isAlive()
				&& player.isAlive()
				&& !player.isSpectator()
				&& !player.isCreative()
				&& player.level() == level()
				&& distanceToSqr(player) <= 1024
				&& (getTarget() == player || lastCombat != null && level().getGameTime() - lastCombat <= 200);
	}
	public void refreshBossBar() {
		// Stale combat records are pruned before the checks, which keeps the map from growing with
		// departed players.
		combatants.entrySet().removeIf(entry -> level().getGameTime() - entry.getValue() > 200);
		for (ServerPlayer player : trackedPlayers) {
			if (bossBarEligible(player)) {
				bossBar.addPlayer(player);
			}
			else {
				bossBar.removePlayer(player);
			}
		}
	}
	@Override
	public boolean doHurtTarget(Entity entity) {
		// Under titan the melee damage is cut to 70%, for example 10 attack becomes 7.
		float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (CloverTitanSpell.active(this) ? 0.7F : 1);
		boolean hit = entity.hurt(this.damageSources().mobAttack(this), damage);
		if (hit && entity instanceof ServerPlayer player) {
			recordCombat(player);
			DungeonRewards.hit(this, player);
		}
		return hit;
	}
	/**
	 * PHOENIX_TICKS holds the remaining robe duration and is synced so that clients can see that
	 * the robe is active.
	 */
	private static final EntityDataAccessor<Integer> PHOENIX_TICKS = SynchedEntityData.defineId(MarsEntity.class,
			EntityDataSerializers.INT);
	/**
	 * The cooldown is kept only on the server and is written to the save data by
	 * addAdditionalSaveData.
	 */
	private int phoenixCooldown;
	private final ServerBossEvent bossBar = new ServerBossEvent(Component.literal("Mars"),
			BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
	private final Set<ServerPlayer> trackedPlayers = new HashSet<>();
	/**
	 * Maps a player UUID to the game time of that player's last successful hit, given or taken.
	 */
	private final Map<UUID, Long> combatants = new HashMap<>();
	public static final double BOSS_BAR_RANGE = 32;
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(MarsEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> ARMOR = SynchedEntityData.defineId(MarsEntity.class,
			EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> TITAN = SynchedEntityData.defineId(MarsEntity.class,
			EntityDataSerializers.BOOLEAN);
	public boolean titanVisual() {
		return entityData.get(TITAN);
	}
	private static final EntityDataAccessor<Boolean> CASTING = SynchedEntityData.defineId(MarsEntity.class,
			EntityDataSerializers.BOOLEAN);
	public boolean casting() {
		return entityData.get(CASTING);
	}
	public void setCasting(boolean value) {
		entityData.set(CASTING, value);
	}
	public int combatPhase() {
		return entityData.get(PHASE);
	}
	public boolean mineralArmor() {
		return entityData.get(ARMOR);
	}
	public void updateCombatPhase() {
		// With 320 maximum health, phase 1 begins at 208 health and phase 2 at 96. Math.max makes
		// the phase only ever rise, so healing never returns Mars to an earlier phase.
		int phase = getHealth() <= getMaxHealth() * 0.3 ? 2 : getHealth() <= getMaxHealth() * 0.65 ? 1 : 0;
		entityData.set(PHASE, Math.max(combatPhase(), phase));
		entityData.set(ARMOR, CloverNemeanArmor.active(this));
		entityData.set(TITAN, CloverTitanSpell.active(this));
		bossBar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0, 1));
		bossBar.setName(Component.literal("Mars"));
	}
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(PHOENIX_TICKS, 0);
		data.define(PHASE, 0);
		data.define(ARMOR, false);
		data.define(TITAN, false);
		data.define(CASTING, false);
	}
	public int phoenixTicks() {
		return entityData.get(PHOENIX_TICKS);
	}
	public int phoenixCooldown() {
		return phoenixCooldown;
	}
	public static final int PHOENIX_DURATION = 160;
	public static final int PHOENIX_COOLDOWN = 900;
	/**
	 * MarsHeals is stored in persistent data and checked against 1, which allows only one robe per
	 * Mars. It also needs health below 35%, no active robe, no cooldown, no water and no
	 * restraint.
	 */
	public boolean startPhoenixRobe() {
		if (level().isClientSide() || !isAlive() || isInWaterOrBubble() || phoenixTicks() > 0
				|| phoenixCooldown > 0 || getHealth() >= getMaxHealth() * 0.35F
				|| getPersistentData().getInt("MarsHeals") >= 1 || CloverRestraintGate.blocked(this)) {
			return false;
		}
		getPersistentData().putInt("MarsHeals", getPersistentData().getInt("MarsHeals") + 1);
		entityData.set(PHOENIX_TICKS, PHOENIX_DURATION);
		phoenixCooldown = PHOENIX_COOLDOWN;
		clearFire();
		playSound(SoundEvents.BLAZE_SHOOT, 1, 0.7F);
		return true;
	}
	@Override
	public void tick() {
		// The robe, the phase and the boss bar are only updated on the server. Clients read the
		// synced values.
		super.tick();
		if (!level().isClientSide()) {
			tickPhoenixRobe();
			updateCombatPhase();
			refreshBossBar();
		}
	}
	public void tickPhoenixRobe() {
		if (level().isClientSide()) {
			return;
		}
		// The cooldown counts down before the water and restraint checks, so it still runs while
		// the robe is paused or cancelled.
		if (phoenixCooldown > 0) {
			phoenixCooldown--;
		}
		// Death or water ends the robe outright, while restraint only pauses it and leaves the
		// remaining ticks unchanged.
		if (!isAlive() || isInWaterOrBubble()) {
			entityData.set(PHOENIX_TICKS, 0);
			return;
		}
		if (CloverRestraintGate.blocked(this)) {
			return;
		}
		int ticks = phoenixTicks();
		if (ticks > 0) {
			clearFire();
			// With a duration of 160, heals land when ticks is 141, 121 and so on down to 1. That
			// gives eight heals of 2.5% each, or 64 health in total at 320 maximum.
			if ((PHOENIX_DURATION - ticks + 1) % 20 == 0) {
				heal(getMaxHealth() * 0.025F);
			}
			entityData.set(PHOENIX_TICKS, ticks - 1);
		}
	}
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("MarsPhase", combatPhase());
		tag.putInt("PhoenixRobeTicks", phoenixTicks());
		tag.putInt("PhoenixRobeCooldown", phoenixCooldown);
	}
	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Loaded values are clamped so that a damaged or edited tag cannot produce an out-of-range
		// phase or timer.
		entityData.set(PHASE, Math.clamp(tag.getInt("MarsPhase"), 0, 2));
		entityData.set(PHOENIX_TICKS, Math.clamp(tag.getInt("PhoenixRobeTicks"), 0, PHOENIX_DURATION));
		phoenixCooldown = Math.clamp(tag.getInt("PhoenixRobeCooldown"), 0, PHOENIX_COOLDOWN);
		// If the base maximum health and attack match any of these three pairs, they are replaced
		// with the values from createAttributes and health keeps the same fraction. For example,
		// 120 of 240 becomes 160 of 320. The new maximum is set before setHealth so the rescaled
		// health is not clamped to the old one.
		if (getAttributeBaseValue(Attributes.MAX_HEALTH) == 240 && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 7
				|| getAttributeBaseValue(Attributes.MAX_HEALTH) == 400 && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 10
				|| getAttributeBaseValue(Attributes.MAX_HEALTH) == 160 && getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 5) {
			float ratio = getHealth() / getMaxHealth();
			getAttribute(Attributes.MAX_HEALTH).setBaseValue(320);
			getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10);
			getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.31);
			getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.35);
			getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1);
			setHealth(320 * ratio);
		}
	}
	@Override
	public void die(DamageSource source) {
		// Owned entities and viewers are cleared before super.die. The reward hooks run only if
		// super.die actually set the dead flag.
		MarsCombatGoal.cleanup(this);
		bossBar.removeAllPlayers();
		super.die(source);
		if (this.dead) {
			DungeonMars.defeated(this);
			DungeonRewards.defeated(this, source);
			DungeonVault.rewardKey(this);
		}
	}
	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Hits from an attacker DungeonMars rejects are ignored completely, so they neither deal
		// damage nor count as combat.
		if (source.getEntity() instanceof LivingEntity attacker && !DungeonMars.validTarget(this, attacker)) {
			return false;
		}
		boolean hurt = super.hurt(source, amount);
		if (hurt && source.getEntity() instanceof ServerPlayer player) {
			recordCombat(player);
			DungeonRewards.hit(this, player);
			String magic = CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player));
			// A player whose active magic id starts with "water_" or is "anti_magic" ends a
			// running robe when they land magic, indirect magic or scaled spell damage.
			if (magic.startsWith("water_") || magic.equals("anti_magic")) {
				if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || CloverScaledSpellDamage.applyingDamage()) {
					entityData.set(PHOENIX_TICKS, 0);
				}
			}
		}
		return hurt;
	}
	@Override
	public boolean canAttack(LivingEntity target) {
		return DungeonMars.validTarget(this, target) && super.canAttack(target);
	}
	@Override
	public void setTarget(LivingEntity target) {
		// An invalid target is replaced with null instead of being refused, so the targeting goals
		// simply lose it.
		super.setTarget(target != null && !DungeonMars.validTarget(this, target) ? null : target);
	}
	@Override
	protected boolean shouldDespawnInPeaceful() {
		// A Mars bound to a dungeon stays in peaceful difficulty.
		return !DungeonMars.bound(this) && super.shouldDespawnInPeaceful();
	}
	public MarsEntity(EntityType<MarsEntity> type, Level world) {
		super(type, world);
		xpReward = 150;
		setNoAi(false);
	}
	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The combat goal, at priority 1, claims MOVE and LOOK, so it takes over from stroll and
		// look-around whenever it can run. FloatGoal at 0 keeps Mars swimming.
		goalSelector.addGoal(1, new MarsCombatGoal(this));
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1.0));
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Player.class, true));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}
	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}
	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// The placement rule rejects natural and chunk-generation spawns and peaceful difficulty,
		// and it replaces any rule registered earlier for this entity type.
		event.register(IxnetixModEntities.MARS.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) ->
						reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION &&
								world.getDifficulty() != Difficulty.PEACEFUL
								&& Monster.isDarkEnoughToSpawn(world, pos, random)
								&& Mob.checkMobSpawnRules(entityType, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * These base values are the ones the save migration writes, so changing them here without
	 * updating readAdditionalSaveData leaves loaded and new bosses different.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.31);
		builder = builder.add(Attributes.MAX_HEALTH, 320);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 10);
		builder = builder.add(Attributes.FOLLOW_RANGE, 48);
		builder = builder.add(Attributes.STEP_HEIGHT, 1);
		return builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.35);
	}
}
