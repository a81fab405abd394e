/*
 * Drives a summoner mob's combat while it has a valid, non-allied target: each tick it first
 * releases any summon whose gesture delay has run out, then every 8 ticks it points commanded mobs
 * at the target and repositions her. If nothing is pending and the decision cooldown has passed,
 * it picks one allowed role from the situation and starts a 10-tick gesture. Corpse groups are
 * released one at a time, 24 ticks apart. Specialist deaths are stored as bits in her persistent
 * data and exclude that role from later summons.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.CloverCharacterCombat;
import net.ixnetix.entity.No0MichaelCaesarEntity;
import net.ixnetix.entity.No1CarlEntity;
import net.ixnetix.entity.No2AlfredEntity;
import net.ixnetix.entity.No3DavidEntity;
import net.ixnetix.entity.No4JimmyEntity;
import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.entity.RadesElfReincarnationEntity;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Rades's combat goal: raises ordinary corpses and wraith specialists one at a time, chosen by what she is
 * facing and what she has already lost, and keeps her at a safe distance from the target.
 */
public final class CloverRadesCommandGoal extends Goal {

	// Summonable roles and their mana cost; the ordinal is the role's bit in the spell mask and the fallen record.
	private enum Summon {
		CORPSES(OrdinaryCorpseEntity.class, 15),
		JIMMY(No4JimmyEntity.class, 75),
		DAVID(No3DavidEntity.class, 90),
		ALFRED(No2AlfredEntity.class, 105),
		CARL(No1CarlEntity.class, 125),
		MICHAEL(No0MichaelCaesarEntity.class, 150);

		/**
		 * Used both to test whether a live mob of this role is already present and to match a
		 * dying mob in recordDeath.
		 */
		final Class<? extends Mob> type;
		final int cost;

		Summon(Class<? extends Mob> type, int cost) {
			this.type = type;
			this.cost = cost;
		}
	}

	private final RadesSpiritoEntity rades;
	/**
	 * Role whose gesture is running, released once tickCount reaches releaseAt; null means nothing
	 * is queued.
	 */
	private Summon pending;
	private int releaseAt;
	/**
	 * No new role is chosen before this tick.
	 */
	private int nextDecision;
	/**
	 * Target corpse count for the current group; raised counts the corpses spawned in it so far.
	 */
	private int groupSize;
	private int raised;
	/**
	 * Random id shared by every corpse of one group and passed to CloverOrdinaryCorpses.raise.
	 */
	private UUID wave;
	/**
	 * Per-role cooldown tick indexed by ordinal; it starts at zero, so every role is ready at
	 * first.
	 */
	private final int[] ready = new int[Summon.values().length];

	private static final int CORPSE_INTERVAL = 24;
	private static final int ORDER_INTERVAL = 120;
	private static final String FALLEN = "ixnetix_rades_fallen_corpses";

	public CloverRadesCommandGoal(RadesSpiritoEntity rades) {
		this.rades = rades;
		setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		return CloverCharacterCombat.valid(rades, rades.getTarget()) && !rades.isAlliedTo(rades.getTarget());
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		// Ticked each game tick so release timing and the now % 8 gate follow tickCount exactly.
		return true;
	}

	@Override
	public void stop() {
		// An interrupted corpse group still counts as a summon: wait a full cycle before deciding again.
		if (pending == Summon.CORPSES && raised > 0)
			nextDecision = rades.tickCount + ORDER_INTERVAL;
		pending = null;
		rades.getNavigation().stop();
	}

