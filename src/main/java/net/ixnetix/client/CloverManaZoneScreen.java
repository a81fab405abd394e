/*
 * Lets the player choose where compatible attacks form around a target (a direction bitmask),
 * toggle Air Walk and trigger Full Release, then sends the choices to the server. The constructor
 * seeds the local airWalk flag and directionMask from CloverManaZoneClientState, and clicks only
 * edit those copies until Done or onClose sends them. render lays out every button each frame in a
 * fixed 500x286 logical panel that is scaled to fit the window, and stores each button's bounds in
 * a Rect field. mouseClicked maps the click into the same panel space and hit-tests those stored
 * Rects, so a click only lands once a frame has been rendered.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverManaZoneDirection;
import net.ixnetix.network.CloverManaZoneConfigPayload;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverManaZoneScreen extends Screen {
    /**
     * Logical panel size; every coordinate in render and in the Rect fields is in this unscaled
     * space, with the panel's top-left at 0,0.
     */
    private static final int PANEL_WIDTH = 500;
    private static final int PANEL_HEIGHT = 286;
    private static final int INK = 0xFFEAF7FF;
    private static final int MUTED = 0xFFA8BCCA;
    private static final int CYAN = 0xFF54D8FF;
    private static final int RED = 0xFFFF3D5E;
    /**
     * Local edits that reach the server only through sendConfig or the Full Release payload.
     */
    private boolean airWalk;
    /**
     * Bit 1 means random origin; bits 2, 4, 8, 16, 32 and 64 are the Left, Right, Above, Under,
     * Behind and In Front buttons drawn in render.
     */
    private int directionMask;
    /**
     * Bounds are rebuilt on every render; EMPTY has zero width, so contains is false for it until
     * the first frame.
     */
    private Rect randomButton = Rect.EMPTY;
    private Rect leftButton = Rect.EMPTY;
    private Rect rightButton = Rect.EMPTY;
    private Rect aboveButton = Rect.EMPTY;
    private Rect underButton = Rect.EMPTY;
    private Rect behindButton = Rect.EMPTY;
    private Rect inFrontButton = Rect.EMPTY;
    private Rect airWalkButton = Rect.EMPTY;
    private Rect doneButton = Rect.EMPTY;
    private Rect releaseButton = Rect.EMPTY;

    public CloverManaZoneScreen() {
        super(Component.literal("Mana Zone Configuration"));
        airWalk = CloverManaZoneClientState.airWalkEnabled();
        directionMask = CloverManaZoneDirection.sanitize(CloverManaZoneClientState.directionMask());
    }

    /**
     * Left empty so the default background is not drawn; render fills the whole screen with its
     * own translucent colour instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Fits the panel inside the window with a 10px margin per side and never enlarges it beyond 1.
     * For example, a 330x250 window gives min(310/500, 230/286) = min(0.62, 0.80) = 0.62, and 0.1
     * is the smallest result allowed.
     */
    private float panelScale() {
        return Math.max(0.1F,
                Math.min(1.0F, Math.min((width - 20.0F) / PANEL_WIDTH, (height - 20.0F) / PANEL_HEIGHT)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xD4050A12);
        float scale = panelScale();
        float originX = (width - PANEL_WIDTH * scale) / 2.0F;
        float originY = (height - PANEL_HEIGHT * scale) / 2.0F;
        // Converts the mouse into panel space so hover tests match the stored Rects. With width
        // 330 and scale 0.62, originX is 10, so screen x 165 maps to (165 - 10) / 0.62 = 250, the
        // panel centre.
        mouseX = (int) ((mouseX - originX) / scale);
        mouseY = (int) ((mouseY - originY) / scale);
        // The translate and scale apply to everything up to popPose, which runs before
        // super.render so that inherited drawing is not scaled.
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        int panelWidth = PANEL_WIDTH;
        int panelHeight = PANEL_HEIGHT;
        int left = 0;
        int top = 0;
        drawPanel(graphics, left, top, panelWidth, panelHeight);
        graphics.drawCenteredString(font, "MANA ZONE", left + panelWidth / 2, top + 13, CYAN);
        graphics.drawCenteredString(font, "Choose where compatible attacks form around their target",
                left + panelWidth / 2, top + 29, MUTED);
        graphics.drawString(font, "Projectile Origin", left + 18, top + 50, CYAN, false);
        graphics.drawString(font, "Random is exclusive. Direction rows can combine.", left + 145, top + 50, MUTED, false);
        randomButton = new Rect(left + 18, top + 65, left + panelWidth - 18, top + 89);
        drawChoiceButton(graphics, randomButton, "Random Every Spell",
                CloverManaZoneDirection.selected(directionMask, 1), randomButton.contains(mouseX, mouseY), CYAN);
        int labelX = left + 18;
        int firstButtonX = left + 112;
        int gap = 10;
        // With a 500-wide panel this gives (500 - 148 - 10) / 2 = 171, so the first column spans
        // 112–283 and the second spans 293 to buttonRight, 482.
        int buttonWidth = (panelWidth - 148 - gap) / 2;
        int secondButtonX = firstButtonX + buttonWidth + gap;
        int buttonRight = left + panelWidth - 18;
        int horizontalY = top + 101;
        int verticalY = top + 132;
        int depthY = top + 163;
        graphics.drawString(font, "Horizontal", labelX, horizontalY + 8, MUTED, false);
        graphics.drawString(font, "Vertical", labelX, verticalY + 8, MUTED, false);
        graphics.drawString(font, "Depth", labelX, depthY + 8, MUTED, false);
        leftButton = new Rect(firstButtonX, horizontalY, firstButtonX + buttonWidth, horizontalY + 24);
        rightButton = new Rect(secondButtonX, horizontalY, buttonRight, horizontalY + 24);
        aboveButton = new Rect(firstButtonX, verticalY, firstButtonX + buttonWidth, verticalY + 24);
        underButton = new Rect(secondButtonX, verticalY, buttonRight, verticalY + 24);
        behindButton = new Rect(firstButtonX, depthY, firstButtonX + buttonWidth, depthY + 24);
        inFrontButton = new Rect(secondButtonX, depthY, buttonRight, depthY + 24);
        drawChoiceButton(graphics, leftButton, "Left", selected(2), leftButton.contains(mouseX, mouseY), RED);
        drawChoiceButton(graphics, rightButton, "Right", selected(4), rightButton.contains(mouseX, mouseY), RED);
        drawChoiceButton(graphics, aboveButton, "Above", selected(8), aboveButton.contains(mouseX, mouseY), RED);
        drawChoiceButton(graphics, underButton, "Under", selected(16), underButton.contains(mouseX, mouseY), RED);
        drawChoiceButton(graphics, behindButton, "Behind", selected(32), behindButton.contains(mouseX, mouseY), RED);
        drawChoiceButton(graphics, inFrontButton, "In Front", selected(64), inFrontButton.contains(mouseX, mouseY), RED);
        String description = CloverManaZoneDirection.describe(directionMask);
        graphics.drawCenteredString(font, "Origin: " + description, left + panelWidth / 2, top + 199, INK);
        graphics.drawCenteredString(font,
                "Zone: " + CloverManaZoneClientState.range()
                        + " blocks | Full Release: 20s, then 60s recovery",
                left + panelWidth / 2, top + 214, MUTED);
        graphics.drawCenteredString(
                font, "Blocked origins are skipped. Hold Shift + Use Skill for 0.5s to lock a target.",
                left + panelWidth / 2, top + 229, MUTED);
        airWalkButton = new Rect(left + 18, top + panelHeight - 39, left + 176, top + panelHeight - 15);
        doneButton = new Rect(left + panelWidth - 88, top + panelHeight - 39, left + panelWidth - 18,
                top + panelHeight - 15);
        // A locked Air Walk button shows LOCKED, never shows a hover highlight and uses a dark
        // fill; when unlocked, green means ON and grey means OFF.
        boolean airWalkUnlocked = airWalkUnlocked();
        drawButton(graphics, airWalkButton,
                airWalkUnlocked ? "Air Walk: " + (airWalk ? "ON" : "OFF") : "Air Walk: LOCKED",
                airWalkUnlocked && airWalkButton.contains(mouseX, mouseY),
                airWalkUnlocked ? airWalk ? 0xFF238761 : 0xFF465565 : 0xFF252C32);
        releaseButton = new Rect(left + 184, top + panelHeight - 39, left + panelWidth - 96, top + panelHeight - 15);
        // Labels are chosen in priority order: active release, then locked, then recovery, then
        // idle. Tick counts round up to whole seconds at 20 ticks per second, so 21 ticks shows
        // (21 + 19) / 20 = 2s and 1 tick shows 1s.
        String releaseLabel = CloverManaZoneClientState.fullRelease()
                ? "Released: " + ((CloverManaZoneClientState.releaseTicks() + 19) / 20) + "s"
                : !releaseUnlocked()
                ? "Full Release: LOCKED"
                : CloverManaZoneClientState.recoveryTicks() > 0
                ? "Recovering: " + ((CloverManaZoneClientState.recoveryTicks() + 19) / 20) + "s"
                : "Full Release";
        drawButton(graphics, releaseButton, releaseLabel,
                releaseUnlocked() && releaseButton.contains(mouseX, mouseY), 0xFF534190);
        // The requirements tooltip shows on hover even while Full Release is locked.
        if (releaseButton.contains(mouseX, mouseY)) graphics.renderTooltip(font,
                Component.literal("Requires mastery and 25% natural mana. 1.5x range/output, 2x Mana Sense/Ki range; drains 2% reserve per second."), mouseX, mouseY);
        drawButton(graphics, doneButton, "Done", doneButton.contains(mouseX, mouseY), 0xFF236E92);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button is handled here; any other button goes straight to the default
        // handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        float scale = panelScale();
        // Same transform as render, kept in double precision so the hit tests match what was
        // drawn.
        mouseX = (mouseX - (width - PANEL_WIDTH * scale) / 2.0F) / scale;
        mouseY = (mouseY - (height - PANEL_HEIGHT * scale) / 2.0F) / scale;
        if (randomButton.contains(mouseX, mouseY)) {
            // Random is exclusive, so it replaces any combination of directions outright.
            directionMask = 1;
            return true;
        }
        // Each axis passes its own bit and the opposite bit, so a row never has both sides
        // selected.
        if (leftButton.contains(mouseX, mouseY)) return toggleDirection(2, 4);
        if (rightButton.contains(mouseX, mouseY)) return toggleDirection(4, 2);
        if (aboveButton.contains(mouseX, mouseY)) return toggleDirection(8, 16);
        if (underButton.contains(mouseX, mouseY)) return toggleDirection(16, 8);
        if (behindButton.contains(mouseX, mouseY)) return toggleDirection(32, 64);
        if (inFrontButton.contains(mouseX, mouseY)) return toggleDirection(64, 32);
        // The click is consumed even when Air Walk is locked, so it never falls through to
        // anything underneath.
        if (airWalkButton.contains(mouseX, mouseY)) {
            if (airWalkUnlocked()) airWalk = !airWalk;
            return true;
        }
        if (releaseButton.contains(mouseX, mouseY)) {
            // Sends the current settings with the release flag set and leaves the screen open.
            // airWalk is only reported as true while it is unlocked.
            if (releaseUnlocked()) PacketDistributor.sendToServer(
                    new CloverManaZoneConfigPayload(airWalk && airWalkUnlocked(), directionMask, true));
            return true;
        }
        if (doneButton.contains(mouseX, mouseY)) {
            // Calls super.onClose directly rather than this.onClose, so the config is sent once
            // and not twice.
            sendConfig();
            super.onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // Selecting a direction clears its opposite and leaves the random mode (mask 1).
    private boolean toggleDirection(int choice, int opposite) {
        // Random counts as no directions. From mask 1, clicking Left gives (0 & ~4) | 2 = 2; from
        // mask 2, clicking Right gives (2 & ~2) | 4 = 4; from mask 2, clicking Left clears the bit
        // to 0 before sanitize.
        int current = directionMask == 1 ? 0 : directionMask;
        if ((current & choice) != 0) {
            current &= ~choice;
        } else {
            current = (current & ~opposite) | choice;
        }
        directionMask = CloverManaZoneDirection.sanitize(current);
        return true;
    }

    private boolean selected(int choice) {
        return CloverManaZoneDirection.selected(directionMask, choice);
    }

    private void drawPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        // Dark body first, then a 2px cyan top edge and 2px steel-blue edges on the other three
        // sides.
        graphics.fill(left, top, left + width, top + height, 0xF20B1622);
        graphics.fill(left, top, left + width, top + 2, CYAN);
        graphics.fill(left, top, left + 2, top + height, 0xFF2A6A86);
        graphics.fill(left + width - 2, top, left + width, top + height, 0xFF2A6A86);
        graphics.fill(left, top + height - 2, left + width, top + height, 0xFF2A6A86);
    }

    private void drawChoiceButton(GuiGraphics graphics, Rect rect, String label, boolean selected,
                                  boolean hovered, int accent) {
        // A selected choice gets a dark red body plus a 2px underline in the row's accent colour.
        drawButton(graphics, rect, label, hovered, selected ? 0xFF7C2945 : 0xFF334554);
        if (selected) graphics.fill(rect.left, rect.bottom - 2, rect.right, rect.bottom, accent);
    }

    private void drawButton(GuiGraphics graphics, Rect rect, String label, boolean hovered, int color) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, hovered ? lighten(color) : color);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, 0xFFB8F1FF);
        // Vertically centres 8px text with at least 5px above it; a 24-high button gives max(5,
        // (24 - 8) / 2) = 8.
        graphics.drawCenteredString(font, label, (rect.left + rect.right) / 2,
                rect.top + Math.max(5, (rect.height() - 8) / 2), 0xFFFFFFFF);
    }

    private void sendConfig() {
        PacketDistributor.sendToServer(new CloverManaZoneConfigPayload(airWalk && airWalkUnlocked(), directionMask));
    }

    /**
     * Both unlock checks read progression client state on every call, so an unlock received while
     * the screen is open shows up on the next frame or click.
     */
    private static boolean releaseUnlocked() {
        return CloverProgressionClientState.skillNodeUnlocked(3, 17);
    }

    private static boolean airWalkUnlocked() {
        return CloverProgressionClientState.skillNodeUnlocked(3, 14);
    }

    @Override
    public void onClose() {
        sendConfig();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Adds 24 to each channel, capped at 255, and forces full alpha. For example, 0xFF334554
     * becomes 0xFF4B5D6C.
     */
    private static int lighten(int argb) {
        int red = Math.min(255, ((argb >> 16) & 0xFF) + 24);
        int green = Math.min(255, ((argb >> 8) & 0xFF) + 24);
        int blue = Math.min(255, (argb & 0xFF) + 24);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        private boolean contains(double x, double y) {
            // Half-open bounds: the right and bottom edges are outside, so touching rows never
            // both claim a point.
            return x >= left && x < right && y >= top && y < bottom;
        }

        private int height() {
            return bottom - top;
        }
    }
}
