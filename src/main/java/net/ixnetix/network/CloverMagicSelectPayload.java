/*
 * Packet that carries a selected magic type index, written as one VarInt under the
 * ixnetix:clover_magic_select id, to CloverMagicServerHandler.selectMagic for the sending player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverMagicSelectPayload(int magicType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverMagicSelectPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_magic_select")
    );
    /**
     * The codec is built from the private write/read pair below, so both must keep the same field
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverMagicSelectPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverMagicSelectPayload::write,
            CloverMagicSelectPayload::read
    );

    @Override
    public CustomPacketPayload.Type<CloverMagicSelectPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.magicType);
    }

    private static CloverMagicSelectPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverMagicSelectPayload(buffer.readVarInt());
    }

    public static void handle(CloverMagicSelectPayload payload, IPayloadContext context) {
        // selectMagic runs later on the main thread through enqueueWork, and the index is passed
        // on exactly as received.
        context.enqueueWork(() -> CloverMagicServerHandler.selectMagic(context.player(), payload.magicType()));
    }
}
