/*
 * Moves a region center, as two ints X then Z, over the network and applies it on the client. The
 * codec's write and read use the same field order. The handle method queues its work through
 * enqueueWork, does nothing outside the client distribution, stores the center in the biome
 * overrides, then passes it to the client atmosphere class by reflection.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.ixnetix.worldgen.CloverYultimBiomeOverrides;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverYultimRegionSyncPayload(int centerX, int centerZ) implements CustomPacketPayload {
    public static final Type<CloverYultimRegionSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ixnetix", "yultim_region_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverYultimRegionSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverYultimRegionSyncPayload::write, CloverYultimRegionSyncPayload::read);

    @Override
    public Type<CloverYultimRegionSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(centerX);
        buffer.writeInt(centerZ);
    }

    private static CloverYultimRegionSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first readInt becomes centerX, matching
        // the order in write.
        return new CloverYultimRegionSyncPayload(buffer.readInt(), buffer.readInt());
    }

    public static void handle(CloverYultimRegionSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the payload is dropped before any shared state changes.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            CloverYultimBiomeOverrides.setCenter(payload.centerX(), payload.centerZ());
            // The client class is looked up by name so it is never referenced directly from common code.
            try {
                Class<?> atmosphere = Class.forName("net.ixnetix.client.CloverYultimAtmosphereEffects");
                atmosphere.getMethod("setRegionCenter", int.class, int.class)
                        .invoke(null, payload.centerX(), payload.centerZ());
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to sync Yultim atmosphere region", exception);
            }
        });
    }
}
