/*
 * Tracks eleven story quests in a player's persistent NBT. Static parallel arrays hold each
 * quest's text and rewards. status derives one of four states from stored completed and ready
 * flags, prerequisite chains and live checks against grimoire, squad, rank and map data. Status
 * and completion reads first go through ensure, which normalises the stored flags. claim,
 * completeByCommand and completeElfRitual all complete quests through finish, which writes the
 * flags, pays rewards and saves; markReady lets outside code flag a quest as met without
 * completing it.
 */
package net.ixnetix.progression;

import net.ixnetix.dungeon.DungeonRewards;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverKingdomServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.network.CloverQuestTrackingServerHandler;
import net.ixnetix.worldgen.CloverKingdomData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Static-only holder: a quest id is the index into every array below, so ids 0 to 10 must stay in
 * step with the array order.
 */
public final class CloverQuestData {
    public static final int STATUS_LOCKED = 0;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int ACTION_CLAIM = 0;
    public static final int ACTION_TRACK = 1;
    public static final int ACTION_UNTRACK = 2;
    public static final int OBTAIN_GRIMOIRE = 0;
    public static final int ENTRANCE_EXAM = 1;
    public static final int JOIN_SQUAD = 2;
    public static final int FIRST_DUNGEON = 3;
    public static final int STRONG_MAGIC_REGION = 4;
    public static final int BECOME_CAPTAIN = 5;
    public static final int WIZARD_KING = 6;
    public static final int WITCHES_FOREST = 7;
    public static final int DEFEND_CAPITAL = 8;
    public static final int GRAVITO = 9;
    public static final int ELF_REINCARNATION = 10;

    /**
     * Display order for the story list, which differs from id order: e.g. row 4 is DEFEND_CAPITAL
     * (id 8), and the last row is WIZARD_KING (id 6).
     */
    private static final int[] STORY_ORDER = {OBTAIN_GRIMOIRE, ENTRANCE_EXAM, JOIN_SQUAD, FIRST_DUNGEON, DEFEND_CAPITAL, WITCHES_FOREST, STRONG_MAGIC_REGION, GRAVITO, ELF_REINCARNATION, BECOME_CAPTAIN, WIZARD_KING};

    /**
     * Maps a display row to a quest id. There is no valid check here, so a row outside 0 to 10
     * throws.
     */
    public static int storyAt(int row) { return STORY_ORDER[row]; }

