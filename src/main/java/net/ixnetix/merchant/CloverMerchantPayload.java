/*
 * Defines the two merchant network payloads: a JSON shop snapshot with open and close flags that
 * goes to the client screen, and an Action carrying merchant and offer ints that goes to the
 * server service. Each payload has its own Type id and a StreamCodec that reads fields in the
 * order it writes them. Both handlers defer their work with enqueueWork before touching screen or
 * player state.
 */
package net.ixnetix.merchant;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Merchant shop snapshot sent to the client, and the client's offer action sent back. */
public record CloverMerchantPayload(String json, boolean open, boolean close) implements CustomPacketPayload {
    /**
     * The same limit is passed to writeUtf and readUtf, so both sides agree on the largest
     * snapshot string they accept.
     */
    public static final int MAX_SNAPSHOT_CHARS = 128 * 1024;
    public static final Type<CloverMerchantPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix",
            "merchant_shop"));
    /**
     * Wire order is json, then open, then close; the reader must consume them in exactly that
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverMerchantPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeUtf(p.json, MAX_SNAPSHOT_CHARS); b.writeBoolean(p.open); b.writeBoolean(p.close); },
            b -> new CloverMerchantPayload(b.readUtf(MAX_SNAPSHOT_CHARS), b.readBoolean(), b.readBoolean()));
    @Override public Type<CloverMerchantPayload> type() { return TYPE; }

    public static void handle(CloverMerchantPayload payload, IPayloadContext context) {
        // Runs on the main thread and looks up the static receive(CloverMerchantPayload) method on
        // the screen class by name.
        context.enqueueWork(() -> {
            try {
                // Looked up reflectively so the client screen class is never loaded on a dedicated server
                Class.forName("net.ixnetix.client.CloverMerchantScreen").getMethod("receive", CloverMerchantPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                // A missing class or method is logged rather than thrown, so a failed update
                // leaves the screen unchanged.
                IxnetixMod.LOGGER.warn("Merchant screen update failed", e);
            }
        });
    }

    public record Action(int merchant, int offer) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix",
                "merchant_action"));
        /**
         * Both ints are VarInts, written merchant first and offer second.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.of(
                (b, a) -> { b.writeVarInt(a.merchant); b.writeVarInt(a.offer); },
                b -> new Action(b.readVarInt(), b.readVarInt()));
        @Override public Type<Action> type() { return TYPE; }

        /**
         * Only a ServerPlayer sender reaches the service; the merchant and offer ids are passed on
         * exactly as received.
         */
        public static void handle(Action action, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    CloverMerchantService.action(player, action.merchant, action.offer);
                }
            });
        }
    }
}
