package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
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
 * Spatial mage who fights from range through FinralSupportGoal: he keeps his distance, opens gates
 * to pull allies out of danger or onto a foe's flank, and turns shots back at their shooters.
 * Gates cost mana, which he regains over time.
 */
public class FinralRoulacaseEntity extends Monster {
	public FinralRoulacaseEntity(EntityType<? extends FinralRoulacaseEntity> type, Level world) {
		super(type, world);
		this.xpReward = 35;
		this.setNoAi(false);
	}

	/**
	 * Shows a gate being opened: Finral throws his hand forward.
	 */
	public void castPose() {
		this.swing(InteractionHand.MAIN_HAND, true);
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
		// Priority 1 with MOVE and LOOK flags lets the support goal pre-empt strolling and looking
		// around.
		this.goalSelector.addGoal(1, new FinralSupportGoal(this));
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, FinralRoulacaseEntity::naturalEnemy));
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Regenerates mana once per second: 40 with no target, 10 while targeting, capped at max.
		if (this.tickCount % 20 == 0) {
			int max = CloverMobManaData.maxMana(this);
			CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) + (this.getTarget() == null ? 40 : 10)));
		}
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
		event.register(IxnetixModEntities.FINRAL_ROULACASE.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) ->
				CloverCharacterSpawning.check(type, level, reason, pos, random, FinralRoulacaseEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * The royal knight and spade raid forms start from this builder and replace health, armor,
	 * speed and attack.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 140.0D);
		builder = builder.add(Attributes.ARMOR, 4.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 48.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.0D);
		return builder;
	}
}
