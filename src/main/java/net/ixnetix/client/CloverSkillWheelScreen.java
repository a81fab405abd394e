/*
 * Draws a radial skill picker over the game and lets the player choose a skill by hovering, by
 * number keys, or by resizing it with a scale slider. The ring is split into one equal slice per
 * available skill, starting at the top and running clockwise, and each frame it reads the
 * selection, cooldown and active state from CloverSkillClientState. Hover selection and drawing
 * both use the same angle math, so a slice that lights up is the slot being picked. All ring
 * shapes are built from one triangle-strip helper in the current pose, so the whole wheel scales
 * as one piece.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class CloverSkillWheelScreen extends Screen {
    private static final double TAU = Math.PI * 2.0D;
    /**
     * Outer edge of the coloured ring; the selection and hover code use this with INNER_RADIUS to
     * bound the clickable band.
     */
    private static final int OUTER_RADIUS = 172;
    private static final int INNER_RADIUS = 92;
    private static final int ICON_RADIUS = 132;

    /**
     * Takes the player's chosen percent, but caps it so the full wheel still fits the window; for
     * example, a width of 300 with a setting of 100 gives min(1.0, 300/376) ≈ 0.80.
     */
    private float menuScale() {
        return Math.min(CloverClientSettings.skillMenuScalePercent() / 100.0F, Math.min(this.width / 376.0F, this.height / 408.0F));
    }

    @Override
    protected void init() {
        // Places the scale slider just above and to the right of the scaled wheel, keeping it at
        // least 4 px from the top and 144 px from the right edge so it stays on screen.
        float scale = menuScale();
        int top = Math.max(4, this.height / 2 - (int) (OUTER_RADIUS * scale) - 24);
        int right = Math.min(this.width - 144, this.width / 2 + (int) (OUTER_RADIUS * scale) - 140);
        this.addRenderableWidget(new CloverGuiScaleSlider(right, top, CloverClientSettings.skillMenuScalePercent(), CloverClientSettings::setSkillMenuScalePercent));
    }

    public CloverSkillWheelScreen() {
        super(Component.literal("Black Clover Skill Wheel"));
        // Ensures the stored selection points at a skill the player can use, so the first frame
        // never highlights a locked slot.
        CloverSkillClientState.ensureSelectedSkillAvailable();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        float scale = menuScale();
        // Hover only moves the selection when no widget is being dragged or hovered and the
        // pointer is not above the wheel's scaled top edge. This keeps the slider from changing
        // the skill. The pointer is mapped back into unscaled wheel space: with scale 0.5, centre
        // 200 and mouse x 250, the wheel sees 200 + 50/0.5 = 300.
        if (!this.isDragging() && this.children().stream().noneMatch(c -> c.isMouseOver(mouseX, mouseY)) && mouseY >= centerY - OUTER_RADIUS * scale)
            updateHoveredSelection((int) (centerX + (mouseX - centerX) / scale), (int) (centerY + (mouseY - centerY) / scale), centerX, centerY);

        graphics.pose().pushPose();
        // Raised z keeps the overlay above anything drawn earlier in the frame.
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
        // Scales around the screen centre rather than the origin, so the wheel shrinks in place.
        graphics.pose().translate(centerX, centerY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.pose().translate(-centerX, -centerY, 0.0F);
        drawWheelBase(graphics, centerX, centerY);
        drawSelectedSlice(graphics, centerX, centerY);
        drawWheelLines(graphics, centerX, centerY);
        drawCenter(graphics, centerX, centerY);
        drawSkillIcons(graphics, centerX, centerY);
        graphics.pose().popPose();

        // Widgets are drawn after the pop, at a higher z and outside the scale, so the slider
        // keeps its normal size and stays clickable where the screen's input code expects it.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 600.0F);
        for (GuiEventListener child : this.children())
            if (child instanceof Renderable r) r.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

    private void drawWheelBase(GuiGraphics graphics, int centerX, int centerY) {
        // A translucent band across the full ring, a faint inner disc, and then dark borders at
        // the outer edge (167–172) and the inner edge (89–95).
        drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, 0.0D, TAU, 0x7710151C);
        drawDisc(graphics, centerX, centerY, 89, 0x33000000);

        drawAnnularSlice(graphics, centerX, centerY, 167, OUTER_RADIUS, 0.0D, TAU, 0xDD000000);
        drawAnnularSlice(graphics, centerX, centerY, 89, 95, 0.0D, TAU, 0xDD000000);
    }

    private void drawSelectedSlice(GuiGraphics graphics, int centerX, int centerY) {
        int availableCount = CloverSkillClientState.availableSkillCount();
        if (availableCount <= 0) return;

        // Angles start at -π/2, the top of the screen, and grow clockwise because screen y points
        // down. A 0.025 rad gap on each side leaves the separator lines visible: with 4 skills,
        // slot 1 spans 0.025 to π/2 − 0.025.
        double slice = TAU / availableCount;
        int skill = CloverSkillClientState.selectedSkillIndex();
        int slot = CloverSkillClientState.selectedAvailableIndex();
        // A single skill fills the whole ring with no gap, since there is no neighbour to separate
        // it from.
        double start = availableCount == 1 ? 0.0D : -Math.PI / 2.0D + slot * slice + 0.025D;
        double end = availableCount == 1 ? TAU : start + slice - 0.05D;

        // Colour priority is cooldown (red), then active (green), then plain selected (blue). A
        // ready Zetten skill counts as active even while it reports cooldown ticks.
        boolean zettenReady = isZettenReady(skill);
        boolean cooldown = CloverSkillClientState.cooldownTicks(skill) > 0 && !zettenReady;
        boolean active = CloverSkillClientState.active(skill) || zettenReady;
        int fillColor = cooldown ? 0xC8B71924 : active ? 0xC820A84F : 0xC8348FEB;
        int rimColor = cooldown ? 0xFFFF3030 : active ? 0xFF54FF7C : 0xFF42A5FF;
        // Drawn in three layers: the full slice fill, then a bright rim at the outer edge, then a
        // lighter strip at the inner edge.
        drawAnnularSlice(graphics, centerX, centerY, 92, OUTER_RADIUS, start, end, fillColor);
        drawAnnularSlice(graphics, centerX, centerY, 163, OUTER_RADIUS, start, end, rimColor);
        drawAnnularSlice(graphics, centerX, centerY, 92, 98, start, end, cooldown ? 0xAAFF5A5A : active ? 0xAA7CFF95 : 0xAA66C8FF);
    }

    private void drawWheelLines(GuiGraphics graphics, int centerX, int centerY) {
        int availableCount = CloverSkillClientState.availableSkillCount();
        if (availableCount <= 0) return;

        double slice = TAU / availableCount;
        // Separator lines are skipped for a single skill, because its slice has no boundary.
        if (availableCount > 1) {
            for (int i = 0; i < availableCount; i++) {
                double boundary = -Math.PI / 2.0D + i * slice;
                // Each separator is a thin slice of ±0.008 rad centred on a slice boundary, using
                // the same -π/2 origin as the selection.
                drawAnnularSlice(graphics, centerX, centerY, 92, OUTER_RADIUS, boundary - 0.008D, boundary + 0.008D, 0xCC000000);
            }
        }

        drawAnnularSlice(graphics, centerX, centerY, 159, 162, 0.0D, TAU, 0x553A424C);
        drawAnnularSlice(graphics, centerX, centerY, 100, 103, 0.0D, TAU, 0x553A424C);
    }

    private void drawCenter(GuiGraphics graphics, int centerX, int centerY) {
        int skill = CloverSkillClientState.selectedSkillIndex();
        int cooldown = CloverSkillClientState.cooldownTicks(skill);
        boolean readyState = isZettenReady(skill);
        boolean cooldownState = cooldown > 0 && !readyState;
        boolean activeState = CloverSkillClientState.active(skill) || readyState;
        int manaNow = CloverSkillClientState.manaPerSecond(skill);
        int topColor = cooldownState ? 0xFFFFB0B0 : activeState ? 0xFF8CFFA1 : 0xFFFFFFFF;
        String centerText = CloverSkillClientState.skillName(skill);
        String centerDetail = null;
        // The readiness countdown takes priority over cooldown and "ON". Skills 6 and 7 then
        // replace the detail line with their own shift-use hints, skill 6 only once mana pressure
        // is unlocked.
        if (readyState) { centerText = centerText + " " + CloverSkillClientState.format(CloverZettenClientState.readyTicks()); centerDetail = CloverZettenClientState.menuDetailText(); }
        else if (cooldownState) centerText = centerText + " " + CloverSkillClientState.format(cooldown);
        else if (activeState) centerText = centerText + " ON";
        if (skill == 6 && CloverSkillClientState.manaPressureUnlocked()) centerDetail = CloverManaPressureClientState.ownPressureActive() ? "Mana Pressure ON | 5 Mana/s | Shift + Use: Off" : "Shift + Use: Mana Pressure (5 Mana/s)";
        else if (skill == 7) { int total = CloverReinforcementClientState.ownConfig().totalPoints(); centerDetail = total + " mana/s | Shift + Use: Configure | " + total + "/5 points"; }
        // The title moves up 4 more pixels when a second line (detail or mana cost) follows at
        // centerY + 3.
        drawCenteredTextWithShadow(graphics, centerText, centerX, centerY - (manaNow > 0 || centerDetail != null ? 12 : 8), topColor);
        if (centerDetail != null)
            drawCenteredTextWithShadow(graphics, centerDetail, centerX, centerY + 3, 0xFF9DFFB3);
        else if (manaNow > 0)
            drawCenteredTextWithShadow(graphics, manaNow + " mana/s", centerX, centerY + 3, activeState ? 0xFF9DFFB3 : 0xFF92DFFF);

        String[] lines = CloverSkillClientState.descriptionLines(skill);
        // Description lines run 10 px apart from centerY + 20, and the control hint sits 3 px
        // below the last one.
        for (int i = 0; i < lines.length; i++)
            drawCenteredTextWithShadow(graphics, lines[i], centerX, centerY + 20 + i * 10, 0xFFD2DCE7);
        drawCenteredTextWithShadow(graphics, CloverSkillClientState.controlHint(skill), centerX, centerY + 23 + lines.length * 10, 0xFF8FCFFF);
    }

    private void drawSkillIcons(GuiGraphics graphics, int centerX, int centerY) {
        int availableCount = CloverSkillClientState.availableSkillCount();
        // Max(1, …) avoids a division by zero; with no skills the loop below draws nothing.
        double slice = TAU / Math.max(1, availableCount);
        for (int slot = 0; slot < availableCount; slot++) {
            int skill = CloverSkillClientState.availableSkillAt(slot);
            // Icons sit at the middle of their slice (slot + 0.5), on the same clockwise-from-top
            // layout as the highlight.
            double angle = -Math.PI / 2.0D + (slot + 0.5D) * slice;
            int x = centerX + (int) (Math.cos(angle) * ICON_RADIUS);
            int y = centerY + (int) (Math.sin(angle) * ICON_RADIUS);
            boolean selected = skill == CloverSkillClientState.selectedSkillIndex();
            int cooldown = CloverSkillClientState.cooldownTicks(skill);
            boolean zettenReady = isZettenReady(skill);
            boolean cooldownState = cooldown > 0 && !zettenReady;
            boolean activeState = CloverSkillClientState.active(skill) || zettenReady;
            int manaPerSecond = CloverSkillClientState.manaPerSecond(skill);
            int fill = cooldownState ? 0x77420B0D : activeState ? 0x664BD86A : selected ? 0x662B8FFF : 0x44000000;
            int ring = cooldownState ? 0xFFFF3030 : activeState ? 0xFF54FF7C : selected ? 0xFF79C9FF : 0xAA111111;
            int textColor = cooldownState ? 0xFFFFD0D0 : activeState ? 0xFFB7FFC2 : selected ? 0xFFFFFFFF : 0xFFCFD6DD;
            // The selected icon is drawn 3 px larger, with its ring moved out to match.
            drawDisc(graphics, x, y, selected ? 22 : 19, fill);
            drawAnnularSlice(graphics, x, y, selected ? 21 : 18, selected ? 23 : 20, 0.0D, TAU, ring);
            drawCenteredTextWithShadow(graphics, CloverSkillClientState.shortName(skill), x, y - 4, textColor);
            // Only one second line is shown, in this order: readiness countdown, then cooldown
            // countdown, then mana per second, the last only for the selected icon.
            if (zettenReady) drawCenteredTextWithShadow(graphics, CloverSkillClientState.format(CloverZettenClientState.readyTicks()), x, y + 8, 0xFFB7FFC2);
            else if (cooldownState) drawCenteredTextWithShadow(graphics, CloverSkillClientState.format(cooldown), x, y + 8, 0xFFFF7777);
            else if (selected && manaPerSecond > 0) drawCenteredTextWithShadow(graphics, manaPerSecond + "/s", x, y + 8, activeState ? 0xFFB7FFC2 : 0xFF92DFFF);
        }
    }

    private static boolean isZettenReady(int skill) {
        return skill == 4 && CloverZettenClientState.active();
    }

    private void drawCenteredTextWithShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // The shadow copy is offset by one pixel down and right in near-black, then the coloured
        // text is drawn over it.
        graphics.drawCenteredString(this.font, text, centerX + 1, y + 1, 0xDD000000);
        graphics.drawCenteredString(this.font, text, centerX, y, color);
    }

    private static void drawAnnularSlice(GuiGraphics graphics, int centerX, int centerY, int innerRadius, int outerRadius, double start, double end, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because the strip's winding depends on whether start or end is larger.
        // Depth testing is off so ring layers stack in draw order; both are switched back on
        // afterwards.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        Matrix4f matrix = graphics.pose().last().pose();
        double arcLength = Math.abs(end - start);
        // About one segment per 8 px of outer arc, with at least 12. For example, a full ring of
        // radius 172 gives (int)(2π·172/8) = 135 segments.
        int segments = Math.max(12, (int) (arcLength * outerRadius / 8.0D));
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // Outer and inner vertices alternate at each step, so each consecutive pair forms one quad
        // of the band; the inclusive bound places the last pair exactly at the end angle.
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double angle = Mth.lerp(t, start, end);
            addPolarVertex(buffer, matrix, centerX, centerY, outerRadius, angle, color);
            addPolarVertex(buffer, matrix, centerX, centerY, innerRadius, angle, color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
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
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        Matrix4f matrix = graphics.pose().last().pose();
        int segments = 64;
        // The fan begins at the centre, then adds 65 rim points, since the inclusive loop repeats
        // angle 0 as 2π to close the circle.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        addVertex(buffer, matrix, centerX, centerY, 0.0F, color);
        for (int i = 0; i <= segments; i++) {
            double angle = TAU * i / segments;
            addPolarVertex(buffer, matrix, centerX, centerY, radius, angle, color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void addPolarVertex(BufferBuilder buffer, Matrix4f matrix, int centerX, int centerY, int radius, double angle, int color) {
        float x = centerX + (float) Math.cos(angle) * radius;
        float y = centerY + (float) Math.sin(angle) * radius;
        addVertex(buffer, matrix, x, y, 0.0F, color);
    }

    private static void addVertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, int color) {
        // Colours are packed as 0xAARRGGBB and split here into channels.
        int a = color >> 24 & 255;
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        buffer.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }

    private static void updateHoveredSelection(int mouseX, int mouseY, int centerX, int centerY) {
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double distanceSq = dx * dx + dy * dy;
        // Inside the inner radius the selection is left as it was, so the centre text can be read
        // without changing the choice.
        if (distanceSq < 92.0D * 92.0D) return;

        // Adding π/2 moves zero to the top, matching the drawing code. With 4 skills, a pointer at
        // the lower right gives atan2 = π/4, which becomes 3π/4 and falls in slot 1.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0D;
        if (angle < 0.0D) angle += TAU;
        int availableCount = CloverSkillClientState.availableSkillCount();
        if (availableCount <= 0) return;
        double slice = TAU / availableCount;
        // The clamp covers rounding that could give exactly availableCount at angle 2π.
        int slot = Mth.clamp((int) (angle / slice), 0, availableCount - 1);
        CloverSkillClientState.setSelectedAvailableSkill(slot);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int skill = -1;
        // Keypad and top-row keys 1–8 become slot positions 0–7 on the wheel, not skill indices.
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_8)
            skill = keyCode - GLFW.GLFW_KEY_KP_1;
        else if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_8)
            skill = keyCode - GLFW.GLFW_KEY_1;

        // Keys past the number of available skills fall through to the default handling, which
        // includes closing on Escape.
        if (skill >= 0 && skill < CloverSkillClientState.availableSkillCount()) {
            CloverSkillClientState.setSelectedAvailableSkill(skill);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // A left click that no widget consumed is swallowed here; other buttons are passed back to
        // the default handler.
        if (button == 0) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the wheel is open.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