	@Override
	public void tick() {
		LivingEntity target = rades.getTarget();
		if (target == null)
			return;
		rades.getLookControl().setLookAt(target, 55.0F, 40.0F);
		int now = rades.tickCount;
		if (pending != null && now >= releaseAt) {
			Summon release = pending;
			pending = null;
			// 1024 is 32 blocks squared. On a failed release, the full 120-tick wait applies if
			// the group already has corpses, otherwise a retry after 24 ticks.
			if (rades.distanceToSqr(target) > 1024.0 || !summon(release, target))
				nextDecision = now + (release == Summon.CORPSES && raised > 0 ? ORDER_INTERVAL : 24); // gesture wasted
			else if (release == Summon.CORPSES && ++raised < groupSize && budget() >= release.cost) {
				pending = release;
				releaseAt = now + CORPSE_INTERVAL;
				rades.gesture(1);
			} else {
				// Corpses become ready again after 80 ticks and specialists after 140, both
				// counted from this release.
				ready[release.ordinal()] = now + (release == Summon.CORPSES ? 80 : 140);
				nextDecision = now + ORDER_INTERVAL;
			}
		}
		if (now % 8 != 0)
			return;
		// Wraiths tagged as guards keep their own targets.
		List<Mob> wraiths = rades.level().getEntitiesOfClass(Mob.class, rades.getBoundingBox().inflate(38.0),
				mob -> mob.isAlive() && rades.commands(mob));
		for (Mob wraith : wraiths)
			if (!wraith.getPersistentData().getBoolean("ixnetix_wraith_guard") && wraith.getTarget() != target)
				wraith.setTarget(target);
		posture(target, wraiths);
		if (pending != null || now < nextDecision || rades.distanceToSqr(target) > 1024.0)
			return;
		int mana = budget();
		if (mana < Summon.CORPSES.cost)
			return;
		EnumSet<Summon> allowed = EnumSet.noneOf(Summon.class);
		// Caps specialists at two alive at once; corpses ignore this cap.
		long specialists = wraiths.stream().filter(w -> !(w instanceof OrdinaryCorpseEntity)).count();
		// A role is allowed when all of these hold: it is not corpses for a raider, its bit is in
		// the grimoire mask, it is within the specialist cap, it has not been lost, it is
		// affordable, and it is off cooldown. It must also have no live mob of its type nearby.
		// For corpses only non-guard corpses count here, so guards never block a new group.
		for (Summon summon : Summon.values())
			if ((summon != Summon.CORPSES || !CloverCapitalAttack.isRaider(rades))
					&& (rades.grimoireSpellMask() & (1 << summon.ordinal())) != 0
					&& (summon == Summon.CORPSES || specialists < 2)
					&& !lost(summon) && summon.cost <= mana && ready[summon.ordinal()] <= now
					&& wraiths.stream()
					.noneMatch(w -> summon.type.isInstance(w)
							&& (summon != Summon.CORPSES || !w.getPersistentData().getBoolean("ixnetix_wraith_guard"))))
				allowed.add(summon);
		if (allowed.isEmpty())
			return;
		// Counts non-allied mobs within 20 blocks that target Rades or one of her commanded mobs.
		int crowd = rades.level().getEntitiesOfClass(Mob.class, rades.getBoundingBox().inflate(20.0),
				mob -> mob.isAlive() && (mob.getTarget() == rades || rades.commands(mob.getTarget())) && !rades.isAlliedTo(mob)).size();
		double distance = rades.distanceTo(target);
		DamageSource source = rades.getLastDamageSource();
		// A target counts as ranged if it is a ranged mob or holds a projectile weapon. It also
		// counts if it caused the last hit through a different direct entity, such as a
		// projectile.
		boolean ranged = target instanceof RangedAttackMob || target.getMainHandItem().getItem() instanceof ProjectileWeaponItem
				|| source != null && source.getEntity() == target && source.getDirectEntity() != target;
		boolean exposed = distance < 5.0 || rades.getHealth() < rades.getMaxHealth() * 0.45;
		boolean airborne = target.getY() > rades.getY() + 3.0 || target.isFallFlying();
		// Checked in priority order. Carl comes first when exposed or facing range, then Alfred
		// for airborne targets, then corpses whenever allowed. Michael, David, Alfred and Jimmy
		// are therefore picked only when corpses are not allowed.
		if ((exposed || ranged) && allowed.contains(Summon.CARL))
			pending = Summon.CARL;
		else if (airborne && allowed.contains(Summon.ALFRED))
			pending = Summon.ALFRED;
		else if (allowed.contains(Summon.CORPSES))
			pending = Summon.CORPSES;
		else if ((crowd >= 3 || target.getMaxHealth() >= 90.0F || rades.getHealth() < rades.getMaxHealth() * 0.45) && allowed.contains(Summon.MICHAEL))
			pending = Summon.MICHAEL;
		else if (!airborne && distance <= 13.0 && allowed.contains(Summon.DAVID))
			pending = Summon.DAVID;
		else if ((ranged || distance > 19.0 || !rades.hasLineOfSight(target)) && allowed.contains(Summon.ALFRED))
			pending = Summon.ALFRED;
		else if (allowed.contains(Summon.JIMMY))
			pending = Summon.JIMMY;
		// Fallback takes the lowest-ordinal allowed role; allowed is known to be non-empty here.
		if (pending == null && !allowed.isEmpty())
			pending = allowed.iterator().next();
		if (pending != null) {
			if (pending == Summon.CORPSES) {
				// Group size is crowd plus one, kept within 3 to 5: a crowd of 0 gives 3, and a
				// crowd of 6 gives 5.
				groupSize = Math.clamp(crowd + 1, 3, 5);
				raised = 0;
				wave = UUID.randomUUID();
			}
			releaseAt = now + 10;
			// Gesture 1 is shown for corpses and 2 for specialists.
			rades.gesture(pending == Summon.CORPSES ? 1 : 2);
		}
	}

