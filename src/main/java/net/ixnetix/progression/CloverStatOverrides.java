/*
 * Stores per-player stat overrides as doubles in the player's persistent NBT data, one key per
 * stat built by prefixing the stat id. Callers can name a stat by its id or by its display name,
 * and find() normalizes both sides to map that name to an index into the parallel IDS and NAMES
 * arrays, which then gives the one storage key for the stat. set() writes a value clamped to zero
 * or more, while value() and the typed getters read it back or return the caller's fallback when
 * no key is stored. scaleAmount() and nonnegativeInt() turn the resulting multipliers into bounded
 * ints.
 */
package net.ixnetix.progression;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CloverStatOverrides {
    public static final String MANA_COST = "mana_cost";
    public static final String COOLDOWN = "cooldown";
    public static final String BASE_ARMOR = "base_armor";
    public static final String KNOCKBACK_RESIST = "knockback_resist";
    public static final String MINING_SPEED = "mining_speed";
    public static final String MINING_FORTUNE = "mining_fortune";
    public static final String LUCK = "luck";
    public static final String BROOM_SPEED = "broom_speed";
    public static final String HEALING_RECEIVED = "healing_received";
    public static final String GENERAL_XP = "general_xp";
    public static final String SPELL_XP = "spell_xp";

    private static final String KEY_PREFIX = "ixnetix_stat_override_";

    /**
     * IDS and NAMES are parallel, because find() uses the same index for both, so entries must
     * stay in the same order and count.
     */
    private static final String[] IDS = {
        MANA_COST,
        COOLDOWN,
        BASE_ARMOR,
        KNOCKBACK_RESIST,
        MINING_SPEED,
        MINING_FORTUNE,
        LUCK,
        BROOM_SPEED,
        HEALING_RECEIVED,
        GENERAL_XP,
        SPELL_XP
    };

    private static final String[] NAMES = {
        "Mana Cost",
        "Cooldown",
        "Base Armor",
        "Knockback Resist",
        "Mining Speed",
        "Mining Fortune",
        "Luck",
        "Broom Speed",
        "Healing Received",
        "General XP",
        "Spell XP"
    };

    private CloverStatOverrides() {
    }

    /**
     * Hands out a copy, so callers cannot change the internal order that indexes rely on.
     */
    public static String[] commandIds() {
        String[] ids = new String[IDS.length];
        System.arraycopy(IDS, 0, ids, 0, ids.length);
        return ids;
    }

    public static int count() {
        return IDS.length;
    }

    public static String id(int index) {
        return index >= 0 && index < IDS.length ? IDS[index] : "";
    }

    public static String name(String id) {
        int index = find(id);
        // An unknown stat comes back as the input string unchanged rather than as an empty string.
        return index >= 0 ? NAMES[index] : id;
    }

    /**
     * Example: "Mana Cost", "mana-cost" and "MANA_COST" all normalize to "manacost" and return 0.
     * A null or empty input normalizes to "" and matches no entry, so the result is -1.
     */
    public static int find(String input) {
        String normalized = normalize(input);
        for (int i = 0; i < IDS.length; i++) {
            if (normalize(IDS[i]).equals(normalized) || normalize(NAMES[i]).equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean set(ServerPlayer player, String id, double value) {
        int index = find(id);
        // NaN and infinite values are refused here, while negative values are accepted but stored
        // as 0.
        if (index < 0 || !Double.isFinite(value)) {
            return false;
        }

        // The key always comes from the canonical id, so setting "Mana Cost" and setting
        // "mana_cost" write the same entry.
        player.getPersistentData().putDouble(key(IDS[index]), Math.max(0.0, value));
        return true;
    }

    public static boolean has(Player player, String id) {
        int index = find(id);
        return index >= 0 && player.getPersistentData().contains(key(IDS[index]));
    }

    public static double value(Player player, String id, double fallback) {
        int index = find(id);
        if (index < 0) {
            return fallback;
        }

        CompoundTag data = player.getPersistentData();
        String key = key(IDS[index]);
        // The value is clamped again on read, so any negative number found under the key reads as
        // 0.
        return data.contains(key) ? Math.max(0.0, data.getDouble(key)) : fallback;
    }

    public static double manaCostMultiplier(Player player, double fallback) {
        return value(player, MANA_COST, fallback);
    }

    public static double cooldownMultiplier(Player player, double fallback) {
        return value(player, COOLDOWN, fallback);
    }

    public static double baseArmor(Player player, double fallback) {
        return value(player, BASE_ARMOR, fallback);
    }

    /**
     * The stored value is a multiplier around 1.0, so a fallback bonus of 0.2 becomes a fallback
     * multiplier of 1.2.
     */
    public static double knockbackResistanceMultiplier(Player player, double fallbackBonus) {
        return value(player, KNOCKBACK_RESIST, 1.0 + fallbackBonus);
    }

    /**
     * Example: a stored 1.5 gives a bonus of 0.5, and a stored 0.8 gives 0 rather than -0.2.
     */
    public static double knockbackResistanceBonus(Player player, double fallbackBonus) {
        return Math.max(0.0, knockbackResistanceMultiplier(player, fallbackBonus) - 1.0);
    }

    public static double miningSpeedMultiplier(Player player, double fallback) {
        return value(player, MINING_SPEED, fallback);
    }

    public static int miningFortune(Player player, int fallback) {
        // The int fallback is widened to a double and later rounded, so a stored 2.6 yields 3.
        return nonnegativeInt(value(player, MINING_FORTUNE, fallback));
    }

    public static double luckPercent(Player player, double fallback) {
        return value(player, LUCK, fallback);
    }

    public static double broomSpeedMultiplier(Player player, double fallback) {
        return value(player, BROOM_SPEED, fallback);
    }

    public static double healingReceivedMultiplier(Player player, double fallback) {
        return value(player, HEALING_RECEIVED, fallback);
    }

    public static double generalXpMultiplier(Player player, double fallback) {
        return value(player, GENERAL_XP, fallback);
    }

    public static double spellXpMultiplier(Player player, double fallback) {
        return value(player, SPELL_XP, fallback);
    }

    /**
     * Example: 3 × 1.5 = 4.5 rounds to 5. For 10 × 0.04 = 0.4, the result rounds to 0 but is
     * raised to 1, so a positive amount with a positive multiplier never scales away entirely. A
     * multiplier of 0 or less gives 0, and huge products are capped at Integer.MAX_VALUE.
     */
    public static int scaleAmount(int amount, double multiplier) {
        if (amount <= 0) {
            return 0;
        }

        double scaled = amount * Math.max(0.0, multiplier);
        if (scaled <= 0.0) {
            return 0;
        }

        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round(scaled)));
    }

    /**
     * Returns an empty string for an unrecognized id, so callers should check for it before using
     * the key.
     */
    public static String keyForId(String id) {
        int index = find(id);
        return index >= 0 ? key(IDS[index]) : "";
    }

    private static int nonnegativeInt(double value) {
        // NaN and infinite values become 0, and other values are rounded, floored at 0 and capped
        // at Integer.MAX_VALUE.
        if (!Double.isFinite(value)) {
            return 0;
        }

        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.round(value)));
    }

    private static String key(String id) {
        return KEY_PREFIX + id;
    }

    private static String normalize(String input) {
        // Lowercasing with Locale.ROOT keeps the result the same under any default locale.
        // Stripping every character outside a-z and 0-9 makes spaces, underscores and hyphens
        // irrelevant when matching.
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