    /**
     * The string ids are built into the NBT key names by completedKey and readyKey, so renaming
     * one orphans any flags already saved under the old name.
     */
    private static final String[] IDS = {"obtain_grimoire", "entrance_exam", "join_squad", "first_dungeon", "strong_magic_region", "become_captain", "wizard_king", "visit_witches_forest", "defend_the_capital", "track_the_eye_of_the_midnight_sun", "elf_reincarnation"};
    private static final String[] TITLES = {"Obtain Grimoire", "Entrance Exam", "Join a Squad", "First Dungeon", "Visit the Yultim Volcano Trial", "Become a Captain", "Become the Wizard King", "Defend the Witches' Forest", "Defend the Capital", "Track the Eye of the Midnight Sun", "Elf Reincarnation"};
    private static final String[] DESCRIPTIONS = {"Go to a grimoire tower and obtain your grimoire from Drouot.", "Join the entrance exam and complete it.", "Get accepted into a squad.", "Help defeat Mars or loot the treasure vault in a dungeon.", "Travel to the trial grounds at Yultim Volcano.", "Reach Grand Magic Knight and create your own squad.", "Use Merit to reach the final goal of becoming the Wizard King.", "Travel to the Witches' Forest and speak to the Witch Queen in her throne room.", "After completing First Dungeon and the earlier story quests, travel to the Royal Capital and stand watch for one minute. Defeat 100 invading corpses together to draw out Rades, then defeat him.", "Investigate the search area and find the purple gate at Gravito Rock.", "After tracking the Eye of the Midnight Sun, fill a Tree of Life Monument in the Overworld with 10 different Magic Stones. Interact with both hands empty to start the ritual. Free the possessed hosts and defeat Patry."};
    private static final String[] REQUIREMENTS = {"Speak with Drouot and receive your grimoire.", "Score above 65 for a guaranteed squad offer, or earn a captain's special offer.", "Be a squad member.", "Participate in defeating Mars OR loot the treasure vault. You do not need the killing blow.", "Visit the Yultim Volcano trial grounds. Mereoleona can give you the coordinates.", "Be Grand Magic Knight and captain of a squad.", "Reach Wizard King rank.", "Help repel the Diamond Kingdom and the Eye of the Midnight Sun. Defeat Ladros and Fana.", "Valtos joins when Rades loses two named corpses or reaches half health. Defenders in the capital share credit and earn 2 bonus XP per corpse cleared.", "Search within 150 blocks of the lead. Use the low gravity to jump up to the hideout entrance.", "Within 1,000 blocks of the monument, free six Magic Knights, Luck, Gauche, and Langris, then defeat Patry. The caster and players who help fight or free hosts earn quest credit. The permanent caster bonus requires contributing to the fight."};
    /**
     * Reward tables, each indexed by quest id: e.g. BECOME_CAPTAIN (5) pays 2000 XP, 7000 Yul, 700
     * reputation, 900 Merit, 15 stat points, 2 mastery points and 3 skill points.
     */
    private static final int[] REWARD_XP = {250, 400, 500, 1000, 1300, 2000, 5000, 1300, 1200, 1500, 1500};
    private static final int[] REWARD_YUL = {500, 800, 1200, 1000, 3200, 7000, 25000, 3200, 1500, 3500, 0};
    private static final int[] REWARD_REPUTATION = {25, 50, 100, 250, 350, 700, 2000, 350, 250, 350, 0};
    private static final int[] REWARD_MERIT = {20, 50, 100, 250, 350, 900, 0, 350, 250, 350, 0};
    private static final int[] REWARD_STAT_POINTS = {5, 5, 8, 10, 12, 15, 25, 12, 10, 12, 0};
    private static final int[] REWARD_MASTERY_POINTS = {0, 0, 0, 1, 1, 2, 3, 1, 1, 1, 0};
    private static final int[] REWARD_SKILL_POINTS = {0, 1, 1, 2, 2, 3, 5, 2, 1, 2, 0};

    private CloverQuestData() {}

    public static int questCount() { return IDS.length; }
    public static String id(int quest) { return IDS[quest]; }
    /**
     * Quests that may be pinned for tracking: seven story quests plus any id that
     * CloverSkillQuestData.valid accepts.
     */
    public static boolean trackable(int quest) { return quest == ELF_REINCARNATION || quest == GRAVITO || quest == DEFEND_CAPITAL || quest == FIRST_DUNGEON || quest == ENTRANCE_EXAM || quest == STRONG_MAGIC_REGION || quest == WITCHES_FOREST || CloverSkillQuestData.valid(quest); }
    /**
     * The text and reward getters return a placeholder title, an empty string or 0 for
     * out-of-range ids instead of throwing.
     */
    public static String title(int quest) { return valid(quest) ? TITLES[quest] : "Unknown Quest"; }
    public static String description(int quest) { return valid(quest) ? DESCRIPTIONS[quest] : ""; }
    public static String requirement(int quest) { return valid(quest) ? REQUIREMENTS[quest] : ""; }
    public static int rewardXp(int quest) { return valid(quest) ? REWARD_XP[quest] : 0; }
    public static int rewardYul(int quest) { return valid(quest) ? REWARD_YUL[quest] : 0; }
    public static int rewardReputation(int quest) { return valid(quest) ? REWARD_REPUTATION[quest] : 0; }
    public static int rewardMerit(int quest) { return valid(quest) ? REWARD_MERIT[quest] : 0; }
    public static int rewardStatPoints(int quest) { return valid(quest) ? REWARD_STAT_POINTS[quest] : 0; }
    public static int rewardMasteryPoints(int quest) { return valid(quest) ? REWARD_MASTERY_POINTS[quest] : 0; }
    public static int rewardSkillPoints(int quest) { return valid(quest) ? REWARD_SKILL_POINTS[quest] : 0; }