	/**
	 * Sets the fallen bit of the first specialist role the mob matches.
	 */
	static void recordDeath(Mob wraith, RadesSpiritoEntity rades) {
		for (Summon summon : Summon.values())
			if (summon != Summon.CORPSES && summon.type.isInstance(wraith)) { // ordinary corpses are not recorded
				CompoundTag data = rades.getPersistentData();
				data.putInt(FALLEN, data.getInt(FALLEN) | (1 << summon.ordinal()));
				return;
			}
	}

	// Number of distinct specialist roles that have died.
	static int lostSpecialists(RadesSpiritoEntity rades) {
		return Integer.bitCount(rades.getPersistentData().getInt(FALLEN));
	}

	private boolean lost(Summon summon) {
		// << binds tighter than &, so this tests the role's bit in the stored mask.
		return (rades.getPersistentData().getInt(FALLEN) & 1 << summon.ordinal()) != 0;
	}

	// Mana available for summoning; the elf reincarnation keeps 180 in reserve.
	private int budget() {
		int hold = rades instanceof RadesElfReincarnationEntity ? 180 : 0;
		// Can go negative when mana is below the reserve; every cost comparison then fails.
		return CloverLivingMana.current(rades, CloverMobManaData.maxMana(rades)) - hold;
	}

	// Keeps Rades away from the target: retreats when it is close, stands behind Carl's raised shield or a screen
	// of corpses, and flanks when sight is blocked.
	private void posture(LivingEntity target, List<Mob> wraiths) {
		// If Rades stands almost on the target, the horizontal vector is too short to normalize,
		// so the reversed facing direction is used instead.
		Vec3 out = rades.position().subtract(target.position()).multiply(1, 0, 1).normalize(); // direction to run
		if (out.lengthSqr() < 1.0E-2)
			out = Vec3.directionFromRotation(0.0F, rades.getYRot()).scale(-1.0);
		double distance = rades.distanceTo(target);
		Optional<Mob> shield = wraiths.stream().filter(w -> w instanceof No1CarlEntity carl && carl.shieldUp()).findFirst();
		Optional<Mob> screen = wraiths.stream() // ordinary corpses and David stand between Rades and the target
				.filter(w -> w instanceof OrdinaryCorpseEntity || w instanceof No3DavidEntity)
				.filter(w -> w.distanceToSqr(target) < rades.distanceToSqr(target) && w.distanceToSqr(target) < 324.0)
				.min(Comparator.comparingDouble(w -> w.distanceToSqr(target)));
		Vec3 spot;
		boolean close;
		if (distance < 7.0) { // the target is too close: only distance helps
			spot = rades.position().add(out.scale(6.0));
			close = true;
		} else if (shield.isPresent() && rades.hasLineOfSight(target) && distance <= 24.0) {
			spot = shield.get().position().add(out.scale(1.6));
			close = false;
		} else if (screen.isPresent()) {
			Vec3 front = screen.get().position();
			// Rades stands behind the screen at 14 minus its distance to the target, kept within 4
			// to 12. A screen 6 blocks out puts her 8 behind it; one at 12 blocks gives 2, raised
			// to 4.
			spot = front.add(out.scale(Math.clamp(14.0 - front.distanceTo(target.position()), 4.0, 12.0)));
			close = false;
		} else if (!rades.hasLineOfSight(target)) {
			Vec3 side = new Vec3(-out.z, 0.0, out.x); // no line of sight: flank, switching sides periodically
			// The flank side flips every 48 ticks.
			spot = target.position().add(out.scale(9.0)).add(side.scale(rades.tickCount / 48 % 2 == 0 ? 5.0 : -5.0));
			close = false;
		} else if (distance > 17.0) {
			spot = target.position().add(out.scale(13.0));
			close = false;
		} else {
			rades.getNavigation().stop();
			return;
		}
		// Within about 1.7 blocks of the spot, she stops instead of pathing.
		if (spot.distanceToSqr(rades.position()) < 3.0) {
			rades.getNavigation().stop();
			return;
		}
		Path path = rades.getNavigation().createPath(BlockPos.containing(spot), 1);
		if (path != null && path.canReach())
			rades.getNavigation().moveTo(path, close ? 1.28 : 1.03);
		else if (distance < 9.0) { // no safe path exists: take whatever breathing room is walkable
			Vec3 away = DefaultRandomPos.getPosAway(rades, 8, 3, target.position());
			if (away != null)
				rades.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
		} else
			rades.getNavigation().stop();
	}

