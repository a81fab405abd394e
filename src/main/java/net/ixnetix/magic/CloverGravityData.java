/*
 * Holds the Gravity spell names, per-index cooldown and cast times, and scaling formulas for warp
 * strength and the singularity. matches validates a selection and cost reads the shared balance
 * table. description builds its last line from those same arrays and cost, so changing them
 * updates that line, while the figures written inside the effect strings have to be edited by
 * hand.
 */
package net.ixnetix.magic;

import java.util.List;

/** Clover Gravity spell metadata. */
public final class CloverGravityData {
	/**
	 * Matches the 100-block reach quoted in the singularity description.
	 */
	public static final double SINGULARITY_RANGE = 100.0;
	public static final int SINGULARITY_FLIGHT_TICKS = 400;
	/**
	 * The description quotes 32 blocks per second, which is this value times 20.
	 */
	public static final double SINGULARITY_SPEED = 1.6;
	/**
	 * Tick values in SPELLS order; description divides by 20.0 to print seconds, so 50 becomes
	 * 2.5.
	 */
	private static final int[] COOLDOWN = {50, 300, 360, 160, 360, 100, 600, 240};
	/**
	 * Same units and order as COOLDOWN; index 5 has no cast delay.
	 */
	private static final int[] CAST = {8, 20, 10, 12, 5, 0, 30, 20};
	public static final String[] SPELLS = {
			"Gravity Boulder",
			"Presence of the Demon King",
			"Heavy Infighting",
			"Heavy Infighting: Gladiator",
			"Gravity Flight",
			"Gravity Warp",
			"Gravity Singularity",
			"Evil God's Pressure Craft"
	};

	/** Warp strength from 8.5 at 1x output up to 42.5 at 5x output. */
	public static float warpStrength(float gravityOutput) {
		// Output is clamped first: 0.5 gives 8.5, 3.0 gives 25.5 and 8.0 gives 42.5.
		return 8.5F * Math.clamp(gravityOutput, 1.0F, 5.0F);
	}

	public static float singularityRadius(float gravityOutput) {
		// Unlike warpStrength this is unclamped: output 5 gives 3.25.
		return 0.65F * gravityOutput;
	}

	/** The model grows over the first 60 blocks traveled and then stays one and three-quarters times as large. */
	public static float singularityGrowth(double distanceTraveled) {
		// Halfway, at 30 blocks, this gives 1.375.
		return 1.0F + 0.75F * (float) Math.clamp(distanceTraveled / 60.0, 0.0, 1.0);
	}

	public static boolean matches(int selectedMagic, int spellIndex) {
		return "gravity".equals(CloverMagicData.magicId(selectedMagic))
				&& spellIndex >= 0
				&& spellIndex < SPELLS.length;
	}

	public static int cost(int spellIndex) {
		return CloverMagicBalance.cost("gravity", spellIndex);
	}

	public static int cooldown(int spellIndex) {
		// Indexes outside 0 to 7 throw ArrayIndexOutOfBoundsException, so check with matches
		// first; cast has the same precondition.
		return COOLDOWN[spellIndex];
	}

	public static int cast(int spellIndex) {
		return CAST[spellIndex];
	}

	public static List<String> description(int spellIndex) {
		// Index 6, "Gravity Singularity", has no case of its own and takes the default text.
		String effect = switch (spellIndex) {
			case 0 -> "Gather local stone fragments for 1.5 seconds, then launch a rotating boulder up to 40 blocks. Output increases its size and damage. Impact deals 12 base damage in a 2-block radius and erases terrain within the boulder radius. Formation does not remove blocks.";
			case 1 -> "Surround yourself with a 20-block-radius gravity field for 10 seconds. After a brief expanding warning, enemies are forced down and their movement is slowed by up to 100%. Mana output strengthens pressure up to 5x without increasing radius. Much weaker targets can be fully pinned. Crushing damage reaches 3 per second against weaker opponents. Comparable or greater mana reserves reduce both the pressure and its damage. Walls and Black Moon protect targets; allies are spared.";
			case 2 -> "Weight your strikes for 12 seconds: +4 attack damage and 35% attack speed at 1x output, scaling to +20 damage and 75% attack speed at 5x. Requires an empty main hand; holding a weapon suspends the bonuses. This spell has no added visual effects. Bonuses participate in Soul Chain equalization.";
			case 3 -> "Compress stone into a long Gladiator sword, wielded with normal melee controls for 30 seconds. Empty your main hand to summon it. Dropping the weapon, ending the spell or losing its magic makes it disappear. No automatic sweep.";
			case 4 -> "Toggle gravity-controlled flight. Cast again to stop, even on cooldown or without mana. Sprint to accelerate; use normal flight controls. Output increases flight speed up to 2x and upkeep from 20 to 100 base mana per second. Lasts until disabled or mana runs out. Ending grants 3 seconds of slow falling. Other sources of flight are preserved.";
			case 5 -> "Surround yourself with a space-warping field for 5 seconds. PlanetCraft black-hole lensing scales in strength up to 5x with mana output. Move normally while nearby incoming hostile projectiles curve away. Standard Dimension Slash bends around the field, including its damage and terrain cutting. Anti-magic cuts and Equinox variants are not deflected.";
			case 7 -> "Lift nearby blocks and crush them into three swords over 1.5 seconds. Fire them one at a time, half a second apart, toward your aim. Each deals 22 base damage and travels up to 40 blocks. Output increases size and damage. Walls and spell shields stop them. Block removal respects BCMagicBlockDestruction and protected areas.";
			default -> "Form a dense singularity in your hand, then launch it at 32 blocks per second for up to 100 blocks through blocks and enemies. Mana output scales its size up to 5x. It grows as it travels, bends ordinary hostile projectiles and draws nearby enemies toward its core. The core pierces enemies for 40 base damage once each and erases terrain within 1.5x its core radius. It collapses inward at the end of its path. Anti-magic barriers stop it. Unbreakable blocks, containers and protected blocks remain intact.";
		};
		// For index 0 this reads "Base mana: 100. Cooldown: 2.5 seconds. Cast time: 0.4 seconds."
		// An index outside 0 to 7 throws here when COOLDOWN is read.
		return List.of(effect, "Base mana: " + cost(spellIndex) + ". Cooldown: " + COOLDOWN[spellIndex] / 20.0
				+ " seconds. Cast time: " + CAST[spellIndex] / 20.0
				+ " seconds. Mana output and spell mastery scale attacks.");
	}
}
