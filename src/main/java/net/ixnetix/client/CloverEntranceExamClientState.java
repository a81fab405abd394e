/*
 * Draws the entrance exam overlay on top of the in-game HUD from the most recent UI payload.
 * update stores the payload and gives it a lifetime of 800 ms, and render runs after each GUI
 * frame and reads that shared static state. Mode 0 or an expired payload hides everything, mode 1
 * shows a key card with a progress bar, mode 2 shows a timing bar with a moving marker, and any
 * other mode shows a title and prompt panel. The overlay is also skipped while the GUI is hidden
 * or any screen is open.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverEntranceExamUiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverEntranceExamClientState {
    /**
     * Starts in mode 0 so nothing is drawn before the first payload arrives.
     */
    private static CloverEntranceExamUiPayload state = new CloverEntranceExamUiPayload(0, "", "", 0.0F, 0.0F, 0, 0);
    /**
     * Wall-clock millisecond deadline. Without a fresh update the overlay disappears 800 ms after
     * the last one.
     */
    private static long expiresAt;

    private CloverEntranceExamClientState() {
    }

    public static void update(CloverEntranceExamUiPayload payload) {
        state = payload;
        expiresAt = System.currentTimeMillis() + 800L;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui || state.mode() == 0 || System.currentTimeMillis() > expiresAt) {
            return;
        }
        if (minecraft.screen != null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;

        if (state.mode() == 1) {
            // Removes the word PRESS so the card holds only the key label, e.g. "PRESS F" becomes
            // "F".
            String key = state.prompt().replace("PRESS", "").trim();
            int card = 54;
            int boxY = cy - 54;
            graphics.fill(cx - card / 2 - 2, boxY - 2, cx + card / 2 + 2, boxY + card + 2, 0xE0000000);
            graphics.fill(cx - card / 2, boxY, cx + card / 2, boxY + card, 0xDDE8EEE7);
            graphics.fill(cx - card / 2, boxY, cx + card / 2, boxY + 2, 0xFFFFFFFF);
            graphics.drawCenteredString(minecraft.font, key, cx, boxY + 23, 0xFF111111);

            int width = Math.min(290, graphics.guiWidth() - 34);
            int x = cx - width / 2;
            int y = boxY + card + 17;
            graphics.fill(x - 2, y - 2, x + width + 2, y + 9, 0xE0000000);
            graphics.fill(x, y, x + width, y + 7, 0xFFB93B3B);
            // Multiplies before dividing so integer division keeps precision, and a total of zero
            // or less gives an empty bar instead of dividing by zero. E.g. width 290, progress 3,
            // total 10 fills 87 pixels.
            int filled = state.total() <= 0 ? 0 : width * state.progress() / state.total();
            graphics.fill(x, y, x + filled, y + 7, 0xFFFFED69);
            return;
        }

        if (state.mode() == 2) {
            int width = Math.min(310, graphics.guiWidth() - 34);
            int x = cx - width / 2;
            int y = cy + 35;
            graphics.fill(x - 2, y - 2, x + width + 2, y + 11, 0xE0000000);
            graphics.fill(x, y, x + width, y + 9, 0xFFC33E3E);
            // greenWidth is a fraction of the whole bar, split half to each side of the centre.
            // E.g. width 310 and 0.2 gives 31 pixels each side, 62 in all. It is never narrower
            // than 2 pixels per side.
            int greenWidth = Math.max(2, (int) (width * state.greenWidth() * 0.5F));
            graphics.fill(cx - greenWidth, y, cx + greenWidth, y + 9, 0xFF42D75E);
            // Maps the 0 to 1 marker fraction onto the bar and clamps it, so values outside that
            // range pin the marker to an edge, and 1.0 lands on the last pixel.
            int marker = x + Mth.clamp((int) (state.marker() * width), 0, width - 1);
            graphics.fill(marker - 1, y - 5, marker + 2, y + 14, 0xFFFFFFFF);
            graphics.drawCenteredString(minecraft.font, "SPACE  " + state.progress() + "/" + state.total(), cx, y + 16, 0xFFFFFFFF);
            return;
        }

        // Every mode other than 0, 1 and 2 ends here. Mode 3 gets a red top stripe and the rest a
        // yellow one.
        graphics.fill(cx - 125, cy - 28, cx + 125, cy + 28, 0xD207101D);
        graphics.fill(cx - 125, cy - 28, cx + 125, cy - 25, state.mode() == 3 ? 0xFFE74A4A : 0xFFFFCC54);
        graphics.drawCenteredString(minecraft.font, state.title(), cx, cy - 14, 0xFFFFFFFF);
        graphics.drawCenteredString(minecraft.font, state.prompt(), cx, cy + 6, 0xFFFFE8A0);
    }
}
