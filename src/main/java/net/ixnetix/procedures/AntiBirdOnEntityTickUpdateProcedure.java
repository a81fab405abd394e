/*
 * Sets the AntiBird's synced animation state on each call: 1 while it stands on the ground and 2
 * while airborne. Other entity types are left unchanged.
 */
package net.ixnetix.procedures;

import net.ixnetix.entity.AntiBirdEntity;
import net.minecraft.world.entity.Entity;

public class AntiBirdOnEntityTickUpdateProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity.onGround()) {
			if (entity instanceof AntiBirdEntity _datEntSetI)
				_datEntSetI.getEntityData().set(AntiBirdEntity.DATA_animation, (int) (1));
		} else {
			if (entity instanceof AntiBirdEntity _datEntSetI)
				_datEntSetI.getEntityData().set(AntiBirdEntity.DATA_animation, (int) (2));
		}
	}
}
