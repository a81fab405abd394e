// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Writes tags as SNBT text, the form TagParser reads back. */
final class SnbtWriter {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {}

    /**
     * This always quotes with double quotes. The game's StringTag.quoteAndEscape uses single
     * quotes when the first quote character in the text is a double quote.
     */
    static String quote(String text) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    static String key(String key) { return SIMPLE_KEY.matcher(key).matches() ? key : quote(key); }

    static String write(Tag tag) {
        if (tag instanceof CompoundTag c) {
            List<String> keys = new ArrayList<>(c.entries().keySet());
            Collections.sort(keys);
            StringBuilder b = new StringBuilder("{");
            for (String k : keys) {
                if (b.length() > 1) b.append(',');
                b.append(key(k)).append(':').append(write(c.entries().get(k)));
            }
            return b.append('}').toString();
        }
        if (tag instanceof ListTag l) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < l.size(); i++) b.append(i == 0 ? "" : ",").append(write(l.get(i)));
            return b.append(']').toString();
        }
        if (tag instanceof StringTag s) return quote(s.getAsString());
        return tag.getAsString();
    }
}
