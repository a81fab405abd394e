/*
 * Shows the player's stored grimoire copies as up to ten slots and, when the payload carries an
 * offer with a token, compares a chosen stored copy against the incoming one side by side. The
 * constructor derives the name-sorted copy list, the incoming type and the starting selection.
 * init then lays out slots, paging and answer buttons from the current size, selection and page,
 * and every click changes that state and calls rebuildWidgets so init runs again. render only
 * reads the layout fields and wrapped spell lines that init left behind. A pending offer is
 * answered either by Replace with the selected type or by onClose with -1.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverCopyLibraryPayload;
import net.ixnetix.network.CloverCopyResponse;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverCopyLibraryScreen extends Screen {
    private final Screen parent;
    private final CloverCopyLibraryPayload snapshot;
    private final List<Integer> copies = new ArrayList<>();
    private final int incoming;
    private int selected;
    private int page;
    private int left;
    private int top;
    private int span;
    private int details;
    private int bottom;
    private int rows;
    private List<FormattedCharSequence> storedLines;
    private List<FormattedCharSequence> incomingLines;

    public static void open(CloverCopyLibraryPayload data) {
        Minecraft mc = Minecraft.getInstance();
        // Reopening while this screen is already shown reuses its parent, so repeated payloads
        // replace the screen instead of nesting, and closing still returns to the screen that was
        // open first.
        Screen parent = mc.screen instanceof CloverCopyLibraryScreen old ? old.parent : mc.screen;
        mc.setScreen(new CloverCopyLibraryScreen(parent, data));
    }

    private CloverCopyLibraryScreen(Screen parent, CloverCopyLibraryPayload data) {
        super(Component.literal("Copied Grimoires"));
        this.parent = parent;
        this.snapshot = data;
        // Incoming is -1 when the offer has no token, which turns this into a plain browse view
        // with one column and a Back button.
        this.incoming = data.offer().hasUUID("token") ? CloverMagicData.findMagicType(data.offer().getString("magic")) : -1;
        // Walking the alphabetical order keeps the stored copies sorted by name, so slot positions
        // follow that order rather than the order of the library tag.
        for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
            int type = CloverMagicData.alphabeticalMagicTypeAt(i);
            if (data.library().contains(CloverMagicData.magicId(type))) copies.add(type);
        }
        // Selection starts on the stored copy of the incoming type if there is one; otherwise it
        // starts on the first copy only when nothing is offered, so an offer of a new type begins
        // with nothing selected and Replace disabled until a slot is picked.
        this.selected = copies.contains(incoming) ? incoming
                : !copies.isEmpty() && incoming < 0 ? copies.getFirst() : -1;
    }

    @Override
    protected void init() {
        // The panel is at most 550 wide and 270 tall, centred with a small margin; the slot grid
        // splits the inner width into five cells, so a 550-wide panel gives cells of 106.
        span = Math.min(width - 10, 550);
        left = (width - span) / 2;
        int heightUsed = Math.min(height - 6, 270);
        top = (height - heightUsed) / 2;
        bottom = top + heightUsed;
        int cell = (span - 16) / 5;
        for (int i = 0; i < 10; i++) {
            int type = i < copies.size() ? copies.get(i) : -1;
            String name = type < 0 ? "Empty" : CloverMagicData.magicName(type);
            // Names wider than the cell minus 8 are cut to the cell minus 16 and given an
            // ellipsis, leaving room for it and the padding; the tooltip still shows the full
            // name.
            String label = font.width(name) > cell - 8 ? font.plainSubstrByWidth(name, cell - 16) + "…" : name;
            // Ten fixed slots in two rows of five, where i % 5 is the column and i / 5 the row; a
            // click selects that type, returns to the first page and rebuilds the whole layout.
            Button slot = button(left + 8 + i % 5 * cell, top + 22 + i / 5 * 19, cell - 2, 18, label, () -> {
                selected = type;
                page = 0;
                rebuildWidgets();
            });
            // Empty slots stay inactive so they cannot change the selection, and the selected slot
            // is tinted gold.
            slot.active = type >= 0;
            if (type >= 0) {
                slot.setTooltip(Tooltip.create(Component.literal(name)));
                if (type == selected) slot.setFGColor(0xFFEDBC55);
            }
        }
        details = top + 63;
        // Text columns span the full inner width when nothing is offered and half of it otherwise;
        // lines are wrapped 8 narrower than the column.
        int column = incoming < 0 ? span - 20 : (span - 26) / 2;
        int heading = font.lineHeight;
        // The library maps each magic id to a spell bitmask, and the offer carries its own mask
        // under spells; with no selection the stored mask is 0.
        storedLines = spellLines(selected, selected < 0 ? 0 : snapshot.library().getInt(CloverMagicData.magicId(selected)), column - 8);
        incomingLines = spellLines(incoming, snapshot.offer().getInt("spells"), column - 8);
        // Rows per page are the space below both heading lines and above the button bar divided by
        // the line pitch; a 270-tall panel with a 9-pixel font gives (207 - 28 - 18 - 8) / 11 =
        // 13, and never fewer than 1.
        rows = Math.max(1, (bottom - 28 - details - 2 * heading - 8) / (heading + 2));
        // Both columns share one page index, so the page count follows the longer list; the clamp
        // matters after choosing a copy with fewer lines.
        int pages = Math.max(1, (Math.max(storedLines.size(), incomingLines.size()) + rows - 1) / rows);
        page = Math.min(page, pages - 1);
        if (pages > 1) {
            button(left + 8, bottom - 23, 20, 18, "<", () -> {
                page--;
                rebuildWidgets();
            }).active = page > 0;
            button(left + 30, bottom - 23, 20, 18, ">", () -> {
                page++;
                rebuildWidgets();
            }).active = page + 1 < pages;
        }
        // The right-hand button closes through onClose, which declines any pending offer.
        button(left + span - 86, bottom - 23, 78, 18, incoming < 0 ? "Back" : "Keep current", this::onClose);
        // Replace answers with the selected type and returns to the parent directly, bypassing
        // onClose so no decline follows; when the incoming type is already stored, only that same
        // copy can be overwritten.
        if (incoming >= 0) button(left + span - 169, bottom - 23, 80, 18, "Replace", () -> {
            respond(selected);
            minecraft.setScreen(parent);
        }).active = selected >= 0 && (!copies.contains(incoming) || selected == incoming);
    }

    private Button button(int x, int y, int w, int h, String label, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(label), b -> action.run()).bounds(x, y, w, h).build());
    }

    /**
     * Each set bit i of the mask adds the wrapped name of spell i, so mask 0b101 lists spells 0
     * and 2; a negative type gives an empty list.
     */
    private List<FormattedCharSequence> spellLines(int type, int mask, int width) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        if (type >= 0) for (int i = 0; i < CloverMagicData.spellCount(type); i++)
            if ((mask & 1 << i) != 0)
                lines.addAll(font.split(Component.literal(CloverMagicData.spellName(type, i)), width));
        return lines;
    }

    private void column(GuiGraphics g, int x, int w, String heading, int type, List<FormattedCharSequence> lines) {
        g.drawString(font, heading, x, details, 0xFF684626, false);
        if (type < 0) {
            g.drawWordWrap(font, Component.literal(copies.isEmpty() ? "Touch a grimoire to add your first copy." : "Select a stored copy to compare."),
                    x, details + 12, w - 5, 0xFF3A291C);
            return;
        }
        g.drawString(font, font.plainSubstrByWidth(CloverMagicData.magicName(type), w), x, details + font.lineHeight + 2,
                0xFF301D11, false);
        for (int i = 0; i < rows && i + page * rows < lines.size(); i++)
            g.drawString(font, lines.get(i + page * rows), x,
                    details + 2 * font.lineHeight + 6 + i * (font.lineHeight + 2), 0xFF34271C, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(left, top, left + span, bottom, 0xFF593B23);
        g.fill(left + 2, top + 2, left + span - 2, bottom - 2, 0xFFF0DDB7);
        g.drawString(font, title, left + 9, top + 8, 0xFF452A16, false);
        String count = copies.size() + " / 10";
        g.drawString(font, count, left + span - 9 - font.width(count), top + 8, 0xFF684626, false);
        int w = incoming < 0 ? span - 20 : (span - 26) / 2;
        column(g, left + 10, w, "Stored copy", selected, storedLines);
        if (incoming >= 0) {
            // A one-pixel divider down the middle separates the stored and incoming columns.
            g.fill(left + span / 2, details, left + span / 2 + 1, bottom - 27, 0xFFBFA57C);
            column(g, left + span / 2 + 7, w, "Incoming copy", incoming, incomingLines);
        }
        super.render(g, mx, my, partial);
    }

    /**
     * Left empty so the panel fill in render is the only backdrop and the world stays visible
     * around it.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }

    private void respond(int slot) {
        // The offer's token ties the answer to that offer; the second value is a magic type, or -1
        // to keep the current copies.
        PacketDistributor.sendToServer(new CloverCopyResponse(snapshot.offer().getUUID("token"), slot));
    }

    @Override
    public void onClose() {
        // Escape and the Back or Keep current button both end here; a pending offer is declined
        // with -1 before returning to the parent.
        if (incoming >= 0) respond(-1);
        minecraft.setScreen(parent);
    }
}
