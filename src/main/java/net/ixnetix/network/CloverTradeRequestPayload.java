/*
 * Carries a trade request from server to client: the sender's display name and how many ticks the
 * request stays valid. STREAM_CODEC writes and reads the two fields in the same fixed order.
 * handle moves the work onto the game thread and then passes the payload to the client-only
 * request handler.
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

public record CloverTradeRequestPayload(String senderName, int expiresInTicks) implements CustomPacketPayload {
    public static final Type<CloverTradeRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_trade_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTradeRequestPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverTradeRequestPayload::write,
            CloverTradeRequestPayload::read);

    /**
     * A null sender name becomes "Player" so that write always has a string to encode; the name is
     * capped at 64 characters both when written and when read.
     */
    public CloverTradeRequestPayload {
        senderName = senderName == null ? "Player" : senderName;
    }

    @Override
    public Type<CloverTradeRequestPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(senderName, 64);
        buffer.writeVarInt(expiresInTicks);
    }

    private static CloverTradeRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverTradeRequestPayload(buffer.readUtf(64), buffer.readVarInt());
    }

    public static void handle(CloverTradeRequestPayload payload, IPayloadContext context) {
        // The class is looked up by name, so this payload holds no direct reference to the client
        // handler or its screen imports, and the lookup is skipped entirely on a non-client dist.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                Class.forName("net.ixnetix.network.CloverTradeRequestClientHandler")
                        .getMethod("handle", CloverTradeRequestPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method is only logged as a warning, and the request is
                // dropped without opening any screen.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover trade request packet", exception);
            }
        });
    }
}
