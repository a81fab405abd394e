/*
 * Forces Slot.mayPickup to false for a slot holding a bound weapon while CloverSlashArmorHands
 * reports the armor as not visible for that player. In every other case vanilla decides, so hidden
 * armor locks its weapons in place.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverSlashArmorHands;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Bound weapons can't be picked up while the slash armor is not visible. */
@Mixin(Slot.class)
public abstract class SlashArmorWeaponSlotMixin {
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void ixnetix$boundScythes(Player p, CallbackInfoReturnable<Boolean> ci) {
        // Visibility is checked for the player trying the pickup, not for the slot's owner.
        if (!CloverSlashArmorHands.armorVisible(p)
                && CloverSlashArmorHands.bound(((Slot)(Object)this).getItem())) {
            ci.setReturnValue(false);
        }
    }
}
