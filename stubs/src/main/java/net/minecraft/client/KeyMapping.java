// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** A key binding: every mapping made is listed by name, so the console can press one ("key NAME"). */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) { ALL.put(name, this); }
    }

    /** The mapping of that name ("key.ixnetix.use_spell"), or null. */
    public static KeyMapping get(String name) {
        synchronized (ALL) { return ALL.get(name); }
    }

    public static List<KeyMapping> all() {
        synchronized (ALL) { return Collections.unmodifiableList(new ArrayList<>(ALL.values())); }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all()) mapping.release();
    }

    /** Presses the mapping: it is down and has one more click to consume. */
    public void press() {
        setDown(true);
        clickCount++;
    }

    public void release() {
        setDown(false);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    @Override
    public String toString() { return name; }
}
