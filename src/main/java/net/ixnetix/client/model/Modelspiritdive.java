package net.ixnetix.client.model;

import net.ixnetix.client.CloverSpiritDiveArmor;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Registered layer of the spirit dive armour. Its mesh is the half-wing armour that
 * CloverSpiritDiveArmor builds and draws.
 */
public final class Modelspiritdive {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelspiritdive"), "main");

	private Modelspiritdive() {
	}

	public static LayerDefinition createBodyLayer() {
		return CloverSpiritDiveArmor.layer();
	}
}
