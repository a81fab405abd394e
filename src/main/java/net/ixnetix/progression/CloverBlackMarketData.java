/*
 * Keeps a server-wide black market auction in world saved data: five listings, each rolled with a
 * weighted rarity and a random item from that rarity's item tag, and each taking bids in Yul.
 * bid() charges the player, refunds their earlier bid and the previous leader, and tracks leaders
 * in activeBids. tick() counts down the cycle, and endMarket() gives items to leaders, refunds
 * every other active bid and rolls new listings. Winners of rarity index 4 or higher are barred
 * from such listings for the next cycle. Refunds and items owed to offline players are queued
 * until claimPending runs, and Yul balances are read and changed through CloverProgressionData.
 */
package net.ixnetix.progression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.CloverEventGameRules;
import net.ixnetix.item.CloverMarketItemData;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

public class CloverBlackMarketData extends SavedData {
    /**
     * 20 ticks per second × 60 × 30 = 36000 ticks, which is thirty minutes at the normal tick
     * rate.
     */
    public static final int MARKET_INTERVAL_TICKS = 20 * 60 * 30;
    public static final int LISTING_COUNT = 5;
    public static final String[] RARITY_NAMES = {"Common", "Uncommon", "Rare", "Epic", "Legendary", "Mythic"};
    /**
     * The rolls draw on RARITY_ROLL_WEIGHTS, not this array; these values sum to 100, so each one
     * reads as a percentage.
     */
    public static final int[] RARITY_CHANCES = {40, 27, 17, 10, 5, 1};

    private static final String DATA_NAME = "ixnetix_black_market";
    /**
     * Saved data with a lower version gets fresh listings from ensureListings, but only while no
     * bids are active, so raising this number rerolls markets in existing worlds.
     */
    private static final int CURRENT_LISTING_POOL_VERSION = 7;
    /**
     * The factory makes an empty instance when nothing is stored and otherwise rebuilds one
     * through load; no data-fixer type is given.
     */
    private static final Factory<CloverBlackMarketData> FACTORY = new Factory<>(
            CloverBlackMarketData::new,
            CloverBlackMarketData::load,
            null
    );
    /**
     * Listings at this rarity index or above (Legendary and Mythic) fall under the one-cycle
     * lockout that endMarket assigns and bid() enforces.
     */
    private static final int LEGENDARY_RARITY_INDEX = 4;
    /**
     * 600 ticks is 30 seconds; a bid placed with this many ticks or fewer left resets the timer to
     * ANTI_SNIPE_EXTENSION_TICKS.
     */
    private static final int ANTI_SNIPE_THRESHOLD_TICKS = 20 * 30;
    private static final int ANTI_SNIPE_EXTENSION_TICKS = 20 * 30;
    /**
     * Fallback item ids by rarity index, used when that rarity's item tag resolves to nothing.
     */
    private static final String[] RARITY_ITEM_IDS = {
            "minecraft:white_wool",
            "minecraft:lime_wool",
            "minecraft:blue_wool",
            "minecraft:purple_wool",
            "minecraft:yellow_wool",
            "minecraft:magenta_wool"
    };
    /**
     * Path parts of the item tags ixnetix:<name>, indexed by rarity.
     */
    private static final String[] RARITY_ITEM_POOL_IDS = {
            "commonitempool",
            "uncommonitempool",
            "rareitempool",
            "epicitempool",
            "legendaryitempool",
            "mythicitempool"
    };
    /**
     * Opening price for each rarity; minBid also uses it to cap the bid increment.
     */
    private static final int[] RARITY_BASE_PRICES = {75, 150, 300, 650, 1400, 3000};
    private static final int[] RARITY_ROLL_WEIGHTS = {40, 27, 17, 10, 5, 1};

