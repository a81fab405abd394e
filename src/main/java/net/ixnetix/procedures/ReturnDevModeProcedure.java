/*
 * Reports whether the entity's player variables have devmode set, and answers false when no entity
 * is given.
 */
package net.ixnetix.procedures;

import net.ixnetix.network.IxnetixModVariables;
import net.minecraft.world.entity.Entity;

public class ReturnDevModeProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).devmode;
	}
}
