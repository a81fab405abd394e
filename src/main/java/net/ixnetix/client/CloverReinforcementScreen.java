/*
 * Draws a non-pausing, full-screen panel where the local player spreads up to five reinforcement
 * points over head, body, arms and legs. Clicks never change local state. Each add, remove, reset
 * or glow toggle is sent to the server as an action payload, so the panel only changes when the
 * next sync updates CloverReinforcementClientState, which ownConfig() reads again every frame.
 * render() rebuilds every hit rectangle (body shapes and the three buttons), and mouseClicked()
 * tests against the layout from the most recent frame. Hovering a part swaps the build summary for
 * that part's name, allocation and effect text.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverReinforcementActionPayload;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverReinforcementScreen extends Screen {
    private static final int PANEL_WIDTH = 460;
    private static final int PANEL_HEIGHT = 300;
    private static final int INK = 0xffe9f4ff;
    private static final int MUTED = 0xffa9b8c8;
    private static final String[] PART_NAMES = {"Head", "Body", "Arms", "Legs"};
    /**
     * Indexed by part number 0..3, in the same order as PART_NAMES and
     * ReinforcementConfig.points().
     */
    private static final String[] EFFECTS = {
            "Slightly longer breath and +5% Ki/Mana Sense range per point; clear night vision from 2.",
            "4% incoming damage reduction per point and slower powder-snow freezing.",
            "5% melee damage per point, faster mining, and +2% attack speed per point.",
            "Movement and jump reinforcement plus slightly faster swimming. Weaker than Leg Strength Boost."
    };

    /**
     * Refilled on every render. Arms and legs each add two rectangles that map to the same part
     * index.
     */
    private final List<PartRect> partRects = new ArrayList<>();
    /**
     * EMPTY has zero size, so contains() is false for every button until the first render has
     * placed them.
     */
    private Rect resetButton = Rect.EMPTY;
    private Rect glowButton = Rect.EMPTY;
    private Rect doneButton = Rect.EMPTY;
    /**
     * Part index under the cursor from the last frame, or -1 when the cursor is over no part.
     */
    private int hoveredPart = -1;

    public CloverReinforcementScreen() {
        super(Component.literal("Reinforcement Magic"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render draws its own dim fill first, so the panel is not covered afterwards.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xcc050a12);
        // On small windows the panel shrinks to keep a 10 px margin on each side; for example, a
        // width of 400 gives panelWidth 380 and left 10.
        int panelWidth = Math.min(PANEL_WIDTH, width - 20);
        int panelHeight = Math.min(PANEL_HEIGHT, height - 20);
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xf20d1724);
        graphics.fill(left, top, left + panelWidth, top + 2, 0xff66ccff);
        graphics.fill(left, top, left + 2, top + panelHeight, 0xff315f7a);
        graphics.fill(left + panelWidth - 2, top, left + panelWidth, top + panelHeight, 0xff315f7a);
        graphics.fill(left, top + panelHeight - 2, left + panelWidth, top + panelHeight, 0xff315f7a);

        CloverReinforcementClientState.ReinforcementConfig config = CloverReinforcementClientState.ownConfig();
        // Never negative, because totalPoints() is capped at 5.
        int remaining = 5 - config.totalPoints();
        graphics.drawCenteredString(font, "REINFORCEMENT MAGIC", left + panelWidth / 2, top + 12, 0xff8fe7ff);
        graphics.drawCenteredString(font, "Shape where your mana reinforces your body",
                left + panelWidth / 2, top + 26, MUTED);
        graphics.drawString(font, "Points remaining: " + remaining + "/5", left + 16, top + 44,
                remaining > 0 ? 0xffffe17a : 0xff78f09c, false);
        graphics.drawString(font, "Left click adds | Right click removes", left + 16, top + 56, MUTED, false);
        // Must be cleared before drawFigure adds this frame's shapes; otherwise the list would
        // grow every frame and stale positions would keep matching clicks.
        partRects.clear();
        // Horizontal centre of the figure: a third of the panel width, but at most 145 px from the
        // left edge. At the full 460 px width that is min(145, 153) = 145.
        int figureX = left + Math.min(145, panelWidth / 3);
        int figureY = top + 72;
        drawFigure(graphics, figureX, figureY, config, mouseX, mouseY);
        drawPointLegend(graphics, left + 16, top + panelHeight - 66, config);

        // The info column starts at least 260 px in. At 460 px, 230+25=255, so 260 is used and
        // infoWidth is 460-260-16=184; the text wraps to at least 120 px.
        int infoX = left + Math.max(260, panelWidth / 2 + 25);
        int infoWidth = Math.max(120, left + panelWidth - infoX - 16);
        // This has to come after drawFigure, because it reads the rectangles drawFigure has just
        // added.
        hoveredPart = hoveredPart(mouseX, mouseY);
        graphics.drawString(font, hoveredPart >= 0 ? PART_NAMES[hoveredPart] : "Build Summary",
                infoX, top + 72, 0xff8fe7ff, false);
        if (hoveredPart >= 0) {
            int points = config.points(hoveredPart);
            graphics.drawString(font, "Allocated: " + points + "/5", infoX, top + 88, INK, false);
            drawWrapped(graphics, EFFECTS[hoveredPart], infoX, top + 104, infoWidth, MUTED);
        } else {
            int y = top + 88;
            for (int part = 0; part < 4; part++) {
                graphics.drawString(font, PART_NAMES[part] + ": " + config.points(part),
                        infoX, y, config.points(part) > 0 ? 0xffb9f2ff : MUTED, false);
                y += 13;
            }
        }
        graphics.drawString(font, "Active cost: " + config.totalPoints() + " mana/s (1 per point)",
                infoX, top + 170, 0xff78f09c, false);
        graphics.drawString(font, config.active() ? "Status: ACTIVE" : "Status: Ready",
                infoX, top + 184, config.active() ? 0xff78f09c : MUTED, false);

        // Buttons are 18 px tall and sit 30 px above the panel's bottom edge. They are stored in
        // fields so mouseClicked can hit-test the same positions.
        int buttonY = top + panelHeight - 30;
        resetButton = new Rect(left + 14, buttonY, left + 104, buttonY + 18);
        glowButton = new Rect(left + panelWidth / 2 - 55, buttonY, left + panelWidth / 2 + 55, buttonY + 18);
        doneButton = new Rect(left + panelWidth - 84, buttonY, left + panelWidth - 14, buttonY + 18);
        drawButton(graphics, resetButton, "Reset Points", resetButton.contains(mouseX, mouseY), 0xff9c4f55);
        drawButton(graphics, glowButton, "Glow: " + (config.glow() ? "ON" : "OFF"),
                glowButton.contains(mouseX, mouseY), config.glow() ? 0xff278b6a : 0xff4f5965);
        drawButton(graphics, doneButton, "Done", doneButton.contains(mouseX, mouseY), 0xff286b92);
        // Called last so any renderables registered on the base screen draw over the custom panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawFigure(GuiGraphics graphics, int centerX, int y,
            CloverReinforcementClientState.ReinforcementConfig config, int mouseX, int mouseY) {
        int magicColor = magicColor(config.magicType());
        // All shapes are offsets from the centre and top. None of them overlap, so at most one
        // rectangle matches a point.
        Rect head = new Rect(centerX - 16, y, centerX + 16, y + 32);
        Rect body = new Rect(centerX - 22, y + 37, centerX + 22, y + 100);
        Rect leftArm = new Rect(centerX - 40, y + 39, centerX - 25, y + 96);
        Rect rightArm = new Rect(centerX + 25, y + 39, centerX + 40, y + 96);
        Rect leftLeg = new Rect(centerX - 21, y + 104, centerX - 2, y + 166);
        Rect rightLeg = new Rect(centerX + 2, y + 104, centerX + 21, y + 166);
        partRects.add(new PartRect(0, head));
        partRects.add(new PartRect(1, body));
        partRects.add(new PartRect(2, leftArm));
        partRects.add(new PartRect(2, rightArm));
        partRects.add(new PartRect(3, leftLeg));
        partRects.add(new PartRect(3, rightLeg));

        drawPart(graphics, head, config.head(), magicColor, head.contains(mouseX, mouseY));
        drawPart(graphics, body, config.body(), magicColor, body.contains(mouseX, mouseY));
        drawPart(graphics, leftArm, config.arms(), magicColor, leftArm.contains(mouseX, mouseY));
        drawPart(graphics, rightArm, config.arms(), magicColor, rightArm.contains(mouseX, mouseY));
        drawPart(graphics, leftLeg, config.legs(), magicColor, leftLeg.contains(mouseX, mouseY));
        drawPart(graphics, rightLeg, config.legs(), magicColor, rightLeg.contains(mouseX, mouseY));
        graphics.drawCenteredString(font, "HEAD " + config.head(), centerX, y + 11, 0xffffffff);
        graphics.drawCenteredString(font, "BODY " + config.body(), centerX, y + 63, 0xffffffff);
        graphics.drawCenteredString(font, "ARMS " + config.arms(), centerX, y + 84, 0xffffffff);
        graphics.drawCenteredString(font, "LEGS " + config.legs(), centerX, y + 132, 0xffffffff);
    }

    private void drawPart(GuiGraphics graphics, Rect rect, int points, int magicColor, boolean hovered) {
        // An unallocated part gets a fixed dark fill; an allocated part gets the magic colour,
        // darkened more as points rise.
        int fill = points <= 0 ? 0xff263544 : shaded(magicColor, points);
        // Hover forces a white border. Otherwise an allocated part's border is the magic colour
        // made opaque by OR-ing in full alpha.
        int border = hovered ? 0xffffffff : (points > 0 ? 0xff000000 | magicColor : 0xff5d7387);
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, border);
        // The 2 px inset over the border fill leaves a 2 px frame around the part.
        graphics.fill(rect.left + 2, rect.top + 2, rect.right - 2, rect.bottom - 2, fill);
    }

    private void drawPointLegend(GuiGraphics graphics, int x, int y,
            CloverReinforcementClientState.ReinforcementConfig config) {
        int magicColor = magicColor(config.magicType());
        graphics.drawString(font, "Reinforcement depth", x, y, MUTED, false);
        for (int point = 1; point <= 5; point++) {
            // Swatches are 15 px wide on a 20 px step, so depths 1..5 sit in one row with 5 px
            // gaps.
            int px = x + (point - 1) * 20;
            graphics.fill(px, y + 14, px + 15, y + 27, shaded(magicColor, point));
            graphics.drawCenteredString(font, Integer.toString(point), px + 7, y + 16, 0xffffffff);
        }
    }

    /**
     * Scans the rectangles from the last render and returns the first match's part index, or -1
     * when none contains the point.
     */
    private int hoveredPart(double mouseX, double mouseY) {
        for (PartRect part : partRects) {
            if (part.rect.contains(mouseX, mouseY)) {
                return part.part;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Actions: 0 add point, 1 remove point, 2 reset, 3 toggle glow.
        if (button == 0 && resetButton.contains(mouseX, mouseY)) {
            send(2, -1);
            return true;
        }
        if (button == 0 && glowButton.contains(mouseX, mouseY)) {
            send(3, -1);
            return true;
        }
        if (button == 0 && doneButton.contains(mouseX, mouseY)) {
            // Done closes the screen locally and sends nothing to the server.
            onClose();
            return true;
        }
        int part = hoveredPart(mouseX, mouseY);
        if (part >= 0 && (button == 0 || button == 1)) {
            // Left click becomes action 0 and right click becomes action 1, with the hovered part
            // index; the button actions send -1 as their part.
            send(button == 0 ? 0 : 1, part);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static void send(int action, int part) {
        PacketDistributor.sendToServer(new CloverReinforcementActionPayload(action, part));
    }

    private void drawButton(GuiGraphics graphics, Rect rect, String label, boolean hovered, int color) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, hovered ? lighten(color) : color);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, 0xffb8efff);
        graphics.drawCenteredString(font, label, (rect.left + rect.right) / 2, rect.top + 5, 0xffffffff);
    }

    private void drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            graphics.drawString(font, line, x, y, color, false);
            y += 11;
        }
    }

    private static int magicColor(int magicType) {
        // Out-of-range types, including the default config's -1, get the fixed fallback colour.
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            return 0x55bceb;
        }
        Integer color = CloverMagicData.magicGlowColor(magicType).getColor();
        // getColor() can return null, and that case uses the same fallback.
        return color == null ? 0x55bceb : color;
    }

    private static int shaded(int rgb, int points) {
        // Brightness is 1.02 minus 0.115 per point, with points clamped to 1..5: 0.905 at one
        // point and 0.445 at five. Each channel is scaled, rounded and kept within 18..255. For
        // example, a channel of 85 gives 77 at one point and 38 at five, and a zero channel
        // becomes 18. Alpha is forced to opaque.
        float brightness = 1.02f - Math.min(5, Math.max(1, points)) * 0.115f;
        int red = Math.max(18, Math.min(255, Math.round(((rgb >> 16) & 0xff) * brightness)));
        int green = Math.max(18, Math.min(255, Math.round(((rgb >> 8) & 0xff) * brightness)));
        int blue = Math.max(18, Math.min(255, Math.round((rgb & 0xff) * brightness)));
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private static int lighten(int argb) {
        // Adds 24 to each channel, capped at 255, and forces full alpha. For example, a red
        // channel of 0x9c (156) becomes 0xb4 (180).
        int red = Math.min(255, ((argb >> 16) & 0xff) + 24);
        int green = Math.min(255, ((argb >> 8) & 0xff) + 24);
        int blue = Math.min(255, (argb & 0xff) + 24);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private record PartRect(int part, Rect rect) {
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        private boolean contains(double x, double y) {
            // The rectangle is half-open: left and top are inside, right and bottom are not.
            // Touching rectangles therefore never share an edge pixel, and the zero-size EMPTY
            // contains nothing.
            return x >= left && x < right && y >= top && y < bottom;
        }
    }
}
