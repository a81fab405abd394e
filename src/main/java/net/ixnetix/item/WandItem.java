/*
 * Unstackable item whose name gains a rarity prefix: when the stack has a roll, the rarity name
 * and a space come before the base name.
 */
package net.ixnetix.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WandItem extends Item {
    @Override
    public Component getName(ItemStack stack) {
        return CloverWandData.hasRoll(stack)
                ? Component.literal(CloverWandData.rarityName(stack) + " ").append(super.getName(stack))
                : super.getName(stack);
    }

    public WandItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
