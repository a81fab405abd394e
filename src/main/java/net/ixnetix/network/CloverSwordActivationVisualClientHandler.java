/*
 * Shows the client's item activation animation for an item whose registry id arrived in a payload.
 */
package net.ixnetix.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CloverSwordActivationVisualClientHandler {
	private CloverSwordActivationVisualClientHandler() {}

	public static void handle(CloverSwordActivationVisualPayload payload) {
		Item item = BuiltInRegistries.ITEM.byId(payload.itemId());
		// Unknown ids resolve to air, which has nothing to show, so they are ignored.
		if (item == Items.AIR) {
			return;
		}

		Minecraft.getInstance().gameRenderer.displayItemActivation(new ItemStack(item));
	}
}
