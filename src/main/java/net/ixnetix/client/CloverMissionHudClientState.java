/*
 * Draws the mission HUD panel: a translucent background, a header, and one 48-pixel row for each
 * active item. Items appear in a fixed order: the Grimoire Tower visit when it is active, then
 * tracked quests, then accepted missions that are not Mereoleona trial missions. render calls
 * panelHeight each frame so the background matches the rows. panelHeight uses the same tower and
 * mission checks as render, and takes the quest row count from count() where render uses drawRows'
 * return value. Everything is drawn under one pushed pose, translated to the configured position
 * and scaled. Helpers shorten titles with an ellipsis and wrap objectives to two lines.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.progression.CloverMissionData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class CloverMissionHudClientState {
    /**
     * Text starts at x = 13, so WIDTH - 26 leaves a 13-pixel margin on both sides.
     */
    public static final int WIDTH = 260;
    public static final int HEIGHT = 57;
    private static final int ROW_HEIGHT = 48;

    private CloverMissionHudClientState() {
    }

    public static int panelHeight() {
        int rows = CloverGrimoireTowerMissionClientState.active() ? 1 : 0;
        rows += CloverQuestTrackingClientState.count();
        for (int mission = 0; mission < CloverMissionData.missionCount(); mission++) {
            if (!CloverMissionData.isMereoleonaTrialMission(mission) && CloverProgressionClientState.missionAccepted(mission)) {
                rows++;
            }
        }
        // An empty panel is 45 tall to hold the two-line placeholder; otherwise it is 21 for the
        // header plus 48 per row, so two rows give 117.
        return rows == 0 ? 45 : 21 + rows * ROW_HEIGHT;
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft) {
        if (minecraft.player == null) {
            return;
        }
        CloverClientSettings.HudPosition position = CloverClientSettings.position(CloverClientSettings.HudElement.MISSION, 10, 10);
        int x = position.x();
        int y = position.y();
        int height = panelHeight();
        float scale = CloverClientSettings.scale(CloverClientSettings.HudElement.MISSION);
        Font font = minecraft.font;
        // The null-player return comes before this push, so every push here is matched by the pop
        // at the end.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.fill(0, 0, WIDTH, height, 0xc80a1018);
        graphics.fill(0, 0, WIDTH, 2, 0xff72e088);
        // The accent bar is inset 7 pixels at the top and bottom, so it grows with the panel.
        graphics.fill(6, 7, 8, height - 7, 0xff72e088);
        graphics.drawString(font, "MISSION", 13, 7, 0xff72e088, true);
        int row = 0;
        if (CloverGrimoireTowerMissionClientState.active()) {
            drawTowerRow(graphics, minecraft, 18 + row * ROW_HEIGHT);
            row++;
        }
        // drawRows' return value is added to row so that missions start below the quest rows.
        row += CloverQuestTrackingClientState.drawRows(graphics, 13, 18 + row * ROW_HEIGHT);
        for (int mission = 0; mission < CloverMissionData.missionCount(); mission++) {
            if (!CloverMissionData.isMereoleonaTrialMission(mission) && CloverProgressionClientState.missionAccepted(mission)) {
                drawMissionRow(graphics, font, mission, 18 + row * ROW_HEIGHT);
                row++;
            }
        }
        // This placeholder is drawn only when no row was drawn, which is the case panelHeight
        // sizes at 45.
        if (row == 0) {
            graphics.drawString(font, "No active mission", 13, 21, 0xffffffff, true);
            graphics.drawString(font, "Accept a contract in the Grimoire Menu", 13, 33, 0xffd0d7df, true);
        }
        graphics.pose().popPose();
    }

    private static void drawTowerRow(GuiGraphics graphics, Minecraft minecraft, int y) {
        Font font = minecraft.font;
        graphics.drawString(font, "Visit the Grimoire Tower", 13, y + 1, 0xffffffff, true);
        graphics.drawString(font, fit(font, CloverGrimoireTowerMissionClientState.locationText(), WIDTH - 26) , 13, y + 13, 0xffd0d7df, true);
        if (CloverGrimoireTowerMissionClientState.hasTarget()) {
            graphics.drawString(font, CloverGrimoireTowerMissionClientState.distanceText(minecraft.player), 13, y + 25, 0xffffd45a, true);
        }
    }

    /**
     * The title sits at y + 1, at most two objective lines at y + 13 and y + 25, and progress at y
     * + 37, all within the 48-pixel row.
     */
    private static void drawMissionRow(GuiGraphics graphics, Font font, int mission, int y) {
        String title = fit(font, CloverProgressionClientState.missionTitle(mission), WIDTH - 26);
        String objective = CloverProgressionClientState.missionObjective(mission);
        String progress = "Progress: " + CloverProgressionClientState.missionProgress(mission) + "/" + CloverProgressionClientState.missionTarget(mission);
        graphics.drawString(font, title, 13, y + 1, 0xffffffff, true);
        List<String> objectiveLines = wrap(font, objective, WIDTH - 26, 2);
        for (int line = 0; line < objectiveLines.size(); line++) {
            graphics.drawString(font, objectiveLines.get(line), 13, y + 13 + line * 12, 0xffd0d7df, true);
        }
        graphics.drawString(font, progress, 13, y + 37, 0xffffd45a, true);
    }

    /**
     * Wraps greedily by words. Once maxLines - 1 lines are filled, every remaining word is joined
     * onto the last line, which may then be wider than maxWidth. Blank or null text yields one
     * empty line.
     */
    private static List<String> wrap(Font font, String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            lines.add("");
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Requiring a non-empty line keeps a single over-wide word on its own line instead of
            // adding an empty line before it.
            if (line.length() > 0 && font.width(candidate) > maxWidth && lines.size() < maxLines - 1) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0 && lines.size() < maxLines) {
            lines.add(line.toString());
        }
        return lines.size() > maxLines ? lines.subList(0, maxLines) : lines;
    }

    /**
     * Returns null as "", and text that fits unchanged. Otherwise it drops one character at a time
     * until the text plus "..." fits, and gives just "..." when no character fits.
     */
    private static String fit(Font font, String text, int maxWidth) {
        if (text == null || font.width(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String suffix = "...";
        String fitted = text;
        while (!fitted.isEmpty() && font.width(fitted + suffix) > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }
}
