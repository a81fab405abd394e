/*
 * Runs a gunner monster whose fighting lives in CloverJimmy: every server AI step hands him to
 * CloverJimmy.combat after the inherited step, and every server tick first asks CloverJimmy.valid
 * whether he may still exist, discarding him if not. His own goals only retaliate, look around and
 * keep him afloat. He drops no experience, and his spawn rule admits him only through
 * CloverCharacterSpawning.summonedOnly.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverJimmy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Corpse gunner. CloverJimmy steps the volley through volleyTick and drives the aggressive pose
 * the client shows while it shoots.
 */
public class No4JimmyEntity extends Monster {
	/**
	 * Position in the 65-tick volley; reset to 0 whenever Jimmy loses his target or sight of it.
	 */
	public int volleyTick;

	public No4JimmyEntity(EntityType<No4JimmyEntity> type, Level world) {
		super(type, world);
		// Killing him grants no experience.
		this.xpReward = 0;
		this.setNoAi(false);
	}

	@Override
	public void tick() {
		// Only the server checks validity; clients always tick normally.
		if (!(this.level() instanceof ServerLevel level) || CloverJimmy.valid(this, level)) {
			super.tick();
			return;
		}
		// Discarding replaces super.tick, so an invalid Jimmy never runs the tick in which he is
		// removed.
		this.discard();
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Combat runs after the inherited server step, on each AI step of a living, AI-enabled
		// Jimmy.
		CloverJimmy.combat(this);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Retaliation is his only target goal; nothing here makes him seek out nearby players.
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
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
		// REPLACE drops any earlier placement rule for this type, leaving summonedOnly as the only
		// spawn check.
		event.register(IxnetixModEntities.NO_4_JIMMY.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		// A 24-block follow range limits how far he keeps tracking a target.
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28D);
		builder = builder.add(Attributes.MAX_HEALTH, 32.0D);
		builder = builder.add(Attributes.ARMOR, 0.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 24.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