	@FunctionalInterface
	private interface Raise<T extends Mob> {

		void cast(LivingEntity rades, T corpse, LivingEntity target, float attack);
	}

	/**
	 * A null corpse means preparation failed; success means the corpse is in the level after the
	 * cast.
	 */
	private <T extends Mob> boolean raise(T corpse, LivingEntity target, Raise<T> cast) {
		if (corpse == null)
			return false;
		cast.cast(rades, corpse, target, 1.0F); // cast at full power
		return corpse.isAddedToLevel();
	}

	private boolean summon(Summon summon, LivingEntity target) {
		int mana = budget();
		// Lost and budget are checked again because either can change during the gesture.
		if (lost(summon) || mana < summon.cost)
			return false;
		if (summon == Summon.CORPSES) {
			List<OrdinaryCorpseEntity> made = CloverOrdinaryCorpses.prepare(rades, 1);
			if (made.isEmpty())
				return false;
			CloverOrdinaryCorpses.raise(rades, made, target, wave, raised);
			if (!made.getFirst().isAddedToLevel()) // the corpse failed to spawn
				return false;
		} else if (!switch (summon) {
			case JIMMY -> raise(CloverJimmy.prepare(rades), target, CloverJimmy::raise);
			case DAVID -> raise(CloverDavid.prepare(rades), target, CloverDavid::raise);
			case ALFRED -> raise(CloverAlfred.prepare(rades), target, CloverAlfred::raise);
			case CARL -> raise(CloverCarl.prepare(rades), target, CloverCarl::raise);
			case MICHAEL -> raise(CloverMichaelCaesar.prepare(rades), target, CloverMichaelCaesar::raise);
			default -> false;
		})
			return false;
		// Mana is deducted only after a successful spawn, and from current mana rather than the
		// budget, so the reserve is left alone.
		CloverLivingMana.set(rades, CloverLivingMana.current(rades, CloverMobManaData.maxMana(rades)) - summon.cost);
		return true;
	}
}
