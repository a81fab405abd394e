/*
 * Runs a spell-selection wheel for the active magic type by filling in the option hooks of
 * CloverWheelScreen, plus an edit mode that lists every spell in cycle order so the player can
 * click a spell to hide or show it, or drag it to a new slot. Each render takes a snapshot of the
 * spell list for the current magic type and mode into frameSpells. While that snapshot still
 * matches the current magic type and mode, the option hooks read from it; otherwise they ask
 * CloverClientSettings directly. The mouse press, drag and release handlers share
 * hoveredEditIndex, draggedEditIndex and draggingSpell. A press records a start point, moving six
 * pixels turns it into a reorder, and the release either moves the spell or toggles whether it is
 * hidden.
 */
package net.ixnetix.client;

import java.util.Arrays;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class CloverSpellWheelScreen extends CloverWheelScreen {
    private static final int EDIT_BUTTON_WIDTH = 82;
    private static final int EDIT_BUTTON_HEIGHT = 18;

    /**
     * When false, the wheel shows only unlocked spells that are not hidden; when true, it shows
     * the full listed order with lock and ON/OFF status.
     */
    private boolean editMode;
    /**
     * Snapshot from the last render; because cached() needs it to be non-null, every hook uses
     * live settings until the first render.
     */
    private int[] frameSpells;
    private int frameMagic = -1;
    private boolean frameEdit;

    /**
     * The snapshot is valid only while the magic type and edit mode are unchanged since render, so
     * toggling edit mode in mouseClicked makes the hooks use live lookups until the next frame.
     */
    private boolean cached() {
        return frameSpells != null && frameMagic == CloverMagicClientState.activeMagicType()
                && frameEdit == editMode;
    }

    /**
     * -1 means no slot is hovered; in edit mode setSelectedIndex writes this instead of changing
     * the selected spell.
     */
    private int hoveredEditIndex = -1;
    /**
     * Slot where the current press began, or -1 when no press is in progress; draggingSpell turns
     * true only after the pointer has moved far enough.
     */
    private int draggedEditIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private boolean draggingSpell;

    public CloverSpellWheelScreen() {
        super(Component.literal("Black Clover Spell Wheel"), 82);
    }

    @Override
    protected int optionCount() {
        int magicType = CloverMagicClientState.activeMagicType();
        // In edit mode the count includes locked and hidden spells; otherwise it counts only the
        // visible ones.
        if (cached()) {
            return frameSpells.length;
        }
        return editMode ? CloverClientSettings.listedSpellCount(magicType) : CloverClientSettings.visibleSpellCount(magicType);
    }

    @Override
    protected int selectedIndex() {
        int magicType = CloverMagicClientState.activeMagicType();
        int count = optionCount();
        if (cached()) {
            // The hovered slot wins in edit mode; Math.max keeps the upper bound at 0 for an empty
            // list, so clamp never gets a negative upper bound.
            if (editMode && hoveredEditIndex >= 0) return Mth.clamp(hoveredEditIndex, 0, Math.max(0, count - 1));
            // If the selected spell is filtered out of the snapshot, for example because it is
            // hidden, slot 0 is reported.
            for (int i = 0; i < count; i++) if (frameSpells[i] == CloverMagicClientState.selectedSpell()) return i;
            return 0;
        }
        // Returns early because count - 1 would be -1 in the clamp below.
        if (count <= 0) return 0;
        if (editMode) {
            int selectedOrderIndex = CloverClientSettings.cycleIndexOf(magicType, CloverMagicClientState.selectedSpell());
            return Mth.clamp(hoveredEditIndex >= 0 ? hoveredEditIndex : selectedOrderIndex, 0, count - 1);
        }
        int visibleIndex = CloverClientSettings.visibleIndexOf(magicType, CloverMagicClientState.selectedSpell());
        return visibleIndex >= 0 ? visibleIndex : 0;
    }

    @Override
    protected void setSelectedIndex(int index) {
        int magicType = CloverMagicClientState.activeMagicType();
        if (editMode) {
            // Hovering in edit mode only records the slot, so browsing the edit list never
            // switches the equipped spell.
            hoveredEditIndex = Mth.clamp(index, 0, Math.max(0, CloverClientSettings.listedSpellCount(magicType) - 1));
            return;
        }
        // An out-of-range index falls back to the settings lookup; a negative result means there
        // is no spell there, and the selection is left unchanged.
        int spell = cached() && index >= 0 && index < frameSpells.length ? frameSpells[index] : CloverClientSettings.visibleSpellAt(magicType, index);
        if (spell >= 0) CloverMagicClientState.setSelectedSpell(spell);
    }

    @Override
    protected String optionName(int index) {
        int magicType = CloverMagicClientState.activeMagicType();
        int spell = realSpellIndex(index);
        return CloverMagicClientState.isSpellUnlocked(magicType, spell)
                ? CloverMagicClientState.displaySpellName(magicType, spell)
                : "Undiscovered Spell";
    }
    @Override
    protected String optionShortName(int index) {
        int magicType = CloverMagicClientState.activeMagicType();
        int spell = realSpellIndex(index);
        return CloverMagicClientState.isSpellUnlocked(magicType, spell)
                ? CloverMagicData.spellShortName(magicType, spell)
                : "???";
    }
    @Override
    protected int cooldownTicks(int index) {
        return CloverMagicClientState.spellCooldownTicks(CloverMagicClientState.activeMagicType(), realSpellIndex(index));
    }

    @Override
    protected int cooldownMaxTicks(int index) {
        return CloverMagicClientState.spellCooldownMaxTicks(CloverMagicClientState.activeMagicType(), realSpellIndex(index));
    }

    @Override
    protected boolean isActive(int index) {
        return !editMode && CloverMagicClientState.spellActive(CloverMagicClientState.activeMagicType(), realSpellIndex(index));
    }

    @Override
    protected boolean isWarning(int index) {
        // The locked check comes first, so a spell that is both locked and hidden shows as LOCKED
        // rather than OFF.
        if (editMode && !CloverMagicClientState.isSpellUnlocked(CloverMagicClientState.activeMagicType(), realSpellIndex(index))) return true;
        if (editMode) return CloverClientSettings.spellHidden(CloverMagicClientState.activeMagicType(), realSpellIndex(index));
        return super.isWarning(index);
    }

    @Override
    protected String iconStatusText(int index) {
        if (editMode && !CloverMagicClientState.isSpellUnlocked(CloverMagicClientState.activeMagicType(), realSpellIndex(index))) return "LOCKED";
        if (editMode) return CloverClientSettings.spellHidden(CloverMagicClientState.activeMagicType(), realSpellIndex(index)) ? "OFF" : "ON";
        return super.iconStatusText(index);
    }

    @Override
    protected String centerName() {
        if (CloverMagicClientState.activeMagicType() < 0) return "No Magic Equipped";
        if (editMode) {
            int spell = realSpellIndex(selectedIndex());
            if (!CloverMagicClientState.isSpellUnlocked(CloverMagicClientState.activeMagicType(), spell)) return "Undiscovered Spell";
            String state = CloverClientSettings.spellHidden(CloverMagicClientState.activeMagicType(), spell) ? " Hidden" : " Shown";
            return CloverMagicClientState.displaySpellName(CloverMagicClientState.activeMagicType(), spell) + state;
        }
        // With an empty wheel outside edit mode, the two messages tell apart "nothing unlocked"
        // from "everything unlocked is hidden".
        if (optionCount() <= 0) {
            return CloverMagicClientState.unlockedSpellCount(CloverMagicClientState.activeMagicType()) <= 0
                    ? "No Spells Discovered"
                    : "All Discovered Spells Hidden";
        }
        return super.centerName();
    }

    @Override
    protected String centerSubtitle() {
        return editMode ? "Edit Spell Cycle" : CloverMagicClientState.activeMagicName();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The snapshot is taken before super.render so that every hook called while drawing sees
        // one consistent list; for example, order [3,1,4] with spell 1 hidden gives [3,4] outside
        // edit mode.
        frameMagic = CloverMagicClientState.activeMagicType();
        frameEdit = editMode;
        int[] order = CloverClientSettings.listedSpellOrder(frameMagic);
        frameSpells = editMode
                ? order
                : java.util.Arrays.stream(order)
                .filter(spell -> CloverMagicClientState.isSpellUnlocked(frameMagic, spell)
                        && !CloverClientSettings.spellHidden(frameMagic, spell))
                .toArray();
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after the wheel, with the drag label last, so both sit above it (z 700 and 750).
        drawEditButton(graphics, mouseX, mouseY);
        if (draggingSpell && draggedEditIndex >= 0) drawDraggedSpell(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Scale controls take precedence over every other click.
        if (scaleControlClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && inEditButton(mouseX, mouseY)) {
            // Slot indexes mean different things in the two lists, so hover and any pending press
            // are reset, and the selection is moved off a hidden spell before the wheel shows only
            // visible ones.
            editMode = !editMode;
            hoveredEditIndex = -1;
            clearDrag();
            ensureSelectedSpellVisible();
            return true;
        }
        if (button == 0 && editMode && hoveredEditIndex >= 0) {
            int magicType = CloverMagicClientState.activeMagicType();
            int spell = CloverClientSettings.cycleSpellAt(magicType, hoveredEditIndex);
            // Locked spells cannot be pressed, but the click is still consumed.
            if (!CloverMagicClientState.isSpellUnlocked(magicType, spell)) return true;
            draggedEditIndex = hoveredEditIndex;
            dragStartX = mouseX;
            dragStartY = mouseY;
            draggingSpell = false;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && editMode && draggedEditIndex >= 0) {
            double dx = mouseX - dragStartX;
            double dy = mouseY - dragStartY;
            // 36 is the squared distance, so the threshold is 6 pixels; dx 4 and dy 5 give 16 + 25
            // = 41, which starts a drag.
            if (dx * dx + dy * dy >= 36.0) draggingSpell = true;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && editMode && draggedEditIndex >= 0) {
            int magicType = CloverMagicClientState.activeMagicType();
            int fromIndex = draggedEditIndex;
            int toIndex = hoveredEditIndex;
            // A drag released over a slot moves the spell there and hover follows it; a drag
            // released with no hovered slot (-1) only clears the press.
            if (draggingSpell && toIndex >= 0) {
                CloverClientSettings.moveSpell(magicType, fromIndex, toIndex);
                hoveredEditIndex = toIndex;
            } else if (!draggingSpell) {
                int spell = CloverClientSettings.cycleSpellAt(magicType, fromIndex);
                CloverClientSettings.toggleSpellHidden(magicType, spell);
                ensureSelectedSpellVisible();
            }
            clearDrag();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected void clearHoveredSelection() {
        // During a drag the hovered slot is kept, because mouseReleased uses it as the drop
        // target.
        if (editMode && !draggingSpell) hoveredEditIndex = -1;
    }

    private int realSpellIndex(int optionIndex) {
        // An out-of-range index maps to spell 0 rather than -1, so callers always get a
        // non-negative spell index.
        if (cached()) return optionIndex >= 0 && optionIndex < frameSpells.length ? frameSpells[optionIndex] : 0;
        int magicType = CloverMagicClientState.activeMagicType();
        if (editMode) {
            int spell = CloverClientSettings.cycleSpellAt(magicType, optionIndex);
            return spell >= 0 ? spell : 0;
        }
        int spell = CloverClientSettings.visibleSpellAt(magicType, optionIndex);
        return spell >= 0 ? spell : 0;
    }

    private void ensureSelectedSpellVisible() {
        int magicType = CloverMagicClientState.activeMagicType();
        int selected = CloverMagicClientState.selectedSpell();
        // Does nothing when there is no selection or the selected spell is shown.
        if (selected < 0 || !CloverClientSettings.spellHidden(magicType, selected)) return;
        // Searches forward (direction 1) from the hidden spell; a result of -1 leaves the
        // selection as it is.
        int visibleSpell = CloverClientSettings.nextVisibleSpell(magicType, selected, 1);
        if (visibleSpell >= 0) CloverMagicClientState.setSelectedSpell(visibleSpell);
    }

    private void drawEditButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = editButtonX();
        int y = editButtonY();
        boolean hovered = inEditButton(mouseX, mouseY);
        // Gold fill while editing; otherwise the fill is lighter when hovered.
        int fill = editMode ? 0xD0D39B28 : hovered ? 0xC02D5D83 : 0xB0162733;
        int border = editMode ? 0xFFFFE68A : 0xFF79C9FF;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 700.0F);
        graphics.fill(x, y, x + EDIT_BUTTON_WIDTH, y + EDIT_BUTTON_HEIGHT, fill);
        // These four 1-pixel strips form the border over the fill.
        graphics.fill(x, y, x + EDIT_BUTTON_WIDTH, y + 1, border);
        graphics.fill(x, y + EDIT_BUTTON_HEIGHT - 1, x + EDIT_BUTTON_WIDTH, y + EDIT_BUTTON_HEIGHT, border);
        graphics.fill(x, y, x + 1, y + EDIT_BUTTON_HEIGHT, border);
        graphics.fill(x + EDIT_BUTTON_WIDTH - 1, y, x + EDIT_BUTTON_WIDTH, y + EDIT_BUTTON_HEIGHT, border);
        String label = editMode ? "Done" : "Edit Cycle";
        graphics.drawCenteredString(font, label, x + EDIT_BUTTON_WIDTH / 2, y + 5, 0xFFFFFFFF);
        graphics.pose().popPose();
    }

    private void drawDraggedSpell(GuiGraphics graphics, int mouseX, int mouseY) {
        int spell = CloverClientSettings.cycleSpellAt(CloverMagicClientState.activeMagicType(), draggedEditIndex);
        String name = CloverMagicClientState.displaySpellName(CloverMagicClientState.activeMagicType(), spell);
        int width = font.width(name) + 10;
        // Offsets the label from the cursor and keeps it 2 px inside the screen; the outer max
        // keeps the clamp range valid when the label is wider than the screen.
        int x = Mth.clamp(mouseX + 10, 2, Math.max(2, this.width - width - 2));
        int y = Mth.clamp(mouseY + 8, 2, Math.max(2, height - 16));
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 750.0F);
        graphics.fill(x, y, x + width, y + 14, 0xE0162733);
        graphics.fill(x, y, x + width, y + 1, 0xFF79C9FF);
        graphics.drawString(font, name, x + 5, y + 3, 0xFFFFFFFF, false);
        graphics.pose().popPose();
    }

    private void clearDrag() {
        draggedEditIndex = -1;
        draggingSpell = false;
    }

    private boolean inEditButton(double mouseX, double mouseY) {
        int x = editButtonX();
        int y = editButtonY();
        return mouseX >= x && mouseX < x + EDIT_BUTTON_WIDTH && mouseY >= y && mouseY < y + EDIT_BUTTON_HEIGHT;
    }

    private int editButtonX() {
        // Places the button left of centre, moving further left as the menu scale grows, but never
        // closer than 4 px to the edge; width 400 at scale 1 gives min(114, 28) = 28.
        return Math.max(4, Math.min(width / 2 - 86, width / 2 - (int) (172.0F * menuScale())));
    }

    private int editButtonY() {
        // Sits 24 px above the scaled top of the wheel, clamped to at least 4 px from the top.
        return Math.max(4, height / 2 - (int) (172.0F * menuScale()) - 24);
    }
}
