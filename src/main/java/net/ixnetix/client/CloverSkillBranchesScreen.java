/*
 * Draws a non-pausing full-screen grid of skill branch cards, each styled by whether
 * CloverSkillClientState reports its skill unlocked, plus a Back button. render works out the card
 * layout from the current screen size and stores the Back button rectangle, which mouseClicked
 * then hit-tests, so a click on Back only registers after at least one frame has been drawn.
 * Escape, Backspace and the Back button reopen CloverSkillTreeHubScreen with the magic type given
 * at construction, while G closes the screen instead.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class CloverSkillBranchesScreen extends Screen {
    private static final int PANEL = 0xD0061018;
    private static final int WHITE = 0xFFEAF7FF;
    private static final int MUTED = 0xFF91A8B5;
    private static final int ACTIVE = 0xFF67C8FF;
    private static final int LOCKED = 0xFF3A4650;
    /**
     * Array order sets card order: cards fill left to right, then row by row.
     */
    private static final Branch[] BRANCHES = {
            new Branch(CloverSkillClientState.KI, "Ki", "KI"),
            new Branch(CloverSkillClientState.ZETTEN, "Zetten", "ZT"),
            new Branch(CloverSkillClientState.MANA_ZONE, "Mana Zone", "MZ"),
            new Branch(CloverSkillClientState.MANA_SKIN, "Mana Skin", "MS"),
            new Branch(CloverSkillClientState.LEG_STRENGTH_BOOST, "Leg Strength Boost", "LS"),
            new Branch(CloverSkillClientState.MANA_METHOD, "Mana Method", "MM")
    };

    private final int returnMagicType;
    /**
     * Starts as a zero-size rectangle, for which contains is false at every point, until render
     * replaces it.
     */
    private Rect backRect = Rect.ZERO;

    public CloverSkillBranchesScreen(int returnMagicType) {
        super(Component.literal("Skills"));
        this.returnMagicType = returnMagicType;
    }

    /**
     * Static so callers can test it without opening the screen; true as soon as any one listed
     * skill is unlocked.
     */
    public static boolean hasAnyUnlockedBranch() {
        for (Branch branch : BRANCHES) if (CloverSkillClientState.isUnlocked(branch.skill)) return true;
        return false;
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xEE02070B);
        graphics.fill(0, 0, width, 62, PANEL);
        graphics.drawCenteredString(font, "Skills", width / 2, 19, ACTIVE);
        graphics.drawCenteredString(font, "Unlocked techniques open their own upgrade branch", width / 2, 36, MUTED);

        // Worked layout at 854 by 480: 3 columns, 2 rows, cardWidth (854-64-36)/3 = 251,
        // cardHeight (480-128-18)/2 = 167 clamped to 132, startX (854-789)/2 = 32, startY 70 +
        // (480-126-282)/2 = 106.
        int columns = width < 760 ? 2 : 3;
        // Ceiling division, so 6 cards in 2 columns gives 3 rows.
        int rows = (BRANCHES.length + columns - 1) / columns;
        int gap = 18;
        int cardWidth = Mth.clamp((width - 64 - gap * (columns - 1)) / columns, 150, 260);
        int cardHeight = Mth.clamp((height - 128 - gap * (rows - 1)) / rows, 90, 132);
        int totalWidth = cardWidth * columns + gap * (columns - 1);
        int totalHeight = cardHeight * rows + gap * (rows - 1);
        int startX = (width - totalWidth) / 2;
        int startY = 70 + Math.max(0, (height - 126 - totalHeight) / 2);
        for (int i = 0; i < BRANCHES.length; i++) {
            int column = i % columns, row = i / columns;
            drawBranch(graphics, BRANCHES[i], startX + column * (cardWidth + gap), startY + row * (cardHeight + gap), cardWidth, cardHeight, mouseX, mouseY);
        }
        // Rebuilt every frame so the button stays anchored 17 to 39 pixels above the bottom edge
        // after a resize.
        backRect = new Rect(18, height - 39, 112, height - 17);
        boolean backHovered = backRect.contains(mouseX, mouseY);
        graphics.fill(backRect.left, backRect.top, backRect.right, backRect.bottom, backHovered ? 0xCC314352 : 0xAA15212B);
        graphics.drawCenteredString(font, "Back", (backRect.left + backRect.right) / 2, backRect.top + 7, backHovered ? WHITE : MUTED);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawBranch(GuiGraphics graphics, Branch branch, int x, int y, int width, int height, int mouseX, int mouseY) {
        boolean unlocked = CloverSkillClientState.isUnlocked(branch.skill);
        // Half-open bounds, the same convention Rect.contains uses.
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        int accent = unlocked ? ACTIVE : LOCKED;
        graphics.fill(x, y, x + width, y + height, hovered && unlocked ? 0xD0153548 : 0xC90A151E);
        graphics.fill(x, y, x + 4, y + height, accent);
        graphics.fill(x, y, x + width, y + 1, unlocked ? 0xAA9BE3FF : 0x88515D66);

        // The 31-pixel sigil square is centred 29 pixels in from the card's left edge and halfway
        // down the card.
        int rootX = x + 29;
        int rootY = y + height / 2;
        graphics.fill(rootX - 15, rootY - 15, rootX + 16, rootY + 16, unlocked ? 0xFF174E69 : 0xFF20272D);
        graphics.drawCenteredString(font, branch.sigil, rootX, rootY - 4, unlocked ? WHITE : MUTED);
        graphics.drawString(font, branch.name, x + 55, y + 16, unlocked ? WHITE : MUTED, false);
        graphics.drawString(font, unlocked ? "Branch unlocked" : "Unlock the skill first", x + 55, y + 32,
                unlocked ? 0xFF8EE6AC : 0xFF8A969D, false);

        int lineY = y + height - 27;
        graphics.fill(x + 55, lineY, x + width - 18, lineY + 2, unlocked ? 0x775FC9F3 : 0x5523964E);
        for (int step = 0; step < 3; step++) {
            // Markers are spaced by max(24, (width-96)/2); for a 251-wide card that is 77, placing
            // them at x+65, x+142 and x+219, inside the line that ends at x+233.
            int stepX = x + 65 + step * Math.max(24, (width - 96) / 2);
            graphics.fill(stepX - 5, lineY - 5, stepX + 6, lineY + 7, 0xFF222B31);
            graphics.fill(stepX - 3, lineY - 3, stepX + 4, lineY + 5, 0xFF56636B);
        }
        graphics.drawString(font, "Upgrades coming later", x + 55, y + height - 15, MUTED, false);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && backRect.contains(mouseX, mouseY)) { goBack(); return true; }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is taken over to return to the hub instead of closing; G is the key that closes
        // outright.
        if (keyCode == InputConstants.KEY_ESCAPE || keyCode == InputConstants.KEY_BACKSPACE) { goBack(); return true; }
        if (keyCode == InputConstants.KEY_G) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void goBack() {
        // A new hub screen is built each time, carrying the stored magic type through unchanged.
        Minecraft.getInstance().setScreen(new CloverSkillTreeHubScreen(returnMagicType));
    }

    /**
     * Left empty so no default background is drawn; render paints its own full-screen backdrop.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override public boolean isPauseScreen() { return false; }

    private record Branch(int skill, String name, String sigil) {}
    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect ZERO = new Rect(0, 0, 0, 0);
        /**
         * Right and bottom edges are excluded, so a zero-size rectangle contains no point.
         */
        private boolean contains(double x, double y) { return x >= left && x < right && y >= top && y < bottom; }
    }
}
