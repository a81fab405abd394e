/*
 * Carries one wave segment (id, start, end and power) from server to clients. The codec writes and
 * reads the four fields in the same order, and handle defers the client effect to the main thread
 * through the payload context.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverElsdociaWavePayload(UUID id, Vec3 from, Vec3 to, float power)
        implements CustomPacketPayload {
    public static final Type<CloverElsdociaWavePayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:elsdocia_wave"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverElsdociaWavePayload> CODEC =
            StreamCodec.ofMember(CloverElsdociaWavePayload::write, CloverElsdociaWavePayload::read);

    /**
     * Half-width of the wave band, used by the server hit test: 5 at power 0, 9 at power 1.
     */
    public static double halfWidth(float power) {
        return 5.0F + 4.0F * power;
    }

    @Override
    public Type<CloverElsdociaWavePayload> type() {
        return TYPE;
    }

    /**
     * Field order must match write exactly, or ids and vectors will decode wrongly.
     */
    private static CloverElsdociaWavePayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverElsdociaWavePayload(buffer.readUUID(), buffer.readVec3(), buffer.readVec3(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(id);
        buffer.writeVec3(from);
        buffer.writeVec3(to);
        buffer.writeFloat(power);
    }

    public static void handle(CloverElsdociaWavePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CloverAviorEffects.receiveElsdocia(payload));
    }
}
