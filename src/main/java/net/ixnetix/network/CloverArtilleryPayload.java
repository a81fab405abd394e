/*
 * Carries an artillery effect's state from server to client: its id, centre, aim, start time,
 * length, scale, feeder count and whether it has ended. CODEC writes the fields in declaration
 * order, and the reader builds the record from reads in the same order. Once received, the payload
 * is handed to CloverArtilleryEffects.receive on the client's main thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverArtilleryEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverArtilleryPayload(UUID id, Vec3 center, Vec3 aim, long start, float length, float scale,
                                     int feeders, boolean ended) implements CustomPacketPayload {

    public static final Type<CloverArtilleryPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:voodoo_artillery"));
    /**
     * The read order must match the write order; adding, removing or reordering a field on one
     * side only breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverArtilleryPayload> CODEC = StreamCodec.ofMember(
            (payload, buffer) -> {
                buffer.writeUUID(payload.id);
                buffer.writeVec3(payload.center);
                buffer.writeVec3(payload.aim);
                buffer.writeLong(payload.start);
                buffer.writeFloat(payload.length);
                buffer.writeFloat(payload.scale);
                buffer.writeInt(payload.feeders);
                buffer.writeBoolean(payload.ended);
            },
            buffer -> new CloverArtilleryPayload(buffer.readUUID(), buffer.readVec3(), buffer.readVec3(),
                    buffer.readLong(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readBoolean()));

    @Override
    public Type<CloverArtilleryPayload> type() {
        return TYPE;
    }

    public static void handle(CloverArtilleryPayload payload, IPayloadContext context) {
        // enqueueWork defers the effect update from the network thread to the main thread.
        context.enqueueWork(() -> CloverArtilleryEffects.receive(payload));
    }
}
