/*
 * A boss monster that keeps a synced action pose, a mana pool, an optional arena anchor and a
 * timed threat memory, and runs its fight on each server tick. The tick drops expired threats and
 * rescores targets, derives the phase from health, and passes the target to JesterCombat while
 * inside the arena, or walks back to the arena otherwise. Losing the target, disabling AI, death
 * or leaving the level calls endFight, which resets combat and cancels the boss's Clover spell
 * effects. A static per-level set of loaded bosses, kept by join and leave events, lets
 * observeVirtualSpell forward nearby spells to each fighting boss.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.item.RegaliaSwordItem;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverManaSenseServerHandler;
import net.ixnetix.network.CloverPressureBurst;
import net.ixnetix.network.CloverRegaliaHammer;
import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverVoodooArtillery;
import net.ixnetix.network.CloverVoodooEclipse;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class JesterGarandrosEntity extends Monster {
	/**
	 * Base stats, used by createAttributes and again when readAdditionalSaveData upgrades saves
	 * that still hold default mob attributes.
	 */
	public static final double HEALTH = 395.0, ARMOR = 20.0, TOUGHNESS = 4.0, SPEED = .37, MELEE = 16.0, KNOCKBACK = .48;
	public static final int MANA = 21000, FOLLOW_RANGE = 48;
	/**
	 * THREAT_MEMORY is how many ticks a remembered attacker stays damageable; ARENA_RADIUS is the
	 * horizontal radius in blocks around the arena centre.
	 */
	private static final int THREAT_MEMORY = 240, ARENA_RADIUS = 42;
	/**
	 * Bosses currently in each server level, filled by joined and emptied by left, which also
	 * drops a level's key once its set is empty.
	 */
	private static final Map<ServerLevel, Set<JesterGarandrosEntity>> LOADED = new HashMap<>();

	/**
	 * Clients decode the action from the low byte of POSE by ordinal, so the enum must stay within
	 * 256 constants and its order defines the synced values.
	 */
	public enum Action {
		IDLE, SHOT, GUARD, RAIN, DIVE, DRAW, RIGHT_CUT, LEFT_CUT, JAB, SCREEN, DOME, RAMPART, FORTRESS, ARTILLERY, GUILLOTINE, HAMMER, HAMMER_RIGHT, HAMMER_LEFT, HAMMER_DOWN, PRESSURE, ECLIPSE, DODGE, STAGGER, MAGIC_BULLET;

		public boolean melee() {
			return this == RIGHT_CUT || this == LEFT_CUT || this == JAB;
		}

		public boolean hammerSwing() {
			return this == HAMMER_RIGHT || this == HAMMER_LEFT || this == HAMMER_DOWN;
		}
	}

	// Low byte holds the action ordinal, the remaining bits the duration.
	private static final EntityDataAccessor<Integer> POSE = SynchedEntityData.defineId(JesterGarandrosEntity.class, EntityDataSerializers.INT);
	/**
	 * POSE_START is the game time the pose began, POSE_WINDUP its windup in ticks, and
	 * POSE_RELEASE the game time of release, or -1 while not yet released.
	 */
	private static final EntityDataAccessor<Long> POSE_START = SynchedEntityData.defineId(JesterGarandrosEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> POSE_WINDUP = SynchedEntityData.defineId(JesterGarandrosEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> POSE_RELEASE = SynchedEntityData.defineId(JesterGarandrosEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Boolean> HOVER = SynchedEntityData.defineId(JesterGarandrosEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(JesterGarandrosEntity.class, EntityDataSerializers.INT);
	private final JesterCombat combat = new JesterCombat(this);
	private final ServerBossEvent bossBar = new ServerBossEvent(getType().getDescription(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	private final Set<ServerPlayer> trackedPlayers = new HashSet<>();
	private final Map<UUID, Long> threats = new HashMap<>();
	private boolean engaged, eclipseSpent;
	private BlockPos arena;
	private UUID challenger;
	private long lastEngaged;

	public JesterGarandrosEntity(EntityType<JesterGarandrosEntity> type, Level level) {
		super(type, level);
		xpReward = 75;
		setDropChance(EquipmentSlot.MAINHAND, 0.0F);
		setDropChance(EquipmentSlot.OFFHAND, 0.0F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The defaults decode as IDLE with duration 0, which actionDuration reports as 1.
		builder.define(POSE, 0).define(POSE_START, 0L).define(HOVER, false).define(PHASE, 0);
		builder.define(POSE_WINDUP, 0).define(POSE_RELEASE, -1L);
	}
	public Action action() {
		return Action.values()[entityData.get(POSE) & 255];
	}
	public int actionDuration() {
		// The unsigned shift drops the action byte; the floor of 1 means a zero duration still
		// reads as one tick.
		return Math.max(1, entityData.get(POSE) >>> 8);
	}
	public long actionStart() {
		return entityData.get(POSE_START);
	}
	public int actionWindup() {
		return entityData.get(POSE_WINDUP);
	}
	public long actionRelease() {
		return entityData.get(POSE_RELEASE);
	}
	public boolean hovering() {
		return entityData.get(HOVER);
	}
	public int phase() {
		return entityData.get(PHASE);
	}
	void showPose(Action action, int duration) {
		showPose(action, duration, 0);
	}
	void showPose(Action action, int duration, int windup) {
		entityData.set(POSE_START, level().getGameTime());
		entityData.set(POSE_WINDUP, windup);
		entityData.set(POSE_RELEASE, -1L);
		// Packs action and duration into one int, e.g. DIVE (ordinal 4) for 30 ticks gives 4 |
		// 7680 = 7684, which decodes back to 7684 & 255 = 4 and 7684 >>> 8 = 30.
		entityData.set(POSE, action.ordinal() | duration << 8);
	}
	/**
	 * Keeps the current action and start time, replaces only the duration and stamps the release
	 * time.
	 */
	void releasePose(int duration) {
		entityData.set(POSE_RELEASE, level().getGameTime());
		entityData.set(POSE, action().ordinal() | duration << 8);
	}
	void setHovering(boolean value) {
		entityData.set(HOVER, value);
		// Gravity is turned off while hovering so the boss stays airborne; loading a save always
		// clears it.
		setNoGravity(value);
	}
	public int maxMana() {
		return CloverMobManaData.maxMana(this);
	}
	public int currentMana() {
		return CloverLivingMana.current(this, maxMana());
	}
	/**
	 * Negative costs and costs above current mana fail without changing anything; a cost of 0
	 * always succeeds.
	 */
	public boolean spendMana(int cost) {
		int amount = currentMana();
		if (cost < 0 || amount < cost)
			return false;

		CloverLivingMana.set(this, amount - cost);
		return true;
	}
	/**
	 * Only successful spends are added to the JesterRepairMana tally.
	 */
	public boolean spendRepairMana(int cost) {
		if (!spendMana(cost))
			return false;

		count("JesterRepairMana", cost);
		return true;
	}
	boolean eclipseSpent() {
		return eclipseSpent;
	}
	void spendEclipse() {
		eclipseSpent = true;
	}
	public boolean hasRegaliaBlades() {
		return getMainHandItem().getItem()instanceof RegaliaSwordItem && getOffhandItem().getItem()instanceof RegaliaSwordItem;
	}
	/**
	 * Arming puts a fresh regalia weapon in both hands, replacing any item there; disarming clears
	 * only slots that hold a RegaliaSwordItem.
	 */
	void blades(boolean armed) {
		for (var slot : new EquipmentSlot[] { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND })
			if (armed)
				setItemSlot(slot, RegaliaSwordItem.weapon(1));
			else if (getItemBySlot(slot).getItem()instanceof RegaliaSwordItem)
				setItemSlot(slot, ItemStack.EMPTY);
	}
	public boolean fighting() {
		return engaged && isAlive() && !isNoAi();
	}

	/**
	 * With an arena set, anything outside it stops being a valid opponent, which in turn makes
	 * tick drop it as a target.
	 */
	public boolean validOpponent(LivingEntity target) {
		return CloverCharacterCombat.valid(this, target)
				&& target.level() == level()
				&& !isAlliedTo(target)
				&& !(target instanceof TamableAnimal pet && pet.isTame())
				&& !CloverManaSenseServerHandler.isSpellEntity(target)
				&& (arena == null || withinArena(target.position()));
	}

	/**
	 * Besides being valid, the entity must be an assigned opponent or have an unexpired threat
	 * deadline; unknown entities default to Long.MIN_VALUE and so never pass.
	 */
	public boolean canDamageTarget(Entity entity) {
		return entity instanceof LivingEntity living
				&& validOpponent(living)
				&& (CloverCharacterCombat.assignedOpponent(this, living)
				|| threats.getOrDefault(living.getUUID(), Long.MIN_VALUE) > level().getGameTime());
	}
	/**
	 * With no arena every point counts as inside; otherwise the point must be within 24 blocks
	 * vertically and 42 horizontally of the block centre, so arena y 64 and point y 90 is outside.
	 */
	boolean withinArena(Vec3 where) {
		return arena == null || Math.abs(where.y - arena.getY()) <= 24
				&& Vec3.atCenterOf(arena).subtract(where).horizontalDistanceSqr() <= ARENA_RADIUS * ARENA_RADIUS;
	}
	/**
	 * The arena is set first so that remember, which checks validOpponent, already judges the
	 * player against the new arena.
	 */
	public void challenge(ServerPlayer player, BlockPos anchor) {
		arena = anchor.immutable();
		challenger = player.getUUID();
		setPersistenceRequired();
		remember(player);
		setTarget(player);
	}
	private void remember(LivingEntity attacker) {
		// Sets the deadline to now + 240 ticks; each further hit pushes it out again.
		if (validOpponent(attacker))
			threats.put(attacker.getUUID(), level().getGameTime() + THREAT_MEMORY);
	}
	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Wandering only happens with no arena and no target, so a challenged boss stays put or
		// paths back to its arena instead.
		goalSelector.addGoal(5, new RandomStrollGoal(this, .83) {
			@Override
			public boolean canUse() {
				return arena == null && getTarget() == null && super.canUse();
			}
			@Override
			public boolean canContinueToUse() {
				return getTarget() == null && super.canContinueToUse();
			}
		});
		goalSelector.addGoal(6, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				return getTarget() == null && super.canUse();
			}
			@Override
			public boolean canContinueToUse() {
				return getTarget() == null && super.canContinueToUse();
			}
		});
	}
	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Health plus absorption is read before the hit so combat gets the real loss after armour
		// and absorption, clamped at zero.
		float before = getHealth() + getAbsorptionAmount();
		boolean hit = super.hurt(source, amount);
		if (level() instanceof ServerLevel && hit && isAlive()
				&& source.getEntity() instanceof LivingEntity attacker && validOpponent(attacker)) {
			remember(attacker);
			if (getTarget() == null || !validOpponent(getTarget()))
				setTarget(attacker);
			combat.damageTaken(Math.max(0F, before - getHealth() - getAbsorptionAmount()));
		}
		return hit;
	}
	@Override
	public void tick() {
		super.tick();
		// Client copies and dead bosses skip all fight logic.
		if (!(level()instanceof ServerLevel level) || !isAlive())
			return;

		if (isNoAi()) {
			if (engaged)
				endFight();
			return;
		}

		long now = level.getGameTime();
		// Every 8 ticks expired threats are pruned before rescoring, so chooseOpponent only sees
		// entities that are still damageable.
		if (tickCount % 8 == 0) {
			threats.values().removeIf(deadline -> deadline <= now);
			chooseOpponent(level);
		}

		LivingEntity target = getTarget();
		// Targets that are invalid or beyond 58 blocks are dropped and the fight ends; the rest of
		// this branch handles the idle boss.
		if (target == null || !validOpponent(target) || distanceToSqr(target) > 58 * 58) {
			if (target != null)
				setTarget(null);
			if (engaged)
				endFight();

			// 144 is 12 blocks squared; beyond that the boss repaths to the arena every 16 ticks.
			if (arena != null && position().distanceToSqr(Vec3.atCenterOf(arena)) > 144
					&& tickCount % 16 == 0)
				getNavigation().moveTo(arena.getX() + .5, arena.getY() + 1, arena.getZ() + .5, 1.06);
			// Idle regeneration: 230 mana every 20 ticks, only once 100 ticks have passed since
			// the last engaged tick and the restraint gate is not blocking, capped at maxMana.
			if (!CloverRestraintGate.blocked(this) && tickCount % 20 == 0 && now - lastEngaged >= 100)
				CloverLivingMana.set(this, Math.min(maxMana(), currentMana() + 230));

			return;
		}

		lastEngaged = now;
		engaged = true;
		float health = getHealth() / getMaxHealth();
		// At or below 30% health the phase is 2; at or below 70%, or after a breach, 1; otherwise
		// 0. For example 150/395 ≈ 0.38 gives phase 1 and 100/395 ≈ 0.25 gives phase 2.
		int phase = health <= .30F ? 2 : health <= .70F || combat.breached() ? 1 : 0;
		if (phase != phase()) {
			entityData.set(PHASE, phase);
			if (phase == 2)
				playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.25F, .55F);
		}

		// This branch is only reached with an arena set, since withinArena is true when there is
		// none; leaving it interrupts the current action and walls before walking back.
		if (!withinArena(position())) {
			combat.interrupt();
			setHovering(false);
			CloverKingdom.dismissWalls(this);
			getNavigation().moveTo(arena.getX() + .5, arena.getY() + 1, arena.getZ() + .5, 1.2);
		} else
			combat.tick(level, target);

		// The bar shows the health fraction and turns red in phase 2.
		bossBar.setProgress(health);
		bossBar.setColor(phase == 2 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);
		if (tickCount % 8 == 0)
			refreshBossBar();
	}

	/**
	 * Another candidate replaces the current target only by scoring more than 5 points above it,
	 * so a current score of 20 needs a rival above 25; if none can be damaged, the challenger is
	 * used as a fallback.
	 */
	private void chooseOpponent(ServerLevel level) {
		LivingEntity current = getTarget();
		double currentScore = current != null && canDamageTarget(current) ? priority(current) : Double.NEGATIVE_INFINITY;
		LivingEntity best = currentScore > Double.NEGATIVE_INFINITY ? current : null;
		double bestScore = currentScore + 5;
		for (LivingEntity nearby : level
				.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(FOLLOW_RANGE), this::canDamageTarget)) {
			if (nearby == current)
				continue;
			double score = priority(nearby);
			if (score > bestScore) {
				best = nearby;
				bestScore = score;
			}
		}
		// The challenger is remembered so it becomes damageable through the threat map on later
		// checks.
		if (best == null && challenger != null
				&& level.getPlayerByUUID(challenger)instanceof ServerPlayer player
				&& validOpponent(player)) {
			best = player;
			remember(player);
		}
		if (best != current)
			setTarget(best);
	}

	/**
	 * Score is 34 minus distance, +12 with line of sight, +13 within 6 blocks and +5 for the last
	 * attacker; a visible enemy 4 blocks away scores 34 - 4 + 12 + 13 = 55, a hidden one 20 blocks
	 * away 14.
	 */
	private double priority(LivingEntity enemy) {
		double distance = distanceTo(enemy);
		return 34 - distance + (hasLineOfSight(enemy) ? 12 : 0) + (distance < 6 ? 13 : 0)
				+ (enemy == getLastHurtByMob() ? 5 : 0);
	}

	/**
	 * Each tracked player is added to or removed from the bar depending on the fight, being in the
	 * same level, alive, not a spectator and within 46 blocks.
	 */
	private void refreshBossBar() {
		for (ServerPlayer player : trackedPlayers)
			if (fighting() && player.level() == level() && player.isAlive() && !player.isSpectator()
					&& distanceToSqr(player) < 46 * 46)
				bossBar.addPlayer(player);
			else
				bossBar.removePlayer(player);
	}
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// trackedPlayers follows visibility so refreshBossBar only has to walk players that can
		// see the boss.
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
	 * Called from tick, die and left; it also clears the bar, so no player keeps it after the
	 * fight.
	 */
	private void endFight() {
		engaged = false;
		combat.reset();
		CloverKingdom.dismissWalls(this);
		CloverRegaliaWeapons.endNpcCasts(this);
		CloverRegaliaHammer.dismiss(this);
		CloverVoodooArtillery.cancel(this, true);
		CloverVoodooEclipse.cancel(this, true);
		CloverPressureBurst.clearNpc(this);
		bossBar.removeAllPlayers();
	}
	@Override
	public void die(DamageSource source) {
		// Teardown runs only on the server, before the normal death handling.
		if (!level().isClientSide())
			endFight();
		super.die(source);
	}
	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}
	@Override
	public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
		return false;
	}
	/**
	 * Adds to an int counter in persistent data; a missing key counts from 0.
	 */
	void count(String key, int amount) {
		CompoundTag data = getPersistentData();
		data.putInt(key, data.getInt(key) + amount);
	}
	public void barrierBlocked() {
		count("JesterBlocks", 1);
	}
	public void barrierBroken() {
		count("JesterBreaches", 1);
		// A breach also goes to combat, whose breached state can force phase 1 in tick.
		combat.onBreach();
	}
	public void pressureCountered() {
		count("JesterCounters", 1);
	}

	/**
	 * Non-positive hits are ignored; others add to the total and to a per-slot key such as
	 * JesterHits2.
	 */
	public void spellLanded(int slot, float amount) {
		if (amount <= 0)
			return;
		count("JesterSpellHits", 1);
		count("JesterHits" + slot, 1);
	}
	/**
	 * Each loaded boss that is fighting, within 22 blocks of the spell's origin and able to damage
	 * the caster gets the origin, the vector from origin to end, and the damage.
	 */
	public static void observeVirtualSpell(ServerLevel level, LivingEntity source, Vec3 from, Vec3 to, float damage) {
		Set<JesterGarandrosEntity> local = LOADED.get(level);
		if (local == null)
			return;

		for (JesterGarandrosEntity jester : local)
			if (jester.fighting() && jester.distanceToSqr(from) < 22 * 22 && jester.canDamageTarget(source))
				jester.combat.observe(from, to.subtract(from), damage, false);
	}
	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		// Sets are created on first join for each server level.
		if (event.getLevel()instanceof ServerLevel level && event.getEntity()instanceof JesterGarandrosEntity jester)
			LOADED.computeIfAbsent(level, unused -> new HashSet<>()).add(jester);
	}
	@SubscribeEvent
	public static void left(EntityLeaveLevelEvent event) {
		// Ending the fight on leave means unloading mid-fight still clears walls and spell
		// effects.
		if (event.getLevel()instanceof ServerLevel level && event.getEntity()instanceof JesterGarandrosEntity jester) {
			jester.endFight();
			Set<JesterGarandrosEntity> local = LOADED.get(level);
			if (local != null && local.remove(jester) && local.isEmpty())
				LOADED.remove(level);
		}
	}
	@Override
	public void addAdditionalSaveData(CompoundTag data) {
		super.addAdditionalSaveData(data);
		data.putBoolean("JesterProfile", true);
		data.putBoolean("JesterEclipseSpent", eclipseSpent);
		// The arena is stored as a packed block position and restored with BlockPos.of.
		if (arena != null)
			data.putLong("JesterArena", arena.asLong());
		if (challenger != null)
			data.putUUID("JesterChallenger", challenger);
	}
	@Override
	public void readAdditionalSaveData(CompoundTag data) {
		super.readAdditionalSaveData(data);
		// Saves without the profile flag that still carry default mob attributes get the boss stats, keeping the health fraction.
		if (!data.getBoolean("JesterProfile")
				&& getAttributeBaseValue(Attributes.MAX_HEALTH) == 10
				&& getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 3
				&& getAttributeBaseValue(Attributes.ARMOR) == 0) {
			// The health fraction is kept, so 5 of 10 health becomes 197.5 of 395.
			float fraction = getHealth() / getMaxHealth();
			getAttribute(Attributes.MAX_HEALTH).setBaseValue(HEALTH);
			getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(MELEE);
			getAttribute(Attributes.ARMOR).setBaseValue(ARMOR);
			getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(TOUGHNESS);
			getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(FOLLOW_RANGE);
			getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(SPEED);
			getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(KNOCKBACK);
			getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.1);
			setHealth((float)(HEALTH * fraction));
		}

		// Only the eclipse flag, arena and challenger survive a reload; hovering and blades are
		// cleared, so a reloaded boss starts grounded and unarmed.
		eclipseSpent = data.getBoolean("JesterEclipseSpent");
		arena = data.contains("JesterArena") ? BlockPos.of(data.getLong("JesterArena")) : null;
		challenger = data.hasUUID("JesterChallenger") ? data.getUUID("JesterChallenger") : null;
		setHovering(false);
		blades(false);
	}
	/**
	 * Replaces this entity's spawn placement with a ground check handed to
	 * CloverCharacterSpawning.check, with a filter matching this class.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.JESTER_GARANDROS.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, level, reason, pos, random) -> CloverCharacterSpawning.check(type, level, reason, pos, random, mob -> mob instanceof JesterGarandrosEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
	/**
	 * Uses the same constants as the save upgrade, with step height 1.1 so the boss climbs full
	 * blocks.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.ARMOR, ARMOR)
				.add(Attributes.ARMOR_TOUGHNESS, TOUGHNESS).add(Attributes.MOVEMENT_SPEED, SPEED)
				.add(Attributes.ATTACK_DAMAGE, MELEE).add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE)
				.add(Attributes.STEP_HEIGHT, 1.1).add(Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK);
	}
}
