/*
 * Opens the mod's workbench and reforge menus through a live console and drives them by slot
 * clicks and button ids, checking the server menu and, where shown, the client's copy.
 * openWorkbench places the block from the player's hand and uses it, and each test starts from it;
 * the reforge is reached from the workbench by button 200. Click indices count the menu's own
 * slots first, then the 27 inventory slots, then the hotbar, and the two HOTBAR constants mark
 * where that begins.
 */
package net.ixnetix.workbench;

import static net.ixnetix.MenuInput.button;
import static net.ixnetix.MenuInput.click;
import static net.ixnetix.MenuInput.item;
import static net.ixnetix.MenuInput.stack;
import static net.ixnetix.MenuInput.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.ixnetix.client.ReforgeScreen;
import net.ixnetix.client.WorkbenchScreen;
import net.ixnetix.item.CloverRingData;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Console;

class WorkbenchMenuTest {
	/** Menu index of hotbar slot 0 in the workbench (7 own slots, 27 inventory) and in the reforge (2 own slots). */
	private static final int WORKBENCH_HOTBAR = 34, REFORGE_HOTBAR = 29;

	@Test
	void workbenchOpensFromItsBlockAndCraftsAToolFromItsMaterials() {
		try (Console console = Console.start()) {
			WorkbenchMenu menu = openWorkbench(console);
			assertInstanceOf(WorkbenchScreen.class, Minecraft.getInstance().screen);
			Inventory inventory = console.player().getInventory();
			// Hotbar slots 1 and 2 hold the materials; quick-moving them fills material slots 0
			// and 1.
			inventory.setItem(1, stack("minecraft:gold_ingot", 2));
			inventory.setItem(2, stack("ixnetix:blue_crystal_shard", 3));
			click(console, WORKBENCH_HOTBAR + 1, ClickType.QUICK_MOVE);
			click(console, WORKBENCH_HOTBAR + 2, ClickType.QUICK_MOVE);
			assertEquals(2, menu.materials.getItem(0).getCount());
			assertEquals(3, menu.materials.getItem(1).getCount());

			// Button 1 selects a recipe and 100 crafts it; the result lands in slot 6 and both
			// materials are used up.
			button(console, 1);
			button(console, 100);
			// Copied so it can still be compared after it is moved out.
			ItemStack tool = menu.materials.getItem(6).copy();
			assertTrue(CloverRingData.isAccessory(tool), tool.toString());
			assertTrue(menu.materials.getItem(0).isEmpty() && menu.materials.getItem(1).isEmpty());
			assertEquals(1, menu.status());
			// The screen's copy of the menu shows the same.
			WorkbenchMenu shown = (WorkbenchMenu) console.clientPlayer().containerMenu;
			assertEquals(1, shown.selected());
			assertTrue(ItemStack.matches(tool, shown.materials.getItem(6)));

			// Quick-moving the output sends the tool to inventory slot 8.
			click(console, 6, ClickType.QUICK_MOVE);
			assertTrue(menu.materials.getItem(6).isEmpty());
			assertTrue(ItemStack.matches(tool, inventory.getItem(8)));
		}
	}

	@Test
	void workbenchRefusesWhatItsSlotsMayNotTakeAndButtonsOutsideItsRange() {
		try (Console console = Console.start()) {
			WorkbenchMenu menu = openWorkbench(console);
			Inventory inventory = console.player().getInventory();
			inventory.setItem(1, stack("minecraft:bone", 5));
			inventory.setItem(2, stack("ixnetix:blue_crystal_shard", 1));
			// Bone is refused as a material, so all 5 stay in the hotbar.
			click(console, WORKBENCH_HOTBAR + 1, ClickType.QUICK_MOVE);
			assertEquals(5, inventory.getItem(1).getCount());
			// The output slot takes nothing put in by hand.
			click(console, WORKBENCH_HOTBAR + 2, ClickType.PICKUP);
			click(console, 6, ClickType.PICKUP);
			assertTrue(menu.materials.getItem(6).isEmpty());
			click(console, 0, ClickType.PICKUP);
			assertEquals(1, menu.materials.getItem(0).getCount());

			// A ring needs two gold: crafting is refused, and so are ids no button has.
			button(console, 1);
			button(console, 100);
			// 50 is an id with no button; the selection stays 1 and nothing is taken from slot 0.
			button(console, 50);
			assertEquals(1, menu.selected());
			assertTrue(menu.materials.getItem(6).isEmpty());
			assertEquals(1, menu.materials.getItem(0).getCount());

			// Closing gives the materials back.
			Minecraft.getInstance().screen.onClose();
			assertEquals(1, inventory.countItem(item("ixnetix:blue_crystal_shard")));
			assertNull(Minecraft.getInstance().screen);
		}
	}

