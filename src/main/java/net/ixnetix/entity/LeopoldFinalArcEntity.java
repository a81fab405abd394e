/*
 * Strongest Leopold variant, with the highest stats and experience reward; the combat goal treats
 * it as the veteran. When it has no valid target, every 10 ticks it takes on the nearest target
 * being fought by nearby Fuegoleon or Mereoleona mobs.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LeopoldFinalArcEntity extends LeopoldVermillionEntity {
	public LeopoldFinalArcEntity(EntityType<LeopoldFinalArcEntity> type, Level level) {
		super(type, level);
		xpReward = 70;
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// The search runs only every 10 ticks and only while the current target is not valid.
		if (tickCount % 10 != 0 || CloverCharacterCombat.valid(this, getTarget())) return;
		LivingEntity nearest = null;
		// Candidates are compared by squared distance, so the follow range is squared too; 64
		// becomes 4096.
		double best = getAttributeValue(Attributes.FOLLOW_RANGE);
		best *= best;
		// Comrades count within 28 blocks if they are alive, have a target, and are not this mob's
		// assigned opponent.
		for (Mob comrade : level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(28), mob ->
		(mob instanceof FuegoleonVermillionEntity || mob instanceof MereoleonaEntity) &&
		mob.isAlive() && mob.getTarget() != null && !CloverCharacterCombat.assignedOpponent(this, mob))) {
			var candidate = comrade.getTarget();
			// A candidate must be a valid enemy that is not the comrade itself, is hostile to both
			// mobs, and can be seen.
			if (CloverCharacterCombat.valid(this, candidate) && candidate != comrade && canAttack(candidate) &&
			!isAlliedTo(candidate) && !comrade.isAlliedTo(candidate) && hasLineOfSight(candidate)) {
				double distance = distanceToSqr(candidate);
				if (distance < best) {
					best = distance;
					nearest = candidate;
				}
			}
		}

		// If nothing qualifies, the current target is left as it is.
		if (nearest != null) setTarget(nearest);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		LeopoldVermillionEntity.registerPlacement(event, IxnetixModEntities.LEOPOLD_FINAL_ARC.get());
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 340).add(Attributes.ATTACK_DAMAGE, 11)
		.add(Attributes.ARMOR, 13).add(Attributes.ARMOR_TOUGHNESS, 4).add(Attributes.MOVEMENT_SPEED, .36)
		.add(Attributes.KNOCKBACK_RESISTANCE, .35).add(Attributes.FOLLOW_RANGE, 64).add(Attributes.STEP_HEIGHT, 1.1);
	}
}
