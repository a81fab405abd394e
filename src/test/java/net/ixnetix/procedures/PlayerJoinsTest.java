package net.ixnetix.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.ixnetix.client.CloverOriginRollScreen;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class PlayerJoinsTest {
	/** Dev leaves and joins the same server again, as the new player object a login makes. */
	private static ServerPlayer rejoin(Console console) {
		ServerPlayer left = console.player();
		console.server().getPlayerList().remove(left);
		ServerPlayer back = new ServerPlayer(console.server(), console.server().overworld(), left.getGameProfile(), ClientInformation.createDefault());
		NetworkRegistry.connect(back);
		console.server().getPlayerList().placeNewPlayer(back);
		return back;
	}

	@Test
	void aNewPlayerGetsTheGuideAndStartingDataSavedAndSyncedThenTheOriginRoll() {
		NetworkRegistry.clearFailures();
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			assertEquals(1, player.getInventory().countItem(Items.WRITTEN_BOOK));
			assertTrue(player.getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			assertEquals(1, CloverProgressionData.level(player));
			assertEquals(10, CloverProgressionData.statPoints(player));
			assertEquals(100, CloverProgressionData.maxMana(player));
			CompoundTag stored = CloverPlayerPersistentData.get(console.server()).save(new CompoundTag(), console.server().registryAccess())
					.getList("Players", Tag.TAG_COMPOUND).getCompound(0);
			assertEquals(player.getStringUUID(), stored.getString("Uuid"));
			assertEquals(1, stored.getCompound("Data").getInt("ixnetix_level"));

			// The changed variables reach the client with the next player tick, the roll a second after login.
			assertFalse(console.clientPlayer().getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			console.tick(1);
			assertTrue(console.clientPlayer().getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			assertNull(Minecraft.getInstance().screen);
			console.tick(20);
			assertInstanceOf(CloverOriginRollScreen.class, Minecraft.getInstance().screen);
			Minecraft.getInstance().setScreen(null);
			assertEquals(java.util.List.of(), NetworkRegistry.failures());
		}
	}

	@Test
	void aReturningPlayerKeepsTheirDataAndGetsNoSecondGuideOrRoll() {
		try (Console console = Console.start()) {
			console.run("/ixnetix set level 12");
			console.run("/ixnetix set character yuno");
			ServerPlayer back = rejoin(console);
			console.tick(21);
			assertEquals(1, back.getInventory().countItem(Items.WRITTEN_BOOK));
			assertEquals(12, CloverProgressionData.level(back));
			assertTrue(CloverGrimoireSlotHandler.hasFourLeafGrimoire(back));
			assertNull(Minecraft.getInstance().screen);
		}
	}

	@Test
	void aPlayerWhoseOwnDataLostTheModsKeysGetsThemBackFromTheWorldCopyOnJoining() {
		try (Console console = Console.start()) {
			console.run("/ixnetix set level 12");
			// The player's own data loses a key that the world-wide copy still holds.
			console.player().getPersistentData().remove("ixnetix_level");
			assertEquals(12, CloverProgressionData.level(rejoin(console)));
		}
	}
}
