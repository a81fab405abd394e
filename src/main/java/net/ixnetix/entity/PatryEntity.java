/*
 * Defines a hostile mob with 240 health whose fighting is done by PatryCombatGoal. It gives the
 * goal three things: a synced action id with a duration, a mana pool capped at 10000 and kept
 * through CloverLivingMana, and a predicted aim point. On each server tick it removes a light
 * sword from its main hand once that sword is no longer summoned, updates a purple boss bar for
 * players tracking it, clears the action when its duration runs out, and regenerates mana every 20
 * ticks.
 */
package net.ixnetix.entity;

import java.util.Set;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.network.CloverLemielLightSword;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class PatryEntity extends Monster {
	/**
	 * The action is synced to clients, which read it through combatAction; 0 is the value restored
	 * when no action is timed.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(PatryEntity.class, EntityDataSerializers.INT);
	private int actionTicks;
	public static final int MAX_MANA = 10000;
	/**
	 * Players are added as they start tracking the mob and removed when they stop.
	 */
	private final ServerBossEvent encounterBar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	@Override
	public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer p) {
		super.startSeenByPlayer(p);
		encounterBar.addPlayer(p);
	}
	@Override
	public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer p) {
		super.stopSeenByPlayer(p);
		encounterBar.removePlayer(p);
	}

	public PatryEntity(EntityType<PatryEntity> type, Level level) {
		super(type, level);
		xpReward = 45;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(ACTION, 0);
	}

	public int combatAction() {
		return entityData.get(ACTION);
	}

	/**
	 * The action is cleared by tick after the given number of ticks. With ticks of 0 it is never
	 * cleared automatically, which is how animate(0, 0) resets it outright.
	 */
	public void animate(int action, int ticks) {
		entityData.set(ACTION, action);
		actionTicks = ticks;
	}

	/**
	 * The spend is all or nothing: with 400 mana a cost of 450 returns false and leaves the mana
	 * at 400.
	 */
	public boolean spendMana(int cost) {
		int current = CloverLivingMana.current(this, MAX_MANA);
		if (current < cost)
			return false;
		CloverLivingMana.set(this, current - cost);
		return true;
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.level().isClientSide()) {
			ItemStack held = this.getMainHandItem();
			if (held.is(CloverGravityItems.LEMIEL_LIGHT_SWORD.get()) && !CloverLemielLightSword.isSummoned(this, held)) this.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			encounterBar.setProgress(this.getHealth() / this.getMaxHealth());
			encounterBar.setName(this.getDisplayName());
		}
		if (!level().isClientSide) {
			if (actionTicks > 0 && --actionTicks == 0)
				entityData.set(ACTION, 0);
			// Mana regenerates by 60 per second without a target and 20 with one, so an empty pool
			// refills in about 167 seconds while idle.
			if (isAlive() && tickCount % 20 == 0 && !CloverRestraintGate.blocked(this))
				CloverLivingMana.set(this, Math.min(MAX_MANA, CloverLivingMana.current(this, MAX_MANA) + (getTarget() == null ? 60 : 20)));
		}
	}

	public Vec3 predictedAim(net.minecraft.world.entity.LivingEntity target) {
		// Horizontal velocity is capped at 0.8 blocks per tick (0.64 squared), and the lead time
		// is min(5, distance / 4) ticks. For example, at 12 blocks and full speed the aim point
		// moves 3 ticks × 0.8 = 2.4 blocks ahead.
		Vec3 velocity = target.getDeltaMovement().multiply(1, 0, 1);
		if (velocity.lengthSqr() > .64)
			velocity = velocity.normalize().scale(.8);
		return target.getBoundingBox().getCenter().add(velocity.scale(Math.min(5, distanceTo(target) / 4)));
	}

	public boolean canSpellHit(net.minecraft.world.entity.LivingEntity other) {
		// A spell may hit only valid, non-allied entities that are either players or the opponent
		// assigned to this mob.
		return CloverCharacterCombat.valid(this, other) && !isAlliedTo(other) && (CloverCharacterCombat.assignedOpponent(this, other) || other instanceof Player);
	}

	/**
	 * Sets bit i for each light-magic spell index whose name is in the fixed set, so the mask
	 * follows the spell order in CloverMagicData.
	 */
	public static int spellMask() {
		int magic = net.ixnetix.magic.CloverMagicData.findMagicType("light");
		int mask = 0;
		for (int i = 0; i < net.ixnetix.magic.CloverMagicData.spellCount(magic); i++)
			if (Set.of("Light Swords of Judgement", "Bright Judgment Whip", "Flash of Light", "Healing Ray of Light", "Heaven-Splitting Flash", "Arrows of Judgment", "Light Shaft of Divine Punishment", "Judgment Blade").contains(net.ixnetix.magic.CloverMagicData.spellName(magic, i)))
				mask |= 1 << i;
		return mask;
	}

	@Override
	protected void registerGoals() {
		// The combat goal outranks wandering and looking around. Targeting prefers whoever hurt
		// the mob, then the nearest player.
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new PatryCombatGoal(this));
		goalSelector.addGoal(3, new RandomStrollGoal(this, .8));
		goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.GENERIC_HURT;
	}

	@Override
	public SoundEvent getDeathSound() {
		return SoundEvents.GENERIC_DEATH;
	}

	public static void init(RegisterSpawnPlacementsEvent e) {
		// This replaces the default spawn rule with the shared character check, passing a
		// predicate that matches only PatryEntity.
		e.register(IxnetixModEntities.PATRY.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random, m -> m instanceof PatryEntity), RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 240).add(Attributes.ARMOR, 10).add(Attributes.ARMOR_TOUGHNESS, 2)
				.add(Attributes.ATTACK_DAMAGE, 7).add(Attributes.MOVEMENT_SPEED, .34).add(Attributes.FOLLOW_RANGE, 40)
				.add(Attributes.STEP_HEIGHT, 1.1).add(Attributes.KNOCKBACK_RESISTANCE, .2);
	}
}
