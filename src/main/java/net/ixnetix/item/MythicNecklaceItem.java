/*
 * Defines an item limited to one per stack with EPIC rarity and no custom behavior.
 */
package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class MythicNecklaceItem extends Item {
	public MythicNecklaceItem() {
		super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
	}
}
