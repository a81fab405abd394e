package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * The slash magic's scythe. The slash spells ask for it in either hand (CloverMagicData
 * holdsDeathScythe); the slash form fills both hands with bound copies (CloverSlashArmorHands),
 * and an unbound one stays an ordinary weapon.
 */
public class DeathScytheItem extends SwordItem {
	public DeathScytheItem() {
		super(Tiers.IRON, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)));
	}
}
