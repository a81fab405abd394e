/*
 * Sends the client a snapshot of combat values: an active flag, stamina, guard and poise each with
 * a maximum, a combo count, a state number and its tick count. The codec writes the flag and then
 * nine VarInts. The handler runs on the main thread and, only on a client, gives the payload by
 * reflection to CloverCombatClientState.apply.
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

public record CloverCombatSyncPayload(boolean active, int stamina, int maxStamina, int guard, int maxGuard, int poise,
                                      int maxPoise, int combo, int state, int stateTicks) implements CustomPacketPayload {
    public static final Type<CloverCombatSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_combat_sync"));
    /**
     * Write and read must list the ten components in the same order, since the bytes hold no field
     * names.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCombatSyncPayload> STREAM_CODEC = StreamCodec.ofMember(CloverCombatSyncPayload::write, CloverCombatSyncPayload::read);

    @Override
    public Type<CloverCombatSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        // Each VarInt uses seven bits per byte: stamina 100 takes one byte, 300 takes two, and any
        // negative value takes five.
        buffer.writeVarInt(stamina);
        buffer.writeVarInt(maxStamina);
        buffer.writeVarInt(guard);
        buffer.writeVarInt(maxGuard);
        buffer.writeVarInt(poise);
        buffer.writeVarInt(maxPoise);
        buffer.writeVarInt(combo);
        buffer.writeVarInt(state);
        buffer.writeVarInt(stateTicks);
    }

    private static CloverCombatSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverCombatSyncPayload(buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CloverCombatSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a server the queued work returns at once and nothing client-side is loaded.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                // The static apply method is looked up by name and called with a null receiver.
                Class.forName("net.ixnetix.client.CloverCombatClientState").getMethod("apply", CloverCombatSyncPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                // A missing class or method, or an exception from apply, is only logged; the
                // client's combat state then stays as it was.
                IxnetixMod.LOGGER.warn("Failed to handle combat sync packet", e);
            }
        });
    }
}
