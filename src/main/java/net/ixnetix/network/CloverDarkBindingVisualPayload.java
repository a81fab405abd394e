/*
 * Carries a Dark Binding visual event from server to clients: the caster and target UUIDs, a
 * duration in ticks and a seed. write emits the fields in that order and read takes them back in
 * the same order, so the two must change together. handle defers to the main thread, returns on
 * anything but a physical client, and calls the client handler's static handle method
 * reflectively.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDarkBindingVisualPayload(UUID caster, UUID targetId, int durationTicks, int seed) implements CustomPacketPayload {
    public static final Type<CloverDarkBindingVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_dark_binding_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDarkBindingVisualPayload> STREAM_CODEC = StreamCodec.ofMember(CloverDarkBindingVisualPayload::write, CloverDarkBindingVisualPayload::read);

    @Override
    public Type<CloverDarkBindingVisualPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(caster);
        buffer.writeUUID(targetId);
        // The duration is a var-int; the server sends 0 to clear the visual.
        buffer.writeVarInt(durationTicks);
        buffer.writeInt(seed);
    }

    private static CloverDarkBindingVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverDarkBindingVisualPayload(buffer.readUUID(), buffer.readUUID(), buffer.readVarInt(), buffer.readInt());
    }

    public static void handle(CloverDarkBindingVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // Loaded reflectively so the client-only handler is never touched on a dedicated server
            try {
                Class<?> handler = Class.forName("net.ixnetix.network.CloverDarkBindingVisualClientHandler");
                handler.getMethod("handle", CloverDarkBindingVisualPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method is logged and the packet is ignored.
                IxnetixMod.LOGGER.warn("Failed to handle Dark Binding visual packet", exception);
            }
        });
    }
}
