package net.ixnetix.item;

import net.minecraft.world.item.Item;

/**
 * Flaming fists. Magna holds a pair while he brawls, and CloverFlameKnucklesLayer draws them on a
 * player's hands; the item itself does nothing.
 */
public class FlameKnucklesItem extends Item {
	public FlameKnucklesItem() {
		super(new Item.Properties().stacksTo(1).fireResistant());
	}
}
