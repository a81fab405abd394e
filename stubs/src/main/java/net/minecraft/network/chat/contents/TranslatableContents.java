// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** No language file is loaded: the text is the fallback filled with the arguments, else the key followed by the arguments. */
public record TranslatableContents(String key, String fallback, Object[] args) implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    public String getKey() { return key; }

    private static String argText(Object arg) { return arg instanceof Component c ? c.getString() : String.valueOf(arg); }

    @Override
    public String text() {
        if (fallback == null) {
            StringBuilder out = new StringBuilder(key);
            for (Object arg : args) out.append(' ').append(argText(arg));
            return out.toString();
        }
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(fallback);
        int next = 0, end = 0;
        while (m.find()) {
            out.append(fallback, end, m.start());
            end = m.end();
            // Here a %d is filled in like %s, an index outside the arguments is skipped, and any
            // other specifier is kept as typed. Minecraft rejects each of these as a bad format
            // and shows the whole template unformatted.
            String type = m.group(2);
            if ("%".equals(type)) out.append('%');
            else if ("s".equals(type) || "d".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index >= 0 && index < args.length) out.append(argText(args[index]));
            } else out.append(m.group());
        }
        out.append(fallback.substring(end));
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
