/*
 * Carries a progression popup's title, subtitle and color from the server to the client. When
 * encoding, `write` flattens and length-caps the two strings, and `read` decodes the fields in the
 * same order. `handle` queues its work on the main thread and, only on a physical client, hands
 * the payload to the client handler through reflection.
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

public record CloverProgressionPopupPayload(String title, String subtitle, int color) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverProgressionPopupPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_progression_popup"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverProgressionPopupPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverProgressionPopupPayload::write,
            CloverProgressionPopupPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverProgressionPopupPayload> type() {
        return TYPE;
    }

    /**
     * Sanitising happens here, so the server's record keeps the raw strings while the client
     * receives cleaned ones; the field order must match `read`.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(safe(title, 80));
        buffer.writeUtf(safe(subtitle, 120));
        buffer.writeInt(color);
    }

    private static CloverProgressionPopupPayload read(RegistryFriendlyByteBuf buffer) {
        // Fields are read as title, subtitle, color, matching the order `write` uses; a different
        // order would misassign them.
        return new CloverProgressionPopupPayload(buffer.readUtf(), buffer.readUtf(), buffer.readInt());
    }

    public static void handle(CloverProgressionPopupPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the queued task returns without doing anything, so the client
            // class is never loaded there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // The client handler is looked up reflectively so server code never links client classes.
            try {
                Class.forName("net.ixnetix.network.CloverProgressionPopupClientHandler")
                        .getMethod("handle", CloverProgressionPopupPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method, or an exception thrown inside the invoked handler, is
                // logged and not rethrown.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover progression popup packet", exception);
            }
        });
    }

    private static String safe(String value, int maxLength) {
        // A null becomes an empty string, line breaks become spaces, and then the ends are
        // trimmed; for example "  Rank\nUp " becomes "Rank Up".
        String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        // The cut happens after trimming, so a 130-character subtitle keeps its first 120
        // characters.
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }
}
