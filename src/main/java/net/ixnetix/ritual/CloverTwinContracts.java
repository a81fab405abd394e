/*
 * Keeps each player's devil contracts and companion preferences as integer bitmasks in the
 * player's profile tag from CloverSocialData, where bit 1 is frost (Lilith) and bit 2 is cinder
 * (Naamah). Contract and preference writes mark the saved data dirty and then sync the player, and
 * writes that can change companions also call CloverTwinCompanions.update so the entities follow
 * at once. Union form ids 101 to 103 map onto aspect masks 1 to 3, and addEntries turns the
 * contracts held into bond status entries.
 */
package net.ixnetix.ritual;

import java.util.List;

import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.network.CloverTwinUnion;
import net.ixnetix.social.CloverSocialData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CloverTwinContracts {
    public static final String LILITH = "Lilith";
    public static final String NAAMAH = "Naamah";
    public static final String TWINS = "Twin Devil Union";
    /**
     * formAspect maps the Union forms in this range to aspect masks.
     */
    public static final int FIRST_UNION_FORM = 101;
    public static final int LAST_UNION_FORM = 103;

    /**
     * Keys in the profile tag: WON and BOUND each hold a contract bitmask, READY holds a long, and
     * VISIBLE and NORMAL hold per-aspect preference bitmasks.
     */
    private static final String WON = "twin_contracts_won";
    private static final String BOUND = "twin_contracts_bound";
    private static final String READY = "twin_union_ready_at";
    private static final String VISIBLE = "twin_companion_visible";
    private static final String NORMAL = "twin_companion_normal";

    private CloverTwinContracts() {
    }

    public static int formAspect(int form) {
        // For example, 101 gives 1 (frost), 102 gives 2 (cinder) and 103 gives 3 (both); any other
        // form gives 0.
        return form >= FIRST_UNION_FORM && form <= LAST_UNION_FORM ? form - FIRST_UNION_FORM + 1 : 0;
    }

    public static String contractName(int form) {
        return switch (formAspect(form)) {
            case CloverTwinRitual.FROST -> LILITH;
            case CloverTwinRitual.CINDER -> NAAMAH;
            case CloverTwinRitual.FROST | CloverTwinRitual.CINDER -> TWINS;
            // Forms outside the Union range get an empty name.
            default -> "";
        };
    }

    private static CompoundTag data(ServerPlayer player) {
        // The writers below put values into this tag and then mark CloverSocialData dirty.
        return CloverSocialData.get(player.server).profile(player.getUUID());
    }

    public static long readyAt(ServerPlayer player) {
        // A missing key reads as 0.
        return data(player).getLong(READY);
    }

    public static void cooldown(ServerPlayer player, long ready) {
        data(player).putLong(READY, ready);
        CloverSocialData.get(player.server).setDirty();
    }

    /** Grants the contract and announces it only when it was not already held. */
    public static void win(ServerPlayer player, int aspect) {
        // This is checked before granting, so the message is sent only if the whole aspect set was
        // not already held; for aspect 3 it is also sent when just one of the two contracts was
        // held.
        boolean newVictory = !canActivate(player, aspect);
        grant(player, aspect);
        if (newVictory) {
            String devils = aspect == (CloverTwinRitual.FROST | CloverTwinRitual.CINDER)
                    ? LILITH + " and " + NAAMAH
                    : aspect == CloverTwinRitual.FROST ? LILITH : NAAMAH;
            player.sendSystemMessage(Component.literal(
                    "Master-servant contract formed with " + devils + ". Devil Union is available in Transformations."));
        }
    }

    public static boolean canActivate(ServerPlayer player, int aspect) {
        CompoundTag data = data(player);
        // A bit set in either mask counts as held.
        int contracts = data.getInt(WON) | data.getInt(BOUND);
        // Only masks 1 to 3 are accepted, and every requested bit must be held. For example,
        // contracts 1 with aspect 3 gives 1 & 3 = 1, not 3, so the result is false.
        return aspect >= CloverTwinRitual.FROST && aspect <= (CloverTwinRitual.FROST | CloverTwinRitual.CINDER)
                && (contracts & aspect) == aspect;
    }

    public static void grant(ServerPlayer player, int aspect) {
        CompoundTag data = data(player);
        data.putInt(WON, data.getInt(WON) | aspect);
        data.putInt(BOUND, data.getInt(BOUND) | aspect);
        CloverSocialData.get(player.server).setDirty();
        CloverSpiritServerHandler.sync(player);
    }

    public static void revoke(ServerPlayer player, int aspect) {
        // An active Union that uses any revoked aspect is ended before the bits are cleared.
        if ((CloverTwinUnion.aspect(player) & aspect) != 0) CloverTwinUnion.end(player, true);
        CompoundTag data = data(player);
        data.putInt(WON, data.getInt(WON) & ~aspect);
        data.putInt(BOUND, data.getInt(BOUND) & ~aspect);
        CloverSocialData.get(player.server).setDirty();
        // Companions are re-checked at once; companionVisible now fails for the revoked aspects,
        // so their companions are discarded.
        CloverTwinCompanions.update(player);
        CloverSpiritServerHandler.sync(player);
    }

    public static boolean companionVisible(ServerPlayer player, int aspect) {
        // Needs both the contract and the visibility bit; a new contract has its visibility bit
        // unset, so its companion starts hidden.
        return canActivate(player, aspect) && (data(player).getInt(VISIBLE) & aspect) != 0;
    }

    static boolean companionNormal(ServerPlayer player, int aspect) {
        // An unset bit means the small familiar form.
        return (data(player).getInt(NORMAL) & aspect) != 0;
    }

    public static void setCompanionVisibility(ServerPlayer player, int aspect, boolean visible) {
        setCompanionPreference(player, aspect, VISIBLE, visible);
    }

    public static void setCompanionForm(ServerPlayer player, int aspect, boolean normal) {
        setCompanionPreference(player, aspect, NORMAL, normal);
    }

    private static void setCompanionPreference(ServerPlayer player, int aspect, String key, boolean enabled) {
        // Only a single aspect that the player holds is accepted; mask 3 or an aspect not held
        // returns with nothing changed.
        if (aspect != CloverTwinRitual.FROST && aspect != CloverTwinRitual.CINDER
                || !canActivate(player, aspect)) return;
        CompoundTag profile = data(player);
        int mask = profile.getInt(key);
        // Sets or clears only this aspect's bit. For example, enabling frost on mask 2 gives 3,
        // and disabling cinder on mask 3 gives 1.
        profile.putInt(key, enabled ? mask | aspect : mask & ~aspect);
        CloverSocialData.get(player.server).setDirty();
        CloverTwinCompanions.update(player);
        CloverSpiritServerHandler.sync(player);
    }

    public static void addEntries(ServerPlayer player, List<CloverBondStatusPayload.Entry> entries) {
        for (int aspect : new int[]{CloverTwinRitual.FROST, CloverTwinRitual.CINDER}) {
            if (!canActivate(player, aspect)) continue;
            boolean ice = aspect == CloverTwinRitual.FROST;
            // This is an equality test, not a bit test, so during a combined Union (3) neither
            // single entry shows as active.
            boolean active = CloverTwinUnion.aspect(player) == aspect;
            String stage = active ? "union" : "bound";
            // The companion state string joins visible or hidden with _real or _familiar, so a new
            // contract reads hidden_familiar.
            entries.add(new CloverBondStatusPayload.Entry("Devil", ice ? LILITH : NAAMAH,
                    ice ? "Demon Ice" : "Demon Fire",
                    ice ? "Control space with frost and stop advancing enemies."
                            : "Pressure enemies with a rush of demon fire.",
                    active ? "Master-servant contract. Union active." : "Master-servant contract", 0, 0,
                    "Use this Devil Union in the Transformations menu.",
                    ice ? "Ice Needles, Frozen Grasp, Ice Eruption, Ice Body"
                            : "Cinder Bolts, Cinder Shackle, Demon Fire Torrent, Fire Body",
                    ice ? 0xff81d8ff : 0xffff76ae, stage, 0, 0, "",
                    (companionVisible(player, aspect) ? "visible" : "hidden")
                            + (companionNormal(player, aspect) ? "_real" : "_familiar"), "twin_union", 0, 0, 0, ""));
        }
        // The combined entry is added only when both contracts are held.
        if (canActivate(player, CloverTwinRitual.FROST | CloverTwinRitual.CINDER)) {
            String stage = CloverTwinUnion.aspect(player) == (CloverTwinRitual.FROST | CloverTwinRitual.CINDER) ? "union" : "bound";
            entries.add(new CloverBondStatusPayload.Entry("Devil", TWINS, "Demon Ice and Fire",
                    "Manifest Lilith on your right and Naamah on your left.",
                    stage.equals("union") ? "Union active" : "Both master-servant contracts bound", 0, 0,
                    "Use the combined form in Transformations, or choose either devil individually.",
                    "All eight spells. 15% mana to enter and 0.9% per second.", 0xffca8bee, stage, 0, 0, "", "", "twin_union", 0, 0, 0, ""));
        }
    }
}
