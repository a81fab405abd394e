/*
 * Runs a bronze mage whose fighting is one priority-1 goal that alternates two phases: a 100-tick
 * shell, taken when he sees a target within 20 blocks, in which he stands still and fires rounds
 * through CloverMagicBulletHandler, and an open phase in which he paths to the target and punches.
 * The synced CANNONBALL flag is set and cleared only by that goal, and the goal's stop clears it,
 * so the shell ends with the goal. Cooldowns are stored as future values of the entity's own
 * tickCount.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Bronze mage who curls into a bronze cannonball to fight: the shell turns magic bullets aside,
 * and from inside it he fires bronze rounds at his foe. Out of the shell he brawls. The shell is
 * synced so the client draws it and the curled-up pose.
 */
public class SekkeBronzazzaEntity extends Monster {
	/**
	 * Defaults to false, so a new or just-loaded Sekke is drawn out of the shell.
	 */
	private static final EntityDataAccessor<Boolean> CANNONBALL = SynchedEntityData.defineId(SekkeBronzazzaEntity.class, EntityDataSerializers.BOOLEAN);

	public SekkeBronzazzaEntity(EntityType<SekkeBronzazzaEntity> type, Level world) {
		super(type, world);
		this.xpReward = 20;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(CANNONBALL, false);
	}

	public boolean inCannonball() {
		return this.entityData.get(CANNONBALL);
	}

	/**
	 * Private, so only CannonballCombat can curl him up or open the shell.
	 */
	private void cannonball(boolean shell) {
		this.entityData.set(CANNONBALL, shell);
	}

	/**
	 * Bronze rounds only strike the foe he fights, whoever is hunting him, or whoever hurt him
	 * last; bystanders in the line of fire are passed through.
	 */
	public boolean canHitWithCannon(LivingEntity target) {
		// A mob counts as hunting him only while its target is him, while a player counts only as
		// his target or as the last entity to hurt him.
		return CloverCharacterCombat.valid(this, target) && !this.isAlliedTo(target)
				&& (target == this.getTarget() || target == this.getLastHurtByMob()
						|| target instanceof Mob mob && mob.getTarget() == this);
	}

	/**
	 * Bandits and the hostile monsters of the vanilla namespace are natural enemies.
	 */
	private static boolean naturalEnemy(LivingEntity target) {
		return target instanceof BanditEntity || target instanceof Enemy && !(target instanceof NeutralMob)
				&& BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getNamespace().equals("minecraft");
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Priority 1 with MOVE and LOOK flags lets combat pre-empt strolling and looking around.
		this.goalSelector.addGoal(1, new CannonballCombat());
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, SekkeBronzazzaEntity::naturalEnemy));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	/**
	 * Curls up for 100 ticks at a foe within 20 blocks, firing a round every 20 ticks, then stays
	 * out of the shell for at least 80 ticks and brawls.
	 */
	private class CannonballCombat extends Goal {
		/**
		 * Ticks left in the shell; zero means he is out of it.
		 */
		private int shellTicks;
		/**
		 * Tick from which a new shell may start; the default zero allows the first one at once.
		 */
		private int nextShell;
		private int nextRound;
		private int nextPunch;
		/**
		 * Countdown to the next path request; starting at zero makes the first open-phase tick
		 * path at once.
		 */
		private int path;

		CannonballCombat() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			LivingEntity target = getTarget();
			// Once the target is invalid, allied or he is restrained, the goal stops and the shell
			// opens.
			return CloverCharacterCombat.valid(SekkeBronzazzaEntity.this, target) && !isAlliedTo(target)
					&& !CloverRestraintGate.blocked(SekkeBronzazzaEntity.this);
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			// Without this the goal would tick only every other game tick, and the 100-tick shell
			// countdown would last about 200 ticks.
			return true;
		}

		@Override
		public void stop() {
			// nextShell is kept, so an 80-tick cooldown still applies if the goal restarts soon
			// after a shell ended.
			shellTicks = 0;
			cannonball(false);
			getNavigation().stop();
		}

		@Override
		public void tick() {
			LivingEntity target = getTarget();
			if (target == null)
				return;
			int now = tickCount;
			getLookControl().setLookAt(target, 40.0F, 40.0F);
			boolean see = getSensing().hasLineOfSight(target);
			double distance = distanceToSqr(target);
			if (shellTicks > 0) {
				getNavigation().stop();
				// Trace: a curl at tick T gives rounds at T+10, T+30, T+50, T+70 and T+90 while he
				// keeps sight; a round missed for lack of sight fires on the first tick he sees
				// again.
				if (now >= nextRound && see) {
					CloverMagicBulletHandler.fireBronzeRound(SekkeBronzazzaEntity.this, target);
					nextRound = now + 20;
				}
				// The count reaches zero at T+100, so he opens the shell then and may curl again
				// from T+180.
				if (--shellTicks == 0) {
					cannonball(false);
					nextShell = now + 80;
				}
				// Every shell tick returns here, so he neither paths nor punches while curled.
				return;
			}
			// 400 is 20 blocks squared.
			if (now >= nextShell && see && distance < 400.0) {
				shellTicks = 100;
				// The first round comes 10 ticks after he curls rather than at once.
				nextRound = now + 10;
				cannonball(true);
				// A null player sends the sound to every nearby listener.
				level().playSound(null, blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 0.6F, 1.4F);
				return;
			}
			// Paths are requested every 8 ticks rather than every tick; the counter is not touched
			// during the shell.
			if (--path <= 0) {
				path = 8;
				getNavigation().moveTo(target, 1.15);
			}
			// Punches reach about 2.6 blocks (7 squared) every 20 ticks.
			if (now >= nextPunch && distance < 7.0 && see) {
				swing(InteractionHand.MAIN_HAND);
				// The punch uses his ATTACK_DAMAGE attribute, 5.
				doHurtTarget(target);
				nextPunch = now + 20;
			}
		}
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE drops any earlier placement rule; CloverCharacterSpawning.check receives an
		// isInstance test for this class.
		event.register(IxnetixModEntities.SEKKE_BRONZAZZA.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world, reason, pos, random, SekkeBronzazzaEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 90.0D);
		builder = builder.add(Attributes.ARMOR, 8.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 5.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 32.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
