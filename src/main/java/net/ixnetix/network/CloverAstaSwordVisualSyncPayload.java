/*
 * Network payload that pairs a player UUID with an integer sword visual state. The codec writes
 * the UUID and then the state as a VarInt, and reads them back in that same order. handle queues
 * work on the main thread and returns at once outside the client distribution. On the client it
 * calls CloverAstaSwordVisualSyncClientHandler.handle by reflection, so the payload class itself
 * never names that client class.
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

public record CloverAstaSwordVisualSyncPayload(UUID playerId, int state) implements CustomPacketPayload {
    public static final Type<CloverAstaSwordVisualSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_asta_sword_visual_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverAstaSwordVisualSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverAstaSwordVisualSyncPayload::write, CloverAstaSwordVisualSyncPayload::read);

    @Override
    public Type<CloverAstaSwordVisualSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        buffer.writeVarInt(this.state);
    }

    /**
     * Java evaluates arguments left to right, so the UUID is read before the VarInt, which matches
     * the order in write.
     */
    private static CloverAstaSwordVisualSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverAstaSwordVisualSyncPayload(buffer.readUUID(), buffer.readVarInt());
    }

    public static void handle(CloverAstaSwordVisualSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            // The client handler is looked up by name so it is only loaded on the client
            try {
                Class<?> handler = Class.forName("net.ixnetix.network.CloverAstaSwordVisualSyncClientHandler");
                // invoke takes a null receiver because handle is static. A missing class or
                // method, or an exception thrown inside handle, ends up in the catch and is only
                // logged.
                handler.getMethod("handle", CloverAstaSwordVisualSyncPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException ex) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover Asta sword visual sync packet", ex);
            }
        });
    }
}
