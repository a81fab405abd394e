/*
 * Checks the rules the mod's screens keep. Trade requests are answered from their screen and time
 * out, and wheels pick the slice under the mouse or the number pressed. HUD panels stay inside the
 * window and go back to their start on a right click. Buttons stay off while the player lacks
 * rights or money, and corridor coordinates are checked against the world. Each test starts its
 * own Console, and trades use a second server player built by otherPlayer, with an interact event
 * posted by requestTrade in place of a second client.
 */
package net.ixnetix.client;

import static net.ixnetix.client.ScreenInput.call;
import static net.ixnetix.client.ScreenInput.click;
import static net.ixnetix.client.ScreenInput.field;
import static net.ixnetix.client.ScreenInput.giveGrimoire;
import static net.ixnetix.client.ScreenInput.hold;
import static net.ixnetix.client.ScreenInput.mc;
import static net.ixnetix.client.ScreenInput.openGrimoire;
import static net.ixnetix.client.ScreenInput.originRoll;
import static net.ixnetix.client.ScreenInput.press;
import static net.ixnetix.client.ScreenInput.release;
import static net.ixnetix.client.ScreenInput.render;
import static net.ixnetix.client.ScreenInput.skipOriginRoll;
import static net.ixnetix.client.ScreenInput.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.ixnetix.entity.WanderingMerchantEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicSelectPayload;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverShadowCorridorHandler;
import net.ixnetix.network.CloverTradeActionPayload;
import net.ixnetix.network.CloverWizardEmperorServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The rules the screens rest on: wheel selection, layouts kept in the window, buttons a player may not use, and their answers to the server. */
class ScreenRulesTest {
	/** A second player beside Dev, with an empty hand, whose own client is not this one. */
	private static ServerPlayer otherPlayer(Console console) {
		// The UUID is derived from "OfflinePlayer:" and the name, as offline servers derive player
		// ids.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Other".getBytes()), "Other");
		ServerPlayer other = new ServerPlayer(console.server(), console.server().overworld(), profile, ClientInformation.createDefault());
		other.setPos(console.player().position().add(1, 0, 0));
		// Adds the player to the server's player list as if it had joined.
		console.server().getPlayerList().placeNewPlayer(other);
		other.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		return other;
	}

