/*
 * Client-to-server packet carrying a spell index and three flags. The codec writes a varint
 * followed by the booleans in held, shift, start order and reads them back in the same order.
 * Handling is queued onto the server thread.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverShadowInputPayload(int spell, boolean held, boolean shift, boolean start) implements CustomPacketPayload {
    public static final Type<CloverShadowInputPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:shadow_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverShadowInputPayload> STREAM_CODEC = StreamCodec.ofMember((p, b) -> {
        b.writeVarInt(p.spell);
        b.writeBoolean(p.held);
        b.writeBoolean(p.shift);
        b.writeBoolean(p.start);
    }, b -> new CloverShadowInputPayload(b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean()));
    @Override public Type<CloverShadowInputPayload> type() { return TYPE; }
    public static void handle(CloverShadowInputPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // Releases always pass through. A held press is forwarded only when it starts input, a
            // shadow effect is already active, or a corridor is charging.
            if (c.player() instanceof ServerPlayer player && (!p.held || p.start || CloverShadowServerHandler.active(player) || CloverShadowCorridorHandler.casting(player))) CloverShadowServerHandler.input(player, p.spell, p.held, p.shift);
        });
    }
}
