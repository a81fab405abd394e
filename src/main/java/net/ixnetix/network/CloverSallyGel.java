/*
 * Conjures one sticky salamander near Sally, or near an ally if one is given, and aims it at an
 * enemy. It reports success only if the creature was prepared, can see the enemy, is close enough,
 * and was added to the level.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.entity.SallyEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class CloverSallyGel {
	private CloverSallyGel() {
	}

	public static boolean summon(SallyEntity sally, LivingEntity enemy, LivingEntity ally, boolean huge) {
		// Without an ally, Sally herself is the anchor.
		LivingEntity anchor = ally == null ? sally : ally;
		// The standard yaw formula, giving the angle from the anchor toward the enemy.
		float facing = (float) Math.toDegrees(Math.atan2(anchor.getX() - enemy.getX(),
				enemy.getZ() - anchor.getZ()));
		List<StickySalamanderEntity> gels = CloverOrdinaryCorpses.prepare(sally, 1,
				IxnetixModEntities.STICKY_SALAMANDER.get(), spawned -> {
					if (huge) {
						spawned.setHuge();
					} else {
						// A non-huge gel gets a charge of 12, or 32 when an ally is given.
						spawned.setCharge(ally == null ? 12 : 32);
					}
				}, huge ? 9 : ally == null ? 3.5 : 4, anchor, facing);
		if (gels.isEmpty()) {
			return false;
		}
		StickySalamanderEntity gel = gels.getFirst();
		// Because && binds first, the 26-block limit (676 = 26²) applies only to non-huge gels,
		// but line of sight is always required.
		if (!huge && gel.distanceToSqr(enemy) >= 676 || !gel.hasLineOfSight(enemy)) {
			return false;
		}
		// The gel is conjured before it is added to the world, so it already has its target when
		// it appears.
		gel.conjure(sally, enemy, 1);
		ServerLevel level = (ServerLevel) sally.level();
		if (!level.addFreshEntity(gel)) {
			return false;
		}
		level.playSound(null, gel.blockPosition(), SoundEvents.SLIME_BLOCK_PLACE, SoundSource.HOSTILE,
				huge ? 1.7F : 0.9F, huge ? 0.55F : 0.85F);
		return true;
	}
}
