/*
 * Network payload that carries one armor slot index, sent on the wire as a single VarInt. handle
 * defers work to the main thread and there passes the sending player and the slot to
 * CloverCosmeticArmorServerHandler.toggleArmorVisibility.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverArmorVisibilityPayload(int slot) implements CustomPacketPayload {
    public static final Type<CloverArmorVisibilityPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_armor_visibility"));
    /**
     * The lambda adapts the private instance write to the encoder shape ofMember expects; read
     * must consume exactly the bytes write produced, or later data in the buffer is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverArmorVisibilityPayload> STREAM_CODEC = StreamCodec.ofMember((value, buffer) -> value.write(buffer), CloverArmorVisibilityPayload::read);

    public Type<CloverArmorVisibilityPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(slot);
    }

    private static CloverArmorVisibilityPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverArmorVisibilityPayload(buffer.readVarInt());
    }

    public static void handle(CloverArmorVisibilityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CloverCosmeticArmorServerHandler.toggleArmorVisibility(context.player(), payload.slot()));
    }
}
