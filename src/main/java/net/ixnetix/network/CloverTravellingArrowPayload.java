/*
 * Describes one Travelling Arrow visual for clients: the caster's entity id, the beam origin and
 * direction, the scale, a tick count, the phase, and the entity ids of up to two companions. The
 * server sends it for windup, flight and finish, and for NPC casts. The codec writes the fields in
 * a fixed order, read decodes them in that order, and the handler hands the packet to
 * CloverAviorEffects on the client game thread.
 */
package net.ixnetix.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTravellingArrowPayload(int caster, Vec3 origin, Vec3 direction, float scale,
                                           int ticks, Phase phase, List<Integer> companions) implements CustomPacketPayload {
    /**
     * writeEnum and readEnum send the ordinal, so reordering these constants changes what clients
     * decode.
     */
    public enum Phase {FORMING, FLYING, FINISHED}

    public static final Type<CloverTravellingArrowPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:travelling_arrow"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTravellingArrowPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> {
                buffer.writeVarInt(value.caster());
                buffer.writeVec3(value.origin());
                buffer.writeVec3(value.direction());
                buffer.writeFloat(value.scale());
                buffer.writeVarInt(value.ticks());
                buffer.writeEnum(value.phase());
                // The count goes out as a single byte. Lists from CloverTravellingArrow hold at
                // most two ids, which keeps it within the limit read enforces.
                buffer.writeByte(value.companions().size());
                for (int entity : value.companions()) {
                    buffer.writeVarInt(entity);
                }
            }, CloverTravellingArrowPayload::read);

    /**
     * Reads in exactly the write order. A wrong order shifts every later field.
     */
    private static CloverTravellingArrowPayload read(RegistryFriendlyByteBuf buffer) {
        int caster = buffer.readVarInt();
        Vec3 origin = buffer.readVec3();
        Vec3 direction = buffer.readVec3();
        float scale = buffer.readFloat();
        int ticks = buffer.readVarInt();
        Phase phase = buffer.readEnum(Phase.class);
        // The count is read unsigned, so it ranges from 0 to 255. Anything above 2 throws
        // DecoderException, before any list is sized from the count.
        int count = buffer.readUnsignedByte();
        if (count > 2) {
            throw new DecoderException("Too many Travelling Arrow companions");
        }
        ArrayList<Integer> companions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            companions.add(buffer.readVarInt());
        }
        // The list is copied into an immutable one, so the record's companions cannot change after
        // decoding.
        return new CloverTravellingArrowPayload(caster, origin, direction, scale, ticks, phase, List.copyOf(companions));
    }

    @Override
    public Type<CloverTravellingArrowPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs receiveArrow on the game thread rather than the network thread.
     */
    public static void handle(CloverTravellingArrowPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> CloverAviorEffects.receiveArrow(packet));
    }
}
