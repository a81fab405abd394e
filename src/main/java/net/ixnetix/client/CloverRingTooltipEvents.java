package net.ixnetix.client;

import java.util.List;

import net.ixnetix.item.CloverRingData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverRingTooltipEvents {
    private CloverRingTooltipEvents() {
    }

    /**
     * Only accessories with at least one affix get extra lines: a blank separator, a header naming
     * the slot type, then one indented line per affix.
     */
    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (!CloverRingData.isAccessory(event.getItemStack())) {
            return;
        }

        List<CloverRingData.Affix> affixes = CloverRingData.affixes(event.getItemStack());
        if (affixes.isEmpty()) {
            return;
        }

        event.getToolTip().add(Component.empty());
        String type = CloverRingData.accessoryTypeName(CloverRingData.accessoryType(event.getItemStack()));
        // These header and affix lines are literal English text, not translated components.
        event.getToolTip().add(Component.literal("When equipped in " + type + " Slot:").withStyle(ChatFormatting.GRAY));
        for (CloverRingData.Affix affix : affixes) {
            event.getToolTip().add(Component.literal(" " + CloverRingData.displayText(affix)).withStyle(ChatFormatting.BLUE));
        }
    }
}
