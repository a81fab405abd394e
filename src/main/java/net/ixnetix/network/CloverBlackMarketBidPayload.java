/*
 * Carries a black-market bid, made of a listing number and an amount, as a custom payload and
 * hands it to the server bid logic. Both fields travel as VarInts, written and read in the same
 * order.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverBlackMarketBidPayload(int listing, int amount) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverBlackMarketBidPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_black_market_bid"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBlackMarketBidPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverBlackMarketBidPayload::write, CloverBlackMarketBidPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverBlackMarketBidPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A VarInt keeps small values short, so 300 takes two bytes, but any negative value takes
        // five.
        buffer.writeVarInt(listing);
        buffer.writeVarInt(amount);
    }

    private static CloverBlackMarketBidPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverBlackMarketBidPayload(buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CloverBlackMarketBidPayload payload, IPayloadContext context) {
        // The bidder comes from the packet context, not the payload, and both decoded values are
        // passed on unchanged.
        context.enqueueWork(() -> CloverBlackMarketServerHandler.handleBid(
                context.player(), payload.listing(), payload.amount()));
    }
}
