/*
 * Carries one slot number. On receipt it passes the context's player and that slot to
 * CloverCosmeticArmorServerHandler.cycle on the main thread. The codec delegates to the private
 * write and read pair.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCosmeticArmorCyclePayload(int slot)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverCosmeticArmorCyclePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_cosmetic_armor_cycle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCosmeticArmorCyclePayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buffer) -> payload.write(buffer),
                    CloverCosmeticArmorCyclePayload::read);

    @Override
    public Type<CloverCosmeticArmorCyclePayload> type() {
        return TYPE;
    }

    /**
     * The slot is written as a VarInt, so a small slot such as 3 takes one byte, while any
     * negative value takes five.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(slot);
    }

    private static CloverCosmeticArmorCyclePayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverCosmeticArmorCyclePayload(buffer.readVarInt());
    }

    public static void handle(CloverCosmeticArmorCyclePayload payload, IPayloadContext context) {
        // The context player is passed on as is, with no side or type check here.
        context.enqueueWork(() -> CloverCosmeticArmorServerHandler.cycle(context.player(), payload.slot()));
    }
}
