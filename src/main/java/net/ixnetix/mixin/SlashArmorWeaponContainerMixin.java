/*
 * Cancels AbstractContainerMenu.clicked at its head when a click would carry a bound slash armor
 * weapon out of the player's own Inventory. Three cases are caught: dragging while carrying it,
 * placing or hotbar-swapping it into a slot backed by another container, and shift-clicking it
 * inside any menu other than the player's own inventory menu.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverSlashArmorHands;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refuses clicks that would move a bound slash armor weapon out of the
 * player's own inventory.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class SlashArmorWeaponContainerMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void ixnetix$keepSummonedWeapons(int slot, int button, ClickType type,
                                                 Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu)(Object)this;
        // An index outside the slot list, such as a click outside the window, makes this false
        // rather than throwing.
        boolean outside = slot >= 0 && slot < menu.slots.size()
                && !(menu.getSlot(slot).container instanceof Inventory);
        // The same bounds guard applies. This checks whether the clicked slot itself holds a bound
        // weapon.
        boolean source = slot >= 0 && slot < menu.slots.size() && CloverSlashArmorHands.bound(menu.getSlot(slot).getItem());
        // Hotbar slots 0-8 and the offhand slot 40
        boolean swapped = type == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)
                && CloverSlashArmorHands.bound(player.getInventory().getItem(button));
        // For example, with a chest open, shift-clicking a bound weapon in the hotbar is refused,
        // because the menu is not player.inventoryMenu. In the plain inventory screen the same
        // shift-click is allowed.
        if (type == ClickType.QUICK_CRAFT && CloverSlashArmorHands.bound(menu.getCarried())
                || outside && (CloverSlashArmorHands.bound(menu.getCarried()) || swapped)
                || type == ClickType.QUICK_MOVE && source && menu != player.inventoryMenu) {
            ci.cancel();
        }
    }
}
