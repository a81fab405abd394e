/*
 * Right-clicking resizes the Black Divider by +1, or by -1 while sneaking. Only server players
 * trigger it, so client-side calls do nothing.
 */
package net.ixnetix.procedures;

import net.ixnetix.item.BlackDividerItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class BlackDividerRightclickedProcedure {
	public static void execute(Player entity, InteractionHand hand) {
		if (entity instanceof ServerPlayer player) {
			BlackDividerItem.resize(player, hand, player.isShiftKeyDown() ? -1 : 1);
		}
	}
}
