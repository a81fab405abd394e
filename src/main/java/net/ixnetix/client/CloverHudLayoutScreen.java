/*
 * An in-game editor where the player drags, resizes and resets HUD elements over a dimmed grid.
 * Each frame, render rebuilds the panel list from the stored position and scale of every
 * HudElement and draws a live preview of each one. The mouse handlers hit-test that list in
 * reverse draw order. Drag and resize write preview values to CloverClientSettings as the mouse
 * moves, and only a release of the left button calls saveNow to persist them. The Escape key,
 * closing the screen and the Done button all lead back to the grimoire settings screen for the
 * stored magic type.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverMissionData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class CloverHudLayoutScreen extends Screen {
    /**
     * ARGB colours shared by panels and buttons; PANEL_SELECTED also colours the title, the resize
     * handle and mission progress text.
     */
    private static final int PANEL_BG = -1442377443;
    private static final int PANEL_BORDER = -12068609;
    private static final int PANEL_SELECTED = -11174;
    private static final int BUTTON_BG = -869911486;
    private static final int BUTTON_HOVER = -583183514;
    private static final int BUTTON_TEXT = -1377281;
    private static final ResourceLocation DASH_LOGO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/screens/dashlogo_1.png");
    private static final ResourceLocation DASH_COOLDOWN_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/screens/dashcooldown.png");

    /**
     * Passed back to CloverGrimoireScreen.settings, so leaving returns to the settings page for
     * this magic type.
     */
    private final int returnMagicType;
    /**
     * Refilled in HudElement.values() order on every render, so later elements sit on top; click
     * handling walks it backwards to hit the topmost one.
     */
    private final List<Panel> panels = new ArrayList<>();
    private CloverClientSettings.HudElement selected = CloverClientSettings.HudElement.MANA;
    /**
     * Non-null only between a left press on a panel body and the matching release.
     */
    private CloverClientSettings.HudElement dragged;
    /**
     * Non-null only between a left press on a resize handle and the matching release; it takes
     * priority over dragged in drag and release handling.
     */
    private CloverClientSettings.HudElement resizing;
    /**
     * Offset from the panel's top-left to the grab point, so the panel does not jump to put its
     * corner under the cursor.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private int resizeAnchorX;
    private int resizeAnchorY;
    /**
     * Unscaled default size, kept at least 1 so the scale division in mouseDragged never divides
     * by zero.
     */
    private int resizeBaseWidth;
    private int resizeBaseHeight;
    /**
     * EMPTY has zero width and contains no point, so clicks do nothing with the buttons until the
     * first render lays them out.
     */
    private Rect doneButton = Rect.EMPTY;
    private Rect resetButton = Rect.EMPTY;

    public CloverHudLayoutScreen(int returnMagicType) {
        super(Component.literal("Configure UI"));
        this.returnMagicType = returnMagicType;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clearing first keeps the list to exactly one Panel per element; clicks between frames
        // hit-test the rectangles from the last render.
        panels.clear();
        graphics.fill(0, 0, width, height, -939524096);
        drawGrid(graphics);
        drawTitle(graphics);
        drawPanels(graphics, mouseX, mouseY);
        drawBottomBar(graphics, mouseX, mouseY);
        // Runs after the custom drawing so anything the base Screen renders appears on top.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the default screen background does not cover the grid and previews drawn in
     * render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons are tested before panels, so a panel dragged under a button cannot block it.
        if (button == 0) {
            if (doneButton.contains(mouseX, mouseY)) {
                returnToSettings();
                return true;
            }
            if (resetButton.contains(mouseX, mouseY)) {
                CloverClientSettings.resetHudPositions();
                return true;
            }
            // Iterates from last drawn to first, so overlapping panels resolve to the one visible
            // on top.
            for (int i = panels.size() - 1; i >= 0; i--) {
                Panel panel = panels.get(i);
                if (panel.rect.contains(mouseX, mouseY)) {
                    selected = panel.element;
                    // The handle zone is only reachable inside the panel, because rect.contains
                    // was already required above.
                    if (isResizeHandle(panel.rect, mouseX, mouseY)) {
                        resizing = panel.element;
                        resizeAnchorX = panel.rect.left;
                        resizeAnchorY = panel.rect.top;
                        // Scaling is measured against the unscaled default rectangle, not the
                        // current one, so repeated resizes do not compound.
                        Rect base = defaultRect(panel.element);
                        resizeBaseWidth = Math.max(1, base.width());
                        resizeBaseHeight = Math.max(1, base.height());
                        return true;
                    }
                    dragged = panel.element;
                    dragOffsetX = (int) mouseX - panel.rect.left;
                    dragOffsetY = (int) mouseY - panel.rect.top;
                    return true;
                }
            }
        }
        // A right click restores the default position of the topmost panel under the cursor and
        // selects it.
        if (button == 1) {
            for (int i = panels.size() - 1; i >= 0; i--) {
                Panel panel = panels.get(i);
                if (panel.rect.contains(mouseX, mouseY)) {
                    CloverClientSettings.resetPosition(panel.element);
                    selected = panel.element;
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && resizing != null) {
            // Scale relative to the unscaled default size, anchored at the panel's top-left corner
            float widthScale = ((float) mouseX - resizeAnchorX) / (float) resizeBaseWidth;
            float heightScale = ((float) mouseY - resizeAnchorY) / (float) resizeBaseHeight;
            // The larger axis wins, then the result is clamped to 0.5–3.0. For example, MANA has a
            // 14x54 base; with the anchor at (14, 100) and the mouse at (42, 127), the scales are
            // 2.0 and 0.5, so the result is 2.0.
            float nextScale = Mth.clamp(Math.max(widthScale, heightScale), 0.5F, 3.0F);
            CloverClientSettings.previewScale(resizing, nextScale);
            return true;
        }
        if (button == 0 && dragged != null) {
            Rect currentRect = positionedRect(dragged);
            // The upper bound is floored at 0 so a panel wider than the screen still pins to the
            // left edge. With width 427, a panel 120 wide and mouse x 400 with offset 10, the
            // candidate 390 becomes 307.
            int x = Mth.clamp((int) mouseX - dragOffsetX, 0, Math.max(0, width - currentRect.width()));
            int y = Mth.clamp((int) mouseY - dragOffsetY, 0, Math.max(0, height - currentRect.height()));
            CloverClientSettings.previewPosition(dragged, x, y);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Both release paths persist with saveNow; during the drag only preview values change.
        if (button == 0 && resizing != null) {
            resizing = null;
            CloverClientSettings.saveNow();
            return true;
        }
        if (button == 0 && dragged != null) {
            dragged = null;
            CloverClientSettings.saveNow();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handled here so the key returns to the settings screen instead of taking the default
        // close behaviour.
        if (keyCode == 256) {
            returnToSettings();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Any close request takes the same route as Done.
        returnToSettings();
    }

    private void drawGrid(GuiGraphics graphics) {
        // Faint lines every 24 pixels in both directions, then brighter lines on the screen's
        // centre axes as alignment guides.
        for (int x = 0; x < width; x += 24) {
            graphics.fill(x, 0, x + 1, height, 338872575);
        }
        for (int y = 0; y < height; y += 24) {
            graphics.fill(0, y, width, y + 1, 338872575);
        }
        graphics.fill(width / 2, 0, width / 2 + 1, height, 858966271);
        graphics.fill(0, height / 2, width, height / 2 + 1, 858966271);
    }

    private void drawTitle(GuiGraphics graphics) {
        graphics.drawCenteredString(font, "Configure UI", width / 2, 16, PANEL_SELECTED);
        // Falls back to MANA if nothing is selected, so the status line always names an element.
        CloverClientSettings.HudElement selectedElement = selected == null ? CloverClientSettings.HudElement.MANA : selected;
        // An element counts as custom if it has a stored position or a scale more than 0.001 away
        // from 1, which tolerates float rounding.
        boolean custom = CloverClientSettings.hasCustomPosition(selectedElement)
                || Math.abs(CloverClientSettings.scale(selectedElement) - 1.0F) > 0.001F;
        // The scale is printed with two decimals, for example 1.5 shows as "(1.50x)".
        String status = selectedElement.label() + (custom ? " - custom" : " - default")
                + String.format(" (%.2fx)", CloverClientSettings.scale(selectedElement));
        graphics.drawCenteredString(font, status, width / 2, 30, BUTTON_TEXT);
    }

    private void drawPanels(GuiGraphics graphics, int mouseX, int mouseY) {
        for (CloverClientSettings.HudElement element : CloverClientSettings.HudElement.values()) {
            Rect rect = positionedRect(element);
            Rect base = defaultRect(element);
            // rect is the scaled on-screen box; contentRect keeps the same top-left with the
            // unscaled size, because the pose scale below enlarges whatever is drawn into it.
            Rect contentRect = new Rect(rect.left, rect.top, rect.left + base.width(), rect.top + base.height());
            float panelScale = CloverClientSettings.scale(element);
            panels.add(new Panel(element, rect));
            boolean selectedPanel = element == selected;
            boolean hovered = rect.contains(mouseX, mouseY);
            // Selection outranks hover for the border colour.
            int border = selectedPanel ? PANEL_SELECTED : (hovered ? -1 : PANEL_BORDER);
            drawPanelFrame(graphics, rect, border);
            graphics.pose().pushPose();
            // Translate, scale, translate back scales about the panel's top-left. At scale 2, a
            // point drawn at left+10 lands at left+20, so the unscaled content fills the scaled
            // frame.
            graphics.pose().translate(rect.left, rect.top, 0.0F);
            graphics.pose().scale(panelScale, panelScale, 1.0F);
            graphics.pose().translate(-rect.left, -rect.top, 0.0F);

            switch (element) {
                case MANA -> drawManaPreview(graphics, contentRect);
                case MANA_NUMBER -> drawManaNumberPreview(graphics, contentRect);
                case DASH -> drawDashPreview(graphics, contentRect);
                case MAGIC -> drawTextPanelPreview(graphics, contentRect, "Magic",
                        CloverMagicClientState.activeMagicName());
                case TRANSFORMATION_TIMER -> drawTransformationTimerPreview(graphics, contentRect);
                case SKILL -> drawTextPanelPreview(graphics, contentRect, "Skill",
                        CloverSkillClientState.selectedSkillName());
                case MANA_METHOD -> drawManaMethodPreview(graphics, contentRect);
                case SPELL -> drawSpellPanelPreview(graphics, contentRect);
                case GRIMOIRE_SLOT -> drawGrimoireSlotPreview(graphics, contentRect);
                case MISSION -> drawMissionPreview(graphics, contentRect);
                case PARTY -> drawTextPanelPreview(graphics, contentRect, "Party", "Player  20/20");
            }
            graphics.pose().popPose();
            // The handle is drawn after popPose so it stays the same size at any scale.
            if (selectedPanel) {
                drawResizeHandle(graphics, rect);
            }
        }
    }

    private void drawResizeHandle(GuiGraphics graphics, Rect rect) {
        // An 8-pixel square in the bottom-right corner, clamped so it never starts outside a panel
        // smaller than 8 pixels.
        int left = Math.max(rect.left, rect.right - 8);
        int top = Math.max(rect.top, rect.bottom - 8);
        graphics.fill(left, top, rect.right, rect.bottom, PANEL_SELECTED);
        graphics.fill(left + 2, top + 2, rect.right, rect.bottom, -16314083);
    }

    private boolean isResizeHandle(Rect rect, double mouseX, double mouseY) {
        // The accepted zone runs from 10 pixels inside to 2 pixels past the bottom-right corner, a
        // little larger than the drawn handle.
        return mouseX >= rect.right - 10 && mouseX < rect.right + 2
                && mouseY >= rect.bottom - 10 && mouseY < rect.bottom + 2;
    }

    private void drawPanelFrame(GuiGraphics graphics, Rect rect, int border) {
        // Three nested fills: a 2-pixel coloured border, a 1-pixel dark ring, then the panel
        // background.
        graphics.fill(rect.left - 2, rect.top - 2, rect.right + 2, rect.bottom + 2, border);
        graphics.fill(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, -872415232);
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, PANEL_BG);
    }

    private void drawManaPreview(GuiGraphics graphics, Rect rect) {
        int mana = CloverMagicClientState.mana();
        int maxMana = CloverMagicClientState.maxMana();
        // The mana/max ratio is clamped to 0–1 so a current value above max cannot overfill the
        // bar.
        float fill = Mth.clamp(mana / (float) maxMana, 0.0F, 1.0F);
        int barWidth = 12;
        int barHeight = 54;
        // The resource name sits 11 pixels above the bar, outside the panel frame.
        graphics.drawString(font, CloverMagicClientState.resourceName(), rect.left - 1, rect.top - 11,
                CloverResourceBarRenderer.labelColor(), true);
        CloverResourceBarRenderer.drawVertical(graphics, rect.left, rect.top, barWidth, barHeight, fill);
    }

    private void drawManaNumberPreview(GuiGraphics graphics, Rect rect) {
        graphics.drawString(font, CloverMagicClientState.resourceText(), rect.left + 2, rect.top + 2,
                CloverResourceBarRenderer.numberColor(), true);
    }

    private void drawDashPreview(GuiGraphics graphics, Rect rect) {
        int textureSize = 32;
        int iconSize = 24;
        // A 32-pixel texture drawn at 24 pixels, so the scale is 0.75.
        float scale = iconSize / (float) textureSize;
        graphics.pose().pushPose();
        graphics.pose().translate(rect.left, rect.top, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.blit(DASH_LOGO_TEXTURE, 0, 0, 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
        // The cooldown overlay shows while a use cooldown is running or when no charges remain.
        if (CloverDashClientState.useCooldownTicks() > 0 || CloverDashClientState.charges() <= 0) {
            graphics.blit(DASH_COOLDOWN_TEXTURE, 0, 0, 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
        }
        graphics.pose().popPose();

        // maxCharges is floored at 1 and charges are clamped into 0..max, so at least one pip is
        // always laid out.
        int maxCharges = Math.max(1, CloverDashClientState.maxCharges());
        int charges = Mth.clamp(CloverDashClientState.charges(), 0, maxCharges);
        int pipWidth = 6;
        int pipGap = 2;
        int totalWidth = maxCharges * pipWidth + (maxCharges - 1) * pipGap;
        // Pips are centred under the icon. With 3 charges, the total width is 3*6 + 2*2 = 22, so
        // pipX = left + 12 - 11 = left + 1, and pipY = top + 19.
        int pipX = rect.left + iconSize / 2 - totalWidth / 2;
        int pipY = rect.top + iconSize - 5;
        for (int i = 0; i < maxCharges; i++) {
            int px = pipX + i * (pipWidth + pipGap);
            graphics.fill(px - 1, pipY - 1, px + pipWidth + 1, pipY + 3, -1442707438);
            graphics.fill(px, pipY, px + pipWidth, pipY + 2, i < charges ? -8787457 : -14536387);
        }
    }

    private void drawTextPanelPreview(GuiGraphics graphics, Rect rect, String label, String value) {
        graphics.drawString(font, label, rect.left + 8, rect.top + 5, -7938049, false);
        // Values are trimmed to the width minus 16, leaving 8 pixels of padding on each side.
        graphics.drawString(font, fit(value, rect.width() - 16), rect.left + 8, rect.top + 16, -1, true);
        graphics.fill(rect.left, rect.bottom - 1, rect.right, rect.bottom, -8919297);
    }

    private void drawManaMethodPreview(GuiGraphics graphics, Rect rect) {
        graphics.drawString(font, "Method", rect.left + 8, rect.top + 5, -2569217, false);
        graphics.drawString(font, fit(CloverManaMethodClientState.modeName(), rect.width() - 16), rect.left + 8, rect.top + 16,
                -1, true);
        graphics.drawString(font, fit(CloverManaMethodClientState.runesText(), rect.width() - 16), rect.left + 8, rect.top + 27,
                -1647105, true);
        graphics.fill(rect.left, rect.bottom - 1, rect.right, rect.bottom, -6587137);
    }

    private void drawTransformationTimerPreview(GuiGraphics graphics, Rect rect) {
        // Fixed sample text; this preview does not read live transformation state.
        String name = "Kikongan";
        String timer = "Time Left: 5:00";
        graphics.drawCenteredString(font, name, (rect.left + rect.right) / 2, rect.top + 5, -14387);
        graphics.drawCenteredString(font, timer, (rect.left + rect.right) / 2, rect.top + 16, -1);
        graphics.fill(rect.left + 1, rect.top + 28, rect.right - 1, rect.top + 30, -8709195);
        graphics.drawCenteredString(font, "Rage: 62 / 100", (rect.left + rect.right) / 2, rect.top + 32, -26010);
        graphics.fill(rect.left + 1, rect.top + 42, rect.right - 1, rect.top + 44, -26010);
    }

    private void drawSpellPanelPreview(GuiGraphics graphics, Rect rect) {
        String details = spellDetailsPreview();
        graphics.drawString(font, "Spell", rect.left + 8, rect.top + 5, -7938049, false);
        graphics.drawString(font, fit(CloverMagicClientState.selectedSpellName(), rect.width() - 16), rect.left + 8, rect.top + 16,
                -1, true);
        graphics.drawString(font, fit(details, rect.width() - 16), rect.left + 8, rect.top + 27, -4596504, true);
        graphics.fill(rect.left, rect.bottom - 1, rect.right, rect.bottom, -8919297);
    }

    private void drawGrimoireSlotPreview(GuiGraphics graphics, Rect rect) {
        if (CloverGrimoireSlotClientState.twoGrimoires()) {
            // Two 22-pixel slots with a 4-pixel gap span 48 pixels, matching the two-grimoire
            // width in defaultRect; centerX 24 centres the label over the pair.
            int leftX = rect.left;
            int rightX = rect.left + 26;
            int centerX = rect.left + 24;
            graphics.drawCenteredString(font, "G", centerX, rect.top - 10, -1);
            graphics.fill(leftX, rect.top, leftX + 22, rect.top + 22, -869651926);
            graphics.fill(rightX, rect.top, rightX + 22, rect.top + 22, -869651926);
            ItemStack first = GrimoireItem.createForMagicType(
                    CloverGrimoireSlotClientState.magicType(),
                    CloverGrimoireSlotClientState.fourLeaf(),
                    CloverGrimoireSlotClientState.fourLeafGlow(),
                    1.0F,
                    1.0F,
                    1.0F
            );
            ItemStack second = GrimoireItem.createForMagicType(
                    CloverGrimoireSlotClientState.secondMagicType(),
                    CloverGrimoireSlotClientState.secondFourLeaf(),
                    CloverGrimoireSlotClientState.fourLeafGlow(),
                    1.0F,
                    1.0F,
                    1.0F
            );
            graphics.renderItem(first, leftX + 3, rect.top + 3);
            graphics.renderItem(second, rightX + 3, rect.top + 3);
            return;
        }
        graphics.drawCenteredString(font, "G", rect.left + 11, rect.top - 10, -1);
        graphics.fill(rect.left, rect.top, rect.left + 22, rect.top + 22, -869651926);
        // With no grimoire, the active magic type is used, floored at 0 so a negative value is
        // never passed on.
        ItemStack stack = GrimoireItem.createForMagicType(
                CloverGrimoireSlotClientState.hasGrimoire() ? CloverGrimoireSlotClientState.magicType() : Math.max(0, CloverMagicClientState.activeMagicType()),
                CloverGrimoireSlotClientState.fourLeaf(),
                CloverGrimoireSlotClientState.fourLeafGlow(),
                1.0F,
                1.0F,
                1.0F
        );
        graphics.renderItem(stack, rect.left + 3, rect.top + 3);
        graphics.renderItemDecorations(font, stack, rect.left + 3, rect.top + 3);
    }

    private void drawMissionPreview(GuiGraphics graphics, Rect rect) {
        graphics.drawString(font, "MISSION", rect.left + 13, rect.top + 7, -9248632, true);
        // Rows are 48 pixels apart starting at top+18, and row counts how many have been drawn so
        // far.
        int row = 0;
        if (CloverGrimoireTowerMissionClientState.active()) {
            int y = rect.top + 18 + row * 48;
            graphics.drawString(font, "Visit the Grimoire Tower", rect.left + 13, y + 1, -1, true);
            graphics.drawString(font, fit(CloverGrimoireTowerMissionClientState.locationText(), rect.width() - 26),
                    rect.left + 13, y + 13, -3090465, true);
            if (CloverGrimoireTowerMissionClientState.hasTarget() && Minecraft.getInstance().player != null) {
                graphics.drawString(font, CloverGrimoireTowerMissionClientState.distanceText(Minecraft.getInstance().player),
                        rect.left + 13, y + 25, PANEL_SELECTED, true);
            }
            row++;
        }
        // drawRows returns the number of rows it used, so the mission rows that follow continue
        // below them.
        row += CloverQuestTrackingClientState.drawRows(graphics, rect.left + 13, rect.top + 18 + row * 48);
        for (int mission = 0; mission < CloverMissionData.missionCount(); mission++) {
            // Mereoleona trial missions and missions the player has not accepted are skipped.
            if (CloverMissionData.isMereoleonaTrialMission(mission)
                    || !CloverProgressionClientState.missionAccepted(mission)) {
                continue;
            }
            int y = rect.top + 18 + row * 48;
            graphics.drawString(font, fit(CloverProgressionClientState.missionTitle(mission), rect.width() - 26),
                    rect.left + 13, y + 1, -1, true);
            // Objectives wrap to at most two lines at y+13 and y+25, leaving y+37 for progress.
            // For example, the third row starts at top + 18 + 2*48 = top + 114.
            List<String> objectiveLines = wrap(CloverProgressionClientState.missionObjective(mission), rect.width() - 26, 2);
            for (int line = 0; line < objectiveLines.size(); line++) {
                graphics.drawString(font, objectiveLines.get(line), rect.left + 13, y + 13 + line * 12,
                        -3090465, true);
            }
            graphics.drawString(font, "Progress: " + CloverProgressionClientState.missionProgress(mission)
                    + "/" + CloverProgressionClientState.missionTarget(mission), rect.left + 13, y + 37, PANEL_SELECTED, true);
            row++;
        }
        // Placeholder text is shown only when the tower mission, tracked quests and accepted
        // missions together produced no rows.
        if (row == 0) {
            graphics.drawString(font, "No active mission", rect.left + 13, rect.top + 21, -1, true);
            graphics.drawString(font, "Accept a contract", rect.left + 13, rect.top + 33, -3090465, true);
        }
        graphics.fill(rect.left, rect.bottom - 1, rect.right, rect.bottom, -9248632);
    }

    private void drawBottomBar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Recomputed each frame, so the button hit-test rectangles follow window resizes. Each
        // button is 112 wide with a 20-pixel gap centred on the screen.
        int buttonY = height - 32;
        this.resetButton = new Rect(width / 2 - 122, buttonY, width / 2 - 10, buttonY + 20);
        this.doneButton = new Rect(width / 2 + 10, buttonY, width / 2 + 122, buttonY + 20);
        drawButton(graphics, resetButton, "Reset All", resetButton.contains(mouseX, mouseY));
        drawButton(graphics, doneButton, "Done", doneButton.contains(mouseX, mouseY));
    }

    private void drawButton(GuiGraphics graphics, Rect rect, String label, boolean hovered) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, hovered ? BUTTON_HOVER : BUTTON_BG);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, PANEL_SELECTED);
        graphics.drawCenteredString(font, label, (rect.left + rect.right) / 2, rect.top + 6, BUTTON_TEXT);
    }

    /**
     * The stored position defaults to the default rectangle's top-left, and the size is the base
     * size times scale, rounded and at least 1. For example, a 24x24 base at 1.5 becomes 36x36.
     */
    private Rect positionedRect(CloverClientSettings.HudElement element) {
        Rect base = defaultRect(element);
        CloverClientSettings.HudPosition position = CloverClientSettings.position(element, base.left, base.top);
        float scale = CloverClientSettings.scale(element);
        int width = Math.max(1, Math.round(base.width() * scale));
        int height = Math.max(1, Math.round(base.height() * scale));
        return new Rect(position.x(), position.y(), position.x() + width, position.y() + height);
    }

    /**
     * Defaults depend on screen size, font widths and live client state, so they are recomputed on
     * every call rather than cached.
     */
    private Rect defaultRect(CloverClientSettings.HudElement element) {
        return switch (element) {
            case MANA -> new Rect(14, height - 84, 28, height - 30);
            case MANA_NUMBER -> manaNumberDefault();
            case DASH -> new Rect(width / 2 - 12, height - 86, width / 2 + 12, height - 62);
            case MAGIC -> textPanelDefault("Mode", "Combat", height - 115);
            case TRANSFORMATION_TIMER -> transformationTimerDefault();
            case SKILL -> textPanelDefault("Skill", CloverSkillClientState.selectedSkillName(), height - 83);
            case MANA_METHOD -> manaMethodDefault();
            case SPELL -> spellPanelDefault(height - 51);
            // The width is 48 when two grimoires are shown and 22 otherwise, matching
            // drawGrimoireSlotPreview.
            case GRIMOIRE_SLOT -> new Rect(defaultGrimoireSlotX(), height - 23, defaultGrimoireSlotX()
                    + (CloverGrimoireSlotClientState.twoGrimoires() ? 48 : 22), height - 1);
            case MISSION -> new Rect(10, 10, 270, 10 + CloverMissionHudClientState.panelHeight());
            case PARTY -> new Rect(width - 157, 24, width - 4, 90);
        };
    }

    private Rect transformationTimerDefault() {
        String name = "Kikongan";
        String timer = "Time Left: 5:00";
        String rage = "Rage: 100 / 100";
        // At least 112 wide, or the widest sample line plus 16; "100 / 100" is used as the widest
        // rage text.
        int width = Math.max(112, Math.max(font.width(name), Math.max(font.width(timer), font.width(rage))) + 16);
        Rect magicBase = textPanelDefault("Mode", "Combat", height - 115);
        CloverClientSettings.HudPosition magicPosition = CloverClientSettings.position(
                CloverClientSettings.HudElement.MAGIC, magicBase.left, magicBase.top);
        // The default is anchored to MAGIC's current position: its right edge lines up with
        // MAGIC's unscaled right edge and its top sits 49 pixels above. Moving MAGIC therefore
        // moves this default.
        int x = magicPosition.x() + magicBase.width() - width;
        int y = magicPosition.y() - 49;
        return new Rect(x, y, x + width, y + 45);
    }

    private Rect manaMethodDefault() {
        Rect methodBase = methodPanelDefault(0);
        // MANA_METHOD chains off the timer's position the same way, sitting 45 pixels above it, so
        // moving MAGIC shifts both defaults.
        Rect timerBase = transformationTimerDefault();
        CloverClientSettings.HudPosition timerPosition = CloverClientSettings.position(
                CloverClientSettings.HudElement.TRANSFORMATION_TIMER, timerBase.left, timerBase.top);
        int x = timerPosition.x() + timerBase.width() - methodBase.width();
        int y = timerPosition.y() - 45;
        return new Rect(x, y, x + methodBase.width(), y + methodBase.height());
    }

    private Rect manaNumberDefault() {
        String value = CloverMagicClientState.resourceText();
        int x = 32;
        int y = height - 40;
        // The width is the resource text plus 4 pixels of padding, and the height is 13.
        return new Rect(x, y, x + font.width(value) + 4, y + 13);
    }

    /**
     * The caller passes 0 and uses only the size, placing y itself.
     */
    private Rect methodPanelDefault(int y) {
        int width = Math.max(font.width("Method"), Math.max(font.width("Pursue Target"),
                font.width("Runes: 0/3  Next: 10s"))) + 16;
        // Right-aligned, with 12 pixels between the panel and the screen's right edge.
        int x = this.width - width - 12;
        return new Rect(x, y, x + width, y + 38);
    }

    private Rect spellPanelDefault(int y) {
        String details = spellDetailsPreview();
        int width = Math.max(font.width("Spell"), Math.max(font.width(CloverMagicClientState.selectedSpellName()),
                font.width(details))) + 16;
        int x = this.width - width - 12;
        return new Rect(x, y, x + width, y + 39);
    }

    private String spellDetailsPreview() {
        return "Cost: " + CloverMagicClientState.spellManaCost()
                + "  Cooldown: " + CloverMagicData.format(CloverMagicClientState.selectedSpellCooldownMaxTicks())
                + "  Cast: " + CloverMagicData.format(CloverMagicClientState.selectedSpellCastTicks());
    }

    private Rect textPanelDefault(String label, String value, int y) {
        int width = Math.max(font.width(label), font.width(value)) + 16;
        int x = this.width - width - 12;
        return new Rect(x, y, x + width, y + 28);
    }

    private int defaultGrimoireSlotX() {
        // The left edge of a centred 182-pixel hotbar. Right-handed players get the slot 4 pixels
        // past the hotbar's right end; otherwise it sits 26 pixels left of the hotbar (22 wide
        // plus a 4-pixel gap).
        int hotbarLeft = width / 2 - 91;
        Minecraft minecraft = Minecraft.getInstance();
        boolean mainHandRight = minecraft.options.mainHand().get() == HumanoidArm.RIGHT;
        return mainHandRight ? hotbarLeft + 186 : hotbarLeft - 26;
    }

    /**
     * Null becomes empty and text that fits is returned unchanged; otherwise characters are
     * dropped from the end until text plus "..." fits. If no prefix fits, "..." alone is returned
     * even if it is wider than maxWidth.
     */
    private String fit(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        String fitted = text;
        while (!fitted.isEmpty() && font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    /**
     * Greedy word wrap. Blank or null text gives one empty line so callers always have a line to
     * draw.
     */
    private java.util.List<String> wrap(String text, int maxWidth, int maxLines) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (text == null || text.isBlank()) {
            lines.add("");
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Once maxLines-1 lines are filled, no further breaks happen, so every remaining word
            // goes onto the last line even if it overflows maxWidth.
            if (line.length() > 0 && font.width(candidate) > maxWidth && lines.size() < maxLines - 1) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        // A final guard that keeps the result to at most maxLines lines.
        return lines.size() > maxLines ? lines.subList(0, maxLines) : lines;
    }

    private void returnToSettings() {
        Minecraft.getInstance().setScreen(CloverGrimoireScreen.settings(returnMagicType));
    }

    private record Panel(CloverClientSettings.HudElement element, Rect rect) {
    }

    /**
     * Screen-space box with exclusive right and bottom edges, so width and height are simple
     * differences and contains is half-open.
     */
    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }
}
