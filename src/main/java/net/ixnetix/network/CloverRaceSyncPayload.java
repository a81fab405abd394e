/*
 * Packet carrying one player's UUID, race index, two hybrid race indexes and reincarnation flag.
 * The codec writes and reads these fields in the same fixed order. Handling runs on the main
 * thread and reaches the client handler by reflection, only on a physical client.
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

public record CloverRaceSyncPayload(UUID playerId, int raceIndex, int hybridRaceOne, int hybridRaceTwo, boolean reincarnated) implements CustomPacketPayload {
    public static final Type<CloverRaceSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_race_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverRaceSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverRaceSyncPayload::write, CloverRaceSyncPayload::read);

    @Override
    public Type<CloverRaceSyncPayload> type() {
        return TYPE;
    }

    /**
     * Must match read below: UUID, three varints, then the boolean.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.playerId);
        buffer.writeVarInt(this.raceIndex);
        buffer.writeVarInt(this.hybridRaceOne);
        buffer.writeVarInt(this.hybridRaceTwo);
        buffer.writeBoolean(this.reincarnated);
    }

    private static CloverRaceSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverRaceSyncPayload(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
    }

    public static void handle(CloverRaceSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the packet is ignored.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                // Looking the client handler up by name avoids any direct reference to it from
                // this class. A lookup or invocation failure is logged instead of thrown.
                Class.forName("net.ixnetix.network.CloverRaceSyncClientHandler")
                        .getMethod("handle", CloverRaceSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover race sync packet", exception);
            }
        });
    }
}
