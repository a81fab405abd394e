/*
 * Broadcasts one player's held-grimoire look: their UUID, whether the grimoire is selected, a
 * magic type, two four-leaf flags and a scale on three axes. write and read give the byte order,
 * and handle sends received packets to CloverGrimoireHeldSyncClientHandler. It does this by name
 * and only in the client distribution, so a dedicated server never loads the client state class.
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

/**
 * playerId names the player the state describes. That player may differ from the one receiving the
 * packet.
 */
public record CloverGrimoireHeldSyncPayload(
        UUID playerId,
        boolean selected,
        int magicType,
        boolean fourLeaf,
        boolean fourLeafGlow,
        float scaleX,
        float scaleY,
        float scaleZ
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverGrimoireHeldSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_grimoire_held_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireHeldSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverGrimoireHeldSyncPayload::write, CloverGrimoireHeldSyncPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverGrimoireHeldSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeBoolean(selected);
        // magicType is a VarInt, so values from 0 to 127 take one byte. The three booleans each
        // take one byte, and each float takes four.
        buffer.writeVarInt(magicType);
        buffer.writeBoolean(fourLeaf);
        buffer.writeBoolean(fourLeafGlow);
        buffer.writeFloat(scaleX);
        buffer.writeFloat(scaleY);
        buffer.writeFloat(scaleZ);
    }

    /**
     * The reads must follow the write order exactly. Swapping the order of two booleans or two
     * floats would still decode, but into the wrong fields.
     */
    private static CloverGrimoireHeldSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverGrimoireHeldSyncPayload(
                buffer.readUUID(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(CloverGrimoireHeldSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The work returns early outside the client distribution, before the lookup by name,
            // so the client handler class is never loaded there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                Class.forName("net.ixnetix.network.CloverGrimoireHeldSyncClientHandler")
                        .getMethod("handle", CloverGrimoireHeldSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // If the class or method is not found, or the call throws, a warning is logged and
                // that player's held state is left unchanged.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover grimoire held sync packet", exception);
            }
        });
    }
}
