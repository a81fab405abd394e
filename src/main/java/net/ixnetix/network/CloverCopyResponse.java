/*
 * Sends a client's reply about copy magic to the server: either a request to open the library or
 * an answer to an offer identified by a token and a slot.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCopyResponse(UUID token, int slot) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverCopyResponse> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("ixnetix:copy_response"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCopyResponse> CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUUID(p.token);
        buf.writeVarInt(p.slot);
    }, buf -> new CloverCopyResponse(buf.readUUID(), buf.readVarInt()));
    /**
     * Builds the library request: slot -2 is the marker that the handler routes to openLibrary,
     * and the zero token is then ignored.
     */
    public static CloverCopyResponse open() {
        return new CloverCopyResponse(new UUID(0, 0), -2);
    }

    @Override
    public CustomPacketPayload.Type<CloverCopyResponse> type() {
        return TYPE;
    }

    /**
     * Runs on the main thread. Any slot other than -2, including -1, is passed with the token to
     * respondToOffer.
     */
    public static void handle(CloverCopyResponse p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (p.slot == -2) CloverCopyMagic.openLibrary(player);
            else CloverCopyMagic.respondToOffer(player, p.token, p.slot);
        });
    }
}
