/*
 * Sends server-bound payloads from the client side of a Console and checks what the server's
 * handlers did, through printed output, command results and the player's data. A fresh Console is
 * started before each test and closed after it, and NetworkRegistry's failure list is cleared at
 * the start, so state and failures from one test do not carry into the next. send is the common
 * path: it captures what the send prints, runs one tick and appends that command's output. The
 * first test sends every registered server-bound payload built by ClientPayloadsTest.plainValues.
 * The others check refusals and escrow for bids, squads, magic chances, origin rolls and trades.
 */
package net.ixnetix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.ixnetix.Printed;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.progression.CloverBlackMarketData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's actions that the client sends to the server, sent as the client sends them. */
class ServerBoundPayloadTest {
	private Console console;

	@BeforeEach
	void start() {
		console = Console.start();
		NetworkRegistry.clearFailures();
	}

	@AfterEach
	void close() {
		console.close();
	}

	private ServerPlayer player() {
		return console.player();
	}

	/** Sends the payload from the client and lets a tick pass; returns what was printed. */
	private String send(CustomPacketPayload payload) {
		// The send's printed text comes first and the tick's output after it, so a handler message
		// can be matched whether it appears at once or on the tick.
		return Printed.by(() -> PacketDistributor.sendToServer(payload)) + console.run("tick 1");
	}

	@Test
	void everyServerBoundPayloadReachesItsHandlerWithoutFailing() {
		Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = NetworkRegistry.codecs(PacketFlow.SERVERBOUND);
		// A lower bound, so losing the registrations fails the test instead of looping over an
		// empty map.
		assertTrue(codecs.size() >= 69, "the mod registers about 69 server-bound payloads, found " + codecs.size());
		codecs.forEach((id, codec) -> {
			// Unlike the client-bound test, nothing is caught here: the first payload whose
			// building or sending throws ends the test, and the assert message names any id whose
			// handler recorded a failure.
			send(ClientPayloadsTest.plainValues(id, codec, console));
			assertEquals(List.of(), NetworkRegistry.failures(), id.toString());
		});
	}

	@Test
	void aBlackMarketBidTakesTheYulAndLeadsTheListing() {
		CloverBlackMarketData market = CloverBlackMarketData.get(console.server());
		// The minimum bid for listing 0 as the server reports it to this player; every bid below
		// is set relative to it.
		int bid = market.snapshotFor(player()).minBids()[0];
		// The listing's rarity, and so its price, is rolled at random: the purse holds 1000 Yul more than it.
		int yul = bid + 1000;
		console.run("/ixnetix set yul " + yul);
		assertTrue(send(new CloverBlackMarketBidPayload(0, bid - 1)).contains("Bid at least " + bid));
		assertEquals(yul, CloverProgressionData.yul(player()), "a bid under the minimum is refused");
		send(new CloverBlackMarketBidPayload(0, bid));
		assertEquals(yul - bid, CloverProgressionData.yul(player()));
		assertTrue(market.snapshotFor(player()).playerLeading()[0], "the bidder leads the listing");
		assertTrue(send(new CloverBlackMarketBidPayload(0, bid + 10)).contains("already lead"));
		assertEquals(yul - bid, CloverProgressionData.yul(player()), "a leader cannot raise their own bid");
	}

	@Test
	void handlersRefuseSendersWhoMayNotAct() {
		assertTrue(send(new CloverSquadActionPayload(0, 0, "Dawn")).contains("Grand Magic Knight"));
		assertTrue(console.run("/ixnetix get squad").contains("Squad: None"), "a junior knight cannot found a squad");
		// After the rank is set by command, the same payload founds Dawn with the player as
		// Captain.
		console.run("/ixnetix set rank Wizard King");
		send(new CloverSquadActionPayload(0, 0, "Dawn"));
		assertTrue(console.run("/ixnetix get squad").contains("Dawn (Captain)"));

		GameRules rules = console.server().overworld().getGameRules();
		int[] weights = CloverMagicChances.settings(rules);
		BitSet locks = CloverMagicChances.locks(rules);
		// A copy with lock 0 flipped, so an accepted edit shows up as the stored locks differing
		// from the originals.
		BitSet locked = (BitSet) locks.clone();
		locked.flip(0);
		// Deopped so the next two payloads come from a non-operator; op is given back before the
		// stale check.
		console.server().getPlayerList().deop(player().getGameProfile());
		send(new CloverMagicChancesPayload(weights, locked, weights, locks));
		assertEquals(locks, CloverMagicChances.locks(rules), "only an operator edits the magic chances");
		send(new CloverWizardEmperorAction(true));
		assertFalse(CloverWizardEmperorServerHandler.isEnabled(player()), "only an operator turns on the Wizard Emperor");
		console.server().getPlayerList().op(player().getGameProfile());
		// stale has weight 0 raised by one, so the settings the edit claims to start from no
		// longer match the server's, and the edit is refused even from an operator.
		int[] stale = weights.clone();
		stale[0]++;
		send(new CloverMagicChancesPayload(weights, locked, stale, locks));
		assertEquals(locks, CloverMagicChances.locks(rules), "an edit made on stale settings is refused");
		// With matching base settings the same edit goes through, and the flipped lock is stored.
		send(new CloverMagicChancesPayload(weights, locked, weights, locks));
		assertEquals(locked, CloverMagicChances.locks(rules));
	}

