/*
 * Carries one trade action to the server as a numeric code with a slot, an amount and a text
 * field, and hands it to CloverTradeServerHandler on the main thread together with the sending
 * player. The codec writes the four fields in a fixed order that read mirrors.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTradeActionPayload(int action, int slot, int amount, String text) implements CustomPacketPayload {
    /**
     * Action codes sent in the action field; what slot, amount and text mean depends on the code.
     */
    public static final int ACCEPT_REQUEST = 0;
    public static final int DECLINE_REQUEST = 1;
    public static final int ADD_ITEM = 2;
    public static final int REMOVE_ITEM = 3;
    public static final int SET_MONEY = 4;
    public static final int TOGGLE_ACCEPT = 5;
    public static final int CANCEL = 6;
    public static final int CHAT = 7;

    public static final Type<CloverTradeActionPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_trade_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTradeActionPayload> STREAM_CODEC =
        StreamCodec.ofMember(CloverTradeActionPayload::write, CloverTradeActionPayload::read);

    public CloverTradeActionPayload {
        // A null text becomes empty, because writeUtf cannot encode null.
        text = text == null ? "" : text;
    }

    @Override
    public Type<CloverTradeActionPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(action);
        buffer.writeVarInt(slot);
        buffer.writeVarInt(amount);
        // Text over 160 characters cannot be encoded, and the reader enforces the same limit.
        buffer.writeUtf(text, 160);
    }

    private static CloverTradeActionPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverTradeActionPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(160));
    }

    public static void handle(CloverTradeActionPayload payload, IPayloadContext context) {
        // enqueueWork defers the action to the main game thread instead of running it on the
        // network thread.
        context.enqueueWork(() -> CloverTradeServerHandler.handleAction(context.player(), payload));
    }
}
