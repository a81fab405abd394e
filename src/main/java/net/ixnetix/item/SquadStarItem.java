package net.ixnetix.item;

import net.minecraft.world.item.Item;

/**
 * A Squad Star. It carries no behaviour of its own.
 */
public class SquadStarItem extends Item {
	public SquadStarItem() {
		super(new Item.Properties());
	}
}
