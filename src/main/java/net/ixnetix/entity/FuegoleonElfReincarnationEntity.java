/*
 * A Fuegoleon variant that keeps FuegoleonVermillionEntity behaviour but awards 65 experience and
 * has its own spawn placement and attribute table.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class FuegoleonElfReincarnationEntity
		extends FuegoleonVermillionEntity {

	public FuegoleonElfReincarnationEntity(
			EntityType<FuegoleonElfReincarnationEntity> type, Level level) {
		super(type, level);
		xpReward = 65;
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Registers spawn placement for this entity type through the inherited helper.
		registerPlacement(event,
				IxnetixModEntities.FUEGOLEON_ELF_REINCARNATION.get());
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from plain Mob defaults, so this chain is the whole attribute table for the type.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 330)
				.add(Attributes.ATTACK_DAMAGE, 10).add(Attributes.ARMOR, 18)
				.add(Attributes.ARMOR_TOUGHNESS, 6)
				.add(Attributes.MOVEMENT_SPEED, .34)
				.add(Attributes.KNOCKBACK_RESISTANCE, .45)
				.add(Attributes.FOLLOW_RANGE, 56)
				.add(Attributes.STEP_HEIGHT, 1.1);
	}
}