    /**
     * Normalises the stored flags and returns nothing. It writes only to the persistent tag and
     * leaves saving to callers. It keeps FIRST_DUNGEON's completed and claimed flags in agreement
     * with DungeonRewards.questEarned, defaults every missing completed key to false, and cascades
     * completion down the id order. A null player is ignored.
     */
    public static void ensure(Player player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        String dungeonCompleted = completedKey(FIRST_DUNGEON);
        String dungeonClaimed = "ixnetix_dungeon_quest_claimed";
        // If the dungeon quest is no longer earned, its claimed, ready and completed flags are
        // cleared, so it can drop back from completed. If it is earned and either flag is set,
        // both are forced true.
        if (!DungeonRewards.questEarned(player)) {
            data.remove(dungeonClaimed);
            data.remove(readyKey(FIRST_DUNGEON));
            if (data.getBoolean(dungeonCompleted)) data.putBoolean(dungeonCompleted, false);
        } else if (data.getBoolean(dungeonClaimed) || data.getBoolean(dungeonCompleted)) {
            data.putBoolean(dungeonClaimed, true);
            data.putBoolean(dungeonCompleted, true);
        }
        // A completed later story quest marks the earlier main-line quests as completed too
        boolean laterCompleted = false;
        // Walks ids from 10 down to 0, so a completed quest with a higher id marks lower ids. E.g.
        // a normally completed BECOME_CAPTAIN (5) marks ids 4, 2, 1 and 0 completed. FIRST_DUNGEON
        // (3), GRAVITO and DEFEND_CAPITAL are never marked this way.
        for (int quest = questCount() - 1; quest >= 0; quest--) {
            if (!data.contains(completedKey(quest))) data.putBoolean(completedKey(quest), false);
            // ELF_REINCARNATION still gets its default key, but it neither receives nor starts a
            // cascade.
            if (quest == ELF_REINCARNATION) continue;
            if (quest != GRAVITO && quest != DEFEND_CAPITAL && quest != FIRST_DUNGEON && laterCompleted && !data.getBoolean(completedKey(quest))) data.putBoolean(completedKey(quest), true);
            if (data.getBoolean(completedKey(quest))) {
                data.remove(readyKey(quest));
                // A completion starts the cascade only if it was not granted by completeByCommand,
                // which sets the admin key, and the quest is not GRAVITO, DEFEND_CAPITAL or
                // WITCHES_FOREST. Command completions therefore never mark earlier quests.
                if (quest != GRAVITO && quest != DEFEND_CAPITAL && quest != WITCHES_FOREST && !data.getBoolean("ixnetix_story_quest_admin_" + IDS[quest])) laterCompleted = true;
            }
        }
    }

    /**
     * Checks run in order. An invalid id gives LOCKED. A completed flag wins over any unmet
     * prerequisite. Otherwise an unmet prerequisite gives LOCKED, and completionMet chooses READY
     * over AVAILABLE.
     */
    public static int status(Player player, int quest) {
        if (!valid(quest)) return STATUS_LOCKED;
        ensure(player);
        if (completed(player, quest)) return STATUS_COMPLETED;
        // Explicit prerequisites for quests outside the plain chain. WITCHES_FOREST has none, so a
        // valid WITCHES_FOREST is never locked.
        if (quest == ELF_REINCARNATION && !completed(player, GRAVITO)) return STATUS_LOCKED;
        if (quest == DEFEND_CAPITAL && (!completed(player, OBTAIN_GRIMOIRE) || !completed(player, ENTRANCE_EXAM) || !completed(player, JOIN_SQUAD) || !completed(player, FIRST_DUNGEON))) return STATUS_LOCKED;
        if (quest == STRONG_MAGIC_REGION && !completed(player, WITCHES_FOREST)) return STATUS_LOCKED;
        if (quest == GRAVITO && !completed(player, STRONG_MAGIC_REGION)) return STATUS_LOCKED;
        if (quest == BECOME_CAPTAIN && (!completed(player, GRAVITO) || !completed(player, ELF_REINCARNATION))) return STATUS_LOCKED;
        // Ids 1 to 6 also need the previous id completed. E.g. JOIN_SQUAD (2) needs ENTRANCE_EXAM
        // (1); STRONG_MAGIC_REGION (4) needs FIRST_DUNGEON (3) as well as WITCHES_FOREST;
        // WIZARD_KING (6) needs BECOME_CAPTAIN (5).
        if (quest > OBTAIN_GRIMOIRE && quest != ELF_REINCARNATION && quest != GRAVITO && quest != DEFEND_CAPITAL && quest != WITCHES_FOREST && !completed(player, quest - 1)) return STATUS_LOCKED;
        return completionMet(player, quest) ? STATUS_READY : STATUS_AVAILABLE;
    }

