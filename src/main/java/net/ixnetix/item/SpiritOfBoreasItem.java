package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * The wind spirit's sword summoned by the Spirit of Boreas spell (CloverSpiritOfZephyrServerHandler).
 * Melee hits with it give spell xp through CloverSpellProgressionData.
 */
public class SpiritOfBoreasItem extends SwordItem {
	public SpiritOfBoreasItem() {
		super(Tiers.DIAMOND, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)));
	}
}
