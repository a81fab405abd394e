/*
 * Carries two NBT compounds, a library and an offer, from the server to the client, where it opens
 * the copy library screen.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverCopyLibraryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCopyLibraryPayload(CompoundTag library, CompoundTag offer) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverCopyLibraryPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("ixnetix:copy_library"));
    /**
     * Writes library then offer, and reads them back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCopyLibraryPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeNbt(p.library);
                buf.writeNbt(p.offer);
            },
            buf -> new CloverCopyLibraryPayload(buf.readNbt(), buf.readNbt()));

    @Override
    public CustomPacketPayload.Type<CloverCopyLibraryPayload> type() {
        return TYPE;
    }

    /**
     * Opening the screen is queued onto the main thread rather than run on the network thread.
     */
    public static void handle(CloverCopyLibraryPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> CloverCopyLibraryScreen.open(p));
    }
}
