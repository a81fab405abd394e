/*
 * Adds one tooltip line per reforge stat to any item stack, showing the stat name and its current
 * rarity, coloured by that rarity's tier.
 */
package net.ixnetix.client;

import net.ixnetix.workbench.ReforgeRules;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class ReforgeTooltips {
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // Six colours indexed by tier, so a tier outside 0 to 5 would throw.
        for (ReforgeRules.Stat s : ReforgeRules.stats(event.getItemStack())) event.getToolTip().add(Component.literal(ReforgeRules.name(s.id()) + ": " + WorkbenchRules.RARITIES[ReforgeRules.tier(event.getItemStack(), s.id())]).withStyle(new ChatFormatting[]{ChatFormatting.GRAY, ChatFormatting.GREEN, ChatFormatting.BLUE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.GOLD, ChatFormatting.RED}[ReforgeRules.tier(event.getItemStack(), s.id())]));
    }
}
