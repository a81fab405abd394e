/*
 * Adds a block to wand tooltips: a blank spacer, a grey rarity heading, a grey "When held:" label,
 * then one indented blue line per affix. Items that are not wands, and wands with no affixes, are
 * left untouched.
 */
package net.ixnetix.client;

import java.util.List;

import net.ixnetix.item.CloverWandData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverWandTooltipEvents {
    private CloverWandTooltipEvents() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (!CloverWandData.isWand(event.getItemStack())) {
            return;
        }

        List<CloverWandData.Affix> affixes = CloverWandData.affixes(event.getItemStack());
        // Returning here keeps a heading and label from appearing with nothing under them.
        if (affixes.isEmpty()) {
            return;
        }

        event.getToolTip().add(Component.empty());
        event.getToolTip().add(Component.literal(CloverWandData.rarityName(event.getItemStack()) + " Wand")
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.literal("When held:").withStyle(ChatFormatting.GRAY));
        // Lines appear in the order the affix list is returned.
        for (CloverWandData.Affix affix : affixes) {
            event.getToolTip().add(Component.literal(" " + CloverWandData.displayText(affix))
                    .withStyle(ChatFormatting.BLUE));
        }
    }
}