    /**
     * After rollListings, this holds the slots 0 to 4 in order; lookups go by slot number through
     * listingAt.
     */
    private final List<Listing> listings = new ArrayList<>();
    /**
     * Maps a player UUID string to the bid they currently lead with. Each method that changes a
     * listing's leader adds or removes the matching entry here, and load rebuilds this map from
     * the listings instead of reading it from the tag.
     */
    private final Map<String, Bid> activeBids = new LinkedHashMap<>();
    /**
     * Holds the slot each player last bid on, which enforces the final-minute rule against
     * switching offers; rollListings clears it because the slots then hold new items.
     */
    private final Map<String, Integer> lastBidSlots = new LinkedHashMap<>();
    /**
     * Yul owed to players who were offline when refunded; repeated refunds add up through merge
     * and are paid out by claimPending.
     */
    private final Map<String, Integer> pendingRefunds = new LinkedHashMap<>();
    private final Map<String, List<PendingItem>> pendingItems = new LinkedHashMap<>();
    /**
     * Players who won a Legendary or Mythic listing in the cycle that last ended; endMarket
     * replaces the whole set each cycle.
     */
    private final Set<String> auctionLockouts = new LinkedHashSet<>();
    private int ticksRemaining = MARKET_INTERVAL_TICKS;
    private int intervalTicks = MARKET_INTERVAL_TICKS;
    private int listingPoolVersion = CURRENT_LISTING_POOL_VERSION;

    /**
     * Use this rather than the factory directly: it syncs the interval with the game rule and
     * fills or upgrades the listings before returning.
     */
    public static CloverBlackMarketData get(MinecraftServer server) {
        CloverBlackMarketData data = server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
        data.configureInterval(server);
        data.ensureListings();
        return data;
    }

