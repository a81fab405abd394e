/*
 * Royal Knight variant of the Finral mob: it raises the experience reward, registers its own
 * ground spawn rule, and builds its attributes on top of the base Finral attribute set.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class FinralRoyalKnightEntity extends FinralRoulacaseEntity {
	public FinralRoyalKnightEntity(EntityType<? extends FinralRoyalKnightEntity> type, Level world) {
		super(type, world);
		this.xpReward = 55;
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any existing placement rule for this type. The predicate given to
		// CloverCharacterSpawning.check is a FinralRoulacaseEntity instance test, which every
		// Finral subclass passes, this one included.
		event.register(IxnetixModEntities.FINRAL_ROYAL_KNIGHT.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) ->
				CloverCharacterSpawning.check(type, level, reason, pos, random, FinralRoulacaseEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Each add for an attribute the base builder already set replaces the base value.
		return FinralRoulacaseEntity.createAttributes()
				.add(Attributes.MAX_HEALTH, 190)
				.add(Attributes.ARMOR, 6)
				.add(Attributes.MOVEMENT_SPEED, 0.32)
				.add(Attributes.ATTACK_DAMAGE, 4);
	}
}
