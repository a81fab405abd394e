/*
 * Drives one player session from start to finish: the origin roll is skipped, a grimoire is given,
 * and its key opens the grimoire screen on the Settings page. Until the scale slider is clicked, D
 * cannot turn pages, and the slider click must reach the server. Then D turns to Stats, a command
 * grants points, and a click on the first upgrade button must spend them, with no payload failure
 * recorded along the way.
 */
package net.ixnetix.client;

import static net.ixnetix.client.ScreenInput.bookScale;
import static net.ixnetix.client.ScreenInput.clickArea;
import static net.ixnetix.client.ScreenInput.field;
import static net.ixnetix.client.ScreenInput.giveGrimoire;
import static net.ixnetix.client.ScreenInput.page;
import static net.ixnetix.client.ScreenInput.render;
import static net.ixnetix.client.ScreenInput.skipOriginRoll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ixnetix.network.CloverExploration;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The grimoire, opened with its key as a player opens it, and what its controls do on the server. */
class GrimoireScreenTest {
	@Test
	void theGrimoireOpensFromItsKeyOnTheScaleSetupAndItsButtonsReachTheServer() {
		try (Console console = Console.start()) {
			// Clears payload failures left by earlier tests so the last check sees only this
			// session's.
			NetworkRegistry.clearFailures();
			skipOriginRoll(console);
			ServerPlayer player = console.player();
			assertTrue(player.getPersistentData().getBoolean("ixnetix_origin_confirmed"), "Skip confirms the rolled origin");
			giveGrimoire(console);

			console.pressKey("key.ixnetix.grimoire_menu");
			CloverGrimoireScreen grimoire = assertInstanceOf(CloverGrimoireScreen.class, Minecraft.getInstance().screen);
			// The screen builds its click areas while it draws, so one frame must be rendered
			// before clickArea can read the slider's rectangle.
			render(grimoire, 200, 120);
			// A player who never chose a grimoire scale meets the scale setup on Settings; keys do nothing there.
			assertEquals("SETTINGS", page(grimoire));
			grimoire.keyPressed(GLFW.GLFW_KEY_D, 0, 0);
			assertEquals("SETTINGS", page(grimoire));
			assertFalse(CloverExploration.scaleDone(player));
			// The rectangle is in book units, and clickArea multiplies its centre by the book
			// scale, as the screen does with a click.
			clickArea(grimoire, field(grimoire, "grimoireScaleSlider"), bookScale(grimoire));
			assertTrue(CloverExploration.scaleDone(player), "the slider confirms the scale on the server");

			// D turns the pages: Settings wraps round to Overview, then Inventory and Stats.
			for (int i = 0; i < 3; i++) grimoire.keyPressed(GLFW.GLFW_KEY_D, 0, 0);
			assertEquals("STATS", page(grimoire));
			console.run("/ixnetix set points stat 3");
			// One tick lets the new points reach the client, and the next frame then builds the
			// upgrade buttons from them.
			console.tick(1);
			render(grimoire, 200, 120);
			List<?> upgrades = (List<?>) field(grimoire, "upgradeButtons");
			assertFalse(upgrades.isEmpty(), "the stats page draws its upgrade buttons");
			clickArea(grimoire, field(upgrades.get(0), "rect"), bookScale(grimoire));
			// Checks only that fewer than 3 points remain, so any upgrade cost passes.
			assertTrue(CloverProgressionData.statPoints(player) < 3, "the upgrade spends stat points: " + CloverProgressionData.statPoints(player));
			assertEquals(List.of(), NetworkRegistry.failures());
		}
	}
}
