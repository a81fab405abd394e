/*
 * Drives the ixnetix command tree through a live Console and checks both the reply text and what
 * changed: the server's progression data, the client-side copy of it, mobs, the inventory and the
 * open screen. console.run returns the replies as text. CommandFeedback is used where the
 * command's integer result or a lower permission level matters. Each test starts its own Console
 * in start and closes it in close.
 */
package net.ixnetix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.ixnetix.client.CloverMagicChancesScreen;
import net.ixnetix.client.CloverProgressionClientState;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IxnetixCommandTest {
	private Console console;

	@BeforeEach
	void start() {
		console = Console.start();
	}

	@AfterEach
	void close() {
		console.close();
	}

	@Test
	void setAndGetChangeAndShowThePlayersProgression() {
		ServerPlayer player = console.player();
		console.run("/ixnetix set level 10");
		// Setting the level shows XP as 0 in the progression summary.
		assertTrue(console.run("/ixnetix get progression").contains("Dev Progression: level=10, XP=0,"));
		// Levels 2 to 10 give 5 stat points each on top of the 10 a new player starts with.
		assertEquals(55, CloverProgressionData.statPoints(player));
		// The client state already holds the new values when the command returns, with no ticking
		// in between.
		assertEquals(10, CloverProgressionClientState.level());
		assertEquals(55, CloverProgressionClientState.statPoints());

		// set points replaces the total rather than adding to it, so 55 becomes 7.
		console.run("/ixnetix set points stat 7");
		assertEquals(7, CloverProgressionData.statPoints(player));
		assertEquals(7, CloverProgressionClientState.statPoints());

		// Strength 12 reads as +12% melee damage, one percent per point. get all shows the same
		// value as a multiplier of x1.12.
		assertEquals("Dev Strength: 12 (+12% melee damage)\n", console.run("/ixnetix set stat strength 12"));
		assertEquals("Dev Strength: 12 (+12% melee damage)\n", console.run("/ixnetix get stat strength"));
		// Strength is at index 0 of the client's stat values.
		assertEquals(12, CloverProgressionClientState.statValue(0));
		assertTrue(console.run("/ixnetix get all").contains("Computed: Strength=x1.12,"));
	}

	@Test
	void argumentErrorsUnknownNamesAndMissingPermissionChangeNothing() {
		ServerPlayer player = console.player();
		// The level argument has a lower bound of 1, so the parser rejects 0 before the command
		// runs.
		assertTrue(console.run("/ixnetix set level 0").startsWith("Integer must not be less than 1, found 0"));
		assertTrue(console.run("/ixnetix set level abc").startsWith("Expected integer"));
		assertEquals("Unknown stat: nonsense\n", console.run("/ixnetix set stat nonsense 3"));
		assertEquals("Unknown Magic Knight rank: nobody\n", console.run("/ixnetix set rank nobody"));
		assertEquals("Unknown base stat: zzz\n", console.run("/ixnetix get base zzz"));
		// Effect durations must be positive seconds or infinite. A duration of 0 is refused and no
		// effect is applied.
		assertEquals("Use a positive duration in seconds, or infinite.\n", console.run("/ixnetix set effect anti_magic 0"));
		assertFalse(player.hasEffect(IxnetixModMobEffects.ANTI_MAGIC));
		// None of the failed commands above changed the level, which is still the starting level
		// of 1.
		assertEquals(1, CloverProgressionData.level(player));

		// A player who is no operator sees neither set nor the dummy commands, but may ask for the guide.
		assertEquals(0, CommandFeedback.runWithPermission(console, "/ixnetix set level 5", 0).result);
		// With permission level 0 the dummy command also fails with result 0, and the level stays
		// at 1.
		assertEquals(0, CommandFeedback.runWithPermission(console, "/ixnetix dummy spawn", 0).result);
		assertEquals(1, CloverProgressionData.level(player));
		// The book count is taken before the command, so the test checks that exactly one book is
		// added rather than counting from zero.
		int books = player.getInventory().countItem(Items.WRITTEN_BOOK);
		assertEquals(1, CommandFeedback.runWithPermission(console, "/ixnetix guide", 0).result);
		assertEquals(books + 1, player.getInventory().countItem(Items.WRITTEN_BOOK));
	}

	@Test
	void unlockAndRemoveReportWhatChangedAndRefuseRepeats() {
		// Unlocking a magic also makes it the active magic, as the next get magic line shows.
		assertTrue(console.run("/ixnetix unlock magic dark").contains("Unlocked Dark"));
		assertTrue(console.run("/ixnetix get magic").contains("active=Dark; unlocked=Dark"));
		assertEquals("Unlocked Dark spell: Black Hole\n", console.run("/ixnetix unlock spell dark black_hole"));
		// Repeating an unlock or a removal gets its own reply instead of succeeding a second time.
		assertEquals("Black Hole is already unlocked.\n", console.run("/ixnetix unlock spell dark black_hole"));
		assertEquals("Removed Dark spell: Black Hole\n", console.run("/ixnetix remove spell dark black_hole"));
		assertEquals("Black Hole is not unlocked.\n", console.run("/ixnetix remove spell dark black_hole"));
		assertEquals("Unknown magic type nomagic.\n", console.run("/ixnetix unlock spell nomagic x"));
		// mana_skin and manaskin are accepted as the same skill. Each reply repeats the name as it
		// was typed.
		assertEquals("Unlocked skill: mana_skin\n", console.run("/ixnetix unlock skill mana_skin"));
		assertEquals("manaskin is already unlocked.\n", console.run("/ixnetix unlock skill manaskin"));
		assertEquals("Removed skill: manaskin\n", console.run("/ixnetix remove skill manaskin"));
		assertEquals("Unknown or already locked skill: manaskin\n", console.run("/ixnetix remove skill manaskin"));
		// Removing the magic clears both the active magic and the unlocked list back to None.
		assertTrue(console.run("/ixnetix remove magic dark").contains("Removed Dark"));
		assertTrue(console.run("/ixnetix get magic").contains("active=None; unlocked=None"));
	}

	@Test
	void statCommandsReachMobsThroughTargetAndTheDummyFightsBack() {
		// A new dummy reports 20.0/20.0 HP.
		assertTrue(console.run("/ixnetix dummy spawn").startsWith("Dummy: 20.0/20.0 HP"));
		// The dummy is the first DummyEntity within 8 blocks of the player.
		DummyEntity dummy = console.server().overworld().getEntitiesOfClass(DummyEntity.class, console.player().getBoundingBox().inflate(8)).get(0);
		// The target prefix with an entity selector applies the set command to the dummy, and a
		// trailing UUID selects it for get.
		assertEquals("Training Dummy Max Mana: 500\n", console.run("/ixnetix target @e[type=ixnetix:dummy] set stat max_mana 500"));
		assertEquals("Training Dummy Max Mana: 500\n", console.run("/ixnetix get stat max_mana " + dummy.getStringUUID()));
		// Setting any stat other than max_mana on a mob is refused.
		assertEquals("Only max_mana can be set on mobs.\n", console.run("/ixnetix set stat strength 5 " + dummy.getStringUUID()));

		// A health stat of 200 shows as 120.0/120.0 HP, so the stat value is not the HP itself.
		assertTrue(console.run("/ixnetix dummy stat health 200").startsWith("Dummy: 120.0/120.0 HP"));
		assertTrue(console.run("/ixnetix dummy cast melee 1").startsWith("Dummy: 120.0/120.0 HP | melee every 1.0s | ON"));
		// Spells that the dummy does not support are refused with a hint to use tab completion.
		assertEquals("Choose a supported spell from tab completion.\n", console.run("/ixnetix dummy cast fireball 1"));
		// Five ticks are enough for the dummy's melee cast to bring the player below 20 health.
		console.tick(5);
		assertTrue(console.player().getHealth() < 20.0F);
	}

	@Test
	void theOtherCommandRootsAnswerThePlayer() {
		// Releasing a player's magic claims keeps the magic they already have.
		assertEquals("Released magic claims for Dev. Their existing magic is preserved.\n", console.run("/ixnetix magicclaims release Dev"));
		assertEquals("Unknown player. Use their UUID for an offline player.\n", console.run("/ixnetix magicclaims release Nobody"));
		// magicchances opens a client screen, which the test reads from the Minecraft instance.
		console.run("/ixnetix magicchances");
		assertInstanceOf(CloverMagicChancesScreen.class, Minecraft.getInstance().screen);
		// The screen is closed again so it does not stay open for the later commands.
		Minecraft.getInstance().setScreen(null);
		assertEquals("Enter a dungeon first to receive its matching vault key.\n", console.run("/ixnetix dungeon vaultkey"));
		// Outside a devil trial, leave_devil_trial gives result 0.
		assertEquals(0, CommandFeedback.run(console, "/ixnetix leave_devil_trial").result);
	}
}
