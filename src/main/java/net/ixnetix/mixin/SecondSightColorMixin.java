/*
 * Recolors entities that CloverSecondSightClient marks by overriding the team color vanilla uses
 * for their outline.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverSecondSightClient;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class SecondSightColorMixin {
	@Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
	private void ixnetix$manaColor(CallbackInfoReturnable<Integer> cir) {
		// Set at HEAD, so marked entities skip their team lookup entirely; all others fall through
		// to vanilla.
		if (CloverSecondSightClient.outlines((Entity) (Object) this)) cir.setReturnValue(0xBF86FF);
	}
}
