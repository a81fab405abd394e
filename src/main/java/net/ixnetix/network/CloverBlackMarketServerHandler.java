/*
 * Runs the server side of the black market auction: bids go to the shared CloverBlackMarketData,
 * each player gets a snapshot built for them, and the auction clock advances every server tick.
 * When an event can change progression too (a changed bid, a market end, a claim at login),
 * CloverProgressionServerHandler.sync runs before the market snapshot is sent. A tick counter also
 * rebroadcasts all snapshots every 20 ticks.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverBlackMarketData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackMarketServerHandler {
    /**
     * Ticks since the last periodic broadcast; it is reset by that broadcast and when the market
     * ends.
     */
    private static int syncTicks;

    private CloverBlackMarketServerHandler() {
    }

    /**
     * Non-server players are ignored. A bid that changed the market is broadcast to everyone,
     * since high bids and leaders appear in every player's snapshot; otherwise only the bidder's
     * own view is resent.
     */
    public static void handleBid(Player player, int listingIndex, int yulAmount) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        CloverBlackMarketData data = CloverBlackMarketData.get(serverPlayer.server);
        boolean changed = data.bid(serverPlayer, listingIndex, yulAmount);
        if (changed) {
            CloverProgressionServerHandler.sync(serverPlayer);
            syncAll(serverPlayer.server);
        } else {
            sync(serverPlayer);
        }
    }

    public static void sync(ServerPlayer player) {
        CloverBlackMarketData data = CloverBlackMarketData.get(player.server);
        // The snapshot is per viewer (yul, playerBidSlot, playerBid, playerLeading), so it cannot
        // be shared between players; the arguments below follow the payload's component order.
        CloverBlackMarketData.MarketSnapshot snapshot = data.snapshotFor(player);
        PacketDistributor.sendToPlayer(player, new CloverBlackMarketSyncPayload(
                snapshot.ticksRemaining(),
                snapshot.yul(),
                snapshot.playerBidSlot(),
                snapshot.itemIds(),
                snapshot.itemData(),
                snapshot.itemNames(),
                snapshot.rarities(),
                snapshot.bidderNames(),
                snapshot.rarityIndexes(),
                snapshot.basePrices(),
                snapshot.minBids(),
                snapshot.highBids(),
                snapshot.playerBid(),
                snapshot.playerLeading(),
                snapshot.auctionLocked()));
    }

    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    /**
     * Stores the new countdown, then broadcasts so every client's timer jumps at once.
     */
    public static void setTime(MinecraftServer server, int ticksRemaining) {
        CloverBlackMarketData data = CloverBlackMarketData.get(server);
        data.setTicksRemaining(ticksRemaining);
        syncAll(server);
    }

    /**
     * Same sequence as a natural end in onServerTick: progression for all online players, then
     * market snapshots, then a chat notice.
     */
    public static void endNow(MinecraftServer server) {
        CloverBlackMarketData data = CloverBlackMarketData.get(server);
        data.endMarket(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CloverProgressionServerHandler.sync(player);
        }
        syncAll(server);
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("Black Market auctions have ended. New listings are live."),
                false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CloverBlackMarketData data = CloverBlackMarketData.get(player.server);
        // When claimPending returns true, progression is resent first; the market snapshot is sent
        // either way.
        if (data.claimPending(player)) {
            CloverProgressionServerHandler.sync(player);
        }
        sync(player);
    }

    /**
     * Respawn and dimension change both resend the snapshot.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CloverBlackMarketData data = CloverBlackMarketData.get(server);
        // tick returns true on the tick the market ends; that path broadcasts, resets the counter
        // and returns, which skips the periodic sync.
        boolean ended = data.tick(server);
        if (ended) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                CloverProgressionServerHandler.sync(player);
            }
            syncAll(server);
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("Black Market auctions have ended. New listings are live."),
                    false);
            syncTicks = 0;
            return;
        }
        // Counts 1..20; at 20 it broadcasts and resets, so at the normal 20 ticks per second
        // clients refresh about once a second.
        syncTicks++;
        if (syncTicks >= 20) {
            syncAll(server);
            syncTicks = 0;
        }
    }
}
