/*
 * Fires a straight flame beam on the server. fire traces from the origin to its block-clipped end
 * in 1.5-block steps, cutting the beam short at the first reflector, shell, shield or guard
 * intercept. It then sends one visual packet to nearby players and burns living enemies along the
 * remaining length. Visual 8 spreads that damage over eight frames, each covering an eighth of the
 * beam, while every other visual hits in one pass. width gives the beam radius at a distance and
 * serves both the broad-phase box and the per-target distance test.
 */
package net.ixnetix.network;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

final class CloverFlameStream {
	private CloverFlameStream() {
	}

	/**
	 * Visual 4 uses CloverLeoRugiens.width, visual 8 the spiral radius at 1.6 times scale, and
	 * every other visual the spiral radius with the flag set only for 6.
	 */
	static double width(double distance, float scale, int visual) {
		if (visual == 4)
			return CloverLeoRugiens.width(distance, scale);
		if (visual == 8)
			return CloverSpiralFlame.radius(distance, scale * 1.6F, false);
		return CloverSpiralFlame.radius(distance, scale, visual == 6);
	}

	static void fire(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, float scale, double range,
			float damage, CloverSpellBudget budget, int visual, boolean original) {
		Vec3 end = CloverLampOfAvior.clip(level, caster, from,
				CloverLampOfAvior.loadedEnd(level, from, dir, range)).getLocation();
		double length = from.distanceTo(end);
		UUID id = CloverSharedCast.spellId();
		// With length 4 the steps are 0–1.5, 1.5–3 and 3–4, because next is clamped to length.
		for (double d = 0.0; d < length; d += 1.5) {
			Vec3 start = from.add(dir.scale(d));
			Vec3 next = from.add(dir.scale(Math.min(d + 1.5, length)));
			boolean stopped = CloverProjectileInteractions.stepLiving(level, id, caster,
					start, next, scale, damage, () -> {
			}, (owner, reflected, factor, speed) -> {
				if (original)
					fire(level, owner, CloverFullReflection.returnOrigin(start),
							reflected.normalize(), scale, range, damage * factor, budget, visual, false);
			}, () -> {
			});
			// A stop inside stepLiving cuts the beam at the start of the segment rather than at a
			// contact point.
			if (stopped) {
				end = start;
				break;
			}
			// The checks run in a fixed order; the first contact ends the trace and becomes the
			// beam's end.
			CloverCarl.Contact shell = CloverCarl.contact(level, caster,
					start, next, Double.MAX_VALUE);
			if (shell != null) {
				CloverCarl.strike(shell, damage);
				end = shell.point();
				break;
			}
			CloverSilverShields.Contact shield = CloverSilverShields.contact(level,
					caster, start, next, Double.MAX_VALUE);
			if (shield != null) {
				CloverSilverShields.strike(shield, damage);
				end = shield.point();
				break;
			}
			Vec3 guard = CloverScutumServerHandler.interceptSpell(level, start, next, damage, caster);
			if (guard != null) {
				end = guard;
				break;
			}
		}
		double reach = from.distanceTo(end);
		Vec3 middle = from.lerp(end, .5);
		// The send radius grows with the beam: a 30-block beam reaches players within 72 + 15 = 87
		// blocks of its midpoint.
		PacketDistributor.sendToPlayersNear(level, null, middle.x, middle.y, middle.z, 72 + reach / 2, new CloverAviorPayload(caster.getId(),
				from, end, scale, -1, original, visual, List.of(dir)));
		if (visual == 8) {
			// One struck set is shared by all eight frames, so a target that moves into a later
			// segment is still burned only once.
			HashSet<UUID> struck = new HashSet<>();
			// The beam advances over eight ticks, one segment per tick
			for (int frame = 0; frame < 8; frame++) {
				// For reach 16, frame 0 covers 0–2 and frame 7 covers 14–16.
				final double start = reach * frame / 8.0;
				final double stop = reach * (frame + 1) / 8.0;
				final boolean last = frame + 1 == 8;
				Runnable advance = () -> {
					// A delayed frame skips its hit if the caster has died, been removed or
					// changed level, but the last frame still forgets the spell id.
					if (caster.isAlive() && !caster.isRemoved() && caster.level() == level)
						hit(level, caster, from, dir, start, stop, scale, damage, budget, visual, struck, id);
					if (last)
						CloverProjectileInteractions.forget(id);
				};
				// Frame 0 runs at once; later frames are queued with a delay equal to their frame
				// index.
				if (frame == 0)
					advance.run();
				else IxnetixMod.queueServerWork(frame, advance);
			}
		} else {
			hit(level, caster, from, dir, 0, reach, scale, damage, budget, visual, null, id);
			CloverProjectileInteractions.forget(id);
		}
	}

	private static void hit(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double start, double reach,
			float scale, float damage, CloverSpellBudget budget, int visual, Set<UUID> struck, UUID id) {
		// The box spans this segment only and is inflated by the width at its far end.
		AABB box = new AABB(from.add(dir.scale(start)), from.add(dir.scale(reach))).inflate(width(reach, scale, visual));
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> CloverBarrierCaster.enemy(caster, e) && !CloverManaSenseServerHandler.isSpellEntity(e))) {
			Vec3 center = target.getBoundingBox().getCenter();
			// along is the target centre's distance along the beam, measured as a projection onto
			// dir.
			double along = center.subtract(from).dot(dir);
			// Each segment covers (start, reach], so a centre exactly on a boundary belongs to the
			// earlier frame. A target is also skipped if blocks lie between the origin and its
			// centre, or if the struck set already holds it.
			if (along <= start || along > reach
					|| target.getBoundingBox().distanceToSqr(from.add(dir.scale(along))) > Math.pow(width(along, scale, visual), 2.0)
					|| CloverLampOfAvior.clip(level, caster, from, center).getType() != HitResult.Type.MISS
					|| struck != null && !struck.add(target.getUUID()))
				continue;
			if (visual == 4)
				CloverSolLinea.burn(caster, target, from, damage, budget, 1, 3);
			else if (visual == 8) {
				// Health plus absorption is sampled before the burn so the wound is applied only
				// when the burn actually lowered that total.
				float before = target.getHealth() + target.getAbsorptionAmount();
				CloverSolLinea.burn(caster, target, from, damage, budget, "fire_leopold", 3, 3);
				if (target.getHealth() + target.getAbsorptionAmount() < before)
					CloverSharedCast.woundOnHit(id, caster, target);
			} else CloverSolLinea.burn(caster, target, from, damage, budget, "fire_leopold", 0, 2);
		}
	}
}
