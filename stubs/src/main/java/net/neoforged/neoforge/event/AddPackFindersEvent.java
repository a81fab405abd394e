// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the built-in packs a mod offers (the stand-in lists them; it loads no packs). */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    public record PackEntry(ResourceLocation path, PackType type, Component title, PackSource source, boolean alwaysActive, Pack.Position position) {
    }

    private final List<PackEntry> packs = new ArrayList<>();

    public void addPackFinders(ResourceLocation path, PackType type, Component title, PackSource source, boolean alwaysActive, Pack.Position position) {
        packs.add(new PackEntry(path, type, title, source, alwaysActive, position));
    }

    public List<PackEntry> getPacks() { return packs; }
}
