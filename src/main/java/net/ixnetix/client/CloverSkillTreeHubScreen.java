/*
 * Draws a hub screen that shows every skill-tree type as an animated seal in one horizontal row,
 * and opens the matching tree screen when a seal is clicked or a number key is pressed. Each
 * frame, render recomputes the hovered tree and the Back button's rectangle, and mouseClicked
 * later reads them. The seal layout formula appears in drawTreeSeals, drawSealConnector and
 * treeAt, so the drawn seals and their click areas stay in the same place. The low-level helpers
 * build position-colour geometry directly through the tesselator. returnMagicType is passed to
 * every child screen and decides whether the anti-magic labels and screen are used.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class CloverSkillTreeHubScreen extends Screen {
    private static final double TAU = Math.PI * 2.0D;
    private static final int WHITE = 0xFFEAF7FF;
    private static final int MUTED = 0xFF9FB1B9;
    private static final int PANEL = 0xB8040A10;
    /**
     * Declaration order sets the seals' left-to-right order and decides which tree wins where two
     * hit circles overlap.
     */
    private static final CloverSkillTreeType[] TREES = CloverSkillTreeType.values();

    /**
     * Magic type index handed on to child screens and to goBack; isAntiMagic bounds-checks it
     * before use.
     */
    private final int returnMagicType;
    /**
     * Counted once per client tick and combined with partialTick in render, so the animations move
     * smoothly between ticks.
     */
    private int ticksOpen;
    /**
     * Null whenever the cursor is outside every seal's hit circle.
     */
    private CloverSkillTreeType hoveredTree;
    /**
     * ZERO contains no point, because x >= 0 && x < 0 is never true, so clicks cannot trigger Back
     * before the first frame lays out the real button.
     */
    private Rect backRect = Rect.ZERO;

    public CloverSkillTreeHubScreen() {
        this(CloverMagicClientState.activeMagicType());
    }

    public CloverSkillTreeHubScreen(int returnMagicType) {
        super(Component.literal("Skill Trees"));
        this.returnMagicType = returnMagicType;
    }

    @Override
    public void tick() {
        this.ticksOpen++;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float time = this.ticksOpen + partialTick;
        // The full-screen fill comes first so the translucent runes and seals blend over a
        // darkened world.
        graphics.fill(0, 0, width, height, 0xE8000000);
        drawBackgroundRunes(graphics, time);
        // Hover is resolved before the seals are drawn, so the highlight matches this frame's
        // cursor and not the last one.
        this.hoveredTree = treeAt(mouseX, mouseY);
        drawHeader(graphics);
        drawTreeSeals(graphics, mouseX, mouseY, time);
        drawBackButton(graphics, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // The Back button is tested before the seals so it keeps the click if the two areas
            // overlap.
            if (backRect.contains(mouseX, mouseY)) {
                goBack();
                return true;
            }
            CloverSkillTreeType tree = treeAt(mouseX, mouseY);
            if (tree != null) {
                // A click on a disabled seal is still consumed, so it does nothing rather than
                // reaching widgets behind it.
                if (isDisabled(tree)) {
                    return true;
                }
                openTree(tree);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the grimoire instead of closing the screen, while G closes it
        // outright.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            goBack();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_G) {
            onClose();
            return true;
        }
        // MANA is never disabled, so no check is needed; openTree may swap in the anti-magic
        // screen.
        if (keyCode == GLFW.GLFW_KEY_1) {
            openTree(CloverSkillTreeType.MANA);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_2) {
            if (!isDisabled(CloverSkillTreeType.COMBAT)) {
                Minecraft.getInstance().setScreen(new CloverSkillTreeScreen(CloverSkillTreeType.COMBAT, returnMagicType));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_3) {
            Minecraft.getInstance().setScreen(new CloverSkillTreeScreen(CloverSkillTreeType.RACE, returnMagicType));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_4) {
            if (!isDisabled(CloverSkillTreeType.SKILLS)) {
                openTree(CloverSkillTreeType.SKILLS);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    private void goBack() {
        CloverGrimoireScreenOpener.open(returnMagicType);
    }

    private void openTree(CloverSkillTreeType tree) {
        // Only MANA under the anti_magic type is routed to the dedicated anti-magic screen; every
        // other tree uses the generic tree screen.
        Minecraft.getInstance().setScreen(tree == CloverSkillTreeType.MANA && isAntiMagic()
                ? new CloverAntiMagicTreeScreen(returnMagicType) : new CloverSkillTreeScreen(tree, returnMagicType));
    }

    private void drawHeader(GuiGraphics graphics) {
        // The dark copy one pixel right and down acts as a drop shadow under the gold title.
        graphics.drawCenteredString(font, "Skill Trees", width / 2 + 1, 27, 0xBB000000);
        graphics.drawCenteredString(font, "Skill Trees", width / 2, 26, 0xFFFFD45A);
        graphics.drawCenteredString(font, "Choose a path", width / 2, 42, MUTED);
    }

    private void drawTreeSeals(GuiGraphics graphics, int mouseX, int mouseY, float time) {
        // For width 480, radius = clamp(40, 54, 92) = 54 and spacing = clamp(120, 132, 270) = 132.
        // With four trees, startX = 240 - 396 / 2 = 42, which gives centres 42, 174, 306 and 438.
        int radius = Mth.clamp(width / 12, 54, 92);
        int spacing = Mth.clamp(width / 4, radius * 2 + 24, 270);
        int centerY = height / 2 + 6;
        int startX = width / 2 - spacing * (TREES.length - 1) / 2;
        for (int i = 0; i < TREES.length; i++) {
            CloverSkillTreeType tree = TREES[i];
            int centerX = startX + i * spacing;
            // A disabled tree is never drawn highlighted, even when the cursor is over it.
            boolean hovered = tree == hoveredTree && !isDisabled(tree);
            drawSealConnector(graphics, centerX, centerY, radius, tree, i);
            // Offsetting time by 8 per index puts each seal's pulse and rotation out of phase with
            // its neighbours.
            drawSeal(graphics, centerX, centerY, radius, tree, hovered, time + i * 8.0F);
        }
    }

    private void drawSealConnector(GuiGraphics graphics, int centerX, int centerY, int radius, CloverSkillTreeType tree, int index) {
        // The first seal has no seal to its left to connect to.
        if (index <= 0) {
            return;
        }
        // The same spacing formula as drawTreeSeals, so previousX lands exactly on the
        // neighbouring seal's centre.
        int previousX = centerX - Mth.clamp(width / 4, radius * 2 + 24, 270);
        // Segments run from 10 px outside the previous seal's edge to 10 px before this one, with
        // thin rails 9 px above and below the main line.
        drawSegment(graphics, previousX + radius + 10, centerY, centerX - radius - 10, centerY, 3.0F, 0x557A8A8F);
        drawSegment(graphics, previousX + radius + 10, centerY - 9, centerX - radius - 10, centerY - 9, 1.0F, 0x33445154);
        drawSegment(graphics, previousX + radius + 10, centerY + 9, centerX - radius - 10, centerY + 9, 1.0F, 0x33445154);
    }

    private void drawSeal(GuiGraphics graphics, int centerX, int centerY, int radius, CloverSkillTreeType tree, boolean hovered, float time) {
        boolean antiMagic = isAntiMagic();
        boolean disabled = isDisabled(tree);
        // alpha keeps the tree's RGB and replaces only its alpha byte, so hovering brightens the
        // same hue.
        int glow = disabled ? 0x553B444B : alpha(tree.color, hovered ? 95 : 58);
        int core = disabled ? 0xE014181C : alpha(tree.darkColor, hovered ? 235 : 210);
        // pulse swings between 0 and 1, so the bloom radius below ranges from radius to radius +
        // 8.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.08F);
        int pulseRadius = radius + (int) (pulse * 8.0F);

        // Broad circular bloom and darker central field.
        drawDisc(graphics, centerX, centerY, pulseRadius + 18, alpha(tree.color, hovered ? 35 : 18));
        drawDisc(graphics, centerX, centerY, radius + 10, alpha(tree.color, hovered ? 45 : 25));
        drawDisc(graphics, centerX, centerY, radius - 4, core);

        // Seal rings; the outermost one slowly rotates.
        drawAnnularSlice(graphics, centerX, centerY, radius - 5, radius, 0.0, TAU, glow);
        drawAnnularSlice(graphics, centerX, centerY, radius + 8, radius + 11, 0.0, TAU, alpha(tree.color, hovered ? 230 : 145));
        // Both arc ends shift by the same amount, so the arc stays a full circle and only its
        // start angle rotates.
        drawAnnularSlice(graphics, centerX, centerY, radius + 16, radius + 18, -time * 0.012F, TAU - time * 0.012F, alpha(tree.color, hovered ? 150 : 90));

        // Radial sigil arms.
        for (int i = 0; i < 9; i++) {
            // Nine evenly spaced arms turn 0.01 rad per tick and span radius - 22 to radius - 6,
            // inside the core disc.
            double angle = TAU * i / 9.0 + time * 0.01D;
            int x1 = centerX + (int) (Math.cos(angle) * (radius - 22));
            int y1 = centerY + (int) (Math.sin(angle) * (radius - 22));
            int x2 = centerX + (int) (Math.cos(angle) * (radius - 6));
            int y2 = centerY + (int) (Math.sin(angle) * (radius - 6));
            drawSegment(graphics, x1, y1, x2, y2, 1.4F, alpha(tree.color, hovered ? 120 : 70));
        }

        graphics.drawCenteredString(font, tree.sigil, centerX + 2, centerY - 29, 0xAA000000);
        graphics.drawCenteredString(font, tree.sigil, centerX, centerY - 31, WHITE);

        String shortTitle = tree.displayShortTitle(antiMagic);
        graphics.drawCenteredString(font, shortTitle, centerX + 1, centerY + radius + 24, 0xCC000000);
        graphics.drawCenteredString(font, shortTitle, centerX, centerY + radius + 23, disabled ? 0xFF798188 : hovered ? tree.color : WHITE);
        // A disabled SKILLS tree reads NOT UNLOCKED YET and any other disabled tree reads WORK IN
        // PROGRESS; enabled descriptions are cut to three radii wide, e.g. 162 px when radius is
        // 54.
        String subtitle = disabled
                ? (tree == CloverSkillTreeType.SKILLS ? "NOT UNLOCKED YET" : "WORK IN PROGRESS")
                : fit(tree.displayDescription(antiMagic), radius * 3);
        graphics.drawCenteredString(font, subtitle, centerX, centerY + radius + 39, disabled ? 0xFFFFB45A : MUTED);
    }

    private static boolean isDisabled(CloverSkillTreeType tree) {
        // Because && binds tighter than ||, COMBAT is always disabled, and SKILLS is disabled only
        // while no branch is unlocked.
        return tree == CloverSkillTreeType.COMBAT || tree == CloverSkillTreeType.SKILLS && !CloverSkillBranchesScreen.hasAnyUnlockedBranch();
    }

    private boolean isAntiMagic() {
        // The range check runs first, so magicId is only asked about valid indices.
        return returnMagicType >= 0 && returnMagicType < CloverMagicData.magicTypeCount()
                && "anti_magic".equals(CloverMagicData.magicId(returnMagicType));
    }

    private void drawBackgroundRunes(GuiGraphics graphics, float time) {
        int centerX = width / 2;
        int centerY = height / 2;
        drawDisc(graphics, centerX, centerY, Math.max(width, height) / 3, 0x180D1820);
        for (int i = 0; i < 5; i++) {
            // Five faint rings at radii 130, 202, 274, 346 and 418 px.
            int radius = 130 + i * 72;
            drawAnnularSlice(graphics, centerX, centerY, radius, radius + 1, 0.0, TAU, 0x1D9FB1B9);
        }
        for (int i = 0; i < 22; i++) {
            double angle = TAU * i / 22.0 + time * 0.002D;
            // i % 4 gives the spokes inner radii of 80, 120, 160 and 200 in turn, while the outer
            // end at max(width, height) always reaches past the screen edge.
            int inner = 80 + i % 4 * 40;
            int outer = Math.max(width, height);
            int x1 = centerX + (int) (Math.cos(angle) * inner);
            int y1 = centerY + (int) (Math.sin(angle) * inner);
            int x2 = centerX + (int) (Math.cos(angle) * outer);
            int y2 = centerY + (int) (Math.sin(angle) * outer);
            drawSegment(graphics, x1, y1, x2, y2, 1.0F, 0x143FC2FF);
        }
        // Darker bands behind the header and the Back button keep the text readable over the
        // runes.
        graphics.fill(0, 0, width, 72, PANEL);
        graphics.fill(0, height - 64, width, height, 0x9C040A10);
    }

    private CloverSkillTreeType treeAt(double mouseX, double mouseY) {
        int radius = Mth.clamp(width / 12, 54, 92);
        int spacing = Mth.clamp(width / 4, radius * 2 + 24, 270);
        int centerY = height / 2 + 6;
        int startX = width / 2 - spacing * (TREES.length - 1) / 2;
        for (int i = 0; i < TREES.length; i++) {
            int centerX = startX + i * spacing;
            double dx = mouseX - centerX;
            double dy = mouseY - centerY;
            // The hit circle reaches 20 px past the seal radius, e.g. 74 px for radius 54. The
            // loop returns the first match, so the lower index wins where circles overlap.
            if (dx * dx + dy * dy <= (radius + 20) * (radius + 20)) {
                return TREES[i];
            }
        }
        return null;
    }

    private void drawBackButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int buttonWidth = 116;
        int buttonHeight = 22;
        // Rebuilt every frame so it follows resizes; mouseClicked uses the rectangle from the last
        // rendered frame.
        backRect = new Rect(18, height - buttonHeight - 18, 18 + buttonWidth, height - 18);
        boolean hovered = backRect.contains(mouseX, mouseY);
        int bg = hovered ? 0xCC314352 : 0xAA15221B;
        int border = hovered ? 0xFF79C9FF : 0xAA5C7480;
        graphics.fill(backRect.left, backRect.top, backRect.right, backRect.bottom, bg);
        graphics.fill(backRect.left, backRect.top, backRect.right, backRect.top + 1, border);
        graphics.fill(backRect.left, backRect.bottom - 1, backRect.right, backRect.bottom, 0x66000000);
        graphics.drawCenteredString(font, "Back", (backRect.left + backRect.right) / 2, backRect.top + 7, hovered ? WHITE : MUTED);
    }

    private String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        String fitted = text;
        // Drops one character at a time until the text plus the ellipsis fits maxWidth.
        while (!fitted.isEmpty() && font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        // If not even one character fits, only the ellipsis is returned.
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    private static int alpha(int color, int alpha) {
        // Clamps alpha to 0 to 255 and puts it in the top byte, e.g. alpha(0xFF36F28A, 58) gives
        // 0x3A36F28A.
        return Mth.clamp(alpha, 0, 255) << 24 | color & 0x00FFFFFF;
    }

    private static void drawAnnularSlice(GuiGraphics graphics, int centerX, int centerY, int innerRadius, int outerRadius, double start, double end, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        double arcLength = Math.abs(end - start);
        // About one step per 8 px of outer arc, with at least 18. A full circle of radius 80 gives
        // TAU * 80 / 8 ≈ 62 steps.
        int steps = Math.max(18, (int) (arcLength * outerRadius / 8.0D));
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // The loop is inclusive and alternates outer and inner points, so the triangle strip
        // closes the ring's last quad.
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double angle = Mth.lerp(t, start, end);
            addPolarVertex(buffer, matrix, centerX, centerY, outerRadius, angle, color);
            addPolarVertex(buffer, matrix, centerX, centerY, innerRadius, angle, color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Blend, cull and depth settings are turned back on after each draw so that later vanilla
        // rendering is not affected.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void drawDisc(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        addVertex(buffer, matrix, centerX, centerY, 0.0F, color);
        // 65 rim points fan around the centre vertex, and the last one repeats angle TAU to close
        // the disc.
        for (int i = 0; i <= 64; i++) {
            double angle = TAU * i / 64.0D;
            addPolarVertex(buffer, matrix, centerX, centerY, radius, angle, color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void drawSegment(GuiGraphics graphics, float x1, float y1, float x2, float y2, float width, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = Mth.sqrt(dx * dx + dy * dy);
        // Zero-length segments are skipped, because the normal below divides by length.
        if (length <= 0.0F) {
            return;
        }
        // The unit perpendicular, scaled by half the width, offsets both ends to form a quad of
        // the requested thickness.
        float nx = -dy / length * width * 0.5F;
        float ny = dx / length * width * 0.5F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        addVertex(buffer, matrix, x1 + nx, y1 + ny, 0.0F, color);
        addVertex(buffer, matrix, x2 + nx, y2 + ny, 0.0F, color);
        addVertex(buffer, matrix, x2 - nx, y2 - ny, 0.0F, color);
        addVertex(buffer, matrix, x1 - nx, y1 - ny, 0.0F, color);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void addPolarVertex(BufferBuilder buffer, Matrix4f matrix, int centerX, int centerY, int radius, double angle, int color) {
        addVertex(buffer, matrix, centerX + (float) Math.cos(angle) * radius, centerY + (float) Math.sin(angle) * radius, 0.0F, color);
    }

    private static void addVertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, int color) {
        // Splits the packed ARGB int into its channels for setColor.
        int a = color >> 24 & 0xFF;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        buffer.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect ZERO = new Rect(0, 0, 0, 0);

        boolean contains(double x, double y) {
            // Half-open bounds: the right and bottom edges are outside the rectangle.
            return x >= left && x < right && y >= top && y < bottom;
        }
    }
}
