/*
 * Drives a running game console through a player's first join and through rejoins of a saved
 * world, checking what the join handling gives, stores and syncs. The first test reads the server
 * player, the world-wide persistent copy and the client player in turn, stepping ticks to watch
 * the sync and the delayed origin roll screen. The other two use restart, which quits and starts a
 * fresh console on the same temporary world folder. Anything they check after it must therefore
 * have come back from the saved world.
 */
package net.ixnetix.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.ixnetix.client.CloverOriginRollScreen;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJoinsTest {
	/** Dev quits, and the console starts again on the same world. */
	private static Console restart(Console console, Path world) {
		// The caller must not use its old console after this; the returned one is the one the try
		// block closes.
		console.run("quit");
		return Console.start(world);
	}

	@Test
	void aNewPlayerGetsTheGuideAndStartingDataSavedAndSyncedThenTheOriginRoll() {
		// Failures are cleared first so the empty-list check at the end covers only network errors
		// raised during this test's join and ticks.
		NetworkRegistry.clearFailures();
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			assertEquals(1, player.getInventory().countItem(Items.WRITTEN_BOOK));
			assertTrue(player.getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			assertEquals(1, CloverProgressionData.level(player));
			assertEquals(10, CloverProgressionData.statPoints(player));
			assertEquals(100, CloverProgressionData.maxMana(player));
			// Saves the world-wide persistent data to a fresh tag and reads the first entry of its
			// Players list; with one player joined, index 0 is that player.
			CompoundTag stored = CloverPlayerPersistentData.get(console.server()).save(new CompoundTag(), console.server().registryAccess())
					.getList("Players", Tag.TAG_COMPOUND).getCompound(0);
			assertEquals(player.getStringUUID(), stored.getString("Uuid"));
			assertEquals(1, stored.getCompound("Data").getInt("ixnetix_level"));

			// The changed variables reach the client with the next player tick, the roll a second after login.
			assertFalse(console.clientPlayer().getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			// One tick is enough to carry firstjoined to the client copy.
			console.tick(1);
			assertTrue(console.clientPlayer().getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			assertNull(Minecraft.getInstance().screen);
			// Twenty more ticks make one second at the game's 20 ticks per second, bringing up the
			// roll screen.
			console.tick(20);
			assertInstanceOf(CloverOriginRollScreen.class, Minecraft.getInstance().screen);
			// The screen is closed so it does not linger in the shared Minecraft instance for
			// later tests.
			Minecraft.getInstance().setScreen(null);
			assertEquals(java.util.List.of(), NetworkRegistry.failures());
		}
	}

	@Test
	void aReturningPlayerKeepsTheirDataAndInventoryAndGetsNoNewGuideOrRoll(@TempDir Path world) {
		// This console is not closed here; restart quits it and hands back the console the try
		// block closes.
		Console first = Console.start(world);
		first.run("/ixnetix set level 12");
		first.run("/ixnetix set character yuno");
		// A second guide asked for: the inventory comes back with both and no third.
		first.run("/ixnetix guide");
		try (Console console = restart(first, world)) {
			ServerPlayer back = console.player();
			// Twenty-one ticks pass the one-second delay before a new player sees the roll, so a
			// null screen below means no roll was opened, not just that it was not yet due.
			console.tick(21);
			assertEquals(2, back.getInventory().countItem(Items.WRITTEN_BOOK));
			assertEquals(12, CloverProgressionData.level(back));
			// The character set before the restart shows up afterwards as the four-leaf grimoire.
			assertTrue(CloverGrimoireSlotHandler.hasFourLeafGrimoire(back));
			assertNull(Minecraft.getInstance().screen);
		}
	}

	@Test
	void aPlayerWhoseOwnDataLostTheModsKeysGetsThemBackFromTheWorldCopyOnJoining(@TempDir Path world) {
		Console first = Console.start(world);
		first.run("/ixnetix set level 12");
		// The player's own data loses a key that the world-wide copy still holds.
		first.player().getPersistentData().remove("ixnetix_level");
		try (Console console = restart(first, world)) {
			// Twelve can only come from the world copy, since the player's own key was gone before
			// the restart.
			assertEquals(12, CloverProgressionData.level(console.player()));
		}
	}
}
