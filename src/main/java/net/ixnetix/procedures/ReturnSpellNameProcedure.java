/*
 * Builds a display label by putting "Spell: " before the entity's current spell, and returns an
 * empty string for a null entity.
 */
package net.ixnetix.procedures;

import net.ixnetix.network.IxnetixModVariables;
import net.minecraft.world.entity.Entity;

public class ReturnSpellNameProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return "Spell: " + (entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell;
	}
}
