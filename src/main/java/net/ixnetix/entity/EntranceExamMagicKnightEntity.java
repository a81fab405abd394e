/*
 * Defines the entrance exam examiner as a pathfinding mob. Its only goals are floating and
 * looking, at players or around, so it registers no walking or attack goal. It cannot be pushed
 * and never despawns with distance. Its attributes give it high health, armor and full knockback
 * resistance, so it holds its ground when hit.
 */
package net.ixnetix.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The examiner who stands in an entrance exam hall. CloverEntranceExamServerHandler places it,
 * keeps it in its spot without AI, takes the players' registrations through it and keeps it
 * unharmed; it never fights.
 */
public class EntranceExamMagicKnightEntity extends PathfinderMob {
	public EntranceExamMagicKnightEntity(EntityType<EntranceExamMagicKnightEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Priority 0 runs ahead of the look goals and keeps the examiner's head above water.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Turns the head toward a player within 8 blocks. Otherwise the random look goal at
		// priority 2 can take the look control.
		this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 100.0D);
		builder = builder.add(Attributes.ARMOR, 10.0D);
		// A resistance of 1.0 cancels knockback entirely, so hits never move the examiner off its
		// spot.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16.0D);
		return builder;
	}
}
