/*
 * Runs server-side player-to-player trading. A sneaking, empty-handed right-click on another
 * player sends a request, and the target's accept opens one session shared by both players. Client
 * action payloads then move items into 15 offer slots, set an amount of Yul, toggle acceptance or
 * post chat lines. Offered items and Yul leave the player at once and are written to the player's
 * persistent data as escrow, so a cancel, death, logout or binding refunds them, and a login
 * recovers any escrow still stored. Each offer change resets both acceptances and starts a lock,
 * and the trade completes only when both players have accepted. All state sits in static maps
 * keyed by player UUID or player pair, and every time is overworld game time in ticks.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTradeServerHandler {
    /**
     * Number of slots on each side of a trade; it sizes every offer array and bounds the slot
     * index in removeItem.
     */
    public static final int OFFER_SLOT_COUNT = 15;
    /**
     * These delays are in server ticks; sendRequest converts the cooldown to seconds at 20 ticks
     * each, so 100 ticks shows as 5 seconds.
     */
    private static final int REQUEST_COOLDOWN_TICKS = 100;
    private static final int COMBAT_LOCK_TICKS = 100;
    /**
     * A request expires this many ticks after it is sent, and the same value goes to the target's
     * client as the request lifetime.
     */
    private static final int REQUEST_LIFETIME_TICKS = 300;
    /**
     * Lock applied when a session opens, after every offer change, and between the first and the
     * second accept.
     */
    private static final int ACCEPT_DELAY_TICKS = 60;
    private static final int CHAT_COOLDOWN_TICKS = 10;
    /**
     * Chat history cap per session; addChat drops the oldest lines beyond it.
     */
    private static final int MAX_CHAT_MESSAGES = 24;
    // Half of Long.MIN_VALUE so that subtracting it from the current time cannot overflow.
    private static final long NEVER = Long.MIN_VALUE / 2;
    /**
     * Key under the player's persistent data that holds the escrow compound with "Money" and
     * "Items".
     */
    private static final String ESCROW_KEY = "ixnetix_trade_escrow";
    /**
     * Both participants map to the same TradeSession object, so a lookup by either UUID finds it
     * and removeSession must remove both keys.
     */
    private static final Map<UUID, TradeSession> SESSIONS = new HashMap<>();
    /**
     * Keyed by target UUID, so a target holds at most one pending request, and its value names the
     * sender.
     */
    private static final Map<UUID, PendingRequest> PENDING_REQUESTS = new HashMap<>();
    /**
     * Last request time per ordered sender and target; A asking B does not start a cooldown for B
     * asking A.
     */
    private static final Map<DirectedPair, Long> REQUEST_TIMES = new HashMap<>();
    /**
     * Keyed by the unordered pair from PlayerPair.of, so A hitting B and B hitting A update the
     * same entry.
     */
    private static final Map<PlayerPair, Long> COMBAT_TIMES = new HashMap<>();
    /**
     * Counts server ticks up to the once-per-20-ticks pruning in onServerTick.
     */
    private static int cleanupTicks;

    private CloverTradeServerHandler() {}

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sender) || !(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }
        // Only a sneaking main-hand interaction with an empty main hand counts as a trade gesture;
        // anything else falls through to normal interaction.
        if (event.getHand() != InteractionHand.MAIN_HAND || !sender.isShiftKeyDown() || !sender.getMainHandItem().isEmpty()) {
            return;
        }
        // The interaction is consumed as soon as the gesture matches, even when the trade is
        // refused below.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (CloverDarkBindingServerHandler.isBound(sender) || CloverDarkBindingServerHandler.isBound(target)) {
            sender.displayClientMessage(Component.literal("Bound players cannot trade"), true);
            return;
        }
        sendRequest(sender, target);
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Direct melee hits between two different players start the combat lock for that pair.
        if (event.getEntity() instanceof ServerPlayer attacker
                && event.getTarget() instanceof ServerPlayer target
                && attacker != target) {
            COMBAT_TIMES.put(PlayerPair.of(attacker.getUUID(), target.getUUID()), now(attacker.server));
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) {
            return;
        }
        // The source entity is the one responsible for the damage, so a player's projectile hit
        // also starts the combat lock.
        Entity source = event.getSource().getEntity();
        if (source instanceof ServerPlayer attacker && attacker != target) {
            COMBAT_TIMES.put(PlayerPair.of(attacker.getUUID(), target.getUUID()), now(attacker.server));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Returns items and Yul left in escrow by a trade that did not finish, such as one
            // that was active when the server stopped.
            recoverEscrow(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Drops every request this player received or sent, so none can be answered after they
        // leave.
        PENDING_REQUESTS.entrySet().removeIf(entry -> entry.getKey().equals(player.getUUID())
                || entry.getValue().sender.equals(player.getUUID()));
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session != null) {
            // The leaving player is passed as the fallback, so the refund goes to this player
            // object instead of depending on a player list lookup.
            cancelSession(session, player.getName().getString() + " left the game", player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session != null) {
            cancelSession(session, "Trade canceled because a player died", player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checked on every player tick, so any session whose participant is no longer alive is
        // canceled on the next tick as well as by the death event.
        if (event.getEntity() instanceof ServerPlayer player
                && !player.isAlive()) {
            TradeSession session = SESSIONS.get(player.getUUID());
            if (session != null) {
                cancelSession(session, "Trade canceled because a player died", player);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The work below runs once every 20 ticks instead of on every tick.
        if (++cleanupTicks < 20) {
            return;
        }
        cleanupTicks = 0;
        long now = now(event.getServer());
        // Requests are removed once their expiry tick is reached, which matches the expiry test
        // used in respondToRequest.
        PENDING_REQUESTS.entrySet().removeIf(entry -> now >= entry.getValue().expiresAt);
        // Entries are kept for twice the cooldown, and by then the cooldown has already passed.
        // For example, a request at tick 1000 is pruned at the first sweep after tick 1200, long
        // after requests were allowed again at 1100.
        REQUEST_TIMES.entrySet().removeIf(entry -> now - entry.getValue() > REQUEST_COOLDOWN_TICKS * 2L);
        COMBAT_TIMES.entrySet().removeIf(entry -> now - entry.getValue() > COMBAT_LOCK_TICKS * 2L);
    }

    /**
     * Entry point for client trade actions. The action code selects the operation, and a bound
     * player is refused before any code is read and has their requests and session dropped.
     */
    public static void handleAction(Player player, CloverTradeActionPayload payload) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (CloverDarkBindingServerHandler.isBound(serverPlayer)) {
            onPlayerBound(serverPlayer);
            serverPlayer.displayClientMessage(Component.literal("You cannot trade while bound"), true);
            return;
        }
        switch (payload.action()) {
            case 0 -> respondToRequest(serverPlayer, true);
            case 1 -> respondToRequest(serverPlayer, false);
            // An amount of 1 means a single item; any other amount moves the whole stack or slot.
            case 2 -> addItem(serverPlayer, payload.slot(), payload.amount() == 1);
            case 3 -> removeItem(serverPlayer, payload.slot(), payload.amount() == 1);
            // The amount is the new total offered, not a change; setMoney works out the
            // difference.
            case 4 -> setMoney(serverPlayer, payload.amount());
            case 5 -> toggleAccept(serverPlayer);
            case 6 -> cancel(serverPlayer, "Trade canceled");
            case 7 -> addChat(serverPlayer, payload.text());
            default -> {
            }
        }
    }

    /**
     * The checks run in a fixed order, and the cooldown time is recorded only when every check
     * passes, so a refused attempt does not restart the cooldown.
     */
    private static void sendRequest(ServerPlayer sender, ServerPlayer target) {
        long now = now(sender.server);
        if (sender == target || !sender.isAlive() || !target.isAlive()) {
            return;
        }
        if (CloverDarkBindingServerHandler.isBound(sender) || CloverDarkBindingServerHandler.isBound(target)) {
            sender.displayClientMessage(Component.literal("Bound players cannot trade"), true);
            return;
        }
        if (SESSIONS.containsKey(sender.getUUID()) || SESSIONS.containsKey(target.getUUID())) {
            sender.displayClientMessage(Component.literal("One of you is already trading"), true);
            return;
        }
        DirectedPair requestPair = new DirectedPair(sender.getUUID(), target.getUUID());
        // With no earlier request the default is NEVER, so now minus it is a huge positive number
        // without overflow and the cooldown check passes.
        long lastRequest = REQUEST_TIMES.getOrDefault(requestPair, NEVER);
        if (now - lastRequest < REQUEST_COOLDOWN_TICKS) {
            // Rounds the remaining ticks up to whole seconds: 30 ticks after a request, 70 ticks
            // remain, 70 / 20 = 3.5, shown as 4s.
            int seconds = (int) Math.ceil((REQUEST_COOLDOWN_TICKS - (now - lastRequest)) / 20.0D);
            sender.displayClientMessage(Component.literal("Wait " + seconds + "s before requesting that player again"), true);
            return;
        }
        long lastCombat = COMBAT_TIMES.getOrDefault(PlayerPair.of(sender.getUUID(), target.getUUID()), NEVER);
        if (now - lastCombat < COMBAT_LOCK_TICKS) {
            sender.displayClientMessage(Component.literal("You cannot trade for 5 seconds after fighting that player"), true);
            return;
        }
        // An unexpired request from any sender blocks new ones; an expired entry not yet pruned is
        // overwritten.
        PendingRequest existing = PENDING_REQUESTS.get(target.getUUID());
        if (existing != null && now < existing.expiresAt) {
            sender.displayClientMessage(Component.literal(target.getName().getString() + " is considering another trade request"), true);
            return;
        }
        REQUEST_TIMES.put(requestPair, now);
        PENDING_REQUESTS.put(target.getUUID(), new PendingRequest(sender.getUUID(), now + REQUEST_LIFETIME_TICKS));
        PacketDistributor.sendToPlayer(target,
                new CloverTradeRequestPayload(sender.getName().getString(), REQUEST_LIFETIME_TICKS));
        sender.displayClientMessage(Component.literal("Trade request sent to " + target.getName().getString()), true);
    }

    private static void respondToRequest(ServerPlayer target, boolean accepted) {
        // The request is removed before any check, so it is used up even if the response fails
        // below; a missing request and an expired one get the same message.
        PendingRequest request = PENDING_REQUESTS.remove(target.getUUID());
        if (request == null || now(target.server) >= request.expiresAt) {
            target.displayClientMessage(Component.literal("That trade request expired"), true);
            return;
        }
        // Null when the sender is offline.
        ServerPlayer sender = target.server.getPlayerList().getPlayer(request.sender);
        if (!accepted) {
            if (sender != null) {
                sender.displayClientMessage(Component.literal(target.getName().getString() + " declined your trade request"), true);
            }
            return;
        }
        if (sender == null || SESSIONS.containsKey(sender.getUUID()) || SESSIONS.containsKey(target.getUUID())) {
            target.displayClientMessage(Component.literal("That player is no longer available to trade"), true);
            return;
        }
        if (CloverDarkBindingServerHandler.isBound(sender) || CloverDarkBindingServerHandler.isBound(target)) {
            target.displayClientMessage(Component.literal("Bound players cannot trade"), true);
            sender.displayClientMessage(Component.literal("Trade request canceled because a player is bound"), true);
            return;
        }
        long now = now(target.server);
        // Combat is checked again because the players may have fought after the request was sent.
        long lastCombat = COMBAT_TIMES.getOrDefault(PlayerPair.of(sender.getUUID(), target.getUUID()), NEVER);
        if (now - lastCombat < COMBAT_LOCK_TICKS) {
            target.displayClientMessage(Component.literal("Trade blocked because you recently fought"), true);
            return;
        }
        // Clears every request that involves either player as sender or target, so neither can be
        // pulled into a second trade.
        PENDING_REQUESTS.entrySet().removeIf(entry -> entry.getKey().equals(sender.getUUID())
                || entry.getValue().sender.equals(sender.getUUID())
                || entry.getKey().equals(target.getUUID())
                || entry.getValue().sender.equals(target.getUUID()));
        // The request sender becomes first and the target second, and nobody can accept until
        // ACCEPT_DELAY_TICKS have passed.
        TradeSession session = new TradeSession(sender, target, now + ACCEPT_DELAY_TICKS);
        SESSIONS.put(sender.getUUID(), session);
        SESSIONS.put(target.getUUID(), session);
        // Writes an empty escrow for both players right away; later offer changes overwrite it.
        persist(session, sender, target);
        sync(session);
    }

    private static void addItem(ServerPlayer player, int inventorySlot, boolean single) {
        TradeSession session = SESSIONS.get(player.getUUID());
        // Slots 0 to 35 are the hotbar and main inventory; armor and offhand slots fall outside
        // the accepted range.
        if (session == null || inventorySlot < 0 || inventorySlot >= 36) {
            return;
        }
        ItemStack source = player.getInventory().getItem(inventorySlot);
        if (source.isEmpty()) {
            return;
        }
        int requested = single ? 1 : source.getCount();
        // addToOffer copies into the offer without touching the source, so the inventory stack is
        // shrunk here by exactly the count that fit.
        int moved = addToOffer(session.offer(player.getUUID()), source, requested);
        if (moved <= 0) {
            return;
        }
        source.shrink(moved);
        if (source.isEmpty()) {
            player.getInventory().setItem(inventorySlot, ItemStack.EMPTY);
        }
        onOfferChanged(session);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Tops up matching stacks first, then fills empty slots with new stacks of at most the item's
     * max size, and returns how many items fit. For example, 64 cobblestone with one offer slot
     * holding 40 cobblestone and the rest full of other items adds 24 to that slot, finds no empty
     * slot, and returns 24.
     */
    private static int addToOffer(ItemStack[] offer, ItemStack source, int requested) {
        int remaining = Math.min(requested, source.getCount());
        for (ItemStack stack : offer) {
            if (remaining <= 0) {
                break;
            }
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, source)) {
                int moved = Math.min(remaining, stack.getMaxStackSize() - stack.getCount());
                stack.grow(moved);
                remaining -= moved;
            }
        }
        for (int i = 0; i < offer.length && remaining > 0; i++) {
            if (offer[i].isEmpty()) {
                int moved = Math.min(remaining, source.getMaxStackSize());
                offer[i] = source.copyWithCount(moved);
                remaining -= moved;
            }
        }
        // Requested count minus what did not fit; a full offer with no matching room returns 0,
        // and the caller then changes nothing.
        return Math.min(requested, source.getCount()) - remaining;
    }

    private static void removeItem(ServerPlayer player, int offerSlot, boolean single) {
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session == null || offerSlot < 0 || offerSlot >= OFFER_SLOT_COUNT) {
            return;
        }
        ItemStack[] offer = session.offer(player.getUUID());
        ItemStack stored = offer[offerSlot];
        if (stored.isEmpty()) {
            return;
        }
        int count = single ? 1 : stored.getCount();
        // The copy goes back to the player while the stack stored in the offer shrinks in place,
        // so the two never share a count.
        ItemStack returned = stored.copyWithCount(count);
        stored.shrink(count);
        if (stored.isEmpty()) {
            offer[offerSlot] = ItemStack.EMPTY;
        }
        giveItem(player, returned);
        onOfferChanged(session);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Sets the total Yul this player offers, charging the wallet for an increase and refunding a
     * decrease.
     */
    private static void setMoney(ServerPlayer player, int requestedAmount) {
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }
        // Negative requests are clamped to zero.
        int requested = Math.max(0, requestedAmount);
        int current = session.money(player.getUUID());
        // An unchanged amount still resyncs, so the client's field matches the server again.
        if (requested == current) {
            sync(session);
            return;
        }
        // Computed in long arithmetic. For example, current 50 and requested 20 gives delta -30,
        // which adds 30 to the wallet. Current 50 and requested 200 with a wallet of 100 gives
        // delta 150, which is refused.
        long delta = (long) requested - (long) current;
        int wallet = CloverProgressionData.yul(player);
        if (delta > wallet) {
            player.displayClientMessage(Component.literal("Not enough Yul"), true);
            sync(session);
            return;
        }
        // A refund that would pass Integer.MAX_VALUE is capped there.
        CloverProgressionData.setYul(player, (int) Math.min(Integer.MAX_VALUE, Math.max(0L, (long) wallet - delta)));
        session.setMoney(player.getUUID(), requested);
        onOfferChanged(session);
        CloverProgressionServerHandler.sync(player);
    }

    private static void toggleAccept(ServerPlayer player) {
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }
        UUID playerId = player.getUUID();
        // Withdrawing an accept also clears the second-accept wait; at this point only this player
        // had accepted, because two accepts complete the trade at once.
        if (session.accepted(playerId)) {
            session.setAccepted(playerId, false);
            session.firstAcceptor = null;
            session.secondAcceptAt = 0L;
            sync(session);
            return;
        }
        long now = now(player.server);
        // The earliest accept tick is the offer lock, or the partner's accept time plus the delay
        // if the partner has already accepted. For example, an offer change at tick 1000 locks
        // until 1060; if the partner accepts at 1070, this player can accept from 1130.
        long allowedAt = Math.max(session.offerLockUntil, session.otherAccepted(playerId) ? session.secondAcceptAt : 0L);
        if (now < allowedAt) {
            player.displayClientMessage(Component.literal("Trade confirmation is still locked"), true);
            sync(session);
            return;
        }
        session.setAccepted(playerId, true);
        // The first accept only starts the wait for the partner, and the second accept completes
        // the trade.
        if (!session.otherAccepted(playerId)) {
            session.firstAcceptor = playerId;
            session.secondAcceptAt = now + ACCEPT_DELAY_TICKS;
            sync(session);
            return;
        }
        complete(session);
    }

    private static void addChat(ServerPlayer player, String rawMessage) {
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }
        long now = now(player.server);
        // Messages sent within CHAT_COOLDOWN_TICKS of this player's last one are dropped without
        // notice.
        if (now - session.lastChat(player.getUUID()) < CHAT_COOLDOWN_TICKS) {
            return;
        }
        String message = sanitizeMessage(rawMessage);
        if (message.isBlank()) {
            return;
        }
        // The chat time is stamped only for a message that is kept, so a blank message does not
        // use up the cooldown.
        session.setLastChat(player.getUUID(), now);
        session.chat.add(player.getName().getString() + ": " + message);
        while (session.chat.size() > MAX_CHAT_MESSAGES) {
            session.chat.remove(0);
        }
        sync(session);
    }

    /**
     * Returns an empty string for null. Otherwise it drops control characters below 32 and DEL,
     * keeps at most 120 characters, then trims; "  hi\n" becomes "hi". The 120 limit is counted
     * before the trim.
     */
    private static String sanitizeMessage(String rawMessage) {
        if (rawMessage == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < rawMessage.length() && clean.length() < 120; i++) {
            char character = rawMessage.charAt(i);
            if (character >= 32 && character != 127) {
                clean.append(character);
            }
        }
        return clean.toString().trim();
    }

    /**
     * Any change clears both accepts and restarts the lock, so an accept can only follow an offer
     * that has stood unchanged for ACCEPT_DELAY_TICKS. The escrow is rewritten for whichever
     * participants are online.
     */
    private static void onOfferChanged(TradeSession session) {
        session.firstAccepted = false;
        session.secondAccepted = false;
        session.firstAcceptor = null;
        session.secondAcceptAt = 0L;
        session.offerLockUntil = now(session.server) + ACCEPT_DELAY_TICKS;
        ServerPlayer first = session.server.getPlayerList().getPlayer(session.first);
        ServerPlayer second = session.server.getPlayerList().getPlayer(session.second);
        persist(session, first, second);
        sync(session);
    }

    private static void complete(TradeSession session) {
        ServerPlayer first = session.server.getPlayerList().getPlayer(session.first);
        ServerPlayer second = session.server.getPlayerList().getPlayer(session.second);
        // If either player is offline the trade does not happen, and the online player is refunded
        // instead.
        if (first == null || second == null) {
            cancelSession(session, "Trade canceled because a player left", null);
            return;
        }
        // The session leaves the map and both escrows are cleared before anything is handed over.
        // Each player then gets the other's items and Yul, and the players are saved at once.
        removeSession(session);
        clearEscrow(first);
        clearEscrow(second);
        giveOffer(first, session.secondOffer);
        giveOffer(second, session.firstOffer);
        creditYul(first, session.secondMoney);
        creditYul(second, session.firstMoney);
        CloverProgressionServerHandler.sync(first);
        CloverProgressionServerHandler.sync(second);
        first.containerMenu.broadcastChanges();
        second.containerMenu.broadcastChanges();
        session.server.getPlayerList().saveAll();
        PacketDistributor.sendToPlayer(first,
                new CloverTradeClosePayload("Trade completed with " + second.getName().getString()));
        PacketDistributor.sendToPlayer(second,
                new CloverTradeClosePayload("Trade completed with " + first.getName().getString()));
    }

    private static void cancel(ServerPlayer player, String message) {
        TradeSession session = SESSIONS.get(player.getUUID());
        if (session != null) {
            cancelSession(session, message, player);
        }
    }

    /**
     * Public so that binding elsewhere can end trading: it drops every request the player sent or
     * received and cancels and refunds any session.
     */
    public static void onPlayerBound(ServerPlayer player) {
        UUID playerUuid = player.getUUID();

        PENDING_REQUESTS.entrySet().removeIf(entry ->
            entry.getKey().equals(playerUuid) || entry.getValue().sender.equals(playerUuid));

        TradeSession session = SESSIONS.get(playerUuid);
        if (session != null) {
            cancelSession(session, "Trade canceled because a player was bound", player);
        }
    }

    /**
     * Removes the session first, then refunds each participant's own offer. An offline participant
     * is skipped, so their escrow stays in their saved data and onLogin recovers it.
     */
    private static void cancelSession(TradeSession session, String message, ServerPlayer fallback) {
        removeSession(session);
        ServerPlayer first = participant(session, session.first, fallback);
        ServerPlayer second = participant(session, session.second, fallback);
        refund(first, session.firstOffer, session.firstMoney);
        refund(second, session.secondOffer, session.secondMoney);
        if (first != null) {
            PacketDistributor.sendToPlayer(first, new CloverTradeClosePayload(message));
        }
        if (second != null) {
            PacketDistributor.sendToPlayer(second, new CloverTradeClosePayload(message));
        }
    }

    /**
     * Uses the fallback object when it belongs to this participant, otherwise the online player
     * with that UUID, or null.
     */
    private static ServerPlayer participant(TradeSession session, UUID id, ServerPlayer fallback) {
        if (fallback != null && fallback.getUUID().equals(id)) {
            return fallback;
        }
        return session.server.getPlayerList().getPlayer(id);
    }

    private static void refund(ServerPlayer player, ItemStack[] offer, int money) {
        if (player == null) {
            return;
        }
        // The escrow is cleared before the refund, so a login cannot recover the same items a
        // second time.
        clearEscrow(player);
        giveOffer(player, offer);
        creditYul(player, money);
        CloverProgressionServerHandler.sync(player);
        player.containerMenu.broadcastChanges();
        player.server.getPlayerList().saveAll();
    }

    private static void giveOffer(ServerPlayer player, ItemStack[] offer) {
        for (int i = 0; i < offer.length; i++) {
            giveItem(player, offer[i]);
            // Each slot is emptied after it is handed out, so the offer arrays cannot pay out
            // twice.
            offer[i] = ItemStack.EMPTY;
        }
    }

    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return;
        }
        // Gives a copy, so the caller's stack is left unchanged. addItem may place part of the
        // copy, and whatever is left is dropped at the player.
        ItemStack remaining = stack.copy();
        if (!player.addItem(remaining) && !remaining.isEmpty()) {
            player.drop(remaining, false);
        }
    }

    /**
     * Adds in long arithmetic and caps at Integer.MAX_VALUE; for example, 2147483000 plus 1000 is
     * stored as 2147483647. Zero or negative amounts do nothing.
     */
    private static void creditYul(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        long total = (long) CloverProgressionData.yul(player) + amount;
        CloverProgressionData.setYul(player, (int) Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * Sends nothing unless both players are online, and each receives a snapshot from their own
     * side.
     */
    private static void sync(TradeSession session) {
        ServerPlayer first = session.server.getPlayerList().getPlayer(session.first);
        ServerPlayer second = session.server.getPlayerList().getPlayer(session.second);
        if (first == null || second == null) {
            return;
        }
        PacketDistributor.sendToPlayer(first, snapshot(session, first, second));
        PacketDistributor.sendToPlayer(second, snapshot(session, second, first));
    }

    private static CloverTradeSyncPayload snapshot(TradeSession session, ServerPlayer viewer, ServerPlayer partner) {
        long now = now(session.server);
        // The viewer's lock includes the second-accept wait only when the partner has accepted and
        // the viewer has not, which matches the check in toggleAccept.
        long allowedAt = Math.max(session.offerLockUntil,
                (session.otherAccepted(viewer.getUUID()) && !session.accepted(viewer.getUUID()))
                        ? session.secondAcceptAt : 0L);
        // Remaining lock ticks, clamped to the range 0 to Integer.MAX_VALUE.
        int lockTicks = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, allowedAt - now));
        return new CloverTradeSyncPayload(partner.getName().getString(),
                session.offer(viewer.getUUID()), session.otherOffer(viewer.getUUID()),
                session.money(viewer.getUUID()), session.otherMoney(viewer.getUUID()),
                CloverProgressionData.yul(viewer), session.accepted(viewer.getUUID()),
                session.otherAccepted(viewer.getUUID()), lockTicks,
                session.chat.toArray(String[]::new));
    }

    /**
     * Offline participants are skipped, so their stored escrow keeps its earlier contents.
     */
    private static void persist(TradeSession session, ServerPlayer first, ServerPlayer second) {
        if (first != null) {
            saveEscrow(first, session.firstOffer, session.firstMoney);
        }
        if (second != null) {
            saveEscrow(second, session.secondOffer, session.secondMoney);
        }
    }

    /**
     * Replaces the whole escrow with the current offer, storing each non-empty stack with its slot
     * index, and saves at once so an interrupted trade can be recovered.
     */
    private static void saveEscrow(ServerPlayer player, ItemStack[] offer, int money) {
        CompoundTag escrow = new CompoundTag();
        escrow.putInt("Money", Math.max(0, money));
        ListTag items = new ListTag();
        for (int slot = 0; slot < offer.length; slot++) {
            if (offer[slot].isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Stack", offer[slot].save(player.registryAccess(), new CompoundTag()));
            items.add(entry);
        }
        escrow.put("Items", items);
        player.getPersistentData().put(ESCROW_KEY, escrow);
        CloverPlayerPersistentData.save(player);
        player.server.getPlayerList().saveAll();
    }

    private static void recoverEscrow(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(ESCROW_KEY, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag escrow = data.getCompound(ESCROW_KEY);
        ListTag items = escrow.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            try {
                // Each item is parsed on its own, so one entry that fails to load is logged and
                // skipped while the rest are still returned.
                ItemStack stack = ItemStack.parseOptional(player.registryAccess(), items.getCompound(i).getCompound("Stack"));
                giveItem(player, stack);
            } catch (RuntimeException exception) {
                IxnetixMod.LOGGER.warn("Failed to recover trade escrow item for {}", player.getName().getString(), exception);
            }
        }
        // A stored negative amount is treated as zero, and the escrow is removed only after
        // everything has been handed back.
        creditYul(player, Math.max(0, escrow.getInt("Money")));
        clearEscrow(player);
        CloverProgressionServerHandler.sync(player);
        player.containerMenu.broadcastChanges();
        player.server.getPlayerList().saveAll();
        player.sendSystemMessage(Component.literal("Recovered items and Yul from an interrupted trade"));
    }

    private static void clearEscrow(ServerPlayer player) {
        player.getPersistentData().remove(ESCROW_KEY);
    }

    private static void removeSession(TradeSession session) {
        SESSIONS.remove(session.first);
        SESSIONS.remove(session.second);
    }

    private static long now(MinecraftServer server) {
        // Overworld game time gives every timestamp one clock, wherever the players are.
        return server.overworld().getGameTime();
    }

    private record PendingRequest(UUID sender, long expiresAt) {}
    private record DirectedPair(UUID sender, UUID target) {}

    /**
     * of orders the UUIDs, so of(a, b) and of(b, a) produce equal records and hash to the same
     * key.
     */
    private record PlayerPair(UUID first, UUID second) {
        private static PlayerPair of(UUID first, UUID second) {
            return first.compareTo(second) <= 0 ? new PlayerPair(first, second) : new PlayerPair(second, first);
        }
    }

    /**
     * Shared state of one trade. Each accessor returns the first player's field when the UUID
     * matches first, and the second player's field for any other UUID.
     */
    private static final class TradeSession {
        private final MinecraftServer server;
        private final UUID first;
        private final UUID second;
        private final ItemStack[] firstOffer = emptyOffer();
        private final ItemStack[] secondOffer = emptyOffer();
        private final List<String> chat = new ArrayList<>();
        private int firstMoney;
        private int secondMoney;
        private boolean firstAccepted;
        private boolean secondAccepted;
        /**
         * Tick before which neither player may accept, pushed forward on every offer change.
         */
        private long offerLockUntil;
        private UUID firstAcceptor;
        /**
         * Tick from which the remaining player may accept after the partner has; 0 means nobody
         * has accepted.
         */
        private long secondAcceptAt;
        /**
         * Starting at NEVER lets each player's first chat message pass the cooldown.
         */
        private long firstLastChat = NEVER;
        private long secondLastChat = NEVER;

        private TradeSession(ServerPlayer first, ServerPlayer second, long offerLockUntil) {
            this.server = first.server;
            this.first = first.getUUID();
            this.second = second.getUUID();
            this.offerLockUntil = offerLockUntil;
        }

        private ItemStack[] offer(UUID player) {
            return first.equals(player) ? firstOffer : secondOffer;
        }

        private ItemStack[] otherOffer(UUID player) {
            return first.equals(player) ? secondOffer : firstOffer;
        }

        private int money(UUID player) {
            return first.equals(player) ? firstMoney : secondMoney;
        }

        private int otherMoney(UUID player) {
            return first.equals(player) ? secondMoney : firstMoney;
        }

        private void setMoney(UUID player, int money) {
            if (first.equals(player)) {
                firstMoney = money;
            } else {
                secondMoney = money;
            }
        }

        private boolean accepted(UUID player) {
            return first.equals(player) ? firstAccepted : secondAccepted;
        }

        private boolean otherAccepted(UUID player) {
            return first.equals(player) ? secondAccepted : firstAccepted;
        }

        private void setAccepted(UUID player, boolean accepted) {
            if (first.equals(player)) {
                firstAccepted = accepted;
            } else {
                secondAccepted = accepted;
            }
        }

        private long lastChat(UUID player) {
            return first.equals(player) ? firstLastChat : secondLastChat;
        }

        private void setLastChat(UUID player, long time) {
            if (first.equals(player)) {
                firstLastChat = time;
            } else {
                secondLastChat = time;
            }
        }

        /**
         * Slots start as ItemStack.EMPTY rather than null, so code can call isEmpty on any slot
         * without a null check.
         */
        private static ItemStack[] emptyOffer() {
            ItemStack[] offer = new ItemStack[OFFER_SLOT_COUNT];
            for (int i = 0; i < offer.length; i++) {
                offer[i] = ItemStack.EMPTY;
            }
            return offer;
        }
    }
}
