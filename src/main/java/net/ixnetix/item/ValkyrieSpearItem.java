package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * Noelle's spear, summoned into the main hand by the Valkyrie Spear spell and cleared when the form
 * ends (CloverValkyrieSpearServerHandler). CloverValkyrieSpearRenderer draws it.
 */
public class ValkyrieSpearItem extends SwordItem {
	public ValkyrieSpearItem() {
		super(Tiers.DIAMOND, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)));
	}
}
