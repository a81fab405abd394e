// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects a mod's key mappings; the console presses them by name. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        synchronized (REGISTERED) {
            if (REGISTERED.contains(key)) throw new IllegalStateException("Key mapping registered twice: " + key.getName());
            REGISTERED.add(key);
        }
    }

    /** Every key mapping registered so far, in order. */
    public static List<KeyMapping> registered() { synchronized (REGISTERED) { return List.copyOf(REGISTERED); } }
}
