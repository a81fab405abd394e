/*
 * Carries a single gravity direction as one unsigned byte holding Direction's 3D data value, and
 * on the main thread passes it, with the context's player, to SixSurfaceGravity.accept.
 */
package net.ixnetix.network;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SixSurfaceDirectionPayload(Direction direction) implements CustomPacketPayload {
    public static final Type<SixSurfaceDirectionPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:six_surface_direction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SixSurfaceDirectionPayload> STREAM_CODEC = StreamCodec.ofMember(
            (m, b) -> b.writeByte(m.direction.get3DDataValue()),
            b -> {
                int n = b.readUnsignedByte();
                // Values 0 to 5 map to the six directions, and any higher byte is rejected before
                // from3DDataValue sees it.
                if (n >= 6) throw new IllegalArgumentException("Surface direction");
                return new SixSurfaceDirectionPayload(Direction.from3DDataValue(n));
            });

    @Override
    public Type<SixSurfaceDirectionPayload> type() {
        return TYPE;
    }

    public static void handle(SixSurfaceDirectionPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // Runs inside enqueueWork so the player and gravity state are touched on the main
            // thread, not the network thread.
            SixSurfaceGravity.accept(c.player(), p.direction);
        });
    }
}
