/*
 * Keeps, in overworld saved data keyed by player UUID, a snapshot of each player's
 * ixnetix_-prefixed persistent keys plus the legacy cooldown value. save snapshots a player,
 * restore merges the stored snapshot back onto the player and then snapshots the merged result,
 * and forget drops the entry. During a merge, keys the player already has win, except story-quest
 * completion flags, where a stored true beats a live false. copyProgressionData is a separate,
 * narrower copy limited to an explicit list of progression keys and prefixes.
 */
package net.ixnetix.progression;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide copy of each player's ixnetix_ keys, kept so they can be put back onto the
 * player's persistent data.
 */
public class CloverPlayerPersistentData extends SavedData {
    private static final String DATA_NAME = "ixnetix_players";
    private static final String PLAYERS_KEY = "Players";
    private static final String UUID_KEY = "Uuid";
    private static final String DATA_KEY = "Data";
    private static final String PERSISTENT_KEY_PREFIX = "ixnetix_";
    private static final String LEGACY_COOLDOWN_KEY = "cooldown";
    /**
     * Creates or loads the store under ixnetix_players; no data fixer type is given.
     */
    private static final SavedData.Factory<CloverPlayerPersistentData> FACTORY =
            new SavedData.Factory<>(CloverPlayerPersistentData::new, CloverPlayerPersistentData::load, null);

    /**
     * Insertion order is kept, so save writes players in the order they were first stored.
     */
    private final Map<UUID, CompoundTag> playerData = new LinkedHashMap<>();

