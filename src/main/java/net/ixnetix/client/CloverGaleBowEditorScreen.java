/*
 * A non-pausing in-game screen that edits the shared pose held by CloverGaleBowPose, for either
 * the bow or the arrows. Toggle buttons pick the part, whether the X/Y/Z buttons move position or
 * rotation, and the step size. Each edit changes the selected PartPose in place and then calls
 * normalize, so values stay clamped or wrapped. The preview flag is switched on in init and off in
 * onClose and removed. render reads the selected pose every frame to show its values and the
 * latest status message, and export writes the JSON file and copies the same JSON to the
 * clipboard.
 */
package net.ixnetix.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CloverGaleBowEditorScreen extends Screen {
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL = 0xDD07131C;
    private static final int PANEL_INNER = 0xE9122836;
    private static final int CYAN = 0xFF72E8FF;
    private static final int WHITE = 0xFFF2FCFF;
    private static final int MUTED = 0xFF9BBBC7;

    /**
     * When false, the bow is the selected part; every edit and the info panel reach the part only
     * through selectedPose.
     */
    private boolean arrows;
    private EditMode editMode = EditMode.POSITION;
    private StepSize stepSize = StepSize.NORMAL;
    private Button partButton;
    private Button modeButton;
    private Button stepButton;
    private String status = "Adjust the live bow and arrow preview.";

    public CloverGaleBowEditorScreen() {
        super(Component.literal("Gale White Bow Pose Editor"));
    }

    @Override
    protected void init() {
        CloverGaleBowPose.setEditorPreviewActive(true);
        // Clearing first means a repeated init call rebuilds the buttons instead of stacking a
        // second set.
        clearWidgets();

        int left = 14;
        int top = 36;
        // The three toggle buttons start with empty labels; refreshButtons at the end of init
        // fills them, and each toggle calls it again so the label follows the new state.
        partButton = addButton(left, top, 126, "", button -> { arrows = !arrows; refreshButtons(); });
        modeButton = addButton(left + 134, top, 138, "", button -> { editMode = editMode.next(); refreshButtons(); });
        stepButton = addButton(left, top + 28, 126, "", button -> { stepSize = stepSize.next(); refreshButtons(); });
        addButton(left + 134, top + 28, 66, "Reset", button -> {
            // This replaces the whole PoseData object, which is why selectedPose looks the part up
            // again on every call instead of caching it.
            CloverGaleBowPose.reset();
            status = "Reset to the current in-mod defaults.";
        });
        addButton(left + 206, top + 28, 66, "Done", button -> onClose());

        // Each pair passes -1 or +1 as a multiplier of the current step size.
        addButton(left, top + 54, 42, "X -", button -> nudge(Axis.X, -1));
        addButton(left + 46, top + 54, 42, "X +", button -> nudge(Axis.X, 1));
        addButton(left + 92, top + 54, 42, "Y -", button -> nudge(Axis.Y, -1));
        addButton(left + 138, top + 54, 42, "Y +", button -> nudge(Axis.Y, 1));
        addButton(left + 184, top + 54, 42, "Z -", button -> nudge(Axis.Z, -1));
        addButton(left + 230, top + 54, 42, "Z +", button -> nudge(Axis.Z, 1));

        addButton(left, top + 78, 88, "Scale -", button -> changeScale(-1));
        addButton(left + 92, top + 78, 88, "Scale +", button -> changeScale(1));
        addButton(left + 184, top + 78, 42, "Gap -", button -> changeSpacing(-1));
        addButton(left + 230, top + 78, 42, "Gap +", button -> changeSpacing(1));
        addButton(left, top + 196, 272, "Export pose + copy JSON", button -> exportPose());
        refreshButtons();
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress action) {
        Button button = Button.builder(Component.literal(label), action)
                .bounds(x, y, width, 20)
                .build();
        addRenderableWidget(button);
        return button;
    }

    /**
     * With a Normal step in Position mode, "X +" adds 0.05 to side. In Rotation mode, "Z +" adds 5
     * degrees, so a rotationZ of 178 becomes 183 and normalize then wraps it to -177.
     */
    private void nudge(Axis axis, float direction) {
        CloverGaleBowPose.PartPose pose = selectedPose();
        switch (editMode) {
            case POSITION -> {
                double amount = stepSize.position * direction;
                if (axis == Axis.X) pose.side += amount;
                else if (axis == Axis.Y) pose.up += amount;
                else pose.forward += amount;
            }
            case ROTATION -> {
                float amount = stepSize.rotation * direction;
                if (axis == Axis.X) pose.rotationX += amount;
                else if (axis == Axis.Y) pose.rotationY += amount;
                else pose.rotationZ += amount;
            }
        }
        // normalize clamps both parts, not only the one just edited.
        CloverGaleBowPose.normalize();
        status = (arrows ? "Arrows" : "Bow") + " " + editMode.label + " changed.";
    }

    private void changeScale(float direction) {
        // Scale is clamped by normalize to 0.05 through 4, so a Normal "Scale -" from 0.06 gives
        // 0.01, which is raised to 0.05.
        selectedPose().scale += stepSize.scale * direction;
        CloverGaleBowPose.normalize();
        status = (arrows ? "Arrow" : "Bow") + " scale changed.";
    }

    private void changeSpacing(float direction) {
        // Only the arrows' spacing is ever edited; it reuses the position step, and normalize
        // keeps it between 0.02 and 2.
        if (!arrows) {
            status = "Select Arrows to change their spacing.";
            return;
        }
        selectedPose().spacing += stepSize.position * direction;
        CloverGaleBowPose.normalize();
        status = "Arrow spacing changed.";
    }

    private CloverGaleBowPose.PartPose selectedPose() {
        return arrows ? CloverGaleBowPose.current().arrows : CloverGaleBowPose.current().bow;
    }

    private void refreshButtons() {
        if (partButton != null) partButton.setMessage(Component.literal("Part: " + (arrows ? "Arrows" : "Bow")));
        if (modeButton != null) modeButton.setMessage(Component.literal("Edit: " + editMode.label));
        if (stepButton != null) stepButton.setMessage(Component.literal("Step: " + stepSize.label));
    }

    private void exportPose() {
        try {
            Path path = CloverGaleBowPose.export();
            // The clipboard is set only after the file write succeeds, because an IOException from
            // export skips this line and only the status text changes.
            if (minecraft != null) minecraft.keyboardHandler.setClipboard(CloverGaleBowPose.toJson());
            status = "Exported + copied JSON: " + path.getFileName();
        } catch (IOException exception) {
            status = "Export failed: " + exception.getMessage();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = 8;
        int top = 8;
        int right = left + PANEL_WIDTH;
        // The panel is at most 264 pixels tall and shrinks to leave a 4-pixel margin on shorter
        // windows.
        int bottom = Math.min(height - 4, 264);
        graphics.fill(left, top, right, bottom, PANEL);
        graphics.fill(left + 3, top + 3, right - 3, bottom - 3, PANEL_INNER);

        graphics.drawString(font, title, 16, 16, CYAN, false);
        graphics.drawString(font, "Live first-person preview", 16, 28, MUTED, false);

        CloverGaleBowPose.PartPose pose = selectedPose();
        // This puts the info block at y 142, below the scale and gap row ending at y 134 and above
        // the export button at y 232.
        int infoY = top + 134;
        graphics.drawString(font, arrows ? "ARROWS" : "BOW", 16, infoY, CYAN, false);
        graphics.drawString(font, "Pos  X/Side " + number(pose.side) + "  Y/Up " + number(pose.up) + "  Z/Fwd " + number(pose.forward), 16, infoY + 14, WHITE, false);
        graphics.drawString(font, "Rot  X " + number(pose.rotationX) + "  Y " + number(pose.rotationY) + "  Z " + number(pose.rotationZ), 16, infoY + 28, WHITE, false);
        graphics.drawString(font, "Scale " + number(pose.scale) + (arrows ? "    Arrow gap " + number(pose.spacing) : ""), 16, infoY + 42, WHITE, false);
        graphics.drawString(font, "X/Y/Z follows the selected Position or Rotation mode.", 16, infoY + 58, MUTED, false);
        graphics.drawWordWrap(font, Component.literal(status), 16, infoY + 74, PANEL_WIDTH - 20, CYAN);
        // The buttons are drawn after the panel fills so that they appear on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Drawing no background leaves the world and the live preview visible behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // The flag is cleared in both onClose and removed, so it is also turned off when another
        // screen replaces this one.
        CloverGaleBowPose.setEditorPreviewActive(false);
        super.onClose();
    }

    @Override
    public void removed() {
        CloverGaleBowPose.setEditorPreviewActive(false);
        super.removed();
    }

    private static String number(double value) {
        // Locale.ROOT keeps the dot as the decimal separator whatever the system locale is.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private enum Axis { X, Y, Z }

    private enum EditMode {
        POSITION("Position"), ROTATION("Rotation");
        private final String label;
        EditMode(String label) { this.label = label; }
        private EditMode next() { return this == POSITION ? ROTATION : POSITION; }
    }

    private enum StepSize {
        /**
         * Each step level sets the position step (also used for arrow gap), the rotation step in
         * degrees, and the scale step.
         */
        FINE("Fine", 0.01, 1.0F, 0.01F),
        NORMAL("Normal", 0.05, 5.0F, 0.05F),
        COARSE("Coarse", 0.20, 15.0F, 0.15F);

        private final String label;
        private final double position;
        private final float rotation;
        private final float scale;

        StepSize(String label, double position, float rotation, float scale) {
            this.label = label;
            this.position = position;
            this.rotation = rotation;
            this.scale = scale;
        }

        /**
         * This cycles Fine, Normal, Coarse, then back to Fine.
         */
        private StepSize next() { return values()[(ordinal() + 1) % values().length]; }
    }
}
