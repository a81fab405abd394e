/*
 * Places an Eilia booth from an item given tier 2 and the first value of range(2), then opens its
 * menu and screen through client-side MenuInput calls. The test shift-clicks fuel in, ticks the
 * Console, and checks the booth's owner, rarity, fuel, energy, active state and the player's
 * health. HOTBAR maps hotbar indexes to menu slot indexes for the clicks.
 */
package net.ixnetix.booth;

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

import net.ixnetix.client.EiliaBoothScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Console;

class EiliaBoothMenuTest {
	/** Menu index of hotbar slot 0: after the fuel slot and the 27 inventory slots. */
	private static final int HOTBAR = 28;

	@Test
	void boothOpensFromItsBlockAndHealsThePlayerFromItsFuel() {
		try (Console console = Console.start()) {
			ItemStack item = new ItemStack(EiliaBoothRegistry.ITEM.get());
			// The tier written on the item becomes the placed booth's rarity, 2 here.
			EiliaBoothData.set(item, 2, EiliaBoothData.range(2)[0]);
			BlockPos pos = console.player().blockPosition().east(2);
			console.player().setItemInHand(InteractionHand.MAIN_HAND, item);
			// The item is put in the server player's hand while use acts through the client's game
			// mode, so a tick runs between the two.
			console.tick(1);
			use(console, pos);
			EiliaBoothEntity booth = assertInstanceOf(EiliaBoothEntity.class, console.player().level().getBlockEntity(pos));
			assertEquals(console.player().getUUID(), booth.owner);
			assertEquals(2, booth.rarity);
			use(console, pos);
			EiliaBoothMenu menu = assertInstanceOf(EiliaBoothMenu.class, console.player().containerMenu);
			assertSame(booth, menu.booth);
			assertInstanceOf(EiliaBoothScreen.class, Minecraft.getInstance().screen);

			Inventory inventory = console.player().getInventory();
			inventory.setItem(1, stack("ixnetix:red_crystal_shard", 2));
			inventory.setItem(2, stack("minecraft:emerald", 1));
			click(console, HOTBAR + 1, ClickType.QUICK_MOVE);
			// The emerald's quick move must leave it in hotbar slot 2: only crystals go into fuel
			// slot 0.
			click(console, HOTBAR + 2, ClickType.QUICK_MOVE);
			assertEquals(2, booth.getItem(0).getCount());
			assertEquals(1, inventory.getItem(2).getCount());

			// Each second: one crystal if a full 1000 fits, the idle cost, then a heal that raises health.
			console.player().setHealth(10);
			console.tick(20);
			assertTrue(booth.active);
			assertEquals(1, booth.getItem(0).getCount());
			// After 20 ticks one of the two shards has burned, and the energy is one crystal's
			// worth less one idle cost and one heal cost.
			assertEquals(EiliaBoothEntity.CRYSTAL_ENERGY - EiliaBoothEntity.IDLE_COST - EiliaBoothEntity.HEAL_COST, booth.energy);
			assertTrue(console.player().getHealth() > 10);

			// Switched off it goes inactive at once and burns no more fuel; ids other than 0 do nothing.
			button(console, 0);
			// Button 5 after button 0 must not switch the booth back on.
			button(console, 5);
			assertFalse(booth.enabled);
			assertFalse(booth.active);
			// Energy is recorded after switching off, so the next 20 ticks can be shown to spend
			// neither fuel nor energy.
			int energy = booth.energy;
			console.tick(20);
			assertEquals(1, booth.getItem(0).getCount());
			assertEquals(energy, booth.energy);
		}
	}
}
