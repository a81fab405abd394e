/*
 * Before an armor or elytra right-click runs, works out which equipment slot the held item would
 * go to. The use fails if that slot already holds transformation armor.
 */
package net.ixnetix.mixin;

import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents a right-click from instantly swapping worn transformation armor. */
@Mixin({ArmorItem.class, ElytraItem.class})
public abstract class TransformationArmorSwapMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void ixnetix$keepTransformationEquipped(
            Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        ItemStack held = player.getItemInHand(hand);
        // The slot is looked up from the held item, so a held chestplate tests the chest slot, and
        // whatever is worn there decides the outcome.
        ItemStack equipped = player.getItemBySlot(player.getEquipmentSlotForItem(held));
        if (CloverTransformationServerHandler.isTransformationArmor(equipped)) {
            // Failing with the held stack leaves both the hand and the worn piece unchanged, and
            // the vanilla swap is never reached.
            cir.setReturnValue(InteractionResultHolder.fail(held));
        }
    }
}
