/*
 * Registers client item color handlers for a fixed set of this mod's spawn eggs during the mod-bus
 * color registration event. Each handler returns one opaque ARGB color for tint layer 0 and a
 * second for every other layer. The three Gauche eggs share a single handler. The Mars egg's pair
 * is kept in the public marsColor method instead of inline.
 */
package net.ixnetix.client;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverCharacterEggColors {
    /**
     * LOWEST priority makes this listener run after any higher-priority listeners of the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void colors(RegisterColorHandlersEvent.Item event) {
        // The leading FF byte is full alpha; for example tint 0 gives 0xFF193B20 and tint 1 gives
        // 0xFFB7D855.
        event.register((stack, tint) -> tint == 0 ? 0xFF193B20 : 0xFFB7D855, IxnetixModItems.JACK_THE_RIPPER_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF172319 : 0xFF66EF38, IxnetixModItems.JACK_SPADE_RAID_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFFEEE9D3 : 0xFFC8AB42, IxnetixModItems.PATRY_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFFDDD2BA : 0xFF76588A, IxnetixModItems.GADJAH_SPAWN_EGG.get());
        // Register accepts several items, so one lambda colors all three Gauche eggs alike.
        event.register((stack, tint) -> tint == 0 ? 0xFF34282E : 0xFFA5A1AB, IxnetixModItems.GAUCHE_ADLAI_SPAWN_EGG.get(),
                IxnetixModItems.GAUCHE_SPADE_RAID_SPAWN_EGG.get(),
                IxnetixModItems.GAUCHE_FINAL_ARC_SPAWN_EGG.get());
        // Delegates to marsColor so the Mars pair is defined in one place.
        event.register((stack, tint) -> marsColor(tint), IxnetixModItems.MARS_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF202126 : 0xFFAA253A, IxnetixModItems.ASTA_DARK_TRIAD_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF202126 : 0xFFC9C4B5, IxnetixModItems.ASTA_ELF_REINCARNATION_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF202126 : 0xFFB62135, IxnetixModItems.ASTA_WITCH_FOREST_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF842A48 : 0xFFF29AB2, IxnetixModItems.VANESSA_ENOTECA_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF243947 : 0xFFE6C36B, IxnetixModItems.YUNO_GRINBERRYALL_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFFEEE8DC : 0xFF447D65, IxnetixModItems.YUNO_ROYAL_KNIGHT_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF243947 : 0xFFB2EFB6, IxnetixModItems.YUNO_ELF_REINCARNATION_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF243947 : 0xFF51B68D, IxnetixModItems.YUNO_DARK_TRIAD_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF24594F : 0xFFEDCE73, IxnetixModItems.YUNO_SPADE_RAID_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFFF0E6CA : 0xFF69CBA9, IxnetixModItems.YUNO_FINAL_ARC_SPAWN_EGG.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF292735 : 0xFFD5D4DB, IxnetixModItems.MAGNA_SWING_SPAWN_EGG.get());
    }

    /**
     * Any index other than 0, including negative ones, falls to the second color.
     */
    public static int marsColor(int tint) {
        return tint == 0 ? 0xFFD4CDD9 : 0xFF8BAEB9;
    }
}
