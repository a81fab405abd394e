/*
 * Predicts where an entity will be after a number of ticks, by stepping copies of its position and
 * velocity and never changing the entity. Projectiles move by ray casts and stop at the first
 * block hit. Other entities collide their box with blocks, and each blocked axis of velocity is
 * zeroed. After each step, gravity and drag are applied according to the entity's type.
 */
package net.ixnetix.network;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Projects an entity's path through gravity, drag and block collisions for a number of ticks. */
public final class CloverFuturePrediction {
	public static Vec3 predict(Entity entity, Vec3 velocity) {
		// Defaults to 20 ticks.
		return predict(entity, velocity, 20);
	}

	public static Vec3 predict(Entity entity, Vec3 velocity, int ticks) {
		// A grounded entity that is barely moving is predicted to stay where it is.
		if (entity.onGround() && velocity.lengthSqr() < 1.0E-5)
			return entity.position();
		Vec3 position = entity.position();
		AABB box = entity.getBoundingBox();
		boolean ballistic = entity instanceof Projectile || entity instanceof FallingBlockEntity
				|| entity instanceof ItemEntity;
		// Gravity per tick: 0.05 for arrows, 0.03 for other projectiles, 0.04 for falling blocks
		// and items, 0.08 otherwise, and 0 without gravity.
		double gravity = entity.isNoGravity() ? 0.0
				: entity instanceof AbstractArrow ? 0.05
						: entity instanceof Projectile ? 0.03
								: ballistic ? 0.04 : 0.08;
		for (int tick = 0; tick < ticks; tick++) {
			if (entity instanceof Projectile) {
				Vec3 to = position.add(velocity);
				BlockHitResult hit = entity.level().clip(new ClipContext(position, to,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
				// Returns the exact hit point as soon as a block is struck.
				if (hit.getType() != HitResult.Type.MISS)
					return hit.getLocation();
				position = to;
			} else {
				Vec3 allowed = Entity.collideBoundingBox(entity, velocity, box,
						entity.level(), List.of());
				position = position.add(allowed);
				box = box.move(allowed);
				// An axis whose allowed move differs from the requested one by more than 1e-4 was
				// blocked, so its velocity is zeroed.
				velocity = new Vec3(Math.abs(allowed.x - velocity.x) > 1.0E-4 ? 0.0 : velocity.x,
						Math.abs(allowed.y - velocity.y) > 1.0E-4 ? 0.0 : velocity.y,
						Math.abs(allowed.z - velocity.z) > 1.0E-4 ? 0.0 : velocity.z);
			}
			// Water is checked on the entity now, not at the predicted position; arrows get drag
			// before gravity, while the other ballistic types get gravity before drag.
			if (entity instanceof AbstractArrow) {
				velocity = velocity.scale(entity.isInWater() ? 0.6 : 0.99).add(0, -gravity, 0);
			} else {
				velocity = velocity.add(0, -gravity, 0);
				if (ballistic)
					velocity = velocity.scale(entity.isInWater() ? 0.8 : 0.99);
			}
		}
		return position;
	}
}
