/*
 * Client-to-server packet carrying a Laevateinn scroll step as one int; the server applies it
 * through `CloverLaevateinnControl.scroll` for the sending player.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLaevateinnScrollPayload(int step) implements CustomPacketPayload {
    public static final Type<CloverLaevateinnScrollPayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:laevateinn_scroll"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverLaevateinnScrollPayload> STREAM_CODEC = StreamCodec
            .ofMember((p, b) -> b.writeInt(p.step), b -> new CloverLaevateinnScrollPayload(b.readInt()));

    public Type<CloverLaevateinnScrollPayload> type() {
        return TYPE;
    }

    /**
     * The change is queued onto the server's main thread, because the sword data must not be
     * changed from the network thread.
     */
    public static void handle(CloverLaevateinnScrollPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) CloverLaevateinnControl.scroll(sp, p.step);
        });
    }
}
