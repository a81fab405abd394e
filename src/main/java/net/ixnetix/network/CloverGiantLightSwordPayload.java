/*
 * Carries one giant sword strike's state to clients: its id, starting origin, landing point,
 * scale, cast and impact game times, and the ended and elsdocia flags. impact is -1 before
 * landing. handle queues each update for CloverAviorEffects.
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

public record CloverGiantLightSwordPayload(UUID id, Vec3 origin, Vec3 point, float scale, long start, long impact,
        boolean ended, boolean elsdocia)
        implements CustomPacketPayload {
    public static final Type<CloverGiantLightSwordPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:giant_light_sword"));
    /**
     * The writer and the reader list fields in the same order, so any new field must go in the
     * same position in both.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGiantLightSwordPayload> CODEC =
            StreamCodec.ofMember((payload, buffer) -> {
                buffer.writeUUID(payload.id());
                buffer.writeVec3(payload.origin());
                buffer.writeVec3(payload.point());
                buffer.writeFloat(payload.scale());
                buffer.writeLong(payload.start());
                buffer.writeLong(payload.impact());
                buffer.writeBoolean(payload.ended());
                buffer.writeBoolean(payload.elsdocia());
            }, buffer -> new CloverGiantLightSwordPayload(buffer.readUUID(), buffer.readVec3(),
                    buffer.readVec3(), buffer.readFloat(), buffer.readLong(), buffer.readLong(),
                    buffer.readBoolean(), buffer.readBoolean()));

    @Override
    public Type<CloverGiantLightSwordPayload> type() {
        return TYPE;
    }

    public static void handle(CloverGiantLightSwordPayload payload, IPayloadContext context) {
        // The work is enqueued so the effects code runs on the main thread rather than the network
        // thread.
        context.enqueueWork(() -> CloverAviorEffects.receiveGiantSword(payload));
    }
}