    /**
     * Returns 1 once the quest is ready or completed, else 0. Each call re-runs status, and so
     * ensure.
     */
    public static int progress(Player player, int quest) { int status = status(player, quest); return status == STATUS_READY || status == STATUS_COMPLETED ? 1 : 0; }
    public static boolean completed(Player player, int quest) { if (!valid(quest)) return false; ensure(player); return player.getPersistentData().getBoolean(completedKey(quest)); }

    /**
     * Only a READY quest can be claimed. A locked, available or already completed quest returns
     * false with nothing written.
     */
    public static boolean claim(ServerPlayer player, int quest) {
        if (!valid(quest) || status(player, quest) != STATUS_READY) return false;
        return finish(player, quest);
    }

    /**
     * Completes a quest whatever its status or prerequisites. The admin key set here keeps ensure
     * from cascading this completion onto earlier quests.
     */
    public static boolean completeByCommand(ServerPlayer player, int quest) {
        if (!valid(quest) || completed(player, quest)) return false;
        player.getPersistentData().putBoolean("ixnetix_story_quest_admin_" + IDS[quest], true);
        if (quest == FIRST_DUNGEON) player.getPersistentData().putBoolean("ixnetix_dungeon_quest_earned", true);
        return finish(player, quest);
    }

    /**
     * If GRAVITO is done, the quest finishes and pays at once. Otherwise only the ready flag is
     * set; completionMet reads it later, so the quest shows READY once GRAVITO unlocks it.
     */
    public static void completeElfRitual(ServerPlayer player) {
        if (completed(player, ELF_REINCARNATION)) return;
        if (completed(player, GRAVITO)) finish(player, ELF_REINCARNATION);
        else markReady(player, ELF_REINCARNATION);
    }

    /**
     * Shared completion path with no status check of its own, so callers must reject quests that
     * are already completed or the rewards are paid again. It writes the completed flag, clears
     * the ready flag, grants each reward through CloverProgressionData and shows the popup.
     */
    private static boolean finish(ServerPlayer player, int quest) {
        CompoundTag data = player.getPersistentData();
        data.putBoolean(completedKey(quest), true);
        if (quest == FIRST_DUNGEON) data.putBoolean("ixnetix_dungeon_quest_claimed", true);
        data.remove(readyKey(quest));
        CloverProgressionData.addXp(player, rewardXp(quest));
        CloverProgressionData.addYul(player, rewardYul(quest));
        CloverProgressionData.addReputation(player, rewardReputation(quest));
        CloverProgressionData.addMerit(player, rewardMerit(quest));
        CloverProgressionData.addPointPool(player, "stat", rewardStatPoints(quest));
        CloverProgressionData.addPointPool(player, "mastery", rewardMasteryPoints(quest));
        CloverProgressionData.addPointPool(player, "skill", rewardSkillPoints(quest));
        CloverProgressionPopupServerHandler.showQuestComplete(player, title(quest));
        // Finishing GRAVITO before the ritual auto-tracks ELF_REINCARNATION and resyncs kingdom
        // data. The skull message is sent only if the refreshed snapshot reports the skull known.
        if (quest == GRAVITO && !completed(player, ELF_REINCARNATION)) {
            CloverQuestTrackingServerHandler.setTracked(player, ELF_REINCARNATION, true);
            CloverKingdomServerHandler.sync(player, false);
            if (CloverKingdomServerHandler.snapshot(player).skullKnown()) player.sendSystemMessage(Component.literal("The Demon Skull is marked on your Kingdom Map."));
        }
        // Saving last persists the flags and rewards written above together.
        CloverPlayerPersistentData.save(player);
        return true;
    }

