package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * The wind spirit's sword summoned by the Saint Spirit of Zephyr spell (CloverSpiritOfZephyrServerHandler).
 * Melee hits with it give spell xp through CloverSpellProgressionData.
 */
public class SaintSpiritOfZephyrItem extends SwordItem {
	public SaintSpiritOfZephyrItem() {
		super(Tiers.DIAMOND, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)));
	}
}
