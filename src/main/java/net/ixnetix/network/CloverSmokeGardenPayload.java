/*
 * Carries one smoke garden's owner UUID, centre, radius, start tick and ended flag from server to
 * client. The codec writes and reads the fields in the same order. handle queues the hand-off to
 * the client effects on the main thread instead of running it on the network thread.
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

public record CloverSmokeGardenPayload(UUID owner, Vec3 center, float radius,
        long start, boolean ended) implements CustomPacketPayload {
    public static final Type<CloverSmokeGardenPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:smoke_garden"));
    /**
     * The reader must consume fields in exactly the writer's order; reordering one side breaks
     * decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSmokeGardenPayload> CODEC =
            StreamCodec.ofMember((packet, buf) -> {
                buf.writeUUID(packet.owner);
                buf.writeVec3(packet.center);
                buf.writeFloat(packet.radius);
                buf.writeLong(packet.start);
                buf.writeBoolean(packet.ended);
            }, buf -> new CloverSmokeGardenPayload(buf.readUUID(), buf.readVec3(), buf.readFloat(),
                    buf.readLong(), buf.readBoolean()));

    @Override
    public Type<CloverSmokeGardenPayload> type() {
        return TYPE;
    }

    public static void handle(CloverSmokeGardenPayload packet, IPayloadContext context) {
        // enqueueWork defers receive to the main game thread, where client world state can be
        // touched.
        context.enqueueWork(() -> CloverSmokeGardenEffects.receive(packet));
    }
}
