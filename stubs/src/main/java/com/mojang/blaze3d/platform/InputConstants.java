// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Key codes (the GLFW values) and keys; there is no window, so a key reads as down while a mapping bound to it is down. */
public class InputConstants {
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;

    public static boolean isKeyDown(long window, int keyCode) {
        for (KeyMapping mapping : KeyMapping.all()) {
            Key key = mapping.getKey();
            if (key.getType() == Type.KEYSYM && key.getValue() == keyCode && mapping.isDown()) return true;
        }
        return false;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        public Component getDisplayName() {
            if (type == Type.KEYSYM && value > 32 && value < 127) return Component.literal(String.valueOf((char) value));
            if (type == Type.KEYSYM && value == GLFW.GLFW_KEY_SPACE) return Component.literal("Space");
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            return Component.translatable(name);
        }

        @Override public String toString() { return name; }
    }
}
