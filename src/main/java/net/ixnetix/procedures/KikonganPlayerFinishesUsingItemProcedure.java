/*
 * When a server player finishes using the item, activates the Yami demon form transformation. Null
 * or non-player entities and client-side calls do nothing.
 */
package net.ixnetix.procedures;

import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class KikonganPlayerFinishesUsingItemProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ServerPlayer player) {
			CloverTransformationServerHandler.activateYamiDemonForm(player);
		}
	}
}
