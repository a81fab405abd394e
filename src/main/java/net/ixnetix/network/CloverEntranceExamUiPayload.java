/*
 * Pushes entrance exam UI state from server to client: a mode, a title and prompt, two floats for
 * a marker and a green width, and progress against a total. read consumes the fields in exactly
 * the order write emits them. handle forwards each decoded payload to the static update method of
 * a client state class, which it looks up by reflection. This happens on the main thread and only
 * in the client dist.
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

public record CloverEntranceExamUiPayload(
        int mode,
        String title,
        String prompt,
        float marker,
        float greenWidth,
        int progress,
        int total
) implements CustomPacketPayload {
    public static final Type<CloverEntranceExamUiPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "entrance_exam_ui")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverEntranceExamUiPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverEntranceExamUiPayload::write, CloverEntranceExamUiPayload::read);

    @Override
    public Type<CloverEntranceExamUiPayload> type() {
        return TYPE;
    }

    /**
     * Field order here is the wire format; reordering any write without the matching read change
     * shifts every later field.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(mode);
        // Title and prompt are each limited to 160 characters on both encode and decode.
        buffer.writeUtf(title, 160);
        buffer.writeUtf(prompt, 160);
        // The two floats are written raw at 4 bytes each, so they keep full float precision across
        // the network.
        buffer.writeFloat(marker);
        buffer.writeFloat(greenWidth);
        buffer.writeVarInt(progress);
        buffer.writeVarInt(total);
    }

    private static CloverEntranceExamUiPayload read(RegistryFriendlyByteBuf buffer) {
        // The constructor arguments are evaluated left to right, so these reads run in the same
        // order as the writes in write.
        return new CloverEntranceExamUiPayload(
                buffer.readVarInt(),
                buffer.readUtf(160),
                buffer.readUtf(160),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    public static void handle(CloverEntranceExamUiPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check keeps the client-only state class from being looked up on a dedicated
            // server.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                // A reflection failure is logged instead of thrown, so a missing client class or
                // method leaves the UI unchanged.
                Class.forName("net.ixnetix.client.CloverEntranceExamClientState")
                        .getMethod("update", CloverEntranceExamUiPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to update Entrance Exam UI", exception);
            }
        });
    }
}
