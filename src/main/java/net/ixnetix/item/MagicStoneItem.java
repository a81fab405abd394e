/*
 * A rare, single-stack stone that carries a name color and shows a tooltip describing bonuses for
 * each distinct color carried. The tooltip is fixed text, and nothing in this class applies those
 * bonuses.
 */
package net.ixnetix.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

public class MagicStoneItem extends Item {
    /**
     * Set once per instance, so each registered stone carries its own color, exposed through
     * nameColor().
     */
    private final int nameColor;

    public MagicStoneItem(int nameColor) {
        super(new Properties().stacksTo(1).rarity(Rarity.RARE));
        this.nameColor = nameColor;
    }

    public int nameColor() {
        return nameColor;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.literal("Each distinct magic stone carried grants:").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("+5% magic damage").withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.literal("+200 maximum mana").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("+10% mana restored per regeneration pulse").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("Different colors stack all three bonuses.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Duplicates of the same color add no bonus.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