	/** The other player shift-uses Dev with an empty hand, which asks Dev to trade. */
	private static void requestTrade(ServerPlayer other, ServerPlayer target) {
		other.setShiftKeyDown(true);
		// The event is posted on the NeoForge bus directly, as the server does when a player uses
		// an entity.
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(other, InteractionHand.MAIN_HAND, target));
	}

	@Test
	void aTradeRequestIsAnsweredFromItsScreenAndAcceptOpensTheTrade() {
		try (Console console = Console.start()) {
			NetworkRegistry.clearFailures();
			skipOriginRoll(console);
			ServerPlayer other = otherPlayer(console);
			requestTrade(other, console.player());
			Screen request = assertInstanceOf(CloverTradeRequestScreen.class, mc().screen);
			press(request, "Decline");
			assertNull(mc().screen);
			// The declined request is used up: accepting it afterwards opens nothing.
			PacketDistributor.sendToServer(new CloverTradeActionPayload(0, 0, 0, ""));
			console.tick(1);
			assertNull(mc().screen);

			// Waits 101 ticks before the next request, and the same wait comes before the last
			// one.
			console.tick(101);
			requestTrade(other, console.player());
			press(mc().screen, "Accept");
			// The server's answer reaches the client on its next tick.
			console.tick(1);
			CloverTradeScreen trade = assertInstanceOf(CloverTradeScreen.class, mc().screen);
			// Five diamonds go into hotbar slot 8, the ninth and last.
			console.player().getInventory().setItem(8, new ItemStack(Items.DIAMOND, 5));
			render(trade, 0, 0);
			// A right click on the last hotbar slot offers one diamond from it.
			Object layout = call(trade, "layout");
			int slot = (int) field(trade, "SLOT_SIZE");
			// Column 8 of the grid, then half a slot to reach its centre: with a slot size of 18,
			// x is inventoryX + 144 + 9.
			int x = (int) call(layout, "inventoryX") + 8 * slot + slot / 2;
			// The hotbar lies below the three main inventory rows and a 4-pixel gap: with 18 this
			// gives inventoryY + 54 + 4 + 9 = inventoryY + 67.
			int y = (int) call(layout, "inventoryY") + 3 * slot + 4 + slot / 2;
			assertTrue(trade.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_RIGHT));
			// One diamond has moved into the offer, leaving 4 of the 5.
			assertEquals(4, console.player().getInventory().getItem(8).getCount());
			press(trade, "Cancel");
			assertEquals(5, console.player().getInventory().getItem(8).getCount(), "cancelling gives the offer back");
			assertNull(mc().screen);

			// A request left unanswered declines itself when its time runs out.
			console.tick(101);
			requestTrade(other, console.player());
			assertInstanceOf(CloverTradeRequestScreen.class, mc().screen);
			// Waiting 301 ticks outlasts the request's time limit, so its screen closes.
			console.tick(301);
			assertNull(mc().screen);
			assertEquals(List.of(), NetworkRegistry.failures());
		}
	}

	@Test
	void theWheelsPickTheSliceUnderTheMouseOrTheNumberPressed() {
		try (Console console = Console.start()) {
			skipOriginRoll(console);
			console.run("/ixnetix set character yuno");
			console.tick(2);
			ServerPlayer player = console.player();
			int magic = CloverMagicServerHandler.getActiveMagicType(player);

			// Held for 11 ticks, the key opens the spell wheel; the hold helper does not release
			// it, so the wheel stays open.
			hold(console, "key.ixnetix.switch_spell", 11);
			Screen wheel = assertInstanceOf(CloverSpellWheelScreen.class, mc().screen);
			int count = CloverClientSettings.visibleSpellCount(magic);
			assertTrue(count > 1, "the magic shows several spells: " + count);
			// The wheel's scale sets its ring radii, so the mouse is placed 130 scaled units from
			// the centre.
			float scale = (float) call(wheel, "menuScale");
			// Slice i runs clockwise from the top; the mouse in its middle, between the rings, selects its spell.
			for (int i = count - 1; i >= 0; i--) {
				// The loop runs from the last slice down to slice 0, so slice 0 is picked last,
				// which the hub check below relies on.
				double angle = (i + 0.5) * 2 * Math.PI / count;
				// (213, 120) is the centre of the 427 by 240 GUI, and y takes minus cosine because
				// GUI y grows downward. With 4 slices and scale 1, slice 0 sits at angle pi/4 and
				// the mouse goes to (305, 28).
				render(wheel, (int) Math.round(213 + Math.sin(angle) * 130 * scale), (int) Math.round(120 - Math.cos(angle) * 130 * scale));
				assertEquals(CloverClientSettings.visibleSpellAt(magic, i), player.getPersistentData().getInt("ixnetix_selected_spell_index"), "slice " + i);
			}
			// The hub inside the inner ring picks nothing.
			render(wheel, 213, 120);
			// Hovering the hub leaves the last pick, slice 0's spell, in place.
			assertEquals(CloverClientSettings.visibleSpellAt(magic, 0), player.getPersistentData().getInt("ixnetix_selected_spell_index"));
			release(console);
			assertNull(mc().screen, "letting go of the key closes the wheel");

			console.run("/ixnetix unlock magic all");
			console.tick(2);
			hold(console, "key.ixnetix.switch_mode", 11);
			Screen magicWheel = assertInstanceOf(CloverMagicTypeWheelScreen.class, mc().screen);
			int second = -1;
			// Walks the magics in alphabetical order, counting only those the wheel shows. shown++
			// == 1 matches the second visible one, and the loop stops once it is found.
			for (int i = 0, shown = 0; i < CloverMagicData.magicTypeCount() && second < 0; i++) {
				int type = CloverMagicData.alphabeticalMagicTypeAt(i);
				if (CloverMagicTypeWheelScreen.visible(type) && shown++ == 1) second = type;
			}
			// Key 2 picks that magic on the server and closes the wheel at once.
			magicWheel.keyPressed(GLFW.GLFW_KEY_2, 0, 0);
			assertEquals(second, CloverMagicServerHandler.getActiveMagicType(player), "2 picks the second magic in the wheel's order");
			assertNull(mc().screen);
			// The switch mode key is still held from hold, so it is let go here.
			release(console);
		}
	}

	@Test
	void theHudLayoutKeepsADraggedPanelInsideTheWindow() {
		try (Console console = Console.start()) {
			skipOriginRoll(console);
			giveGrimoire(console);
			CloverGrimoireScreen grimoire = openGrimoire(console);
			assertEquals("SETTINGS", ScreenInput.page(grimoire), "the first grimoire of a player opens on its settings");
			List<?> settings = (List<?>) field(grimoire, "settingsButtons");
			// The settings button whose action is 1 opens the HUD layout screen.
			ScreenInput.clickArea(grimoire, field(settings.stream().filter(b -> (int) field(b, "action") == 1).findFirst().orElseThrow(), "rect"),
					ScreenInput.bookScale(grimoire));
			Screen layout = assertInstanceOf(CloverHudLayoutScreen.class, mc().screen);
			// A frame builds the panels and their rectangles before they are read.
			render(layout, 0, 0);
			CloverClientSettings.HudElement mana = CloverClientSettings.HudElement.MANA;
			Object panel = ((List<?>) field(layout, "panels")).stream().filter(p -> call(p, "element") == mana).findFirst().orElseThrow();
			Object rect = call(panel, "rect");
			// Width and height come from the mana panel's left, top, right and bottom.
			int left = (int) call(rect, "left"), top = (int) call(rect, "top"), width = (int) call(rect, "right") - left, height = (int) call(rect, "bottom") - top;

			assertTrue(layout.mouseClicked(left + width / 2.0, top + height / 2.0, 0));
			// A drag far past the bottom right must stop the panel with its far edges on the
			// window's edges, so the stored position is the window size less the panel size.
			layout.mouseDragged(1000, 1000, 0, 0, 0);
			layout.mouseReleased(1000, 1000, 0);
			// position is asked with -1 defaults, so a result of (-1, -1) means no position is
			// stored.
			assertEquals(new CloverClientSettings.HudPosition(layout.width - width, layout.height - height), CloverClientSettings.position(mana, -1, -1));
			render(layout, 0, 0);
			// The panel now sits in the bottom right corner, so its centre is the window size less
			// half its size.
			assertTrue(layout.mouseClicked(layout.width - width / 2.0, layout.height - height / 2.0, 0));
			layout.mouseDragged(-500, -500, 0, 0, 0);
			layout.mouseReleased(-500, -500, 0);
			// A drag far past the top left stops the panel at (0, 0).
			assertEquals(new CloverClientSettings.HudPosition(0, 0), CloverClientSettings.position(mana, -1, -1));

			// A right click puts the panel back where it starts.
			render(layout, 0, 0);
			// At (0, 0) the panel's centre is half its size, and button 1 is the right button.
			assertTrue(layout.mouseClicked(width / 2.0, height / 2.0, 1));
			assertEquals(new CloverClientSettings.HudPosition(-1, -1), CloverClientSettings.position(mana, -1, -1), "no position is kept");
			layout.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
			assertInstanceOf(CloverGrimoireScreen.class, mc().screen, "Escape goes back to the grimoire's settings");
		}
	}

	@Test
	void buttonsStayOffWhileThePlayerMayNotUseThem() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			// Waits for the origin roll to open by itself; this test completes it by hand rather
			// than skipping it.
			Screen roll = originRoll(console);
			// The confirm button is taken to be the roll screen's second child.
			AbstractWidget confirm = (AbstractWidget) roll.children().get(1);
			assertFalse(confirm.active, "confirm waits for the rolls to end");
			roll.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
			assertSame(roll, mc().screen, "the roll cannot be escaped");
			// Waits up to 400 ticks for the rolls to end and confirm to become active.
			for (int i = 0; i < 400 && !confirm.active; i++) console.tick(1);
			assertTrue(confirm.active);
			// Clicks 4 pixels inside the button's top-left corner.
			assertTrue(click(roll, confirm.getX() + 4, confirm.getY() + 4));
			assertTrue(player.getPersistentData().getBoolean("ixnetix_origin_confirmed"));

			// Without operator rights the emperor menu still opens, but both its buttons are off.
			console.server().getPlayerList().deop(player.getGameProfile());
			console.pressKey("key.ixnetix.wizard_emperor");
			Screen emperor = assertInstanceOf(CloverWizardEmperorMenu.class, mc().screen);
			assertFalse(widget(emperor, "Activate").active);
			assertFalse(widget(emperor, "Deactivate").active);
			console.server().getPlayerList().op(player.getGameProfile());
			// The menu is closed and a tick passes, so it is built anew after op is given back.
			mc().setScreen(null);
			console.tick(1);
			console.pressKey("key.ixnetix.wizard_emperor");
			press(mc().screen, "Activate");
			assertTrue(CloverWizardEmperorServerHandler.isEnabled(player));
			console.pressKey("key.ixnetix.wizard_emperor");
			press(mc().screen, "Deactivate");
			assertFalse(CloverWizardEmperorServerHandler.isEnabled(player));

			ServerLevel level = console.server().overworld();
			// A 61 by 61 grass floor at height 64 around the origin, for the merchant.
			for (int x = -30; x <= 30; x++)
				for (int z = -30; z <= 30; z++) level.setBlock(new BlockPos(x, 64, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
			console.run("/ixnetix set yul 0");
			console.run("/ixnetix add wandering_merchant supply");
			WanderingMerchantEntity merchant = level.getEntitiesOfClass(WanderingMerchantEntity.class, player.getBoundingBox().inflate(64)).get(0);
			mc().gameMode.interact(mc().player, merchant, InteractionHand.MAIN_HAND);
			Screen shop = assertInstanceOf(CloverMerchantScreen.class, mc().screen);
			assertTrue(shop.children().stream().noneMatch(c -> c instanceof AbstractWidget w && w.getMessage().getString().startsWith("Buy ") && w.active),
					"with no Yul nothing can be bought");
			console.run("/ixnetix set yul 100000");
			// The shop is closed and opened again so its buttons are built with the new balance.
			mc().setScreen(null);
			mc().gameMode.interact(mc().player, merchant, InteractionHand.MAIN_HAND);
			// The first active Buy button is clicked 4 pixels inside its corner.
			AbstractWidget buy = (AbstractWidget) mc().screen.children().stream()
					.filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().startsWith("Buy ") && w.active).findFirst().orElseThrow();
			assertTrue(click(mc().screen, buy.getX() + 4, buy.getY() + 4));
			// Only a change in Yul is required, not a particular price.
			assertNotEquals(100000, CloverProgressionData.yul(player), "buying pays Yul");
		}
	}
	@Test
	void screensTurnAwayWhatThePlayerCannotDo() {
		try (Console console = Console.start()) {
			skipOriginRoll(console);
			mc().setScreen(null);
			console.tick(1);
			// The command's output carries the refusal shown to the player.
			String pressed = console.run("key key.ixnetix.grimoire_menu");
			assertTrue(pressed.contains("You need your grimoire."), pressed);
			assertNull(mc().screen, "without a grimoire the key opens nothing");

			giveGrimoire(console);
			ServerPlayer player = console.player();
			// The rolled origin may bring Copy magic, whose switch lock would block Shadow's spells for three seconds: Shadow is left alone.
			console.run("/ixnetix remove magic all");
			console.run("/ixnetix unlock magic shadow");
			PacketDistributor.sendToServer(new CloverMagicSelectPayload(CloverMagicData.findMagicType("shadow")));
			console.run("/ixnetix unlock spell shadow all");
			console.tick(1);
			// Marking a corridor (the corridor spell with sneak) saves where the player stands and opens its screen.
			CloverShadowCorridorHandler.input(player, true, true);
			Screen corridor = assertInstanceOf(CloverCorridorScreen.class, mc().screen);
			// The Y box is taken to be the corridor screen's second child.
			EditBox y = (EditBox) corridor.children().get(1);
			y.setValue("1000");
			press(corridor, "Save coordinates");
			// A height of 1000 is above the world, so saving is refused and the error text is set.
			assertSame(corridor, mc().screen, "coordinates above the world keep the screen open");
			assertEquals("Coordinates are outside the world.", field(corridor, "error"));
			y.setValue("80");
			press(corridor, "Save coordinates");
			assertNull(mc().screen);
			assertEquals(80.0D, player.getPersistentData().getCompound(CloverShadowCorridorHandler.MARK).getDouble("y"), "the server keeps the typed height");
		}
	}

	@Test
	void aRightClickOnOverlappingHudPanelsResetsTheOneOnTop() {
		try (Console console = Console.start()) {
			skipOriginRoll(console);
			giveGrimoire(console);
			CloverGrimoireScreen grimoire = openGrimoire(console);
			// The same route as the layout test: the settings button with action 1 opens the HUD
			// layout.
			List<?> settings = (List<?>) field(grimoire, "settingsButtons");
			ScreenInput.clickArea(grimoire, field(settings.stream().filter(b -> (int) field(b, "action") == 1).findFirst().orElseThrow(), "rect"),
					ScreenInput.bookScale(grimoire));
			Screen layout = assertInstanceOf(CloverHudLayoutScreen.class, mc().screen);
			render(layout, 0, 0);
			CloverClientSettings.HudElement mana = CloverClientSettings.HudElement.MANA, dash = CloverClientSettings.HudElement.DASH;
			Object manaRect = call(((List<?>) field(layout, "panels")).stream().filter(p -> call(p, "element") == mana).findFirst().orElseThrow(), "rect");
			Object dashRect = call(((List<?>) field(layout, "panels")).stream().filter(p -> call(p, "element") == dash).findFirst().orElseThrow(), "rect");
			// One pixel inside the mana bar's top-left corner, a point both panels cover once the
			// dash panel is moved.
			int manaX = (int) call(manaRect, "left") + 1, manaY = (int) call(manaRect, "top") + 1;

			// The dash panel, drawn after the mana bar, is dragged by its corner onto the mana bar's corner.
			assertTrue(layout.mouseClicked((int) call(dashRect, "left") + 1, (int) call(dashRect, "top") + 1, 0));
			// The dash panel, grabbed one pixel inside its corner, is dropped one pixel inside the
			// mana corner, so both top-left corners meet.
			layout.mouseDragged(manaX, manaY, 0, 0, 0);
			layout.mouseReleased(manaX, manaY, 0);
			// A stored position shows the drop was kept.
			assertNotEquals(new CloverClientSettings.HudPosition(-1, -1), CloverClientSettings.position(dash, -1, -1));
			render(layout, 0, 0);
			// The right click at the shared point must hit the dash panel, the one drawn last.
			assertTrue(layout.mouseClicked(manaX, manaY, 1));
			assertEquals(new CloverClientSettings.HudPosition(-1, -1), CloverClientSettings.position(dash, -1, -1), "the panel on top goes back where it starts");
		}
	}
}
