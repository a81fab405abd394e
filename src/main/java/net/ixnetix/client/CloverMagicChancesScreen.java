/*
 * Lets a player edit awakening weights one group at a time, then hands the whole edited array and
 * lock set to a save callback. The constructor copies the weights and locks into a draft. select
 * slices one group out of that draft by its offset and size and turns it into chances in
 * hundredths of a percent, so 10,000 means 100%. Typing redistributes the remaining share through
 * CloverMagicPercentages. storeGroup writes the slice back before a tab switch and on Done. Lock,
 * tab, page and toggle changes call rebuildWidgets, because init builds every widget from this
 * state.
 */
package net.ixnetix.client;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.BitSet;
import java.util.function.BiConsumer;

import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMagicPercentages;
import net.ixnetix.network.CloverMagicChancesPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverMagicChancesScreen extends Screen {
    private final Screen parent;
    /**
     * Full weight array as received; Done compares the draft against it to decide whether to save
     * at all.
     */
    private final int[] originalSettings;
    /**
     * Working copy of every group's weights; only storeGroup writes into it.
     */
    private final int[] draft;
    private final BitSet draftLocks;
    private CloverMagicChances.Group group = CloverMagicChances.Group.MAGIC;
    /**
     * originalWeights is the current group's raw slice of draft; initial is the chance array
     * derived from it on select, used to tell whether the group was touched.
     */
    private int[] originalWeights, initial;
    private final BitSet initialLocks;
    /**
     * Locks of the current group only, indexed from 0 rather than from the group's offset.
     */
    private BitSet locked;
    private int[] chances;
    /**
     * Array each keystroke redistributes from, kept while one field stays in use, so typing 1, 12
     * and then 12.5 all start from the same values instead of from the previous keystroke's
     * result.
     */
    private int[] editBasis;
    /**
     * -1 means no field has been edited since the last init.
     */
    private int editing = -1;
    private EditBox[] fields;
    /**
     * True while edit writes computed values into the other fields, so their filters accept the
     * text and their responders return at once instead of re-entering edit.
     */
    private boolean refreshing;
    private final BiConsumer<int[], BitSet> save;
    private int page, rows;

    public CloverMagicChancesScreen(Screen parent, int[] weights, BitSet locks, BiConsumer<int[], BitSet> save) {
        super(Component.literal("Magic Chances"));
        this.parent = parent;
        this.initialLocks = (BitSet) locks.clone();
        this.draftLocks = (BitSet) locks.clone();
        this.originalSettings = weights.clone();
        this.draft = weights.clone();
        this.save = save;
        select(CloverMagicChances.Group.MAGIC);
    }

    /**
     * Switches groups without saving the previous one, so callers run storeGroup first; get(from,
     * to) returns a new BitSet, so lock changes reach draftLocks only through storeGroup.
     */
    private void select(CloverMagicChances.Group next) {
        group = next;
        int start = next.offset();
        originalWeights = Arrays.copyOfRange(draft, start, start + next.size());
        locked = draftLocks.get(start, start + next.size());
        // The Hybrid pool keeps its raw 0/1 flags instead of percentages.
        initial = next == CloverMagicChances.Group.HYBRID ? originalWeights.clone()
                : CloverMagicPercentages.distribute(originalWeights, -1, 0);
        chances = initial.clone();
        // Each group opens on its first page.
        page = 0;
    }

    /**
     * Chances are copied back only when they differ from initial, so an untouched group keeps its
     * raw weights in draft rather than percentages computed from them; locks are written back
     * every time.
     */
    private void storeGroup() {
        int start = group.offset();
        if (!Arrays.equals(initial, chances)) System.arraycopy(chances, 0, draft, start, chances.length);
        for (int i = 0; i < chances.length; i++) draftLocks.set(start + i, locked.get(i));
    }

    public static void openInGame(int[] weights, BitSet locks) {
        // With a null parent, closing returns to the game; the payload carries the edited arrays
        // along with the weights and locks the screen opened with.
        Minecraft.getInstance().setScreen(new CloverMagicChancesScreen(null, weights, locks,
                (changes, newLocks) -> PacketDistributor.sendToServer(new CloverMagicChancesPayload(changes, newLocks,
                        weights, locks), new CustomPacketPayload[0])));
    }

    /**
     * Turns hundredths into percent text: 1250 gives "12.5", 5000 gives "50", 7 gives "0.07".
     */
    private static String format(int units) {
        return java.math.BigDecimal.valueOf(units, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Share not held by locked entries, in hundredths: locks at 2500 and 1000 leave 6500.
     * BitSet.stream yields the indices of set bits, which are mapped to their chances.
     */
    private int available() {
        return 10_000 - locked.stream().map(i -> chances[i]).sum();
    }

    /**
     * Allows up to three whole digits and two decimals with either separator, and no value above
     * what the locks leave; partial text such as "" or "12." passes so typing can continue.
     */
    private boolean validInput(String value) {
        if (!value.matches("[0-9]{0,3}([.,][0-9]{0,2})?")) return false;
        return parse(value) <= available();
    }

    /**
     * "12,5" becomes "12.5" and then 1250; empty text and a lone separator count as 0.
     */
    private static int parse(String value) {
        value = value.replace(',', '.');
        if (value.isEmpty() || value.equals(".")) return 0;
        return new java.math.BigDecimal(value).movePointRight(2).intValueExact();
    }

    private void edit(int index, String text) {
        // Returns early for programmatic updates, locked rows and disabled fields, which keeps the
        // setValue loop below from calling back into this method.
        if (refreshing || locked.get(index) || !fields[index].active) return;
        if (index != editing) {
            editing = index;
            // An untouched, unlocked group redistributes from the stored weights, otherwise from the current chances.
            editBasis = locked.isEmpty() && Arrays.equals(chances, initial) ? originalWeights : chances;
        }
        // Recomputed from editBasis on every keystroke, using the edited index, its parsed value
        // and the current locks.
        chances = CloverMagicPercentages.distribute(editBasis, index, parse(text), locked);
        refreshing = true;
        // Only rows on the current page have a field, and the others stay null until a rebuild
        // reads them from chances; the edited field keeps the user's own text.
        for (int i = 0; i < fields.length; i++) if (i != index && fields[i] != null)
            fields[i].setValue(format(chances[i]));
        refreshing = false;
    }

    @Override
    protected void init() {
        // A rebuild replaces every field, so the edit basis is captured again on the next
        // keystroke.
        editing = -1;
        fields = new EditBox[chances.length];
        // Rows that fit between header and footer, at least one: a height of 300 gives (300 − 127)
        // / 23 = 7 rows.
        rows = Math.max(1, ((height - 127) / 23));
        // With 20 entries and 7 rows, lastPage is 19 / 7 = 2, which makes three pages; page is
        // clamped because a resize can lower lastPage.
        int lastPage = (chances.length - 1) / rows;
        page = Math.min(page, lastPage);
        int x = width / 2;
        // Labels are picked by ordinal, so their order must follow the Group declaration order.
        String[] tabs = {"Magic", "Race", "Status", "Hybrid pool"};
        for (var next : CloverMagicChances.Group.values()) {
            var tab = addRenderableWidget(Button.builder(Component.literal(tabs[next.ordinal()]), button -> {
                // The open slice is stored before switching, or its edits would never reach draft.
                storeGroup();
                select(next);
                rebuildWidgets();
            }).bounds(x - 124 + 62 * next.ordinal(), 23, 61, 18).build());
            tab.active = group != next;
        }

        for (int row = 0; row < rows && page * rows + row < chances.length; row++) {
            int index = page * rows + row;
            if (group == CloverMagicChances.Group.HYBRID) {
                // Hybrid entries are 0/1 flags; the button writes the opposite flag into chances
                // and rebuilds so the label follows.
                boolean allowed = chances[index] != 0;
                var widget = addRenderableWidget(Button.builder(Component.literal(allowed ? "Allowed" : "Excluded"), button -> {
                    chances[index] = allowed ? 0 : 1;
                    rebuildWidgets();
                }).bounds(x + 4, 65 + row * 23, 96, 20).build());
                // Entries whose playable origin magic has the id anti_magic can't be toggled.
                widget.active = !CloverMagicData.magicId(CloverMagicData.playableOriginMagicTypeAt(index)).equals("anti_magic");
                continue;
            }
            EditBox field = new EditBox(font, x + 4, 66 + row * 23, 54, 18,
                    Component.literal(name(index) + " percentage"));
            fields[index] = field;
            field.setMaxLength(6);
            field.setValue(format(chances[index]));
            // Text from edit or on a locked row always passes; typed text must satisfy validInput.
            field.setFilter(value -> refreshing || locked.get(index) || validInput(value));
            field.setResponder(value -> edit(index, value));
            // Editable only while unlocked, with share left and at least two unlocked rows, since
            // a lone unlocked row has no other entry to trade share with.
            field.active = !locked.get(index) && available() > 0 && chances.length - locked.cardinality() > 1;
            field.setEditable(field.active);
            addRenderableWidget(field);
            int lockedIndex = index;
            addRenderableWidget(Button.builder(Component.literal(locked.get(index) ? "Unlock" : "Lock"), button -> {
                locked.flip(lockedIndex);
                rebuildWidgets();
            }).bounds(x + 74, 65 + row * 23, 47, 20).build());
        }

        addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(x - 100, height - 54, 40, 20).build()).active = page > 0;
        addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(x + 60, height - 54, 40, 20).build()).active = page < lastPage;
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(x - 100, height - 28, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> {
            // Stores the open group first, then saves copies only if a weight or lock changed;
            // Cancel only closes, dropping the draft.
            storeGroup();
            if (!Arrays.equals(originalSettings, draft) || !draftLocks.equals(initialLocks))
                save.accept(draft.clone(), (BitSet) draftLocks.clone());
            onClose();
        }).bounds(x + 4, height - 28, 96, 20).build());
    }

    private String name(int index) {
        return group.label(index);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = width / 2;
        graphics.drawCenteredString(font, title, x, 9, 0xFFFFD45A);
        // The free share is shown for every group except Hybrid and Status.
        String hint = group == CloverMagicChances.Group.HYBRID ? "Allowed magic can fill either Hybrid slot."
                : group == CloverMagicChances.Group.STATUS ? "Human social status chances"
                : "Unlocked chances share " + format(available()) + "% of the total.";
        graphics.drawCenteredString(font, hint, x, 48, 0xFFCCCCCC);
        for (int row = 0; row < rows && page * rows + row < chances.length; row++) {
            int index = page * rows + row;
            int y = 71 + row * 23;
            graphics.drawString(font, name(index), x - 122, y, 0xFFFFFFFF);
            if (group != CloverMagicChances.Group.HYBRID)
                graphics.drawString(font, "%", x + 62, y, 0xFFFFD45A);
        }
        // The counter is 1-based: page 0 of three pages shows "1 / 3".
        graphics.drawCenteredString(font, page + 1 + " / " + ((chances.length - 1) / rows + 1),
                x, height - 48, 0xFFFFFFFF);
    }
}
