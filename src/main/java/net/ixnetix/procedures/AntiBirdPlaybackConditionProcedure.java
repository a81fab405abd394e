/*
 * Returns true only when the entity is an AntiBird whose animation state is 2, the airborne value
 * set by the tick procedure.
 */
package net.ixnetix.procedures;

import net.ixnetix.entity.AntiBirdEntity;
import net.minecraft.world.entity.Entity;

public class AntiBirdPlaybackConditionProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity instanceof AntiBirdEntity ? (int) (entity.getEntityData().get(AntiBirdEntity.DATA_animation)) : 0) == 2;
	}
}
