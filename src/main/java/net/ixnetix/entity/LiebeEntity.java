/*
 * Defines a NeoForge monster whose behaviour depends on a synced bond mode: 0 is a ritual boss, 1
 * an offered contract and 2 a small familiar. The mode decides damage, targeting, pushing,
 * picking, saving, despawn and hitbox size. A "ritual_summoner" UUID in persistent data limits the
 * boss fight to that one player. Each tick, mode 2 and above hand off to
 * LiebeContract.familiarTick, while modes 0 and 1 update a red boss bar first; only mode 0 goes on
 * to the reveal timer and LiebeSwordCombat. Removal discards her owned swords and clears the bar.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.ritual.LiebeContract;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LiebeEntity extends Monster {
	/**
	 * Synced so clients know the mode and can resize the hitbox; it starts at 0 through
	 * defineSynchedData.
	 */
	private static final EntityDataAccessor<Integer> BOND_MODE =
			SynchedEntityData.defineId(LiebeEntity.class, EntityDataSerializers.INT);

	/** 0 ritual boss, 1 offered contract, 2 small bonded familiar. */
	public int bondMode() {return entityData.get(BOND_MODE);}

	/**
	 * The server resizes here directly; clients resize when the synced value arrives in
	 * onSyncedDataUpdated.
	 */
	public void setBondMode(int value) {
		entityData.set(BOND_MODE, value);
		refreshDimensions();
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> id) {
		super.onSyncedDataUpdated(id);
		if (id.equals(BOND_MODE)) refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Mode 2 shrinks the hitbox to 0.45 wide and 0.6 tall, and every other mode keeps the
		// entity type's size.
		return bondMode() == 2 ? EntityDimensions.scalable(0.45F, 0.6F)
				: super.getDefaultDimensions(pose);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Only mode 0 takes damage. Once a summoner is recorded, the source entity must carry that
		// UUID, so a zombie's hit or entity-less damage such as a fall returns false.
		return bondMode() == 0
				&& (!getPersistentData().hasUUID("ritual_summoner")
						|| source.getEntity() != null
								&& getPersistentData().getUUID("ritual_summoner").equals(source.getEntity().getUUID()))
				&& super.hurt(source, amount);
	}

	@Override public boolean isPushable() {return bondMode() == 0 && !getPersistentData().hasUUID("ritual_summoner") && super.isPushable();}
	/**
	 * A null target always passes so the target can be cleared. With a summoner recorded, every
	 * other entity is refused, and that also limits HurtByTargetGoal's retaliation.
	 */
	@Override public void setTarget(LivingEntity target) {
		if (target == null || !getPersistentData().hasUUID("ritual_summoner")
				|| getPersistentData().getUUID("ritual_summoner").equals(target.getUUID()))
			super.setTarget(target);
	}

	/** True when either entity is a summoned ritual boss and the other is not its summoner. */
	public static boolean blocksRitualInteraction(Entity first, Entity second) {
		return ritualOutsider(first, second) || ritualOutsider(second, first);
	}

	/**
	 * True for a mode-0 Liebe with a summoner when the other entity is null or has a different
	 * UUID.
	 */
	private static boolean ritualOutsider(Entity possible, Entity other) {
		return possible instanceof LiebeEntity l
				&& l.bondMode() == 0
				&& l.getPersistentData().hasUUID("ritual_summoner")
				&& (other == null || !l.getPersistentData().getUUID("ritual_summoner").equals(other.getUUID()));
	}

	/**
	 * The familiar can't be picked and isn't written to saves. Only the boss can be seen as an
	 * enemy or despawn.
	 */
	@Override public boolean isPickable() {return bondMode() < 2 && super.isPickable();}
	@Override public boolean canBeSeenAsEnemy() {return bondMode() == 0 && super.canBeSeenAsEnemy();}
	@Override public boolean shouldBeSaved() {return bondMode() < 2 && super.shouldBeSaved();}
	@Override public void checkDespawn() {if (bondMode() == 0) super.checkDespawn();}

	@Override public void addAdditionalSaveData(CompoundTag nbt) {super.addAdditionalSaveData(nbt); nbt.putInt("LiebeBondMode", bondMode());}
	/**
	 * A tag without the key reads as 0, so such an entity loads as a ritual boss; setBondMode also
	 * refreshes the size.
	 */
	@Override public void readAdditionalSaveData(CompoundTag nbt) {super.readAdditionalSaveData(nbt); setBondMode(nbt.getInt("LiebeBondMode"));}

	@Override
	protected net.minecraft.world.InteractionResult mobInteract(Player player, InteractionHand hand) {
		// While the contract is offered, only the summoner, as a server player, reopens it.
		// Everyone else still gets a success result, which ends the interaction before vanilla
		// handling.
		if (bondMode() == 1) {
			if (player instanceof ServerPlayer sp
					&& getPersistentData().hasUUID("ritual_summoner")
					&& getPersistentData().getUUID("ritual_summoner").equals(player.getUUID()))
				net.ixnetix.ritual.LiebeContract.reopen(sp, this);
			return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
		}
		return super.mobInteract(player, hand);
	}

	/**
	 * Belongs to this instance, isn't saved, and its viewers are managed each tick by
	 * updateRitualBoss.
	 */
	private final ServerBossEvent ritualBoss = new ServerBossEvent(
			Component.literal("Liebe"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

	public ServerBossEvent ritualBossBar() {return ritualBoss;}

	private void updateRitualBoss() {
		if (bondMode() != 0) {
			ritualBoss.removeAllPlayers();
			return;
		}
		if (!(level() instanceof ServerLevel serverLevel)) return;

		Player summoner = getPersistentData().hasUUID("ritual_summoner")
				? serverLevel.getPlayerByUUID(getPersistentData().getUUID("ritual_summoner")) : null;
		// The loop iterates a copy because it removes players during iteration. A viewer is
		// dropped if it is not the summoner, either side is dead, or it is farther than 64 blocks
		// (4096 squared).
		for (ServerPlayer viewer : List.copyOf(ritualBoss.getPlayers()))
			if (viewer != summoner || !viewer.isAlive() || !isAlive() || distanceToSqr(viewer) > 64 * 64)
				ritualBoss.removePlayer(viewer);

		if (isAlive() && summoner instanceof ServerPlayer sp && sp.isAlive() && distanceToSqr(sp) <= 64 * 64)
			ritualBoss.addPlayer(sp);
		// With 125 of 250 health the bar reads 0.5; the clamp keeps overhealing or negative health
		// within 0 to 1.
		ritualBoss.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
	}

	@Override
	public void die(DamageSource source) {
		// Clears the bar at death so viewers aren't left with a stale bar.
		ritualBoss.removeAllPlayers();
		super.die(source);
	}

	private static final EntityDataAccessor<Boolean> CONTROLLING =
			SynchedEntityData.defineId(LiebeEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(CONTROLLING, false);
		builder.define(BOND_MODE, 0);
	}

	/** While set, the client locks her body and head to her facing. */
	public boolean controllingSwords() {return entityData.get(CONTROLLING);}
	/**
	 * Only ever sets the flag to true here.
	 */
	public void showSwordControl() {entityData.set(CONTROLLING, true);}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// Runs server-side only, and only for destroying removals such as being killed or
		// discarded, not chunk unloads. It discards owned swords with a non-negative index within
		// 80 blocks.
		if (!level().isClientSide && reason.shouldDestroy()) for (var sword : level().getEntitiesOfClass(
				AntiMagicSwordProjectileEntity.class, getBoundingBox().inflate(80),
				s -> s.liebeSwordIndex() >= 0 && s.getOwner() == this)) sword.discard();
		ritualBoss.removeAllPlayers();
		super.remove(reason);
	}

	public LiebeEntity(EntityType<LiebeEntity> type, Level world) {
		super(type, world);
		// Gives no experience and never drops the mainhand item.
		xpReward = 0;
		setDropChance(EquipmentSlot.MAINHAND, 0f);
		setNoAi(false);
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		// The familiar skips the boss bar and combat entirely. Mode 1 still calls
		// updateRitualBoss, which empties the bar, and then stops.
		if (bondMode() >= 2) {LiebeContract.familiarTick(this); return;}
		updateRitualBoss();
		if (bondMode() == 1) return;
		// Once game time reaches the stored tick, AI comes back on and the key is removed, so this
		// runs once.
		if (!level().isClientSide && getPersistentData().contains("ritual_reveal_until")
				&& level().getGameTime() >= getPersistentData().getLong("ritual_reveal_until")) {
			setNoAi(false);
			getPersistentData().remove("ritual_reveal_until");
		}
		net.ixnetix.ritual.LiebeSwordCombat.tick(this);
		// Client-side, body and head yaw are pinned to her facing while swords are controlled.
		if (level().isClientSide && controllingSwords()) {
			yBodyRot = getYRot();
			setYHeadRot(getYRot());
		}
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnGroupData) {
		SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, spawnGroupData);
		// Only spawn-egg spawns get the liebe_spawn_egg_combat flag.
		if (reason == MobSpawnType.SPAWN_EGG)
			getPersistentData().putBoolean("liebe_spawn_egg_combat", true);
		return result;
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Melee pauses while "sword_start" is present, so sword attacks and melee don't overlap.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2D, false) {
			@Override public boolean canUse() {return !mob.getPersistentData().contains("sword_start") && super.canUse();}
			@Override public boolean canContinueToUse() {return !mob.getPersistentData().contains("sword_start") && super.canContinueToUse();}
			// Reach is squared distance below own width squared plus target width: with both 0.6
			// wide that is 0.36 + 0.6 = 0.96, about 0.98 blocks.
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Reuses the generic hurt sound, looked up by its registry id.
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Natural spawns need a non-peaceful difficulty, darkness and the standard mob rules;
		// REPLACE overrides any earlier predicate for this type.
		event.register(IxnetixModEntities.LIEBE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> world.getDifficulty() != Difficulty.PEACEFUL
						&& Monster.isDarkEnoughToSpawn(world, pos, random) && Mob.checkMobSpawnRules(entityType, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * Base boss stats: 250 health, 8 armor and 10 attack damage on top of the default mob
	 * attributes.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 250);
		builder = builder.add(Attributes.ARMOR, 8);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 10);
		builder = builder.add(Attributes.FOLLOW_RANGE, 40);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.0);
		builder = builder.add(Attributes.ARMOR_TOUGHNESS, 2);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.35);
		return builder;
	}
}