    /**
     * The interval is floored at 1200 ticks (one minute). A missing ListingPoolVersion reads as 0,
     * so ensureListings treats old saves as outdated.
     */
    public static CloverBlackMarketData load(CompoundTag tag, HolderLookup.Provider registries) {
        CloverBlackMarketData data = new CloverBlackMarketData();
        data.intervalTicks = tag.contains("IntervalTicks") ? Math.max(20 * 60, tag.getInt("IntervalTicks")) : MARKET_INTERVAL_TICKS;
        data.ticksRemaining = tag.contains("TicksRemaining") ? Math.max(0, tag.getInt("TicksRemaining")) : data.intervalTicks;
        data.listingPoolVersion = tag.contains("ListingPoolVersion") ? tag.getInt("ListingPoolVersion") : 0;
        ListTag listingTags = tag.getList("Listings", Tag.TAG_COMPOUND);
        for (int i = 0; i < listingTags.size(); i++) {
            Listing listing = Listing.load(listingTags.getCompound(i));
            data.listings.add(listing);
            // Only listings with both a bidder and a positive bid become active bids; if one UUID
            // leads two listings in the tag, the later listing's entry replaces the earlier one.
            if (!listing.highBidderUuid.isBlank() && listing.highBid > 0) {
                data.activeBids.put(listing.highBidderUuid, new Bid(listing.slot, listing.highBid));
            }
        }
        ListTag refundTags = tag.getList("PendingRefunds", Tag.TAG_COMPOUND);
        for (int i = 0; i < refundTags.size(); i++) {
            CompoundTag refundTag = refundTags.getCompound(i);
            String playerUuid = refundTag.getString("Uuid");
            int amount = Math.max(0, refundTag.getInt("Amount"));
            if (!playerUuid.isBlank() && amount > 0) {
                data.pendingRefunds.put(playerUuid, amount);
            }
        }
        ListTag pendingItemTags = tag.getList("PendingItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingItemTags.size(); i++) {
            CompoundTag pendingTag = pendingItemTags.getCompound(i);
            String playerUuid = pendingTag.getString("Uuid");
            String itemId = pendingTag.getString("Item");
            if (!playerUuid.isBlank() && !itemId.isBlank()) {
                data.pendingItems.computeIfAbsent(playerUuid, ignored -> new ArrayList<>())
                        .add(new PendingItem(itemId, pendingTag.getString("ItemData")));
            }
        }
        ListTag lockoutTags = tag.getList("AuctionLockouts", Tag.TAG_STRING);
        for (int i = 0; i < lockoutTags.size(); i++) {
            String playerUuid = lockoutTags.getString(i);
            if (!playerUuid.isBlank()) {
                data.auctionLockouts.add(playerUuid);
            }
        }
        ListTag choices = tag.getList("LastBidSlots", Tag.TAG_COMPOUND);
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag choice = choices.getCompound(i);
            int slot = choice.getInt("Slot");
            // Entries with a blank UUID or a slot outside 0 to LISTING_COUNT-1 are dropped.
            if (!choice.getString("Uuid").isBlank() && slot >= 0 && slot < LISTING_COUNT) {
                data.lastBidSlots.put(choice.getString("Uuid"), slot);
            }
        }
        // Current leads override the saved choices, so the final-minute switch rule matches the
        // bids that actually stand.
        data.activeBids.forEach((id, bid) -> data.lastBidSlots.put(id, bid.listingSlot));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("TicksRemaining", ticksRemaining);
        tag.putInt("IntervalTicks", intervalTicks);
        tag.putInt("ListingPoolVersion", listingPoolVersion);
        ListTag listingTags = new ListTag();
        for (Listing listing : listings) {
            listingTags.add(listing.save());
        }
        tag.put("Listings", listingTags);
        ListTag refundTags = new ListTag();
        for (Map.Entry<String, Integer> entry : pendingRefunds.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            CompoundTag refundTag = new CompoundTag();
            refundTag.putString("Uuid", entry.getKey());
            refundTag.putInt("Amount", entry.getValue());
            refundTags.add(refundTag);
        }
        tag.put("PendingRefunds", refundTags);
        ListTag pendingItemTags = new ListTag();
        for (Map.Entry<String, List<PendingItem>> entry : pendingItems.entrySet()) {
            for (PendingItem item : entry.getValue()) {
                CompoundTag pendingTag = new CompoundTag();
                pendingTag.putString("Uuid", entry.getKey());
                pendingTag.putString("Item", item.itemId);
                pendingTag.putString("ItemData", item.itemData);
                pendingItemTags.add(pendingTag);
            }
        }
        tag.put("PendingItems", pendingItemTags);
        ListTag lockoutTags = new ListTag();
        for (String playerUuid : auctionLockouts) {
            lockoutTags.add(StringTag.valueOf(playerUuid));
        }
        tag.put("AuctionLockouts", lockoutTags);
        ListTag choices = new ListTag();
        lastBidSlots.forEach((id, slot) -> {
            CompoundTag choice = new CompoundTag();
            choice.putString("Uuid", id);
            choice.putInt("Slot", slot);
            choices.add(choice);
        });
        tag.put("LastBidSlots", choices);
        return tag;
    }

    /**
     * Builds parallel per-slot arrays for one player's view; minBids holds the next acceptable bid
     * from minBid, and playerBid and playerLeading come from activeBids and from the listing's
     * bidder respectively.
     */
    public MarketSnapshot snapshotFor(ServerPlayer player) {
        ensureListings();
        String playerUuid = uuid(player);
        String[] itemIds = new String[LISTING_COUNT];
        String[] itemData = new String[LISTING_COUNT];
        String[] itemNames = new String[LISTING_COUNT];
        String[] rarities = new String[LISTING_COUNT];
        String[] bidderNames = new String[LISTING_COUNT];
        int[] rarityIndexes = new int[LISTING_COUNT];
        int[] basePrices = new int[LISTING_COUNT];
        int[] minBids = new int[LISTING_COUNT];
        int[] highBids = new int[LISTING_COUNT];
        boolean[] playerBid = new boolean[LISTING_COUNT];
        boolean[] playerLeading = new boolean[LISTING_COUNT];
        int playerBidSlot = -1;
        Bid bid = activeBids.get(playerUuid);
        if (bid != null) {
            playerBidSlot = bid.listingSlot;
        }

        for (int i = 0; i < LISTING_COUNT; i++) {
            Listing listing = listingAt(i);
            itemIds[i] = listing.itemId;
            itemData[i] = listing.itemData;
            itemNames[i] = itemName(listing.itemId);
            rarities[i] = rarityName(listing.rarityIndex);
            bidderNames[i] = listing.highBidderName;
            rarityIndexes[i] = listing.rarityIndex;
            basePrices[i] = listing.basePrice;
            minBids[i] = minBid(listing);
            highBids[i] = listing.highBid;
            playerBid[i] = playerBidSlot == listing.slot;
            playerLeading[i] = playerUuid.equals(listing.highBidderUuid);
        }

        return new MarketSnapshot(
                ticksRemaining,
                CloverProgressionData.yul(player),
                playerBidSlot,
                itemIds,
                itemData,
                itemNames,
                rarities,
                bidderNames,
                rarityIndexes,
                basePrices,
                minBids,
                highBids,
                playerBid,
                playerLeading,
                auctionLockouts.contains(playerUuid)
        );
    }

    /**
     * Checks run in this order: the slot exists, the lockout, the player is not already leading,
     * the final-minute switch rule, the minimum bid, then funds. Only after those does it refund
     * the player's own earlier bid, refund the outbid leader and charge the new amount. Returns
     * true only when the bid is placed.
     */
    public boolean bid(ServerPlayer player, int listingSlot, int amount) {
        ensureListings();
        Listing listing = listingAt(listingSlot);
        // listingAt returns the EMPTY sentinel for a slot that no listing holds, such as -1 or 5.
        if (listing == Listing.EMPTY) {
            player.displayClientMessage(Component.literal("Black Market listing unavailable"), true);
            return false;
        }
        String playerUuid = uuid(player);
        if (listing.rarityIndex >= LEGENDARY_RARITY_INDEX && auctionLockouts.contains(playerUuid)) {
            player.displayClientMessage(Component.literal("Black Market cooldown: wait for the next auction cycle"), true);
            return false;
        }
        // A leader cannot raise their own bid; they can bid again only after being outbid.
        if (playerUuid.equals(listing.highBidderUuid)) {
            player.displayClientMessage(Component.literal("You already lead that Black Market bid"), true);
            return false;
        }
        Integer previousSlot = lastBidSlots.get(playerUuid);
        // The final minute is 1200 ticks. A player with a recorded slot may bid only on that slot
        // then, while a player with no recorded slot may still pick any listing.
        if (ticksRemaining <= 20 * 60 && previousSlot != null && previousSlot != listingSlot) {
            player.displayClientMessage(Component.literal("You cannot switch Black Market offers during the final minute. You can still rebid on your chosen offer."), true);
            return false;
        }
        int required = minBid(listing);
        if (amount < required) {
            player.displayClientMessage(Component.literal("Bid at least " + required + " Yul"), true);
            return false;
        }

        Bid existing = activeBids.get(playerUuid);
        // The existing bid counts as funds because it is refunded before the charge; for example,
        // with a balance of 100 and a standing bid of 200, bids up to 300 pass. The long cast
        // keeps the sum from overflowing.
        if ((long) CloverProgressionData.yul(player) + (existing == null ? 0 : existing.amount) < amount) {
            player.displayClientMessage(Component.literal("Not enough Yul for that Black Market bid"), true);
            return false;
        }
        if (existing != null) {
            // The earlier bid may sit on a different listing; refundExistingBid clears that lead
            // and raises its minimumPrice before returning the Yul.
            refundExistingBid(player, existing);
        }
        // The balance is read again after the refund so that the charge below subtracts from the
        // updated amount.
        int yul = CloverProgressionData.yul(player);
        if (yul < amount) {
            player.displayClientMessage(Component.literal("Not enough Yul for that Black Market bid"), true);
            return false;
        }

        // The previous leader is refunded, paid now if online or queued if not, and removed from
        // activeBids before the lead changes hands.
        if (!listing.highBidderUuid.isBlank()) {
            refundOutbid(player.server, listing);
        }
        CloverProgressionData.setYul(player, yul - amount);
        listing.highBidderUuid = playerUuid;
        listing.highBidderName = player.getName().getString();
        listing.highBid = amount;
        listing.bidCount++;
        activeBids.put(playerUuid, new Bid(listing.slot, amount));
        lastBidSlots.put(playerUuid, listing.slot);
        // Late bids push the timer back so the auction cannot be sniped
        if (ticksRemaining > 0 && ticksRemaining <= ANTI_SNIPE_THRESHOLD_TICKS) {
            ticksRemaining = ANTI_SNIPE_EXTENSION_TICKS;
            player.displayClientMessage(Component.literal("Late bid: auction timer reset to 30 seconds"), true);
        }
        setDirty();
        player.displayClientMessage(Component.literal("Black Market bid: " + amount + " Yul on " + itemName(listing.itemId)), true);
        return true;
    }

    /**
     * Keeps the elapsed time fixed when the game rule changes. For example, an interval of 36000
     * with 30000 left (6000 elapsed) becomes 6000 left under a 12000 rule; a 6000 rule gives 0,
     * and the next tick ends the market.
     */
    public void configureInterval(MinecraftServer server) {
        int interval = CloverEventGameRules.marketTicks(server);
        if (interval == intervalTicks) {
            return;
        }
        ticksRemaining = Math.max(0, interval - (intervalTicks - ticksRemaining));
        intervalTicks = interval;
        setDirty();
    }

    /**
     * Runs once per server tick and returns true on the call that ended the cycle; endMarket
     * resets ticksRemaining through rollListings.
     */
    public boolean tick(MinecraftServer server) {
        configureInterval(server);
        ensureListings();
        if (ticksRemaining > 0) {
            ticksRemaining--;
        }
        if (ticksRemaining > 0) {
            return false;
        }
        endMarket(server);
        return true;
    }

    /**
     * The value is clamped to 0 through intervalTicks; 0 makes the next tick end the market.
     */
    public void setTicksRemaining(int ticks) {
        ticksRemaining = Math.min(intervalTicks, Math.max(0, ticks));
        setDirty();
    }

    /**
     * Winners are removed from activeBids as they are paid, so the refund loop below only pays
     * bids that did not win. The lockout set is swapped in only after rollListings, so each
     * lockout lasts exactly one following cycle.
     */
    public void endMarket(MinecraftServer server) {
        configureInterval(server);
        ensureListings();
        Set<String> nextAuctionLockouts = new LinkedHashSet<>();
        for (Listing listing : listings) {
            if (!listing.highBidderUuid.isBlank() && listing.highBid > 0) {
                if (listing.rarityIndex >= LEGENDARY_RARITY_INDEX) {
                    nextAuctionLockouts.add(listing.highBidderUuid);
                }
                deliverWinningItem(server, listing.highBidderUuid, listing.itemId, listing.itemData);
                activeBids.remove(listing.highBidderUuid);
            }
        }
        // Any entries left at this point are bids with no winning listing behind them, and each is
        // refunded in full.
        for (Map.Entry<String, Bid> entry : new ArrayList<>(activeBids.entrySet())) {
            refundPlayer(server, entry.getKey(), entry.getValue().amount);
        }
        activeBids.clear();
        rollListings();
        auctionLockouts.clear();
        auctionLockouts.addAll(nextAuctionLockouts);
        setDirty();
    }

    /**
     * Clears every lead the player holds and every queued refund, item and lockout; the Yul in the
     * cleared bids is not returned. bidCount is zeroed as well, so the next bid on those listings
     * starts from the base price or minimumPrice.
     */
    public void resetPlayer(ServerPlayer player) {
        String playerUuid = uuid(player);
        for (Listing listing : listings) {
            if (playerUuid.equals(listing.highBidderUuid)) {
                listing.highBidderUuid = "";
                listing.highBidderName = "";
                listing.highBid = 0;
                listing.bidCount = 0;
            }
        }
        activeBids.remove(playerUuid);
        lastBidSlots.remove(playerUuid);
        pendingRefunds.remove(playerUuid);
        pendingItems.remove(playerUuid);
        auctionLockouts.remove(playerUuid);
        setDirty();
    }

    /**
     * Removes the queues before paying them out, so running this twice does not pay twice; returns
     * whether anything was handed over.
     */
    public boolean claimPending(ServerPlayer player) {
        String playerUuid = uuid(player);
        boolean changed = false;
        Integer refund = pendingRefunds.remove(playerUuid);
        if (refund != null && refund > 0) {
            CloverProgressionData.addYul(player, refund);
            player.displayClientMessage(Component.literal("Black Market refund: +" + refund + " Yul"), true);
            changed = true;
        }
        List<PendingItem> items = pendingItems.remove(playerUuid);
        if (items != null && !items.isEmpty()) {
            for (PendingItem item : items) {
                deliverItem(player, item.itemId, item.itemData);
            }
            player.displayClientMessage(Component.literal("Black Market delivery claimed"), true);
            changed = true;
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * When the player still leads the old listing, minimumPrice is raised to the bid that would
     * have been needed next, so withdrawing cannot lower the price. For example, base 300, high
     * bid 300 and one bid give 330, and the reopened listing then asks 330. bidCount is kept.
     */
    private void refundExistingBid(ServerPlayer player, Bid existing) {
        Listing existingListing = listingAt(existing.listingSlot);
        if (existingListing != Listing.EMPTY && uuid(player).equals(existingListing.highBidderUuid)) {
            existingListing.minimumPrice = Math.max(existingListing.minimumPrice, minBid(existingListing));
            existingListing.highBidderUuid = "";
            existingListing.highBidderName = "";
            existingListing.highBid = 0;
        }
        activeBids.remove(uuid(player));
        CloverProgressionData.addYul(player, existing.amount);
    }

    private void refundOutbid(MinecraftServer server, Listing listing) {
        String oldUuid = listing.highBidderUuid;
        int oldAmount = listing.highBid;
        activeBids.remove(oldUuid);
        refundPlayer(server, oldUuid, oldAmount);
        ServerPlayer outbid = server.getPlayerList().getPlayer(parseUuid(oldUuid));
        if (outbid != null) {
            outbid.displayClientMessage(Component.literal("You were outbid on " + itemName(listing.itemId) + ". Refunded " + oldAmount + " Yul"), true);
        }
    }

    /**
     * Online players are credited at once; otherwise the amount is added to any refund already
     * queued for them. Blank UUIDs and amounts of zero or less do nothing.
     */
    private void refundPlayer(MinecraftServer server, String playerUuid, int amount) {
        if (amount <= 0 || playerUuid == null || playerUuid.isBlank()) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(parseUuid(playerUuid));
        if (player != null) {
            CloverProgressionData.addYul(player, amount);
        } else {
            pendingRefunds.merge(playerUuid, amount, Integer::sum);
        }
    }

    /**
     * An item for an offline winner is queued with its encoded data, so the rolled stats it is
     * delivered with match the listing.
     */
    private void deliverWinningItem(MinecraftServer server, String playerUuid, String itemId, String itemData) {
        if (playerUuid == null || playerUuid.isBlank() || itemId == null || itemId.isBlank()) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(parseUuid(playerUuid));
        if (player != null) {
            deliverItem(player, itemId, itemData);
            player.displayClientMessage(Component.literal("Black Market won: " + itemName(itemId)), true);
        } else {
            pendingItems.computeIfAbsent(playerUuid, ignored -> new ArrayList<>()).add(new PendingItem(itemId, itemData));
        }
    }

    /**
     * The stack is rebuilt from the id and the encoded data; if the inventory cannot take it, it
     * is dropped in the world at the player.
     */
    private void deliverItem(ServerPlayer player, String itemId, String itemData) {
        ItemStack stack = stackFor(itemId, itemData);
        if (stack.isEmpty()) {
            return;
        }
        CloverMarketItemData.ensureRolled(stack, 0, new Random(player.getRandom().nextLong()));
        if (!player.addItem(stack.copy())) {
            player.drop(stack.copy(), false);
        }
    }

    /**
     * First it fills in rolled data for listings whose item supports rolls but has none saved.
     * Next comes the pool-version upgrade, and last, a reroll when the count is not LISTING_COUNT.
     */
    private void ensureListings() {
        boolean addedRolls = false;
        Random random = new Random();
        for (Listing listing : listings) {
            ItemStack stack = stackFor(listing.itemId, listing.itemData);
            if (CloverMarketItemData.supportsRoll(stack) && listing.itemData.isBlank()) {
                listing.itemData = CloverMarketItemData.roll(stack, listing.rarityIndex, random);
                addedRolls = true;
            }
        }
        if (addedRolls) {
            setDirty();
        }
        // Outdated listing pools are rerolled only while nobody has a bid on them
        if (listingPoolVersion < CURRENT_LISTING_POOL_VERSION) {
            int savedTicksRemaining = ticksRemaining;
            listingPoolVersion = CURRENT_LISTING_POOL_VERSION;
            if (activeBids.isEmpty()) {
                rollListings();
                ticksRemaining = savedTicksRemaining;
                setDirty();
                return;
            }
            setDirty();
        }
        if (listings.size() == LISTING_COUNT) {
            return;
        }
        rollListings();
    }

    /**
     * The timer is reset to the full interval and the slot choices are cleared, because every slot
     * gets a new item here.
     */
    private void rollListings() {
        lastBidSlots.clear();
        listings.clear();
        listingPoolVersion = CURRENT_LISTING_POOL_VERSION;
        Random random = new Random();
        for (int slot = 0; slot < LISTING_COUNT; slot++) {
            int rarity = rollRarity(random);
            String itemId = randomItemIdForRarity(rarity, random);
            ItemStack stack = stackFor(itemId, "");
            String itemData = CloverMarketItemData.roll(stack, rarity, random);
            // minimumPrice starts at 0, so the first acceptable bid equals the base price for the
            // rarity.
            listings.add(new Listing(slot, itemId, itemData, rarity, RARITY_BASE_PRICES[rarity], "", "", 0, 0));
        }
        ticksRemaining = intervalTicks;
        setDirty();
    }

    private String randomItemIdForRarity(int rarity, Random random) {
        // Out-of-range rarities fall back to the first fallback id.
        if (rarity < 0 || rarity >= RARITY_ITEM_POOL_IDS.length) {
            return RARITY_ITEM_IDS[0];
        }
        // Items come from the item tag ixnetix:<pool name> for the rolled rarity, with air
        // entries left out.
        TagKey<Item> poolTag = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ixnetix", RARITY_ITEM_POOL_IDS[rarity]));
        List<Item> pool = BuiltInRegistries.ITEM.getTag(poolTag)
                .map(items -> items.stream()
                        .map(holder -> (Item) holder.value())
                        .filter(item -> item != Items.AIR)
                        .toList())
                .orElse(List.of());
        if (pool.isEmpty()) {
            return RARITY_ITEM_IDS[rarity];
        }
        // Each item in the tag has an equal chance of being picked.
        return BuiltInRegistries.ITEM.getKey(pool.get(random.nextInt(pool.size()))).toString();
    }

    /**
     * Makes a weighted pick by subtracting each weight from a roll in [0, total). For example,
     * with a total of 100 and a roll of 70: 70-40=30, then 30-27=3, then 3-17=-14, which gives
     * index 2 (Rare). Math.max guards nextInt against a zero total.
     */
    private int rollRarity(Random random) {
        int total = 0;
        for (int weight : RARITY_ROLL_WEIGHTS) {
            total += weight;
        }
        int roll = random.nextInt(Math.max(1, total));
        for (int i = 0; i < RARITY_ROLL_WEIGHTS.length; i++) {
            roll -= RARITY_ROLL_WEIGHTS[i];
            if (roll < 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A linear search by slot number; the shared EMPTY sentinel, with slot -1, stands for a miss
     * and is compared by identity.
     */
    private Listing listingAt(int slot) {
        for (Listing listing : listings) {
            if (listing.slot == slot) {
                return listing;
            }
        }
        return Listing.EMPTY;
    }

    /**
     * With no bid, the floor is max(basePrice, minimumPrice). Otherwise the increment starts at
     * max(10, basePrice/10), grows 12% per bid after the first up to 30 steps, and is capped at
     * basePrice. For example, base 150, high bid 400 and three bids give 15 × 1.2544 = 18.816,
     * rounded up to 19, so the floor is 419.
     */
    private static int minBid(Listing listing) {
        if (listing.highBid <= 0) {
            return Math.max(listing.basePrice, listing.minimumPrice);
        }
        int baseIncrement = Math.max(10, listing.basePrice / 10);
        int growthSteps = Math.max(0, listing.bidCount - 1);
        long grownIncrement = (long) Math.ceil(baseIncrement * Math.pow(1.12, Math.min(30, growthSteps)));
        long increment = Math.min(Math.max(baseIncrement, grownIncrement), listing.basePrice);
        // The sum is clamped to Integer.MAX_VALUE before the cast, so the result cannot wrap to a
        // negative value.
        return Math.max(listing.minimumPrice, (int) Math.min(Integer.MAX_VALUE, listing.highBid + increment));
    }

    /**
     * Indexes out of range show as Common.
     */
    private static String rarityName(int index) {
        return index >= 0 && index < RARITY_NAMES.length ? RARITY_NAMES[index] : RARITY_NAMES[0];
    }

    /**
     * An id that gives an empty stack is shown as the raw id string.
     */
    private static String itemName(String itemId) {
        ItemStack stack = stackFor(itemId, "");
        return stack.isEmpty() ? itemId : stack.getHoverName().getString();
    }

    /**
     * Ids that resolve to air give an empty stack, and any runtime exception from parsing the id
     * or applying the encoded data also gives EMPTY instead of being thrown.
     */
    private static ItemStack stackFor(String itemId, String itemData) {
        try {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
            ItemStack stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            CloverMarketItemData.applyEncoded(stack, itemData);
            return stack;
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static UUID parseUuid(String uuid) {
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException ignored) {
            return new UUID(0L, 0L);
        }
    }

    private static String uuid(ServerPlayer player) {
        return player.getUUID().toString();
    }

    /**
     * Slot, item, rarity and base price are fixed once created, while item data and the bid fields
     * change in place. The constructor clamps rarity to 0 through 5, base price to at least 1, and
     * bidCount to at least 1 when there is a high bid and to 0 when there is none.
     */
    private static final class Listing {
        private static final Listing EMPTY = new Listing(-1, "", "", 0, 0, "", "", 0, 0);
        private final int slot;
        private final String itemId;
        private String itemData;
        private final int rarityIndex;
        private final int basePrice;
        private String highBidderUuid;
        private String highBidderName;
        private int highBid;
        private int bidCount;
        /**
         * A floor on the next bid that survives a leader withdrawing; it is set only by
         * refundExistingBid and by load, never by the constructor.
         */
        private int minimumPrice;

        private Listing(int slot, String itemId, String itemData, int rarityIndex, int basePrice, String highBidderUuid, String highBidderName, int highBid, int bidCount) {
            this.slot = slot;
            this.itemId = itemId == null ? "" : itemId;
            this.itemData = itemData == null ? "" : itemData;
            this.rarityIndex = Math.max(0, Math.min(rarityIndex, RARITY_NAMES.length - 1));
            this.basePrice = Math.max(1, basePrice);
            this.highBidderUuid = highBidderUuid == null ? "" : highBidderUuid;
            this.highBidderName = highBidderName == null ? "" : highBidderName;
            this.highBid = Math.max(0, highBid);
            this.bidCount = this.highBid > 0 ? Math.max(1, bidCount) : 0;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Slot", slot);
            tag.putString("Item", itemId);
            tag.putString("ItemData", itemData);
            tag.putInt("Rarity", rarityIndex);
            tag.putInt("BasePrice", basePrice);
            tag.putString("HighBidderUuid", highBidderUuid);
            tag.putString("HighBidderName", highBidderName);
            tag.putInt("HighBid", highBid);
            tag.putInt("BidCount", bidCount);
            tag.putInt("MinimumPrice", minimumPrice);
            return tag;
        }

        /**
         * Older tags without BidCount count a positive high bid as one bid.
         */
        private static Listing load(CompoundTag tag) {
            int highBid = tag.getInt("HighBid");
            int bidCount = tag.contains("BidCount") ? tag.getInt("BidCount") : (highBid > 0 ? 1 : 0);
            Listing listing = new Listing(
                    tag.getInt("Slot"),
                    tag.getString("Item"),
                    tag.getString("ItemData"),
                    tag.getInt("Rarity"),
                    tag.getInt("BasePrice"),
                    tag.getString("HighBidderUuid"),
                    tag.getString("HighBidderName"),
                    highBid,
                    bidCount
            );
            listing.minimumPrice = Math.max(0, tag.getInt("MinimumPrice"));
            // This puts back a saved bidCount that the constructor zeroed because there was no
            // high bid, so the increment growth from earlier bids survives a save and reload after
            // a leader withdraws.
            listing.bidCount = Math.max(listing.bidCount, bidCount);
            return listing;
        }
    }

    private record Bid(int listingSlot, int amount) {
    }

    /**
     * Null fields become empty strings, so save never writes a null into the tag.
     */
    private record PendingItem(String itemId, String itemData) {
        private PendingItem {
            itemId = itemId == null ? "" : itemId;
            itemData = itemData == null ? "" : itemData;
        }
    }

    /**
     * The arrays are indexed by slot. yul is the player's balance when the snapshot was taken, and
     * auctionLocked tells whether bid() will refuse this player on Legendary or Mythic listings
     * this cycle.
     */
    public record MarketSnapshot(
            int ticksRemaining,
            int yul,
            int playerBidSlot,
            String[] itemIds,
            String[] itemData,
            String[] itemNames,
            String[] rarities,
            String[] bidderNames,
            int[] rarityIndexes,
            int[] basePrices,
            int[] minBids,
            int[] highBids,
            boolean[] playerBid,
            boolean[] playerLeading,
            boolean auctionLocked
    ) {
    }
}
