/*
 * Carries one player's four slot indices and four copied colors from server to clients.
 * CloverUnionSwordRing.payload builds it from NBT, sync and syncTo send it, and handle stores it
 * through updateClientSlots. Keying by playerId lets one client hold rings for several players.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverUnionSwordRingSyncPayload(UUID playerId, int slot0, int slot1, int slot2, int slot3,
                                              int color0, int color1, int color2, int color3) implements CustomPacketPayload {
    public static final Type<CloverUnionSwordRingSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "union_sword_ring_sync"));
    /**
     * write and read must keep the same field order: UUID, four slots, then four colors.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverUnionSwordRingSyncPayload> STREAM_CODEC = StreamCodec.ofMember(CloverUnionSwordRingSyncPayload::write, CloverUnionSwordRingSyncPayload::read);

    @Override
    public Type<CloverUnionSwordRingSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        // VarInts also carry the -1 empty value, as a negative VarInt.
        buffer.writeVarInt(slot0);
        buffer.writeVarInt(slot1);
        buffer.writeVarInt(slot2);
        buffer.writeVarInt(slot3);
        buffer.writeVarInt(color0);
        buffer.writeVarInt(color1);
        buffer.writeVarInt(color2);
        buffer.writeVarInt(color3);
    }

    private static CloverUnionSwordRingSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverUnionSwordRingSyncPayload(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CloverUnionSwordRingSyncPayload payload, IPayloadContext context) {
        // enqueueWork runs the cache update on the main thread instead of the network thread.
        context.enqueueWork(() -> CloverUnionSwordRing.updateClientSlots(payload.playerId(), payload.slot0(), payload.slot1(),
                payload.slot2(), payload.slot3(), payload.color0(), payload.color1(), payload.color2(),
                payload.color3()));
    }
}
