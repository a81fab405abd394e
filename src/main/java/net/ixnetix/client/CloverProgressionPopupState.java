/*
 * Keeps a short stack of on-screen notices that slide in, then fade out. show cleans the text and
 * puts the newest notice at the front, dropping the oldest beyond five. tick counts each notice
 * down by one per call and removes expired ones. render draws the notices centred horizontally,
 * starting at y = 50 and 40 pixels apart. All three methods share one static, unsynchronized list.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class CloverProgressionPopupState {
    private static final int LIFE_TICKS = 95;
    private static final int MAX_POPUPS = 5;
    private static final List<Popup> POPUPS = new ArrayList<>();

    private CloverProgressionPopupState() {
    }

    public static void show(String title, String subtitle, int color) {
        String cleanTitle = clean(title);
        String cleanSubtitle = clean(subtitle);
        // Notices with no title and no subtitle are ignored, and a colour of 0 is replaced with
        // white.
        if (cleanTitle.isBlank() && cleanSubtitle.isBlank()) return;

        POPUPS.add(0, new Popup(cleanTitle, cleanSubtitle, color == 0 ? 0xFFFFFF : color, LIFE_TICKS));
        while (POPUPS.size() > MAX_POPUPS) POPUPS.remove(POPUPS.size() - 1);
    }

    public static void tick() {
        // Iterates backwards so that removing index i doesn't shift an unvisited element into a
        // slot already passed.
        for (int i = POPUPS.size() - 1; i >= 0; i--) {
            Popup popup = POPUPS.get(i);
            popup.ticks--;
            if (popup.ticks <= 0) POPUPS.remove(i);
        }
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft) {
        if (POPUPS.isEmpty()) return;
        int y = 50;
        for (int i = 0; i < POPUPS.size(); i++) {
            Popup popup = POPUPS.get(i);
            renderPopup(graphics, minecraft.font, popup, graphics.guiWidth() / 2, y + i * 40);
        }
    }

    private static void renderPopup(GuiGraphics graphics, Font font, Popup popup, int centerX, int y) {
        // Alpha stays at 255 until the last 15 ticks, then drops linearly; for example, 10 ticks
        // left gives 170.
        int fade = popup.ticks < 15 ? popup.ticks * 17 : 255;
        fade = Mth.clamp(fade, 0, 255);
        // appear is the ticks since creation, capped at 8, so the box slides up 8 pixels over its
        // first 8 ticks.
        int appear = Mth.clamp(LIFE_TICKS - popup.ticks, 0, 8);
        int offsetY = 8 - appear;

        String title = fit(font, popup.title, 236);
        String subtitle = fit(font, popup.subtitle, 260);
        // The box is the wider of 164 and the widest truncated line plus 42 pixels of padding.
        int width = Math.max(164, Math.max(font.width(title), font.width(subtitle)) + 42);
        int x = centerX - width / 2;
        int top = y + offsetY;
        int bottom = top + (subtitle.isBlank() ? 26 : 36);
        int accent = withAlpha(popup.color, fade);

        graphics.fill(x, top, x + width, bottom, withAlpha(0x07111D, Math.min(210, fade)));
        graphics.fill(x, top, x + width, top + 2, accent);
        graphics.fill(x, bottom - 2, x + width, bottom, withAlpha(0x49D9FF, fade / 2));
        graphics.fill(x + 6, top + 5, x + 8, bottom - 5, accent);
        graphics.drawCenteredString(font, title, centerX, top + 7, accent);
        if (!subtitle.isBlank()) {
            graphics.drawCenteredString(font, subtitle, centerX, top + 20, withAlpha(0xFFFFFF, fade));
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static String fit(Font font, String text, int maxWidth) {
        if (text == null || font.width(text) <= maxWidth) return text == null ? "" : text;
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        String fitted = text;
        // Removes one character at a time until the text plus "..." fits; if nothing fits, only
        // "..." is returned.
        while (!fitted.isEmpty() && font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits of color and replaces its top byte with the clamped alpha.
        return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    private static final class Popup {
        private final String title;
        private final String subtitle;
        private final int color;
        private int ticks;

        private Popup(String title, String subtitle, int color, int ticks) {
            this.title = title;
            this.subtitle = subtitle;
            this.color = color;
            this.ticks = ticks;
        }
    }
}
