/*
 * Carries one player's Hellfire heat to clients, with -1 when the form is off. The codec writes
 * the UUID and then the heat as a VarInt, and read must take them in that same order. On receipt,
 * handle queues the work and calls a static update method looked up by class name at run time,
 * logging any reflective failure.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverHellfireSyncPayload(UUID playerId, int heat)
        implements CustomPacketPayload {

    public static final Type<CloverHellfireSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "hellfire_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverHellfireSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverHellfireSyncPayload::write, CloverHellfireSyncPayload::read);

    @Override
    public Type<CloverHellfireSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeVarInt(heat);
    }

    private static CloverHellfireSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Fields are read in the order write puts them; swapping them would misread the stream.
        return new CloverHellfireSyncPayload(buffer.readUUID(), buffer.readVarInt());
    }

    public static void handle(CloverHellfireSyncPayload payload, IPayloadContext context) {
        // enqueueWork runs the update on the main thread instead of the network thread.
        context.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverHellfireEffects")
                        .getMethod("update", CloverHellfireSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.error("Hellfire visual sync failed", exception);
            }
        });
    }
}
