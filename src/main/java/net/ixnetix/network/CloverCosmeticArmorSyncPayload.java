/*
 * Carries one player's cosmetic armor state: a UUID, an array of item id strings and an array of
 * visibility flags. The stream codec writes the UUID, then each array as a varint count followed
 * by its elements, and read consumes them in exactly that order. On receipt, handle queues the
 * work through the payload context and acts only on the client distribution, where it passes the
 * payload to the client handler.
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

public record CloverCosmeticArmorSyncPayload(UUID playerId, String[] itemIds, boolean[] armorVisible) implements CustomPacketPayload {
    /**
     * Both sides register under this namespaced id, so it must stay identical for packets to be
     * matched to this payload.
     */
    public static final CustomPacketPayload.Type<CloverCosmeticArmorSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_cosmetic_armor_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCosmeticArmorSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverCosmeticArmorSyncPayload::write, CloverCosmeticArmorSyncPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverCosmeticArmorSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        // A null array is sent as count 0 and a null entry as an empty string, so read never
        // produces nulls: {"a", null} arrives as {"a", ""}.
        String[] safeIds = itemIds == null ? new String[0] : itemIds;
        buffer.writeVarInt(safeIds.length);
        for (String id : safeIds) {
            buffer.writeUtf(id == null ? "" : id);
        }
        boolean[] safeVisible = armorVisible == null ? new boolean[0] : armorVisible;
        // Each array carries its own count, so the two arrays can arrive with different lengths.
        buffer.writeVarInt(safeVisible.length);
        for (boolean visible : safeVisible) {
            buffer.writeBoolean(visible);
        }
    }

    private static CloverCosmeticArmorSyncPayload read(RegistryFriendlyByteBuf buffer) {
        UUID playerId = buffer.readUUID();
        // Math.max turns a negative decoded count into 0, so array creation does not throw on a
        // negative size.
        String[] ids = new String[Math.max(0, buffer.readVarInt())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = buffer.readUtf();
        }
        boolean[] visible = new boolean[Math.max(0, buffer.readVarInt())];
        for (int i = 0; i < visible.length; i++) {
            visible[i] = buffer.readBoolean();
        }
        return new CloverCosmeticArmorSyncPayload(playerId, ids, visible);
    }

    public static void handle(CloverCosmeticArmorSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the queued task returns at once, so nothing is applied there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // Looked up reflectively so the client-only handler is never loaded on a dedicated server.
            try {
                Class.forName("net.ixnetix.network.CloverCosmeticArmorSyncClientHandler")
                        .getMethod("handle", CloverCosmeticArmorSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Reflection failures are logged rather than rethrown, so a failed lookup or
                // invocation drops this packet only.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover cosmetic armor sync packet", exception);
            }
        });
    }
}
