/*
 * Tells clients whether the possession visual is on or off for the host with the given UUID. The
 * codec writes the UUID and then the flag, and reads them back in that same order.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverElfPossessionVisualPayload(UUID host, boolean possessed)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverElfPossessionVisualPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "elf_possession_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverElfPossessionVisualPayload> CODEC =
            StreamCodec.ofMember((message, buffer) -> { buffer.writeUUID(message.host()); buffer.writeBoolean(message.possessed()); },
                    buffer -> new CloverElfPossessionVisualPayload(buffer.readUUID(), buffer.readBoolean()));

    @Override public CustomPacketPayload.Type<CloverElfPossessionVisualPayload> type() { return TYPE; }

    public static void handle(CloverElfPossessionVisualPayload message, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The receiver class is looked up by name at run time, so this class holds no
            // compile-time reference to it. If that class or its static receive method is missing
            // or throws, a warning is logged.
            try {
                Class<?> client = Class.forName("net.ixnetix.client.CloverElfReincarnationAura");
                client.getMethod("receive", CloverElfPossessionVisualPayload.class).invoke(null, message);
            } catch (ReflectiveOperationException error) {
                IxnetixMod.LOGGER.warn("Could not display elf possession", error);
            }
        });
    }
}
