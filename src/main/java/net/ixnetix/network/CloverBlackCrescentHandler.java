/*
 * Decides whether a caster may use the Black Crescent wind spell and resolves the slash's path
 * against hostile magic. matches and eligible gate the cast: eligible reports the first unmet
 * requirement to the player's action bar. friendly is the shared ally test, and intercept uses it
 * to skip allied projectiles and slashes. intercept gathers anti-magic barriers, enemy magic
 * projectiles and other slashes along the path and orders them by distance. It then consumes them
 * from the slash's black-wind capacity and returns the point where the slash is stopped, or null
 * if it passes through everything.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LeopoldVermillionEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CloverBlackCrescentHandler {
	public static boolean matches(int magic, int spell) {
		return "wind_yuno".equals(CloverMagicData.magicId(magic))
				&& "Black Crescent Kamaitachi".equals(CloverMagicData.spellName(magic, spell));
	}

	/**
	 * Checks the requirements in a fixed order and keeps only the first failure message, so a
	 * player with no infusion is told to activate it even if they also lack reserve. A null
	 * failure means eligible, and feedback only controls whether the message is shown.
	 */
	public static boolean eligible(ServerPlayer player, boolean feedback) {
		String failure = !CloverStarInfusion.active(player) ? "Activate Anti Magic Infusion first"
				: CloverStarInfusion.reserve(player) < 40.0F ? "Black Crescent requires 40 Anti Magic reserve"
				: !CloverStarInfusion.holdsDweller(player) ? "Hold the Demon-Dweller Sword in either hand"
				: !CloverSpellDiscoveryData.canUseSpell(player, CloverMagicData.findMagicType("wind_yuno"), 0, false)
				? "Learn Crescent Kamaitachi first" : null;
		if (failure != null && feedback) player.displayClientMessage(Component.literal(failure), true);
		return failure == null;
	}

	/**
	 * Recursive ally test. Copies, doubles and their owners are first replaced by the entity that
	 * controls them, and entity-specific rules are tried in order, so the first branch that
	 * matches the caster decides the result. Vanilla alliance is the fallback.
	 */
	public static boolean friendly(LivingEntity caster, Entity hit) {
		RealDoubleEntity doubled = CloverBrigadeCopy.controller(caster);
		// The doubled != caster check stops a controller from recursing into itself forever.
		if (doubled != null && doubled != caster) return friendly(doubled, hit);
		if (caster instanceof RealDoubleEntity owned
				&& owned.brigade() && hit != null && hit.getUUID().equals(owned.copiedId())) return true;
		if (hit instanceof RealDoubleEntity copied) {
			ServerPlayer owner = copied.owner();
			// A double is treated as its owning player, so hitting another player's copy is judged
			// as hitting that player.
			if (owner != null) return owner == caster || friendly(caster, owner);
		}
		if (caster instanceof RealDoubleEntity own) {
			ServerPlayer owner = own.owner();
			if (owner != null) return friendly(owner, hit);
		}
		if (LiebeEntity.blocksRitualInteraction(caster, hit)) return true;
		if (CloverEntranceExamServerHandler.blocksExamInteraction(caster, hit)) return true;
		if (hit instanceof BroomEntityEntity broom && broom.isOwnedBy(caster)) return true;
		if (caster instanceof LichtEntity licht && hit instanceof LivingEntity living) {
			return !licht.canStrike(living);
		}
		if (caster instanceof NoelleSilvaEntity noelle) return hit != null && !noelle.canDamageTarget(hit);
		if (caster instanceof YunoGrinberryallEntity yuno) return hit != null && !yuno.canDamageTarget(hit);
		if (caster instanceof GaucheAdlaiEntity gauche) return hit != null && !gauche.canHit(hit);
		if (caster instanceof LeopoldVermillionEntity leopold
				&& leopold.usesFireSpells() && hit instanceof LivingEntity living) {
			return !leopold.canBurn(living);
		}
		if (caster instanceof FuegoleonVermillionEntity fuegoleon
				&& fuegoleon.usesCaptainSpells() && hit instanceof LivingEntity living) {
			return !fuegoleon.canBurn(living);
		}
		if (caster instanceof NozelSilvaEntity nozel) return hit != null && !nozel.canDamageTarget(hit);
		if (caster instanceof JesterGarandrosEntity jester) return hit != null && !jester.canDamageTarget(hit);
		if (caster instanceof LemielSilvamillionEntity lemiel)
			return hit instanceof LivingEntity living && !lemiel.canSpellHit(living);
		if (caster instanceof ServerPlayer player) return friendlyPlayer(player, hit);
		// A null hit is never friendly here, so the owner of an ownerless projectile or slash
		// counts as hostile.
		return hit == caster || hit != null && caster.isAlliedTo(hit);
	}

	private static boolean friendlyPlayer(ServerPlayer player, Entity hit) {
		// The opponents check runs before every other rule, so a declared opponent is hostile even
		// when allied or otherwise blocked.
		if (CloverSocialServer.opponents(player, hit)) return false;
		if (CloverSocialServer.blocked(player, hit)) return true;
		return hit == player || hit != null && (player.isAlliedTo(hit)
				|| hit instanceof TamableAnimal pet && player.getUUID().equals(pet.getOwnerUUID())
				|| hit instanceof ServerPlayer other && !player.canHarmPlayer(other));
	}

	/**
	 * Either entity or barrier is set, never both. Barrier contacts have a null entity, so nothing
	 * is discarded for them in intercept.
	 */
	private record Contact(Vec3 point, Entity entity, CloverScutumServerHandler.AntiMagicBarrier barrier) {}

	/**
	 * Returns the point where the slash is stopped, or null if it outlasts every contact.
	 */
	public static Vec3 intercept(LightlessSlashEntity slash, LivingEntity caster, Vec3 start, Vec3 end) {
		ServerLevel level = (ServerLevel) caster.level();
		ArrayList<Contact> found = new ArrayList<>();
		HashSet<UUID> barriers = new HashSet<>();
		// The slash is treated as a band across slashAxis from -radius to +radius, sampled by 13
		// parallel segments. With visualScale 1 the radius is 1.7 and the spacing is 3.4/12 ≈
		// 0.283.
		double radius = 1.7F * slash.visualScale();
		for (int i = 0; i <= 12; i++) {
			Vec3 offset = slash.slashAxis().scale(-radius + 2.0 * radius * i / 12.0);
			Vec3 a = start.add(offset);
			Vec3 b = end.add(offset);
			for (CloverScutumServerHandler.AntiMagicBarrier barrier : CloverScutumServerHandler.antiMagicBarriers(caster, a, b))
				if (barriers.add(barrier.owner())) found.add(new Contact(barrier.point(), null, barrier));
		}
		for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, new AABB(start, end).inflate(radius + 3.0),
				p -> !p.isRemoved() && CloverStarInfusion.magic(p) && !friendly(caster, p.getOwner()))) {
			Vec3 point = contact(slash, start, end, projectile.position(),
					projectile.position().add(projectile.getDeltaMovement()), radius);
			// A contact only counts if no block lies between the slash start and the point, or
			// between the projectile and the point.
			if (point != null && clear(caster, start, point) && clear(caster, projectile.position(), point))
				found.add(new Contact(point, projectile, null));
		}
		for (LightlessSlashEntity sword : level.getEntitiesOfClass(LightlessSlashEntity.class,
				new AABB(start, end).inflate(100.0),
				s -> s != slash && s.initialized() && !s.isBlackWind() && !s.isRemoved())) {
			Entity owner = sword.ownerUuid().map(level::getEntity).orElse(null);
			if (friendly(caster, owner)) continue;
			Vec3 head = sword.visualHeadPosition();
			Vec3 point = contact(slash, start, end, head, head.add(sword.direction().scale(sword.speed())), radius);
			if (point != null && clear(caster, start, point) && clear(caster, head, point))
				found.add(new Contact(point, sword, null));
		}
		// Nearest contacts are consumed first. For example, with capacity 30 and three enemy
		// projectiles the capacity goes 30, 18, 6. The third costs 12, which is more than 6, so
		// the last 6 is spent and the third point is returned.
		found.sort(Comparator.comparingDouble(contact -> start.distanceToSqr(contact.point)));
		for (Contact contact : found) {
			// A barrier's cost comes from striking it with the remaining capacity. Every
			// projectile or slash costs a flat 12.
			float cost = contact.barrier != null
					? CloverScutumServerHandler.strikeAntiMagic(contact.barrier, slash.blackWindCapacity()) : 12.0F;
			if (cost > slash.blackWindCapacity()) {
				slash.spendBlackWind(slash.blackWindCapacity());
				return contact.point;
			}
			slash.spendBlackWind(cost);
			if (contact.entity != null) contact.entity.discard();
			level.sendParticles(ParticleTypes.SQUID_INK,
					contact.point.x, contact.point.y, contact.point.z, 10, 0.14, 0.14, 0.14, 0.03);
			// If capacity is used up exactly, the slash stops at this contact even though the
			// contact was destroyed.
			if (slash.blackWindCapacity() <= 0.0F) return contact.point;
		}
		return null;
	}

	/**
	 * Returns true when the block ray reaches within 0.1 of end, meaning no collider interrupted
	 * the line.
	 */
	private static boolean clear(LivingEntity caster, Vec3 start, Vec3 end) {
		return caster.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster)).getLocation().distanceToSqr(end) < 0.01;
	}

	/**
	 * Returns the first hit while scanning the offsets from the -radius side to the +radius side.
	 * This may not be the hit closest to s1. The 0.65 width pads each sweep.
	 */
	private static Vec3 contact(LightlessSlashEntity slash, Vec3 s1, Vec3 e1, Vec3 s2, Vec3 e2, double radius) {
		for (int i = 0; i <= 12; i++) {
			Vec3 offset = slash.slashAxis().scale(-radius + 2.0 * radius * i / 12.0);
			Vec3 hit = CloverFlagellumServerHandler.sweptContact(s1.add(offset), e1.add(offset), s2, e2, 0.65);
			if (hit != null) return hit;
		}
		return null;
	}
}
