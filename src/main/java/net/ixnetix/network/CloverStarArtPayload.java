package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Star Arts visuals. Kind 0 is the dome shield, 1 the multi disc and 2 a one-off beam from center
 * to point. For shields, guard is the remaining share (0..1) and phase 1 is a hit flash at point,
 * 2 the end of the shield.
 */
public record CloverStarArtPayload(UUID id, Vec3 center, Vec3 point, float radius, float guard, int kind, int phase)
        implements CustomPacketPayload {
    public static final Type<CloverStarArtPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:star_art"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverStarArtPayload> STREAM_CODEC = StreamCodec
            .ofMember(CloverStarArtPayload::write, CloverStarArtPayload::read);

    @Override
    public Type<CloverStarArtPayload> type() {
        return TYPE;
    }

    private static void vec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Must stay in the same order as read().
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(this.id);
        vec(buf, this.center);
        vec(buf, this.point);
        buf.writeFloat(this.radius);
        buf.writeFloat(this.guard);
        buf.writeVarInt(this.kind);
        buf.writeVarInt(this.phase);
    }

    private static CloverStarArtPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first vec is the center.
        return new CloverStarArtPayload(buf.readUUID(), vec(buf), vec(buf), buf.readFloat(),
                Math.clamp(buf.readFloat(), 0.0F, 1.0F), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(CloverStarArtPayload payload, IPayloadContext context) {
        // The client class is found by name, so this record never refers to it directly.
        context.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverStarArtEffects")
                        .getMethod("handle", CloverStarArtPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Star Arts sync failed", e);
            }
        });
    }
}