    public static CloverPlayerPersistentData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static CloverPlayerPersistentData load(CompoundTag tag, HolderLookup.Provider provider) {
        CloverPlayerPersistentData data = new CloverPlayerPersistentData();
        // Each row holds the UUID as a string; rows whose string is not a valid UUID are skipped,
        // and rows with an empty data compound are not kept.
        ListTag players = tag.getList(PLAYERS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            try {
                UUID uuid = UUID.fromString(playerTag.getString(UUID_KEY));
                CompoundTag saved = playerTag.getCompound(DATA_KEY).copy();
                if (!saved.getAllKeys().isEmpty()) data.playerData.put(uuid, saved);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    /**
     * Returns false, changing nothing, when no snapshot exists for the player.
     */
    public static boolean restore(ServerPlayer player) {
        return get(player.server).restoreTo(player);
    }

    public static void forget(ServerPlayer player) {
        CloverPlayerPersistentData store = get(player.server);
        store.playerData.remove(player.getUUID());
        // Marks dirty even when there was no entry to remove.
        store.setDirty();
    }

    public static void save(ServerPlayer player) {
        get(player.server).saveFrom(player);
    }

    /**
     * Copies every key starting with ixnetix_, plus the legacy "cooldown" value, which is
     * always written as a double.
     */
    public static void copyTrackedData(CompoundTag source, CompoundTag target) {
        for (String key : source.getAllKeys()) {
            if (!key.startsWith(PERSISTENT_KEY_PREFIX)) continue;
            Tag value = source.get(key);
            // Values are copied, so later edits to target do not change source.
            if (value != null) target.put(key, value.copy());
        }

        if (source.contains(LEGACY_COOLDOWN_KEY))
            target.putDouble(LEGACY_COOLDOWN_KEY, source.getDouble(LEGACY_COOLDOWN_KEY));
    }

    // Copies only the keys accepted by isProgressionKey from source to target.
    public static void copyProgressionData(CompoundTag source, CompoundTag target) {
        // Unlike copyTrackedData, the legacy cooldown is not copied, and only whitelisted ixnetix_
        // keys pass.
        for (String key : source.getAllKeys()) {
            if (!isProgressionKey(key)) continue;
            Tag value = source.get(key);
            if (value != null) target.put(key, value.copy());
        }
    }

    private static boolean isProgressionKey(String key) {
        // Example: ixnetix_stat_strength passes by prefix and ixnetix_level by the switch, while
        // ixnetix_waiting_for_magic matches none and is left out.
        if (key.equals("ixnetix_puppet_avatar_backup")
                || key.equals("ixnetix_elf_ritual_bonus")
                || key.equals("ixnetix_black_form_awakening_seen")
                || key.startsWith("ixnetix_spirit_dive_awakening_seen")
                || key.equals("ixnetix_dungeon_first_clear"))
            return true;

        return key.startsWith("ixnetix_dungeon_quest_")
                || key.startsWith("ixnetix_yuno_")
                || key.startsWith("ixnetix_stat_")
                || key.startsWith("ixnetix_mastery_")
                || key.startsWith("ixnetix_cloak_awarded_")
                || key.startsWith("ixnetix_skill_tree_")
                || key.startsWith("ixnetix_mission_")
                || key.startsWith("ixnetix_story_quest_")
                || key.startsWith("ixnetix_mereoleona_trial_")
                || key.startsWith("ixnetix_mereoleona_region_trial_")
                || key.startsWith("ixnetix_mereoleona_mana_zone_trial_")
                || switch (key) {
                    case "ixnetix_entrance_exam_passed",
                            "ixnetix_entrance_exam_completed",
                            "ixnetix_entrance_exam_active",
                            "ixnetix_entrance_exam_start_tick",
                            "ixnetix_entrance_exam_signup_tick",
                            "ixnetix_entrance_exam_broom_granted",
                            "ixnetix_level",
                            "ixnetix_rewarded_level",
                            "ixnetix_xp",
                            "ixnetix_skill_points",
                            "ixnetix_yul",
                            "ixnetix_reputation",
                            "ixnetix_starting_reputation",
                            "ixnetix_merit",
                            "ixnetix_merit_xp_remainder",
                            "ixnetix_race",
                            "ixnetix_human_class",
                            "ixnetix_hybrid_race_one",
                            "ixnetix_hybrid_race_two",
                            "ixnetix_hybrid_human_class",
                            "ixnetix_ki_training_started",
                            "ixnetix_ki_unlocked",
                            "ixnetix_strong_magic_region_visited" -> true;
                    default -> false;
                };
    }

    private static void restoreTrackedData(CompoundTag source, CompoundTag target) {
        for (String key : source.getAllKeys()) {
            // A saved key is written when the player lacks it, or when keepExistingValue allows
            // the live value to be replaced; keys without the prefix are ignored.
            if (!key.startsWith(PERSISTENT_KEY_PREFIX)
                    || target.contains(key) && keepExistingValue(source, target, key)) continue;
            Tag value = source.get(key);
            if (value != null) target.put(key, value.copy());
        }

        // The legacy cooldown is only filled in when the player has none.
        if (source.contains(LEGACY_COOLDOWN_KEY) && !target.contains(LEGACY_COOLDOWN_KEY))
            target.putDouble(LEGACY_COOLDOWN_KEY, source.getDouble(LEGACY_COOLDOWN_KEY));
    }

    // A story quest completion already set on the player is not overwritten by a saved false value.
    private static boolean keepExistingValue(CompoundTag source, CompoundTag target, String key) {
        // Live true with saved false keeps true; any other pair takes the saved value, so live
        // false with saved true becomes true. Every other key keeps the live value.
        if (isStoryQuestCompletedKey(key))
            return target.getBoolean(key) && !source.getBoolean(key);
        return true;
    }

    private static boolean isStoryQuestCompletedKey(String key) {
        // Example: a key shaped like ixnetix_story_quest_<id>_completed matches.
        return key.startsWith("ixnetix_story_quest_") && key.endsWith("_completed");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // One row per player, with the data compound copied so the stored map is not shared with
        // the written tag.
        ListTag players = new ListTag();
        for (Map.Entry<UUID, CompoundTag> entry : playerData.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putString(UUID_KEY, entry.getKey().toString());
            playerTag.put(DATA_KEY, entry.getValue().copy());
            players.add(playerTag);
        }
        tag.put(PLAYERS_KEY, players);
        return tag;
    }

    private boolean restoreTo(ServerPlayer player) {
        CompoundTag saved = playerData.get(player.getUUID());
        if (saved == null) return false;
        // Merges into the live persistent data, then re-snapshots so the store also holds keys the
        // player had that the old snapshot lacked.
        restoreTrackedData(saved, player.getPersistentData());
        saveFrom(player);
        return true;
    }

    private void saveFrom(ServerPlayer player) {
        CompoundTag snapshot = new CompoundTag();
        copyTrackedData(player.getPersistentData(), snapshot);
        // A player with no tracked keys never replaces an existing snapshot, so saving right after
        // the keys vanish keeps the older copy.
        if (snapshot.getAllKeys().isEmpty()) return;

        CompoundTag previous = playerData.get(player.getUUID());
        // Skips setDirty when nothing changed; a null previous never equals the snapshot.
        if (snapshot.equals(previous)) return;
        playerData.put(player.getUUID(), snapshot);
        setDirty();
    }
}
