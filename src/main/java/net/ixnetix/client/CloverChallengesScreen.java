/*
 * Shows a centred panel that lists each challenge as a toggle button, with a completion mark
 * beside each one and a completed-count footer. The buttons are rebuilt from
 * CloverChallengeClientState after every press, because each button's label and click action
 * capture whether its challenge was selected when it was built. render draws the panel, text and
 * marks first and then lets Screen.render draw the widgets on top. Closing the screen returns to
 * the parent screen.
 */
package net.ixnetix.client;

import net.ixnetix.challenge.CloverChallengeData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CloverChallengesScreen extends Screen {
    /**
     * The panel is centred, so its top-left corner sits at (width / 2 - 190, height / 2 - 118).
     */
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 236;
    private static final int BUTTON_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 22;
    private static final String[] DESCRIPTION = {
            "Choose one challenge for your run.",
            "Reach Wizard King without cheats or Creative mode."
    };

    private final Screen parent;

    public CloverChallengesScreen(Screen parent) {
        super(Component.literal("Challenges"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Buttons are placed from the current width and height, which are known by the time init
        // runs.
        rebuildButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The renderBackground override below is empty, so this direct super call is the only
        // place the background is drawn.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = width / 2 - PANEL_WIDTH / 2;
        int top = height / 2 - PANEL_HEIGHT / 2;
        // An outer fill with a 2-pixel inset inner fill gives a border; the third fill is the
        // divider under the title.
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xF0141110);
        graphics.fill(left + 2, top + 2, left + PANEL_WIDTH - 2, top + PANEL_HEIGHT - 2, 0xF0201A12);
        graphics.fill(left + 14, top + 37, left + PANEL_WIDTH - 14, top + 39, 0xFF5B4321);
        // A dark copy offset by one pixel is drawn first to act as a shadow behind the gold title.
        graphics.drawCenteredString(font, "Challenges", width / 2 + 1, top + 15, 0xDD000000);
        graphics.drawCenteredString(font, "Challenges", width / 2, top + 14, 0xFFFFD45A);

        int lineY = top + 50;
        for (String line : DESCRIPTION) {
            graphics.drawString(font, line, left + 24, lineY, 0xFFE9D7B0, false);
            lineY += 11;
        }

        int completed = CloverChallengeClientState.completedCount();
        String footer = "Challenges completed: " + completed + " / " + CloverChallengeData.challengeCount();
        // Each mark sits 8 pixels right of the buttons; for id 1 the button top is top + 110 and
        // the mark is at top + 116, inside the 22-pixel button.
        for (int id = 0; id < CloverChallengeData.challengeCount(); id++) {
            boolean done = CloverChallengeClientState.completed(id);
            graphics.drawString(font, done ? "\u2713" : "\u2610",
                    width / 2 + BUTTON_WIDTH / 2 + 8, top + 88 + id * 28,
                    done ? 0xFF72E088 : 0xFF999999, false);
        }
        graphics.drawCenteredString(font, footer, width / 2, top + PANEL_HEIGHT - 24,
                completed > 0 ? 0xFF72E088 : 0xFFE9D7B0);

        // Widgets are drawn last so the buttons appear over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    private void rebuildButtons() {
        // Clearing first stops each rebuild from stacking duplicate buttons.
        clearWidgets();
        int top = height / 2 - PANEL_HEIGHT / 2;
        // Read once so every row compares against the same selection.
        int selected = CloverChallengeClientState.selectedOrActiveChallenge();
        for (int id = 0; id < CloverChallengeData.challengeCount(); id++) {
            int challenge = id;
            boolean active = selected == challenge;
            boolean done = CloverChallengeClientState.completed(challenge);
            int rowY = top + 82 + id * 28;
            String label = (active ? "[X] " : "[ ] ")
                    + CloverChallengeData.difficulty(challenge) + ": "
                    + CloverChallengeData.challengeName(challenge);
            // A press on the selected row passes -1 to clear it; a press on any other row selects
            // that row.
            addRenderableWidget(Button.builder(Component.literal(label),
                            button -> toggleChallenge(challenge, active))
                    .bounds(width / 2 - BUTTON_WIDTH / 2, rowY, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.literal(CloverChallengeData.description(challenge))))
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 60, top + PANEL_HEIGHT - 52, 120, BUTTON_HEIGHT)
                .build());
    }

    private void toggleChallenge(int challenge, boolean active) {
        CloverChallengeClientState.selectCreationChallenge(active ? -1 : challenge);
        // Rebuilding refreshes the labels and the captured active flags for the new selection.
        rebuildButtons();
    }
}
