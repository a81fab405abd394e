/*
 * Computes bond-based stat bonuses for spirits and the devil bonds, keyed by the lowercase id that
 * key() returns. Ownership comes from the unlocked-magic mask for devil keys and from the bonded
 * spirit's name for the rest. Bond percent comes from CloverLiebeBond for anti-magic and from
 * spirit data otherwise. The damage and regeneration multipliers use an active Liebe bond first,
 * and otherwise the spirit that matches the active magic through activeKey. enhance copies a
 * bond-status entry and fills its power fields from these values.
 */
package net.ixnetix.progression;

import java.util.Locale;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverSpiritDiveAccess;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.social.CloverSocialData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CloverBondPower {
    /**
     * The four listed names share the "shadow" key. Unknown names give "", which enhance treats as
     * having no bond.
     */
    public static String key(String name) {
        return switch (name) {
            case "Liebe" -> "anti_magic";
            case "Sylph" -> "sylph";
            case "Gnome" -> "gnome";
            case "Undine" -> "undine";
            case "Salamander" -> "salamander";
            case "Leviathan" -> "leviathan";
            case "Gimodelo", "Slotos", "Plumede", "Walgner" -> "shadow";
            default -> "";
        };
    }

    private static CompoundTag data(ServerPlayer player) {
        return CloverSocialData.get(player.server).profile(player.getUUID());
    }

    /**
     * Devil keys are checked against the magic mask. Any other key must equal the bonded spirit's
     * name in lower case, so at most one spirit key is owned at a time.
     */
    public static boolean owns(ServerPlayer player, String key) {
        long mask = CloverMagicServerHandler.getUnlockedMagicMask(player);
        if (key.equals("anti_magic") || key.equals("shadow")) {
            return CloverMagicData.isUnlocked(mask, CloverMagicData.findMagicType(key));
        }
        var spirit = CloverSpiritData.get(player.server).spirit(player.getUUID());
        return spirit != null && key.equals(spirit.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A missing entry reads as 0, and negative stored counts are raised to 0.
     */
    public static int victories(ServerPlayer player, String key) {
        return Math.max(0, data(player).getInt("bond_training_" + key));
    }

    private static int discovered(ServerPlayer player) {
        int count = 0;
        int magic = CloverMagicServerHandler.getActiveMagicType(player);
        for (int i = 0; i < CloverMagicData.spellCount(magic); i++) {
            if (CloverSpellDiscoveryData.isDiscovered(player, magic, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * tier is clamped to 1 to 9. anti_magic uses its own table, while others use tier × 10. For
     * example, tier 4 gives 25 for anti_magic and 40 otherwise, and tier 12 clamps to 9, giving 40
     * or 90.
     */
    public static int milestoneLevel(String key, int tier) {
        int clamped = Math.clamp(tier, 1, 9);
        if (key.equals("anti_magic")) {
            return new int[] {10, 15, 20, 25, 28, 30, 33, 36, 40}[clamped - 1];
        }
        return clamped * 10;
    }

    public static boolean devil(String key) {
        return key.equals("anti_magic") || key.equals("shadow");
    }

    /**
     * Shadow always yields 0, as does a spirit key the player does not own.
     */
    public static int maximum(ServerPlayer player, String key) {
        if (key.equals("anti_magic")) {
            return CloverLiebeBond.percent(player);
        }
        if (devil(key) || !owns(player, key)) {
            return 0;
        }
        return CloverSpiritData.get(player.server).bondPercent(player.getUUID());
    }

    public static int selected(ServerPlayer player, String key) {
        return maximum(player, key);
    }

    /**
     * Returns "" when the active magic is a devil type or the bonded spirit is missing or
     * incompatible. sylph needs spirit_wind plus dive access, and salamander needs spirit_fire.
     * Otherwise the result is the bonded spirit's name when it suits the active magic.
     */
    public static String activeKey(ServerPlayer player) {
        String magic = CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player));
        var bonded = CloverSpiritData.get(player.server).spirit(player.getUUID());
        if (devil(magic) || (bonded == null || !CloverSpiritServerHandler.compatible(player, bonded))) return "";
        if (magic.equals("spirit_wind") && owns(player, "sylph") && CloverSpiritDiveAccess.active(player)) return "sylph";
        if (magic.equals("spirit_fire") && owns(player, "salamander")) return "salamander";
        var spirit = CloverSpiritData.get(player.server).spirit(player.getUUID());
        return spirit != null && CloverSpiritServerHandler.compatible(player, spirit) && spirit.compatible(magic) ? spirit.name().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Integer division rounds the percent down to steps of 10. For example, 47% gives 4 steps, so
     * 200 + 1000 = 1200; 100% gives 2700.
     */
    public static int manaBonusForPercent(int percent) {
        return 200 + 250 * (Math.clamp(percent, 0, 100) / 10);
    }

    /**
     * Same steps of 10: 47% gives 1.20 and 100% gives 1.50.
     */
    public static double damageForPercent(int percent) {
        return 1.0 + 0.05 * (Math.clamp(percent, 0, 100) / 10);
    }

    /**
     * Same steps of 10: 47% gives 1.40 and 100% gives 2.0.
     */
    public static double regenForPercent(int percent) {
        return 1.0 + 0.10 * (Math.clamp(percent, 0, 100) / 10);
    }

    /**
     * The spirit bonus applies whenever a spirit is bonded, whatever magic is active, and each
     * Liebe tier adds 100. Non-server players get 0.
     */
    public static int bonusMana(Player player) {
        if (player instanceof ServerPlayer server) {
            var data = CloverSpiritData.get(server.server);
            int spirit = data.spirit(server.getUUID()) == null ? 0
                    : manaBonusForPercent(data.bondPercent(server.getUUID()));
            return spirit + 100 * CloverLiebeBond.tiers(player);
        }
        return 0;
    }

    /**
     * An active Liebe bond overrides the spirit path at 5% per tier, so 3 tiers gives 1.15.
     */
    public static double damageMultiplier(Player player) {
        if (CloverLiebeBond.active(player)) {
            return 1.0 + 0.05 * CloverLiebeBond.tiers(player);
        }
        if (player instanceof ServerPlayer server) {
            String key = activeKey(server);
            return key.isEmpty() ? 1.0 : damageForPercent(selected(server, key));
        }
        return 1.0;
    }

    /**
     * An active Liebe bond gives 3% per tier, so 3 tiers gives 1.09. Otherwise the percent of the
     * active spirit is used.
     */
    public static double regenMultiplier(Player player) {
        if (CloverLiebeBond.active(player)) {
            return 1.0 + 0.03 * CloverLiebeBond.tiers(player);
        }
        if (player instanceof ServerPlayer server) {
            String key = activeKey(server);
            return key.isEmpty() ? 1.0 : regenForPercent(selected(server, key));
        }
        return 1.0;
    }

    public static void select(ServerPlayer player, String key, int percent) {
    }

    public static String requirement(ServerPlayer player, String key) {
        return "Build compatibility through matching-attribute combat, powerful spell hits, and defeating enemies. Stronger enemies reward more. Progress per enemy and per minute is capped.";
    }

    /**
     * Entries with no key, or for a bond the player does not own, come back unchanged. Otherwise
     * every field is copied and the power fields are added. The requirement text comes from
     * CloverLiebeProgression for Liebe, other devil keys keep their objective, and spirits get the
     * generic text. The final flag is true only for Liebe when armBargain holds.
     */
    public static CloverBondStatusPayload.Entry enhance(ServerPlayer player,
                                                        CloverBondStatusPayload.Entry entry) {
        String key = key(entry.name());
        if (key.isEmpty() || !owns(player, key)) {
            return entry;
        }
        return new CloverBondStatusPayload.Entry(
                entry.kind(), entry.name(), entry.affinity(), entry.description(), entry.status(),
                entry.progress(), entry.goal(), entry.objective(), entry.ability(), entry.color(),
                entry.stage(), entry.saintProgress(), entry.saintGoal(), entry.saintRequirement(),
                entry.powerStatus(), key, selected(player, key), maximum(player, key),
                victories(player, key), entry.name().equals("Liebe")
                        ? CloverLiebeProgression.requirements(player)
                        : devil(key) ? entry.objective() : requirement(player, key),
                entry.name().equals("Liebe") && LiebeContract.armBargain(player));
    }
}
