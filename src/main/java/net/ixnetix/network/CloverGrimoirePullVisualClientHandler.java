/*
 * Client-side end of the pull visual packet, which turns the numeric item id back into an item and
 * spawns the visual at the sent position.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGrimoirePullVisuals;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class CloverGrimoirePullVisualClientHandler {
	private CloverGrimoirePullVisualClientHandler() {
	}

	public static void handle(CloverGrimoirePullVisualPayload message) {
		Item item = BuiltInRegistries.ITEM.byId(message.itemId());
		// Ids that match no item resolve to air in the item registry, so they spawn nothing.
		if (item == Items.AIR)
			return;
		CloverGrimoirePullVisuals.spawn(new ItemStack(item), new Vec3(message.x(), message.y(), message.z()));
	}
}
