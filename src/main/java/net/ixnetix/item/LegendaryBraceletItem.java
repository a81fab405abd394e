/*
 * Defines an item that stacks only one per slot and has EPIC rarity, with no custom behavior.
 */
package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class LegendaryBraceletItem extends Item {
	public LegendaryBraceletItem() {
		super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
	}
}
