/*
 * Holds the local player's grimoire slot state in static fields, which are filled from a sync
 * payload, and keeps a map of held-grimoire state for other players keyed by UUID. update
 * validates the magic type against CloverMagicData.magicTypeCount() and resets dependent fields
 * when it is invalid. The getters check hasGrimoire() again, so leftover fields read as defaults
 * whenever the magic type is -1. updateHeldState adds or removes one player's entry, and the
 * per-player lookups fall back to defaults for players with no entry.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireSlotSyncPayload;

/** Client-side rendering state for the Grimoire slot and grimoires held by other players. */
public final class CloverGrimoireSlotClientState {
    /**
     * A value of -1 means no grimoire, and most getters gate on this through hasGrimoire().
     */
    private static int magicType = -1;
    private static boolean selected;
    private static boolean fourLeaf;
    /**
     * Starts true, so the glow preference counts as on before the first sync arrives.
     */
    private static boolean fourLeafGlow = true;
    private static float scaleX = 1.0F;
    private static float scaleY = 1.0F;
    private static float scaleZ = 1.0F;

    private static boolean twoGrimoires;
    private static int secondMagicType = -1;
    private static boolean secondFourLeaf;
    /**
     * When set, the grimoire is in entity form and the slot is hidden (see slotVisible).
     */
    private static boolean entityForm;

    private static final Map<UUID, HeldState> HELD_BY_PLAYER = new HashMap<>();

    private CloverGrimoireSlotClientState() {
    }

    public static void update(CloverGrimoireSlotSyncPayload payload) {
        // Out-of-range types collapse to -1; for example, with five magic types, both 5 and -2
        // become -1.
        magicType = payload.magicType() >= 0 && payload.magicType() < CloverMagicData.magicTypeCount() ? payload.magicType() : -1;
        fourLeaf = magicType >= 0 && payload.fourLeaf();
        fourLeafGlow = payload.fourLeafGlow();
        // Scales are clamped only when a grimoire exists and are otherwise reset to 1.
        scaleX = magicType >= 0 ? GrimoireItem.clampScale(payload.scaleX()) : 1.0F;
        scaleY = magicType >= 0 ? GrimoireItem.clampScale(payload.scaleY()) : 1.0F;
        scaleZ = magicType >= 0 ? GrimoireItem.clampScale(payload.scaleZ()) : 1.0F;

        int synchronizedSecondMagic = payload.secondMagicType() >= 0
                && payload.secondMagicType() < CloverMagicData.magicTypeCount()
                ? payload.secondMagicType()
                : -1;
        // A two-grimoire flag whose second type fails validation is dropped, so the second type
        // stays -1.
        twoGrimoires = payload.twoGrimoires() && synchronizedSecondMagic >= 0;
        secondMagicType = twoGrimoires ? synchronizedSecondMagic : -1;
        secondFourLeaf = twoGrimoires && payload.secondFourLeaf();
        entityForm = magicType >= 0 && payload.entityForm();

        // This is the only place update touches selected, so a selection survives syncs while a
        // grimoire is present and is cleared when it is gone.
        if (magicType < 0) {
            selected = false;
            fourLeaf = false;
            scaleX = 1.0F;
            scaleY = 1.0F;
            scaleZ = 1.0F;
        }
    }

    public static boolean hasGrimoire() {
        return magicType >= 0;
    }

    public static boolean slotVisible() {
        return hasGrimoire() && !entityForm;
    }

    public static boolean entityForm() {
        return hasGrimoire() && entityForm;
    }

    public static int magicType() {
        return magicType;
    }

    public static boolean selected() {
        // Because visibility is checked again, an earlier selection reads false once the grimoire
        // is removed or enters entity form.
        return selected && slotVisible();
    }

    public static boolean fourLeaf() {
        return hasGrimoire() && fourLeaf;
    }

    public static boolean fourLeafGlow() {
        // Returns the raw preference even without a grimoire, while visibleFourLeafGlow also
        // requires a four-leaf grimoire.
        return fourLeafGlow;
    }

    public static boolean visibleFourLeafGlow() {
        return fourLeaf() && fourLeafGlow;
    }

    public static float scaleX() {
        return hasGrimoire() ? scaleX : 1.0F;
    }

    public static float scaleY() {
        return hasGrimoire() ? scaleY : 1.0F;
    }

    public static float scaleZ() {
        return hasGrimoire() ? scaleZ : 1.0F;
    }

    public static boolean twoGrimoires() {
        return twoGrimoires && secondMagicType >= 0;
    }

    public static int secondMagicType() {
        return twoGrimoires() ? secondMagicType : -1;
    }

    public static boolean secondFourLeaf() {
        return twoGrimoires() && secondFourLeaf;
    }

    /** A four-leaf Clover counts as a flat +100% luck bonus. */
    public static int fourLeafLuckBonusPercent() {
        return fourLeaf() ? 100 : 0;
    }

    public static void setSelected(boolean selected) {
        // A selection request is ignored while the slot is hidden, so this depends on update
        // having already set a visible grimoire.
        CloverGrimoireSlotClientState.selected = selected && slotVisible();
    }

    public static void updateHeldState(UUID playerId, boolean selected, int magicType, boolean fourLeaf,
                                       boolean fourLeafGlow, float scaleX, float scaleY, float scaleZ) {
        if (playerId == null) {
            return;
        }
        int safeMagicType = magicType >= 0 && magicType < CloverMagicData.magicTypeCount() ? magicType : -1;
        // Only selected entries with a valid type are stored, and anything else removes the
        // player, so the map holds only players currently holding a grimoire.
        if (selected && safeMagicType >= 0) {
            HELD_BY_PLAYER.put(playerId, new HeldState(
                    true,
                    safeMagicType,
                    fourLeaf,
                    fourLeafGlow,
                    GrimoireItem.clampScale(scaleX),
                    GrimoireItem.clampScale(scaleY),
                    GrimoireItem.clampScale(scaleZ)));
        } else {
            HELD_BY_PLAYER.remove(playerId);
        }
    }

    public static boolean selected(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        // Stored entries are always selected, so this amounts to a presence check.
        return state != null && state.selected;
    }

    public static int magicType(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        return state == null ? -1 : state.magicType;
    }

    public static boolean fourLeaf(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        return state != null && state.fourLeaf;
    }

    public static boolean fourLeafGlow(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        // A player with no entry reports glow as true, like the local default, but
        // visibleFourLeafGlow stays false because fourLeaf is false.
        return state == null || state.fourLeafGlow;
    }

    public static boolean visibleFourLeafGlow(UUID playerId) {
        return fourLeaf(playerId) && fourLeafGlow(playerId);
    }

    public static float scaleX(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        return state == null ? 1.0F : state.scaleX;
    }

    public static float scaleY(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        return state == null ? 1.0F : state.scaleY;
    }

    public static float scaleZ(UUID playerId) {
        HeldState state = HELD_BY_PLAYER.get(playerId);
        return state == null ? 1.0F : state.scaleZ;
    }

    private record HeldState(boolean selected, int magicType, boolean fourLeaf, boolean fourLeafGlow,
                             float scaleX, float scaleY, float scaleZ) {
    }
}
