/*
 * Drives the mod's network payloads through a running game console. Every client-bound payload
 * registered with NetworkRegistry is built, either from PLAIN or by decoding a zero-filled buffer
 * with its own codec, and sent to the console's player. Each is judged by the registry's recorded
 * failures and by what the mod logs at warning level. The other tests run commands and ticks on
 * the server and then read the client-side state classes to check that they followed. plainValues
 * is also used by ServerBoundPayloadTest, so a payload added to PLAIN serves both directions.
 */
package net.ixnetix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.junit.jupiter.api.Test;

import net.ixnetix.IxnetixMod;
import net.ixnetix.client.CloverKiSenseClientState;
import net.ixnetix.client.CloverMagicClientState;
import net.ixnetix.client.CloverManaPressureClientState;
import net.ixnetix.dungeon.DungeonMapPayload;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class ClientPayloadsTest {
	/** Payloads whose codec cannot read plain zeros (an NBT compound or a particle inside): plain values given here. */
	private static final Map<ResourceLocation, CustomPacketPayload> PLAIN = Map.of(
			CloverCopyLibraryPayload.TYPE.id(), new CloverCopyLibraryPayload(new CompoundTag(), new CompoundTag()),
			DungeonMapPayload.TYPE.id(), new DungeonMapPayload(new CompoundTag()),
			IxnetixModVariables.PlayerVariablesSyncMessage.TYPE.id(), new IxnetixModVariables.PlayerVariablesSyncMessage(new IxnetixModVariables.PlayerVariables()),
			CloverSharedParticles.TYPE.id(), new CloverSharedParticles(new ClientboundLevelParticlesPacket(ParticleTypes.FLAME, false, 0, 65, 0, 0, 0, 0, 0, 1)));

	/**
	 * Sends each client-bound payload in turn and gathers every problem into broken, so one run
	 * reports all bad ids instead of stopping at the first. A payload counts as broken if building
	 * or sending it throws, if NetworkRegistry records a failure, or if the mod logs a warning
	 * while it is handled.
	 */
	@Test
	void everyClientBoundPayloadReachesItsClientHandlerWithoutFailure() {
		try (Console console = Console.start()) {
			Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = NetworkRegistry.codecs(PacketFlow.CLIENTBOUND);
			// A lower bound on the count, so the test fails if registration is lost wholesale
			// instead of passing over an empty map; more than 190 still passes.
			assertTrue(codecs.size() >= 190, "client-bound payloads registered: " + codecs.size());
			List<String> broken = new ArrayList<>();
			codecs.forEach((id, codec) -> {
				// Cleared before each payload so that failures recorded for one id are not
				// reported again under the next.
				NetworkRegistry.clearFailures();
				String warnings = modWarnings(() -> {
					try {
						// plainValues runs inside the try, so a codec that throws, or decodes to
						// something that is not a CustomPacketPayload (a ClassCastException), is
						// recorded for this id instead of ending the loop.
						PacketDistributor.sendToPlayer(console.player(), plainValues(id, codec, console));
					} catch (RuntimeException e) {
						broken.add(id + ": " + e);
					}
				});
				if (!NetworkRegistry.failures().isEmpty()) broken.add(id + ": " + NetworkRegistry.failures());
				// Only the first logged line is kept, so a multi-line entry such as one with a
				// stack trace adds a single line to the report.
				if (!warnings.isEmpty()) broken.add(id + ": " + warnings.lines().findFirst().orElse(""));
			});
			// Comparing with an empty list makes the failure message print every broken entry at
			// once.
			assertEquals(List.of(), broken);
		}
	}

	@Test
	void joinCommandsAndTicksKeepTheClientStateInStep() {
		try (Console console = Console.start()) {
			// The join procedure marks the player's variables, and the next player tick sends them.
			console.tick(1);
			// firstjoined is read from the client player's copy of the variables, so true here
			// shows that the value crossed to the client, not only that the server set it.
			assertTrue(console.clientPlayer().getData(IxnetixModVariables.PLAYER_VARIABLES).firstjoined);
			console.command("/ixnetix unlock magic fire_magna");
			int fire = CloverMagicData.findMagicType("fire_magna");
			assertTrue(CloverMagicClientState.isUnlocked(fire));
			assertEquals(fire, CloverMagicClientState.activeMagicType());
			console.tick(1);
			// currentmagic reaches the client's variables only after this second tick, while the
			// unlock command alone already made fire_magna active in the client magic state, as
			// the asserts above show.
			assertEquals("fire_magna", console.clientPlayer().getData(IxnetixModVariables.PLAYER_VARIABLES).currentmagic);
			console.command("/ixnetix remove magic all");
			// Removing all magic clears the unlock on the client as well, with no tick in between.
			assertFalse(CloverMagicClientState.isUnlocked(fire));
		}
	}

	@Test
	void kiSenseMarksTheSensedEntitiesOnTheClientAndRestoresThemWhenTurnedOff() {
		try (Console console = Console.start()) {
			// Cleared at the start so the final assert covers only the traffic of this test.
			NetworkRegistry.clearFailures();
			console.command("/ixnetix unlock skill ki");
			// The dummy is created on the server and placed 3 blocks along X from the player, so
			// there is one other entity to sense while the player must stay unmarked.
			Entity dummy = IxnetixModEntities.DUMMY.get().create(console.server().overworld());
			assertNotNull(dummy);
			dummy.setPos(console.player().getX() + 3, console.player().getY(), console.player().getZ());
			console.server().overworld().addFreshEntity(dummy);

			// The same KI payload with false is sent twice: the first send turns sensing on and
			// the second, below, turns it off.
			PacketDistributor.sendToServer(new CloverSkillUsePayload(CloverSkillCooldownServerHandler.KI, false));
			console.tick(2);
			// category gives -1 for an entity that is not sensed, so any value of 0 or more means
			// the dummy was marked.
			assertTrue(CloverKiSenseClientState.category(dummy.getId()) >= 0);
			assertTrue(dummy.isCurrentlyGlowing());
			// The player is never among its own targets.
			assertEquals(-1, CloverKiSenseClientState.category(console.player().getId()));
			assertFalse(console.clientPlayer().isCurrentlyGlowing());

			PacketDistributor.sendToServer(new CloverSkillUsePayload(CloverSkillCooldownServerHandler.KI, false));
			console.tick(1);
			assertEquals(-1, CloverKiSenseClientState.category(dummy.getId()));
			assertFalse(dummy.isCurrentlyGlowing());
			// Once sensing is off, no scoreboard team is left for the dummy on the client side.
			assertNull(console.clientPlayer().level().getScoreboard().getPlayersTeam(dummy.getScoreboardName()));
			assertEquals(List.of(), NetworkRegistry.failures());
		}
	}

	@Test
	void syncedStateIsKeyedToTheClientsOwnPlayerAndOnlyTheServerSetsPlayerVariables() {
		try (Console console = Console.start()) {
			// The pressure effect is keyed by the sender's entity id, which is the client player's own.
			console.command("/ixnetix debug manapressure 50");
			assertTrue(CloverManaPressureClientState.ownPressureActive());

			// Sent the other way, the variables message is dropped by the server.
			IxnetixModVariables.PlayerVariables forged = new IxnetixModVariables.PlayerVariables();
			forged.devmode = true;
			forged.currentmagic = "forged";
			PacketDistributor.sendToServer(new IxnetixModVariables.PlayerVariablesSyncMessage(forged));
			IxnetixModVariables.PlayerVariables server = console.player().getData(IxnetixModVariables.PLAYER_VARIABLES);
			// Both forged fields are checked on the server player's data, so either one getting
			// through fails the test.
			assertFalse(server.devmode);
			assertFalse("forged".equals(server.currentmagic));
		}
	}

	/** The payload's plain value above, or one read by its own codec from zeros: zero numbers, false flags, empty strings and lists. */
	static CustomPacketPayload plainValues(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, Console console) {
		// Looked up first, so a payload listed in PLAIN is never decoded from zeros.
		if (PLAIN.containsKey(id)) return PLAIN.get(id);
		// A new 4096-byte array is all zeros; wrapping it with the player's registry access lets
		// registry-aware codecs read as well. Reading past its end throws, which the client-bound
		// test records as a broken payload.
		RegistryFriendlyByteBuf zeros = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(new byte[4096]), console.player().registryAccess());
		try {
			return (CustomPacketPayload) codec.decode(zeros);
		} finally {
			// Released in finally so the buffer is given back whether decode succeeds or throws.
			zeros.release();
		}
	}

	/** What the mod logs at warning level or above while the action runs (its handlers log the failures they catch). */
	private static String modWarnings(Runnable action) {
		// assertInstanceOf both checks and casts, so the test fails with this message when LOGGER
		// is not log4j's SimpleLogger instead of silently reading nothing.
		SimpleLogger logger = assertInstanceOf(SimpleLogger.class, IxnetixMod.LOGGER, "the mod's warnings are read from log4j's simple logger");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The previous level is saved and put back afterwards; the stream, however, is set back to
		// System.err whatever it was before.
		Level level = logger.getLevel();
		logger.setStream(new PrintStream(out, true, StandardCharsets.UTF_8));
		// WARN keeps warning, error and fatal entries and drops info and debug ones.
		logger.setLevel(Level.WARN);
		try {
			action.run();
		} finally {
			logger.setLevel(level);
			logger.setStream(System.err);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
