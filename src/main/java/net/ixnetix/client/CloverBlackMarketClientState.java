/*
 * Holds the client's copy of the black market auction as parallel arrays indexed by listing slot,
 * and each sync payload replaces them wholesale through update(). Screen code reads the data
 * through per-index getters that bounds-check and return defaults. A slot with missing or shorter
 * data therefore still yields placeholder text, zero prices and an empty stack. listingCount()
 * reports at least five slots even before any data arrives, which relies on those fallbacks.
 */
package net.ixnetix.client;

import net.ixnetix.item.CloverMarketItemData;
import net.ixnetix.network.CloverBlackMarketSyncPayload;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CloverBlackMarketClientState {
    /**
     * Thirty minutes in ticks (20 per second × 60 × 30 = 36000) until the first sync overwrites
     * it.
     */
    private static int ticksRemaining = 20 * 60 * 30;
    private static int yul;
    /**
     * Starts at -1, outside every array, until a payload supplies the server's value.
     */
    private static int playerBidSlot = -1;
    private static String[] itemIds = new String[0];
    private static String[] itemData = new String[0];
    private static String[] itemNames = new String[0];
    private static String[] rarities = new String[0];
    private static String[] bidderNames = new String[0];
    private static int[] rarityIndexes = new int[0];
    private static int[] basePrices = new int[0];
    private static int[] minBids = new int[0];
    private static int[] highBids = new int[0];
    private static boolean[] playerBid = new boolean[0];
    private static boolean[] playerLeading = new boolean[0];
    private static boolean auctionLocked;

    private CloverBlackMarketClientState() {
    }

    /**
     * Arrays are kept by reference, not copied, and null arrays become empty so the getters never
     * see null. Nothing checks that the arrays share one length.
     */
    public static void update(CloverBlackMarketSyncPayload payload) {
        ticksRemaining = payload.ticksRemaining();
        yul = payload.yul();
        playerBidSlot = payload.playerBidSlot();
        itemIds = safe(payload.itemIds());
        itemData = safe(payload.itemData());
        itemNames = safe(payload.itemNames());
        rarities = safe(payload.rarities());
        bidderNames = safe(payload.bidderNames());
        rarityIndexes = safe(payload.rarityIndexes());
        basePrices = safe(payload.basePrices());
        minBids = safe(payload.minBids());
        highBids = safe(payload.highBids());
        playerBid = safe(payload.playerBid());
        playerLeading = safe(payload.playerLeading());
        auctionLocked = payload.auctionLocked();
    }

    public static int listingCount() {
        // With three listings this still returns 5, and slots 3 and 4 then read fallback values.
        return Math.max(itemIds.length, 5);
    }

    public static int yul() {
        return yul;
    }

    public static int playerBidSlot() {
        return playerBidSlot;
    }

    public static String countdown() {
        // Integer division truncates, so 36000 ticks give 1800 s and "30m 0s", and 1219 ticks give
        // 60 s and "1m 0s". Negative tick counts clamp to 0.
        int seconds = Math.max(0, ticksRemaining / 20);
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return minutes + "m " + remainingSeconds + "s";
    }

    public static String itemName(int index) {
        return stringAt(itemNames, index, "Listing");
    }

    public static String rarity(int index) {
        return stringAt(rarities, index, "Common");
    }

    public static int rarityIndex(int index) {
        return intAt(rarityIndexes, index, 0);
    }

    public static int rarityColor(int index) {
        return rarityColorForIndex(rarityIndex(index));
    }

    /**
     * Rarity indexes 1 to 5 map to opaque ARGB colours (alpha byte FF). The index 0, negatives and
     * anything above 5 get the light grey default.
     */
    public static int rarityColorForIndex(int rarityIndex) {
        return switch (rarityIndex) {
            case 1 -> 0xFF55E06B;
            case 2 -> 0xFF61A8FF;
            case 3 -> 0xFFC56BFF;
            case 4 -> 0xFFFFD45A;
            case 5 -> 0xFFFF4EBD;
            default -> 0xFFE8E8E8;
        };
    }

    public static int basePrice(int index) {
        return intAt(basePrices, index, 0);
    }

    public static int minBid(int index) {
        // A slot with no minimum bid entry falls back to its base price, which itself falls back
        // to 0.
        return intAt(minBids, index, basePrice(index));
    }

    public static int highBid(int index) {
        return intAt(highBids, index, 0);
    }

    public static String bidderName(int index) {
        String name = stringAt(bidderNames, index, "");
        // Blank names, including a missing entry, read as "No bids".
        return name.isBlank() ? "No bids" : name;
    }

    public static boolean hasPlayerBid(int index) {
        return boolAt(playerBid, index);
    }

    public static boolean playerLeading(int index) {
        return boolAt(playerLeading, index);
    }

    public static boolean affordable(int index) {
        // Compares against the fallback-aware minimum, so a slot with no price data counts as
        // affordable for any balance of 0 or more.
        return yul >= minBid(index);
    }

    public static boolean auctionLocked() {
        return auctionLocked;
    }

    public static ItemStack itemStack(int index) {
        // A blank or missing id gives an empty stack without touching the registry.
        String itemId = stringAt(itemIds, index, "");
        if (itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        try {
            // An unknown id resolves to air in this defaulted registry and becomes an empty stack,
            // which applyEncoded still receives. A malformed id makes ResourceLocation.parse
            // throw, and that or any runtime failure while applying the encoded data yields an
            // empty stack.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
            ItemStack stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            CloverMarketItemData.applyEncoded(stack, stringAt(itemData, index, ""));
            return stack;
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    private static String[] safe(String[] values) {
        return values == null ? new String[0] : values;
    }

    private static int[] safe(int[] values) {
        return values == null ? new int[0] : values;
    }

    private static boolean[] safe(boolean[] values) {
        return values == null ? new boolean[0] : values;
    }

    private static String stringAt(String[] values, int index, String fallback) {
        // Null elements count as missing and return the fallback.
        return index >= 0 && index < values.length && values[index] != null ? values[index] : fallback;
    }

    private static int intAt(int[] values, int index, int fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    private static boolean boolAt(boolean[] values, int index) {
        // Out-of-range indexes read as false.
        return index >= 0 && index < values.length && values[index];
    }
}
