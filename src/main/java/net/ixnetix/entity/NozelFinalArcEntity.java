/*
 * Declares a stronger Nozel variant whose finalArc returns true, which lowers the base of the
 * combat goal's post-cast wait from 26 to 18. It also sets a higher experience reward and
 * registers its attributes and spawn placement.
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

public class NozelFinalArcEntity extends NozelSilvaEntity {
	public NozelFinalArcEntity(EntityType<? extends NozelFinalArcEntity> type, Level level) {
		super(type, level);
		xpReward = 80;
	}

	@Override
	public boolean finalArc() {
		return true;
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Values added here for attributes the parent builder already sets take the place of the
		// parent's values.
		return NozelSilvaEntity.createAttributes().add(Attributes.MAX_HEALTH, 360.0).add(Attributes.ARMOR, 18.0)
				.add(Attributes.ARMOR_TOUGHNESS, 3.0).add(Attributes.ATTACK_DAMAGE, 10.0)
				.add(Attributes.MOVEMENT_SPEED, 0.32).add(Attributes.KNOCKBACK_RESISTANCE, 0.35);
	}

	public static void init(RegisterSpawnPlacementsEvent e) {
		// The spawn check's predicate matches any NozelSilvaEntity instance, this subclass
		// included; REPLACE overrides any placement already registered for this type.
		e.register(IxnetixModEntities.NOZEL_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random,
						NozelSilvaEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
