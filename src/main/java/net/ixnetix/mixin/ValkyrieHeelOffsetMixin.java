/*
 * Lifts the rendered player model upward when Valkyrie dress armor is worn in the feet slot. The
 * lift is added to the offset vanilla already computed.
 */
package net.ixnetix.mixin;

import net.ixnetix.item.ValkyrieDressArmorItem;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerRenderer.class)
public abstract class ValkyrieHeelOffsetMixin {

    @Inject(
            method = "getRenderOffset(Lnet/minecraft/client/player/AbstractClientPlayer;F)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void clover$heelHeight(AbstractClientPlayer player, float partialTicks, CallbackInfoReturnable<Vec3> info) {
        // The lift applies only when the player is upright; sleeping, swimming, gliding or riding
        // keeps the vanilla offset.
        if (player.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof ValkyrieDressArmorItem && !player.isSleeping() && !player.isVisuallySwimming() && !player.isFallFlying() && !player.isPassenger()) {
            // Adding rather than replacing keeps any vanilla offset, such as the crouch drop, with
            // this lift on top.
            info.setReturnValue(info.getReturnValue().add(0.0, 0.2260509375, 0.0));
        }
    }
}
