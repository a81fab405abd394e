/*
 * Carries a tick count and a fired flag in one custom payload, and hands each received payload to
 * a static handle method on net.ixnetix.client.CloverFinalSlashClient. That class is found by name
 * through reflection, so this class has no compile-time link to it.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverFinalSlashStatePayload(int ticks, boolean fired) implements CustomPacketPayload {
    public static final Type<CloverFinalSlashStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "final_slash_last_stand"));
    /**
     * The encoder writes ticks as a VarInt and then the boolean, and the decoder reads them back
     * in that same order; changing one side alone would shift every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverFinalSlashStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (p, b) -> { b.writeVarInt(p.ticks); b.writeBoolean(p.fired); },
                    b -> new CloverFinalSlashStatePayload(b.readVarInt(), b.readBoolean()));

    @Override
    public Type<CloverFinalSlashStatePayload> type() {
        return TYPE;
    }

    public static void handle(CloverFinalSlashStatePayload payload, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main thread of the receiving
        // side, where client state can be touched.
        context.enqueueWork(() -> {
            try {
                // A missing class or method, or an exception thrown inside it, lands in the catch
                // below; the payload is then dropped and only an error is logged.
                Class.forName("net.ixnetix.client.CloverFinalSlashClient")
                        .getMethod("handle", CloverFinalSlashStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.error("Last stand sync failed", e);
            }
        });
    }
}
