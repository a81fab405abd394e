/*
 * Carries four dash numbers from server to client and passes them to the client-side state.
 * STREAM_CODEC pairs write and read, which must keep the same field order. handle queues the work
 * on the main thread and skips it on anything but the client. It reaches
 * CloverDashSyncClientHandler by class name through reflection, so no direct reference to that
 * class appears here.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDashSyncPayload(
    int charges,
    int maxCharges,
    int useCooldownTicks,
    int rechargeTicks
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverDashSyncPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_dash_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDashSyncPayload> STREAM_CODEC =
        StreamCodec.ofMember(CloverDashSyncPayload::write, CloverDashSyncPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverDashSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // VarInt keeps small values short; negative values still encode, but each takes the full
        // five bytes.
        buffer.writeVarInt(this.charges);
        buffer.writeVarInt(this.maxCharges);
        buffer.writeVarInt(this.useCooldownTicks);
        buffer.writeVarInt(this.rechargeTicks);
    }

    /**
     * Reads in the same order write sent. All four fields are VarInts, so swapping any two reads
     * would silently swap their values.
     */
    private static CloverDashSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverDashSyncPayload(
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }

    public static void handle(CloverDashSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the queued work returns at once.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                Class.forName("net.ixnetix.network.CloverDashSyncClientHandler")
                    .getMethod("handle", CloverDashSyncPayload.class)
                    .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method, or an exception thrown inside the client handler
                // (wrapped as InvocationTargetException), is logged here instead of propagating.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover dash sync packet", exception);
            }
        });
    }
}
