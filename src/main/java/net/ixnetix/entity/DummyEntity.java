package net.ixnetix.entity;

import net.ixnetix.testing.CloverDummy;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Training dummy. It stands still and never despawns; CloverDummy turns it toward its target and
 * casts for it, keeps it at full health and counts the damage it takes.
 */
public class DummyEntity extends Monster {
	public DummyEntity(EntityType<DummyEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level() instanceof ServerLevel && this.isAlive())
			CloverDummy.tick(this);
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.0D);
		builder = builder.add(Attributes.MAX_HEALTH, 20.0D);
		builder = builder.add(Attributes.ARMOR, 0.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1.0D);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 64.0D);
		return builder;
	}
}
