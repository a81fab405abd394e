/*
 * Runs the crafting screen of the same workbench. Six material slots feed WorkbenchRules, which
 * gives rarity odds for the tool picked by button. Button 100 draws a rarity from those odds,
 * rolls a new item's stats at that rarity, clears all six material slots and puts the item in the
 * output slot. Two synced data slots carry the selected tool and a status flag. Button 200
 * switches to the reforge menu at the same block.
 */
package net.ixnetix.workbench;

import java.util.Random;

import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.item.CloverMarketItemData;
import net.ixnetix.progression.CloverAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class WorkbenchMenu extends AbstractContainerMenu {
	/**
	 * Slots 0–5 hold materials; slot 6 is the output, which only the server fills.
	 */
	public final SimpleContainer materials = new SimpleContainer(7);
	private final ContainerLevelAccess access;
	/**
	 * Index 0 is the selected tool (its position in WorkbenchRules.TOOLS); index 1 becomes 1 after
	 * a craft and 0 when a tool is picked.
	 */
	private final ContainerData data = new SimpleContainerData(2);
	public WorkbenchMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf buffer) { this(id, playerInventory, buffer.readBlockPos()); }
	public WorkbenchMenu(int id, Inventory playerInventory, BlockPos pos) {
		super(WorkbenchMenus.TYPE.get(), id);
		access = ContainerLevelAccess.create(playerInventory.player.level(), pos); addDataSlots(data);
		// Two rows of three material slots, 22 pixels apart.
		for (int slot = 0; slot < 6; ++slot) addSlot(new Slot(materials, slot, 122 + slot % 3 * 22, 47 + slot / 3 * 22) {
			@Override public boolean mayPlace(ItemStack stack) { return WorkbenchRules.accepts(stack); }
		});
		// Output only: players can take from it but never place into it.
		addSlot(new Slot(materials, 6, 266, 58) {
			@Override public boolean mayPlace(ItemStack stack) { return false; }
		});
		for (int row = 0; row < 3; ++row) for (int col = 0; col < 9; ++col) addSlot(new Slot(playerInventory, 9 + row * 9 + col, 109 + col * 18, 171 + row * 18));
		for (int col = 0; col < 9; ++col) addSlot(new Slot(playerInventory, col, 109 + col * 18, 229));
	}
	public int selected() { return data.get(0); }
	public int status() { return data.get(1); }
	/**
	 * Recomputed on each call from the current materials and selection; both inputs are synced, so
	 * the client can call it too.
	 */
	public WorkbenchRules.Odds odds() { return WorkbenchRules.odds(materials, selected()); }
	@Override public boolean stillValid(Player player) { return stillValid(access, player, IxnetixModBlocks.MAGIC_TOOL_WORKBENCH.get()); }
	@Override public boolean clickMenuButton(Player player, int id) {
		if (player.level().isClientSide || !stillValid(player)) return false;
		if (id == 200) {
			access.execute((level, pos) -> {
				if (player instanceof ServerPlayer p)
					p.openMenu(new SimpleMenuProvider((windowId, inv, ignored) -> new ReforgeMenu(windowId, inv, pos), Component.literal("Reforge")), pos);
			});
			return true;
		}
		if (id >= 0 && id < WorkbenchRules.TOOLS.size()) {
			data.set(0, id); data.set(1, 0); broadcastChanges(); return true;
		}
		// Crafting is refused while the output slot still holds an item, so an earlier result is
		// never overwritten.
		if (id != 100 || !materials.getItem(6).isEmpty()) return false;
		WorkbenchRules.Odds odds = odds(); if (!odds.ready()) return false;
		RandomSource random = player.getRandom();
		int tool = selected(); int rarity = 5; double roll = random.nextDouble();
		// Cumulative draw over the six rarity odds. Example: odds {0.5, 0.3, 0.2, 0, 0, 0} with
		// roll 0.65 give 0.15, then -0.15, so rarity 1. If rounding leaves roll non-negative, the
		// default 5 stands.
		for (int i = 0; i < 6; ++i) if ((roll -= odds.rarity()[i]) < 0) { rarity = i; break; }
		ItemStack created = WorkbenchRules.result(tool, rarity);
		// An empty result aborts before any material is consumed.
		if (created.isEmpty()) return false;
		if ((tool <= 5 || tool == 8) && rarity >= 4 && player instanceof ServerPlayer newIncantation)
			CloverAdvancements.award(newIncantation, "a_legendary_creation");
		// Stats are rolled at the drawn rarity with a fresh Random seeded from the player's
		// random.
		if (CloverMarketItemData.supportsRoll(created)) CloverMarketItemData.roll(created, rarity, new Random(random.nextLong()));
		// Each material slot is emptied entirely, whatever its count.
		for (int slot = 0; slot < 6; ++slot) materials.setItem(slot, ItemStack.EMPTY);
		if (player instanceof ServerPlayer crafter) CloverAdvancements.award(crafter, "made_by_hand");
		materials.setItem(6, created); data.set(1, 1); broadcastChanges(); return true;
	}
	/**
	 * Materials and any uncollected output go back to the player on close, including when button
	 * 200 switches menus.
	 */
	@Override public void removed(Player player) { super.removed(player); if (!player.level().isClientSide) clearContainer(player, materials); }
	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY; Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack contents = slot.getItem(), copy = contents.copy();
		// Shift-click: menu slots 0–6 move to the player inventory (slots 7–42), filling from the
		// hotbar end. Inventory items move only to material slots 0–5, and only if WorkbenchRules
		// accepts them.
		if (index < 7 ? !moveItemStackTo(contents, 7, 43, true) : !WorkbenchRules.accepts(contents) || !moveItemStackTo(contents, 0, 6, false)) return ItemStack.EMPTY;
		if (contents.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, contents);
		return copy;
	}
}
