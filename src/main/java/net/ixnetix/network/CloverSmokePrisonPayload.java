/*
 * Carries one smoke-prison update from server to client: owner, centre, radius, start and close
 * ticks, an opening point and an ended flag. The codec turns the seven fields into bytes and back,
 * and handle passes the decoded record to the client-side CloverSmokeGardenEffects.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverSmokeGardenEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSmokePrisonPayload(
        UUID owner,
        Vec3 center,
        float radius,
        long start,
        Vec3 opening,
        long closesAt,
        boolean ended
) implements CustomPacketPayload {

    public static final Type<CloverSmokePrisonPayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:smoke_prison"));

    /**
     * Writer and reader must keep the same field order, because nothing marks where one field ends
     * and the next begins; swapping two writes would shift every later read and decode wrong
     * values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSmokePrisonPayload> CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> {
                        buffer.writeUUID(payload.owner);
                        buffer.writeVec3(payload.center);
                        buffer.writeFloat(payload.radius);
                        buffer.writeLong(payload.start);
                        buffer.writeVec3(payload.opening);
                        buffer.writeLong(payload.closesAt);
                        buffer.writeBoolean(payload.ended);
                    },
                    buffer -> new CloverSmokePrisonPayload(
                            buffer.readUUID(),
                            buffer.readVec3(),
                            buffer.readFloat(),
                            buffer.readLong(),
                            buffer.readVec3(),
                            buffer.readLong(),
                            buffer.readBoolean()));

    @Override
    public Type<CloverSmokePrisonPayload> type() {
        return TYPE;
    }

    public static void handle(
            CloverSmokePrisonPayload payload,
            IPayloadContext context) {
        // Network handling may run off the main thread, so the effect update is queued to run on
        // the main game thread rather than called directly.
        context.enqueueWork(() ->
                CloverSmokeGardenEffects.receive(payload));
    }
}
