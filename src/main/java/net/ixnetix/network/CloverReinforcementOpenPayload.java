/*
 * Defines an empty custom payload that, when received, opens the reinforcement editor screen on
 * the client. The codec writes and reads no bytes. Handling is deferred to the main thread and
 * skipped outside the client distribution. It is then routed through reflection to the client-only
 * handler class, and any reflective failure is logged as a warning.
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

public record CloverReinforcementOpenPayload() implements CustomPacketPayload {
    public static final Type<CloverReinforcementOpenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_reinforcement_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverReinforcementOpenPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverReinforcementOpenPayload::write,
            CloverReinforcementOpenPayload::read
    );

    @Override
    public Type<CloverReinforcementOpenPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static CloverReinforcementOpenPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverReinforcementOpenPayload();
    }

    public static void handle(CloverReinforcementOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the method returns here, so the reflective lookup below never
            // runs.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                // Looking the handler up by name means this class holds no direct reference to the
                // client screen classes.
                Class<?> clazz = Class.forName("net.ixnetix.network.CloverReinforcementOpenClientHandler");
                clazz.getMethod("handle", CloverReinforcementOpenPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to open Black Clover reinforcement editor", exception);
            }
        });
    }
}
