/*
 * Shows a paged grid of buttons for picking a magic type and sends the choice to the server. The
 * constructor filters the context's type list through a bitmask and groups the entries by the text
 * before " (" in their names. Group buttons come first; a group with several entries opens its
 * variants, with Back returning to the saved group page, while a single-entry group is chosen at
 * once. Every level or page change rebuilds all widgets in rebuildChoiceButtons, which also places
 * the header that render draws.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireMagicChoicePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverGrimoireMagicChoiceScreen extends Screen {
    private static final int BUTTON_WIDTH = 134;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 8;

    private final List<MagicGroup> groups;
    /**
     * Sent to the server with the choice; it also picks the source list, with 1 reading the
     * playable-origin types and any other value the origin-roll types.
     */
    private final int context;
    /**
     * An index into groups, or -1 while the group list is shown; selectedGroup() treats any
     * out-of-range value as no selection.
     */
    private int selectedGroup = -1;
    private int page;
    /**
     * The group-list page saved when a group is entered and restored by Back.
     */
    private int attributePage;
    /**
     * Set by rebuildChoiceButtons to 42 pixels above the grid; render reads it, so it stays 0
     * until init has run.
     */
    private int headerY;

    public CloverGrimoireMagicChoiceScreen() {
        this(0);
    }

    public CloverGrimoireMagicChoiceScreen(int context) {
        // -1L has every bit set, so no type from 0 to 63 is filtered out.
        this(context, -1L);
    }

    public CloverGrimoireMagicChoiceScreen(int context, long allowedMagic) {
        super(Component.literal("Choose Grimoire Magic"));
        this.context = context;
        this.groups = buildGroups(context, allowedMagic);
    }

    @Override
    protected void init() {
        rebuildChoiceButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen does not pause the game and renderBackground draws nothing, so this
        // translucent fill is the only dimming.
        graphics.fill(0, 0, this.width, this.height, 0xe6000000);
        int centerX = this.width / 2;
        int top = headerY;
        graphics.drawCenteredString(this.font, "GRIMOIRE ATTRIBUTE", centerX + 1, top + 1, 0xdd000000);
        graphics.drawCenteredString(this.font, "GRIMOIRE ATTRIBUTE", centerX, top, 0xffffd45a);
        String subtitle = selectedGroup() == null ? "Choose Attribute" : selectedGroup().name + " Character";
        graphics.drawCenteredString(this.font, subtitle, centerX, top + 18, 0xff86dfff);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void rebuildChoiceButtons() {
        this.clearWidgets();
        MagicGroup group = selectedGroup();
        List<ChoiceButton> choices = new ArrayList<>();
        if (group == null) {
            for (int i = 0; i < groups.size(); i++) {
                MagicGroup magicGroup = groups.get(i);
                int groupIndex = i;
                choices.add(new ChoiceButton(magicGroup.name, button -> chooseGroup(groupIndex)));
            }
        } else {
            for (MagicChoice choice : group.choices) {
                choices.add(new ChoiceButton(choice.label, button -> chooseMagic(choice.magicType)));
            }
        }

        // Uses up to three columns of 134-pixel buttons, with fewer on narrow screens; at width
        // 480, 448 / 142 gives 3 columns and a grid 3 × 134 + 16 = 418 pixels wide.
        int buttonWidth = Math.min(BUTTON_WIDTH, Math.max(1, this.width - 20));
        int columns = Math.max(1, Math.min(3, (this.width - 32) / (buttonWidth + BUTTON_GAP)));
        int gridWidth = columns * buttonWidth + (columns - 1) * BUTTON_GAP;
        int startX = this.width / 2 - gridWidth / 2;
        int footerY = this.height - BUTTON_HEIGHT - 8;
        int desiredRows = (choices.size() + columns - 1) / columns;
        int fullGridHeight = desiredRows * (BUTTON_HEIGHT + BUTTON_GAP) - BUTTON_GAP;
        // The grid starts above the middle of the screen and clear of the footer, but never above
        // y = 54, which keeps room for the header.
        int startY = Math.max(54, Math.min(this.height / 2 - 58, footerY - 8 - fullGridHeight));
        headerY = startY - 42;
        // Counts how many rows fit above the footer, with at least one; this sets the page size,
        // so with 10 choices and 6 per page, lastPage is 1.
        int rows = Math.max(1, (footerY - startY) / (BUTTON_HEIGHT + BUTTON_GAP));
        int pageSize = columns * rows;
        int lastPage = Math.max(0, (choices.size() - 1) / pageSize);
        // Re-clamps the page after a resize or a list switch, so it never points past the last
        // page.
        page = Math.clamp(page, 0, lastPage);

        int first = page * pageSize;
        for (int i = first; i < Math.min(first + pageSize, choices.size()); i++) {
            ChoiceButton choice = choices.get(i);
            int row = (i - first) / columns;
            int col = (i - first) % columns;
            int x = startX + col * (buttonWidth + BUTTON_GAP);
            int y = startY + row * (BUTTON_HEIGHT + BUTTON_GAP);
            this.addRenderableWidget(Button.builder(Component.literal(choice.label), choice.action)
                    .bounds(x, y, buttonWidth, BUTTON_HEIGHT)
                    .build());
        }

        int centerX = this.width / 2;
        // Previous and Next appear only when there is more than one page, and each is greyed out
        // at its end.
        if (lastPage > 0) {
            Button previous = this.addRenderableWidget(Button.builder(Component.literal("Previous"), b -> {
                page--;
                rebuildChoiceButtons();
            }).bounds(centerX - 102, footerY, 64, BUTTON_HEIGHT).build());
            previous.active = page > 0;

            Button next = this.addRenderableWidget(Button.builder(Component.literal("Next"), b -> {
                page++;
                rebuildChoiceButtons();
            }).bounds(centerX + 38, footerY, 64, BUTTON_HEIGHT).build());
            next.active = page < lastPage;
        }

        // Back exists only in the variant view and sits centred between Previous and Next.
        if (group != null) {
            this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> {
                selectedGroup = -1;
                page = attributePage;
                rebuildChoiceButtons();
            }).bounds(centerX - 32, footerY, 64, BUTTON_HEIGHT).build());
        }
    }

    private void chooseGroup(int groupIndex) {
        MagicGroup group = groups.get(groupIndex);
        // A group with one variant skips the variant list and sends that type directly.
        if (group.choices.size() == 1) {
            chooseMagic(group.choices.get(0).magicType);
            return;
        }
        selectedGroup = groupIndex;
        attributePage = page;
        page = 0;
        rebuildChoiceButtons();
    }

    private void chooseMagic(int magicType) {
        // Sends the type together with the context and closes the screen; no check is made here
        // beyond the filtering done at construction.
        PacketDistributor.sendToServer(new CloverGrimoireMagicChoicePayload(magicType, context));
        Minecraft.getInstance().setScreen(null);
    }

    private MagicGroup selectedGroup() {
        return selectedGroup >= 0 && selectedGroup < groups.size() ? groups.get(selectedGroup) : null;
    }

    private static List<MagicGroup> buildGroups(int context, long allowedMagic) {
        // LinkedHashMap keeps attributes in first-seen order, so groups follow the order of the
        // type list.
        Map<String, List<MagicChoice>> grouped = new LinkedHashMap<>();
        List<Integer> magicTypes = new ArrayList<>();
        if (context == 1) {
            for (int i = 0; i < CloverMagicData.playableOriginMagicTypeCount(); i++) {
                magicTypes.add(CloverMagicData.playableOriginMagicTypeAt(i));
            }
        } else {
            for (int i = 0; i < CloverMagicData.originRollMagicTypeCount(); i++) {
                magicTypes.add(CloverMagicData.originRollMagicTypeAt(i));
            }
        }
        for (int magicType : magicTypes) {
            if ((allowedMagic & (1L << magicType)) == 0L) {
                continue;
            }
            String name = CloverMagicData.magicName(magicType);
            // A name of the form "A (B)" goes into group "A" with the label "B"; other names form
            // a group whose label repeats the full name.
            grouped.computeIfAbsent(attributeName(name), key -> new ArrayList<>()).add(new MagicChoice(variantName(name), magicType));
        }

        List<MagicGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<MagicChoice>> entry : grouped.entrySet()) {
            groups.add(new MagicGroup(entry.getKey(), entry.getValue()));
        }
        return groups;
    }

    private static String attributeName(String name) {
        // Uses the text before the first " (", or the whole name when there is none or it starts
        // the string.
        int variantStart = name.indexOf(" (");
        return variantStart > 0 ? name.substring(0, variantStart) : name;
    }

    private static String variantName(String name) {
        int variantStart = name.indexOf(" (");
        // Takes the text between the first " (" and a trailing ")"; without both, the whole name
        // is returned.
        int variantEnd = name.endsWith(")") ? name.length() - 1 : -1;
        return variantStart > 0 && variantEnd > variantStart
                ? name.substring(variantStart + 2, variantEnd)
                : name;
    }

    private record MagicGroup(String name, List<MagicChoice> choices) {
    }

    private record MagicChoice(String label, int magicType) {
    }

    private record ChoiceButton(String label, Button.OnPress action) {
    }
}
