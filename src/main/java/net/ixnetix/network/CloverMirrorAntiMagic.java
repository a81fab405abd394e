/*
 * Lets moving mirror attacks sweep away magic in their path. advance records each step of an
 * attack as a short-lived lane, removes hostile magic projectiles that the step crosses, and
 * strikes anti-magic barriers. intercept lets other attacks test their own segment against the
 * live lanes and be erased. Lanes sit in a static map that is pruned on every server tick and
 * cleared when the server stops.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaProjectileDefense;
import net.ixnetix.entity.GaucheFinalArcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMirrorAntiMagic {
	/**
	 * The swept capsule of one mirror step, usable until the game time held in until.
	 */
	private record Lane(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to, double radius, long until) {
	}

	/**
	 * One lane per attack id; each new step replaces the previous one.
	 */
	private static final Map<UUID, Lane> LANES = new HashMap<>();

	private CloverMirrorAntiMagic() {
	}

	public static boolean casting(LivingEntity e) {
		return e instanceof GaucheFinalArcEntity g && g.infusingCast();
	}

	public static boolean advance(ServerLevel level, UUID id, LivingEntity owner, Vec3 from, Vec3 to,
								  float size, Runnable erase) {
		// The radius grows with size and is capped at 1.2: size 3 gives 0.69, while size 6 would
		// give 1.23 and is capped.
		double radius = Math.min(1.2, 0.18 * size + 0.15);
		// A lane stays live for this tick and the next two unless it is renewed.
		LANES.put(id, new Lane(level, owner, from, to, radius, level.getGameTime() + 2));
		CloverSlashAdaptation.eraseByMirror(level, owner, from, to, radius);
		for (Entity spell : level.getEntities(owner, new AABB(from, to).inflate(radius + 2),
			CloverProjectileInteractions::projectile)) {
			// Overwhelming, exempt and non-magic projectiles pass through, as do those from
			// friendly casters.
			if (AstaProjectileDefense.strength(spell) == AstaProjectileDefense.Strength.OVERWHELMING
				|| CloverProjectileInteractions.exempt(spell)
				|| spell instanceof Projectile p && !CloverStarInfusion.magic(p))
				continue;
			UUID key = CloverProjectileInteractions.owner(spell);
			Entity caster = key == null ? null : level.getEntity(key);
			if (caster != null && CloverBlackCrescentHandler.friendly(owner, caster))
				continue;
			// A projectile is removed only if its motion this tick comes within the radius plus
			// half its width, and only when the weapon-cut handler returns false.
			if (CloverFlagellumServerHandler.sweptContact(from, to, spell.position(),
					spell.position().add(spell.getDeltaMovement()), radius + spell.getBbWidth() * .5) == null
				|| CloverAntiMagicWeaponCutHandler.cut(level, owner, spell))
				continue;
			spell.discard();
		}
		// The first hostile barrier is struck for 24 times size, at least 12, and the attack
		// itself is erased; true tells the caller that it was stopped.
		for (CloverScutumServerHandler.AntiMagicBarrier shield : CloverScutumServerHandler.antiMagicBarriers(owner, from, to)) {
			if (CloverProjectileInteractions.friendly(owner, shield.owner()))
				continue;
			CloverScutumServerHandler.strikeAntiMagic(shield, Math.max(12, 24 * size));
			erase.run();
			return true;
		}
		return false;
	}

	public static boolean intercept(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to, Runnable erase) {
		// Attacks with the anti_magic attribute are never intercepted.
		if ("anti_magic".equals(CloverSlashAdaptation.attribute(owner))) return false;
		Vec3 end = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
			.getLocation();
		// Loops over a copy, so changes to LANES while the loop runs cannot disturb it.
		for (Lane lane : List.copyOf(LANES.values()))
			if (lane.level == level && lane.until >= level.getGameTime() && lane.owner.isAlive()
				&& !CloverBlackCrescentHandler.friendly(lane.owner, owner)
				&& CloverFlagellumServerHandler.sweptContact(lane.from, lane.to, from, end, lane.radius) != null) {
				erase.run();
				return true;
			}
		return false;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// Drops lanes that have expired or whose owner has died.
		LANES.values().removeIf(l -> l.until < l.level.getGameTime() || !l.owner.isAlive());
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		// Clears the static map so that lanes cannot carry levels or entities into a later server
		// run.
		LANES.clear();
	}
}
