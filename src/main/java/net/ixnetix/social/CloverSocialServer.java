/*
 * Runs parties, duels and titles on the server side. Client requests arrive through action(),
 * which edits party data and player profiles held in CloverSocialData, or opens a duel lobby. When
 * every lobby member has accepted, start() saves each player's state and registers one shared Duel
 * under every participant's UUID. The damage, death and tick handlers then run the countdown, the
 * arena bounds, nonlethal knockouts and the time limit, and eliminate() and finish() put the saved
 * state back. Short-lived state lives in static UUID-keyed maps that are cleared on server stop,
 * and sync() pushes a JSON snapshot to a client only when it has changed.
 */
package net.ixnetix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.CloverSocialGameRules;
import net.ixnetix.network.CloverAwakeningProtection;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverSocialPayload;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.network.CloverSoulChainStats;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSocialServer {
    /**
     * Key in each player's persistent data that holds current mana. start() writes it for
     * equalized duels, and recover() writes the saved value back.
     */
    public static final String MANA = "ixnetix_mana";
    /**
     * At 20 ticks per second, 1200 ticks are the 60 seconds quoted in the messages. The same
     * length is used for party invites and for duel lobbies.
     */
    public static final int INVITE_TICKS = 1200;

    /**
     * The game rule value is clamped to 2..16, so a rule of 20 gives 16 and a rule of 1 gives 2.
     * If the rule key is null, the limit is 6.
     */
    public static int partyLimit(MinecraftServer server) {
        var key = CloverSocialGameRules.PARTY_LIMIT;
        return key == null ? 6 : Math.clamp(server.getGameRules().getInt(key), 2, 16);
    }
    /**
     * Keyed by the invited player, so each player holds at most one party invite. The "invite"
     * action only replaces one that has already expired.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /**
     * Duel invitations are keyed by the invited player. The Invite's party field holds the lobby
     * id here, not a party id.
     */
    private static final Map<UUID, Invite> CHALLENGES = new HashMap<>();
    /**
     * expires is an absolute server tick. The string sender + ":" + expires is the token a client
     * must send back to accept.
     */
    private record Invite(UUID sender, UUID party, boolean equalized, int expires) {}
    /**
     * Lobbies waiting for acceptance, keyed by lobby id. cancel() removes one when it expires, is
     * declined, starts, or a member disconnects.
     */
    private static final Map<UUID, Lobby> LOBBIES = new HashMap<>();
    /**
     * One hit the player dealt outside a duel, stamped with the server tick. It keeps the attacker
     * out of new duels for 300 ticks.
     */
    private record Contact(LivingEntity entity, int tick) {}
    /**
     * For each attacker UUID, the entities they recently hit outside duels. Entries are pruned in
     * combatReady() and every second in tick().
     */
    private static final Map<UUID, List<Contact>> COMBAT = new HashMap<>();
    /**
     * For each player UUID, the last tick at which they took damage outside a duel.
     */
    private static final Map<UUID, Integer> HIT = new HashMap<>();
    /**
     * A group waiting for every member to accept. The first player in the list, the challenger,
     * counts as accepted from construction.
     */
    private static final class Lobby {
        final UUID id = UUID.randomUUID();
        final List<ServerPlayer> players;
        final Set<UUID> accepted = new HashSet<>();
        final boolean equalized;
        final int expires;
        Lobby(List<ServerPlayer> players, boolean equalized, int expires) {
            this.players = List.copyOf(players);
            this.equalized = equalized;
            this.expires = expires;
            accepted.add(players.getFirst().getUUID());
        }
    }
    private record Ping(Vec3 position, String dimension, String name, int expires) {}
    /**
     * State of one match, shared by all participants because DUELS maps each of their UUIDs to the
     * same instance. a and b are the first two players. other() and the power comparison only
     * apply to two-player duels.
     */
    private static final class Duel {
        final ServerPlayer a, b;
        final List<ServerPlayer> players;
        final Set<UUID> remaining = new HashSet<>(), restored = new HashSet<>();
        final Vec3 center;
        final Level level;
        final int started, maximum;
        final boolean equalized;
        /**
         * Combat power of a and b, captured at start and compared in finish() for the "Against All
         * Odds" title.
         */
        final double powerA, powerB;
        final CloverSoulChainStats.Snapshot stats;
        final Map<UUID, List<MobEffectInstance>> effects = new HashMap<>();
        /**
         * Tick at which each player was first seen outside the arena radius. The entry is removed
         * once they are back inside.
         */
        final Map<UUID, Integer> outside = new HashMap<>();
        /**
         * damaged holds players who took positive damage during the duel. nearDeath holds players
         * an opponent's hit left at 10% of max health or less.
         */
        final Set<UUID> damaged = new HashSet<>(), nearDeath = new HashSet<>();
        Duel(List<ServerPlayer> players, boolean equalized) {
            this.players = List.copyOf(players);
            var first = players.get(0);
            var second = players.get(1);
            players.forEach(player -> remaining.add(player.getUUID()));
            a = first;
            b = second;
            this.equalized = equalized;
            powerA = CloverTitleFeats.combatPower(first);
            powerB = CloverTitleFeats.combatPower(second);
            level = first.level();
            // The arena centre is the mean of the start positions. For example, players at x=0 and
            // x=10 give a centre at x=5.
            center = players.stream().map(Entity::position).reduce(Vec3.ZERO, Vec3::add).scale(1.0 / players.size());
            started = first.server.getTickCount();
            // The average of the players' max mana, truncated. For example, 100 and 151 average to
            // 125.5, stored as 125.
            maximum = (int) players.stream().mapToInt(CloverProgressionData::maxMana).average().orElse(0);
            // Each player adds value / player count for every captured attribute and value, so
            // merge leaves the average. For example, max health of 20 and 40 gives 30. All players
            // then get this one snapshot.
            if (equalized) {
                var attributes = new HashMap<Holder<Attribute>, Double>();
                var values = new HashMap<String, Double>();
                for (var player : players) {
                    var snapshot = CloverSoulChainStats.capture(player, player);
                    snapshot.attributes().forEach((key, value) -> attributes.merge(key, value / players.size(), Double::sum));
                    snapshot.values().forEach((key, value) -> values.merge(key, value / players.size(), Double::sum));
                }
                stats = new CloverSoulChainStats.Snapshot(attributes, values, 0F);
            } else stats = null;
        }
        /**
         * Returns b when given a, and a for anything else.
         */
        ServerPlayer other(ServerPlayer player) { return player == a ? b : a; }
    }
    /**
     * An entry stays for eliminated players until finish(), so active() is still true for them
     * while they wait.
     */
    private static final Map<UUID, Duel> DUELS = new HashMap<>();
    /**
     * Tick of each player's last accepted action, used by the throttle in action().
     */
    private static final Map<UUID, Integer> LAST_ACTION = new HashMap<>();
    /**
     * Tick until which a player who has just finished a duel can neither take nor deal damage.
     */
    private static final Map<UUID, Integer> GRACE = new HashMap<>();
    /**
     * At most one ping per party id. A new ping replaces the old one.
     */
    private static final Map<UUID, Ping> PINGS = new HashMap<>();
    /**
     * The last JSON string sent to each player. sync() sends nothing when the new snapshot is
     * identical.
     */
    private static final Map<UUID, String> LAST_SYNC = new HashMap<>();
    private static void tell(ServerPlayer player, String message) { player.sendSystemMessage(Component.literal(message)); }
    private static CloverSocialData data(ServerPlayer player) { return CloverSocialData.get(player.server); }
    private static CompoundTag profile(ServerPlayer player) { return data(player).profile(player.getUUID()); }
    /**
     * True for any registered participant, eliminated or not.
     */
    public static boolean active(Entity entity) { return entity != null && DUELS.containsKey(entity.getUUID()); }
    /**
     * True only for players still remaining in an equalized duel.
     */
    public static boolean equalized(Entity entity) {
        var duel = entity == null ? null : DUELS.get(entity.getUUID());
        return duel != null && duel.equalized && duel.remaining.contains(entity.getUUID());
    }
    /**
     * Null outside a duel and after elimination. It is also null in a normal duel, because
     * Duel.stats is only set when equalized.
     */
    public static CloverSoulChainStats.Snapshot stats(Entity entity) {
        var duel = DUELS.get(entity.getUUID());
        return duel == null || !duel.remaining.contains(entity.getUUID()) ? null : duel.stats;
    }
    /**
     * -1 means no duel mana cap applies. Otherwise the value is the averaged max mana of an
     * equalized duel.
     */
    public static int maximum(Entity entity) {
        var duel = DUELS.get(entity.getUUID());
        return duel == null || !duel.equalized || !duel.remaining.contains(entity.getUUID()) ? -1 : duel.maximum;
    }
    /**
     * True only when both entities are distinct, registered to the same Duel instance, and both
     * still remaining.
     */
    public static boolean opponents(Entity source, Entity target) {
        var duel = source == null ? null : DUELS.get(source.getUUID());
        return duel != null && target != null && duel == DUELS.get(target.getUUID()) && source != target
                && duel.remaining.contains(source.getUUID()) && duel.remaining.contains(target.getUUID());
    }
    /**
     * Only the source's party is looked up, and the check is whether the target is one of its
     * members.
     */
    public static boolean sameParty(ServerPlayer source, ServerPlayer target) {
        var party = data(source).party(source.getUUID());
        return party != null && party.members.containsKey(target.getUUID());
    }
    /**
     * Self-damage is blocked only for an eliminated player still registered in a duel. If either
     * side is in a duel, any hit that is not between two remaining opponents of the same duel is
     * blocked, both ways, which shields bystanders and eliminated players. Outside duels, only
     * hits between players of the source's party are blocked.
     */
    public static boolean blocked(Entity source, Entity target) {
        if (source == target)
            return active(target) && !DUELS.get(target.getUUID()).remaining.contains(target.getUUID());
        if ((source != null && active(source)) || active(target)) return !opponents(source, target);
        return source instanceof ServerPlayer a && target instanceof ServerPlayer b && sameParty(a, b);
    }
    /**
     * A position counts as protected when it is in the same level and closer than 128 blocks to
     * any duel centre, compared squared against 16384.
     */
    public static boolean protectedTerrain(Level level, BlockPos position) {
        if (level.isClientSide() || DUELS.isEmpty()) return false;
        // A copy as a set, because each duel appears once per participant in DUELS.values().
        for (var duel : new HashSet<>(DUELS.values()))
            if (duel.level == level && position.distToCenterSqr(duel.center) < 128.0 * 128.0) return true;
        return false;
    }
    /**
     * Projectile damage is credited to the shooter. Any other entity, or null, is returned as
     * given.
     */
    public static Entity owner(Entity entity) {
        return entity instanceof Projectile projectile && projectile.getOwner() != null ? projectile.getOwner() : entity;
    }

    public static void action(ServerPlayer player, String operation, String argument) {
        int now = player.server.getTickCount();
        // Actions less than 4 ticks after the last accepted one are dropped. For example, after
        // one at tick 100, one at 103 is ignored and one at 104 passes. The -100 default lets any
        // first action through.
        if (now - LAST_ACTION.getOrDefault(player.getUUID(), -100) < 4) return;
        LAST_ACTION.put(player.getUUID(), now);
        var data = data(player);
        var party = data.party(player.getUUID());
        var profile = profile(player);
        ServerPlayer target = null;
        UUID targetId = null;
        // The argument is read as a UUID when it parses as one. For operations whose argument is a
        // token, title or text, targetId and target stay null.
        try { targetId = UUID.fromString(argument); target = player.server.getPlayerList().getPlayer(targetId); }
        catch (IllegalArgumentException ignored) {}
        switch (operation) {
            case "refresh" -> LAST_SYNC.remove(player.getUUID());
            case "create" -> {
                // A player already in a party cannot create another.
                if (party != null) break;
                party = new CloverSocialData.Party();
                party.leader = player.getUUID();
                party.members.put(player.getUUID(), player.getScoreboardName());
                data.parties.put(party.id, party);
                unlock(player, "Team Player");
            }
            case "invite" -> {
                if (party == null || !party.leader.equals(player.getUUID())) { tell(player, "Only the party leader can invite players."); break; }
                // The target must be online, not the sender, not in any party, and the party must
                // be below the limit.
                if (target == null || target == player || data.party(target.getUUID()) != null || party.members.size() >= partyLimit(player.server)) { tell(player, "Player unavailable or party full."); break; }
                if (profile(target).getBoolean("BlockInvites")) { tell(player, "That player has disabled party invitations."); break; }
                var current = INVITES.get(target.getUUID());
                // Only an unexpired invite blocks a new one. An expired one is overwritten.
                if (current != null && current.expires > now) { tell(player, "That player already has a pending invitation."); break; }
                INVITES.put(target.getUUID(), new Invite(player.getUUID(), party.id, false, now + INVITE_TICKS));
                tell(target, player.getScoreboardName() + " invited you to a party. Open Grimoire > Party to respond (60 seconds).");
                tell(player, "Party invitation sent.");
            }
            case "accept_party" -> {
                var invitation = INVITES.remove(player.getUUID());
                var destination = invitation == null ? null : data.parties.get(invitation.party);
                // The invite is removed first, so a failed accept also uses it up. The argument
                // must equal the token from invitation(), e.g. "<sender id>:36000" for expiry tick
                // 36000, so a reply meant for an older invite is refused. The leader and free
                // space are checked again at accept time.
                if (invitation == null || !argument.equals(invitation.sender + ":" + invitation.expires)
                        || invitation.expires < now || party != null || destination == null
                        || !destination.leader.equals(invitation.sender) || destination.members.size() >= partyLimit(player.server)) {
                    tell(player, "Invitation expired, changed, or party full."); break;
                }
                destination.members.put(player.getUUID(), player.getScoreboardName());
                unlock(player, "Team Player");
                tell(player, "Joined the party. Your squad membership is unchanged.");
            }
            case "decline_party" -> INVITES.remove(player.getUUID());
            // "leave" removes the caller. "kick" removes the UUID in the argument and needs the
            // caller to be leader. An emptied party is deleted. When the leader is removed,
            // leadership passes to the first key the members map yields.
            case "leave", "kick" -> {
                UUID removed = operation.equals("leave") ? player.getUUID() : targetId;
                if (party == null || removed == null || !party.members.containsKey(removed)
                        || (!operation.equals("leave") && !party.leader.equals(player.getUUID()))) break;
                party.members.remove(removed);
                if (party.members.isEmpty()) data.parties.remove(party.id);
                else if (party.leader.equals(removed)) party.leader = party.members.keySet().iterator().next();
            }
            case "disband" -> {
                if (party != null && party.leader.equals(player.getUUID())) {
                    data.parties.remove(party.id);
                    var removedParty = party.id;
                    // Drops pending invites to the deleted party, so they stop appearing in synced
                    // state.
                    INVITES.values().removeIf(invitation -> removedParty.equals(invitation.party));
                }
            }
            case "leader" -> { if (party != null && party.leader.equals(player.getUUID()) && targetId != null && party.members.containsKey(targetId)) party.leader = targetId; }
            case "invite_toggle" -> profile.putBoolean("BlockInvites", !profile.getBoolean("BlockInvites"));
            case "duel_toggle" -> profile.putBoolean("BlockDuels", !profile.getBoolean("BlockDuels"));
            case "chat_title" -> { profile.putBoolean("HideChatTitle", !profile.getBoolean("HideChatTitle")); player.refreshDisplayName(); }
            case "name_title" -> profile.putBoolean("HideNameTitle", !profile.getBoolean("HideNameTitle"));
            case "title" -> {
                // An empty argument clears the title. Any other title must already be unlocked.
                if (!argument.isEmpty() && !unlocked(player, argument)) break;
                profile.putString("Title", argument); player.refreshDisplayName();
            }
            // The argument is a comma-separated list of UUIDs. A malformed UUID makes
            // UUID.fromString throw IllegalArgumentException. Offline or repeated players throw
            // the same exception, so every bad entry ends in one message.
            case "challenge", "challenge_equal" -> {
                var opponents = new ArrayList<ServerPlayer>(); opponents.add(player);
                try {
                    for (var entry : argument.split(",")) {
                        var peer = player.server.getPlayerList().getPlayer(UUID.fromString(entry));
                        if (peer == null || opponents.contains(peer)) throw new IllegalArgumentException();
                        opponents.add(peer);
                    }
                } catch (IllegalArgumentException exception) { tell(player, "Select online opponents."); break; }
                // Two to four players in total, the challenger included.
                if (opponents.size() < 2 || opponents.size() > 4) { tell(player, "Select 1 to 3 opponents (2 to 4 players total)."); break; }
                if (!ready(opponents)) { tell(player, "Everyone must be within 32 blocks, available, not targeted, and out of combat for 15 seconds."); break; }
                // && binds tighter than ||, so BlockDuels is checked only for players other than
                // the challenger. Membership of an existing lobby is checked for everyone, the
                // challenger included.
                if (opponents.stream().anyMatch(candidate -> profile(candidate).getBoolean("BlockDuels") && candidate != player
                        || LOBBIES.values().stream().anyMatch(lobby -> lobby.players.contains(candidate))))
                    { tell(player, "A player has requests disabled or is already in a duel lobby."); break; }
                var lobby = new Lobby(opponents, operation.equals("challenge_equal"), now + INVITE_TICKS);
                LOBBIES.put(lobby.id, lobby);
                var names = String.join(", ", opponents.stream().map(Entity::getScoreboardName).toList());
                for (var opponent : opponents) {
                    // Only the others get an invitation, because the Lobby constructor already
                    // counts the challenger as accepted.
                    if (opponent != player) CHALLENGES.put(opponent.getUUID(), new Invite(player.getUUID(), lobby.id, lobby.equalized, lobby.expires));
                    tell(opponent, "Duel lobby: " + names + ". Everyone must accept within 60 seconds in Grimoire > Party.");
                }
            }
            case "accept_duel" -> {
                // get rather than remove, so the invitation stays until the lobby is cancelled.
                // Accepting twice only re-adds to a set.
                var invitation = CHALLENGES.get(player.getUUID());
                var lobby = invitation == null ? null : LOBBIES.get(invitation.party);
                if (lobby == null || !argument.equals(invitation.sender + ":" + invitation.expires) || lobby.expires <= now) {
                    tell(player, "Duel invitation expired."); break;
                }
                // A single member who is no longer ready cancels the lobby for everyone.
                if (!ready(lobby.players)) { cancel(lobby, "Duel cancelled: someone is in combat, targeted, unavailable or too far away."); break; }
                lobby.accepted.add(player.getUUID());
                tell(player, "Accepted. Waiting for all players.");
                // On the last acceptance, a null message removes the lobby and its invitations
                // silently before the duel starts.
                if (lobby.accepted.size() == lobby.players.size()) { cancel(lobby, null); start(lobby.players, lobby.equalized); }
            }
            case "decline_duel", "cancel_duel" -> {
                // A copy, because cancel() removes entries from LOBBIES while looping.
                for (var lobby : List.copyOf(LOBBIES.values())) if (lobby.players.contains(player)) cancel(lobby, "Duel lobby cancelled by " + player.getScoreboardName() + ".");
            }
            // eliminate() ignores players who are already out, so forfeiting after elimination
            // does nothing.
            case "forfeit" -> { var duel = DUELS.get(player.getUUID()); if (duel != null) eliminate(duel, player, "Forfeit"); }
            case "chat" -> {
                if (party == null || argument.isBlank()) break;
                // Control characters and the section sign used for formatting codes are stripped
                // from the text.
                var message = Component.literal("[Party] " + player.getScoreboardName() + ": "
                        + argument.replaceAll("[\\p{Cntrl}§]", ""));
                for (var member : party.members.keySet()) {
                    var online = player.server.getPlayerList().getPlayer(member);
                    if (online != null) online.sendSystemMessage(message);
                }
            }
            case "ping" -> {
                if (party == null) break;
                // Picks along the view for up to 64 blocks against blocks, not fluids. A miss
                // still yields a location at the end of that range.
                var hit = player.pick(64, 0F, false);
                // The ping lasts 400 ticks, which is 20 seconds.
                PINGS.put(party.id, new Ping(hit.getLocation(), player.level().dimension().location().toString(), player.getScoreboardName(), now + 400));
            }
            // Unknown operations return before the data is marked dirty or anything is synced.
            default -> { return; }
        }
        // Every known operation, even one rejected above, marks the data dirty and resyncs all
        // online players.
        data.setDirty(); syncAll(player.server);
    }

    /**
     * All of these must hold for a player to join or stay in a duel lobby, including the
     * recent-combat rules in combatReady().
     */
    private static boolean available(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative() && !active(player)
                && !CloverSoulChainHandler.active(player) && !CloverAwakeningProtection.active(player)
                && !player.isPassenger() && player.getHealth() > 0F && combatReady(player);
    }
    /**
     * 300 ticks is 15 seconds. A player fails if they took damage outside a duel within that time,
     * still holds recent hits on living targets, or any living mob in any level targets them. That
     * last check scans every entity on each call.
     */
    public static boolean combatReady(ServerPlayer player) {
        int now = player.server.getTickCount();
        if (now - HIT.getOrDefault(player.getUUID(), -1000) < 300) return false;
        var contacts = COMBAT.get(player.getUUID());
        if (contacts != null) {
            // Prunes this player's list in place, dropping hits that are old or whose target is
            // dead or removed.
            contacts.removeIf(contact -> now - contact.tick >= 300 || !contact.entity.isAlive() || contact.entity.isRemoved());
            if (!contacts.isEmpty()) return false;
        }
        for (var level : player.server.getAllLevels())
            for (var entity : level.getAllEntities())
                if (entity instanceof Mob mob && mob.isAlive() && mob.getTarget() == player) return false;
        return true;
    }
    /**
     * Every player must be online and available. Every pair must share a level and be within 32
     * blocks, compared squared against 1024.
     */
    private static boolean ready(List<ServerPlayer> players) {
        for (var player : players) {
            if (player.hasDisconnected() || !available(player)) return false;
            for (var peer : players) if (player.level() != peer.level() || player.distanceToSqr(peer) > 32.0 * 32.0) return false;
        }
        return true;
    }
    /**
     * Removes the lobby and every duel invitation pointing at it. A null message tells no one.
     */
    private static void cancel(Lobby lobby, String message) {
        LOBBIES.remove(lobby.id);
        CHALLENGES.values().removeIf(invitation -> lobby.id.equals(invitation.party));
        if (message != null) for (var player : lobby.players) tell(player, message);
    }

    /**
     * The first loop saves every player's pre-duel state and registers the duel before the second
     * loop changes anything. The Recovery tag is kept in the saved profile, so recover() can
     * restore it at login if the player was not restored in the same session.
     */
    private static void start(List<ServerPlayer> players, boolean equalized) {
        var duel = new Duel(players, equalized);
        for (var player : players) {
            var recovery = new CompoundTag();
            recovery.putFloat("Health", player.getHealth());
            recovery.putFloat("Absorption", player.getAbsorptionAmount());
            // With no mana key yet, full max mana is saved.
            recovery.putInt("Mana", player.getPersistentData().contains(MANA)
                    ? player.getPersistentData().getInt(MANA) : CloverProgressionData.maxMana(player));
            profile(player).put("Recovery", recovery);
            // Each effect instance is copied, so later ticking of the live effects does not change
            // the snapshot.
            duel.effects.put(player.getUUID(), player.getActiveEffects().stream().map(MobEffectInstance::new).toList());
            DUELS.put(player.getUUID(), duel);
        }
        for (var player : players) {
            // Equalized players get the shared stats, full health at the resulting max, no
            // absorption, and the averaged mana.
            if (equalized) {
                CloverSoulChainStats.apply(player, duel.stats);
                player.setHealth(player.getMaxHealth());
                player.setAbsorptionAmount(0F);
                player.getPersistentData().putInt(MANA, duel.maximum);
            }
            tell(player, "Duel begins in 3 seconds. Last player standing wins; nonlethal; 48-block arena; 5 seconds to return; 5-minute limit.");
            CloverMagicServerHandler.syncMana(player);
        }
        data(players.getFirst()).setDirty();
    }
    /**
     * The restored set makes this run once per player per duel, so an elimination followed by
     * finish() restores only once. Saved effects come back with the elapsed ticks removed: 600
     * left at the start with 200 elapsed returns 400, while 700 elapsed gives -100 and the effect
     * is dropped. Infinite effects (-1) are kept.
     */
    private static void restore(Duel duel, ServerPlayer player) {
        if (!duel.restored.add(player.getUUID())) return;
        CloverSoulChainHandler.stop(player); recover(player);
        player.removeAllEffects();
        int elapsed = player.server.getTickCount() - duel.started;
        for (var effect : duel.effects.get(player.getUUID())) {
            int duration = effect.isInfiniteDuration() ? -1 : effect.getDuration() - elapsed;
            if (duration > 0 || duration == -1)
                player.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(),
                        effect.isAmbient(), effect.isVisible(), effect.showIcon()));
        }
        // Discards every projectile in any level that this player owns.
        for (var level : player.server.getAllLevels())
            for (var entity : level.getAllEntities())
                if (entity instanceof Projectile projectile && projectile.getOwner() == player) projectile.discard();
    }
    /**
     * Once at most one player remains, finish() ends the match and restores everyone, this player
     * included. If no one remains, the winner is null and the duel is a draw. Otherwise only this
     * player is restored and informed.
     */
    private static void eliminate(Duel duel, ServerPlayer player, String reason) {
        if (!duel.remaining.remove(player.getUUID())) return;
        if (duel.remaining.size() <= 1) {
            var winner = duel.players.stream().filter(candidate -> duel.remaining.contains(candidate.getUUID())).findFirst().orElse(null);
            finish(duel, winner, reason); return;
        }
        restore(duel, player);
        tell(player, reason + ". You are eliminated and protected until the match ends.");
        syncAll(player.server);
    }
    /**
     * Does nothing without a Recovery tag. The equalization modifier is removed from the seven
     * attributes before health is set, so the clamp uses the player's own max health.
     */
    private static void recover(ServerPlayer player) {
        var profile = profile(player);
        if (!profile.contains("Recovery")) return;
        var recovery = profile.getCompound("Recovery");
        for (var attribute : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR,
                Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED, Attributes.ATTACK_SPEED, Attributes.KNOCKBACK_RESISTANCE)) {
            var instance = player.getAttribute(attribute);
            if (instance != null) instance.removeModifier(ResourceLocation.fromNamespaceAndPath("ixnetix", "soul_chain_equalization"));
        }
        // Saved health is clamped to [1, max]. For example, 30 saved with a max of 20 gives 20,
        // and 0 saved gives 1.
        player.setHealth(Math.max(1F, Math.min(player.getMaxHealth(), recovery.getFloat("Health"))));
        player.setAbsorptionAmount(recovery.getFloat("Absorption"));
        // Saved mana is capped at the current max. The tag is then removed, so recovery runs once.
        player.getPersistentData().putInt(MANA, Math.min(CloverProgressionData.maxMana(player), recovery.getInt("Mana")));
        player.clearFire(); player.fallDistance = 0F; profile.remove("Recovery");
        data(player).setDirty(); CloverMagicServerHandler.syncMana(player);
    }
    private static void finish(Duel duel, ServerPlayer winner, String reason) {
        // Guards against a second finish() of the same duel, for example from tick() and from
        // eliminate() in the same tick.
        if (!DUELS.containsValue(duel)) return;
        // Entries are removed before restoring, so active() is already false for these players
        // during restore and in the tick loop.
        for (var player : duel.players) DUELS.remove(player.getUUID());
        // Titles are only awarded for a two-player knockout at least 200 ticks (10 seconds) after
        // the start, countdown included, where the loser took damage. The winner is passed as
        // untouched when never damaged, and whether they were near death.
        if (duel.players.size() == 2 && winner != null && reason.equals("Knockout")
                && winner.server.getTickCount() - duel.started >= 200
                && duel.damaged.contains(duel.other(winner).getUUID())) {
            var loser = duel.other(winner);
            CloverEarnedTitles.duelVictory(winner, loser, duel.equalized,
                    !duel.damaged.contains(winner.getUUID()), duel.nearDeath.contains(winner.getUUID()));
            // Only in normal duels: compares the winner's captured power with the loser's.
            if (!duel.equalized && CloverTitleFeats.outmatched(
                    winner == duel.a ? duel.powerA : duel.powerB, winner == duel.a ? duel.powerB : duel.powerA))
                unlock(winner, "Against All Odds");
            CloverSoulChainHandler.titleVictory(winner, loser);
        }
        for (var player : duel.players) {
            // 100 ticks (5 seconds) of GRACE, during which damage() cancels hits both to and from
            // the player.
            restore(duel, player); GRACE.put(player.getUUID(), player.server.getTickCount() + 100);
            tell(player, reason + ". " + (winner == null ? "Duel ended in a draw." : winner.getScoreboardName() + " wins the duel."));
            unlock(player, "Challenger");
        }
        if (winner != null) unlock(winner, "Duelist");
        // Also discards any participant's projectiles left within 160 blocks of the centre in
        // player a's level.
        for (var projectile : duel.a.serverLevel().getEntitiesOfClass(Projectile.class,
                new AABB(duel.center, duel.center).inflate(160))) {
            var owner = projectile.getOwner(); if (duel.players.contains(owner)) projectile.discard();
        }
        syncAll(duel.a.server);
    }

    /**
     * Runs at HIGHEST priority so the cancel happens before other handlers. A null source, such as
     * environmental damage, still reaches blocked(). All damage to registered participants is
     * cancelled in the first 60 ticks, the 3-second countdown.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        var victim = event.getEntity();
        var source = owner(event.getSource().getEntity());
        // 0 when the victim has no server.
        int now = victim.getServer() == null ? 0 : victim.getServer().getTickCount();
        if (blocked(source, victim) || GRACE.getOrDefault(victim.getUUID(), 0) > now
                || source != null && GRACE.getOrDefault(source.getUUID(), 0) > now) {
            event.setCanceled(true); return;
        }
        var duel = DUELS.get(victim.getUUID());
        if (duel != null && now - duel.started < 60) event.setCanceled(true);
    }
    /**
     * Runs at LOWEST priority to see the final damage. Outside duels it records who was hit and by
     * whom for combatReady(). Inside duels it tracks damage and turns a lethal hit into a
     * zero-damage knockout.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lethal(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() > 0F) {
            var source = owner(event.getSource().getEntity());
            var victim = event.getEntity();
            int now = victim.getServer() == null ? 0 : victim.getServer().getTickCount();
            if (!active(victim) && !active(source)) {
                if (victim instanceof ServerPlayer) HIT.put(victim.getUUID(), now);
                if (source instanceof ServerPlayer player && victim != player) {
                    var list = COMBAT.computeIfAbsent(player.getUUID(), id -> new ArrayList<>());
                    // Drops any older entry for the same victim and any expired ones, so the list
                    // keeps one entry per victim.
                    list.removeIf(candidate -> candidate.entity == victim || now - candidate.tick >= 300);
                    list.add(new Contact(victim, now));
                }
            }
        }
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        var duel = DUELS.get(target.getUUID());
        if (duel != null && event.getNewDamage() > 0F) {
            duel.damaged.add(target.getUUID());
            float health = target.getHealth() - event.getNewDamage();
            // Counts only hits from an opponent that leave health above 0 and at most 10% of max.
            // For example, max 20, health 5 and damage 3 leave 2, which is at most 2, so the
            // player counts as near death.
            if (opponents(owner(event.getSource().getEntity()), target)
                    && health > 0F && health <= target.getMaxHealth() * 0.1F)
                duel.nearDeath.add(target.getUUID());
        }
        // Damage that would reach zero health is cancelled to 0, and the player is eliminated
        // instead of dying.
        if (duel != null && event.getNewDamage() >= target.getHealth()) {
            event.setNewDamage(0F); eliminate(duel, target, "Knockout");
        }
    }
    /**
     * Fallback for deaths not caught as damage: a registered participant's death is cancelled,
     * including an eliminated player still waiting, and eliminate() ignores players already out.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var duel = DUELS.get(player.getUUID());
            if (duel != null) { event.setCanceled(true); eliminate(duel, player, "Knockout"); }
        }
    }
    /**
     * Ends any duel older than 6000 ticks (5 minutes) as a draw, then checks each remaining
     * player. Once per second it does housekeeping and a full sync.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var server = event.getServer();
        int now = server.getTickCount();
        for (var duel : new HashSet<>(DUELS.values())) {
            if (now - duel.started > 6000) { finish(duel, null, "Time limit"); continue; }
            for (var player : duel.players) {
                // If an earlier elimination in this loop finished the duel, the DUELS entries are
                // gone, so the rest of this duel's players are skipped.
                if (!active(player)) break;
                if (!duel.remaining.contains(player.getUUID())) continue;
                if (player.hasDisconnected() || player.level() != duel.level) { eliminate(duel, player, "Player unavailable"); continue; }
                // Equalized stats are reapplied every tick while the player remains.
                if (duel.equalized) CloverSoulChainStats.apply(player, duel.stats);
                // Shows 3 for elapsed ticks 0–19, 2 for 20–39 and 1 for 40–59. Arena checks are
                // skipped during the countdown.
                if (now - duel.started < 60) { player.displayClientMessage(Component.literal("Duel starts in " + (3 - (now - duel.started) / 20)), true); continue; }
                // The arena radius is 48 blocks. The timer starts on the first tick outside,
                // counts 5 - elapsed/20 seconds, and eliminates the player after 100 ticks
                // outside. Returning resets it.
                if (player.position().distanceToSqr(duel.center) > 48.0 * 48.0) {
                    int started = duel.outside.computeIfAbsent(player.getUUID(), ignored -> now);
                    player.displayClientMessage(Component.literal("Return to the duel: " + Math.max(0, 5 - (now - started) / 20) + "s"), true);
                    if (now - started >= 100) eliminate(duel, player, "Left the arena");
                } else duel.outside.remove(player.getUUID());
            }
        }
        // Once per second: expires lobbies and drops stale combat records, invitations, pings and
        // grace entries.
        if (now % 20 == 0) {
            for (var lobby : List.copyOf(LOBBIES.values())) if (lobby.expires <= now) cancel(lobby, "Duel lobby expired.");
            COMBAT.values().forEach(list -> list.removeIf(contact -> now - contact.tick >= 300 || !contact.entity.isAlive()));
            COMBAT.values().removeIf(List::isEmpty);
            HIT.values().removeIf(tick -> now - tick >= 300);
            INVITES.values().removeIf(invite -> invite.expires < now);
            CHALLENGES.values().removeIf(invite -> invite.expires < now);
            PINGS.values().removeIf(ping -> ping.expires < now);
            GRACE.values().removeIf(expires -> expires <= now); syncAll(server);
        }
    }
    /**
     * Applies any Recovery tag still stored for the player, then clears their last sync so the
     * full state is sent.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { recover(player); LAST_SYNC.remove(player.getUUID()); sync(player); }
    }
    /**
     * A player in a duel is eliminated, their lobbies are cancelled, and every invitation to or
     * from them is dropped.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var duel = DUELS.get(player.getUUID()); if (duel != null) eliminate(duel, player, "Disconnected");
        for (var lobby : List.copyOf(LOBBIES.values())) if (lobby.players.contains(player)) cancel(lobby, "Duel lobby cancelled: player disconnected.");
        INVITES.entrySet().removeIf(entry -> entry.getKey().equals(player.getUUID()) || entry.getValue().sender.equals(player.getUUID()));
        CHALLENGES.entrySet().removeIf(entry -> entry.getKey().equals(player.getUUID()) || entry.getValue().sender.equals(player.getUUID()));
        LAST_ACTION.remove(player.getUUID()); LAST_SYNC.remove(player.getUUID());
    }
    /**
     * Every running duel is finished as a draw, so each player's state is restored before
     * shutdown. All transient maps are then cleared.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (var duel : new HashSet<>(DUELS.values())) finish(duel, null, "Server stopping");
        DUELS.clear(); LOBBIES.clear(); COMBAT.clear(); HIT.clear(); INVITES.clear(); CHALLENGES.clear(); PINGS.clear(); LAST_ACTION.clear(); GRACE.clear(); LAST_SYNC.clear();
    }

    /**
     * TITLES and TITLE_HELP are parallel: the help for TITLES[i] is TITLE_HELP[i], as sync() pairs
     * them.
     */
    public static final String[] TITLES = { "Team Player", "Challenger", "Duelist", "Helping Hand", "Veteran" };
    public static final String[] TITLE_HELP = { "Create or join a party", "Finish a duel", "Win a duel",
            "Complete 5 missions", "Complete 25 missions" };
    /**
     * Sets the profile flag "Title:<name>" once. Later calls with the same title return without
     * announcing.
     */
    public static void unlock(ServerPlayer player, String title) {
        var profile = profile(player);
        if (profile.getBoolean("Title:" + title)) return;
        profile.putBoolean("Title:" + title, true); data(player).setDirty();
        tell(player, "Title unlocked: " + title);
    }
    /**
     * For titles earned elsewhere (CloverEarnedTitles): tells the player once per title. A title
     * already announced here or by unlock is not announced again.
     */
    public static void notifyTitleUnlocked(ServerPlayer player, String title) {
        var profile = profile(player);
        if (profile.getBoolean("Title:" + title) || profile.getBoolean("Notified:" + title)) return;
        profile.putBoolean("Notified:" + title, true); data(player).setDirty();
        tell(player, "Title unlocked: " + title);
    }
    /**
     * True for titles that CloverEarnedTitles reports, or for a built-in title with its profile
     * flag set. A flag for a name outside TITLES does not count.
     */
    public static boolean unlocked(ServerPlayer player, String title) {
        return CloverEarnedTitles.unlocked(player, title)
                || Arrays.asList(TITLES).contains(title) && profile(player).getBoolean("Title:" + title);
    }
    /**
     * Increments the stored count. Because unlock() ignores repeats, passing 5 and 25 announces
     * each title only once.
     */
    public static void missionCompleted(ServerPlayer player) {
        var profile = profile(player);
        int count = profile.getInt("Missions") + 1;
        profile.putInt("Missions", count);
        if (count >= 5) unlock(player, "Helping Hand");
        if (count >= 25) unlock(player, "Veteran");
        data(player).setDirty();
    }
    @SubscribeEvent
    public static void displayName(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var profile = profile(player);
        profile.getString("Title");
    }

    /**
     * The gold bracketed title with its hover help is added only when the player has not hidden it
     * and the title counts as unlocked.
     */
    public static Component formatChat(ServerPlayer player, Component message) {
        var profile = profile(player);
        String title = profile.getString("Title");
        var result = Component.empty();
        if (!profile.getBoolean("HideChatTitle") && unlocked(player, title)) {
            result.append(Component.literal("[" + title + "]").withStyle(style -> style.withColor(ChatFormatting.GOLD)
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Component.literal(CloverEarnedTitles.help(title))))));
        }
        return result.append(Component.literal("<" + player.getScoreboardName() + "> ("))
                .append(message).append(")");
    }

    /**
     * Replaces the normal chat message with a broadcast of the titled format.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void titledChat(ServerChatEvent event) {
        // Skips chat that another handler already cancelled. Otherwise the original is cancelled
        // and the formatted line goes to every player.
        if (event.isCanceled()) return;
        event.setCanceled(true);
        event.getPlayer().server.getPlayerList().broadcastSystemMessage(
                formatChat(event.getPlayer(), event.getMessage()), false);
    }
    /**
     * Calls sync() for every online player. Unchanged snapshots are not sent.
     */
    public static void syncAll(MinecraftServer server) {
        for (var player : server.getPlayerList().getPlayers()) sync(player);
    }
    /**
     * Rebuilds the whole social state on every call, including a pass over all online players,
     * then sends it only if it differs from the last string sent to this player.
     */
    public static void sync(ServerPlayer player) {
        var root = new JsonObject();
        var data = data(player); var party = data.party(player.getUUID()); var profile = profile(player);
        root.addProperty("party", party == null ? "" : party.id.toString());
        root.addProperty("leader", party != null && party.leader.equals(player.getUUID()));
        root.addProperty("limit", partyLimit(player.server));
        root.addProperty("invites", !profile.getBoolean("BlockInvites"));
        root.addProperty("duels", !profile.getBoolean("BlockDuels"));
        root.addProperty("chatTitle", !profile.getBoolean("HideChatTitle"));
        root.addProperty("nameTitle", !profile.getBoolean("HideNameTitle"));
        root.addProperty("title", profile.getString("Title"));
        var members = new JsonArray();
        if (party != null) party.members.forEach((id, name) -> {
            var member = new JsonObject();
            member.addProperty("id", id.toString()); member.addProperty("name", name);
            member.addProperty("leader", id.equals(party.leader));
            var online = player.server.getPlayerList().getPlayer(id);
            member.addProperty("online", online != null);
            if (online != null) {
                member.addProperty("health", Math.round(online.getHealth()));
                member.addProperty("maxHealth", Math.round(online.getMaxHealth()));
                member.addProperty("x", online.getBlockX());
                member.addProperty("y", online.getBlockY());
                member.addProperty("z", online.getBlockZ());
                member.addProperty("dimension", online.level().dimension().location().toString());
            }
            members.add(member);
        });
        root.add("members", members);
        var players = new JsonArray(); var names = new JsonObject();
        for (var online : player.server.getPlayerList().getPlayers()) {
            // The list of other players leaves out this player and stops at 100 entries. The
            // name-title map also stops at 100 but can include this player.
            if (online != player && players.size() < 100) {
                var candidate = new JsonObject(); candidate.addProperty("id", online.getUUID().toString());
                candidate.addProperty("name", online.getScoreboardName()); players.add(candidate);
            }
            var candidateProfile = data.profile(online.getUUID());
            var title = candidateProfile.getString("Title");
            if (names.size() < 100 && !candidateProfile.getBoolean("HideNameTitle") && unlocked(online, title))
                names.addProperty(online.getUUID().toString(), title);
        }
        root.add("players", players); root.add("nameTitles", names);
        var titles = new JsonArray();
        for (int i = 0; i < TITLES.length; i++) {
            var entry = new JsonObject(); entry.addProperty("name", TITLES[i]); entry.addProperty("help", TITLE_HELP[i]);
            entry.addProperty("unlocked", unlocked(player, TITLES[i])); titles.add(entry);
        }
        CloverEarnedTitles.append(player, titles);
        root.add("titles", titles);
        root.add("invite", invitation(player, INVITES.get(player.getUUID())));
        root.add("challenge", invitation(player, CHALLENGES.get(player.getUUID())));
        var duel = DUELS.get(player.getUUID());
        // Empty outside a duel. Otherwise it shows the remaining count, or a waiting note for an
        // eliminated player.
        root.addProperty("duel", duel == null ? "" : duel.remaining.contains(player.getUUID()) ? "Remaining: " + duel.remaining.size() : "Eliminated; waiting for match");
        root.addProperty("equalized", duel != null && duel.equalized);
        for (var lobby : LOBBIES.values()) if (lobby.players.contains(player)) {
            root.addProperty("lobby", lobby.accepted.size() + "/" + lobby.players.size() + " accepted (" + Math.max(0, (lobby.expires - player.server.getTickCount()) / 20) + "s)");
            root.addProperty("lobbyAccepted", lobby.accepted.contains(player.getUUID()));
        }
        var ping = party == null ? null : PINGS.get(party.id);
        if (ping != null) root.addProperty("ping", ping.name + ": " + (int) ping.position.x + ", " + (int) ping.position.y + ", " + (int) ping.position.z + " (" + ping.dimension + ")");
        var json = root.toString();
        // Map.put returns the previous string. The first sync gets null, which never equals, so it
        // always sends, and clearing LAST_SYNC forces a resend.
        if (!json.equals(LAST_SYNC.put(player.getUUID(), json))) {
            player.refreshDisplayName();
            PacketDistributor.sendToPlayer(player, new CloverSocialPayload(json));
        }
    }
    /**
     * Returns an empty object when there is no invitation, it has expired, or the sender is
     * offline. The token built here is what "accept_party" and "accept_duel" compare the argument
     * against.
     */
    private static JsonObject invitation(ServerPlayer player, Invite invitation) {
        var result = new JsonObject();
        if (invitation == null || invitation.expires <= player.server.getTickCount()) return result;
        var sender = player.server.getPlayerList().getPlayer(invitation.sender); if (sender == null) return result;
        result.addProperty("token", invitation.sender + ":" + invitation.expires);
        result.addProperty("name", sender.getScoreboardName());
        var lobby = LOBBIES.get(invitation.party);
        if (lobby != null) result.addProperty("roster", String.join(", ", lobby.players.stream().map(Entity::getScoreboardName).toList()));
        result.addProperty("equalized", invitation.equalized);
        // Integer division: 1199 ticks left show as 59 seconds.
        result.addProperty("seconds", (invitation.expires - player.server.getTickCount()) / 20);
        return result;
    }
}
