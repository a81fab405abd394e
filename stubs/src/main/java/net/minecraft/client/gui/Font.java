// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** The GUI font, with one fixed width per character: widths, trimming and wrapping are real, drawing is a no-op. */
public class Font {
    /**
     * Counts every code point as 6 pixels, where vanilla glyphs vary in width. Wrapped lines are
     * built as unstyled code point sequences, so the component's colours and formatting are lost
     * when it is split.
     */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Wraps the text at spaces (and its own line breaks) into lines that fit the width; a longer word is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.codePointCount(0, word.length()) > perLine) {
                    if (!line.isEmpty()) {
                        lines.add(sequence(line.toString()));
                        line.setLength(0);
                    }
                    int cut = word.offsetByCodePoints(0, perLine);
                    lines.add(sequence(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && candidate.codePointCount(0, candidate.length()) > perLine) {
                    lines.add(sequence(line.toString()));
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    /**
     * Draws nothing and only returns the x just past the text, plus one when shadowed.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    static FormattedCharSequence sequence(String text) {
        return sink -> {
            int index = 0;
            for (int offset = 0; offset < text.length(); ) {
                int codePoint = text.codePointAt(offset);
                if (!sink.accept(index++, Style.EMPTY, codePoint)) return false;
                offset += Character.charCount(codePoint);
            }
            return true;
        };
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET;
    }
}
