/*
 * Shows the player's visible magic types on a radial wheel and switches the active one. Slots are
 * the visible types in alphabetical order; unlockedCount, magicTypeAtUnlockedIndex and
 * unlockedIndexOf each rescan that list through visible, so slot numbers match across them.
 * Hovering a slot, pressing its number key and selectNextMagic all end in selectMagic. selectMagic
 * refuses temporary union magic, and refuses any switch while such magic is active. Otherwise it
 * informs the server and updates local state at once.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicSelectPayload;
import net.ixnetix.network.CloverTwinUnion;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverMagicTypeWheelScreen extends CloverWheelScreen {
    public CloverMagicTypeWheelScreen() {
        super(Component.literal("Black Clover Magic Wheel"), 88);
    }

    @Override
    protected int optionCount() {
        return unlockedCount();
    }

    @Override
    protected int selectedIndex() {
        // Falls back to slot 0 when neither the hovered nor the active type has a slot, which
        // unlockedIndexOf reports as -1.
        return Math.max(0, unlockedIndexOf(
                hoveredMagic < 0 ? CloverMagicClientState.activeMagicType() : hoveredMagic));
    }

    @Override
    protected void setSelectedIndex(int index) {
        int magic = magicTypeAtUnlockedIndex(index);
        // Hovering selects immediately, so staying on one slot sends at most one selection.
        if (magic == hoveredMagic)
            return;
        // Set even for a type selectMagic will refuse, so the centre text can explain the refusal.
        hoveredMagic = magic;
        selectMagic(magic);
    }

    @Override
    protected void clearHoveredSelection() {
        hoveredMagic = -1;
    }

    /**
     * -1 when nothing is hovered; otherwise a magic type id, not a slot index.
     */
    private int hoveredMagic = -1;

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        int digit = numberShortcutIndex(key);
        // A number key picks its slot and closes only when the type is selectable; a refused pick
        // still consumes the key and leaves the wheel open.
        if (digit >= 0 && digit < optionCount()) {
            hoveredMagic = magicTypeAtUnlockedIndex(digit);
            if (selectable(hoveredMagic)) {
                selectMagic(hoveredMagic);
                onClose();
            }
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    static void selectNextMagic() {
        if (CloverTwinUnion.temporaryMagic(CloverMagicClientState.activeMagicType()))
            return;
        int count = unlockedCount();
        int current = unlockedIndexOf(CloverMagicClientState.activeMagicType());
        // Walks forward from the current slot with wrap-around and takes the first selectable
        // type. If the active type has no slot, current is -1 and step 1 lands on slot 0; with no
        // slots the loop doesn't run.
        for (int step = 1; step <= count; step++) {
            int next = magicTypeAtUnlockedIndex((current + step) % count);
            if (selectable(next)) {
                selectMagic(next);
                return;
            }
        }
    }

    private static void selectMagic(int magicType) {
        if (!selectable(magicType))
            return;
        if (CloverMagicClientState.activeMagicType() == magicType)
            return;
        // Local state changes even without a connection, so the wheel reflects the choice without
        // a server reply.
        if (Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(new CloverMagicSelectPayload(magicType), new CustomPacketPayload[0]);
        CloverMagicClientState.setActiveMagicTypeLocal(magicType);
    }

    @Override
    protected String optionName(int index) {
        return CloverMagicData.magicName(magicTypeAtUnlockedIndex(index));
    }

    @Override
    protected String optionShortName(int index) {
        return CloverMagicData.magicShortName(magicTypeAtUnlockedIndex(index));
    }

    @Override
    protected String centerName() {
        if (hoveredMagic >= 0)
            return CloverMagicData.magicName(hoveredMagic);
        return CloverMagicClientState.activeMagicType() < 0 ? "No Magic Equipped"
                : CloverMagicClientState.activeMagicName();
    }

    @Override
    protected String centerSubtitle() {
        // Explains a refused hover: union magic itself is equipped elsewhere, and any other type
        // is blocked while union magic is active.
        if (hoveredMagic >= 0 && !selectable(hoveredMagic)
                && hoveredMagic != CloverMagicClientState.activeMagicType())
            return CloverTwinUnion.temporaryMagic(hoveredMagic) ? "Use the Transformations wheel" : "End Devil Union to switch";
        return "Magic Type";
    }

    @Override
    protected boolean isActive(int index) {
        return magicTypeAtUnlockedIndex(index) == CloverMagicClientState.activeMagicType();
    }

    @Override
    protected String iconStatusText(int index) {
        int magic = magicTypeAtUnlockedIndex(index);
        // Union magic that isn't active is tagged "UNION" in place of the default status text.
        if (CloverTwinUnion.temporaryMagic(magic) && !isActive(index))
            return "UNION";
        return super.iconStatusText(index);
    }

    private static boolean selectable(int magic) {
        return magic >= 0 && !CloverTwinUnion.temporaryMagic(magic)
                && !CloverTwinUnion.temporaryMagic(CloverMagicClientState.activeMagicType());
    }

    public static boolean visible(int magic) {
        // Union magic ids map to union forms; such a type shows if unlocked or if the bond state
        // holds its form.
        int form = switch (CloverMagicData.magicId(magic)) {
            case "union_lilith" -> 101;
            case "union_naamah" -> 102;
            case "union_twins" -> 103;
            default -> -1;
        };
        if (form >= 0)
            return CloverMagicClientState.isUnlocked(magic)
                    || CloverBondClientState.unionForm(form) != null;
        LocalPlayer p = Minecraft.getInstance().player;
        // Other types must be unlocked; spirit_wind also needs to be copied, or the player to be
        // in creative mode or in a Spirit Dive transformation.
        return CloverMagicClientState.isUnlocked(magic)
                && (CloverMagicClientState.isCopied(magic)
                        || !"spirit_wind".equals(CloverMagicData.magicId(magic))
                        || p != null && (p.isCreative()
                                || CloverTransformationData.isSpiritDive(CloverTransformationClientState.activeTransformation())));
    }

    private static int unlockedCount() {
        int count = 0;
        for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
            int magicType = CloverMagicData.alphabeticalMagicTypeAt(i);
            if (visible(magicType))
                count++;
        }
        return count;
    }

    /**
     * Linear scan over every magic type in alphabetical order, counting only visible ones, so slot
     * n is the n-th visible type.
     */
    private static int magicTypeAtUnlockedIndex(int unlockedIndex) {
        int count = 0;
        for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
            int magicType = CloverMagicData.alphabeticalMagicTypeAt(i);
            if (visible(magicType)) {
                if (count == unlockedIndex)
                    return magicType;
                count++;
            }
        }
        // -1 when the slot lies past the last visible type.
        return -1;
    }

    private static int unlockedIndexOf(int magicType) {
        int count = 0;
        for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
            int sortedMagicType = CloverMagicData.alphabeticalMagicTypeAt(i);
            if (visible(sortedMagicType)) {
                if (sortedMagicType == magicType)
                    return count;
                count++;
            }
        }
        // -1 when the type isn't visible, which callers treat as having no slot.
        return -1;
    }
}
