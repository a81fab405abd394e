/*
 * Runs the reforge screen, with the server deciding every outcome. An item whose stats can be
 * rolled goes in the first slot and crystals go in the second. Buttons pick a stat, adjust the
 * crystal budget, or spend that many crystals to reroll the selected stat. Four synced data slots
 * carry the selected index, the budget, a pending flag and a reroll counter to the client. After a
 * reroll the pending flag locks both slots and every button until broadcastChanges clears it 36
 * ticks later.
 */
package net.ixnetix.workbench;

import java.util.List;
import java.util.Random;

import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.item.CloverMarketItemData;
import net.ixnetix.progression.CloverAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

public final class ReforgeMenu extends AbstractContainerMenu {
	/**
	 * Slot 0 holds the item being reforged, one at a time, and slot 1 holds the crystal stack the
	 * budget is paid from.
	 */
	public final SimpleContainer input = new SimpleContainer(2);
	private final ContainerLevelAccess access;
	/**
	 * Index 0 is the selected stat, 1 the crystal budget, 2 the pending flag (1 while a result is
	 * shown) and 3 the number of rerolls done in this menu.
	 */
	private final ContainerData data = new SimpleContainerData(4);
	private final Player owner;
	/**
	 * Server game time at which the pending flag is cleared; it is only set and read on the
	 * server.
	 */
	private long revealUntil;
	/**
	 * Client-side constructor: the block position comes from the open packet's buffer.
	 */
	public ReforgeMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) { this(id, inventory, buffer.readBlockPos()); }
	public ReforgeMenu(int id, Inventory inventory, BlockPos pos) {
		super(WorkbenchMenus.REFORGE.get(), id);
		owner = inventory.player;
		access = ContainerLevelAccess.create(owner.level(), pos);
		addDataSlots(data);
		// The budget starts at 8 crystals; buttons 60 and 61 keep it within 4..64 in steps of 4.
		data.set(1, 8);
		// While pending, neither input slot can be filled or emptied, so the rerolled item stays
		// in place until the flag clears.
		addSlot(new Slot(input, 0, 192, 77) {
			@Override public boolean mayPlace(ItemStack stack) { return !pending() && CloverMarketItemData.supportsRoll(stack); }
			@Override public boolean mayPickup(Player player) { return !pending(); }
			@Override public int getMaxStackSize() { return 1; }
		});
		addSlot(new Slot(input, 1, 342, 77) {
			@Override public boolean mayPlace(ItemStack stack) { return !pending() && WorkbenchRules.crystal(stack); }
			@Override public boolean mayPickup(Player player) { return !pending(); }
		});
		// Menu slots 2–28 map to the main inventory (inventory slots 9–35) and 29–37 to the
		// hotbar; quickMoveStack relies on this 2..38 range.
		for (int row = 0; row < 3; ++row)
			for (int col = 0; col < 9; ++col)
				addSlot(new Slot(inventory, 9 + row * 9 + col, 119 + col * 18, 211 + row * 18));
		for (int col = 0; col < 9; ++col) addSlot(new Slot(inventory, col, 119 + col * 18, 269));
		// Runs on the server whenever the inputs change and no reroll is pending. It passes the
		// item to ensureRolled with a fresh Random seeded from the player's random. If the new
		// item has fewer stats than the selected index, the selection falls back to 0.
		input.addListener(ignored -> {
			if (!owner.level().isClientSide && !pending() && !input.getItem(0).isEmpty()) {
				CloverMarketItemData.ensureRolled(input.getItem(0), 0, new Random(owner.getRandom().nextLong()));
				if (selected() >= ReforgeRules.stats(input.getItem(0)).size()) data.set(0, 0);
			}
		});
	}
	public int selected() { return data.get(0); }
	public int budget() { return data.get(1); }
	public boolean pending() { return data.get(2) == 1; }
	public int sequence() { return data.get(3); }
	/**
	 * True when a reroll can be paid for: a valid stat is selected, the budget meets the item's
	 * minimum (4 plus 4 per tool tier, so 12 at tier 2), and slot 1 holds at least budget
	 * crystals.
	 */
	public boolean ready() {
		List<ReforgeRules.Stat> stats = ReforgeRules.stats(input.getItem(0));
		return !pending() && selected() >= 0 && selected() < stats.size()
				&& budget() >= ReforgeRules.minimum(input.getItem(0), stats.get(selected()).id())
				&& WorkbenchRules.crystal(input.getItem(1)) && input.getItem(1).getCount() >= budget();
	}
	@Override public boolean stillValid(Player player) { return stillValid(access, player, IxnetixModBlocks.MAGIC_TOOL_WORKBENCH.get()); }
	/**
	 * Button ids: 200 returns to the crafting menu, 0..n-1 select a stat, 60 and 61 lower or raise
	 * the budget, and 100 rerolls; 101 and 102 are refused. Buttons only run on the server, for a
	 * player still in range.
	 */
	@Override public boolean clickMenuButton(Player player, int id) {
		if (player.level().isClientSide || !stillValid(player)) return false;
		if (id == 200 && !pending()) {
			access.execute((level, pos) -> {
				if (player instanceof ServerPlayer p)
					p.openMenu(new SimpleMenuProvider((windowId, inv, context) -> new WorkbenchMenu(windowId, inv, pos), Component.literal("Magic Tool Workbench")), pos);
			});
			return true;
		}
		// While pending, every button is ignored, including 200 handled above.
		if (pending() || id == 101 || id == 102) return false;
		// Example: budget 8 with button 60 gives max(4, 4) = 4; budget 64 with button 61 gives
		// min(64, 68) = 64.
		if (id >= 0 && id < ReforgeRules.stats(input.getItem(0)).size()) data.set(0, id);
		else if (id == 60) data.set(1, Math.max(4, budget() - 4));
		else if (id == 61) data.set(1, Math.min(64, budget() + 4));
		else if (id == 100 && ready()) {
			// The replacement is computed from the current item before any crystals are consumed;
			// roll returns a modified copy.
			ItemStack replacement = ReforgeRules.roll(input.getItem(0), selected(), budget(), player.getRandom());
			input.getItem(1).shrink(budget());
			// Pending must be set before setItem below, because setItem fires the input listener,
			// which would otherwise run ensureRolled and the selection reset on the new item.
			data.set(2, 1);
			// Lasts 36 ticks: at game time 1000 the flag clears on the first broadcast at or after
			// 1036.
			revealUntil = player.level().getGameTime() + 36;
			input.setItem(0, replacement);
			if (player instanceof ServerPlayer sp) CloverAdvancements.award(sp, "another_chance");
			data.set(3, sequence() + 1);
			access.execute((level, pos) -> level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE, net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.8F));
		} else return false;
		// Pushes the new data values and slot contents to the client immediately instead of
		// waiting for the next tick.
		broadcastChanges();
		return true;
	}
	@Override public void broadcastChanges() {
		// broadcastChanges runs every server tick while the menu is open, so this is where the
		// pending lock times out.
		if (!owner.level().isClientSide && pending() && owner.level().getGameTime() >= revealUntil) data.set(2, 0);
		super.broadcastChanges();
	}
	/**
	 * Items left in the two inputs go back to the player when the menu closes, including when
	 * button 200 swaps menus.
	 */
	@Override public void removed(Player player) { super.removed(player); if (!player.level().isClientSide) clearContainer(player, input); }
	/**
	 * Shift-click: the input slots empty into the player inventory, searching from the hotbar end.
	 * From the inventory, rollable items go to slot 0 and crystals to slot 1. Anything else, or
	 * any move while pending, returns EMPTY.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size() || pending()) return ItemStack.EMPTY;
		Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack contents = slot.getItem(), copy = contents.copy();
		if (index < 2 ? !moveItemStackTo(contents, 2, 38, true)
				: CloverMarketItemData.supportsRoll(contents) ? !moveItemStackTo(contents, 0, 1, false)
				: !WorkbenchRules.crystal(contents) || !moveItemStackTo(contents, 1, 2, false)) return ItemStack.EMPTY;
		if (contents.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		slot.onTake(player, contents);
		return copy;
	}
}
