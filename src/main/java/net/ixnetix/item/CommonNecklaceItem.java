/*
 * Defines an item that never stacks: each inventory slot holds one, default rarity.
 */
package net.ixnetix.item;

import net.minecraft.world.item.Item;

public class CommonNecklaceItem extends Item {
    public CommonNecklaceItem() {
        super(new Properties().stacksTo(1));
    }
}
