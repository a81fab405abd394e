/*
 * Defines an item that stacks only one per slot and has UNCOMMON rarity, with no custom behavior.
 */
package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class UncommonEarringsItem extends Item {
	public UncommonEarringsItem() {
		super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
	}
}
