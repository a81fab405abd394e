// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Offers the built-in packs of a mod (the stand-in loads no packs, so they are not kept). */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    public void addPackFinders(ResourceLocation path, PackType type, Component title, PackSource source, boolean alwaysActive, Pack.Position position) {
    }
}
