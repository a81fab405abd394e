/*
 * Spade Raid variant of the Finral mob, built on the Royal Knight: it raises the experience reward
 * again, registers its own spawn rule and supplies a tougher attribute set.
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

public class FinralSpadeRaidEntity extends FinralRoyalKnightEntity {
	public FinralSpadeRaidEntity(EntityType<FinralSpadeRaidEntity> type, Level world) {
		super(type, world);
		// This runs after the super constructor has set 55, so 75 is the final reward.
		this.xpReward = 75;
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.FINRAL_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) ->
				CloverCharacterSpawning.check(type, level, reason, pos, random, FinralRoulacaseEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Built from the base Finral attributes rather than the Royal Knight's, so only the four
		// values added here differ from the base set.
		return FinralRoulacaseEntity.createAttributes()
				.add(Attributes.MAX_HEALTH, 260)
				.add(Attributes.ARMOR, 8)
				.add(Attributes.MOVEMENT_SPEED, 0.34)
				.add(Attributes.ATTACK_DAMAGE, 4);
	}
}
