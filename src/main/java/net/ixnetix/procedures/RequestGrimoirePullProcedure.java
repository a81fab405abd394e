/*
 * Passes the entity and item stack unchanged to CloverSpellProcedureContext.requestGrimoirePull,
 * with no checks of its own.
 */
package net.ixnetix.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class RequestGrimoirePullProcedure {

	public static void execute(Entity entity, ItemStack itemstack) {
		CloverSpellProcedureContext.requestGrimoirePull(entity, itemstack);
	}
}
