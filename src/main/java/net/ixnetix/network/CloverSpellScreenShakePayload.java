/*
 * Carries a screen-shake event (a world position, a range, shake and impact durations in ticks,
 * and a strength) to the client. The stream codec serializes the seven record fields through write
 * and read. handle queues work onto the game thread, where on a physical client it passes the
 * payload by reflection to a separate client handler class, logging a warning instead of throwing
 * if that lookup or call fails.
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

public record CloverSpellScreenShakePayload(double x, double y, double z, float range, int shakeTicks, float strength, int impactTicks) implements CustomPacketPayload {
    public static final Type<CloverSpellScreenShakePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_spell_screen_shake"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpellScreenShakePayload> STREAM_CODEC = StreamCodec.ofMember(CloverSpellScreenShakePayload::write, CloverSpellScreenShakePayload::read);
    @Override
    public Type<CloverSpellScreenShakePayload> type() { return TYPE; }
    /**
     * Field order here is the wire format: three doubles, a float, a varint, a float, then a
     * varint. read must consume them in the same order, or every later field is misread.
     */
    private void write(RegistryFriendlyByteBuf buffer) { buffer.writeDouble(x); buffer.writeDouble(y); buffer.writeDouble(z); buffer.writeFloat(range); buffer.writeVarInt(shakeTicks); buffer.writeFloat(strength); buffer.writeVarInt(impactTicks); }
    private static CloverSpellScreenShakePayload read(RegistryFriendlyByteBuf buffer) { return new CloverSpellScreenShakePayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readVarInt(), buffer.readFloat(), buffer.readVarInt()); }
    public static void handle(CloverSpellScreenShakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the queued work ends here, so the client handler class is
            // never loaded.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            // The client handler is looked up by name so this class carries no direct client-side reference
            try {
                Class.forName("net.ixnetix.network.CloverSpellScreenShakeClientHandler")
                        .getMethod("handle", CloverSpellScreenShakePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover spell screen shake packet", exception);
            }
        });
    }
}
