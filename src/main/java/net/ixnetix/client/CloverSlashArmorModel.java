package net.ixnetix.client;

import net.ixnetix.client.model.Modelslasharmor;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * The slash armour mesh, from which the armour item preview shows the parts of each slot.
 */
public final class CloverSlashArmorModel {
	private CloverSlashArmorModel() {
	}

	public static LayerDefinition createBodyLayer() {
		return Modelslasharmor.createBodyLayer();
	}
}
