/*
 * Carries one state snapshot as a record: a UUID, an integer kind, an entity id, a position as
 * three doubles and an age. The record is turned into bytes by encode and rebuilt by decode. On
 * receipt, handle queues work that passes the packet to a receive method looked up by name at run
 * time.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverGardenStatePayload(UUID id, int kind, int entityId, double x, double y, double z, int age)
        implements CustomPacketPayload {
    public static final Type<CloverGardenStatePayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:dark_garden"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGardenStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverGardenStatePayload::encode, CloverGardenStatePayload::decode);
    @Override public Type<CloverGardenStatePayload> type() { return TYPE; }
    /**
     * The reflective lookup means this class does not refer to the client class directly, so that
     * class is loaded only when a packet is handled. If the class or method is not found, or the
     * call fails, the packet is dropped and a warning is logged.
     */
    public static void handle(CloverGardenStatePayload packet, IPayloadContext context) { context.enqueueWork(() -> {
        try { Class.forName("net.ixnetix.client.CloverDarkGardenClient")
                .getMethod("receive", CloverGardenStatePayload.class).invoke(null, packet); }
        catch (ReflectiveOperationException exception) { IxnetixMod.LOGGER.warn("Garden sync", exception); }
    }); }
    /**
     * Arguments are evaluated left to right, so the reads follow the field order that encode
     * writes. Both methods must change together. Every field is fixed width: 16 bytes of UUID,
     * three 4-byte ints and three 8-byte doubles make 52 bytes.
     */
    private static CloverGardenStatePayload decode(RegistryFriendlyByteBuf buffer) { return new CloverGardenStatePayload(
            buffer.readUUID(), buffer.readInt(), buffer.readInt(), buffer.readDouble(), buffer.readDouble(),
            buffer.readDouble(), buffer.readInt()); }
    private static void encode(CloverGardenStatePayload packet, RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(packet.id); buffer.writeInt(packet.kind); buffer.writeInt(packet.entityId);
        buffer.writeDouble(packet.x); buffer.writeDouble(packet.y); buffer.writeDouble(packet.z); buffer.writeInt(packet.age);
    }
}
