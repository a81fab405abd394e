// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.resources.language;

import java.util.Map;

/** The client's language: translations by key. */
public class ClientLanguage {
    private final Map<String, String> storage;

    public ClientLanguage(Map<String, String> storage) { this.storage = storage; }

    public String getOrDefault(String key, String fallback) { return storage.getOrDefault(key, fallback); }

    public boolean has(String key) { return storage.containsKey(key); }
}
