/*
 * Defines a pathfinding mob whose trading, per-tick server logic and reaction to being hit are
 * handed to CloverMerchantService. Each instance plays one of two roles, chosen by whether its
 * persistent data holds a "MerchantLeader" UUID. A guard fights and follows a leader. A non-guard
 * stands still while the service reports a trade and flees when hurt. On the goal selector, lower
 * priority numbers win when goals compete for the same flags.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.merchant.CloverMerchantService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class WanderingMerchantEntity extends PathfinderMob {
	public WanderingMerchantEntity(EntityType<WanderingMerchantEntity> type, Level level) {
		super(type, level);
		xpReward = 0;
	}

	/**
	 * Guard status is read from persistent data on every call, so adding or removing the UUID
	 * changes which goals can start without registering them again.
	 */
	public boolean isGuard() {
		return getPersistentData().hasUUID("MerchantLeader");
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// This goal claims MOVE and LOOK, so lower-priority stroll and look goals cannot run
		// during a trade, and stopping navigation every tick keeps the merchant in place.
		goalSelector.addGoal(1, new Goal() {
			{
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				return !isGuard() && CloverMerchantService.trading(WanderingMerchantEntity.this);
			}

			@Override
			public void tick() {
				getNavigation().stop();
			}
		});
		// This goal and the panic goal share priority 2, but their isGuard checks exclude each
		// other, so only one can ever start for a given entity.
		goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true) {
			@Override
			public boolean canUse() {
				return isGuard() && super.canUse();
			}
		});
		goalSelector.addGoal(2, new PanicGoal(this, 1.25) {
			@Override
			public boolean canUse() {
				return !isGuard() && super.canUse();
			}
		});
		goalSelector.addGoal(3, new Goal() {
			{
				setFlags(EnumSet.of(Flag.MOVE));
			}

			@Override
			public boolean canUse() {
				// The limit is a squared distance, so following starts only beyond 4 blocks from
				// the leader.
				return (isGuard() || getPersistentData().hasUUID("CaravanLeader")) && getTarget() == null
						&& CloverMerchantService.leader(WanderingMerchantEntity.this) != null
						&& distanceToSqr(CloverMerchantService.leader(WanderingMerchantEntity.this)) > 16;
			}

			@Override
			public void tick() {
				WanderingMerchantEntity leader = CloverMerchantService.leader(WanderingMerchantEntity.this);
				// Re-paths on 2 of every 10 ticks, for example ticks 20 and 21, instead of on
				// every tick.
				if (leader != null && tickCount % 10 < 2)
					getNavigation().moveTo(leader, 1.05);
			}
		});
		goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));
	}

	@Override
	public void tick() {
		super.tick();
		if (!level().isClientSide())
			CloverMerchantService.tick(this);
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND)
			CloverMerchantService.open(serverPlayer, this);
		// Returned for either hand, so an off-hand click still counts as handled without opening
		// anything.
		return InteractionResult.sidedSuccess(level().isClientSide());
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		boolean accepted = super.hurt(source, amount);
		// The service is told only when the damage was accepted on the server and an entity behind
		// the source is living.
		if (accepted && !level().isClientSide() && source.getEntity() instanceof LivingEntity attacker)
			CloverMerchantService.attacked(this, attacker);
		return accepted;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.VILLAGER_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.VILLAGER_DEATH;
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 40)
				.add(Attributes.MOVEMENT_SPEED, 0.28)
				.add(Attributes.ATTACK_DAMAGE, 4)
				.add(Attributes.FOLLOW_RANGE, 24);
	}
}
