package net.ixnetix.booth;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The booth's menu: slot 0 takes crystals as fuel, slots 1-27 are the main inventory and 28-36 the
 * hotbar. Button 0 switches the booth on or off. EiliaBoothScreen reads the booth's state directly.
 */
public final class EiliaBoothMenu extends AbstractContainerMenu {
	public final EiliaBoothEntity booth;

	/**
	 * The client reads the booth's position from the buffer. With no booth there, it shows a
	 * detached one, so the screen still has values to draw.
	 */
	public EiliaBoothMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(id, inventory, inventory.player.level().getBlockEntity(buffer.readBlockPos()) instanceof EiliaBoothEntity booth ? booth
				: new EiliaBoothEntity(inventory.player.blockPosition(), EiliaBoothRegistry.BLOCK.get().defaultBlockState()));
	}

	public EiliaBoothMenu(int id, Inventory inventory, EiliaBoothEntity booth) {
		super(EiliaBoothRegistry.MENU.get(), id);
		this.booth = booth;
		// Beside the "Blue or red crystals" label.
		addSlot(new Slot(booth, 0, 24, 68) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return booth.canPlaceItem(0, stack);
			}
		});
		// The inventory sits centred in the 220-wide panel, between the labels and the status line.
		for (int row = 0; row < 3; ++row)
			for (int col = 0; col < 9; ++col)
				addSlot(new Slot(inventory, 9 + row * 9 + col, 30 + col * 18, 125 + row * 18));
		for (int col = 0; col < 9; ++col)
			addSlot(new Slot(inventory, col, 30 + col * 18, 183));
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (id != 0 || player.level().isClientSide || !stillValid(player))
			return false;
		booth.enabled = !booth.enabled;
		// A switched-off booth stops healing at once; the next tick sets active again when on.
		if (!booth.enabled)
			booth.active = false;
		booth.sync();
		return true;
	}

	@Override
	public boolean stillValid(Player player) {
		return booth.stillValid(player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size())
			return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack contents = slot.getItem(), copy = contents.copy();
		// The fuel slot empties into the inventory (1-36), filling from its end. Inventory items
		// go only to the fuel slot, and only crystals.
		if (index == 0 ? !moveItemStackTo(contents, 1, 37, true) : !booth.canPlaceItem(0, contents) || !moveItemStackTo(contents, 0, 1, false))
			return ItemStack.EMPTY;
		if (contents.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		slot.onTake(player, contents);
		return copy;
	}
}