    /**
     * Flags a quest as met for completionMet without completing it or paying rewards. Invalid or
     * already completed ids are ignored; otherwise the flag is saved immediately.
     */
    public static void markReady(ServerPlayer player, int quest) {
        if (!valid(quest) || completed(player, quest)) return;
        player.getPersistentData().putBoolean(readyKey(quest), true);
        CloverPlayerPersistentData.save(player);
    }

    /**
     * Both arrays are indexed by quest id, not display row. The ensure here is repeated inside
     * each status call.
     */
    public static int[] stateValues(Player player) { ensure(player); int[] values = new int[questCount()]; for (int quest = 0; quest < values.length; quest++) values[quest] = status(player, quest); return values; }
    public static int[] progressValues(Player player) { ensure(player); int[] values = new int[questCount()]; for (int quest = 0; quest < values.length; quest++) values[quest] = progress(player, quest); return values; }

    /**
     * Decides READY versus AVAILABLE. FIRST_DUNGEON and WITCHES_FOREST answer from their own
     * sources before the ready key is read, so markReady has no effect on them. The live checks
     * below need a ServerPlayer and give false for any other Player.
     */
    private static boolean completionMet(Player player, int quest) {
        if (player == null || completed(player, quest)) return false;
        if (quest == FIRST_DUNGEON) return DungeonRewards.questEarned(player);
        if (quest == WITCHES_FOREST) return player.getPersistentData().getBoolean("ixnetix_story_quest_forest_defense_victory");
        if (player.getPersistentData().getBoolean(readyKey(quest))) return true;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // DEFEND_CAPITAL, STRONG_MAGIC_REGION and ELF_REINCARNATION fall to default, so they
        // become ready only through the ready key that markReady sets.
        return switch (quest) {
            // The exam counts as met if either boolean flag is true, or if the last-passes key
            // exists with any value.
            case ENTRANCE_EXAM -> player.getPersistentData().getBoolean("ixnetix_entrance_exam_completed") || player.getPersistentData().getBoolean("ixnetix_entrance_exam_passed") || player.getPersistentData().contains("ixnetix_entrance_exam_last_passes");
            case GRAVITO -> CloverKingdomData.get(serverPlayer.server).discovered(player.getUUID(), "gravito_rock");
            case OBTAIN_GRIMOIRE -> CloverGrimoireSlotHandler.hasGrimoire(serverPlayer);
            case JOIN_SQUAD -> CloverSquadData.get(serverPlayer.server).snapshotFor(serverPlayer).inSquad();
            case FIRST_DUNGEON -> player.getPersistentData().getBoolean("ixnetix_dungeon_first_clear");
            // Needs Grand Magic Knight or Wizard King rank plus a squad role value of exactly 3.
            case BECOME_CAPTAIN -> isGrandMagicKnightOrHigher(serverPlayer) && CloverSquadData.get(serverPlayer.server).snapshotFor(serverPlayer).role() == 3;
            case WIZARD_KING -> "Wizard King".equals(CloverProgressionData.magicKnightRankName(serverPlayer));
            default -> false;
        };
    }

    private static boolean isGrandMagicKnightOrHigher(ServerPlayer player) { String rank = CloverProgressionData.magicKnightRankName(player); return "Grand Magic Knight".equals(rank) || "Wizard King".equals(rank); }
    /**
     * Guards array lookups: valid ids run from 0 up to IDS.length minus one, that is 0 to 10.
     */
    private static boolean valid(int quest) { return quest >= 0 && quest < IDS.length; }
    /**
     * Keys join a prefix, the quest's string id and a suffix: e.g. entrance_exam yields
     * ixnetix_story_quest_entrance_exam_completed.
     */
    private static String completedKey(int quest) { return "ixnetix_story_quest_" + IDS[quest] + "_completed"; }
    private static String readyKey(int quest) { return "ixnetix_story_quest_" + IDS[quest] + "_ready"; }
}
