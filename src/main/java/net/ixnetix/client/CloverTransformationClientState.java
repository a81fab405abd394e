/*
 * Client-side cache of the transformation state that the server pushes in cooldown sync payloads,
 * read by the wheel and other client code. updateCooldowns overwrites the cooldown slots, the
 * active form, its start tick and the rage value, then stamps the wall-clock time so cooldownTicks
 * can count down locally between packets. The player's selection is kept here and is checked
 * against the discovered-transformation mask on every read. matchesMagic ties a form to a magic
 * type and consults current spirit bonds for spirit dive forms.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverTransformationCooldownSyncPayload;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.client.Minecraft;

public final class CloverTransformationClientState {
    /**
     * Last chosen form; it can go stale when the unlock mask changes, which
     * selectedTransformation() repairs on read.
     */
    private static int selectedTransformation = 0;
    private static int activeTransformation = -1;
    /**
     * Level game time when the current active form was first seen; 0 while none is active.
     */
    private static long activeTransformationStartTick;
    private static int kikonganRage;
    /**
     * Remaining ticks per form as of the last sync, indexed by transformation id; slots the
     * payload never names stay 0.
     */
    private static final int[] cooldownTicks = new int[CloverTransformationData.transformationCount()];
    private static long lastCooldownUpdateMillis = System.currentTimeMillis();

    private CloverTransformationClientState() {
    }

    public static boolean matchesMagic(int transformation, int magicType) {
        if (!CloverTransformationData.isSpiritDive(transformation)) {
            return CloverTransformationData.requiredMagicType(transformation) == magicType;
        }
        // Spirit dive forms match when any bonded Spirit is compatible with the magic's id, or is
        // Sylph with spirit_wind or Salamander with spirit_fire; otherwise they fall back to the
        // form's own required magic type.
        for (CloverBondStatusPayload.Entry entry : CloverBondClientState.entries()) {
            if (entry.kind().equals("Spirit")) {
                var spirit = CloverSpiritData.Spirit.byId(entry.name());
                if (spirit != null && (spirit.compatible(CloverMagicData.magicId(magicType))
                        || spirit == CloverSpiritData.Spirit.SYLPH
                            && "spirit_wind".equals(CloverMagicData.magicId(magicType))
                        || spirit == CloverSpiritData.Spirit.SALAMANDER
                            && "spirit_fire".equals(CloverMagicData.magicId(magicType)))) {
                    return true;
                }
            }
        }
        return CloverTransformationData.requiredMagicType(transformation) == magicType;
    }

    public static int selectedTransformation() {
        int unlockedIndex = CloverTransformationData.unlockedIndexOf(CloverMagicClientState.discoveredTransformationMask(), selectedTransformation);
        if (unlockedIndex >= 0) {
            return selectedTransformation;
        }
        // The stored selection is no longer unlocked, so this takes the form at unlocked position
        // 0 and remembers it; if nothing is unlocked, the negative result is returned and the
        // stored value is left alone.
        int firstUnlocked = CloverTransformationData.transformationAtUnlockedIndex(CloverMagicClientState.discoveredTransformationMask(), 0);
        if (firstUnlocked >= 0) {
            selectedTransformation = firstUnlocked;
        }
        return firstUnlocked;
    }

    public static void setSelectedTransformation(int transformation) {
        if (!CloverTransformationData.isUnlocked(CloverMagicClientState.discoveredTransformationMask(), transformation)) {
            return;
        }
        selectedTransformation = transformation;
    }

    public static String selectedTransformationName() {
        return CloverTransformationData.transformationName(selectedTransformation());
    }

    /**
     * Picks a label in priority order: active form 16 for any magic, active form 5 only for dark
     * magic, then the selection if it matches and is unlocked, then the lowest-numbered matching
     * unlocked form, else "None".
     */
    public static String selectedTransformationName(int magicType) {
        int active = activeTransformation();
        if (active == 16) {
            return CloverTransformationData.transformationName(active);
        }
        if (active == 5 && magicType == CloverMagicData.findMagicType("dark")) {
            return CloverTransformationData.transformationName(active);
        }
        int selected = selectedTransformation();
        if (selected >= 0
                && matchesMagic(selected, magicType)
                && CloverTransformationData.isUnlocked(CloverMagicClientState.discoveredTransformationMask(), selected)) {
            return CloverTransformationData.transformationName(selected);
        }
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount(); transformation++) {
            if (matchesMagic(transformation, magicType)
                    && CloverTransformationData.isUnlocked(CloverMagicClientState.discoveredTransformationMask(), transformation)) {
                return CloverTransformationData.transformationName(transformation);
            }
        }
        return "None";
    }

    public static int activeTransformation() {
        return activeTransformation;
    }

    public static long activeTransformationStartTick() {
        return activeTransformationStartTick;
    }

    public static int kikonganRage() {
        return kikonganRage;
    }

    public static int cooldownTicks(int transformation) {
        if (transformation < 0 || transformation >= cooldownTicks.length) {
            return 0;
        }
        // Converts elapsed milliseconds to 50 ms ticks and clamps at zero and at int range; e.g.
        // 200 stored ticks and 3000 ms since the sync give 60 elapsed ticks, so 140 remain.
        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - lastCooldownUpdateMillis) / 50L);
        return Math.max(0, cooldownTicks[transformation] - (int) Math.min(Integer.MAX_VALUE, elapsedTicks));
    }

    /**
     * Payload fields map to fixed slots, negatives clamped to 0; the single spirit dive value
     * fills slots 7, 12 and 13.
     */
    public static void updateCooldowns(CloverTransformationCooldownSyncPayload payload) {
        cooldownTicks[11] = Math.max(0, payload.slashArmorTicks());
        cooldownTicks[0] = Math.max(0, payload.blackFormTicks());
        cooldownTicks[1] = Math.max(0, payload.berserkModeTicks());
        cooldownTicks[2] = Math.max(0, payload.devilUnionTicks());
        cooldownTicks[3] = Math.max(0, payload.trueDevilUnionTicks());
        cooldownTicks[4] = Math.max(0, payload.lightningBattleFiendTicks());
        cooldownTicks[6] = Math.max(0, payload.hellfireIncarnateTicks());
        cooldownTicks[15] = Math.max(0, payload.guardianTicks());
        cooldownTicks[9] = Math.max(0, payload.mermaidTicks());
        cooldownTicks[8] = Math.max(0, payload.valkyrieTicks());
        cooldownTicks[7] = Math.max(0, payload.spiritDiveTicks());
        cooldownTicks[13] = Math.max(0, payload.spiritDiveTicks());
        cooldownTicks[12] = Math.max(0, payload.spiritDiveTicks());
        int previousActive = activeTransformation;
        activeTransformation = payload.activeTransformation();
        // The start tick resets only when a new non-negative form appears and a level is loaded,
        // so repeated syncs of the same form keep the original start.
        if (activeTransformation >= 0 && activeTransformation != previousActive && Minecraft.getInstance().level != null) {
            activeTransformationStartTick = Minecraft.getInstance().level.getGameTime();
        } else if (activeTransformation < 0) {
            activeTransformationStartTick = 0L;
        }
        if (Minecraft.getInstance().player != null) {
            // For forms 9, 8, 4, 6 and any spirit dive, the id plus one goes into persistent data
            // (form 8 is stored as 9); any other value, including -1, removes the key.
            if (activeTransformation == 9
                    || activeTransformation == 8
                    || CloverTransformationData.isSpiritDive(activeTransformation)
                    || activeTransformation == 4
                    || activeTransformation == 6) {
                Minecraft.getInstance().player.getPersistentData().putInt("ixnetix_active_transformation", activeTransformation + 1);
            } else {
                Minecraft.getInstance().player.getPersistentData().remove("ixnetix_active_transformation");
            }
        }
        kikonganRage = Math.max(0, Math.min(100, payload.kikonganRage()));
        // Stamped last so cooldownTicks measures elapsed time from this sync.
        lastCooldownUpdateMillis = System.currentTimeMillis();
    }
}
