/*
 * Drives a boss body while it is possessed. Spell slots chosen by the possessor are wrapped into
 * range by count, mapped to each body type's own attack ids, and turned into names, casts and
 * cooldown info. cast hands the slot to the body's own attack code. When nothing is aimed at, it
 * targets an armor stand floating 24 blocks ahead of the body's eyes, and it remembers the target
 * of a successful cast. tick must run every game tick to keep that target set, move the aim stand
 * and advance the body's possession state; stop clears both and then runs one last tick.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMineralSpells;
import net.ixnetix.network.CloverPossessedOutput;
import net.ixnetix.network.CloverPuppetSpellInfo;
import net.ixnetix.network.CloverTitanSpell;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

public final class CloverPossessedBossKit {
	private final LivingEntity body;
	/**
	 * Built only for JackTheRipperEntity bodies; a non-null value is what routes every other
	 * method down the Jack branch.
	 */
	private final JackCombatGoal jack;
	/**
	 * Target of the last successful cast through the shared branch at the end of cast; tick keeps
	 * reapplying it to the mob and passes it to the body's possession tick.
	 */
	private LivingEntity target;
	/**
	 * Armor stand never added to the level, used as the cast target when nothing is aimed at; null
	 * otherwise.
	 */
	private ArmorStand aimPoint;
	/**
	 * Game time before which a Mars body may not cast, set 100 ticks ahead after each successful
	 * Mars cast.
	 */
	private long next;

	public CloverPossessedBossKit(LivingEntity body) {
		this.body = body;
		jack = body instanceof JackTheRipperEntity j ? new JackCombatGoal(j) : null;
	}

	public static boolean isAimPoint(Entity e) {
		// Recognizes the aim stands made by cast: they carry the persistent flag and are never
		// added to the level.
		return e instanceof ArmorStand && e.getPersistentData().getBoolean("ixnetix_puppet_aim") && !e.isAddedToLevel();
	}

	public boolean supported() {
		return jack != null || body instanceof MarsEntity || body instanceof YunoGrinberryallEntity
				|| body instanceof MereoleonaEntity || body instanceof MagnaSwingEntity || body instanceof AstaEntity
				|| body instanceof CloverYamiEntity;
	}

	/**
	 * Ids run from 1 to maximumSpell, then 16, 17 and 19 unless already present, plus 20 for the
	 * elf form; for maximumSpell 10 that is 1 to 10, 16, 17, 19, thirteen slots. Id 0 is never
	 * produced, so the blank first entry of the name table is never used.
	 */
	private int[] yunoSlots(YunoGrinberryallEntity y) {
		ArrayList<Integer> ids = new ArrayList<>();
		for (int i = 1; i <= y.maximumSpell(); i++)
			ids.add(i);
		for (int i : new int[] { 16, 17, 19 })
			if (!ids.contains(i))
				ids.add(i);
		if (y instanceof YunoElfReincarnationEntity)
			ids.add(20);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Starts from ids 1 to 8 and adds per-form ranges; the dark triad form gets 13 to 19 and 27
	 * and never 23, which only an elf form without dark triad receives. A plain Asta has eight
	 * slots.
	 */
	private int[] astaSlots(AstaEntity a) {
		ArrayList<Integer> ids = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6, 7, 8));
		if (a instanceof AstaWitchForestEntity)
			ids.addAll(List.of(9, 10));
		if (a instanceof AstaElfReincarnationEntity)
			ids.addAll(List.of(11, 12));
		if (a instanceof AstaDarkTriadEntity)
			ids.addAll(List.of(13, 14, 15, 16, 17, 18, 19, 27));
		else if (a instanceof AstaElfReincarnationEntity)
			ids.add(23);
		if (a instanceof AstaSpadeRaidEntity)
			ids.addAll(List.of(24, 25, 26));
		if (a instanceof AstaFinalArcEntity)
			ids.add(28);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	public int count() {
		if (jack != null)
			return body instanceof JackSpadeRaidEntity raid ? (raid.lastStandActive() ? 7 : 6) : 5;
		if (body instanceof MarsEntity)
			return 8;
		if (body instanceof YunoGrinberryallEntity y)
			return yunoSlots(y).length;
		if (body instanceof MereoleonaEntity m)
			return m.maximumAction();
		if (body instanceof MagnaSwingEntity m)
			return m.maxAction();
		if (body instanceof AstaEntity a)
			return astaSlots(a).length;
		if (body instanceof CloverYamiEntity)
			return body instanceof YamiEntity ? 6 : 8;
		return 1;
	}

	public String name(int slot) {
		// floorMod keeps negative slots in range, so slot -1 with eight slots becomes 7.
		slot = Math.floorMod(slot, count());
		if (jack != null)
			return (new String[] { "Severing Blades", "Death Scythe", "Death Scythe: Lunatic Slash",
					"Spinning Slash", "Severing Rush", "Slash Armor", "Final Slash" })[slot];
		if (body instanceof MarsEntity)
			return slot == 7 ? "Phoenix Robe"
					: CloverMagicData.spellName(CloverMagicData.findMagicType("mineral"), slot + 1);
		if (body instanceof YunoGrinberryallEntity y)
			return (new String[] { "", "Swift White Hawk", "Wind Blades", "Towering Tornado", "Sylph's Breath",
					"Sylph's Storm", "Spirit of Zephyr", "Wind Counter", "Tempest", "Spirit's Hushed Dance",
					"Spirit of Boreas", "Spirit of Euros", "Hasta", "Scutum", "Flagellum", "Neverland",
					"Crescent Kamaitachi", "Wind Fang", "Black Neverland", "Gale White Bow", "Trident" })[
					yunoSlots(y)[slot]];
		if (body instanceof MereoleonaEntity)
			return (new String[] { "Flame Knuckles", "Calidus Brachium", "Calidus Brachium Barrage",
					"Mana Zone Brachium", "Purgatory", "Hellfire Incarnate", "Flame Burial", "Flame Abyss",
					"Exercitus Leonum" })[slot];
		if (body instanceof MagnaSwingEntity)
			return (new String[] { "Fireball", "Buckshot", "Grand Slam", "Explosive Scattershot", "Flame Prison",
					"Flame Rope", "Delayed Fireballs" })[slot];
		if (body instanceof AstaEntity a)
			return (new String[] { "",
					"Slash", "Overhead Slash", "Lunge", "Sword Throw", "Guard", "Borrowed Wind", "Recall Sword",
					"Bull Thrust", "Black Form", "Black Meteorite", "Black Hurricane", "Causality Break",
					"Black Divider", "Black Slash", "Devil Arm", "Berserk", "Demon Slasher", "Demon Slasher Cut",
					"Berserk Combo", "Bull Thrust", "Ki Evade", "Sword Flight", "Black Divider", "Devil Union",
					"Infinite Slash Equinox", "Infinite Slash", "Black Slash Barrage", "Zetten" })[
					astaSlots(a)[slot]];
		if (body instanceof CloverYamiEntity)
			return (new String[] { "Lightless Slash", "Black Blade", "Lightless Storm", "Black Hole",
					"Black Cocoon", "Dimension Slash", "Death Thrust", "Black Moon" })[slot];
		return "No magic";
	}

	public boolean cast(int slot, LivingEntity aimed) {
		slot = Math.floorMod(slot, count());
		// Aiming at a living entity retargets the mob before any branch runs.
		if (body instanceof Mob mob && aimed != null)
			mob.setTarget(aimed);
		boolean ok = false;
		if (jack != null) {
			// count hides slots 5 and 6 from forms other than spade raid, so those forms send
			// every slot to the shared Jack goal.
			if (slot == 6 && body instanceof JackSpadeRaidEntity raid)
				return raid.possessionFinalSlash();
			if (slot == 5 && body instanceof JackSpadeRaidEntity raid) {
				raid.activateArmor();
				return true;
			}
			return jack.possessionCast(slot);
		}
		if (body instanceof MarsEntity mars) {
			// One cooldown gates all eight Mars slots, and a failed cast does not start it.
			if (body.level().getGameTime() < next)
				return false;
			if (slot == 7)
				ok = mars.startPhoenixRobe();
			else if (slot == 5) {
				MarsCombatGoal.titan(mars);
				// Success is read back from whether the titan spell ended up active.
				ok = CloverTitanSpell.active(mars);
			} else {
				CloverMineralSpells.cast(mars, slot + 1, 1.0F, CloverPossessedOutput.current(mars));
				ok = true;
			}
			if (ok)
				next = body.level().getGameTime() + 100L;
			return ok;
		}
		if (body instanceof CloverYamiEntity yami)
			return CloverYamiServerHandler.castPossessed(yami, aimed, slot);

		LivingEntity casterTarget = aimed;
		if (casterTarget == null) {
			// A fresh stand is made for each cast and placed by updateAim before it becomes the
			// target; aiming at a real entity drops it so tick stops moving the old one.
			aimPoint = new ArmorStand(body.level(), 0.0, 0.0, 0.0);
			aimPoint.setNoGravity(true);
			aimPoint.getPersistentData().putBoolean("ixnetix_puppet_aim", true);
			updateAim();
			casterTarget = aimPoint;
		} else {
			aimPoint = null;
		}
		if (body instanceof YunoGrinberryallEntity yuno)
			ok = yuno.beginCast(yunoSlots(yuno)[slot], casterTarget);
		else if (body instanceof MereoleonaEntity mereoleona)
			ok = mereoleona.beginAttack(slot + 1, casterTarget);
		else if (body instanceof MagnaSwingEntity magna)
			ok = magna.beginAttack(slot + 1, casterTarget);
		else if (body instanceof AstaEntity a && a.combatAction() == 0) {
			a.beginAttack(astaSlots(a)[slot], casterTarget);
			ok = a.combatAction() != 0;
		}
		if (ok)
			target = casterTarget;
		return ok;
	}

	public CloverPuppetSpellInfo info(int slot) {
		slot = Math.floorMod(slot, count());
		if (jack != null)
			return jack.possessionInfo(slot);
		if (body instanceof YunoGrinberryallEntity y)
			return y.possessionInfo(yunoSlots(y)[slot]);
		if (body instanceof MagnaSwingEntity m)
			return m.possessionInfo(slot + 1);
		if (body instanceof MereoleonaEntity m)
			return m.possessionInfo(slot + 1);
		if (body instanceof CloverYamiEntity y)
			return new CloverPuppetSpellInfo(0, CloverYamiServerHandler.possessedCooldown(y), 0, 0);
		if (body instanceof AstaEntity a) {
			// While acting, the remaining time is the impact tick minus elapsed action time, so 20
			// and 5 give 15; it is 0 when idle.
			int total = AstaEntity.impactTick(astaSlots(a)[slot]);
			return new CloverPuppetSpellInfo(0, 0, total,
					a.combatAction() == 0 ? 0 : Math.max(0, total - a.actionTime()));
		}
		// Mars and any other body report ticks left until next, clamped at 0.
		return new CloverPuppetSpellInfo(0, Math.max(0, (int) (next - body.level().getGameTime())), 0, 0);
	}

	public boolean moving() {
		// jack is non-null here because the constructor builds it for every JackTheRipperEntity.
		return body instanceof JackTheRipperEntity j && (j.lastStandActive() || jack.moving());
	}

	private void updateAim() {
		if (aimPoint != null) {
			Vec3 at = body.getEyePosition().add(body.getLookAngle().scale(24.0));
			// Subtracting eye height puts the stand's eyes, not its feet, on the point 24 blocks
			// along the look vector.
			aimPoint.setPos(at.x, at.y - aimPoint.getEyeHeight(), at.z);
		}
	}

	public void tick() {
		updateAim();
		if (body instanceof Mob m && target != null)
			m.setTarget(target);
		if (jack != null)
			jack.possessionTick();
		if (body instanceof JackSpadeRaidEntity raid)
			raid.possessionLastStandTick();
		if (body instanceof MarsEntity mars)
			mars.tickPhoenixRobe();
		if (body instanceof YunoGrinberryallEntity y)
			y.possessionTick(target);
		else if (body instanceof MereoleonaEntity mereoleona)
			mereoleona.possessionTick(target);
		else if (body instanceof MagnaSwingEntity magna)
			magna.possessionTick(target);
		else if (body instanceof AstaEntity a)
			a.possessionTick(target);
	}

	public void stop() {
		if (jack != null)
			jack.stop();
		// Clearing these before the final tick means the body's possession tick sees a null target
		// and tick does not reapply the old one; the mob's own target is cleared afterwards.
		target = null;
		aimPoint = null;
		tick();
		if (body instanceof Mob m)
			m.setTarget(null);
	}
}
