/*
 * Signals the client to open the Mana Zone editor, and because the payload is empty its type id is
 * the whole message. handle defers to the main game thread and does nothing outside the client
 * distribution. Otherwise it invokes CloverManaZoneOpenClientHandler.handle by reflection, which
 * sets a new CloverManaZoneScreen.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverManaZoneOpenPayload() implements CustomPacketPayload {
    public static final Type<CloverManaZoneOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_zone_open")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaZoneOpenPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverManaZoneOpenPayload::write, CloverManaZoneOpenPayload::read);

    @Override
    public Type<CloverManaZoneOpenPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static CloverManaZoneOpenPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverManaZoneOpenPayload();
    }

    public static void handle(CloverManaZoneOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Returning early on a dedicated server keeps the reflective lookup from loading
            // client-only classes such as Minecraft.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                // The class name and method signature are given as strings, so renaming the
                // handler or changing its parameter type makes this lookup fail and only log a
                // warning.
                Class.forName("net.ixnetix.network.CloverManaZoneOpenClientHandler")
                        .getMethod("handle", CloverManaZoneOpenPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to open Black Clover Mana Zone editor", exception);
            }
        });
    }
}
