/*
 * Tells the client that a trade has ended and with what message, defaulting to "Trade closed" when
 * none is given. The record is loaded on both sides, so handle reaches the client-only handler by
 * reflection and by class name, keeping client classes out of this class's direct references.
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

public record CloverTradeClosePayload(String message) implements CustomPacketPayload {
    public static final Type<CloverTradeClosePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_trade_close")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTradeClosePayload> STREAM_CODEC =
        StreamCodec.ofMember(CloverTradeClosePayload::write, CloverTradeClosePayload::read);

    public CloverTradeClosePayload {
        message = message == null ? "Trade closed" : message;
    }

    @Override
    public Type<CloverTradeClosePayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Writer and reader share the same 160-character limit on the message.
        buffer.writeUtf(message, 160);
    }

    private static CloverTradeClosePayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverTradeClosePayload(buffer.readUtf(160));
    }

    public static void handle(CloverTradeClosePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Returns on a dedicated server, where the client handler and its screen classes are
            // unavailable.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                // A failed lookup or invocation is logged as a warning and not rethrown, so the
                // packet is simply ignored.
                Class<?> handler = Class.forName("net.ixnetix.network.CloverTradeCloseClientHandler");
                handler.getMethod("handle", CloverTradeClosePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover trade close packet", exception);
            }
        });
    }
}
