/*
 * Builds a tab that stacks the challenge choices in one column: intro text, then for each
 * challenge a button row with a completion mark and a description, then the completed count. The
 * layout is built once in the constructor. A button press toggles the selection through
 * CloverChallengeClientState and relabels every button. The completion marks and the count keep
 * the values they had when the tab was built.
 */
package net.ixnetix.client;

import java.util.ArrayList;

import net.ixnetix.challenge.CloverChallengeData;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

public final class CloverChallengesTab extends GridLayoutTab {
    public CloverChallengesTab() {
        super(Component.literal("Challenges"));
        Font font = Minecraft.getInstance().font;
        // One column with 8 pixels between rows.
        GridLayout.RowHelper rows = layout.rowSpacing(8).createRowHelper(1);
        rows.addChild(new MultiLineTextWidget(Component.literal("Choose one challenge. Reach Wizard King without cheats or Creative mode to complete it."), font).setMaxWidth(310));

        // The list is filled as the loop runs; click handlers read it later, when index i holds
        // the button for challenge i.
        ArrayList<Button> buttons = new ArrayList<>();
        for (int id = 0; id < CloverChallengeData.challengeCount(); id++) {
            int challenge = id;
            LinearLayout row = new LinearLayout(0, 0, LinearLayout.Orientation.HORIZONTAL).spacing(6);
            Button button = Button.builder(label(id), clicked -> {
                        // The comparison uses selectedOrActiveChallenge, so with no local pick,
                        // pressing the server's active challenge clears the selection instead of
                        // picking it.
                        CloverChallengeClientState.selectCreationChallenge(
                                CloverChallengeClientState.selectedOrActiveChallenge() == challenge ? -1 : challenge);
                        // Every button is relabelled, because a new pick also unmarks the previous
                        // one.
                        for (int i = 0; i < buttons.size(); i++) {
                            buttons.get(i).setMessage(label(i));
                        }
                    }).size(310, 20).build();
            buttons.add(button);
            row.addChild(button);
            // Completion is read once here, so the mark does not change while the tab stays open.
            row.addChild(new MultiLineTextWidget(Component.literal(CloverChallengeClientState.completed(id) ? "\u2713" : "\u2610")
                    .withStyle(CloverChallengeClientState.completed(id) ? ChatFormatting.GREEN : ChatFormatting.GRAY), font));
            rows.addChild(row);
            rows.addChild(new MultiLineTextWidget(Component.literal(CloverChallengeData.description(id)).withStyle(ChatFormatting.GRAY), font).setMaxWidth(310));
        }

        rows.addChild(new MultiLineTextWidget(Component.literal(
                "Challenges completed: " + CloverChallengeClientState.completedCount() + " / "
                        + CloverChallengeData.challengeCount()), font));
    }

    private static Component label(int id) {
        // Uses the same "[X] difficulty: name" format as the challenges screen.
        return Component.literal((CloverChallengeClientState.selectedOrActiveChallenge() == id ? "[X] " : "[ ] ")
                + CloverChallengeData.difficulty(id) + ": " + CloverChallengeData.challengeName(id));
    }
}
