/*
 * Carries one player's black market view from server to client and decodes it there. write and
 * read encode the fields in one fixed order through STREAM_CODEC, so any added or reordered
 * component must change both. handle moves to the main thread, stops unless running on a client,
 * and hands the payload to CloverBlackMarketSyncClientHandler by reflection.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Each array travels with its own length prefix, so the codec itself does not require the arrays
 * to be the same length.
 */
public record CloverBlackMarketSyncPayload(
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
        boolean auctionLocked) implements CustomPacketPayload {
    public static final Type<CloverBlackMarketSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_black_market_sync"));

    /**
     * ofMember pairs the instance encoder write with the static decoder read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBlackMarketSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverBlackMarketSyncPayload::write,
            CloverBlackMarketSyncPayload::read);

    @Override
    public Type<CloverBlackMarketSyncPayload> type() {
        return TYPE;
    }

    /**
     * Order: three VarInts, five string arrays, four int arrays, two boolean arrays, one boolean;
     * read must consume exactly this sequence. VarInts spend fewer bytes on small non-negative
     * values, while any negative value costs five bytes.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(ticksRemaining);
        buffer.writeVarInt(yul);
        buffer.writeVarInt(playerBidSlot);
        writeStringArray(buffer, itemIds);
        writeStringArray(buffer, itemData);
        writeStringArray(buffer, itemNames);
        writeStringArray(buffer, rarities);
        writeStringArray(buffer, bidderNames);
        writeIntArray(buffer, rarityIndexes);
        writeIntArray(buffer, basePrices);
        writeIntArray(buffer, minBids);
        writeIntArray(buffer, highBids);
        writeBooleanArray(buffer, playerBid);
        writeBooleanArray(buffer, playerLeading);
        buffer.writeBoolean(auctionLocked);
    }

    private static CloverBlackMarketSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, which is what makes these reads line
        // up with the order write produced.
        return new CloverBlackMarketSyncPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readStringArray(buffer),
                readStringArray(buffer),
                readStringArray(buffer),
                readStringArray(buffer),
                readStringArray(buffer),
                readIntArray(buffer),
                readIntArray(buffer),
                readIntArray(buffer),
                readIntArray(buffer),
                readBooleanArray(buffer),
                readBooleanArray(buffer),
                buffer.readBoolean());
    }

    public static void handle(CloverBlackMarketSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // enqueueWork runs this on the main thread; on a dedicated server, where the physical
            // side is not the client, the payload is dropped.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // Looked up reflectively so client-only classes are never loaded on a dedicated server.
            try {
                Class.forName("net.ixnetix.network.CloverBlackMarketSyncClientHandler")
                        .getMethod("handle", CloverBlackMarketSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Lookup failures and exceptions thrown inside the client handler (wrapped as
                // InvocationTargetException) are logged, and the update is skipped rather than
                // rethrown.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover black market sync packet", exception);
            }
        });
    }

    private static void writeStringArray(RegistryFriendlyByteBuf buffer, String[] values) {
        // A null array is sent as length 0 and a null element as an empty string, so {"a", null}
        // arrives as {"a", ""} and the client never sees null.
        String[] safeValues = values == null ? new String[0] : values;
        buffer.writeVarInt(safeValues.length);
        for (String value : safeValues) {
            buffer.writeUtf(value == null ? "" : value);
        }
    }

    private static String[] readStringArray(RegistryFriendlyByteBuf buffer) {
        // A negative length prefix becomes an empty array instead of a NegativeArraySizeException.
        String[] values = new String[Math.max(0, buffer.readVarInt())];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.readUtf();
        }
        return values;
    }

    private static void writeIntArray(RegistryFriendlyByteBuf buffer, int[] values) {
        // Same null rule: a missing int array arrives as an empty one.
        int[] safeValues = values == null ? new int[0] : values;
        buffer.writeVarInt(safeValues.length);
        for (int value : safeValues) {
            buffer.writeVarInt(value);
        }
    }

    private static int[] readIntArray(RegistryFriendlyByteBuf buffer) {
        int[] values = new int[Math.max(0, buffer.readVarInt())];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.readVarInt();
        }
        return values;
    }

    private static void writeBooleanArray(RegistryFriendlyByteBuf buffer, boolean[] values) {
        // Booleans likewise: a null array is sent as length 0.
        boolean[] safeValues = values == null ? new boolean[0] : values;
        buffer.writeVarInt(safeValues.length);
        for (boolean value : safeValues) {
            buffer.writeBoolean(value);
        }
    }

    private static boolean[] readBooleanArray(RegistryFriendlyByteBuf buffer) {
        boolean[] values = new boolean[Math.max(0, buffer.readVarInt())];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.readBoolean();
        }
        return values;
    }
}
