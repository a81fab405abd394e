/*
 * Client-side cache of the player's squad status, rebuilt in full from each sync payload by update
 * and read by the UI through static getters. Null strings become "", and the member, invite and
 * festival-reward lines are split on '|' into records. Mission arrays are resized to the mission
 * count. The refresh and fail tick counts become System.nanoTime deadlines when the payload
 * arrives, so those countdowns keep moving between syncs. Pay and festival countdowns stay as tick
 * counts that change only on the next update. All state is static and unsynchronized.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.network.CloverSquadSyncPayload;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.progression.CloverSquadMissionData;

public final class CloverSquadClientState {
    private static boolean inSquad;
    private static String squadName = "";
    private static int role = 0;
    private static int personalStars;
    private static int personalBlackStars;
    private static int squadStars;
    private static int squadBlackStars;
    private static String rank = "Unassigned";
    /**
     * 72000 ticks at 20 per second is 3600 s, which formatTicks shows as "1h 0m" until the first
     * sync.
     */
    private static int payTicksRemaining = 72000;
    private static int payAmount;
    private static List<MemberView> members = List.of();
    private static List<InviteTarget> inviteTargets = List.of();
    private static String inviteSquadName = "";
    private static String inviteInviterName = "";
    /**
     * These arrays are sized to the mission count when the class loads. update always replaces
     * them with arrays of that same length.
     */
    private static int[] squadMissionStates = new int[CloverSquadMissionData.missionCount()];
    private static int[] squadMissionProgress = new int[CloverSquadMissionData.missionCount()];
    private static int[] squadMissionMemberStates = new int[CloverSquadMissionData.missionCount()];
    private static String[] squadMissionParticipants = new String[CloverSquadMissionData.missionCount()];
    private static String[] squadMissionTargets = new String[CloverSquadMissionData.missionCount()];
    /**
     * The refresh deadline starts 30 minutes (30 * 60 * 1e9 ns) after class load and is replaced
     * by the first payload.
     */
    private static long squadMissionRefreshDeadlineNanos = System.nanoTime() + 30L * 60L * 1_000_000_000L;
    private static boolean squadMissionRefreshBlocked;
    private static long squadMissionFailDeadlineNanos;
    /**
     * 720000 ticks is 36000 s, shown as "10h 0m" before any sync.
     */
    private static int festivalTicksRemaining = 720000;
    private static FestivalRewardView pendingFestivalReward = FestivalRewardView.EMPTY;
    /**
     * The next-dungeon line while the dungeon quest is tracked, else "".
     */
    private static String dungeonTimer = "";

    private CloverSquadClientState() {
    }

    /**
     * Each field gets a new list or array rather than having the old one mutated, so a caller
     * still holding an earlier list keeps seeing the earlier snapshot.
     */
    public static void update(CloverSquadSyncPayload payload) {
        inSquad = payload.inSquad();
        squadName = safe(payload.squadName());
        role = payload.role();
        personalStars = payload.personalStars();
        personalBlackStars = payload.personalBlackStars();
        squadStars = payload.squadStars();
        squadBlackStars = payload.squadBlackStars();
        rank = safe(payload.rank());
        payTicksRemaining = payload.payTicksRemaining();
        payAmount = payload.payAmount();
        members = parseMembers(payload.members());
        inviteTargets = parseInviteTargets(payload.invitablePlayers());
        inviteSquadName = safe(payload.inviteSquadName());
        inviteInviterName = safe(payload.inviteInviterName());
        squadMissionStates = copyOrNew(payload.squadMissionStates(), CloverSquadMissionData.missionCount());
        squadMissionProgress = copyOrNew(payload.squadMissionProgress(), CloverSquadMissionData.missionCount());
        squadMissionMemberStates = copyOrNew(payload.squadMissionMemberStates(), CloverSquadMissionData.missionCount());
        squadMissionParticipants = copyOrNew(payload.squadMissionParticipants(), CloverSquadMissionData.missionCount());
        squadMissionTargets = copyOrNew(payload.squadMissionTargets(), CloverSquadMissionData.missionCount());
        // One tick is 50,000,000 ns at 20 ticks per second, so 1200 ticks puts the deadline 60 s
        // ahead. The int is widened to long by the multiply, so it cannot overflow. A negative
        // count is clamped to 0, which means the deadline is now.
        squadMissionRefreshDeadlineNanos = System.nanoTime() + Math.max(0, payload.squadMissionRefreshTicks()) * 50_000_000L;
        squadMissionRefreshBlocked = payload.squadMissionRefreshBlocked();
        // Same tick-to-nanosecond conversion as the refresh deadline. squadMissionFailAvailable
        // compares against this deadline.
        squadMissionFailDeadlineNanos = System.nanoTime() + Math.max(0, payload.squadMissionFailTicks()) * 50_000_000L;
        festivalTicksRemaining = payload.festivalTicksRemaining();
        pendingFestivalReward = parseFestivalReward(payload.pendingFestivalRewardLine());
        dungeonTimer = safe(payload.dungeonTimer());
    }

    public static boolean inSquad() {
        return inSquad;
    }

    public static String squadName() {
        return squadName.isBlank() ? "Unassigned" : squadName;
    }

    public static int role() {
        return role;
    }

    public static String roleName() {
        return CloverSquadData.roleName(role);
    }

    public static boolean canManageMembers() {
        // Only role value 3 may manage members. What each number is called comes from
        // CloverSquadData.roleName.
        return role == 3;
    }

    public static boolean canManageMissions() {
        // Any squad member may manage missions, whatever their role.
        return inSquad;
    }

    public static int personalStars() {
        return personalStars;
    }

    public static int personalBlackStars() {
        return personalBlackStars;
    }

    public static int squadStars() {
        return squadStars;
    }

    public static int squadBlackStars() {
        return squadBlackStars;
    }

    public static String rank() {
        return rank.isBlank() ? "Unassigned" : rank;
    }

    public static String payCountdown() {
        // This shows the value from the last payload and does not count down between syncs.
        return formatTicks(payTicksRemaining);
    }

    public static int payAmount() {
        return payAmount;
    }

    public static String festivalCountdown() {
        return formatTicks(festivalTicksRemaining);
    }

    public static String dungeonTimer() {
        return dungeonTimer;
    }

    public static boolean hasPendingFestivalReward() {
        return !pendingFestivalReward.isEmpty();
    }

    public static FestivalRewardView pendingFestivalReward() {
        return pendingFestivalReward;
    }

    private static String formatTicks(int ticks) {
        // Integer division truncates partial seconds, and negative ticks clamp to "0m 0s". For
        // example, 1199 ticks is 59 s and gives "0m 59s", while 72000 ticks gives "1h 0m", because
        // the hours branch drops the seconds.
        int seconds = Math.max(0, ticks / 20);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m " + remainingSeconds + "s";
    }

    public static List<MemberView> members() {
        return members;
    }

    public static List<InviteTarget> inviteTargets() {
        return inviteTargets;
    }

    public static boolean hasInvite() {
        // An invite counts as present exactly when its squad name is non-blank. The inviter name
        // is not checked.
        return !inviteSquadName.isBlank();
    }

    public static String inviteSquadName() {
        return inviteSquadName;
    }

    public static String inviteInviterName() {
        return inviteInviterName;
    }

    public static int squadMissionState(int mission) {
        // An out-of-range index reads as state 0 instead of throwing. State 1 means accepted and 2
        // means complete.
        return mission >= 0 && mission < squadMissionStates.length ? squadMissionStates[mission] : 0;
    }

    public static int squadMissionProgress(int mission) {
        return mission >= 0 && mission < squadMissionProgress.length ? squadMissionProgress[mission] : 0;
    }

    public static boolean squadMissionAccepted(int mission) {
        return squadMissionState(mission) == 1;
    }

    public static boolean squadMissionComplete(int mission) {
        return squadMissionState(mission) == 2;
    }

    public static int squadMissionMemberState(int mission) {
        return mission >= 0 && mission < squadMissionMemberStates.length ? squadMissionMemberStates[mission] : 0;
    }

    public static boolean squadMissionAcceptedByMe(int mission) {
        int state = squadMissionMemberState(mission);
        // Member states 1, 2 and 3 all count as joined. 2 is also claimable and 3 is already
        // claimed.
        return state == 1 || state == 2 || state == 3;
    }

    public static boolean squadMissionClaimableByMe(int mission) {
        return squadMissionMemberState(mission) == 2;
    }

    public static boolean squadMissionClaimedByMe(int mission) {
        return squadMissionMemberState(mission) == 3;
    }

    public static String squadMissionParticipants(int mission) {
        // safe() is still needed here because copyOrNew copies null elements from the payload as
        // they are.
        return mission >= 0 && mission < squadMissionParticipants.length ? safe(squadMissionParticipants[mission]) : "";
    }

    public static String squadMissionTarget(int mission) {
        return mission >= 0 && mission < squadMissionTargets.length ? safe(squadMissionTargets[mission]) : "";
    }

    public static String squadMissionRefreshCountdown() {
        long remaining = Math.max(0L, squadMissionRefreshDeadlineNanos - System.nanoTime());
        // Adding 999,999,999 ns rounds up to whole seconds, so 1 ns left shows "0m 1s" and 59.2 s
        // shows "1m 0s". There is no hours field, so 30 minutes shows "30m 0s".
        int seconds = (int) ((remaining + 999_999_999L) / 1_000_000_000L);
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    public static boolean squadMissionRefreshBlocked() {
        return squadMissionRefreshBlocked;
    }

    public static boolean squadMissionFailAvailable() {
        // Failing is offered only while refresh is blocked and the fail deadline has passed.
        return squadMissionRefreshBlocked && squadMissionFailDeadlineNanos <= System.nanoTime();
    }

    public static String squadMissionFailCountdown() {
        long remaining = Math.max(0L, squadMissionFailDeadlineNanos - System.nanoTime());
        int seconds = (int) ((remaining + 999_999_999L) / 1_000_000_000L);
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    public static boolean hasAnotherActiveSquadMission(int mission) {
        // This returns true if any mission other than the given index is in state 1. An index
        // outside the array excludes nothing.
        for (int index = 0; index < squadMissionStates.length; index++) {
            if (index != mission && squadMissionAccepted(index)) {
                return true;
            }
        }
        return false;
    }

    private static List<MemberView> parseMembers(String[] lines) {
        List<MemberView> parsed = new ArrayList<>();
        if (lines == null) {
            return parsed;
        }

        for (String line : lines) {
            // The line format is uuid|name|role|stars|blackStars|rank. The limit of 6 keeps any
            // further '|' inside rank. Lines with fewer than six fields are skipped, and numeric
            // fields that fail to parse become 0.
            String[] parts = safe(line).split("\\|", 6);
            if (parts.length < 6) {
                continue;
            }
            parsed.add(new MemberView(
                    parts[0],
                    parts[1],
                    parseInt(parts[2]),
                    parseInt(parts[3]),
                    parseInt(parts[4]),
                    parts[5]
            ));
        }
        return parsed;
    }

    private static List<InviteTarget> parseInviteTargets(String[] lines) {
        List<InviteTarget> parsed = new ArrayList<>();
        if (lines == null) {
            return parsed;
        }

        for (String line : lines) {
            // The line format is uuid|name. With a limit of 2, the name keeps any extra '|'.
            String[] parts = safe(line).split("\\|", 2);
            if (parts.length < 2) {
                continue;
            }
            parsed.add(new InviteTarget(parts[0], parts[1]));
        }
        return parsed;
    }

    private static FestivalRewardView parseFestivalReward(String line) {
        // At least 9 fields are needed. The optional tenth field is merit and defaults to 0, so a
        // 9-field line such as "a|b|1|5|6|1|100|0|0" yields xp 100 and merit 0. Because of the
        // limit, a tenth field containing '|' fails to parse and becomes 0.
        String[] parts = safe(line).split("\\|", 10);
        if (parts.length < 9) {
            return FestivalRewardView.EMPTY;
        }

        int xp = parseInt(parts[6]);
        int yul = parseInt(parts[7]);
        int reputation = parseInt(parts[8]);
        int merit = parts.length >= 10 ? parseInt(parts[9]) : 0;
        // This is the same test as FestivalRewardView.isEmpty. A reward with no positive xp, yul,
        // reputation or merit is treated as no reward.
        if (xp <= 0 && yul <= 0 && reputation <= 0 && merit <= 0) {
            return FestivalRewardView.EMPTY;
        }
        return new FestivalRewardView(
                parts[0],
                parts[1],
                parseInt(parts[2]),
                parseInt(parts[3]),
                parseInt(parts[4]),
                parseInt(parts[5]),
                xp,
                yul,
                reputation,
                merit
        );
    }

    /**
     * The result always has the requested length. A longer source is truncated and a shorter one
     * is padded with zeros. Copying into a new array means later changes to the payload array do
     * not reach this state.
     */
    private static int[] copyOrNew(int[] source, int length) {
        int[] copy = new int[length];
        if (source != null) {
            System.arraycopy(source, 0, copy, 0, Math.min(source.length, copy.length));
        }
        return copy;
    }

    /**
     * Padding slots start as "", but null elements inside the source still overwrite them as null.
     */
    private static String[] copyOrNew(String[] source, int length) {
        String[] copy = new String[length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = "";
        }
        if (source != null) {
            System.arraycopy(source, 0, copy, 0, Math.min(source.length, copy.length));
        }
        return copy;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * A blank, padded or non-numeric field parses as 0 instead of aborting the whole line.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * The component order matches the fields of a member line.
     */
    public record MemberView(String uuid, String name, int role, int stars, int blackStars, String rank) {
        public String roleName() {
            return CloverSquadData.roleName(role);
        }
    }

    public record InviteTarget(String uuid, String name) {
    }

    public record FestivalRewardView(
            String playerName,
            String squadName,
            int squadRank,
            int netStars,
            int stars,
            int blackStars,
            int xp,
            int yul,
            int reputation,
            int merit
    ) {
        /**
         * This sentinel stands for "no pending reward". Callers test for it with isEmpty rather
         * than by identity.
         */
        private static final FestivalRewardView EMPTY = new FestivalRewardView("", "", 0, 0, 0, 0, 0, 0, 0, 0);

        public boolean isEmpty() {
            return xp <= 0 && yul <= 0 && reputation <= 0 && merit <= 0;
        }
    }
}
