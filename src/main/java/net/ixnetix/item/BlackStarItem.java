package net.ixnetix.item;

import net.minecraft.world.item.Item;

/**
 * A Black Star. It carries no behaviour of its own.
 */
public class BlackStarItem extends Item {
	public BlackStarItem() {
		super(new Item.Properties());
	}
}
