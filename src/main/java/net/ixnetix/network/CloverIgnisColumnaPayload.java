package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverIgnisColumnaEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// One wall, two things packed in: a live placement, or a strike where a segment was stopped against
// the standing wall (end = IMPACT, base = the hit point). An end of ENDED tells a client the wall is gone.
public record CloverIgnisColumnaPayload(UUID owner, Vec3 base, float scale, long start, long end) implements CustomPacketPayload {
    /**
     * Sentinel end values. ENDED means the wall is gone; IMPACT means base is a hit point rather
     * than the wall's foot.
     */
    public static final long ENDED = 0;
    public static final long IMPACT = -1;

    public static final Type<CloverIgnisColumnaPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:ignis_columna"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverIgnisColumnaPayload> CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                buf.writeUUID(payload.owner);
                buf.writeVec3(payload.base);
                buf.writeFloat(payload.scale);
                buf.writeLong(payload.start);
                buf.writeLong(payload.end);
            },
            buf -> new CloverIgnisColumnaPayload(buf.readUUID(), buf.readVec3(), buf.readFloat(), buf.readLong(), buf.readLong()));

    @Override
    public Type<CloverIgnisColumnaPayload> type() {
        return TYPE;
    }

    public static void handle(CloverIgnisColumnaPayload payload, IPayloadContext context) {
        // Runs the client effects on the main thread rather than the network thread.
        context.enqueueWork(() -> CloverIgnisColumnaEffects.receive(payload));
    }
}
