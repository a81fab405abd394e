// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

/** Keeps the clipboard in memory: there is no window system. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
    public String getClipboard() { return clipboard; }
}
