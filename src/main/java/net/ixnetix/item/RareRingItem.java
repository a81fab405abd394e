/*
 * Defines an item limited to one per stack with RARE rarity and no custom behavior.
 */
package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class RareRingItem extends Item {
	public RareRingItem() {
		super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
	}
}
