/*
 * Carries a player's UUID and an on/off flag for the Thunder God's Gloves as a custom network
 * payload. The stream codec pairs the instance write method with the static read factory. handle
 * queues its work on the context, then passes the payload to a separate client handler class.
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

public record CloverThunderGodGlovesSyncPayload(UUID playerId, boolean active) implements CustomPacketPayload {
    public static final Type<CloverThunderGodGlovesSyncPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_thunder_god_gloves_sync"));
    /**
     * write and read must keep the same field order, UUID first and then the boolean, or decoding
     * reads misaligned bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverThunderGodGlovesSyncPayload> STREAM_CODEC = StreamCodec.ofMember(CloverThunderGodGlovesSyncPayload::write, CloverThunderGodGlovesSyncPayload::read);

    public Type<CloverThunderGodGlovesSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        buffer.writeBoolean(this.active);
    }

    private static CloverThunderGodGlovesSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverThunderGodGlovesSyncPayload(buffer.readUUID(), buffer.readBoolean());
    }

    public static void handle(CloverThunderGodGlovesSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the queued task returns here, so the payload is dropped
            // without effect.
            if (FMLEnvironment.dist != Dist.CLIENT) return;

            // Client handler is looked up by name so client-only classes never load on a dedicated server
            try {
                Class<?> handler = Class.forName("net.ixnetix.network.CloverThunderGodGlovesSyncClientHandler");
                // The target method is static, hence the null receiver; an exception thrown inside
                // it arrives wrapped as InvocationTargetException and is only logged below.
                handler.getMethod("handle", CloverThunderGodGlovesSyncPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Thunder God's Gloves sync packet", exception);
            }
        });
    }
}
