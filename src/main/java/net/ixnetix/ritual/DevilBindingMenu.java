/*
 * Menu for the devil binding altar: three single-item offering slots, a sword in slot 0 and twin
 * relics in slots 1 and 2, above the player's main inventory and hotbar. The placement rules keep
 * the sword and the relics exclusive of each other, relics stay locked while the twin ritual is
 * active, and each broadcast asks the altar to try its ritual. Button 1 starts the twin ritual on
 * the server.
 */
package net.ixnetix.ritual;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DevilBindingMenu extends AbstractContainerMenu {
	private static final int OFFERING_SLOTS = 3;
	public static final int BEGIN_TWIN_RITUAL = 1;
	private final Container altar;
	private final Player offeringPlayer;

	/**
	 * Client-side constructor: reads the altar position sent with the open request and falls back
	 * to an empty 9-slot SimpleContainer if no altar block entity is there.
	 */
	public DevilBindingMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(id, inventory, inventory.player.level().getBlockEntity(buffer.readBlockPos()) instanceof DevilBindingAltarBlockEntity castAltar ? castAltar : new SimpleContainer(9));
	}

	public DevilBindingMenu(int id, Inventory inventory, Container altar) {
		super(DevilBindingMenus.TYPE.get(), id);
		this.altar = altar;
		this.offeringPlayer = inventory.player;
		addSlot(offering(0, 100));
		addSlot(offering(1, 43));
		addSlot(offering(2, 157));
		// Menu slots 3 to 29 map to inventory indexes 9 to 35, the main rows, and slots 30 to 38
		// map to the hotbar indexes 0 to 8.
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++)
				addSlot(new Slot(inventory, col + row * 9 + 9, 28 + col * 18, 122 + row * 18));
		for (int col = 0; col < 9; col++)
			addSlot(new Slot(inventory, col, 28 + col * 18, 180));
	}

	/**
	 * Slot 0 takes a sword only while both relic slots are empty, and on the server only if
	 * LiebeContract.owns the player; the client skips that check. A relic slot takes an item whose
	 * CloverTwinRitual.slot equals the slot index, and only while slot 0 is empty. The altar's own
	 * canPlaceItem can veto either.
	 */
	private Slot offering(int index, int x) {
		return new Slot(altar, index, x, 46) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				if (DevilBindingMenu.this.altar instanceof DevilBindingAltarBlockEntity altar && !altar.canPlaceItem(index, stack))
					return false;
				if (index == 0)
					return sword(stack) && !DevilBindingMenu.this.hasRelics() && (!(DevilBindingMenu.this.offeringPlayer instanceof ServerPlayer player) || LiebeContract.owns(player));
				return CloverTwinRitual.slot(stack) == index && !DevilBindingMenu.this.getSlot(0).hasItem();
			}

			// The sword can always be taken back; relics stay put while the twin ritual runs.
			@Override
			public boolean mayPickup(Player player) {
				return index == 0 || !DevilBindingMenu.this.twinRitualActive();
			}

			@Override
			public int getMaxStackSize() {
				return 1;
			}
		};
	}

	public boolean hasRelics() {
		return getSlot(1).hasItem() || getSlot(2).hasItem();
	}

	public boolean twinRitualActive() {
		return altar instanceof DevilBindingAltarBlockEntity castAltar && CloverTwinRitual.active(castAltar);
	}

	public static boolean sword(ItemStack stack) {
		return stack.is(IxnetixModItems.DEMON_SLAYER.get()) || stack.is(IxnetixModItems.DEMON_DWELLER.get()) || stack.is(IxnetixModItems.DEMON_DESTROYER.get()) || stack.is(IxnetixModItems.DEMON_SLASHER.get()) || stack.is(IxnetixModItems.BLACK_DIVIDER.get());
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		return id == BEGIN_TWIN_RITUAL && stillValid(player) && player instanceof ServerPlayer serverPlayer && altar instanceof DevilBindingAltarBlockEntity castAltar && CloverTwinRitual.begin(castAltar, serverPlayer);
	}

	@Override
	public boolean stillValid(Player player) {
		return altar.stillValid(player);
	}

	/**
	 * Offerings move back to the player slots, filling from the end. Inventory items go to slot 0
	 * if they are a sword, else to the slot that CloverTwinRitual.slot names, where a negative
	 * result means nowhere. Returns a copy of the stack as it was, or EMPTY when nothing moved.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(player))
			return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack result = stack.copy();
		if (index < OFFERING_SLOTS) {
			if (!moveItemStackTo(stack, OFFERING_SLOTS, slots.size(), true))
				return ItemStack.EMPTY;
		} else {
			int target = sword(stack) ? 0 : CloverTwinRitual.slot(stack);
			if (target < 0 || !moveItemStackTo(stack, target, target + 1, false))
				return ItemStack.EMPTY;
		}
		if (stack.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		slot.onTake(player, stack);
		return result;
	}

	/**
	 * After syncing, lets the altar attempt its ritual on every broadcast, passing the player when
	 * the menu runs on the server.
	 */
	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		if (altar instanceof DevilBindingAltarBlockEntity castAltar) {
			if (offeringPlayer instanceof ServerPlayer player)
				castAltar.tryRitual(player);
			else
				castAltar.tryRitual();
		}
	}
}
