/*
 * Holds the fixed catalog of squad missions as parallel arrays indexed by mission number, along
 * with integer codes for mission status, per-member state and actions. Each lookup first checks
 * the number with valid() and returns a neutral value for numbers outside the catalog, such as a
 * placeholder title, an empty objective or a zero reward, so callers can pass unchecked ints
 * without risking an array index error.
 */
package net.ixnetix.progression;

public final class CloverSquadMissionData {
    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_COMPLETE = 2;
    public static final int MEMBER_AVAILABLE = 0;
    public static final int MEMBER_ACCEPTED = 1;
    public static final int MEMBER_COMPLETE = 2;
    public static final int MEMBER_CLAIMED = 3;
    public static final int ACTION_ACCEPT = 9;
    public static final int ACTION_FAIL = 10;
    public static final int ACTION_CLAIM = 11;
    /**
     * Mission numbers double as indexes into every array below, so these values must match the
     * array positions.
     */
    public static final int COMPLETE_RAID = 0;
    public static final int STOP_TIER_FIVE_MAGE = 1;
    public static final int REFRESH_TICKS = 36_000;
    public static final int FAIL_GRACE_TICKS = 6_000;

    /**
     * All the arrays here must keep the same length and order, because valid() only bounds-checks
     * against IDS before indexing the others.
     */
    private static final String[] IDS = {"complete_raid", "stop_tier_five_mage"};
    private static final String[] TITLES = {"Complete a Raid", "Stop a Tier 5 Mage"};
    private static final String[] OBJECTIVES = {
        "Defend a nearby village and win its raid.",
        "Find and defeat the marked Tier 5 mage."
    };
    private static final int[] REWARD_XP = {350, 450};
    private static final int[] REWARD_YUL = {600, 750};
    private static final int[] REWARD_REPUTATION = {40, 50};
    private static final int[] REWARD_MERIT = {35, 45};
    private static final int[] REWARD_STARS = {3, 4};

    private CloverSquadMissionData() {
    }

    public static int missionCount() {
        return IDS.length;
    }

    public static String title(int mission) {
        return valid(mission) ? TITLES[mission] : "Unknown Squad Mission";
    }

    public static String objective(int mission) {
        return valid(mission) ? OBJECTIVES[mission] : "";
    }

    public static int target(int mission) {
        return valid(mission) ? 1 : 1;
    }

    public static int rewardXp(int mission) {
        return valid(mission) ? REWARD_XP[mission] : 0;
    }

    public static int rewardYul(int mission) {
        return valid(mission) ? REWARD_YUL[mission] : 0;
    }

    public static int rewardReputation(int mission) {
        return valid(mission) ? REWARD_REPUTATION[mission] : 0;
    }

    public static int rewardMerit(int mission) {
        return valid(mission) ? REWARD_MERIT[mission] : 0;
    }

    public static int rewardStars(int mission) {
        return valid(mission) ? REWARD_STARS[mission] : 0;
    }

    /**
     * Example: STOP_TIER_FIVE_MAGE (1) gives 2, COMPLETE_RAID (0) gives 1, and any number outside
     * the catalog, such as -1 or 2, gives 0.
     */
    public static int failureBlackStars(int mission) {
        return mission == STOP_TIER_FIVE_MAGE ? 2 : valid(mission) ? 1 : 0;
    }

    /**
     * Accepts 0 through IDS.length - 1, which is 0 or 1 with the two missions defined.
     */
    public static boolean valid(int mission) {
        return mission >= 0 && mission < IDS.length;
    }
}
