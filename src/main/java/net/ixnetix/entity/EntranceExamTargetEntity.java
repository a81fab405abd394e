package net.ixnetix.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Floating target of the entrance exam's power and control tests. CloverEntranceExamServerHandler
 * places, moves, scores and removes it; the target itself never moves or fights.
 */
public class EntranceExamTargetEntity extends Mob {
	public EntranceExamTargetEntity(EntityType<EntranceExamTargetEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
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
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.0D);
		builder = builder.add(Attributes.MAX_HEALTH, 100.0D);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 0.0D);
		return builder;
	}
}
