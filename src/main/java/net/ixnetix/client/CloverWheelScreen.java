/*
 * Draws a radial selection wheel over the game screen and turns the mouse angle or number keys
 * into an option index that subclasses store. Subclasses supply the options and their state
 * through abstract and overridable hooks for count, names, cooldown, lock and active flags. Every
 * frame, render first updates the selection from the mouse, unless a child widget is hovered or
 * being dragged. It then draws a dimming overlay, the wheel layers scaled about the screen center
 * in a fixed order, and finally the child widgets at normal size on top. Ring and disc shapes are
 * built from polar vertices in the gui overlay render type, and the spell wheel subclass adds a
 * scale slider whose value feeds menuScale.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public abstract class CloverWheelScreen extends Screen {
    private static final double TAU = Math.PI * 2.0;

    /**
     * Radii are in unscaled pixels, because render scales the whole wheel about the screen center,
     * so the on-screen outer radius is OUTER_RADIUS * menuScale(); ICON_RADIUS is midway between
     * the ring edges, since (92 + 172) / 2 = 132.
     */
    private static final int OUTER_RADIUS = 172;
    private static final int INNER_RADIUS = 92;
    private static final int ICON_RADIUS = 132;

    /**
     * keyPressed consumes this key code so it never reaches the base Screen key handling.
     */
    private final int closeKey;

    protected float menuScale() {
        float requested = this instanceof CloverSpellWheelScreen ? CloverClientSettings.spellMenuScalePercent() / 100f : 1f;
        // The requested scale is capped so a 376 by 408 unscaled area fits the window; for
        // example, width 300 and height 400 give min(0.798, 0.980), so a requested 1.0 becomes
        // about 0.8.
        return Math.min(requested, Math.min(width / 376f, height / 408f));
    }

    @Override
    protected void init() {
        if (this instanceof CloverSpellWheelScreen) {
            int radius = (int) (OUTER_RADIUS * menuScale());
            // The slider sits above and right of the wheel, with x kept between width / 2 + 4 and
            // width - 144 and y at least 4; for example, width 800, height 600 and scale 1 give x
            // = min(656, max(404, 432)) = 432 and y = max(4, 300 - 172 - 24) = 104.
            addRenderableWidget(new CloverGuiScaleSlider(Math.min(width - 144, Math.max(width / 2 + 4, width / 2 + radius - 140)), Math.max(4, height / 2 - radius - 24), CloverClientSettings.spellMenuScalePercent(), CloverClientSettings::setSpellMenuScalePercent));
        }
    }

    /**
     * The first slider that accepts the click gets focus and the dragging state, and render checks
     * that state to stop hover selection while the slider is dragged.
     */
    protected boolean scaleControlClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (child instanceof CloverGuiScaleSlider slider && slider.mouseClicked(mouseX, mouseY, button)) {
                setFocused(slider);
                setDragging(true);
                return true;
            }
        }
        return false;
    }

    protected CloverWheelScreen(Component title, int closeKey) {
        super(title);
        this.closeKey = closeKey;
    }

    @Override
    public void tick() {
        onTickWhileOpen();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = width / 2;
        int centerY = height / 2;
        float scale = menuScale();
        // Hover selection is skipped while dragging, over a widget, or above the wheel's scaled
        // top edge. The mouse offset from center is divided by scale to map it back into unscaled
        // wheel space; for example, at scale 0.5 and center x 400, mouse x 450 becomes 500.
        if (!isDragging() && children().stream().noneMatch(child -> child.isMouseOver(mouseX, mouseY)) && mouseY >= centerY - OUTER_RADIUS * scale) updateHoveredSelection((int) (centerX + (mouseX - centerX) / scale), (int) (centerY + (mouseY - centerY) / scale), centerX, centerY);

        graphics.pose().pushPose();
        // The overlay and wheel are pushed forward to depth 500, and the widgets are drawn later
        // at 600 so they stay above the wheel.
        graphics.pose().translate(0.0f, 0.0f, 500.0f);
        graphics.fill(RenderType.guiOverlay(), 0, 0, width, height, 0xB0000000);

        // Translating to the center, scaling and translating back scales the wheel about the
        // screen center, while the draw methods keep using absolute centerX and centerY.
        graphics.pose().translate(centerX, centerY, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.pose().translate(-centerX, -centerY, 0.0f);

        // Order sets the layering: active highlights go over the base, the selected slice goes
        // over those, and the spokes go over all of them. The flush submits the batched shapes
        // before the center text and icons are drawn.
        drawWheelBase(graphics, centerX, centerY);
        drawActiveSlices(graphics, centerX, centerY);
        drawSelectedSlice(graphics, centerX, centerY);
        drawWheelLines(graphics, centerX, centerY);
        graphics.flush();
        drawCenter(graphics, centerX, centerY);
        drawIcons(graphics, centerX, centerY);
        graphics.pose().popPose();
        // The widgets are rendered after the scaled pose is popped, so they stay at normal size
        // whatever menuScale returns.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 600.0f);
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable renderable) renderable.render(graphics, mouseX, mouseY, partialTick);
        }
        graphics.pose().popPose();
    }

    protected abstract int optionCount();

    protected abstract int selectedIndex();

    protected abstract void setSelectedIndex(int index);

    protected abstract String optionName(int index);

    protected abstract String optionShortName(int index);

    protected int cooldownTicks(int index) {
        return 0;
    }

    protected int cooldownMaxTicks(int index) {
        return 1;
    }

    protected boolean isLocked(int index) {
        return false;
    }

    protected boolean isActive(int index) {
        return false;
    }

    /**
     * A locked option or one still cooling down counts as a warning, which turns its slice, icon
     * and center title red.
     */
    protected boolean isWarning(int index) {
        return isLocked(index) || cooldownTicks(index) > 0;
    }

    /**
     * Priority is active, then locked, then a formatted cooldown; an empty result means drawIcons
     * draws no second text line under the icon.
     */
    protected String iconStatusText(int index) {
        if (isActive(index)) return "ACTIVE";
        if (isLocked(index)) return "LOCK";
        int cooldown = cooldownTicks(index);
        return cooldown > 0 ? CloverSkillClientState.format(cooldown) : "";
    }

    /**
     * When this returns false, drawSelectedSlice draws nothing and drawCenter and drawIcons treat
     * no option as selected.
     */
    protected boolean hasSelectedIndex() {
        return optionCount() > 0;
    }

    protected String centerName() {
        int count = optionCount();
        if (count <= 0) return "None";
        // The selection is clamped, so an out-of-range index still shows a name; for example,
        // index 7 with 5 options shows option 4.
        int index = Mth.clamp(selectedIndex(), 0, count - 1);
        String name = optionName(index);
        int cooldown = cooldownTicks(index);
        if (cooldown > 0) name += " " + CloverSkillClientState.format(cooldown);
        if (isLocked(index)) name += " Locked";
        return name;
    }

    protected String centerSubtitle() {
        return "";
    }

    protected void onTickWhileOpen() {
    }

    protected void clearHoveredSelection() {
    }

    protected boolean continuousRing() {
        return false;
    }

    private void drawWheelBase(GuiGraphics graphics, int centerX, int centerY) {
        drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, 0.0, TAU, 0x7710151C);
        drawDisc(graphics, centerX, centerY, INNER_RADIUS - 3, 0x33000000);
        drawAnnularSlice(graphics, centerX, centerY, OUTER_RADIUS - 5, OUTER_RADIUS, 0.0, TAU, 0xDD000000);
        drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS - 3, INNER_RADIUS + 3, 0.0, TAU, 0xDD000000);
    }

    private void drawSelectedSlice(GuiGraphics graphics, int centerX, int centerY) {
        int count = optionCount();
        if (count <= 0 || !hasSelectedIndex()) return;
        double step = TAU / count;
        int selected = Mth.clamp(selectedIndex(), 0, count - 1);
        double gap = continuousRing() ? 0.0 : 0.025;
        double cut = continuousRing() ? 0.0 : 0.05;
        // Slices start at the top (-PI / 2) and advance clockwise on screen because y grows
        // downward, with the start shifted by gap and the end pulled in by cut. For example, 4
        // options with index 1 selected give step PI / 2, start 0.025 and end about 1.546 rad. A
        // single option fills the full ring.
        double start = count == 1 ? 0.0 : -Math.PI / 2.0 + selected * step + gap;
        double end = count == 1 ? TAU : start + step - cut;
        boolean cooling = cooldownTicks(selected) > 0;
        boolean danger = isWarning(selected);
        boolean active = isActive(selected);
        // The color is chosen by priority: active green first, then warning red, then the normal
        // blue; the two calls below add a bright outer rim and an inner rim in the same hue.
        drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, start, end, active ? 0xD025A85A : danger ? 0xC8B71924 : 0xC8348FEB);
        drawAnnularSlice(graphics, centerX, centerY, OUTER_RADIUS - 9, OUTER_RADIUS, start, end, active ? 0xFF62FF86 : danger ? 0xFFFF3030 : 0xFF42A5FF);
        drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, INNER_RADIUS + 6, start, end, active ? 0xCC82FF9E : danger ? 0xAAFF5A5A : 0xAA66C8FF);
    }

    private void drawWheelLines(GuiGraphics graphics, int centerX, int centerY) {
        int count = optionCount();
        if (count <= 0) return;
        double step = TAU / count;
        // Spokes 0.016 rad wide mark each slice boundary, starting at the top. They are skipped
        // for a single option or a continuous ring, while the two faint guide rings below are
        // always drawn.
        if (count > 1 && !continuousRing()) {
            for (int i = 0; i < count; i++) {
                double angle = -Math.PI / 2.0 + i * step;
                drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, angle - 0.008, angle + 0.008, 0xCC000000);
            }
        }
        drawAnnularSlice(graphics, centerX, centerY, OUTER_RADIUS - 13, OUTER_RADIUS - 10, 0.0, TAU, 0x553A424C);
        drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS + 8, INNER_RADIUS + 11, 0.0, TAU, 0x553A424C);
    }

    /**
     * These use the same slice angles as drawSelectedSlice and are drawn before it, so a selected
     * slice paints over its own active highlight.
     */
    private void drawActiveSlices(GuiGraphics graphics, int centerX, int centerY) {
        int count = optionCount();
        if (count <= 0) return;
        double step = TAU / count;
        double gap = continuousRing() ? 0.0 : 0.025;
        double cut = continuousRing() ? 0.0 : 0.05;
        for (int index = 0; index < count; index++) {
            if (!isActive(index)) continue;
            double start = count == 1 ? 0.0 : -Math.PI / 2.0 + index * step + gap;
            double end = count == 1 ? TAU : start + step - cut;
            drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, OUTER_RADIUS, start, end, 0xB825A85A);
            drawAnnularSlice(graphics, centerX, centerY, OUTER_RADIUS - 9, OUTER_RADIUS, start, end, 0xFF62FF86);
            drawAnnularSlice(graphics, centerX, centerY, INNER_RADIUS, INNER_RADIUS + 6, start, end, 0xAA82FF9E);
        }
    }

    private void drawCenter(GuiGraphics graphics, int centerX, int centerY) {
        String title = centerName();
        String subtitle = centerSubtitle();
        int count = optionCount();
        // An index of -1 means no selection, which keeps the title white.
        int index = count > 0 && hasSelectedIndex() ? Mth.clamp(selectedIndex(), 0, count - 1) : -1;
        boolean danger = index >= 0 && isWarning(index);
        boolean active = index >= 0 && isActive(index);
        // The title moves up 6 pixels when a subtitle shares the center.
        int titleY = subtitle.isEmpty() ? centerY - 8 : centerY - 14;
        drawCenteredTextWithShadow(graphics, title, centerX, titleY, active ? 0xFF9DFFB3 : danger ? 0xFFFFB0B0 : 0xFFFFFFFF);
        if (!subtitle.isEmpty()) drawCenteredTextWithShadow(graphics, subtitle, centerX, centerY + 2, 0xFF86DFFF);
    }

    private void drawIcons(GuiGraphics graphics, int centerX, int centerY) {
        int count = optionCount();
        if (count <= 0) return;
        double step = TAU / count;
        for (int i = 0; i < count; i++) {
            // Each icon sits at the middle angle of its slice; for example, 4 options put icon 0
            // at -PI / 4, which is (cx + 93, cy - 93) after the int casts truncate 93.3.
            double angle = count == 1 ? -Math.PI / 2.0 : -Math.PI / 2.0 + (i + 0.5) * step;
            int iconX = centerX + (int) (Math.cos(angle) * ICON_RADIUS);
            int iconY = centerY + (int) (Math.sin(angle) * ICON_RADIUS);
            boolean selected = hasSelectedIndex() && i == Mth.clamp(selectedIndex(), 0, count - 1);
            boolean danger = isWarning(i);
            boolean active = isActive(i);
            String statusText = iconStatusText(i);

            int fill = active ? 0x77307D43 : danger ? 0x77420B0D : selected ? 0x662B8FFF : 0x44000000;
            int border = active ? 0xFF62FF86 : danger ? 0xFFFF3030 : selected ? 0xFF79C9FF : 0xAA111111;
            int text = active ? 0xFFB8FFC8 : danger ? 0xFFFFD0D0 : selected ? 0xFFFFFFFF : 0xFFCFD6DD;
            // A selected icon gets a larger disc (radius 22 rather than 19) and a ring at 21 to 23
            // rather than 18 to 20.
            drawDisc(graphics, iconX, iconY, selected ? 22 : 19, fill);
            drawAnnularSlice(graphics, iconX, iconY, selected ? 21 : 18, selected ? 23 : 20, 0.0, TAU, border);
            drawCenteredTextWithShadow(graphics, optionShortName(i), iconX, iconY - 4, text);
            if (!statusText.isEmpty()) drawCenteredTextWithShadow(graphics, statusText, iconX, iconY + 8, active ? 0xFF82FF9E : 0xFFFF7777);
        }
    }

    private void drawCenteredTextWithShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // The dark copy is drawn first, one pixel down and right, so the colored text lands on top
        // of its shadow.
        graphics.drawCenteredString(font, text, centerX + 1, y + 1, 0xDD000000);
        graphics.drawCenteredString(font, text, centerX, y, color);
    }

    private static void drawAnnularSlice(GuiGraphics graphics, int cx, int cy, int inner, int outer, double start, double end, int color) {
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.guiOverlay());
        Matrix4f matrix = graphics.pose().last().pose();
        // The arc is split into about one step per 8 pixels of outer arc length, with at least 1.
        // A full ring at radius 172 gives 2 * PI * 172 / 8, or about 135 steps, each sent as four
        // corners: outer, inner, inner and outer.
        int steps = Math.max(1, (int) (Math.abs(end - start) * outer / 8.0));
        for (int i = 0; i < steps; i++) {
            double a0 = Mth.lerp((double) i / steps, start, end);
            double a1 = Mth.lerp((double) (i + 1) / steps, start, end);
            addPolarVertex(buffer, matrix, cx, cy, outer, a0, color);
            addPolarVertex(buffer, matrix, cx, cy, inner, a0, color);
            addPolarVertex(buffer, matrix, cx, cy, inner, a1, color);
            addPolarVertex(buffer, matrix, cx, cy, outer, a1, color);
        }
    }

    /**
     * Each of the 64 steps sends the center twice plus two rim points, so every four-vertex group
     * collapses into one pie wedge.
     */
    private static void drawDisc(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.guiOverlay());
        Matrix4f matrix = graphics.pose().last().pose();
        int steps = 64;
        for (int i = 0; i < steps; i++) {
            addVertex(buffer, matrix, cx, cy, 0.0f, color);
            addPolarVertex(buffer, matrix, cx, cy, radius, TAU * i / steps, color);
            addPolarVertex(buffer, matrix, cx, cy, radius, TAU * (i + 1) / steps, color);
            addVertex(buffer, matrix, cx, cy, 0.0f, color);
        }
    }

    private static void addPolarVertex(VertexConsumer buffer, Matrix4f matrix, int centerX, int centerY, int radius, double angle, int color) {
        float x = centerX + (float) Math.cos(angle) * radius;
        float y = centerY + (float) Math.sin(angle) * radius;
        addVertex(buffer, matrix, x, y, 0.0f, color);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z, int color) {
        // The color is read as 0xAARRGGBB; for example, 0xB0000000 gives alpha 176 and black.
        int a = color >> 24 & 255;
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        buffer.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }

    private void updateHoveredSelection(int mouseX, int mouseY, int centerX, int centerY) {
        int count = optionCount();
        if (count <= 0) return;
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double distanceSq = dx * dx + dy * dy;
        int clearRadius = 92;
        // The clear radius equals INNER_RADIUS, so the hole in the middle of the ring clears the
        // hover instead of choosing an option.
        if (distanceSq < clearRadius * clearRadius) {
            clearHoveredSelection();
            return;
        }

        // Adding PI / 2 makes the top of the wheel angle 0, and the wrap maps it into 0 to TAU.
        // For example, with 4 options, a mouse directly right gives PI / 2 / (PI / 2) = index 1,
        // and a mouse directly above gives index 0.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
        if (angle < 0) angle += TAU;
        double step = TAU / count;
        setSelectedIndex(Mth.clamp((int) (angle / step), 0, count - 1));
    }

    protected static int numberShortcutIndex(int keyCode) {
        // Keys 1 to 9 on the top row or the keypad map to indexes 0 to 8, and any other key
        // returns -1.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) return keyCode - GLFW.GLFW_KEY_1;
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) return keyCode - GLFW.GLFW_KEY_KP_1;
        return -1;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int selected = numberShortcutIndex(keyCode);
        // A number beyond the option count is not consumed and falls through to the checks below.
        if (selected >= 0 && selected < optionCount()) {
            setSelectedIndex(selected);
            return true;
        }
        if (keyCode == closeKey) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (scaleControlClicked(mouseX, mouseY, button)) return true;
        // Swallow left clicks that reach the wheel.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
        // Only non-left clicks that miss the slider reach the base Screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the wheel is open.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
