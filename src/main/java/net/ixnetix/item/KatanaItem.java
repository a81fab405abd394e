package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * A plain katana. CloverCombatServerHandler gives it the quick katana attack profile; Rhya and
 * Yami draw it as their blade.
 */
public class KatanaItem extends SwordItem {
	public KatanaItem() {
		super(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)));
	}
}
