/*
 * Hooks the armor slot's pickup check and forces false when the slot holds an item the
 * transformation handler recognizes. Any other item falls through to the vanilla check.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents ordinary armor-slot/drag transfers from unequipping transformation armor. */
@Mixin(targets = "net.minecraft.world.inventory.ArmorSlot")
public abstract class TransformationArmorSlotMixin {
    /**
     * Vanilla mayPickup is only skipped in the matching case, so its own rules, such as the
     * binding-curse check, still apply to other armor.
     */
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void ixnetix$keepTransformationEquipped(
            Player player, CallbackInfoReturnable<Boolean> cir) {
        if (CloverTransformationServerHandler.isTransformationArmor(
                ((Slot) (Object) this).getItem())) {
            cir.setReturnValue(false);
        }
    }
}
