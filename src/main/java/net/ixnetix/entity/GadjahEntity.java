/*
 * A mob that strolls, watches nearby players and takes a target only from whoever hurts it, then
 * chases it with a melee goal. A main-hand click on the server turns it toward the player and
 * passes the player and mob to GadjahTraining.speak. Its ground spawn placement and base
 * attributes are set through static hooks that registration calls.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.GadjahTraining;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Rune mentor of the Heart Kingdom. Speaking to him assesses a player's Magic Stage and starts
 * the rune lesson in GadjahTraining; he only fights back when attacked.
 */
public class GadjahEntity extends PathfinderMob {
	public GadjahEntity(EntityType<GadjahEntity> type, Level world) {
		super(type, world);
		// Experience dropped when a player kills it.
		this.xpReward = 20;
		this.setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Priority 0 keeps it swimming upward even while a fight is running.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Runs only once HurtByTargetGoal sets a target; speed 1.1 times base, and false drops the
		// chase when the target is out of sight.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.1, false));
		// Priority 3 yields to the melee goal, so it stops wandering while fighting.
		this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.6));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
	}

	/**
	 * A player who is its current attacker target falls through to the default handling, so an
	 * enemy cannot open a lesson mid-fight.
	 */
	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Only the main hand speaks, so one click gives one answer.
		if (hand != InteractionHand.MAIN_HAND || this.getTarget() == player)
			return super.mobInteract(player, hand);
		// Only the server copy runs the lesson, so it runs once per click and not also on the
		// client.
		if (player instanceof ServerPlayer serverPlayer) {
			this.getLookControl().setLookAt(player);
			GadjahTraining.speak(serverPlayer, this);
		}
		// Returns SUCCESS on the client, so the arm swings, and CONSUME on the server.
		return InteractionResult.sidedSuccess(this.level().isClientSide());
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		// Returning false keeps it from despawning when no player is near.
		return false;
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
	 * Ground placement at the highest motion-blocking block that is not leaves, with vanilla mob
	 * spawn checks; REPLACE overrides any earlier placement for this type.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		// CloverNaturalPopulation keeps natural spawns to the Heart Kingdom, one Gadjah at a time.
		event.register(IxnetixModEntities.GADJAH.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				Mob::checkMobSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 120.0D);
		builder = builder.add(Attributes.ARMOR, 4.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 6.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 32.0D);
		// Step height 0.6 lets it walk up slabs but not full blocks.
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
