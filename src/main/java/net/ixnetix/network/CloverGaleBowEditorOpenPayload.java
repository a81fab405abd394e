/*
 * Carries an empty signal from the server to one client, asking it to open the bow pose editor.
 * The payload has no fields, so its codec writes nothing and reads back a fresh instance. Handling
 * is deferred to the main thread and stops at once on any non-client distribution. Otherwise it
 * calls a static handle method found by reflection.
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

public record CloverGaleBowEditorOpenPayload() implements CustomPacketPayload {
    /**
     * Registration and dispatch key on this id, so changing the namespace or path stops it
     * matching peers that still use the old one.
     */
    public static final Type<CloverGaleBowEditorOpenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ixnetix",
            "gale_bow_editor_open"
    ));
    /**
     * ofMember pairs the instance writer with the static reader; since write emits zero bytes,
     * read must consume none.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGaleBowEditorOpenPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverGaleBowEditorOpenPayload::write, CloverGaleBowEditorOpenPayload::read);

    @Override
    public Type<CloverGaleBowEditorOpenPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static CloverGaleBowEditorOpenPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverGaleBowEditorOpenPayload();
    }

    public static void handle(CloverGaleBowEditorOpenPayload payload, IPayloadContext context) {
        // enqueueWork runs the lambda later on the main thread instead of the network thread.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            // The client handler is looked up by name so that client-only classes never load on a dedicated server.
            try {
                Class.forName("net.ixnetix.network.CloverGaleBowEditorOpenClientHandler")
                        .getMethod("handle", CloverGaleBowEditorOpenPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Any lookup or invocation failure, including an exception thrown inside the
                // handler, is logged rather than rethrown, so the editor simply does not open.
                IxnetixMod.LOGGER.warn("Failed to open the Gale White Bow pose editor", exception);
            }
        });
    }
}
