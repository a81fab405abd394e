package net.ixnetix.client;

import net.ixnetix.client.model.Modeldemonarm;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * The devil arm mesh, which the worn arm, the first-person arm and the Asta layer bake and draw by
 * its right arm.
 */
public final class CloverDevilArmModel {
	private CloverDevilArmModel() {
	}

	public static LayerDefinition layer() {
		return Modeldemonarm.createBodyLayer();
	}
}
