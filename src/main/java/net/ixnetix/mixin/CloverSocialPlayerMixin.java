/*
 * Lets the social system decide whether one player may hurt another before vanilla's own checks
 * run.
 */
package net.ixnetix.mixin;

import net.ixnetix.social.CloverSocialServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class CloverSocialPlayerMixin {
	@Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true)
	private void ixnetix$consensualCombat(Player target, CallbackInfoReturnable<Boolean> result) {
		ServerPlayer self = (ServerPlayer) (Object) this;
		// Being opponents is tested first and always allows harm, even if blocked would also hold;
		// when neither applies, the result is left unset and the vanilla canHarmPlayer logic runs
		// unchanged.
		if (CloverSocialServer.opponents(self, target)) result.setReturnValue(true);
		else if (CloverSocialServer.blocked(self, target)) result.setReturnValue(false);
	}
}
