/*
 * An empty packet that is sent to a player to make their client open the 3D animator. It carries
 * no data, so the codec writes nothing and decoding just builds a new instance. On receipt, handle
 * moves the work onto the main thread, does nothing outside the client, and reaches the client
 * handler by reflection.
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

public record CloverAnimatorOpenPayload() implements CustomPacketPayload {
    /**
     * Both sides must use this namespace and path for a received payload to be matched to this
     * type.
     */
    public static final CustomPacketPayload.Type<CloverAnimatorOpenPayload> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_animator_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverAnimatorOpenPayload> STREAM_CODEC = StreamCodec.ofMember(CloverAnimatorOpenPayload::write, CloverAnimatorOpenPayload::read);

    public Type<CloverAnimatorOpenPayload> type() {
        return TYPE;
    }

    /**
     * Nothing is written because the packet's arrival is the whole message.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static CloverAnimatorOpenPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverAnimatorOpenPayload();
    }

    public static void handle(CloverAnimatorOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Returns early outside the client so the client-only screen code is never reached on
            // a dedicated server.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // Looked up by name so the client-only handler class is only loaded on the client
                Class<?> handler = Class.forName("net.ixnetix.network.CloverAnimatorOpenClientHandler");
                handler.getMethod("handle", CloverAnimatorOpenPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method is logged instead of thrown, so the packet fails
                // without crashing the client.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover animator open packet", exception);
            }
        });
    }
}