	@Test
	void anOriginRollIsConfirmedOnlyAsTheServerRolledIt() {
		// A reroll makes the server keep a pending roll in the player's persistent data, which is
		// read back key by key.
		send(new CloverOriginRollRerollPayload());
		var data = player().getPersistentData();
		int race = data.getInt("ixnetix_pending_origin_race");
		int magic = data.getInt("ixnetix_pending_origin_magic");
		// The second magic is read only when race is 4 and the human class only when race is 0;
		// otherwise -1 is sent in their place.
		int second = race == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1;
		int humanClass = race == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1;
		int hybridOne = data.getInt("ixnetix_pending_origin_hybrid_race_one");
		int hybridTwo = data.getInt("ixnetix_pending_origin_hybrid_race_two");
		int hybridClass = data.getInt("ixnetix_pending_origin_hybrid_human_class");
		// magic == 0 ? 1 : 0 always differs from the rolled magic: a rolled 0 sends 1, and any
		// other rolled value sends 0.
		send(new CloverOriginRollConfirmPayload(race, magic == 0 ? 1 : 0, second, humanClass, hybridOne, hybridTwo, hybridClass));
		assertFalse(data.getBoolean("ixnetix_origin_confirmed"), "another magic than the rolled one is refused");
		// Every field as rolled, so this confirm is accepted and the rolled magic becomes the
		// active one.
		send(new CloverOriginRollConfirmPayload(race, magic, second, humanClass, hybridOne, hybridTwo, hybridClass));
		assertTrue(data.getBoolean("ixnetix_origin_confirmed"));
		assertEquals(magic, CloverMagicServerHandler.getActiveMagicType(player()));
	}

	@Test
	void aTradeMovesItemsAndYulIntoEscrowAndCancellingGivesThemBack() {
		ServerPlayer dev = player();
		// A second player is built and added to the player list, then placed 1 block along X from
		// dev, so the trade has a partner.
		ServerPlayer alex = new ServerPlayer(console.server(), console.server().overworld(),
				new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"), ClientInformation.createDefault());
		console.server().getPlayerList().placeNewPlayer(alex);
		alex.setPos(dev.getX() + 1.0D, dev.getY(), dev.getZ());
		CloverProgressionData.setYul(dev, 500);
		dev.getInventory().add(new ItemStack(Items.DIAMOND, 3));
		int slot = -1;
		// Finds the slot holding the diamonds; if several slots held them, the last one found
		// would be used.
		for (int i = 0; i < dev.getInventory().getContainerSize(); i++) if (dev.getInventory().getItem(i).is(Items.DIAMOND)) slot = i;
		// Alex asks for a trade with an empty hand and sneaking, as the trade request is made.
		alex.getInventory().selected = 8;
		alex.setShiftKeyDown(true);
		alex.interactOn(dev, InteractionHand.MAIN_HAND);

		// Trade steps are sent by action code; as the asserts show, 2 with the diamond slot and 4
		// with 200 move the stack and 200 of the 500 Yul into escrow, and 6 gives both back.
		send(new CloverTradeActionPayload(0, 0, 0, ""));
		send(new CloverTradeActionPayload(2, slot, 0, ""));
		send(new CloverTradeActionPayload(4, 0, 200, ""));
		assertEquals(0, dev.getInventory().countItem(Items.DIAMOND), "the offered stack leaves the inventory");
		assertEquals(300, CloverProgressionData.yul(dev), "the offered Yul is held back");
		send(new CloverTradeActionPayload(6, 0, 0, ""));
		assertEquals(3, dev.getInventory().countItem(Items.DIAMOND));
		assertEquals(500, CloverProgressionData.yul(dev));
		// Alex holds none of the diamonds, so the cancel returned them instead of completing the
		// trade.
		assertEquals(0, alex.getInventory().countItem(Items.DIAMOND));
		assertEquals(List.of(), NetworkRegistry.failures());
	}
}
