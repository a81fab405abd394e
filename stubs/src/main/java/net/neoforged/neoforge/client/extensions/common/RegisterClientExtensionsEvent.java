// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Collects the client extensions of items and fluid types. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (IClientItemExtensions.REGISTERED.putIfAbsent(item, extensions) != null)
                throw new IllegalStateException("Duplicate client item extensions for " + item);
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType type : types) {
            if (IClientFluidTypeExtensions.REGISTERED.putIfAbsent(type, extensions) != null)
                throw new IllegalStateException("Duplicate client fluid type extensions for " + type);
        }
    }
}
