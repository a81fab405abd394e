/*
 * Defines a hostile ranged caster that fights by holding distance and spending a mana pool on
 * three spells. A synced action code (0 idle, 1 volley, 2 blackout) lets other code show the cast
 * pose, and castingUntil tells when that pose ends. The inner SpatialCombat goal, run every tick,
 * chooses first a close-range blackout, then a mid-range volley, then a single bullet, each gated
 * by line of sight, a distance band, a per-spell cooldown timestamp and enough mana.
 * customServerAiStep clears an expired pose and refills mana every second. Alliance rules and
 * targeting let story allies pass unharmed unless one has been assigned as this entity's opponent.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBlackout;
import net.ixnetix.network.CloverCapitalAttack;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverMyriadBlack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ValtosEntity extends Monster {
	@Override
	public boolean isAlliedTo(Entity entity) {
		// An assigned duel opponent is never an ally, even if it would otherwise count as one by
		// the base team rules or the story list.
		return !CloverCharacterCombat.assignedOpponent(this, entity) && (super.isAlliedTo(entity) || isStoryAlly(entity));
	}

	private boolean isStoryAlly(Entity entity) {
		return CloverCapitalAttack.alliedRaidTroop(this, entity)
				|| entity instanceof SallyEntity
				|| entity instanceof ValtosEntity
				|| entity instanceof RadesSpiritoEntity;
	}

	public ValtosEntity(EntityType<ValtosEntity> type, Level world) {
		super(type, world);
		xpReward = 24;
		setNoAi(false);
	}

	/**
	 * Synced cast pose: 0 idle, 1 volley, 2 blackout; set together with castingUntil so
	 * customServerAiStep can reset it.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(ValtosEntity.class, EntityDataSerializers.INT);
	/**
	 * Game-time stamps: each *Ready is the earliest tick that spell may fire again, and
	 * castingUntil is when the current pose ends.
	 */
	private long volleyReady;
	private long blackoutReady;
	private long bulletReady;
	private long castingUntil;
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(ACTION, 0);
	}

	public void signalBlackout() {
		// Puts the entity into the blackout pose for 19 ticks without spending mana or touching
		// blackoutReady, and halts pathing.
		castingUntil = level().getGameTime() + 17L + 2L;
		entityData.set(ACTION, 2);
		getNavigation().stop();
	}

	public int castPose() {
		return entityData.get(ACTION);
	}

	public boolean firingVolley() {
		return castPose() == 1 && level().getGameTime() < castingUntil;
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new SpatialCombat());
		goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		targetSelector.addGoal(0, CloverCharacterCombat.keepAssignedDuel(this, this::isStoryAlly));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, AstaEntity.class, true));
		targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void customServerAiStep() {
		// Runs before the goals, so a pose whose castingUntil has passed is cleared before
		// SpatialCombat reads castPose this tick.
		if (castPose() != 0 && level().getGameTime() >= castingUntil) {
			entityData.set(ACTION, 0);
		}
		super.customServerAiStep();
		// Once per second mana rises by 45 with no target or 12 in combat, capped at maxMana; e.g.
		// 90 of 100 with no target becomes 100, not 135.
		if (tickCount % 20 == 0) {
			int max = CloverMobManaData.maxMana(this);
			CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) + (getTarget() == null ? 45 : 12)));
		}
	}

	/**
	 * Holds the MOVE and LOOK flags so the stroll and look-around goals cannot steer while it
	 * runs.
	 */
	private class SpatialCombat extends Goal {
		SpatialCombat() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			// Requires a valid target that does not count as an ally.
			return CloverCharacterCombat.valid(ValtosEntity.this, getTarget()) && !isAlliedTo(getTarget());
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void stop() {
			getNavigation().stop();
			entityData.set(ACTION, 0);
		}

		@Override
		public void tick() {
			LivingEntity target = getTarget();
			if (target == null) {
				return;
			}
			long now = level().getGameTime();
			ValtosEntity self = ValtosEntity.this;
			double distance = distanceTo(target);
			getLookControl().setLookAt(target, 50F, 40F);
			int mana = CloverLivingMana.current(self, CloverMobManaData.maxMana(self));
			boolean sight = getSensing().hasLineOfSight(target);

			// Highest priority: within 5.5 blocks with sight, 65 mana and the cooldown elapsed.
			// Mana is charged only if CloverBlackout.repel reports success; the pose lasts 19
			// ticks, the cooldown 116, and the tick ends here.
			if (sight && distance < 5.5D && now >= blackoutReady && mana >= 65
					&& CloverBlackout.repel(self, target)) {
				CloverLivingMana.set(self, mana - 65);
				blackoutReady = now + 116L;
				castingUntil = now + 17L + 2L;
				entityData.set(ACTION, 2);
				getNavigation().stop();
				return;
			}
			// While the blackout pose lasts, no other spell or movement is chosen.
			if (castPose() == 2) return;
			// Being hit within 5 blocks cancels an active volley by clearing the pose and ending
			// castingUntil now.
			if (firingVolley() && distance < 5.0D && hurtTime > 0) {
				entityData.set(ACTION, 0);
				castingUntil = now;
			}
			// Between 7 and 29 blocks with 85 mana; after a successful cast the pose holds for 52
			// ticks and the next volley waits 95.
			if (sight && distance >= 7.0D && distance <= 29.0D && now >= volleyReady
					&& mana >= 85 && CloverMyriadBlack.castNpc(self, target)) {
				CloverLivingMana.set(self, mana - 85);
				volleyReady = now + 95L;
				castingUntil = now + 52L;
				entityData.set(ACTION, 1);
				getNavigation().stop();
			}
			// Requires pose 0, so a bullet never fires on the same tick a volley starts; it costs
			// 18 mana and waits 34 ticks.
			if (sight && distance >= 6.0D && distance <= 24.0D && castPose() == 0
					&& now >= bulletReady && mana >= 18) {
				CloverMagicBulletHandler.fireValtosRound(self, target);
				CloverLivingMana.set(self, mana - 18);
				swing(InteractionHand.MAIN_HAND);
				bulletReady = now + 34L;
			}
			// Movement is re-planned only every 6th tick; spells above are checked every tick.
			if (tickCount % 6 != 0) return;

			// With no line of sight or beyond 25 blocks it paths straight to the target.
			if (!sight || distance > 25.0D) {
				getNavigation().moveTo(target, 1.14D);
			} else if (distance < 9.0D && !firingVolley()) {
				// Inside 9 blocks it retreats to a random spot up to 9 blocks away from the
				// target; if none is found, it stays put this cycle.
				Vec3 away = DefaultRandomPos.getPosAway(self, 9, 3, target.position());
				if (away != null) {
					getNavigation().moveTo(away.x, away.y, away.z, 1.25D);
				}
			} else {
				if (firingVolley()) {
					getNavigation().stop();
					// During a volley it stands still, only backing off slowly when closer than 11
					// blocks.
					if (distance < 11.0D) {
						getMoveControl().strafe(-0.35F, 0.0F);
					}
					return;
				}
				getNavigation().stop();
				// Strafe direction flips every 48 ticks, so it circles one way for 48 ticks and
				// then the other, backing away as well inside 14 blocks.
				float side = tickCount / 48 % 2 == 0 ? 0.55F : -0.55F;
				getMoveControl().strafe(distance < 14.0D ? -0.45F : 0.0F, side);
			}
		}
	}

	/**
	 * Both sounds are looked up by name from the sound registry on each call.
	 */
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}
	/**
	 * Replaces any earlier placement rule: spawns on the ground surface, never on peaceful, and
	 * only where CloverCharacterSpawning.check allows for this class.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.VALTOS.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (world.getDifficulty() != Difficulty.PEACEFUL && CloverCharacterSpawning.check(entityType, world, reason, pos, random, ValtosEntity.class::isInstance)),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 100.0);
		builder = builder.add(Attributes.ARMOR, 3.0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 36.0);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
