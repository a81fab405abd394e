/*
 * Carries one tick of the possessing client's controls (forward and strafe axes, yaw, pitch and a
 * button bit set) to the server, where CloverPuppetBloodflow.input validates and stores them.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverPuppetControlPayload(float forward, float side, float yaw, float pitch, int flags) implements CustomPacketPayload {
    public static final Type<CloverPuppetControlPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:puppet_control"));
    /**
     * The reader must consume the four floats and the int in the same order the writer emits them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverPuppetControlPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> { buf.writeFloat(payload.forward); buf.writeFloat(payload.side); buf.writeFloat(payload.yaw); buf.writeFloat(payload.pitch); buf.writeInt(payload.flags); },
            buf -> new CloverPuppetControlPayload(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt()));
    @Override public Type<CloverPuppetControlPayload> type() { return TYPE; }
    public static void handle(CloverPuppetControlPayload payload, IPayloadContext context) {
        // The work is queued onto the server thread, because input changes the static possession
        // state that the tick handler reads. Only server players are forwarded.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer server) CloverPuppetBloodflow.input(server, payload);
        });
    }
}
