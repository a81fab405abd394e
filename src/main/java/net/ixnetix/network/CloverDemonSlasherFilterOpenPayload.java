/*
 * Carries one int mask in a record payload identified by "ixnetix:demon_slasher_filter_open". On
 * receipt the handler schedules work that only proceeds on the client distribution. It then hands
 * the payload to a client handler class that it loads by name, and logs a warning if that call
 * fails.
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

public record CloverDemonSlasherFilterOpenPayload(int mask) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverDemonSlasherFilterOpenPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "demon_slasher_filter_open"));
    /**
     * The writer and reader both use a VarInt and must stay in step: a mask of 5 travels as one
     * byte and decodes back to 5, while a negative mask takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDemonSlasherFilterOpenPayload> STREAM_CODEC = StreamCodec.ofMember((message, buffer) -> message.write(buffer), CloverDemonSlasherFilterOpenPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverDemonSlasherFilterOpenPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.mask);
    }

    private static CloverDemonSlasherFilterOpenPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverDemonSlasherFilterOpenPayload(buffer.readVarInt());
    }

    public static void handle(CloverDemonSlasherFilterOpenPayload message, IPayloadContext context) {
        // The body runs later on the main game thread rather than on the network thread that
        // delivered the packet.
        context.enqueueWork(() -> {
            // On a dedicated server distribution the message is dropped with no effect.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // Loading by name keeps this class free of a compile-time reference to the client
                // handler; invoking with a null target requires its handle method to be static and
                // take exactly this payload type.
                Class.forName("net.ixnetix.network.CloverDemonSlasherFilterOpenClientHandler").getMethod("handle", CloverDemonSlasherFilterOpenPayload.class).invoke(null, message);
            } catch (ReflectiveOperationException exception) {
                // A missing class, missing method or exception thrown inside the handler is only
                // logged, so no screen opens.
                IxnetixMod.LOGGER.warn("Failed to open Demon Slasher filter screen", exception);
            }
        });
    }
}
