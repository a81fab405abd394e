/*
 * When the Demon Slayer is off cooldown, right-clicking on the server activates the deflect
 * handler, puts the item on a 100-tick cooldown and swings the hand holding it.
 */
package net.ixnetix.procedures;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverDemonSlayerDeflectHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public class DemonSlayerRightclickedProcedure {
	public static void execute(Entity entity) {
		if (entity instanceof ServerPlayer player && !player.getCooldowns().isOnCooldown(IxnetixModItems.DEMON_SLAYER.get())) {
			CloverDemonSlayerDeflectHandler.activate(player);
			player.getCooldowns().addCooldown(IxnetixModItems.DEMON_SLAYER.get(), 100);
			// Falls back to the off hand whenever the main hand isn't holding the Demon Slayer.
			player.swing(player.getMainHandItem().is(IxnetixModItems.DEMON_SLAYER.get()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
		}
	}
}
