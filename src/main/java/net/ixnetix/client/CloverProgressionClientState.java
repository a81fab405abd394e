/*
 * Holds a client-side copy of the player's race, level, points, stats, skills, missions and
 * quests. update replaces every field from a sync payload. Its arrays are rebuilt at the lengths
 * the data classes expect, padding or truncating as needed. Index getters return 0 for
 * out-of-range indices instead of throwing. Mission and quest state codes are read as plain ints:
 * mission 1 means accepted, 2 claimed and -1 hidden; quest 2 means ready and 3 completed.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverProgressionSyncPayload;
import net.ixnetix.progression.CloverMagicStage;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class CloverProgressionClientState {
    private static int raceIndex;
    /**
     * Class and hybrid indices start at -1, the value they hold before the first sync.
     */
    private static int humanClassIndex = -1;
    private static int hybridRaceOne = -1;
    private static int hybridRaceTwo = -1;
    private static int hybridHumanClassIndex = -1;
    public static boolean stageAssessed;
    public static boolean saintStage;
    /**
     * Any value of 0 or more replaces the stage computed from level, mastery and stats. Only -1
     * lets magicStage compute it.
     */
    private static int stageOverride = -1;

    public static int magicStage(int mastery) {
        return stageOverride >= 0 ? stageOverride : CloverMagicStage.stage(level, mastery, stats);
    }

    private static boolean kiUnlocked;
    private static int level = 1;
    private static int xp;
    private static int xpToNext = CloverProgressionData.xpToNext(1);
    /**
     * Starts at 10 so the screen shows a value before the first sync arrives.
     */
    private static int statPoints = 10;
    private static int masteryPoints;
    private static int skillPoints;
    private static int yul;
    private static int reputation;
    private static int merit;
    private static int[] stats = new int[CloverProgressionData.statCount()];
    private static int[] masteries = new int[CloverProgressionData.masteryCount()];
    private static int[] skillRanks = new int[CloverProgressionData.totalSkillNodeCount()];
    private static int[] missionStates = new int[CloverMissionData.missionCount()];
    private static int[] missionProgress = new int[CloverMissionData.missionCount()];
    private static int[] missionVariants = new int[CloverMissionData.missionCount()];
    private static int[] missionTierCompletions = new int[4];
    /**
     * An absolute game-time tick, not a duration. missionRefreshCountdown subtracts the current
     * time from it.
     */
    private static long missionRefreshDeadlineTicks;
    private static int[] questStates = new int[CloverQuestData.questCount()];
    private static int[] questProgress = new int[CloverQuestData.questCount()];

    private CloverProgressionClientState() {}

    /**
     * Array fields are reassigned with fresh copies, so later changes to the payload's arrays do
     * not reach this state.
     */
    public static void update(CloverProgressionSyncPayload payload) {
        raceIndex = payload.raceIndex();
        humanClassIndex = payload.humanClassIndex();
        hybridRaceOne = payload.hybridRaceOne();
        hybridRaceTwo = payload.hybridRaceTwo();
        hybridHumanClassIndex = payload.hybridHumanClassIndex();
        kiUnlocked = payload.kiUnlocked();
        stageOverride = payload.stageOverride();
        stageAssessed = payload.stageAssessed();
        saintStage = payload.saintStage();
        level = payload.level();
        xp = payload.xp();
        xpToNext = payload.xpToNext();
        statPoints = payload.statPoints();
        masteryPoints = payload.masteryPoints();
        skillPoints = payload.skillPoints();
        yul = payload.yul();
        reputation = payload.reputation();
        merit = payload.merit();
        stats = copyOrNew(payload.stats(), CloverProgressionData.statCount());
        masteries = copyOrNew(payload.masteries(), CloverProgressionData.masteryCount());
        skillRanks = copyOrNew(payload.skillRanks(), CloverProgressionData.totalSkillNodeCount());
        missionStates = copyOrNew(payload.missionStates(), CloverMissionData.missionCount());
        missionProgress = copyOrNew(payload.missionProgress(), CloverMissionData.missionCount());
        missionVariants = copyOrNew(payload.missionVariants(), CloverMissionData.missionCount());
        missionTierCompletions = copyOrNew(payload.missionTierCompletions(), 4);
        ClientLevel missionLevel = Minecraft.getInstance().level;
        // A negative refresh delay is clamped to 0. With no level loaded, the deadline counts from
        // tick 0.
        missionRefreshDeadlineTicks = (missionLevel == null ? 0L : missionLevel.getGameTime())
                + Math.max(0, payload.missionRefreshTicks());
        questStates = copyOrNew(payload.questStates(), CloverQuestData.questCount());
        questProgress = copyOrNew(payload.questProgress(), CloverQuestData.questCount());
    }

    public static int raceIndex() {
        return raceIndex;
    }

    public static int humanClassIndex() {
        return humanClassIndex;
    }

    public static int hybridRaceOne() {
        return hybridRaceOne;
    }

    public static int hybridRaceTwo() {
        return hybridRaceTwo;
    }

    public static int hybridHumanClassIndex() {
        return hybridHumanClassIndex;
    }

    public static boolean kiUnlocked() {
        return kiUnlocked;
    }

    /**
     * Race 0 with a valid human class uses the class name, and race 4 builds a hybrid name.
     * Anything else falls back to the plain race name.
     */
    public static String raceName() {
        if (raceIndex == 0 && CloverRaceData.isValidHumanClass(humanClassIndex)) {
            return CloverRaceData.humanRaceName(humanClassIndex);
        }
        if (raceIndex == 4) {
            return CloverRaceData.hybridRaceName(
                    hybridRaceOne,
                    hybridRaceTwo,
                    hybridHumanClassIndex);
        }
        return CloverRaceData.raceName(raceIndex);
    }

    public static int level() {
        return level;
    }

    public static int xp() {
        return xp;
    }

    public static int xpToNext() {
        return xpToNext;
    }

    public static int statPoints() {
        return statPoints;
    }

    public static int masteryPoints() {
        return masteryPoints;
    }

    public static int skillPoints() {
        return skillPoints;
    }

    public static int yul() {
        return yul;
    }

    public static int reputation() {
        return reputation;
    }

    public static int merit() {
        return merit;
    }

    public static String magicKnightRankName() {
        return CloverProgressionData.magicKnightRankName(merit);
    }

    public static String nextMagicKnightRankName() {
        return CloverProgressionData.nextMagicKnightRankName(merit);
    }

    public static int nextMagicKnightRankMerit() {
        return CloverProgressionData.nextMagicKnightRankMerit(merit);
    }

    public static int meritToNextMagicKnightRank() {
        return CloverProgressionData.meritToNextMagicKnightRank(merit);
    }

    public static int statValue(int index) {
        return index >= 0 && index < stats.length ? stats[index] : 0;
    }

    public static int masteryValue(int index) {
        return index >= 0 && index < masteries.length ? masteries[index] : 0;
    }

    public static int skillNodeRank(int tree, int node) {
        int index = CloverProgressionData.flattenedSkillIndex(tree, node);
        return index >= 0 && index < skillRanks.length ? skillRanks[index] : 0;
    }

    public static boolean skillNodeUnlocked(int tree, int node) {
        return skillNodeRank(tree, node) > 0;
    }

    public static int missionState(int mission) {
        return mission >= 0 && mission < missionStates.length ? missionStates[mission] : 0;
    }

    /**
     * Trial missions are always hidden here, as are missions in state -1.
     */
    public static boolean missionVisible(int mission) {
        return !CloverMissionData.isMereoleonaTrialMission(mission)
                && missionState(mission) != -1;
    }

    public static int missionProgress(int mission) {
        return mission >= 0 && mission < missionProgress.length ? missionProgress[mission] : 0;
    }

    public static int missionVariant(int mission) {
        return mission >= 0 && mission < missionVariants.length ? missionVariants[mission] : 0;
    }

    public static String missionTitle(int mission) {
        return CloverMissionData.title(mission, missionVariant(mission), CloverMagicClientState.antiMagicActive());
    }

    public static String missionObjective(int mission) {
        return CloverMissionData.objective(
                mission,
                missionVariant(mission),
                CloverMagicClientState.antiMagicActive());
    }

    public static int missionTarget(int mission) {
        return CloverMissionData.target(mission, missionVariant(mission));
    }

    /**
     * Counts accepted missions but excludes trial missions.
     */
    public static int acceptedMissionCount() {
        int count = 0;
        for (int mission = 0; mission < missionStates.length; mission++) if (!CloverMissionData.isMereoleonaTrialMission(mission)
                && missionStates[mission] == 1) count++;
        return count;
    }

    public static boolean missionAccepted(int mission) {
        return missionState(mission) == 1;
    }

    /**
     * Returns -1 when nothing is accepted. Unlike acceptedMissionCount, it does not skip trial
     * missions.
     */
    public static int currentMission() {
        // Report the first mission currently accepted.
        for (int mission = 0; mission < missionStates.length; mission++) {
            if (missionAccepted(mission)) {
                return mission;
            }
        }
        return -1;
    }

    public static boolean missionComplete(int mission) {
        // Completion requires the mission to be accepted. A claimed mission (state 2) is never
        // reported complete.
        return missionAccepted(mission) && missionProgress(mission) >= missionTarget(mission);
    }

    public static boolean missionClaimed(int mission) {
        return missionState(mission) == 2;
    }

    public static int missionTierCompletions(int tier) {
        return tier >= 0 && tier < missionTierCompletions.length ? missionTierCompletions[tier] : 0;
    }

    /**
     * Tier 0 always reports 10. Higher tiers count completions of the previous tier, capped at 10:
     * 13 tier-1 completions give tier 2 a progress of 10, which unlocks it.
     */
    public static int missionTierUnlockProgress(int tier) {
        if (tier <= 0) {
            return 10;
        }
        return Math.min(10, missionTierCompletions(tier - 1));
    }

    public static boolean missionTierUnlocked(int tier) {
        return tier <= 0 || missionTierUnlockProgress(tier) >= 10;
    }

    public static String missionRefreshCountdown() {
        ClientLevel missionLevel = Minecraft.getInstance().level;
        long remaining = Math.max(
                0L,
                missionRefreshDeadlineTicks - (missionLevel == null ? 0L : missionLevel.getGameTime()));
        // Rounds up to whole seconds at 20 ticks per second, so 21 ticks left shows as 2 seconds.
        // 65 seconds formats as "1m 5s".
        int seconds = (int) ((remaining + 19L) / 20L);
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    public static int questState(int quest) {
        return quest >= 0 && quest < questStates.length ? questStates[quest] : 0;
    }

    public static int questProgress(int quest) {
        return quest >= 0 && quest < questProgress.length ? questProgress[quest] : 0;
    }

    public static boolean questReady(int quest) {
        return questState(quest) == 2;
    }

    public static boolean questCompleted(int quest) {
        return questState(quest) == 3;
    }

    /**
     * Always returns a new array of the given length. A null source yields all zeros, a short
     * source is zero-padded and a long one is truncated.
     */
    private static int[] copyOrNew(int[] source, int length) {
        int[] copy = new int[length];
        if (source != null) System.arraycopy(source, 0, copy, 0, Math.min(source.length, copy.length));
        return copy;
    }
}
