/*
 * An in-game editor that poses the player's body parts, a held item and a grimoire, records those
 * poses as keyframes on a timeline, and shows the result live on the real player in third person.
 * The screen keeps one clip, edited in place, plus a working pose map. Mouse drags, axis cubes,
 * hold buttons and keys change the working pose, and adding a keyframe writes that pose into the
 * clip at the current tick. Every tick and every frame send the clip, the working pose and an
 * orbit camera to CloverAnimatorPlayback, so the player model mirrors the editor. Hit boxes are
 * rebuilt while rendering and then read by the mouse handlers until the next frame, and each
 * undoable action stores a deep snapshot of the clip and editor state before it changes anything.
 */
package net.ixnetix.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ixnetix.animation.CloverAnimatorData;
import net.ixnetix.animation.CloverAnimatorData.AnimationClip;
import net.ixnetix.animation.CloverAnimatorData.Keyframe;
import net.ixnetix.animation.CloverAnimatorData.PartPose;
import net.ixnetix.animation.CloverAnimatorStorage;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public class Clover3DAnimatorScreen extends Screen {
    /**
     * Item ids the item choice button steps through in this order; cycleItem wraps from the last
     * back to the first.
     */
    private static final String[] ITEM_IDS = {
            "ixnetix:demon_slayer",
            "ixnetix:demon_dweller",
            "ixnetix:demon_destroyer",
            "ixnetix:demon_slasher"
    };

    /**
     * Colors are ARGB ints with alpha in the top byte, so PANEL and PANEL_DARK are partly
     * see-through over the world while the 0xFF entries are opaque.
     */
    private static final int PANEL = 0xB807111D;
    private static final int PANEL_DARK = 0xD004080E;
    private static final int BLUE = 0xFF35B7FF;
    private static final int BLUE_DIM = 0x8844A9FF;
    private static final int GOLD = 0xFFFFD45A;
    private static final int WHITE = 0xFFEAF7FF;
    private static final int RED = 0xFFFF6E7A;
    private static final int GREEN = 0xFF39E88E;
    /**
     * Sixteen model units make one block; the same ratio appears as the literal 16 in
     * absolutePosition and setPoseFromAbsolute.
     */
    private static final float MODEL_UNITS_PER_ATTACHMENT_BLOCK = 16.0F;

    /**
     * The one clip this screen edits. It is final, so loading, undo and redo copy data into it
     * instead of replacing it, and the same object is handed to the live preview each time.
     */
    private final AnimationClip clip;
    /**
     * Working pose per part name, which the live preview shows. Sampling the clip overwrites it,
     * edits change it in place, and addOrUpdateKeyframe stores it. pose() inserts a default entry
     * for any part not yet present.
     */
    private final Map<String, PartPose> currentPose = new LinkedHashMap<>();
    /**
     * Screen rectangles per part, rebuilt on every render. Lookups walk insertion order, so where
     * boxes touch, the part added first wins.
     */
    private final Map<String, Rect> previewHitboxes = new LinkedHashMap<>();
    /**
     * Rectangles of the three axis cubes from the last frame. The map is empty when nothing is
     * selected, and axisGizmoAt then returns null.
     */
    private final Map<AxisEdit, Rect> axisGizmoHitboxes = new LinkedHashMap<>();
    /**
     * Selection kept in insertion order. Its first element is where Tab cycling starts and the
     * first candidate for the gizmo anchor.
     */
    private final Set<String> selectedParts = new LinkedHashSet<>();
    /**
     * Undo holds at most 80 snapshots, newest at the head, and any new undoable edit empties redo.
     */
    private final Deque<EditorSnapshot> undoStack = new ArrayDeque<>();
    private final Deque<EditorSnapshot> redoStack = new ArrayDeque<>();
    private EditBox nameBox;
    private Button playButton;
    private Button smoothButton;
    private Button modeButton;
    private Button groupButton;
    private Button localMoveButton;
    private Button grimoireButton;
    private Button itemButton;
    private Button itemChoiceButton;
    private Button itemMaskButton;
    private Button durationDownButton;
    private Button durationUpButton;
    /**
     * Keyframe the right-click menu acts on.
     */
    private Keyframe contextKeyframe;
    /**
     * Keyframe waiting to be placed. While set, a left click or drag on the timeline moves it
     * instead of scrubbing, and the timeline draws it red.
     */
    private Keyframe movingKeyframe;
    /**
     * Camera mode from before the screen opened. It is captured once and restored in onClose.
     */
    private CameraType previousCameraType;
    private EditMode editMode = EditMode.ROTATION;
    /**
     * Axis and sign of a held nudge button. tick repeats the nudge until a left-button release
     * clears the axis.
     */
    private AxisEdit activeHoldAxis;
    private AxisEdit draggingGizmoAxis;
    private float activeHoldDirection;
    /**
     * Orbit camera yaw and pitch in degrees. orbitInitialized makes the first forceThirdPerson
     * call seed them from the player's view.
     */
    private float orbitYaw;
    private float orbitPitch = 18.0F;
    private float orbitDistance = 4.0F;
    private int currentTick;
    private boolean playing;
    /**
     * Whether new keyframes are stored as smooth (interpolating) or instant (snapping).
     */
    private boolean keyframeSmooth = true;
    /**
     * Group mode only takes effect with two or more parts selected; see hasGroupTransform.
     */
    private boolean groupTransform;
    /**
     * Position axes: with both flags false moves use world axes, local follows the part's
     * rotation, and sphere uses the pull direction. toggleLocalMove leaves at most one of them
     * set.
     */
    private boolean localPositionAxes;
    private boolean spherePositionAxes;
    private boolean orbitInitialized;
    private boolean editingDrag;
    private boolean draggingPullSphere;
    /**
     * Pull direction is kept as a unit vector. It starts pointing straight along +Z, the front
     * hemisphere.
     */
    private float pullDirectionX;
    private float pullDirectionY;
    private float pullDirectionZ = 1.0F;
    private String status = "Live third-person preview on your real player.";
    /**
     * Layout bounds written at the start of each render and read by the hit tests between frames.
     */
    private int previewLeft;
    private int previewTop;
    private int previewRight;
    private int previewBottom;
    private int timelineLeft;
    private int timelineRight;
    private int timelineY;
    /**
     * Where the right click happened. Drawing and hit testing both clamp it the same way to keep
     * the menu on screen.
     */
    private int contextMenuX;
    private int contextMenuY;
    private boolean contextMenuOpen;
    private boolean draggingPreview;
    private boolean orbitDragging;
    /**
     * Last mouse position in whole pixels; drags become per-event deltas against it.
     */
    private int lastMouseX;
    private int lastMouseY;

    /**
     * Starts from the default clip sampled at tick 0, with the right arm selected so edits have a
     * target before any click.
     */
    public Clover3DAnimatorScreen() {
        super(Component.literal("Black Clover 3D Animator"));
        this.clip = CloverAnimatorData.defaultClip();
        setCurrentTick(0, true);
        selectedParts.add("right_arm");
    }

    @Override
    protected void init() {
        // Runs on open and on every resize, so widgets are cleared and rebuilt and the button
        // fields reassigned. The name box is refilled from clip.name each time.
        forceThirdPerson();
        clearWidgets();
        int left = 12;
        int top = 12;
        nameBox = new EditBox(font, left + 48, top, 150, 18, Component.literal("Animation Name"));
        nameBox.setMaxLength(48);
        nameBox.setValue(clip.name);
        addRenderableWidget(nameBox);

        // Buttons are laid out at fixed pixel offsets from the top-left corner. Toggles that
        // change stored clip data push undo before flipping the value.
        playButton = addButton(left, top + 28, 70, "Play", button -> togglePlayback());
        addButton(left + 76, top + 28, 88, "Add Key", button -> addOrUpdateKeyframe());
        smoothButton = addButton(left + 170, top + 28, 76, "Smooth", button -> {
            pushUndo();
            keyframeSmooth = !keyframeSmooth;
            refreshButtons();
        });

        addButton(left, top + 54, 50, "Save", button -> saveClip());
        addButton(left + 56, top + 54, 50, "Load", button -> loadClip());
        addButton(left + 112, top + 54, 50, "Export", button -> exportClip());
        addButton(left + 168, top + 54, 78, "Reset Pose", button -> resetPose());

        modeButton = addButton(left, top + 88, 96, "Mode: Rot", button -> cycleMode());
        // Hold buttons come in minus/plus pairs per axis, with the direction sign fixed when each
        // button is built.
        addHoldButton(left + 102, top + 88, 44, "X-", AxisEdit.X, -1.0F);
        addHoldButton(left + 150, top + 88, 44, "X+", AxisEdit.X, 1.0F);
        addHoldButton(left + 102, top + 112, 44, "Y-", AxisEdit.Y, -1.0F);
        addHoldButton(left + 150, top + 112, 44, "Y+", AxisEdit.Y, 1.0F);
        addHoldButton(left + 102, top + 136, 44, "Z-", AxisEdit.Z, -1.0F);
        addHoldButton(left + 150, top + 136, 44, "Z+", AxisEdit.Z, 1.0F);
        groupButton = addButton(left, top + 150, 96, "Group Off", button -> toggleGroupTransform());
        localMoveButton = addButton(left + 102, top + 150, 76, "Local Off", button -> toggleLocalMove());

        durationDownButton = addButton(left, top + 174, 44, "-10", button -> changeDuration(-10));
        durationUpButton = addButton(left + 50, top + 174, 44, "+10", button -> changeDuration(10));
        // Toggles that change what the player carries push the preview at once instead of waiting
        // for the next tick.
        grimoireButton = addButton(left, top + 208, 96, "Grimoire", button -> {
            pushUndo();
            clip.grimoireEnabled = !clip.grimoireEnabled;
            refreshButtons();
            pushLivePreview();
        });
        itemButton = addButton(left + 102, top + 208, 76, "Item", button -> {
            pushUndo();
            clip.itemEnabled = !clip.itemEnabled;
            refreshButtons();
            pushLivePreview();
        });
        itemChoiceButton = addButton(left, top + 232, 178, "Item: Demon Slayer", button -> cycleItem());
        itemMaskButton = addButton(left, top + 256, 178, "Mask Item", button -> {
            pushUndo();
            clip.maskItemBehindGrimoire = !clip.maskItemBehindGrimoire;
            refreshButtons();
            pushLivePreview();
        });

        // Part buttons select by part id through selectPart, where holding Ctrl adds or removes
        // the part instead of replacing the selection.
        addPartButton(left, top + 288, 86, "Head", "head");
        addPartButton(left + 92, top + 288, 86, "Torso", "body");
        addPartButton(left, top + 312, 86, "R Arm", "right_arm");
        addPartButton(left + 92, top + 312, 86, "L Arm", "left_arm");
        addPartButton(left, top + 336, 86, "R Leg", "right_leg");
        addPartButton(left + 92, top + 336, 86, "L Leg", "left_leg");
        addPartButton(left, top + 360, 86, "Item", "item");
        addPartButton(left + 92, top + 360, 86, "Grimoire", "grimoire");
        // Labels are set from state only after all buttons exist, because refreshButtons skips any
        // that are still null.
        refreshButtons();
        pushLivePreview();
    }

    /**
     * Every button is 20 pixels tall. The built button is also registered so it renders and
     * receives input.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress action) {
        Button button = Button.builder(Component.literal(label), action).bounds(x, y, width, 20).build();
        addRenderableWidget(button);
        return button;
    }

    private void addPartButton(int x, int y, int width, String label, String part) {
        addButton(x, y, width, label, button -> selectPart(part));
    }

    /**
     * The press action is empty because HoldNudgeButton overrides onPress. Passing a factory to
     * build makes the builder produce that subclass.
     */
    private void addHoldButton(int x, int y, int width, String label, AxisEdit axis, float direction) {
        Button button = Button.builder(Component.literal(label), ignored -> {
        }).bounds(x, y, width, 20).build(builder -> new HoldNudgeButton(builder, axis, direction));
        addRenderableWidget(button);
    }

    @Override
    public void tick() {
        forceThirdPerson();
        if (activeHoldAxis != null) {
            nudgeSelectedNoUndo(activeHoldAxis, activeHoldDirection);
        }
        if (playing) {
            // Playback covers ticks 0 through durationTicks inclusive and wraps: with 40 ticks,
            // tick 40 is shown and the next step goes to 0.
            int next = currentTick + 1;
            if (next > clip.durationTicks) {
                next = 0;
            }
            // Sampling replaces the working pose, so unsaved edits at the old tick are lost once
            // playback moves on.
            setCurrentTick(next, true);
        }
        pushLivePreview();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout is recomputed each frame from the screen size. The preview spans from x 210 to
        // 208 pixels short of the right edge and ends 78 pixels above the bottom, and the timeline
        // is centered 42 pixels above the bottom.
        previewLeft = 210;
        previewTop = 42;
        previewRight = width - 208;
        previewBottom = height - 78;
        timelineLeft = 210;
        timelineRight = width - 208;
        timelineY = height - 42;
        forceThirdPerson();
        pushLivePreview();

        // Panels and overlays are drawn before super.render so widgets paint over them. The
        // overlay also rebuilds the hit boxes the mouse handlers use.
        drawHeader(graphics);
        drawLeftPanel(graphics);
        drawLivePreviewOverlay(graphics);
        drawPullSphere(graphics);
        drawTimeline(graphics);
        drawRightPanel(graphics);

        super.render(graphics, mouseX, mouseY, partialTick);
        // The context menu is drawn after the widgets so it covers buttons.
        drawKeyframeContextMenu(graphics);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handlers run from most to least specific: open menu, pull sphere, timeline, then
        // preview. The order matters because the sphere and the axis cubes sit on top of the
        // preview area.
        if (contextMenuOpen) {
            if (button == 0 && handleContextMenuClick(mouseX, mouseY)) {
                return true;
            }
            // A click outside an open menu closes it and is swallowed. On the timeline the click
            // falls through instead, so a right click can open another key's menu at once.
            contextMenuOpen = false;
            if (!insideTimeline(mouseX, mouseY)) {
                return true;
            }
        }

        // Left starts a pull-direction drag with one undo entry for the whole drag. Right flips
        // the hemisphere by negating Z.
        if (spherePositionAxes && insidePullSphere(mouseX, mouseY)) {
            if (button == 0) {
                pushUndo();
                updatePullDirection(mouseX, mouseY);
                draggingPullSphere = true;
                setDragging(true);
                return true;
            }
            if (button == 1) {
                pullDirectionZ = -pullDirectionZ;
                status = "Pull direction flipped to " + (pullFacesFront() ? "front" : "back") + " hemisphere.";
                return true;
            }
        }

        if (insideTimeline(mouseX, mouseY)) {
            // A right click opens a menu only if a keyframe is within reach. A left click either
            // drops the moving keyframe or scrubs and pauses, and other buttons are reported as
            // unhandled.
            if (button == 1) {
                Keyframe keyframe = keyframeAtTimeline(mouseX, mouseY);
                if (keyframe != null) {
                    openContextMenu(keyframe, mouseX, mouseY);
                }
                return true;
            }
            if (button != 0) {
                return false;
            }
            if (movingKeyframe != null) {
                moveKeyframeTo(movingKeyframe, tickFromTimeline(mouseX));
                movingKeyframe = null;
                // moveKeyframeTo has already set currentTick to the key's final tick, which
                // differs from the clicked tick when that tick was taken.
                status = "Keyframe moved to tick " + currentTick + ".";
            } else {
                setCurrentTick(tickFromTimeline(mouseX), true);
                playing = false;
                refreshButtons();
            }
            return true;
        }

        if (insidePreview(mouseX, mouseY)) {
            // A right drag orbits the camera. A left click first tries the axis cubes, then a part
            // under the cursor, and otherwise still starts a drag on the current selection.
            if (button == 1) {
                orbitDragging = true;
                lastMouseX = (int) mouseX;
                lastMouseY = (int) mouseY;
                status = "Orbiting camera without rotating the player.";
                return true;
            }
            if (button != 0) {
                return false;
            }
            AxisEdit gizmoAxis = axisGizmoAt(mouseX, mouseY);
            if (gizmoAxis != null) {
                if (selectedParts.isEmpty()) {
                    selectedParts.add("right_arm");
                }
                // One undo entry covers the whole gizmo drag, since the drag handlers push none
                // themselves.
                pushUndo();
                draggingGizmoAxis = gizmoAxis;
                lastMouseX = (int) mouseX;
                lastMouseY = (int) mouseY;
                setDragging(true);
                status = "Dragging " + gizmoAxis.name() + " " + editMode.label + " for " + selectedNames() + ".";
                return true;
            }
            String clickedPart = partAt(mouseX, mouseY);
            if (clickedPart != null) {
                selectPart(clickedPart);
            }
            // If the selection is empty after the click, for example after Ctrl-clicking the only
            // selected part off, it falls back to the right arm so the drag has a target.
            if (selectedParts.isEmpty()) {
                selectedParts.add("right_arm");
            }
            pushUndo();
            editingDrag = true;
            draggingPreview = true;
            setDragging(true);
            lastMouseX = (int) mouseX;
            lastMouseY = (int) mouseY;
            status = "Editing " + selectedNames() + " on the real player.";
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Branches mirror the states set on click. Each branch turns the absolute mouse position
        // into a delta against lastMouse and stores the new position, with coordinates truncated
        // to ints before subtracting. A moved keyframe follows the drag only while the cursor
        // stays on the timeline.
        if (movingKeyframe != null && button == 0 && insideTimeline(mouseX, mouseY)) {
            moveKeyframeTo(movingKeyframe, tickFromTimeline(mouseX));
            return true;
        }
        if (orbitDragging && button == 1) {
            int dx = (int) mouseX - lastMouseX;
            int dy = (int) mouseY - lastMouseY;
            lastMouseX = (int) mouseX;
            lastMouseY = (int) mouseY;
            updateOrbit(dx, dy);
            return true;
        }
        if (draggingPullSphere && button == 0) {
            updatePullDirection(mouseX, mouseY);
            return true;
        }
        if (draggingGizmoAxis != null && button == 0) {
            int dx = (int) mouseX - lastMouseX;
            int dy = (int) mouseY - lastMouseY;
            lastMouseX = (int) mouseX;
            lastMouseY = (int) mouseY;
            // Zero deltas are skipped so sub-pixel motion does not resend the preview.
            if (dx != 0 || dy != 0) {
                dragAxisGizmo(draggingGizmoAxis, dx, dy);
            }
            return true;
        }
        if (draggingPreview && button == 0 && !selectedParts.isEmpty()) {
            int dx = (int) mouseX - lastMouseX;
            int dy = (int) mouseY - lastMouseY;
            lastMouseX = (int) mouseX;
            lastMouseY = (int) mouseY;
            if (dx != 0 || dy != 0) {
                dragNudge(dx, dy);
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the left button ends every left-button mode at once, including a held nudge
        // button. Releasing the right button only ends orbiting.
        if (button == 0) {
            draggingPreview = false;
            editingDrag = false;
            draggingPullSphere = false;
            activeHoldAxis = null;
            draggingGizmoAxis = null;
            setDragging(false);
        }
        if (button == 1) {
            orbitDragging = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (insidePreview(mouseX, mouseY)) {
            // Each scroll notch moves the camera 0.35 blocks closer (scroll up) or farther (scroll
            // down), kept within 1.75..8. From 4.0, one notch up gives 3.65.
            orbitDistance = Mth.clamp(orbitDistance - (float) scrollY * 0.35F, 1.75F, 8.0F);
            pushAnimatorCamera();
            status = "Camera distance: " + one(orbitDistance);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Clears the preview and the camera override on the playback side, then puts the camera
        // mode back as it was when it was first forced.
        CloverAnimatorPlayback.clearLivePreview();
        CloverAnimatorPlayback.clearAnimatorCamera();
        if (minecraft != null && previousCameraType != null) {
            minecraft.options.setCameraType(previousCameraType);
        }
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus every key goes to it, so shortcuts such as S or Space do
        // not fire while typing.
        if (nameBox != null && nameBox.isFocused()) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            undo();
            return true;
        }
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_SPACE) {
            togglePlayback();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_K) {
            addOrUpdateKeyframe();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_R) {
            setEditMode(EditMode.ROTATION);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_V) {
            setEditMode(EditMode.POSITION);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            cycleSelectedPart(Screen.hasShiftDown() ? -1 : 1);
            return true;
        }
        // Plain G toggles the grimoire, while Ctrl+G toggles group mode instead.
        if (keyCode == GLFW.GLFW_KEY_G) {
            if (Screen.hasControlDown()) {
                toggleGroupTransform();
                return true;
            }
            pushUndo();
            clip.grimoireEnabled = !clip.grimoireEnabled;
            refreshButtons();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_I) {
            pushUndo();
            clip.itemEnabled = !clip.itemEnabled;
            refreshButtons();
            return true;
        }
        // The Ctrl forms of S and E are tested before the plain S and E branches below. Ctrl+S
        // therefore saves instead of switching to scale, and Ctrl+E exports instead of nudging Z.
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_S) {
            saveClip();
            return true;
        }
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_L) {
            loadClip();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_P) {
            toggleLocalMove();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_S) {
            setEditMode(EditMode.SCALE);
            return true;
        }
        if (Screen.hasControlDown() && keyCode == GLFW.GLFW_KEY_E) {
            exportClip();
            return true;
        }
        // Arrows, Q and E nudge in the current edit mode, each press as one undo step: left and
        // right act on Y, up and down on X, Q and E on Z.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            nudgeSelected(AxisEdit.Y, -1.0F);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            nudgeSelected(AxisEdit.Y, 1.0F);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            nudgeSelected(AxisEdit.X, -1.0F);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            nudgeSelected(AxisEdit.X, 1.0F);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Q) {
            nudgeSelected(AxisEdit.Z, -1.0F);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_E) {
            nudgeSelected(AxisEdit.Z, 1.0F);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void drawHeader(GuiGraphics graphics) {
        graphics.fill(0, 0, width, 30, PANEL_DARK);
        graphics.fill(0, 28, width, 30, BLUE_DIM);
        graphics.drawString(font, "Black Clover 3D Animator", 12, 4, GOLD, false);
        graphics.drawString(font, "Name", 12, 18, 0xFF7EBEEA, false);
        // Status text starts at half the screen width minus 130, but never left of x 220, which
        // keeps it clear of the name box.
        graphics.drawString(font, status, Math.max(220, width / 2 - 130), 10, 0xFFB9DFFF, false);
    }

    private void drawLeftPanel(GuiGraphics graphics) {
        graphics.fill(0, 30, 202, height, PANEL);
        graphics.fill(202, 30, 204, height, BLUE_DIM);
        graphics.drawString(font, "Timeline", 12, 174, 0xFF7EBEEA, false);
        graphics.drawString(font, currentTick + " / " + clip.durationTicks + " ticks", 12, 188, 0xFFEAF7FF, false);
        graphics.drawString(font, "Parts", 12, 284, 0xFF7EBEEA, false);
        graphics.drawString(font, "Live controls", 12, 406, 0xFF7EBEEA, false);
        graphics.drawString(font, "Ctrl-click part buttons: multi", 12, 422, 0xFFB9DFFF, false);
        graphics.drawString(font, "Drag world area: edit selected", 12, 434, 0xFFB9DFFF, false);
        graphics.drawString(font, "Colored cubes: drag X/Y/Z", 12, 446, 0xFFB9DFFF, false);
        graphics.drawString(font, "K key: add/update key", 12, 458, 0xFFB9DFFF, false);
        graphics.drawString(font, "Space: play", 12, 470, 0xFFB9DFFF, false);
        graphics.drawString(font, "Ctrl+Z/Y: undo/redo", 12, 482, 0xFFB9DFFF, false);
        graphics.drawString(font, "Ctrl+G group, P axes", 12, 494, 0xFFB9DFFF, false);
        graphics.drawString(font, "Arrows/Q/E: nudge", 12, 506, 0xFFB9DFFF, false);
    }

    private void drawPullSphere(GuiGraphics graphics) {
        // Shown only in sphere axes mode. It draws a shaded disc, guide circles and the pull
        // direction projected onto the screen.
        if (!spherePositionAxes) {
            return;
        }
        int radius = pullSphereRadius();
        int centerX = pullSphereCenterX();
        int centerY = pullSphereCenterY();
        graphics.drawCenteredString(font, "Pull", centerX, centerY - radius - 20, 0xFF7EBEEA);
        graphics.drawCenteredString(font, pullFacesFront() ? "Front" : "Back", centerX, centerY - radius - 9, GOLD);
        // The disc is filled one row at a time with half-width sqrt(r² - y²). Alpha runs from 0x38
        // at the top and bottom rows to 0x38 + 0x34 = 0x6C at the center row, which gives a
        // rounded shading.
        for (int y = -radius; y <= radius; y++) {
            int halfWidth = (int) Math.sqrt(Math.max(0, radius * radius - y * y));
            float shade = 1.0F - (float) Math.abs(y) / radius;
            int alpha = 0x38 + (int) (shade * 0x34);
            int color = (alpha << 24) | 0x123A52;
            graphics.fill(centerX - halfWidth, centerY + y, centerX + halfWidth + 1, centerY + y + 1, color);
        }
        drawSphereCircle(graphics, centerX, centerY, radius, BLUE);
        // A flat ellipse and a tall ellipse serve as equator and meridian guides.
        drawSphereEllipse(graphics, centerX, centerY, radius, radius / 3, 0xAAEAF7FF);
        drawSphereEllipse(graphics, centerX, centerY, radius / 3, radius, 0x88EAF7FF);
        // The inner ring shrinks as the pull turns sideways: radius 44 with |Z| 0.5 gives a
        // 22-pixel ring, never below 4. It is blue for the front hemisphere and red for the back.
        drawSphereCircle(graphics, centerX, centerY, Math.max(4, (int) (radius * Math.abs(pullDirectionZ))), pullFacesFront() ? 0x5535B7FF : 0x55FF6E7A);
        graphics.fill(centerX - radius, centerY, centerX + radius + 1, centerY + 1, 0x88EAF7FF);
        graphics.fill(centerX, centerY - radius, centerX + 1, centerY + radius + 1, 0x88EAF7FF);
        int pointX = centerX + Math.round(pullDirectionX * radius);
        // Screen Y grows downward, so the Y component is subtracted to draw an upward pull above
        // the center.
        int pointY = centerY - Math.round(pullDirectionY * radius);
        drawSegment(graphics, new Point(centerX, centerY), new Point(pointX, pointY), pullFacesFront() ? BLUE : RED, 2);
        graphics.fill(pointX - 5, pointY - 5, pointX + 6, pointY + 6, GOLD);
        graphics.fill(pointX - 3, pointY - 3, pointX + 4, pointY + 4, pullFacesFront() ? BLUE : RED);
        graphics.drawCenteredString(font, "drag dot", centerX, centerY + radius + 7, WHITE);
    }

    private void drawSphereCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        // Approximates a circle with 64 straight segments, starting at angle 0 on the right and
        // returning there at step 64.
        int previousX = centerX + radius;
        int previousY = centerY;
        for (int step = 1; step <= 64; step++) {
            float angle = (float) (Math.PI * 2.0D * step / 64.0D);
            int x = centerX + Math.round(Mth.cos(angle) * radius);
            int y = centerY + Math.round(Mth.sin(angle) * radius);
            drawSegment(graphics, new Point(previousX, previousY), new Point(x, y), color, 1);
            previousX = x;
            previousY = y;
        }
    }

    private void drawSphereEllipse(GuiGraphics graphics, int centerX, int centerY, int radiusX, int radiusY, int color) {
        // Same 64-segment walk as drawSphereCircle, with separate horizontal and vertical radii.
        int previousX = centerX + radiusX;
        int previousY = centerY;
        for (int step = 1; step <= 64; step++) {
            float angle = (float) (Math.PI * 2.0D * step / 64.0D);
            int x = centerX + Math.round(Mth.cos(angle) * radiusX);
            int y = centerY + Math.round(Mth.sin(angle) * radiusY);
            drawSegment(graphics, new Point(previousX, previousY), new Point(x, y), color, 1);
            previousX = x;
            previousY = y;
        }
    }

    private void drawRightPanel(GuiGraphics graphics) {
        // Lists the pose values of each selected part in selection order.
        int left = width - 198;
        graphics.fill(left - 2, 30, width, height, PANEL);
        graphics.fill(left - 4, 30, left - 2, height, BLUE_DIM);
        graphics.drawString(font, "Selected", left + 8, 48, 0xFF7EBEEA, false);
        graphics.drawString(font, selectedNames(), left + 8, 62, 0xFFEAF7FF, false);
        graphics.drawString(font, "Edit: " + editMode.label, left + 8, 84, GOLD, false);
        graphics.drawString(font, "Group: " + (hasGroupTransform() ? "On" : "Off"), left + 8, 96, hasGroupTransform() ? GREEN : 0xFF9AAAB8, false);
        graphics.drawString(font, "Move axes: " + positionAxisLabel(), left + 8, 108, localPositionAxes || spherePositionAxes ? GREEN : 0xFF9AAAB8, false);
        int y = 122;
        if (selectedParts.isEmpty()) {
            graphics.drawString(font, "Nothing selected", left + 8, y, 0xFF9AAAB8, false);
            return;
        }
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            graphics.drawString(font, CloverAnimatorData.displayName(part), left + 8, y, BLUE, false);
            y += 12;
            graphics.drawString(font, format("Pos", pose.x, pose.y, pose.z), left + 8, y, WHITE, false);
            y += 12;
            graphics.drawString(font, format("Rot", pose.rx, pose.ry, pose.rz), left + 8, y, WHITE, false);
            y += 12;
            graphics.drawString(font, format("Scale", pose.sx, pose.sy, pose.sz), left + 8, y, WHITE, false);
            y += 20;
            // Each part takes 56 pixels: three 12-pixel lines plus a 20-pixel gap. Listing stops
            // once y passes height - 54, which keeps entries clear of the two footer lines.
            if (y > height - 54) {
                break;
            }
        }
        graphics.drawString(font, "Instant keyframes snap.", left + 8, height - 44, 0xFF9AAAB8, false);
        graphics.drawString(font, "Smooth keyframes interpolate.", left + 8, height - 32, 0xFF9AAAB8, false);
    }

    private void drawLivePreviewOverlay(GuiGraphics graphics) {
        int centerX = (previewLeft + previewRight) / 2;
        // Hit boxes are rebuilt here, before outlines and gizmos, because the gizmos anchor to
        // them and the mouse handlers test against them until the next frame.
        buildLiveBodyHitboxes();
        graphics.fill(previewLeft, previewTop, previewRight, previewTop + 2, BLUE_DIM);
        graphics.fill(previewLeft, previewBottom - 2, previewRight, previewBottom, BLUE_DIM);
        graphics.fill(previewLeft, previewTop, previewLeft + 2, previewBottom, BLUE_DIM);
        graphics.fill(previewRight - 2, previewTop, previewRight, previewBottom, BLUE_DIM);
        for (Map.Entry<String, Rect> entry : previewHitboxes.entrySet()) {
            Rect rect = entry.getValue();
            // Selected parts get gold outlines and others blue, each outline drawn as four
            // one-pixel edges.
            int color = selectedParts.contains(entry.getKey()) ? GOLD : BLUE;
            graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + 1, color);
            graphics.fill(rect.x, rect.y + rect.height - 1, rect.x + rect.width, rect.y + rect.height, color);
            graphics.fill(rect.x, rect.y, rect.x + 1, rect.y + rect.height, color);
            graphics.fill(rect.x + rect.width - 1, rect.y, rect.x + rect.width, rect.y + rect.height, color);
            graphics.drawString(font, CloverAnimatorData.displayName(entry.getKey()), rect.x + 3, rect.y + 3, color, true);
        }
        drawAxisGizmos(graphics);
        graphics.drawCenteredString(font, "LEFT click a body region to select. LEFT drag edits selected. RIGHT drag orbits camera.", centerX, previewTop + 10, 0xFF8FCFFF);
        graphics.drawCenteredString(font, "R rotate  |  V position  |  S scale  |  Drag red/green/blue cubes for exact X/Y/Z.", centerX, previewTop + 24, 0xFFB9DFFF);
    }

    private void drawAxisGizmos(GuiGraphics graphics) {
        // Gizmo boxes are cleared first so stale cubes cannot be clicked after the selection
        // empties.
        axisGizmoHitboxes.clear();
        if (selectedParts.isEmpty()) {
            return;
        }
        Rect anchor = selectedPreviewAnchor();
        if (anchor == null) {
            return;
        }
        int size = 13;
        int gap = 5;
        // Cubes go 12 pixels right of the anchor box. The clamp keeps the 49-pixel strip (three
        // 13-pixel cubes and two 5-pixel gaps) 8 pixels inside the preview. Vertically the strip
        // stays below the two help lines at the top.
        int x = Mth.clamp(anchor.x + anchor.width + 12, previewLeft + 8, previewRight - (size * 3 + gap * 2) - 8);
        int y = Mth.clamp(anchor.y + anchor.height / 2 - size / 2, previewTop + 42, previewBottom - size - 8);
        drawAxisGizmo(graphics, AxisEdit.X, x, y, size, 0xFFFF333D, "X");
        drawAxisGizmo(graphics, AxisEdit.Y, x + size + gap, y, size, GREEN, "Y");
        drawAxisGizmo(graphics, AxisEdit.Z, x + (size + gap) * 2, y, size, BLUE, "Z");
    }

    private void drawAxisGizmo(GuiGraphics graphics, AxisEdit axis, int x, int y, int size, int color, String label) {
        axisGizmoHitboxes.put(axis, new Rect(x, y, size, size));
        int outline = draggingGizmoAxis == axis ? GOLD : WHITE;
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, outline);
        graphics.fill(x, y, x + size, y + size, color);
        graphics.drawCenteredString(font, label, x + size / 2, y + 3, 0xFF07111D);
    }

    private Rect selectedPreviewAnchor() {
        // Returns the box of the first selected part that has one. If none has a box, for example
        // when only a disabled item is selected, it uses the body box.
        for (String part : selectedParts) {
            Rect rect = previewHitboxes.get(part);
            if (rect != null) {
                return rect;
            }
        }
        return previewHitboxes.get("body");
    }

    private void buildLiveBodyHitboxes() {
        // Lays out fixed boxes on a grid of unit-sized cells around a point 52% of the way down
        // the preview. The boxes do not follow the pose.
        previewHitboxes.clear();
        int width = previewRight - previewLeft;
        int height = previewBottom - previewTop;
        int centerX = (previewLeft + previewRight) / 2;
        int centerY = previewTop + (int) (height * 0.52F);
        // Unit is a twelfth of the smaller preview side, kept within 24..54. A 480 by 360 preview
        // gives 30, so the head is 30 by 30 and the arms, body and legs are 30 by 60.
        int unit = Mth.clamp(Math.min(width, height) / 12, 24, 54);
        addHitbox("head", centerX - unit / 2, centerY - unit * 3, unit, unit);
        addHitbox("body", centerX - unit / 2, centerY - unit * 2, unit, unit * 2);
        // The right-arm box lies on the screen's left and the left-arm box on its right. The item
        // sits one cell beyond the left arm and the grimoire one cell beyond the right arm.
        addHitbox("right_arm", centerX - unit * 2, centerY - unit * 2, unit, unit * 2);
        addHitbox("left_arm", centerX + unit, centerY - unit * 2, unit, unit * 2);
        // Legs start at centerY, where the body ends. Rect.contains is inclusive, so on that
        // shared edge the body, added earlier, wins in partAt.
        addHitbox("right_leg", centerX - unit, centerY, unit, unit * 2);
        addHitbox("left_leg", centerX, centerY, unit, unit * 2);
        // Item and grimoire get boxes only when they are enabled in the clip, so they cannot be
        // clicked otherwise.
        if (clip.itemEnabled) {
            addHitbox("item", centerX + unit * 2, centerY - unit * 2, unit, unit * 2);
        }
        if (clip.grimoireEnabled) {
            addHitbox("grimoire", centerX - unit * 3, centerY - unit * 2, unit, unit);
        }
    }

    private void selectPart(String part) {
        // With Ctrl, Set.add returning false means the part was already selected, so it is removed
        // instead and membership toggles. Without Ctrl the selection becomes just this part.
        if (Screen.hasControlDown()) {
            if (!selectedParts.add(part)) {
                selectedParts.remove(part);
            }
        } else {
            selectedParts.clear();
            selectedParts.add(part);
        }
        status = "Editing " + selectedNames() + " on the real player.";
        refreshButtons();
        pushLivePreview();
    }

    private void drawPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draws a stick figure whose joints follow the working pose and registers a hit box around
        // each drawn piece.
        previewHitboxes.clear();
        graphics.fill(previewLeft, previewTop, previewRight, previewBottom, 0xAA02050A);
        graphics.fill(previewLeft, previewTop, previewRight, previewTop + 2, BLUE_DIM);
        graphics.fill(previewLeft, previewBottom - 2, previewRight, previewBottom, BLUE_DIM);

        int centerX = (previewLeft + previewRight) / 2;
        int centerY = (previewTop + previewBottom) / 2 + 30;
        // Scale is a ninth of the smaller preview side, at least 3 pixels.
        int scale = Math.max(3, Math.min(previewRight - previewLeft, previewBottom - previewTop) / 9);

        Point bodyTop = point(centerX, centerY - scale * 2, "body", scale);
        Point bodyBottom = point(centerX, centerY, "body", scale);
        Point head = point(centerX, centerY - scale * 3, "head", scale);
        // Shoulders sit one scale unit to either side of the body top and a quarter unit lower.
        // Hips sit half a unit to either side of the body bottom.
        Point rightShoulder = new Point(bodyTop.x - scale, bodyTop.y + scale / 4);
        Point leftShoulder = new Point(bodyTop.x + scale, bodyTop.y + scale / 4);
        Point rightHip = new Point(bodyBottom.x - scale / 2, bodyBottom.y);
        Point leftHip = new Point(bodyBottom.x + scale / 2, bodyBottom.y);
        // Default angles splay the arms 35 degrees and the legs 12 degrees outward before pose
        // rotation is added.
        Point rightHand = limbEnd(rightShoulder, "right_arm", scale * 2, -35.0F);
        Point leftHand = limbEnd(leftShoulder, "left_arm", scale * 2, 35.0F);
        Point rightFoot = limbEnd(rightHip, "right_leg", scale * 2, -12.0F);
        Point leftFoot = limbEnd(leftHip, "left_leg", scale * 2, 12.0F);

        drawSegment(graphics, bodyTop, bodyBottom, partColor("body"), 6);
        addHitbox("body", bodyTop.x - 18, bodyTop.y - 8, 36, Math.max(24, bodyBottom.y - bodyTop.y + 16));
        drawHead(graphics, head, scale);
        drawLimb(graphics, "right_arm", rightShoulder, rightHand, 6);
        drawLimb(graphics, "left_arm", leftShoulder, leftHand, 6);
        drawLimb(graphics, "right_leg", rightHip, rightFoot, 6);
        drawLimb(graphics, "left_leg", leftHip, leftFoot, 6);

        if (clip.grimoireEnabled) {
            drawPreviewGrimoire(graphics, centerX, centerY, scale);
        }
        if (clip.itemEnabled) {
            drawPreviewItem(graphics, centerX, centerY, scale);
        }

        String hover = partAt(mouseX, mouseY);
        if (hover != null) {
            graphics.drawString(font, CloverAnimatorData.displayName(hover), mouseX + 10, mouseY + 8, GOLD, false);
        }
        graphics.drawCenteredString(font, "Preview edits are saved as JSON keyframes. Click or Ctrl-click parts.", centerX, previewTop + 12, 0xFF8FCFFF);
    }

    private void drawHead(GuiGraphics graphics, Point center, int scale) {
        // Head half-size is half the scale but at least 11 pixels. The hit box adds a 4-pixel
        // margin on each side.
        int half = Math.max(11, scale / 2);
        int color = partColor("head");
        graphics.fill(center.x - half, center.y - half, center.x + half, center.y + half, color);
        graphics.fill(center.x - half + 3, center.y - half + 3, center.x + half - 3, center.y + half - 3, 0xFF2B4254);
        addHitbox("head", center.x - half - 4, center.y - half - 4, half * 2 + 8, half * 2 + 8);
    }

    private void drawLimb(GuiGraphics graphics, String part, Point start, Point end, int width) {
        // The hit box is the limb's bounding box padded by 12 pixels, so thin diagonal limbs are
        // still easy to hit.
        drawSegment(graphics, start, end, partColor(part), width);
        int minX = Math.min(start.x, end.x) - 12;
        int minY = Math.min(start.y, end.y) - 12;
        int maxX = Math.max(start.x, end.x) + 12;
        int maxY = Math.max(start.y, end.y) + 12;
        addHitbox(part, minX, minY, maxX - minX, maxY - minY);
    }

    private void drawPreviewItem(GuiGraphics graphics, int centerX, int centerY, int scale) {
        PartPose pose = pose("item");
        // Pose x and y map at 0.75 of the scale per unit, and z pushes the marker down the screen
        // at 8 pixels per unit. Length follows the Y scale but is never below 0.6 of the scale.
        int x = centerX + (int) (pose.x * scale * 0.75F);
        int y = centerY - scale * 2 - (int) (pose.y * scale * 0.75F) + (int) (pose.z * 8.0F);
        int length = (int) (scale * Math.max(0.6F, pose.sy));
        int color = partColor("item");
        drawSegment(graphics, new Point(x, y - length), new Point(x, y + length), color, 5);
        graphics.fill(x - 22, y - 5, x + 22, y + 5, color);
        addHitbox("item", x - 28, y - length - 8, 56, length * 2 + 16);
        // The real item stack is drawn beside the marker only when the id resolves to a non-empty
        // stack.
        ItemStack stack = CloverAnimatorPlayback.stackForItemId(clip.itemId);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, x + 32, y - 8);
        }
    }

    private void drawPreviewGrimoire(GuiGraphics graphics, int centerX, int centerY, int scale) {
        PartPose pose = pose("grimoire");
        int x = centerX + (int) (pose.x * scale * 0.80F);
        int y = centerY - (int) (pose.y * scale * 0.80F) + (int) (pose.z * 8.0F);
        // The book has a half-width of 48 and a half-height of 34 pixels times the X and Y scale.
        // Each scale is floored at 0.35, so the half-width never drops below 16 pixels.
        int w = (int) (48.0F * Math.max(0.35F, pose.sx));
        int h = (int) (34.0F * Math.max(0.35F, pose.sy));
        int color = partColor("grimoire");
        graphics.fill(x - w, y - h, x + w, y + h, 0xFFEADBAF);
        graphics.fill(x - 1, y - h, x + 1, y + h, 0xFF5C472D);
        graphics.fill(x - w, y - h, x + w, y - h + 2, color);
        graphics.fill(x - w, y + h - 2, x + w, y + h, color);
        addHitbox("grimoire", x - w - 6, y - h - 6, w * 2 + 12, h * 2 + 12);
    }

    private void drawTimeline(GuiGraphics graphics) {
        // Keyframe bars are red while being moved, blue when smooth and gold when instant, each
        // labelled with its tick. The red playhead is drawn after them so it stays on top.
        graphics.fill(timelineLeft, timelineY - 22, timelineRight, timelineY + 22, 0xCC07111D);
        graphics.fill(timelineLeft + 10, timelineY - 2, timelineRight - 10, timelineY + 2, 0xFF12344A);
        int playheadX = timelineX(currentTick);
        for (Keyframe keyframe : clip.keyframes) {
            int x = timelineX(keyframe.tick);
            int color = keyframe == movingKeyframe ? RED : (keyframe.smooth ? BLUE : GOLD);
            graphics.fill(x - 4, timelineY - 13, x + 5, timelineY + 14, color);
            graphics.drawString(font, Integer.toString(keyframe.tick), x - 5, timelineY + 15, 0xFF9AAAB8, false);
        }
        graphics.fill(playheadX - 2, timelineY - 18, playheadX + 3, timelineY + 18, RED);
        graphics.drawCenteredString(font, "Tick " + currentTick, playheadX, timelineY - 32, WHITE);
        if (movingKeyframe != null) {
            graphics.drawCenteredString(font, "Place keyframe: click or drag on the timeline", (timelineLeft + timelineRight) / 2, timelineY - 45, GOLD);
        }
    }

    private void drawKeyframeContextMenu(GuiGraphics graphics) {
        // Sizes (98 wide, three 18-pixel rows) and the row order Delete, Move, Duplicate must
        // match handleContextMenuClick, which recomputes the position instead of storing it.
        if (!contextMenuOpen || contextKeyframe == null) {
            return;
        }
        int width = 98;
        int rowHeight = 18;
        int rows = 3;
        // Clamped so the whole menu stays 4 pixels inside the screen. this.width is needed because
        // the local width shadows the screen field.
        int x = Mth.clamp(contextMenuX, 4, this.width - width - 4);
        int y = Mth.clamp(contextMenuY, 4, height - rows * rowHeight - 4);
        graphics.fill(x, y, x + width, y + rows * rowHeight, 0xF004080E);
        graphics.fill(x, y, x + width, y + 1, BLUE);
        graphics.fill(x, y + rows * rowHeight - 1, x + width, y + rows * rowHeight, BLUE);
        drawContextRow(graphics, "Delete", x, y, width, rowHeight, 0);
        drawContextRow(graphics, "Move", x, y, width, rowHeight, 1);
        drawContextRow(graphics, "Duplicate", x, y, width, rowHeight, 2);
    }

    private void drawContextRow(GuiGraphics graphics, String label, int x, int y, int width, int rowHeight, int row) {
        int top = y + row * rowHeight;
        // Rows alternate in shade, and the first row, Delete, is labelled red.
        graphics.fill(x + 1, top + 1, x + width - 1, top + rowHeight - 1, row % 2 == 0 ? 0xAA07111D : 0xAA0B1826);
        graphics.drawString(font, label, x + 8, top + 5, row == 0 ? RED : WHITE, false);
    }

    private void drawSegment(GuiGraphics graphics, Point start, Point end, int color, int width) {
        // Draws a thick line by stamping filled squares about every 3 pixels along it. A 30-pixel
        // line gives 10 steps and 11 squares, and width 6 makes each square 7 pixels across (x - 3
        // to x + 4).
        int steps = Math.max(1, (int) Math.hypot(end.x - start.x, end.y - start.y) / 3);
        for (int i = 0; i <= steps; i++) {
            float alpha = i / (float) steps;
            int x = Mth.lerpInt(alpha, start.x, end.x);
            int y = Mth.lerpInt(alpha, start.y, end.y);
            graphics.fill(x - width / 2, y - width / 2, x + width / 2 + 1, y + width / 2 + 1, color);
        }
    }

    private Point point(int baseX, int baseY, String part, int scale) {
        // Offsets a base screen point by the part's pose position: 0.6 of the scale per unit for x
        // and y, with y inverted for screen space, and z pushing down 6 pixels per unit.
        PartPose pose = pose(part);
        return new Point(baseX + (int) (pose.x * scale * 0.6F), baseY - (int) (pose.y * scale * 0.6F) + (int) (pose.z * 6.0F));
    }

    private Point limbEnd(Point root, String part, int length, float defaultAngle) {
        // Finds a limb's end from its root. The angle is the default splay plus Z rotation plus a
        // quarter of Y rotation, converted from degrees with pi/180. Sin gives x and cos gives y,
        // so 0 degrees points straight down. With a default of -35, no rotation and length 80, the
        // end lands about 45 pixels left and 65 down after int truncation. X rotation lifts the
        // end 0.35 pixels per degree, and position adds 18 pixels per unit.
        PartPose pose = pose(part);
        float angle = defaultAngle + pose.rz + pose.ry * 0.25F;
        float radians = angle * 0.017453292F;
        int x = root.x + (int) (Math.sin(radians) * length) + (int) (pose.x * 18.0F);
        int y = root.y + (int) (Math.cos(radians) * length) - (int) (pose.rx * 0.35F) - (int) (pose.y * 18.0F);
        return new Point(x, y);
    }

    private int partColor(String part) {
        // Selection overrides the per-part color with gold; unknown part names fall back to white.
        if (selectedParts.contains(part)) {
            return GOLD;
        }
        return switch (part) {
            case "head" -> 0xFF6CA6FF;
            case "body" -> 0xFF4F8FD2;
            case "right_arm", "left_arm" -> BLUE;
            case "right_leg", "left_leg" -> 0xFF38DDA2;
            case "item" -> 0xFF252A32;
            case "grimoire" -> 0xFFAA7C3A;
            default -> WHITE;
        };
    }

    private void addHitbox(String part, int x, int y, int width, int height) {
        // put replaces an earlier box for the same part, and the LinkedHashMap keeps that part's
        // original place in iteration order.
        previewHitboxes.put(part, new Rect(x, y, width, height));
    }

    private String partAt(double mouseX, double mouseY) {
        // Returns the first box in insertion order that contains the point, or null when none
        // does.
        for (Map.Entry<String, Rect> entry : previewHitboxes.entrySet()) {
            if (entry.getValue().contains(mouseX, mouseY)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private AxisEdit axisGizmoAt(double mouseX, double mouseY) {
        // Same first-match rule, over the three cubes from the last drawn frame.
        for (Map.Entry<AxisEdit, Rect> entry : axisGizmoHitboxes.entrySet()) {
            if (entry.getValue().contains(mouseX, mouseY)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean insidePreview(double mouseX, double mouseY) {
        // All four edges count as inside.
        return mouseX >= previewLeft && mouseX <= previewRight && mouseY >= previewTop && mouseY <= previewBottom;
    }

    private boolean insideTimeline(double mouseX, double mouseY) {
        // The timeline band is 48 pixels tall, 24 each way from timelineY, and spans the full
        // timeline width including its 10-pixel end margins.
        return mouseX >= timelineLeft && mouseX <= timelineRight && mouseY >= timelineY - 24 && mouseY <= timelineY + 24;
    }

    private boolean insidePullSphere(double mouseX, double mouseY) {
        int centerX = pullSphereCenterX();
        int centerY = pullSphereCenterY();
        int radius = pullSphereRadius();
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        // Compares squared distances, so no square root is needed.
        return dx * dx + dy * dy <= radius * radius;
    }

    private int pullSphereCenterX() {
        Point center = selectedPreviewCenter();
        int radius = pullSphereRadius();
        // The sphere follows the selection's center but is clamped to stay 8 pixels inside the
        // preview's left and right edges.
        return Mth.clamp(center.x, previewLeft + radius + 8, previewRight - radius - 8);
    }

    private int pullSphereCenterY() {
        Point center = selectedPreviewCenter();
        int radius = pullSphereRadius();
        // The vertical clamp leaves 52 pixels above the sphere for the Pull and Front/Back labels
        // and 10 pixels below it.
        return Mth.clamp(center.y, previewTop + radius + 52, previewBottom - radius - 10);
    }

    private int pullSphereRadius() {
        // Fixed 44-pixel radius shared by drawing, hit testing and direction mapping.
        return 44;
    }

    // The sign bit of Z picks the hemisphere, so a zero Z on the rim still keeps its side.
    private boolean pullFacesFront() {
        return Math.copySign(1.0F, pullDirectionZ) > 0.0F;
    }

    private Point selectedPreviewCenter() {
        // Returns the center of the bounding box around every selected part's hit box, building
        // the boxes first if none exist yet, as before the first frame. With nothing selected, or
        // when no selected part has a box, it returns the preview's center.
        if (previewHitboxes.isEmpty()) {
            buildLiveBodyHitboxes();
        }
        if (selectedParts.isEmpty()) {
            return new Point((previewLeft + previewRight) / 2, (previewTop + previewBottom) / 2);
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int found = 0;
        for (String part : selectedParts) {
            Rect rect = previewHitboxes.get(part);
            if (rect == null) {
                continue;
            }
            minX = Math.min(minX, rect.x);
            minY = Math.min(minY, rect.y);
            maxX = Math.max(maxX, rect.x + rect.width);
            maxY = Math.max(maxY, rect.y + rect.height);
            found++;
        }
        if (found == 0) {
            return new Point((previewLeft + previewRight) / 2, (previewTop + previewBottom) / 2);
        }
        return new Point((minX + maxX) / 2, (minY + maxY) / 2);
    }

    private void updatePullDirection(double mouseX, double mouseY) {
        // Maps the cursor onto the unit disc around the sphere center, with y flipped, and pulls
        // points outside the rim back onto it. Remaining points are lifted onto the sphere with z
        // = sqrt(1 - x² - y²), so the vector keeps length 1. A cursor 22 pixels right of center
        // gives x 0.5, y 0 and z about 0.87.
        int centerX = pullSphereCenterX();
        int centerY = pullSphereCenterY();
        int radius = pullSphereRadius();
        float x = (float) ((mouseX - centerX) / radius);
        float y = (float) ((centerY - mouseY) / radius);
        float lengthSquared = x * x + y * y;
        if (lengthSquared > 1.0F) {
            float length = Mth.sqrt(lengthSquared);
            x /= length;
            y /= length;
            lengthSquared = 1.0F;
        }
        // The hemisphere sign is kept from the current Z. On the rim z is 0, and 0 times -1 is
        // -0.0, which pullFacesFront still reads as back.
        float zSign = pullFacesFront() ? 1.0F : -1.0F;
        float z = Mth.sqrt(Math.max(0.0F, 1.0F - lengthSquared)) * zSign;
        pullDirectionX = x;
        pullDirectionY = y;
        pullDirectionZ = z;
        status = "Pull direction X " + one(pullDirectionX) + " Y " + one(pullDirectionY) + " Z " + one(pullDirectionZ) + ".";
    }

    private Keyframe keyframeAtTimeline(double mouseX, double mouseY) {
        // The cursor must be within 18 pixels of the track vertically and within 8 pixels of a key
        // horizontally. The nearest key wins, and on equal distance the one earlier in the list
        // stays.
        if (mouseY < timelineY - 18 || mouseY > timelineY + 18) {
            return null;
        }
        Keyframe closest = null;
        int closestDistance = 999;
        for (Keyframe keyframe : clip.keyframes) {
            int distance = Math.abs(timelineX(keyframe.tick) - (int) mouseX);
            if (distance <= 8 && distance < closestDistance) {
                closest = keyframe;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private void openContextMenu(Keyframe keyframe, double mouseX, double mouseY) {
        contextKeyframe = keyframe;
        contextMenuX = (int) mouseX;
        contextMenuY = (int) mouseY;
        contextMenuOpen = true;
        status = "Keyframe " + keyframe.tick + ": Delete, Move, or Duplicate.";
    }

    private boolean handleContextMenuClick(double mouseX, double mouseY) {
        // Returns true whenever the click lands on the menu, even with no keyframe, so the caller
        // treats the click as handled.
        int width = 98;
        int rowHeight = 18;
        int x = Mth.clamp(contextMenuX, 4, this.width - width - 4);
        int y = Mth.clamp(contextMenuY, 4, height - rowHeight * 3 - 4);
        if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + rowHeight * 3) {
            return false;
        }
        // Dividing the offset by the row height gives the row. The bottom edge, at offset 54,
        // would give 3, so the clamp keeps it on the last row.
        int row = Mth.clamp((int) ((mouseY - y) / rowHeight), 0, 2);
        if (contextKeyframe == null) {
            return true;
        }
        if (row == 0) {
            deleteKeyframe(contextKeyframe);
        } else if (row == 1) {
            startMovingKeyframe(contextKeyframe);
        } else {
            duplicateKeyframe(contextKeyframe);
        }
        contextMenuOpen = false;
        return true;
    }

    private int tickFromTimeline(double mouseX) {
        // Inverse of timelineX over the track, which runs from 10 pixels inside the left end to 10
        // inside the right. With a track from x 220 to 800 and 40 ticks, x 510 gives alpha 0.5 and
        // tick 20, and positions past either end clamp to 0 or the duration. The max(1, ...)
        // guards a collapsed layout.
        float alpha = (float) ((mouseX - (timelineLeft + 10)) / Math.max(1.0D, (timelineRight - timelineLeft - 20)));
        return Mth.clamp(Math.round(alpha * clip.durationTicks), 0, clip.durationTicks);
    }

    private int timelineX(int tick) {
        // A duration of zero is treated as 1, so the division is always defined.
        float alpha = tick / (float) Math.max(1, clip.durationTicks);
        return Mth.lerpInt(alpha, timelineLeft + 10, timelineRight - 10);
    }

    private void togglePlayback() {
        playing = !playing;
        refreshButtons();
    }

    private void addOrUpdateKeyframe() {
        // Also copies the sanitized name box text into the clip before
        // CloverAnimatorData.setKeyframe writes the working pose at the current tick.
        pushUndo();
        clip.name = currentName();
        CloverAnimatorData.setKeyframe(clip, currentTick, keyframeSmooth, currentPose);
        status = "Keyframe saved at tick " + currentTick + " (" + (keyframeSmooth ? "smooth" : "instant") + ")";
    }

    private void saveClip() {
        // Saving is not undoable. An IOException only changes the status line, which shows its
        // message.
        clip.name = currentName();
        try {
            Path path = CloverAnimatorStorage.save(clip);
            status = "Saved: " + path.getFileName();
        } catch (IOException exception) {
            status = "Save failed: " + exception.getMessage();
        }
    }

    private void loadClip() {
        // Tries the name in the box first. If that load fails, it tries the saved name after it in
        // the list, or the first name when the box name is absent or last: with saved names a, b,
        // c and a failed load of b, c is tried next. Only a successful load pushes undo and
        // replaces the clip's contents.
        List<String> savedAnimations = CloverAnimatorStorage.animationNames();
        if (savedAnimations.isEmpty()) {
            status = "No saved animations found.";
            return;
        }
        String requestedName = currentName();
        AnimationClip loaded = CloverAnimatorStorage.load(requestedName);
        if (loaded == null) {
            int index = savedAnimations.indexOf(requestedName);
            String fallbackName = savedAnimations.get(index >= 0 && index + 1 < savedAnimations.size() ? index + 1 : 0);
            loaded = CloverAnimatorStorage.load(fallbackName);
            requestedName = fallbackName;
        }
        if (loaded == null) {
            status = "Load failed.";
            return;
        }
        pushUndo();
        copyClipInto(loaded, clip);
        if (nameBox != null) {
            nameBox.setValue(clip.name);
        }
        // A loaded clip ends any pending move, closes the menu, stops playback and resamples at
        // tick 0.
        movingKeyframe = null;
        contextMenuOpen = false;
        playing = false;
        setCurrentTick(0, true);
        refreshButtons();
        status = "Loaded: " + requestedName + ".";
    }

    private void exportClip() {
        clip.name = currentName();
        try {
            Path path = CloverAnimatorStorage.export(clip);
            status = "Exported: " + path.getFileName();
        } catch (IOException exception) {
            status = "Export failed: " + exception.getMessage();
        }
    }

    private void resetPose() {
        // Changes only the working pose. The next sample of the clip, from scrubbing or playback,
        // replaces it again unless a keyframe is added first.
        pushUndo();
        currentPose.clear();
        currentPose.putAll(CloverAnimatorData.neutralPose());
        status = "Pose reset. Add a keyframe to keep it.";
        pushLivePreview();
    }

    private void cycleMode() {
        // Cycles Rotation, Position, Scale and back. The switch has no default, so a new mode
        // needs its own case here.
        setEditMode(switch (editMode) {
            case ROTATION -> EditMode.POSITION;
            case POSITION -> EditMode.SCALE;
            case SCALE -> EditMode.ROTATION;
        });
    }

    private void setEditMode(EditMode mode) {
        editMode = mode;
        status = "Mode: " + mode.label + " editing " + selectedNames();
        refreshButtons();
    }

    private void toggleGroupTransform() {
        // Not undoable itself, but the value is part of each snapshot, so undo can restore an
        // earlier setting.
        groupTransform = !groupTransform;
        status = groupTransform ? "Group transform on: selected parts move as one object." : "Group transform off: selected parts edit individually.";
        refreshButtons();
    }

    private void toggleLocalMove() {
        // Steps through World, Local and Sphere, then back to World.
        if (!localPositionAxes && !spherePositionAxes) {
            localPositionAxes = true;
            status = "Local move on: position follows the selected part's rotation.";
        } else if (localPositionAxes) {
            localPositionAxes = false;
            spherePositionAxes = true;
            status = "Sphere move on: drag the sphere point to choose a 360 pull direction.";
        } else {
            spherePositionAxes = false;
            status = "World move on: position uses world X/Y/Z.";
        }
        refreshButtons();
    }

    private String positionAxisLabel() {
        if (spherePositionAxes) {
            return "Sphere";
        }
        return localPositionAxes ? "Local" : "World";
    }

    private void cycleItem() {
        // Finds the current id's index, treating an unknown id as index 0, and moves to the next
        // with wrap-around. From the last of four ids, (3 + 1) % 4 selects the first.
        pushUndo();
        int index = 0;
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (ITEM_IDS[i].equals(clip.itemId)) {
                index = i;
                break;
            }
        }
        clip.itemId = ITEM_IDS[(index + 1) % ITEM_IDS.length];
        refreshButtons();
        pushLivePreview();
    }

    private void changeDuration(int amount) {
        pushUndo();
        // Duration moves in steps of 10 within 5..400, so 10 minus 10 gives 5, not 0. The current
        // tick is pulled into the new range before the clip is normalized.
        clip.durationTicks = Mth.clamp(clip.durationTicks + amount, 5, 400);
        currentTick = Mth.clamp(currentTick, 0, clip.durationTicks);
        CloverAnimatorData.normalize(clip);
        refreshButtons();
        pushLivePreview();
    }

    private void setCurrentTick(int tick, boolean sample) {
        // With sample true, the working pose is replaced by the clip sampled at the clamped tick.
        // With false the pose is left as it is, which moveKeyframeTo uses to load the key's own
        // pose instead.
        currentTick = Mth.clamp(tick, 0, clip.durationTicks);
        if (sample) {
            currentPose.clear();
            currentPose.putAll(CloverAnimatorData.sample(clip, currentTick));
        }
        pushLivePreview();
    }

    private void deleteKeyframe(Keyframe keyframe) {
        // Removes the key by identity and also ends move mode if that key was being moved. The
        // pose is then resampled, since the keyframes around the current tick may have changed.
        pushUndo();
        clip.keyframes.remove(keyframe);
        if (movingKeyframe == keyframe) {
            movingKeyframe = null;
        }
        CloverAnimatorData.normalize(clip);
        setCurrentTick(Mth.clamp(currentTick, 0, clip.durationTicks), true);
        status = "Deleted keyframe.";
    }

    private void startMovingKeyframe(Keyframe keyframe) {
        // Undo is pushed before the move starts, so the whole move undoes in one step, however
        // many drags it takes.
        pushUndo();
        movingKeyframe = keyframe;
        setCurrentTick(keyframe.tick, true);
        status = "Move keyframe: click or drag on the timeline.";
    }

    private void duplicateKeyframe(Keyframe keyframe) {
        // The copy goes on the first free tick at or near one after the source, with the same
        // smooth flag and a copied pose map. It immediately becomes the moving key, so the next
        // timeline click places it.
        pushUndo();
        Keyframe duplicate = new Keyframe();
        duplicate.tick = availableTickNear(keyframe.tick + 1, null);
        duplicate.smooth = keyframe.smooth;
        duplicate.poses = CloverAnimatorData.copyPose(keyframe.poses);
        clip.keyframes.add(duplicate);
        CloverAnimatorData.normalize(clip);
        movingKeyframe = duplicate;
        setCurrentTick(duplicate.tick, true);
        status = "Duplicated keyframe. Click or drag on the timeline to move the new one.";
    }

    private void moveKeyframeTo(Keyframe keyframe, int targetTick) {
        // Moves the key to the nearest free tick, ignoring the key itself so its old tick counts
        // as free. It then shows the key's stored pose rather than a sample.
        keyframe.tick = availableTickNear(targetTick, keyframe);
        CloverAnimatorData.normalize(clip);
        setCurrentTick(keyframe.tick, false);
        currentPose.clear();
        currentPose.putAll(CloverAnimatorData.copyPose(keyframe.poses));
        pushLivePreview();
        status = "Moving keyframe to tick " + keyframe.tick + ".";
    }

    private int availableTickNear(int desiredTick, Keyframe ignore) {
        // Searches outward from the clamped tick, trying one later before one earlier at each
        // distance. With duration 20 and keys at 5 and 6, asking for 5 checks 6 (taken) and then 4
        // (free), and returns 4. If every tick is taken, the desired tick is returned even though
        // it is occupied.
        desiredTick = Mth.clamp(desiredTick, 0, clip.durationTicks);
        if (!tickOccupied(desiredTick, ignore)) {
            return desiredTick;
        }
        for (int offset = 1; offset <= clip.durationTicks; offset++) {
            int after = desiredTick + offset;
            if (after <= clip.durationTicks && !tickOccupied(after, ignore)) {
                return after;
            }
            int before = desiredTick - offset;
            if (before >= 0 && !tickOccupied(before, ignore)) {
                return before;
            }
        }
        return desiredTick;
    }

    private boolean tickOccupied(int tick, Keyframe ignore) {
        for (Keyframe keyframe : clip.keyframes) {
            // ignore is compared by identity, so a key does not block its own position.
            if (keyframe != ignore && keyframe.tick == tick) {
                return true;
            }
        }
        return false;
    }

    private void dragNudge(int dx, int dy) {
        // Turns a free preview drag into edits: 0.55 degrees, 0.018 position units or 0.012 scale
        // per pixel, doubled with Shift. Horizontal motion drives Y rotation and vertical motion
        // drives X rotation. Dragging up (negative dy) raises X rotation, position Y and scale.
        float speed = Screen.hasShiftDown() ? 2.0F : 1.0F;
        if (hasGroupTransform()) {
            switch (editMode) {
                case ROTATION -> {
                    applyGroupedRotation(AxisEdit.Y, dx * 0.55F * speed);
                    applyGroupedRotation(AxisEdit.X, -dy * 0.55F * speed);
                }
                case POSITION -> {
                    // In sphere mode one amount, positive for right or up, is applied along the
                    // pull direction. The axis argument has no effect there, because
                    // positionAxisVector returns the pull vector for every axis.
                    if (spherePositionAxes) {
                        applyGroupedPosition(AxisEdit.Z, (dx - dy) * 0.018F * speed);
                    } else {
                        applyGroupedPosition(AxisEdit.X, dx * 0.018F * speed);
                        applyGroupedPosition(AxisEdit.Y, -dy * 0.018F * speed);
                    }
                }
                case SCALE -> {
                    float delta = -dy * 0.012F * speed;
                    applyGroupedScale(AxisEdit.X, delta);
                    applyGroupedScale(AxisEdit.Y, delta);
                    applyGroupedScale(AxisEdit.Z, delta);
                }
            }
            pushLivePreview();
            return;
        }
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            switch (editMode) {
                case ROTATION -> {
                    pose.ry += dx * 0.55F * speed;
                    pose.rx -= dy * 0.55F * speed;
                }
                case POSITION -> {
                    if (spherePositionAxes) {
                        applyPositionNudge(part, pose, AxisEdit.Z, (dx - dy) * 0.018F * speed);
                    } else {
                        applyPositionNudge(part, pose, AxisEdit.X, dx * 0.018F * speed);
                        applyPositionNudge(part, pose, AxisEdit.Y, -dy * 0.018F * speed);
                    }
                }
                case SCALE -> {
                    // Scale changes all three axes by the same amount, each kept within 0.1..6; a
                    // 10-pixel upward drag adds 0.12.
                    float delta = -dy * 0.012F * speed;
                    pose.sx = Mth.clamp(pose.sx + delta, 0.1F, 6.0F);
                    pose.sy = Mth.clamp(pose.sy + delta, 0.1F, 6.0F);
                    pose.sz = Mth.clamp(pose.sz + delta, 0.1F, 6.0F);
                }
            }
        }
        pushLivePreview();
    }

    private void dragAxisGizmo(AxisEdit axis, int dx, int dy) {
        // Reduces the drag to one signed amount for the chosen axis: X follows horizontal motion,
        // Y follows upward motion, and Z averages right and up. Dragging Z by dx 4 and dy -2 gives
        // (4 + 2) * 0.5 = 3, which is 1.65 degrees in rotation mode.
        float amount = switch (axis) {
            case X -> dx;
            case Y -> -dy;
            case Z -> (dx - dy) * 0.5F;
        };
        if (amount == 0.0F || selectedParts.isEmpty()) {
            return;
        }
        float speed = Screen.hasShiftDown() ? 2.0F : 1.0F;
        if (hasGroupTransform()) {
            switch (editMode) {
                case ROTATION -> applyGroupedRotation(axis, amount * 0.55F * speed);
                case POSITION -> applyGroupedPosition(axis, amount * 0.018F * speed);
                case SCALE -> applyGroupedScale(axis, amount * 0.012F * speed);
            }
            pushLivePreview();
            return;
        }
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            switch (editMode) {
                case ROTATION -> applyRotationNudge(pose, axis, amount * 0.55F * speed);
                case POSITION -> applyPositionNudge(part, pose, axis, amount * 0.018F * speed);
                case SCALE -> applyScaleNudge(pose, axis, amount * 0.012F * speed);
            }
        }
        pushLivePreview();
    }

    private void nudgeSelected(AxisEdit axis, float direction) {
        // Key and single-click nudges push their own undo entry, while held repeats call the
        // NoUndo form.
        pushUndo();
        nudgeSelectedNoUndo(axis, direction);
    }

    private void nudgeSelectedNoUndo(AxisEdit axis, float direction) {
        if (selectedParts.isEmpty()) {
            return;
        }
        // One step is 1 degree, or 0.05 units of position or scale. Shift multiplies by 5, giving
        // 5 degrees or 0.25.
        float multiplier = Screen.hasShiftDown() ? 5.0F : 1.0F;
        if (hasGroupTransform()) {
            switch (editMode) {
                case ROTATION -> applyGroupedRotation(axis, direction * multiplier);
                case POSITION -> applyGroupedPosition(axis, direction * multiplier * 0.05F);
                case SCALE -> applyGroupedScale(axis, direction * multiplier * 0.05F);
            }
            pushLivePreview();
            return;
        }
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            switch (editMode) {
                case ROTATION -> applyRotationNudge(pose, axis, direction * multiplier);
                case POSITION -> applyPositionNudge(part, pose, axis, direction * multiplier * 0.05F);
                case SCALE -> applyScaleNudge(pose, axis, direction * multiplier * 0.05F);
            }
        }
        pushLivePreview();
    }

    private boolean hasGroupTransform() {
        // Group mode applies only with two or more parts selected; with one part, edits go through
        // the per-part path.
        return groupTransform && selectedParts.size() > 1;
    }

    private void applyGroupedPosition(AxisEdit axis, float value) {
        // Moves every selected part by the same offset in absolute block space, so body parts
        // (model units around a pivot) and attachments (blocks) stay aligned. In local or sphere
        // mode one axis vector from the reference part serves the whole group. In world mode the
        // value is added to one absolute coordinate.
        GroupCenter localAxis = positionAxisVector(localPositionReferencePart(), axis);
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            GroupCenter position = absolutePosition(part, pose);
            float x = position.x;
            float y = position.y;
            float z = position.z;
            if (localAxis != null) {
                x += localAxis.x * value;
                y += localAxis.y * value;
                z += localAxis.z * value;
            } else {
                switch (axis) {
                    case X -> x += value;
                    case Y -> y += value;
                    case Z -> z += value;
                }
            }
            setPoseFromAbsolute(part, pose, x, y, z);
        }
    }

    private void applyGroupedRotation(AxisEdit axis, float degrees) {
        // Rotates each part's absolute position about the group's mean position, using the
        // standard rotation about the chosen axis, and then adds the same degrees to the part's
        // own rotation so it also turns in place. At 90 degrees about Y, a part one block along +X
        // from the center moves to one block along -Z.
        if (degrees == 0.0F) {
            return;
        }
        // The center is computed once, before any part moves, so every part rotates about the same
        // point.
        GroupCenter center = groupCenter();
        float radians = degrees * 0.017453292F;
        float sin = Mth.sin(radians);
        float cos = Mth.cos(radians);
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            GroupCenter position = absolutePosition(part, pose);
            float relX = position.x - center.x;
            float relY = position.y - center.y;
            float relZ = position.z - center.z;
            float x = position.x;
            float y = position.y;
            float z = position.z;
            switch (axis) {
                case X -> {
                    y = center.y + relY * cos - relZ * sin;
                    z = center.z + relY * sin + relZ * cos;
                }
                case Y -> {
                    x = center.x + relX * cos + relZ * sin;
                    z = center.z - relX * sin + relZ * cos;
                }
                case Z -> {
                    x = center.x + relX * cos - relY * sin;
                    y = center.y + relX * sin + relY * cos;
                }
            }
            setPoseFromAbsolute(part, pose, x, y, z);
            applyRotationNudge(pose, axis, degrees);
        }
    }

    private void applyGroupedScale(AxisEdit axis, float value) {
        // Moves parts toward or away from the group center along one axis by the factor 1 + value,
        // kept within 0.05..20, and adds value to each part's own scale on that axis. A value of
        // 0.05 pushes positions 5% farther out.
        GroupCenter center = groupCenter();
        float factor = Mth.clamp(1.0F + value, 0.05F, 20.0F);
        for (String part : selectedParts) {
            PartPose pose = pose(part);
            GroupCenter position = absolutePosition(part, pose);
            float x = position.x;
            float y = position.y;
            float z = position.z;
            switch (axis) {
                case X -> x = center.x + (position.x - center.x) * factor;
                case Y -> y = center.y + (position.y - center.y) * factor;
                case Z -> z = center.z + (position.z - center.z) * factor;
            }
            setPoseFromAbsolute(part, pose, x, y, z);
            applyScaleNudge(pose, axis, value);
        }
    }

    private GroupCenter groupCenter() {
        // Mean of the selected parts' absolute positions. An empty selection returns the origin,
        // which also avoids dividing by zero.
        if (selectedParts.isEmpty()) {
            return new GroupCenter(0.0F, 0.0F, 0.0F);
        }
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        for (String part : selectedParts) {
            GroupCenter position = absolutePosition(part, pose(part));
            x += position.x;
            y += position.y;
            z += position.z;
        }
        float count = selectedParts.size();
        return new GroupCenter(x / count, y / count, z / count);
    }

    // Body parts are stored in model units relative to their pivot; attachments already use block units.
    private GroupCenter absolutePosition(String part, PartPose pose) {
        // For the right arm at pose x 0, the pivot is -5, so x is -(-5 + 0) / 16 = 0.3125 blocks;
        // all three axes are negated the same way.
        if (isAttachmentPart(part)) {
            return new GroupCenter(pose.x, pose.y, pose.z);
        }
        return new GroupCenter(-(baseX(part) + pose.x) / 16.0F, -(baseY(part) + pose.y) / 16.0F, -(baseZ(part) + pose.z) / 16.0F);
    }

    private void setPoseFromAbsolute(String part, PartPose pose, float x, float y, float z) {
        // Exact inverse of absolutePosition: from x 0.3125, the right arm gets -0.3125 * 16 - (-5)
        // = 0 back.
        if (isAttachmentPart(part)) {
            pose.x = x;
            pose.y = y;
            pose.z = z;
            return;
        }
        pose.x = -x * 16.0F - baseX(part);
        pose.y = -y * 16.0F - baseY(part);
        pose.z = -z * 16.0F - baseZ(part);
    }

    private boolean isAttachmentPart(String part) {
        return "item".equals(part) || "grimoire".equals(part);
    }

    private String localPositionReferencePart() {
        // The item, then the grimoire, then the first selected part sets the axes for a group
        // move; the right arm is used only when nothing is selected.
        if (selectedParts.contains("item")) {
            return "item";
        }
        if (selectedParts.contains("grimoire")) {
            return "grimoire";
        }
        return selectedParts.isEmpty() ? "right_arm" : selectedParts.iterator().next();
    }

    private GroupCenter positionAxisVector(String part, AxisEdit axis) {
        // Sphere mode returns the pull direction whatever the axis, and local mode returns the
        // axis turned by the part's rotation. A null result means world axes, which callers handle
        // by adding to coordinates directly.
        if (spherePositionAxes) {
            return new GroupCenter(pullDirectionX, pullDirectionY, pullDirectionZ);
        }
        if (localPositionAxes) {
            return localAxisVector(part, axis);
        }
        return null;
    }

    private GroupCenter localAxisVector(String part, AxisEdit axis) {
        // Turns the unit vector of the chosen axis by the part's Y rotation, then its X rotation,
        // then its Z rotation, all in degrees, and gives the item's Z rotation an extra 180
        // degrees. For axis X with 90 degrees of Y rotation and no other rotation, the result is
        // (0, 0, -1).
        PartPose pose = pose(part);
        float x = axis == AxisEdit.X ? 1.0F : 0.0F;
        float y = axis == AxisEdit.Y ? 1.0F : 0.0F;
        float z = axis == AxisEdit.Z ? 1.0F : 0.0F;

        float yRadians = pose.ry * 0.017453292F;
        float ySin = Mth.sin(yRadians);
        float yCos = Mth.cos(yRadians);
        float xAfterY = x * yCos + z * ySin;
        float zAfterY = -x * ySin + z * yCos;
        x = xAfterY;
        z = zAfterY;

        float xRadians = pose.rx * 0.017453292F;
        float xSin = Mth.sin(xRadians);
        float xCos = Mth.cos(xRadians);
        float yAfterX = y * xCos - z * xSin;
        float zAfterX = y * xSin + z * xCos;
        y = yAfterX;
        z = zAfterX;

        float zRotation = pose.rz + ("item".equals(part) ? 180.0F : 0.0F);
        float zRadians = zRotation * 0.017453292F;
        float zSin = Mth.sin(zRadians);
        float zCos = Mth.cos(zRadians);
        float xAfterZ = x * zCos - y * zSin;
        float yAfterZ = x * zSin + y * zCos;
        return new GroupCenter(xAfterZ, yAfterZ, z);
    }

    private float baseX(String part) {
        // Pivot offsets in model units that absolutePosition adds to a body part's pose. Parts not
        // listed, including head and body, sit at 0.
        return switch (part) {
            case "right_arm" -> -5.0F;
            case "left_arm" -> 5.0F;
            case "right_leg" -> -1.9F;
            case "left_leg" -> 1.9F;
            default -> 0.0F;
        };
    }

    private float baseY(String part) {
        return switch (part) {
            case "right_arm", "left_arm" -> 2.0F;
            case "right_leg", "left_leg" -> 12.0F;
            default -> 0.0F;
        };
    }

    private float baseZ(String part) {
        return 0.0F;
    }

    private void forceThirdPerson() {
        // Called from tick and render as well as init, so the original camera mode is captured
        // only on the first call; a later capture would record the forced mode. The orbit is
        // seeded once from the player's yaw and from the player's pitch plus 18 degrees, kept
        // within ±70.
        Minecraft minecraft = this.minecraft == null ? Minecraft.getInstance() : this.minecraft;
        if (minecraft == null) {
            return;
        }
        if (previousCameraType == null) {
            previousCameraType = minecraft.options.getCameraType();
        }
        if (!orbitInitialized && minecraft.player != null) {
            orbitYaw = minecraft.player.getYRot();
            orbitPitch = Mth.clamp(minecraft.player.getXRot() + 18.0F, -70.0F, 70.0F);
            orbitInitialized = true;
        }
        if (minecraft.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        pushAnimatorCamera();
    }

    private void pushLivePreview() {
        // Sends the clip and the working pose keyed by the player's UUID, and does nothing when
        // there is no player.
        Minecraft minecraft = this.minecraft == null ? Minecraft.getInstance() : this.minecraft;
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        CloverAnimatorPlayback.setLivePreview(minecraft.player.getUUID(), clip, currentPose);
    }

    private void updateOrbit(int dx, int dy) {
        // 0.45 degrees of yaw and 0.35 degrees of pitch per pixel, so a 10-pixel horizontal drag
        // turns 4.5 degrees. Yaw is wrapped with wrapDegrees and pitch is clamped to ±75.
        orbitYaw = Mth.wrapDegrees(orbitYaw + dx * 0.45F);
        orbitPitch = Mth.clamp(orbitPitch + dy * 0.35F, -75.0F, 75.0F);
        pushAnimatorCamera();
    }

    private void pushAnimatorCamera() {
        CloverAnimatorPlayback.setAnimatorCamera(orbitYaw, orbitPitch, orbitDistance);
    }

    private void pushUndo() {
        // Snapshots the state before a change. push adds at the head, so removeLast drops the
        // oldest once more than 80 are held. Clearing redo means a new edit discards anything that
        // could have been redone.
        undoStack.push(snapshot());
        while (undoStack.size() > 80) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    private void undo() {
        // The present state goes onto redo before the older one is restored, so redo can return to
        // it; redo mirrors this onto the undo stack.
        if (undoStack.isEmpty()) {
            status = "Nothing to undo.";
            return;
        }
        redoStack.push(snapshot());
        restore(undoStack.pop());
        status = "Undo.";
    }

    private void redo() {
        if (redoStack.isEmpty()) {
            status = "Nothing to redo.";
            return;
        }
        undoStack.push(snapshot());
        restore(redoStack.pop());
        status = "Redo.";
    }

    private EditorSnapshot snapshot() {
        // Deep copies the clip and pose and copies the selection set, so later edits cannot reach
        // into a stored snapshot. Camera, playback, menu and move state are not stored.
        return new EditorSnapshot(copyClip(clip), CloverAnimatorData.copyPose(currentPose), new LinkedHashSet<>(selectedParts), currentTick, keyframeSmooth, groupTransform, localPositionAxes, spherePositionAxes, pullDirectionX, pullDirectionY, pullDirectionZ, editMode);
    }

    private void restore(EditorSnapshot snapshot) {
        // Copies into the existing clip and collections rather than adopting the snapshot's
        // objects, so a snapshot stays unchanged if it is restored again. Any keyframe move is
        // cancelled, and the tick is clamped to the restored duration.
        copyClipInto(snapshot.clip, clip);
        movingKeyframe = null;
        currentPose.clear();
        currentPose.putAll(CloverAnimatorData.copyPose(snapshot.pose));
        selectedParts.clear();
        selectedParts.addAll(snapshot.selectedParts);
        currentTick = Mth.clamp(snapshot.currentTick, 0, clip.durationTicks);
        keyframeSmooth = snapshot.keyframeSmooth;
        groupTransform = snapshot.groupTransform;
        localPositionAxes = snapshot.localPositionAxes;
        spherePositionAxes = snapshot.spherePositionAxes;
        pullDirectionX = snapshot.pullDirectionX;
        pullDirectionY = snapshot.pullDirectionY;
        pullDirectionZ = snapshot.pullDirectionZ;
        editMode = snapshot.editMode;
        if (nameBox != null) {
            nameBox.setValue(clip.name);
        }
        refreshButtons();
        pushLivePreview();
    }

    // Deep copy through the JSON round trip.
    private AnimationClip copyClip(AnimationClip source) {
        return CloverAnimatorStorage.fromJson(CloverAnimatorStorage.toJson(source));
    }

    private void copyClipInto(AnimationClip source, AnimationClip target) {
        // Copies field by field so the clip object keeps its identity. Keyframes come from a fresh
        // deep copy, so source and target share no keyframe objects.
        AnimationClip copy = copyClip(source);
        target.name = copy.name;
        target.durationTicks = copy.durationTicks;
        target.grimoireEnabled = copy.grimoireEnabled;
        target.itemEnabled = copy.itemEnabled;
        target.maskItemBehindGrimoire = copy.maskItemBehindGrimoire;
        target.itemId = copy.itemId;
        target.keyframes.clear();
        target.keyframes.addAll(copy.keyframes);
    }

    private void applyRotationNudge(PartPose pose, AxisEdit axis, float value) {
        // Rotation is in degrees and has no bounds.
        switch (axis) {
            case X -> pose.rx += value;
            case Y -> pose.ry += value;
            case Z -> pose.rz += value;
        }
    }

    private void applyPositionNudge(String part, PartPose pose, AxisEdit axis, float value) {
        // Local and sphere modes move in absolute block space along the returned vector, while
        // world mode adds directly to the pose fields. For body parts, 0.05 along a vector
        // therefore changes the pose by 0.8 model units, with its sign flipped by the negation in
        // absolutePosition, while world mode adds 0.05.
        GroupCenter vector = positionAxisVector(part, axis);
        if (vector != null) {
            GroupCenter position = absolutePosition(part, pose);
            setPoseFromAbsolute(part, pose, position.x + vector.x * value, position.y + vector.y * value, position.z + vector.z * value);
            return;
        }
        switch (axis) {
            case X -> pose.x += value;
            case Y -> pose.y += value;
            case Z -> pose.z += value;
        }
    }

    private void applyScaleNudge(PartPose pose, AxisEdit axis, float value) {
        // Each scale axis stays within 0.1..6.
        switch (axis) {
            case X -> pose.sx = Mth.clamp(pose.sx + value, 0.1F, 6.0F);
            case Y -> pose.sy = Mth.clamp(pose.sy + value, 0.1F, 6.0F);
            case Z -> pose.sz = Mth.clamp(pose.sz + value, 0.1F, 6.0F);
        }
    }

    private void cycleSelectedPart(int direction) {
        // Starts from the first selected part, or the right arm if none, and replaces the whole
        // selection with its neighbour in PARTS. floorMod wraps -1 from index 0 to the last entry,
        // and an unknown current part counts as index 0.
        String current = selectedParts.isEmpty() ? "right_arm" : selectedParts.iterator().next();
        int index = 0;
        for (int i = 0; i < CloverAnimatorData.PARTS.length; i++) {
            if (CloverAnimatorData.PARTS[i].equals(current)) {
                index = i;
                break;
            }
        }
        int next = Math.floorMod(index + direction, CloverAnimatorData.PARTS.length);
        selectedParts.clear();
        selectedParts.add(CloverAnimatorData.PARTS[next]);
        refreshButtons();
    }

    private PartPose pose(String part) {
        // computeIfAbsent stores the new default pose in the map, so edits to the returned object
        // persist.
        return currentPose.computeIfAbsent(part, ignored -> new PartPose());
    }

    private String currentName() {
        // Reads the box text, or the clip name before init has built the box, through
        // sanitizeName.
        return CloverAnimatorStorage.sanitizeName(nameBox == null ? clip.name : nameBox.getValue());
    }

    private String selectedNames() {
        if (selectedParts.isEmpty()) {
            return "None";
        }
        StringBuilder builder = new StringBuilder();
        for (String part : selectedParts) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(CloverAnimatorData.displayName(part));
        }
        return builder.toString();
    }

    private String format(String label, float x, float y, float z) {
        return label + " X " + one(x) + "  Y " + one(y) + "  Z " + one(z);
    }

    private String one(float value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private void refreshButtons() {
        // Rewrites every label from state, and the null checks let it run before init builds the
        // buttons. The group button is disabled unless two or more parts are selected.
        if (playButton != null) {
            playButton.setMessage(Component.literal(playing ? "Pause" : "Play"));
        }
        if (smoothButton != null) {
            smoothButton.setMessage(Component.literal(keyframeSmooth ? "Smooth" : "Instant"));
        }
        if (modeButton != null) {
            modeButton.setMessage(Component.literal("Mode: " + editMode.shortLabel));
        }
        if (groupButton != null) {
            groupButton.setMessage(Component.literal(groupTransform ? "Group On" : "Group Off"));
            groupButton.active = selectedParts.size() > 1;
        }
        if (localMoveButton != null) {
            localMoveButton.setMessage(Component.literal("Axes " + positionAxisLabel()));
        }
        if (grimoireButton != null) {
            grimoireButton.setMessage(Component.literal(clip.grimoireEnabled ? "Grimoire On" : "Grimoire Off"));
        }
        if (itemButton != null) {
            itemButton.setMessage(Component.literal(clip.itemEnabled ? "Item On" : "Item Off"));
        }
        if (itemChoiceButton != null) {
            itemChoiceButton.setMessage(Component.literal("Item: " + itemDisplayName(clip.itemId)));
        }
        if (itemMaskButton != null) {
            itemMaskButton.setMessage(Component.literal(clip.maskItemBehindGrimoire ? "Mask Item On" : "Mask Item Off"));
        }
        if (durationDownButton != null) {
            durationDownButton.setMessage(Component.literal("-10"));
        }
        if (durationUpButton != null) {
            durationUpButton.setMessage(Component.literal("+10"));
        }
    }

    private String itemDisplayName(String itemId) {
        // Unknown ids show as Demon Slayer, the same label as the first entry.
        return switch (itemId) {
            case "ixnetix:demon_dweller" -> "Demon Dweller";
            case "ixnetix:demon_destroyer" -> "Demon Destroyer";
            case "ixnetix:demon_slasher" -> "Demon Slasher";
            default -> "Demon Slayer";
        };
    }

    /**
     * label appears in status text and the side panel, and shortLabel on the mode button.
     */
    private enum EditMode {
        ROTATION("Rotation", "Rot"),
        POSITION("Position", "Pos"),
        SCALE("Scale", "Scale");

        private final String label;
        private final String shortLabel;

        EditMode(String label, String shortLabel) {
            this.label = label;
            this.shortLabel = shortLabel;
        }
    }

    private enum AxisEdit {
        X,
        Y,
        Z
    }

    // Starts a continuous nudge that tick() repeats until the mouse is released.
    private final class HoldNudgeButton extends Button {
        private final AxisEdit axis;
        private final float direction;

        private HoldNudgeButton(Builder builder, AxisEdit axis, float direction) {
            super(builder);
            this.axis = axis;
            this.direction = direction;
        }

        @Override
        public void onPress() {
            pushUndo();
            nudgeSelectedNoUndo(axis, direction);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            super.onClick(mouseX, mouseY);
            activeHoldAxis = axis;
            activeHoldDirection = direction;
        }
    }

    private record Point(int x, int y) {
    }

    /**
     * A plain 3D float triple used for group centers, absolute positions and axis or pull vectors
     * alike.
     */
    private record GroupCenter(float x, float y, float z) {
    }

    private record Rect(int x, int y, int width, int height) {
        /**
         * contains includes the right and bottom edges, so a box covers width + 1 by height + 1
         * pixel positions.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Everything undo and redo restore, in the same order as the arguments in snapshot().
     */
    private record EditorSnapshot(
            AnimationClip clip,
            Map<String, PartPose> pose,
            Set<String> selectedParts,
            int currentTick,
            boolean keyframeSmooth,
            boolean groupTransform,
            boolean localPositionAxes,
            boolean spherePositionAxes,
            float pullDirectionX,
            float pullDirectionY,
            float pullDirectionZ,
            EditMode editMode
    ) {
    }
}
