/*
 * Drives a melee monster that, on the server, spends regenerating mana to cast Trap spells at its
 * current target. Each aiStep first refills mana. It then either counts down a preparation already
 * in progress, or, once nextCast has passed, picks a trap with chooseTrap and starts preparing it.
 * The chosen trap and its start tick go into synced entity data so clients can animate the cast
 * through runePose. When the countdown ends, placeTrap spawns a TrapSpellEntity. Subclasses change
 * the behaviour by overriding chooseTrap, counterOrigin and placeTrap.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverParalysisTrapHandler;
import net.ixnetix.network.CloverSealedCounter;
import net.ixnetix.network.CloverSecretCounterHandler;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ZoraIdealeEntity extends Monster {

	public ZoraIdealeEntity(EntityType<? extends ZoraIdealeEntity> type, Level world) {
		super(type, world);
		xpReward = 24;
		setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.1, true));
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(3, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, BanditEntity.class, true));
		// Third-priority targeting checks, at a random interval of 15, for a visible Monster whose
		// entity type is registered under the "minecraft" namespace. Monsters registered under any
		// other namespace are never picked by this goal.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Monster.class, 15, true, false, enemy -> BuiltInRegistries.ENTITY_TYPE.getKey(enemy.getType()).getNamespace().equals("minecraft")));
	}

	/**
	 * Each trap pairs a mana cost with a preparation time in ticks. ordinal()+1 is the value
	 * written to CAST, so reordering the constants changes the ids that clients read.
	 */
	protected enum Trap {
		COUNTER(75, 30),
		BODY(500, 40),
		PARALYSIS(100, 20),
		SECRET(650, 30);

		final int cost, preparation;

		Trap(int cost, int preparation) {
			this.cost = cost;
			this.preparation = preparation;
		}
	}

	/**
	 * Synced id of the trap being prepared: 0 means idle, otherwise it is the Trap ordinal plus
	 * one, so PARALYSIS is 3.
	 */
	private static final EntityDataAccessor<Integer> CAST = SynchedEntityData
		.defineId(ZoraIdealeEntity.class, EntityDataSerializers.INT);
	/**
	 * Game tick at which the current preparation began, synced so the client can work out how far
	 * into the cast the pose is.
	 */
	private static final EntityDataAccessor<Long> CAST_START = SynchedEntityData
		.defineId(ZoraIdealeEntity.class, EntityDataSerializers.LONG);

	/**
	 * Trap being prepared on the server, or null when idle; it changes together with CAST when a
	 * cast starts and in endPreparation.
	 */
	private Trap preparing;
	/**
	 * castTicks counts down the remaining preparation; nextCast is the tickCount before which no
	 * new cast may start.
	 */
	private int castTicks, nextCast;
	/**
	 * tickCount from which BODY may be chosen again, set 360 ticks after one is placed.
	 */
	private int bodyReady;
	/**
	 * Set true when a COUNTER is placed and reset when PARALYSIS or SECRET is placed, so COUNTER
	 * is not chosen again by the base rule until another trap follows; placing BODY leaves it
	 * unchanged.
	 */
	private boolean plantedCounter;

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(CAST, 0);
		builder.define(CAST_START, 0L);
	}

	public boolean drawingGroundRune() {
		return entityData.get(CAST) == Trap.PARALYSIS.ordinal() + 1;
	}

	/**
	 * Returns a 0 to 1 blend that rises over the first 4 ticks of the cast and falls over the last
	 * 4. For PARALYSIS (20 ticks), age 2 gives 2/4 = 0.5, age 10 gives min(10,10)/4 = 2.5 clamped
	 * to 1, and age 19 gives 1/4 = 0.25.
	 */
	public float runePose(float partialTick) {
		int id = entityData.get(CAST);
		if (id == 0) return 0;
		float age = level().getGameTime() - entityData.get(CAST_START) + partialTick;
		int duration = Trap.values()[id - 1].preparation;
		return Mth.clamp(Math.min(age, duration - age) / 4.0f, 0.0f, 1.0f);
	}

	/**
	 * Clears both the server field and the synced id, so the client pose ends as well.
	 */
	private void endPreparation() {
		preparing = null;
		entityData.set(CAST, 0);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(level() instanceof ServerLevel server)) return;
		// A disabled AI or a committed sealed counter cancels any preparation without placing the
		// trap or charging mana.
		if (isNoAi() || CloverSealedCounter.committed(this)) {
			if (preparing != null) endPreparation();
			return;
		}

		int maxMana = CloverMobManaData.maxMana(this);
		int mana = CloverLivingMana.current(this, maxMana);
		// Every 20 ticks mana regenerates by 20 with no target or by 5 with one, capped at
		// maxMana. The local mana is updated too, so the checks below see the new value.
		if (tickCount % 20 == 0 && mana < maxMana)
			CloverLivingMana.set(this, mana = Math.min(maxMana, mana + (getTarget() == null ? 20 : 5)));

		LivingEntity target = getTarget();
		// Losing a valid target, targeting an ally or being paralyzed aborts the cast; no mana was
		// charged yet, so nothing needs refunding.
		if (!CloverCharacterCombat.valid(this, target) || isAlliedTo(target)
			|| CloverParalysisTrapHandler.paralyzed(this)) {
			endPreparation();
			return;
		}

		// While preparing, the mob stands still facing the target and emits ash every fourth tick.
		if (preparing != null) {
			getNavigation().stop();
			getLookControl().setLookAt(target, 35.0f, 35.0f);
			if (castTicks % 4 == 0)
				server.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.8, getZ(), 6, 0.3, 0.35, 0.3, 0.01);
			if (--castTicks > 0) return;
			// Mana and line of sight are checked again at release because both can change during
			// preparation. Cost is deducted only when placeTrap reports success.
			if (mana >= preparing.cost && hasLineOfSight(target)
				&& placeTrap(server, target, preparing)) {
				CloverLivingMana.set(this, mana - preparing.cost);
				if (preparing == Trap.BODY) bodyReady = tickCount + 360;
				else plantedCounter = preparing == Trap.COUNTER;
				// A successful cast waits 85 ticks before the next one; a failed one retries after
				// 30.
				nextCast = tickCount + 85;
			} else nextCast = tickCount + 30;
			endPreparation();
			return;
		}

		// No new cast while a secret counter is armed, during cooldown, beyond 24 blocks (576 is
		// 24 squared) or without line of sight.
		if (CloverSecretCounterHandler.armed(this) || tickCount < nextCast
			|| distanceToSqr(target) > 576.0 || !hasLineOfSight(target)) return;

		Trap choice = chooseTrap(target, mana);
		// chooseTrap can return a trap the mob cannot afford. The mob then sets no cooldown and
		// re-evaluates on the next tick.
		if (mana < choice.cost) return;
		preparing = choice;
		entityData.set(CAST_START, level().getGameTime());
		entityData.set(CAST, choice.ordinal() + 1);
		castTicks = choice.preparation;
		swing(InteractionHand.MAIN_HAND);
	}

	/**
	 * Picks BODY when health is below 55% of max, its cooldown has passed and 500 mana is
	 * available. Otherwise it picks COUNTER when the target is farther than 6 blocks (squared
	 * distance 36) and plantedCounter is false, else PARALYSIS. With 120 max health, BODY becomes
	 * possible below 66 health.
	 */
	protected Trap chooseTrap(LivingEntity target, int mana) {
		return getHealth() < getMaxHealth() * 0.55 && tickCount >= bodyReady && mana >= Trap.BODY.cost
			? Trap.BODY : distanceToSqr(target) > 36.0 && !plantedCounter ? Trap.COUNTER : Trap.PARALYSIS;
	}

	/**
	 * Start point for a COUNTER trap; the base uses its own eyes and subclasses may move it.
	 */
	protected Vec3 counterOrigin(LivingEntity target) {
		return getEyePosition();
	}

	protected boolean placeTrap(ServerLevel server, LivingEntity target, Trap type) {
		return placeTrap(server, this, target, type,
			type == Trap.COUNTER ? counterOrigin(target) : getEyePosition());
	}

	/**
	 * Shared placement that takes the caster explicitly. It computes the facing from the start
	 * point toward the target's eyes, adjusts the point by trap type, then spawns and configures a
	 * TrapSpellEntity and returns whether placeAshTrap accepted it.
	 */
	static boolean placeTrap(ServerLevel server, Mob caster, LivingEntity target, Trap type, Vec3 point) {
		Vec3 direction = target.getEyePosition().subtract(point).normalize();
		if (type == Trap.PARALYSIS) {
			// Aim the ground rune where the target will be in a few ticks
			Vec3 predicted = target.position().add(target.getDeltaMovement().scale(5.0));
			// Casts a ray from 1 block above to 3 blocks below the target's position predicted 5
			// ticks ahead at its current velocity, to find the floor there.
			BlockHitResult ground = server.clip(new ClipContext(predicted.add(0.0, 1.0, 0.0), predicted.add(0.0, -3.0, 0.0),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
			// Only the top face of a block can hold the ground rune; missing the floor or hitting
			// a side fails the cast.
			if (ground.getType() != HitResult.Type.BLOCK
				|| ground.getDirection() != Direction.UP) return false;
			// The rune sits 0.04 above the surface and faces straight up.
			point = ground.getLocation().add(0.0, 0.04, 0.0);
			direction = new Vec3(0.0, 1.0, 0.0);
		} else if (type == Trap.COUNTER) {
			// The counter is pushed up to 2.5 blocks from the origin toward the target, stopping
			// where the ray meets a block collider.
			point = server.clip(new ClipContext(point, point.add(direction.scale(2.5)),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster)).getLocation();
		}
		// If create returns null, nothing is spawned and the cast counts as failed.
		TrapSpellEntity trap = IxnetixModEntities.TRAP_SPELL.get().create(server);
		if (trap == null) return false;
		trap.setOwner(caster);
		trap.setPos(point);
		trap.setFacing(direction);
		trap.setParalysis(type == Trap.PARALYSIS);
		trap.setBodyBound(type == Trap.BODY);
		// Marks the trap in its persistent data with a flag identifying it as placed by a Zora
		// NPC.
		trap.getPersistentData().putBoolean("ixnetix_zora_npc_trap", true);
		return trap.placeAshTrap(server, caster);
	}

	/**
	 * Other ZoraIdealeEntity instances and entities that AstaEntity treats as protected allies
	 * count as allies, unless CloverCharacterCombat marks them as this mob's assigned opponent.
	 */
	@Override
	public boolean isAlliedTo(Entity entity) {
		return super.isAlliedTo(entity)
			|| (!CloverCharacterCombat.assignedOpponent(this, entity)
			&& (entity instanceof ZoraIdealeEntity || AstaEntity.isProtectedAlly(entity)));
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
	 * Replaces the ground spawn placement for this type and delegates the check to
	 * CloverCharacterSpawning, with a predicate matching any ZoraIdealeEntity.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.ZORA_IDEALE.get(), SpawnPlacementTypes.ON_GROUND,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			(entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world,
				reason, pos, random, t -> t instanceof ZoraIdealeEntity),
			RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 120);
		builder = builder.add(Attributes.ARMOR, 4);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 6);
		builder = builder.add(Attributes.FOLLOW_RANGE, 32);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
