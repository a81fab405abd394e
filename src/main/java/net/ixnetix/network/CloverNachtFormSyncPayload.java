/*
 * Sends a single integer mask to the client and passes it to the client-side Nacht form screen.
 * The codec writes the mask as a VarInt. The handler queues its work on the main thread, does
 * nothing outside the physical client, and finds the screen class by name so this class holds no
 * direct reference to it.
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

public record CloverNachtFormSyncPayload(int mask) implements CustomPacketPayload {
    public static final Type<CloverNachtFormSyncPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:nacht_form_sync"));
    /**
     * A VarInt takes one byte for masks from 0 to 127, and up to five bytes for larger or negative
     * values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverNachtFormSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buf) -> buf.writeVarInt(payload.mask),
                    buf -> new CloverNachtFormSyncPayload(buf.readVarInt()));

    @Override
    public Type<CloverNachtFormSyncPayload> type() {
        return TYPE;
    }

    public static void handle(CloverNachtFormSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                Class.forName("net.ixnetix.client.CloverNachtFormScreen").getMethod("receive", int.class).invoke(null, payload.mask);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Unable to sync Nacht selections", e);
            }
        });
    }
}
