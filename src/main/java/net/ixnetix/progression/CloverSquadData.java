/*
 * Keeps the world's squad state in one saved-data object kept with the overworld: squads and their
 * members, pending invites, an index from player to squad, rewards waiting for offline players,
 * and the festival countdown. Server handlers call the public methods to change membership, run
 * squad missions, pay members and tick the festival, and changes call setDirty so the game writes
 * the state through save. On reading, load rebuilds the same maps and the player index. Missions
 * follow fixed game-time rotations, and an accepted mission holds its squad's rotation until it
 * completes or fails. Players see the state through SquadSnapshot, whose list fields are
 * pipe-separated lines.
 */
package net.ixnetix.progression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.init.CloverCloakItems;
import net.ixnetix.init.CloverEventGameRules;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.social.CloverEarnedTitles;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public class CloverSquadData extends SavedData {
    /**
     * Role codes rise with authority, so a comparison such as role >= ROLE_VICE_CAPTAIN works.
     * Member clamps every stored role into 1..3, so ROLE_NONE only appears in snapshots of players
     * without a squad.
     */
    public static final int ROLE_NONE = 0;
    public static final int ROLE_MEMBER = 1;
    public static final int ROLE_VICE_CAPTAIN = 2;
    public static final int ROLE_CAPTAIN = 3;

    /**
     * One hour at 20 ticks a second. tickPay counts a member's calls up to this value before it
     * pays and starts over.
     */
    public static final int PAY_INTERVAL_TICKS = 20 * 60 * 60;
    /**
     * Ten hours of ticks. A new object starts its festival countdown here, and so does a save that
     * has no stored countdown.
     */
    public static final int FESTIVAL_INTERVAL_TICKS = 20 * 60 * 60 * 10;
    /**
     * Eighteen seconds of ticks, handed back as the duration of every FestivalResult that
     * startFestival builds.
     */
    public static final int FESTIVAL_CUTSCENE_TICKS = 20 * 18;
    /**
     * The longest interval the festival game rule allows, 1200 ticks a minute; a countdown is
     * never held above it.
     */
    private static final int FESTIVAL_MAX_TICKS = CloverEventGameRules.MAX_MINUTES * 1200;

    /**
     * Fixed squads chosen by index; index i belongs to the squad id "canonical:" + i, which is
     * created the first time a player is assigned to it. These names always count as taken when a
     * custom squad is named.
     */
    public static final String[] CANONICAL_SQUADS = {
            "Golden Dawn", "Silver Eagles", "Black Bulls", "Blue Rose Knights",
            "Crimson Lion Kings", "Green Praying Mantises", "Coral Peacocks",
            "Purple Orcas", "Aqua Deer"
    };

    /**
     * Key under which the overworld's data storage keeps this object; the factory makes an empty
     * instance or reads one through load, and registers no data-fixer type.
     */
    private static final String DATA_NAME = "ixnetix_squads";
    private static final SavedData.Factory<CloverSquadData> FACTORY =
            new SavedData.Factory<>(CloverSquadData::new, CloverSquadData::load, null);

    /**
     * Squads keyed by id: a random UUID string for custom squads and "canonical:<index>" for fixed
     * ones. Insertion order is kept, and festival standings inherit it for squads whose star
     * counts tie.
     */
    private final Map<String, Squad> squads = new LinkedHashMap<>();
    /**
     * Index from a player's UUID string to a squad id. Every join and leave updates it together
     * with that squad's members map, and load rebuilds it from the saved members, so the two
     * always name the same squad.
     */
    private final Map<String, String> playerSquads = new LinkedHashMap<>();
    /**
     * Keyed by the invited player's UUID, so a player holds at most one pending invite and a newer
     * one replaces the older.
     */
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    /**
     * Festival rewards for players who were offline when the festival ran; kept until
     * claimFestivalReward removes and applies them.
     */
    private final Map<String, PendingFestivalReward> pendingFestivalRewards = new LinkedHashMap<>();
    /**
     * Mission rewards granted while the player was offline, summed per player; snapshotFor applies
     * and removes them the next time that player asks for a snapshot.
     */
    private final Map<String, PendingMissionReward> pendingMissionRewards = new LinkedHashMap<>();
    private int festivalTicksRemaining = FESTIVAL_INTERVAL_TICKS;

    /**
     * The object lives in the overworld's data storage whatever dimension the caller is in, so
     * every dimension shares one set of squads.
     */
    public static CloverSquadData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Rebuilds the maps in dependency order: squads first, with the player index built from their
     * members, then invites, which are kept only when their squad survived loading.
     */
    public static CloverSquadData load(CompoundTag tag, HolderLookup.Provider provider) {
        CloverSquadData data = new CloverSquadData();
        // Type 10 is the compound tag id, so only compound entries of each list are read.
        ListTag squadTags = tag.getList("Squads", 10);
        for (int i = 0; i < squadTags.size(); i++) {
            Squad squad = Squad.load(squadTags.getCompound(i));
            // A squad saved without members is dropped here, so no squad exists that nobody can
            // leave or disband.
            if (squad.members.isEmpty()) {
                continue;
            }
            data.squads.put(squad.id, squad);
            for (Member member : squad.members.values()) {
                data.playerSquads.put(member.uuid, squad.id);
            }
        }
        ListTag inviteTags = tag.getList("Invites", 10);
        for (int i = 0; i < inviteTags.size(); i++) {
            Invite invite = Invite.load(inviteTags.getCompound(i));
            if (data.squads.containsKey(invite.squadId)) {
                data.invites.put(invite.targetUuid, invite);
            }
        }
        ListTag rewardTags = tag.getList("PendingFestivalRewards", 10);
        for (int i = 0; i < rewardTags.size(); i++) {
            PendingFestivalReward reward = PendingFestivalReward.load(rewardTags.getCompound(i));
            // A reward without a player UUID could never be claimed, so it is skipped rather than
            // stored under an empty key.
            if (reward.playerUuid.isBlank()) {
                continue;
            }
            data.pendingFestivalRewards.put(reward.playerUuid, reward);
        }
        ListTag missionRewardTags = tag.getList("PendingMissionRewards", 10);
        for (int i = 0; i < missionRewardTags.size(); i++) {
            PendingMissionReward reward = PendingMissionReward.load(missionRewardTags.getCompound(i));
            if (reward.playerUuid.isBlank()) {
                continue;
            }
            data.pendingMissionRewards.put(reward.playerUuid, reward);
        }
        // A missing countdown restarts the full interval. A stored value is clamped into
        // 0..the longest interval the festival game rule allows.
        data.festivalTicksRemaining = tag.contains("FestivalTicksRemaining")
                ? clamp(tag.getInt("FestivalTicksRemaining"), 0, FESTIVAL_MAX_TICKS)
                : FESTIVAL_INTERVAL_TICKS;
        return data;
    }

    /**
     * Writes each map as a list of compounds in map order under the keys load reads back; each
     * squad's missions and members are written by Squad.save.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag squadTags = new ListTag();
        for (Squad squad : squads.values()) {
            squadTags.add(squad.save());
        }
        tag.put("Squads", squadTags);

        ListTag inviteTags = new ListTag();
        for (Invite invite : invites.values()) {
            inviteTags.add(invite.save());
        }
        tag.put("Invites", inviteTags);
        ListTag rewardTags = new ListTag();
        for (PendingFestivalReward reward : pendingFestivalRewards.values()) {
            rewardTags.add(reward.save());
        }
        tag.put("PendingFestivalRewards", rewardTags);
        ListTag missionRewardTags = new ListTag();
        for (PendingMissionReward reward : pendingMissionRewards.values()) {
            missionRewardTags.add(reward.save());
        }
        tag.put("PendingMissionRewards", missionRewardTags);
        tag.putInt("FestivalTicksRemaining", festivalTicksRemaining);
        return tag;
    }

    /**
     * Builds everything the squad screen shows for one player. Mission rewards earned offline are
     * applied first, so the stars and merit in this snapshot already include them.
     */
    public SquadSnapshot snapshotFor(ServerPlayer player) {
        claimPendingMissionReward(player);
        String playerUuid = uuid(player);
        Squad squad = squadFor(playerUuid);
        Invite invite = invites.get(playerUuid);
        // A player without a squad gets zero or empty values, mission arrays sized to the mission
        // count, the list of online players they could be invited by, and any pending invite.
        if (squad == null) {
            return new SquadSnapshot(false, "", ROLE_NONE, 0, 0, 0, 0, "Unassigned",
                    PAY_INTERVAL_TICKS, 0, new String[0], invitablePlayers(player.server, null),
                    inviteName(invite), invite == null ? "" : invite.inviterName,
                    emptyStates(), emptyProgress(), emptyStates(),
                    new String[CloverSquadMissionData.missionCount()],
                    new String[CloverSquadMissionData.missionCount()], squadMissionRefreshTicks(player.server),
                    false, 0, festivalTicksRemaining, pendingFestivalRewardLine(playerUuid));
        }
        // Rolls the squad into the current mission rotation first, so the states, participants and
        // timers below describe the live rotation.
        ensureMissionRotation(squad, player.server);
        Member member = squad.members.get(playerUuid);
        // Merit is refreshed from the progression data each time, so the rank name and pay shown
        // follow the player's current merit.
        member.merit = CloverProgressionData.merit(player);
        // Pay countdown is the interval minus ticks counted so far, floored at 0; for example,
        // 71,000 counted ticks leave 1,000.
        return new SquadSnapshot(true, squad.name, member.role, member.stars, member.blackStars,
                squad.stars, squad.blackStars, rankName(member.merit, member.role),
                Math.max(0, PAY_INTERVAL_TICKS - member.payTicks),
                payForRankAndRole(member.merit, member.role),
                memberLines(squad), invitablePlayers(player.server, squad), "", "",
                squad.missionStates.clone(), squad.missionProgress.clone(),
                missionMemberStates(squad, playerUuid), missionParticipantLines(squad),
                missionTargetLines(squad, playerUuid), squadMissionRefreshTicks(squad, player.server),
                missionRefreshBlocked(squad, player.server), missionFailTicksRemaining(squad, player.server),
                festivalTicksRemaining, pendingFestivalRewardLine(playerUuid));
    }

    /**
     * Creates a custom squad under the default name that squadName derives from the player's name.
     */
    public boolean createSquad(ServerPlayer player) {
        return createSquad(player, "");
    }

    /**
     * Fails without change when the player may not create squads, is already in a squad, or the
     * cleaned name matches a fixed squad or an existing squad case-insensitively.
     */
    public boolean createSquad(ServerPlayer player, String requestedName) {
        if (!canCreateCustomSquad(player)) {
            return false;
        }
        String playerUuid = uuid(player);
        if (playerSquads.containsKey(playerUuid)) {
            return false;
        }
        // An empty or unusable requested name falls back to "<player>'s Squad", then to "New
        // Squad".
        String name = squadName(requestedName, player);
        if (squadNameTaken(name)) {
            return false;
        }
        // Custom squad ids are random UUID strings, so they never collide with the "canonical:"
        // prefix of fixed squads.
        String id = UUID.randomUUID().toString();
        Squad squad = new Squad(id, name);
        Member captain = new Member(playerUuid, player.getName().getString(), ROLE_CAPTAIN, 0, 0, 0,
                CloverProgressionData.merit(player));
        squad.members.put(playerUuid, captain);
        squads.put(id, squad);
        playerSquads.put(playerUuid, id);
        // A player who founds a squad no longer needs a pending invite elsewhere, so it is
        // dropped.
        invites.remove(playerUuid);
        setDirty();
        return true;
    }

    /**
     * Creative-mode players may always create squads; others need one of the two highest
     * magic-knight rank names.
     */
    public static boolean canCreateCustomSquad(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (player.isCreative()) {
            return true;
        }
        String rank = CloverProgressionData.magicKnightRankName(player);
        return "Grand Magic Knight".equals(rank) || "Wizard King".equals(rank);
    }

    /**
     * Only the captain may invite, and only a player who is online and not yet in any squad. The
     * invite replaces any earlier one the target held and a short notice appears on the target's
     * action bar.
     */
    public boolean invite(ServerPlayer actor, String targetUuid) {
        Squad squad = squadFor(actor);
        if (squad == null || !isCaptain(actor, squad) || targetUuid == null || targetUuid.isBlank()
                || playerSquads.containsKey(targetUuid)) {
            return false;
        }
        // A target string that is not a UUID parses to a fallback value instead of throwing, and
        // the lookup then returns no player.
        ServerPlayer target = actor.server.getPlayerList().getPlayer(parseUuid(targetUuid));
        if (target == null) {
            return false;
        }
        invites.put(targetUuid, new Invite(targetUuid, squad.id, actor.getName().getString()));
        target.displayClientMessage(Component.literal("Squad invite: " + squad.name), true);
        setDirty();
        return true;
    }

    /**
     * Joins the squad named by the player's pending invite as a plain member with zero stars and
     * pay ticks.
     */
    public boolean acceptInvite(ServerPlayer player) {
        String playerUuid = uuid(player);
        if (playerSquads.containsKey(playerUuid)) {
            return false;
        }
        // The invite is consumed before the squad check, so an invite to a squad that has since
        // vanished is cleared as well as refused.
        Invite invite = invites.remove(playerUuid);
        if (invite == null) {
            return false;
        }
        Squad squad = squads.get(invite.squadId);
        if (squad == null) {
            return false;
        }
        squad.members.put(playerUuid, new Member(playerUuid, player.getName().getString(), ROLE_MEMBER, 0, 0, 0,
                CloverProgressionData.merit(player)));
        playerSquads.put(playerUuid, squad.id);
        setDirty();
        return true;
    }

    /**
     * Returns true only when an invite existed; a player without one leaves the data unchanged and
     * unmarked.
     */
    public boolean declineInvite(ServerPlayer player) {
        boolean removed = invites.remove(uuid(player)) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Removes the player from the squad, the player index and the invite map. An emptied squad is
     * deleted, fixed squads included, which are recreated empty on the next assignment.
     */
    public boolean leave(ServerPlayer player) {
        Squad squad = squadFor(player);
        if (squad == null) {
            return false;
        }
        String playerUuid = uuid(player);
        Member leaving = squad.members.remove(playerUuid);
        playerSquads.remove(playerUuid);
        invites.remove(playerUuid);
        if (leaving == null) {
            return false;
        }
        if (squad.members.isEmpty()) {
            squads.remove(squad.id);
        } else if (leaving.role == ROLE_CAPTAIN) {
            // A departing captain hands the role to the vice captain; without one, the
            // earliest-joined remaining member, first in insertion order, becomes captain.
            Member nextCaptain = viceCaptain(squad).orElseGet(() -> squad.members.values().iterator().next());
            nextCaptain.role = ROLE_CAPTAIN;
        }
        setDirty();
        return true;
    }

    /**
     * Captain only. Each member's index entry and invite is cleared, then every invite from other
     * players to this squad, so nothing refers to the removed id.
     */
    public boolean disband(ServerPlayer player) {
        Squad squad = squadFor(player);
        if (squad == null || !isCaptain(player, squad)) {
            return false;
        }
        for (Member member : squad.members.values()) {
            playerSquads.remove(member.uuid);
            invites.remove(member.uuid);
        }
        invites.values().removeIf(invite -> invite.squadId.equals(squad.id));
        squads.remove(squad.id);
        setDirty();
        return true;
    }

    /**
     * Captain only, and the captain cannot kick themselves; the kicked player loses their index
     * entry and any pending invite.
     */
    public boolean kick(ServerPlayer actor, String targetUuid) {
        Squad squad = squadFor(actor);
        if (squad == null || !isCaptain(actor, squad) || targetUuid == null || uuid(actor).equals(targetUuid)) {
            return false;
        }
        Member removed = squad.members.remove(targetUuid);
        if (removed == null || removed.role == ROLE_CAPTAIN) {
            return false;
        }
        playerSquads.remove(targetUuid);
        invites.remove(targetUuid);
        setDirty();
        return true;
    }

    /**
     * A squad has at most one vice captain: promoting a plain member demotes the current vice
     * captain to member first.
     */
    public boolean promote(ServerPlayer actor, String targetUuid) {
        Squad squad = squadFor(actor);
        if (squad == null || !isCaptain(actor, squad)) {
            return false;
        }
        Member target = squad.members.get(targetUuid);
        if (target == null || target.role != ROLE_MEMBER) {
            return false;
        }
        viceCaptain(squad).ifPresent(member -> member.role = ROLE_MEMBER);
        target.role = ROLE_VICE_CAPTAIN;
        setDirty();
        return true;
    }

    /**
     * Captain only; only a vice captain can be demoted, and the squad is then left without one.
     */
    public boolean demote(ServerPlayer actor, String targetUuid) {
        Squad squad = squadFor(actor);
        if (squad == null || !isCaptain(actor, squad)) {
            return false;
        }
        Member target = squad.members.get(targetUuid);
        if (target == null || target.role != ROLE_VICE_CAPTAIN) {
            return false;
        }
        target.role = ROLE_MEMBER;
        setDirty();
        return true;
    }

    /**
     * Joins or starts a squad mission. Only one mission per squad may be active (state 1); a
     * player joins once, and a finished mission (state 2) takes no new participants.
     */
    public boolean acceptMission(ServerPlayer actor, int mission) {
        Squad squad = squadFor(actor);
        if (squad == null || !CloverSquadMissionData.valid(mission)) {
            return false;
        }
        // Rotating before the checks means a rotation change resets the missions before this
        // player's acceptance is judged.
        ensureMissionRotation(squad, actor.server);
        String playerUuid = uuid(actor);
        int activeMission = activeMission(squad);
        // activeMission returns -1 when nothing is active, so any mission may then be accepted.
        if (activeMission >= 0 && activeMission != mission) {
            actor.displayClientMessage(Component.literal("The ongoing squad mission has to be finished first."), true);
            return false;
        }
        if (squad.missionParticipants.get(mission).contains(playerUuid)
                || squad.missionStates[mission] == 2) {
            return false;
        }
        // The first participant starts the objective; if it cannot start, nothing changes and the
        // mission stays idle. Later participants join the running mission without restarting it.
        if (squad.missionStates[mission] == 0) {
            if (!startMission(actor, squad, mission)) {
                return false;
            }
            squad.missionStates[mission] = 1;
            squad.missionProgress[mission] = 0;
        }
        // Participants are a set, and every participant, first or later, is sent the target
        // coordinates.
        squad.missionParticipants.get(mission).add(playerUuid);
        sendMissionCoordinates(actor, squad, mission);
        setDirty();
        return true;
    }

    /**
     * A participant may fail an active mission only once the rotation has moved past it and the
     * grace period has run out, as missionFailAvailable decides.
     */
    public boolean failMission(ServerPlayer actor, int mission) {
        Squad squad = squadFor(actor);
        if (squad == null || !CloverSquadMissionData.valid(mission)) {
            return false;
        }
        ensureMissionRotation(squad, actor.server);
        String playerUuid = uuid(actor);
        if (squad.missionStates[mission] != 1
                || !squad.missionParticipants.get(mission).contains(playerUuid)
                || !missionFailAvailable(squad, actor.server)) {
            return false;
        }
        // The black stars for the failure go to the squad and to the failing member only, not to
        // other participants.
        int blackStars = CloverSquadMissionData.failureBlackStars(mission);
        squad.blackStars += blackStars;
        Member member = squad.members.get(playerUuid);
        if (member != null) {
            member.blackStars += blackStars;
        }
        // Participants are notified before the reset below, because the reset clears the
        // participant sets this message is sent to.
        notifyParticipants(actor.server, squad, mission,
                "Squad mission failed: " + CloverSquadMissionData.title(mission) + " (+"
                        + blackStars + " Black Star" + (blackStars == 1 ? "" : "s") + ")");
        // Stops the running raid or removes the spawned mage so the objective does not linger
        // after the mission is gone.
        cleanupMissionObjective(actor.server, squad, mission);
        // Every mission is reset, not just the failed one, and the rotation jumps to the current
        // one, unblocking refresh for the squad.
        for (int index = 0; index < CloverSquadMissionData.missionCount(); index++) {
            resetMission(squad, index);
        }
        squad.missionRotation = currentMissionRotation(actor.server);
        setDirty();
        return true;
    }

    /**
     * Claims a finished mission for one participant, at most once per participant and rotation.
     */
    public boolean claimMission(ServerPlayer actor, int mission) {
        Squad squad = squadFor(actor);
        if (squad == null || !CloverSquadMissionData.valid(mission)) {
            return false;
        }
        ensureMissionRotation(squad, actor.server);
        String playerUuid = uuid(actor);
        if (squad.missionStates[mission] != 2
                || !squad.missionParticipants.get(mission).contains(playerUuid)
                || squad.missionClaimed.get(mission).contains(playerUuid)) {
            return false;
        }
        // The reward is applied before the claim is recorded; only claims made here reach the
        // social handler, since automatic claims during rotation do not call it.
        awardMissionReward(actor.server, squad, mission, playerUuid, false);
        squad.missionClaimed.get(mission).add(playerUuid);
        CloverSocialServer.missionCompleted(actor);
        setDirty();
        return true;
    }

    /**
     * Removes the stored festival reward before applying it, so a second call finds nothing and
     * returns false.
     */
    public boolean claimFestivalReward(ServerPlayer player) {
        PendingFestivalReward reward = pendingFestivalRewards.remove(uuid(player));
        if (reward == null) {
            return false;
        }
        applyReward(player, reward.toReward());
        updateMemberMerit(player);
        player.displayClientMessage(Component.literal("Festival reward claimed: +" + reward.xp
                + " XP, +" + reward.yul + " Yul, +" + reward.reputation + " Reputation, +"
                + reward.merit + " Merit"), true);
        setDirty();
        return true;
    }

    /**
     * Needs a positive amount, a valid mission in state 1, and a participant; the mission then
     * completes through completeMission, which sets progress to its target.
     */
    public boolean addProgress(ServerPlayer player, int mission, int amount) {
        Squad squad = squadFor(player);
        if (squad == null || !CloverSquadMissionData.valid(mission) || amount <= 0
                || squad.missionStates[mission] != 1) {
            return false;
        }
        ensureMissionRotation(squad, player.server);
        if (!squad.missionParticipants.get(mission).contains(uuid(player))) {
            return false;
        }
        return completeMission(player.server, squad, mission);
    }

    /**
     * Called when a mage with this UUID is defeated; every squad whose mission 1 is active and
     * names this entity is completed.
     */
    public boolean completeTierFiveMage(MinecraftServer server, UUID banditUuid) {
        boolean changed = false;
        for (Squad squad : squads.values()) {
            ensureMissionRotation(squad, server);
            // Mission index 1 is the mage mission that startMageMission sets up.
            int mission = 1;
            if (squad.missionStates[mission] != 1
                    || !banditUuid.toString().equals(squad.missionEntityUuids[mission])) {
                continue;
            }
            changed |= completeMission(server, squad, mission);
        }
        return changed;
    }

    /**
     * Per-tick mission upkeep for every squad: rotates missions, settles the raid mission by its
     * raid's outcome, and keeps the mage mission's target coordinates on the live entity.
     */
    public boolean tickMissions(MinecraftServer server) {
        boolean changed = false;
        for (Squad squad : squads.values()) {
            changed |= ensureMissionRotation(squad, server);
            int raidMission = 0;
            // A raid id of -1 means no raid is attached, so only a started raid mission is
            // checked.
            if (squad.missionStates[raidMission] == 1
                    && squad.missionRaidIds[raidMission] >= 0) {
                ServerLevel level = missionLevel(server, squad.missionDimensions[raidMission]);
                Raid raid = level == null ? null : level.getRaids().get(squad.missionRaidIds[raidMission]);
                // A won raid completes the mission and participants can claim it.
                if (raid != null && raid.isVictory()) {
                    changed |= completeMission(server, squad, raidMission);
                } else if (level != null && (raid == null || raid.isLoss() || raid.isStopped())) {
                    notifyParticipants(server, squad, raidMission, "Squad mission failed: Complete a Raid");
                    resetMission(squad, raidMission);
                    changed = true;
                }
            }

            // Index 1 is the mage mission; an empty entity UUID means no mage was spawned for it.
            int mageMission = 1;
            if (squad.missionStates[mageMission] == 1
                    && !squad.missionEntityUuids[mageMission].isBlank()) {
                ServerLevel level = missionLevel(server, squad.missionDimensions[mageMission]);
                EntityPosition position = missionEntityPosition(level, squad.missionEntityUuids[mageMission]);
                // A mage that is unloaded, dead or unparsable yields no position, and the last
                // known target is kept.
                if (position != null && !position.pos.equals(squad.missionTargets[mageMission])) {
                    squad.missionTargets[mageMission] = position.pos;
                    changed = true;
                }
            }
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Sets up the objective for a mission index; an index with no setup returns false, so
     * acceptMission refuses it.
     */
    private boolean startMission(ServerPlayer actor, Squad squad, int mission) {
        return switch (mission) {
            case 0 -> startRaidMission(actor, squad);
            case 1 -> startMageMission(actor, squad);
            default -> false;
        };
    }

    /**
     * Finds a village near the player, loads its surrounding chunks and starts or reuses a raid at
     * an occupied village point, then records where and which raid it is.
     */
    private boolean startRaidMission(ServerPlayer actor, Squad squad) {
        ServerLevel level = actor.serverLevel();
        // The search radius is 32 chunks, the 512 blocks the failure message states.
        BlockPos villageStructure = level.findNearestMapStructure(StructureTags.VILLAGE, actor.blockPosition(), 32, false);
        if (villageStructure == null) {
            actor.sendSystemMessage(Component.literal("No village was found within 512 blocks."));
            return false;
        }
        BlockPos villageCenter = villageStructure;
        ChunkPos centerChunk = new ChunkPos(villageCenter);
        // Load the chunks around the village so its points of interest can be found.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                level.getChunkAt(new BlockPos((centerChunk.x + dx) * 16 + 8, villageCenter.getY(),
                        (centerChunk.z + dz) * 16 + 8));
            }
        }
        // Looks for the nearest occupied village point of interest within 128 blocks of the
        // structure; the raid is centred there.
        Optional<BlockPos> village = level.getPoiManager().findClosest(holder -> holder.is(PoiTypeTags.VILLAGE),
                villageCenter, 128, PoiManager.Occupancy.IS_OCCUPIED);
        if (village.isEmpty()) {
            actor.sendSystemMessage(Component.literal("The nearby village could not provide a valid raid center."));
            return false;
        }
        BlockPos target = village.get();
        Raid raid = level.getRaidAt(target);
        // An existing raid that is not over is reused as it is; otherwise the player briefly gets
        // Raid Omen for the call that creates the raid, and the effect is removed right after.
        if (raid == null || raid.isOver()) {
            actor.addEffect(new MobEffectInstance(MobEffects.RAID_OMEN, 1200, 0, false, false));
            raid = level.getRaids().createOrExtendRaid(actor, target);
            actor.removeEffect(MobEffects.RAID_OMEN);
        }
        if (raid == null) {
            actor.sendSystemMessage(Component.literal("The raid could not start at the nearby village."));
            return false;
        }
        // Raid missions store the raid id and no entity UUID; tickMissions looks the raid up by
        // this id in the stored dimension.
        int mission = 0;
        squad.missionDimensions[mission] = level.dimension().location().toString();
        squad.missionTargets[mission] = raid.getCenter();
        squad.missionRaidIds[mission] = raid.getId();
        squad.missionEntityUuids[mission] = "";
        return true;
    }

    /**
     * Spawns a bandit 64 to 96 blocks from the player in a random direction, at the player's
     * height, and records it as the mission's target.
     */
    private boolean startMageMission(ServerPlayer actor, Squad squad) {
        ServerLevel level = actor.serverLevel();
        // Angle is uniform in 0..2π and distance is 64 plus up to 32; for example, angle 0 and
        // distance 80 puts the wanted spot 80 blocks east.
        double angle = actor.getRandom().nextDouble() * Math.PI * 2.0D;
        double distance = 64.0D + actor.getRandom().nextDouble() * 32.0D;
        BlockPos wanted = BlockPos.containing(actor.getX() + Math.cos(angle) * distance, actor.getY(),
                actor.getZ() + Math.sin(angle) * distance);
        // The spawner may adjust the wanted spot, so the target is read back from the bandit's own
        // position below.
        BanditEntity bandit = CloverBanditServerHandler.spawnMissionBandit(level, wanted);
        if (bandit == null) {
            actor.sendSystemMessage(Component.literal("The Tier 5 mage could not be spawned."));
            return false;
        }
        int mission = 1;
        squad.missionDimensions[mission] = level.dimension().location().toString();
        squad.missionTargets[mission] = bandit.blockPosition();
        squad.missionRaidIds[mission] = -1;
        squad.missionEntityUuids[mission] = bandit.getUUID().toString();
        return true;
    }

    /**
     * Moves an active mission to finished and alerts online participants; offline participants see
     * the ready state in their next snapshot.
     */
    private boolean completeMission(MinecraftServer server, Squad squad, int mission) {
        if (squad.missionStates[mission] != 1) {
            return false;
        }
        // State 2 with progress set to the mission's target marks it ready for each participant to
        // claim.
        squad.missionStates[mission] = 2;
        squad.missionProgress[mission] = CloverSquadMissionData.target(mission);
        for (String participant : squad.missionParticipants.get(mission)) {
            ServerPlayer online = server.getPlayerList().getPlayer(parseUuid(participant));
            if (online != null) {
                online.displayClientMessage(Component.literal("Squad mission ready to claim: "
                        + CloverSquadMissionData.title(mission)), true);
                CloverProgressionPopupServerHandler.show(online, "Squad Mission Ready",
                        CloverSquadMissionData.title(mission), 0xFF72E088);
            }
        }
        setDirty();
        return true;
    }

    /**
     * Tells the player the target position and the dimension's short name; a mission without a
     * target sends nothing.
     */
    private static void sendMissionCoordinates(ServerPlayer actor, Squad squad, int mission) {
        BlockPos target = squad.missionTargets[mission];
        if (target == null) {
            return;
        }
        String dimension = shortDimension(squad.missionDimensions[mission]);
        actor.sendSystemMessage(Component.literal(CloverSquadMissionData.title(mission)
                + " coordinates: " + target.getX() + ", " + target.getY() + ", " + target.getZ()
                + " (" + dimension + ")"));
    }

    /**
     * Chat messages reach only participants online now; offline ones get nothing.
     */
    private static void notifyParticipants(MinecraftServer server, Squad squad, int mission, String message) {
        for (String participant : squad.missionParticipants.get(mission)) {
            ServerPlayer online = server.getPlayerList().getPlayer(parseUuid(participant));
            if (online != null) {
                online.sendSystemMessage(Component.literal(message));
            }
        }
    }

    /**
     * Moves the squad to the current rotation. Returns true when something changed. A rotation
     * change is held off while any mission is accepted, which is what missionRefreshBlocked
     * reports.
     */
    private boolean ensureMissionRotation(Squad squad, MinecraftServer server) {
        long rotation = currentMissionRotation(server);
        // A rotation of -1 marks a squad that has never rotated; it adopts the current rotation
        // without resetting anything.
        if (squad.missionRotation < 0L) {
            squad.missionRotation = rotation;
            setDirty();
            return true;
        }
        if (squad.missionRotation == rotation) {
            return false;
        }
        if (hasAcceptedMission(squad)) {
            return false;
        }
        // Before the reset, finished missions are claimed for each participant who has not claimed
        // yet, so those rewards are not lost with the rotation.
        for (int mission = 0; mission < CloverSquadMissionData.missionCount(); mission++) {
            if (squad.missionStates[mission] != 2) {
                continue;
            }
            for (String participant : List.copyOf(squad.missionParticipants.get(mission))) {
                if (squad.missionClaimed.get(mission).contains(participant)) {
                    continue;
                }
                awardMissionReward(server, squad, mission, participant, true);
                squad.missionClaimed.get(mission).add(participant);
            }
        }
        // Missions reset only after the automatic claims, because the reset clears the participant
        // and claimed sets those claims read.
        squad.missionRotation = rotation;
        for (int mission = 0; mission < CloverSquadMissionData.missionCount(); mission++) {
            resetMission(squad, mission);
        }
        setDirty();
        return true;
    }

    /**
     * Returns a mission to idle: no participants or claims, no dimension or target, raid id -1 and
     * no entity.
     */
    private static void resetMission(Squad squad, int mission) {
        squad.missionStates[mission] = 0;
        squad.missionProgress[mission] = 0;
        squad.missionParticipants.get(mission).clear();
        squad.missionClaimed.get(mission).clear();
        squad.missionDimensions[mission] = "";
        squad.missionTargets[mission] = null;
        squad.missionRaidIds[mission] = -1;
        squad.missionEntityUuids[mission] = "";
    }

    /**
     * Ticks until the next 36000-tick boundary of overworld game time. At time 36500 the elapsed
     * part is 500, leaving 35500; exactly on a boundary it returns a full 36000.
     */
    private static int squadMissionRefreshTicks(MinecraftServer server) {
        long time = Math.max(0L, server.overworld().getGameTime());
        int elapsed = (int) (time % 36000L);
        return elapsed == 0 ? 36000 : 36000 - elapsed;
    }

    /**
     * While the rotation is blocked by an accepted mission, the countdown shows 0.
     */
    private static int squadMissionRefreshTicks(Squad squad, MinecraftServer server) {
        return missionRefreshBlocked(squad, server) ? 0 : squadMissionRefreshTicks(server);
    }

    /**
     * Rotation number is overworld game time divided by 36000, with negative times counted as 0;
     * for example, time 80000 is rotation 2.
     */
    private static long currentMissionRotation(MinecraftServer server) {
        return Math.max(0L, server.overworld().getGameTime()) / 36000L;
    }

    /**
     * Lowest-indexed mission in state 1, or -1; acceptMission uses it to allow one active mission
     * per squad.
     */
    private static int activeMission(Squad squad) {
        for (int mission = 0; mission < CloverSquadMissionData.missionCount(); mission++) {
            if (squad.missionStates[mission] == 1) {
                return mission;
            }
        }
        return -1;
    }

    private static boolean hasAcceptedMission(Squad squad) {
        for (int state : squad.missionStates) {
            if (state == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocked means the squad has rotated before, the current rotation is later than its own, and
     * a mission is still accepted.
     */
    private static boolean missionRefreshBlocked(Squad squad, MinecraftServer server) {
        return squad.missionRotation >= 0 && currentMissionRotation(server) > squad.missionRotation
                && hasAcceptedMission(squad);
    }

    /**
     * Failing unlocks 6000 ticks after the boundary that ended the squad's rotation. With rotation
     * 2 the boundary is 108000 and the fail time 114000, so at game time 110000 this returns 4000.
     * It returns 0 when not blocked.
     */
    private static int missionFailTicksRemaining(Squad squad, MinecraftServer server) {
        if (!missionRefreshBlocked(squad, server)) {
            return 0;
        }
        long refreshTime = (squad.missionRotation + 1L) * 36000L;
        long failTime = refreshTime + 6000L;
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, failTime - server.overworld().getGameTime()));
    }

    /**
     * Failing needs both a blocked refresh and an expired grace period; outside a block the
     * remaining time is also 0, so the first check is what keeps it closed.
     */
    private static boolean missionFailAvailable(Squad squad, MinecraftServer server) {
        return missionRefreshBlocked(squad, server) && missionFailTicksRemaining(squad, server) <= 0;
    }

    /**
     * Adds the mission's stars to the squad and member, then gives the reward to the player now if
     * online or banks it for later. The automatic flag only adds a message saying the claim
     * happened without the player.
     */
    private void awardMissionReward(MinecraftServer server, Squad squad, int mission, String playerUuid, boolean automatic) {
        int stars = CloverSquadMissionData.rewardStars(mission);
        squad.stars += stars;
        Member member = squad.members.get(playerUuid);
        if (member != null) {
            member.stars += stars;
        }
        Reward reward = new Reward(CloverSquadMissionData.rewardXp(mission), CloverSquadMissionData.rewardYul(mission),
                CloverSquadMissionData.rewardReputation(mission), CloverSquadMissionData.rewardMerit(mission));
        // The player is looked up by UUID; the member's stored merit is refreshed only after the
        // reward, so it includes the reward's merit.
        ServerPlayer online = server.getPlayerList().getPlayer(parseUuid(playerUuid));
        if (online != null) {
            applyReward(online, reward);
            if (member != null) {
                member.merit = CloverProgressionData.merit(online);
            }
            CloverProgressionPopupServerHandler.showSquadMissionComplete(online, CloverSquadMissionData.title(mission));
            if (automatic) {
                online.displayClientMessage(Component.literal("Squad mission automatically claimed: "
                        + CloverSquadMissionData.title(mission)), true);
            }
        } else {
            // Offline rewards from several missions add up in one entry; the title is replaced
            // each time, so it names the last mission.
            PendingMissionReward pending = pendingMissionRewards.computeIfAbsent(playerUuid,
                    key -> new PendingMissionReward(playerUuid, CloverSquadMissionData.title(mission), 0, 0, 0, 0));
            pending.title = CloverSquadMissionData.title(mission);
            pending.add(reward);
        }
    }

    /**
     * Applies and removes banked mission rewards, refreshes the member's merit, shows the
     * completion popup with the last mission's title, and marks the data dirty only when something
     * was banked.
     */
    private void claimPendingMissionReward(ServerPlayer player) {
        PendingMissionReward pending = pendingMissionRewards.remove(uuid(player));
        if (pending == null) {
            return;
        }
        applyReward(player, pending.toReward());
        updateMemberMerit(player);
        CloverProgressionPopupServerHandler.showSquadMissionComplete(player, pending.title);
        player.displayClientMessage(Component.literal("Squad mission automatically claimed: " + pending.title), true);
        setDirty();
    }

    /**
     * Ends a mission's objective in its stored dimension: stops a raid that is still running or
     * discards the mage entity. Without a loaded dimension nothing is done.
     */
    private static void cleanupMissionObjective(MinecraftServer server, Squad squad, int mission) {
        ServerLevel level = missionLevel(server, squad.missionDimensions[mission]);
        if (level == null) {
            return;
        }
        // The raid branch returns early, so a raid mission never touches the entity branch below.
        if (mission == 0 && squad.missionRaidIds[mission] >= 0) {
            Raid raid = level.getRaids().get(squad.missionRaidIds[mission]);
            if (raid != null && !raid.isOver()) {
                raid.stop();
            }
            return;
        }
        // A stored UUID that fails to parse is ignored, as is an entity that is no longer loaded.
        if (mission == 1 && !squad.missionEntityUuids[mission].isBlank()) {
            try {
                Entity entity = level.getEntity(UUID.fromString(squad.missionEntityUuids[mission]));
                if (entity != null) {
                    entity.discard();
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Turns a stored dimension id such as "minecraft:overworld" back into a loaded level; an
     * empty, unparsable or unloaded id yields null.
     */
    private static ServerLevel missionLevel(MinecraftServer server, String dimension) {
        if (dimension == null || dimension.isBlank()) {
            return null;
        }
        ResourceLocation location = ResourceLocation.tryParse(dimension);
        if (location == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, location));
    }

    /**
     * Returns the block position of a live entity by UUID string, or null for a missing level, an
     * empty or malformed UUID, or an entity that is not loaded or not alive.
     */
    private static EntityPosition missionEntityPosition(ServerLevel level, String rawUuid) {
        if (level == null || rawUuid == null || rawUuid.isBlank()) {
            return null;
        }
        try {
            Entity entity = level.getEntity(UUID.fromString(rawUuid));
            return entity == null || !entity.isAlive() ? null : new EntityPosition(entity.blockPosition());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Wrapper that lets missionEntityPosition return null for every failure case.
     */
    private record EntityPosition(BlockPos pos) {
    }

    /**
     * Counts one call per member; on the call that reaches the interval it pays with the member's
     * current merit and role, resets the count, and returns the amount, else 0. Called once a
     * tick, it pays every 72000 ticks.
     */
    public int tickPay(ServerPlayer player) {
        Squad squad = squadFor(player);
        if (squad == null) {
            return 0;
        }
        Member member = squad.members.get(uuid(player));
        if (member == null) {
            return 0;
        }
        member.payTicks++;
        if (member.payTicks < PAY_INTERVAL_TICKS) {
            return 0;
        }
        member.payTicks = 0;
        // Merit is re-read right before paying, so a rank gained since the last payment is already
        // paid for.
        member.merit = CloverProgressionData.merit(player);
        int pay = payForRankAndRole(member.merit, member.role);
        CloverProgressionData.addYul(player, pay);
        setDirty();
        return pay;
    }

    /**
     * Counts the festival down by one per call and runs the festival when it reaches 0; otherwise
     * returns null.
     */
    public FestivalResult tickFestival(MinecraftServer server) {
        if (festivalTicksRemaining > 0) {
            festivalTicksRemaining--;
        }
        // Saves only at whole minutes of the countdown; for example, stepping from 2401 to 2400
        // marks dirty, stepping to 2399 does not.
        if (festivalTicksRemaining % 1200 == 0) {
            setDirty();
        }
        if (festivalTicksRemaining > 0) {
            return null;
        }
        return startFestival(server);
    }

    /**
     * Ranks squads, pays festival rewards, records star totals for titles, then clears every star
     * count and restarts the countdown from the festival game rule.
     */
    public FestivalResult startFestival(MinecraftServer server) {
        List<SquadStanding> standings = squadStandings();
        // Result lines list at most the ten best squads, and only those with positive net stars.
        String[] squadLines = standings.stream()
                .filter(standing -> standing.netStars() > 0)
                .limit(10)
                .map(SquadStanding::line)
                .toArray(String[]::new);
        awardFestival(server, standings);
        for (Squad squad : squads.values()) {
            for (Member member : squad.members.values()) {
                // Titles are judged on each member's stars before the reset below, so this loop
                // must run first.
                CloverEarnedTitles.festivalStars(server, parseUuid(member.uuid), member.stars, member.blackStars);
            }
        }
        // Stars and black stars of every squad and member return to 0, so each festival period
        // starts even.
        resetFestivalStars();
        // The next countdown comes from the game rule, not the fixed default interval.
        festivalTicksRemaining = CloverEventGameRules.festivalTicks(server);
        setDirty();
        return new FestivalResult(FESTIVAL_CUTSCENE_TICKS, squadLines, rewardLines());
    }

    /**
     * Clamped into 0..the game rule maximum; a value of 0 makes the next tickFestival start the
     * festival.
     */
    public void setFestivalTicksRemaining(int ticks) {
        festivalTicksRemaining = clamp(ticks, 0, FESTIVAL_MAX_TICKS);
        setDirty();
    }

    public int festivalTicksRemaining() {
        return festivalTicksRemaining;
    }

    /**
     * Online players whose UUID is in the caller's squad, the caller included; an empty list for a
     * player without a squad.
     */
    public List<ServerPlayer> onlineMembers(ServerPlayer player) {
        Squad squad = squadFor(player);
        if (squad == null) {
            return List.of();
        }
        List<ServerPlayer> onlineMembers = new ArrayList<>();
        for (ServerPlayer online : player.server.getPlayerList().getPlayers()) {
            if (squad.members.containsKey(uuid(online))) {
                onlineMembers.add(online);
            }
        }
        return onlineMembers;
    }

    /**
     * Players marked as opponents by the social server never count as squad mates, even when both
     * are in the same squad.
     */
    public boolean sameSquad(ServerPlayer first, ServerPlayer second) {
        if (CloverSocialServer.opponents(first, second)) {
            return false;
        }
        Squad squad = squadFor(first);
        return squad != null && squad == squadFor(second);
    }

    public boolean isInSquad(ServerPlayer player) {
        return squadFor(player) != null;
    }

    /**
     * Moves the player into fixed squad squadIndex as a plain member, leaving any current squad
     * first; true when already there.
     */
    public boolean assignCanonicalSquad(ServerPlayer player, int squadIndex) {
        if (player == null || squadIndex < 0 || squadIndex >= CANONICAL_SQUADS.length) {
            return false;
        }
        Squad current = squadFor(player);
        // Fixed squads share the "canonical:" prefix so their ids never match a custom squad's
        // random UUID.
        String id = "canonical:" + squadIndex;
        if (current != null && current.id.equals(id)) {
            return true;
        }
        // Leaving first keeps the player in at most one squad; if leaving fails, the assignment is
        // abandoned.
        if (current != null && !leave(player)) {
            return false;
        }
        // A fixed squad is created on first use; it starts with no captain, and members join as
        // plain members.
        Squad squad = squads.computeIfAbsent(id, key -> new Squad(key, CANONICAL_SQUADS[squadIndex]));
        String playerUuid = uuid(player);
        squad.members.put(playerUuid, new Member(playerUuid, player.getName().getString(), ROLE_MEMBER, 0, 0, 0,
                CloverProgressionData.merit(player)));
        playerSquads.put(playerUuid, id);
        invites.remove(playerUuid);
        setDirty();
        // The squad's cloak item is awarded after the data is marked dirty, keyed by the squad id.
        CloverCloakItems.awardForSquad(player, id);
        return true;
    }

    /**
     * Fixed names first, then custom squad names in insertion order; the set removes duplicates
     * such as a fixed squad that has been created.
     */
    public List<String> squadNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>(Arrays.asList(CANONICAL_SQUADS));
        for (Squad squad : squads.values()) {
            names.add(squad.name);
        }
        return new ArrayList<>(names);
    }

    /**
     * Joins the first custom squad whose name matches case-insensitively, as a plain member; fixed
     * squads are excluded because their ids start with "canonical:".
     */
    public boolean assignCustomSquad(ServerPlayer player, String name) {
        Squad target = squads.values().stream().filter(s -> !s.id.startsWith("canonical:") && s.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (target == null) return false;
        Squad current = squadFor(player);
        if (current == target) return true;
        if (current != null && !leave(player)) return false;
        String id = uuid(player);
        target.members.put(id, new Member(id, player.getName().getString(), ROLE_MEMBER, 0, 0, 0, CloverProgressionData.merit(player)));
        playerSquads.put(id, target.id);
        invites.remove(id);
        setDirty();
        return true;
    }
    /**
     * Member count for each fixed squad by index; a fixed squad not created yet counts 0.
     */
    public int[] canonicalMemberCounts() {
        int[] counts = new int[CANONICAL_SQUADS.length];
        for (int index = 0; index < counts.length; index++) {
            Squad squad = squads.get("canonical:" + index);
            counts[index] = squad == null ? 0 : squad.members.size();
        }
        return counts;
    }

    /**
     * Adds one star to both the member and the squad, the same amount to each; a player outside
     * any squad gets nothing.
     */
    public boolean awardBanditStar(ServerPlayer player) {
        Squad squad = squadFor(player);
        if (squad == null) {
            return false;
        }
        Member member = squad.members.get(uuid(player));
        if (member == null) {
            return false;
        }
        member.stars++;
        squad.stars++;
        setDirty();
        return true;
    }

    /**
     * Adds the stars to the player and the squad alike. Returns false, awarding nothing, for a
     * player without a squad.
     */
    public boolean awardDungeonStars(ServerPlayer player, int stars) {
        Squad squad = squadFor(player);
        if (squad == null || stars <= 0) {
            return false;
        }
        Member member = squad.members.get(uuid(player));
        if (member == null) {
            return false;
        }
        member.stars += stars;
        squad.stars += stars;
        setDirty();
        return true;
    }

    /**
     * The name a dungeon order reaches this player under: the player's squad, or "" for a player
     * without one, who gets no order.
     */
    public String dungeonOrderSender(ServerPlayer player) {
        Squad squad = squadFor(player);
        return squad == null ? "" : squad.name;
    }

    /**
     * Compares against the fixed id for the index, so an out-of-range index simply returns false.
     */
    public boolean isCanonicalSquad(ServerPlayer player, int squadIndex) {
        Squad squad = squadFor(player);
        return squad != null && squad.id.equals("canonical:" + squadIndex);
    }

    /**
     * Takes the player out of their squad as leave does (captaincy passes on, an emptied squad is
     * removed) and drops their invite and unclaimed rewards.
     */
    public void resetPlayer(ServerPlayer player) {
        leave(player);
        String playerUuid = uuid(player);
        // leave returns early for a player without a squad, so the invite is removed here as well.
        invites.remove(playerUuid);
        pendingFestivalRewards.remove(playerUuid);
        pendingMissionRewards.remove(playerUuid);
        setDirty();
    }

    /**
     * Looks up the squad through the player index; a player without an entry gets null.
     */
    private Squad squadFor(ServerPlayer player) {
        return squadFor(uuid(player));
    }

    /**
     * A missing index entry gives a null id, and looking that up in the map also returns null, so
     * this yields null rather than throwing.
     */
    private Squad squadFor(String playerUuid) {
        return squads.get(playerSquads.get(playerUuid));
    }

    /**
     * True only for a member of this squad whose role is captain.
     */
    private boolean isCaptain(ServerPlayer player, Squad squad) {
        Member member = squad.members.get(uuid(player));
        return member != null && member.role == ROLE_CAPTAIN;
    }

    private boolean canManageMissions(ServerPlayer player, Squad squad) {
        Member member = squad.members.get(uuid(player));
        return member != null && member.role >= ROLE_VICE_CAPTAIN;
    }

    /**
     * The first vice captain in member order; promote keeps this to at most one.
     */
    private Optional<Member> viceCaptain(Squad squad) {
        return squad.members.values().stream().filter(member -> member.role == ROLE_VICE_CAPTAIN).findFirst();
    }

    /**
     * Compares cleaned, lower-case names, so "black  bulls" clashes with "Black Bulls".
     */
    private boolean squadNameTaken(String name) {
        String key = normalizedSquadName(name);
        for (String canonical : CANONICAL_SQUADS) {
            if (normalizedSquadName(canonical).equals(key)) {
                return true;
            }
        }
        for (Squad squad : squads.values()) {
            if (normalizedSquadName(squad.name).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts squads by net stars, then raw stars, both descending, and numbers them from 1. With A
     * at 10 stars and 2 black (8 net), B at 9 and 1 (8 net) and C at 5 net, the order is A, B, C.
     */
    private List<SquadStanding> squadStandings() {
        List<SquadStanding> standings = new ArrayList<>();
        for (Squad squad : squads.values()) {
            standings.add(new SquadStanding(squad, rawNetStars(squad.stars, squad.blackStars)));
        }
        // reversed applies to the whole chained comparator, so both keys sort descending; the
        // stable sort keeps map order for full ties.
        standings.sort(Comparator.comparingInt(SquadStanding::netStars)
                .thenComparingInt(standing -> standing.squad.stars).reversed());
        for (int i = 0; i < standings.size(); i++) {
            standings.get(i).rank = i + 1;
        }
        return standings;
    }

    /**
     * Builds rewards for the top three squads with positive net stars, gathers them per player,
     * then applies them to online players and banks the rest.
     */
    private void awardFestival(MinecraftServer server, List<SquadStanding> standings) {
        Map<String, PendingFestivalReward> rewards = new LinkedHashMap<>();
        for (SquadStanding standing : standings) {
            int rank = standing.rank;
            // Standings are sorted, so once rank 4 is reached no later squad can place.
            if (rank > 3) {
                break;
            }
            if (standing.netStars <= 0) {
                continue;
            }
            Reward base = squadReward(rank);
            Reward[] individualRewards = individualRewards(rank);
            List<Member> topMembers = topMembers(standing.squad, 3);
            for (Member member : standing.squad.members.values()) {
                // Every member with positive net stars gets the squad's base reward, whatever
                // their place in the squad.
                if (rawNetStars(member.stars, member.blackStars) > 0) {
                    addFestivalReward(rewards, standing, member, base);
                }
            }
            // The best three members also get the bonus for their place. A first-place squad's top
            // member gets 450+260=710 XP, 12000+8000=20000 Yul, 650+350=1000 Reputation and
            // 700+350=1050 Merit.
            for (int i = 0; i < topMembers.size() && i < individualRewards.length; i++) {
                Member member = topMembers.get(i);
                if (rawNetStars(member.stars, member.blackStars) > 0) {
                    addFestivalReward(rewards, standing, member, individualRewards[i]);
                }
            }
        }
        for (PendingFestivalReward reward : rewards.values()) {
            ServerPlayer online = server.getPlayerList().getPlayer(parseUuid(reward.playerUuid));
            if (online != null) {
                applyReward(online, reward.toReward());
                updateMemberMerit(online);
                online.displayClientMessage(Component.literal("Star Awards Festival reward: +" + reward.xp
                        + " XP, +" + reward.yul + " Yul, +" + reward.reputation + " Reputation, +"
                        + reward.merit + " Merit"), true);
            } else {
                mergePendingFestivalReward(reward);
            }
        }
    }

    /**
     * Adds a reward to the player's entry in the festival map; an all-zero reward adds nothing, so
     * it cannot create an empty entry.
     */
    private void addFestivalReward(Map<String, PendingFestivalReward> rewards, SquadStanding standing,
            Member member, Reward reward) {
        if (reward.xp <= 0 && reward.yul <= 0 && reward.reputation <= 0 && reward.merit <= 0) {
            return;
        }
        int net = rawNetStars(member.stars, member.blackStars);
        // The first reward creates the entry with the member's star counts and squad standing at
        // that moment; later rewards only add amounts.
        PendingFestivalReward pending = rewards.computeIfAbsent(member.uuid,
                key -> new PendingFestivalReward(member.uuid, member.name, standing.squad.name,
                        standing.rank, net, member.stars, member.blackStars, 0, 0, 0, 0));
        pending.add(reward);
    }

    /**
     * Banks an offline player's festival reward, stacking it onto one from an earlier festival
     * that was never claimed.
     */
    private void mergePendingFestivalReward(PendingFestivalReward reward) {
        PendingFestivalReward existing = pendingFestivalRewards.get(reward.playerUuid);
        if (existing == null) {
            // A copy is stored so the map entry does not share an object with the working map
            // built in awardFestival.
            pendingFestivalRewards.put(reward.playerUuid, reward.copy());
            return;
        }
        // When rewards stack, the standing details show the latest festival while the amounts hold
        // the sum of every unclaimed one.
        existing.squadName = reward.squadName;
        existing.squadRank = reward.squadRank;
        existing.netStars = reward.netStars;
        existing.stars = reward.stars;
        existing.blackStars = reward.blackStars;
        existing.add(reward.toReward());
    }

    /**
     * Re-reads the player's merit into their member record after a reward; does nothing for a
     * player without a squad.
     */
    private void updateMemberMerit(ServerPlayer player) {
        Squad squad = squadFor(player);
        if (squad == null) {
            return;
        }
        Member member = squad.members.get(uuid(player));
        if (member != null) {
            member.merit = CloverProgressionData.merit(player);
        }
    }

    /**
     * Clears star and black star counts on every squad and member; roles, pay ticks and membership
     * stay as they are.
     */
    private void resetFestivalStars() {
        for (Squad squad : squads.values()) {
            squad.stars = 0;
            squad.blackStars = 0;
            for (Member member : squad.members.values()) {
                member.stars = 0;
                member.blackStars = 0;
            }
        }
    }

    /**
     * Grants each part of a reward through the progression data, in the order XP, Yul, Reputation,
     * Merit.
     */
    private static void applyReward(ServerPlayer player, Reward reward) {
        CloverProgressionData.addXp(player, reward.xp);
        CloverProgressionData.addYul(player, reward.yul);
        CloverProgressionData.addReputation(player, reward.reputation);
        CloverProgressionData.addMerit(player, reward.merit);
    }

    /**
     * Base reward per member of the squad at this festival rank; any rank beyond 3 yields a zero
     * reward.
     */
    private static Reward squadReward(int rank) {
        return switch (rank) {
            case 1 -> new Reward(450, 12_000, 650, 700);
            case 2 -> new Reward(320, 8_000, 450, 500);
            case 3 -> new Reward(220, 5_000, 300, 350);
            default -> new Reward(0, 0, 0, 0);
        };
    }

    /**
     * Bonuses for a squad's first, second and third members; ranks beyond 3 get an empty array, so
     * no bonus is given.
     */
    private static Reward[] individualRewards(int squadRank) {
        return switch (squadRank) {
            case 1 -> new Reward[] {
                    new Reward(260, 8_000, 350, 350),
                    new Reward(190, 5_200, 250, 260),
                    new Reward(140, 3_500, 180, 200)
            };
            case 2 -> new Reward[] {
                    new Reward(200, 5_500, 260, 260),
                    new Reward(140, 3_600, 180, 190),
                    new Reward(100, 2_400, 130, 140)
            };
            case 3 -> new Reward[] {
                    new Reward(150, 3_600, 190, 190),
                    new Reward(100, 2_400, 130, 140),
                    new Reward(75, 1_600, 95, 100)
            };
            default -> new Reward[0];
        };
    }

    /**
     * Fixed summary lines shown with the festival; they repeat the amounts in squadReward.
     */
    private static String[] rewardLines() {
        return new String[] {
                "1st Squad: 450 XP, 12000 Yul, 650 Rep, 700 Merit each",
                "2nd Squad: 320 XP, 8000 Yul, 450 Rep, 500 Merit each",
                "3rd Squad: 220 XP, 5000 Yul, 300 Rep, 350 Merit each",
                "Top 3 members in each winning squad get extra personal prizes."
        };
    }

    /**
     * Members ordered by net stars, then raw stars, both descending, cut to count; members with
     * non-positive net stars are not removed here.
     */
    private static List<Member> topMembers(Squad squad, int count) {
        return squad.members.values().stream()
                .sorted(Comparator.<Member>comparingInt(member -> rawNetStars(member.stars, member.blackStars))
                        .thenComparingInt(member -> member.stars).reversed())
                .limit(count)
                .toList();
    }

    /**
     * One line per member: uuid|name|role|stars|blackStars|rank, in join order.
     */
    private String[] memberLines(Squad squad) {
        List<String> lines = new ArrayList<>();
        for (Member member : squad.members.values()) {
            lines.add(member.uuid + "|" + member.name + "|" + member.role + "|" + member.stars + "|" + member.blackStars + "|" + rankName(member.merit, member.role));
        }
        return lines.toArray(String[]::new);
    }

    /**
     * Per mission for one player: 3 claimed, 2 joined and ready to claim, 1 joined and still
     * running, 0 not joined.
     */
    private static int[] missionMemberStates(Squad squad, String playerUuid) {
        int[] states = new int[CloverSquadMissionData.missionCount()];
        for (int mission = 0; mission < states.length; mission++) {
            if (squad.missionClaimed.get(mission).contains(playerUuid)) {
                states[mission] = 3;
            } else if (squad.missionParticipants.get(mission).contains(playerUuid)) {
                states[mission] = squad.missionStates[mission] == 2
                        ? 2
                        : 1;
            } else {
                states[mission] = 0;
            }
        }
        return states;
    }

    /**
     * Comma-joined names of each mission's participants; a participant who has left the squad is
     * skipped.
     */
    private static String[] missionParticipantLines(Squad squad) {
        String[] lines = new String[CloverSquadMissionData.missionCount()];
        for (int mission = 0; mission < lines.length; mission++) {
            List<String> names = new ArrayList<>();
            for (String participant : squad.missionParticipants.get(mission)) {
                Member member = squad.members.get(participant);
                if (member != null) {
                    names.add(member.name);
                }
            }
            lines[mission] = String.join(", ", names);
        }
        return lines;
    }

    /**
     * Coordinates are shown only to participants; others and missions without a target get an
     * empty string.
     */
    private static String[] missionTargetLines(Squad squad, String playerUuid) {
        String[] lines = new String[CloverSquadMissionData.missionCount()];
        for (int mission = 0; mission < lines.length; mission++) {
            BlockPos target = squad.missionTargets[mission];
            if (target == null || !squad.missionParticipants.get(mission).contains(playerUuid)) {
                lines[mission] = "";
            } else {
                lines[mission] = target.getX() + ", " + target.getY() + ", " + target.getZ()
                        + " (" + shortDimension(squad.missionDimensions[mission]) + ")";
            }
        }
        return lines;
    }

    /**
     * Drops the namespace from a dimension id, so "minecraft:the_nether" becomes "the_nether"; an
     * empty id shows as "unknown".
     */
    private static String shortDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) {
            return "unknown";
        }
        int separator = dimension.indexOf(':');
        return separator >= 0 ? dimension.substring(separator + 1) : dimension;
    }

    /**
     * Online players who are in no squad, each as "uuid|name".
     */
    private String[] invitablePlayers(MinecraftServer server, Squad squad) {
        List<String> lines = new ArrayList<>();
        Collection<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            String playerUuid = uuid(player);
            if (playerSquads.containsKey(playerUuid) || squad != null && squad.members.containsKey(playerUuid)) {
                continue;
            }
            lines.add(playerUuid + "|" + player.getName().getString());
        }
        return lines.toArray(String[]::new);
    }

    /**
     * Name of the squad an invite points to, or empty when there is no invite or the squad is
     * gone.
     */
    private String inviteName(Invite invite) {
        if (invite == null) {
            return "";
        }
        Squad squad = squads.get(invite.squadId);
        return squad == null ? "" : squad.name;
    }

    /**
     * The pending festival reward as one pipe-separated line, or empty when none is waiting.
     */
    private String pendingFestivalRewardLine(String playerUuid) {
        PendingFestivalReward reward = pendingFestivalRewards.get(playerUuid);
        return reward == null ? "" : reward.line();
    }

    /**
     * Every map in this class is keyed by this string form of the player's UUID.
     */
    private static String uuid(ServerPlayer player) {
        return player.getUUID().toString();
    }

    private static int netStars(Member member) {
        return Math.max(0, member.stars - member.blackStars);
    }

    /**
     * Stars minus black stars without a floor, so a squad or member can rank with a negative
     * value.
     */
    private static int rawNetStars(int stars, int blackStars) {
        return stars - blackStars;
    }

    /**
     * Tries the requested name, then "<player>'s Squad", then "New Squad", each after cleaning.
     */
    private static String squadName(String requestedName, ServerPlayer player) {
        String cleaned = cleanSquadName(requestedName);
        if (cleaned.isBlank()) {
            cleaned = cleanSquadName(player.getName().getString() + "'s Squad");
        }
        return cleaned.isBlank() ? "New Squad" : cleaned;
    }

    /**
     * Turns pipes and line breaks into spaces, trims, collapses runs of spaces and keeps at most
     * 28 characters. For example, "  a|b\n  c  " becomes "a b c".
     */
    private static String cleanSquadName(String name) {
        if (name == null) {
            return "";
        }
        String cleaned = name.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        // replace removes non-overlapping pairs, so three spaces become two on one pass; the loop
        // repeats until one remains.
        while (cleaned.contains("  ")) {
            cleaned = cleaned.replace("  ", " ");
        }
        return cleaned.length() > 28 ? cleaned.substring(0, 28).trim() : cleaned;
    }

    /**
     * Comparison key for squad names: the cleaned name in lower case under a fixed locale, so the
     * result does not vary with the server's language.
     */
    private static String normalizedSquadName(String name) {
        return cleanSquadName(name).toLowerCase(Locale.ROOT);
    }

    /**
     * Parsing never throws; a malformed string yields a fixed fallback UUID instead.
     */
    private static UUID parseUuid(String uuid) {
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            return new UUID(0L, 0L);
        }
    }

    /**
     * Display name for a role code; any other code, 0 included, shows as "Unassigned".
     */
    public static String roleName(int role) {
        return switch (role) {
            case ROLE_MEMBER -> "Member";
            case ROLE_VICE_CAPTAIN -> "Vice Captain";
            case ROLE_CAPTAIN -> "Captain";
            default -> "Unassigned";
        };
    }

    /**
     * Pay for a role at zero merit, whatever rank index that gives.
     */
    public static int payForRole(int role) {
        return payForRankAndRole(0, role);
    }

    /**
     * Base pay is 300 plus 75 for each rank step counted from the last rank index, plus 100 for a
     * vice captain or 200 for a captain. With 6 ranks and rank index 2: 6-1-2 gives 3 steps,
     * 300+225 gives 525, and a captain gets 725. No role pays 0.
     */
    public static int payForRankAndRole(int merit, int role) {
        if (role <= ROLE_NONE) {
            return 0;
        }
        int rankIndex = CloverProgressionData.magicKnightRankIndex(merit);
        int rankSteps = Math.max(0, CloverProgressionData.magicKnightRankCount() - 1 - rankIndex);
        int rankPay = 300 + rankSteps * 75;
        int roleBonus = switch (role) {
            case ROLE_VICE_CAPTAIN -> 100;
            case ROLE_CAPTAIN -> 200;
            default -> 0;
        };
        return rankPay + roleBonus;
    }

    public static String rankName(int merit, int role) {
        return CloverProgressionData.magicKnightRankName(merit);
    }

    /**
     * All zeros, one per mission, for players without a squad.
     */
    private static int[] emptyStates() {
        return new int[CloverSquadMissionData.missionCount()];
    }

    private static int[] emptyProgress() {
        return new int[CloverSquadMissionData.missionCount()];
    }

    /**
     * Returns value limited to min..max; used for loaded counters, roles and the festival
     * countdown.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Everything one player's squad screen needs. The array fields are indexed by mission number,
     * and members and invitablePlayers hold pipe-separated lines.
     */
    public record SquadSnapshot(
            boolean inSquad,
            String squadName,
            int role,
            int personalStars,
            int personalBlackStars,
            int squadStars,
            int squadBlackStars,
            String rank,
            int payTicksRemaining,
            int payAmount,
            String[] members,
            String[] invitablePlayers,
            String inviteSquadName,
            String inviteInviterName,
            int[] squadMissionStates,
            int[] squadMissionProgress,
            int[] squadMissionMemberStates,
            String[] squadMissionParticipants,
            String[] squadMissionTargets,
            int squadMissionRefreshTicks,
            boolean squadMissionRefreshBlocked,
            int squadMissionFailTicks,
            int festivalTicksRemaining,
            String pendingFestivalRewardLine
    ) {
    }

    /**
     * Festival outcome: the duration in ticks, up to ten squad lines from SquadStanding.line, and
     * the fixed reward summary lines.
     */
    public record FestivalResult(int durationTicks, String[] squadLines, String[] rewardLines) {
    }

    /**
     * Four reward amounts applied together by applyReward.
     */
    private record Reward(int xp, int yul, int reputation, int merit) {
    }

    /**
     * Banked rewards for one offline player, summed across missions; the title names the most
     * recent mission.
     */
    private static final class PendingMissionReward {
        private final String playerUuid;
        private String title;
        private int xp;
        private int yul;
        private int reputation;
        private int merit;

        /**
         * Amounts are floored at 0, a null title becomes "Squad Mission", and a null UUID becomes
         * empty, which load then skips.
         */
        private PendingMissionReward(String playerUuid, String title, int xp, int yul, int reputation, int merit) {
            this.playerUuid = playerUuid == null ? "" : playerUuid;
            this.title = title == null ? "Squad Mission" : title;
            this.xp = Math.max(0, xp);
            this.yul = Math.max(0, yul);
            this.reputation = Math.max(0, reputation);
            this.merit = Math.max(0, merit);
        }

        /**
         * Only positive parts add up, so a banked total never falls.
         */
        private void add(Reward reward) {
            xp += Math.max(0, reward.xp);
            yul += Math.max(0, reward.yul);
            reputation += Math.max(0, reward.reputation);
            merit += Math.max(0, reward.merit);
        }

        private Reward toReward() {
            return new Reward(xp, yul, reputation, merit);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("PlayerUuid", playerUuid);
            tag.putString("Title", title);
            tag.putInt("Xp", xp);
            tag.putInt("Yul", yul);
            tag.putInt("Reputation", reputation);
            tag.putInt("Merit", merit);
            return tag;
        }

        private static PendingMissionReward load(CompoundTag tag) {
            return new PendingMissionReward(tag.getString("PlayerUuid"), tag.getString("Title"),
                    tag.getInt("Xp"), tag.getInt("Yul"), tag.getInt("Reputation"), tag.getInt("Merit"));
        }
    }

    /**
     * A festival reward waiting for its player, with the standing details shown on the squad
     * screen.
     */
    private static final class PendingFestivalReward {
        private final String playerUuid;
        private final String playerName;
        private String squadName;
        private int squadRank;
        private int netStars;
        private int stars;
        private int blackStars;
        private int xp;
        private int yul;
        private int reputation;
        private int merit;

        private PendingFestivalReward(String playerUuid, String playerName, String squadName, int squadRank,
                                      int netStars, int stars, int blackStars, int xp, int yul, int reputation, int merit) {
            this.playerUuid = playerUuid == null ? "" : playerUuid;
            // Names are cleaned of pipes and line breaks because line joins these fields with
            // pipes.
            this.playerName = cleanText(playerName);
            this.squadName = cleanText(squadName);
            this.squadRank = Math.max(0, squadRank);
            // Net stars keep their sign, unlike the star counts, which are floored at 0.
            this.netStars = netStars;
            this.stars = Math.max(0, stars);
            this.blackStars = Math.max(0, blackStars);
            this.xp = Math.max(0, xp);
            this.yul = Math.max(0, yul);
            this.reputation = Math.max(0, reputation);
            this.merit = Math.max(0, merit);
        }

        private void add(Reward reward) {
            xp += Math.max(0, reward.xp);
            yul += Math.max(0, reward.yul);
            reputation += Math.max(0, reward.reputation);
            merit += Math.max(0, reward.merit);
        }

        private Reward toReward() {
            return new Reward(xp, yul, reputation, merit);
        }

        /**
         * Field-by-field copy, so the banked entry and the festival's working entry change
         * independently.
         */
        private PendingFestivalReward copy() {
            return new PendingFestivalReward(playerUuid, playerName, squadName, squadRank, netStars,
                    stars, blackStars, xp, yul, reputation, merit);
        }

        /**
         * name|squad|rank|net|stars|blackStars|xp|yul|reputation|merit, the format of
         * pendingFestivalRewardLine.
         */
        private String line() {
            return playerName + "|" + squadName + "|" + squadRank + "|" + netStars + "|" + stars
                    + "|" + blackStars + "|" + xp + "|" + yul + "|" + reputation + "|" + merit;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("PlayerUuid", playerUuid);
            tag.putString("PlayerName", playerName);
            tag.putString("SquadName", squadName);
            tag.putInt("SquadRank", squadRank);
            tag.putInt("NetStars", netStars);
            tag.putInt("Stars", stars);
            tag.putInt("BlackStars", blackStars);
            tag.putInt("Xp", xp);
            tag.putInt("Yul", yul);
            tag.putInt("Reputation", reputation);
            tag.putInt("Merit", merit);
            return tag;
        }

        private static PendingFestivalReward load(CompoundTag tag) {
            return new PendingFestivalReward(tag.getString("PlayerUuid"), tag.getString("PlayerName"),
                    tag.getString("SquadName"), tag.getInt("SquadRank"), tag.getInt("NetStars"),
                    tag.getInt("Stars"), tag.getInt("BlackStars"), tag.getInt("Xp"), tag.getInt("Yul"),
                    tag.getInt("Reputation"), tag.getInt("Merit"));
        }

        /**
         * Swaps the separator and line breaks for spaces so a name cannot split a pipe-separated
         * line.
         */
        private static String cleanText(String value) {
            return value == null ? "" : value.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        }
    }

    /**
     * A squad's place in one festival; the net stars are fixed when the standing is made.
     */
    private static final class SquadStanding {
        private final Squad squad;
        private final int netStars;
        /**
         * Set by squadStandings after sorting, starting from 1.
         */
        private int rank;

        private SquadStanding(Squad squad, int netStars) {
            this.squad = squad;
            this.netStars = netStars;
        }

        private int netStars() {
            return netStars;
        }

        /**
         * rank|name|net|stars|blackStars|top members, one entry of the festival result.
         */
        private String line() {
            return rank + "|" + squad.name + "|" + netStars + "|" + squad.stars + "|" + squad.blackStars
                    + "|" + topMemberText(squad, rank);
        }

        /**
         * Lists up to three members with positive net stars and the total each gets, base plus
         * bonus; for a second-place squad's second member: 460XP 11600Y 630Rep 690Merit.
         */
        private static String topMemberText(Squad squad, int squadRank) {
            List<Member> members = topMembers(squad, 3).stream()
                    .filter(member -> rawNetStars(member.stars, member.blackStars) > 0)
                    .toList();
            if (members.isEmpty()) {
                return "No members";
            }
            List<String> names = new ArrayList<>();
            Reward base = squadReward(squadRank);
            Reward[] individualRewards = individualRewards(squadRank);
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                // The zero fallback covers ranks beyond 3, whose bonus array is empty.
                Reward bonus = i < individualRewards.length
                        ? individualRewards[i]
                        : new Reward(0, 0, 0, 0);
                names.add(member.name + " "
                        + (base.xp + bonus.xp) + "XP "
                        + (base.yul + bonus.yul) + "Y "
                        + (base.reputation + bonus.reputation) + "Rep "
                        + (base.merit + bonus.merit) + "Merit");
            }
            return String.join(", ", names);
        }
    }

    /**
     * One squad with its members, festival star totals and per-mission state. Each mission array
     * is indexed by mission number and sized to the mission count.
     */
    private static final class Squad {
        private final String id;
        private final String name;
        private final Map<String, Member> members = new LinkedHashMap<>();
        /**
         * 0 idle, 1 accepted and running, 2 finished and ready to claim; load turns any other
         * stored value into 0.
         */
        private final int[] missionStates = new int[CloverSquadMissionData.missionCount()];
        private final int[] missionProgress = new int[CloverSquadMissionData.missionCount()];
        /**
         * Participant and claimed sets hold UUID strings per mission; claimed is a subset of
         * participants.
         */
        private final List<Set<String>> missionParticipants = missionSets();
        private final List<Set<String>> missionClaimed = missionSets();
        private final String[] missionDimensions = new String[CloverSquadMissionData.missionCount()];
        private final BlockPos[] missionTargets = new BlockPos[CloverSquadMissionData.missionCount()];
        /**
         * -1 means no raid; only the raid mission stores a real id.
         */
        private final int[] missionRaidIds = new int[CloverSquadMissionData.missionCount()];
        private final String[] missionEntityUuids = new String[CloverSquadMissionData.missionCount()];
        /**
         * Rotation the missions belong to; -1 until ensureMissionRotation first adopts the current
         * one.
         */
        private long missionRotation = -1L;
        private int stars;
        private int blackStars;

        /**
         * Mission slots start idle: empty dimension and entity strings, raid id -1, no target,
         * matching what resetMission sets.
         */
        private Squad(String id, String name) {
            this.id = id;
            this.name = name;
            for (int mission = 0; mission < CloverSquadMissionData.missionCount(); mission++) {
                missionDimensions[mission] = "";
                missionRaidIds[mission] = -1;
                missionEntityUuids[mission] = "";
            }
        }

        /**
         * Mission data is flattened into keys suffixed with the mission index; participant sets
         * are joined with commas.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Name", name);
            tag.putInt("Stars", stars);
            tag.putInt("BlackStars", blackStars);
            ListTag memberTags = new ListTag();
            for (Member member : members.values()) {
                memberTags.add(member.save());
            }
            tag.put("Members", memberTags);
            for (int i = 0; i < CloverSquadMissionData.missionCount(); i++) {
                tag.putInt("MissionState" + i, missionStates[i]);
                tag.putInt("MissionProgress" + i, missionProgress[i]);
                tag.putString("MissionParticipants" + i, String.join(",", missionParticipants.get(i)));
                tag.putString("MissionClaimed" + i, String.join(",", missionClaimed.get(i)));
                tag.putString("MissionDimension" + i, missionDimensions[i]);
                tag.putInt("MissionRaidId" + i, missionRaidIds[i]);
                tag.putString("MissionEntityUuid" + i, missionEntityUuids[i]);
                BlockPos target = missionTargets[i];
                // A flag key records whether a target exists, since a missing target cannot be
                // written as coordinates.
                if (target != null) {
                    tag.putBoolean("MissionHasTarget" + i, true);
                    tag.putInt("MissionTargetX" + i, target.getX());
                    tag.putInt("MissionTargetY" + i, target.getY());
                    tag.putInt("MissionTargetZ" + i, target.getZ());
                }
            }
            tag.putLong("MissionRotation", missionRotation);
            return tag;
        }

        /**
         * Rebuilds a squad from save's keys, flooring star counts at 0 and normalising each
         * mission slot.
         */
        private static Squad load(CompoundTag tag) {
            Squad squad = new Squad(tag.getString("Id"), tag.getString("Name"));
            squad.stars = Math.max(0, tag.getInt("Stars"));
            squad.blackStars = Math.max(0, tag.getInt("BlackStars"));
            ListTag memberTags = tag.getList("Members", 10);
            for (int i = 0; i < memberTags.size(); i++) {
                Member member = Member.load(memberTags.getCompound(i));
                squad.members.put(member.uuid, member);
            }
            for (int i = 0; i < CloverSquadMissionData.missionCount(); i++) {
                int state = tag.getInt("MissionState" + i);
                // Only 1 and 2 survive; any other stored state becomes idle.
                squad.missionStates[i] = state == 1
                        || state == 2
                        ? state : 0;
                // Progress is limited to 0..the mission's target.
                squad.missionProgress[i] = clamp(tag.getInt("MissionProgress" + i), 0, CloverSquadMissionData.target(i));
                squad.missionParticipants.get(i).addAll(parseStringSet(tag.getString("MissionParticipants" + i)));
                squad.missionClaimed.get(i).addAll(parseStringSet(tag.getString("MissionClaimed" + i)));
                squad.missionDimensions[i] = tag.getString("MissionDimension" + i);
                squad.missionRaidIds[i] = tag.contains("MissionRaidId" + i) ? tag.getInt("MissionRaidId" + i) : -1;
                squad.missionEntityUuids[i] = tag.getString("MissionEntityUuid" + i);
                if (tag.getBoolean("MissionHasTarget" + i)) {
                    squad.missionTargets[i] = new BlockPos(tag.getInt("MissionTargetX" + i),
                            tag.getInt("MissionTargetY" + i), tag.getInt("MissionTargetZ" + i));
                }
                // An idle mission carries no progress, participants or claims, whatever the save
                // held.
                if (squad.missionStates[i] == 0) {
                    squad.missionProgress[i] = 0;
                    squad.missionParticipants.get(i).clear();
                    squad.missionClaimed.get(i).clear();
                }
            }
            // A save without a rotation gets -1, so the squad adopts the current rotation without
            // resetting.
            squad.missionRotation = tag.contains("MissionRotation") ? tag.getLong("MissionRotation") : -1L;
            return squad;
        }

        private static List<Set<String>> missionSets() {
            List<Set<String>> sets = new ArrayList<>();
            for (int i = 0; i < CloverSquadMissionData.missionCount(); i++) {
                sets.add(new LinkedHashSet<>());
            }
            return sets;
        }

        /**
         * Splits a comma list back into a set, dropping blank parts and surrounding spaces; an
         * empty or null string yields an empty set.
         */
        private static Set<String> parseStringSet(String value) {
            Set<String> values = new LinkedHashSet<>();
            if (value == null || value.isBlank()) {
                return values;
            }
            for (String part : value.split(",")) {
                String cleaned = part.trim();
                if (!cleaned.isBlank()) {
                    values.add(cleaned);
                }
            }
            return values;
        }
    }

    /**
     * One player's standing inside a squad; the UUID string is also the key in the members map.
     */
    private static final class Member {
        private final String uuid;
        private String name;
        private int role;
        private int stars;
        private int blackStars;
        private int payTicks;
        private int merit;

        private Member(String uuid, String name, int role, int stars, int blackStars, int payTicks, int merit) {
            this.uuid = uuid;
            this.name = name == null || name.isBlank() ? "Unknown" : name;
            // Role is limited to member..captain, so a loaded value of 0 or below becomes a plain
            // member.
            this.role = clamp(role, ROLE_MEMBER, ROLE_CAPTAIN);
            this.stars = Math.max(0, stars);
            this.blackStars = Math.max(0, blackStars);
            // Pay ticks are limited to 0..the pay interval, so a loaded count never starts past
            // the payout point.
            this.payTicks = clamp(payTicks, 0, PAY_INTERVAL_TICKS);
            this.merit = Math.max(0, merit);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Uuid", uuid);
            tag.putString("Name", name);
            tag.putInt("Role", role);
            tag.putInt("Stars", stars);
            tag.putInt("BlackStars", blackStars);
            tag.putInt("PayTicks", payTicks);
            tag.putInt("Merit", merit);
            return tag;
        }

        private static Member load(CompoundTag tag) {
            return new Member(tag.getString("Uuid"), tag.getString("Name"), tag.getInt("Role"), tag.getInt("Stars"),
                    tag.getInt("BlackStars"), tag.getInt("PayTicks"), tag.getInt("Merit"));
        }
    }

    /**
     * A pending invite from a squad to one player; inviterName is kept only for display.
     */
    private record Invite(String targetUuid, String squadId, String inviterName) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("TargetUuid", targetUuid);
            tag.putString("SquadId", squadId);
            tag.putString("InviterName", inviterName);
            return tag;
        }

        private static Invite load(CompoundTag tag) {
            return new Invite(tag.getString("TargetUuid"), tag.getString("SquadId"), tag.getString("InviterName"));
        }
    }
}