	@Test
	void reforgeRollsTheSelectedStatAndHoldsTheItemWhileItIsRevealed() {
		try (Console console = Console.start()) {
			openWorkbench(console);
			button(console, 200);
			ReforgeMenu menu = assertInstanceOf(ReforgeMenu.class, console.player().containerMenu);
			assertInstanceOf(ReforgeScreen.class, Minecraft.getInstance().screen);
			Inventory inventory = console.player().getInventory();
			inventory.setItem(1, stack("ixnetix:wand", 1));
			inventory.setItem(2, stack("ixnetix:red_crystal_shard", 20));
			inventory.setItem(3, stack("minecraft:diamond", 1));
			// The diamond is refused and stays in hotbar slot 3 with count 1.
			click(console, REFORGE_HOTBAR + 1, ClickType.QUICK_MOVE);
			click(console, REFORGE_HOTBAR + 2, ClickType.QUICK_MOVE);
			click(console, REFORGE_HOTBAR + 3, ClickType.QUICK_MOVE);
			assertEquals(1, inventory.getItem(3).getCount());
			// The wand got its stats on the way in.
			int stats = ReforgeRules.stats(menu.input.getItem(0)).size();
			assertTrue(stats >= 1);

			// The budget moves in steps of four within 4..64; a stat the wand lacks is not selected.
			button(console, 60);
			button(console, 60);
			assertEquals(4, menu.budget());
			for (int i = 0; i < 20; i++) button(console, 61);
			assertEquals(64, menu.budget());
			for (int i = 0; i < 13; i++) button(console, 60);
			assertEquals(12, menu.budget());
			// The id equal to the stat count is one past the wand's last stat, so the selection
			// stays 0.
			button(console, stats);
			assertEquals(0, menu.selected());

			// The roll spends the budget in red shards: 20 − 12 = 8 are left.
			button(console, 100);
			assertTrue(menu.pending());
			assertEquals(1, menu.sequence());
			assertEquals(8, menu.input.getItem(1).getCount());
			// While it is revealed the wand stays and buttons do nothing.
			click(console, 0, ClickType.QUICK_MOVE);
			button(console, 61);
			assertEquals(1, menu.input.getItem(0).getCount());
			assertEquals(12, menu.budget());
			// Forty ticks end the reveal, after which the wand can be taken out.
			console.tick(40);
			assertFalse(menu.pending());
			click(console, 0, ClickType.QUICK_MOVE);
			assertTrue(menu.input.getItem(0).isEmpty());
		}
	}

	/** Places a workbench by hand in front of the player and uses it with an empty hand. */
	private static WorkbenchMenu openWorkbench(Console console) {
		BlockPos pos = console.player().blockPosition().east(2);
		// The first use places the held block two blocks east; the second, with the hand now
		// empty, opens the menu.
		console.player().setItemInHand(InteractionHand.MAIN_HAND, stack("ixnetix:magic_tool_workbench", 1));
		console.tick(1);
		use(console, pos);
		assertEquals(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ixnetix:magic_tool_workbench")), console.player().level().getBlockState(pos).getBlock());
		use(console, pos);
		return assertInstanceOf(WorkbenchMenu.class, console.player().containerMenu);
	}
}
