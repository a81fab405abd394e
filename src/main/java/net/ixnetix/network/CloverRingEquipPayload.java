/*
 * Carries a single ring slot index as a varint. On receipt, handle passes it unchanged, along with
 * the player taken from the payload context, to CloverRingEquipment.cycle.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverRingEquipment;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverRingEquipPayload(int slot) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverRingEquipPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix",
                    "clover_ring_equip"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverRingEquipPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverRingEquipPayload::write, CloverRingEquipPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverRingEquipPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A varint keeps small slot indices to one byte, while negative values take the full five
        // bytes.
        buffer.writeVarInt(slot);
    }

    private static CloverRingEquipPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverRingEquipPayload(buffer.readVarInt());
    }

    public static void handle(CloverRingEquipPayload payload, IPayloadContext context) {
        // enqueueWork defers the equipment change to the main game thread instead of running it
        // inside the network handler.
        context.enqueueWork(() -> CloverRingEquipment.cycle(context.player(), payload.slot()));
    }
}
