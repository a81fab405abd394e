/*
 * Checks that a player reset waits for a confirmation: the reset command replies with clickable
 * confirm and cancel commands, and only the issuing source's latest request can be confirmed, only
 * once, and only within 1200 ticks. Each test starts a Console before it runs and closes it
 * afterwards. Feedback is read through CommandFeedback, whose clickCommand takes the command
 * behind a button in the last message.
 */
package net.ixnetix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloverResetConfirmationTest {
	/**
	 * This is the exact reply to a refused confirmation. The tests add a newline to it because
	 * CommandFeedback.text ends every message with one.
	 */
	private static final String REFUSED = "Reset confirmation is invalid or expired. Run the reset command again.";
	private Console console;

	@BeforeEach
	void start() {
		console = Console.start();
	}

	@AfterEach
	void close() {
		console.close();
	}

	/** Asks for a reset of the player and returns the confirm command its [Confirm] button runs. */
	private String requestReset() {
		return CommandFeedback.run(console, "/ixnetix reset player Dev").clickCommand("confirm");
	}

	@Test
	void confirmingResetsThePlayerOnceAndCancellingKeepsThem() {
		console.run("/ixnetix set level 20");
		String confirm = requestReset();
		CommandFeedback done = CommandFeedback.run(console, confirm);
		// A result of 1 means the confirm command succeeded once, and the reply reports how many
		// players it reset.
		assertEquals(1, done.result);
		assertTrue(done.text().endsWith(" for 1 player(s).\n"));
		// The reset takes the player from level 20 back to level 1.
		assertEquals(1, CloverProgressionData.level(console.player()));
		// A token works once.
		assertEquals(REFUSED + "\n", CommandFeedback.run(console, confirm).text());

		console.run("/ixnetix set level 20");
		// Here the reset is aimed at @s rather than a name, and its cancel button is used instead
		// of confirm.
		String cancel = CommandFeedback.run(console, "/ixnetix reset player @s").clickCommand("cancel");
		assertEquals("Player reset cancelled.\n", CommandFeedback.run(console, cancel).text());
		// The confirm command is built from the cancel command by swapping the word, so it carries
		// the same token. It is refused with result 0 because cancelling closed that request, and
		// the level stays at 20.
		assertEquals(0, CommandFeedback.run(console, cancel.replace("cancel", "confirm")).result);
		assertEquals(20, CloverProgressionData.level(console.player()));
	}

	@Test
	void aTokenServesOnlyItsIssuersLatestRequestForSixtySeconds() {
		console.run("/ixnetix set level 20");
		String replaced = requestReset();
		// A second request from the same player replaces the first, so only the token in latest
		// can still be used.
		String latest = requestReset();
		assertEquals(REFUSED + "\n", CommandFeedback.run(console, replaced).text());
		// The server console is another issuer, even with every permission.
		CommandSourceStack serverConsole = new CommandSourceStack(CommandSource.NULL, Vec3.ZERO, new Vec2(0.0F, 0.0F), console.server().overworld(), 4, "Server",
				Component.literal("Server"), console.server(), null);
		// Even at permission level 4, the server console's source gets result 0 for the player's
		// token.
		assertEquals(0, console.server().getCommands().performPrefixedCommand(serverConsole, latest));
		// At 20 ticks a second, 1201 ticks is one tick past sixty seconds, so the token has now
		// expired.
		console.tick(1201);
		assertEquals(REFUSED + "\n", CommandFeedback.run(console, latest).text());
		// None of the refused attempts reset anything, so the level set at the start is still 20.
		assertEquals(20, CloverProgressionData.level(console.player()));
	}
}
