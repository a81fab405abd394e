/*
 * Server-side combat AI for a sword-fighting mob. It picks targets by protecting allied
 * characters, fighting hostile vanilla monsters and striking back at whoever hurt it, then runs
 * one timed action at a time, chosen mostly by distance. The current action and its step count
 * live in synced data so clients can animate them. tickAction advances them by actionTempo: a
 * strike, throw or wind lands at impactTick and the action returns to IDLE at durationTicks.
 * Swords are tracked by availability flags: a thrown sword's flag stays false, with its UUID held
 * in thrownSword, until retrieveSword restores it, and equip draws only from swords still
 * available. The AstaMobility helper gets the first call on ticks, attacks, action steps and saved
 * data.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverDemonSlayerDeflectHandler;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.network.CloverMirrorsMeteorite;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class AstaEntity extends PathfinderMob {
	/**
	 * Action ids stored in ACTION. DASH_WINDUP and DASH_TRAVEL_TICKS are step counts read by
	 * tickDash, not action ids, even though they share DASH's value.
	 */
	public static final int IDLE = 0;
	public static final int SLASH = 1;
	public static final int OVERHEAD = 2;
	public static final int LUNGE = 3;
	public static final int THROW = 4;
	public static final int GUARD = 5;
	public static final int WIND = 6;
	public static final int RETRIEVE = 7;
	public static final int DASH = 8;
	/**
	 * A dash waits until step 8, may travel on steps 8 through 15 (8 + 8), and then idles in place
	 * until durationTicks(DASH) = 34.
	 */
	public static final int DASH_WINDUP = 8;
	public static final int DASH_TRAVEL_TICKS = 8;
	/**
	 * Ticks between dashes, counted down in aiStep and possessionTick.
	 */
	public static final int DASH_COOLDOWN = 100;

	/**
	 * Step on which tickActionStep fires the hit. THROW and WIND use the default of 12; other ids
	 * reach this default too but never trigger anything here.
	 */
	public static int impactTick(int action) {
		if (action == SLASH)
			return 8;
		if (action == OVERHEAD)
			return 14;
		if (action == LUNGE)
			return 10;
		return 12;
	}

	/**
	 * Total steps before an action returns to IDLE. For example, SLASH hits on step 8 and ends on
	 * step 21, while THROW and WIND fall to the default of 26.
	 */
	public static int durationTicks(int action) {
		if (action == DASH)
			return 34;
		if (action == GUARD)
			return 12;
		if (action == SLASH)
			return 21;
		if (action == OVERHEAD)
			return 34;
		if (action == LUNGE)
			return 29;
		return 26;
	}

	@Override
	public int getMaxSpawnClusterSize() {
		// Spawning places only one of these mobs per cluster.
		return 1;
	}

	/**
	 * ACTION and ACTION_TIME are synced so clients see which action is running and how far along
	 * it is.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(AstaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTION_TIME = SynchedEntityData.defineId(AstaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> WIND_READY = SynchedEntityData.defineId(AstaEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Step on which the current dash stopped, or -1 while it is still winding up or travelling;
	 * DASH_HIT records whether it connected.
	 */
	private static final EntityDataAccessor<Integer> DASH_FINISH = SynchedEntityData.defineId(AstaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DASH_HIT = SynchedEntityData.defineId(AstaEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * All of these count down in aiStep. Only dashCooldown is clamped at zero; the others may go
	 * negative, which is harmless because they are only compared with <= 0 or > 0. The starting
	 * values delay the first throw by 200 ticks, the first wind donation by 400 and the first
	 * weapon switch by 80.
	 */
	private int cooldown = 20;
	private int throwCooldown = 200;
	private int guardCooldown;
	private int friendCooldown = 400;
	private int switchCooldown = 80;
	private int dashCooldown;

	/**
	 * Carries the fractional remainder of actionTempo between ticks. At a tempo of 1.5, the first
	 * tick gives 1 step and leaves 0.5, and the next tick reaches 2.0 and gives 2 steps.
	 */
	private double actionFraction;

	/**
	 * Base speed multiplier for combat actions. It is overridable; here it is 1.0, so actions
	 * advance one step per tick.
	 */
	public double combatTempo() {
		return 1.0;
	}

	/**
	 * Only the listed attacks and GUARD scale with combatTempo. DASH and any other id, including
	 * mobility actions, always advance one step per tick.
	 */
	public double actionTempo(int action) {
		return action == SLASH || action == OVERHEAD || action == LUNGE || action == THROW
				|| action == WIND || action == GUARD ? combatTempo() : 1.0;
	}

	/**
	 * Divides recovery by the tempo, rounds up and keeps a floor of 2. At tempo 1.0, 14 stays 14;
	 * at tempo 2.0 it becomes 7; and 1 becomes 2.
	 */
	private int recoveryTicks(int ticks) {
		return Math.max(2, (int) Math.ceil(ticks / combatTempo()));
	}

	/**
	 * One flag per sword. A flag is false while that sword is thrown or, for the Dweller, while it
	 * is lent. The flags are persisted and decide what equip can draw.
	 */
	private boolean slayerAvailable = true;
	private boolean dwellerAvailable = true;
	private boolean destroyerAvailable = true;
	private boolean slasherAvailable = true;
	/**
	 * UUID of the single sword in flight. throwSword refuses while it is set, so at most one sword
	 * is out at a time.
	 */
	private UUID thrownSword;
	final AstaMobility mobility = new AstaMobility(this);

	/**
	 * In this class it is false. When an override returns true, tick() calls a lingering sword
	 * back and retrieveSword accepts it while it is returning.
	 */
	public boolean canRecallSwords() {
		return false;
	}

	/**
	 * Requires both this mob as owner and a matching UUID, so another mob's sword or an earlier
	 * projectile is not treated as the current throw.
	 */
	public boolean ownsThrownSword(AntiMagicSwordProjectileEntity sword) {
		return sword != null && sword.getOwner() == this && sword.getUUID().equals(thrownSword);
	}

	@Override
	public void tick() {
		// The recall runs only on the server and only for a sword that is at least 20 ticks old,
		// either stuck or at least 35 ticks old, within 64 blocks and not already returning.
		if (!level().isClientSide) {
			mobility.tick();
			if (canRecallSwords() && !isNoAi() && isAlive() && thrownSword != null
					&& level() instanceof ServerLevel level
					&& level.getEntity(thrownSword) instanceof AntiMagicSwordProjectileEntity sword
					&& sword.tickCount >= 20
					&& (sword.isStuck() || sword.tickCount >= 35)
					&& distanceToSqr(sword) <= 64 * 64 && !sword.isReturning())
				sword.startReturning();
		}
		// Mobility ticks before the vanilla entity tick.
		super.tick();
	}

	private Vec3 attackDirection = Vec3.ZERO;
	private Vec3 windPosition;
	private Vec3 windDirection;
	private int windLife;
	private static final DustParticleOptions WIND_PARTICLE = new DustParticleOptions(new Vector3f(0.55F, 1.0F, 0.78F),
			1.2F);

	/**
	 * Gives no experience, is never despawned and starts holding the Demon Slayer, because
	 * equip(false) prefers the Slayer while it is available.
	 */
	public AstaEntity(EntityType<? extends AstaEntity> type, Level level) {
		super(type, level);
		xpReward = 0;
		setPersistenceRequired();
		equip(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(ACTION, IDLE);
		b.define(ACTION_TIME, 0);
		b.define(WIND_READY, false);
		b.define(DASH_FINISH, -1);
		b.define(DASH_HIT, false);
	}

	public int combatAction() {
		return entityData.get(ACTION);
	}

	public int actionTime() {
		return entityData.get(ACTION_TIME);
	}

	public boolean windReady() {
		return entityData.get(WIND_READY);
	}

	public int dashFinishTime() {
		return entityData.get(DASH_FINISH);
	}

	public boolean dashConnected() {
		return entityData.get(DASH_HIT);
	}

	/**
	 * The priority-1 goal holds the MOVE and LOOK flags whenever there is a target or a thrown
	 * sword. Its tick is empty, so the stroll and look goals at priorities 5 to 7 are kept off and
	 * aiStep alone steers.
	 */
	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new Goal() {
			{
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				return getTarget() != null || thrownSword != null;
			}

			@Override
			public void tick() {
			}
		});
		goalSelector.addGoal(5, new RandomStrollGoal(this, 0.75D));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		// Protection targeting. It searches at most every 10 ticks, and only when there is no
		// target or the current target is a natural enemy, so defending an ally can replace a
		// routine monster fight but not a duel or a retaliation.
		targetSelector.addGoal(0, new Goal() {
			private LivingEntity threat;
			private int lastSeen;
			private int nextSearch;
			{
				setFlags(EnumSet.of(Flag.TARGET));
			}

			@Override
			public boolean canUse() {
				if (getTarget() != null && !isNaturalEnemy(getTarget()) || tickCount < nextSearch
						|| !(level() instanceof ServerLevel level))
					return false;
				nextSearch = tickCount + 10;
				threat = findProtectionTarget(level);
				return threat != null;
			}

			@Override
			public void start() {
				setTarget(threat);
				lastSeen = tickCount;
			}

			// Keeps the target while it is unchanged, still fightable, within 40 blocks and seen
			// within the last 60 ticks.
			@Override
			public boolean canContinueToUse() {
				if (threat == null || getTarget() != threat || !canFight(threat)
						|| distanceToSqr(threat) > 40 * 40)
					return false;
				if (hasLineOfSight(threat))
					lastSeen = tickCount;
				return tickCount - lastSeen <= 60;
			}

			@Override
			public void stop() {
				// Clears the target only if it is still this goal's threat, so targets set
				// elsewhere survive.
				if (getTarget() == threat)
					setTarget(null);
				threat = null;
			}
		});
		targetSelector.addGoal(1, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				// Does not retaliate against an entity commanded by the live commander it is
				// already fighting, and requires canFight.
				return !isCurrentOpponentsCorpse(getLastHurtByMob()) && super.canUse()
						&& canFight(getLastHurtByMob());
			}
		});
		// Natural-enemy targeting at a random interval of 10 with line of sight required. It only
		// starts with no target and only clears the target if it is still its own.
		targetSelector
				.addGoal(3,
						new NearestAttackableTargetGoal<LivingEntity>(this, LivingEntity.class, 10, true, false,
								this::isNaturalEnemy) {
							@Override
							public boolean canUse() {
								return getTarget() == null && super.canUse();
							}

							@Override
							public void stop() {
								if (getTarget() == target)
									super.stop();
							}
						});
	}

	/**
	 * Entity kinds this mob counts as friends, including other instances of this class.
	 */
	public static boolean isProtectedAlly(Entity entity) {
		return entity instanceof AbstractVillager
				|| entity instanceof net.ixnetix.entity.WanderingMerchantEntity
				|| entity instanceof DrouotEntity
				|| entity instanceof IronGolem
				|| entity instanceof AstaEntity
				|| entity instanceof YunoGrinberryallEntity
				|| entity instanceof YunoRoyalKnightEntity
				|| entity instanceof YunoElfReincarnationEntity
				|| entity instanceof YunoDarkTriadEntity
				|| entity instanceof YunoSpadeRaidEntity
				|| entity instanceof YunoFinalArcEntity
				|| entity instanceof NachtFaustEntity
				|| entity instanceof ZoraIdealeEntity
				|| entity instanceof GaucheAdlaiEntity
				|| entity instanceof NoelleSilvaEntity
				|| entity instanceof VanessaEnotecaEntity
				|| entity instanceof MagnaSwingEntity
				|| entity instanceof MagicKnightEntity
				|| entity instanceof EntranceExamMagicKnightEntity
				|| entity instanceof MereoleonaEntity
				|| CloverYamiServerHandler.isYami(entity);
	}

	@Override
	public boolean isAlliedTo(Entity entity) {
		// An assigned opponent is never an ally, so two otherwise friendly characters can still
		// duel.
		return !CloverCharacterCombat.assignedOpponent(this, entity)
				&& (isProtectedAlly(entity) || super.isAlliedTo(entity));
	}

	private boolean isCurrentOpponentsCorpse(Entity entity) {
		// True when the current target is a live commander that commands the given entity.
		return getTarget() instanceof RadesSpiritoEntity commander
				&& commander.isAlive() && commander.commands(entity);
	}

	private boolean validOpponent(Entity entity) {
		// Excludes self, dead entities, allies, and players in creative or spectator mode.
		return entity instanceof LivingEntity living && living != this && living.isAlive()
				&& !isAlliedTo(living) && !(entity instanceof Player player && (player.isCreative() || player.isSpectator()));
	}

	private boolean isNaturalEnemy(LivingEntity entity) {
		// Only bandits, or Enemy types from the minecraft namespace that are not NeutralMob. For
		// example, a vanilla zombie qualifies, while an enderman (a NeutralMob) or any modded
		// monster does not.
		return validOpponent(entity)
				&& (entity instanceof BanditEntity
						|| entity instanceof Enemy && !(entity instanceof NeutralMob)
								&& entity.getType().builtInRegistryHolder().key().location().getNamespace()
										.equals("minecraft"));
	}

	public boolean canFight(Entity entity) {
		// A valid opponent qualifies if it is a natural enemy, the current target or the assigned
		// opponent, or if it hurt this mob within the last 100 ticks.
		return validOpponent(entity)
				&& (isNaturalEnemy((LivingEntity) entity) || entity == getTarget()
						|| CloverCharacterCombat.assignedOpponent(this, entity)
						|| entity == getLastHurtByMob() && tickCount - getLastHurtByMobTimestamp() <= 100);
	}

	public boolean canDamageTarget(Entity entity) {
		// A player can only be damaged while it is the current target, so strikes and the dash
		// leave other players alone.
		return canFight(entity)
				&& (!(entity instanceof Player) || entity == getTarget());
	}

	private boolean canProtect(LivingEntity entity) {
		// An ally needs protecting only if it is alive, not this mob, and not an entrance-exam
		// duel knight.
		return entity != this && entity.isAlive() && isProtectedAlly(entity) && isAlliedTo(entity)
				&& !(entity instanceof Monster monster
						&& CloverEntranceExamServerHandler.isExamDuelKnight(monster))
				&& !(entity instanceof EntranceExamMagicKnightEntity);
	}

	/**
	 * Searches a cube of follow-range size but keeps only visible valid opponents within the
	 * spherical range. A candidate counts as a threat if its own target is a protectable ally, if
	 * such an ally was hurt by it within 100 ticks, or if an allied mob is targeting it. The
	 * closest threat wins, and the inner loop stops at the first match.
	 */
	private LivingEntity findProtectionTarget(ServerLevel level) {
		double range = getAttributeValue(Attributes.FOLLOW_RANGE);
		var nearby = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range));
		LivingEntity threat = null;
		double closest = Double.MAX_VALUE;
		for (LivingEntity candidate : nearby) {
			if (!validOpponent(candidate) || distanceToSqr(candidate) > range * range
					|| !hasLineOfSight(candidate))
				continue;
			boolean attackingFriend = candidate instanceof Mob mob
					&& mob.getTarget() != null
					&& canProtect(mob.getTarget());
			for (LivingEntity ally : nearby) {
				if (attackingFriend)
					break;
				if (!canProtect(ally))
					continue;
				attackingFriend = ally.getLastHurtByMob() == candidate
						&& ally.tickCount - ally.getLastHurtByMobTimestamp() <= 100
						|| ally instanceof Mob friend && friend.getTarget() == candidate;
			}
			if (attackingFriend && distanceToSqr(candidate) < closest) {
				threat = candidate;
				closest = distanceToSqr(candidate);
			}
		}
		return threat;
	}

	public double combatDamageScale() {
		// Works on a detached copy of the attack-damage attribute so the live one is untouched.
		var strength = new AttributeInstance(Attributes.ATTACK_DAMAGE, unused -> {
		});
		strength.replaceFrom(getAttribute(Attributes.ATTACK_DAMAGE));
		// Drops the held weapon's base-damage modifier so the sword in hand does not inflate the
		// scale.
		strength.removeModifier(Item.BASE_ATTACK_DAMAGE_ID);
		// 7 is the base ATTACK_DAMAGE from createAttributes, so default stats give a scale of 1.0.
		// Raising the attribute to 14 gives 2.0 and turns the 12-damage dash into 24.
		return Math.max(0.0, strength.getValue() / 7.0);
	}

	/**
	 * Variants override these two methods to field the Destroyer or Slasher; here both are off.
	 */
	protected boolean usesDestroyer() {
		return false;
	}

	protected boolean usesSlasher() {
		return false;
	}

	protected final boolean hasSlasher() {
		return usesSlasher() && slasherAvailable;
	}

	protected final void equipSlasher() {
		if (hasSlasher()) {
			setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.DEMON_SLASHER.get()));
			setDropChance(EquipmentSlot.MAINHAND, 0.0F);
		}
	}

	/**
	 * Chance denominator for redirecting a non-light shot in tryGuard: 1 in 3 for the witch-forest
	 * variant, 1 in 4 otherwise.
	 */
	protected int spellRedirectChance() {
		return this instanceof AstaWitchForestEntity ? 3 : 4;
	}

	protected final boolean hasDweller() {
		return dwellerAvailable;
	}

	protected final boolean canLendDweller() {
		// The Dweller can be lent only while it is in reserve and no sword is in flight.
		return dwellerAvailable && thrownSword == null;
	}

	/**
	 * Releases the thrown Dweller without setting its flag back, so it stays unavailable until
	 * restoreLentDweller runs.
	 */
	protected final boolean transferDweller(AntiMagicSwordProjectileEntity sword) {
		if (ownsThrownSword(sword) && sword.swordStack().is(IxnetixModItems.DEMON_DWELLER.get())) {
			thrownSword = null;
			return true;
		}
		return false;
	}

	protected final void restoreLentDweller() {
		dwellerAvailable = true;
	}

	protected final boolean hasDestroyer() {
		return usesDestroyer() && destroyerAvailable;
	}

	protected final void equipDestroyer() {
		if (hasDestroyer()) {
			setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(IxnetixModItems.DEMON_DESTROYER.get()));
			setDropChance(EquipmentSlot.MAINHAND, 0.0F);
		}
	}

	protected void chooseCombatWeapon() {
		// Alternates weapons: when holding the Dweller it asks for the Slayer; otherwise it asks
		// for the Dweller, and equip falls back to whatever is still available.
		equip(!getMainHandItem().is(IxnetixModItems.DEMON_DWELLER.get()));
	}

	public int copyableSwordMask() {
		// Bits 1 and 2 are always set, 4 is added when usesDestroyer is true and 8 when
		// usesSlasher is true. A Slasher-only variant gives 11.
		return 1 | 2 | (usesDestroyer() ? 4 : 0) | (usesSlasher() ? 8 : 0);
	}

	public boolean canLeadMirrorsMeteorite() {
		return hasSlayer() && combatAction() == IDLE;
	}

	public boolean canLeadMirrorsSlash() {
		return hasDweller() && combatAction() == IDLE;
	}

	public void drawMirrorSword(boolean dweller) {
		equip(dweller);
	}

	protected final boolean hasSlayer() {
		return slayerAvailable;
	}

	/**
	 * Like beginAttack but with no checks, no new attack direction and no sound; it is used for
	 * guards that are triggered from outside.
	 */
	protected final void startSpecialAction(int action) {
		actionFraction = 0.0;
		entityData.set(ACTION, action);
		entityData.set(ACTION_TIME, 0);
		getNavigation().stop();
	}

	/**
	 * Returns to IDLE and sets the attack cooldown to the recovery ticks scaled by tempo.
	 */
	protected final void finishAction(int recovery) {
		actionFraction = 0.0;
		entityData.set(ACTION, IDLE);
		entityData.set(ACTION_TIME, 0);
		cooldown = recoveryTicks(recovery);
	}

	protected boolean tryVariantAction(ServerLevel level, LivingEntity target) {
		// Returning true means mobility took this turn, and aiStep returns.
		return mobility.tryAttack(level, target);
	}

	protected boolean shouldThrowCombatSword() {
		return true;
	}

	protected void equipDashSword() {
		equip(false);
	}

	protected boolean tickVariantAction(ServerLevel level, LivingEntity target, int action, int time) {
		// Mobility sees each action step first. Returning true skips all built-in handling,
		// including the return to IDLE at durationTicks.
		return mobility.tickAction(level, target, action, time);
	}

	protected void equip(boolean dweller) {
		// Preference order: the Dweller if asked for and available, then the Slayer, Dweller,
		// Slasher and Destroyer, and otherwise an empty hand, which makes aiStep only chase.
		ItemStack stack = dweller && dwellerAvailable ? new ItemStack(IxnetixModItems.DEMON_DWELLER.get())
				: slayerAvailable ? new ItemStack(IxnetixModItems.DEMON_SLAYER.get())
						: dwellerAvailable ? new ItemStack(IxnetixModItems.DEMON_DWELLER.get())
								: hasSlasher() ? new ItemStack(IxnetixModItems.DEMON_SLASHER.get())
										: hasDestroyer()
												? new ItemStack(IxnetixModItems.DEMON_DESTROYER.get())
												: ItemStack.EMPTY;
		setItemSlot(EquipmentSlot.MAINHAND, stack);
		// Zero drop chance, so equipped swords never drop as loot.
		setDropChance(EquipmentSlot.MAINHAND, 0.0F);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Nothing below runs off-server, without AI, when dead, or while leading the mirrors
		// meteorite, so cooldowns and the wind projectile pause in those cases.
		if (!(level() instanceof ServerLevel level) || isNoAi() || !isAlive()
				|| CloverMirrorsMeteorite.leading(this))
			return;
		tickWind(level);
		--cooldown;
		--throwCooldown;
		--guardCooldown;
		--friendCooldown;
		--switchCooldown;
		if (dashCooldown > 0)
			--dashCooldown;
		// Pursuit reaches at least 40 blocks, further than the 32-block follow range used to
		// acquire targets.
		double pursuitRange = Math.max(40.0, getAttributeValue(Attributes.FOLLOW_RANGE));
		LivingEntity target = getTarget();
		if (target != null && (!canFight(target) || distanceToSqr(target) > pursuitRange * pursuitRange)) {
			setTarget(null);
			target = null;
		}
		if (target != null) {
			getLookControl().setLookAt(target, 35.0F, 35.0F);
			// Snaps the body to the target only while idle, leaving the facing chosen by a running
			// action alone.
			if (combatAction() == IDLE)
				lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
		}
		// Order of priority: evade, guard, continue the running action, recover a sword, mobility
		// attack, guard again, wind donation, weapon switch, then a new attack by distance.
		if (combatAction() == IDLE && mobility.tryEvade(level))
			return;
		// Guarding is allowed while a guard is already running, so a new deflection can restart it
		// once guardCooldown has expired.
		if ((combatAction() == IDLE || combatAction() == GUARD) && tryGuard(level))
			return;
		if (combatAction() != IDLE) {
			tickAction(level, target);
			return;
		}
		if (recoverSword(level, target))
			return;
		if (target == null)
			return;
		if (cooldown <= 0 && tryVariantAction(level, target))
			return;
		if (tryGuard(level))
			return;
		// Occasionally take a wind charge from a nearby Yuno fighting the same target
		if (friendCooldown <= 0) {
			// Checked every 100 ticks. Each Yuno in range gets a 1-in-12 chance, and a success
			// pushes the next check out to 1200 ticks.
			friendCooldown = 100;
			for (YunoGrinberryallEntity yuno : level.getEntitiesOfClass(YunoGrinberryallEntity.class,
					getBoundingBox().inflate(12.0))) {
				if (random.nextInt(12) == 0 && acceptYunoWind(yuno)) {
					friendCooldown = 1200;
					break;
				}
			}
		}
		// Weapons are switched only while no sword is in flight, every 80 to 139 ticks.
		if (switchCooldown <= 0 && thrownSword == null) {
			chooseCombatWeapon();
			switchCooldown = 80 + random.nextInt(60);
		}
		double distance = distanceTo(target);
		// All swords are out, so the mob closes in without attacking.
		if (getMainHandItem().isEmpty()) {
			getNavigation().moveTo(target, 1.15D);
			return;
		}
		// Checked in this order: wind from 4 to 22 blocks, dash from 4 to 12, throw from 6 to 15,
		// melee under 3.3 (overhead 1 time in 3) and lunge from 3.3 to 6. At 8 blocks with the
		// dash ready, the dash wins over the throw.
		if (cooldown <= 0 && hasLineOfSight(target)) {
			if (windReady() && dwellerAvailable && distance > 4 && distance < 22) {
				equip(true);
				beginAttack(WIND, target);
				return;
			}
			if (distance >= 4 && distance <= 12 && dashCooldown <= 0 && slayerAvailable && onGround()) {
				beginAttack(DASH, target);
				return;
			}
			if (distance > 6 && distance < 15 && throwCooldown <= 0 && thrownSword == null
					&& shouldThrowCombatSword()) {
				beginAttack(THROW, target);
				return;
			}
			if (distance < 3.3) {
				beginAttack(random.nextInt(3) == 0 ? OVERHEAD : SLASH, target);
				return;
			}
			if (distance > 3.3 && distance < 6 && onGround()) {
				beginAttack(LUNGE, target);
				return;
			}
		}
		// Walks toward the target while on cooldown, without line of sight, or at distances no
		// attack covers.
		getNavigation().moveTo(target, 1.15D);
	}

	private static final class EntityAnchorArgumentCompat {
		static final EntityAnchorArgument.Anchor EYES = EntityAnchorArgument.Anchor.EYES;
	}

	public void beginAttack(int action, LivingEntity target) {
		// Mobility action ids are handed off entirely, bypassing the checks below.
		if (AstaMobility.isAction(action)) {
			mobility.begin(action, target);
			return;
		}
		// Refuses while busy or unarmed, and refuses a target it cannot fight unless that target
		// is an aim point.
		if (combatAction() != IDLE || getMainHandItem().isEmpty()
				|| !CloverPossessedBossKit.isAimPoint(target) && !canFight(target))
			return;
		if (action == DASH) {
			// A dash also needs its cooldown clear, the Slayer available and footing. It equips
			// the dash sword, starts the 100-tick cooldown and resets the finish markers.
			if (dashCooldown > 0 || !slayerAvailable || !onGround())
				return;
			equipDashSword();
			dashCooldown = DASH_COOLDOWN;
			entityData.set(DASH_FINISH, -1);
			entityData.set(DASH_HIT, false);
		}
		actionFraction = 0.0;
		entityData.set(ACTION, action);
		entityData.set(ACTION_TIME, 0);
		getNavigation().stop();
		// Eye-to-eye unit vector, locked for the whole action. For a dash it is flattened: a
		// target 4 blocks away and 3 up gives (0.8, 0.6), which becomes (1, 0) horizontally.
		attackDirection = target.getEyePosition().subtract(getEyePosition()).normalize();
		if (action == DASH)
			attackDirection = attackDirection.multiply(1.0, 0.0, 1.0).normalize();
		lookAt(EntityAnchorArgumentCompat.EYES, target.getEyePosition());
		playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7F, 0.85F);
	}

	/**
	 * Lets an outside controller drive the current action toward a given target. It ends the
	 * action when the target is gone and does nothing while idle. It casts the level to
	 * ServerLevel, so it must only be called on the server.
	 */
	public void possessionTick(LivingEntity target) {
		if (dashCooldown > 0)
			--dashCooldown;
		if (target != null && target.isAlive() && combatAction() != IDLE)
			tickAction((ServerLevel) level(), target);
		else if (target == null || !target.isAlive())
			finishAction(0);
	}

	/**
	 * Runs the whole steps earned this tick and stops early once a step ends the action or
	 * switches it to another id.
	 */
	private void tickAction(ServerLevel level, LivingEntity target) {
		int action = combatAction();
		actionFraction += actionTempo(action);
		int steps = (int) actionFraction;
		actionFraction -= steps;
		for (int step = 0; step < steps && combatAction() == action; step++)
			tickActionStep(level, target);
	}

	private void tickActionStep(ServerLevel level, LivingEntity target) {
		int action = combatAction();
		int time = actionTime() + 1;
		// ACTION_TIME counts steps, not ticks, so impact and duration follow the tempo.
		entityData.set(ACTION_TIME, time);
		// Navigation is stopped on every step except while action id 11 runs.
		if (action != 11)
			getNavigation().stop();
		if (tickVariantAction(level, target, action, time))
			return;
		if (action == DASH) {
			tickDash(level, time);
			// A dash ends at step 34 with a base recovery of 14 ticks.
			if (time >= durationTicks(DASH)) {
				entityData.set(ACTION, IDLE);
				entityData.set(ACTION_TIME, 0);
				cooldown = recoveryTicks(14);
			}
			return;
		}
		int impact = impactTick(action);
		// The lunge hops at step 6, 0.65 horizontally and 0.12 upward, only when on the ground,
		// and its hit lands at step 10.
		if (action == LUNGE && time == 6 && onGround())
			setDeltaMovement(attackDirection.multiply(1, 0, 1).normalize().scale(0.65).add(0, 0.12, 0));
		if (time == impact) {
			if (action == THROW) {
				throwSword();
				// The 600-tick throw cooldown is set whether or not throwSword produced a sword.
				throwCooldown = 600;
			} else if (action == WIND) {
				// Consumes the donated charge and launches a wind that tickWind advances for up to
				// 24 ticks along the locked direction.
				if (windReady()) {
					entityData.set(WIND_READY, false);
					windPosition = getEyePosition();
					windDirection = attackDirection;
					windLife = 24;
					playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.55F);
				}
			} else if (action == SLASH || action == OVERHEAD || action == LUNGE) {
				strike(level, action);
			}
		}
		int duration = durationTicks(action);
		if (time >= duration) {
			entityData.set(ACTION, IDLE);
			entityData.set(ACTION_TIME, 0);
			// Normal attacks recover for a random 8 to 15 ticks, scaled by tempo.
			cooldown = recoveryTicks(8 + random.nextInt(8));
		}
	}

	/**
	 * A finish time of 0 or more stops further travel in tickDash. Horizontal velocity is zeroed
	 * and hasImpulse set so the stop is sent to clients.
	 */
	private void finishDash(boolean hit) {
		entityData.set(DASH_FINISH, actionTime());
		entityData.set(DASH_HIT, hit);
		setDeltaMovement(0, getDeltaMovement().y, 0);
		hasImpulse = true;
	}

	private void tickDash(ServerLevel level, int time) {
		// Normal movement and input are zeroed on every dash step, so only the stepped moves below
		// shift the mob.
		setDeltaMovement(0, getDeltaMovement().y, 0);
		setXxa(0);
		setZza(0);
		if (dashFinishTime() >= 0)
			return;
		if (time < DASH_WINDUP)
			return;
		// The dash ends without a hit once the travel window is over, if the direction is
		// degenerate, or if the mob is airborne with nothing within 0.1 blocks below.
		if (time >= DASH_WINDUP + DASH_TRAVEL_TICKS || attackDirection.lengthSqr() < 0.5
				|| !onGround() && level.noCollision(this, getBoundingBox().move(0, -0.1, 0))) {
			finishDash(false);
			return;
		}
		if (time == DASH_WINDUP)
			playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.6F);
		lookAt(EntityAnchorArgumentCompat.EYES, getEyePosition().add(attackDirection));
		setYBodyRot(getYRot());
		// Move in short steps so targets, walls, ledges and step-ups are checked along the way
		for (int substep = 0; substep < 5; substep++) {
			Vec3 step = attackDirection.scale(0.25);
			// Probes 1.6 blocks ahead from one block above the feet, cut short at the first solid
			// block so nothing is hit through walls.
			Vec3 start = position().add(0, 1.0, 0);
			Vec3 end = start.add(attackDirection.scale(1.6));
			BlockHitResult wall = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, this));
			end = wall.getLocation();
			LivingEntity victim = null;
			double nearest = Double.MAX_VALUE;
			for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(start, end).inflate(0.5), entity -> entity != this && entity.isAlive()
							&& !entity.isSpectator())) {
				// Picks the living entity whose slightly inflated box the probe enters first.
				Optional<Vec3> hit = entity.getBoundingBox().inflate(0.25).clip(start, end);
				if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearest) {
					victim = entity;
					nearest = start.distanceToSqr(hit.get());
				}
			}
			if (victim != null) {
				// Any entity in the path ends the dash. It only counts as a hit if it may be
				// damaged, is visible and the damage lands, so an ally in the way stops the dash
				// with no hit.
				boolean hit = canDamageTarget(victim) && hasLineOfSight(victim);
				if (hit) {
					hit = victim.hurt(damageSources().mobAttack(this), (float) (12 * combatDamageScale()));
					if (hit) {
						// knockback pushes away from the given vector, so negating the dash
						// direction sends the victim along the dash.
						victim.knockback(0.85, -attackDirection.x, -attackDirection.z);
						setLastHurtMob(victim);
					}
					level.sendParticles(ParticleTypes.SWEEP_ATTACK, end.x, end.y, end.z, 1, 0, 0, 0, 0);
					playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.7F);
				}
				finishDash(hit);
				return;
			}
			AABB next = getBoundingBox().move(step);
			if (!level.noCollision(this, next)) {
				// Climbing needs a step height of 1 (capped at 1), room overhead, a free space one
				// block up ahead and a floor within 0.55 below that raised spot; otherwise the
				// dash stops.
				double height = Math.min(1.0, getAttributeValue(Attributes.STEP_HEIGHT));
				if (height < 1.0 || !level.noCollision(this, getBoundingBox().expandTowards(0, height, 0))
						|| !level.noCollision(this, next.move(0, height, 0))
						|| level.noCollision(this, next.move(0, height - 0.55, 0))) {
					finishDash(false);
					return;
				}
				move(MoverType.SELF, new Vec3(0, height, 0));
				setOnGround(true);
				next = getBoundingBox().move(step);
			}
			// A gap 0.55 below the next spot is a one-block drop. If it is still open 1.05 below,
			// the ledge is too deep and the dash stops rather than fall.
			boolean descend = level.noCollision(this, next.move(0, -0.55, 0));
			if (descend && level.noCollision(this, next.move(0, -1.05, 0))) {
				finishDash(false);
				return;
			}
			Vec3 before = position();
			move(MoverType.SELF, step);
			// Moving less than 0.1 block means something blocked the move, so the dash ends.
			if (position().subtract(before).horizontalDistanceSqr() < 0.01) {
				finishDash(false);
				return;
			}
			if (descend) {
				// After a one-block drop the mob is placed on the ground with fall distance
				// cleared, so stepping down costs no damage.
				move(MoverType.SELF, new Vec3(0, -1.0, 0));
				setOnGround(true);
				setDeltaMovement(Vec3.ZERO);
				fallDistance = 0;
			}
			// Cuts dispellable magic within 1.3 blocks ahead on each step.
			for (Entity magic : level.getEntities(this, getBoundingBox().expandTowards(attackDirection.scale(1.3)),
					CloverBlackMeteoriteServerHandler::isDispellableMagic))
				if (hasLineOfSight(magic))
					CloverAntiMagicWeaponCutHandler.cut(level, this, magic);
		}
		hasImpulse = true;
		level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.12, getZ(), 3, 0.18, 0.05, 0.18, 0.015);
		level.sendParticles(ParticleTypes.CRIT, getX() - attackDirection.x * 0.5, getY() + 0.8,
				getZ() - attackDirection.z * 0.5, 2, 0.12, 0.25, 0.12, 0);
	}

	private void strike(ServerLevel level, int action) {
		// The lunge reaches 3.8 blocks and the others 3.4. Damage is 10 for the overhead, 7 for a
		// Slayer swing and 5 otherwise, all times combatDamageScale.
		double reach = action == LUNGE ? 3.8 : 3.4;
		boolean heavy = getMainHandItem().is(IxnetixModItems.DEMON_SLAYER.get());
		float damage = (float) ((action == OVERHEAD ? 10 : heavy ? 7 : 5) * combatDamageScale());
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(reach, 1.0, reach))) {
			Vec3 delta = entity.position().subtract(position());
			// The hit cone accepts a dot product of at least 0.25 with the flattened attack
			// direction, about 75 degrees to either side.
			if (!canDamageTarget(entity) || delta.lengthSqr() > reach * reach || delta.normalize()
					.dot(attackDirection.multiply(1, 0, 1).normalize()) < 0.25 || !hasLineOfSight(entity))
				continue;
			if (entity.hurt(damageSources().mobAttack(this), damage)) {
				entity.knockback(action == OVERHEAD ? 0.6 : 0.3, -delta.x, -delta.z);
				setLastHurtMob(entity);
			}
		}
		// Magic is tested against the unflattened direction, so a shot from above or below is
		// compared with the original aim.
		for (Entity magic : level.getEntities(this, getBoundingBox().inflate(reach),
				CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
			Vec3 delta = magic.position().subtract(position());
			if (delta.lengthSqr() <= reach * reach && delta.normalize().dot(attackDirection) > 0.25
					&& hasLineOfSight(magic))
				CloverAntiMagicWeaponCutHandler.cut(level, this, magic);
		}
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, getX() + attackDirection.x, getY() + 1.0,
				getZ() + attackDirection.z, 1, 0, 0, 0, 0);
		playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, heavy ? 0.65F : 1.1F);
	}

	/**
	 * Returns null, leaving the cooldowns to whoever called it, during mobility actions,
	 * off-server, while a sword is out or when unarmed.
	 */
	public AntiMagicSwordProjectileEntity throwSword() {
		if (AstaMobility.isAction(combatAction()))
			return null;
		if (!(level() instanceof ServerLevel level) || thrownSword != null || getMainHandItem().isEmpty())
			return null;
		ItemStack stack = getMainHandItem().copyWithCount(1);
		var sword = new AntiMagicSwordProjectileEntity(level, this, stack);
		sword.setPos(getX(), getEyeY() - 0.15, getZ());
		var direction = attackDirection.lengthSqr() > 0.1 ? attackDirection : getLookAngle();
		// Speed 1.15 with a small upward bias of 0.08 and no spread, aimed along the locked attack
		// direction or else the current look.
		sword.shoot(direction.x, direction.y + 0.08, direction.z, 1.15F, 0.0F);
		// The sword's flag and UUID are recorded only after the world accepts the entity.
		if (!level.addFreshEntity(sword))
			return null;
		thrownSword = sword.getUUID();
		// Any stack that is not the Slayer, Destroyer or Slasher is counted as the Dweller.
		if (stack.is(IxnetixModItems.DEMON_SLAYER.get()))
			slayerAvailable = false;
		else if (stack.is(IxnetixModItems.DEMON_DESTROYER.get()))
			destroyerAvailable = false;
		else if (stack.is(IxnetixModItems.DEMON_SLASHER.get()))
			slasherAvailable = false;
		else
			dwellerAvailable = false;
		// Re-equips from the swords that remain, which may leave the hand empty.
		chooseCombatWeapon();
		playSound(SoundEvents.TRIDENT_THROW.value(), 1.0F, 0.75F);
		return sword;
	}

	public boolean retrieveSword(AntiMagicSwordProjectileEntity sword) {
		// Pickup needs the sword within about 1.73 blocks (squared distance 3), at least 15 ticks
		// old, and either stuck, nearly still (squared speed of at most 0.02) or returning when
		// recall is enabled.
		if (sword == null || sword.isRemoved() || !ownsThrownSword(sword) || distanceToSqr(sword) > 3
				|| sword.tickCount < 15 || !(sword.isStuck()
						|| !(sword.getDeltaMovement().lengthSqr() > 0.02)
						|| canRecallSwords() && sword.isReturning()))
			return false;
		if (sword.swordStack().is(IxnetixModItems.DEMON_SLAYER.get()))
			slayerAvailable = true;
		else if (sword.swordStack().is(IxnetixModItems.DEMON_DESTROYER.get()))
			destroyerAvailable = true;
		else if (sword.swordStack().is(IxnetixModItems.DEMON_SLASHER.get()))
			slasherAvailable = true;
		else
			dwellerAvailable = true;
		sword.discard();
		thrownSword = null;
		// The hand changes only while idle so a running action keeps its weapon.
		if (combatAction() == IDLE)
			chooseCombatWeapon();
		playSound(SoundEvents.ITEM_PICKUP, 0.7F, 0.8F);
		return true;
	}

	/**
	 * Returns true when it used the turn, either by picking the sword up or by walking to it. A
	 * sword that is not loaded or is returning is left alone.
	 */
	private boolean recoverSword(ServerLevel level, LivingEntity target) {
		if (thrownSword == null)
			return false;
		Entity entity = level.getEntity(thrownSword);
		if (!(entity instanceof AntiMagicSwordProjectileEntity sword))
			return false;
		if (canRecallSwords() && sword.isReturning())
			return false;
		if (retrieveSword(sword)) {
			cooldown = 12;
			return true;
		}
		// Only walks to a stuck sword when there is no target or the hand is empty.
		if (sword.isStuck() && (target == null || getMainHandItem().isEmpty())) {
			getNavigation().moveTo(sword, 1.2);
			return true;
		}
		return false;
	}

	public boolean acceptYunoWind(LivingEntity donor) {
		// The donor must be a live Yuno within 12 blocks, visible, sharing the same target and not
		// having last been hurt by this mob, and the Dweller must be free with no charge already
		// held.
		if (!(donor instanceof YunoGrinberryallEntity yuno) || windReady() || !dwellerAvailable
				|| !yuno.isAlive() || getTarget() == null || yuno.getTarget() != getTarget()
				|| yuno.getLastHurtByMob() == this
				|| distanceToSqr(yuno) > 144 || !hasLineOfSight(yuno))
			return false;
		entityData.set(WIND_READY, true);
		equip(true);
		if (level() instanceof ServerLevel level)
			for (int i = 0; i < 12; i++) {
				// Draws 12 points of particles from the donor's eyes to this mob's eyes.
				Vec3 p = yuno.getEyePosition().lerp(getEyePosition(), i / 11.0);
				level.sendParticles(WIND_PARTICLE, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0);
			}
		playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 0.6F, 1.6F);
		return true;
	}

	/**
	 * Only the witch-forest variant deflects these bullets, and only while idle or guarding with
	 * the Slayer in hand; each deflection sets a 12-tick guard cooldown.
	 */
	public boolean deflectSmallMagicBullet(LivingEntity caster, Vec3 from, Vec3 contact) {
		if (!(this instanceof AstaWitchForestEntity) || isNoAi() || !isAlive()
				|| guardCooldown > 0 || !hasSlayer() || combatAction() != IDLE && combatAction() != GUARD
				|| caster == this || isAlliedTo(caster) || !hasLineOfSight(caster))
			return false;
		equip(false);
		lookAt(EntityAnchorArgumentCompat.EYES, from);
		startSpecialAction(GUARD);
		guardCooldown = 12;
		if (level() instanceof ServerLevel level)
			level.sendParticles(ParticleTypes.CRIT, contact.x, contact.y, contact.z, 5, 0.15, 0.15, 0.15, 0.15);
		playSound(SoundEvents.SHIELD_BLOCK, 0.8F, 1.5F);
		return true;
	}

	public boolean deflectFreezingSun(LilithNaamahFusionEntity caster, Vec3 center) {
		// Only the spade-raid and final-arc variants qualify, against their current target, and
		// not while the restraint gate blocks them.
		if (!(this instanceof AstaSpadeRaidEntity) && !(this instanceof AstaFinalArcEntity) || isNoAi()
				|| !isAlive() || !hasSlayer() || getTarget() != caster || isAlliedTo(caster)
				|| !hasLineOfSight(caster) || CloverRestraintGate.blocked(this))
			return false;
		equip(false);
		lookAt(EntityAnchorArgumentCompat.EYES, center);
		startSpecialAction(GUARD);
		guardCooldown = 34;
		return true;
	}

	/**
	 * Scans projectiles within 6 blocks and guards against the first one that qualifies. A shot is
	 * skipped if it is an ownerless reflectable spell, comes from itself or an ally, cannot be
	 * deflected now, carries a deflect-immunity tick still in the future, is not aimed within
	 * about 49 degrees (dot 0.65) of the eyes, or is out of sight.
	 */
	private boolean tryGuard(ServerLevel level) {
		boolean ki = this instanceof AstaWitchForestEntity;
		if (guardCooldown > 0 || !slayerAvailable)
			return false;
		for (Entity shot : level.getEntities(this, getBoundingBox().inflate(6),
				CloverProjectileInteractions::projectile)) {
			UUID ownerId = CloverProjectileInteractions.owner(shot);
			if (TrapSpellEntity.isReflectableSpell(shot) && ownerId == null)
				continue;
			Entity caster = ownerId == null ? null : level.getEntity(ownerId);
			if (caster == this || caster != null && isAlliedTo(caster)
					|| !TrapSpellEntity.canSwordDeflect(shot, level.getGameTime())
					|| shot.getPersistentData().getLong("ixnetix_vanilla_deflect_immunity_until") > level
							.getGameTime())
				continue;
			var direction = CloverProjectileInteractions.direction(shot);
			Vec3 head = TrapSpellEntity.isReflectableSpell(shot) ? TrapSpellEntity.reflectableSpellHead(shot)
					: shot.position();
			var toward = getEyePosition().subtract(head);
			if (direction.lengthSqr() < 0.1 || direction.dot(toward.normalize()) < 0.65
					|| !hasLineOfSight(shot))
				continue;
			double speed = TrapSpellEntity.isReflectableSpell(shot) ? TrapSpellEntity.reflectableSpellSpeed(shot)
					: shot.getDeltaMovement().length();
			// The shot must already be inside the box grown by 1.5, or its path over max(1, 2 x
			// speed) must cross that box. Unless ki is set, the mob must also face it (dot at
			// least 0.15).
			if (!getBoundingBox().inflate(1.5).contains(head)
					&& getBoundingBox().inflate(1.5).clip(head, head.add(direction.scale(Math.max(1, speed * 2))))
							.isEmpty()
					|| !ki && getLookAngle().dot(head.subtract(getEyePosition()).normalize()) < 0.15)
				continue;
			AstaProjectileDefense.Strength strength = AstaProjectileDefense.strength(shot);
			if (strength == AstaProjectileDefense.Strength.OVERWHELMING)
				continue;
			boolean light = strength == AstaProjectileDefense.Strength.LIGHT;
			// Shots that are not light also need the mob facing them and a visible, living, valid
			// caster to send them back at.
			if (!light
					&& (getLookAngle().dot(head.subtract(getEyePosition()).normalize()) < 0.15
							|| !(caster instanceof LivingEntity)
							|| !validOpponent(caster) || !hasLineOfSight(caster)))
				continue;
			// A failed roll abandons guarding for 20 ticks instead of trying other shots.
			if (!light && random.nextInt(spellRedirectChance()) != 0) {
				guardCooldown = 20;
				return false;
			}
			equip(false);
			lookAt(EntityAnchorArgumentCompat.EYES, head);
			boolean defended = light
					? CloverDemonSlayerDeflectHandler.reflectLikeDemonSlayer(this, shot, 1.0)
					: CloverDemonSlayerDeflectHandler.redirectToCaster(this, shot, (LivingEntity) caster);
			if (!defended)
				continue;
			// Redirecting a heavy shot makes the caster the new target, unless that caster is a
			// corpse commanded by the current opponent.
			if (!light && !isCurrentOpponentsCorpse(caster)) {
				setLastHurtByMob((LivingEntity) caster);
				setTarget((LivingEntity) caster);
			}
			actionFraction = 0.0;
			entityData.set(ACTION, GUARD);
			entityData.set(ACTION_TIME, 0);
			getNavigation().stop();
			// A light shot deflected with ki set recovers in 12 ticks; every other deflection in
			// 40.
			guardCooldown = ki && light ? 12 : 40;
			playSound(SoundEvents.ANVIL_LAND, 0.4F, 1.7F);
			return true;
		}
		return false;
	}

	/**
	 * Advances the wind 1.25 blocks per tick, cut at blocks. It hits the nearest damageable entity
	 * on that segment for a flat 8 magic damage, not scaled. A hit or a wall ends it; otherwise it
	 * lasts 24 ticks, about 30 blocks.
	 */
	private void tickWind(ServerLevel level) {
		if (windLife <= 0 || windPosition == null)
			return;
		--windLife;
		Vec3 end = windPosition.add(windDirection.scale(1.25));
		BlockHitResult wall = level.clip(new ClipContext(windPosition, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this));
		end = wall.getLocation();
		LivingEntity closest = null;
		double nearest = Double.MAX_VALUE;
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(windPosition, end).inflate(0.6))) {
			if (!canDamageTarget(entity))
				continue;
			Optional<Vec3> hit = entity.getBoundingBox().inflate(0.35).clip(windPosition, end);
			if (hit.isPresent() && windPosition.distanceToSqr(hit.get()) < nearest) {
				nearest = windPosition.distanceToSqr(hit.get());
				closest = entity;
			}
		}
		for (int i = 0; i < 5; i++) {
			Vec3 p = windPosition.lerp(end, i / 4.0);
			level.sendParticles(WIND_PARTICLE, p.x, p.y, p.z, 2, 0.15, 0.25, 0.15, 0);
		}
		if (closest != null) {
			closest.hurt(damageSources().indirectMagic(this, this), 8.0F);
			windLife = 0;
		}
		if (wall.getType() != HitResult.Type.MISS)
			windLife = 0;
		windPosition = end;
	}

	/**
	 * Saves the sword flags, wind charge, thrown UUID and wind-donation cooldown. The other
	 * cooldowns and the running action are not saved.
	 */
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		mobility.save(tag);
		tag.putBoolean("AstaDestroyer", destroyerAvailable);
		tag.putBoolean("AstaSlasher", slasherAvailable);
		tag.putBoolean("AstaSlayer", slayerAvailable);
		tag.putBoolean("AstaDweller", dwellerAvailable);
		tag.putBoolean("AstaWind", windReady());
		if (thrownSword != null)
			tag.putUUID("AstaThrown", thrownSword);
		tag.putInt("AstaFriendCooldown", friendCooldown);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		// Any pending impact hold is cancelled before the state is replaced.
		AstaImpactHold.cancel(this);
		super.readAdditionalSaveData(tag);
		// Missing keys mean the sword is available and the donation cooldown starts at 400.
		slasherAvailable = !tag.contains("AstaSlasher") || tag.getBoolean("AstaSlasher");
		destroyerAvailable = !tag.contains("AstaDestroyer") || tag.getBoolean("AstaDestroyer");
		slayerAvailable = !tag.contains("AstaSlayer") || tag.getBoolean("AstaSlayer");
		dwellerAvailable = !tag.contains("AstaDweller") || tag.getBoolean("AstaDweller");
		thrownSword = tag.hasUUID("AstaThrown") ? tag.getUUID("AstaThrown") : null;
		friendCooldown = tag.contains("AstaFriendCooldown") ? tag.getInt("AstaFriendCooldown") : 400;
		entityData.set(WIND_READY, tag.getBoolean("AstaWind"));
		// Re-equips from the loaded flags before mobility restores its own state.
		equip(false);
		mobility.load(tag);
	}

	/**
	 * Replaces ground spawn placement for this type, using the shared character check with a
	 * predicate that matches instances of this class.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.ASTA.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos,
						random, entity -> entity instanceof AstaEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// An ATTACK_DAMAGE of 7 matches the divisor in combatDamageScale, and a STEP_HEIGHT of 1
		// is the value the dash needs to climb single blocks.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 120.0).add(Attributes.MOVEMENT_SPEED, 0.31)
				.add(Attributes.ARMOR, 4.0).add(Attributes.ARMOR_TOUGHNESS, 0.0)
				.add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.FOLLOW_RANGE, 32.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.2).add(Attributes.STEP_HEIGHT, 1.0);
	}
}
