/*
 * Checks, through the command console, how level, XP, merit, rank, stats and point pools are
 * worked out and stored. Each test gets a fresh console and its player in start, and close shuts
 * the console afterwards, so no state carries between tests. pools reads the three point pools in
 * a fixed order (stat, skill, mastery) so that each result can be compared as one array string.
 */
package net.ixnetix.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The progression rules that the set and get commands change and show. */
class CloverProgressionCommandRulesTest {
	/**
	 * Opened before each test and closed after it; a test must not close it itself.
	 */
	private Console console;
	private ServerPlayer player;

	@BeforeEach
	void start() {
		console = Console.start();
		player = console.player();
	}

	@AfterEach
	void close() {
		console.close();
	}

	private int[] pools() {
		return new int[] {CloverProgressionData.statPoints(player), CloverProgressionData.skillPoints(player), CloverProgressionData.masteryPoints(player)};
	}

	@Test
	void levelsGiveTheirPointsOnceAndXpLevelsUp() {
		console.run("/ixnetix set level 10");
		// 9 levels of 5 stat points, a skill point at 5 and 10, a mastery point at 10.
		assertEquals("[55, 2, 1]", java.util.Arrays.toString(pools()));
		// Dropping to 5 and climbing back to 10 must not pay levels 6 to 10 again, so the pools
		// stay the same.
		console.run("/ixnetix set level 5");
		console.run("/ixnetix set level 10");
		assertEquals("[55, 2, 1]", java.util.Arrays.toString(pools()));

		// Level 10 needs 1000 XP, level 11 then 1100 and level 12 1200.
		console.run("/ixnetix set xp 950");
		assertTrue(console.run("/ixnetix get progression").contains("level=10, XP=950,"));
		// At level 10, 2500 XP pays 1000 to reach 11 and 1100 to reach 12, leaving 400.
		console.run("/ixnetix set xp 2500");
		assertTrue(console.run("/ixnetix get progression").contains("level=12, XP=400,"));
		// The two new levels add 2 × 5 = 10 stat points, 55 to 65; neither 11 nor 12 adds a skill
		// or mastery point.
		assertEquals("[65, 2, 1]", java.util.Arrays.toString(pools()));

		console.run("/ixnetix set level 100");
		console.run("/ixnetix set xp 500");
		// At level 100 a set of 500 XP reads back as 0.
		assertTrue(console.run("/ixnetix get progression").contains("level=100, XP=0,"));
	}

	@Test
	void levelTwentyFiveEarnsItsAdvancementAndItsRewardXpOnce() {
		console.run("/ixnetix set level 25");
		// The 40 ticks give the advancement and its reward time to land, leaving XP at 25.
		console.tick(40);
		assertTrue(console.run("/ixnetix get progression").contains("level=25, XP=25,"));
		assertTrue(player.getAdvancements().getOrStartProgress(console.server().getAdvancements().get(ResourceLocation.parse("ixnetix:journey/beyond_your_limits"))).isDone());
		// Another 40 ticks with XP still at 25 show that the reward is paid only once.
		console.tick(40);
		assertTrue(console.run("/ixnetix get progression").contains("level=25, XP=25,"));
	}

	@Test
	void meritDecidesTheRankAndSetRankWritesItsThreshold() {
		// 799 and 800 sit on either side of the border between the junior and intermediate ranks.
		console.run("/ixnetix set merit 799");
		assertTrue(console.run("/ixnetix get progression").contains("Merit=799, Rank=Junior Magic Knight 1st Class"));
		console.run("/ixnetix set merit 800");
		assertTrue(console.run("/ixnetix get progression").contains("Merit=800, Rank=Intermediate Magic Knight 5th Class"));
		// Rank names are matched with dashes, underscores or mixed case, and setting a rank writes
		// that rank's merit threshold, 25000 for Wizard King.
		assertEquals("Rank: Wizard King (25000 Merit)\n", console.run("/ixnetix set rank wizard-king"));
		assertEquals(25000, CloverProgressionData.merit(player));
		assertEquals("Rank: Senior Magic Knight 3rd Class (6600 Merit)\n", console.run("/ixnetix set rank Senior_Magic_Knight_3rd_Class"));
	}

	@Test
	void statsHoldTheirBoughtRanksToAHundredAndAddTheirBase() {
		// 150 bought ranks are held at 100; the base of 30 is added on top when read, giving 130.
		assertEquals("Dev Strength: 100 (+100% melee damage)\n", console.run("/ixnetix set stat strength 150"));
		console.run("/ixnetix set base strength 30");
		assertEquals("Dev Strength: 130 (+130% melee damage)\n", console.run("/ixnetix get stat strength"));
		assertEquals("Dev base Strength: 30\n", console.run("/ixnetix get base strength"));
		// 2.5 is shown as 3 ranks of 10 max mana each, so +30, and the mana reading then ends in
		// 100 + 30 = 130.
		assertEquals("Dev Max Mana: 3 (+30 max mana)\n", console.run("/ixnetix set stat max-mana 2.5"));
		assertTrue(console.run("/ixnetix get mana").endsWith("/130\n"));

		// Pool names may be plural or end in _points; an unknown pool changes nothing.
		console.run("/ixnetix set points stat_points 1");
		console.run("/ixnetix set points skills 2");
		console.run("/ixnetix set points masteries 3");
		console.run("/ixnetix set points bogus 9");
		// bogus 9 left no trace: each pool holds only the value set for it.
		assertEquals("[1, 2, 3]", java.util.Arrays.toString(pools()));
	}
}
