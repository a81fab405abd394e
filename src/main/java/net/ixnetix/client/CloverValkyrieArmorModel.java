package net.ixnetix.client;

import net.ixnetix.client.model.Modelvalkyriedress;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The valkyrie dress mesh. Every slot bakes its own copy, so the parts of one slot's armour model
 * never share pose or visibility with another's.
 */
public final class CloverValkyrieArmorModel {
	private CloverValkyrieArmorModel() {
	}

	public static LayerDefinition layer() {
		return Modelvalkyriedress.createBodyLayer();
	}

	/**
	 * The slot only picks which parts its caller shows; the baked tree holds every humanoid part,
	 * as the humanoid armour model built from it needs.
	 */
	public static ModelPart root(EquipmentSlot slot) {
		return layer().bakeRoot();
	}
}
