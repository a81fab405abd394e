/*
 * Lets a sneaking player right-click to pick up a booth. When EiliaBoothBlock.pickup succeeds,
 * normal block use is cancelled.
 */
package net.ixnetix.booth;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class EiliaBoothPickup {
	@SubscribeEvent
	public static void use(PlayerInteractEvent.RightClickBlock event) {
		Player player = event.getEntity();
		if (player.isShiftKeyDown() && EiliaBoothBlock.pickup(event.getLevel(), event.getPos(), player)) {
			event.setCanceled(true);
			// sidedSuccess reports success on the client and consume on the server.
			event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
		}
	}
}
