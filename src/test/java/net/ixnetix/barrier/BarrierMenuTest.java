/*
 * Drives the barrier generator's menu from the client side through MenuInput. The tests place and
 * open the block, shift-click stacks toward its crystal slot and press menu buttons, then tick the
 * Console and check the BarrierEntity's fields. openBarrier does the shared setup and confirms
 * that the open menu is bound to the very block entity placed. HOTBAR turns hotbar indexes into
 * menu slot indexes for the clicks.
 */
package net.ixnetix.barrier;

import static net.ixnetix.MenuInput.button;
import static net.ixnetix.MenuInput.click;
import static net.ixnetix.MenuInput.stack;
import static net.ixnetix.MenuInput.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.ixnetix.client.BarrierScreen;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.fml.loading.Console;

class BarrierMenuTest {
	/** Menu index of hotbar slot 0: after the crystal slot and the 27 inventory slots. */
	private static final int HOTBAR = 28;

	@Test
	void barrierOpensFromItsBlockAndBurnsTheCrystalsPutInItsSlot() {
		try (Console console = Console.start()) {
			BarrierEntity barrier = openBarrier(console);
			assertEquals(console.player().getUUID(), barrier.owner);
			BarrierScreen screen = assertInstanceOf(BarrierScreen.class, Minecraft.getInstance().screen);
			assertSame(barrier, screen.getMenu().barrier);

			Inventory inventory = console.player().getInventory();
			inventory.setItem(1, stack("ixnetix:blue_crystal_shard", 3));
			inventory.setItem(2, stack("minecraft:diamond", 3));
			// Hotbar slot 1 is menu slot 29; quick-moving it must send the shards into the
			// barrier, while the diamonds from slot 30 have to stay in the inventory.
			click(console, HOTBAR + 1, ClickType.QUICK_MOVE);
			click(console, HOTBAR + 2, ClickType.QUICK_MOVE);
			assertEquals(3, barrier.getItem(0).getCount());
			assertEquals(3, inventory.getItem(2).getCount());

			// One crystal a tick while a full 1000 fits; the upkeep is paid each second.
			console.tick(3);
			// Three shards at one a tick leave the slot empty after exactly three ticks, with all
			// 3 * CRYSTAL_ENERGY stored and no upkeep taken yet.
			assertTrue(barrier.getItem(0).isEmpty());
			assertEquals(3 * BarrierEntity.CRYSTAL_ENERGY, barrier.energy);
			console.tick(20);
			assertTrue(barrier.active);
			// Twenty more ticks take exactly one cost() from the stored energy while the shell is
			// up.
			assertEquals(3 * BarrierEntity.CRYSTAL_ENERGY - barrier.cost(), barrier.energy);
		}
	}

	@Test
	void barrierButtonsSetItsRulesAndChargeItFromTheUsersMana() {
		try (Console console = Console.start()) {
			BarrierEntity barrier = openBarrier(console);
			// Fifty presses overshoot the range, so the radius must stop at MAX_RADIUS; the fifty
			// presses of button 1 likewise must stop at MIN_RADIUS.
			for (int i = 0; i < 50; i++) button(console, 2);
			assertEquals(BarrierEntity.MAX_RADIUS, barrier.radius);
			for (int i = 0; i < 50; i++) button(console, 1);
			assertEquals(BarrierEntity.MIN_RADIUS, barrier.radius);
			button(console, 10);
			button(console, 12);
			// After buttons 10 and 12 the flags equal 2 | 4, that is 6, and the unknown id 55 must
			// leave them unchanged.
			assertEquals(2 | 4, barrier.flags);
			button(console, 55);
			assertEquals(2 | 4, barrier.flags);

			// A charge step moves 5% of the maximum mana into the shell.
			int mana = CloverMagicServerHandler.getCurrentMana(console.player());
			// ceil rounds a fractional step up, e.g. a maximum of 250 mana gives 12.5, so a step
			// of 13.
			int step = (int) Math.ceil(CloverProgressionData.maxMana(console.player()) * 0.05);
			button(console, 100);
			// The energy after one press equals one step, so the shell held none before it, and
			// the same amount leaves the player's mana.
			assertEquals(step, barrier.energy);
			assertEquals(mana - step, CloverMagicServerHandler.getCurrentMana(console.player()));

			// Switched off, a fed shell stays down.
			button(console, 0);
			// The red shard is meant to lift energy to at least cost(), so the only thing keeping
			// the shell inactive is enabled being false.
			console.player().getInventory().setItem(1, stack("ixnetix:red_crystal_shard", 1));
			click(console, HOTBAR + 1, ClickType.QUICK_MOVE);
			console.tick(20);
			assertFalse(barrier.enabled);
			assertTrue(barrier.energy >= barrier.cost());
			assertFalse(barrier.active);
		}
	}

	/** Places a barrier generator by hand in front of the player and uses it with an empty hand. */
	private static BarrierEntity openBarrier(Console console) {
		// The block entity is then looked up at pos itself, so the generator has to land in that
		// position.
		BlockPos pos = console.player().blockPosition().east(2);
		console.player().setItemInHand(InteractionHand.MAIN_HAND, stack("ixnetix:barrier_generator", 1));
		// The item is put in the server player's hand, while use acts through the client's game
		// mode, so a tick runs between the two.
		console.tick(1);
		use(console, pos);
		BarrierEntity barrier = assertInstanceOf(BarrierEntity.class, console.player().level().getBlockEntity(pos));
		use(console, pos);
		// The second use must open a container that is a BarrierMenu holding this very entity.
		BarrierMenu menu = assertInstanceOf(BarrierMenu.class, console.player().containerMenu);
		assertSame(barrier, menu.barrier);
		return barrier;
	}
}
