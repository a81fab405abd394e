// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** A loaded mod: its id, its own event bus and, once constructed, its instance. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private Object mod;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
    public Object getMod() { return mod; }
    public void setMod(Object mod) { this.mod = mod; }
}
