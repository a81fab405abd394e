/*
 * Syncs mana method state: an active flag, a mode number, current and maximum rune counts and a
 * rune recharge time in ticks. It is written as one boolean followed by four VarInts and read back
 * in that order. On receipt, work is queued for the main thread. Only on the physical client is
 * the payload passed to CloverManaMethodSyncClientHandler.handle, which is looked up by name.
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

public record CloverManaMethodSyncPayload(
        boolean active,
        int mode,
        int runes,
        int maxRunes,
        int runeRechargeTicks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverManaMethodSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_method_sync")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaMethodSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverManaMethodSyncPayload::write,
            CloverManaMethodSyncPayload::read
    );

    @Override
    public CustomPacketPayload.Type<CloverManaMethodSyncPayload> type() {
        return TYPE;
    }

    /**
     * This order must match read below; a negative VarInt takes five bytes, so small non-negative
     * values are the cheapest to send.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.active);
        buffer.writeVarInt(this.mode);
        buffer.writeVarInt(this.runes);
        buffer.writeVarInt(this.maxRunes);
        buffer.writeVarInt(this.runeRechargeTicks);
    }

    private static CloverManaMethodSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverManaMethodSyncPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    public static void handle(CloverManaMethodSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server this returns early, so the client handler class is never
            // loaded there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // Reflection keeps this class free of any direct reference to the client handler,
                // so a renamed class or method only shows up at run time as the warning below.
                Class<?> clientHandler = Class.forName("net.ixnetix.network.CloverManaMethodSyncClientHandler");
                clientHandler.getMethod("handle", CloverManaMethodSyncPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Exceptions thrown inside the handler arrive wrapped as
                // ReflectiveOperationException too, so any failure is logged and the packet is
                // dropped rather than rethrown.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover mana method sync packet", exception);
            }
        });
    }
}
