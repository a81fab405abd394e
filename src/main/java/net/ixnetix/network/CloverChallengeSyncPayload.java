/*
 * Carries the active challenge, the ticks left until a magic change, and per-challenge completion
 * flags from one side of the connection to the other. The stream codec writes two var-ints and
 * then a length-prefixed list of booleans, and reads them back in the same order. On receipt,
 * handle queues the work, drops it unless it runs on the client, and reaches the client handler by
 * reflection. Any reflective failure is logged as a warning.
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

public record CloverChallengeSyncPayload(int activeChallenge, int magicChangeTicksRemaining, boolean[] completed)
        implements CustomPacketPayload {
    public static final Type<CloverChallengeSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_challenge_sync"));

    /**
     * ofMember pairs the instance writer with the static reader, so both must keep the same field
     * order or every later field decodes shifted.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverChallengeSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverChallengeSyncPayload::write, CloverChallengeSyncPayload::read);

    @Override
    public Type<CloverChallengeSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(activeChallenge);
        buf.writeVarInt(magicChangeTicksRemaining);
        writeBooleanArray(buf, completed);
    }

    private static CloverChallengeSyncPayload read(RegistryFriendlyByteBuf buf) {
        return new CloverChallengeSyncPayload(buf.readVarInt(), buf.readVarInt(), readBooleanArray(buf));
    }

    public static void handle(CloverChallengeSyncPayload payload, IPayloadContext context) {
        // enqueueWork defers the body off the network thread, so the client state update runs on
        // the main thread.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // Looked up reflectively so the client-only handler is never loaded on a dedicated server
            try {
                Class.forName("net.ixnetix.network.CloverChallengeSyncClientHandler")
                        .getMethod("handle", CloverChallengeSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover challenge sync packet", exception);
            }
        });
    }

    private static void writeBooleanArray(RegistryFriendlyByteBuf buf, boolean[] values) {
        // A null array is sent as length zero, so the reader always rebuilds a non-null array,
        // possibly empty.
        boolean[] safeValues = values == null ? new boolean[0] : values;
        buf.writeVarInt(safeValues.length);
        for (boolean value : safeValues) {
            buf.writeBoolean(value);
        }
    }

    private static boolean[] readBooleanArray(RegistryFriendlyByteBuf buf) {
        // Math.max turns a negative length into zero instead of throwing
        // NegativeArraySizeException; a length of 3 reads exactly three booleans.
        boolean[] values = new boolean[Math.max(0, buf.readVarInt())];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readBoolean();
        }
        return values;
    }
}
