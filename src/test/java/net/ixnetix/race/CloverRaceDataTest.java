/*
 * Checks hybrid race values and name lookups in the race data with plain calls, without a console.
 */
package net.ixnetix.race;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CloverRaceDataTest {
	@Test
	void hybridStatsAverageTheirComponentsAndRoundHalvesUp() {
		// A human commoner and elf hybrid with no human class averages to 213 max mana, halves
		// rounded up.
		int hybrid = CloverRaceData.baseMaxMana(CloverRaceData.HYBRID, CloverRaceData.HUMAN_CLASS_NONE,
				CloverRaceData.HUMAN, CloverRaceData.ELF, CloverRaceData.HUMAN_COMMONER);
		assertEquals(213, hybrid);
		assertEquals("Hybrid (Human (Commoner) / Elf)",
				CloverRaceData.hybridRaceName(CloverRaceData.HUMAN, CloverRaceData.ELF, CloverRaceData.HUMAN_COMMONER));
		// An elf and elf pair with class 0 names no parts.
		assertEquals("Hybrid", CloverRaceData.hybridRaceName(CloverRaceData.ELF, CloverRaceData.ELF, 0));
	}

	@Test
	void commandNamesAreFoundWhateverTheirCaseAndSpacing() {
		// Spaces are trimmed and case is ignored; null gives -1 instead of a match.
		assertEquals(CloverRaceData.HUMAN_ROYAL, CloverRaceData.findHumanClass(" Royal "));
		assertEquals(CloverRaceData.HYBRID, CloverRaceData.findRace("HYBRID"));
		assertEquals(-1, CloverRaceData.findRace(null));
	}
}
