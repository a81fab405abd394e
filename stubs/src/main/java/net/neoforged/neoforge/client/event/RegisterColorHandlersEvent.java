// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Joins items to the functions that tint their layers; drawing is a no-op here, so the functions are not kept. */
    public static class Item extends RegisterColorHandlersEvent {
        public void register(ItemColor itemColor, ItemLike... items) {
        }
    }
}
