/*
 * Middle-tier Leopold variant: it shares the base class's fire spell kit and spawn rule, with
 * higher health, damage, armor and follow range and a 45 experience reward. As a subclass with its
 * own type it gets the full spell selection, but not the veteran bonuses.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LeopoldHeartKingdomEntity extends LeopoldVermillionEntity {
	public LeopoldHeartKingdomEntity(EntityType<LeopoldHeartKingdomEntity> type, Level level) {
		super(type, level);
		xpReward = 45;
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		LeopoldVermillionEntity.registerPlacement(event, IxnetixModEntities.LEOPOLD_HEART_KINGDOM.get());
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Health 210 and follow range 48 sit between the base type's 120 and 32 and the final
		// arc's 340 and 64.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 210).add(Attributes.ATTACK_DAMAGE, 8)
		.add(Attributes.ARMOR, 7).add(Attributes.ARMOR_TOUGHNESS, 2).add(Attributes.MOVEMENT_SPEED, .34)
		.add(Attributes.KNOCKBACK_RESISTANCE, .2).add(Attributes.FOLLOW_RANGE, 48).add(Attributes.STEP_HEIGHT, 1);
	}
}
