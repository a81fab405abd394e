/*
 * Carries a player's current and maximum mana as two integers and hands them to client-side code.
 * STREAM_CODEC encodes through write and decodes through read. handle defers its work with
 * enqueueWork and returns at once outside the client distribution. Otherwise it calls
 * CloverManaSyncClientHandler.handle by reflection, so no client class is referenced directly.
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

public record CloverManaSyncPayload(int mana, int maxMana) implements CustomPacketPayload {
    public static final Type<CloverManaSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_sync")
    );

    /**
     * ofMember pairs the instance writer with the static reader, so the two must keep the same
     * field order: mana, then maxMana.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverManaSyncPayload::write, CloverManaSyncPayload::read);

    @Override
    public Type<CloverManaSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // VarInt encoding gives small non-negative values fewer bytes (100 fits in one byte),
        // while any negative value takes five.
        buffer.writeVarInt(mana);
        buffer.writeVarInt(maxMana);
    }

    private static CloverManaSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverManaSyncPayload(buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CloverManaSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            // Loaded by name so the client-only handler is never linked on a dedicated server
            try {
                Class.forName("net.ixnetix.network.CloverManaSyncClientHandler")
                        .getMethod("handle", CloverManaSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover mana sync packet", exception);
            }
        });
    }
}
