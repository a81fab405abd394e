/*
 * Defines an item limited to one per inventory slot and marked with EPIC rarity in its properties.
 */
package net.ixnetix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class EpicEarringsItem extends Item {
    public EpicEarringsItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.EPIC));
    }
}
