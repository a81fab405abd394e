package net.ixnetix.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class CloverStarFestivalScreen extends Screen {
    private final int durationTicks;
    private int ticksOpen;
    private boolean miniShown;

    public CloverStarFestivalScreen(int durationTicks) {
        super(Component.literal("Star Awards Festival"));
        // Durations are never shorter than 200 ticks (10 s).
        this.durationTicks = Math.max(20 * 10, durationTicks);
    }

    @Override
    public void tick() {
        this.ticksOpen++;
        if (this.ticksOpen >= this.durationTicks && this.minecraft != null) {
            showMiniOnce();
            // Clearing the screen here closes it once the duration runs out. The miniShown flag
            // stops the banner from being started twice if closing also reaches onClose.
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float age = this.ticksOpen + partialTick;
        // open ramps from 0 to 1 over the first 24 ticks and scales the ring radii.
        float open = Mth.clamp(age / 24.0F, 0.0F, 1.0F);
        // The panel is capped at 720 by 380 and keeps a 22 px margin on each side of smaller
        // windows.
        int panelWidth = Math.min(720, this.width - 44);
        int panelHeight = Math.min(380, this.height - 44);
        int left = this.width / 2 - panelWidth / 2;
        int top = this.height / 2 - panelHeight / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;

        graphics.fill(0, 0, this.width, this.height, 0xD9000000);
        drawRings(graphics, this.width / 2, this.height / 2, open);

        graphics.fill(left, top, right, bottom, 0xDD08111D);
        graphics.fill(left + 2, top + 2, right - 2, bottom - 2, 0xBB11213A);
        graphics.fill(left, top, right, top + 3, 0xFFFFD45A);
        graphics.fill(left, bottom - 3, right, bottom, 0xFF2BCBFF);

        graphics.drawCenteredString(this.font, "Star Awards Festival", this.width / 2, top + 16, 0xFFFFD45A);
        graphics.drawCenteredString(this.font, "Season Results", this.width / 2, top + 31, 0xFFEAFBFF);

        List<CloverStarFestivalClientState.SquadResult> squads = CloverStarFestivalClientState.squads();
        int listX = left + 24;
        int listY = top + 58;
        int listWidth = panelWidth - 48;
        // The prize box spans from 98 px to 26 px above the panel bottom, which leaves room for
        // the footer line.
        int rewardY = bottom - 98;

        if (!squads.isEmpty()) {
            drawHeader(graphics, listX, listY, listWidth);
            int rowY = listY + 20;
            for (int i = 0; i < squads.size() && i < 10; i++) {
                CloverStarFestivalClientState.SquadResult result = squads.get(i);
                // Ranks 1 to 3 get 36 px rows so the "Top:" line fits.
                int rowHeight = result.rank() <= 3 ? 36 : 20;
                // Rows stop 5 px above the prize box. With a 380 px panel, rows start at top+78
                // and the limit is top+277. Three 36 px rows and three 20 px rows fit, and the
                // seventh would end at top+284 and is not drawn.
                if (rowY + rowHeight > rewardY - 5) {
                    break;
                }
                drawSquadRow(graphics, listX, rowY, listWidth, rowHeight, result);
                rowY += rowHeight + 3;
            }
        } else {
            graphics.drawCenteredString(this.font, "No squads earned stars this season.", this.width / 2, listY + 70, 0xFFEAFBFF);
        }

        graphics.fill(listX, rewardY, listX + listWidth, bottom - 26, 0x33000000);
        graphics.drawString(this.font, "Festival Prizes", listX + 8, rewardY + 7, 0xFFFFD45A, false);
        List<String> rewards = CloverStarFestivalClientState.rewards();
        // At most five prize lines are drawn at 10 px spacing, each trimmed to the box width.
        for (int i = 0; i < rewards.size() && i < 5; i++) {
            graphics.drawString(this.font, fit(rewards.get(i), listWidth - 18), listX + 8, rewardY + 21 + i * 10, 0xFFEAFBFF, false);
        }

        // The seconds are truncated, so the footer reaches 0 up to a second before the screen
        // closes.
        int remaining = Math.max(0, (this.durationTicks - this.ticksOpen) / 20);
        graphics.drawCenteredString(this.font, "Esc closes early - mini result stays on HUD - " + remaining + "s", this.width / 2, bottom - 16, 0xFF9FE8FF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        showMiniOnce();
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running, so tick continues to advance ticksOpen.
        return false;
    }

    private void showMiniOnce() {
        if (this.miniShown) {
            return;
        }
        this.miniShown = true;
        CloverStarFestivalClientState.showMini();
    }

    private void drawHeader(GuiGraphics graphics, int x, int y, int width) {
        graphics.fill(x, y, x + width, y + 16, 0x66111A2B);
        graphics.drawString(this.font, "Rank", x + 8, y + 5, 0xFFFFD45A, false);
        graphics.drawString(this.font, "Squad", x + 58, y + 5, 0xFFFFD45A, false);
        // The Total heading sits at the same offset (width - 116) as each row's star text.
        graphics.drawString(this.font, "Total", x + width - 116, y + 5, 0xFFFFD45A, false);
    }

    private void drawSquadRow(GuiGraphics graphics, int x, int y, int width, int height, CloverStarFestivalClientState.SquadResult result) {
        int accent = switch (result.rank()) {
            case 1 -> 0xFFFFD45A;
            case 2 -> 0xFFD8E4FF;
            case 3 -> 0xFFFFA45A;
            default -> 0xFF2BCBFF;
        };

        graphics.fill(x, y, x + width, y + height, result.rank() <= 3 ? 0x44271B11 : 0x22000000);
        graphics.fill(x, y, x + 3, y + height, accent);
        graphics.drawString(this.font, "#" + result.rank(), x + 8, y + 6, accent, false);
        // Subtracting 196 leaves room for the rank column and the total column on the right.
        graphics.drawString(this.font, fit(result.name(), width - 196), x + 58, y + 6, 0xFFFFFFFF, false);
        graphics.drawString(
                this.font,
                result.netStars() + " (" + result.stars() + "/" + result.blackStars() + ")",
                x + width - 116,
                y + 6,
                0xFFEAFBFF,
                false
        );
        if (result.rank() <= 3) {
            graphics.drawString(this.font, fit("Top: " + result.topMembers(), width - 72), x + 58, y + 20, 0xFF9FE8FF, false);
        }
    }

    private void drawRings(GuiGraphics graphics, int centerX, int centerY, float open) {
        for (int i = 0; i < 5; i++) {
            // The radii are 80, 122, 164, 206 and 248 px times open. Each ring is a square outline
            // made of four 1 px fills.
            int radius = (int) ((80 + i * 42) * open);
            int color = i % 2 == 0 ? 0x332BCBFF : 0x33FFD45A;
            graphics.fill(centerX - radius, centerY - radius - 1, centerX + radius, centerY - radius, color);
            graphics.fill(centerX - radius, centerY + radius, centerX + radius, centerY + radius + 1, color);
            graphics.fill(centerX - radius - 1, centerY - radius, centerX - radius, centerY + radius, color);
            graphics.fill(centerX + radius, centerY - radius, centerX + radius + 1, centerY + radius, color);
        }
    }

    private String fit(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        String fitted = text;
        // Characters are removed from the end until the text plus "..." fits. If nothing fits,
        // only "..." is returned. Each step measures the font width again, so cost grows with the
        // text length.
        while (!fitted.isEmpty() && this.font.width(fitted) + this.font.width(suffix) > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }
}
