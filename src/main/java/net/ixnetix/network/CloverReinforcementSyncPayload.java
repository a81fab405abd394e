/*
 * Carries one player's reinforcement state between sides: an active flag, a magic type, four
 * body-part values and a glow flag. STREAM_CODEC pairs write and read, which must keep the same
 * field order. handle queues its work onto the main thread. Only on the client distribution does
 * it reach CloverReinforcementSyncClientHandler, and it does so by reflection so that class and
 * the client state behind it are not loaded on a server.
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

public record CloverReinforcementSyncPayload(
        UUID playerId,
        boolean active,
        int magicType,
        int head,
        int body,
        int arms,
        int legs,
        boolean glow
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverReinforcementSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix",
                    "clover_reinforcement_sync"));

    /**
     * read consumes fields in exactly the order write emits them, so adding or reordering a field
     * needs the same change in both, or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverReinforcementSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverReinforcementSyncPayload::write, CloverReinforcementSyncPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverReinforcementSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeBoolean(active);
        // Shifted by one so that -1 (no magic) encodes as a non-negative varint
        buffer.writeVarInt(magicType + 1);
        // Each part value is written as one byte and read back unsigned, so only 0 to 255 survives
        // the round trip; 300 would arrive as 44.
        buffer.writeByte(head);
        buffer.writeByte(body);
        buffer.writeByte(arms);
        buffer.writeByte(legs);
        buffer.writeBoolean(glow);
    }

    private static CloverReinforcementSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Undoes the +1 shift on the magic type: -1 travels as 0 and reads back as 0 - 1 = -1,
        // while type 2 travels as 3.
        return new CloverReinforcementSyncPayload(
                buffer.readUUID(),
                buffer.readBoolean(),
                buffer.readVarInt() - 1,
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.readBoolean()
        );
    }

    public static void handle(CloverReinforcementSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the payload is dropped without effect.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // Looked up reflectively so client-only classes are never loaded on a dedicated server
            try {
                Class.forName("net.ixnetix.network.CloverReinforcementSyncClientHandler")
                        .getMethod("handle", CloverReinforcementSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Lookup or invocation failures are logged and swallowed, so the client state
                // simply stays unchanged for this packet.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover reinforcement sync packet", exception);
            }
        });
    }
}
