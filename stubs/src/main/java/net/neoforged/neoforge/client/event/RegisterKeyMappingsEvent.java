// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Takes a mod's key mappings, each once; the console presses a mapping by its name (KeyMapping.get). */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        synchronized (REGISTERED) {
            if (REGISTERED.contains(key)) throw new IllegalStateException("Key mapping registered twice: " + key.getName());
            REGISTERED.add(key);
        }
    }
}
